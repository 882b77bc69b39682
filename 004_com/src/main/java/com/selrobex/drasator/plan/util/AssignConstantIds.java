/*
 * Rewrites a plan tree so that every constant whose index is -3 or lower is replaced by a constant
 * holding the same value and the ID returned by MappingDictionary.add. Each node kind has its own
 * transform override. Bare terms in scan, path, property-function, reasoning and service nodes go
 * through assignID. Expressions in filter, bind, order, group, join and projection nodes are
 * wrapped in a Root and walked by the nested AssignConstant visitor, which swaps constants inside
 * their parent. Child plans are rewritten recursively with the same instance, so one dictionary
 * collects every added value.
 */
package com.selrobex.drasator.plan.util;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.ConstantPathTerminal;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.OrderBy;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.PathTerminal;
import com.selrobex.drasator.plan.PathTerminalVisitor;
import com.selrobex.drasator.plan.PatternPathTerminal;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ProjectionElement;
import com.selrobex.drasator.plan.ProjectionExpression;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.PropertyFunctionPlanNode;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.VariablePathTerminal;
import com.selrobex.drasator.plan.eval.service.PlanNodeBodyServiceQuery;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.ParentAwareExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.filter.expr.Root;
import com.selrobex.drasator.plan.update.ModifyPlanNode;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.drasator.stark.Value;

/**
* Assigns IDs to all transient / in-memory only constants which should only occur in the evaluation
* of a runtime plan
*/
public class AssignConstantIds extends TransformingPlanNodeVisitor {

	/**
	 * Shared by this visitor and mExprVisitor; each rewritten constant's value is added to it, so
	 * the dictionary grows as a side effect of the walk.
	 */
	private final MappingDictionary mDictionary;
	/**
	 * A single expression visitor, reused for every expression of the tree this instance walks.
	 */
	private final AssignConstant mExprVisitor;
	/**
	 * When false, each rewritten ScanNode gets Cardinality.UNKNOWN instead of its old estimate.
	 */
	private final boolean mPreserveCardinality;

	protected AssignConstantIds(final MappingDictionary theDictionary) {
		this(theDictionary, false);
	}

	private AssignConstantIds(final MappingDictionary theDictionary, final boolean thePreserveCardinality) {
		mDictionary = theDictionary;
		mExprVisitor = new AssignConstant(mDictionary);
		mPreserveCardinality = thePreserveCardinality;
	}

	/**
	 * Only the root node is rewritten; the dataset and variable info are carried over into the new
	 * Plan unchanged.
	 */
	public static Plan assign(Plan thePlan, MappingDictionary theDict) {
		return Plan.create(assign(thePlan.getNode(), theDict),
		                   thePlan.getQueryDataset(),
		                   thePlan.getVarInfo());
	}

	public static Plan assignAndPreserveCardinality(Plan thePlan, MappingDictionary theDict) {
		return Plan.create(assignAndPreserveCardinality(thePlan.getNode(), theDict),
		                   thePlan.getQueryDataset(),
		                   thePlan.getVarInfo());
	}

	public static PlanNode assign(PlanNode theNode, MappingDictionary theDict) {
		return transform(theNode, new AssignConstantIds(theDict));
	}

	public static PlanNode assignAndPreserveCardinality(PlanNode theNode, MappingDictionary theDict) {
		return transform(theNode, new AssignConstantIds(theDict, true));
	}

	/**
	 * Variables, other non-constant terms and null pass through unchanged, since instanceof is
	 * false for null; this lets absent positions such as a missing context go through without
	 * checks. For example, a constant with index -5 comes back as a new constant with the same
	 * value and whatever ID mDictionary.add returns, while a constant with index 7 is returned as
	 * is.
	 */
	protected QueryTerm assignID(QueryTerm theQueryTerm) {
		if (theQueryTerm instanceof Constant) {
			Constant aConstant = (Constant) theQueryTerm;
			if (aConstant.getIndex() <= -3L) {
				Value aVal = aConstant.getValue().value();
				return Expressions.constant(aVal, mDictionary.add(aVal));
			}
		}

		return theQueryTerm;
	}

	/**
	 * The Root gives the top-level expression a parent, so the visitor can replace it through
	 * getParent().replaceArg even when the expression is itself a bare constant. The result is
	 * read back from the Root because theExpression may have been swapped out.
	 */
	private <T extends Expression> T setIDs(T theExpression) {
		Root aRoot = new Root(theExpression);
		aRoot.accept(mExprVisitor);
		return (T) aRoot.getArg();
	}

