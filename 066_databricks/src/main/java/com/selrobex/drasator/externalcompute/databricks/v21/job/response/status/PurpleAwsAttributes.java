package com.selrobex.drasator.externalcompute.databricks.v21.job.response.status;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Attributes are helpful in running a job on AWS specific instances
 */
@JsonInclude (JsonInclude.Include.NON_NULL)
public class PurpleAwsAttributes implements Serializable {
    // The six long fields are primitives: a key missing from the JSON reads as 0, and NON_NULL
    // cannot omit them, so serializing always writes all six, as 0 when unset. Only the four
    // String fields can be absent.
    private long firstOnDemand;
    private String availability;
    private String zoneID;
    private String instanceProfileArn;
    private long spotBidPricePercent;
    private String ebsVolumeType;
    private long ebsVolumeCount;
    private long ebsVolumeSize;
    private long ebsVolumeIops;
    private long ebsVolumeThroughput;

    /**
     * The first first_on_demand nodes of the cluster will be provisioned as on-demand instances.
     * The rest of the nodes uses the instance types specified by availability parameter.
     * @return
     * The first_on_demand
     */
    @JsonProperty("first_on_demand")
    public long getFirstOnDemand() {
        // 0 when the JSON did not contain first_on_demand, the same as an explicit 0.
        return firstOnDemand;
    }

    /**
     * The first first_on_demand nodes of the cluster will be provisioned as on-demand instances.
     * The rest of the nodes uses the instance types specified by availability parameter.
     * @param firstOnDemand
     * The first_on_demand
     */
    @JsonProperty("first_on_demand")
    public void setFirstOnDemand(long firstOnDemand) {
        this.firstOnDemand = firstOnDemand;
    }

    /**
     * Availability class of the nodes, for example SPOT, ON_DEMAND or SPOT_WITH_FALLBACK.
     * @return
     * The availability
     */
    @JsonProperty("availability")
    public String getAvailability() {
        return availability;
    }

    /**
     * Availability class of the nodes, for example SPOT, ON_DEMAND or SPOT_WITH_FALLBACK.
     * @param availability
     * The availability
     */
    @JsonProperty("availability")
    public void setAvailability(String availability) {
        this.availability = availability;
    }

    /**
     * This identifies the zone of operation for all the nodes of the cluster.
     * This can be set to 'auto' so that Databricks will find the best AZ on your behalf.
     * @return
     * The zone_id
     */
    @JsonProperty("zone_id")
    public String getZoneID() {
        return zoneID;
    }

    /**
     * This identifies the zone of operation for all the nodes of the cluster.
     * This can be set to 'auto' so that Databricks will find the best AZ on your behalf.
     * @param zoneID
     * The zone_id
     */
    @JsonProperty("zone_id")
    public void setZoneID(String zoneID) {
        this.zoneID = zoneID;
    }

    /**
     * ARN of the instance profile the nodes use to access AWS resources with assumed IAM roles.
     * Databricks does not have any way to validate whether this role exists.
     * @return
     * The instance_profile_arn
     */
    @JsonProperty("instance_profile_arn")
    public String getInstanceProfileArn() {
        return instanceProfileArn;
    }

    /**
     * ARN of the instance profile the nodes use to access AWS resources with assumed IAM roles.
     * Databricks does not have any way to validate whether this role exists.
     * @param instanceProfileArn
     * The instance_profile_arn
     */
    @JsonProperty("instance_profile_arn")
    public void setInstanceProfileArn(String instanceProfileArn) {
        this.instanceProfileArn = instanceProfileArn;
    }

    /**
     * The max price for AWS spot instances, as a percentage of the corresponding instance type's on-demand price.
     * @return
     * The spot_bid_price_percent
     */
    @JsonProperty("spot_bid_price_percent")
    public long getSpotBidPricePercent() {
        return spotBidPricePercent;
    }

    /**
     * The max price for AWS spot instances, as a percentage of the corresponding instance type's on-demand price.
     * @param spotBidPricePercent
     * The spot_bid_price_percent
     */
    @JsonProperty("spot_bid_price_percent")
    public void setSpotBidPricePercent(long spotBidPricePercent) {
        this.spotBidPricePercent = spotBidPricePercent;
    }

