/*
 * Manages a server's virtual graphs over HTTP, turning JSON and RDF responses into
 * VirtualGraphInfo records, Properties and statement sets. List and lookup methods send GET
 * requests under "virtual_graphs" and read the name, database and available fields. Add and update
 * share one path that builds a JSON payload and sends it as POST or PUT. Returned VirtualGraph
 * objects are lazy proxies holding only a name and database, so each request for mappings, options
 * or availability makes a new call through the client taken from the wrapped connection at
 * construction.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.common.rdf.rio.ParserConfigs;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.DelegatingAdminConnection;
import com.selrobex.drasator.protocols.http.admin.JsonOptionsObject;
import com.selrobex.drasator.protocols.http.admin.JsonSerializableOptions;
import com.selrobex.drasator.protocols.http.shared.virtual.PropertiesOptions;
import com.selrobex.drasator.protocols.http.shared.virtual.VirtualAdminProtocolConsts;
import com.selrobex.drasator.protocols.http.shared.virtual.VirtualGraphJsonOptions;
import com.selrobex.drasator.virtual.api.VirtualGraph;
import com.selrobex.drasator.virtual.api.admin.VirtualGraphAdminConnection;
import com.selrobex.drasator.virtual.api.admin.VirtualGraphInfo;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.drasator.stark.Statement;
import com.drasator.stark.io.ParserOptions;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFParsers;
import com.drasator.stark.io.RDFWriters;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicHeader;

/**
 * Implementation of {@link VirtualGraphAdminConnection} for the HTTP protocol.
 */
public class HttpVirtualGraphAdminConnectionImpl extends DelegatingAdminConnection implements VirtualGraphAdminConnection, VirtualAdminProtocolConsts {

	protected final HttpAdminClientImpl mClient;

	protected HttpVirtualGraphAdminConnectionImpl(AdminConnectionImpl theConnection) {
		super(theConnection);
		// The cast requires the wrapped connection's client to be an HttpAdminClientImpl; any
		// other client type fails here with ClassCastException.
		mClient = (HttpAdminClientImpl) theConnection.getClient();
	}

	@Override
	public Collection<VirtualGraph> getGraphs() throws DrasatorException {
		final Collection<VirtualGraphInfo> aList = getVirtualGraphInfos();

		// Listing costs one request; three entries yield three proxies, and no further request is
		// made until a proxy's mappings, options or availability are asked for.
		return aList.stream()
				.map(i -> (VirtualGraph) new VirtualGraphProxy(i))
				.collect(Collectors.toList());
	}

	@Override
	public Collection<VirtualGraphInfo> getVirtualGraphInfos() {
		// Each array element must be an object with name, database and available; if one is
		// absent, Gson's get returns null and the chained getter throws NullPointerException.
		HttpResponse aResp = mClient.executeHttpGet(String.format("%s/%s", "virtual_graphs", "list"));
		JsonArray aResult = BaseHttpClient.parseResponseAsJsonObject(aResp).getAsJsonArray("virtual_graphs");
		return StreamSupport.stream(aResult.spliterator(), false)
				.map(JsonObject.class::cast)
				.map(jo -> new VirtualGraphInfo(
						jo.get("name").getAsString(),
						jo.get("database").getAsString(),
						jo.get("available").getAsBoolean()))
				.collect(Collectors.toList());
	}

	@Override
	public VirtualGraph getGraph(String theName) throws DrasatorException {
		return new VirtualGraphProxy(getVirtualGraphInfo(theName));
	}

	@Override
	public VirtualGraphInfo getVirtualGraphInfo(String theName) {
		// The name is placed into the path as given, so "sales" requests
		// virtual_graphs/sales/info, and the record is read from the "info" member.
		HttpResponse aResp = mClient.executeHttpGet(String.format("%s/%s/%s", "virtual_graphs", theName, "info"));
		JsonObject aResult = BaseHttpClient.parseResponseAsJsonObject(aResp).getAsJsonObject("info");
		return new VirtualGraphInfo(
				aResult.get("name").getAsString(),
				aResult.get("database").getAsString(),
				aResult.get("available").getAsBoolean());
	}

	@Override
	public Properties getOptions(String theName) {
		return getGraphOptions(theName);
	}

	@Override
	public String getMappingsString(String theName, String theSyntax) {
		// The syntax becomes the last path segment and plain text is requested, so the body is
		// returned as the mappings text.
		final HttpGet req = new HttpGet(mClient.url(String.format("%s/%s/%s/%s", "virtual_graphs", theName, "mappingsString", theSyntax)));
		req.addHeader(new BasicHeader("Accept", "text/plain"));
		CloseableHttpResponse resp = null;
		try {
			resp = mClient.execute(req);
			return ApacheHttp.Entities.toString(resp.getEntity());
		} catch (IOException e) {
			// IOException is converted by Client.toDrasatorException; the finally block still
			// consumes the response so its connection is released.
			throw Client.toDrasatorException(e);
		} finally {
			if (resp != null) {
				ApacheHttp.HttpResponses.consumeQuietly(resp);
			}
		}
	}

	@Override
	public boolean removeGraph(String theName) throws DrasatorException {
		HttpResponse aResp = mClient.executeHttpDelete("virtual_graphs/" + theName);
		// Only status 204 counts as removed; any other status that comes back here, including 200,
		// yields false.
		return aResp.getStatusLine().getStatusCode() == 204;
	}

