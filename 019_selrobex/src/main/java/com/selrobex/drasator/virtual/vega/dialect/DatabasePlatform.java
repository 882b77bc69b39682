/*
 * Catalogs each database platform the program can reach as an enum constant carrying fixed
 * metadata: a label, a default JDBC driver class, a sample connection URL with angle-bracket
 * placeholders, two vendor links, an optional client class for platforms reached without JDBC, and
 * the identifier quote character. Most constants use the five-argument constructor, which
 * delegates to the seven-argument one with no client class and a double quote; the rest pass both
 * values themselves. fromDialectName maps a possibly dotted dialect name back to a constant, and
 * getSupportedPlatforms returns every constant as a set.
 */
package com.selrobex.drasator.virtual.vega.dialect;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Enumeration representing supported database platforms.
 */
public enum DatabasePlatform {
    /**
     * Five arguments, so the identifier quote is a double quote and no non-JDBC client class is
     * recorded; the sample URL is joined from three literals at compile time.
     */
    ATHENA("Amazon Athena",
           "com.simba.athena.jdbc.Driver",
           "jdbc:awsathena://<AWS hostname>:443;"+
           "S3OutputLocation=s3://<bucket name>/<bucket path>;"+
           "Schema=<schema name>",
           "https://docs.aws.amazon.com/athena/latest/ug/connect-with-jdbc.html",
           "https://s3.amazonaws.com/athena-downloads/drivers/JDBC/SimbaAthenaJDBC_2.0.9/docs/Simba+Athena+JDBC+Driver+Install+and+Configuration+Guide.pdf"),

    /**
     * Seven-argument form with a null client class and a backtick as identifier quote;
     * VegaBigQueryDialect returns this constant from getDb.
     */
    BIGQUERY("Google BigQuery",
             "com.simba.googlebigquery.jdbc42.Driver",
             "jdbc:bigquery://https://bigquery.googleapis.com/bigquery/v2;"+
             "ProjectId=<project>;"+
             "DefaultDataset=<database>;"+
             "OAuthType=0;"+
             "OAuthServiceAcctEmail=<email>;"+
             "OAuthPvtKeyPath=<private_key_path>;"+
             "Timeout=60",
             "https://cloud.google.com/bigquery/providers/simba-drivers",
             "https://www.simba.com/products/BigQuery/doc/JDBC_InstallGuide/content/jdbc/bq/using/connectionurl.htm",
             null, "`"),

    /**
     * No driver class or URL sample: this platform is reached through the client class in the
     * sixth argument rather than JDBC, and it quotes identifiers with a double quote.
     */
    CASSANDRA("Apache Cassandra",
              null,
              null,
              "https://docs.datastax.com/en/developer/java-driver/latest/",
              "https://docs.datastax.com/en/developer/java-driver/latest/manual/core/",
              "com.datastax.driver.core.Cluster", "\""),

    /**
     * Keeps the default double quote, which matches the quote string VegaDb2Dialect forces into
     * its context; VegaDb2Dialect returns this constant from getDb.
     */
    DB2("IBM DB2",
        "com.ibm.db2.jcc.DB2Driver",
        "jdbc:db2://<hostname>:50000/<database>",
        "https://www.ibm.com/support/pages/db2-jdbc-driver-versions-and-downloads",
        null),

    /**
     * Only a driver class is given; the URL sample and both links are null, so callers reading
     * those fields get null.
     */
    DERBY("Apache Derby",
          "org.apache.derby.jdbc.EmbeddedDriver",
          null,
          null, null),

    /**
     * Generic fallback with no driver class; its URL sample is a bare pattern with placeholders
     * for driver, host and database, and identifiers get the ANSI double quote.
     */
    DEFAULT("Generic (ANSI SQL)",
            null,
            "jdbc:<driver>://<hostname>/<db>",
            null,
            null),

