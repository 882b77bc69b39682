/*
 * Forwards constraint additions and removals straight to the constraint store and, on join,
 * enlists a resource transaction that checks the data when the transaction prepares. If the
 * wrapped connection also exposes a reasoner connection, join first joins that reasoner and runs
 * reasoning, and only then enlists the ICV resource. At prepare time the resource first checks
 * consistency through the reasoner, when one is present and automatic checking is on. It then
 * validates the constraints over the active graphs and, on failure, builds a message explaining
 * violations up to a shared limit. Commit and rollback do no work, so the resource only votes in
 * prepare.
 */
package com.selrobex.drasator.icv;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.query.resultio.TextTableQueryResultWriter;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.icv.shacl.ShaclConstraint;
import com.selrobex.drasator.icv.shacl.ValidationResult;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.reasoning.ConnectableReasonerConnection;
import com.selrobex.drasator.reasoning.Proof;
import com.selrobex.drasator.reasoning.ProofWriter;
import com.selrobex.drasator.reasoning.ReasonerConnection;
import com.selrobex.drasator.reasoning.ReasonerExplainerOptions;
import com.selrobex.drasator.reasoning.ReasoningException;
import com.selrobex.drasator.reasoning.DrasatorExplainer;
import com.selrobex.drasator.server.UnknownTransactionException;
import com.selrobex.tx.api.BaseResourceTransaction;
import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.PrepareResult;
import com.selrobex.tx.api.ResourceTransactionException;
import com.selrobex.tx.api.Transaction;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.drasator.stark.Axiom;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespace;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFWriter;
import com.drasator.stark.io.RDFWriters;
import com.drasator.stark.io.WriterOptions;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.QueryResults;
import com.drasator.stark.query.SelectQueryResult;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple connection implementation which adds and removes constraints from the
 * ICV backing store and joins the constraints to the transaction.
 */
final class ConnectableICVConnectionImpl implements ConnectableICVConnection {

    private static final Logger LOGGER = LoggerFactory.getLogger(ICV.class);

    /**
     * Either the bare index connection or a collection that also holds a reasoner connection;
     * every reasoner lookup in this class goes through as() on this object.
     */
    private final ConnectableConnection mConnection;

    /**
     * Read from ICV_CONSISTENCY_AUTOMATIC; gates the reasoner consistency check in prepare and
     * nothing else.
     */
    private final boolean mCheckConsistency;

    /**
     * The graphs that consistency checking, constraint validation and explanation options are all
     * restricted to.
     */
    private final Collection<IRI> mActiveGraphs;

    /**
     * Set only by close; every public method except close and isOpen refuses to run once it is
     * true.
     */
    private boolean mClosed = false;

    private final String mName;

    /**
     * Stays null until join is called, and validate treats null as "no transaction". Each join
     * replaces it with a new instance.
     */
    private ICVResourceTransaction mResTx;

    private final ConstraintDb mConstraintDb;

    private final Iterable<Namespace> mNamespaces;

    /**
     * Total number of explanations a failed prepare may print; zero or less turns explanations off
     * entirely.
     */
    private final int mExplanationLimit;

    /**
     * Create an ICV connection wrapping the provided connection writing to the database.
     *
     * @param theName          the name of the database
     * @param theConn          the connection to the database
     * @param theDb            the ICV backend implementation
     * @param aMetadata        the database options
     */
    public ConnectableICVConnectionImpl(final String theName,
                                        final ConnectableConnection theConn,
                                        final ConstraintDb theDb,
                                        final Metadata aMetadata) {
        // Option values are fetched once here, so the connection keeps the values it had when it
        // was opened.
        mConnection = theConn;
        mName = theName;
        mActiveGraphs = aMetadata.get(ICVOptions.ICV_ACTIVE_GRAPHS);
        mCheckConsistency = aMetadata.get(ICVOptions.ICV_CONSISTENCY_AUTOMATIC);
        mConstraintDb = theDb;
        mNamespaces = aMetadata.get(DatabaseOptions.NAMESPACES);
        mExplanationLimit = aMetadata.get(ICVOptions.ICV_EXPLANATION_LIMIT);
    }