	@Override
	public void addGraph(String theName, String theDatabase, Properties theProps, Iterable<Statement> theMappings) throws DrasatorException {
		// Statement mappings are serialized to Turtle first, so both overloads send the same
		// string-based payload.
		addOrUpdate(false, theName, theDatabase, theProps, serializeMappings(theMappings));
	}

	@Override
	public void addGraph(String theName, String theDatabase, Properties theProps, String theMappings) throws DrasatorException {
		addOrUpdate(false, theName, theDatabase, theProps, theMappings);
	}

	@Override
	public void updateGraph(String theName, String theDatabase, Properties theProps, Iterable<Statement> theMappings) throws DrasatorException {
		addOrUpdate(true, theName, theDatabase, theProps, serializeMappings(theMappings));
	}

	@Override
	public void updateGraph(String theName, String theDatabase, Properties theProps, String theMappings) throws DrasatorException {
		addOrUpdate(true, theName, theDatabase, theProps, theMappings);
	}

	/**
	 * An update PUTs to virtual_graphs/<name> with a payload built without the name, while an add
	 * POSTs to the collection with the name inside the payload; neither response is inspected.
	 */
	private void addOrUpdate(boolean theIsUpdate, String theName, String theDatabase, Properties theProps, String theMappings) throws DrasatorException {
		if (theIsUpdate) {
			JsonOptionsObject aReqPayload = VirtualGraphJsonOptions.update(theDatabase, theProps, theMappings);
			mClient.executeHttpPut("virtual_graphs/" + theName, aReqPayload.toJsonObject());
		}
		else {
			JsonOptionsObject aReqPayload = VirtualGraphJsonOptions.add(theName, theDatabase, theProps, theMappings);
			mClient.executeHttpPost("virtual_graphs", aReqPayload.toJsonObject());
		}
	}

	private static String serializeMappings(Iterable<Statement> theMappings) {
		// With no statements the writer is skipped and an empty string is returned.
		if (!Iterables.isEmpty(theMappings)) {
			return RDFWriters.toString(theMappings, RDFFormats.TURTLE);
		}
		return "";
	}

	private Set<Statement> getGraphMappings(String theName) throws DrasatorException {
		final HttpGet aGet = new HttpGet(mClient.url("virtual_graphs/" + theName + "/" + "mappings"));
		// TriG is requested, but the response's own content type decides the parser.
		aGet.setHeader(HttpClient.ACCEPT_TRIG_HEADER);
		final CloseableHttpResponse aResponse = mClient.execute(aGet);
		final Header aContentType = aResponse.getEntity().getContentType();
		// fall back to TriG when the response has no or an unknown content type
		final RDFFormat aFmt = aContentType == null ? RDFFormats.TRIG : RDFFormats.forMime(aContentType.getValue()).orElse(RDFFormats.TRIG);
		try {
			final InputStream aContent = aResponse.getEntity().getContent();
			// A strict parser is used with a fixed base IRI against which relative IRIs in the
			// response resolve; the result is a set, so repeated statements collapse into one.
			return RDFParsers.read(aContent, aFmt, ParserConfigs.strict().set(ParserOptions.BASE_IRI, "http://api.vendor.example/"));
		}
		catch (IOException ioe) {
			throw new DrasatorException(ioe);
		}
		finally {
			// The response is consumed on both success and failure so its connection is released.
			ApacheHttp.HttpResponses.consumeQuietly(aResponse);
		}
	}

	private Properties getGraphOptions(String theName) throws DrasatorException {
		HttpResponse aResp = mClient.executeHttpGet("virtual_graphs/" + theName + "/" + "options");
		// The body is read as a JSON options wrapper around PropertiesOptions, and the Properties
		// are unwrapped from it.
		JsonSerializableOptions<PropertiesOptions> aOptionsBox = BaseHttpClient.parseResponseAsJson(aResp, PropertiesOptions.class);
		return aOptionsBox.getObject().getProperties();
	}

	private boolean isGraphAvailable(String theName) throws DrasatorException {
		try(CloseableHttpResponse aResp = mClient.executeHttpGet("virtual_graphs/" + theName + "/" + "available");
			InputStreamReader aReader = new InputStreamReader(aResp.getEntity().getContent())) {
			JsonObject aObj = new JsonParser().parse(aReader).getAsJsonObject();
			// A missing "available" member yields false instead of an exception, unlike
			// getVirtualGraphInfo, which requires it.
			return aObj.has("available") && aObj.get("available").getAsBoolean();
		}
		catch (IOException e) {
			// A DrasatorException is rethrown unchanged; any other IOException is wrapped.
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}


	/**
	 * Name and database are fixed when the proxy is made; availability is not stored, so
	 * isAvailable always asks the server again through the enclosing connection.
	 */
	private class VirtualGraphProxy implements VirtualGraph {
		private final String mName;
		private final String mDatabase;

		VirtualGraphProxy(VirtualGraphInfo theInfo) {
			mName = theInfo.getName();
			mDatabase = theInfo.getDatabase();
		}

		@Override
		public String getName() {
			return mName;
		}

		@Override
		public String getDatabase() {
			return mDatabase;
		}

		@Override
		public Set<Statement> getMappings() {
			try {
				return getGraphMappings(mName);
			}
			catch (Exception e) {
				// Any failure, checked or not, is rethrown wrapped in a RuntimeException, so
				// callers see DrasatorException only as the cause.
				throw new RuntimeException(e);
			}
		}

		@Override
		public Properties getOptions() {
			try {
				return getGraphOptions(mName);
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public boolean isAvailable() {
			try {
				return isGraphAvailable(mName);
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
}
