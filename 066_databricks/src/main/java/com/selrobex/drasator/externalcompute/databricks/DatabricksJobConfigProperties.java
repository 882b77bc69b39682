/*
 * Key names that DatabricksProperties looks up to configure Databricks job and task timeouts, task
 * retries, one-time runs, concurrency, notification email lists and the target cluster.
 */
package com.selrobex.drasator.externalcompute.databricks;

public class DatabricksJobConfigProperties {
    /**
     * Defaults when a key is absent: both timeouts 86400, retry count 3, retry interval 2000, and
     * both boolean flags false.
     */
    public static final String EC_DATABRICKS_JOB_TIME_OUT = "drasator.external.databricks.job.timeout";
    public static final String EC_DATABRICKS_TASK_TIME_OUT = "drasator.external.databricks.task.timeout";
    public static final String EC_DATABRICKS_TASK_RETRY_COUNT = "drasator.external.databricks.task.retry.count";
    public static final String EC_DATABRICKS_TASK_RETRY_INTERVAL_IN_MILLIS = "drasator.external.databricks.task.retry.interval.millis";
    public static final String EC_DATABRICKS_TASK_IS_RETRY_TIME_OUT = "drasator.external.databricks.is.retry.timeout";
    public static final String EC_DATABRICKS_JOB_IS_ONE_TIME_RUN = "drasator.external.databricks.job.is.onetime.run";
    /**
     * Read only when present; when absent, max concurrent runs stays 1 and is not marked as set by
     * the user.
     */
    public static final String EC_DATABRICKS_JOB_MAX_CONCURRENT_RUN = "drasator.external.databricks.job.max.concurrent.run";
    /**
     * Each email key holds a comma-separated list that is split on commas without trimming.
     */
    public static final String EC_DATABRICKS_JOB_EMAIL_ON_START_LIST = "drasator.external.databricks.job.on.start.email.list";
    public static final String EC_DATABRICKS_JOB_EMAIL_ON_FAILURE_LIST = "drasator.external.databricks.job.on.failure.email.list";
    public static final String EC_DATABRICKS_JOB_EMAIL_ON_SUCCESS_LIST = "drasator.external.databricks.job.on.success.email.list";
    /**
     * Unlike the keys above, these two lack the "drasator.external" prefix. When both are set, the
     * job cluster key takes precedence over the existing cluster id.
     */
    public static final String EC_DATABRICKS_EXISTING_CLUSTER_ID = "databricks.cluster.id";
    public static final String EC_DATABRICKS_JOB_CLUSTER_KEY = "databricks.job.cluster.key";
}
