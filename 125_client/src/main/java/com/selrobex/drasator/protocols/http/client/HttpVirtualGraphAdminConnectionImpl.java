/*
 * Carries out virtual-graph and data-source administration over HTTP by turning each call into a
 * request on relative paths under virtual_graphs and data_sources, sent through one admin client
 * taken from the wrapped connection. Read calls parse JSON bodies into info objects or Properties,
 * or parse RDF bodies into statement sets; write calls send JSON payloads, Turtle text or
 * multipart forms. Adding and updating graphs or data sources share private builders that differ
 * only in POST versus PUT and in whether the name goes in the body or the path. getGraph returns a
 * proxy that copies name, database and data source from one info call and fetches mappings,
 * options and availability from the server on each later call. Stream imports are either streamed
 * directly or first spooled to a temp file, depending on whether the client context holds Kerberos
 * credentials.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.common.base.PropertiesBuilder;
import com.selrobex.common.rdf.rio.ParserConfigs;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.DelegatingAdminConnection;
import com.selrobex.drasator.protocols.http.JSON;
import com.selrobex.drasator.protocols.http.shared.virtual.VirtualAdminProtocolConsts;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.selrobex.drasator.virtual.api.VirtualGraph;
import com.selrobex.drasator.virtual.api.admin.DataSourceInfo;
import com.selrobex.drasator.virtual.api.admin.VirtualGraphAdminConnection;
import com.selrobex.drasator.virtual.api.admin.VirtualGraphInfo;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.io.ByteStreams;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.io.ParserOptions;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFParsers;
import com.drasator.stark.io.RDFWriters;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.Nullable;

import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.KerberosCredentials;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.message.BasicHeader;

/**
 * The only state is mClient, so each method builds its request and response handling from scratch,
 * and the inner proxy reuses the same client and private helpers.
 */
public class HttpVirtualGraphAdminConnectionImpl extends DelegatingAdminConnection implements VirtualGraphAdminConnection, VirtualAdminProtocolConsts {

    /**
     * Shared by every request in this class and by every VirtualGraphProxy created from it.
     */
    protected final HttpAdminClientImpl mClient;

    protected HttpVirtualGraphAdminConnectionImpl(AdminConnectionImpl theConnection) {
        super(theConnection);
        // The cast through Object compiles whatever type getClient declares; if the connection
        // holds another client type, construction fails with a ClassCastException.
        mClient = (HttpAdminClientImpl) (Object) theConnection.getClient();
    }

    @Override
    public Collection<VirtualGraphInfo> getVirtualGraphInfos() {
        // The response must be an object with a "virtual_graphs" array whose elements are objects
        // carrying name, database and available, plus an optional data_source.
        HttpResponse aResp = mClient.executeHttpGet(String.format("%s/%s", "virtual_graphs", "list"));
        JsonArray aResult = BaseHttpClient.parseResponseAsJsonObject(aResp).getAsJsonArray("virtual_graphs");

        // Each element is cast to JsonObject, so a non-object element throws ClassCastException;
        // order is kept. For example [{"name":"vg1","database":"db","available":true}] gives one
        // info whose data source is null.
        return StreamSupport.stream(aResult.spliterator(), false)
            .map(JsonObject.class::cast)
            .map(jo ->
                 new VirtualGraphInfo(jo.get("name").getAsString(),
                                      jo.has("data_source") ? jo.get("data_source").getAsString() : null,
                                      jo.get("database").getAsString(),
                                      jo.get("available").getAsBoolean()))
            .collect(Collectors.toList());
    }

    @Override
    public VirtualGraph getGraph(final String theName) throws DrasatorException {
        // The proxy copies its fields from this single info call, so an unknown name fails here
        // and not on a later getter.
        return new VirtualGraphProxy(getVirtualGraphInfo(theName));
    }

