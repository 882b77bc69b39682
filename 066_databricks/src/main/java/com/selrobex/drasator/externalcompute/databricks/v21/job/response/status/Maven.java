/*
 * Reads and writes one Maven library entry: coordinates, repo and exclusions map to JSON keys of
 * the same names. Null fields are omitted when written. Equality and the hash code cover all three
 * fields with null-safe comparisons, and the exclusions are compared as ordered lists.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.response.status;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

/**
 * A Maven library of a cluster: its coordinates, repository and excluded dependencies.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Maven implements Serializable {
    private String coordinates;
    private String repo;
    /**
     * Stored by reference exactly as the setter receives it; an absent list stays null rather than
     * empty, so readers must check for null.
     */
    private List<String> exclusions;

    @JsonProperty("coordinates")
    public String getCoordinates() {
        return coordinates;
    }

    @JsonProperty("coordinates")
    public void setCoordinates(String value) {
        this.coordinates = value;
    }

    @JsonProperty("repo")
    public String getRepo() {
        return repo;
    }

    @JsonProperty("repo")
    public void setRepo(String value) {
        this.repo = value;
    }

    @JsonProperty("exclusions")
    public List<String> getExclusions() {
        return exclusions;
    }

    @JsonProperty("exclusions")
    public void setExclusions(List<String> value) {
        this.exclusions = value;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Maven)) return false;
        Maven that = (Maven) other;
        return Objects.equals(coordinates, that.coordinates)
            && Objects.equals(repo, that.repo)
            && Objects.equals(exclusions, that.exclusions);
    }

    @Override
    public int hashCode() {
        return Objects.hash(coordinates, repo, exclusions);
    }
}
