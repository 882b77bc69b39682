/*
 * Pairs a job_cluster_key string with the cluster definition under new_cluster, which is bound as
 * JobClusterNewCluster. equals and hashCode combine the key with the nested cluster, so two
 * entries with the same key but different cluster settings are unequal. toString prints the key in
 * quotes, followed by the nested cluster's own toString.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.response.status;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class JobCluster implements Serializable
{
    private String jobClusterKey;
    private JobClusterNewCluster newCluster;

    @JsonProperty("job_cluster_key")
    public String getJobClusterKey()
    {
        return jobClusterKey;
    }

    @JsonProperty("job_cluster_key")
    public void setJobClusterKey(String value)
    {
        this.jobClusterKey = value;
    }

    @JsonProperty("new_cluster")
    public JobClusterNewCluster getNewCluster()
    {
        return newCluster;
    }

    @JsonProperty("new_cluster")
    public void setNewCluster(JobClusterNewCluster value)
    {
        this.newCluster = value;
    }

    /**
     * The key and the cluster are compared null-safely, with both null counting as a match. The
     * cluster comparison is delegated to JobClusterNewCluster.equals.
     */
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof JobCluster)) return false;

        JobCluster otherJobCluster = (JobCluster) other;

        if (this.getJobClusterKey() != null ? !this.getJobClusterKey().equals(otherJobCluster.getJobClusterKey()) : otherJobCluster.getJobClusterKey() != null) return false;
        if (this.getNewCluster() != null ? !this.getNewCluster().equals(otherJobCluster.getNewCluster()) : otherJobCluster.getNewCluster() != null) return false;

        return true;
    }

    /**
     * Computes the key hash times 31 plus the cluster hash. With only the key set, the result is
     * 31 times the key's hash; with neither set, it is 0.
     */
    public int hashCode() {
        int result;
        result = (this.getJobClusterKey() != null ? this.getJobClusterKey().hashCode() : 0);
        result = 31 * result + (this.getNewCluster() != null ? this.getNewCluster().hashCode() : 0);
        return result;
    }

    @Override
    public String toString()
    {
        return "JobCluster{" +
                "jobClusterKey='" + jobClusterKey + '\'' +
                ", newCluster=" + newCluster +
                '}';
    }
}
