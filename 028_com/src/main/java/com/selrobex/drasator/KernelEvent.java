package com.selrobex.drasator;

import com.selrobex.common.base.Copyable;
import com.selrobex.common.base.Copyables;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.EnumSet;

/**
 * Builder-style event class passed to a {@link com.selrobex.drasator.KernelEventListener}.
 * This class also implements {@link java.io.Serializable} and
 * {@link com.selrobex.common.base.Copyable} to allow copying, and both operations will preserve
 * the value of the event object.
 *
 * Create new KernelEvent instances by using
 * {@link com.selrobex.drasator.KernelEvent#builder(com.selrobex.drasator.KernelEventType, Object)}
 * builder methods, or when no specific value is assigned to the event, by using the
 * {@link com.selrobex.drasator.KernelEvent#of(com.selrobex.drasator.KernelEventType)} or
 * {@link com.selrobex.drasator.KernelEvent#builder(com.selrobex.drasator.KernelEventType)}
 * methods.
 *
 */
public final class KernelEvent<T> implements Serializable, Copyable<KernelEvent<T>> {

    private static final long serialVersionUID = -393305977833382281L;

    private final KernelEventType mType;

    private final String mDb;

    private final T mValue;

    private final String mUser;

    private final String mIP;

    /**
     * The System time this event was emitted.
     */
    private final long mTimestamp;

    /**
     * The nano-time this event was emitted. Mainly used for testing
     */
    private final long mNanoTime = System.nanoTime();

    private final EnumSet<Flags> mFlags;

    /**
     * Create a new {@link KernelEvent}
     *
     * @param theType      the event type
     * @param theFlags     any flags on the event that we may need to know
     * @param theDb        the database on which this event occurred
     * @param theValue     the value associated with this event {@link KernelEventType}
     * @param theUser      the user which triggered the event
     * @param theIP        the IP of the client which triggered the event
     * @param theTimestamp the approximate date the event was triggered
     */
    protected KernelEvent(final KernelEventType theType, final EnumSet<Flags> theFlags, final String theDb, final T theValue, final String theUser, final String theIP, final long theTimestamp) {
        // The flag set is kept as passed, not copied.
        mDb = theDb;
        mType = theType;
        mValue = theValue;
        mIP = theIP;
        mUser = theUser;
        mTimestamp = theTimestamp;
        mFlags = theFlags;
    }

    /**
     * Makes a deep copy. The value goes through Copyables.copy and the flags get a new EnumSet,
     * while the timestamp is carried over unchanged.
     */
    protected KernelEvent(KernelEvent<T> theEvent) {
        mDb = theEvent.mDb;
        mType = theEvent.mType;
        mTimestamp = theEvent.mTimestamp;
        mUser = theEvent.mUser;
        mIP = theEvent.mIP;
        mValue = Copyables.copy(theEvent.getValue());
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

    /**
     * raw value associated with the event. The return value will depend on the specific type of the event.
     *
     * @return an untyped value associated with the event
     */
    public T getValue() {
        return mValue;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    @VisibleForTesting
    public long getNanoTime() {
        return mNanoTime;
    }

    public EnumSet<Flags> getFlags() {
        // Returns a copy, so callers cannot change this event's flags.
        return EnumSet.copyOf(mFlags);
    }

    public boolean is(Flags theFlag) {
        return mFlags.contains(theFlag);
    }

    @Override
    public int hashCode() {
        // Neither timestamp is hashed, matching equals.
        return Objects.hashCode(mType, mUser, mIP, mFlags, mDb, mValue);
    }

    @Override
    public String toString() {
        return String.format("KernelEvent[type=%s, user=%s, db=%s, value=%s]", getType(), getUser(), getDB(), getValue());
    }

    @Override
    public KernelEvent<T> copy() {
        return new KernelEvent<>(this);
    }

    @Override
    public boolean equals(final Object theObject) {
        if (theObject == this) {
            return true;
        }
        else if (theObject == null) {
            return false;
        }
        else if (!theObject.getClass().equals(getClass())) {
            return false;
        }

        KernelEvent<?> aEvent = (KernelEvent<?>) theObject;

        // Events that differ only in their timestamps are equal.
        return mType == aEvent.getType()
               && Objects.equal(mUser, aEvent.mUser)
               && Objects.equal(mIP, aEvent.mIP)
               && Objects.equal(mFlags, aEvent.mFlags)
               && Objects.equal(mDb, aEvent.mDb)
               && Objects.equal(mValue, aEvent.mValue);
    }

    // Creators

    public KernelEventBuilder<T> toBuilder() {
        // The value is copied and the original timestamp is kept, so the rebuilt event keeps its
        // emission time.
        return builder(mType, Copyables.copy(mValue))
                .user(mUser)
                .ip(mIP)
                .flags(mFlags)
                .db(mDb)
                .timestamp(mTimestamp);
    }

    /**
     * The created event has a null value and no flags.
     */
    public static KernelEvent<?> of(KernelEventType theType) {
        return KernelEvent.builder(theType)
                          .create();
    }

    public static <T> KernelEventBuilder<T> builder(KernelEventType theType, T theValue) {
        return new KernelEventBuilder<T>(theType).value(theValue);
    }

    public static <T> KernelEventBuilder<T> builder(final KernelEventType theType) {
        return new KernelEventBuilder<>(theType);
    }

    public static class KernelEventBuilder<T> {

        private String mUser = null;
        private String mIP = null;
        private KernelEventType mType;
        private T mValue;
        private String mDb = null;
        /**
         * Defaults to the time the builder was made, not the time create() is called.
         */
        private long mTimestamp = System.currentTimeMillis();
        private EnumSet<Flags> mFlags = EnumSet.noneOf(Flags.class);

        KernelEventBuilder(KernelEventType theType) {
            mType = theType;
        }

        public KernelEventBuilder<T> db(String theDb) {
            mDb = theDb;
            return this;
        }

        public KernelEventBuilder<T> user(String theUser) {
            mUser = theUser;
            return this;
        }

        public KernelEventBuilder<T> timestamp(long theDate) {
            mTimestamp = theDate;
            return this;
        }

        public KernelEventBuilder<T> ip(String theIP) {
            mIP = theIP;
            return this;
        }

        public KernelEventBuilder<T> type(KernelEventType theType) {
            mType = theType;
            return this;
        }

        public KernelEventBuilder<T> value(T theValue) {
            mValue = theValue;
            return this;
        }

        public KernelEventBuilder<T> flag(Flags theFlag) {
            mFlags.add(theFlag);
            return this;
        }

        public KernelEventBuilder<T> flags(EnumSet<Flags> theFlags) {
            // Replaces every flag added so far. The set is copied, so later flag() calls leave
            // theFlags as it is.
            mFlags = EnumSet.copyOf(theFlags);
            return this;
        }

        public KernelEventBuilder<T> failure() {
            // Drops any flags set earlier and leaves only Failure, so call flag() after failure(),
            // not before.
            return flags(EnumSet.of(Flags.Failure));
        }

        public KernelEvent<T> create() {
            // Only the type is required. The user, IP, database and value may all be null.
            Preconditions.checkState(mType != null, "Must specify a type for the kernel event");
            return new KernelEvent<T>(mType, EnumSet.copyOf(mFlags), mDb, mValue, mUser, mIP, mTimestamp);
        }
    }

    public enum Flags {
        Failure,
        Timeout,
        Killed
    }
}
