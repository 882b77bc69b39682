package com.selrobex.drasator.db;

import com.selrobex.common.base.Optionals;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableClassToInstanceMap;
import com.google.common.collect.ImmutableMap;

/**
 * An immutable collection of objects keyed either by their class or by a name,
 * used as the context of a database connection.
 */
public final class ConnectionContext {

	/**
	 * The key of the Map used to store the conceptual name of the object
	 */
	public static final String NAME = "name";

	/**
	 * Entries keyed by class and entries keyed by name live in separate maps, so has(String) and
	 * get(String) never see a value added by class, and the reverse.
	 */
	private final ImmutableClassToInstanceMap<Object> mClassToInstanceMap;
	private final ImmutableMap<String, Object> mMap;

	private ConnectionContext(final ImmutableClassToInstanceMap<Object> theClassToInstanceMap, final ImmutableMap<String, Object> theKeyedMap) {
		mClassToInstanceMap = theClassToInstanceMap;
		mMap = theKeyedMap;
	}

	/**
	 * Return a new ConnectionContext with an additional value keyed by its class.
	 * 
	 * @param theValue the value to add
	 * @return a new ConnectionContext
	 */
	@SuppressWarnings("unchecked")
	public <T> ConnectionContext append(final T theValue) {
		// The key is the runtime class, not the declared type T. A value added as an ArrayList is
		// not found by get(List.class). A null value fails here with NullPointerException.
		return append((Class<T>) theValue.getClass(), theValue);
	}
	
	/**
	 * Copies both maps into a fresh builder and leaves this context unchanged. Guava's builders
	 * reject null values, and build() throws IllegalArgumentException if the key is already
	 * present. Appending an existing key therefore fails instead of replacing the value.
	 */
	public <T> ConnectionContext append(final Class<T> theKey, final T theValue) {
		final ConnectableContextBuilder aCBuilder = ConnectionContext.builder();
		aCBuilder.mBuilder.putAll(mClassToInstanceMap);
		aCBuilder.mKeyBuilder.putAll(mMap);

		aCBuilder.mBuilder.put(theKey, theValue);

		return aCBuilder.build();
	}
	
	public <T> ConnectionContext append(final String theKey, final T theValue) {
		final ConnectableContextBuilder aCBuilder = ConnectionContext.builder();
		aCBuilder.mBuilder.putAll(mClassToInstanceMap);
		aCBuilder.mKeyBuilder.putAll(mMap);

		aCBuilder.mKeyBuilder.put(theKey, theValue);

		return aCBuilder.build();
	}
	
	public boolean has(final String theKey) {
		return mMap.containsKey(theKey);
	}
	
	public <T> boolean has(final Class<T> theClass) {
		return mClassToInstanceMap.containsKey(theClass);
	}

	/**
	 * Get the value stored under the given name
	 * 
	 * @return the optional value
	 */
	@SuppressWarnings("unchecked")
	public <T> Optional<T> get(final String theKey) {
		// The cast is unchecked. A wrong T only shows up as a ClassCastException where the caller
		// uses the result.
		return Optional.fromNullable((T) mMap.get(theKey));
	}

	/**
	 * Null values can never be stored, so a null lookup means the key is absent. Both an absent
	 * key and a value of the wrong type throw IllegalArgumentException. Subtypes of theType are
	 * accepted through isAssignableFrom.
	 */
	public <T> T require(final String theKey, Class<T> theType) {
		final Object aObject = mMap.get(theKey);
		if(aObject == null) {
			throw new IllegalArgumentException("Unknown key value provided: " + theKey);
		}
		else {
			if(!theType.isAssignableFrom(aObject.getClass())) {
				throw new IllegalArgumentException("Key exists, but is not of the required type");
			}
			else {
				return theType.cast(aObject);
			}
		}
	}

	public <T> Optional<T> get(final Class<T> theClass) {
		// The lookup uses the exact class key. A value stored under a subclass is not returned for
		// its supertype.
		return Optional.fromNullable(mClassToInstanceMap.getInstance(theClass));
	}

	public <T> T require(final Class<T> theType) {
		return Optionals.require(get(theType));
	}

	public static ConnectableContextBuilder builder() {
		return new ConnectableContextBuilder();
	}

	/**
	 * Return an empty context
	 * 
	 * @return the empty context
	 */
	public static ConnectionContext empty() {
		return ConnectionContext.builder().build();
	}

	/**
	 * Return a context with a single value keyed by its class
	 * 
	 * @param theValue the value to add
	 * @return a ConnectionContext with the single value added
	 */
	@SuppressWarnings("unchecked")
	public static <T> ConnectionContext of(final T theValue) {
		return of((Class<T>) theValue.getClass(), theValue);
	}
	
	public static <T> ConnectionContext of(final Class<T> theKey, final T theValue) {
		return ConnectionContext.builder().put(theKey, theValue).build();
	}

	/**
	 * Duplicate keys of either kind are only detected in build(), which throws
	 * IllegalArgumentException.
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
