/*
 * Immutable set of values handed to a connection when it opens, held in two maps. One map is keyed
 * by class for typed lookup. The other is keyed by string, where Option constants are stored under
 * their toString and give defaults when absent. Each append copies both maps into a new context
 * and leaves the old one as it was. get returns an Optional or a default, and require throws
 * IllegalArgumentException when a value is missing.
 */
package com.selrobex.drasator.db;

import com.selrobex.common.base.Option;
import com.selrobex.drasator.CommitResult;
import com.selrobex.tx.api.logging.TxLog;
import com.google.common.collect.ImmutableClassToInstanceMap;
import com.google.common.collect.ImmutableMap;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

/**
 * <p>A general class which holds various data about a connection.  This is provided to the connection when it is
 * being opened.</p>
 */
public final class ConnectionContext {

	/**
	 * Filled by put(Class, value) and the class-keyed appends.
	 */
	private final ImmutableClassToInstanceMap<Object> mClassToInstanceMap;

	private final ImmutableMap<String, Object> mMap;

	private ConnectionContext(final ImmutableClassToInstanceMap<Object> theClassToInstanceMap, final ImmutableMap<String, Object> theKeyedMap) {
		mClassToInstanceMap = theClassToInstanceMap;
		mMap = theKeyedMap;
	}

	/**
	 * Keys by the value's runtime class, so a lookup by an interface or supertype will not find
	 * it; a null value fails on getClass.
	 */
	public <T> ConnectionContext append(final T theValue) {
		return append((Class<T>) theValue.getClass(), theValue);
	}

	/**
	 * Guava's immutable map builders reject duplicate keys at build time, so appending a key that
	 * is already present throws rather than replacing the old value.
	 */
	public <T> ConnectionContext append(final Class<T> theKey, final T theValue) {
		ConnectableContextBuilder aBuilder = builder();
		aBuilder.mBuilder.putAll(mClassToInstanceMap);
		aBuilder.mKeyBuilder.putAll(mMap);
		aBuilder.mBuilder.put(theKey, theValue);
		return aBuilder.build();
	}

	public <T> ConnectionContext append(final String theKey, final T theValue) {
		ConnectableContextBuilder aBuilder = builder();
		aBuilder.mBuilder.putAll(mClassToInstanceMap);
		aBuilder.mKeyBuilder.putAll(mMap);
		aBuilder.mKeyBuilder.put(theKey, theValue);
		return aBuilder.build();
	}


	/**
	 * Stored under the option's toString, which is where get(Option) looks.
	 */
	public <T> ConnectionContext append(final Option<T> theKey, final T theValue) {
		return append(theKey.toString(), theValue);
	}

	public boolean has(final String theKey) {
		return mMap.containsKey(theKey);
	}

	public <T> boolean has(final Class<T> theClass) {
		return mClassToInstanceMap.containsKey(theClass);
	}

	@SuppressWarnings("unchecked")
	public <T> Optional<T> get(final String theKey) {
		return Optional.ofNullable((T)mMap.get(theKey));
	}

	@SuppressWarnings("unchecked")
	public <T> T get(final Option<T> theKey) {
		// A missing key falls back to the option's default; for example, without an entry
		// EXTENDED_COMPARISON reads as true.
		return (T)mMap.getOrDefault(theKey.toString(), theKey.getDefaultValue());
	}

	/**
	 * Both a missing key and a value of the wrong type throw IllegalArgumentException;
	 * isAssignableFrom lets subclass values through.
	 */
	public <T> T require(final String theKey, final Class<T> theType) {
		Object aValue = mMap.get(theKey);
		if (aValue == null) {
			throw new IllegalArgumentException("Unknown key value provided: " + theKey);
		}
		else if (!theType.isAssignableFrom(aValue.getClass())) {
			throw new IllegalArgumentException("Key exists, but is not of the required type");
		}
		return theType.cast(aValue);
	}

	public <T> Optional<T> get(final Class<T> theType) {
		return Optional.ofNullable(mClassToInstanceMap.getInstance(theType));
	}

	public <T> T require(final Class<T> theType) {
		// Throws an IllegalArgumentException with no message when the class is absent.
		return get(theType).orElseThrow(IllegalArgumentException::new);
	}

	public static ConnectableContextBuilder builder() {
		return new ConnectableContextBuilder();
	}

	public static ConnectionContext empty() {
		return builder().build();
	}
	
	/**
	 * Like the one-argument append, keys by the value's runtime class.
	 */
	public static <T> ConnectionContext of(final T theValue) {
		return of((Class<T>) theValue.getClass(), theValue);
	}
	
	public static <T> ConnectionContext of(final Class<T> theKey, final T theValue) {
		return builder().put(theKey, theValue).build();
	}

	/**
	 * Key of the name
	 */
	public static final String NAME = "name";

	/**
	 * A value which indicates whether or not reasoning should be enabled.
	 */
	public static final String REASONING_ENABLED = "reasoning";

	/**
	 * Key of the memory context
	 */
	public static final String MEMORY_CONTEXT = "memory.cxt";

	/**
	 * Whether the connection should be looking for extended comparisons
	 */
	public static final Option<Boolean> EXTENDED_COMPARISON = Option.create("extendedComparison", true);
	public static final Option<Boolean> REQUIRES_CLEARED_DATA = Option.create("requiresClearedData", false);
	/**
	 * The transaction log
	 */
	public static final Option<TxLog> TX_LOG = Option.create("txLog", null);

	/**
	 * The commit result
	 */
	public static final Option<AtomicReference<CommitResult>> COMMIT_RESULT = Option.create("commitResult", new AtomicReference<>());

	/**
	 * Defaults to null, so get with this option returns null when unset.
	 */
	public static final Option<String> DATABASE_NAME = Option.create("databaseName", null);

	/**
	 * The name of the reasoning schema
	 */
	public static final Option<String> REASONING_SCHEMA = Option.create("reasoning.schema", com.selrobex.drasator.Schemas.NULL);

	/**
	 * The transaction id in a database connection.
	 */
	public static final Option<java.util.UUID> TX = Option.create("tx", null);

	/**
	 * Whether the database principal must have read access (not just read or write access). Enabled by default.
	 */
	public static final Option<Boolean> MUST_HAVE_READ_PERMISSION = Option.create("mustHaveReadPermission", true);

	/**
	 * Fills both maps before build; each key can be put only once, and Guava's builders also
	 * reject null values.
	 */
	public static class ConnectableContextBuilder {

		private final ImmutableClassToInstanceMap.Builder<Object> mBuilder = ImmutableClassToInstanceMap.builder();

		private final ImmutableMap.Builder<String, Object> mKeyBuilder = ImmutableMap.builder();

		public <T> ConnectableContextBuilder put(final Class<T> theType, final T theValue) {
			mBuilder.put(theType, theValue);
			return this;
		}

		public <T> ConnectableContextBuilder put(final String theKey, final T theValue) {
			mKeyBuilder.put(theKey, theValue);
			return this;
		}


		public ConnectionContext build() {
			return new ConnectionContext(mBuilder.build(), mKeyBuilder.build());
		}

	}
}
