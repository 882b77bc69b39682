/*
 * Holds three address lists, for run start, success and failure, plus a flag, mapped to on_start,
 * on_success, on_failure and no_alert_for_skipped_runs. Null lists are left out of the JSON, but
 * the flag is a primitive and is always written, as false when it was never set.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.request.create;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class EmailNotifications {
    private List<String> onStart;
    private List<String> onSuccess;
    private List<String> onFailure;
    /**
     * Primitive boolean, so it defaults to false and cannot signal "not set" to the serializer.
     */
    private boolean noAlertForSkippedRuns;

    @JsonProperty("on_start")
    public List<String> getOnStart() {
        return onStart;
    }

    /**
     * Stores the given list reference as is, so later changes to that list show up in this object
     * and in its equals and hashCode.
     */
    @JsonProperty("on_start")
    public void setOnStart(List<String> value) {
        this.onStart = value;
    }

    @JsonProperty("on_success")
    public List<String> getOnSuccess() {
        return onSuccess;
    }

    @JsonProperty("on_success")
    public void setOnSuccess(List<String> value) {
        this.onSuccess = value;
    }

    @JsonProperty("on_failure")
    public List<String> getOnFailure() {
        return onFailure;
    }

    @JsonProperty("on_failure")
    public void setOnFailure(List<String> value) {
        this.onFailure = value;
    }

    @JsonProperty("no_alert_for_skipped_runs")
    public boolean getNoAlertForSkippedRuns() {
        return noAlertForSkippedRuns;
    }

    @JsonProperty("no_alert_for_skipped_runs")
    public void setNoAlertForSkippedRuns(boolean value) {
        this.noAlertForSkippedRuns = value;
    }

    /**
     * The flag is checked first, and each list is then compared with List.equals, so the same
     * addresses in a different order do not match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof EmailNotifications)) return false;

        EmailNotifications that = (EmailNotifications) o;

        if (getNoAlertForSkippedRuns() != that.getNoAlertForSkippedRuns()) return false;
        if (getOnStart() != null ? !getOnStart().equals(that.getOnStart()) : that.getOnStart() != null) return false;
        if (getOnSuccess() != null ? !getOnSuccess().equals(that.getOnSuccess()) : that.getOnSuccess() != null)
            return false;
        return getOnFailure() != null ? getOnFailure().equals(that.getOnFailure()) : that.getOnFailure() == null;
    }

    /**
     * The flag enters last as 1 or 0: with all lists null the result is 1 when the flag is true
     * and 0 when it is false.
     */
    @Override
    public int hashCode() {
        int result = getOnStart() != null ? getOnStart().hashCode() : 0;
        result = 31 * result + (getOnSuccess() != null ? getOnSuccess().hashCode() : 0);
        result = 31 * result + (getOnFailure() != null ? getOnFailure().hashCode() : 0);
        result = 31 * result + (getNoAlertForSkippedRuns() ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "EmailNotifications{" +
                "onStart=" + onStart +
                ", onSuccess=" + onSuccess +
                ", onFailure=" + onFailure +
                ", noAlertForSkippedRuns=" + noAlertForSkippedRuns +
                '}';
    }
}
