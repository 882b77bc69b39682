/*
 * Static helpers that prepare external compute jobs. They check a materialization job config and
 * its mappings, split a mapping text into one document per MAPPING block, and turn data source,
 * compute and server settings into "--key" command-line arguments. The build*Params methods
 * assemble one Properties by layering the set for the data source type, the one allowed compute
 * setting and the server settings, and then flatten it. The private builders choose and default
 * keys for each data source type. Other helpers choose a loader main class for each data source
 * type and format run statuses into a text message.
 */
package com.selrobex.drasator.externalcompute.common;

import com.selrobex.drasator.externalcompute.api.DataSourceType;
import com.selrobex.drasator.externalcompute.api.ExternalComputeException;
import com.selrobex.drasator.externalcompute.api.materialize.MaterializationJobConfig;
import com.selrobex.drasator.externalcompute.api.request.DrasatorServerDetails;
import com.selrobex.drasator.externalcompute.api.response.ExternalComputeStatus;
import com.selrobex.drasator.plan.parser.QueryParserImpl;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

public class ExternalComputeJobUtil {
	/**
	 * Validates certain fields of MaterializationJobConfig
	 *
	 * @param materializationJob
	 * @throws ExternalComputeException
	 */
	public static void validateMaterializationJobDefinition(final MaterializationJobConfig materializationJob)
			throws ExternalComputeException {
		// Checks run in this order and stop at the first failure: database name, mappings text,
		// data source type, then parsing. A name of "  " fails the trim test just as null does.
		if (materializationJob.getTargetDatabaseName() == null || materializationJob.getTargetDatabaseName().trim().isEmpty()) {
			throw new ExternalComputeException("Database can not be null or empty");
		}

		if (materializationJob.getSourceVirtualGraphMappings() == null || materializationJob.getSourceVirtualGraphMappings()
				.trim()
				.isEmpty()) {
			throw new ExternalComputeException("Mappings can not be empty or null");
		}
		if (materializationJob.getSourceDataSourceType() == null) {
			throw new ExternalComputeException("Datasource type can not be null");
		}

		List<String> mappingList = parseMapping(materializationJob.getSourceVirtualGraphMappings());

		// Each split mapping, with the shared prefix block in front, is parsed on its own. The
		// parse result is not used; only a RuntimeException from the parser matters, and it
		// becomes an ExternalComputeException that keeps it as the cause.
		try {
			for (String mapping : mappingList) {
				List second = (List)new QueryParserImpl().parseDatasourceMappings(mapping, "tag:drasator:api:").second;
			}
		} catch (RuntimeException e) {
			throw new ExternalComputeException("Invalid mapping/Unable to parse mapping for External compute materialization job", e);
		}
	}

	/**
	 * Splits at the start of every line that begins with MAPPING, in any case. The first chunk is the
	 * prefix block, which keeps its trailing newline and is empty when the text starts with MAPPING,
	 * and it is prepended to each later chunk after that chunk is trimmed and one trailing semicolon
	 * is removed. For "P\nMAPPING a;\nMAPPING b" the result is ["P\nMAPPING a", "P\nMAPPING b"].
	 * Text that has no MAPPING line gives an empty list, so validation then parses nothing.
	 */
	public static List<String> parseMapping(final String mapping) {
		List<String> mappingList = new ArrayList<>();
		// The added leading newline lets the lookbehind match before a MAPPING at the very start.
		// Each newline stays at the end of the chunk before it, and (?i) makes the keyword match
		// in any case.
		String[] mappings = ("\n" + mapping).split("(?<=\n)(?=(?i)MAPPING)");
		// Removes only the added newline, so the prefix keeps the text before the first MAPPING
		// line exactly.
		String prefix = mappings[0].substring(1);
		// Trimming happens both before and after the semicolon is removed, so "MAPPING a ; \n"
		// becomes "MAPPING a".
		Arrays.stream(mappings, 1, mappings.length).forEach(k -> mappingList.add(prefix + k.trim().replaceAll(";$", "").trim()));
		return mappingList;
	}

	public static String[] buildMaterializationJobDefinitionParams(final DrasatorServerDetails drasatorServerDetails,
	                                                               final DataSourceType dataSourceType,
	                                                               final Properties dataSourceProperties, final String mapping,
	                                                               final String dataBaseName, final String namedGraph,
	                                                               final Properties computeProperties) {
		// Later putAll calls overwrite equal keys. Drasator properties win over compute properties,
		// and compute properties win over data source properties.
		final Properties sparkProperties = buildDataSourcePropertiesForMaterializationProcess(dataSourceType, dataSourceProperties);
		sparkProperties.putAll(buildSparkJobProperties(computeProperties));
		sparkProperties.putAll(buildDrasatorProperties(dataBaseName, mapping, namedGraph, drasatorServerDetails));
		sparkProperties.put("drasator.token.authentication", true);
		ImmutableList.Builder<String> builder = ImmutableList.builder();
		sparkProperties.forEach((k, v) -> builder.add("--" + k));
		return builder.build().toArray(new String[] {});
	}