    /**
     * @throws com.selrobex.drasator.DrasatorException 
     * @see ICVSPI#addConstraint(com.selrobex.drasator.icv.Constraint, com.selrobex.drasator.icv.Constraint[])
     */
    @Override
    public void addConstraint(final Constraint theConstraint, Constraint... theConstraints) throws DrasatorException {
        Preconditions.checkState(isOpen(), "Cannot use a closed connection");

        // The first constraint and the varargs are joined into one iterable, so a single store
        // call covers them all. Passing no extra constraints adds just the first. This writes to
        // the store directly and does not need a joined transaction; an AbstractConstraintDb also
        // parses each rule or SPARQL constraint before taking its write lock.
        mConstraintDb.addConstraints(Iterables.concat(Collections.singleton(theConstraint), Lists.newArrayList(theConstraints)));
    }

    /**
     * @throws com.selrobex.drasator.DrasatorException 
     * @see ICVSPI#removeConstraint(com.selrobex.drasator.icv.Constraint, com.selrobex.drasator.icv.Constraint[])
     */
    @Override
    public void removeConstraint(final Constraint theConstraint, Constraint... theConstraints) throws DrasatorException {
        Preconditions.checkState(isOpen(), "Cannot use a closed connection");

        // Same joining as addConstraint; the removal goes straight to the store under its write
        // lock.
        mConstraintDb.removeConstraints(Iterables.concat(Collections.singleton(theConstraint), Lists.newArrayList(theConstraints)));
    }

    /**
     * Join the transaction and enlist with the transaction manager.
     *
     * @param theTx the transaction
     * @throws IllegalTransactionStateException if the transaction state is not correct
     * @throws FatalException if there is a fatal error with the transaction
     * @throws HeuristicRollbackException if the transaction has been rolled back
     * @throws ResourceTransactionException
     */
    @Override
    public void join(final Transaction theTx) throws IllegalTransactionStateException, FatalException, HeuristicRollbackException, ResourceTransactionException {
        // Public joins always include the reasoner, so reasoning runs before the ICV resource is
        // enlisted.
        _join(theTx, true);
    }

    /**
     * mResTx is assigned before the reasoner step runs. The reasoner is joined and performs
     * reasoning before this resource joins the transaction, so any inferences already exist when
     * prepare validates. A ReasoningException or DrasatorException is wrapped as a
     * ResourceTransactionException and the ICV resource is then not enlisted.
     */
    private void _join(final Transaction theTx, final boolean theJoinReasoner) throws IllegalTransactionStateException, FatalException, HeuristicRollbackException, ResourceTransactionException {
        Preconditions.checkState(isOpen(), "Cannot use a closed connection");

        mResTx = new ICVResourceTransaction(mConstraintDb, mConnection, mCheckConsistency, mActiveGraphs, mNamespaces, mExplanationLimit);

        Optional<ConnectableReasonerConnection> aConn = this.mConnection.as(ConnectableReasonerConnection.class);

        if (theJoinReasoner && aConn.isPresent()) {
            aConn.get().join(theTx);

            try {
                aConn.get().performReasoning();
            }
            catch (ReasoningException | DrasatorException e) {
                throw new ResourceTransactionException("failed to initialize ICV in transaction", e);
            }
        }

        theTx.join(mResTx);

    }

    @Override
    public <T> Optional<T> as(final Class<T> theType) {
        Preconditions.checkState(isOpen(), "Cannot use a closed connection");
        // The cast only happens after isInstance, so asking for a type this object does not
        // implement yields an empty Optional rather than a ClassCastException.
        return theType.isInstance(this) ? Optional.of((T) this) : Optional.empty();
    }

    /**
     * @see com.selrobex.common.transaction.Transactional#validate()
     */
    @Override
    public void validate() throws DrasatorException {
        Preconditions.checkState(isOpen(), "Cannot use a closed connection");

        // An open connection that never joined a transaction fails here, which is how callers
        // learn that join must come first.
        if (mResTx == null) {
            throw new UnknownTransactionException("Cannot make changes outside of a transaction, start transaction first");
        }
    }

