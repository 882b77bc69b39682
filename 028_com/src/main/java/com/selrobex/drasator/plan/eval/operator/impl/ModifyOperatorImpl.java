/*
 * Runs a modify update: the where pattern is evaluated once, its solutions are buffered in a
 * multi-iteration sequence, and the delete and insert templates are then evaluated over that
 * buffer as statement sources handed to the write connection. At construction, bind nodes inside
 * either template are lifted into one bind node above the where pattern, so those expressions are
 * evaluated as part of the where pattern. When a template is read, its translated operator tree is
 * rebuilt by a visitor that swaps the singleton leaf for an iterator over the cached solutions.
 * Sources aimed at a named graph are wrapped so statements without a context receive that graph,
 * and the insert source can check the types of subject, predicate and context.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.rdf.ContextFallbackStatementSource;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.common.rdf.impl.AbstractStatementSource;
import com.selrobex.memory.memoryblock.MemoryOptions;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.TransactionalConnectableRWConnection;
import com.selrobex.drasator.index.DelegatingQuadSource;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.QuadSource;
import com.selrobex.drasator.index.Quads;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.ProjectionElement;
import com.selrobex.drasator.plan.ProjectionExpression;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.BaseOperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.BindOperator;
import com.selrobex.drasator.plan.eval.operator.MultiIterationSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.ProjectionOperator;
import com.selrobex.drasator.plan.eval.operator.SingletonOperator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.eval.operator.StringRenderer;
import com.selrobex.drasator.plan.eval.operator.update.ModifyOperator;
import com.selrobex.drasator.plan.eval.operator.util.OpBasedQuadIteration;
import com.selrobex.drasator.plan.eval.operator.util.OpBasedStatementIterator;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.update.ModifyPlanNode;
import com.selrobex.drasator.plan.update.UpdateQueryDataset;
import com.google.common.base.Throwables;
import com.google.errorprone.annotations.MustBeClosed;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ModifyOperatorImpl extends AbstractUpdateOperator implements ModifyOperator {

    private static final Logger LOGGER = LoggerFactory.getLogger(ModifyOperatorImpl.class);

    private static final boolean VALIDATION_REQUIRED = true;

    private static final boolean VALIDATION_NOT_REQUIRED = false;

    private final ModifyPlanNode mNode;

    private final PlanVarInfo mVarInfo;

    ModifyOperatorImpl(ExecutionContext theConn, ModifyPlanNode theNode, PlanVarInfo theInfo) {
        super(theConn);
        // The template binds are lifted here, so getDelete, getInsert and getWhere all return the
        // rewritten node, not theNode as passed in.
        mNode = bindProjectedVariables(theNode);
        mVarInfo = theInfo;
    }

    /**
     * Moves the bindings found in the insert and delete templates into a bind node on top of the where clause.
     * If there are no such bindings, the node is returned unchanged.
     */
    private ModifyPlanNode bindProjectedVariables(ModifyPlanNode modifyNode) {
        // The builder starts with the where pattern as its argument; both templates add their
        // bindings to this one builder, so delete and insert bindings end up in a single bind
        // node.
        BindPlanNode.BindPlanNodeBuilder builder = PlanNodes.bind().arg(modifyNode.getWhere());

        ProjectionPlanNode delete = modifyNode.getDelete();
        ProjectionPlanNode insert = modifyNode.getInsert();

        delete = delete == null ? null : pushBinds(delete, builder);
        insert = insert == null ? null : pushBinds(insert, builder);
        // If neither template held a bind node, the original node is kept; otherwise the
        // templates, now stripped of bind nodes, are paired with the new bind node as the where
        // pattern.
        return builder.getBindings().isEmpty()
            ? modifyNode
            : modifyNode.toBuilder().delete(delete).insert(insert).where(builder.build()).build();
    }

    /**
     * Walks one template and returns a copy in which each bind node is replaced by its transformed
     * argument, adding that node's bindings to the shared builder as a side effect.
     */
    private ProjectionPlanNode pushBinds(ProjectionPlanNode insertOrDelete, BindPlanNode.BindPlanNodeBuilder builder) {
        TransformingPlanNodeVisitor bindCollector = new TransformingPlanNodeVisitor() {
            @Override
            protected PlanNode transform(BindPlanNode bind) {
                // The argument is transformed first, so in nested binds the inner bindings are
                // added before the outer ones; returning the argument instead of the bind drops
                // the bind node from the template.
                PlanNode result = transform(bind.getArg(), this);
                // Add all bindings from the bind nodes in delete/insert clauses.
                builder.bindAll(bind.getBindings());
                return result;
            }
        };
        return (ProjectionPlanNode) TransformingPlanNodeVisitor.transform(insertOrDelete, bindCollector);
    }

    /**
     * Get the delete projection.
     *
     * @return the projection
     */
    @Override
    public ProjectionPlanNode getDelete() {
        return mNode.getDelete();
    }

    /**
     * Get the insert projection.
     *
     * @return the projection
     */
    @Override
    public ProjectionPlanNode getInsert() {
        return mNode.getInsert();
    }

    /**
     * Get the pattern.
     *
     * @return the node
     */
    @Override
    public PlanNode getWhere() {
        return mNode.getWhere();
    }

    @Override
    public UpdateQueryDataset getDataset() {
        return mNode.getDataset();
    }  

    /**
     * Does all the work on the first call and then signals end of data, so the operator yields no
     * solutions.
     */
    @Override
    protected Solution computeNext() throws OperatorException {
        TransactionalConnectableRWConnection aConn = getConnectionToIndex();
        try {
            final PlanNode aWhere = mNode.getWhere();
            final ProjectionPlanNode aInsert = mNode.getInsert();
            final ProjectionPlanNode aDelete = mNode.getDelete();

            // The sequence is sized for every variable of the where pattern, and the same variable
            // set is handed to both statement sources as their bound variables.
            MultiIterationSolutionSequence.BuilderFactory<?> aSeqFactory =
                    mExecutionContext.getSolutionSequenceProvider().getSequenceFactory(
                            aWhere.getAllVars(), mExecutionContext.getSolutionFactory(), MemoryOptions.standard());

            // copy of the execution context used to evaluate the templates over the cached solutions
            final ExecutionContext aCopiedContext = mExecutionContext.toBuilder().build();

            final MultiIterationSolutionSequence aCachedResults;
            try (MultiIterationSolutionSequence.Builder aBuilder = (MultiIterationSolutionSequence.Builder) aSeqFactory.get()) {

                // The where pattern is run to completion and buffered before either source is
                // handed to the connection, so both templates read the same fixed set of
                // solutions.
                Plan aPlan = Plan.create(aWhere, getDataset(), mVarInfo);
                try (SolutionIterator<?> aIter = mExecutionContext.optimizeAndExecuteChild(aPlan)) {
                    aIter.forEachRemaining(aBuilder::add);
                }
                LOGGER.debug("UPDATE is going to process {} results", aBuilder.size());

                aCachedResults = aBuilder.build();
            }
            if (aDelete != null) {
                // Delete statements are built without type validation; the insert call below
                // passes true.
                delete(aConn, new CachedStmtSource(aDelete, aCachedResults, aCopiedContext, aWhere.getAllVars(), false));
            }
            // An insert template with an empty projection is skipped as if it were absent.
            if (aInsert != null && aInsert.getProjection().size() > 0) {
                insert(aConn, new CachedStmtSource(aInsert, aCachedResults, aCopiedContext, aWhere.getAllVars(), true));
            }
            // A source handed to the connection is read again at prepare and closed with the
            // transaction; only when no template used the cached solutions are they released here.
            else if (aDelete == null) {
                aCachedResults.close();
            }
        }
        catch (Exception e) {
            // An OperatorException, thrown directly or as the cause of another exception, is
            // rethrown as is; anything else is wrapped in a new OperatorException.
            Throwables.propagateIfInstanceOf(e, OperatorException.class);
            Throwables.propagateIfInstanceOf(e.getCause(), OperatorException.class);
            throw new OperatorException(e);
        }
        return endOfData();
    }


    /**
     * For the default graph the source is added as is; for a named graph, statements without a
     * context are given that graph. A source built in this class keeps its quad-level view through
     * ContextFalbackQuadSource, while any other source gets the library's statement-level fallback
     * wrapper.
     */
    private void insert(TransactionalConnectableRWConnection theConn,
                        StatementSource theSource) throws DrasatorException {
        Resource aContext = getDataset().getDefaultInsertGraph();
        if (Values.isDefaultGraph(aContext)) {
            theConn.add(theSource);
        }
        else {
            if (theSource instanceof AbstractStmtSource) {
                theConn.add(new ContextFalbackQuadSource((AbstractStmtSource) theSource, aContext));
            }
            else {
                theConn.add(StatementSources.withFallbackContext(theSource, aContext));
            }
        }
    }

    private void delete(TransactionalConnectableRWConnection theConn,
                        StatementSource theSource) throws DrasatorException {

        // The source is removed once for each graph in the set, so an empty set removes nothing,
        // and a set holding the default graph and one named graph makes two remove calls on the
        // same source.
        Set<Resource> aContexts = getDataset().getDefaultRemoveGraphs();

        for (Resource aContext : aContexts) {
            if (Values.isDefaultGraph(aContext)) {
                theConn.remove(theSource);
            }
            else {
                if (theSource instanceof AbstractStmtSource) {
                    theConn.remove(new ContextFalbackQuadSource((AbstractStmtSource) theSource, aContext));
                }
                else {
                    theConn.remove(StatementSources.withFallbackContext(theSource, aContext));
                }
            }
        }
    }

    /**
     * Adds quad iteration with a fallback context on top of a statement source from this operator.
     */
    private class ContextFalbackQuadSource extends ContextFallbackStatementSource
            implements DelegatingQuadSource<QuadSource> {

        private long mContext;

        ContextFalbackQuadSource(AbstractStmtSource theStatementSource, Resource theContext) {
            super(theStatementSource, theContext);
            // The fallback graph is registered in the source's mappings so it can be written into
            // quads as a numeric id.
            mContext = getMappings().add(theContext);
        }

        @Override
        @MustBeClosed
        public CloseableIterator<Quad> iterator() {
            // quads without a context get the fallback context
            return CloseableIterator.transform(getQuadSource().iterator(),
                    aQuad -> aQuad.getContext() != -1L
                            ? aQuad
                            : Quads.create(aQuad.getX(), aQuad.getY(), aQuad.getZ(), mContext));
        }

        @Override
        public QuadSource getQuadSource() {
            return (QuadSource) getSource();
        }
    }

    /**
     * Declared from broadest to narrowest, so the enum ordering makes min pick the least specific
     * type.
     */
    private enum VarType {
        VALUE, RESOURCE, URI;
    }

    /**
     * Finds every projection element of the template that writes theVarName and combines the type
     * of each source with min, so one weak source weakens the result: if one element yields URI
     * and another RESOURCE, the result is RESOURCE. A constant source is typed by its value, a
     * variable source by the first bind node under the projection or by the variable's role.
     */
    private VarType varType(String theVarName, ProjectionPlanNode theNode) {

        int aVar = mVarInfo.getVarId(theVarName);
        VarType aResult = null;

        BindPlanNode aBindNode = (BindPlanNode) PlanNodes.find(theNode.getArg(), n -> n.getType() == PlanNodeType.Bind).orElse(null);

        for (ProjectionExpression aProjectionElements : theNode.getProjection()) {

            for (ProjectionElement aProjectionElement : aProjectionElements) {
                if (aProjectionElement.getProjectionTarget() == aVar) {
                    aResult = Expressions.isConstant(aProjectionElement.getProjectionSource())
                            ? min(aResult, varType(((Constant) aProjectionElement.getProjectionSource()).getValue().value()))
                            : min(aResult, varType(((Variable) aProjectionElement.getProjectionSource()).getName(), aBindNode));
                }
            }
        }
        // No matching element leaves the result null; it then falls back to VALUE, the broadest
        // type, and a warning is logged except for the context variable.
        if (aResult == null) {
            if (!theVarName.equals("context")) {
                // Do not warn on default graph processing.
                LOGGER.warn("Cannot determine the type of the variable in the update query: {}", mVarInfo.getName(aVar));
            }
            aResult = VarType.VALUE; // Assume worst case
        }
        return aResult;

    }
    
    /**
     * A constant binding in the bind node decides the type directly; otherwise the variable's role
     * decides it, and the predicate check comes first, so a variable marked as both predicate and
     * subject yields URI. A null bind node goes straight to the role checks.
     */
    private VarType varType(int theVar, BindPlanNode theNode) {
        // NOTE: source query can use BIND of variable which will use a
        // node constructor to create a URI We need to know if the binding is a bind
        // and, if so, analyze it appropriately
        Expression aExpr = theNode == null
                ? null
                : (Expression)theNode.getBindings().get(theVar);
        if (aExpr instanceof Constant) {
            return varType(((Constant) aExpr).getValue().value());
        }
        else if (mVarInfo.isPredicate(theVar)){
            return VarType.URI;
        }
        else if (mVarInfo.isSubject(theVar) || mVarInfo.isContext(theVar)) {
            return VarType.RESOURCE;
        }
        return VarType.VALUE;
    }

    /**
     * IRI is tested before Resource, so an IRI maps to URI; any other Resource maps to RESOURCE
     * and every other value to VALUE.
     */
    private VarType varType(Value theValue) {
        if (theValue instanceof IRI) {
            return VarType.URI;
        }
        else if (theValue instanceof Resource) {
            return VarType.RESOURCE;
        }
        return VarType.VALUE;
    }

    /**
     * Null means no type yet, so the other argument wins and two nulls give null; when the two
     * compare equal the first is returned.
     */
    private static <T extends Comparable<T>> T min(T theFirst, T theSecond) {
        return theFirst == null
                ? theSecond
                : theSecond == null
                  ? theFirst
                  : theFirst.compareTo(theSecond) <= 0
                    ? theFirst
                    : theSecond;
    }
    

    /**
     * Base for the template sources: each call to statements or iterator builds a fresh operator
     * through createOperator, so every read starts a new evaluation.
     */
    private abstract class AbstractStmtSource extends AbstractStatementSource implements QuadSource {
        final ProjectionPlanNode mRoot;
        private final boolean mRequiresValidation;

        AbstractStmtSource(ProjectionPlanNode theRoot, boolean theRequiresValidation) {
            mRoot = theRoot;
            mRequiresValidation = theRequiresValidation;
        }

        protected abstract Operator createOperator() throws OperatorException;

        @Override
        public StatementIterator statements() {
            Operator aOp = createOperator();
            return new OpBasedStatementIterator(aOp, getMappings(), mVarInfo);
        }

        @Override
        public CloseableIterator<Quad> iterator() {
            try {
                Operator aOp = createOperator();
                // With validation on, each flag is true when that position's type could not be
                // narrowed: subject or context still VALUE, or predicate anything other than URI.
                if (mRequiresValidation) {
                    return new OpBasedQuadIteration(aOp, getMappings(), mVarInfo,
                            varType("subject", mRoot) == VarType.VALUE,
                            varType("predicate", mRoot) != VarType.URI,
                            varType("context", mRoot) == VarType.VALUE);
                }
                else {
                    return new OpBasedQuadIteration(aOp, getMappings(), mVarInfo);
                }
            } catch (Exception e) {
                // Checked exceptions from building the operator are rethrown unchecked, since
                // iterator declares none.
                throw Throwables.propagate(e);
            }
        }
    }


    /**
     * Statement source that evaluates a template over the cached solutions of the where clause.
     */
    private class CachedStmtSource extends AbstractStmtSource {


        /**
         * Cached where solutions; the delete and insert sources built in computeNext share this
         * same sequence.
         */
        private final MultiIterationSolutionSequence mBody;

        private final Set<Integer> mBoundVars;

        private final ExecutionContext mExecContext;


        CachedStmtSource(ProjectionPlanNode theRoot, MultiIterationSolutionSequence theBody, ExecutionContext theExecCxt, 
                         Set<Integer> theBoundVars, boolean theRequiresValidation) {
            super(theRoot, theRequiresValidation);
            mBody = theBody;
            mBoundVars = theBoundVars;
            mExecContext = theExecCxt;
        }

        @Override
        public boolean isReusable() {
            // Each read takes a new iterator over the cache, so the source can be iterated more
            // than once.
            return true;
        }

        @Override
        @MustBeClosed
        protected Operator createOperator() throws OperatorException {
            // The template is translated into an operator tree, then rebuilt by the visitor with
            // its singleton leaf replaced by an IteratorOp over the cached solutions; the
            // translated tree is closed on exit and only the rebuilt one is returned.
            Plan aPlan = Plan.create(mRoot, getDataset(), mVarInfo);
            try (Operator aOp = mExecContext.translate(aPlan)) {
                CloseableIterator<Solution> aIt = mBody.newIterator();
                ReplaceOperatorVisitor ov = new ReplaceOperatorVisitor(new IteratorOp(mExecContext, aIt, mBoundVars));
                aOp.accept(ov);
                return ov.mOp;
            }
        }

        @Override
        public void close() {
            // Closing releases the shared cache, so closing either source ends the cache for both.
            mBody.close();
        }
    }


    /**
     * Redirects the operator construction to the given newOp for all SingletonOp nodes
     * encountered during the plan traversal. Although it looks as a hack, it's the most
     * consistent way to inject solutions iterator into the plan. 
     * Projections use the execution context of the mReplace operator, which should always be set.
     */
    private final class ReplaceOperatorVisitor extends BaseOperatorVisitor {

        /**
         * Operator built so far, bottom-up; after visiting the root it holds the rebuilt tree.
         */
        private Operator mOp;

        private final Operator mReplace;

        private ReplaceOperatorVisitor(Operator theReplace) {
            mReplace = theReplace;
        }

        @Override
        public void visit(ProjectionOperator theOp) {
            // The argument is rebuilt first and the new projection wraps it, keeping the
            // ProjectionOp or SingleProjectionOp kind and using a copy of the projection.
            theOp.getArg().accept(this);
            mOp = theOp instanceof ProjectionOp
                    ? new ProjectionOp(mReplace.getExecutionContext(), mOp, theOp.getProjection().copy())
                    : new SingleProjectionOp(mReplace.getExecutionContext(), mOp, theOp.getProjection().copy());
        }

        @Override
        public void visit(BindOperator theOp) {
            theOp.getArg().accept(this);
            // A MultiplicityOp forwards visitors to its argument and is never visited itself, so
            // it is recreated here around the rebuilt argument.
            if (theOp.getArg() instanceof MultiplicityOp) {
                this.mOp = new MultiplicityOp(mExecutionContext, mOp);
            }
            mOp = new BindOp(mExecutionContext, mOp, theOp.getBindings(), theOp.getSortType());
        }

        @Override
        public void visit(SingletonOperator theOp) {
            // The singleton leaf becomes the operator over the cached solutions.
            mOp = mReplace;
        }


        @Override
        protected void defaultVisit(Operator theOp) {
            // Any operator type other than projection, bind and singleton stops the rebuild.
            throw new RuntimeException("Operator not expected: " + theOp.getClass());
        }
    }

    @Override
    public void accept(OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public String toString() {
        return StringRenderer.toString(this);
    }

}
