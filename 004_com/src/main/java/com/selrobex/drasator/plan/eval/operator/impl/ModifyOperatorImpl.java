/*
 * Runs an update that deletes and inserts statements from templates filled by the results of a
 * WHERE pattern. computeNext evaluates the WHERE plan once and stores every solution in a solution
 * sequence. It then hands the delete template, and after it the insert template, to the connection
 * as statement sources built over that stored sequence, so both see the same bindings. Each source
 * rebuilds its template operator tree and swaps the singleton leaf for an operator that replays
 * the stored solutions. The insert source computes per-position check flags from types inferred
 * from the template; the delete source does not, and the operator yields no solutions.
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
import com.selrobex.drasator.db.TransactionalConnectableConnection;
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
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.BaseOperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.BindOperator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.ProjectionOperator;
import com.selrobex.drasator.plan.eval.operator.SingletonOperator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.StringRenderer;
import com.selrobex.drasator.plan.eval.operator.mmcollections.MMSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.update.ModifyOperator;
import com.selrobex.drasator.plan.eval.operator.util.OpBasedQuadIteration;
import com.selrobex.drasator.plan.eval.operator.util.OpBasedStatementIterator;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.update.ModifyPlanNode;
import com.selrobex.drasator.plan.update.UpdateQueryDataset;
import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.google.common.base.Throwables;
import com.google.errorprone.annotations.MustBeClosed;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ModifyOperatorImpl
        extends AbstractUpdateOperator
        implements ModifyOperator {

    private static final Logger LOGGER = LoggerFactory.getLogger(ModifyOperatorImpl.class);

    /**
     * Passed to CachedStmtSource for the insert template, which selects the flagged quad iteration
     * in AbstractStmtSource.iterator; the delete template gets VALIDATION_NOT_REQUIRED instead.
     */
    private static final boolean VALIDATION_REQUIRED = true;

    private static final boolean VALIDATION_NOT_REQUIRED = false;

    private final ModifyPlanNode mNode;

    private final PlanVarInfo mVarInfo;


    ModifyOperatorImpl(ExecutionContext theConn, ModifyPlanNode theNode, PlanVarInfo theInfo) {
        super(theConn);
        mNode = theNode;
        mVarInfo = theInfo;
    }

    @Override
    public ProjectionPlanNode getDelete() {
        return mNode.getDelete();
    }

    @Override
    public ProjectionPlanNode getInsert() {
        return mNode.getInsert();
    }

    @Override
    public PlanNode getWhere() {
        return mNode.getWhere();
    }

    @Override
    public UpdateQueryDataset getDataset() {
        return mNode.getDataset();
    }

    @Override
    protected Solution computeNext()
            throws OperatorException {

        TransactionalConnectableConnection aConn = getConnectionToIndex();

        try {
            PlanNode aWhere = mNode.getWhere();
            ProjectionPlanNode aInsert = mNode.getInsert();
            ProjectionPlanNode aDelete = mNode.getDelete();

            // The factory is keyed on the WHERE pattern's variables because the stored solutions
            // carry those bindings, and the same variable set is given later to the replay
            // operator as its bound variables.
            final SolutionSequence.BuilderFactory<?> aSeqFactory = mExecutionContext.getSolutionSequenceProvider()
                        .getSequenceFactory(aWhere.getAllVars(),
                                                                        mExecutionContext.getSolutionFactory(),
                                                                        MemoryOptions.standard());

            // copy of the context used to evaluate the delete/insert templates over the cached results
            final ExecutionContext aCopiedContext = mExecutionContext.toBuilder().build();

            SolutionSequence aCachedResults;
            // Every WHERE result is drained into the builder before any delete or insert runs, so
            // rows removed by the delete cannot change the solutions the insert template is filled
            // from.
            try (SolutionSequence.Builder aBuilder = aSeqFactory.get()) {
                Plan aPlan = Plan.create(aWhere, getDataset(), mVarInfo);
                try (SolutionIterator<?> aIter = mExecutionContext.exec(aPlan)) {
                    aIter.forEachRemaining(aBuilder::add);
                }

                LOGGER.debug("UPDATE is going to process {} results", aBuilder.size());

                aCachedResults = aBuilder.build();
            }

            // An absent template is null and its step is skipped; when both are present the delete
            // always runs before the insert.
            if (aDelete != null) {
                delete(aConn, new CachedStmtSource(aDelete, aCachedResults, aCopiedContext, aWhere.getAllVars(), VALIDATION_NOT_REQUIRED));
            }

            if (aInsert != null) {
                insert(aConn, new CachedStmtSource(aInsert, aCachedResults, aCopiedContext, aWhere.getAllVars(), VALIDATION_REQUIRED));
            }
        }
        catch (Exception aException) {
            Throwables.propagateIfInstanceOf(aException, OperatorException.class);
            Throwables.propagateIfInstanceOf(aException.getCause(), OperatorException.class);
            throw new OperatorException(aException);
        }

        // The update returns no solutions; all of its work happens inside this single computeNext
        // call.
        return endOfData();
    }

    /**
     * Execute the insert
     *
     *
     * @param theConn
     * @param theSource
     * @throws IllegalTransactionStateException
     * @throws FatalException
     * @throws DrasatorException
     * @throws HeuristicRollbackException
     */
    private void insert(TransactionalConnectableConnection theConn, StatementSource theSource) throws IllegalTransactionStateException, FatalException, DrasatorException, HeuristicRollbackException {

        // Statements for which the template supplies no graph go to the dataset's default insert
        // graph; when that graph is the default graph, the source is added unchanged.
        Resource aContext = getDataset().getDefaultInsertGraph();

        if (Values.isDefaultGraph(aContext)) {
            theConn.add(theSource);
        }
        else {
            // Own template sources get a wrapper that supplies the fallback graph on both the
            // statement path and the quad path; other sources use the statement-level fallback
            // from StatementSources.
            if (theSource instanceof AbstractStmtSource) {
                theConn.add(new ContextFalbackQuadSource((AbstractStmtSource) theSource, aContext));
            }
            else {
                theConn.add(StatementSources.withFallbackContext(theSource, aContext));
            }
        }
    }

    /**
     * Execute the delete
     *
     *
     * @param theConn
     * @param theSource
     * @throws IllegalTransactionStateException
     * @throws FatalException
     * @throws DrasatorException
     * @throws HeuristicRollbackException
     */
    private void delete(TransactionalConnectableConnection theConn, StatementSource theSource) throws IllegalTransactionStateException, FatalException, DrasatorException, HeuristicRollbackException {

        // Removal runs once per default remove graph, and an empty set removes nothing. This
        // relies on the source being reusable: CachedStmtSource builds a fresh operator over the
        // stored solutions on every iteration, so the same source can be passed to remove several
        // times.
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
     * Fallback-graph wrapper for AbstractStmtSource that also serves quads: the statement view
     * comes from ContextFallbackStatementSource, while iterator() rewrites dictionary ids
     * directly.
     */
    private class ContextFalbackQuadSource extends ContextFallbackStatementSource implements DelegatingQuadSource<QuadSource> {

        /**
         * Dictionary id of the fallback graph, registered in this operator's mappings when the
         * wrapper is built.
         */
        private long mContext;

        ContextFalbackQuadSource(AbstractStmtSource theStatementSource, Resource theContext) {
            super(theStatementSource, theContext);

            mContext = ModifyOperatorImpl.this.getMappings().add(theContext);
        }

        @Override
        @MustBeClosed
        public CloseableIterator<Quad> iterator() {
            // Quads whose context id is -1L get mContext; every other quad passes through
            // untouched, so a context already set on the quad wins over the fallback.
            return CloseableIterator.transform(getQuadSource().iterator(), (aQuad) -> (aQuad.getContext() != -1L) ? aQuad : Quads.create(aQuad.getX(), aQuad.getY(), aQuad.getZ(), mContext));
        }

        @Override
        public QuadSource getQuadSource() {
            // The cast holds because the constructor only accepts an AbstractStmtSource, which
            // implements QuadSource.
            return (QuadSource) getSource();
        }
    }

    /**
     * Statement source that fills a delete or insert template from the stored WHERE solutions.
     */
    private class CachedStmtSource extends AbstractStmtSource {

        private final SolutionSequence mBody;

        private final Set<Integer> mBoundVars;

        private final ExecutionContext mExecContext;

        CachedStmtSource(ProjectionPlanNode theRoot, SolutionSequence theBody, ExecutionContext theExecCxt, Set<Integer> theBoundVars, boolean theRequiresValidation) {
            super(theRoot, theRequiresValidation);
            mBody = theBody;
            mBoundVars = theBoundVars;
            mExecContext = theExecCxt;
        }

        /**
         * Reusable because each createOperator call opens a new iterator over mBody, so delete can
         * walk it once per remove graph.
         */
        @Override
        public boolean isReusable() {
            return true;
        }

        @Override
        @MustBeClosed
        protected Operator createOperator()
                throws OperatorException {

            // The template is translated on every call; the translated tree is only read by the
            // visitor and closed by the try block, while the returned operator is the rebuilt
            // copy.
            Plan aPlan = Plan.create(mRoot, ModifyOperatorImpl.this.getDataset(), mVarInfo);
            try (Operator aOp = mExecContext.translate(aPlan);) {
                // An MMSolutionSequence is read through its own createIterator; any other sequence
                // uses iterator().
                CloseableIterator<Solution> aIt = (mBody instanceof MMSolutionSequence) ? ((MMSolutionSequence)mBody).createIterator() : mBody.iterator();

                // IteratorOp replays the stored solutions with the WHERE variables marked as
                // bound, and takes the place of the template's singleton leaf.
                ReplaceOperatorVisitor ov = new ReplaceOperatorVisitor(new IteratorOp(mExecContext, aIt, mBoundVars));
                aOp.accept(ov);
                return ov.mOp;
            }
        }

        @Override
        public void close() {
            // Closing releases the stored solutions; the delete and insert sources are both given
            // the same sequence.
            mBody.close();
        }
    }

    /**
     * Base for template-driven sources: subclasses supply the operator, and this class turns its
     * solutions into statements or into dictionary-encoded quads.
     */
    private abstract class AbstractStmtSource
            extends AbstractStatementSource
            implements QuadSource {

        final ProjectionPlanNode mRoot;

        /**
         * True only for the insert template; it selects the flagged quad iteration in iterator().
         */
        private final boolean mRequiresValidation;

        AbstractStmtSource(ProjectionPlanNode theRoot, boolean theRequiresValidation) {
            mRoot = theRoot;
            mRequiresValidation = theRequiresValidation;
        }

        protected abstract Operator createOperator()
                throws OperatorException;

        @Override
        public StatementIterator statements() {
            @SuppressWarnings("resource")
            Operator aOp = createOperator();
            Resource aContext = ModifyOperatorImpl.this.getDataset().getDefaultInsertGraph();
            // A projection with more than three variables is treated as carrying a graph in the
            // fourth position; with exactly three (subject, predicate, object) no context is
            // emitted.
            boolean aIncludeContext = mRoot.getProjection().getProjectedVariables().size() > 3;

            return new OpBasedStatementIterator(aOp, aOp.getExecutionContext().getMappings(), mVarInfo, aIncludeContext);
        }

        @Override
        public CloseableIterator<Quad> iterator() {
            try {
                Operator aOp = createOperator();
                boolean aIncludeContext = mRoot.getProjection().getProjectedVariables().size() > 3;

                // The three flags are true exactly when the subject may be any value, the
                // predicate is not proven to be an IRI, and the context may be any value. Ids on
                // this path are resolved against this operator's mappings rather than those of the
                // translated operator.
                if (mRequiresValidation) {
                    return new OpBasedQuadIteration(aOp,
                                                    ModifyOperatorImpl.this.getMappings(),
                                                    mVarInfo,
                                                    varType("subject", mRoot) == VarType.VALUE,
                                                    varType("predicate", mRoot) != VarType.URI,
                                                    varType("context", mRoot) == VarType.VALUE,
                                                    aIncludeContext);
                }
                else {
                    return new OpBasedQuadIteration(aOp, aOp.getExecutionContext().getMappings(), mVarInfo, aIncludeContext);
                }
            } catch (Exception e) {
                // Checked exceptions from createOperator are rethrown unchecked, since iterator()
                // declares none.
                throw Throwables.propagate(e);
            }
        }
    }

    /**
     * Rebuilds a template operator tree bottom-up and substitutes mReplace for the singleton leaf.
     * Only projection, bind and singleton operators are accepted; any other operator throws, so a
     * template must be a chain of these.
     */
    private final class ReplaceOperatorVisitor extends BaseOperatorVisitor {

        /**
         * Result of the latest visit: each visit first visits the child, which leaves the rebuilt
         * child here, and then wraps it.
         */
        private Operator mOp;

        private final Operator mReplace;

        private ReplaceOperatorVisitor(Operator theReplace) {
            mReplace = theReplace;
        }

        @Override
        public void visit(ProjectionOperator theOp) {
            theOp.getArg().accept(this);
            // Keeps the concrete projection kind: a ProjectionOp is rebuilt as a ProjectionOp, and
            // any other projection operator becomes a SingleProjectionOp.
            mOp = theOp instanceof ProjectionOp
                    ? new ProjectionOp(mReplace.getExecutionContext(), mOp, theOp.getProjection())
                    : new SingleProjectionOp(mReplace.getExecutionContext(), mOp, theOp.getProjection());
        }

        @Override
        public void visit(BindOperator theOp) {
            theOp.getArg().accept(this);

            // MultiplicityOp forwards visits to its argument, so the descent passes straight
            // through it; it is added back here when the original bind sat on one.
            if (theOp.getArg() instanceof MultiplicityOp) {
                mOp = new MultiplicityOp(mExecutionContext, mOp);
            }
            // The rebuilt bind keeps the original bindings and sort type but takes this update
            // operator's execution context.
            mOp = new BindOp(mExecutionContext, mOp, theOp.getBindings(), theOp.getSortType());
        }

        @Override
        public void visit(SingletonOperator theOp) {
            mOp = mReplace;
        }

        @Override
        protected void defaultVisit(Operator theOp) {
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

    /**
     * Declaration order matters: min() keeps the earlier constant, so VALUE is the most general
     * kind and URI the most specific.
     */
    private enum VarType {
        VALUE, RESOURCE, URI
    }

    /**
     * Infers what kind of term a template position (subject, predicate or context) can hold. It
     * scans each projection expression for the element that targets that position, classifies its
     * source variable, and keeps the most general kind found. Example: a subject fed by a BIND to
     * an IRI constant in one expression (URI) and by a WHERE subject variable in another
     * (RESOURCE) gives RESOURCE.
     */
    private VarType varType(String theVarName, ProjectionPlanNode theNode) {
        int aVar = mVarInfo.getVarId(theVarName);
        VarType aResult = null;

        // Only the first Bind node under the projection is consulted; without one, every variable
        // is classified from mVarInfo alone.
        BindPlanNode aBindNode = (BindPlanNode) PlanNodes.find(theNode.getArg(), (n) -> n.getType() == PlanNodeType.Bind).orElse(null);

        for (ProjectionExpression aProjectionElements : theNode.getProjection()) {
            for (ProjectionElement aProjectionElement : aProjectionElements) {
                if (aProjectionElement.getProjectionTarget() == aVar) {
                    int aActualVar = ((Variable)aProjectionElement.getProjectionSource()).getName();
                    VarType aType = varType(aActualVar, aBindNode);
                    aResult = min(aResult, aType);
                    // Only the first matching element in each expression counts.
                    break;
                }
            }
        }
        // No element targets the variable, so VALUE, the most general kind, is used; for subject
        // and context this sets the matching flag in iterator().
        if (aResult == null) {
            if (!theVarName.equals("context")) { // context is generator's only variable while the other are bound by WHERE/BIND
                                                 //
                                                 // We avoid printing out the warning for it
                LOGGER.warn("Cannot determine the type of the variable in the update query: {}", mVarInfo.getName(aVar));
            }

            aResult = VarType.VALUE;
        }

        return aResult;
    }

    /**
     * Classifies one variable. A constant BIND gives URI for an IRI, RESOURCE for any other
     * resource, and VALUE for anything else, such as a literal. Otherwise, including non-constant
     * bindings and a missing bind node, the role recorded in mVarInfo decides, with predicate
     * checked before subject or context.
     */
    private VarType varType(int theVar, BindPlanNode theNode) {

        Expression aExpr = theNode == null ? null : theNode.getBindings().get(theVar);

        if (aExpr instanceof Constant) {
            Value aValue = ((Constant)aExpr).getValue().value();
            if (aValue instanceof IRI) {
                return VarType.URI;
            }
            else if (aValue instanceof Resource) {
                return VarType.RESOURCE;
            }
        }
        else {
            if (mVarInfo.isPredicate(theVar)) {
                return VarType.URI;
            }
            else if (mVarInfo.isSubject(theVar) || mVarInfo.isContext(theVar)) {
                return VarType.RESOURCE;
            }
        }

        return VarType.VALUE;
    }

    /**
     * Null-tolerant minimum: a null argument yields the other one, and on a tie the first is
     * returned.
     */
    private static <T extends Comparable<T>> T min(T theFirst, T theSecond) {
        return (theFirst == null) ? theSecond : (theSecond == null) ? theFirst : (theFirst.
                compareTo(theSecond) <= 0 ? theFirst : theSecond);
    }
}
