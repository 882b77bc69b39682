/*
 * Holds a package name and a repository string bound to the JSON keys package and repo, and
 * compares and hashes instances by both values.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.response.status;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class CRAN implements Serializable {
    private String cranPackage;
    private String repo;

    @JsonProperty("package")
    public String getCRANPackage() {
        return cranPackage;
    }

    @JsonProperty("package")
    public void setCRANPackage(String value) {
        this.cranPackage = value;
    }

    @JsonProperty("repo")
    public String getRepo() {
        return repo;
    }

    @JsonProperty("repo")
    public void setRepo(String value) {
        this.repo = value;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof CRAN)) return false;

        CRAN otherCRAN = (CRAN) other;

        // Objects.equals and the ternary on the next line are both null-safe: two nulls match, and
        // a null never matches a value.
        if (!Objects.equals(cranPackage, otherCRAN.cranPackage)) return false;
        return this.getRepo() != null ? this.getRepo().equals(otherCRAN.getRepo()) : otherCRAN.getRepo() == null;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal instances hash alike; with
        // both fields null the result is 0.
        int result = cranPackage != null ? cranPackage.hashCode() : 0;
        result = 31 * result + (getRepo() != null ? getRepo().hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "CRAN{" +
                "cranPackage='" + cranPackage + '\'' +
                ", repo='" + repo + '\'' +
                '}';
    }
}