	/**
	 * Only spark.dataset.repartition is taken from the compute properties; every other key in them
	 * is left out of the job arguments.
	 */
	private static Properties buildSparkJobProperties(final Properties theComputeProperties) {
		Properties sparkJobProperties = new Properties();
		if (theComputeProperties.containsKey("spark.dataset.repartition")) {
			sparkJobProperties.put("spark.dataset.repartition", theComputeProperties.get("spark.dataset.repartition"));
		}
		return sparkJobProperties;
	}

	/**
	 * Produces alternating arguments, for example "--jdbc.fetchsize", "1000". Values go through
	 * toString, so the boolean flag becomes "true". Properties iterates in hash order, so the
	 * pairs have no fixed order, but each value directly follows its key. Key precedence matches
	 * the definition builder above: server settings win over compute settings, which win over data
	 * source settings.
	 */
	public static String[] buildMaterializationJobRunParams(final DrasatorServerDetails drasatorServerDetails,
	                                                           final DataSourceType dataSourceType,
	                                                           final Properties dataSourceProperties, final String mappingFileReferPath,
	                                                           final String dataBaseName, final String namedGraph,
	                                                           final Properties computeProperties) {
		Properties materializationProcessParams = buildDataSourcePropertiesForMaterializationProcess(dataSourceType, dataSourceProperties);
		materializationProcessParams.putAll(buildSparkJobProperties(computeProperties));
		materializationProcessParams
				.putAll(buildDrasatorProperties(dataBaseName, mappingFileReferPath, namedGraph, drasatorServerDetails));
		materializationProcessParams.put("drasator.token.authentication", true);
		ImmutableList.Builder<String> builder = ImmutableList.builder();
		materializationProcessParams.forEach((k, v) -> builder.add("--" + k, v.toString()));
		return builder.build().toArray(new String[] {});
	}

	/**
	 * The parameters of an analysis job run: the analysis' own properties, then the server it reads from and writes to
	 * ({@code drasator.*}, the password an access token as for the materialization jobs) and the named graph it writes
	 * into ({@code write.ng.iri}); as {@code --key value} pairs.
	 */
	public static String[] buildAnalysisJobRunParams(final DrasatorServerDetails drasatorServerDetails, final String dataBaseName,
	                                                 final String namedGraph, final Properties analysisProperties) {
		Properties analysisProcessParams = new Properties();
		// The drasator.* and write.ng.iri keys set below overwrite equal keys from the analysis
		// properties. Unlike the materialization path, the named graph is always set. setProperty
		// throws NullPointerException on a null value, so namedGraph and each server detail must
		// be non-null.
		analysisProcessParams.putAll(analysisProperties);
		analysisProcessParams.setProperty("drasator.server", drasatorServerDetails.getHostUrl());
		analysisProcessParams.setProperty("drasator.database", dataBaseName);
		analysisProcessParams.setProperty("drasator.username", drasatorServerDetails.getUserName());
		analysisProcessParams.setProperty("drasator.password", drasatorServerDetails.getPassword());
		analysisProcessParams.setProperty("write.ng.iri", namedGraph);
		analysisProcessParams.put("drasator.token.authentication", true);
		ImmutableList.Builder<String> builder = ImmutableList.builder();
		analysisProcessParams.forEach((k, v) -> builder.add("--" + k, v.toString()));
		return builder.build().toArray(new String[] {});
	}

	/**
	 * Example: prefix "Failed" and one run r1 with status ERROR and message m give "Failed\nRun
	 * Id:r1\nRun Status:ERROR\nMessage:m\n". A null or empty prefix adds no line, and an empty
	 * list leaves only the prefix line.
	 */
	public static String buildExternalComputeRunStatusMessage(final String prefixMessage,
	                                                          final List<ExternalComputeStatus.JobRunStatus> jobRunStatusList) {
		StringBuilder message = new StringBuilder();
		if (prefixMessage != null && !prefixMessage.isEmpty()) {
			message.append(prefixMessage).append("\n");
		}
		for (ExternalComputeStatus.JobRunStatus theJobRunStatus : jobRunStatusList) {
			message.append("Run Id:").append(theJobRunStatus.getRunId()).append("\n").append("Run Status:")
					.append(theJobRunStatus.getExternalComputeStatusType()).append("\n").append("Message:")
					.append(theJobRunStatus.getMessage()).append("\n");
		}
		return message.toString();
	}

	/**
	 * CSV and JDBC each get their own loader; every other type uses the generic Spark loader. A
	 * null type makes the switch throw NullPointerException.
	 */
	public static String getMaterializationLoaderMainClassName(final DataSourceType dataSourceType) {
		switch (dataSourceType) {
			case CSV:
				return "com.drasator.spark.loader.CSV";
			case JDBC:
				return "com.drasator.spark.loader.JDBC";
			default:
				return "com.drasator.spark.loader.Spark";
		}
	}

