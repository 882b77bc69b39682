/*
 * Translates SPARQL plan operators over virtual graphs into relational queries built with Calcite
 * through a shared RelBuilderContext. Each translate method takes the already translated inputs
 * and returns a TranslationResult that holds a RelQuery, is empty, or comes from a fallback for
 * operators the dialect or translator cannot express. A property path translation stores a table
 * expression that toPlanNode later wraps around the final query, so each translator instance
 * handles at most one path. Hint begin/end calls share a stack of restore actions and must be
 * strictly nested.
 */
package com.selrobex.drasator.virtual.vega.rdbms;

import com.selrobex.common.util.EnhancedProperties;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.DistinctPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.MinusPlanNode;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ProjectionElement;
import com.selrobex.drasator.plan.ProjectionExpression;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.ReducedPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.SlicePlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.util.PlanNodeVarReplacer;
import com.selrobex.drasator.virtual.vega.AggregateTranslator;
import com.selrobex.drasator.virtual.vega.BindTranslator;
import com.selrobex.drasator.virtual.vega.ExprToRexNode;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.RelQuery;
import com.selrobex.drasator.virtual.vega.RelUnions;
import com.selrobex.drasator.virtual.vega.ScanMapper;
import com.selrobex.drasator.virtual.vega.SimpleRelQuery;
import com.selrobex.drasator.virtual.vega.TranslationResult;
import com.selrobex.drasator.virtual.vega.UnsupportedTranslation;
import com.selrobex.drasator.virtual.vega.VirtualTranslator;
import com.selrobex.drasator.virtual.vega.calcite.FilterJoinRule;
import com.selrobex.drasator.virtual.vega.calcite.TableExpressionQuery;
import com.selrobex.drasator.virtual.vega.mapping.ConstantTermMap;
import com.selrobex.drasator.virtual.vega.mapping.MappedPredicateIndex;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.google.common.base.Preconditions;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.logical.LogicalProject;
import org.apache.calcite.rel.logical.LogicalSort;
import org.apache.calcite.rel.rules.FilterProjectTransposeRule;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.tools.RelBuilder;

public class SqlVirtualTranslator extends VirtualTranslator {
  /**
   * Set by the first property path translation; when non-null, toPlanNode makes it the root of the
   * final query.
   */
  private TableExpressionQuery mTableExpr;

  public SqlVirtualTranslator(RelBuilderContext relBldCtx, MappedPredicateIndex mappedPredicateIndex, Function<RelQuery, ServiceQuery> relQueryImplementor) {
    super(relBldCtx, mappedPredicateIndex, relQueryImplementor);
  }

  @Override
  public TranslationResult translate(ProjectionPlanNode theNode, RelQuery theArg) {
    if (theNode.getProjection().isMultiplexed()) {
      return unaryFallback(theNode, theArg);
    }

    // New bindings are keyed by projection target; a TreeMap is used, and Map equality below
    // compares entries regardless of map type.
    Map<Integer, TermMap> aNewVarBindings = new TreeMap<>();
    // Only the first projection expression is read; multiplexed projections, which may carry
    // several, were sent to the fallback above.
    ProjectionExpression aElements = (ProjectionExpression) theNode.getProjection().iterator().next();
    for (ProjectionElement aElement : aElements) {
      Expression aProjectionSource = aElement.getProjectionSource();
      int v = aElement.getProjectionTarget();
      // Variables with no binding in the input and sources that are neither variables nor
      // constants get no entry, so they are dropped from the result.
      if (aProjectionSource instanceof Variable) {
        TermMap source = theArg.getVarBindings().get(((Variable) aProjectionSource).getName());
        if (source != null) {
          aNewVarBindings.put(v, Preconditions.checkNotNull(source));
        }
      } else if (aProjectionSource instanceof Constant) {
        Literal l = (Literal) ((Constant) aProjectionSource).getValue().value();
        aNewVarBindings.put(v, new ConstantTermMap(l));
      }
    }

    // When the rebinding changes nothing, the input query is reused as is; otherwise only the
    // bindings change and the relational tree is shared, so no SQL projection is added.
    if (aNewVarBindings.equals(theArg.getVarBindings())) {
      return asTranslationResult(theArg);
    }

    return asTranslationResult(new SimpleRelQuery(mRelBldCtx, theArg.getRelNode(), aNewVarBindings));
  }

