/*
 * Binds one init-script entry, which may carry a dbfs, a file and an S3 sub-object; any
 * combination of these may be set, including none. The first two share the Dbfs type, so each
 * holds just a destination string. Equality and hashing run over all three slots in the same
 * order.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.response.status;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class InitScript implements Serializable
{
    private Dbfs dbfs;
    private Dbfs file;
    private S3 s3;

    @JsonProperty("dbfs")
    public Dbfs getDbfs()
    {
        return dbfs;
    }

    @JsonProperty("dbfs")
    public void setDbfs(Dbfs value)
    {
        this.dbfs = value;
    }

    @JsonProperty("file")
    public Dbfs getFile()
    {
        return file;
    }

    @JsonProperty("file")
    public void setFile(Dbfs value)
    {
        this.file = value;
    }

    /**
     * Jackson binds this field to the upper-case key "S3" named here, not to the field name s3.
     */
    @JsonProperty("S3")
    public S3 getS3()
    {
        return s3;
    }

    @JsonProperty("S3")
    public void setS3(S3 value)
    {
        this.s3 = value;
    }

    /**
     * Two entries are equal only when dbfs, file and s3 each match, with null matching only null.
     * So an entry with a path under dbfs is not equal to one with the same path under file.
     */
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof InitScript)) return false;

        InitScript otherInitScript = (InitScript) other;

        if (this.getDbfs() != null ? !this.getDbfs().equals(otherInitScript.getDbfs()) : otherInitScript.getDbfs() != null) return false;
        if (this.getFile() != null ? !this.getFile().equals(otherInitScript.getFile()) : otherInitScript.getFile() != null) return false;
        if (this.getS3() != null ? !this.getS3().equals(otherInitScript.getS3()) : otherInitScript.getS3() != null) return false;

        return true;
    }

    /**
     * Uses the same 31 chain in the order dbfs, file, s3, with each null counting as 0. With only
     * file set, the result is that Dbfs hash times 31.
     */
    public int hashCode() {
        int result;
        result = (this.getDbfs() != null ? this.getDbfs().hashCode() : 0);
        result = 31 * result + (this.getFile() != null ? this.getFile().hashCode() : 0);
        result = 31 * result + (this.getS3() != null ? this.getS3().hashCode() : 0);
        return result;
    }

    @Override
    public String toString()
    {
        return "InitScript{" +
                "dbfs=" + dbfs +
                ", file=" + file +
                ", s3=" + s3 +
                '}';
    }
}
