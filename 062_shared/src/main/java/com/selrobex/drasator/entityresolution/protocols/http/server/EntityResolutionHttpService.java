package com.selrobex.drasator.entityresolution.protocols.http.server;

import com.selrobex.common.base.PropertiesBuilder;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.Environment;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.enityresolution.api.EntityResolutionType;
import com.selrobex.drasator.entityresolution.http.shared.EntityResolutionProtocolConstants;
import com.selrobex.drasator.entityresolution.http.shared.EntityResolutionProtocolsUtil;
import com.selrobex.drasator.externalcompute.api.ExternalCompute;
import com.selrobex.drasator.externalcompute.api.ExternalComputeConstants;
import com.selrobex.drasator.externalcompute.api.ExternalComputeException;
import com.selrobex.drasator.externalcompute.api.ExternalComputeJobConfigProperties;
import com.selrobex.drasator.externalcompute.api.ExternalComputeProviderType;
import com.selrobex.drasator.externalcompute.api.analyze.ExternalComputeAnalyzer;
import com.selrobex.drasator.externalcompute.api.request.DrasatorServerDetails;
import com.selrobex.drasator.externalcompute.api.request.ExternalClusterDetails;
import com.selrobex.drasator.externalcompute.api.response.ExternalComputeStatus;
import com.selrobex.drasator.externalcompute.api.response.ExternalComputeStatusType;
import com.selrobex.drasator.process.ProcessMonitor;
import com.selrobex.drasator.process.ProcessType;
import com.selrobex.drasator.protocols.http.server.KernelHttpService;
import com.selrobex.drasator.protocols.http.server.ProtocolUtils;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.virtual.VirtualGraphRegistry;
import com.selrobex.drasator.virtual.vega.DataSource;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.drasator.common.undertow.HttpServerExchanges;
import com.drasator.http.io.JSON;
import com.drasator.http.server.undertow.HttpServiceLoader;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.SelectQueryResult;

import io.undertow.server.HttpServerExchange;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;

import org.apache.commons.text.similarity.JaroWinklerSimilarity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP service of entity resolution: the route the entity resolution client ({@code EntityResolutionConnectionImpl},
 * {@code drasator entity-resolution resolve}) posts its request to, {@code POST {db}/entityresolution}, and
 * {@code POST {db}/entityresolution/reasoning} with the {@code reasoning} and {@code schema} parameters when the
 * connection reasons.
 * <p>
 * The request names a select query, the variable of its results that holds the entity, a target named graph and an
 * edge label. Without an external compute the resolution runs in this process: the results are grouped by entity, the
 * values each entity has for the other variables are compared pairwise (Jaro-Winkler similarity of their normalised
 * text, the best pair for each variable both entities bind, averaged over those variables), and a pair whose score
 * reaches the similarity threshold ({@code drasator.er.similarity.threshold} of the configuration, default 0.9) is
 * linked by an edge {@code <a> <edge> <b>} in the target named graph. {@code drasator.er.in.memory.limit} (default
 * 100,000) bounds the values held in memory and {@code drasator.er.results.batch.size} (default 10,000) the edges
 * added at a time. With an external compute the request is handed to the analyzer of the compute's provider, which runs
 * the resolution as a job there (the same comparison, in Spark) and waits for it: the job reads the query results from
 * this server and writes the edges back.
 */
@Path("{db}/" + EntityResolutionProtocolConstants.ENTITY_RESOLUTION)
public final class EntityResolutionHttpService extends KernelHttpService implements EntityResolutionProtocolConstants {

	private static final Logger LOGGER = LoggerFactory.getLogger(EntityResolutionHttpService.class);

	private static final double DEFAULT_THRESHOLD = 0.9;

	private static final long DEFAULT_IN_MEMORY_LIMIT = 100_000;

	private static final int DEFAULT_BATCH_SIZE = 10_000;

	private final HttpServiceLoader.ServerContext mContext;

	public EntityResolutionHttpService(final HttpServiceLoader.ServerContext theContext) {
		super(theContext);
		mContext = theContext;
	}

