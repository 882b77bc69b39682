/*
 * Describes the cluster for a run: an existing cluster's ID, a new-cluster definition and a list
 * of libraries, each bound to its own JSON key. Equality, hashing and the string form cover all
 * three fields, and they delegate to ClusterSpecNewCluster and ClusterSpecLibrary for the nested
 * parts. Under NON_NULL, any of the three left null is omitted on serialization.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.response.status;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ClusterSpec implements Serializable {
    private String existingClusterID;
    private ClusterSpecNewCluster newCluster;
    /**
     * The setter stores the given list and the getter returns that same object, so a caller that
     * changes the list also changes this spec and its hash.
     */
    private List<ClusterSpecLibrary> libraries;

    @JsonProperty("existing_cluster_id")
    public String getExistingClusterID() {
        return existingClusterID;
    }

    @JsonProperty("existing_cluster_id")
    public void setExistingClusterID(String value) {
        this.existingClusterID = value;
    }

    @JsonProperty("new_cluster")
    public ClusterSpecNewCluster getNewCluster() {
        return newCluster;
    }

    @JsonProperty("new_cluster")
    public void setNewCluster(ClusterSpecNewCluster value) {
        this.newCluster = value;
    }

    @JsonProperty("libraries")
    public List<ClusterSpecLibrary> getLibraries() {
        return libraries;
    }

    @JsonProperty("libraries")
    public void setLibraries(List<ClusterSpecLibrary> value) {
        this.libraries = value;
    }


    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ClusterSpec)) return false;

        ClusterSpec otherClusterSpec = (ClusterSpec) other;

        if (this.getExistingClusterID() != null ? !this.getExistingClusterID().equals(otherClusterSpec.getExistingClusterID()) : otherClusterSpec.getExistingClusterID() != null)
            return false;
        if (this.getNewCluster() != null ? !this.getNewCluster().equals(otherClusterSpec.getNewCluster()) : otherClusterSpec.getNewCluster() != null)
            return false;
        // List equality is ordered and element-wise through ClusterSpecLibrary.equals, so the same
        // libraries in a different order make two specs unequal; a null list equals only a null
        // list, not an empty one.
        return this.getLibraries() != null ? this.getLibraries().equals(otherClusterSpec.getLibraries()) : otherClusterSpec.getLibraries() == null;
    }

    @Override
    public int hashCode() {
        // Combines the three field hashes in the order equals checks them, with each null counting
        // as 0.
        int result = getExistingClusterID() != null ? getExistingClusterID().hashCode() : 0;
        result = 31 * result + (getNewCluster() != null ? getNewCluster().hashCode() : 0);
        result = 31 * result + (getLibraries() != null ? getLibraries().hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ClusterSpec{" +
                "existingClusterID='" + existingClusterID + '\'' +
                ", newCluster=" + newCluster +
                ", libraries=" + libraries +
                '}';
    }
}