    @Override
    public Options getConnectionProperties() {
        Preconditions.checkState(isOpen(), "Cannot use a closed connection");
        return Options.empty();
    }

    @Override
    public boolean isOpen() {
        return !mClosed;
    }

    @Override
    public void close() throws Exception {
        // The wrapped connection is closed before the flag is set, so if its close throws, this
        // connection still reports open and close can be called again. The transaction's own index
        // connection is wrapped as uncloseable when the connection is opened, so closing here
        // leaves it open.
        if (!mClosed) {
            mConnection.close();
            mClosed = true;
        }
    }

    @Override
    public Set<String> getQueryRewritings() {
        Preconditions.checkState(isOpen(), "Cannot use a closed connection");

        // This connection adds no query rewritings.
        return ImmutableSet.of();
    }

    @Override
    public void optimize(final OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline) {
        Preconditions.checkState(isOpen(), "Cannot use a closed connection");

        // Only checks its arguments; nothing is added to the pipeline.
        Preconditions.checkNotNull(theOptimizationPipeline, "Cannot provide a null pipeline");
    }

    /**
     * The ICV resource transaction which will perform the ICV validation.
     */
    static final class ICVResourceTransaction extends BaseResourceTransaction {

        /**
         * These fields copy the outer connection's values at the moment join created this
         * resource.
         */
        private final ConnectableConnection mConnection;

        private final boolean mCheckConsistency;

        private final Collection<IRI> mActiveGraphs;

        private final ConstraintDb mConstraintDb;

        private final Iterable<Namespace> mNamespaces;

        private final int mExplanationLimit;

        ICVResourceTransaction(final ConstraintDb theConstraintDb, final ConnectableConnection theConnection, final boolean theCheckConsistency,
                               final Collection<IRI> theActiveGraphs, Iterable<Namespace> theNamespaces, final int theExplanationLimit) {
            super(META_TRANSACTION);
            mConnection = theConnection;
            mConstraintDb = theConstraintDb;
            mActiveGraphs = theActiveGraphs;
            mCheckConsistency = theCheckConsistency;
            mNamespaces = theNamespaces;
            mExplanationLimit = theExplanationLimit;
        }

        @Override
        protected PrepareResult prepare() throws ResourceTransactionException {

            // A new validator is built on every prepare, so it reads the constraints the store
            // holds at commit time.
            ICValidator aValidator = new ICValidatorIndex(mConstraintDb, mConnection);

            Optional<ReasonerConnection> aConn = mConnection.as(ReasonerConnection.class);

            // if we have a reasoner and the consistency check is enabled, then
            // this should have been done already.
            if (aConn.isPresent() && mCheckConsistency && !aConn.get().isConsistent(mActiveGraphs)) {
                // An inconsistent database fails at once, so constraint validation is skipped in
                // that case.
                final StringBuilder aMsg = new StringBuilder("ICV validation failed, database is not consistent.");
                final Optional<BiFunction<Axiom, Options, Iterable<Proof>>> aExplainer = getExplainer();

                // should we attempt to show why the database isn't consistent
                if (mExplanationLimit > 0 && aExplainer.isPresent()) {
                    aMsg.append("\n");
                    try {

                        // Explains the inconsistency with the full limit as COUNT_LIMIT. Proofs
                        // are appended one after another with no separator added here. If
                        // explaining throws, the failure is logged and only the header line is
                        // returned.
                        Iterable<Proof> aProofs = aExplainer.get().apply(DrasatorExplainer.INCONSISTENCY, getExplainOptions());

                        for (Proof aProof : aProofs) {
                            aMsg.append(ProofWriter.toString(mNamespaces, aProof));
                        }
                    }
                    catch (Exception e) {
                        LOGGER.warn("Error generating explanations for constraint violation", e);
                    }

                }

                return PrepareResult.failure(aMsg.toString());
            }

            try {
                // If validation itself throws a DrasatorException, the error is logged and prepare
                // fails with no message.
                if (!aValidator.isValid(mActiveGraphs)) {
                    StringBuilder aMsg = new StringBuilder("ICV validation failed, one or more constraints have been violated.");

                    // With a limit of zero the message is the single header line; otherwise every
                    // constraint the validator holds is passed in for explanation.
                    if (mExplanationLimit > 0) {
                        try {
                            aMsg.append("\n")
                                .append(explainViolations(aValidator, aValidator.getConstraints()));
                        }
                        catch (Exception e) {
                            LOGGER.warn("Error generating explanations for constraint violation", e);
                        }
                    }

                    return PrepareResult.failure(aMsg.toString());
                }
            } catch (DrasatorException e) {
                LOGGER.error("An error occurred while attempting to validate a transaction.", e);

                return PrepareResult.failure();
            }

            // Reached only when the consistency check passed or was skipped and the validator
            // found no violations.
            return PrepareResult.success();
        }

