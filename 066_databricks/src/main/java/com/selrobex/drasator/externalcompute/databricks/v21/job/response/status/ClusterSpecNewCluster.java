/*
 * Holds one cluster definition from a job status response as a Jackson-bound bean. Each private
 * field is read and written only through a getter/setter pair whose @JsonProperty gives its
 * snake_case key, so Jackson fills it when parsing and emits it when writing. Nested parts such as
 * autoscale, tags, log settings and init scripts are held as their own bean types, and this class
 * compares, hashes and prints them through their own methods. equals, hashCode and toString each
 * cover all sixteen fields, so whether two parsed instances compare equal also depends on how the
 * nested types implement equals.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.response.status;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

/**
 * NON_NULL drops only null references from written JSON. numWorkers and enableElasticDisk are
 * primitives that can never be null, so they are always written, as 0 and false when they were
 * never set or were missing from the parsed input.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ClusterSpecNewCluster implements Serializable
{
    /**
     * Primitive long, so a response without a num_workers key cannot be told apart from one that
     * sends 0.
     */
    private long numWorkers;
    /**
     * Held independently of numWorkers; setting one leaves the other as it was.
     */
    private Autoscale autoscale;
    private String sparkVersion;
    /**
     * sparkConf and sparkEnvVars both use the Spark type, so the two JSON objects bind to the same
     * shape.
     */
    private Spark sparkConf;
    private PurpleAwsAttributes awsAttributes;
    private String nodeTypeID;
    private String driverNodeTypeID;
    /**
     * The getter and setter pass this list reference through unchanged, so changes made to the
     * list on either side show up here.
     */
    private List<String> sshPublicKeys;
    private CustomTags customTags;
    private ClusterLogConf clusterLogConf;
    private List<InitScript> initScripts;
    private Spark sparkEnvVars;
    /**
     * Primitive boolean, so a missing enable_elastic_disk key reads as false.
     */
    private boolean enableElasticDisk;
    private String driverInstancePoolID;
    private String instancePoolID;
    private String policyID;

    @JsonProperty("num_workers")
    public long getNumWorkers()
    {
        return numWorkers;
    }

    @JsonProperty("num_workers")
    public void setNumWorkers(long value)
    {
        this.numWorkers = value;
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

    @JsonProperty("spark_conf")
    public Spark getSparkConf()
    {
        return sparkConf;
    }

    @JsonProperty("spark_conf")
    public void setSparkConf(Spark value)
    {
        this.sparkConf = value;
    }

    @JsonProperty("aws_attributes")
    public PurpleAwsAttributes getAwsAttributes()
    {
        return awsAttributes;
    }

    @JsonProperty("aws_attributes")
    public void setAwsAttributes(PurpleAwsAttributes value)
    {
        this.awsAttributes = value;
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

    @JsonProperty("driver_node_type_id")
    public String getDriverNodeTypeID()
    {
        return driverNodeTypeID;
    }

    @JsonProperty("driver_node_type_id")
    public void setDriverNodeTypeID(String value)
    {
        this.driverNodeTypeID = value;
    }

    /**
     * Jackson uses the key "ssh_public_keys" given in the annotation, so the capitalization of the
     * method name has no effect on the JSON.
     */
    @JsonProperty("ssh_public_keys")
    public List<String> getSSHPublicKeys()
    {
        return sshPublicKeys;
    }

    @JsonProperty("ssh_public_keys")
    public void setSSHPublicKeys(List<String> value)
    {
        this.sshPublicKeys = value;
    }

    @JsonProperty("custom_tags")
    public CustomTags getCustomTags()
    {
        return customTags;
    }

    @JsonProperty("custom_tags")
    public void setCustomTags(CustomTags value)
    {
        this.customTags = value;
    }

    @JsonProperty("cluster_log_conf")
    public ClusterLogConf getClusterLogConf()
    {
        return clusterLogConf;
    }

    @JsonProperty("cluster_log_conf")
    public void setClusterLogConf(ClusterLogConf value)
    {
        this.clusterLogConf = value;
    }

    @JsonProperty("init_scripts")
    public List<InitScript> getInitScripts()
    {
        return initScripts;
    }

    @JsonProperty("init_scripts")
    public void setInitScripts(List<InitScript> value)
    {
        this.initScripts = value;
    }

    @JsonProperty("spark_env_vars")
    public Spark getSparkEnvVars()
    {
        return sparkEnvVars;
    }

    @JsonProperty("spark_env_vars")
    public void setSparkEnvVars(Spark value)
    {
        this.sparkEnvVars = value;
    }

    @JsonProperty("enable_elastic_disk")
    public boolean getEnableElasticDisk()
    {
        return enableElasticDisk;
    }

    @JsonProperty("enable_elastic_disk")
    public void setEnableElasticDisk(boolean value)
    {
        this.enableElasticDisk = value;
    }

    @JsonProperty("driver_instance_pool_id")
    public String getDriverInstancePoolID()
    {
        return driverInstancePoolID;
    }

    @JsonProperty("driver_instance_pool_id")
    public void setDriverInstancePoolID(String value)
    {
        this.driverInstancePoolID = value;
    }

    @JsonProperty("instance_pool_id")
    public String getInstancePoolID()
    {
        return instancePoolID;
    }

    @JsonProperty("instance_pool_id")
    public void setInstancePoolID(String value)
    {
        this.instancePoolID = value;
    }

    @JsonProperty("policy_id")
    public String getPolicyID()
    {
        return policyID;
    }

    @JsonProperty("policy_id")
    public void setPolicyID(String value)
    {
        this.policyID = value;
    }

    /**
     * Primitives are compared with !=, and references are compared null-safely. Two nulls match, a
     * null never matches a non-null, and otherwise the referenced object's own equals decides. A
     * null argument fails the instanceof test and returns false.
     */
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ClusterSpecNewCluster)) return false;

        ClusterSpecNewCluster otherClusterSpecNewCluster = (ClusterSpecNewCluster) other;

        // The primitive fields are checked before the references. Each check returns false at the
        // first mismatch, so the later getters are not called.
        if (this.getNumWorkers() != otherClusterSpecNewCluster.getNumWorkers()) return false;
        if (this.getEnableElasticDisk() != otherClusterSpecNewCluster.getEnableElasticDisk()) return false;
        if (this.getAutoscale() != null ? !this.getAutoscale().equals(otherClusterSpecNewCluster.getAutoscale()) : otherClusterSpecNewCluster.getAutoscale() != null) return false;
        if (this.getSparkVersion() != null ? !this.getSparkVersion().equals(otherClusterSpecNewCluster.getSparkVersion()) : otherClusterSpecNewCluster.getSparkVersion() != null) return false;
        if (this.getSparkConf() != null ? !this.getSparkConf().equals(otherClusterSpecNewCluster.getSparkConf()) : otherClusterSpecNewCluster.getSparkConf() != null) return false;
        if (this.getAwsAttributes() != null ? !this.getAwsAttributes().equals(otherClusterSpecNewCluster.getAwsAttributes()) : otherClusterSpecNewCluster.getAwsAttributes() != null) return false;
        if (this.getNodeTypeID() != null ? !this.getNodeTypeID().equals(otherClusterSpecNewCluster.getNodeTypeID()) : otherClusterSpecNewCluster.getNodeTypeID() != null) return false;
        if (this.getDriverNodeTypeID() != null ? !this.getDriverNodeTypeID().equals(otherClusterSpecNewCluster.getDriverNodeTypeID()) : otherClusterSpecNewCluster.getDriverNodeTypeID() != null) return false;
        // This line reads the field directly instead of calling the getter, and Objects.equals
        // applies the same null rule. List equality goes by element and by order, so the same keys
        // in a different order make the objects unequal.
        if (!Objects.equals(this.sshPublicKeys, otherClusterSpecNewCluster.sshPublicKeys)) return false;
        if (this.getCustomTags() != null ? !this.getCustomTags().equals(otherClusterSpecNewCluster.getCustomTags()) : otherClusterSpecNewCluster.getCustomTags() != null) return false;
        if (this.getClusterLogConf() != null ? !this.getClusterLogConf().equals(otherClusterSpecNewCluster.getClusterLogConf()) : otherClusterSpecNewCluster.getClusterLogConf() != null) return false;
        // List equality here calls InitScript.equals on each pair of elements, in order.
        if (this.getInitScripts() != null ? !this.getInitScripts().equals(otherClusterSpecNewCluster.getInitScripts()) : otherClusterSpecNewCluster.getInitScripts() != null) return false;
        if (this.getSparkEnvVars() != null ? !this.getSparkEnvVars().equals(otherClusterSpecNewCluster.getSparkEnvVars()) : otherClusterSpecNewCluster.getSparkEnvVars() != null) return false;
        if (this.getDriverInstancePoolID() != null ? !this.getDriverInstancePoolID().equals(otherClusterSpecNewCluster.getDriverInstancePoolID()) : otherClusterSpecNewCluster.getDriverInstancePoolID() != null) return false;
        if (this.getInstancePoolID() != null ? !this.getInstancePoolID().equals(otherClusterSpecNewCluster.getInstancePoolID()) : otherClusterSpecNewCluster.getInstancePoolID() != null) return false;

        if (this.getPolicyID() != null ? !this.getPolicyID().equals(otherClusterSpecNewCluster.getPolicyID()) : otherClusterSpecNewCluster.getPolicyID() != null) return false;

        return true;
    }

    /**
     * Folds each field into a multiply-by-31 chain, using 0 for a null reference, so objects that
     * are equal under equals get the same hash. The order differs from equals, with
     * enableElasticDisk after sparkEnvVars. That changes only the resulting number, not the
     * consistency between the two methods.
     */
    public int hashCode() {
        int result;
        // Folds the long the same way Long.hashCode does. For example, 8 gives 8 ^ 0 = 8, while
        // 4294967296 gives 4294967296 ^ 1, whose low 32 bits are 1, so bits above 32 still change
        // the hash.
        result = (int)(getNumWorkers() ^ (getNumWorkers() >>> 32));
        result = 31 * result + (this.getAutoscale() != null ? this.getAutoscale().hashCode() : 0);
        result = 31 * result + (this.getSparkVersion() != null ? this.getSparkVersion().hashCode() : 0);
        result = 31 * result + (this.getSparkConf() != null ? this.getSparkConf().hashCode() : 0);
        result = 31 * result + (this.getAwsAttributes() != null ? this.getAwsAttributes().hashCode() : 0);
        result = 31 * result + (this.getNodeTypeID() != null ? this.getNodeTypeID().hashCode() : 0);
        result = 31 * result + (this.getDriverNodeTypeID() != null ? this.getDriverNodeTypeID().hashCode() : 0);
        result = 31 * result + (this.sshPublicKeys != null ? this.sshPublicKeys.hashCode() : 0);
        result = 31 * result + (this.getCustomTags() != null ? this.getCustomTags().hashCode() : 0);
        result = 31 * result + (this.getClusterLogConf() != null ? this.getClusterLogConf().hashCode() : 0);
        result = 31 * result + (this.getInitScripts() != null ? this.getInitScripts().hashCode() : 0);
        result = 31 * result + (this.getSparkEnvVars() != null ? this.getSparkEnvVars().hashCode() : 0);
        // The boolean adds 1 when true and 0 when false; a running result of 10 becomes 310 or 311
        // here.
        result = 31 * result + (this.getEnableElasticDisk() ? 1 : 0);
        result = 31 * result + (this.getDriverInstancePoolID() != null ? this.getDriverInstancePoolID().hashCode() : 0);
        result = 31 * result + (this.getInstancePoolID() != null ? this.getInstancePoolID().hashCode() : 0);
        result = 31 * result + (this.getPolicyID() != null ? this.getPolicyID().hashCode() : 0);
        return result;
    }

    /**
     * String fields are wrapped in single quotes, and nested objects use their own toString. An
     * unset sparkVersion therefore prints as sparkVersion='null', while an unset autoscale prints
     * as autoscale=null.
     */
    @Override
    public String toString()
    {
        return "ClusterSpecNewCluster{" +
                "numWorkers=" + numWorkers +
                ", autoscale=" + autoscale +
                ", sparkVersion='" + sparkVersion + '\'' +
                ", sparkConf=" + sparkConf +
                ", awsAttributes=" + awsAttributes +
                ", nodeTypeID='" + nodeTypeID + '\'' +
                ", driverNodeTypeID='" + driverNodeTypeID + '\'' +
                ", sshPublicKeys=" + sshPublicKeys +
                ", customTags=" + customTags +
                ", clusterLogConf=" + clusterLogConf +
                ", initScripts=" + initScripts +
                ", sparkEnvVars=" + sparkEnvVars +
                ", enableElasticDisk=" + enableElasticDisk +
                ", driverInstancePoolID='" + driverInstancePoolID + '\'' +
                ", instancePoolID='" + instancePoolID + '\'' +
                ", policyID='" + policyID + '\'' +
                '}';
    }
}
