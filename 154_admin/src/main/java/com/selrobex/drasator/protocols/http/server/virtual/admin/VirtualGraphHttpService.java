/*
 * Serves admin HTTP endpoints under admin/virtual_graphs that list, create, replace, delete and
 * inspect virtual graphs held in a VirtualGraphRegistry taken from the server's injector. Every
 * handler first calls assertSuperUser; the handlers that take a path name then look the graph up
 * through graph() and answer 404 when the registry returns null. Create and update share addVG,
 * which validates the JSON body in readOptions, turns any "options" object into Properties text
 * and hands name, options and mappings to the registry with an overwrite flag. Read handlers reply
 * with JSON, plain text or RDF, depending on the endpoint and the request headers.
 */
package com.selrobex.drasator.protocols.http.server.virtual.admin;

import com.selrobex.common.openrdf.model.ModelIO;
import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.DrasatorLicense;
import com.selrobex.drasator.protocols.http.server.KernelHttpService;
import com.selrobex.drasator.protocols.http.server.ProtocolUtils;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.selrobex.drasator.virtual.ExtendedVirtualGraph;
import com.selrobex.drasator.virtual.VirtualGraphRegistry;
import com.google.common.collect.Iterables;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.drasator.common.undertow.HttpServerExchanges;
import com.drasator.http.io.JSON;
import com.drasator.http.server.undertow.HttpServiceLoader;
import com.drasator.http.server.undertow.Router;

import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.openrdf.model.IRI;
import org.openrdf.model.Model;
import org.openrdf.rio.RDFFormat;

@Path("admin/virtual_graphs")
public final class VirtualGraphHttpService extends KernelHttpService {
	/**
	 * Fetched once in the constructor and shared by every request handler.
	 */
	private final VirtualGraphRegistry mRegistry;

	public VirtualGraphHttpService(HttpServiceLoader.ServerContext theContext) {
		super(theContext);
		// A community license makes construction fail before the registry is fetched, so the
		// service cannot be created at all.
		if (theContext.get(KEY_INJECTOR).get().getInstance(DrasatorLicense.class).isCommunity()) {
			throw new IllegalStateException("Virtual Graphs are not available in Drasator Community Edition.");
		}
		mRegistry = theContext.get(KEY_INJECTOR).get().getInstance(VirtualGraphRegistry.class);
	}

	@Nonnull
	@Override
	public String name() {
		return "Virtual Graph Service";
	}

	/**
	 * Return a list of Virtual Graph names
	 */
	@GET
	@Produces("application/json")
	public void list(HttpServerExchange theExchange) {
		assertSuperUser();

		final JsonArray aNames = new JsonArray();

		mRegistry.getGraphNames().forEachRemaining(aName -> aNames.add(new JsonPrimitive(aName)));

		JsonObject aResult = new JsonObject();
		aResult.add("virtual_graphs", aNames);

		HttpServerExchanges.Responses.writeJSON(theExchange, aResult);
	}


	@POST
	@Consumes("application/json")
	public void add(HttpServerExchange theExchange) {
		assertSuperUser();

		// No path name is passed, so the body itself must carry "name"; overwrite is false.
		addVG(theExchange, null, false);

		HttpServerExchanges.Responses.sendCreated(theExchange);
	}


	@PUT
	@Path("{name}")
	@Consumes("application/json")
	public void update(HttpServerExchange theExchange) {
		assertSuperUser();

		// The path name, when present, replaces any "name" in the body; when absent, null makes
		// readOptions rely on the body's name. Overwrite is true.
		addVG(theExchange, HttpServerExchanges.Requests.parameter(theExchange, "name").orElse(null), true);

		HttpServerExchanges.Responses.sendNoContent(theExchange);
	}


	@DELETE
	@Path("{name}")
	public void delete(HttpServerExchange theExchange) {
		assertSuperUser();

		final String aName = ProtocolUtils.requiredParameter(theExchange, "name");

		// Existence is checked through the graph IRI, but removal is done by the plain name.
		if (mRegistry.getGraph(graph(aName)) == null) {
			HttpServerExchanges.Responses.sendNotFound(theExchange, String.format("Virtual Graph %s Not Found!", aName));
			return;
		}

		mRegistry.remove(aName);

		HttpServerExchanges.Responses.sendNoContent(theExchange);
	}

	@GET
	@Path("{name}/available")
	@Produces({"text/plain", "application/json"})
	public void available(HttpServerExchange theExchange) {
		assertSuperUser();

		final String aName = ProtocolUtils.requiredParameter(theExchange, "name");

		final ExtendedVirtualGraph aGraph = mRegistry.getGraph(graph(aName));
		if (aGraph == null) {
			HttpServerExchanges.Responses.sendNotFound(theExchange, String.format("Virtual Graph %s Not Found!", aName));
			return;
		}

		final boolean aResult = aGraph.isAvailable();

		MediaType aAccept = Iterables.getFirst(theExchange.<List<MediaType>>getAttachment(Router.RoutingResult.ACCEPTS), MediaType.APPLICATION_JSON_TYPE);

		if (MediaType.APPLICATION_JSON_TYPE.isCompatible(aAccept)) {
			JsonObject aObj = new JsonObject();
			aObj.addProperty("available", aResult);
			HttpServerExchanges.Responses.writeJSON(theExchange, aObj);
		}
		else {
			HttpServerExchanges.Responses.contentType(theExchange, MediaType.TEXT_PLAIN_TYPE);
			theExchange.getResponseSender().send(Boolean.toString(aResult));
		}
	}


