/*
 * Binds a JSON object with an availability string and a zone_id string, each read and written
 * through an annotated getter/setter pair. JobClusterNewCluster uses it for its aws_attributes
 * key, while ClusterSpecNewCluster uses a different class for that same key.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.response.status;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class FluffyAwsAttributes implements Serializable
{
    private String availability;
    private String zoneID;

    @JsonProperty("availability")
    public String getAvailability()
    {
        return availability;
    }

    @JsonProperty("availability")
    public void setAvailability(String value)
    {
        this.availability = value;
    }

    @JsonProperty("zone_id")
    public String getZoneID()
    {
        return zoneID;
    }

    @JsonProperty("zone_id")
    public void setZoneID(String value)
    {
        this.zoneID = value;
    }

    /**
     * Both strings must match for the objects to be equal, and null matches only null.
     */
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof FluffyAwsAttributes)) return false;

        FluffyAwsAttributes otherFluffyAwsAttributes = (FluffyAwsAttributes) other;

        if (this.getAvailability() != null ? !this.getAvailability().equals(otherFluffyAwsAttributes.getAvailability()) : otherFluffyAwsAttributes.getAvailability() != null) return false;
        if (this.getZoneID() != null ? !this.getZoneID().equals(otherFluffyAwsAttributes.getZoneID()) : otherFluffyAwsAttributes.getZoneID() != null) return false;

        return true;
    }

    /**
     * The order of fields matters. Availability "a" (hash 97) with no zone gives 31 * 97 = 3007,
     * while zone "a" with no availability gives 97.
     */
    public int hashCode() {
        int result;
        result = (this.getAvailability() != null ? this.getAvailability().hashCode() : 0);
        result = 31 * result + (this.getZoneID() != null ? this.getZoneID().hashCode() : 0);
        return result;
    }

    @Override
    public String toString()
    {
        return "FluffyAwsAttributes{" +
                "availability='" + availability + '\'' +
                ", zoneID='" + zoneID + '\'' +
                '}';
    }
}