    @Override
    public VirtualGraphInfo getVirtualGraphInfo(String theName) {
        // The name is put into the path as given; for example "vg1" requests
        // virtual_graphs/vg1/info.
        HttpResponse aResp = mClient.executeHttpGet(String.format("%s/%s/%s", "virtual_graphs", theName, "info"));
        final JsonObject aResult = BaseHttpClient.parseResponseAsJsonObject(aResp).getAsJsonObject("info");
        // As in the list call, "data_source" may be absent or null and then becomes null. The
        // other fields must be present.
        return new VirtualGraphInfo(aResult.get("name").getAsString(),
                                    aResult.has("data_source") && !aResult.get("data_source").isJsonNull() ? aResult.get("data_source").getAsString() : null,
                                    aResult.get("database").getAsString(),
                                    aResult.get("available").getAsBoolean());
    }

    @Override
    public VirtualGraphInfo getVirtualGraphInfoOrNull(String theName) {
        // Only a ResourceNotFoundException from the info call becomes null; any other failure,
        // including a malformed body, still propagates.
        try {
            return getVirtualGraphInfo(theName);
        }
        catch (ResourceNotFoundException ignore) {
            return null;
        }
    }

    @Override
    public Properties getOptions(String theName) {
        // Shares getGraphOptions with the proxy, so both paths read the same options endpoint.
        return getGraphOptions(theName);
    }

    @Override
    public String getMappingsString(String theName, final String theSyntax) {

        // The syntax becomes the last path segment, after the graph name and the fixed
        // mappingsString segment.
        HttpGet aRequest = new HttpGet(mClient.url(String.format("%s/%s/%s/%s",
                                                                 "virtual_graphs", theName, "mappingsString", theSyntax)));
        // The mappings are returned as raw text, so plain text is requested instead of an RDF
        // format.
        aRequest.addHeader(new BasicHeader(HttpHeaders.ACCEPT, "text/plain"));

        CloseableHttpResponse aResponse = null;

        try {
            aResponse = mClient.execute(aRequest);
            // The entity is read into a String before the finally block drains the response.
            return ApacheHttp.Entities.toString(aResponse.getEntity());
        } catch (IOException ioe) {
            // Only IOException is converted here; runtime exceptions from the client pass through
            // unchanged.
            throw Client.toDrasatorException(ioe);
        } finally {
            // aResponse stays null when execute throws, so there is nothing to release in that
            // case.
            if (aResponse != null) {
                ApacheHttp.HttpResponses.consumeQuietly(aResponse);
            }
        }
    }


    @Override
    public boolean removeGraph(String theName) throws DrasatorException {
        try {
            // True only for 204 No Content; any other status that the client doesn't raise as an
            // error yields false, and an unknown graph also yields false instead of throwing.
            HttpResponse aResp = mClient.executeHttpDelete("virtual_graphs/" + theName);
            return aResp.getStatusLine().getStatusCode() == HttpStatus.SC_NO_CONTENT;
        }
        catch (ResourceNotFoundException ignore) {
            return false;
        }
    }

    @Override
    public void onlineGraph(String theName) {
        // The POST has no body; the graph name and the "online" segment form the whole request.
        mClient.executeHttpPost("virtual_graphs/" + theName + "/" + "online");
    }

    @Override
    public void addGraph(String theName, String theDatabase, Properties theOptions, Iterable<Statement> theMappings) throws DrasatorException {
        // Goes straight to the POST builder with no data source or metadata; empty mappings become
        // an empty string.
        addOrUpdate(false, theName, null, null, theDatabase, theOptions, serializeMappings(theMappings));
    }

    @Override
    public void addGraph(String theName, String theDataSource, String theDatabase, Properties theOptions, Iterable<Statement> theMappings) {
        // Statements are turned into Turtle text first, so this call ends up in the text-mapping
        // form.
        addGraph(theName, theDataSource, theDatabase, theOptions, serializeMappings(theMappings));
    }

