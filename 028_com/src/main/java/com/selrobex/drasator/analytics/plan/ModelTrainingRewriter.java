/*
 * Rewrites update plans that write into the analytics model graph into SERVICE calls. Transforming
 * an update sequence sends each update to rewrite. A Modify whose INSERT puts only quads into
 * GRAPH keeps its WHERE, wrapped as the argument of the training service, and gets parameter scans
 * built from the insert's bindings. A DELETE DATA of one deleteModel triple becomes a Modify that
 * calls the delete service. The deletion path replaces the shared mVarInfo with a four-variable
 * layout, so callers read getVarInfo only after the transform. Any other update passes through
 * unchanged.
 */
package com.selrobex.drasator.analytics.plan;

import com.selrobex.common.base.Streams;
import com.selrobex.drasator.analytics.AnalyticsVocabulary;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ProjectionExpression;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.filter.functions.rdfterm.BNodeFunction;
import com.selrobex.drasator.plan.update.DeleteDataPlanNode;
import com.selrobex.drasator.plan.update.ModifyPlanNode;
import com.selrobex.drasator.plan.update.UpdatePlanNode;
import com.selrobex.drasator.plan.update.UpdatePlanNodes;
import com.selrobex.drasator.plan.update.UpdateQueryDataset;
import com.selrobex.drasator.plan.update.UpdateSequencePlanNode;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.openrdf.model.BNode;
import org.openrdf.model.IRI;
import org.openrdf.model.Statement;

/**
 * Rewriter that handles model creation and deletion
 */
public class ModelTrainingRewriter extends TransformingPlanNodeVisitor {

	/**
	 * Starts as the caller's variable info. It is overwritten only when a model deletion is
	 * rewritten.
	 */
	private PlanVarInfo mVarInfo;

	public ModelTrainingRewriter(PlanVarInfo varInfo) {
		mVarInfo = varInfo;
	}

	public PlanVarInfo getVarInfo() {
		return mVarInfo;
	}

	/**
	 * A scan of variables 0, 1 and 2 that is appended to every training parameter scope.
	 */
	public static final ScanNode PLACEHOLDER_SCAN = PlanNodes
			.scan(Expressions.variable(0), Expressions.variable(1), Expressions.variable(2));

	/**
	 * An unbound object, or one bound to a new blank node, stays as its own variable, for example
	 * variable 6. Constants and variables are returned as they are, and any other expression, such
	 * as a function call, throws.
	 */
	private static QueryTerm exprToTerm(int var, ImmutableMap<Integer, Expression> bindings) {
		Expression binding = bindings.get(var);
		if (binding == null || binding instanceof BNodeFunction) {
			return Expressions.variable(var);
		}
		else if (Expressions.isConstant(binding)) {
			return (Constant) binding;
		}
		else if (Expressions.isVariable(binding)) {
			return (Variable) binding;
		}
		else {
			throw new IllegalArgumentException("Invalid expression for model parameter " + binding);
		}
	}

	/**
	 * Source variables 0, 1 and 2 of the projection are subject, predicate and object. For
	 * example, the bindings {4: ex:m, 5: predict, 6: ?x} give scan(ex:m, predict, ?x). The subject
	 * must be a constant or a new blank node, and the predicate must be a constant IRI.
	 */
	private static ScanNode processProjection(ProjectionExpression proj,
	                                          ImmutableMap<Integer, Expression> bindings) {
		final int subjVar = Iterables.get(proj.getSourceVars(), 0);

		Expression subj = bindings.get(subjVar);
		Expression pred = bindings.get(Iterables.get(proj.getSourceVars(), 1));
		if (subj == null || pred == null || !Expressions.isConstant(pred) ||
		    !(Expressions.isConstant(subj) || subj instanceof BNodeFunction)) {
			throw new IllegalArgumentException("Constant subjects and predicates required in training parameters");
		}
		Preconditions.checkArgument(((Constant) pred).getValue() instanceof IRI,
		                            "Predicate must be an IRI");

		QueryTerm obj = exprToTerm(Iterables.get(proj.getSourceVars(), 2), bindings);
		// A generated blank node subject becomes a scan on the subject's variable index, so
		// parameter triples that share that blank node share a join variable.
		if (subj instanceof BNodeFunction) {
			// placeholder for generated BNode
			return PlanNodes.scan(Expressions.variable(subjVar), (QueryTerm) pred, obj);
		}
		else if (Expressions.isConstant(subj)) {
			return PlanNodes.scan((Constant) subj, (QueryTerm) pred, obj);
		}
		else {
			throw new IllegalArgumentException("Model subject must be an IRI");
		}
	}

