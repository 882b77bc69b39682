/*
 * Base for all loaders, with shared helpers for writing and for resolving the source query. load
 * optionally rebuilds the options from a properties file, checks Drasator connectivity, then hands
 * control to the subclass's start. write splits a combined repartition value, partitions the
 * dataset, and chooses append or overwrite. It then merges the drasator and write namespaces and
 * saves through DrasatorSource. sql resolves the query text from a SQL option that is a file path
 * or inline text. Failing that, it takes it from an SMS mapping, rewriting write.sms to the
 * converted mapping as a side effect.
 */
package com.drasator.spark.loader;

import com.selrobex.common.base.Pair;
import com.drasator.spark.datasource.DrasatorSource;
import com.drasator.spark.utils.ConnectionUtils;
import com.drasator.spark.utils.LoaderUtils;
import com.drasator.spark.utils.Options;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

/**
 * Base superclass for all loaders.
 */
public abstract class Loader {

    private static final Logger LOGGER = LoggerFactory.getLogger(Loader.class);

    private static final String REPARTITION = Options.REPARTITION.getName();
    private static final String WRITE_SMS = Options.WRITE_SMS.getName();
    private static final String WRITE_CLEAR = Options.WRITE_CLEAR.getName();

    private static final String LOADER_PROPERTIES = Options.LOADER_PROPERTIES.getName();

    public void load(SparkSession spark, CLI cli) {

        // CLI.from builds a new option set from the properties file together with the existing
        // options, and the rest of the run uses that new set.
        if (cli.containsKey(LOADER_PROPERTIES)) {
            cli = CLI.from(Paths.get(cli.get(LOADER_PROPERTIES)), cli);
        }

        // Connectivity is checked before start(), so an unreachable Drasator fails before the
        // source is read.
        ConnectionUtils.checkConnectivity(cli.namespace("drasator"));

        start(spark, cli);
    }

    /**
     * Implementations read their source and then call write; write reads the Spark version option,
     * so start is expected to put it first.
     */
    public abstract void start(SparkSession spark, CLI cli);

    /**
     * Write a {@link Dataset} into a Drasator instance.
     *
     * @param dataset the dataset to be written.
     * @param theCli the cli options used for the write.
     */
    public static void write(Dataset<Row> dataset, CLI theCli) {

        Map<String, String> allOptions = new HashMap<>();

        // A value such as 8-1000 becomes repartition 8 and write buffer size 1000, and a plain 8
        // is left as is. Parts after the second are ignored. theCli is changed in place, so the
        // later copy and namespace lookups see the split values.
        if (theCli.containsKey(REPARTITION)) {
            String partition = theCli.get(REPARTITION);
            String[] partitionValues = partition.split("-");
            if (partitionValues.length > 1) {
                theCli.put(Options.WRITE_BUFFER_SIZE.getName(), partitionValues[1]);
                theCli.put(REPARTITION, partitionValues[0]);
            }
        }

        // Copied after the split so the partitioning sees the rewritten repartition value.
        allOptions.putAll(theCli);

        // The option name, not its value, is passed; LoaderUtils looks it up in allOptions.
        Dataset<Row> partitionedDataset = LoaderUtils.partitionDataset(dataset, REPARTITION, allOptions);

        SaveMode sm = SaveMode.Append;
        // Only a value that parses as true (case-insensitive) overwrites; a missing or other value
        // appends.
        if (theCli.containsKey(WRITE_CLEAR) && Boolean.parseBoolean(theCli.get(WRITE_CLEAR))) {
            sm = SaveMode.Overwrite;
        }

        // Write out the data to the Drasator data source
        Map<String, String> options = theCli.namespace("drasator");
        // A write option with the same key as a drasator option replaces it.
        options.putAll(theCli.namespace("write"));
        options.put(Options.SPARK_VERSION.getName(), theCli.get(Options.SPARK_VERSION.getName()));
        LOGGER.info("Drasator: {}", Utils.maskSecrets(options));
        LOGGER.info("Schema: {}", partitionedDataset.schema().simpleString());
        LOGGER.info("Partitions: {}", partitionedDataset.rdd().getNumPartitions());

        partitionedDataset.
            write()
            .format(DrasatorSource.class.getName())
            .options(options)
            .mode(sm)
            .save();
    }

    /**
     * A SQL option, if present, takes precedence over write.sms; with neither present a
     * LoaderException is thrown. When write.sms is used, theCli is changed as a side effect.
     */
    public static String sql(CLI theCli, String theSQLKey) {

        String sql;

        if (theCli.containsKey(theSQLKey)) {
            try {
                // The value is read as a file when it names an existing file, otherwise used as
                // the query text itself; strings that are not valid paths also fall back to inline
                // text.
                Path path = Paths.get(theCli.get(theSQLKey));
                if (path.toFile().exists()) {
                    sql = Files.toString(path.toFile(), Charsets.UTF_8);
                }
                else {
                    sql = theCli.get(theSQLKey);
                }
            }
            catch (InvalidPathException | NullPointerException ipe) {
                sql = theCli.get(theSQLKey);
            }
            catch (IOException e) {
                throw new LoaderException("Unable to read " + theSQLKey + " file", e);
            }
        }
        else if (theCli.containsKey(WRITE_SMS)) {
            try {
                String sms = theCli.get(WRITE_SMS);

                // A missing file is taken as a URL-encoded inline mapping, except values ending in
                // .sms or starting with /, which look like file paths and fail instead.
                boolean smsFileExists = new File(sms).exists();

                final List<String> lines;
                if (smsFileExists) {
                    lines = Files.readLines(new File(sms), Charsets.UTF_8);
                }
                else {
                    if (sms.endsWith(".sms") || sms.startsWith("/")) {
                        throw new LoaderException(String.format("Unable to read sms file %s", sms));
                    }
                    // URL decoding turns %0A into a newline, which the split below relies on, and
                    // + into a space.
                    String mapping = URLDecoder.decode(sms, StandardCharsets.UTF_8.toString());
                    lines = new ArrayList<>(Arrays.asList(mapping.split("\n")));
                }

                // The first element is the source SQL, the second the mapping rewritten to read
                // from CSV.
                Pair<String, String> parsed = Utils.sql2csv(lines);
                sql = parsed.first;
                // For an inline mapping, write.sms now holds the rewritten mapping text; for a
                // file, the text goes to a new file and write.sms points at that path.
                if (!smsFileExists) {
                    theCli.put(WRITE_SMS, parsed.second);
                }
                else {
                    final Path smsPath;
                    // On Databricks the file is placed beside the original mapping under a random
                    // name; elsewhere the default temp directory is used.
                    // Utils.deleteTemporaryFile removes it only on Databricks.
                    if (Utils.isDatabricks()) {
                       String parentPath = new File(theCli.get(WRITE_SMS)).getParent();
                       String temporaryFile = parentPath + "/Drasator-" + UUID.randomUUID().toString() + ".smsPath";
                        smsPath = Paths.get(temporaryFile);
                    }
                    else {
                        smsPath = java.nio.file.Files.createTempFile("temp", ".smsPath");
                    }

                    Files.write(parsed.second, smsPath.toFile(), Charsets.UTF_8);
                    theCli.put(WRITE_SMS, smsPath.toString());
                }
            }
            catch (IOException e) {
                throw new LoaderException("Unable to read " + WRITE_SMS + " file", e);
            }
        }
        else {
            throw new LoaderException("Missing " + theSQLKey + " or " + WRITE_SMS + " argument");
        }

        return sql;
    }

}
