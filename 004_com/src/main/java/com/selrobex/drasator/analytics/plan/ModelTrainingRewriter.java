/*
 * Rewrites SPARQL-style update sequences so that analytics operations become service calls. An
 * INSERT whose template targets the analytics graph becomes a modify that joins the original WHERE
 * with a training-service query. A DELETE DATA of a single deleteModel triple becomes a
 * delete-service call. transform hands each update in a sequence to rewrite, which dispatches on
 * update type. Variable info is shared mutable state: it starts as the plan's own and is replaced
 * when a deletion is rewritten, so getVarInfo must be read after transformation.
 */
package com.selrobex.drasator.analytics.plan;

import com.selrobex.common.base.Streams;
import com.selrobex.drasator.analytics.AnalyticsVocabulary;
import com.selrobex.drasator.analytics.services.DeleteService;
import com.selrobex.drasator.analytics.services.TrainService;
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
import com.drasator.stark.BNode;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;

import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class ModelTrainingRewriter extends TransformingPlanNodeVisitor {
    /**
     * Replaced wholesale by transformToModelDeletion; otherwise it stays as passed in.
     */
    private PlanVarInfo mVarInfo;

    public ModelTrainingRewriter(PlanVarInfo theVarInfo) {
        mVarInfo = theVarInfo;
    }

    public PlanVarInfo getVarInfo() {
        return mVarInfo;
    }

    /**
     * Matches any triple on variables 0, 1 and 2, the same indices INSERT_DELETE_PROJ projects;
     * buildParams appends it last to every parameter scope.
     */
    public static final ScanNode PLACEHOLDER_SCAN = PlanNodes.scan(Expressions.variable(0), Expressions.variable(1), Expressions.variable(2));

    /**
     * Unbound variables and blank-node generators stay as the projected variable itself, and
     * constants and variables pass through. Any other expression, such as a computed value, is
     * rejected.
     */
    private static QueryTerm exprToTerm(int theIndex, ImmutableMap<Integer ,Expression> theBindings) {
        Expression binding = theBindings.get(theIndex);
        if (binding == null ||
            binding instanceof BNodeFunction) {

            return Expressions.variable(theIndex);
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
     * Source vars 0, 1 and 2 of a template triple are subject, predicate and object. The predicate
     * must be a constant IRI, and the subject must be a constant or a blank-node generator.
     */
    private static ScanNode processProjection(ProjectionExpression proj, ImmutableMap<Integer, Expression> bindings) {
        int subjVar = Iterables.get(proj.getSourceVars(), 0);
        Expression subj = bindings.get(subjVar);
        Expression pred = bindings.get(Iterables.get(proj.getSourceVars(), 1));
        if (subj == null ||
            pred == null ||
            !Expressions.isConstant(pred) ||
            (!Expressions.isConstant(subj) && !(subj instanceof BNodeFunction))) {

            throw new IllegalArgumentException("Constant subjects and predicates required in training parameters");
        }
        Preconditions.checkArgument(((Constant)pred).getValue().value() instanceof IRI, "Predicate must be an IRI");
        QueryTerm obj = exprToTerm(Iterables.get(proj.getSourceVars(), 2), bindings);

        // A blank-node subject is kept as its variable, so triples that bind the same variable
        // share one subject in the scan.
        if (subj instanceof BNodeFunction) {
            return PlanNodes.scan(Expressions.variable(subjVar), (QueryTerm)pred, obj);
        }
        else if (Expressions.isConstant(subj)) {
            return PlanNodes.scan((Constant) subj, (QueryTerm) pred, obj);
        }

        throw new IllegalArgumentException("Model subject must be an IRI");

    }

    /**
     * The insert's argument must be a BindPlanNode, which isTrainingInsert checks before this is
     * reached. Each template triple becomes one scan, followed by the placeholder.
     */
    private static ScopeNode buildParams(ProjectionPlanNode insertNode) {

        ImmutableMap<Integer, Expression> bindings = ((BindPlanNode)insertNode.getArg()).getBindings();

        java.util.List<PlanNode> paramScans = Streams.stream(
            (insertNode.getProjection()))
            .map((p) -> processProjection(p, bindings))
            .collect(Collectors.toList());

        paramScans.add(PLACEHOLDER_SCAN);

        return PlanNodes.scopeOf(paramScans);
    }

    /**
     * A supplier gives each rewritten update its own projection node. Variables 0-2 pass through,
     * and 3 is bound to the analytics graph, so every result row is written as a quad in that
     * graph.
     */
    final static Supplier<ProjectionPlanNode> INSERT_DELETE_PROJ = () -> PlanNodes.projection(
                                                                        Projection.of(0,1,2,3),
                                                                        PlanNodes.bind()
                                                                            .bindTo(3, Expressions.constant(AnalyticsVocabulary.GRAPH))
                                                                            .arg(PlanNodes.singleton()).build());

    /**
     * True when some 4-variable projection has the analytics graph as a constant context.
     * Projections without a context count as data triples.
     */
    private static boolean isTrainingInsert(ModifyPlanNode modify) {
        boolean isModelTraining = false;
        boolean hasDataQuad = false;

        ProjectionPlanNode insert = modify.getInsert();
        // Without an insert template, or when it is not built over a bind, the update cannot be a
        // training insert.
        if (insert == null ||
            insert.getArg().getType() != PlanNodeType.Bind) {
            return false;
        }

        ImmutableMap<Integer, Expression> bindings = ((BindPlanNode)insert.getArg()).getBindings();
        Projection insertProj = insert.getProjection();
        for (ProjectionExpression expr : insertProj) {
            // a quad whose context is the analytics graph marks a training insert
            Expression ctx = Iterables.size(expr.getSourceVars()) == 4 ? bindings.get(Iterables.get(expr.getSourceVars(), 3)) : null;
            if (ctx != null &&
                Expressions.isConstant(ctx) &&
                ((Constant)ctx).getValue().value().equals(AnalyticsVocabulary.GRAPH)) {

                isModelTraining = true;
            }
            else {
                hasDataQuad = true;
            }
            // Checked inside the loop, so the exception is thrown as soon as both kinds have been
            // seen, whatever their order.
            if (isModelTraining && hasDataQuad) {
                // can't mix model inserts with data inserts
                throw new IllegalArgumentException("Model training INSERT must contain only parameter triples");
            }
        }
        return isModelTraining;
    }

    /**
     * The modify's other settings are kept; only the insert template and WHERE are replaced.
     */
    private static UpdatePlanNode insertTrainingService(ModifyPlanNode modify) {

        ModifyPlanNode.ModifyPlanNodeBuilder modifyBuilder = modify.toBuilder();
        modifyBuilder.insert(INSERT_DELETE_PROJ.get());
        modifyBuilder.where(
            PlanNodes.serviceJoin()
                .query(new TrainService().createQuery(AnalyticsVocabulary.TRAIN_SERVICE, buildParams(modify.getInsert())))
                .arg(modify.getWhere())
                .build()
        );

        return modifyBuilder.build();
    }

    /**
     * Returns the model IRI only for exactly one statement with a blank-node subject, in the
     * analytics graph, with the deleteModel predicate. Returns null otherwise, and throws if the
     * object is not an IRI.
     */
    private static IRI isModelDeletion(DeleteDataPlanNode delete) {
        if (delete.getGraph().size() != 1) {
            return null;
        }

        Statement s = Iterables.get(delete.getGraph(), 0);
        if (!(s.subject() instanceof BNode) ||
            !AnalyticsVocabulary.GRAPH.equals(s.context()) ||
            !s.predicate().equals(AnalyticsVocabulary.deleteModel)) {
            return null;
        }
        Preconditions.checkArgument(s.object() instanceof IRI, "Model must be an IRI");
        return (IRI)s.object();

    }

    /**
     * Overwrites mVarInfo with four fresh variables whose indices 0-3 line up with
     * INSERT_DELETE_PROJ.
     */
    private UpdatePlanNode transformToModelDeletion(IRI modelToDelete) {
        PlanVarInfo.Builder varInfoBuilder = PlanVarInfo.builder();
        varInfoBuilder.addVar("subject");
        varInfoBuilder.addVar("predicate");
        varInfoBuilder.addVar("object");
        varInfoBuilder.addVar("context");
        mVarInfo = varInfoBuilder.build();

        // The deleteModel scan ties the model IRI to subject variable 0, and the generic scan over
        // variables 0-2 follows it in the same scope.
        ScanNode deleteParam = PlanNodes.scan(Expressions.variable(0),
                                              Expressions.constant(AnalyticsVocabulary.deleteModel),
                                              Expressions.constant(modelToDelete));
        PlanNode serviceNode = PlanNodes.scopeOf(deleteParam,
                                          PlanNodes.scan(Expressions.variable(0), Expressions.variable(1), Expressions.variable(2)));
        ServicePlanNode deleteService = PlanNodes.serviceOf(
                                            new DeleteService().createQuery(AnalyticsVocabulary.DELETE_SERVICE, serviceNode));

        return UpdatePlanNodes.modify()
            .activeGraph(UpdateQueryDataset.create(QueryDataset.EMPTY, ImmutableSet.of(AnalyticsVocabulary.GRAPH), AnalyticsVocabulary.GRAPH))
            .where(deleteService)
            .delete(INSERT_DELETE_PROJ.get())
            .build();
    }

    /**
     * Updates of other types, and modifies or deletes that do not match, are returned unchanged.
     */
    private UpdatePlanNode rewrite(UpdatePlanNode update) {
        switch (update.getType()) {
            case Modify: {
                ModifyPlanNode modify = (ModifyPlanNode)update;
                if (isTrainingInsert(modify)) {
                    // A training insert that also carries a DELETE template is rejected.
                    if (modify.getDelete() != null) {
                        throw new IllegalArgumentException("DELETE not supported for models (use DELETE DATA)");
                    }
                    return insertTrainingService(modify);
                }
                break;
            }
            case DeleteData: {
                DeleteDataPlanNode delete = (DeleteDataPlanNode)update;
                IRI modelToDelete;
                if ((modelToDelete = isModelDeletion(delete)) != null) {
                    return transformToModelDeletion(modelToDelete);
                }
                break;
            }
        }
        return update;
    }

    @Override
    protected PlanNode transform(UpdateSequencePlanNode node) {
        // Iterables.transform returns a lazy view, so rewrite and its var-info side effect run
        // when the view is iterated, not at this call.
        return node.toBuilder().updates(Iterables.transform(node.getUpdates(), (update) -> rewrite(update))).build();
    }
}
