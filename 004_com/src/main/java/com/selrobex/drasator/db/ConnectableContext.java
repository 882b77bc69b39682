package com.selrobex.drasator.db;

import com.selrobex.common.base.Optionals;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableClassToInstanceMap;
import com.google.common.collect.ImmutableMap;

/**
 * A utility class that maintains access to configured objects. It works as an immutable map, where values can be
 * obtained based on classes, or string keys.
 */
public final class ConnectableContext {

    /**
     * Values are looked up by exact Class key. An instance put under an interface is not found
     * under its implementing class, and the reverse also holds.
     */
    private final ImmutableClassToInstanceMap<Object> mClassToInstanceMap;
    private final ImmutableMap<String, Object> mMap;

    public ConnectableContext(ImmutableClassToInstanceMap<Object> theClassToInstanceMap, ImmutableMap<String, Object> theKeyedMap) {
        mClassToInstanceMap = theClassToInstanceMap;
        mMap = theKeyedMap;
    }

    /**
     * Append a new key-value mapping. This is an O(N) operation.
     *
     * @param theType the type
     * @param theValue the value
     *
     * @param <T> the type arg
     *
     * @return a new connectable context
     */
    public <T> ConnectableContext append(Class<T> theType, T theValue) {
        // Every existing entry is copied into a fresh builder, so each append costs O(N) and
        // leaves this instance unchanged. If theType is already present, build() throws
        // IllegalArgumentException instead of replacing the value, because Guava immutable
        // builders reject duplicate keys.
        ConnectableContextBuilder aBuilder = builder();
        aBuilder.mBuilder.putAll(mClassToInstanceMap);
        aBuilder.mKeyBuilder.putAll(mMap);
        aBuilder.mBuilder.put(theType, theValue);

        return aBuilder.build();
    }

    /**
     * Append a new key-value mapping. Note that this has no relation to any mapping using {@link Class#getName()} as
     * the key. This is an O(N) operation.
     *
     * @param theName the name
     * @param theValue the value
     *
     * @param <T> the type arg
     *
     * @return a new connectable context
     */
    public <T> ConnectableContext append(String theName, T theValue) {
        // The same copy-then-build rule applies here. A repeated name makes build() throw rather
        // than overwrite, and a null value is rejected.
        ConnectableContextBuilder aBuilder = builder();
        aBuilder.mBuilder.putAll(mClassToInstanceMap);
        aBuilder.mKeyBuilder.putAll(mMap);
        aBuilder.mKeyBuilder.put(theName, theValue);

        return aBuilder.build();
    }

    /**
     * Returns {@code true} if there is a mapping exists for key {@code theKey}.
     *
     * @param theKey the key
     *
     * @return true if exists
     */
    public boolean has(String theKey) {
        return mMap.containsKey(theKey);
    }

    /**
     * Returns {@code true} if there is a mapping exists for class {@code theClass}.
     *
     * @param theClass the class
     *
     * @param <T>
     *
     * @return true if exists
     */
    public <T> boolean has(Class<T> theClass) {
        return mClassToInstanceMap.containsKey(theClass);
    }

    /**
     * Retrieve the real value, if it exists, from the mapping configured with the key {@code theName}.
     *
     * @param theName the key
     * @param <T>
     *
     * @return an optional value, if present
     */
    public <T> Optional<T> get(String theName) {
        // The cast is unchecked, so a value of another type is not caught here. The
        // ClassCastException appears where the caller uses the result; require(String, Class)
        // gives a checked lookup.
        return Optional.fromNullable((T) mMap.get(theName));
    }

    /**
     * Retrieve the real value, if it exists, from the mapping configured with the key {@code theKey}. If it does not exist,
     * or is not of the required type, throws an {@link IllegalArgumentException}.
     *
     * @param theKey the key
     *
     * @param theType the type to cast to
     *
     * @param <T>
     *
     * @return the value
     */
    public <T> T require(String theKey, Class<T> theType) {
        // Guava immutable maps never hold nulls, so null here only means the key is absent.
        // isAssignableFrom also accepts subclasses, so an Integer value passes for Number.class.
        Object aValue = mMap.get(theKey);

        if (aValue == null) {
            throw new IllegalArgumentException("Unknown key value provided: " + theKey);
        }
        else if (!theType.isAssignableFrom(aValue.getClass())) {
            throw new IllegalArgumentException("Key exists, but is not of the required type");
        }

        return theType.cast(aValue);
    }

    /**
     * Retrieve the object associated with {@code theClass}.
     *
     * @param theClass the class
     * @param <T>
     *
     * @return an optional value, if present
     */
    public <T> Optional<T> get(Class<T> theClass) {
        return Optional.fromNullable(mClassToInstanceMap.getInstance(theClass));
    }

    /**
     * Retrieve the object associated with {@code theClass}. If it doesn't exist, this will throw an
     * exception.
     *
     * @param theClass the class
     * @param <T>
     *
     * @return the value
     */
    public <T> T require(Class<T> theClass) {
        // This delegates to the Optional lookup, so the same exact-class matching applies.
        return Optionals.require(get(theClass));
    }

    /**
     * Return a new initialized builder
     *
     * @return a new connectable context builder
     */
    public static ConnectableContextBuilder builder() {
        return new ConnectableContextBuilder();
    }

    /**
     * Return an empty context instance, of course without any data.
     *
     * @return The empty context
     */
    public static ConnectableContext empty() {
        return builder().build();
    }

    /**
     * This builds a context holding one class-keyed value and no string keys.
     */
    public static <T> ConnectableContext of(Class<T> theType, T theValue) {
        return builder().put(theType, theValue).build();
    }

    /**
     * Entries accumulate until build(). Duplicate keys are only detected when build() is called.
     */
    public static class ConnectableContextBuilder {
        private final ImmutableClassToInstanceMap.Builder<Object> mBuilder;
        private final ImmutableMap.Builder<String, Object> mKeyBuilder;

        public ConnectableContextBuilder() {
            mBuilder = ImmutableClassToInstanceMap.builder();
            mKeyBuilder = ImmutableMap.builder();
        }

        public <T> ConnectableContextBuilder put(Class<T> theClass, T theInstance) {
            mBuilder.put(theClass, theInstance);

            return this;
        }

        public <T> ConnectableContextBuilder put(String theName, T theInstance) {
            mKeyBuilder.put(theName, theInstance);

            return this;
        }

        public ConnectableContext build() {
            return new ConnectableContext(mBuilder.build(), mKeyBuilder.build());
        }
    }

    public static final String NAME = "name";
}