	private static ScopeNode buildParams(ProjectionPlanNode insertNode) {
		// This cast relies on isTrainingInsert having already confirmed that the insert's argument
		// is a Bind node.
		ImmutableMap<Integer, Expression> bindings = ((BindPlanNode) insertNode.getArg()).getBindings();
		List<PlanNode> paramScans = Streams.stream(insertNode.getProjection())
		                                   .map(p -> processProjection(p, bindings)) // to scans
		                                   .collect(Collectors.toList());
		// FIXME formalize this expectation for placeholder elsewhere
		paramScans.add(PLACEHOLDER_SCAN);
		return PlanNodes.scopeOf(paramScans);
	}

	/**
	 * Builds a new projection on each call, so no two rewritten updates share a node. It projects
	 * variables 0, 1 and 2 and binds variable 3 to GRAPH, so the service's triples are written as
	 * quads in the model graph.
	 */
	static final Supplier<ProjectionPlanNode> INSERT_DELETE_PROJ = () -> PlanNodes
			.projection(Projection.of(0, 1, 2, 3), PlanNodes.bind().bindTo(3, Expressions.constant(AnalyticsVocabulary.GRAPH)).arg(PlanNodes.singleton()).build());

	/**
	 * Once any quad in GRAPH has been seen, a triple in the default graph or a quad in any other
	 * graph throws.
	 */
	private static boolean isTrainingInsert(ModifyPlanNode modify) {
		boolean isModelTraining = false;
		boolean hasOtherTriples = false;

		ProjectionPlanNode insert = modify.getInsert();
		// Inserts that are not built from bindings are never treated as training, and return
		// false.
		if (insert != null && insert.getArg().getType() == PlanNodeType.Bind) {
			ImmutableMap<Integer, Expression> bindings = ((BindPlanNode) insert.getArg()).getBindings();

			Projection insertProj = insert.getProjection();

			for (ProjectionExpression expr : insertProj) {
				// A projection without a fourth source variable is a default-graph triple.
				if (Iterables.size(expr.getSourceVars()) != 4) {
					hasOtherTriples = true;
					continue;
				}
				// Only a context bound to the constant GRAPH counts. A variable context counts as
				// another triple, even if at run time it would hold GRAPH.
				Expression ctx = bindings.get(Iterables.get(expr.getSourceVars(), 3));
				if (ctx != null && Expressions.isConstant(ctx) && ((Constant) ctx).getValue()
				                                                                           .equals(AnalyticsVocabulary.GRAPH)) {
					isModelTraining = true;
				}
				else {
					hasOtherTriples = true;
				}
			}
			// This check runs after the loop, so order does not matter. For example, INSERT {
			// GRAPH model { … } ?s ?p ?o } sets both flags and throws.
			if (isModelTraining && hasOtherTriples) {
				// with a model training triple present, no triples outside the model graph are allowed
				throw new IllegalArgumentException("Model training INSERT must contain only parameter triples");
			}
		}
		return isModelTraining;
	}

