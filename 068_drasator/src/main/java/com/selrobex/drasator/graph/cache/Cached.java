package com.selrobex.drasator.graph.cache;

import com.google.common.base.Predicate;

/**
 *
 * An element of this type may occur in a cache, and it will return
 * an appropriate value for the getState() method at all times.
 */
public interface Cached {

    /**
     * The state of a cached object
     */
    public enum State
    {
        /**
         * NEW, UNMODIFIED, MODIFIED and REMOVED decide the cached collection bucket. Collections
         * ignore CLOSED and reject DETACHED.
         */
        NEW, UNMODIFIED, MODIFIED, REMOVED, CLOSED, DETACHED
    }

	/**
	 * @return the current state of the element
	 */
	State getState();

	/**
	 * Mark the object as being in the removed state
	 */
	void setRemoved();

	/**
	 * Mark the object as being in the unmodified state
	 */
	void setUnmodified();

    /**
     * Mark the object as being in the modified state
     */
    void setModified();


    void flushed();

    /**
     * Passes if the current state equals any given value. Called with no arguments, it always
     * throws.
     */
    public default void assertState(State... theExpected) {
        for ( State aExpected : theExpected) {
            if (getState() == aExpected) {
                return;
            }
        }

        throw new AssertionError( String.format("Assertion for element type failed %s", getState()));
    }

    /**
     * Called with no arguments, it never throws.
     */
    public default void assertNotInState(State... theUnexpected) {
        for ( State aUnexpected : theUnexpected) {
            if (getState() == aUnexpected) {
                throw new AssertionError( String.format("Assertion for element type failed %s", getState()));
            }
        }
    }

    default void assertModifiable() {
        // Can be modified unless detached, removed or closed.
        assertNotInState(State.DETACHED, State.REMOVED, State.CLOSED);
    }

    public default boolean isDetached() {
        return getState() == State.DETACHED;
    }

    public default boolean isRemoved() {
        return getState() == State.REMOVED;
    }

    public default boolean isNew() {
        return getState() == State.NEW;
    }

    public default boolean isUnmodified() {
        return getState() == State.UNMODIFIED;
    }

    /**
     * Guava predicate used by CachedCollection.notRemoved(). It drops only REMOVED elements.
     */
    static Predicate<Cached> NOT_REMOVED = new Predicate<Cached>() {
        @Override
        public boolean apply(Cached theCachedElement) {
            return !theCachedElement.isRemoved();
        }
    };

}
