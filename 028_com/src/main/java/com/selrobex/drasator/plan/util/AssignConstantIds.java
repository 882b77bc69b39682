/*
 * Rewrites a query plan tree so that every constant term and every constant inside an expression
 * carries a dictionary id, keeping the constant's value. The static assign methods build a visitor
 * and hand it to TransformingPlanNodeVisitor.transform. Each node override rebuilds its node
 * through its builder, sending child plans back through transform(child, this) and plan-level
 * terms through assignID. Expressions go through setIDs, where the shared AssignConstant visitor
 * swaps constants in place and sends EXISTS subplans through a fresh assign call. Scan
 * cardinalities are reset to UNKNOWN unless the visitor came from an assignAndPreserveCardinality
 * factory.
 */
package com.selrobex.drasator.plan.util;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.dictionary.Mappings;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.ConstantPathTerminal;
import com.selrobex.drasator.plan.EmbeddedTriplePattern;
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
import com.drasator.stark.IRI;
import com.drasator.stark.Value;

/**
 * Assign the ids for the constants in the plan using the provided dictionary.  Keep the lexical and datatype
 * information around.
 */
public class AssignConstantIds extends TransformingPlanNodeVisitor {

	/**
	 * Current dictionary that a Plan will be evaluated with.
	 */
	private final MappingDictionary mDictionary;
	/**
	 * One expression visitor serves every setIDs call, so constants in expressions and in patterns
	 * take ids from the same dictionary.
	 */
	private final AssignConstant mExprVisitor;
	/**
	 * When false, every rebuilt ScanNode gets Cardinality.UNKNOWN. Only the
	 * assignAndPreserveCardinality factories set it to true.
	 */
	private final boolean mPreserveCardinality;

	/**
	 * Subclasses get the default behaviour, which resets scan cardinalities.
	 */
	protected AssignConstantIds(MappingDictionary theDictionary) {
		this(theDictionary, false);
	}

	private AssignConstantIds(MappingDictionary theDictionary, boolean thePreserveCardinality) {
		mDictionary = theDictionary;
		mExprVisitor = new AssignConstant(mDictionary);
		mPreserveCardinality = thePreserveCardinality;
	}

	/**
	 * Only the root node is rewritten; the dataset and variable info are carried into the new Plan
	 * unchanged.
	 */
	public static Plan assign(Plan thePlan, MappingDictionary theDict) {
		return Plan.create(assign(thePlan.getNode(), theDict),
		                   thePlan.getQueryDataset(),
		                   thePlan.getVarInfo());
	}

	/**
	 * Like {@link #assign(Plan, MappingDictionary)}, but does not update cardinalities.
	 */
	public static Plan assignAndPreserveCardinality(Plan thePlan, MappingDictionary theDict) {
		return Plan.create(assignAndPreserveCardinality(thePlan.getNode(), theDict),
		                   thePlan.getQueryDataset(),
		                   thePlan.getVarInfo());
	}

	public static PlanNode assign(PlanNode theNode, MappingDictionary theDict) {
		return TransformingPlanNodeVisitor.transform(theNode, new AssignConstantIds(theDict));
	}

	public static PlanNode assignAndPreserveCardinality(PlanNode theNode, MappingDictionary theDict) {
		return TransformingPlanNodeVisitor.transform(theNode, new AssignConstantIds(theDict, true));
	}

	// an id of -3 or below means the constant has no id yet
	private static Constant getOrAddID(Constant theConstant, MappingDictionary theDictionary) {
		// An IRI value first tries Mappings.toID. A non-IRI value, or an IRI for which toID
		// returns -3, takes its id from theDictionary.add. For example, a literal gets aID = -3
		// and falls through to add. Either way a new constant with the same value and the chosen
		// id is returned.
		final Value aVal = theConstant.getValue().value();
		final long aID = aVal instanceof IRI ? Mappings.toID((IRI) aVal) : -3L;
		return Expressions.constant(aVal, aID == -3L ? theDictionary.add(aVal) : aID);
	}

	/**
	 * Only constants whose index is -3 or lower are replaced, so a term that already has an id
	 * passes through as is. Embedded triple patterns are rebuilt position by position, so
	 * constants nested at any depth are reached. Every other term kind is returned unchanged.
	 */
	protected QueryTerm assignID(final QueryTerm theQueryTerm) {
		if (theQueryTerm instanceof Constant) {
			final Constant aConstant = (Constant) theQueryTerm;
			return aConstant.getIndex() <= -3L ? getOrAddID(aConstant, mDictionary) : aConstant;
		}
		else if (theQueryTerm instanceof EmbeddedTriplePattern) {
			EmbeddedTriplePattern embTp = (EmbeddedTriplePattern) theQueryTerm;
			return new EmbeddedTriplePattern(assignID(embTp.getSubject()),
			                                 assignID(embTp.getPredicate()),
			                                 assignID(embTp.getObject()),
			                                 assignID(embTp.getContext())
			);
		}
		else {
			return theQueryTerm;
		}
	}