    @Override
    public void addGraph(String theName, String theDatabase, Properties theOptions, String theMappings) throws DrasatorException {
        addGraph(theName, null, theDatabase, theOptions, theMappings);
    }

    @Override
    public void addGraph(String theName, @Nullable String theDataSourcedName, @Nullable Set<Statement> theMetadata, String theDatabase, Properties theOptions, String theMappings) {
        // The false flag selects POST to virtual_graphs with the name inside the JSON body.
        addOrUpdate(false, theName, theDataSourcedName, theMetadata, theDatabase, theOptions, theMappings);
    }

    @Override
    public void updateGraph(String theName, String theDatabase, Properties theOptions, Iterable<Statement> theMappings) throws DrasatorException {
        updateGraph(theName, null, theDatabase, theOptions, serializeMappings(theMappings));
    }

    @Override
    public void updateGraph(String theName, String theDatabase, Properties theOptions, String theMappings) throws DrasatorException {
        updateGraph(theName, null, theDatabase, theOptions, theMappings);
    }

    @Override
    public void updateGraph(String theName, @Nullable String theDataSourceName, @Nullable Set<Statement> theMetadata, String theDatabase, Properties theOptions, String theMappings) {
        // The true flag selects PUT to virtual_graphs/{name}, so the name is not repeated in the
        // body.
        addOrUpdate(true, theName, theDataSourceName, theMetadata, theDatabase, theOptions, theMappings);
    }

    @Override
    public void importGraph(String theDatabase,
                              @Nullable String theDataSource,
                              Properties theOptions,
                              String theMappings,
                              String theNamedGraph,
                              boolean theRemoveAll) {
        // Gson's addProperty stores a null String as JSON null, so a missing data source is sent
        // as "data_source": null, not left out.
        final JsonObject payload = new JsonObject();
        payload.addProperty("db", theDatabase);
        payload.addProperty("data_source", theDataSource);
        payload.add("options", JSON.toJson(theOptions));
        payload.addProperty("mappings", theMappings);
        payload.addProperty("named_graph", theNamedGraph);
        payload.addProperty("remove_all", theRemoveAll);

        // Unlike the file-import methods, this sends JSON to import_db instead of a multipart
        // form.
        mClient.executeHttpPost("virtual_graphs/import_db", payload);
    }

    @Override
    public void importFile(String theMappings, Properties theProperties, String theDb, IRI theNg, File theFile, InputFileType theInputFileType) {
        // A LinkedHashMap keeps insertion order: database, optional mappings, options, optional
        // named_graph, input_file_type, then input_file added below.
        final LinkedHashMap<String, ContentBody> parts = newImportFilePartsBase(theMappings,
                                                                                theProperties,
                                                                                theDb,
                                                                                theNg,
                                                                                theInputFileType);
        // JSON input is labelled application/json; every other input type is sent as UTF-8 plain
        // text.
        parts.put("input_file", new FileBody(theFile,
                                           theInputFileType == InputFileType.JSON
                                           ? ContentType.APPLICATION_JSON
                                           : TEXT_PLAIN_UTF_8));

        final CloseableHttpResponse resp = mClient.executeHttpPostMultipart("virtual_graphs/import", parts);
        // No status is checked here; the response is only drained, so errors must surface from the
        // client call itself.
        ApacheHttp.HttpResponses.consumeQuietly(resp);
    }