    /**
     * Same shape as CASSANDRA: no JDBC driver or URL sample, a client class in the sixth argument,
     * and double quotes for identifiers.
     */
    ELASTICSEARCH("Elasticsearch",
                  null,
                  null,
                  "https://www.elastic.co/downloads/elasticsearch",
                  "https://www.elastic.co/guide/en/elasticsearch/client/java-rest/current/index.html",
                  "org.elasticsearch.client.RestClient", "\""),

    EXASOL("Exasol",
           "",
           "jdbc:exa:<hostname>:8563;schema=<database>",
           "https://www.exasol.com/portal/display/DOWNLOAD/Exasol+Download+Section",
           "https://docs.exasol.com/connect_exasol/drivers/jdbc.htm"),

    H2("H2",
       "org.h2.Driver",
       null,
       null, null),

    HANA("SAP HANA",
         "com.sap.db.jdbc.Driver",
         "jdbc:sap://<hostname>/?databaseName=<database>&"+
         "instanceNumber=<instance number>&currentSchema=<schema>",
         "https://developers.sap.com/tutorials/hxe-ua-install-hdb-client-linux.html",
         "https://help.sap.com/viewer/0eec0d68141541d1b07893a39944924e/2.0.02/en-US/ff15928cf5594d78b841fbbe649f04b4.html"),

    /**
     * Backtick quoting, passed explicitly together with a null client class.
     */
    HIVE("Apache Hive",
         "org.apache.hive.jdbc.HiveDriver",
         "jdbc:hive2://<hostname>:10000",
         "https://www.cloudera.com/downloads/connectors/hive/jdbc/2-6-5.html",
         "https://docs.cloudera.com/HDPDocuments/HDP2/HDP-2.5.3/bk_data-access/content/hive-jdbc-odbc-drivers.html",
         null, "`"),

    IMPALA("Apache Impala",
           "com.cloudera.impala.jdbc41.Driver",
           "jdbc:impala://<hostname>:21050",
           "https://www.cloudera.com/downloads/connectors/impala/jdbc/2-6-15.html",
           "https://docs.cloudera.com/documentation/enterprise/latest/topics/impala_jdbc.html"),

    JIRA("Atlassian Jira",
         "cdata.jdbc.jira.JIRADriver",
         "jdbc:jira:User=<username>;APIToken=<token>;Url=https://<yoursite.atlassian.com>",
         "https://cdata.com/drivers/jira/download",
         "https://cdn.cdata.com/help/BJF/jdbc/default.htm"),

    /**
     * The quote field holds only the opening bracket, the same string VegaCdataDialect sets as its
     * identifier quote string.
     */
    MSSQL("Microsoft SQL Server",
          "com.microsoft.sqlserver.jdbc.SQLServerDriver",
          "jdbc:sqlserver://<hostname>:1433;databaseName=<database>",
          "https://docs.microsoft.com/en-us/sql/connect/jdbc/download-microsoft-jdbc-driver-for-sql-server?view=sql-server-ver15",
          "https://docs.microsoft.com/en-us/sql/connect/jdbc/step-3-proof-of-concept-connecting-to-sql-using-java?view=sql-server-ver15",
          null, "["),

    /**
     * Reached through the client class named in the sixth argument; the driver class and URL
     * sample are both null.
     */
    MONGODB("MongoDB and Azure Cosmos DB",
            null, null,
            "http://mongodb.github.io/mongo-java-driver/4.0/driver/getting-started/installation/",
            "https://docs.mongodb.com/drivers/java",
            "com.mongodb.client.MongoDatabase", "\""),

    /**
     * Backtick quoting with a null client class.
     */
    MYSQL("MySQL and MariaDB",
          "com.mysql.jdbc.Driver",
          "jdbc:mysql://<hostname>:3306/<database>",
          "https://dev.mysql.com/downloads/connector/j/",
          "https://dev.mysql.com/doc/connector-j/8.0/en/connector-j-usagenotes-connect-drivermanager.html",
          null, "`"),

    ORACLE("Oracle",
           "oracle.jdbc.driver.OracleDriver",
           "jdbc:oracle:thin:@//<hostname>:1521/<database>",
           "https://www.oracle.com/database/technologies/appdev/jdbc-downloads.html",
           "https://docs.oracle.com/cd/B28359_01/java.111/b31224/jdbcthin.htm"),