        @Override
        protected void commit() throws ResourceTransactionException {

        }

        @Override
        protected void rollback() throws ResourceTransactionException {

        }

        private String explainViolations(final ICValidator aValidator, Set<Constraint> aConstraints) {
            // All three explanation steps print into this one in-memory buffer, which is decoded
            // as UTF-8 at the end.
            ByteArrayOutputStream aBytes = new ByteArrayOutputStream();
            PrintStream aStream = new PrintStream(aBytes);

            int aExplanationLimit = mExplanationLimit;

            // explain just the SHACL constraints first
            aExplanationLimit -= explainSHACLViolations(aValidator, aExplanationLimit, aConstraints, aStream);

            // The limit is a shared budget. For example, with a limit of 10 and 3 SHACL results, 7
            // remain for query constraints; if those report 7 the budget is 0 and axiom proofs are
            // skipped.
            if (aExplanationLimit > 0) {
                // explain the SPARQL query constraints next
                aExplanationLimit -= explainQueryViolations(aValidator, aExplanationLimit, mNamespaces, aConstraints, aStream);

                if (aExplanationLimit > 0) {

                    //finally explain the simple axiom violations
                    explainAxiomViolations(aValidator, aExplanationLimit, mNamespaces, aConstraints, aStream);
                }
            }

            return new String(aBytes.toByteArray(), Charsets.UTF_8);
        }

        private void explainAxiomViolations(final ICValidator aValidator, final int theLimit, final Iterable<Namespace> theNamespaces, final Set<Constraint> aConstraints, final PrintStream theOut) {
            // Only constraints that support violation explanation get proofs here; if there are
            // none, nothing is written.
            List<Constraint> aAxiomConstraints = aConstraints.stream()
                                                             .filter(c -> c.supportsViolationExplanation())
                                                             .collect(Collectors.toList());

            if (aAxiomConstraints.isEmpty()) {
                return;
            }

            // The options carry the remaining budget as COUNT_LIMIT.
            Options aOptions = getExplainOptions().set(ReasonerExplainerOptions.COUNT_LIMIT, theLimit);

            // get the proofs of the axiom violations
            List<Proof> aProofs = ICV.getProofs(aAxiomConstraints.toArray(new Constraint[aAxiomConstraints.size()]), aValidator, aOptions, getExplainer());

            // write out the proof instead of the query
            for (Proof aProof : aProofs) {
                theOut.println(ProofWriter.toString(theNamespaces, aProof));
            }
        }

        /**
         * Present only when a reasoner connection exists and returns a non-null explainer. The
         * lambda fetches the explainer again on each call.
         */
        private Optional<BiFunction<Axiom, Options, Iterable<Proof>>> getExplainer() {
            Optional<ReasonerConnection> aReasoningConn = mConnection.as(ReasonerConnection.class);

            return aReasoningConn.isPresent() && aReasoningConn.get().getExplainer() != null ?
                   Optional.of((expr, options) -> aReasoningConn.get().getExplainer().explain(expr, options)) :
                   Optional.empty();
        }

