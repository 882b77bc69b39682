/*
 * Holds one kernel action as final fields: its type, optional flags, database, payload value,
 * user, client IP and timestamp. Events are made through KernelEventBuilder, whose create() fills
 * a missing user or IP from the current security context. They can also be made by copy() or
 * toBuilder(), both of which duplicate the flag set and pass the value through Copyables.copy.
 * Equality and hashing cover type, user, IP, flags, database and value but leave out the
 * timestamp. Two events that differ only in when they were built therefore compare equal.
 */
package com.selrobex.drasator;

import com.selrobex.common.base.Copyable;
import com.selrobex.common.base.Copyables;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.selrobex.drasator.security.DrasatorSecurityUtils;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.EnumSet;

public final class KernelEvent<T> implements Serializable, Copyable<KernelEvent> {

    /**
     * Qualifiers on an event; the query manager attaches Timeout or Killed to a QueryEnd event.
     */
    public enum Flags {
        Failure,
        Timeout,
        Killed
    }

    private final KernelEventType mType;

    private final String mDb;

    private final T mValue;

    private final String mUser;

    private final String mIP;

    private final long mTimestamp;

    /**
     * Held privately; getFlags() hands out a copy, so callers cannot change an event's flags
     * through it.
     */
    private final EnumSet<Flags> mFlags;

    /**
     * Stores theFlags as given, without copying; the builder's create() passes in a fresh copy so
     * each event owns its set.
     */
    protected KernelEvent(KernelEventType theType, EnumSet<Flags> theFlags, String theDb, T theValue, String theUser, String theIP, long theTimestamp) {
        mDb = theDb;
        mType = theType;
        mValue = theValue;
        mIP = theIP;
        mUser = theUser;
        mTimestamp = theTimestamp;
        mFlags = theFlags;
    }

    protected KernelEvent(KernelEvent<T> theEvent) {
        mDb = theEvent.mDb;
        mType = theEvent.mType;
        mTimestamp = theEvent.mTimestamp;
        mUser = theEvent.mUser;
        mIP = theEvent.mIP;

        // Only the value goes through Copyables.copy; the strings, the enum type and the long
        // timestamp are immutable and are shared as they are.
        mValue = Copyables.copy(theEvent.getValue());

        // EnumSet.copyOf on an EnumSet also accepts an empty set, and the separate set keeps the
        // copy's flags independent of this event.
        mFlags = EnumSet.copyOf(theEvent.mFlags);
    }

    public String getUser() {
        return mUser;
    }

    public String getDB() {
        return mDb;
    }

    public String getIP() {
        return mIP;
    }

    public KernelEventType getType() {
        return mType;
    }

    public T getValue() {
        return mValue;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public EnumSet<Flags> getFlags() {
        return EnumSet.copyOf(mFlags);
    }

    public boolean is(Flags theFlag) {
        return mFlags.contains(theFlag);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals(), with the timestamp excluded, so events that are equal
        // also hash alike.
        return Objects.hashCode(mType, mUser, mIP, mFlags, mDb, mValue);
    }

    @Override
    public String toString() {
        return String.format("KernelEvent[type=%s, user=%s, db=%s, value=%s]",
                             getType(),
                             getUser(),
                             getDB(),
                             getValue());
    }

    @Override
    public KernelEvent copy() {
        // Goes through the copy constructor, so the flag set is duplicated and the value passes
        // through Copyables.copy.
        return new KernelEvent<>(this);
    }

    @Override
    public boolean equals(Object theObject) {
        if (theObject == this) {
            return true;
        }
        else if (theObject == null) {
            return false;
        }
        else if (theObject.getClass().equals(getClass())) {
            KernelEvent<?> aEvent = (KernelEvent<?>) theObject;

            // mTimestamp is not compared, in line with hashCode(), so events with the same content
            // built at different times are equal.
            return mType == aEvent.getType()
                && Objects.equal(mUser, aEvent.mUser)
                && Objects.equal(mIP, aEvent.mIP)
                && Objects.equal(mFlags, aEvent.mFlags)
                && Objects.equal(mDb, aEvent.mDb)
                && Objects.equal(mValue, aEvent.getValue());
        }

        return false;
    }

    /**
     * The value and this event's flag set are copied before they are passed to the builder.
     */
    public KernelEventBuilder toBuilder() {
        // Carries the timestamp over, so the rebuilt event keeps its original time unless
        // timestamp() is called again. A null user or IP is looked up from the security context
        // again in create().
        return builder(mType)
            .user(mUser)
            .ip(mIP)
            .flags(EnumSet.copyOf(mFlags))
            .db(mDb)
            .timestamp(mTimestamp)
            .value(Copyables.copy(mValue));
    }

    public static KernelEventBuilder builder(KernelEventType theType) {
        return new KernelEventBuilder(theType);
    }

    /**
     * Mutable builder; create() writes a looked-up IP and user back into mIP and mUser, so a
     * reused builder keeps those values for later events.
     */
    public static class KernelEventBuilder {

        private String mUser = null;

        private String mIP = null;

        private KernelEventType mType;

        private Object mValue;

        private String mDb = null;

        /**
         * Read once when the builder is made, not when create() runs.
         */
        private long mTimestamp = System.nanoTime();

        private EnumSet<Flags> mFlags = EnumSet.noneOf(Flags.class);

        KernelEventBuilder(KernelEventType theType) {
            mType = theType;
        }

        public KernelEventBuilder db(String theDb) {
            mDb = theDb;

            return this;
        }

        public KernelEventBuilder user(String theUser) {
            mUser = theUser;

            return this;
        }

        public KernelEventBuilder timestamp(long theDate) {
            mTimestamp = theDate;

            return this;
        }

        public KernelEventBuilder ip(String theIP) {
            mIP = theIP;

            return this;
        }

        public KernelEventBuilder type(KernelEventType theType) {
            mType = theType;

            return this;
        }

        public KernelEventBuilder value(Object theValue) {
            mValue = theValue;

            return this;
        }

        /**
         * Adds to the set the builder currently holds, which starts as the empty set made at
         * construction.
         */
        public KernelEventBuilder flag(Flags theFlag) {
            mFlags.add(theFlag);

            return this;
        }

        /**
         * Keeps the caller's set by reference; create() copies it, but any flag() call made before
         * then adds to the caller's set.
         */
        public KernelEventBuilder flags(EnumSet<Flags> theFlags) {
            mFlags = theFlags;

            return this;
        }

        public KernelEvent create() {
            // A null type, from builder(null) or type(null), fails here with
            // IllegalStateException.
            Preconditions.checkState(mType != null, "Must specify a type for the kernel event");

            if (mIP == null) {
                mIP = DrasatorSecurityUtils.getAuthenticatedUserIP();
            }

            // Looks up the authenticated user only when none was set. If that lookup throws
            // DrasatorAuthorizationException, the user stays null instead of the event failing.
            if (mUser == null) {
                try {
                    mUser = DrasatorSecurityUtils.getAuthenticatedUsername();
                }
                catch (DrasatorAuthorizationException e) {
                    mUser = null;
                }
            }

            // Copies the flag set so that later flag() or flags() calls on this builder do not
            // change the returned event.
            return new KernelEvent<Object>(mType, EnumSet.copyOf(mFlags), mDb, mValue, mUser, mIP, mTimestamp);
        }
    }
}