  @Override
  public TranslationResult translate(FilterPlanNode theNode, RelQuery theArg) {
    // The input must be on the builder stack before filter() is called; the constraint is
    // translated against the input's variable bindings.
    mRelBldCtx.mRelBuilder.push(theArg.getRelNode());
    RexNode aConstraint = mRelBldCtx.simplifyPredicate(ExprToRexNode.translate(mRelBldCtx, theNode.getConstraint(), theArg.getVarBindings()::get));
    if (aConstraint.isAlwaysFalse()) {
      mRelBldCtx.mRelBuilder.build(); // May be needed to get rid of the input
      return TranslationResult.EMPTY;
    }
    // The transpose rules push the new filter below projections and into joins where possible.
    return asTranslationResult(
        theArg.replaceRelNode(
            mRelBldCtx.applyRules(
                mRelBldCtx.mRelBuilder.filter(aConstraint).build(),
                FilterProjectTransposeRule.INSTANCE, FilterJoinRule.FILTER_ON_JOIN)));
  }

  @Override
  public TranslationResult translate(GroupPlanNode theNode, RelQuery theArg) {
    return asTranslationResult(new AggregateTranslator(mRelBldCtx, theNode.getGroupVars(), theNode.getAggregates(), theArg).translate());
  }

  @Override
  public TranslationResult translate(OrderPlanNode theNode, RelQuery theArg) {
    // Unless the dialect needs ORDER BY at the root, the minimal projection is added before
    // sorting, so the sort sits above it.
    final RelQuery q = mRelBldCtx.getDialect().requiresOrderByAtRoot() ? theArg : mRelBldCtx.addMinimalProjection(theArg);
    mRelBldCtx.mRelBuilder.push(q.getRelNode());
    List<RexNode> aOrderExprs = theNode.getOrder().stream().map(ob -> {
      RexNode r = ExprToRexNode.translate(mRelBldCtx, ob.getExpression(), q.getVarBindings()::get);
      // Descending keys are wrapped with desc(); ascending ones stay bare.
      return ob.isAscending() ? r : mRelBldCtx.mRelBuilder.desc(r);
    }).collect(Collectors.toList());
    mRelBldCtx.mRelBuilder.sort(aOrderExprs);
    RelNode relNode = mRelBldCtx.mRelBuilder.build();
    // When the builder produced a LogicalProject directly over a LogicalSort, the project is
    // dropped so the sort becomes the root, as such dialects require.
    if (mRelBldCtx.getDialect().requiresOrderByAtRoot() && relNode instanceof LogicalProject &&
        ((LogicalProject) relNode).getInput() instanceof LogicalSort) {
      relNode = ((LogicalProject) relNode).getInput();
    }
    return asTranslationResult(q.replaceRelNode(relNode));
  }

  @Override
  public TranslationResult translate(BindPlanNode theNode, RelQuery theArg) {
    try {
      // The validation callback does nothing; an UnsupportedTranslation from the bind translator
      // falls back instead of failing the query.
      return asTranslationResult(new BindTranslator(mRelBldCtx, theArg).translate(theNode.getBindings(), noValidation -> {}));
    } catch (UnsupportedTranslation ex) {
      return unaryFallback(theNode, theArg);
    }
  }