	@Nonnull
	@Override
	public String name() {
		return "Entity Resolution";
	}

	@POST
	@Consumes("application/json")
	public void resolve(final HttpServerExchange theExchange) {
		resolveEntities(theExchange);
	}

	/**
	 * The same request on a reasoning connection: the query of the request is answered with the schema of the
	 * {@code schema} parameter ({@code reasoning=true} alone takes the default schema).
	 */
	@POST
	@Path("reasoning")
	@Consumes("application/json")
	public void resolveWithReasoning(final HttpServerExchange theExchange) {
		resolveEntities(theExchange);
	}

	private void resolveEntities(final HttpServerExchange theExchange) {
		final String aDb = ProtocolUtils.requiredParameter(theExchange, "db");
		ShiroUtils.require(ActionType.EXECUTE, CoreResourceType.ENTITY_RESOLUTION, aDb);

		final JsonObject aRequest = JSON.parse(HttpServerExchanges.Requests.toString(theExchange)).getAsJsonObject();
		final String aQuery = required(aRequest, OPTION_ER_QUERY);
		final String aIriField = required(aRequest, OPTION_ER_IRI_FIELD_NAME);
		final IRI aTarget = Values.iri(required(aRequest, ER_TARGET_NAMED_GRAPH));
		final IRI aEdge = Values.iri(required(aRequest, OPTION_ER_EDGE));
		final String aType = EntityResolutionProtocolsUtil.getJsonElementAsString(aRequest, OPTION_ER_TYPE);
		final String aComputeName = EntityResolutionProtocolsUtil.getJsonElementAsString(aRequest, OPTION_ER_COMPUTE);
		final String aComputeProps = EntityResolutionProtocolsUtil.getJsonElementAsString(aRequest, OPTION_ER_COMPUTE_PROPS);
		final JsonElement aScore = aRequest.get(OPTION_ER_INCLUDE_SCORE);
		final boolean aIncludeScore = aScore != null && !aScore.isJsonNull() && aScore.getAsBoolean();
		final Properties aConfig = PropertiesBuilder.propertiesFromString(EntityResolutionProtocolsUtil.getOptionsOptions(aRequest));

		if (aComputeName != null || aComputeProps != null) {
			try {
				final ExternalComputeAnalyzer aAnalyzer = analyzer(aComputeName, aComputeProps);
				final Properties aJob = new Properties();
				aJob.putAll(aConfig);
				aJob.setProperty(OPTION_ER_QUERY, aQuery);
				aJob.setProperty(OPTION_ER_IRI_FIELD_NAME, aIriField);
				aJob.setProperty(OPTION_ER_EDGE, aEdge.toString());
				aJob.setProperty(OPTION_ER_INCLUDE_SCORE, String.valueOf(aIncludeScore));
				final ExternalComputeStatus aStatus;
				try (ProcessMonitor aMonitor = kernel().getProcessManager().createMonitor(ProcessType.Query, null, aDb, ShiroUtils.getAuthenticatedUsername())) {
					aStatus = aAnalyzer.resolveEntities(aDb, aTarget.toString(), aJob, aMonitor);
				}
				if (aStatus.getExternalComputeStatusType() != ExternalComputeStatusType.COMPLETED) {
					throw new ExternalComputeException(aStatus.getMessage());
				}
				LOGGER.info("Entity resolution on {} ran on compute source {}: edges {} written to {}", aDb,
				            aComputeName != null ? aComputeName : aComputeProps, aEdge, aTarget);
				HttpServerExchanges.Responses.sendNoContent(theExchange);
				return;
			}
			catch (ExternalComputeException e) {
				final String aError = String.format("Error while resolving entities with compute source %s : %s",
				                                    aComputeName != null ? aComputeName : aComputeProps, e.getMessage());
				LOGGER.error(aError);
				throw new DrasatorException(aError);
			}
		}

		if (aType != null && EntityResolutionType.valueOf(aType) != EntityResolutionType.UNSUPERVISED) {
			throw new IllegalArgumentException("Only unsupervised entity resolution runs in the server; " + aType + " needs labelled pairs");
		}
		if (aIncludeScore) {
			throw new IllegalArgumentException("The match score is only included with an external compute source");
		}

		final double aThreshold = Double.parseDouble(aConfig.getProperty(OPTION_ER_THRESHOLD, String.valueOf(DEFAULT_THRESHOLD)));
		final long aLimit = Long.parseLong(aConfig.getProperty(OPTION_ER_IN_MEMORY_TRIPLES_LIMIT, String.valueOf(DEFAULT_IN_MEMORY_LIMIT)));
		final int aBatchSize = Integer.parseInt(aConfig.getProperty(OPTION_ER_RESULTS_BATCH_SIZE, String.valueOf(DEFAULT_BATCH_SIZE)));

		try (DatabaseConnection aConn = openConnection(theExchange)) {
			final Map<Resource, Map<String, Set<String>>> aEntities = entities(aConn, aQuery, aIriField, aLimit);
			final List<Statement> aEdges = match(aEntities, aEdge, aTarget, aThreshold);

			aConn.begin();
			try {
				for (int i = 0; i < aEdges.size(); i += aBatchSize) {
					aConn.add(MemoryStatementSource.of(aEdges.subList(i, Math.min(aEdges.size(), i + aBatchSize))));
				}
				aConn.commit();
			}
			catch (RuntimeException e) {
				aConn.rollback();
				throw e;
			}
			LOGGER.info("Entity resolution on {}: {} entities, {} edges {} written to {}", aDb, aEntities.size(), aEdges.size(), aEdge, aTarget);
		}

		HttpServerExchanges.Responses.sendNoContent(theExchange);
	}

