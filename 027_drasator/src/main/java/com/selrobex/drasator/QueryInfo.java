package com.selrobex.drasator;

import com.selrobex.drasator.reasoning.api.ReasoningType;

/**
 * <p>Represents an active query for a Drasator server instance.</p>
 * 
 */
public interface QueryInfo {

    /**
     * Value indicating, in various contexts, that there is no valid running time in the "time" value.
     */
    public static final long NO_TIME = -1L;

    /**
     * <p>Returns a unique ID for this query instance.</p>
     * 
     * 
     * @return  the identifier for this query
     */
    String getID();

    /**
     * <p>Returns the original query string that was provided.</p>
     * 
     * 
     * @return  the query string submitted
     */
    String getQuery();

    /**
     * <p>Returns the name of the database the query was issued against.</p>
     * 
     * 
     * @return  the database the query is running against
     */
    String getDB();

    /**
     * <p>Returns the username of the user running the query.</p>
     * 
     * 
     * @return  the username
     */
    String getUser();

    /**
     * <p>Returns the {@link ReasoningType} of the query (or NONE).</p>
     * 
     * 
     * @return  the reasoning type
     */
    ReasoningType getReasoningType();

    /**
     * <p>Returns the system time at which this query began execution.</p>
     * 
     * @return  the query start time
     */
    long getStartTime();

    /**
     * <p>Returns the system time at which this query completed execution.</p>
     * 
     * @return  the query end time, or {@link #NO_TIME} if not complete
     */
    long getEndTime();

    /**
     * <p>Returns how long this query has been running. If not started, {@link #NO_TIME}.</p>
     * 
     * @return  the query execution time in millis
     */
    long getExecutionTime();

    /**
     * <p>Returns the timeout of the query execution.</p>
     *
     * @return  the query timeout
     */
    long getTimeout();

    /**
     * <p>Returns <code>true</code> if the query started execution.</p>
     * 
     * @return  <code>true</code> if the query has started
     * @see #getStartTime()
     */
    boolean isStarted();

    /**
     * <p>Returns <code>true</code> if the query completed after starting execution.</p>
     * 
     * @return  <code>true</code> if the query is finished
     * @see #getEndTime()
     */
    boolean isEnded();
    
    /**
     * <p>Returns <code>true</code> if the query is currently running.</p>
     * 
     * 
     * @return  <code>true</code> if the query is running
     */
    boolean isRunning();
}