  @Override
  public TranslationResult translate(PropertyPathPlanNode theNode, Function<PlanNode, TranslationResult> localFbTranslator) {
    // Any filter node anywhere inside the path is rejected, so negated paths fail with
    // IllegalArgumentException before translation starts.
    theNode.getPath().accept(new BasePlanNodeVisitor() {
      @Override
      public void visit(FilterPlanNode theNode) {
        throw new IllegalArgumentException("Negated property paths not supported in virtual graph queries");
      }
    });

    Value startNode = null;
    Value endNode = null;
    PlanNodeVarReplacer constReplacer = PlanNodeVarReplacer.create();
    int pathStart;
    // A constant endpoint is replaced throughout the path by a variable with a fixed id, so the
    // path can be translated as a pattern; the constant itself is kept in startNode or endNode and
    // passed to buildRelQuery.
    if (theNode.getPathStart().isConstant()) {
      startNode = theNode.getPathStart().getValue().value();
      pathStart = 1000;
      constReplacer.constant(startNode, Expressions.variable(pathStart));
    } else {
      pathStart = theNode.getPathStart().getName();
    }

    int pathEnd;
    if (theNode.getPathEnd().isConstant()) {
      endNode = theNode.getPathEnd().getValue().value();
      pathEnd = 1001;
      constReplacer.constant(endNode, Expressions.variable(pathEnd));
    } else {
      pathEnd = theNode.getPathEnd().getName();
    }

    PlanNode pathNoConstants = TransformingPlanNodeVisitor.transform(theNode.getPath(), constReplacer);
    EnhancedProperties aProps = new EnhancedProperties();
    // The path is wrapped in a hint with the same key beginHint reads, so unions inside the path
    // are built with the EMBEDDED strategy and the previous strategy is restored at endHint.
    aProps.put("vg" + "." + "union" + "." + "strategy", RelUnions.UnionStrategy.EMBEDDED);
    HintNode path = PlanNodes.hint(pathNoConstants, aProps);

    TranslationResult translatedPath = localFbTranslator.apply(path);
    // An empty path result is returned unchanged, and a result that is not a RelQuery sends the
    // whole path node to the superclass handling.
    if (translatedPath.isEmpty()) {
      return translatedPath;
    }
    if (!translatedPath.isRelQuery()) {
      return super.translate(theNode, localFbTranslator);
    }

    // A second property path on the same translator fails here with IllegalStateException, because
    // only one table expression can wrap the final query.
    Preconditions.checkState(mTableExpr == null, "Multiple or nested property paths not allowed");
    PropertyPathTranslator translator = new PropertyPathTranslator(mRelBldCtx, translatedPath.getRelQuery().get(), pathStart, pathEnd);
    RelQuery translatedPp = translator.buildRelQuery(startNode, endNode, theNode.getMinLength());
    mTableExpr = translator.getTableExpr();
    return asTranslationResult(translatedPp);
  }

  @Override
  public TranslationResult translate(SlicePlanNode theNode, RelQuery theArg) {
    // Without LIMIT support the slice is not translated but falls back.
    if (!mRelBldCtx.getDialect().supportsLimit()) {
      return unaryFallback(theNode, theArg);
    }
    // Some dialects need LIMIT or a non-zero OFFSET emulated; such slices go to
    // ManualLimitTranslator instead of a builder limit.
    if ((mRelBldCtx.getDialect().requiresManualLimit() && theNode.hasLimit()) ||
        (mRelBldCtx.getDialect().requiresManualOffset() && theNode.getOffset() > 0)) {
      return asTranslationResult(ManualLimitTranslator.translate(mRelBldCtx, theArg, theNode.getLimit(), theNode.getOffset()));
    }

    final int limit;
    // A limit of -1 takes the dialect's default limit for use with an offset; a limit of
    // 5000000000 is clamped to Integer.MAX_VALUE, since the builder takes an int.
    if (theNode.getLimit() == -1) {
      limit = mRelBldCtx.getDialect().defaultLimitToUseWithOffset();
    } else if (theNode.getLimit() > Integer.MAX_VALUE) {
      limit = Integer.MAX_VALUE;
    } else {
      limit = (int) theNode.getLimit();
    }
    return asTranslationResult(mRelBldCtx.transformRelNode(theArg, rb -> rb.limit((int) theNode.getOffset(), limit)));
  }

