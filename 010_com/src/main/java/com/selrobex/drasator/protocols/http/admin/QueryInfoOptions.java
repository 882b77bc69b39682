/*
 * Flat, setter-based mirror of a QueryInfo used to move query details through the HTTP API and
 * rebuild them. The constructor copies fields from a QueryInfo, storing the status as its enum
 * name. toQueryInfo reverses this, choosing ExplainableQueryInfo when non-empty plan text is held
 * and DefaultQueryInfo otherwise.
 */
package com.selrobex.drasator.protocols.http.admin;

import com.selrobex.drasator.DefaultQueryInfo;
import com.selrobex.drasator.ExplainableQueryInfo;
import com.selrobex.drasator.QueryInfo;

import java.util.Optional;

/**
 * Options for QueryInfo deserialization from the HTTP API
 */
public final class QueryInfoOptions
        extends JsonOptionsObject {

    private String kernelId;
    private String id;
    private String user;
    private String db;
    private String query;
    private String queryType;
    private String plan;
    private long startTime;
    private long endTime;
    private long preExecutionTime;
    private long timeout;
    private String reasoningSchema;
    /**
     * Holds a QueryInfo.Status constant name; toQueryInfo passes it to valueOf, so it must be
     * non-null and match a constant exactly.
     */
    private String status;

    public QueryInfoOptions(QueryInfo theInfo) {
        super();
        setKernelId(theInfo.getKernelID());
        setId(theInfo.getID());
        setUser(theInfo.getUser());
        setDb(theInfo.getDBName());
        setQuery(theInfo.getQuery());
        // An absent plan leaves the field null rather than setting it, so a QueryInfo without a
        // rendered plan rebuilds as a DefaultQueryInfo.
        Optional<String> plan = theInfo.getRenderedPlan();
        if (plan.isPresent()) {
            setPlan(plan.get());
        }
        setStartTime(theInfo.getStartTime());
        setEndTime(theInfo.getEndTime());
        setPreExecutionTime(theInfo.getPreExecutionTime());
        setTimeout(theInfo.getTimeout());
        // Stored as name() so that toQueryInfo can restore the same constant with valueOf.
        setStatus(theInfo.getStatus().name());
        setReasoningSchema(theInfo.getReasoningSchema());
    }

    public String getKernelId() {
        return kernelId;
    }

    public void setKernelId(String id) {
        this.kernelId = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getDb() {
        return db;
    }

    public void setDb(String db) {
        this.db = db;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /**
     * Set by the constructor and passed to both QueryInfo implementations in toQueryInfo; this
     * field has no matching getter.
     */
    public void setPreExecutionTime(long preExecutionTime) {
        this.preExecutionTime = preExecutionTime;
    }

    public String getQueryType() {
        return queryType;
    }

    public void setQueryType(String theQueryType) {
        queryType = theQueryType;
    }

    public String getPlan() {
        return plan;
    }

    public void setPlan(String thePlan) {
        plan = thePlan;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public String getReasoningSchema() {
        return reasoningSchema;
    }

    public void setReasoningSchema(String theReasoningSchema) {
        this.reasoningSchema = theReasoningSchema;
    }

    public void setStatus(String theStatus) {
        status = theStatus;
    }

    public QueryInfo toQueryInfo() {
        // An empty plan string counts as no plan: "" selects DefaultQueryInfo, while any non-empty
        // text selects ExplainableQueryInfo.
        if (plan != null && plan.length() > 0) {
            // The lambda reads this object's plan field each time it is called rather than
            // capturing its value here, so a later setPlan can change what it returns.
            return new ExplainableQueryInfo(kernelId, id, queryType, query, db, user,
                    reasoningSchema, startTime, endTime, preExecutionTime, timeout, QueryInfo.Status.valueOf(status), () -> plan);
        }
        else {
            return new DefaultQueryInfo(kernelId, id, queryType, query, db, user,
                    reasoningSchema, startTime, endTime, preExecutionTime, timeout, QueryInfo.Status.valueOf(status));
        }
    }
}
