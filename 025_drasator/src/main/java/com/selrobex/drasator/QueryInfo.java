package com.selrobex.drasator;

import com.selrobex.drasator.reasoning.api.ReasoningType;

/**
 * <p>
 * A representation of a running query and the metadata associated with it
 * </p>
 *
 */
public interface QueryInfo {

        /**
         * Marks a start or end time that is not set. AbstractQueryInfo compares against it to tell
         * whether a query started or ended.
         */
        public static final long NO_TIME = -1;

        String getKernelID();

        String getID();

        String getQuery();

        String getDB();

        String getUser();

        ReasoningType getReasoningType();


        long getStartTime();

        long getEndTime();

        long getExecutionTime();

        long getTimeout();

        boolean isStarted();

        boolean isEnded();

        boolean isRunning();

}