  @Override
  public TranslationResult union(RelQuery left, RelQuery right) {
    return asTranslationResult(mRelBldCtx.union(left, right));
  }

  @Override
  public TranslationResult translate(ReducedPlanNode theNode, RelQuery theArg) {
    // REDUCED permits but does not require eliminating duplicates, so the input is passed through unchanged
    return asTranslationResult(theArg);
  }

  @Override
  public TranslationResult translate(DistinctPlanNode theNode, RelQuery theArg) {
    // Distinct is applied to the result of addMinimalProjection, not to the raw input.
    return asTranslationResult(
      mRelBldCtx.transformRelNode(
          mRelBldCtx.addMinimalProjection(theArg),
          RelBuilder::distinct));
  }

  @Override
  public TranslationResult translate(MinusPlanNode theNode, RelQuery left, RelQuery right) {
    // MINUS is never translated into SQL here; both sides always go to the binary fallback.
    return binaryFallback(theNode, left, right);
  }

  @Override
  public TranslationResult translate(JoinPlanNode leftJoin, RelQuery left, RelQuery right) {
    return asTranslationResult(LeftJoinTranslator.translate(mRelBldCtx, leftJoin, left, right));
  }

  @Override
  public TranslationResult translate(ValuesPlanNode theNode) {
    return asTranslationResult(ValuesTranslator.translate(mRelBldCtx, theNode));
  }

  @Override
  public TranslationResult join(RelQuery left, RelQuery right) {
    return asTranslationResult(mRelBldCtx.join(left, right));
  }

  @Override
  protected PlanNode toPlanNode(RelQuery relQuery) {
    // With a property path, the final query becomes the body of the stored table expression, which
    // then replaces the root before optimizing with the flag set to false; otherwise the default
    // optimize is used.
    if (mTableExpr != null) {
      mTableExpr.setBody(relQuery.getRelNode());
      relQuery = relQuery.replaceRelNode(mTableExpr);
      relQuery = mRelBldCtx.optimize(relQuery, false);

    } else {
      relQuery = mRelBldCtx.optimize(relQuery);
    }
    return PlanNodes.serviceOf(mRelQueryImplementor.apply(relQuery));
  }

  @Override
  public TranslationResult translate(Iterable<ScanNode> theScans) {
    ScanMapper aScanMapper = new ScanMapper(mRelBldCtx, mMappedPredicateIndex);
    aScanMapper.mapScans(theScans);
    // The mapper's alternative queries are unioned pairwise; when the mapper yields no query, or
    // an empty set of them, the result is EMPTY.
    return aScanMapper.getQuery()
        .flatMap(q -> q.stream().map(RelQuery.class::cast).reduce(mRelBldCtx::union))
        .map(this::asTranslationResult)
        .orElse(TranslationResult.EMPTY);
  }

  /**
   * One restore action per beginHint call, popped by the matching endHint, so hints must nest; an
   * endHint without a matching begin makes pop() throw NoSuchElementException.
   */
  private Deque<Runnable> hintExits = new ArrayDeque<>();

  @Override
  public void beginHint(EnhancedProperties hint) {
    String unionStrategy = "vg" + "." + "union" + "." + "strategy";
    String newUnionStrategy = hint.getProperty(unionStrategy);
    if (newUnionStrategy != null) {
      RelUnions.UnionStrategy oldUnionStrategy = mRelBldCtx.getUnionStrategy();
      // The hint value is upper-cased before valueOf, so a lower-case name such as "embedded"
      // matches; an unknown name throws IllegalArgumentException.
      mRelBldCtx.setUnionStrategy(RelUnions.UnionStrategy.valueOf(newUnionStrategy.toUpperCase()));
      hintExits.push(() -> {
        mRelBldCtx.setUnionStrategy(oldUnionStrategy);
      });
    } else {
      // A no-op entry is pushed even without a strategy hint, so every endHint has exactly one
      // entry to pop.
      hintExits.push(() -> {});
    }
  }

  @Override
  public void endHint(EnhancedProperties hint) {
    hintExits.pop().run();
  }
}
