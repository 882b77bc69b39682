/*
 * Serves admin endpoints under admin/checkpoint/{db} that list, create and restore database
 * checkpoints. Each handler first requires a superuser, reads the db path parameter, builds an
 * Options set whose CHECKPOINT_OPERATION picks the action, and passes it to the kernel's
 * checkpoint method. Create and restore also copy string values from the request body's "options"
 * object into that set. Every reply is a JSON object written to the exchange.
 */
package com.selrobex.drasator.protocols.http.server;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.protocols.http.admin.CheckpointOptions;
import com.selrobex.drasator.security.ShiroUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.drasator.common.undertow.HttpServerExchanges;
import com.drasator.http.io.JSON;
import com.drasator.http.server.undertow.HttpService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.extensions.Extension;
import io.swagger.v3.oas.annotations.extensions.ExtensionProperty;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.undertow.server.HttpServerExchange;

import java.util.Collection;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Tag(name = "Checkpoints", description = "Operations for database checkpoints",
        extensions = @Extension(name = "x-tagGroup",
                properties = @ExtensionProperty(name = "name", value =
                        "Database")))
@Path("admin/checkpoint")
public class CheckpointService extends KernelHttpService implements HttpService {

	// Guice supplies the kernel provider, which the parent class keeps; handlers call
	// mKernel.get() on each request.
	@Inject
	CheckpointService(final Provider<Kernel> theKernelProvider) {
		super(theKernelProvider);
	}

	/**
	 * Restore a checkpoint
	 *
	 * @param theExchange the exchange over which the request was made
	 */
	@PUT
	@Consumes("application/json")
	@Path("{db}/{checkpoint}")
	@Operation(summary = "Restore checkpoints",
		parameters = @Parameter(in = ParameterIn.PATH, name = "checkpoint", description = "the name of the checkpoint"),
 		responses =	{
				@ApiResponse(responseCode = "200", ref = "CHECKPOINT_RESTORE"),
				@ApiResponse(responseCode = "400", ref = "MALFORMED_REQUEST_400")
	})
	public void restoreCheckpoint(final HttpServerExchange theExchange) {
		// The superuser check runs before any path parameter or request body is read.
		ShiroUtils.requireSuperuser();

		final String aDbName = HttpServerExchanges.Requests.requiredDecodedParameter(theExchange, "db");
		final String aCheckpointName = HttpServerExchanges.Requests.requiredDecodedParameter(theExchange, "checkpoint");

		// The whole body is read as one string; a parsed value that is not a JSON object, such as
		// an array or a bare string, gets a 400 and the kernel is never called.
		final String message = HttpServerExchanges.Requests.toString(theExchange);
		final JsonElement aElement = JSON.parse(message);
		if (!(aElement instanceof JsonObject)) {
			theExchange.setStatusCode(400);
			HttpServerExchanges.Responses.writeJSON(theExchange, "{ \"message\" : \"A JSON object is expected\"}");
			return;
		}

		final JsonObject aObject = (JsonObject) aElement;

		LOGGER.info("Restore checkpoint db: " + aDbName + ", checkpoint: " + aCheckpointName + " | " + aObject.toString());

		Options aOptions = Options.create();

		aOptions.set(CheckpointOptions.CHECKPOINT_OPERATION, "restore");
		aOptions.set(CheckpointOptions.CHECKPOINT_RESTORE_CHECKPOINT, aCheckpointName);
		// Gson's getAsJsonObject returns null when "options" is absent, so restore accepts a body
		// of {} and sends only the operation and checkpoint name.
		JsonObject options_json = aObject.getAsJsonObject("options");
		// Use the key set so to iterate rather than iterating over the entrySet and getting the key
		if (options_json != null) {
			Iterator<String> keys = options_json.keySet().iterator();
			while (keys.hasNext()) {
				String key = keys.next();
				// Values go through getAsString, so {"x": 5} becomes "5" and true becomes "true";
				// object or array values throw in Gson instead.
				aOptions.set(Option.create(key), options_json.get(key).getAsString());
			}
		}

		// Whatever the kernel returns for a restore is ignored.
		mKernel.get().checkpoint(aDbName, aOptions);

		// The reply is always {"checkpoint": []}, no matter what was restored.
		JsonArray aFiles = new JsonArray();
		JsonObject aObj = new JsonObject();
		aObj.add("checkpoint", aFiles);
		HttpServerExchanges.Responses.writeJSON(theExchange, aObj);
	}


