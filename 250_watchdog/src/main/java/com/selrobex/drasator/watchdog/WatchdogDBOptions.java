/*
 * Holds one database's activity figures (name, open connections and transactions, running queries,
 * average query time and queries per second) as a plain serializable bean. Gson maps each field to
 * the dotted JSON key given by its SerializedName annotation. The no-argument constructor sets an
 * empty name and zero for every figure, so a fresh instance holds no nulls until a setter or Gson
 * stores one.
 */
package com.selrobex.drasator.watchdog;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class WatchdogDBOptions implements Serializable {
	/**
	 * Gson reads and writes these dotted keys rather than the field names, so renaming a field
	 * keeps the JSON unchanged, while editing a key changes it.
	 */
	@SerializedName("name")
	private String name;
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
		this("", 0L, 0L, 0L, 0.0, 0.0);
	}

	/**
	 * Stores each argument as given, nulls included, with no checks.
	 */
	public WatchdogDBOptions(String theName, Long theConnectionsOpen,
			Long theTransactionsOpen, Long theQueriesRunning,
			Double theQueriesAverageTime, Double theQueriesPerSecond) {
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
		connectionsOpen = theConnectionsOpen;
	}

	public Long getTransactionsOpen() {
		return transactionsOpen;
	}

	public void setTransactionsOpen(Long theTransactionsOpen) {
		transactionsOpen = theTransactionsOpen;
	}

	public Long getQueriesRunning() {
		return queriesRunning;
	}

	public void setQueriesRunning(Long theQueriesRunning) {
		queriesRunning = theQueriesRunning;
	}

	public Double getQueriesAverageTime() {
		return queriesAverageTime;
	}

	public void setQueriesAverageTime(Double theQueriesAverageTime) {
		queriesAverageTime = theQueriesAverageTime;
	}

	public Double getQueriesPerSecond() {
		return queriesPerSecond;
	}

	public void setQueriesPerSecond(Double theQueriesPerSecond) {
		queriesPerSecond = theQueriesPerSecond;
	}

	/**
	 * Joins the six values with commas in field order, e.g. "db1,3,1,0,2.5,10.0"; a null field
	 * prints as "null".
	 */
	public String toString() {
		return name + "," + connectionsOpen + "," + transactionsOpen + ","
				+ queriesRunning + "," + queriesAverageTime + ","
				+ queriesPerSecond;
	}
}