	public MappingDictionary getDictionary() {
		return mDictionary;
	}

	/**
	 * All four positions are rewritten. Order and sort type are copied explicitly; cardinality is
	 * kept only in preserving mode.
	 */
	@Override
	public ScanNode transform(ScanNode theNode) {
		return theNode.toBuilder()
		              .subject(assignID(theNode.getSubject()))
		              .predicate(assignID(theNode.getPredicate()))
		              .object(assignID(theNode.getObject()))
		              .context(assignID(theNode.getContext()))
		              .order(theNode.getOrder())
		              .sortType(theNode.getSortType())
		              .cardinality(mPreserveCardinality ? theNode.getCardinality() : Cardinality.UNKNOWN)
		              .build();
	}

	@Override
	public ReasoningPlanNode transform(ReasoningPlanNode theNode) {
		// Guava's Lists.transform returns a view, so assignID runs when elements of the terms list
		// are read.
		return theNode.toBuilder()
		              .terms(Lists.transform(theNode.getTerms(), this::assignID))
		              .arg(transform(theNode.getArg(), this))
		              .build();
	}

	@Override
	public PathPlanNode transform(PathPlanNode theNode) {
		// Builds the per-call visitor for the two path ends. Constant terminals get IDs, pattern
		// terminals have their whole pattern rewritten by this outer instance, and variable
		// terminals are returned unchanged.
		PathTerminalVisitor<PathTerminal> aAssigner = new PathTerminalVisitor<PathTerminal>() {
			@Override
			public PathTerminal visit(ConstantPathTerminal theTerminal) {
				return new ConstantPathTerminal(theTerminal.getVariable(), (Constant)assignID(theTerminal.getConstant()));
			}

			@Override
			public PathTerminal visit(PatternPathTerminal theTerminal) {
				return new PatternPathTerminal(theTerminal.getVariable(), transform(theTerminal.getPattern(), AssignConstantIds.this));
			}

			@Override
			public PathTerminal visit(VariablePathTerminal theTerminal) {
				return theTerminal;
			}
		};

		// Both ends and the inner path plan are rewritten; any other builder fields keep their
		// values from toBuilder.
		return theNode.toBuilder()
		              .pathStart(theNode.getPathStart().accept(aAssigner))
		              .pathEnd(theNode.getPathEnd().accept(aAssigner))
		              .path(transform(theNode.getPath(), this))
		              .build();
	}

	@Override
	public PropertyPathPlanNode transform(PropertyPathPlanNode theNode) {
		return theNode.toBuilder()
		              .pathStart(assignID(theNode.getPathStart()))
		              .pathEnd(assignID(theNode.getPathEnd()))
		              .context(assignID(theNode.getContext()))
		              .path(transform(theNode.getPath(), this))
		              .build();
	}

	@Override
	public PropertyFunctionPlanNode transform(PropertyFunctionPlanNode theNode) {
		return theNode.toBuilder()
		              .context(assignID(theNode.getContext()))
		              .subjects(Lists.transform(theNode.getSubjects(), this::assignID))
		              .objects(Lists.transform(theNode.getObjects(), this::assignID))
		              .arg(transform(theNode.getArg(), this))
		              .build();
	}

	/**
	 * Rebuilds each element with its source expression rewritten; the projection target is kept
	 * unchanged.
	 */
	private ProjectionExpression setInProjectionExpression(ProjectionExpression theExpression) {
		return new ProjectionExpression(Iterables.transform(theExpression,
		                                                    element -> new ProjectionElement(setIDs(element.getProjectionSource()),element.getProjectionTarget())));
	}

	@Override
	public ProjectionPlanNode transform(ProjectionPlanNode theNode) {
		return theNode.toBuilder().projection(new Projection(Iterables.transform(theNode.getProjection(), this::setInProjectionExpression)))
		              .arg(transform(theNode.getArg(), this))
		              .build();
	}

	@Override
	public OrderPlanNode transform(OrderPlanNode theNode) {
		// Each OrderBy is rebuilt with its original direction, and only its expression is
		// rewritten.
		return theNode.toBuilder()
		              .arg(transform(theNode.getArg(), this))
		              .orderBy(Lists.transform(theNode.getOrder(),
		                                       o -> o.isAscending() ? OrderBy.asc(setIDs(o.getExpression())) : OrderBy.desc(setIDs(o.getExpression()))))
		              .build();
	}