	@GET
	@Produces("application/json")
	@Path("{db}")
	@Operation(summary = "List checkpoints",
		responses =
				@ApiResponse(responseCode = "200", ref = "CHECKPOINT_LIST"))
	public void listCheckpoints(final HttpServerExchange theExchange) {
		ShiroUtils.requireSuperuser();

		final String aDbName = HttpServerExchanges.Requests.requiredDecodedParameter(theExchange, "db");

		Options aOptions = Options.create();
		aOptions.set(CheckpointOptions.CHECKPOINT_OPERATION, "list");

		// With operation "list", the returned collection holds the checkpoint names for this
		// database.
		Collection<String> aCheckpointResult = mKernel.get().checkpoint(aDbName, aOptions);

		final JsonArray aArray = new JsonArray();
		// Each name becomes one array element, so names a and b give {"checkpoints": ["a", "b"]}.
		aCheckpointResult.forEach(aArray::add);

		JsonObject aObj = new JsonObject();
		aObj.add("checkpoints", aArray);
		HttpServerExchanges.Responses.writeJSON(theExchange, aObj);
	}

	@POST
	@Path("{db}")
	@Consumes("application/json")
	@Operation(summary = "Create checkpoint",
		responses = {
				@ApiResponse(responseCode = "200", ref = "CHECKPOINT_CREATE"),
				@ApiResponse(responseCode = "400", ref = "MALFORMED_REQUEST_400")
		})
	public void createCheckpoint(final HttpServerExchange theExchange) {
		ShiroUtils.requireSuperuser();

		final String aDbName = HttpServerExchanges.Requests.requiredDecodedParameter(theExchange, "db");

		final String message = HttpServerExchanges.Requests.toString(theExchange);
		final JsonElement aElement = JSON.parse(message);
		if (!(aElement instanceof JsonObject)) {
			theExchange.setStatusCode(400);
			HttpServerExchanges.Responses.writeJSON(theExchange, "{ \"message\" : \"A JSON object is expected\"}");
			return;
		}

		final JsonObject aObject = (JsonObject) aElement;

		LOGGER.info("Creating new checkpoint for: " + aDbName + " options:" + message + "|" + aObject.toString());

		// Unlike restore, create requires an "options" key; a body of {} gets a 400 here.
		if (! aObject.has("options")) {
			theExchange.setStatusCode(400);
			HttpServerExchanges.Responses.writeJSON(theExchange, "{ \"message\" : \"JSON object missing options\"}");
			return;
		}

		Options aOptions = Options.create();
		aOptions.set(CheckpointOptions.CHECKPOINT_OPERATION, "create");
		JsonObject options_json = aObject.getAsJsonObject("options");
		// Use the key set so to iterate rather than iterating over the entrySet and getting the key
		Iterator<String> keys = options_json.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			// Body options are stored under keys made from their JSON names, next to the operation
			// key already set.
			aOptions.set(Option.create(key), options_json.get(key).getAsString());
		}

		// Do the actual create here
		Collection<String> aCheckpointResult = mKernel.get().checkpoint(aDbName, aOptions);

		final JsonArray aArray = new JsonArray();
		aCheckpointResult.forEach(aArray::add);

		JsonObject aObj = new JsonObject();
		// The created result goes under the singular key "checkpoint", while list uses
		// "checkpoints".
		aObj.add("checkpoint", aArray);
		HttpServerExchanges.Responses.writeJSON(theExchange, aObj);
	}

	@Nonnull
	@Override
	public String name() {
		// A fixed service name that does not depend on the route path.
		return "CheckpointService";
	}

	private static final Logger LOGGER = LoggerFactory.getLogger(CheckpointService.class);
}
