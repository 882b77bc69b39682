/*
 * Binds a JSON object holding one task_key string, stored as taskKey on the Java side. Equality,
 * hashing and printing all rest on that single key.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.response.status;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class DependsOn implements Serializable
{
    private String taskKey;

    @JsonProperty("task_key")
    public String getTaskKey()
    {
        return taskKey;
    }

    @JsonProperty("task_key")
    public void setTaskKey(String value)
    {
        this.taskKey = value;
    }

    /**
     * Equal when the task keys are equal or both null. A null argument or an object of another
     * type fails the instanceof test and returns false.
     */
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DependsOn)) return false;

        DependsOn otherDependsOn = (DependsOn) other;

        if (this.getTaskKey() != null ? !this.getTaskKey().equals(otherDependsOn.getTaskKey()) : otherDependsOn.getTaskKey() != null) return false;

        return true;
    }

    /**
     * Returns the key's string hash, or 0 when the key is null, so equal objects hash alike.
     */
    public int hashCode() {
        int result;
        result = (this.getTaskKey() != null ? this.getTaskKey().hashCode() : 0);
        return result;
    }

    @Override
    public String toString()
    {
        return "DependsOn{" +
                "taskKey='" + taskKey + '\'' +
                '}';
    }
}
