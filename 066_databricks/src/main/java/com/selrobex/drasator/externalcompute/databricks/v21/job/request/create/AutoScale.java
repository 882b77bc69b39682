/*
 * Holds the minimum and maximum worker counts of a cluster's autoscale block under min_workers and
 * max_workers; NewCluster carries one as its autoscale property.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.request.create;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Both counts are primitive longs, so NON_NULL never drops them and an unset instance still writes
 * 0 for each.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AutoScale {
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
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AutoScale)) return false;

        AutoScale that = (AutoScale) o;

        if (getMinWorkers() != that.getMinWorkers()) return false;
        return getMaxWorkers() == that.getMaxWorkers();
    }

    /**
     * Each long is folded to an int by XORing its high and low 32 bits, then chained with 31; for
     * minWorkers 2 and maxWorkers 8 the result is 31*2+8 = 70.
     */
    @Override
    public int hashCode() {
        int result = (int) (getMinWorkers() ^ (getMinWorkers() >>> 32));
        result = 31 * result + (int) (getMaxWorkers() ^ (getMaxWorkers() >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "AutoScale{" +
                "minWorkers=" + minWorkers +
                ", maxWorkers=" + maxWorkers +
                '}';
    }
}
