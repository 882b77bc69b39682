/*
 * Administers virtual graphs through REST calls on the "virtual_graphs" resource, carried out by
 * the HTTP admin client it wraps. Listing, fetching and deleting are single GET or DELETE
 * requests, except that getGraph makes two GETs, one for options as JSON and one for mappings as
 * RDF, and combines them into one VirtualGraph. Adding and updating both go through addOrUpdate,
 * which turns the mappings into Turtle and sends them inside a JSON payload. Every request is
 * built and run by the same wrapped client, which also serves as the delegate for the inherited
 * admin calls.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.common.base.Options;
import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.common.rdf.rio.parser.ParserConfigs;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.client.admin.DelegatingAdminClient;
import com.selrobex.drasator.protocols.http.admin.JsonOptionsObject;
import com.selrobex.drasator.protocols.http.admin.JsonSerializableOptions;
import com.selrobex.drasator.protocols.http.shared.virtual.PropertiesOptions;
import com.selrobex.drasator.protocols.http.shared.virtual.VirtualAdminProtocolConsts;
import com.selrobex.drasator.protocols.http.shared.virtual.VirtualGraphJsonOptions;
import com.selrobex.drasator.protocols.virtual.VirtualGraphPacketType;
import com.selrobex.drasator.virtual.api.VirtualGraph;
import com.google.common.collect.Iterables;
import com.google.gson.JsonArray;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Properties;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.openrdf.model.Model;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFParserRegistry;
import org.openrdf.rio.Rio;
import org.openrdf.rio.helpers.ParseErrorLogger;

public class HttpVirtualGraphAdminClientImpl extends DelegatingAdminClient<SPECMessageContext> implements HttpVirtualGraphAdminClient, VirtualAdminProtocolConsts {
    /**
     * The same object as the delegate given to super, kept under its concrete type so the base
     * HTTP helpers (URI building, execution, JSON parsing) can be called on it.
     */
    final BaseHttpClient mBaseHttpClient ;
    public HttpVirtualGraphAdminClientImpl(HttpAdminClient delegate) {
        super(delegate);
        // The cast throws ClassCastException if the delegate is any HttpAdminClient other than
        // HttpAdminClientImpl.
        mBaseHttpClient = (HttpAdminClientImpl)delegate;
    }

    @Override
    public Collection<String> getGraphs(SPECMessageContext theContext) throws ClientException {

        HttpResponse aResp = mBaseHttpClient.executeHttpGet("virtual_graphs", HttpClientImpl.httpContext(theContext), "Get list of Virtual Graphs");
        // The server answers with a JSON object whose "virtual_graphs" array holds the graph
        // names, and these are returned as strings.
        JsonArray aResult = mBaseHttpClient.parseResponseAsJsonObject(aResp).getAsJsonArray("virtual_graphs");

        return BaseHttpClient.convertToStringCollection(aResult);
    }

    @Override
    public VirtualGraph getGraph(SPECMessageContext theContext, final String theName) throws ClientException {

        // Both requests run before the object is built, so the returned VirtualGraph is a snapshot
        // and does not reflect later changes on the server.
        final Properties aVGOptions = getGraphOptions(theContext, theName);
        final Model aVGMappings = getGraphMappings(theContext, theName);

        return new VirtualGraph() {
            public String getName() {
                return theName;
            }

            public Model getMappings() {
                return aVGMappings;
            }

            public Properties getOptions() {
                return aVGOptions;
            }
        };
    }

    private Model getGraphMappings(SPECMessageContext theContext, String theName) throws ClientException {
        HttpGet aGet = BaseHttpClient.get(mBaseHttpClient.uri("virtual_graphs/" + theName + "/" + "mappings"), Options.empty());
        // TriG is requested, but the parse below follows whatever Content-Type the server actually
        // sends.
        aGet.setHeader(HttpClient.ACCEPT_TRIG_HEADER);
        HttpResponse aResponse = mBaseHttpClient.execute(aGet, HttpClientImpl.httpContext(theContext), "Gets the Virtual Graph mappings");
        Header aContentType = aResponse.getEntity().getContentType();

        RDFFormat aFmt = null ;

        // A missing Content-Type header, or a MIME type the parser registry does not know, falls
        // back to TriG, so the body is always parsed with some format.
        if (aContentType != null) {
            aFmt = RDFParserRegistry.getInstance().getFileFormatForMIMEType(aContentType.getValue()).orElse(RDFFormat.TRIG);
        }
        else {
            aFmt = RDFFormat.TRIG;
        }
        try (InputStream aContent = aResponse.getEntity().getContent()) {
            // Parsing uses strict settings and the fixed base URI for relative IRIs, and passes no
            // contexts. The stream is closed by the try block, and an IOException while reading is
            // rethrown as a ClientException.
            return Rio.parse(aContent,
                             "http://api.drasator.com/",
                             aFmt,
                             ParserConfigs.strict(),
                             DrasatorValueFactory.instance(),
                             new ParseErrorLogger(),
                             new Resource[0]);
        } catch (IOException ioe) {
            throw new ClientException(ioe);
        }
    }

    private Properties getGraphOptions(SPECMessageContext theContext, String theName) throws ClientException {
        HttpResponse aResp = mBaseHttpClient.executeHttpGet("virtual_graphs/" + theName + "/" + "options", HttpClientImpl.httpContext(theContext), "Gets the Virtual Graph options");

        // The options come back wrapped in a JSON envelope, and the Properties object is inside
        // its payload.
        JsonSerializableOptions<PropertiesOptions> aOptionsBox = BaseHttpClient.parseResponseAsJson(aResp, PropertiesOptions.class);

        return aOptionsBox.getObject().getProperties();
    }

    @Override
    public boolean removeGraph(SPECMessageContext theContext, String theName) throws ClientException {
        HttpResponse aResp = mBaseHttpClient.executeHttpDelete("virtual_graphs/" + theName,
                                          HttpClientImpl.httpContext(theContext),
                                          "Delete a Virtual Graph");

        // A graph counts as removed only on status 200. Any other status code that reaches this
        // line, 204 included, returns false.
        return aResp.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
    }

    @Override
    public void addGraph(SPECMessageContext theContext, String theName, Properties theProps, Iterable<Statement> theMappings) throws ClientException {
        addOrUpdate(theContext, VirtualGraphPacketType.Add, theName, theProps, theMappings);
    }

    @Override
    public void updateGraph(SPECMessageContext theContext, String theName, Properties theProps, Iterable<Statement> theMappings) throws ClientException {
        addOrUpdate(theContext, VirtualGraphPacketType.Update, theName, theProps, theMappings);
    }

    /**
     * Update sends a PUT to "virtual_graphs/<name>" with a payload that leaves out the name. Add
     * sends a POST to the collection path with the name inside the payload. Any other packet type
     * sends nothing.
     */
    private void addOrUpdate(SPECMessageContext theContext, VirtualGraphPacketType thePacketType, String theName, Properties theProps, Iterable<Statement> theMappings) throws ClientException {
        if (thePacketType == VirtualGraphPacketType.Update) {
            JsonOptionsObject aReqPayload = VirtualGraphJsonOptions.update(theProps, serializeMappings(theMappings));

            mBaseHttpClient.executeHttpPut("virtual_graphs/" + theName, aReqPayload.toJsonObject(), HttpClientImpl.httpContext(theContext), "Update a Graph");
        }
        else if (thePacketType == VirtualGraphPacketType.Add) {
            JsonOptionsObject aReqPayload = VirtualGraphJsonOptions.add(theName, theProps, serializeMappings(theMappings));

            mBaseHttpClient.executeHttpPost("virtual_graphs", aReqPayload.toJsonObject(), HttpClientImpl.httpContext(theContext), "Update a Graph");
        }
    }

    private static String serializeMappings(Iterable<Statement> theMappings) {
        // Empty mappings become an empty string, not Turtle output. A non-empty iterable is
        // iterated again by Rio.write, so it must support more than one pass.
        if (!Iterables.isEmpty(theMappings)) {
            StringWriter aMappings = new StringWriter();
            Rio.write(theMappings, aMappings, RDFFormat.TURTLE);
            return aMappings.toString();
        }
        else {
            return "";
        }
    }
}
