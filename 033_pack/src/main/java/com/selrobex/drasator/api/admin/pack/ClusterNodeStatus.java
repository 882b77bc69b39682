/*
 * Holds one cluster node's status in final fields, where the maps are stored as passed and not
 * copied. It can be built from enum values or from their names, and reads and writes JSON under
 * the names given in its property annotations. The JSON creator takes readOnly and
 * lastZKSystemDbTx as text, and the lastZKSystemDbTx getter writes text, so a written status reads
 * back into the same field values.
 */
package com.selrobex.drasator.api.admin.pack;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

/**
 * The status of a single node in a cluster.
 */
public class ClusterNodeStatus {

   private final String mNodeAddress;
   private final Map<String, Object> mMetadata;
   private final Map<String, UUID> mDatabaseTxns;
   private final Map<String, UUID> mZooKeeperDbTxns;
   private final ClusterNodeType mNodeType;
   private final ClusterNodeRole mRole;
   private final boolean mReadOnly;
   private final UUID mLastAdminTx;
   private final UUID mLastZKSystemDbTx;

   /**
    * Node type and role come as constant names that must match exactly. "COORDINATOR" gives
    * COORDINATOR, but "coordinator" makes valueOf throw IllegalArgumentException, and a null name
    * throws NullPointerException.
    */
   public ClusterNodeStatus(final String theNodeAddress, final Map<String, Object> theMetadata,
           final String theNodeType, final String theNodeRole, final boolean theReadOnly,
           final UUID theLastAdminTx, final UUID theLastZKSystemDbTx,
           final Map<String, UUID> theDatabaseTxns, final Map<String, UUID> theZKDatabaseTxns) {
      mNodeAddress = theNodeAddress;
      mMetadata = theMetadata;
      mNodeType = ClusterNodeType.valueOf(theNodeType);
      mRole = ClusterNodeRole.valueOf(theNodeRole);
      mReadOnly = theReadOnly;
      mLastAdminTx = theLastAdminTx;
      mLastZKSystemDbTx = theLastZKSystemDbTx;
      mDatabaseTxns = theDatabaseTxns;
      mZooKeeperDbTxns = theZKDatabaseTxns;
   }

   public ClusterNodeStatus(final String theNodeAddress, final Map<String, Object> theMetadata,
           final ClusterNodeType theNodeType, final ClusterNodeRole theNodeRole,
           final boolean theReadOnly, final UUID theLastAdminTx, final UUID theLastZKSystemDbTx,
           final Map<String, UUID> theDatabaseTxns, final Map<String, UUID> theZKDatabaseTxns) {
      mNodeAddress = theNodeAddress;
      mMetadata = theMetadata;
      mNodeType = theNodeType;
      mRole = theNodeRole;
      mReadOnly = theReadOnly;
      mLastAdminTx = theLastAdminTx;
      mLastZKSystemDbTx = theLastZKSystemDbTx;
      mDatabaseTxns = theDatabaseTxns;
      mZooKeeperDbTxns = theZKDatabaseTxns;
   }

   /**
    * A status that reports no transaction ids and a node that is not read-only.
    */
   public ClusterNodeStatus(final String theNodeAddress, final Map<String, Object> theMetadata,
           final ClusterNodeType theNodeType, final ClusterNodeRole theNodeRole) {
      // Delegates with false, two null ids and empty maps, so the two map getters return empty
      // maps rather than null. Collections.emptyMap is immutable, so callers cannot add entries to
      // these maps.
      this(theNodeAddress, theMetadata, theNodeType, theNodeRole, false, null, null,
           Collections.emptyMap(), Collections.emptyMap());
   }

   @JsonProperty("address")
   public String getNodeAddress() {
      return mNodeAddress;
   }

   @JsonProperty("metadata")
   @JsonPropertyOrder(alphabetic = true)
   public Map<String, Object> getMetadata() {
      return mMetadata;
   }

   @JsonProperty("databaseTxns")
   @JsonPropertyOrder(alphabetic = true)
   public Map<String, UUID> getDatabaseTxns() {
      return mDatabaseTxns;
   }

   @JsonProperty("zkDatabaseTxns")
   @JsonPropertyOrder(alphabetic = true)
   public Map<String, UUID> getZKDatabaseTxns() {
      return mZooKeeperDbTxns;
   }

   @JsonProperty("type")
   public ClusterNodeType getNodeType() {
      return mNodeType;
   }

   @JsonProperty("role")
   public ClusterNodeRole getRole() {
      return mRole;
   }

   @JsonProperty("readOnly")
   public boolean getReadOnly() {
      return mReadOnly;
   }

   @JsonProperty("lastAdminTx")
   public UUID getLastAdminTx() {
      return mLastAdminTx;
   }

   @JsonProperty("lastZKSystemDbTx")
   public String getLastZKSystemDbTx() {
      // Writes the id as standard UUID text, and null stays null. The JSON creator parses this
      // text back with UUID.fromString.
      return mLastZKSystemDbTx == null ? null : mLastZKSystemDbTx.toString();
   }

   /**
    * Kept out of JSON because it is derived from the role and has no matching creator parameter;
    * true only for COORDINATOR.
    */
   @JsonIgnore
   public boolean isCoordinator() {
      return mRole == ClusterNodeRole.COORDINATOR;
   }

   /**
    * Private constructor used by Jackson when reading JSON; the property names match those on the
    * getters.
    */
   @JsonCreator
   private ClusterNodeStatus(@JsonProperty("address") final String theNodeAddress,
                             @JsonProperty("type") final String theNodeType,
                             @JsonProperty("role") final String theNodeRole,
                             @JsonProperty("readOnly") final String theReadOnly,
                             @JsonProperty("metadata") final Map<String, Object> theMetadata,
                             @JsonProperty("lastAdminTx") final UUID theLastAdminTx,
                             @JsonProperty("lastZKSystemDbTx") final String theLastZKSystemDbTx,
                             @JsonProperty("databaseTxns") final Map<String, UUID> theDatabaseTxns,
                             @JsonProperty("zkDatabaseTxns") final Map<String, UUID> theZKDatabaseTxns) {
      mNodeAddress = theNodeAddress;
      mMetadata = theMetadata;
      // A missing or null type or role passes null to valueOf, which throws, so both properties
      // are required in the JSON.
      mNodeType = ClusterNodeType.valueOf(theNodeType);
      mRole = ClusterNodeRole.valueOf(theNodeRole);
      // Boolean.valueOf returns true only for "true" in any letter case. For example, "TRUE" gives
      // true, while "yes", an empty string or a missing value give false.
      mReadOnly = Boolean.valueOf(theReadOnly);
      mLastAdminTx = theLastAdminTx;
      // The null check is needed because UUID.fromString throws on null. Text that is not a valid
      // UUID still throws IllegalArgumentException.
      mLastZKSystemDbTx = theLastZKSystemDbTx == null ? null : UUID.fromString(theLastZKSystemDbTx);
      mDatabaseTxns = theDatabaseTxns;
      mZooKeeperDbTxns = theZKDatabaseTxns;
   }
}