	@SuppressWarnings("unchecked")
	private <T extends Expression> T setIDs(final T theExpression) {
		// Wrapping in Root gives even the top expression a parent, because AssignConstant can only
		// swap a node through getParent().replaceArg. Reading getArg afterwards returns the
		// replacement if the top expression itself was a constant.
		final Root aRoot = new Root(theExpression);

		aRoot.accept(mExprVisitor);

		return (T) aRoot.getArg();
	}

	public MappingDictionary getDictionary() {
		return mDictionary;
	}

	@Override
	public ScanNode transform(final ScanNode theNode) {
		// Order and sort type are copied unchanged. Cardinality is kept or reset according to
		// mPreserveCardinality.
		return (ScanNode) theNode.toBuilder()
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
		// Guava's Lists.transform returns a view that calls assignID as elements are read, not a
		// copied list.
		return theNode.toBuilder()
		              .terms(Lists.transform(theNode.getTerms(), this::assignID))
		              .arg(transform(theNode.getArg(), this))
		              .build();
	}

	@Override
	public PathPlanNode transform(PathPlanNode theNode) {
		// Constant terminals get an id and pattern terminals have their pattern plan rewritten.
		// Variable terminals have nothing to assign and are returned as they are.
		final PathTerminalVisitor<PathTerminal> aAssigner = new PathTerminalVisitor<PathTerminal>() {
			@Override
			public PathTerminal visit(final ConstantPathTerminal theTerminal) {
				return new ConstantPathTerminal(theTerminal.getVariable(), (Constant) assignID(theTerminal.getConstant()));
			}

			@Override
			public PathTerminal visit(final PatternPathTerminal theTerminal) {
				// Inside the anonymous class, plain this would be the terminal visitor, so the
				// outer instance is named explicitly.
				return new PatternPathTerminal(theTerminal.getVariable(), TransformingPlanNodeVisitor.transform(theTerminal.getPattern(), AssignConstantIds.this));
			}

			@Override
			public PathTerminal visit(final VariablePathTerminal theTerminal) {
				return theTerminal;
			}
		};

		return theNode.toBuilder()
		              .pathStart(theNode.getPathStart().accept(aAssigner))
		              .pathEnd(theNode.getPathEnd().accept(aAssigner))
		              .path(transform(theNode.getPath(), this))
		              .build();
	}

	@Override
	public PropertyPathPlanNode transform(PropertyPathPlanNode theNode) {
		// Start nodes are optional; when absent, null is written back into the rebuilt evaluation
		// info.
		PlanNode startPattern = theNode.getEvaluationInfo().getPathStartNodes();
		if (startPattern != null) {
			startPattern = transform(startPattern, this);
		}

		return theNode.toBuilder()
		              .pathStart(assignID(theNode.getPathStart()))
		              .pathEnd(assignID(theNode.getPathEnd()))
		              .context(assignID(theNode.getContext()))
		              .path(transform(theNode.getPath(), this))
		              .evaluationInfo(theNode.getEvaluationInfo().toBuilder()
		                                     .startPattern(startPattern)
		                                     .build())
		              .build();
	}

	@Override
	public PropertyFunctionPlanNode transform(final PropertyFunctionPlanNode theNode) {
		return theNode.toBuilder()
		              .context(assignID(theNode.getContext()))
		              .subjects(Lists.transform(theNode.getSubjects(), this::assignID))
		              .objects(Lists.transform(theNode.getObjects(), this::assignID))
		              .arg(transform(theNode.getArg(), this))
		              .build();
	}

	private ProjectionExpression setInProjectionExpression(ProjectionExpression theExpression) {
		// Each element's source expression goes through transformProjectionElement, while its
		// target is kept.
		return new ProjectionExpression(Iterables.transform(theExpression,
		                                          e -> new ProjectionElement<>(transformProjectionElement(e.getProjectionSource()),
		                                                                       e.getProjectionTarget())));
	}

	/**
	 * Protected hook that lets a subclass change how projection sources are handled; by default it
	 * is setIDs.
	 */
	protected <T extends Expression> T transformProjectionElement(T theSource) {
		return setIDs(theSource);
	}

	protected Projection transformProjection(Projection theProjection) {
		return new Projection(Iterables.transform(theProjection, this::setInProjectionExpression));
	}

