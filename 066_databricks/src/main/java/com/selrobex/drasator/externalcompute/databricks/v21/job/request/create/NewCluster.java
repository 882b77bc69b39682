/*
 * Describes a cluster to create: Spark version and node type strings plus a nested Spark
 * configuration, AWS attributes and autoscale limits, written under spark_version, node_type_id,
 * spark_conf, aws_attributes and autoscale. Every field is an object reference, so NON_NULL drops
 * each one left unset. JobCluster carries an instance as its new_cluster, and equality and hashing
 * reach down into the AwsAttributes and AutoScale values.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.request.create;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class NewCluster {

    private String sparkVersion;
    private String nodeTypeID;
    private SparkConf sparkConf;
    private AwsAttributes awsAttributes;
    /**
     * The setter keeps the given AutoScale reference, so changing that object's worker counts
     * later also changes this cluster's JSON and hash.
     */
    private AutoScale autoscale;

    @JsonProperty("spark_version")
    public String getSparkVersion() {
        return sparkVersion;
    }

    @JsonProperty("spark_version")
    public void setSparkVersion(String value) {
        this.sparkVersion = value;
    }

    @JsonProperty("node_type_id")
    public String getNodeTypeID() {
        return nodeTypeID;
    }

    @JsonProperty("node_type_id")
    public void setNodeTypeID(String value) {
        this.nodeTypeID = value;
    }

    @JsonProperty("spark_conf")
    public SparkConf getSparkConf() {
        return sparkConf;
    }

    @JsonProperty("spark_conf")
    public void setSparkConf(SparkConf value) {
        this.sparkConf = value;
    }

    @JsonProperty("aws_attributes")
    public AwsAttributes getAwsAttributes() {
        return awsAttributes;
    }

    @JsonProperty("aws_attributes")
    public void setAwsAttributes(AwsAttributes value) {
        this.awsAttributes = value;
    }

    @JsonProperty("autoscale")
    public AutoScale getAutoscale() {
        return autoscale;
    }

    @JsonProperty("autoscale")
    public void setAutoscale(AutoScale value) {
        this.autoscale = value;
    }

    /**
     * Compares the five fields in declaration order, each null-safely, and stops at the first
     * mismatch.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NewCluster)) return false;

        NewCluster that = (NewCluster) o;

        if (getSparkVersion() != null ? !getSparkVersion().equals(that.getSparkVersion()) : that.getSparkVersion() != null)
            return false;
        if (getNodeTypeID() != null ? !getNodeTypeID().equals(that.getNodeTypeID()) : that.getNodeTypeID() != null)
            return false;
        if (getSparkConf() != null ? !getSparkConf().equals(that.getSparkConf()) : that.getSparkConf() != null)
            return false;
        if (getAwsAttributes() != null ? !getAwsAttributes().equals(that.getAwsAttributes()) : that.getAwsAttributes() != null)
            return false;
        return getAutoscale() != null ? getAutoscale().equals(that.getAutoscale()) : that.getAutoscale() == null;
    }

    /**
     * Each field adds its hash, or 0 when null, in a 31-based chain. A cluster with only autoscale
     * set, at 2 and 8 workers, hashes to 70, because the four leading nulls keep the chain at 0.
     */
    @Override
    public int hashCode() {
        int result = getSparkVersion() != null ? getSparkVersion().hashCode() : 0;
        result = 31 * result + (getNodeTypeID() != null ? getNodeTypeID().hashCode() : 0);
        result = 31 * result + (getSparkConf() != null ? getSparkConf().hashCode() : 0);
        result = 31 * result + (getAwsAttributes() != null ? getAwsAttributes().hashCode() : 0);
        result = 31 * result + (getAutoscale() != null ? getAutoscale().hashCode() : 0);
        return result;
    }

    /**
     * Strings are printed in single quotes and nested objects through their own toString, so a
     * null Spark configuration prints as null.
     */
    @Override
    public String toString() {
        return "NewCluster{" +
                "sparkVersion='" + sparkVersion + '\'' +
                ", nodeTypeID='" + nodeTypeID + '\'' +
                ", sparkConf=" + sparkConf +
                ", awsAttributes=" + awsAttributes +
                ", autoscale=" + autoscale +
                '}';
    }
}
