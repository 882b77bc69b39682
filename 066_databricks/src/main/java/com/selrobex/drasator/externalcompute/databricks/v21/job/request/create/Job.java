/*
 * Describes a job definition: its name, tags, tasks, job clusters, email notifications, timeout,
 * schedule, concurrency limit, git source, format and access control list, each behind a getter
 * and setter pair under its snake_case JSON name. Nested values such as JobCluster and
 * EmailNotifications are built separately and attached by reference. equals, hashCode and toString
 * each cover all eleven fields.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.request.create;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;
import java.util.Objects;

/**
 * Properties are written in alphabetical order of their JSON names, so access_control_list comes
 * first and timeout_seconds last, whatever the field order. Unlike the nested types, this class
 * sets no NON_NULL rule, so null properties follow the mapper's own inclusion setting.
 */
@JsonPropertyOrder(alphabetic = true)
public class Job {
    private String name;
    private List<Tags> tagsList;
    private List<Task> taskList;
    private List<JobCluster> jobClusterList;
    /**
     * Holds a single EmailNotifications object, which is written as a JSON object under
     * email_notifications.
     */
    private EmailNotifications emailNotificationList;
    /**
     * Primitive long, so an unset timeout is 0 and always appears in the JSON; the same holds for
     * maxConcurrentRuns.
     */
    private long timeoutSeconds;
    private Schedule schedule;
    private long maxConcurrentRuns;
    private GitSource gitSource;
    private String format;
    private List<AccessControlList> accessControlList;

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("name")
    public void setName(String value) {
        this.name = value;
    }

    @JsonProperty("tags")
    public List<Tags> getTagsList() {
        return tagsList;
    }

    @JsonProperty("tags")
    public void setTagsList(List<Tags> value) {
        this.tagsList = value;
    }

    @JsonProperty("tasks")
    public List<Task> getTaskList() {
        return taskList;
    }

    /**
     * Stores the caller's list reference without copying, so tasks added to that list later become
     * part of this job.
     */
    @JsonProperty("tasks")
    public void setTaskList(List<Task> value) {
        this.taskList = value;
    }

    @JsonProperty("job_clusters")
    public List<JobCluster> getJobClusterList() {
        return jobClusterList;
    }

    @JsonProperty("job_clusters")
    public void setJobClusterList(List<JobCluster> value) {
        this.jobClusterList = value;
    }

    @JsonProperty("email_notifications")
    public EmailNotifications getEmailNotificationList() {
        return emailNotificationList;
    }

    @JsonProperty("email_notifications")
    public void setEmailNotificationList(EmailNotifications value) {
        this.emailNotificationList = value;
    }

    @JsonProperty("timeout_seconds")
    public long getTimeoutSeconds() {
        return timeoutSeconds;
    }

    @JsonProperty("timeout_seconds")
    public void setTimeoutSeconds(long value) {
        this.timeoutSeconds = value;
    }

    @JsonProperty("schedule")
    public Schedule getSchedule() {
        return schedule;
    }

    @JsonProperty("schedule")
    public void setSchedule(Schedule value) {
        this.schedule = value;
    }

    @JsonProperty("max_concurrent_runs")
    public long getMaxConcurrentRuns() {
        return maxConcurrentRuns;
    }

    @JsonProperty("max_concurrent_runs")
    public void setMaxConcurrentRuns(long value) {
        this.maxConcurrentRuns = value;
    }

    @JsonProperty("git_source")
    public GitSource getGitSource() {
        return gitSource;
    }

    @JsonProperty("git_source")
    public void setGitSource(GitSource value) {
        this.gitSource = value;
    }

    @JsonProperty("format")
    public String getFormat() {
        return format;
    }

    @JsonProperty("format")
    public void setFormat(String value) {
        this.format = value;
    }

    @JsonProperty("access_control_list")
    public List<AccessControlList> getAccessControlList() {
        return accessControlList;
    }

    @JsonProperty("access_control_list")
    public void setAccessControlList(List<AccessControlList> value) {
        this.accessControlList = value;
    }

    /**
     * The two long fields are compared first, then each object field null-safely, with lists
     * compared element by element and in order.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Job)) return false;
        Job job = (Job) o;
        if (getTimeoutSeconds() != job.getTimeoutSeconds()) return false;
        if (getMaxConcurrentRuns() != job.getMaxConcurrentRuns()) return false;
        if (getName() != null ? !getName().equals(job.getName()) : job.getName() != null) return false;
        if (getTagsList() != null ? !getTagsList().equals(job.getTagsList()) : job.getTagsList() != null) return false;
        if (getTaskList() != null ? !getTaskList().equals(job.getTaskList()) : job.getTaskList() != null) return false;
        if (getJobClusterList() != null ? !getJobClusterList().equals(job.getJobClusterList()) : job.getJobClusterList() != null)
            return false;
        if (getEmailNotificationList() != null ? !getEmailNotificationList().equals(job.getEmailNotificationList()) : job.getEmailNotificationList() != null)
            return false;
        if (getSchedule() != null ? !getSchedule().equals(job.getSchedule()) : job.getSchedule() != null) return false;
        // GitSource does not override equals, so this check passes only when both jobs hold the
        // same instance or both hold null.
        if (getGitSource() != null ? !getGitSource().equals(job.getGitSource()) : job.getGitSource() != null)
            return false;
        if (getFormat() != null ? !getFormat().equals(job.getFormat()) : job.getFormat() != null) return false;
        return getAccessControlList() != null ? getAccessControlList().equals(job.getAccessControlList()) : job.getAccessControlList() == null;
    }

    /**
     * Objects.hash boxes the two longs and combines all eleven fields in declaration order, with
     * each null contributing 0.
     */
    @Override
    public int hashCode() {
        return Objects.hash(name, tagsList, taskList, jobClusterList, emailNotificationList,
                timeoutSeconds, schedule, maxConcurrentRuns, gitSource, format, accessControlList);
    }

    /**
     * Only name and format are quoted, and nested objects print through their own toString.
     */
    @Override
    public String toString() {
        return "Job{" +
                "name='" + name + '\'' +
                ", tagsList=" + tagsList +
                ", taskList=" + taskList +
                ", jobClusterList=" + jobClusterList +
                ", emailNotificationList=" + emailNotificationList +
                ", timeoutSeconds=" + timeoutSeconds +
                ", schedule=" + schedule +
                ", maxConcurrentRuns=" + maxConcurrentRuns +
                ", gitSource=" + gitSource +
                ", format='" + format + '\'' +
                ", accessControlList=" + accessControlList +
                '}';
    }
}
