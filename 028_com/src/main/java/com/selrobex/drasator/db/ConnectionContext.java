package com.selrobex.drasator.db;

import com.selrobex.common.base.Option;
import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.QueryMemoryExceedsStrategy;
import com.selrobex.drasator.Schemas;
import com.selrobex.tx.api.logging.TxLog;
import com.google.common.collect.ImmutableClassToInstanceMap;
import com.google.common.collect.ImmutableMap;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Immutable set of values passed to Connectable.openConnection, keyed either by class or by string
 * name. Every append returns a new context and leaves this one unchanged.
 */
@SuppressWarnings("unchecked")
public final class ConnectionContext {

    private final ImmutableClassToInstanceMap<Object> mClassToInstanceMap;
    private final ImmutableMap<String, Object> mMap;

    public static final String NAME = "name";
    /**
     * The transaction id in a database connection.
     */
    public static final Option<UUID> TX = Option.create("tx", null);
    /**
     * The name of the reasoning schema
     */
    public static final Option<String> REASONING_SCHEMA = Option.create("reasoning.schema", Schemas.NULL);
    /**
     * A flag which indicates whether the database principal must have read access to the data being
     * requested, used primarily by reasoning.  Enabled by default.
     */
    public static final Option<Boolean> MUST_HAVE_READ_PERMISSION = Option.create("mustHaveReadPermission", true);
    /**
     * The memory context which must be tracked and updated as part of the query execution to ensure the necessary
     * memory is allocated.
     */
    public static final String MEMORY_CONTEXT = "memory.cxt";
    /**
     * The query manager which can ensure there is minimal contention for running queries
     */
    public static final String QUERY_MANAGER = "kernel.query.manager";
    /**
     * The default comparison operator for the connectable.
     */
    public static final Option<Boolean> EXTENDED_COMPARISON = Option.create("extendedComparison", true);
    /**
     * A flag which indicates whether clients requiring the data to be preemptively cleared should be given the data cleared.
     */
    public static final Option<Boolean> REQUIRES_CLEARED_DATA = Option.create("requiresClearedData", false);
    /**
     * A flat which indicates whether statements which involve edge properties should be returned
     */
    public static final Option<Boolean> EDGE_PROPERTIES = Option.create("edge.properties", false);
    /**
     * The transaction log
     */
    public static final Option<TxLog> TX_LOG = Option.create("txLog", null);
    /**
     * The reference to a reference holding the commit result
     */
    public static final Option<AtomicReference<CommitResult>> COMMIT_RESULT = Option.create("commitResult", new AtomicReference<>());

    /**
     * Uses the same key name as the database option, so a value set under either name is found by
     * both.
     */
    public static final Option<String> DATABASE_NAME = Option.create(DatabaseOptions.NAME.getName(), null);

    /**
     * Long.MAX_VALUE by default, which is effectively no limit unless one is set.
     */
    public static final Option<Long> QUERY_MEMORY_LIMIT = Option.create(DatabaseOptions.QUERY_MEMORY_LIMIT.getName(), Long.MAX_VALUE);
    public static final Option<QueryMemoryExceedsStrategy> QUERY_MM_EXCEEDS_STRATEGY = Option.create(DatabaseOptions.QUERY_MM_EXCEEDS_STRATEGY.getName(), QueryMemoryExceedsStrategy.SPILL_TO_DISK);

    private ConnectionContext(final ImmutableClassToInstanceMap<Object> theClassToInstanceMap,
                              final ImmutableMap<String, Object> theKeyedMap) {
        mClassToInstanceMap = theClassToInstanceMap;
        mMap = theKeyedMap;
    }

    public <T> ConnectionContext append(T theValue) {
        // Keyed by the value's runtime class, not its declared type. A null value fails at
        // getClass().
        return append((Class<T>) theValue.getClass(), theValue);
    }