    /**
     * The type of EBS volume that will be launched with this cluster.
     * Valid values are GENERAL_PURPOSE_SSD or THROUGHPUT_OPTIMIZED_HDD.
     * Use this option only if the instance type you specify is EBS-optimized.
     * By default, the value is dependent on the instance type you specify.
     * @return
     * The ebs_volume_type
     */
    @JsonProperty("ebs_volume_type")
    public String getEbsVolumeType() {
        return ebsVolumeType;
    }

    /**
     * The type of EBS volume that will be launched with this cluster.
     * Valid values are GENERAL_PURPOSE_SSD or THROUGHPUT_OPTIMIZED_HDD.
     * Use this option only if the instance type you specify is EBS-optimized.
     * By default, the value is dependent on the instance type you specify.
     * @param ebsVolumeType
     * The ebs_volume_type
     */
    @JsonProperty("ebs_volume_type")
    public void setEbsVolumeType(String ebsVolumeType) {
        this.ebsVolumeType = ebsVolumeType;
    }

    /**
     * The count of EBS volumes that will be launched with this cluster.
     * @return
     * The ebs_volume_count
     */
    @JsonProperty("ebs_volume_count")
    public long getEbsVolumeCount() {
        return ebsVolumeCount;
    }

    /**
     * The count of EBS volumes that will be launched with this cluster.
     * @param ebsVolumeCount
     * The ebs_volume_count
     */
    @JsonProperty("ebs_volume_count")
    public void setEbsVolumeCount(long ebsVolumeCount) {
        this.ebsVolumeCount = ebsVolumeCount;
    }

    /**
     * The size of each EBS volume (in GiB) that will be launched for each instance.
     * @return
     * The ebs_volume_size
     */
    @JsonProperty("ebs_volume_size")
    public long getEbsVolumeSize() {
        return ebsVolumeSize;
    }

    /**
     * The size of each EBS volume (in GiB) that will be launched for each instance.
     * @param ebsVolumeSize
     * The ebs_volume_size
     */
    @JsonProperty("ebs_volume_size")
    public void setEbsVolumeSize(long ebsVolumeSize) {
        this.ebsVolumeSize = ebsVolumeSize;
    }

    /**
     * If using gp3 volumes, what IOPS to use for the disk. If this is not set, the maximum performance of a gp2 volume with the same volume size will be used.
     * @return
     * The ebs_volume_iops
     */
    @JsonProperty("ebs_volume_iops")
    public long getEbsVolumeIops() {
        return ebsVolumeIops;
    }

    /**
     * If using gp3 volumes, what IOPS to use for the disk. If this is not set, the maximum performance of a gp2 volume with the same volume size will be used.
     * @param ebsVolumeIops
     * The ebs_volume_iops
     */
    @JsonProperty("ebs_volume_iops")
    public void setEbsVolumeIops(long ebsVolumeIops) {
        this.ebsVolumeIops = ebsVolumeIops;
    }

    /**
     * If using gp3 volumes, what throughput to use for the disk. If this is not set, the maximum performance of a gp2 volume with the same volume size will be used.
     * @return
     * The ebs_volume_throughput
     */
    @JsonProperty("ebs_volume_throughput")
    public long getEbsVolumeThroughput() {
        return ebsVolumeThroughput;
    }

    /**
     * If using gp3 volumes, what throughput to use for the disk. If this is not set, the maximum performance of a gp2 volume with the same volume size will be used.
     * @param ebsVolumeThroughput
     * The ebs_volume_throughput
     */
    @JsonProperty("ebs_volume_throughput")
    public void setEbsVolumeThroughput(long ebsVolumeThroughput) {
        this.ebsVolumeThroughput = ebsVolumeThroughput;
    }