    @Override
    public void importFile(String theMappings, Properties theProperties, String theDb, IRI theNg, InputStream theData, InputFileType theInputFileType) {

        final LinkedHashMap<String, ContentBody> parts = newImportFilePartsBase(theMappings,
                                                                                theProperties,
                                                                                theDb,
                                                                                theNg,
                                                                                theInputFileType);

        // Which branch runs depends only on the credentials stored in the client context, not on
        // the input.
        if (isKerberosContext()) {
            // With Kerberos auth the data is copied to a temp file and sent from there
            try {
                // Created in the default temp directory with prefix "ImportFile" and suffix "tmp",
                // which has no leading dot.
                final File tempFile = File.createTempFile("ImportFile", "tmp");
                try {
                    try (OutputStream os = new FileOutputStream(tempFile)) {
                        // The whole stream is copied before the request starts, and theData is
                        // closed in this branch, while the streaming branch leaves it open.
                        ByteStreams.copy(theData, os);
                        os.close();
                        theData.close();
                        parts.put("input_file",
                                  new FileBody(tempFile,
                                               theInputFileType == InputFileType.JSON
                                                   ? ContentType.APPLICATION_JSON
                                                   : TEXT_PLAIN_UTF_8));
                        // The upload runs inside the try, so the temp file still exists while
                        // FileBody reads it; deletion waits for the finally block.
                        final CloseableHttpResponse resp = mClient.executeHttpPostMultipart("virtual_graphs/import", parts);
                        ApacheHttp.HttpResponses.consumeQuietly(resp);
                    }
                }
                finally {
                    // Attempt to delete the temp file and if it can't do it now;  make sure we delete it later
                    if (!tempFile.delete()) {
                        // If the file can't be deleted now, it is registered for deletion when the
                        // JVM exits.
                        tempFile.deleteOnExit();
                    }
                }
            }
            catch (IOException e) {
                // Temp-file and copy failures surface as UncheckedIOException, not
                // DrasatorException.
                throw new UncheckedIOException(e);
            }
        }
        else {
            // We can just stream data in
            parts.put("input_file",
                      new InputStreamBody(theData,
                                          theInputFileType == InputFileType.JSON
                                              ? ContentType.APPLICATION_JSON
                                              : TEXT_PLAIN_UTF_8));
            // InputStreamBody reports an unknown length and reads the stream once while the
            // request is sent, so a retry can't replay the data.
            final CloseableHttpResponse resp = mClient.executeHttpPostMultipart("virtual_graphs/import", parts);
            ApacheHttp.HttpResponses.consumeQuietly(resp);
        }
    }

    /**
     * Builds the form parts shared by both importFile overloads; the caller adds input_file last.
     */
    private LinkedHashMap<String, ContentBody> newImportFilePartsBase(String theMappings, Properties theProperties, String theDb, IRI theNg, InputFileType theInputFileType) {
        final LinkedHashMap<String, ContentBody> parts = new LinkedHashMap<>();
        // The database part is always present, while mappings and named_graph are added only when
        // given.
        parts.put("database", new StringBody(theDb, TEXT_PLAIN_UTF_8));
        if (theMappings != null) {
            // Mappings are sent as UTF-8 bytes with the MAPPING_SMS2 content type and the file
            // name "mappings".
            parts.put("mappings",
                      new ByteArrayBody(theMappings.getBytes(StandardCharsets.UTF_8), MAPPING_SMS2, "mappings"));
        }
        // The Properties are flattened to text by PropertiesBuilder and sent as a UTF-8 string
        // part.
        parts.put("options", new StringBody(PropertiesBuilder.propertiesToString(theProperties), TEXT_PLAIN_UTF_8));
        if (theNg != null) {
            parts.put("named_graph", new StringBody(theNg.toString(), TEXT_PLAIN_UTF_8));
        }
        // The enum constant's name is sent, for example JSON becomes "JSON".
        parts.put("input_file_type", new StringBody(theInputFileType.name(), TEXT_PLAIN_UTF_8));
        return parts;
    }

    private boolean isKerberosContext() {
        // The cast assumes a BasicCredentialsProvider; any other provider type in the context
        // throws ClassCastException here.
        final BasicCredentialsProvider credentialsProvider = (BasicCredentialsProvider) mClient.context().getAttribute(HttpClientContext.CREDS_PROVIDER);
        // True only when a provider exists and its credentials for AuthScope.ANY are
        // KerberosCredentials; the cast to Object lets the instanceof check compile.
        return credentialsProvider != null && (Object) credentialsProvider.getCredentials(AuthScope.ANY) instanceof KerberosCredentials;
    }

