/*
 * Reads a CSV source into a Spark dataset and passes it to the shared Loader.write path. main
 * builds a session and calls load, which checks Drasator connectivity before start runs. start
 * takes the options under the csv namespace, renames separator to Spark's sep, forces a header
 * row, and reads from the csv location option.
 */
package com.drasator.spark.loader;

import com.drasator.spark.utils.Options;

import java.util.Map;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CSV extends Loader {

    private static final Logger LOGGER = LoggerFactory.getLogger(CSV.class);

    public static void main(String[] args) {

        SparkSession spark = SparkSession.builder()
                                 .appName("csv-loader")
                                 .getOrCreate();
        new CSV().load(spark, new CLI(args));
    }

    @Override
    public void start(SparkSession spark, CLI cli) {

        Map<String, String> options = cli.namespace("csv", true);

        // Recorded here because Loader.write forwards the Spark version to the Drasator data
        // source.
        cli.put(Options.SPARK_VERSION.getName(), spark.version());

        // Spark's CSV reader takes the field separator as "sep"
        if (options.containsKey("separator")) {
            options.put("sep", options.remove("separator"));
        }

        // Set after the rename, so any header value the user supplied is overridden and the first
        // line is always read as column names.
        options.put("header", "true");
        LOGGER.info("Options: {}", Utils.maskSecrets(options));

        Dataset<Row> dataset = spark.read()
                                   .options(options)
                                   .csv(databricks(cli.getOrFail(Options.CSV_LOCATION.getName())));

        write(dataset, cli);
    }

    /**
     * On Databricks a path such as /dbfs/data/x.csv becomes /data/x.csv by dropping the
     * five-character /dbfs prefix; elsewhere, or without that prefix, the path is returned
     * unchanged.
     */
    private static String databricks(String csv) {
        if (Utils.isDatabricks() && csv.startsWith("/dbfs")) {
            return csv.substring(5);
        }

        return csv;
    }
}
