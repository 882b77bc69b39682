/*
 * Turns a compute data source into an external-compute materializer and builds the job
 * configuration that the materializer runs. getExternalComputeVirtualMaterializer reads
 * credentials and cluster settings from the data source options and creates an API token for the
 * Drasator user. It accepts only a JDBC source flagged external.compute=true on the Databricks
 * platform, and every other case throws ExternalComputeException. The two public build methods
 * share buildMaterializationConfig, which copies graph and database names from the options. It
 * also picks SPARK, JDBC or CSV as the source type and adds connection or CSV keys to the source
 * properties. No state is kept between calls; each result goes straight back to the caller.
 */
package com.selrobex.drasator.virtual.externalcompute;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.Environment;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.externalcompute.api.DataSourceType;
import com.selrobex.drasator.externalcompute.api.ExternalCompute;
import com.selrobex.drasator.externalcompute.api.ExternalComputeException;
import com.selrobex.drasator.externalcompute.api.ExternalComputeProvider;
import com.selrobex.drasator.externalcompute.api.ExternalComputeProviderType;
import com.selrobex.drasator.externalcompute.api.materialize.ExternalComputeVirtualGraphMaterializer;
import com.selrobex.drasator.externalcompute.api.materialize.MaterializationJobConfig;
import com.selrobex.drasator.externalcompute.api.request.ExternalClusterDetails;
import com.selrobex.drasator.externalcompute.api.request.DrasatorServerDetails;
import com.selrobex.drasator.virtual.vega.DataSource;
import com.selrobex.drasator.virtual.vega.dialect.DatabasePlatform;
import com.selrobex.drasator.virtual.vega.rdbms.JdbcDataSource;

import java.util.Base64;
import java.util.Properties;

import org.apache.commons.csv.CSVFormat;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;

public class ExternalComputeUtil {

    /**
     * Returns the Databricks provider's materializer, configured with cluster details (host, JDBC
     * user and password, plus every data source option) and server details (host URL, user, token
     * password, home directory). Checks run in order: data source type, then the external.compute
     * flag, then the platform. The first check that fails decides which exception is thrown.
     */
    public static ExternalComputeVirtualGraphMaterializer getExternalComputeVirtualMaterializer(ExternalCompute theExternalCompute, DataSource computeDataSource, Kernel theKernel) throws ExternalComputeException {

        String drasatorPassword;
        String drasatorUserName;

        // The Drasator user comes from the "drasator.user.name" option first. Only when that is
        // absent or empty does it fall back to the principal of the current thread's Shiro
        // subject, and it stays null when neither exists.
        Subject subject = ThreadContext.getSubject();
        drasatorUserName = (String) computeDataSource.getOptions().get("drasator.user.name");
        if (drasatorUserName == null || drasatorUserName.isEmpty()) {
            drasatorUserName = (subject != null && subject.getPrincipal() != null) ? subject.getPrincipal().toString() : null;
        }
        // The password sent to the cluster is a newly created API token for that user,
        // Base64-encoded from its bytes in the platform default charset. A new token is made on
        // every call, even when a later check throws.
        drasatorPassword = Base64.getEncoder().encodeToString(theKernel.getApiTokenManager().createNewToken(drasatorUserName).getBytes());


        // Only a JDBC-type source may be cast with as(JdbcDataSource.class) below; any other type
        // falls through to the last else.
        if( computeDataSource.getType().equals(JdbcDataSource.Vocab.TYPE) ) {
            JdbcDataSource jdbcDataSource = computeDataSource.as(JdbcDataSource.class);
            DatabasePlatform aDatabasePlatform = jdbcDataSource.getDialect().getDb();

            Properties computeSourceProperties = computeDataSource.getOptions();
            // Any of these options may be absent; it then reaches the details objects as null,
            // since none is checked here.
            String externalComputeUserName = (String) computeSourceProperties.get("jdbc.username");
            String externalComputeUserPassword = (String) computeSourceProperties.get("jdbc.password");
            String externalComputeHostName = (String) computeSourceProperties.get("external.compute.host.name");
            String drasatorHostUrl = (String) computeSourceProperties.get("drasator.host.url");
            String externalCompute = (String) computeSourceProperties.get("external.compute");

            // The flag must be exactly the string "true": "TRUE", " true" or a missing option all
            // lead to the exception in the else branch.
            if( externalCompute != null && externalCompute.compareTo("true") == 0) {

                if( aDatabasePlatform == DatabasePlatform.SPARKSQL_DATABRICKS ) {

                    //Drasator  Server Details
                    DrasatorServerDetails drasatorServerDetails =
                            new DrasatorServerDetails(drasatorHostUrl, drasatorUserName, drasatorPassword, Environment.getHome());

                    // External Compute Cluster Provider, only databricks is supported
                    ExternalComputeProvider externalComputeProvider = theExternalCompute.getExternalComputeProvider(ExternalComputeProviderType.DATABRICKS);

                    // External Compute Cluster Details - Pulled from the data source options
                    ExternalClusterDetails externalClusterDetails = new ExternalClusterDetails(externalComputeHostName, externalComputeUserName, externalComputeUserPassword);

                    // Pass all compute data source properties on to the cluster details
                    externalClusterDetails.setComputeProperties(computeSourceProperties);

                    // Get the external compute virtual graph materializer for databricks
                    return externalComputeProvider.getVirtualGraphMaterializer(externalClusterDetails, drasatorServerDetails);
                }else {
                    throw new ExternalComputeException(String.format("External compute is supported for Data Source Type: %s", DatabasePlatform.SPARKSQL_DATABRICKS));
                }
            }
            else {
                throw new ExternalComputeException(String.format("external.compute property for the compute datasource: %s not set to true", computeDataSource.getEntityName().localName()));
            }
        }
        else {
            // Not a JDBC data source
            throw new ExternalComputeException("External compute is not supported for the provided compute datasource");
        }
    }

