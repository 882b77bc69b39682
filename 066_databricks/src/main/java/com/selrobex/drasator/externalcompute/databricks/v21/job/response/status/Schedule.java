/*
 * Holds the schedule part of a run status: three string properties bound to snake_case JSON keys,
 * with equals and hashCode based on the values of all three. Null properties are skipped on output
 * because of NON_NULL.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.response.status;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL;

@JsonInclude(NON_NULL)
public class Schedule {
    /**
     * Stored as the raw text from the response; nothing here parses or checks the cron expression,
     * the timezone or the pause status.
     */
    private String quartzCronExpression;
    private String timezoneID;
    private String pauseStatus;

    @JsonProperty("quartz_cron_expression")
    public String getQuartzCronExpression() { return quartzCronExpression; }
    @JsonProperty("quartz_cron_expression")
    public void setQuartzCronExpression(String value) { this.quartzCronExpression = value; }

    @JsonProperty("timezone_id")
    public String getTimezoneID() { return timezoneID; }
    @JsonProperty("timezone_id")
    public void setTimezoneID(String value) { this.timezoneID = value; }

    @JsonProperty("pause_status")
    public String getPauseStatus() { return pauseStatus; }
    @JsonProperty("pause_status")
    public void setPauseStatus(String value) { this.pauseStatus = value; }

    /**
     * Compares the three strings in declaration order with the null-safe test, so two schedules
     * are equal when each pair is either both null or equal by String.equals.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof Schedule)) {
            return false;
        }

        Schedule otherSchedule = (Schedule) other;

        if (getQuartzCronExpression() != null ? !getQuartzCronExpression().equals(otherSchedule.getQuartzCronExpression()) : otherSchedule.getQuartzCronExpression() != null) {
            return false;
        }
        if (getTimezoneID() != null ? !getTimezoneID().equals(otherSchedule.getTimezoneID()) : otherSchedule.getTimezoneID() != null) {
            return false;
        }
        return getPauseStatus() != null ? getPauseStatus().equals(otherSchedule.getPauseStatus()) : otherSchedule.getPauseStatus() == null;
    }

    /**
     * Starts from the cron expression's hash, or 0 when it is null, and folds in the other two
     * with the factor 31, over the same fields that equals uses.
     */
    @Override
    public int hashCode() {
        int result = getQuartzCronExpression() != null ? getQuartzCronExpression().hashCode() : 0;
        result = 31 * result + (getTimezoneID() != null ? getTimezoneID().hashCode() : 0);
        result = 31 * result + (getPauseStatus() != null ? getPauseStatus().hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Schedule{" +
                "quartzCronExpression='" + quartzCronExpression + '\'' +
                ", timezoneID='" + timezoneID + '\'' +
                ", pauseStatus='" + pauseStatus + '\'' +
                '}';
    }

}
