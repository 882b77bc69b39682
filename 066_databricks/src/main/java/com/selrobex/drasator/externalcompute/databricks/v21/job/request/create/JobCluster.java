/*
 * Pairs a job_cluster_key string with the NewCluster definition it names; Job lists these under
 * job_clusters, and null members are omitted from the JSON.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.request.create;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class JobCluster {
    private String jobClusterKey;
    private NewCluster newCluster;

    @JsonProperty("job_cluster_key")
    public String getJobClusterKey() {
        return jobClusterKey;
    }

    @JsonProperty("job_cluster_key")
    public void setJobClusterKey(String value) {
        this.jobClusterKey = value;
    }

    @JsonProperty("new_cluster")
    public NewCluster getNewCluster() {
        return newCluster;
    }

    @JsonProperty("new_cluster")
    public void setNewCluster(NewCluster value) {
        this.newCluster = value;
    }

    /**
     * The key is compared first, then the cluster through NewCluster.equals, which in turn
     * compares its Spark version, node type, Spark settings, AWS attributes and autoscale block.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof JobCluster)) return false;
        JobCluster that = (JobCluster) o;
        if (getJobClusterKey() != null ? !getJobClusterKey().equals(that.getJobClusterKey()) : that.getJobClusterKey() != null)
            return false;
        return getNewCluster() != null ? getNewCluster().equals(that.getNewCluster()) : that.getNewCluster() == null;
    }

    /**
     * With a null key the key part is 0, so the result reduces to the NewCluster hash, or to 0
     * when both fields are null.
     */
    @Override
    public int hashCode() {
        int result = getJobClusterKey() != null ? getJobClusterKey().hashCode() : 0;
        result = 31 * result + (getNewCluster() != null ? getNewCluster().hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "JobCluster{" +
                "jobClusterKey='" + jobClusterKey + '\'' +
                ", newCluster=" + newCluster +
                '}';
    }
}