    POSTGRESQL("PostgreSQL",
               "org.postgresql.Driver",
               "jdbc:postgresql://<hostname>:5432/<database>",
               "https://jdbc.postgresql.org/download.html",
               "https://jdbc.postgresql.org/documentation/head/connect.html"),

    REDSHIFT("Amazon Redshift",
             "com.amazon.redshift.jdbc.Driver",
             "jdbc:redshift://<hostname>:5439/<database>?ssl=true",
             "https://docs.aws.amazon.com/redshift/latest/mgmt/configure-jdbc-connection.html#download-jdbc-driver",
             "https://docs.aws.amazon.com/redshift/latest/mgmt/configure-jdbc-connection.html#obtain-jdbc-url"),

    REST("REST API",
         "cdata.jdbc.rest.RESTDriver",
         "jdbc:rest:DataModel=<model>;URI=<Uri>;Format=<format>",
         "https://cdata.com/drivers/rest/download",
         "https://cdn.cdata.com/help/DWF/jdbc/default.htm"),

    SALESFORCE("Salesforce (via Simba JDBC)",
               "com.simba.salesforce.jdbc42.Driver",
               "jdbc:salesforce://<instance hostname>;Endpoint=https://<instance hostname>/services/Soap/u/46.0",
               "https://www.simba.com/drivers/salesforce-odbc-jdbc/#download",
               "https://www.simba.com/products/Salesforce/doc/JDBC_InstallGuide/content/jdbc/sf/using/connectionurl.htm"),

    SNOWFLAKE("Snowflake",
              "net.snowflake.client.jdbc.SnowflakeDriver",
              "jdbc:snowflake://<account>.snowflakecomputing.com/?db=<database>&warehouse=<warehouse>",
              "https://docs.snowflake.com/en/user-guide/jdbc-download.html",
              "https://docs.snowflake.com/en/user-guide/jdbc-configure.html"),

    /**
     * A SPARQL endpoint: no JDBC driver; the HTTP client is part of the server.
     */
    SPARQL("SPARQL endpoint",
           null,
           null,
           null,
           null),

    /**
     * Backtick quoting; the download and documentation links here are the same string.
     */
    SPARKSQL("Databricks and Spark SQL",
             "com.simba.spark.jdbc.Driver",
             "jdbc:spark://<instance hostname>:10000/<database>",
             "https://www.simba.com/drivers/spark-jdc-odbc",
             "https://www.simba.com/drivers/spark-jdc-odbc",
             null, "`"),

    /**
     * Second Spark SQL entry, differing from SPARKSQL in driver class and URL sample; also
     * backtick-quoted.
     */
    SPARKSQL_DATABRICKS("Databricks (Spark SQL, Databricks JDBC driver)",
                        "com.databricks.client.jdbc.Driver",
                        "jdbc:databricks://<instance hostname>:443/default;transportMode=http;ssl=1;httpPath=<http path>;AuthMech=3",
                        "https://www.databricks.com/spark/jdbc-drivers-download",
                        "https://docs.databricks.com/integrations/jdbc-odbc-bi.html",
                        null, "`"),

    SPLUNK("Splunk",
           "cdata.jdbc.splunk.SplunkDriver",
           "jdbc:splunk:user=<username>;password=<password>;Url=<Your Url>",
           "https://cdata.com/drivers/splunk/download",
           "https://cdn.cdata.com/help/FUF/jdbc/default.htm"),

    SYBASE("Sybase Adaptive Server Enterprise (ASE)",
           "com.sybase.jdbc4.jdbc.SybDriver",
           "jdbc:sybase:Tds:<hostname>:5000",
           "http://infocenter.sybase.com/help/index.jsp?topic=/com.sybase.infocenter.dc32179.1600/doc/html/adh1344926096505.html",
           "http://infocenter.sybase.com/help/index.jsp?topic=/com.sybase.infocenter.dc39001.1600/doc/html/har1355975812097.html"),

