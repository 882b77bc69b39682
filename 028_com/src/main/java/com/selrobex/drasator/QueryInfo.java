package com.selrobex.drasator;

import java.util.EnumSet;

/**
 * Provides information about a currently executing query.
 *
 */
public interface QueryInfo {

    String DEFAULT_QUERY_TYPE = "SPARQL";
    /**
     * Value returned by the time getters when there is no time, for example getEndTime before the
     * query ends.
     */
    long NO_TIME = -1;

    enum Status {
        NOT_STARTED {
            @Override
            public String toString() {
                return "Not started";
            }
        },
        PRE_EXEC {
            @Override
            public String toString() {
                return "Pre-execution";
            }
        },
        RUNNING {
            @Override
            public String toString() {
                return "Running";
            }
        },
        /**
         * TIMEDOUT and KILLED both print "Terminating". Only getFlags tells them apart.
         */
        TIMEDOUT {
            @Override
            public String toString() {
                return "Terminating";
            }

            @Override
            EnumSet<KernelEvent.Flags> getFlags() {
                return EnumSet.of(KernelEvent.Flags.Timeout);
            }
        },
        KILLED {
            @Override
            public String toString() {
                return "Terminating";
            }

            @Override
            EnumSet<KernelEvent.Flags> getFlags() {
                return EnumSet.of(KernelEvent.Flags.Killed);
            }
        },
        FINISHED {
            @Override
            public String toString() {
                return "Done";
            }
        };

        /**
         * By default no flags are set. Only TIMEDOUT and KILLED override this. Each call returns a
         * new set.
         */
        EnumSet<KernelEvent.Flags> getFlags() {
            return EnumSet.noneOf(KernelEvent.Flags.class);
        }
    }

    /**
     * @return the unique id of the kernel running the query
     */
    String getKernelID();

    /**
     * @return the unique ID of the query
     */
    String getID();

    /**
     * @return the query string
     */
    String getQuery();

    /**
     * @return the name of the database against which the query is executed
     */
    String getDB();

    /**
     * @return the user that executed the query
     */
    String getUser();

    /**
     * @return true if reasoning was enabled for the execution of the query
     */
    boolean isReasoningEnabled();


    String getReasoningSchema();

    /**
     * @return the timestamp when the query execution started
     */
    long getStartTime();

    /**
     * @return the timestamp when the query execution finished. If the query has not finished, return {@link #NO_TIME}
     */
    long getEndTime();

    /**
     * @return The time taken to execute the query.
     */
    long getExecutionTime();

    /**
     * Returns the timeout that is set for this query.
     *
     * @return the timeout for the query
     */
    long getTimeout();

    default boolean isStarted() {
        Status aStatus = getStatus();

        // With no status, the start time decides: any value other than NO_TIME counts as started.
        if (aStatus == null) {
            return getStartTime() != NO_TIME;
        }

        return aStatus != Status.NOT_STARTED;
    }

    default boolean isEnded() {
        Status aStatus = getStatus();

        if (aStatus == null) {
            return getEndTime() != NO_TIME;
        }

        // Only FINISHED counts as ended. TIMEDOUT and KILLED are started but not ended, so
        // isRunning is still true for them.
        return aStatus == Status.FINISHED;
    }

    default boolean isRunning() {
        return isStarted() && !isEnded();
    }

    /**
     * @return the status of the query
     */
    Status getStatus();

    /**
     * @return the type of the query: SPARQL or GraphQL
     */
    String getQueryType();

}
