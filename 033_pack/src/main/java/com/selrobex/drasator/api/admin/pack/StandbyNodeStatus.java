package com.selrobex.drasator.api.admin.pack;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * A JSON-bound snapshot of a standby node's sync state. Admin transaction ids are kept as plain
 * strings here, unlike the UUIDs in ClusterNodeStatus.
 */
public class StandbyNodeStatus {

	// Address of the cluster being synced with
	private final String syncClusterAddress;
			
	// Current state of sync
	private final StandbyNodeState state;
	
	// Is this a read replica?
	private final boolean readReplica;

	// Is this a geo replica?
	private final boolean geoReplica;
	
	// How many total bytes need to be sync'd
	private final long totalBytesToSync;
	
	// Number of syncs
	private final long syncCount;
	
	// Drasator version of standby node
	private final String drasatorVersion;
	
	// Sync interval in milliseconds
	private final long syncIntervalMs;
	
	// Last known admin txn id from the cluster
	private final String lastClusterAdminTx;
	
	// Last admin txn id of this standby node
	private final String lastStandbyNodeAdminTx;
	
	// Sync byte counts per database
	private final Map<String, Long> dbSyncBytes;
	
	/**
	 * Each parameter carries the same JSON name as its getter, so a serialized status reads back
	 * into the same fields. The cluster address uses the name "address", not the field name.
	 */
	public StandbyNodeStatus(@JsonProperty("address") final String theSyncClusterAddress,
							@JsonProperty("state") final StandbyNodeState theState,
							@JsonProperty("readReplica") final boolean theReadReplica,
							@JsonProperty("geoReplica") final boolean theGeoReplica,
							@JsonProperty("totalBytesToSync") final long theTotalBytesToSync,
							@JsonProperty("syncCount") final long theSyncCount,
							@JsonProperty("drasatorVersion") final String theDrasatorVersion,
							@JsonProperty("syncIntervalMs") final long theSyncIntervalMs,
							@JsonProperty("lastClusterAdminTx") final String theLastClusterAdminTx,
							@JsonProperty("lastStandbyNodeAdminTx") final String theLastStandbyNodeAdminTx,
							@JsonProperty("dbSyncBytes") final Map<String, Long> theDbSyncBytes) {
		syncClusterAddress = theSyncClusterAddress;
		state = theState;
		readReplica = theReadReplica;
		geoReplica = theGeoReplica;
		totalBytesToSync = theTotalBytesToSync;
		syncCount = theSyncCount;
		drasatorVersion = theDrasatorVersion;
		syncIntervalMs = theSyncIntervalMs;
		lastClusterAdminTx = theLastClusterAdminTx;
		lastStandbyNodeAdminTx = theLastStandbyNodeAdminTx;
		// The map is stored by reference, so later changes by the caller show through
		// getDbSyncBytes.
		dbSyncBytes = theDbSyncBytes;
	}

	@JsonProperty("address")
	public String getSyncClusterAddress() {
		return syncClusterAddress;
	}

	@JsonProperty("state")
	public StandbyNodeState getState() {
		return state;
	}

	@JsonProperty("readReplica")
	public boolean isReadReplica() {
		return readReplica;
	}

	@JsonProperty("geoReplica")
	public boolean isGeoReplica() {
		return geoReplica;
	}

	@JsonProperty("totalBytesToSync")
	public long getTotalBytesToSync() {
		return totalBytesToSync;
	}

	@JsonProperty("syncCount")
	public long getSyncCount() {
		return syncCount;
	}

	@JsonProperty("drasatorVersion")
	public String getDrasatorVersion() {
		return drasatorVersion;
	}

	@JsonProperty("syncIntervalMs")
	public long getSyncIntervalMs() {
		return syncIntervalMs;
	}

	@JsonProperty("lastClusterAdminTx")
	public String getLastClusterAdminTx() {
		return lastClusterAdminTx;
	}

	@JsonProperty("lastStandbyNodeAdminTx")
	public String getLastStandbyNodeAdminTx() {
		return lastStandbyNodeAdminTx;
	}

	@JsonProperty("dbSyncBytes")
	public Map<String, Long> getDbSyncBytes() {
		return dbSyncBytes;
	}
}
