/*
 * Holds a pair of worker bounds, read from and written to JSON under the keys min_workers and
 * max_workers, and compares instances by value over both bounds.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.response.status;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Autoscale implements Serializable {
    /**
     * Both bounds are primitive longs, so an absent JSON key leaves them at 0, and NON_NULL never
     * drops them from output.
     */
    private long minWorkers;
    private long maxWorkers;

    @JsonProperty("min_workers")
    public long getMinWorkers() {
        return minWorkers;
    }

    @JsonProperty("min_workers")
    public void setMinWorkers(long value) {
        this.minWorkers = value;
    }

    @JsonProperty("max_workers")
    public long getMaxWorkers() {
        return maxWorkers;
    }

    @JsonProperty("max_workers")
    public void setMaxWorkers(long value) {
        this.maxWorkers = value;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Autoscale)) return false;

        Autoscale otherAutoScale = (Autoscale) other;

        if (this.getMinWorkers() != otherAutoScale.getMinWorkers()) return false;
        return this.getMaxWorkers() == otherAutoScale.getMaxWorkers();
    }

    @Override
    public int hashCode() {
        // Each long is folded into an int by XORing its high and low halves, then combined with a
        // factor of 31; for min 2 and max 8 the result is 2, then 31*2+8 = 70.
        int result = (int) (getMinWorkers() ^ (getMinWorkers() >>> 32));
        result = 31 * result + (int) (getMaxWorkers() ^ (getMaxWorkers() >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "Autoscale{" +
                "minWorkers=" + minWorkers +
                ", maxWorkers=" + maxWorkers +
                '}';
    }
}
