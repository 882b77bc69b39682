/*
 * Groups an optional Dbfs log target and an optional S3 log target under the JSON keys dbfs and
 * s3; NON_NULL leaves an unset target out of serialized output.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.response.status;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ClusterLogConf implements Serializable {
    private Dbfs dbfs;
    private S3 s3;


    @JsonProperty("dbfs")
    public Dbfs getDbfs() { return dbfs; }

    @JsonProperty("dbfs")
    public void setDbfs(Dbfs v) { this.dbfs = v; }

    @JsonProperty("s3")
    public S3 getS3() { return s3; }

    @JsonProperty("s3")
    public void setS3(S3 v) { this.s3 = v; }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ClusterLogConf)) return false;

        ClusterLogConf otherClusterLogConfig = (ClusterLogConf) other;

        // Equality and hashing delegate to the equals and hashCode of the Dbfs and S3 types, so
        // those two methods must agree for this class to behave correctly in sets and maps.
        if (this.getDbfs() != null ? !this.getDbfs().equals(otherClusterLogConfig.getDbfs()) : otherClusterLogConfig.getDbfs() != null)
            return false;
        return this.getS3() != null ? this.getS3().equals(otherClusterLogConfig.getS3()) : otherClusterLogConfig.getS3() == null;
    }

    @Override
    public int hashCode() {
        // With both targets null the hash is 0; with only s3 set it is the S3 hash alone.
        int result = getDbfs() != null ? getDbfs().hashCode() : 0;
        result = 31 * result + (getS3() != null ? getS3().hashCode() : 0);
        return result;
    }
}
