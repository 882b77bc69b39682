/*
 * Carries a schedule for a Databricks create request as three strings: a Quartz cron expression, a
 * timezone ID and a pause status, each bound to a snake_case JSON key. All three are nullable
 * references, so under NON_NULL any unset one is left out of the JSON, and a Schedule with nothing
 * set serializes as {}.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.request.create;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A class that represents the fields of a single schedule that is part of a CreateRequest that will be submitted to Databricks.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Schedule {
    private String quartzCronExpression;
    private String timezoneID;
    private String pauseStatus;

    @JsonProperty("quartz_cron_expression")
    public String getQuartzCronExpression() {
        return quartzCronExpression;
    }

    @JsonProperty("quartz_cron_expression")
    public void setQuartzCronExpression(String value) {
        this.quartzCronExpression = value;
    }

    @JsonProperty("timezone_id")
    public String getTimezoneID() {
        return timezoneID;
    }

    @JsonProperty("timezone_id")
    public void setTimezoneID(String value) {
        this.timezoneID = value;
    }

    @JsonProperty("pause_status")
    public String getPauseStatus() {
        return pauseStatus;
    }

    @JsonProperty("pause_status")
    public void setPauseStatus(String value) {
        this.pauseStatus = value;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Schedule)) {
            return false;
        }

        Schedule otherSchedule = (Schedule) other;

        // Null-safe comparison: both null counts as a match, otherwise String equals decides,
        // which is case-sensitive, so values differing only in letter case do not match.
        if (this.getQuartzCronExpression() != null ? !this.getQuartzCronExpression().equals(otherSchedule.getQuartzCronExpression()) : otherSchedule.getQuartzCronExpression() != null) return false;

        if (this.getTimezoneID() != null ? !this.getTimezoneID().equals(otherSchedule.getTimezoneID()) : otherSchedule.getTimezoneID() != null) return false;

        return this.getPauseStatus() != null ? this.getPauseStatus().equals(otherSchedule.getPauseStatus()) : otherSchedule.getPauseStatus() == null;

    }

    @Override
    public int hashCode() {
        // Fields combine as (cron * 31 + timezone) * 31 + pause, with 0 standing in for a null, so
        // a Schedule with all three unset hashes to 0.
        int result = (this.getQuartzCronExpression() != null ? this.getQuartzCronExpression().hashCode() : 0);
        result = 31 * result + (this.getTimezoneID() != null ? this.getTimezoneID().hashCode() : 0);
        result = 31 * result + (this.getPauseStatus() != null ? this.getPauseStatus().hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Null fields print as the quoted text 'null', the same as the string "null" would.
        return "Schedule{" +
                "quartzCronExpression='" + quartzCronExpression + '\'' +
                ", timezoneID='" + timezoneID + '\'' +
                ", pauseStatus='" + pauseStatus + '\'' +
                '}';
    }
}