    @Override
    public void addDataSource(String theName, Properties theOptions) {
        // On the add path the force and shareable arguments are not written to the payload, so
        // false and true here have no effect.
        addOrUpdateDataSource(theName, null, theOptions, false, false , true);
    }

    @Override
    public void updateDataSource(String theName, @Nullable Set<Statement> theMetadata, Properties theOptions, boolean theForce, boolean theShareable) {
        addOrUpdateDataSource(theName, theMetadata, theOptions, true, theForce , theShareable);
    }

    /**
     * Shared by add and update; metadata is optional, options are always sent, and isUpdate picks
     * both the HTTP method and the extra fields.
     */
    private void addOrUpdateDataSource(String theName,
                                       @Nullable Set<Statement> theMetadata,
                                       Properties theOptions,
                                       boolean isUpdate,
                                       boolean theForce,
                                       boolean theShareable) {
        final JsonObject payload = new JsonObject();
        if (theMetadata != null) {
            // Metadata travels as a Turtle string inside the JSON payload, not as a separate RDF
            // body.
            String turtle = RDFWriters.toString(theMetadata, RDFFormats.TURTLE);
            payload.addProperty("metadata", turtle);
        }
        payload.add("options", JSON.toJson(theOptions));
        if (isUpdate) {
            // Update sends force and a "sharable" key, spelled that way, as the server field name.
            payload.add("force", new JsonPrimitive(theForce));
            payload.add("sharable", new JsonPrimitive(theShareable));
            // PUT carries the name in the path, so it isn't added to the body.
            mClient.executeHttpPut("data_sources/" + theName, payload);
        }
        else {
            // POST targets the collection, so the name must be in the body.
            payload.add("name", new JsonPrimitive(theName));
            mClient.executeHttpPost("data_sources", payload);
        }
    }

    @Override
    public boolean removeDataSource(String theName, boolean theForced) {
        try {
            // The flag goes in as a query parameter, for example force=true; as with graphs, only
            // 204 counts as removed and an unknown name gives false.
            HttpResponse aResp = mClient.executeHttpDelete("data_sources/" + theName + "?force=" + theForced);
            return aResp.getStatusLine().getStatusCode() == HttpStatus.SC_NO_CONTENT;
        }
        catch (ResourceNotFoundException ignore) {
            return false;
        }
    }