	@Override
	public ModifyPlanNode transform(ModifyPlanNode theNode) {
		// Insert and delete templates are optional, so each is rewritten only when present. The
		// cast depends on this class's ProjectionPlanNode override returning a ProjectionPlanNode.
		ModifyPlanNode.ModifyPlanNodeBuilder aBuilder = theNode.toBuilder();
		if (theNode.getInsert() != null) {
			aBuilder = aBuilder.insert((ProjectionPlanNode) transform(theNode.getInsert(), this));
		}
		if (theNode.getDelete() != null) {
			aBuilder = aBuilder.delete((ProjectionPlanNode) transform(theNode.getDelete(), this));
		}

		// Unlike insert and delete, the where clause is rewritten without a null check.
		return aBuilder
				.where(transform(theNode.getWhere(), this))
				.build();
	}

	@Override
	public JoinPlanNode transform(JoinPlanNode theNode) {
		JoinPlanNode.JoinNodeBuilder aBuilder = theNode.toBuilder();

		binaryVisit(theNode, aBuilder);

		// The join constraint is optional; when it is null the builder keeps its current value.
		if (theNode.getConstraint() != null) {
			aBuilder = aBuilder.constraint(setIDs(theNode.getConstraint()));
		}

		return aBuilder.build();
	}

	@Override
	public GroupPlanNode transform(GroupPlanNode theNode) {
		// Only the aggregate expressions (the map values) are rewritten; their keys are kept.
		return theNode.toBuilder()
		              .arg(transform(theNode.getArg(), this))
		              .withAggregates(Maps.transformValues(theNode.getAggregates(), this::setIDs))
		              .build();
	}

	@Override
	public FilterPlanNode transform(FilterPlanNode theNode) {
		return theNode.toBuilder()
		              .arg(transform(theNode.getArg(), this))
		              .constraint(setIDs(theNode.getConstraint()))
		              .build();
	}

	@Override
	public BindPlanNode transform(BindPlanNode theNode) {
		// Binding expressions are rewritten and the bound keys are kept.
		return theNode.toBuilder()
		              .arg(transform(theNode.getArg(), this))
		              .bindAll(Maps.transformValues(theNode.getBindings(), this::setIDs))
		              .build();
	}

	@Override
	public ServicePlanNode transform(final ServicePlanNode theNode) {
		// The service term may itself be a transient constant, so it is rewritten before any body
		// handling.
		final ServiceQuery.ServiceQueryBuilder aQueryBuilder = theNode.getQuery().toBuilder()
		                                                              .serviceTerm(assignID(theNode.getQuery().serviceTerm()));
		
		if (theNode.getQuery() instanceof PlanNodeBodyServiceQuery) {
			// The cast depends on toBuilder of a PlanNodeBodyServiceQuery returning its own
			// builder type. The body plan is then rewritten into that same builder before it is
			// built.
			PlanNodeBodyServiceQuery.PlanNodeBodyServiceQueryBuilder bodyBuilder = (PlanNodeBodyServiceQuery.PlanNodeBodyServiceQueryBuilder)aQueryBuilder;
			PlanNodeBodyServiceQuery query = (PlanNodeBodyServiceQuery)theNode.getQuery();
			bodyBuilder.body(transform(query.body(), this));
		}
		
		return theNode.toBuilder().query(aQueryBuilder.build()).build();
	}

	/**
	 * Expression-level counterpart of assignID. Replacement happens through the parent node, so it
	 * works only when a parent is set, which setIDs ensures by wrapping the expression in a Root.
	 */
	private static final class AssignConstant extends ParentAwareExpressionVisitor {

		private final MappingDictionary mDictionary;

		AssignConstant(final MappingDictionary theDictionary) {
			mDictionary = theDictionary;
		}

		@Override
		public void visit(Constant theConstant) {
			if (theConstant.getIndex() <= -3L) {
				Value aVal = theConstant.getValue().value();
				getParent().replaceArg(theConstant,
				                       Expressions.constant(aVal, mDictionary.add(aVal)));
			}
		}

		@Override
		public void visit(Exists theExpr) {
			getParent().replaceArg(theExpr, Expressions.exists(assign(theExpr.getNode(), mDictionary)));
		}
	}
}
