/*
 * Models Spark configuration for a Databricks create request and holds only the speculation flag,
 * written under the literal key spark.speculation, which is one JSON key containing a dot rather
 * than a nested object.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.request.create;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A class that represents the fields of a single SparkConf that is part of a CreateRequest that will be submitted to Databricks.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SparkConf {
    /**
     * A primitive cannot be null, so NON_NULL never drops it and false is sent explicitly when the
     * flag was never set.
     */
    private boolean sparkSpeculation;

    @JsonProperty("spark.speculation")
    public boolean getSparkSpeculation() {
        return sparkSpeculation;
    }

    @JsonProperty("spark.speculation")
    public void setSparkSpeculation(boolean value) {
        this.sparkSpeculation = value;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SparkConf)) {
            return false;
        }

        SparkConf otherSparkConf = (SparkConf) other;

        return this.getSparkSpeculation() == otherSparkConf.getSparkSpeculation();

    }

    @Override
    public int hashCode() {
        // Maps true to 1 and false to 0, matching equals, which compares only this flag.
        return (this.getSparkSpeculation() ? 1 : 0);
    }

    @Override
    public String toString() {
        return "SparkConf{" +
                "sparkSpeculation=" + sparkSpeculation +
                '}';
    }
}
