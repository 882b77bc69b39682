/*
 * Holds a flat, mutable copy of a QueryInfo's fields as strings and longs. It is filled either
 * from a QueryInfo through the constructor or field by field through the setters, and toQueryInfo
 * turns it back into a QueryInfo. The status travels as its enum constant name and is resolved
 * again with Status.valueOf. Whether a non-empty rendered plan is present decides which QueryInfo
 * implementation is rebuilt.
 */
package com.selrobex.drasator.protocols.http.admin;

import com.selrobex.drasator.DefaultQueryInfo;
import com.selrobex.drasator.ExplainableQueryInfo;
import com.selrobex.drasator.QueryInfo;

import java.util.Optional;

/**
 * Provides serialization of {@link QueryInfo}.
 *
 */
public final class QueryInfoOptions extends JsonOptionsObject {

    private String kernelId;

    private String id;

    private String user;

    private String db;

    private String query;

    /**
     * The constructor does not fill this field, so it stays null unless setQueryType is called,
     * and toQueryInfo passes that null on.
     */
    private String queryType;

    /**
     * This stays null when the source had no rendered plan, and toQueryInfo treats null and an
     * empty string the same way.
     */
    private String plan;
    private long startTime;

    private long endTime;

    private long timeout;

    private String reasoningSchema;

    /**
     * This holds the name of a QueryInfo.Status constant. It has a setter but no getter in this
     * class.
     */
    private String status;

    /**
     * Create query info JSON representation based on {@code theInfo}.
     */
    public QueryInfoOptions(final QueryInfo theInfo) {
        setKernelId(theInfo.getKernelID());
        setId(theInfo.getID());
        setUser(theInfo.getUser());
        setDb(theInfo.getDBName());
        setQuery(theInfo.getQuery());
        // Optional.ifPresent calls setPlan only when a plan exists. Otherwise the field keeps its
        // null value.
        final Optional<String> plan = theInfo.getRenderedPlan();
        plan.ifPresent(this::setPlan);
        setStartTime(theInfo.getStartTime());
        setEndTime(theInfo.getEndTime());
        setTimeout(theInfo.getTimeout());
        // The status is stored by name() so that toQueryInfo can turn it back with Status.valueOf,
        // and for any constant that round trip returns the same constant.
        setStatus(theInfo.getStatus().name());
        setReasoningSchema(theInfo.getReasoningSchema());
    }

    public String getKernelId() {
        return kernelId;
    }

    public void setKernelId(final String id) {
        kernelId = id;
    }

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }


    public String getUser() {
        return user;
    }

    public void setUser(final String user) {
        this.user = user;
    }

    public String getDb() {
        return db;
    }

    public void setDb(final String db) {
        this.db = db;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(final String query) {
        this.query = query;
    }


    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(final long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(final long endTime) {
        this.endTime = endTime;
    }

    public String getQueryType() {
        return queryType;
    }

    public void setQueryType(final String theQueryType) {
        this.queryType = theQueryType;
    }

    public String getPlan() {
        return plan;
    }

    public void setPlan(final String thePlan) {
        this.plan = thePlan;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(final long timeout) {
        this.timeout = timeout;
    }

    public String getReasoningSchema() {
        return reasoningSchema;
    }

    public void setReasoningSchema(final String theReasoningSchema) {
        this.reasoningSchema = theReasoningSchema;
    }

    public void setStatus(final String theStatus) {
        this.status = theStatus;
    }

    /**
     * This rebuilds the query info from the current field values, not from the QueryInfo
     * originally passed to the constructor, so any setter called in between changes the result.
     */
    public QueryInfo toQueryInfo() {

        // For example, a plan of null or "" gives a DefaultQueryInfo, and any non-empty plan gives
        // an ExplainableQueryInfo. In both branches Status.valueOf throws IllegalArgumentException
        // for an unknown name, and NullPointerException if the status was never set.
        if (plan != null && plan.length() > 0) {
        	// The supplier lambda captures this, not a copy of the plan, so it reads the plan
        	// field each time it is called. A later setPlan on this object changes what it
        	// returns.
        	return new ExplainableQueryInfo(kernelId, 
        			id, queryType, query, db, user, reasoningSchema,
    			startTime, endTime, timeout, QueryInfo.Status.valueOf(status),
	    		() -> plan
	    	);
        } else {
        	return new DefaultQueryInfo(kernelId, 
        			id, queryType, query, db, user, reasoningSchema,
        			startTime, endTime, timeout, QueryInfo.Status.valueOf(status)
        	);
        }
    }
}
