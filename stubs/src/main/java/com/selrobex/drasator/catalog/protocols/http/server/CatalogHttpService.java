package com.selrobex.drasator.catalog.protocols.http.server;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.catalog.Credentials;
import com.selrobex.drasator.protocols.http.server.BaseHttpService;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.ShiroUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.drasator.common.undertow.HttpServerExchanges;
import com.drasator.http.io.JSON;
import com.drasator.http.server.undertow.HttpServiceLoader;
import com.drasator.stark.Values;

import io.undertow.server.HttpServerExchange;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * Stand-in for the server side of the Knowledge Catalog (its scheduler of metadata provider loads and its credential
 * store), which no part holds: it serves the routes that the catalog's HTTP client ({@code HttpCatalogAdminConnectionImpl},
 * the {@code drasator-admin catalog} commands) calls, under {@code admin/catalog}, and keeps in memory what it is told.
 * <ul>
 *   <li>{@code POST reload} ({@code {"provider": IRI}}) and {@code POST reloadModel}: a reload is recorded with its time
 *   and state (this stand-in has no metadata provider to load from, so a reload has nothing to read and completes when
 *   recorded); a provider once reloaded is known from then on.</li>
 *   <li>{@code GET status}: the known providers with their last reload, one job per reload target (provider or model)
 *   with its last run and state, the time this service started and the reloads running at the moment.</li>
 *   <li>{@code POST credentials} (the body of {@link Credentials#fromJson(String)}, answered with {@code accessKey}),
 *   {@code GET credentials} (the keys and labels) and {@code DELETE credentials/{key}}.</li>
 * </ul>
 * The other routes of the client ({@code database/status}, {@code jobs/run}, {@code providers/test_connection_properties})
 * need a catalog database and reachable providers, and are not served.
 */
@Path("admin/catalog")
public final class CatalogHttpService extends BaseHttpService {

	private static final String MODEL_JOB = "model";

	private final Instant mStarted = Instant.now();

	private final AtomicInteger mRunning = new AtomicInteger();

	/**
	 * The reload jobs by target (a provider IRI, or {@link #MODEL_JOB}), in the order first requested.
	 */
	private final Map<String, Run> mRuns = new LinkedHashMap<>();

	private final Map<UUID, Pair<Credentials, String>> mCredentials = new LinkedHashMap<>();

	public CatalogHttpService(final HttpServiceLoader.ServerContext theContext) {
		super(theContext);
	}

	@Nonnull
	@Override
	public String name() {
		return "Catalog (stand-in)";
	}

	@POST
	@Path("reload")
	public void reload(final HttpServerExchange theExchange) {
		ShiroUtils.require(ActionType.EXECUTE, CoreResourceType.DBMS_ADMIN, "catalog");
		final JsonElement aProvider = JSON.parse(HttpServerExchanges.Requests.toString(theExchange)).getAsJsonObject().get("provider");
		if (aProvider == null || aProvider.isJsonNull()) {
			HttpServerExchanges.Responses.sendBadRequest(theExchange, "provider value is required");
			return;
		}
		run(Values.iri(aProvider.getAsString()).toString());
		HttpServerExchanges.Responses.sendNoContent(theExchange);
	}

	@POST
	@Path("reloadModel")
	public void reloadModel(final HttpServerExchange theExchange) {
		ShiroUtils.require(ActionType.EXECUTE, CoreResourceType.DBMS_ADMIN, "catalog");
		run(MODEL_JOB);
		HttpServerExchanges.Responses.sendNoContent(theExchange);
	}

	@GET
	@Path("status")
	@Produces(MediaType.APPLICATION_JSON)
	public void status(final HttpServerExchange theExchange) {
		ShiroUtils.require(ActionType.READ, CoreResourceType.DBMS_ADMIN, "catalog");
		final JsonObject aStatus = new JsonObject();
		final JsonArray aProviders = new JsonArray();
		final JsonArray aJobs = new JsonArray();
		synchronized (mRuns) {
			mRuns.forEach((theTarget, theRun) -> {
				final boolean aModel = theTarget.equals(MODEL_JOB);
				if (!aModel) {
					final JsonObject aProvider = new JsonObject();
					aProvider.addProperty("name", theTarget);
					// no provider configuration reaches this stand-in: its type and schedule are not known
					aProvider.addProperty("type", "unconfigured");
					aProvider.addProperty("schedule", "on request");
					aProvider.addProperty("lastupdate", theRun.mLast.toString());
					aProviders.add(aProvider);
				}
				final JsonObject aJob = new JsonObject();
				aJob.addProperty("name", theTarget);
				aJob.addProperty("group", aModel ? "model" : "provider");
				aJob.addProperty("prev", theRun.mLast.toString());
				aJob.addProperty("next", "");
				aJob.addProperty("job_state", theRun.mState + " (" + theRun.mCount + (theRun.mCount == 1 ? " run)" : " runs)"));
				aJob.addProperty("schedule_state", "NONE");
				aJobs.add(aJob);
			});
		}
		aStatus.addProperty("scheduler", "catalog stand-in: reloads run when requested");
		aStatus.addProperty("started", mStarted.toString());
		aStatus.addProperty("threads", mRunning.get());
		aStatus.add("providers", aProviders);
		aStatus.add("jobs", aJobs);
		HttpServerExchanges.Responses.writeJSON(theExchange, aStatus);
	}

	@POST
	@Path("credentials")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public void addCredentials(final HttpServerExchange theExchange) {
		ShiroUtils.require(ActionType.CREATE, CoreResourceType.DBMS_ADMIN, "catalog");
		final Pair<Credentials, String> aCredentials;
		try {
			aCredentials = Credentials.fromJson(HttpServerExchanges.Requests.toString(theExchange));
		}
		catch (IllegalArgumentException e) {
			HttpServerExchanges.Responses.sendBadRequest(theExchange, e.getMessage());
			return;
		}
		final UUID aKey = UUID.randomUUID();
		synchronized (mCredentials) {
			mCredentials.put(aKey, aCredentials);
		}
		final JsonObject aResult = new JsonObject();
		aResult.addProperty("accessKey", aKey.toString());
		HttpServerExchanges.Responses.writeJSON(theExchange, aResult);
	}

	@GET
	@Path("credentials")
	@Produces(MediaType.APPLICATION_JSON)
	public void listCredentials(final HttpServerExchange theExchange) {
		ShiroUtils.require(ActionType.READ, CoreResourceType.DBMS_ADMIN, "catalog");
		final JsonArray aResult = new JsonArray();
		synchronized (mCredentials) {
			mCredentials.forEach((theKey, theCredentials) -> {
				final JsonObject aEntry = new JsonObject();
				aEntry.addProperty("key", theKey.toString());
				aEntry.addProperty("label", theCredentials.second);
				aResult.add(aEntry);
			});
		}
		HttpServerExchanges.Responses.writeJSON(theExchange, aResult);
	}

	@DELETE
	@Path("credentials/{key}")
	public void removeCredentials(final HttpServerExchange theExchange) {
		ShiroUtils.require(ActionType.DELETE, CoreResourceType.DBMS_ADMIN, "catalog");
		final String aKey = HttpServerExchanges.Requests.requiredParameter(theExchange, "key");
		final Pair<Credentials, String> aRemoved;
		try {
			synchronized (mCredentials) {
				aRemoved = mCredentials.remove(UUID.fromString(aKey));
			}
		}
		catch (IllegalArgumentException e) {
			HttpServerExchanges.Responses.sendBadRequest(theExchange, "Not a credential key: " + aKey);
			return;
		}
		if (aRemoved == null) {
			HttpServerExchanges.Responses.sendNotFound(theExchange, "No stored credentials with key " + aKey);
		}
		else {
			HttpServerExchanges.Responses.sendNoContent(theExchange);
		}
	}

	/**
	 * Records a reload of the target, its time and count of runs; {@link #mRunning} counts the reloads in progress (the
	 * {@code threads} of the status: this stand-in runs reloads on the request's thread, not on a scheduler's).
	 */
	private void run(final String theTarget) {
		mRunning.incrementAndGet();
		try {
			synchronized (mRuns) {
				final Run aRun = mRuns.computeIfAbsent(theTarget, t -> new Run());
				aRun.mLast = Instant.now();
				aRun.mCount++;
				aRun.mState = "COMPLETE";
			}
		}
		finally {
			mRunning.decrementAndGet();
		}
	}

	private static final class Run {
		private Instant mLast;

		private int mCount;

		private String mState;
	}
}
