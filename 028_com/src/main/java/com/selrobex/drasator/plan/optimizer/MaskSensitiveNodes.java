/*
 * Rewrites scans of configured sensitive properties so that their object values come out masked.
 * The sensitive property set and the masking-function declaration come from the connection
 * properties, or from defaults without a connection. An empty set leaves the plan untouched.
 * Otherwise Visitor replaces constant objects with their masked value (or filters by predicate),
 * and re-binds variable objects to a masking expression. A set of already-masked variables, scoped
 * by bind and projection nodes, prevents masking a variable twice. Reuse of cached plans depends
 * on the property set and function declaration matching the current connection's.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.BindingPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanContext;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.Plans;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.cache.ReuseDecision;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunction;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunctions;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.ParentAwareExpressionVisitor;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Root;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.filter.functions.FunctionRegistry;
import com.selrobex.drasator.plan.filter.functions.hash.SHA256;
import com.selrobex.drasator.plan.filter.functions.internal.Id;
import com.selrobex.drasator.plan.util.AssignConstantIds;
import com.selrobex.drasator.plan.util.PlanNodeVarReplacer;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.drasator.stark.IRI;
import com.drasator.stark.Values;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.mutable.MutableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Walks through the given plan, replacing any nodes that
 * accesses any sensitive property into an intermediate expression
 * that returns a masked value.
 *
 */
public class MaskSensitiveNodes extends VisitingPlanNodeOptimizer {

	private static final Logger LOGGER = LoggerFactory.getLogger(MaskSensitiveNodes.class);

	/**
	 * The default mask is SHA256 applied to the string form of Id applied to the argument
	 * expression.
	 */
	private static final Function<Expression, com.selrobex.drasator.plan.filter.functions.Function> DEFAULT_MASKING_FUNCTION =
		(arg) -> new SHA256(Expressions.str(new Id(arg)));

	@Override
	public String name() {
		return "sensitive.properties";
	}

	@Override
	public OptimizationResult optimize(final PlanNode theNode,
	                                   final OptimizationContext theContext)
		throws DrasatorException {
		Options options = getConnectionProperties(theContext);
		ImmutableSet<IRI> sensitive = options.get(Plans.SENSITIVE_PROPERTIES);
		String maskingFunc = options.get(Plans.MASKING_FUNCTION);
		// With nothing sensitive the walk is skipped. The returned reuse function still captures
		// the settings, so the plan is reused only while later queries carry the same set and
		// declaration.
		if (sensitive.isEmpty()) {
			return new OptimizationResult(theNode, theContext.getPlanVarInfo(),
			                              theContext.getCachedActiveGraph(),
			                              getReuseFunction(sensitive, maskingFunc));
		}
		return super.optimize(theNode, theContext);
	}

	private static ReuseDecisionFunction getReuseFunction(ImmutableSet<IRI> sensitive, String maskingFunc) {
		// Reused only when both the masking declaration and the sensitive set equal those from the
		// new context's connection; any difference gives ReplaceNotReused.
		return (unoptimizedPlan, optimizedPlan, context) -> {
			Options options = getConnectionProperties(context);

			ImmutableSet<IRI> queryProperties = options.get(Plans.SENSITIVE_PROPERTIES);
			String queryMaskingFunc = options.get(Plans.MASKING_FUNCTION);

			return maskingFunc.equals(queryMaskingFunc) &&
			       sensitive.equals(queryProperties)
			       ? ReuseDecision.Reused
				   : ReuseDecision.ReplaceNotReused;
		};
	}

	private static Options getConnectionProperties(final OptimizationContext context) {
		// without a connection (a plan optimized for its source alone) nothing is sensitive
		return context.getConnection().map(ConnectableConnection::getConnectionProperties).orElse(Plans.defaults());
	}

	@Override
	protected OptimizingVisitor createOptimizingVisitor(final OptimizationContext theContext) {
		return new Visitor(theContext);
	}

	@Override
	public boolean needsUpToDateCosts() {
		return false;
	}

	/**
	 * Holds per-pass state, so one instance serves a single walk over the plan.
	 */
	private static class Visitor extends OptimizingVisitor {