	/**
	 * The entities of the query results (the resources bound to the IRI field) with the lexical values bound to each
	 * other variable of their rows.
	 */
	private static Map<Resource, Map<String, Set<String>>> entities(final DatabaseConnection theConn, final String theQuery,
	                                                                final String theIriField, final long theLimit) {
		final Map<Resource, Map<String, Set<String>>> aEntities = new LinkedHashMap<>();
		long aCount = 0;
		try (SelectQueryResult aResult = theConn.select(theQuery, "tag:drasator:api:").execute()) {
			if (!aResult.variables().contains(theIriField)) {
				throw new IllegalArgumentException("The query does not select the IRI field " + theIriField);
			}
			while (aResult.hasNext()) {
				final BindingSet aRow = aResult.next();
				final Value aEntity = aRow.get(theIriField);
				if (!(aEntity instanceof Resource)) {
					continue;
				}
				final Map<String, Set<String>> aFields = aEntities.computeIfAbsent((Resource) aEntity, e -> new LinkedHashMap<>());
				for (String aVar : aRow.variables()) {
					final Value aValue = aRow.get(aVar);
					if (aVar.equals(theIriField) || aValue == null) {
						continue;
					}
					if (aFields.computeIfAbsent(aVar, v -> new LinkedHashSet<>()).add(normalise(Value.lex(aValue))) && ++aCount > theLimit) {
						throw new DrasatorException(String.format("The query results hold more than %d values, the limit of entity resolution " +
						                                          "in the server (%s); use an external compute source", theLimit, OPTION_ER_IN_MEMORY_TRIPLES_LIMIT));
					}
				}
			}
		}
		return aEntities;
	}

