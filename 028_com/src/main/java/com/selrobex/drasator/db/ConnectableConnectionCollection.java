/*
 * Presents a list of connections as one connection by passing each call to every member in list
 * order and combining what they return. The transaction calls begin, prepare, commit and rollback
 * reach only members that implement TransactionalConnectableConnection, while join, apply,
 * optimize and close reach all of them. The list is stored as given rather than copied, so its
 * order sets the call order and later changes made through the caller's reference are seen here.
 * Results are combined per method: properties are merged, index changes unioned, exports
 * concatenated and commit results folded together.
 */
package com.selrobex.drasator.db;

import com.selrobex.common.base.Change;
import com.selrobex.common.base.ImmutableCollectors;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.tx.IndexChange;
import com.selrobex.drasator.db.tx.TxFormats;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.ResourceTransactionException;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.TransactionData;
import com.google.common.collect.ObjectArrays;
import com.drasator.model.DataModelBuilder;
import com.drasator.stark.Resource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.mutable.MutableInt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unchecked")
public final class ConnectableConnectionCollection implements TransactionalConnectableConnection, Iterable<ConnectableConnection> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectableConnectionCollection.class);

    private final List<ConnectableConnection> mConnections;

    public ConnectableConnectionCollection(ConnectableConnection theConn, ConnectableConnection... theOther) {
        // Arrays.asList over the concatenated array gives a fixed-size list with the first
        // connection ahead of the rest, so (a, b, c) yields [a, b, c].
        this(Arrays.asList(ObjectArrays.concat(theConn, theOther)));
    }

    public ConnectableConnectionCollection(List<ConnectableConnection> theConnections) {
        mConnections = theConnections;
    }

    @Override
    public void join(final Transaction theTransaction)
            throws FatalException, HeuristicRollbackException,
            IllegalTransactionStateException, ResourceTransactionException {
        // If a member's join throws, the members after it are not joined and those before it stay
        // joined.
        for (ConnectableConnection aConn : mConnections) {
            aConn.join(theTransaction);
        }
    }

    /**
     * Returns an iterator which will return the connections which constitute this connection, in a manner
     * consistent with their initialization.
     */
    public Iterator<ConnectableConnection> iterator() {
        return mConnections.iterator();
    }

    @Override
    public <T> Optional<T> as(Class<T> theType) {
        // Takes the first member that either is an instance of the type or can adapt to it.
        Optional<ConnectableConnection> aConn = mConnections.stream()
                                                            .filter(theConn -> theType.isInstance(theConn) || theConn.as(theType).isPresent())
                                                            .findFirst();

        // The member's own adaptation is preferred; the cast is used only when the member is an
        // instance but its as returns empty.
        return aConn.map(theConn -> theConn.as(theType).orElseGet(() -> theType.cast(theConn)));
    }

    @Override
    public boolean isOpen() {
        // With an empty list allMatch returns true, so an empty collection counts as open.
        return mConnections.stream().allMatch(ConnectableConnection::isOpen);
    }

    @Override
    public void close() throws Exception {
        // retaining the exception to throw complicates the code, but guarantes we'll call all close() methods
        Exception aError = null;
        // Every member is closed even after a failure; the first exception is thrown at the end
        // and later ones are attached to it as suppressed.
        for (ConnectableConnection aConn : mConnections) {
            try {
                aConn.close();
            } catch (Exception e) {
                if (aError == null) {
                    aError = e;
                }
                else {
                    aError.addSuppressed(e);
                }
            }
        }
        if (aError != null) {
            throw aError;
        }
    }

    @Override
    public Set<QueryRewriting> getQueryRewritings() {
        // Every rewriting is counted before the set removes equal ones, so a size mismatch shows
        // that two members supplied equal rewritings; for example, 3 counted and a set of 2
        // throws.
        MutableInt aCount = new MutableInt(0);
        Set<QueryRewriting> aRewritings = mConnections.stream().flatMap(c -> c.getQueryRewritings().stream()).peek(s -> aCount.increment()).collect(ImmutableCollectors.toSet());
        if (aRewritings.size() != aCount.intValue()) { // Ensure there were no duplicate names
            String aMsg = "Duplicate name encountered: " + mConnections.stream().map(c -> c + " -> " + c.getQueryRewritings()).collect(Collectors.joining("\n"));
            LOGGER.error(aMsg);
            throw new IllegalStateException(aMsg);
        }
        return aRewritings;
    }

    @Override
    public void optimize(OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline) {
        mConnections.forEach(theConn -> theConn.optimize(theOptimizationPipeline));
    }

    @Override
    public Options getConnectionProperties() {
        // Each member's properties are merged into one new Options in list order.
        final Options aMeta = Options.create();

        mConnections.forEach(theConn -> aMeta.setAll(theConn.getConnectionProperties()));

        return aMeta;
    }

    @Override
    public Optional<StatementSource> export(final Collection<Resource> theNamedGraphs) throws DrasatorException {
        final List<StatementSource> aSources = new ArrayList<>();
        for (ConnectableConnection c :  mConnections) {
            // Members that don't support export return empty and are skipped.
            final StatementSource aSource = c.export(theNamedGraphs).orElse(null);
            if (aSource != null) {
                aSources.add(aSource);
            }
        }
        switch (aSources.size()) {
            case 0: return Optional.empty();
            // A single source is returned as-is, and concatenation is used only when two or more
            // members export.
            case 1: return Optional.of(aSources.get(0)); 
            default: return Optional.of(StatementSources.concat(aSources));
        }
    }

    @Override
    public boolean canExport(Resource theNamedGraph) throws DrasatorException {
        // anyMatch stops at the first member that can export the graph.
        return mConnections.stream().anyMatch(c -> c.canExport(theNamedGraph));
    }

    @Override
    public void apply(final TransactionData<Change<IndexChange, StatementSource>, TxFormats.RDF> theChange) throws DrasatorException {
        // Every member receives the same change in list order; an exception stops the remaining
        // members from applying it.
        for (ConnectableConnection aConn : mConnections) {
            aConn.apply(theChange);
        }
    }

    @Override
    public Set<IndexChange> getTrackedIndexChanges() {
        // The union is built in an EnumSet; the two accumulator lambdas serve as accumulator and
        // combiner, so it also works for a parallel stream.
        return mConnections.stream()
                           .map(ConnectableConnection::getTrackedIndexChanges)
                           .collect(() -> EnumSet.noneOf(IndexChange.class), (l, r) -> l.addAll(r), (l, r) -> l.addAll(r));
    }

    @Override
    public Optional<DataModelBuilder> generateDataModel(final DataModelBuilder theBuilder, final Options theOpts) {
        // The filter keeps count from skipping the map step, so every member writes into the
        // shared builder; the result is empty only if every member returned empty or the list is
        // empty.
        return mConnections.stream().map(c -> c.generateDataModel(theBuilder, theOpts))
               .filter(Optional::isPresent).count() == 0L ? Optional.empty() : Optional.of(theBuilder);
    }

    @Override
    public boolean isTransactionActive() {
        // Returns true as soon as any transactional member reports an active transaction.
        for (ConnectableConnection c : mConnections) {
            if (c instanceof TransactionalConnectableConnection) {
                if (((TransactionalConnectableConnection) c).isTransactionActive()) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void begin(final UUID theId) throws DrasatorException {
        forEachTransactional(c -> c.begin(theId));
    }

    @Override
    public void prepare() throws DrasatorException {
        forEachTransactional(TransactionalConnectableConnection::prepare);
    }

    @Override
    public CommitResult commit() throws DrasatorException {
        // Starts from CommitResult.EMPTY and merges each transactional member's result, so with no
        // transactional members EMPTY is returned.
        CommitResult aResult = CommitResult.EMPTY;
        for (ConnectableConnection c : mConnections) {
            if (c instanceof TransactionalConnectableConnection) {
                aResult = CommitResult.merge(aResult, ((TransactionalConnectableConnection) c).commit());
            }
        }

        return aResult;
    }

    @Override
    public void rollback() throws DrasatorException {
        forEachTransactional(TransactionalConnectableConnection::rollback);
    }

    /**
     * Non-transactional members are skipped; an exception from one member stops the operation for
     * the rest.
     */
    private void forEachTransactional(Consumer<TransactionalConnectableConnection> theOperation) {
        for (ConnectableConnection c : mConnections) {
            if (c instanceof TransactionalConnectableConnection) {
                theOperation.accept(((TransactionalConnectableConnection) c));
            }
        }
    }
}
