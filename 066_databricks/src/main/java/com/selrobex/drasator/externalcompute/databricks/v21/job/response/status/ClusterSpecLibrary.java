/*
 * Holds one library entry of a cluster spec: three strings (jar, egg and whl), two fields of type
 * CRAN under the keys pypi and cran, and one Maven field. Jackson reads and writes each field
 * under its annotated key, and NON_NULL drops unset fields on output. Equality, hashing and the
 * string form cover all six fields, and the two CRAN-typed fields reuse the equals and hashCode of
 * CRAN.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.response.status;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ClusterSpecLibrary implements Serializable {
    private String jar;
    private String egg;
    private String whl;
    /**
     * Because this field is typed as CRAN, a pypi entry is read from JSON as an object with
     * package and repo keys.
     */
    private CRAN pypi;
    private Maven maven;
    private CRAN cran;

    @JsonProperty("jar")
    public String getJar() {
        return jar;
    }

    @JsonProperty("jar")
    public void setJar(String value) {
        this.jar = value;
    }

    @JsonProperty("egg")
    public String getEgg() {
        return egg;
    }

    @JsonProperty("egg")
    public void setEgg(String value) {
        this.egg = value;
    }

    @JsonProperty("whl")
    public String getWhl() {
        return whl;
    }

    @JsonProperty("whl")
    public void setWhl(String value) {
        this.whl = value;
    }

    @JsonProperty("pypi")
    public CRAN getPypi() {
        return pypi;
    }

    @JsonProperty("pypi")
    public void setPypi(CRAN value) {
        this.pypi = value;
    }

    @JsonProperty("maven")
    public Maven getMaven() {
        return maven;
    }

    @JsonProperty("maven")
    public void setMaven(Maven value) {
        this.maven = value;
    }

    @JsonProperty("cran")
    public CRAN getCRAN() {
        return cran;
    }

    @JsonProperty("cran")
    public void setCRAN(CRAN value) {
        this.cran = value;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ClusterSpecLibrary)) return false;

        ClusterSpecLibrary otherClusterSpecLibrary = (ClusterSpecLibrary) other;

        // Fields are checked in declaration order and the first mismatch returns false; each
        // null-or-equals test treats two nulls as equal.
        if (this.getJar() != null ? !this.getJar().equals(otherClusterSpecLibrary.getJar()) : otherClusterSpecLibrary.getJar() != null)
            return false;
        if (this.getEgg() != null ? !this.getEgg().equals(otherClusterSpecLibrary.getEgg()) : otherClusterSpecLibrary.getEgg() != null)
            return false;
        if (this.getWhl() != null ? !this.getWhl().equals(otherClusterSpecLibrary.getWhl()) : otherClusterSpecLibrary.getWhl() != null)
            return false;
        if (this.getPypi() != null ? !this.getPypi().equals(otherClusterSpecLibrary.getPypi()) : otherClusterSpecLibrary.getPypi() != null)
            return false;
        if (this.getMaven() != null ? !this.getMaven().equals(otherClusterSpecLibrary.getMaven()) : otherClusterSpecLibrary.getMaven() != null)
            return false;
        // Reads the cran field directly rather than through getCRAN; Objects.equals gives the same
        // null handling as the checks above.
        return Objects.equals(cran, otherClusterSpecLibrary.cran);
    }

    @Override
    public int hashCode() {
        // Uses the same six fields as equals, in the same order, folding each in with 31 and
        // counting null as 0; with only jar set, the result is the hash of the jar string times 31
        // to the fifth power, wrapping on int overflow.
        int result = getJar() != null ? getJar().hashCode() : 0;
        result = 31 * result + (getEgg() != null ? getEgg().hashCode() : 0);
        result = 31 * result + (getWhl() != null ? getWhl().hashCode() : 0);
        result = 31 * result + (getPypi() != null ? getPypi().hashCode() : 0);
        result = 31 * result + (getMaven() != null ? getMaven().hashCode() : 0);
        result = 31 * result + (cran != null ? cran.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // String fields appear in single quotes and nested objects through their own toString, so
        // an unset jar prints as jar='null'.
        return "ClusterSpecLibrary{" +
                "jar='" + jar + '\'' +
                ", egg='" + egg + '\'' +
                ", whl='" + whl + '\'' +
                ", pypi=" + pypi +
                ", maven=" + maven +
                ", cran=" + cran +
                '}';
    }
}
