/*
 * A serializable value object holding one database's connection, transaction and query statistics.
 * Each field carries a Gson @SerializedName, so JSON uses dotted keys such as "connections.open"
 * instead of the Java field names. The no-arg constructor fills every field with an empty name or
 * a zero, so a fresh instance has no nulls; the setters and the full constructor can still store
 * nulls. toString joins the six values with commas in declaration order.
 */
package com.selrobex.drasator.watchdog;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A simple data object holding per-database statistics
 *
 */
public class WatchdogDBOptions implements Serializable {
    /**
     * A fixed serial id keeps Java-serialized instances readable across builds as long as the
     * field layout stays compatible.
     */
    private static final long serialVersionUID = 2318078135506324433L;

    @SerializedName("name")
    private String name;

    /**
     * Dotted keys are literal member names in one flat JSON object, not nested paths.
     */
    @SerializedName("connections.open")
    private Long connectionsOpen;

    @SerializedName("transactions.open")
    private Long transactionsOpen;

    @SerializedName("queries.running")
    private Long queriesRunning;

    @SerializedName("queries.average.time")
    private Double queriesAverageTime;

    @SerializedName("queries.per.second")
    private Double queriesPerSecond;

    public WatchdogDBOptions() {
        // Delegates to the full constructor with an empty name, boxed zero counts and zero
        // doubles.
        this("", 0L, 0L, 0L, 0D, 0D);
    }

    /**
     * Stores each argument as given, nulls included, without checks.
     */
    public WatchdogDBOptions(String theName, Long theConnectionsOpen, Long theTransactionsOpen, Long theQueriesRunning, Double theQueriesAverageTime, Double theQueriesPerSecond) {
        name = theName;
        connectionsOpen = theConnectionsOpen;
        transactionsOpen = theTransactionsOpen;
        queriesRunning = theQueriesRunning;
        queriesAverageTime = theQueriesAverageTime;
        queriesPerSecond = theQueriesPerSecond;
    }

    public String getName() {
        return name;
    }

    public void setName(String theName) {
        name = theName;
    }

    public Long getConnectionsOpen() {
        return connectionsOpen;
    }

    public void setConnectionsOpen(Long theConnectionsOpen) {
        this.connectionsOpen = theConnectionsOpen;
    }

    public Long getTransactionsOpen() {
        return transactionsOpen;
    }

    public void setTransactionsOpen(Long theTransactionsOpen) {
        this.transactionsOpen = theTransactionsOpen;
    }

    public Long getQueriesRunning() {
        return queriesRunning;
    }

    public void setQueriesRunning(Long theQueriesRunning) {
        this.queriesRunning = theQueriesRunning;
    }

    public Double getQueriesAverageTime() {
        return queriesAverageTime;
    }

    public void setQueriesAverageTime(Double theQueriesAverageTime) {
        this.queriesAverageTime = theQueriesAverageTime;
    }

    public Double getQueriesPerSecond() {
        return queriesPerSecond;
    }

    public void setQueriesPerSecond(Double theQueriesPerSecond) {
        this.queriesPerSecond = theQueriesPerSecond;
    }

    @Override
    public String toString() {
        // Gives output like "db1,3,1,0,2.5,10.0"; a null field prints as "null", and a comma
        // inside the name is not escaped.
        return  name + "," + connectionsOpen + "," + transactionsOpen + "," + queriesRunning + "," + queriesAverageTime + "," + queriesPerSecond;
    }
}
