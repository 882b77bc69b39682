/*
 * Runs a SQL query over JDBC into a dataset and writes it through Loader.write. start registers a
 * BigQuery dialect when the URL needs it. It then resolves the query through Loader.sql, either
 * inline, from a file, or from an SMS mapping that may also rewrite write.sms, and wraps it as an
 * aliased subquery. It decodes a token-style password, fills the user and password from the
 * environment when they are absent, and builds driver properties from the jdbc namespace. Only
 * then does it read and write, deleting any temporary mapping file at the end.
 */
package com.drasator.spark.loader;

import com.drasator.spark.utils.Option;
import com.drasator.spark.utils.Options;

import java.sql.Types;
import java.util.Base64;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.jdbc.JdbcDialect;
import org.apache.spark.sql.jdbc.JdbcDialects;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.MetadataBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drasator loader that will read a JDBC data source
 * into a Dataset.
 */
public class JDBC extends Loader {

    /**
     * Shared by every JDBC instance in the JVM; gives each wrapped query a distinct alias suffix,
     * starting at 0.
     */
    private static final AtomicLong COUNTER = new AtomicLong();
    private static final Logger LOGGER = LoggerFactory.getLogger(JDBC.class);

    public static void main(String[] args) {
        SparkSession spark = SparkSession.builder()
                                 .appName("jdbc-loader")
                                 .getOrCreate();

        new JDBC().load(spark, new CLI(args));
    }

    @Override
    public void start(SparkSession spark, CLI cli) {
        // Must come before the read, because Spark picks the dialect from those registered when it
        // reads the URL.
        registerDialect(cli.getOrFail("jdbc.url"));
        String sql = wrapper(sql(cli, Options.JDBC_SQL.getName()));
        cli.put(Options.SPARK_VERSION.getName(), spark.version());

        // The password is Base64-decoded only when the flag parses as true (case-insensitive) and
        // a password is present; any other flag value leaves it as given.
        if (cli.containsKey(Options.IS_TOKEN_AUTHENTICATION.getName())) {
            boolean isTokenAuthentication = Boolean.parseBoolean(cli.get(Options.IS_TOKEN_AUTHENTICATION.getName()));
            if (isTokenAuthentication && cli.containsKey(Options.JDBC_PASSWORD.getName())) {
                // new String(byte[]) uses the platform default charset to turn the decoded bytes
                // into text.
                String decodedPassword = new String(Base64.getDecoder().decode(cli.get(Options.JDBC_PASSWORD.getName())));
                cli.put(Options.JDBC_PASSWORD.getName(), decodedPassword);
            }
        }

        // Runs after decoding, so a password taken from the environment is never Base64-decoded.
        fillFromEnvironment(cli, Options.JDBC_USER);
        fillFromEnvironment(cli, Options.JDBC_PASSWORD);

        CLI jdbcOptions = cli.namespace("jdbc", true);

        Properties props = new Properties();
        // Every jdbc option, including username, is passed to the driver; user is added beside it
        // rather than replacing it.
        props.putAll(jdbcOptions);
        // JDBC drivers take the user name as "user"
        if (jdbcOptions.containsKey("username")) {
            props.setProperty("user", jdbcOptions.get("username"));
        }

        // Read in the data from the database
        LOGGER.info("Properties: {}", Utils.maskSecrets(jdbcOptions));
        LOGGER.info("Query: {}", sql);

        Dataset<Row> dataset = spark.read()
                                   .jdbc(cli.getOrFail("jdbc.url"), sql, props);

        // The temporary mapping file is removed even when the write fails. If deletion itself
        // fails, its DrasatorException replaces any exception from write.
        try {
            write(dataset, cli);
        }
        finally {
            Utils.deleteTemporaryFile(cli);
        }
    }

    /**
     * Command-line values always win: the environment is read only when the key is absent, and a
     * null environment value leaves the key unset.
     */
    private static void fillFromEnvironment(CLI cli, Option<String> option) {
        if (cli.containsKey(option.getName())) {
            return;
        }
        String value = option.readFromEnvironment();
        if (value != null) {
            cli.put(option.getName(), value);
        }
    }

    /**
     * Only URLs starting with jdbc:bigquery register the dialect, matching the prefix its
     * canHandle accepts; other URLs use Spark's own dialects.
     */
    private static void registerDialect(String jdbcURL) {
        if (jdbcURL.startsWith("jdbc:bigquery")) {
            JdbcDialects.registerDialect(new BigQueryDialect());
        }
    }

    static class BigQueryDialect extends JdbcDialect {
        @Override
        public boolean canHandle(java.lang.String url) {
            return url.startsWith("jdbc:bigquery");
        }

        @Override
        public String quoteIdentifier(String colName) {
            // Backticks inside a name are doubled, so a`b becomes `a``b`.
            return "`" + colName.replace("`", "``") + "`";
        }

        @Override
        public scala.Option<DataType> getCatalystType(int sqlType, String typeName, int size, MetadataBuilder md) {
            // BigQuery TIMESTAMP columns are read as timestamps without time zone.
            if (sqlType == Types.TIMESTAMP && "TIMESTAMP".equalsIgnoreCase(typeName)) {
                return scala.Option.<DataType>apply(org.apache.spark.sql.types.TimestampNTZType$.MODULE$); // DataTypes.TimestampNTZType: Spark 3.4
            }
            // The BQ BigNumerics can't be properly mapped onto a Spark data type.
            // If we don't see this mapped to a String,
            // we lose precision (importantly, trailing zeros).
            else if (sqlType == Types.DECIMAL || sqlType == Types.NUMERIC) {
                // Spark decimals hold at most 38 digits, so wider numerics become strings; an
                // empty result lets Spark's default mapping apply.
                if (size > 38) {
                    return scala.Option.apply(DataTypes.StringType);
                }
                else {
                    return scala.Option.empty();
                }
            }
            else {
                return scala.Option.empty();
            }
        }
    }

    /**
     * Spark's jdbc reader takes a table expression, so the query is wrapped with an alias; SELECT
     * 1 on the first call becomes (SELECT 1) SPARK_GEN_SUBQ_0.
     */
    private static String wrapper(String sql) {
        return String.format("(%s) SPARK_GEN_SUBQ_%d", sql, COUNTER.getAndIncrement());
    }
}
