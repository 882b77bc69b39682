/*
 * Holds one Calcite cluster, one RelBuilder and a SQL dialect, and uses them to build, type,
 * simplify, union, join and optimize relational query plans for a named virtual graph.
 * Construction builds the cluster first, then the RelBuilder and a RelNodeFactory over that same
 * cluster, so every node and expression made here shares one type factory. The RelBuilder is a
 * single mutable stack shared by transformRelNode, appendField, project, addMinimalProjection and
 * empty, so their calls must not interleave. optimize can first trim the plan to the fields that
 * variable bindings reference, then runs a fixed list of heuristic rewrite rules through
 * applyRules. Variable names and new variable indexes come from functions passed in by the caller.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.virtual.vega.calcite.Calcite;
import com.selrobex.drasator.virtual.vega.calcite.FastCastExecutor;
import com.selrobex.drasator.virtual.vega.calcite.ProjectSortTransposeRule;
import com.selrobex.drasator.virtual.vega.calcite.RelNodeFactory;
import com.selrobex.drasator.virtual.vega.calcite.TableExpressionQuery;
import com.selrobex.drasator.virtual.vega.calcite.TableExpressionQueryNormalizeRule;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.stream.Collectors;

import org.apache.calcite.config.CalciteConnectionConfigImpl;
import org.apache.calcite.config.CalciteConnectionProperty;
import org.apache.calcite.jdbc.CalciteSchema;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptPredicateList;
import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.plan.hep.HepPlanner;
import org.apache.calcite.plan.hep.HepProgramBuilder;
import org.apache.calcite.prepare.CalciteCatalogReader;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelShuttleImpl;
import org.apache.calcite.rel.logical.LogicalSort;
import org.apache.calcite.rel.metadata.JaninoRelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.rules.CoreRules;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexSimplify;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.tools.FrameworkConfig;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.util.NlsString;
import org.apache.commons.lang3.mutable.MutableBoolean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RelBuilderContext {
    private static final Logger LOGGER = LoggerFactory.getLogger(RelBuilderContext.class);
    private final RelNodeFactory mRelNodeFactory;
    private final FrameworkConfig mFrameworkConfig;
    private final IRI mVgName;
    /**
     * Public and stateful: anything a caller pushes here must be built (popped) again, or later
     * methods work on the wrong node.
     */
    public final RelBuilder mRelBuilder;
    /**
     * May return null for an index; getVarName then falls back to a generated name.
     */
    private final IntFunction<String> mVarNames;
    private final Function<String, Integer> mVarAllocator;
    private final VegaSqlDialect mDialect;
    /**
     * Row type with no fields, used by empty() for a VALUES node with no columns and no rows.
     */
    private final RelDataType mEmptyRowType;
    /**
     * Not final: setUnionStrategy can change it, and reuseInNewThread carries the current value
     * over.
     */
    private RelUnions.UnionStrategy mUnionStrategy;
    /**
     * Created lazily by getCluster; the constructor forces it through createRelBuilder, so
     * findCommonType and simplifyPredicate, which read the field directly, see it set.
     */
    private RelOptCluster mCluster;

    public RelBuilderContext(FrameworkConfig theFrameworkConfig, VegaSqlDialect theDialect) {
        // Uses a fixed graph IRI, a name function that always returns null (so names are "var0",
        // "var1", ...), an allocator that throws on every addVar call, and the default union
        // strategy.
        this(theFrameworkConfig, Values.iri("virtual://UNKNOWN"), theDialect, v -> null, v -> {
            throw new UnsupportedOperationException();
        }, RelUnions.UnionStrategy.DEFAULT);
    }

    public RelBuilderContext(FrameworkConfig theFrameworkConfig,
                             IRI theVgName,
                             VegaSqlDialect theDialect,
                             IntFunction<String> theVarNames,
                             Function<String, Integer> theVarAllocator,
                             RelUnions.UnionStrategy theUnionStrategy) {
        mFrameworkConfig = theFrameworkConfig;
        mVgName = theVgName;
        mVarNames = theVarNames;
        mVarAllocator = theVarAllocator;
        // Must follow the mFrameworkConfig assignment, because createRelBuilder reads it and
        // creates the cluster that the RelNodeFactory below reuses.
        mRelBuilder = createRelBuilder();
        mDialect = theDialect;
        mEmptyRowType = mRelBuilder.getTypeFactory().builder().build();
        mUnionStrategy = theUnionStrategy;
        mRelNodeFactory = new RelNodeFactory(getCluster());
        // Turns assertions off for the Calcite package in the context class loader; this only
        // affects classes that loader has not yet initialized.
        Thread.currentThread().getContextClassLoader().setPackageAssertionStatus("org.apache.calcite", false);
    }

    /**
     * Casts to BOOLEAN only when the type differs, keeping the input's nullability, then
     * simplifies the result.
     */
    public RexNode ensureBoolean(final RexNode rexNode) {
        final RelDataType booleanType = mRelBuilder.getTypeFactory().createSqlType(SqlTypeName.BOOLEAN);
        return simplify(mRelBuilder.getRexBuilder().ensureType(booleanType, rexNode, true));
    }

    public FrameworkConfig getConfig() {
        return mFrameworkConfig;
    }

    public IRI getVgName() {
        return mVgName;
    }

    public RelOptCluster getCluster() {
        if (mCluster == null) {
            mCluster = Calcite.buildCluster(mFrameworkConfig);
        }
        return mCluster;
    }

    private RelBuilder createRelBuilder() {

        // Catalog lookups are case-sensitive exactly when the parser config is.
        final CalciteConnectionConfigImpl config = new CalciteConnectionConfigImpl(new Properties())
                .set(CalciteConnectionProperty.CASE_SENSITIVE, String.valueOf(mFrameworkConfig.getParserConfig().caseSensitive()));
        // The catalog is rooted at the parent of the default schema with the default schema's name
        // as the search path, so unqualified table names resolve inside the default schema.
        final CalciteCatalogReader reader = new CalciteCatalogReader(
                CalciteSchema.from(mFrameworkConfig.getDefaultSchema().getParentSchema()), Lists.newArrayList(mFrameworkConfig.getDefaultSchema().getName()), getCluster().getTypeFactory(), config);

        // The empty anonymous subclass gives access to RelBuilder's protected constructor.
        return new RelBuilder(mFrameworkConfig.getContext(), getCluster(), reader) {
        };
    }

    /**
     * Delegates to the factory built on this context's cluster.
     */
    public RelNode toLocalRelNode(RelNode r) {
        return mRelNodeFactory.copyRelNode(r);
    }

    public VegaSqlDialect getDialect() {
        return mDialect;
    }

    /**
     * For example, with TO_UPPER "name" becomes "NAME"; any other casing setting, such as
     * UNCHANGED, returns the name as given.
     */
    public String normalizeUnquotedFieldName(String fieldName) {
        switch (mFrameworkConfig.getParserConfig().unquotedCasing()) {
            case TO_LOWER:
                return fieldName.toLowerCase();
            case TO_UPPER:
                return fieldName.toUpperCase();
            default:
                return fieldName;
        }
    }

    /**
     * For example, if the name function returns null for 3, the name is "var3".
     */
    public String getVarName(int var) {
        String name = mVarNames.apply(var);
        if (name == null) {
            name = "var" + var;
        }
        return name;
    }

    /**
     * Returns the index chosen by the allocator function; with the two-argument constructor this
     * always throws UnsupportedOperationException.
     */
    public int addVar(String name) {
        return mVarAllocator.apply(name);
    }

    public RelUnions.UnionStrategy getUnionStrategy() {
        return mUnionStrategy;
    }

    /**
     * An unsupported strategy is not kept: the dialect's default is used instead and a warning is
     * logged.
     */
    public void setUnionStrategy(RelUnions.UnionStrategy theUnionStrategy) {
        if (mDialect.supportsUnionStrategy(theUnionStrategy)) {
            mUnionStrategy = theUnionStrategy;
        } else {
            mUnionStrategy = mDialect.getDefaultUnionStrategy();
            LOGGER.warn("Database dialect does not support " + theUnionStrategy + " union strategy. Defaulting to " + mUnionStrategy);
        }
    }

    /**
     * The transformer must leave the transformed node on top of the stack; build pops it, so the
     * stack depth only returns to its earlier value if the transformer pushes nothing extra.
     */
    public RelQuery transformRelNode(RelQuery theRelQuery, Consumer<RelBuilder> aTransformer) {
        mRelBuilder.push(theRelQuery.getRelNode());
        aTransformer.accept(mRelBuilder);
        return theRelQuery.replaceRelNode(mRelBuilder.build());
    }

    /**
     * A CHAR expression is compared with a literal cast to VARCHAR of the same precision instead
     * of to CHAR, e.g. CHAR(5) gives VARCHAR(5); the cast does not take over the expression's
     * nullability.
     */
    public RexNode exprToLiteralComparison(RexNode expr, Value literal) {
        RelDataType type = expr.getType();
        if (type.getSqlTypeName() == SqlTypeName.CHAR) {
            type = getCluster().getTypeFactory().createSqlType(SqlTypeName.VARCHAR, type.getPrecision());
        }
        RexNode rexLiteral = mRelBuilder.getRexBuilder().ensureType(type, RelUtil.valueToRexLiteral(this, literal), false);
        return mRelBuilder.equals(expr, rexLiteral);
    }

    /**
     * Every bind, constrain and join returns Optional.empty and unbind returns the same instance,
     * so an empty query stays empty; getRelNode builds a new VALUES node on the shared builder
     * each call.
     */
    public RelQuery empty() {
        return new AbstractRelQuery(this) {

            @Override
            public RelNode getRelNode() {
                return mRelBuilder.values(mEmptyRowType).build();
            }

            @Override
            public ImmutableMap<Integer, TermMap> getVarBindings() {
                return ImmutableMap.of();
            }

            @Override
            public RelQuery unbind(int var) {
                return this;
            }

            @Override
            public boolean isEmptyGuaranteed() {
                return true;
            }

            @Override
            public Optional<? extends RelQuery> bind(int var, TermMap tm, boolean allowNull) {
                return Optional.empty();
            }

            @Override
            public Optional<? extends RelQuery> constrain(TermMap tm, Value val) {
                return Optional.empty();
            }

            @Override
            public Optional<RelQuery> constrain(Expression expr) {
                return Optional.empty();
            }

            @Override
            public Optional<RelQuery> join(RelQuery other) {
                return Optional.empty();
            }

            @Override
            public Enum order() {
                return Implementations.EMPTY;
            }

            @Override
            public int compareTo(RelQuery o) {
                return compareOrder(o);
            }
        };
    }

    RexNode literal(String s) {
        // A separate RexBuilder on the same type factory, whose makeLiteral(String) goes through
        // the overridden makePreciseStringLiteral.
        RexLiteral charLiteral = new RexBuilder(mRelBuilder.getTypeFactory()) {
            @Override
            protected RexLiteral makePreciseStringLiteral(String s) {
                // Precision is at least the dialect's default varchar size: with a default of 10,
                // "abc" becomes CHAR(10) and a 12-character string CHAR(12).
                int precision = Math.max(s.length(), getDialect().defaultVarCharSize());
                return makeLiteral(
                                   new NlsString(s, null, null),
                                   typeFactory.createSqlType(SqlTypeName.CHAR, precision),
                                   SqlTypeName.CHAR);
            }
        }.makeLiteral(s);
        // The CHAR literal is then passed through the dialect's varchar cast.
        return castVarchar(charLiteral);
    }

    public RexNode castVarchar(RexNode expr) {
        return mDialect.castToVarchar(this, expr);
    }

    RexNode literalNull() {
        return literalNull(SqlTypeName.VARCHAR, getDialect().defaultVarCharSize());
    }

    RexNode literalNull(SqlTypeName typeName, int prec) {
        // Precision is used only for types that allow it, and 0 becomes 1, so VARCHAR with
        // precision 0 gives VARCHAR(1); other types ignore prec.
        RelDataType type = typeName.allowsPrec() ? mRelBuilder.getTypeFactory().createSqlType(typeName, prec == 0 ? 1 : prec) : mRelBuilder.getTypeFactory().createSqlType(typeName);
        return literalNull(type);
    }

    RexNode literalNull(RelDataType type) {
        return mDialect.literalNull(mRelBuilder, type);
    }

    /**
     * Simplifies with no known predicates and Calcite's default executor for constant reduction.
     */
    RexNode simplify(RexNode expr) {
        return new RexSimplify(mRelBuilder.getRexBuilder(), RelOptPredicateList.EMPTY, RexUtil.EXECUTOR)
                .simplify(expr);
    }

    /**
     * leastRestrictive returns null when the two types have no common type; VARCHAR is then used
     * with the largest of the default size and both precisions, e.g. default 10 with precisions 20
     * and 5 gives VARCHAR(20).
     */
    public RelDataType findCommonType(RelDataType t1, RelDataType t2) {
        RelDataType commonType = mCluster.getTypeFactory().leastRestrictive(Lists.newArrayList(t1, t2));
        if (commonType == null) {
            int precision = Math.max(Math.max(getDialect().defaultVarCharSize(), t1.getPrecision()), t2.getPrecision());
            commonType = mRelBuilder.getTypeFactory().createSqlType(SqlTypeName.VARCHAR, precision);
        }
        return commonType;
    }

    /**
     * Casts only when the target is VARCHAR and the source CHAR, the source is ANY, or the two
     * types have no common type; otherwise the expression is returned unchanged even if its type
     * differs from the target.
     */
    public RexNode ensureType(RexNode expr, RelDataType type) {
        if ((type.getSqlTypeName() == SqlTypeName.VARCHAR && expr.getType().getSqlTypeName() == SqlTypeName.CHAR) ||
                expr.getType().getSqlTypeName() == SqlTypeName.ANY ||
                mRelBuilder.getTypeFactory().leastRestrictive(Lists.newArrayList(type, expr.getType())) == null) {
            if (type.getSqlTypeName() == SqlTypeName.VARCHAR && type.getPrecision() != mDialect.defaultVarCharSize() && !(expr instanceof RexLiteral)) {
                // Non-literal expressions get the dialect's varchar cast instead of a cast to the exact precision
                return simplify(castVarchar(expr));
            }
            // Literals, and targets with the default precision or of other types, get an exact
            // cast keeping expr's nullability, then are simplified.
            return simplify(mRelBuilder.getRexBuilder().ensureType(type, expr, true));
        }
        return expr;
    }

    /**
     * Simplifies a filter condition treating UNKNOWN as false, reducing constants with
     * FastCastExecutor.
     */
    public RexNode simplifyPredicate(RexNode expr) {
        return new RexSimplify(mCluster.getRexBuilder(), RelOptPredicateList.EMPTY, new FastCastExecutor()) {
            @Override
            public RexNode simplify(RexNode e) {
                // An equality with an operand typed NULL cannot be true, so the override turns it
                // into FALSE.
                if (e.getKind() == SqlKind.EQUALS) {
                    List<RexNode> operands = ((RexCall) e).getOperands();
                    RexNode op0 = operands.get(0);
                    RexNode op1 = operands.get(1);
                    if (op0.getType().getSqlTypeName() == SqlTypeName.NULL || op1.getType().getSqlTypeName() == SqlTypeName.NULL) {
                        return mRelBuilder.literal(false);
                    }
                } else if (e.getKind() == SqlKind.IS_NULL) {
                    RexNode op = ((RexCall) e).getOperands().get(0);
                    if (op.getType().getSqlTypeName() == SqlTypeName.NULL) {
                        return mRelBuilder.literal(true);
                    }
                }
                return super.simplify(e);
            }
        }.simplifyUnknownAsFalse(expr);
    }

    /**
     * A guaranteed-empty side is dropped, so no union node is built; otherwise the current
     * strategy builds the union.
     */
    public RelQuery union(RelQuery theLeft, RelQuery theRight) {
        if (theLeft.isEmptyGuaranteed()) {
            return theRight;
        } else if (theRight.isEmptyGuaranteed()) {
            return theLeft;
        }
        return RelUnions.getStrategy(mUnionStrategy, this).union(theLeft, theRight);
    }

    /**
     * All rules go into one heuristic program in the given order; any runtime failure is logged
     * with the plan text and rethrown as OptimizationException with the original cause.
     */
    public RelNode applyRules(RelNode r, RelOptRule... rules) {
        try {
            HepProgramBuilder aHepProgramBuilder = new HepProgramBuilder();
            for (RelOptRule aRule : rules) {
                aHepProgramBuilder.addRuleInstance(aRule);
            }
            HepPlanner h = new HepPlanner(aHepProgramBuilder.build());
            h.setRoot(r);
            return h.findBestExp();
        } catch (RuntimeException e) {
            LOGGER.warn("Error encountered while optimizing plan: " + RelOptUtil.toString(r));
            throw new OptimizationException("Error encountered while optimizing plan:\n" + RelOptUtil.toString(r), e);
        }
    }

    /**
     * When RelQuery.join yields no result, an empty query is returned instead.
     */
    public RelQuery join(RelQuery theLeft, RelQuery theRight) {
        return RelQuery.join(theLeft, theRight).map(RelQuery.class::cast).orElseGet(this::empty);
    }

    /**
     * Needs a node on top of the builder stack and replaces it with a projection of all its fields
     * plus the new one: fields a, b with newName c give a, b, c.
     */
    public void appendField(String newName, RexNode newExpr) {
        final List<RelDataTypeField> currFields = mRelBuilder.peek().getRowType().getFieldList();
        final List<String> names = new ArrayList<String>();
        final List<RexNode> exprs = new ArrayList<RexNode>();

        for (int i = 0; i < currFields.size(); i++) {
            names.add(currFields.get(i).getName());
            exprs.add(mRelBuilder.field(i));
        }
        names.add(newName);
        exprs.add(newExpr);
        // build pops the current node before the projection is pushed, so the stack depth stays
        // the same.
        mRelBuilder.push(project(mRelBuilder.build(), exprs, names));
    }

    /**
     * fixUp matches the expressions' nullability to the input field types; the builder stack ends
     * as it was before the call.
     */
    public RelNode project(RelNode rn, List<RexNode> exprs, Iterable<String> names) {
        List<RexNode> fixed = RexUtil.fixUp(mRelBuilder.getRexBuilder(), exprs,
                                            RelOptUtil.getFieldTypeList(rn.getRowType()));
        return mRelBuilder.push(rn).project(fixed, names).build();
    }

    /**
     * Keeps only the fields that variable bindings reference and renumbers the references:
     * referenced fields 5, 2, 5 and 7 give the map {2: 0, 5: 1, 7: 2}.
     */
    public SimpleRelQuery addMinimalProjection(RelQuery theRelQuery) {
        final SortedMap<Integer, Integer> fieldToProjIdx = new TreeMap<>();
        theRelQuery.getVarBindings().values().stream()
                .map(TermMap::getFieldRefs)
                .flatMap(Collection::stream)
                .map(FieldRef::getField)
                .sorted()
                .distinct()
                .forEach(f -> fieldToProjIdx.put(f, fieldToProjIdx.size()));

        final RelNode relNode = mRelBuilder.push(theRelQuery.getRelNode())
                .project(fieldToProjIdx.keySet().stream().map(mRelBuilder::field).collect(Collectors.toList()))
                .build();
        // PROJECT_MERGE folds the new projection into a projection directly beneath it;
        // transformValues gives a view that remaps each field reference through fieldToProjIdx,
        // and the assured variables are kept unchanged.
        return new SimpleRelQuery(this,
                                  applyRules(relNode, CoreRules.PROJECT_MERGE),
                                  Maps.transformValues(theRelQuery.getVarBindings(),
                                                       TermMap.liftOverFieldRefs(FieldRef.liftOverField(fieldToProjIdx::get))::apply),
                                  theRelQuery.getAssuredVars());
    }

    public RelQuery optimize(RelQuery theRelQuery) {
        return optimize(theRelQuery, true);
    }

    public <ResultT> ResultT metadataQuery(Function<RelMetadataQuery, ? extends ResultT> handler) {
        // A new metadata query instance is created for each call, from this context's cluster: the thread
        // (e.g. one explaining a cached plan) need not be the one that built the cluster.
        JaninoRelMetadataProvider origMd = RelMetadataQuery.THREAD_PROVIDERS.get();
        try {
            RelMetadataQuery.THREAD_PROVIDERS.set(JaninoRelMetadataProvider.of(getCluster().getMetadataProvider()));
            return handler.apply(RelMetadataQuery.instance());
        }
        finally {
            // The thread's previous provider is restored even if the handler throws.
            RelMetadataQuery.THREAD_PROVIDERS.set(origMd);
        }
    }

    /**
     * Builds a new cluster and RelBuilder from the same config, name, dialect, variable functions
     * and current union strategy instead of sharing this instance's builder stack.
     */
    public RelBuilderContext reuseInNewThread() {
        return new RelBuilderContext(mFrameworkConfig, mVgName, mDialect, mVarNames, mVarAllocator, mUnionStrategy);
    }

    public RelQuery optimize(RelQuery theRelQuery, boolean addProj) {
        RelQuery unoptimizedQuery = theRelQuery;
        // Trimming is skipped when addProj is false, when the root is a TableExpressionQuery, or
        // when the dialect needs ORDER BY at the root and the plan has a LogicalSort.
        if (addProj && (!getDialect().requiresOrderByAtRoot() || !isPlanContainsSort(theRelQuery))
                && !(theRelQuery.getRelNode() instanceof TableExpressionQuery)) {
            unoptimizedQuery = addMinimalProjection(theRelQuery);
        }
        List<RelOptRule> optRules = new ArrayList<>();
        switch (mDialect.getDb()) {
            case ORACLE:
            case MSSQL:
            case DB2:
                // join expressions are not reduced for these databases
                break;
            default:
                optRules.add(CoreRules.JOIN_REDUCE_EXPRESSIONS);
                break;
        }
        // These rules run in this order as one program after the optional join reduction.
        optRules.add(CoreRules.PROJECT_REDUCE_EXPRESSIONS);
        optRules.add(CoreRules.FILTER_REDUCE_EXPRESSIONS);
        optRules.add(CoreRules.FILTER_MERGE);
        optRules.add(ProjectSortTransposeRule.INSTANCE);
        optRules.add(CoreRules.PROJECT_MERGE);
        optRules.add(CoreRules.PROJECT_REMOVE);
        optRules.add(TableExpressionQueryNormalizeRule.INSTANCE);
        RelNode optimizedRelNode = applyRules(unoptimizedQuery.getRelNode(), optRules.toArray(new RelOptRule[0]));
        // The result is attached to the possibly trimmed query, so its remapped bindings go with
        // the optimized node.
        return unoptimizedQuery.replaceRelNode(optimizedRelNode);
    }

    /**
     * Only LogicalSort nodes count; the visit stops descending at the first one found, which is
     * enough to set the flag.
     */
    private boolean isPlanContainsSort(final RelQuery theRelQuery) {
        MutableBoolean hasSort = new MutableBoolean(false);
        theRelQuery.getRelNode().accept(new RelShuttleImpl() {
            @Override
            public RelNode visit(LogicalSort sort) {
                hasSort.setValue(true);
                return sort;
            }
        });
        return hasSort.isTrue();
    }

    /**
     * Thrown by applyRules with the plan text and the original runtime failure as cause.
     */
    public static class OptimizationException extends RuntimeException {
        public OptimizationException(String message, RuntimeException cause) {
            super(message, cause);
        }
    }
}
