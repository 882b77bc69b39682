package com.selrobex.drasator;

import com.selrobex.common.base.Copyable;
import com.selrobex.common.base.Copyables;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.EnumSet;

/**
 * <p>An event that occurred in Drasator that may be relevant to end-users. When a {@link #getFlags() flag} is used to indicate success/failure the specific type of the failure is not included. For
 * that there is supposed to be an Exception named by {@link KernelEventType#name()}.</p>
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class KernelEvent<T> implements Serializable, Copyable<KernelEvent<T>> {

    // Changing the serialized fields without updating this breaks reading events serialized
    // earlier.
    private static final long serialVersionUID = -393305977833382281L;

  private final KernelEventType mType;

  private final String mDb;

  private final T mValue;

  private final String mUser;

  private final String mIP;

  private final long mTimestamp;

    // Outcome markers. An event with no flags reports no failure, timeout or kill.
    public static enum Flags {
        Failure,
        Timeout,
        Killed;
    }

    // Taken at construction, so a copy or a rebuilt event gets its own value rather than the
    // original's.
    private final long mNanoTime = System.nanoTime();

  private final EnumSet<Flags> mFlags;

  // The flag set is kept as given, not copied.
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
        // The value goes through Copyables and the flag set is copied, so the copy never shares
        // its flag set with the original.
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

    /**
     * @return a copy of the flags
     */
    public EnumSet<Flags> getFlags() {
        // Callers get a fresh set, so changing it does not alter the event.
        return EnumSet.copyOf(mFlags);
    }

    public boolean is(Flags theFlag) {
        return mFlags.contains(theFlag);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals; the timestamp and nano time are left out of both.
        return Objects.hashCode(mType, mUser, mIP, mFlags, mDb, mValue);
    }

    @Override
    public String toString() {
        return String.format("KernelEvent[type=%s, user=%s, db=%s, value=%s]", getType(), getUser(), getDB(), getValue());
    }

    @Override
    public KernelEvent<T> copy() {
        return new KernelEvent<T>(this);
    }

    @Override
    public boolean equals(Object theObject) {
        if (theObject == this) {
            return true;
        }

        if (theObject == null) {
            return false;
        }

        // Requires an exact class match. Because the class is final, this acts like an instanceof
        // test for non-null objects.
        if (theObject.getClass().equals(this.getClass())) {
            KernelEvent<?> aEvent = (KernelEvent<?>) theObject;
            // Two events of one type, user, address, database, flags and value compare equal even
            // when created at different times.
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
     * Create a builder for a copy of this event.  The type and value of the event are preserved.
     *
     * @return a new builder with the same values as this event
     */
    public KernelEventBuilder<T> toBuilder() {
        // The nano time is not carried over; the rebuilt event takes its own at creation.
        return builder(mType, Copyables.copy(mValue))
                .user(mUser)
                .ip(mIP)
                .flags(EnumSet.copyOf(mFlags))
                .db(mDb)
                .timestamp(mTimestamp);
    }

    /**
     * Create a new builder for a {@link KernelEvent} of the given type and value.  Note: the value is not
     * required to be immutable but best practice is to only provide immutable objects to the builder.
     *
     * @param theType the type of the event
     * @param theValue the value of the event
     * @return a new event builder
     */
    public static <T> KernelEventBuilder<T> builder(KernelEventType theType, T theValue) {
        // The value may be null.
        return new KernelEventBuilder<T>(theType)
                .value(theValue);
    }

    /**
     * Create a new builder for a {@link KernelEvent} of the given type.  The value of this event is {@code null}.
     *
     * @param theType the type of the event
     * @return a new event builder
     */
    public static <T> KernelEventBuilder<T> builder(KernelEventType theType) {
        return new KernelEventBuilder<T>(theType);
    }

    public static class KernelEventBuilder<T> {
        private         String                  mUser = null;
        private         String                  mIP   = null;
        private         KernelEventType         mType;
        private         T                       mValue;
        private         String                  mDb   = null;
        /**
         * Defaults to when the builder was made, not when create is called.
         */
        private         long                    mTimestamp = System.currentTimeMillis();
        /**
         * Starts empty, so an event built without flag calls reports no failure, timeout or kill.
         */
        private         EnumSet<Flags>          mFlags = EnumSet.noneOf(Flags.class);

        /**
         * Package-private; callers obtain builders through KernelEvent.builder.
         */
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
            // Replaces the current set, dropping flags added before. Later flag calls add to the
            // set passed here.
            mFlags = theFlags;
            return this;
        }

        public KernelEvent<T> create() {
            // The type is the only required field; user, IP, database and value may stay null.
            Preconditions.checkState(mType != null, "Must specify a type for the kernel event");
            return new KernelEvent<T>(mType, mFlags, mDb, mValue, mUser, mIP, mTimestamp);
        }

    }
}