    @Override
    public void shareDataSource(String theName) {
        try {
            // A POST to data_sources/{name}/share with no body.
            mClient.executeHttpPost(String.format("%s/%s/%s", "data_sources", theName, "share"));
        }
        catch (Exception e) {
            // DrasatorException and other unchecked exceptions or errors are rethrown unchanged.
            // Only checked exceptions are wrapped.
            Throwables.propagateIfPossible(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }

    @Override
    public Collection<DataSourceInfo> getDataSourceInfos() {
        // The response must hold a "data_sources" array of objects with entityName, sharable and
        // available fields.
        HttpResponse aResp = mClient.executeHttpGet(String.format("%s/%s", "data_sources", "list"));
        JsonArray aResult = BaseHttpClient.parseResponseAsJsonObject(aResp).getAsJsonArray("data_sources");

        return StreamSupport.stream(aResult.spliterator(), false)
                            .map(JsonObject.class::cast)
                            .map(jo -> new DataSourceInfo(Values.iri(jo.get("entityName").getAsString()), jo.get("sharable").getAsBoolean(), jo.get("available").getAsBoolean()))
                            .collect(Collectors.toList());
    }

    @Override
    public void onlineDataSource(String theName) {
        mClient.executeHttpPost("data_sources/" + theName + "/" + "online");
    }

    @Override
    public DataSourceInfo getDataSourceInfo(String theName) {
        try {
            // Same info path pattern as virtual graphs, reading the "info" object from the body.
            HttpResponse aResp = mClient.executeHttpGet(String.format("%s/%s/%s", "data_sources", theName, "info"));
            final JsonObject aResult = BaseHttpClient.parseResponseAsJsonObject(aResp).getAsJsonObject("info");
            return new DataSourceInfo(Values.iri(aResult.get("entityName").getAsString()),
                                      aResult.get("sharable").getAsBoolean(),
                                      aResult.get("available").getAsBoolean());
        }
        catch (BaseHttpClient.HttpClientException e) {
            // A client error caused by an IllegalArgumentException is unwrapped so callers see the
            // IllegalArgumentException itself; other client errors are rethrown as they are.
            if (e.getCause() instanceof IllegalArgumentException) {
                throw (IllegalArgumentException) e.getCause();
            }
            throw e;
        }
    }

    @Override
    public Properties getDataSourceOptions(String theName) {
        HttpResponse aResp = mClient.executeHttpGet("data_sources/" + theName + "/" + "options");
        // Shares the option parsing with virtual graphs, so both expect an "options" object of
        // scalar values.
        return parseResponseAsOptions(aResp);
    }

    @Override
    public Set<Statement> getDataSourceMetadata(String theName) {
        // Turtle is requested and the body is always parsed as Turtle, whatever Content-Type comes
        // back.
        HttpGet get = new HttpGet(mClient.url(String.format("%s/%s/%s", "data_sources", theName, "metadata")));
        final RDFFormat format = RDFFormats.TURTLE;
        ApacheHttp.HttpRequests.accept(get, format.defaultMimeType());
        HttpResponse response = null;
        try {
            response = mClient.execute(get);
            final InputStream stream = response.getEntity().getContent();
            // The parser reads the whole stream before the finally block drains the response.
            return RDFParsers.read(stream, format);
        } catch (Exception e) {
            // A DrasatorException is rethrown as is, and any other exception is wrapped in one.
            Throwables.throwIfInstanceOf(e, DrasatorException.class);

            throw new DrasatorException(e);
        } finally {
            ApacheHttp.HttpResponses.consumeQuietly(response);
        }
    }

    @Override
    public void applyMetadataDiff(String theDataSourceName,
                                  Set<Statement> theAdded,
                                  Set<Statement> theRemoved,
                                  int theCrc,
                                  Map<String, Boolean> theVgAvailability) {
        JsonObject payload = new JsonObject();
        // Added and removed sets are each written with the binary RDF format into string fields of
        // the JSON payload.
        payload.add("refresh_metadata_added", new JsonPrimitive(RDFWriters.toString(theAdded, RDFFormats.BINARY)));
        payload.add("refresh_metadata_removed", new JsonPrimitive(RDFWriters.toString(theRemoved, RDFFormats.BINARY)));
        // The CRC value is passed through unchanged as a JSON number.
        payload.add("refresh_metadata_crc", new JsonPrimitive(theCrc));

        JsonObject vgAvailability = new JsonObject();
        // Each map entry is copied as a boolean field, for example {"vg1": true}, and keys keep
        // the map's iteration order.
        theVgAvailability.forEach((k, v) -> vgAvailability.add(k, new JsonPrimitive(v)));
        payload.add("refresh_metadata_vg_availability", vgAvailability);

        // Goes to the refresh_metadata_cluster endpoint, sharing error handling with the other
        // refresh calls.
        callRefreshEndPoint(theDataSourceName, "refresh_metadata_cluster", payload);
    }

    @Override
    public void refreshMetadata(String theDataSourceName, @Nullable String theTableName) {
        // A null table name sends {}; a name "t1" sends {"name":"t1"}.
        callRefreshEndPoint(theDataSourceName, "refresh_metadata", nameAsJson(theTableName));
    }

    @Override
    public void refreshCounts(String theDataSourceName, @Nullable String theTableName) {
        callRefreshEndPoint(theDataSourceName, "refresh_counts", nameAsJson(theTableName));
    }

    /**
     * Builds the payload shared by refreshMetadata and refreshCounts.
     */
    private JsonObject nameAsJson(@Nullable String theTableName) {
        JsonObject payload = new JsonObject();
        if (theTableName != null) {
            payload.addProperty("name", theTableName);
        }
        return payload;
    }

    /**
     * The action name becomes the last path segment, for example data_sources/ds1/refresh_counts.
     */
    private void callRefreshEndPoint(String theDataSourceName, String theRefreshMetadata, JsonObject thePayload) {
        try {

            mClient.executeHttpPost("data_sources/" + theDataSourceName + "/" + theRefreshMetadata, thePayload);
        }
        catch (BaseHttpClient.HttpClientException e) {
            if (e.getCause() != null) {
                // If the cause is a RuntimeException or Error, it is thrown instead of the
                // wrapper; a checked cause keeps the HttpClientException.
                Throwables.throwIfUnchecked(e.getCause());
            }
            throw e;
        }
    }

    @Override
    public void replaceDataSourceMetadata(String theName, Collection<Statement> theStatements) {
        // The whole statement collection is sent as one Turtle document, replacing the stored
        // metadata in a single PUT.
        String turtle = RDFWriters.toString(theStatements, RDFFormats.TURTLE);

        mClient.executeHttpPut("data_sources/" + theName + "/" + "metadata", turtle, "application/x-turtle");
    }

    /**
     * Shared by add and update of virtual graphs; isUpdate chooses PUT to virtual_graphs/{name} or
     * POST to virtual_graphs.
     */
    private void addOrUpdate(boolean isUpdate, String theName, String theDataSource, Set<Statement> theMetadata, String theDatabase, Properties theOptions, String theMappings) throws DrasatorException {
        final JsonObject payload = new JsonObject();
        payload.add("options", JSON.toJson(theOptions));
        // A null data source becomes JSON null, while null metadata leaves the field out.
        payload.addProperty("data_source", theDataSource);
        if (theMetadata != null) {
            String turtle = RDFWriters.toString(theMetadata, RDFFormats.TURTLE);
            payload.addProperty("metadata", turtle );
        }
        payload.addProperty("db", theDatabase);
        payload.addProperty("mappings", theMappings);

        if (isUpdate) {
            mClient.executeHttpPut("virtual_graphs/" + theName, payload);
        }
        else {
            // Only POST needs the name in the body, since PUT carries it in the path.
            payload.addProperty("name", theName);
            mClient.executeHttpPost("virtual_graphs", payload);
        }
    }

    /**
     * The iterable is walked twice, once by Iterables.isEmpty and again by the writer, so it must
     * be iterable more than once.
     */
    private static String serializeMappings(Iterable<Statement> theMappings) {
        if(!Iterables.isEmpty(theMappings)) {
            return RDFWriters.toString(theMappings, RDFFormats.TURTLE);
        }
        else {
            // An empty mapping set is sent as an empty string, not as an empty Turtle document.
            return "";
        }
    }

    // Private helper methods

    private Set<Statement> getGraphMappings(String theName) throws DrasatorException {
        // TriG is requested through the shared Accept header, since mappings may carry named
        // graphs.
        final HttpGet aGet = new HttpGet(mClient.url("virtual_graphs/" + theName + "/" + "mappings"));
        aGet.setHeader(HttpClient.ACCEPT_TRIG_HEADER);
        final HttpResponse aResponse = mClient.execute(aGet);

        final Header aContentType = aResponse.getEntity().getContentType();
        // The format follows the response Content-Type and falls back to TriG when the header is
        // missing or its MIME type isn't recognised.
        final RDFFormat aFmt = aContentType == null ? RDFFormats.TRIG : (RDFFormat) RDFFormats.forMime(aContentType.getValue()).orElse(RDFFormats.TRIG);

        try {
            final InputStream aContent = aResponse.getEntity().getContent();
            // Parsing is strict, and the fixed base IRI resolves any relative IRIs in the
            // mappings.
            return RDFParsers.read(aContent, aFmt, ParserConfigs.strict().set(ParserOptions.BASE_IRI, "http://api.drasator.com/"));
        }
        catch (IOException ioe) {
            throw new DrasatorException(ioe);
        }
        finally {
            // The response is drained after parsing, or after a read failure.
            ApacheHttp.HttpResponses.consumeQuietly(aResponse);
        }
    }

    private Properties getGraphOptions(String theName) throws DrasatorException {
        // Used by both getOptions and the proxy's getOptions.
        HttpResponse aResp = mClient.executeHttpGet("virtual_graphs/" + theName + "/" + "options");
        return parseResponseAsOptions(aResp);
    }

    private Properties parseResponseAsOptions(HttpResponse aResp) {
        final Properties properties = new Properties();
        BaseHttpClient.parseResponseAsJsonObject(aResp)
            .getAsJsonObject("options")
            .entrySet()
            .forEach(option -> properties.setProperty(option.getKey(), option.getValue().getAsString()));
        return  properties;
    }

    private boolean isGraphAvailable(String theName) throws DrasatorException {
        try {
            // Both the response and the reader are closed on exit; the reader uses the platform
            // default charset.
            try (CloseableHttpResponse aResp = mClient.executeHttpGet("virtual_graphs/" + theName + "/" + "available")) {
                try (InputStreamReader aReader = new InputStreamReader(aResp.getEntity().getContent())) {
                    final JsonParser aParser = new JsonParser();
                    final JsonObject aObj = aParser.parse(aReader).getAsJsonObject();
                    // A body without "available" counts as unavailable instead of failing.
                    return aObj.has("available") && aObj.get("available").getAsBoolean();
                }
            }
        } catch (IOException e) {
            Throwables.throwIfInstanceOf(e, DrasatorException.class);

            throw new DrasatorException(e);
        }
    }

    /**
     * Used for every text form part in the imports.
     */
    public static final ContentType TEXT_PLAIN_UTF_8 = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), StandardCharsets.UTF_8);
    /**
     * Content type of the mappings part in file imports.
     */
    public static final ContentType MAPPING_SMS2 = ContentType.create("application/mapping+sms", StandardCharsets.UTF_8);