		private final OptimizationContext mContext;
		private final ImmutableSet<IRI> mSensitive;
		private final String mMaskingFuncDecl;
		/**
		 * Builds the masking expression around a given argument, which is either a constant object
		 * or a variable.
		 */
		private final Function<Expression, ? extends Expression> mMaskingFunc;
		private final PlanNodeVarReplacer mReplacer = PlanNodeVarReplacer.create();
		/**
		 * Set once any variable is re-bound. After that, updatedVars reports true and cached plans
		 * are never reused.
		 */
		private boolean mMasked = false;
		/**
		 * Variables already bound to their masking expression by a bind node in the current
		 * subtree.
		 */
		private Set<Integer> mMaskedVars = Collections.emptySet();

		Visitor(OptimizationContext theContext) {
			Options options = getConnectionProperties(theContext);
			FunctionRegistry registry = options.get(Plans.FUNCTION_REGISTRY);
			MappingDictionary mappings = theContext.getReader().getMappings();
			mMaskingFuncDecl = options.get(Plans.MASKING_FUNCTION);
			mContext = theContext;
			mSensitive = options.get(Plans.SENSITIVE_PROPERTIES);
			// A declared function is used only when it is non-empty and parses; otherwise the
			// default applies.
			mMaskingFunc = !Strings.isNullOrEmpty(mMaskingFuncDecl)
				           ? parse(mMaskingFuncDecl, registry, mappings).orElse(DEFAULT_MASKING_FUNCTION)
				           : DEFAULT_MASKING_FUNCTION;
		}

		private Optional<Function<Expression, ? extends Expression>> parse(String theMaskingFunc, FunctionRegistry theFunctionDefinitions, MappingDictionary theMappings) {
			try {
				// The declaration is parsed by planning a query that wraps it in a filter, then
				// taking that filter's constraint as a template.
				Plan plan = PlanContext.builder()
				                       .set(Plans.FUNCTION_REGISTRY, theFunctionDefinitions)
				                       .build()
				                       .planFor("select * { filter(" + theMaskingFunc + ") }");
				final FilterPlanNode filter = (FilterPlanNode) PlanNodes.find(plan.getNode(), n -> n instanceof FilterPlanNode).get();
				AssignConstantIds.assign(filter, theMappings);
				MutableObject<Function<Expression, Expression>> result = new MutableObject<>();
				// Only the first variable becomes the placeholder. The returned function puts the
				// argument in its place inside its parent, copies the whole constraint, then puts
				// the variable back, so the shared template stays unchanged between calls.
				new Root(filter.getConstraint()).accept(new ParentAwareExpressionVisitor() {
					@Override
					public void visit(final Variable var) {
						if (result.getValue() != null) {
							LOGGER.warn("More than one variable used in the masking function template: {}", filter.getConstraint());
						}
						else {
							Expression parent = getParent();
							result.setValue(arg -> {
								parent.replaceArg(var, arg);
								Expression masked = filter.getConstraint().copy();
								parent.replaceArg(arg, var);
								return masked;
							});
						}
					}
				});

				// With no variable, every argument yields the same constraint object, not a copy.
				if (result.getValue() == null) {
					result.setValue(arg -> filter.getConstraint());
				}

				return Optional.ofNullable(result.getValue());
			}
			catch (Exception e) {
				// Any parse failure falls back to the default; its name for the log is taken by
				// applying it to a sample literal.
				LOGGER.warn("Failed to parse the masking function definition {}, reverting to the default {}",
				            theMaskingFunc,
				            DEFAULT_MASKING_FUNCTION.apply(Expressions.constant(Values.literal("x"))).getName());
				return Optional.empty();
			}
		}

		@Override
		protected ReuseDecisionFunction getReuseDecisionFunction() {
			// Once anything has been masked, the plan is never reused.
			return mMasked
			   ? ReuseDecisionFunctions.NEVER_REUSE
			   : getReuseFunction(mSensitive, mMaskingFuncDecl);
		}

		@Override
		protected boolean updatedVars() {
			return mMasked;
		}

