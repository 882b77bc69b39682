package com.selrobex.drasator;

/**
 * <p>A data transfer class that holds the details of a running {@link DrasatorKernel} query.  Instances of this class cannot be directly instantiated.</p>
 */
public interface QueryInfo {

    /**
     * Value used in the getters to signal some specific time was not available.
     */
    long NO_TIME = -1;

    /**
     * The status of a query {@link QueryInfo}
     */
    enum Status {
        /**
         * toString gives display text, so parse statuses by constant name rather than by what
         * toString prints.
         */
        NOT_STARTED {
            @Override
            public String toString() {
                return "Not started";
            }
        },
        RUNNING {
            @Override
            public String toString() {
                return "Running";
            }
        },
        FINISHING {
            @Override
            public String toString() {
                return "Terminating";
            }
        },
        FINISHED {
            @Override
            public String toString() {
                return "Done";
            }
        };
    }

    /**
     * <p>Returns the ID of the Drasator kernel that started this query</p>
     * @return the ID
     */
    String getKernelID();

    /**
     * <p>Returns the ID of this query, which is the ID provided in the {@link DrasatorKernel#query(String, String, String, java.net.InetAddress, com.selrobex.drasator.kernel.DrasatorQueryOptions, IRIResolver) query}</p>.
     *
     * @return the ID
     */
    String getID();

    /**
     * <p>Returns the query string for this query</p>.
     *
     * @return the query string
     */
    String getQuery();

    /**
     * <p>Returns the database on which this query is running.</p>
     *
     * @return the database for this query
     */
    String getDB();

    /**
     * <p>The user who started this query.</p>
     *
     * @return the user who started the query
     */
    String getUser();

    /**
     * <p>Whether this query is running with any reasoning enabled (if any value of the database's reasoning setting is on).</p>
     *
     * @return whether this query is running with reasoning
     */
    boolean isReasoningEnabled();

    /**
     * <p>The time this query started, per {@link System#currentTimeMillis()}.  If the query has not yet started, this value will be -1.</p>
     *
     * @return the time the query started
     */
    long getStartTime();

    /**
     * <p>The time this query ended, per {@link System#currentTimeMillis()}.  If the query has not yet finished, this value will be -1.</p>
     *
     * @return the time the query finished
     */
    long getEndTime();

    /**
     * <p>The number of milliseconds since this query started.  If the query has not started, this returns -1.</p>
     *
     * @return the elapsed time of the query, in ms.
     */
    long getExecutionTime();

    /**
     * <p>The timeout on the query, in milliseconds.  If there is no timeout, this returns 0.</p>
     *
     * @return the query timeout, in ms
     */
    long getTimeout();

    /**
     * <p>Returns whether this query has started.</p>
     *
     * @return whether this query has started
     */
    default boolean isStarted() {
        // A null status falls back to comparing the start time with the NO_TIME sentinel.
        Status aStatus = getStatus();

        return aStatus == null
             ? getStartTime() != NO_TIME
             : aStatus != Status.NOT_STARTED;
    }

    /**
     * <p>Returns true if this query has already finished, false otherwise.</p>
     *
     * @return <code>true</code> if the query has finished
     */
    default boolean isEnded() {
        Status aStatus = getStatus();

        // Only FINISHED counts as ended. FINISHING is started but not ended, so isRunning is true
        // for it.
        return aStatus == null
             ? getEndTime() != NO_TIME
             : aStatus == Status.FINISHED;
    }

    /**
     * <p>Returns whether the query has been started but not yet finished.</p>
     *
     * @return true if the query has started but not finished.
     */
    default boolean isRunning() {
        // With a null status, this holds when the start time is set and the end time is NO_TIME.
        return isStarted() && !isEnded();
    }

    /**
     * Returns the current status of the query
     *
     * @return the status
     */
    Status getStatus();
}
