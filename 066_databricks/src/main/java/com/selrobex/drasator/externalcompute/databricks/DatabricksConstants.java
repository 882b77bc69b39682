/*
 * Fixed strings shared by the Databricks integration: request parameter names, action values,
 * response field names and status values, default storage paths and the default connector jar file
 * name.
 */
package com.selrobex.drasator.externalcompute.databricks;

public class DatabricksConstants {

    public static final String DATABRICKS_PARAM_FILE_UPLOAD_DATA_PARAM = "filedata";
    public static final String DATABRICKS_PARAM_FILE_UPLOAD_PATH = "path";
    public static final String DATABRICKS_PARAM_FILE_UPLOAD_OVERWRITE = "overwrite";
    public static final String DATABRICKS_PARAM_CONTENT_UPLOAD = "data";
    public static final String DATABRICKS_PARAM_INCLUDE_HISTORY = "include_history";
    /**
     * Action values mix single words with two-part values joined by a slash, such as runs/submit,
     * runs/get and runs/cancel, so code that compares or splits them must not assume one segment.
     */
    public static final String DATABRICKS_ACTION_FILE_UPLOAD = "put";
    public static final String DATABRICKS_ACTION_JOB_CREATE = "create";
    public static final String DATABRICKS_ACTION_ONE_TIME_JOB_CREATE_AND_RUN = "runs/submit";
    public static final String DATABRICKS_ACTION_JOB_RUN = "run-now";
    public static final String DATABRICKS_ACTION_GET_STATUS = "get-status";
    public static final String DATABRICKS_ACTION_GET_JOB_RUB = "runs/get";
    public static final String DATABRICKS_ACTION_JOB_CANCEL = "runs/cancel";
    public static final String DATABRICKS_ACTION_DELETE = "delete";
    public static final String DATABRICKS_ACTION_LIST = "list";
    /**
     * SUCCESS and ERROR are upper case, and String.equals is case-sensitive, so a status of
     * "success" would not match them.
     */
    public static final String DATABRICKS_RESPONSE_JOB_ID = "job_id";
    public static final String DATABRICKS_RESPONSE_RUN_ID = "run_id";
    public static final String DATABRICKS_RESPONSE_JOB_SUCCESS = "SUCCESS";
    public static final String DATABRICKS_RESPONSE_JOB_ERROR = "ERROR";
    public static final String DATABRICKS_VALUE_FOR_JAR_FILE_RELEASED_PATH = "/drasator-spark/";
    /**
     * Both hold the same folder; DatabricksProperties uses the second as the default mapping file
     * upload path, so with no override that path equals this jar path.
     */
    public static final String DATABRICKS_VALUE_FOR_JAR_FILE_DBFS_UPLOAD_PATH = "/FileStore/drasator/";
    public static final String DATABRICKS_VALUE_FOR_TEMP_FILE_UPLOAD_DEFAULT_PATH = "/FileStore/drasator/";
    public static final String DATABRICKS_VALUE_FOR_PARAM_JAR_FILE_S3_REFER_PROTOCOL = "s3:/";
    /**
     * Holds no slashes and is prefixed to a path that starts with "/": "dbfs:" +
     * "/FileStore/drasator/" gives "dbfs:/FileStore/drasator/".
     */
    public static final String DATABRICKS_VALUE_FOR_DBFS_PROTOCOL = "dbfs:";
    public static final String DATABRICKS_VALUE_FOR_PARAM_DATA_FILE_DBFS_REFER_PATH = "/dbfs";
    /**
     * Default for "drasator.spark.connector.file.name" in DatabricksProperties.
     */
    public static final String DATABRICKS_VALUE_SPARK_LOADER_JAR_NAME = "drasator-spark-connector-2.0.0.jar";
}