		private PlanNode maskConstant(PlanNode node,
		                              Constant constant,
		                              QueryTerm predicate) {
			// The mask is evaluated right away on the constant with an empty solution. An error
			// turns the node into an empty node, so it yields no rows.
			ValueOrError masked = mMaskingFunc.apply(constant).evaluate(new ValueSolution());
			if (masked.isError()) {
				LOGGER.warn("The masking function threw an error on " + constant.getValue().stringValue());
				return PlanNodes.empty();
			}
			// With a variable predicate the constant is left as is, and rows whose predicate is
			// one of the sensitive properties are filtered out.
			if (predicate.isVariable()) {
				List<Expression> sensitive = mSensitive.stream()
				                                       .map(Expressions::constant)
				                                       .collect(Collectors.toList());
				return PlanNodes.filter(Expressions.not(Expressions.in(predicate, sensitive)), node);
			}
			else {
				// The replacer is shared across calls, so earlier replacements are cleared first.
				// The masked value is added to the mapping dictionary to get its id.
				mReplacer.reset();
				mReplacer.term(constant,
				               Expressions.constant(masked.value(), mContext.getReader().getMappings().add(masked.value())));
				return mReplacer.replace(node);
			}
		}

		private PlanNode maskVariable(BindingPlanNode node,
		                              Variable var,
		                              QueryTerm predicate) {
			Expression maskExpr;
			// A constant predicate reaching here is known to be sensitive, so masking is
			// unconditional. A variable predicate gets an If that masks only when the predicate is
			// bound to a sensitive property.
			if (predicate.isConstant()) {
				maskExpr = mMaskingFunc.apply(var);
			}
			else {
				List<Expression> sensitive = mSensitive.stream()
				                                       .map(Expressions::constant)
				                                       .collect(Collectors.toList());
				maskExpr = Expressions.If(Expressions.in(predicate, sensitive),
				              mMaskingFunc.apply(var),
				              var);
			}
			mMasked = true;
			// The node is wrapped in a bind that re-binds the same variable name, so nodes above
			// see only the masked value.
			return PlanNodes.bind()
			                .arg(node)
			                .bindTo(var.getName(), maskExpr)
			                .build();
		}

		@Override
		protected PlanNode transform(final ScanNode node) {
			QueryTerm predicate = node.getPredicate();
			// Scans with a constant, non-sensitive predicate pass through unchanged.
			if (predicate.isConstant() && !mSensitive.contains(predicate.getValue().value())) {
				return node;
			}
			else if (node.getObject().isConstant()) {
				return maskConstant(node, (Constant) node.getObject(), node.getPredicate());
			}
			else if (!mMaskedVars.contains(node.getObject().getName())) {
				return maskVariable(node, (Variable) node.getObject(), node.getPredicate());
			}
			return node;
		}

		@Override
		protected PlanNode transform(final BindPlanNode node) {
			// The previous set is restored in finally, so the additions apply only while this
			// node's subtree is transformed.
			Set<Integer> prevMasked = mMaskedVars;
			ImmutableSet.Builder<Integer> masked = ImmutableSet.<Integer>builder().addAll(prevMasked);
			node.getBindings().forEach((var, expr) -> {
				// A binding counts as masked when its expression equals the masking expression
				// built for that same variable; for example, variable 5 bound to exactly
				// mMaskingFunc applied to variable 5.
				if (isMasked(var, expr)) {
					masked.add(var);
				}
			});
			mMaskedVars = masked.build();
			try {
				return super.transform(node);
			}
			finally {
				mMaskedVars = prevMasked;
			}
		}

		@Override
		protected PlanNode transform(final ProjectionPlanNode node) {
			Set<Integer> prevMasked = mMaskedVars;
			// A projection narrows the masked set to the variables it carries.
			mMaskedVars = Sets.intersection(node.getAllVars(), mMaskedVars);
			try {
				return super.transform(node);
			}
			finally {
				mMaskedVars = prevMasked;
			}
		}

		private boolean isMasked(int var, Expression expr) {
			return mMaskingFunc.apply(Expressions.variable(var)).equals(expr);
		}

		@Override
		protected PlanNode pathVisit(final PathPlanNode old, final PathPlanNode.PathPlanNodeBuilder builder) {
			// For path nodes only the path itself is transformed, then rebuilt through the
			// builder.
			return builder.path(OptimizingVisitor.transform(old.getPath(), this))
			              .build();
		}
	}
}