	/**
	 * Produces the proper model deletion update node and sets updated variable info
	 */
	private UpdatePlanNode transformToModelDeletion(IRI modelToDelete) {
		// The indices 0 to 3 (subject, predicate, object, context) match the four variables that
		// INSERT_DELETE_PROJ projects.
		PlanVarInfo.Builder varInfoBuilder = PlanVarInfo.builder();
		varInfoBuilder.addVar("subject");
		varInfoBuilder.addVar("predicate");
		varInfoBuilder.addVar("object");
		varInfoBuilder.addVar("context");
		mVarInfo = varInfoBuilder.build();

		// actually delete the model
		final ScanNode deleteParam = PlanNodes.scan(Expressions.variable(0), Expressions.constant(AnalyticsVocabulary.deleteModel), Expressions.constant(modelToDelete));
		// Both scans share variable 0, so the deleteModel parameter and the placeholder triples
		// describe the same request subject.
		final PlanNode serviceNode = PlanNodes.join(deleteParam, PlanNodes.scan(Expressions.variable(0), Expressions.variable(1), Expressions.variable(2)));

		// The singleton argument means the service runs once, with no WHERE input.
		ServicePlanNode deleteService = PlanNodes.service()
				.arg(PlanNodes.singleton())
				.serviceVar(Expressions.constant(AnalyticsVocabulary.DELETE_SERVICE))
				.serviceNode(serviceNode)
				.build();
		// The triples the service returns are deleted from GRAPH, which is also the active graph.
		return UpdatePlanNodes.modify()
				.activeGraph(UpdateQueryDataset.create(QueryDataset.EMPTY, ImmutableSet.of(AnalyticsVocabulary.GRAPH), AnalyticsVocabulary.GRAPH))
				.where(deleteService)
				.delete(INSERT_DELETE_PROJ.get())
				.build();
	}

	private static UpdatePlanNode insertTrainingService(ModifyPlanNode modify) {
		// Starting from the existing node keeps its other settings. Only the insert and the where
		// parts are replaced.
		ModifyPlanNode.ModifyPlanNodeBuilder modifyBuilder = modify.toBuilder();
		modifyBuilder.insert(INSERT_DELETE_PROJ.get());
		modifyBuilder.where(PlanNodes.service()
		                             .serviceVar(Expressions.constant(AnalyticsVocabulary.TRAIN_SERVICE))
		                             .arg(modify.getWhere())
		                             .serviceNode(buildParams(
				                             modify.getInsert()))
		                             .build());

		return modifyBuilder.build();
	}

	/**
	 * Returns the model IRI, or null when this is not a model deletion. For example, DELETE DATA {
	 * GRAPH model { _:b deleteModel ex:m } } returns ex:m. A matching triple whose object is not
	 * an IRI throws instead of returning null.
	 */
	private static IRI isModelDeletion(DeleteDataPlanNode delete) {
		if (delete.getGraph().size() == 1) {
			Statement s = Iterables.get(delete.getGraph(), 0);
			// valid model deletion must be a single triple
			// - be a BNode with GRAPH context and delete model IRI predicate
			// - object must be an IRI
			if (s.getSubject() instanceof BNode &&
			    AnalyticsVocabulary.GRAPH.equals(s.getContext()) &&
			    s.getPredicate().equals(AnalyticsVocabulary.deleteModel)) {
				Preconditions
						.checkArgument(s.getObject() instanceof IRI,
						               "Model must be an IRI");
				return (IRI) s.getObject();
			}
		}
		return null;
	}

	private UpdatePlanNode rewrite(UpdatePlanNode update) {
		switch (update.getType()) {
			case Modify:
				ModifyPlanNode modify = (ModifyPlanNode) update;
				// A training Modify that also has a DELETE part is rejected, so model removal goes
				// only through DELETE DATA.
				if (isTrainingInsert(modify)) {
					if (modify.getDelete() != null) {
						throw new IllegalArgumentException("DELETE not supported for models (use DELETE DATA)");
					}
					return insertTrainingService(modify);
				}
				break;
			case DeleteData:
				final DeleteDataPlanNode delete = (DeleteDataPlanNode) update;
				IRI modelToDelete = isModelDeletion(delete);
				if (null != modelToDelete) {
					return transformToModelDeletion(modelToDelete);
				}
				break;
		}
		// Updates of any other type, and those that do not match, are returned unchanged.
		return update;
	}

	@Override
	protected PlanNode transform(UpdateSequencePlanNode node) {
		return node.toBuilder()
		           .updates(Iterables.transform(node.getUpdates(), this::rewrite))
		           .build();
	}

}