	/**
	 * An edge for each pair of entities whose similarity reaches the threshold, from the entity met first to the other.
	 */
	private static List<Statement> match(final Map<Resource, Map<String, Set<String>>> theEntities, final IRI theEdge,
	                                     final IRI theTarget, final double theThreshold) {
		final JaroWinklerSimilarity aSimilarity = new JaroWinklerSimilarity();
		final List<Map.Entry<Resource, Map<String, Set<String>>>> aList = new ArrayList<>(theEntities.entrySet());
		final List<Statement> aEdges = new ArrayList<>();
		for (int i = 0; i < aList.size(); i++) {
			for (int j = i + 1; j < aList.size(); j++) {
				final Map<String, Set<String>> aFirst = aList.get(i).getValue();
				final Map<String, Set<String>> aSecond = aList.get(j).getValue();
				double aSum = 0;
				int aShared = 0;
				for (Map.Entry<String, Set<String>> aField : aFirst.entrySet()) {
					final Set<String> aOther = aSecond.get(aField.getKey());
					if (aOther == null) {
						continue;
					}
					double aBest = 0;
					for (String aValue : aField.getValue()) {
						for (String aOtherValue : aOther) {
							aBest = Math.max(aBest, aSimilarity.apply(aValue, aOtherValue));
						}
					}
					aSum += aBest;
					aShared++;
				}
				if (aShared > 0 && aSum / aShared >= theThreshold) {
					aEdges.add(Values.statement(aList.get(i).getKey(), theEdge, aList.get(j).getKey(), theTarget));
				}
			}
		}
		return aEdges;
	}

	private static String normalise(final String theValue) {
		return theValue.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
	}

	/**
	 * The analyzer of the external compute: a compute data source by name, or the compute properties sent in its place
	 * ({@code key=value} pairs joined by {@code ;}); the provider is the {@code drasator.external.compute.platform}
	 * of those properties (Databricks by default).
	 */
	private ExternalComputeAnalyzer analyzer(final String theComputeName, final String theComputeProps) throws ExternalComputeException {
		final Injector aInjector = mContext.get(KEY_INJECTOR).orElseThrow(() -> new DrasatorException("Key injector not found"));
		final Properties aProps;
		if (theComputeName != null) {
			if (aInjector.getExistingBinding(Key.get(VirtualGraphRegistry.class)) == null) {
				throw new ExternalComputeException("Compute data sources need the virtual graph module, which this server does not run");
			}
			final DataSource aDataSource = aInjector.getInstance(VirtualGraphRegistry.class).getDataSource(DataSource.term(theComputeName));
			if (aDataSource == null) {
				throw new ExternalComputeException("Unknown compute data source " + theComputeName);
			}
			aProps = aDataSource.getOptions();
		}
		else {
			aProps = PropertiesBuilder.propertiesFromString(theComputeProps.replace(';', '\n'));
		}
		final ExternalComputeProviderType aType;
		try {
			aType = ExternalComputeProviderType.valueOf(aProps.getProperty(ER_EXTERNAL_COMPUTE_PLATFORM, ExternalComputeProviderType.DATABRICKS.name())
			                                                  .toUpperCase(Locale.ROOT));
		}
		catch (IllegalArgumentException e) {
			throw new ExternalComputeException("Unsupported external compute platform " + aProps.getProperty(ER_EXTERNAL_COMPUTE_PLATFORM));
		}
		final ExternalClusterDetails aCluster = new ExternalClusterDetails(aProps.getProperty(ExternalComputeConstants.EXTERNAL_COMPUTE_HOST_NAME),
		                                                                   aProps.getProperty(ExternalComputeConstants.JDBC_USERNAME),
		                                                                   aProps.getProperty(ExternalComputeConstants.JDBC_PASSWORD));
		aCluster.setComputeProperties(aProps);
		// the job reads and writes back as the caller, with an API token made for it (base64, as the import's jobs take it)
		final String aUser = ShiroUtils.getAuthenticatedUsername();
		final DrasatorServerDetails aServer = new DrasatorServerDetails(aProps.getProperty(ExternalComputeJobConfigProperties.DRASATOR_HOST_URL), aUser,
		                                                                Base64.getEncoder().encodeToString(kernel().getApiTokenManager().createNewToken(aUser).getBytes(StandardCharsets.UTF_8)),
		                                                                Environment.getHome());
		return aInjector.getInstance(ExternalCompute.class).getExternalComputeProvider(aType).getAnalyzer(aCluster, aServer);
	}

	private static String required(final JsonObject theRequest, final String theKey) {
		final String aValue = EntityResolutionProtocolsUtil.getJsonElementAsString(theRequest, theKey);
		if (aValue == null || aValue.isEmpty()) {
			throw new IllegalArgumentException(theKey + " value is required");
		}
		return aValue;
	}
}
