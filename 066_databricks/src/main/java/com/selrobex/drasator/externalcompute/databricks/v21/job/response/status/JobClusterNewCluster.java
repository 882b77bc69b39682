/*
 * Binds the smaller cluster definition found under a job cluster's new_cluster key: spark_version,
 * node_type_id, spark_conf, aws_attributes and autoscale. It shares the Autoscale type with
 * ClusterSpecNewCluster, but binds spark_conf to SparkConf and aws_attributes to
 * FluffyAwsAttributes, so the same JSON keys map to different classes in the two cluster beans.
 * Equality and hashing cover all five fields in declaration order. Because every field is a
 * reference, NON_NULL leaves each null field out of the written JSON.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.response.status;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class JobClusterNewCluster implements Serializable
{
    private String sparkVersion;
    private String nodeTypeID;
    /**
     * Typed SparkConf here, whereas ClusterSpecNewCluster uses the Spark type for the same
     * spark_conf key.
     */
    private SparkConf sparkConf;
    private FluffyAwsAttributes awsAttributes;
    /**
     * Unlike ClusterSpecNewCluster, this class has no num_workers field, so that key has no
     * property to bind to here.
     */
    private Autoscale autoscale;

    @JsonProperty("spark_version")
    public String getSparkVersion()
    {
        return sparkVersion;
    }

    @JsonProperty("spark_version")
    public void setSparkVersion(String value)
    {
        this.sparkVersion = value;
    }

    @JsonProperty("node_type_id")
    public String getNodeTypeID()
    {
        return nodeTypeID;
    }

    @JsonProperty("node_type_id")
    public void setNodeTypeID(String value)
    {
        this.nodeTypeID = value;
    }

    @JsonProperty("spark_conf")
    public SparkConf getSparkConf()
    {
        return sparkConf;
    }

    @JsonProperty("spark_conf")
    public void setSparkConf(SparkConf value)
    {
        this.sparkConf = value;
    }

    @JsonProperty("aws_attributes")
    public FluffyAwsAttributes getAwsAttributes()
    {
        return awsAttributes;
    }

    @JsonProperty("aws_attributes")
    public void setAwsAttributes(FluffyAwsAttributes value)
    {
        this.awsAttributes = value;
    }

    @JsonProperty("autoscale")
    public Autoscale getAutoscale()
    {
        return autoscale;
    }

    @JsonProperty("autoscale")
    public void setAutoscale(Autoscale value)
    {
        this.autoscale = value;
    }

    /**
     * A ClusterSpecNewCluster argument fails the instanceof test, so the two cluster beans never
     * compare equal even with matching settings. Otherwise all five fields must match, with null
     * matching only null.
     */
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof JobClusterNewCluster)) return false;

        JobClusterNewCluster otherJobClusterNewCluster = (JobClusterNewCluster) other;

        if (this.getSparkVersion() != null ? !this.getSparkVersion().equals(otherJobClusterNewCluster.getSparkVersion()) : otherJobClusterNewCluster.getSparkVersion() != null) return false;
        if (this.getNodeTypeID() != null ? !this.getNodeTypeID().equals(otherJobClusterNewCluster.getNodeTypeID()) : otherJobClusterNewCluster.getNodeTypeID() != null) return false;
        if (this.getSparkConf() != null ? !this.getSparkConf().equals(otherJobClusterNewCluster.getSparkConf()) : otherJobClusterNewCluster.getSparkConf() != null) return false;
        if (this.getAwsAttributes() != null ? !this.getAwsAttributes().equals(otherJobClusterNewCluster.getAwsAttributes()) : otherJobClusterNewCluster.getAwsAttributes() != null) return false;
        if (this.getAutoscale() != null ? !this.getAutoscale().equals(otherJobClusterNewCluster.getAutoscale()) : otherJobClusterNewCluster.getAutoscale() != null) return false;

        return true;
    }

    /**
     * Uses a 31 chain in declaration order, with nulls counting as 0. For example, a spark version
     * "a" (hash 97) with nothing else set gives 97 * 31^4 = 89581537.
     */
    public int hashCode() {
        int result;
        result = (this.getSparkVersion() != null ? this.getSparkVersion().hashCode() : 0);
        result = 31 * result + (this.getNodeTypeID() != null ? this.getNodeTypeID().hashCode() : 0);
        result = 31 * result + (this.getSparkConf() != null ? this.getSparkConf().hashCode() : 0);
        result = 31 * result + (this.getAwsAttributes() != null ? this.getAwsAttributes().hashCode() : 0);
        result = 31 * result + (this.getAutoscale() != null ? this.getAutoscale().hashCode() : 0);
        return result;
    }

    /**
     * The two string fields are printed in single quotes, and the nested parts use their own
     * toString.
     */
    @Override
    public String toString()
    {
        return "JobClusterNewCluster{" +
                "sparkVersion='" + sparkVersion + '\'' +
                ", nodeTypeID='" + nodeTypeID + '\'' +
                ", sparkConf=" + sparkConf +
                ", awsAttributes=" + awsAttributes +
                ", autoscale=" + autoscale +
                '}';
    }
}
