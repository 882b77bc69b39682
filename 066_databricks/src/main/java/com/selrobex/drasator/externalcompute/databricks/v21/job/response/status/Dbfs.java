/*
 * Binds a JSON object holding a single destination string, and compares, hashes and prints it by
 * that one value. InitScript uses this type for both its dbfs and file entries.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.response.status;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Dbfs implements Serializable
{
    private String destination;

    @JsonProperty("destination")
    public String getDestination()
    {
        return destination;
    }

    @JsonProperty("destination")
    public void setDestination(String value)
    {
        this.destination = value;
    }

    /**
     * Two instances are equal when their destination strings are equal or both null, so an empty
     * Dbfs equals any other empty one.
     */
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Dbfs)) return false;

        Dbfs otherDbfs = (Dbfs) other;

        if (this.getDestination() != null ? !this.getDestination().equals(otherDbfs.getDestination()) : otherDbfs.getDestination() != null) return false;

        return true;
    }

    /**
     * Returns the destination's string hash, or 0 when it is null, which keeps it in line with the
     * equality rule above.
     */
    public int hashCode() {
        int result;
        result = (this.getDestination() != null ? this.getDestination().hashCode() : 0);
        return result;
    }

    @Override
    public String toString()
    {
        return "Dbfs{" +
                "destination='" + destination + '\'' +
                '}';
    }
}