    public <T> ConnectionContext append(Class<T> theKey, final T theValue) {
        ConnectableContextBuilder aBuilder = builder();
        aBuilder.mBuilder.putAll(mClassToInstanceMap);
        aBuilder.mKeyBuilder.putAll(mMap);
        // Copies the existing entries first. Guava's immutable builders reject duplicate keys at
        // build(), so appending an existing key fails rather than replacing it.
        aBuilder.mBuilder.put(theKey, theValue);

        return aBuilder.build();
    }
    public <T> ConnectionContext append(String theKey, final T theValue) {
        ConnectableContextBuilder aBuilder = builder();
        aBuilder.mBuilder.putAll(mClassToInstanceMap);
        aBuilder.mKeyBuilder.putAll(mMap);
        aBuilder.mKeyBuilder.put(theKey, theValue);

        return aBuilder.build();
    }

    public <T> ConnectionContext append(Option<T> theKey, final T theValue) {
        // Stored under theKey.toString(), the same key that get(Option) reads.
        return append(theKey.toString(), theValue);
    }

    public boolean has(String theKey) {
        return mMap.containsKey(theKey);
    }
    public <T> boolean has(Class<T> theClass) {
    	return mClassToInstanceMap.containsKey(theClass);
    }

    public <T> Optional<T> get(String theKey) {
        // A missing key gives empty. The cast is unchecked, so a wrong T only fails where the
        // value is used.
        return Optional.ofNullable((T) mMap.get(theKey));
    }

    public <T> T get(Option<T> theKey) {
    	// A missing key falls back to the option's default; for example, MUST_HAVE_READ_PERMISSION
    	// reads true when unset.
    	return (T) mMap.getOrDefault(theKey.toString(), theKey.getDefaultValue());
    }

    public <T> T require(String theKey, Class<T> theType) {
        Object aValue = mMap.get(theKey);
        // Null here means absent, since the immutable map holds no null values.
        if (aValue == null) {
            throw new IllegalArgumentException("Unknown key value provided: " + theKey);
        }
        else if (!theType.isAssignableFrom(aValue.getClass())) {
            throw new IllegalArgumentException("Key exists, but is not of the required type");
        }

        return theType.cast(aValue);
    }

    public <T> Optional<T> get(Class<T> theType) {
        // Exact class lookup: a value stored under a subclass key is not found by its supertype.
        return Optional.ofNullable(mClassToInstanceMap.getInstance(theType));
    }

    public <T> T require(Class<T> theType) {
        // An absent value throws IllegalArgumentException with no message.
        return get(theType).orElseThrow(IllegalArgumentException::new);
    }

    public static ConnectableContextBuilder builder() {
        return new ConnectableContextBuilder();
    }

    public static ConnectionContext empty() {
        // A context with no entries; get(Option) then returns each option's default.
        return builder().build();
    }

    public static <T> ConnectionContext of(T theValue) {
        return of((Class<T>) theValue.getClass(), theValue);
    }

    public static <T> ConnectionContext of(Class<T> theKey, final T theValue) {
        return builder().put(theKey, theValue).build();
	}

    public static class ConnectableContextBuilder {
        /**
         * Guava builders reject null keys and values, and duplicate keys fail at build().
         */
        private final ImmutableClassToInstanceMap.Builder<Object> mBuilder = ImmutableClassToInstanceMap.builder();
        private final ImmutableMap.Builder<String, Object> mKeyBuilder = ImmutableMap.builder();

        public <T> ConnectableContextBuilder put(Class<T> theType, final T theValue) {
            mBuilder.put(theType, theValue);
            
            return this;
        }

        public <T> ConnectableContextBuilder put(Option<T> theType, final T theValue) {
            // Stored under getName().
            return put(theType.getName(), theValue);
        }

        public <T> ConnectableContextBuilder put(String theKey, final T theValue) {
            mKeyBuilder.put(theKey, theValue);
            
            return this;
        }

        public ConnectionContext build() {
            return new ConnectionContext(mBuilder.build(), mKeyBuilder.build());
        }
    }
}
