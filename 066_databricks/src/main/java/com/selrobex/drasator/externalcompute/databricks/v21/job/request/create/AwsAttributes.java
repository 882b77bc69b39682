/*
 * Carries the availability and zone_id strings of a new cluster's AWS settings; NewCluster holds
 * one under aws_attributes, and null fields are left out of the JSON.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.request.create;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class AwsAttributes {
    private String availability;
    private String zoneID;

    @JsonProperty("availability")
    public String getAvailability() {
        return availability;
    }

    @JsonProperty("availability")
    public void setAvailability(String value) {
        this.availability = value;
    }

    @JsonProperty("zone_id")
    public String getZoneID() {
        return zoneID;
    }

    @JsonProperty("zone_id")
    public void setZoneID(String value) {
        this.zoneID = value;
    }

    /**
     * Compares both strings null-safely: two nulls match, but a null never matches a value, so an
     * unset zone never equals a set one.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AwsAttributes)) return false;
        AwsAttributes that = (AwsAttributes) o;
        if (getAvailability() != null ? !getAvailability().equals(that.getAvailability()) : that.getAvailability() != null)
            return false;
        return getZoneID() != null ? getZoneID().equals(that.getZoneID()) : that.getZoneID() == null;
    }

    /**
     * A null string adds 0, so an instance with both fields null hashes to 0, and one with only
     * availability set hashes to 31 times that string's hash.
     */
    @Override
    public int hashCode() {
        int result = getAvailability() != null ? getAvailability().hashCode() : 0;
        result = 31 * result + (getZoneID() != null ? getZoneID().hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "AwsAttributes{" +
                "availability='" + availability + '\'' +
                ", zoneID='" + zoneID + '\'' +
                '}';
    }
}