    /**
     * Last constant: its semicolon ends the constant list, so new constants go before it, and the
     * fields and constructors follow.
     */
    TERADATA("Teradata",
         "com.teradata.jdbc.TeraDriver",
         "jdbc:teradata://<hostname>/TMODE=ANSI,CHARSET=UTF16,DATABASE=<database>",
             "https://downloads.teradata.com/download/connectivity/jdbc-driver",
             "https://teradata-docs.s3.amazonaws.com/doc/connectivity/jdbc/reference/current/jdbcug_chapter_2.html#BABJIHBJ");

    /**
     * Human-readable name of the platform.
     */
    public final String mLabel;

    /**
     * Fully qualified name of the JDBC driver class for the platform.
     */
    public final String mDefaultDriverClassName;

    /**
     * Hint to show the admin generating SQL mappings on the correct JDBC URL format.
     */
    public final String mJdbcUrlExample;

    /**
     * If the RDBMS vendor has a standalone JDBC driver, a link to the download page.
     */
    public final String mVendorClientDownloadUrl;

    /**
     * Link to documentation for the JDBC connection.
     */
    public final String mVendorClientDocumentationUrl;

    /**
     * For a platform read without JDBC, a class of its client library, whose presence tells that the
     * client is installed.
     */
    public final String mNonJdbcDriverClass;

    /**
     * The character that quotes identifiers in the platform's queries.
     */
    public final String mIdentifierQuoteCharacter;


    /**
     * Five-argument form used by most constants; it fills in a null non-JDBC client class and the
     * quote default noted below.
     */
    DatabasePlatform(String label, String driver, String url, String vendorClientDownloadUrl, String vendorClientDocLink) {
        // ANSI SQL quotes identifiers with double quotes
        this(label, driver, url, vendorClientDownloadUrl, vendorClientDocLink, null, "\"");
    }

    /**
     * Assigns every final field exactly once; the order of assignments is free, since none reads
     * another.
     */
    DatabasePlatform(String label, String driver, String url, String vendorClientDownloadUrl, String vendorClientDocLink,
                     String nonJdbcDriverClass, String identifierQuoteCharacter) {
        // Null unless the platform is reached without JDBC, which among the constants above holds
        // only for CASSANDRA, ELASTICSEARCH and MONGODB.
        this.mNonJdbcDriverClass = nonJdbcDriverClass;
        // Across the constants above this is a double quote, a backtick or an opening bracket.
        this.mIdentifierQuoteCharacter = identifierQuoteCharacter;
        this.mLabel = label;
        this.mDefaultDriverClassName = driver;
        this.mJdbcUrlExample = url;
        this.mVendorClientDownloadUrl = vendorClientDownloadUrl;
        this.mVendorClientDocumentationUrl = vendorClientDocLink;
    }

    /**
     * Convenience method to get the DatabasePlatform corresponding to a given dialect name; everything from the first dot on is dropped.
     * @param dialectName the name of the dialect
     * @return the corresponding DatabasePlatform
     */
    public static DatabasePlatform fromDialectName(String dialectName) {
        // The regex removes the first dot and everything after it, so "MYSQL.8" becomes "MYSQL"
        // and "DB2.a.b" becomes "DB2"; a name without a dot is used unchanged, and a null name
        // throws NullPointerException from contains.
        final String baseDialectName = dialectName.contains(".") ? dialectName.replaceAll("\\..*$", "") : dialectName;
        // valueOf is case-sensitive and matches constant names, not labels: "POSTGRESQL" resolves,
        // while "postgresql" or "PostgreSQL" throws IllegalArgumentException.
        return valueOf(baseDialectName);
    }

    /**
     * Includes every constant, DEFAULT and SPARQL among them; Collectors.toSet promises no
     * iteration order, so callers cannot rely on one.
     */
    public static Set<DatabasePlatform> getSupportedPlatforms() {
        return Arrays.stream(DatabasePlatform.values()).collect(Collectors.toSet());
    }
}