    // Builds the materialization config for materializing a file as a graph
    public static MaterializationJobConfig buildMaterializationConfigurationForFileSource(Options theExternalComputeOptions) throws ExternalComputeException {
        return buildMaterializationConfig(theExternalComputeOptions, true);
    }

    // Builds the materialization config for materializing a jdbc source as a graph
    public static MaterializationJobConfig buildMaterializationConfigurationForDatasource(Options theExternalComputeOptions) throws ExternalComputeException {
        return buildMaterializationConfig(theExternalComputeOptions, false);
    }

    /**
     * isFile picks the branch: true reads the input path and CSV settings, false expects a JDBC
     * URL and a partition column. New keys are written into the Properties object obtained for
     * SOURCE_DATASOURCE_PROPERTIES rather than into a copy, and that object is then set on the
     * config.
     */
    private static MaterializationJobConfig buildMaterializationConfig(Options theExternalComputeOptions, boolean isFile) throws ExternalComputeException {

        // Materialization Config
        MaterializationJobConfig aMaterializationJobConfig = new MaterializationJobConfig();

        // Drasator Source
        {
            aMaterializationJobConfig.setSourceVirtualGraphName(theExternalComputeOptions.get(ExternalComputeOptions.SOURCE_GRAPH_NAME));
            aMaterializationJobConfig.setSourceVirtualGraphMappings(theExternalComputeOptions.get(ExternalComputeOptions.SOURCE_GRAPH_SMS_MAPPING));
        }

        // Drasator Target
        {
            aMaterializationJobConfig.setTargetDatabaseName(theExternalComputeOptions.get(ExternalComputeOptions.TARGET_DATABASE_NAME));
        }

        // Source Datasource Info
        Properties datasourceProps = theExternalComputeOptions.get(ExternalComputeOptions.SOURCE_DATASOURCE_PROPERTIES);

        if(!isFile)
        {
            aMaterializationJobConfig.setSourceDataSourceProperties(datasourceProps);

            String jdbcUrl = (String) datasourceProps.get("jdbc.url");
            if (jdbcUrl == null || jdbcUrl.isEmpty()) {
                throw new ExternalComputeException("Unsupported data source");
            } else {
                if (jdbcUrl.startsWith("jdbc:spark:") || jdbcUrl.startsWith("jdbc:databricks:")) {
                    aMaterializationJobConfig.setSourceDataSourceType(DataSourceType.SPARK);
                } else {
                    aMaterializationJobConfig.setSourceDataSourceType(DataSourceType.JDBC);
                }
            }

            // The partition column reaches the job as the jdbc.partitionColumn property.
            // Properties is a Hashtable, so a null option value here throws NullPointerException.
            datasourceProps.setProperty("jdbc.partitionColumn", theExternalComputeOptions.get(ExternalComputeOptions.PARTITION_COLUMN_NAME));
        }
        else{
            // The input file path is stored as csv.location; like every Properties entry, it must
            // not be null.
            datasourceProps.put("csv.location", theExternalComputeOptions.get(ExternalComputeOptions.SOURCE_DATASOURCE));

            // Defaults from CSVFormat.DEFAULT are filled in only for keys the caller left out, so
            // caller-supplied quote, separator and escape settings win; as text, since the job's
            // parameters are read with getProperty.
            if (!datasourceProps.containsKey("csv.quote"))
                datasourceProps.put("csv.quote", String.valueOf(CSVFormat.DEFAULT.getQuoteCharacter()));
            // Example: options "csv.separator=;" keep ';', while empty options get "," from
            // CSVFormat.DEFAULT and a double quote as the quote character.
            if (!datasourceProps.containsKey("csv.separator"))
                datasourceProps.put("csv.separator", String.valueOf(CSVFormat.DEFAULT.getDelimiter()));
            // CSVFormat.DEFAULT has no escape character (null), which Properties can't hold: Spark's default is kept then.
            if (!datasourceProps.containsKey("csv.escape") && CSVFormat.DEFAULT.getEscapeCharacter() != null)
                datasourceProps.put("csv.escape", String.valueOf(CSVFormat.DEFAULT.getEscapeCharacter()));

            aMaterializationJobConfig.setSourceDataSourceType(DataSourceType.CSV);
        }

        // Both branches end here, so the config always holds the properties with the keys added
        // above. In the JDBC branch this sets the same object that was set earlier.
        aMaterializationJobConfig.setSourceDataSourceProperties(datasourceProps);
        // The target named graph comes straight from the options, the same way for file and JDBC
        // sources.
        aMaterializationJobConfig.setTargetNamedGraphName(theExternalComputeOptions.get(ExternalComputeOptions.TARGET_GRAPH_NAME));

        return aMaterializationJobConfig;
    }
}
