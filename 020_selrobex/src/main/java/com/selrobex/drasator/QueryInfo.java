package com.selrobex.drasator;

import com.selrobex.drasator.process.ProcessInfo;
import com.selrobex.drasator.process.ProcessType;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Optional;

/**
 * Query-specific view of a process. Its Status maps onto the coarser ProcessInfo.Status.
 */
public interface QueryInfo extends ProcessInfo {

    String DEFAULT_QUERY_TYPE = "SPARQL";

    /**
     * The possible states of a query.
     */
    public enum Status {
        NOT_STARTED {

            @Override
            public String toString() {
                return "Not started";
            }

            @Override
            public ProcessInfo.Status toProcessStatus() {
                return ProcessInfo.Status.NOT_STARTED;
            }
        },
        /**
         * PRE_EXEC and RUNNING both report as a running process.
         */
        PRE_EXEC {

            @Override
            public String toString() {
                return "Pre-execution";
            }

            @Override
            public ProcessInfo.Status toProcessStatus() {
                return ProcessInfo.Status.RUNNING;
            }
        },
        RUNNING {

            @Override
            public String toString() {
                return "Running";
            }

            @Override
            public ProcessInfo.Status toProcessStatus() {
                return ProcessInfo.Status.RUNNING;
            }
        },
        TIMEDOUT {
            @Override
            public String toString() {
                return "Terminating";
            }

            @Override
            public ProcessInfo.Status toProcessStatus() {
                // timed out queries are reported the same way as killed ones
                return ProcessInfo.Status.KILLED;
            }

            @Override
            EnumSet<KernelEvent.Flags> getFlags() {
                return EnumSet.of(KernelEvent.Flags.Timeout);
            }
        },
        /**
         * KILLED shares the "Terminating" text with TIMEDOUT, so toString cannot tell them apart.
         */
        KILLED {
            @Override
            public String toString() {
                return "Terminating";
            }

            @Override
            public ProcessInfo.Status toProcessStatus() {
                return ProcessInfo.Status.KILLED;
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

            @Override
            public ProcessInfo.Status toProcessStatus() {
                return ProcessInfo.Status.FINISHED;
            }
        };

        public abstract ProcessInfo.Status toProcessStatus();

        /**
         * The flags of the kernel event that reports a query ending in this status: TIMEDOUT and KILLED have one.
         */
        EnumSet<KernelEvent.Flags> getFlags() {
            return EnumSet.noneOf(KernelEvent.Flags.class);
        }
    }

    /**
     * Return the status of query execution
     * @return the status of query  execution
     */
    Status getStatus();

    /**
     * Return the query
     * @return the query
     */
    String getQuery();

    /**
     * Whether or not the query used reasoning during its execution
     * @return true if entailment was used and false otherwise
     */
    boolean isReasoningEnabled();

    /**
     * Name of the stored reasoning schema used by the query
     * @return the name of the reasoning schema
     */
    String getReasoningSchema();

    /**
     * Return the time in ms at which pre-execution began
     * @return  the time in ms at which pre-execution began
     */
    long getPreExecutionTime();

    /**
     * Returns the end time for this query.
     *
     * @return the ending time of the query or {@code -1} if not ended
     */
    long getEndTime();

    /**
     * Return the timeout, in milliseconds, associated with this query
     *
     * @return the timeout in milliseconds
     */
    long getTimeout();

    /**
     * Return true if the query has been started.
     * @return true if the query has been started.
     */
    default boolean isStarted() {
        // With no status, a start time of -1 means the query has not started.
        QueryInfo.Status aStatus = getStatus();
        return aStatus == null
               ? getStartTime() != -1
               : aStatus != QueryInfo.Status.NOT_STARTED;
    }

    /**
     * Kept only as an alias of getDBName.
     */
    @Deprecated
    default String getDB() {
        return getDBName();
    }

    /**
     * Return the type of the process, {@link ProcessType#Query} for query processes
     * @return {@link ProcessType#Query}
     */
    @Override
    default ProcessType getType() {
        return ProcessType.Query;
    }

    @Override
    default boolean isEnded() {
        // Only FINISHED counts as ended. With no status, an end time of -1 means not ended.
        QueryInfo.Status aStatus = getStatus();
        return aStatus == null
               ? getEndTime() != -1
               : aStatus == QueryInfo.Status.FINISHED;
    }

    /**
     * Return true if the query is running.
     * @return true if the query is running.
     */
    @Override
    default boolean isRunning() {
        // TIMEDOUT and KILLED are started but not FINISHED, so this reports them as running.
        return isStarted() && !isEnded();
    }

    /**
     * Return the type of query being executed (e.g. SPARQL)
     */
    String getQueryType();

    /**
     * Return a non-empty optional containing a rendered query plan, or an empty optional.
     *
     * @return a rendered query plan.
     */
    Optional<String> getRenderedPlan();

    /**
     * Return either a basic or verbose rendering of the query plan.
     *
     * @param verbose whether to return a more verbose rendering of the query plan
     *
     * @return An Optional containing the rendered plan; unless overridden, the same as {@link #getRenderedPlan()}.
     */
    default Optional<String> getRenderedPlan(boolean verbose) {
        return getRenderedPlan();
    }

    /**
     * Returns the metadata associated with this query.
     *
     * @return A map of {@link QueryMetadataKey} and their corresponding values. Map will be empty if
     * no metadata is set.
     */
    default Map<QueryMetadataKey, String> getMetadata() {
        // Implementations without metadata return an empty map, never null.
        return Collections.emptyMap();
    }
}