	private static Properties buildDataSourcePropertiesForMaterializationProcess(final DataSourceType dataSourceType,
	                                                                             final Properties dataSourceProperties) {
		switch (dataSourceType) {
			case CSV:
				return buildCSVProperties(dataSourceProperties);
			case JDBC:
				return buildJDBCProperties(dataSourceProperties);
			default:
				return buildSparkProperties(dataSourceProperties);
		}
	}

	/**
	 * jdbc.driver and jdbc.url are required, because a missing one makes setProperty throw
	 * NullPointerException. Optional keys are copied only when present.
	 */
	private static Properties buildJDBCProperties(final Properties dataSourceProperties) {
		Properties properties = new Properties();
		properties.setProperty("jdbc.driver", dataSourceProperties.getProperty("jdbc.driver"));
		properties.setProperty("jdbc.url", dataSourceProperties.getProperty("jdbc.url"));
		if (dataSourceProperties.containsKey("jdbc.username")) {
			properties.setProperty("jdbc.username", dataSourceProperties.getProperty("jdbc.username"));
		}
		if (dataSourceProperties.containsKey("jdbc.password")) {
			// The password is Base64-encoded from its bytes in the platform default charset before
			// it is passed on.
			String password = Base64.getEncoder().encodeToString(dataSourceProperties.getProperty("jdbc.password").getBytes());
			properties.setProperty("jdbc.password", password);
		}
		// jdbc.fetchsize is always sent and defaults to 1000 when absent.
		properties.setProperty("jdbc.fetchsize", dataSourceProperties.getProperty("jdbc.fetchsize", "1000"));
		// An empty partition column is treated as absent; the other partition keys are copied even
		// when empty.
		if (dataSourceProperties.containsKey("jdbc.partitionColumn") && !dataSourceProperties.getProperty("jdbc.partitionColumn")
				.isEmpty()) {
			properties.setProperty("jdbc.partitionColumn", dataSourceProperties.getProperty("jdbc.partitionColumn"));
		}
		if (dataSourceProperties.containsKey("jdbc.numPartitions")) {
			properties.setProperty("jdbc.numPartitions", dataSourceProperties.getProperty("jdbc.numPartitions"));
		}
		if (dataSourceProperties.containsKey("jdbc.lowerBound")) {
			properties.setProperty("jdbc.lowerBound", dataSourceProperties.getProperty("jdbc.lowerBound", "0"));
		}
		if (dataSourceProperties.containsKey("jdbc.upperBound")) {
			properties.setProperty("jdbc.upperBound", dataSourceProperties.getProperty("jdbc.upperBound", "500"));
		}
		return properties;
	}

	/**
	 * csv.location is required in the same way as the JDBC driver and url. Separator, quote and
	 * escape are copied only when present.
	 */
	private static Properties buildCSVProperties(final Properties dataSourceProperties) {
		Properties properties = new Properties();
		properties.setProperty("csv.location", dataSourceProperties.getProperty("csv.location"));
		if (dataSourceProperties.containsKey("csv.separator")) {
			properties.setProperty("csv.separator", dataSourceProperties.getProperty("csv.separator"));
		}
		if (dataSourceProperties.containsKey("csv.quote")) {
			properties.setProperty("csv.quote", dataSourceProperties.getProperty("csv.quote"));
		}
		if (dataSourceProperties.containsKey("csv.escape")) {
			properties.setProperty("csv.escape", dataSourceProperties.getProperty("csv.escape"));
		}
		return properties;
	}

	private static Properties buildSparkProperties(final Properties dataSourceProperties) {
		//No extra property is required for spark connector
		return new Properties();
	}

	private static Properties buildDrasatorProperties(final String dataBaseName, final String mapping, final String namedGraphName,
	                                                 final DrasatorServerDetails theDrasatorServerDetails) {
		Properties properties = new Properties();
		// A local save sends only "drasator.save=temp" and no server connection details. The
		// mapping is always sent.
		if (theDrasatorServerDetails.isSaveLocal()) {
			properties.setProperty("drasator.save", "temp");
		} else {
			properties.setProperty("drasator.server", theDrasatorServerDetails.getHostUrl());
			properties.setProperty("drasator.database", dataBaseName);
			properties.setProperty("drasator.username", theDrasatorServerDetails.getUserName());
			properties.setProperty("drasator.password", theDrasatorServerDetails.getPassword());
			// A null or empty graph name leaves out write.ng.iri instead of sending an empty
			// value.
			if (namedGraphName != null && !namedGraphName.isEmpty()) {
				properties.setProperty("write.ng.iri", namedGraphName);
			}
		}
		properties.setProperty("write.input.sms", mapping);
		return properties;
	}
}