    /**
     * This is a snapshot of one virtual graph. Each lazy getter wraps any failure,
     * DrasatorException included, in a plain RuntimeException.
     */
    private class VirtualGraphProxy implements VirtualGraph {

        /**
         * Name used to build every later request the proxy makes.
         */
        private final String mName;
        private final IRI mDataSourceName;
        private final String mDatabase;

        VirtualGraphProxy(VirtualGraphInfo info) {
            mName = info.getName();
            mDatabase = info.getDatabase();
            // The data source name is turned into an IRI once; a null name stays null.
            mDataSourceName = info.getDataSourceName() == null ? null : Values.iri(info.getDataSourceName());
        }

        @Override
        public String getName() {
            return mName;
        }

        @Override
        public IRI getDataSourceName() {
            return mDataSourceName;
        }

        @Override
        public String getDatabase() {
            return mDatabase;
        }

        @Override
        public Set<Statement> getMappings() {
            try {
                // Not cached: each call issues a fresh request, so results reflect the server at
                // call time.
                return HttpVirtualGraphAdminConnectionImpl.this.getGraphMappings(mName);
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public Properties getOptions() {
            try {
                // Each call fetches options again through the shared helper.
                return HttpVirtualGraphAdminConnectionImpl.this.getGraphOptions(mName);
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public boolean isAvailable() {
            try {
                // Availability is read from the dedicated endpoint on each call, not from the
                // available flag of the info used to build the proxy.
                return HttpVirtualGraphAdminConnectionImpl.this.isGraphAvailable(mName);
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
}
