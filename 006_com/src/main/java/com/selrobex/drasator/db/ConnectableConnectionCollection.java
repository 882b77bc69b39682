/*
 * Presents several connections as one ConnectableConnection by passing each call on to every
 * member in the collection's iteration order. Lifecycle calls (join, close, optimize) reach each
 * member, while queries combine the members' answers: isOpen is true if any member is open,
 * supportsCaching only if all do, properties merge into one fresh Options, and recovery contexts
 * are wrapped in a composite. Downcasting with as returns the first member able to act as the
 * requested type. Members are held by reference, so the caller keeps ownership of the collection.
 */
package com.selrobex.drasator.db;

import com.selrobex.common.base.Options;
import com.selrobex.common.collect.Iterables2;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.ResourceTransactionException;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.logging.recovery.CompositeRecoveryContext;
import com.selrobex.tx.api.logging.recovery.RecoveryContext;
import com.selrobex.tx.api.logging.recovery.RollbackFailurePolicy;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.ObjectArrays;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link ConnectableConnection} which represents a collection of {@link ConnectableConnection connectable connections}.
 */
public final class ConnectableConnectionCollection implements ConnectableConnection, Iterable<ConnectableConnection> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectableConnectionCollection.class);

    /**
     * Held exactly as passed in; when built from varargs it is a fixed-size list backed by the
     * concatenated array.
     */
    private final Collection<ConnectableConnection> mConnections;

    /**
     * Puts theConn first, followed by theOther in order, so a collection built this way has at
     * least one member.
     */
    public ConnectableConnectionCollection(ConnectableConnection theConn, ConnectableConnection ... theOther) {
        this(Arrays.asList(ObjectArrays.concat(theConn, theOther)));
    }

    public ConnectableConnectionCollection(Collection<ConnectableConnection> theConnections) {
        mConnections = theConnections;
    }

    /**
     * Gathers one recovery context per member in iteration order and wraps them with MustRollback
     * as the composite's default policy.
     */
    @Override
    public RecoveryContext createRecoveryContext() {
        List<RecoveryContext> aContextList = Lists.newArrayList();
        RollbackFailurePolicy aDefault = RollbackFailurePolicy.MustRollback;

        for (ConnectableConnection aConn : mConnections) {
            aContextList.add(aConn.createRecoveryContext());
        }

        return new CompositeRecoveryContext(aDefault, aContextList);
    }

    /**
     * Joins members one at a time; the first member that throws ends the loop, leaving later
     * members unjoined, and the exception goes to the caller.
     */
    @Override
    public void join(Transaction theTransaction) throws FatalException, HeuristicRollbackException,
                                                        IllegalTransactionStateException,
                                                        ResourceTransactionException {
        for (ConnectableConnection aConn : mConnections) {
            aConn.join(theTransaction);
        }
    }

    @Override
    public Iterator<ConnectableConnection> iterator() {
        return mConnections.iterator();
    }

    /**
     * Finds the first member whose own as(theType) is present, then converts it with As; an empty
     * collection or no capable member gives absent.
     */
    @Override
    public <T> Optional<T> as(final Class<T> theType) {
        Optional<ConnectableConnection> aConn = Iterables.tryFind(mConnections, Can.as(theType));

        return aConn.transform(As(theType));
    }

    /**
     * True if at least one member is open, so an empty collection reports closed.
     */
    @Override
    public boolean isOpen() {
        return Iterables.any(mConnections, isOpen);
    }

    /**
     * Tries to close every member even after a failure, so one bad member does not leave the
     * others open.
     */
    @Override
    public void close() throws Exception {
        Exception aError = null;

        for (ConnectableConnection aConn : mConnections) {
            try {
                aConn.close();
            }
            catch (Exception e) {
                // Only the first exception is kept for rethrowing; later ones are logged at debug
                // level and dropped.
                if (aError == null) {
                    aError = e;
                }
                else {
                    LOGGER.debug("There were multiple exceptions thrown while closing a connection collection, only the first is being reported.  This one is squelched", e);
                }
            }
        }

        if (aError != null) {
            throw aError;
        }
    }

    /**
     * Requires every member to support caching; Iterables.all gives true for an empty collection.
     */
    @Override
    public boolean supportsCaching() {
        return Iterables.all(mConnections, supportsCaching);
    }

    @Override
    public void optimize(OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline) {
        Iterables2.each(mConnections, Optimize(theOptimizationPipeline));
    }

    /**
     * Copies each member's properties into one new Options with setAll, in iteration order, and
     * returns that merged set.
     */
    @Override
    public Options getConnectionProperties() {
        final Options aMeta = Options.create();

        Iterables2.each(mConnections, set(aMeta));

        return aMeta;
    }

    private static <T> Function<ConnectableConnection, T> As(final Class<T> theType) {
        return new Function<ConnectableConnection, T>() {
            @Override
            public T apply(ConnectableConnection theConn) {
                // A member that is itself of the type is cast directly; otherwise its own as is
                // asked, which Can has already found to be present.
                return theType.isInstance(theConn) ? (T)theConn : theConn.as(theType).orNull();
            }
        };
    }

    /**
     * Called for its side effect of copying one member's properties into theMeta; the result is
     * always true.
     */
    private static Predicate<ConnectableConnection> set(final Options theMeta) {
        return new Predicate<ConnectableConnection>() {
            @Override
            public boolean apply(ConnectableConnection theConn) {
                theMeta.setAll(theConn.getConnectionProperties());
                return true;
            }
        };
    }

    /**
     * Same pattern: passes the pipeline builder to each member and always answers true.
     */
    private static Predicate<ConnectableConnection> Optimize(final OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline) {
        return new Predicate<ConnectableConnection>() {
            @Override
            public boolean apply(ConnectableConnection theConn) {
                theConn.optimize(theOptimizationPipeline);
                return true;
            }
        };
    }

    private static final Predicate<ConnectableConnection> isOpen = new Predicate<ConnectableConnection>() {
        @Override
        public boolean apply(ConnectableConnection theConnectableConnection) {
            return theConnectableConnection.isOpen();
        }
    };

    private static final Predicate<ConnectableConnection> supportsCaching = new Predicate<ConnectableConnection>() {
        @Override
        public boolean apply(ConnectableConnection theConnectableConnection) {
            return theConnectableConnection.supportsCaching();
        }
    };

    private static final class Can<T> implements Predicate<ConnectableConnection> {

        private final Class<T> mType;

        private Can(Class<T> theType) {
            mType = theType;
        }

        @Override
        public boolean apply(ConnectableConnection theConnectableConnection) {
            return theConnectableConnection.as(mType).isPresent();
        }

        public static <T> Can<T> as(Class<T> theClass) {
            return new Can<>(theClass);
        }
    }
}
