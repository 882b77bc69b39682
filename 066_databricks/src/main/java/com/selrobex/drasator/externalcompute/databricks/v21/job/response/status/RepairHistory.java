/*
 * Maps one repair-history entry of a run status response. The snake_case keys start_time, end_time
 * and task_run_ids are bound to camelCase fields, and the nested state is read into the State type
 * of this package. Nulls are omitted when written, so a partly filled entry is written without
 * empty fields. Equality and the hash code cover all six fields, including the nested State and
 * the ordered list of task run ids.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.response.status;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

/**
 * One entry of the repair history of a run: the original run or a repair of it.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RepairHistory implements Serializable {
    private String type;
    /**
     * Boxed Longs keep a missing time as null, distinct from zero; the numbers are stored as the
     * response gives them, with no unit conversion here.
     */
    private Long startTime;
    private Long endTime;
    /**
     * Compared through State's own equals, so whether two entries are equal depends on how State
     * defines equality.
     */
    private State state;
    private Long id;
    /**
     * Ids of the task runs of this entry, kept in response order; the setter stores the list as
     * received.
     */
    private List<Long> taskRunIds;

    @JsonProperty("type")
    public String getType() {
        return type;
    }

    @JsonProperty("type")
    public void setType(String value) {
        this.type = value;
    }

    @JsonProperty("start_time")
    public Long getStartTime() {
        return startTime;
    }

    @JsonProperty("start_time")
    public void setStartTime(Long value) {
        this.startTime = value;
    }

    @JsonProperty("end_time")
    public Long getEndTime() {
        return endTime;
    }

    @JsonProperty("end_time")
    public void setEndTime(Long value) {
        this.endTime = value;
    }

    @JsonProperty("state")
    public State getState() {
        return state;
    }

    @JsonProperty("state")
    public void setState(State value) {
        this.state = value;
    }

    @JsonProperty("id")
    public Long getId() {
        return id;
    }

    @JsonProperty("id")
    public void setId(Long value) {
        this.id = value;
    }

    @JsonProperty("task_run_ids")
    public List<Long> getTaskRunIds() {
        return taskRunIds;
    }

    @JsonProperty("task_run_ids")
    public void setTaskRunIds(List<Long> value) {
        this.taskRunIds = value;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof RepairHistory)) return false;
        RepairHistory that = (RepairHistory) other;
        return Objects.equals(type, that.type)
            && Objects.equals(startTime, that.startTime)
            && Objects.equals(endTime, that.endTime)
            && Objects.equals(state, that.state)
            && Objects.equals(id, that.id)
            && Objects.equals(taskRunIds, that.taskRunIds);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, startTime, endTime, state, id, taskRunIds);
    }
}