        private Options getExplainOptions() {
            // A fresh Options object each time, so explainAxiomViolations can override COUNT_LIMIT
            // without changing the shared defaults.
            return Options.create()
                          .set(ReasonerExplainerOptions.COUNT_LIMIT, mExplanationLimit)
                          .set(ReasonerExplainerOptions.ACTIVE_GRAPHS, mActiveGraphs)
                          .set(ReasonerExplainerOptions.MERGE_EXPLANATIONS, true);
        }

        private int explainSHACLViolations(final ICValidator theConn, final int theLimit, final Set<Constraint> aConstraints, final PrintStream theOut) {
            int aCount = 0;

            // Selects only SHACL constraints; with none, nothing is written and 0 is returned,
            // leaving the whole budget for later steps.
            Set<Constraint> aSHACLConstraints = aConstraints.stream()
                                                            .filter(c -> c instanceof ShaclConstraint)
                                                            .collect(Collectors.toSet());

            if (!aSHACLConstraints.isEmpty()) {
                // The reporter is capped at theLimit, so the count returned never exceeds the
                // remaining budget as long as the reporter honours countLimit. The iterator is
                // closed by try-with-resources even when writing fails.
                try (CloseableIterator<ValidationResult> aResults = theConn.reporter()
                                                                           .constraints(aSHACLConstraints)
                                                                           .countLimit(theLimit)
                                                                           .results()) {

                    final RDFWriter aWriter = RDFWriters.to(theOut, RDFFormats.TURTLE, mNamespaces).get();

                    // Binds the sh prefix before start so the SHACL terms in each result print as
                    // short names in the Turtle output.
                    aWriter.namespace("sh", "http://www.w3.org/ns/shacl#");
                    aWriter.start();

                    while (aResults.hasNext()) {
                        ValidationResult aResult = aResults.next();
                        // Each result streams its RDF statements into the writer, and the count
                        // goes up once per result, not once per statement.
                        aResult.toRDF(aWriter::handle);
                        aCount++;
                    }

                    aWriter.end();
                }
            }

            return aCount;
        }

        private int explainQueryViolations(final ICValidator aConn, final int theLimit, final Iterable<Namespace> aNamespaces, final Set<Constraint> aConstraints, final PrintStream theOut) {
            // Selects constraints that are neither SHACL nor explainable by proof; with none, 0 is
            // returned at once.
            Set<Constraint> aQueryConstraints = aConstraints.stream()
                                                            .filter(c -> !c.supportsViolationExplanation() && !(c instanceof ShaclConstraint))
                                                            .collect(Collectors.toSet());
            if (aQueryConstraints.isEmpty()) {
                return 0;
            }

            int aViolationCount = 0;

            // Yields one ConstraintViolation per violated constraint, holding its bindings; the
            // iterator is closed by try-with-resources, including after the early break.
            try (CloseableIterator<ConstraintViolation<BindingSet>> aViolationIter = aConn.getViolationBindings(mActiveGraphs, aQueryConstraints.toArray(new Constraint[0]))) {
                while (aViolationIter.hasNext()) {
                    ConstraintViolation<BindingSet> aViolation = aViolationIter.next();
                    Constraint aConstraint = aViolation.getConstraint();

                    // Each violation is printed as a "VIOLATED" line and a text table of its
                    // bindings, without the summary row, followed by a blank line.
                    SelectQueryResult aResult = ICV.asTupleQueryResult(aViolation.getViolations());

                    TextTableQueryResultWriter aWriter = new TextTableQueryResultWriter(theOut, WriterOptions.defaults());
                    aWriter.addNamespaces(aNamespaces);
                    aWriter.setShowSummary(false);

                    theOut.println("VIOLATED " + aConstraint);
                    QueryResults.report(aResult, aWriter);

                    theOut.println();
                    aViolationCount++;

                    // The budget counts violated constraints, not rows: with a limit of 2 and
                    // three violated constraints, two tables are printed and the loop stops.
                    if (aViolationCount >= theLimit) {
                        break;
                    }
                }
            }

            return aViolationCount;
        }
    }
}
