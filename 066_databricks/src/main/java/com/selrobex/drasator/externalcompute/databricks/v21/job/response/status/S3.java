/*
 * Holds the S3 settings of a cluster log or init-script destination as read from, or written to,
 * JSON. Each of the seven fields has a getter and setter pair bound to one snake_case key, and
 * null fields are left out on output. No value is checked or parsed here: all are kept as strings
 * apart from the encryption flag. Equality and the hash code cover all seven fields.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.response.status;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

/**
 * An S3 destination of cluster logs or init scripts.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class S3 implements Serializable {
    private String destination;
    private String region;
    private String endpoint;
    /**
     * Boxed, so an absent flag stays null and is not written, which differs from an explicit
     * false.
     */
    private Boolean enableEncryption;
    /**
     * The encryption type and the KMS key are independent fields; nothing here requires the key
     * when a type is set, or requires enableEncryption to be true for either.
     */
    private String encryptionType;
    private String kmsKey;
    /**
     * Written under canned_acl and passed through unchanged.
     */
    private String cannedAcl;

    @JsonProperty("destination")
    public String getDestination() {
        return destination;
    }

    @JsonProperty("destination")
    public void setDestination(String value) {
        this.destination = value;
    }

    @JsonProperty("region")
    public String getRegion() {
        return region;
    }

    @JsonProperty("region")
    public void setRegion(String value) {
        this.region = value;
    }

    @JsonProperty("endpoint")
    public String getEndpoint() {
        return endpoint;
    }

    @JsonProperty("endpoint")
    public void setEndpoint(String value) {
        this.endpoint = value;
    }

    @JsonProperty("enable_encryption")
    public Boolean getEnableEncryption() {
        return enableEncryption;
    }

    @JsonProperty("enable_encryption")
    public void setEnableEncryption(Boolean value) {
        this.enableEncryption = value;
    }

    @JsonProperty("encryption_type")
    public String getEncryptionType() {
        return encryptionType;
    }

    @JsonProperty("encryption_type")
    public void setEncryptionType(String value) {
        this.encryptionType = value;
    }

    @JsonProperty("kms_key")
    public String getKmsKey() {
        return kmsKey;
    }

    @JsonProperty("kms_key")
    public void setKmsKey(String value) {
        this.kmsKey = value;
    }

    @JsonProperty("canned_acl")
    public String getCannedAcl() {
        return cannedAcl;
    }

    @JsonProperty("canned_acl")
    public void setCannedAcl(String value) {
        this.cannedAcl = value;
    }

    /**
     * Two instances are equal only when all seven fields match, with null matching null.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof S3)) return false;
        S3 that = (S3) other;
        return Objects.equals(destination, that.destination)
            && Objects.equals(region, that.region)
            && Objects.equals(endpoint, that.endpoint)
            && Objects.equals(enableEncryption, that.enableEncryption)
            && Objects.equals(encryptionType, that.encryptionType)
            && Objects.equals(kmsKey, that.kmsKey)
            && Objects.equals(cannedAcl, that.cannedAcl);
    }

    @Override
    public int hashCode() {
        return Objects.hash(destination, region, endpoint, enableEncryption, encryptionType, kmsKey, cannedAcl);
    }
}
