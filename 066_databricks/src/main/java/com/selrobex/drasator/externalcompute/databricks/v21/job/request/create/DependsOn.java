/*
 * Wraps a single task_key string with value equality on that key; a null key is omitted from the
 * JSON.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.request.create;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class DependsOn {
    private String taskKey;

    @JsonProperty("task_key")
    public String getTaskKey() {
        return taskKey;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DependsOn)) return false;

        DependsOn dependsOn = (DependsOn) o;

        return getTaskKey() != null ? getTaskKey().equals(dependsOn.getTaskKey()) : dependsOn.getTaskKey() == null;
    }

    /**
     * Uses the key's own hash, or 0 when the key is null, matching equals, which treats two null
     * keys as equal.
     */
    @Override
    public int hashCode() {
        return getTaskKey() != null ? getTaskKey().hashCode() : 0;
    }

    @Override
    public String toString() {
        return "DependsOn{" +
                "taskKey='" + taskKey + '\'' +
                '}';
    }

    @JsonProperty("task_key")
    public void setTaskKey(String value) {
        this.taskKey = value;
    }
}