	@GET
	@Path("{name}/options")
	@Produces("application/json")
	public void getOptions(HttpServerExchange theExchange) {
		assertSuperUser();

		final String aName = ProtocolUtils.requiredParameter(theExchange, "name");

		final ExtendedVirtualGraph aGraph = mRegistry.getGraph(graph(aName));
		if (aGraph == null) {
			HttpServerExchanges.Responses.sendNotFound(theExchange, String.format("Virtual Graph %s Not Found!", aName));
			return;
		}

		Properties aProps = aGraph.getOptions();

		JsonObject aObj = new JsonObject();
		// Keys and values are both written as JSON strings via toString.
		aProps.forEach((key, value) -> aObj.add(key.toString(), new JsonPrimitive(value.toString())));

		JsonObject aResult = new JsonObject();
		aResult.add("options", aObj);

		HttpServerExchanges.Responses.writeJSON(theExchange, aResult);
	}

	@GET
	@Path("{name}/mappings")
	@Produces({"text/turtle", "application/x-turtle", "application/rdf+xml", "application/n-triples", "text/plain",
	           "application/ld+json", "text/n3", "application/trig", "application/x-trig", "application/trix",
	           "application/n-quads", "text/x-nquads"})
	public void getMappings(HttpServerExchange theExchange) throws IOException {
		assertSuperUser();

		final String aName = ProtocolUtils.requiredParameter(theExchange, "name");

		final ExtendedVirtualGraph aGraph = mRegistry.getGraph(graph(aName));
		if (aGraph == null) {
			HttpServerExchanges.Responses.sendNotFound(theExchange, String.format("Virtual Graph %s Not Found!", aName));
			return;
		}

		Model aModel = aGraph.getMappings();

		// Blocking mode must be started before getOutputStream is used for the synchronous
		// ModelIO.write below.
		theExchange.startBlocking();
		// The RDF format comes from the request headers and defaults to TriG when none matches.
		RDFFormat aFormat = ProtocolUtils.formatFromHeaders(theExchange.getRequestHeaders()).orElse(RDFFormat.TRIG);
		// Chunked encoding is used because the serialized length is unknown before writing.
		theExchange.getResponseHeaders().put(Headers.TRANSFER_ENCODING, Headers.CHUNKED.toString());
		theExchange.getResponseHeaders().put(Headers.CONTENT_TYPE, aFormat.getDefaultMIMEType());
		ModelIO.write(aModel, theExchange.getOutputStream(), aFormat);

		// Closes the exchange once the whole model has been written to the stream.
		theExchange.endExchange();
	}

	private static IRI graph(String theName) {
		return DrasatorValueFactory.instance().createIRI("virtual://", theName);
	}

	private void addVG(HttpServerExchange theExchange, String theName, boolean theOverwrite) {
		JsonObject aObj = readOptions(theExchange, theName);

		Properties p = new Properties();
		// Stays the empty string when the body has no "options" object.
		String aOptions = "";
		if (aObj.has("options")) {
			// Each option value is read with getAsString before it goes into the Properties.
			aObj.get("options").getAsJsonObject().entrySet().stream().forEach(e -> p.put(e.getKey(), e.getValue().getAsString()));

			StringWriter aWriter = new StringWriter();
			try {
				// Writes the properties in the standard key=value text form, with escaping, so
				// that the registry receives one string.
				p.store(aWriter, "");
			}
			catch (IOException e) {
				// Writing to a StringWriter does not fail on I/O, so an IOException here is
				// treated as impossible.
				throw new AssertionError(e);
			}
			aOptions = aWriter.toString();
		}

		// Both "name" and "mappings" are guaranteed by readOptions; the mappings are passed on as
		// a raw string.
		mRegistry.add(aObj.get("name").getAsString(), aOptions, aObj.get("mappings").getAsString(), theOverwrite);
	}

	/**
	 * Extract the passed JSON options object
	 */
	private JsonObject readOptions(HttpServerExchange theExchange, String theName) {
		// The request body must be a JSON object, or getAsJsonObject fails.
		JsonObject aObj = JSON.parse(HttpServerExchanges.Requests.toString(theExchange)).getAsJsonObject();

		// Injecting the path name first lets an update request omit "name" from its body.
		if (theName != null) {
			aObj.addProperty("name", theName);
		}
		
		if (!aObj.has("name")) {
			throw new IllegalArgumentException("Missing required parameter 'name'");
		}

        if (!aObj.has("mappings")) {
            throw new IllegalArgumentException("Missing required parameter 'mappings'");
        }

		return aObj;
	}

	private void assertSuperUser() {
		final String aUser = ShiroUtils.getAuthenticatedUsername();

		// The caller must be both a super user and enabled; failing either check throws an
		// authorization exception before any registry access.
		if ((!kernel().getUserManager().isSuperUser(aUser)) || (!kernel().getUserManager().isUserEnabled(aUser))) {
			throw new DrasatorAuthorizationException("Only super users are allowed to manage virtual graphs");
		}
	}
}