    // Covers all ten fields; a field added to the class needs to be added here, in hashCode and in
    // toString, or equals and hashCode can disagree.
    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }

        // Also false for null, since null is never an instance of any type.
        if (!(other instanceof PurpleAwsAttributes)) {
            return false;
        }

        PurpleAwsAttributes otherPurpleAwsAttributes = ((PurpleAwsAttributes) other);

        // Numeric fields are checked with != before the String fields; the order changes only how
        // soon a mismatch returns, not the result.
        if (this.getFirstOnDemand() != otherPurpleAwsAttributes.getFirstOnDemand()) {
            return false;
        }

        if (this.getSpotBidPricePercent() != otherPurpleAwsAttributes.getSpotBidPricePercent()) {
            return false;
        }

        if (this.getEbsVolumeCount() != otherPurpleAwsAttributes.getEbsVolumeCount()) {
            return false;
        }

        if (this.getEbsVolumeSize() != otherPurpleAwsAttributes.getEbsVolumeSize()) {
            return false;
        }

        if (this.getEbsVolumeIops() != otherPurpleAwsAttributes.getEbsVolumeIops()) {
            return false;
        }

        if (this.getEbsVolumeThroughput() != otherPurpleAwsAttributes.getEbsVolumeThroughput()) {
            return false;
        }

        // Null-safe: two nulls are equal, a null and a value are not. String comparison is
        // case-sensitive, so "SPOT" and "spot" differ.
        if (this.getAvailability() != null ? !this.getAvailability().equals(otherPurpleAwsAttributes.getAvailability())
                                           : otherPurpleAwsAttributes.getAvailability() != null) {
            return false;
        }

        if (this.getZoneID() != null ? !this.getZoneID().equals(otherPurpleAwsAttributes.getZoneID())
                                     : otherPurpleAwsAttributes.getZoneID() != null) {
            return false;
        }

        if (this.getInstanceProfileArn() != null ? !this.getInstanceProfileArn().equals(otherPurpleAwsAttributes.getInstanceProfileArn())
                                                 : otherPurpleAwsAttributes.getInstanceProfileArn() != null) {
            return false;
        }

        // The last check returns its result directly, with the same null handling as the ones
        // above.
        return this.getEbsVolumeType() != null ? this.getEbsVolumeType().equals(otherPurpleAwsAttributes.getEbsVolumeType())
                                               : otherPurpleAwsAttributes.getEbsVolumeType() == null;
    }

    @Override
    public int hashCode() {
        // Same folding as Long.hashCode: >>> binds tighter than ^, so this is v ^ (v >>> 32),
        // mixing the high 32 bits into the low ones before the int cast drops them. For v = 5 the
        // result is 5; for v = 4294967297 (2^32 + 1) it is 0.
        int result = (int) (this.getFirstOnDemand() ^ this.getFirstOnDemand() >>> 32);

        // Each further field multiplies by 31 and adds, so field order affects the result; a null
        // String adds 0.
        result = 31 * result + (this.getAvailability() != null ? this.getAvailability().hashCode()
                                                               : 0);

        result = 31 * result + (this.getZoneID() != null ? this.getZoneID().hashCode()
                                                         : 0);

        result = 31 * result + (this.getInstanceProfileArn() != null ? this.getInstanceProfileArn().hashCode()
                                                                     : 0);

        // A spot_bid_price_percent of 100 contributes 100 here, since its high 32 bits are zero.
        result = 31 * result + (int) (this.getSpotBidPricePercent() ^ this.getSpotBidPricePercent() >>> 32);

        result = 31 * result + (this.getEbsVolumeType() != null ? this.getEbsVolumeType().hashCode()
                                                                : 0);

        result = 31 * result + (int) (this.getEbsVolumeCount() ^ this.getEbsVolumeCount() >>> 32);

        result = 31 * result + (int) (this.getEbsVolumeSize() ^ this.getEbsVolumeSize() >>> 32);

        result = 31 * result + (int) (this.getEbsVolumeIops() ^ this.getEbsVolumeIops() >>> 32);

        result = 31 * result + (int) (this.getEbsVolumeThroughput() ^ this.getEbsVolumeThroughput() >>> 32);

        // Mixes fields in declaration order rather than the order equals checks them; only the set
        // of fields has to match.
        return result;
    }

    @Override
    public String toString() {
        // Strings are quoted and numbers are not, so an unset String prints as 'null' while an
        // unset number prints as 0.
        return "PurpleAwsAttributes{" +
               "firstOnDemand=" + firstOnDemand +
               ", availability='" + availability + '\'' +
               ", zoneID='" + zoneID + '\'' +
               ", instanceProfileArn='" + instanceProfileArn + '\'' +
               ", spotBidPricePercent=" + spotBidPricePercent +
               ", ebsVolumeType='" + ebsVolumeType + '\'' +
               ", ebsVolumeCount=" + ebsVolumeCount +
               ", ebsVolumeSize=" + ebsVolumeSize +
               ", ebsVolumeIops=" + ebsVolumeIops +
               ", ebsVolumeThroughput=" + ebsVolumeThroughput +
               '}';
    }
}
