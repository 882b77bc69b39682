/*
 * Holds the two string identifiers that Jackson maps to cluster_id and spark_context_id, with
 * value equality and hashing over both.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.response.status;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ClusterInstance implements Serializable {
    private String clusterID;
    private String sparkContextID;

    @JsonProperty("cluster_id")
    public String getClusterID() {
        return clusterID;
    }

    @JsonProperty("cluster_id")
    public void setClusterID(String value) {
        this.clusterID = value;
    }

    @JsonProperty("spark_context_id")
    public String getSparkContextID() {
        return sparkContextID;
    }

    @JsonProperty("spark_context_id")
    public void setSparkContextID(String value) {
        this.sparkContextID = value;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ClusterInstance)) return false;

        ClusterInstance otherClusterInstance = (ClusterInstance) other;

        // A null field equals only another null; otherwise String.equals decides, so the
        // comparison is case-sensitive.
        if (this.getClusterID() != null ? !this.getClusterID().equals(otherClusterInstance.getClusterID()) : otherClusterInstance.getClusterID() != null)
            return false;
        return this.getSparkContextID() != null ? this.getSparkContextID().equals(otherClusterInstance.getSparkContextID()) : otherClusterInstance.getSparkContextID() == null;
    }

    @Override
    public int hashCode() {
        // Seeds from the clusterID hash, or 0 when it is null, then multiplies by 31 and adds the
        // second hash; with both fields null the result is 0, and with only clusterID null it is
        // the hash of the context ID string alone.
        int result = getClusterID() != null ? getClusterID().hashCode() : 0;
        result = 31 * result + (getSparkContextID() != null ? getSparkContextID().hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Values are printed inside single quotes, so a null field shows as 'null'.
        return "ClusterInstance{" +
                "clusterID='" + clusterID + '\'' +
                ", sparkContextID='" + sparkContextID + '\'' +
                '}';
    }
}