	@Override
	public ProjectionPlanNode transform(final ProjectionPlanNode theNode) {
		return theNode.toBuilder()
		              .projection(transformProjection(theNode.getProjection()))
		              .arg(transform(theNode.getArg(), this))
		              .build();
	}

	@Override
	public OrderPlanNode transform(final OrderPlanNode theNode) {
		// The sort direction of each key is kept, and only its expression is rewritten.
		return theNode.toBuilder()
		              .arg(transform(theNode.getArg(), this))
		              .orderBy(Lists.transform(theNode.getOrder(), o -> o.isAscending() ? OrderBy.asc(setIDs(o.getExpression())) : OrderBy.desc(setIDs(o.getExpression()))))
		              .build();
	}

	@Override
	public ModifyPlanNode transform(ModifyPlanNode theNode) {
		ModifyPlanNode.ModifyPlanNodeBuilder aBuilder = theNode.toBuilder();

		// Insert and delete templates are optional and are only rewritten when present, while the
		// where clause is always rewritten. The casts rely on transform of a ProjectionPlanNode
		// yielding a ProjectionPlanNode.
		if (theNode.getInsert() != null) {
			aBuilder = aBuilder.insert((ProjectionPlanNode) transform(theNode.getInsert(), this));
		}

		if (theNode.getDelete() != null) {
			aBuilder = aBuilder.delete((ProjectionPlanNode) transform(theNode.getDelete(), this));
		}

		return aBuilder.where(transform(theNode.getWhere(), this))
		               .build();
	}

	@Override
	public JoinPlanNode transform(final JoinPlanNode theNode) {
		JoinPlanNode.JoinNodeBuilder aBuilder = theNode.toBuilder();
		// binaryVisit works on the same builder before the optional constraint is rewritten.
		binaryVisit(theNode, aBuilder);
		if (theNode.getConstraint() != null) {
			aBuilder = aBuilder.constraint(setIDs(theNode.getConstraint()));
		}
		return aBuilder.build();
	}

	@Override
	public GroupPlanNode transform(final GroupPlanNode theNode) {
		// Aggregate keys are kept and each aggregate expression is rewritten through a Guava
		// transformValues view.
		return theNode.toBuilder()
		              .arg(transform(theNode.getArg(), this))
		              .withAggregates(Maps.transformValues(theNode.getAggregates(), this::setIDs))
		              .build();
	}

	@Override
	public FilterPlanNode transform(final FilterPlanNode theNode) {
		return theNode.toBuilder()
		              .arg(transform(theNode.getArg(), this))
		              .constraint(setIDs(theNode.getConstraint()))
		              .build();
	}

	@Override
	public BindPlanNode transform(final BindPlanNode theNode) {
		return theNode.toBuilder()
		              .arg(transform(theNode.getArg(), this))
		              .bindAll(Maps.transformValues(theNode.getBindings(), this::setIDs))
		              .build();
	}

	@Override
	public ServicePlanNode transform(final ServicePlanNode theNode) {
		// The service term may be a constant and gets an id like any other term.
		ServiceQuery.ServiceQueryBuilder aQueryBuilder = theNode.getQuery().toBuilder()
		                                              .serviceTerm(assignID(theNode.getQuery().serviceTerm()));

		// Only body-carrying service queries have a nested plan to rewrite. The builder cast
		// relies on such a query's toBuilder returning its own builder type.
		if (theNode.getQuery() instanceof PlanNodeBodyServiceQuery) {
			((PlanNodeBodyServiceQuery.PlanNodeBodyServiceQueryBuilder) aQueryBuilder).body(transform(((PlanNodeBodyServiceQuery) theNode.getQuery()).body(), this));
		}

		return theNode.toBuilder()
		              .query(aQueryBuilder.build())
		              .build();
	}

	/**
	 * Rewrites expression trees in place through the parent links that
	 * ParentAwareExpressionVisitor supplies. It acts only on constants and EXISTS nodes.
	 */
	private static final class AssignConstant extends ParentAwareExpressionVisitor {
		private final MappingDictionary mDictionary;

		AssignConstant(final MappingDictionary theDictionary) {
			mDictionary = theDictionary;
		}

		@Override
		public void visit(final Constant theConstant) {
			// Same threshold as assignID, so constants that already have an id are left in the
			// tree.
			if (theConstant.getIndex() <= -3L) {
				getParent().replaceArg(theConstant, getOrAddID(theConstant, mDictionary));
			}
		}

		@Override
		public void visit(final Exists theExpr) {
			// The EXISTS subplan goes through the static assign, which always builds a visitor
			// without cardinality preservation, whatever this visitor's flag is.
			getParent().replaceArg(theExpr, Expressions.exists(AssignConstantIds.assign(theExpr.getNode(), mDictionary)));
		}
	}
}
