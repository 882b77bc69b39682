/*
 * Wraps a single Spark configuration flag from the response, with equals, hashCode and toString
 * all based on that one boolean.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.response.status;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL;

@JsonInclude(NON_NULL)
public class SparkConf implements Serializable {
    /**
     * Primitive, so a missing key leaves it false, and it is always written.
     */
    private boolean sparkSpeculation;

    /**
     * The key contains a literal dot and is matched as one flat property name, not as a nested
     * speculation object under spark.
     */
    @JsonProperty("spark.speculation")
    public boolean getSparkSpeculation() { return sparkSpeculation; }

    @JsonProperty("spark.speculation")
    public void setSparkSpeculation(boolean value) { this.sparkSpeculation = value; }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;

        if (!(other instanceof SparkConf)) {
            return false;
        }

        SparkConf otherSparkConf = (SparkConf) other;
        return getSparkSpeculation() == otherSparkConf.getSparkSpeculation();
    }

    @Override
    public int hashCode() {
        return getSparkSpeculation() ? 1 : 0;
    }

    @Override
    public String toString() {
        return "SparkConf{" +
                "sparkSpeculation=" + sparkSpeculation +
                '}';
    }
}
