/*
 * Client-side HTTP implementation of virtual graph and data source administration. Each public
 * method builds a path under virtual_graphs or data_sources, with names passed through
 * UrlUtil.encodeUrl, and sends JSON, multipart, Turtle or binary RDF through the shared
 * HttpAdminClientImpl in mClient. The JSON or RDF reply becomes info objects, Properties, JSON
 * trees or statement sets. Calls that change server state run through setAdminTxContext, which
 * attaches an SD-Admin-TxId header to the client context for that one call when the thread carries
 * an admin transaction id, and removes it afterwards. getGraph returns a VirtualGraphProxy that
 * fetches mappings, options and availability through private helpers of this class on each call.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.common.base.PropertiesBuilder;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.common.rdf.rio.ParserConfigs;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.DelegatingAdminConnection;
import com.selrobex.drasator.protocols.http.JSON;
import com.selrobex.drasator.protocols.http.ReplicationUtils;
import com.selrobex.drasator.protocols.http.UrlUtil;
import com.selrobex.drasator.protocols.http.shared.virtual.VirtualAdminProtocolConsts;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.selrobex.drasator.virtual.api.DataSourceQueryResult;
import com.selrobex.drasator.virtual.api.VirtualGraph;
import com.selrobex.drasator.virtual.api.admin.DataSourceInfo;
import com.selrobex.drasator.virtual.api.admin.VirtualGraphAdminConnection;
import com.selrobex.drasator.virtual.api.admin.VirtualGraphInfo;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.io.ByteStreams;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.io.ParserOptions;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFParsers;
import com.drasator.stark.io.RDFWriters;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.Nullable;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.KerberosCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.entity.ContentType;
import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;

/**
 * Built around an AdminConnectionImpl that is handed to the DelegatingAdminConnection superclass.
 * The HTTP client of that same connection is reused for every virtual graph and data source call
 * made here.
 */
public class HttpVirtualGraphAdminConnectionImpl extends DelegatingAdminConnection
        implements VirtualGraphAdminConnection, VirtualAdminProtocolConsts {

    /**
     * Shared with the wrapped connection. Its context also holds the headers attribute that
     * setAdminTxContext sets and removes for each call, and the credentials provider that
     * isKerberosContext reads.
     */
    protected final HttpAdminClientImpl mClient;

    /**
     * Plain text content type with UTF-8 charset
     */
    public static final ContentType TEXT_PLAIN_UTF_8 = ContentType
            .create(ContentType.TEXT_PLAIN.getMimeType(), StandardCharsets.UTF_8);

    /**
     * Content type used for SMS2 mappings, "application/mapping+sms" with UTF-8 charset
     */
    public static final ContentType MAPPING_SMS2 = ContentType
            .create("application/mapping+sms", StandardCharsets.UTF_8);

    /**
     * Constructor.
     *
     * @param theConnection admin connection
     */
    protected HttpVirtualGraphAdminConnectionImpl(final AdminConnectionImpl theConnection) {
        super(theConnection);
        // The cast requires the connection's client to be an HttpAdminClientImpl. Any other client
        // type fails here with ClassCastException, so construction fails before any request is
        // made.
        mClient = (HttpAdminClientImpl) theConnection.getClient();
    }

    @Override
    public Collection<VirtualGraphInfo> getVirtualGraphInfos() {
        // Fetches virtual_graphs/list and takes the virtual_graphs array from the JSON reply. An
        // empty array gives an empty list.
        final CloseableHttpResponse aResp = mClient.executeHttpGet(String.format("%s/%s", "virtual_graphs", "list"));
        final JsonArray aResult = BaseHttpClient.parseResponseAsJsonObject(aResp).getAsJsonArray("virtual_graphs");

        // Elements are mapped in array order, and each must be a JSON object or the cast throws
        // ClassCastException. name, database and available are required: a missing one makes get
        // return null and the getter throws NullPointerException. A missing data_source becomes
        // null instead.
        return StreamSupport.stream(aResult.spliterator(), false)
                            .map(JsonObject.class::cast)
                            .map(jo -> new VirtualGraphInfo(
                                    jo.get("name").getAsString(),
                                    jo.has("data_source") ? jo.get("data_source").getAsString() : null,
                                    jo.get("database").getAsString(),
                                    jo.get("available").getAsBoolean()))
                            .collect(Collectors.toList());
    }

    @Override
    public VirtualGraph getGraph(final String theName) throws DrasatorException {
        // The proxy copies name, data source and database once from this lookup. Mappings, options
        // and availability are requested again each time they are read. A lookup failure
        // propagates from here, and no proxy is built.
        return new VirtualGraphProxy(getVirtualGraphInfo(theName));
    }

    @Override
    public VirtualGraphInfo getVirtualGraphInfo(String theName) {
        // The encoded name becomes the middle segment of virtual_graphs/<name>/info. Callers pass
        // the plain name.
        final String aEncodedName = UrlUtil.encodeUrl(theName);
        final CloseableHttpResponse aResp = mClient.executeHttpGet(String.format("%s/%s/%s", "virtual_graphs", aEncodedName, "info"));
        final JsonObject aResult = BaseHttpClient.parseResponseAsJsonObject(aResp).getAsJsonObject("info");
        // As in the list, data_source may be absent (the server omits a null one) and then becomes null.
        return new VirtualGraphInfo(aResult.get("name").getAsString(),
                aResult.has("data_source") ? aResult.get("data_source").getAsString() : null,
                aResult.get("database").getAsString(),
                aResult.get("available").getAsBoolean());
    }

    @Override
    public VirtualGraphInfo getVirtualGraphInfoOrNull(String theName) {
        // Only ResourceNotFoundException is turned into null. Any other failure from the lookup,
        // such as a malformed reply or a connection error, still propagates to the caller.
        try {
            return getVirtualGraphInfo(theName);
        } catch (final ResourceNotFoundException ignore) {
            return null;
        }
    }

    @Override
    public Properties getOptions(String theName) {
        // Sends the same request as VirtualGraphProxy.getOptions but without the proxy's
        // RuntimeException wrapping, so client exceptions reach the caller as thrown.
        return getGraphOptions(theName);
    }

    @Override
    public String getMappingsString(final String theName, final String theSyntax) {
        final String aEncodedName = UrlUtil.encodeUrl(theName);

        // The syntax value is appended as the final path segment without encoding; only the graph
        // name passes through UrlUtil.encodeUrl. Accept asks for plain text because the body is
        // returned verbatim as a String.
        HttpGet req = new HttpGet(mClient.url(String.format("%s/%s/%s/%s", "virtual_graphs", aEncodedName, "mappingsString", theSyntax)));
        req.addHeader(new BasicHeader("Accept", "text/plain"));

        CloseableHttpResponse resp = null;
        try {
            resp = mClient.execute(req);
            // The whole body is read as text before finally releases the response; I/O and parse
            // failures become DrasatorExceptions.
            return ApacheHttp.Entities.toString(resp.getEntity());
        } catch (final IOException | ParseException e) {
            throw Client.toDrasatorException(e);
        }
        finally {
            // resp stays null when execute itself throws, so this guard keeps consumeQuietly from
            // being called when there is no response to release.
            if (resp != null) {
                ApacheHttp.HttpResponses.consumeQuietly(resp);
            }
        }
    }

    // ------------------------------------------------------
    // VirtualGraphAdminConnection methods
    // ------------------------------------------------------

    @Override
    public boolean removeGraph(final String theName) throws DrasatorException {
        // Returns true only for a 204 reply, so any other success status gives false. A
        // ResourceNotFoundException is caught inside the callable, so an absent graph also gives
        // false instead of reaching the DrasatorException wrapping.
        return setAdminTxContext(() -> {
            try {
                final String aEncodedName = UrlUtil.encodeUrl(theName);
                final CloseableHttpResponse aResp =
                        mClient.executeHttpDelete("virtual_graphs/" + aEncodedName);
                return aResp.getStatusLine().getStatusCode() == 204;
            } catch (final ResourceNotFoundException ignore) {
                return false;
            }
        });
    }

    @Override
    public void onlineGraph(String theName) {
        // Posts to virtual_graphs/<name>/online with no body, inside the admin transaction
        // context. The reply is not read; the call either completes or throws.
        setAdminTxContext(() -> {
            String aEncodedName = UrlUtil.encodeUrl(theName);
            mClient.executeHttpPost("virtual_graphs/" + aEncodedName + "/online");
        });
    }

    @Override
    public void addGraph(final String theName,
                         final String theDatabase,
                         final Properties theProps,
                         final Iterable<Statement> theMappings) throws DrasatorException {
        // The Iterable form is written to Turtle first; serializeMappings turns an empty iterable
        // into an empty string. Null goes to addOrUpdate for both data source and metadata, and
        // false selects creation.
        addOrUpdate(false, theName, null, null, theDatabase, theProps, serializeMappings(theMappings));
    }

    @Override
    public void addGraph(final String theName,
                         final String theDataSource,
                         final String theDatabase,
                         final Properties theProps,
                         final Iterable<Statement> theMappings) {
        // Serialises the mappings through serializeMappings and passes them on as a string
        // together with the data source name.
        addGraph(theName, theDataSource, theDatabase, theProps, serializeMappings(theMappings));
    }

    @Override
    public void addGraph(final String theName,
                         final String theDatabase,
                         final Properties theProps,
                         final String theMappings) throws DrasatorException {
        // Passes null as the data source name and keeps the mappings string unchanged.
        addGraph(theName, null, theDatabase, theProps, theMappings);
    }

    @Override
    public void addGraph(final String theName,
                         final @Nullable String theDataSourceName,
                         final @Nullable Set<Statement> theMetadata,
                         final String theDatabase,
                         final Properties theProps,
                         final String theMappings) {
        // This overload reaches addOrUpdate directly. false selects a POST to virtual_graphs, with
        // the graph name carried in the JSON body.
        addOrUpdate(false, theName, theDataSourceName, theMetadata, theDatabase, theProps, theMappings);
    }

    @Override
    public void updateGraph(final String theName,
                            final String theDatabase,
                            final Properties theProps,
                            final Iterable<Statement> theMappings) throws DrasatorException {
        // Serialises the mappings to Turtle, or to an empty string when there are none, and passes
        // null as the data source name.
        updateGraph(theName, null, theDatabase, theProps, serializeMappings(theMappings));
    }

    @Override
    public void updateGraph(final String theName,
                            final String theDatabase,
                            final Properties theProps,
                            final String theMappings) throws DrasatorException {
        // Passes null as the data source name and forwards the mappings string unchanged.
        updateGraph(theName, null, theDatabase, theProps, theMappings);
    }

    @Override
    public void updateGraph(final String theName,
                            final @Nullable String theDataSourceName,
                            final @Nullable Set<Statement> theMetadata,
                            final String theDatabase,
                            final Properties theProps,
                            final String theMappings) {
        // true selects a PUT to virtual_graphs/<encoded name>. The name then travels only in the
        // path and is not added to the payload.
        addOrUpdate(true, theName, theDataSourceName, theMetadata, theDatabase, theProps, theMappings);
    }

    @Override
    public void importGraph(
                    final String theDatabase,
                    final @Nullable String theDataSource,
                    final Properties theProps,
                    final String theMappings,
                    final String theNamedGraph,
                    final boolean theRemoveAll) {
        // Builds one JSON body with database, data source, options, mappings, target named graph
        // and the remove_all flag, and posts it to virtual_graphs/import_db inside the admin
        // transaction context. No result is read back.
        setAdminTxContext(() -> {
            final JsonObject payload = new JsonObject();
            payload.addProperty("db", theDatabase);
            payload.addProperty("data_source", theDataSource);
            payload.add("options", JSON.toJson(theProps));
            payload.addProperty("mappings", theMappings);
            payload.addProperty("named_graph", theNamedGraph);
            payload.addProperty("remove_all", theRemoveAll);
            mClient.executeHttpPost("virtual_graphs/import_db", payload);
        });
    }

    @Override
    public void importFile(
            final String theDb,
            final Properties theProperties,
            final String theMappings,
            final IRI theNg,
            final File theFile,
            final InputFileType theInputFileType) {
        setAdminTxContext(() -> {
            // The canonical path is preferred for the file IRI. If resolving it throws
            // IOException, the absolute path is used so the import still proceeds.
            String canonicalPath;
            try {
                canonicalPath = theFile.getCanonicalPath();
            } catch (IOException e) {
                canonicalPath = theFile.getAbsolutePath();
            }
            final LinkedHashMap<String, ContentBody> parts = newImportFilePartsBase(
                    theMappings, theProperties, theDb, theNg, theFile.getName(), Values.iri("file://" + canonicalPath), theInputFileType);

            // Only JSON input is labelled application/json; every other InputFileType is sent as
            // UTF-8 plain text. The file part is added after the base parts, so it comes last in
            // the multipart body.
            parts.put("input_file", new FileBody(theFile,
                    theInputFileType == InputFileType.JSON ? ContentType.APPLICATION_JSON : TEXT_PLAIN_UTF_8));

            // The reply is not inspected; it is only released through consumeQuietly so the
            // connection can be reused.
            final CloseableHttpResponse resp = mClient.executeHttpPostMultipart("virtual_graphs/import", parts);
            ApacheHttp.HttpResponses.consumeQuietly(resp);
        });

    }

    @Override
    public void importFile(
            final String theDb,
            final Properties theProperties,
            final String theMappings,
            final IRI theNg,
            final InputStream theData,
            final String thePathFileName,
            final IRI theFileIri,
            final InputFileType theInputFileType) {
        setAdminTxContext(() -> {
            final LinkedHashMap<String, ContentBody> parts = newImportFilePartsBase(
                    theMappings, theProperties, theDb, theNg, thePathFileName, theFileIri, theInputFileType);
            // A FileBody reopens the file each time it is written, whereas an InputStreamBody
            // reads the caller's stream once, so only the temporary file copy can be sent more
            // than once.
            if (isKerberosContext()) {
                /*
                 With Kerberos the input is copied to a temporary file and uploaded from there
                 */
                try {
                    // The file name starts with ImportFile and ends in tmp exactly as given,
                    // without an added dot, and the file is created in the default temporary
                    // directory.
                    final File tempFile = File.createTempFile("ImportFile", "tmp");
                    try (OutputStream os = new FileOutputStream(tempFile)) {
                        ByteStreams.copy(theData, os);
                        // The output is closed before the upload so every byte is on disk when
                        // FileBody reads the file; the later try-with-resources close then has
                        // nothing left to do. The caller's stream is closed on this branch only.
                        os.close();
                        theData.close();
                        parts.put("input_file", new FileBody(tempFile, theInputFileType == InputFileType.JSON ?
                                                                       ContentType.APPLICATION_JSON : TEXT_PLAIN_UTF_8));

                        final CloseableHttpResponse resp = mClient.executeHttpPostMultipart("virtual_graphs/import", parts);
                        ApacheHttp.HttpResponses.consumeQuietly(resp);
                    } finally {
                        // Runs whether or not the upload succeeded. If the immediate delete fails,
                        // the file is scheduled for removal when the JVM exits.
                        if (!tempFile.delete()) {
                            tempFile.deleteOnExit();
                        }
                    }
                } catch (IOException e) {
                    // Failures creating or filling the file surface as UncheckedIOException, which
                    // setAdminTxContext then wraps in a DrasatorException.
                    throw new UncheckedIOException(e);
                }
            } else {
                // Without Kerberos, the caller's stream is copied straight into the request body
                // and is not closed here, so the caller keeps ownership of it.
                parts.put("input_file", new InputStreamBody(theData, theInputFileType == InputFileType.JSON ?
                                                                      ContentType.APPLICATION_JSON : TEXT_PLAIN_UTF_8));
                final CloseableHttpResponse resp = mClient.executeHttpPostMultipart("virtual_graphs/import", parts);
                ApacheHttp.HttpResponses.consumeQuietly(resp);
            }
        });
    }

    /**
     * Part order is database, mappings, options, named_graph, input_file_name, input_file_iri,
     * then input_file_type; callers append input_file last. A null mappings, named graph, file
     * name or file IRI leaves its part out. Database, options and type are always added, and a
     * null type throws NullPointerException at name().
     */
    private LinkedHashMap<String, ContentBody> newImportFilePartsBase(final String theMappings,
                                                                      final Properties theProperties,
                                                                      final String theDb,
                                                                      final IRI theNg,
                                                                      final String thePathFileName,
                                                                      final IRI theFileIri,
                                                                      final InputFileType theInputFileType) {
        // LinkedHashMap keeps the parts in insertion order
        final LinkedHashMap<String, ContentBody> parts = new LinkedHashMap<>();
        parts.put("database", new StringBody(theDb, TEXT_PLAIN_UTF_8));
        if (theMappings != null) {
            // Mappings are sent as UTF-8 bytes in a part whose file name is mappings and whose
            // content type is MAPPING_SMS2, rather than as a plain text field.
            parts.put("mappings", new ByteArrayBody(
                    theMappings.getBytes(StandardCharsets.UTF_8), MAPPING_SMS2, "mappings"));
        }
        parts.put("options", new StringBody(PropertiesBuilder.propertiesToString(theProperties), TEXT_PLAIN_UTF_8));
        if (theNg != null) {
            parts.put("named_graph", new StringBody(theNg.toString(), TEXT_PLAIN_UTF_8));
        }
        if (thePathFileName != null) {
            parts.put("input_file_name", new StringBody(thePathFileName, TEXT_PLAIN_UTF_8));
        }
        if (theFileIri != null) {
            parts.put("input_file_iri", new StringBody(theFileIri.toString(), TEXT_PLAIN_UTF_8));
        }
        parts.put("input_file_type", new StringBody(theInputFileType.name(), TEXT_PLAIN_UTF_8));
        return parts;
    }

    private boolean isKerberosContext() {
        // Reads the credentials provider stored under the http.auth.credentials-provider context
        // attribute. If that provider is not a BasicCredentialsProvider, the cast throws
        // ClassCastException.
        final BasicCredentialsProvider credentialsProvider = (BasicCredentialsProvider) mClient.context().getAttribute("http.auth.credentials-provider");
        // AuthScope with a null host and port -1 asks for credentials that apply to any host and
        // port. A missing provider, or credentials of another type, give false.
        return (credentialsProvider != null && credentialsProvider.getCredentials(new AuthScope(null, -1)) instanceof KerberosCredentials);
    }

    @Override
    public void addDataSource(final String theName, final Properties theOptions) {
        // New data sources are created shareable. The force and delta values passed here are
        // unused, because only the update branch sends those flags.
        addOrUpdateDataSource(theName, null, theOptions, false, false, true, false);
    }

    @Override
    public void updateDataSource(final String theName,
                                 final @Nullable Set<Statement> theMetadata,
                                 final Properties theOptions,
                                 final boolean theForce,
                                 final boolean theShareable) {
        // delta_options is false on this path. A null metadata set leaves the metadata member out
        // of the payload.
        addOrUpdateDataSource(theName, theMetadata, theOptions, true, theForce, theShareable, false);
    }

    @Override
    public void modifyDataSource(String theName, Properties theOptionUpdates) {
        // Reads the current info first so the sharable flag is sent back unchanged. The update is
        // forced and sent with delta_options true. A missing data source fails in
        // getDataSourceInfo before any PUT is made.
        DataSourceInfo dataSourceInfo = getDataSourceInfo(theName);
        addOrUpdateDataSource(theName, null, theOptionUpdates, true, true, dataSourceInfo.isSharable(), true);
    }

    private void addOrUpdateDataSource(final String theName,
                                       final @Nullable Set<Statement> theMetadata,
                                       final Properties theOptions,
                                       final boolean theIsUpdate,
                                       final boolean theForce,
                                       final boolean theShareable,
                                       final boolean theDeltaOptions){
        // Creation posts to data_sources with the name in the body. An update puts to
        // data_sources/<encoded name> with the force, sharable and delta_options flags. Metadata,
        // when given, travels as one Turtle string.
        setAdminTxContext(() -> {
            final JsonObject payload = new JsonObject();

            if (theMetadata != null) {
                final String turtle = RDFWriters.toString(theMetadata, RDFFormats.TURTLE);
                payload.addProperty("metadata", turtle);
            }

            payload.add("options", JSON.toJson(theOptions));

            if(theIsUpdate) {
                payload.add("force", new JsonPrimitive(theForce));
                payload.add("sharable", new JsonPrimitive(theShareable));
                payload.add("delta_options", new JsonPrimitive(theDeltaOptions));
                mClient.executeHttpPut("data_sources/" + UrlUtil.encodeUrl(theName), payload);
            } else {
                payload.add("name", new JsonPrimitive(theName));
                mClient.executeHttpPost("data_sources", payload);
            }
        });
    }

    @Override
    public boolean removeDataSource(final String theName, final boolean theForce) {
        // force is appended as a query parameter, for example data_sources/ds1?force=true. As with
        // removeGraph, only a 204 gives true, and a ResourceNotFoundException caught inside the
        // callable gives false.
        return setAdminTxContext(() -> {
            try {
                final String aEncodedName = UrlUtil.encodeUrl(theName);
                final CloseableHttpResponse aResp =
                        mClient.executeHttpDelete("data_sources/" + aEncodedName + "?force=" + theForce);
                return aResp.getStatusLine().getStatusCode() == 204;
            } catch (final ResourceNotFoundException ignore) {
                return false;
            }
        });
    }

    @Override
    public void shareDataSource(String theName) {
        setAdminTxContext(() -> {
            try {
                final String aEncodedName = UrlUtil.encodeUrl(theName);
                // Posts to data_sources/<name>/share with no body. The catch lets a
                // DrasatorException through and wraps anything else, the same outcome the
                // surrounding setAdminTxContext produces.
                mClient.executeHttpPost(String.format("%s/%s/%s", "data_sources", aEncodedName, "share"));
            }
            catch (Exception e) {
                Throwables.throwIfInstanceOf(e, DrasatorException.class);
                throw new DrasatorException(e);
            }
        });
    }

    @Override
    public Collection<DataSourceInfo> getDataSourceInfos() {
        // Fetches data_sources/list and reads its data_sources array. Each element must be an
        // object with entityName, sharable, available and type. entityName is turned into an IRI
        // through Values.iri.
        final CloseableHttpResponse aResp = mClient.executeHttpGet(String.format("%s/%s", "data_sources", "list"));
        final JsonArray aResult = BaseHttpClient.parseResponseAsJsonObject(aResp).getAsJsonArray("data_sources");

        return StreamSupport.stream(aResult.spliterator(), false)
                            .map(JsonObject.class::cast)
                            .map(jo -> new DataSourceInfo(Values.iri(jo.get("entityName").getAsString()),
                                    jo.get("sharable").getAsBoolean(),
                                    jo.get("available").getAsBoolean(),
                                    jo.get("type").getAsString()))
                            .collect(Collectors.toList());
    }

    @Override
    public void onlineDataSource(String theName) {
        setAdminTxContext(() -> {
            String aEncodedName = UrlUtil.encodeUrl(theName);
            // Posts with no body, inside the admin transaction context. No reply is read; the call
            // only completes or throws.
            mClient.executeHttpPost("data_sources/" + aEncodedName + "/online");
        });
    }

    @Override
    public void testDataSource(String theName) {
        setAdminTxContext(() -> {
            String aEncodedName = UrlUtil.encodeUrl(theName);
            // Same shape as onlineDataSource but targets test_data_source. Success is the call
            // returning without an exception.
            mClient.executeHttpPost("data_sources/" + aEncodedName + "/test_data_source");
        });
    }

    @Override
    public void testNewConnection(final Properties theOptions) {
        setAdminTxContext(() -> {
            final JsonObject payload = new JsonObject();
            payload.add("options", JSON.toJson(theOptions));
            // No data source name is sent; only the options go to
            // data_sources/test_new_connection.
            mClient.executeHttpPost("data_sources/test_new_connection", payload);
        });
    }

    @Override
    public DataSourceInfo getDataSourceInfo(String theName) {
        try {
            final String aEncodedName = UrlUtil.encodeUrl(theName);
            final CloseableHttpResponse aResp = mClient.executeHttpGet(String.format("%s/%s/%s",
                    "data_sources", aEncodedName, "info"));
            final JsonObject aResult = BaseHttpClient.parseResponseAsJsonObject(aResp).getAsJsonObject("info");
            return new DataSourceInfo(Values.iri(aResult.get("entityName").getAsString()),
                    aResult.get("sharable").getAsBoolean(),
                    aResult.get("available").getAsBoolean(),
                    aResult.get("type").getAsString());
        } catch (BaseHttpClient.HttpClientException e) {
            // unwrap an IllegalArgumentException cause
            if (e.getCause() instanceof IllegalArgumentException) {
                throw (IllegalArgumentException) e.getCause();
            }

            throw e;
        }
    }

    @Override
    public Properties getDataSourceOptions(String theName) {
        final String aEncodedName = UrlUtil.encodeUrl(theName);
        final CloseableHttpResponse aResp =
                mClient.executeHttpGet("data_sources/" + aEncodedName + "/options");
        // Uses the same parser as getGraphOptions, so the reply must hold an options object with
        // scalar values.
        return parseResponseAsOptions(aResp);
    }

    @Override
    public Set<Statement> getDataSourceMetadata(final String theName) {
        final String aEncodedName = UrlUtil.encodeUrl(theName);
        // The Accept header asks for Turtle, and the body is always parsed as Turtle without
        // checking the reply's content type.
        final HttpGet get = new HttpGet(mClient.url(String.format("%s/%s/%s",
                "data_sources", aEncodedName, "metadata")));
        final RDFFormat format = RDFFormats.TURTLE;
        ApacheHttp.HttpRequests.accept(get, format.defaultMimeType());

        CloseableHttpResponse response = null;
        try {
            response = mClient.execute(get);
            final InputStream stream = response.getEntity().getContent();
            return RDFParsers.read(stream, format);
        }
        catch (Exception e) {
            // A DrasatorException is rethrown as it is; anything else, including I/O and RDF parse
            // errors, is wrapped. The finally block releases the response on both success and
            // failure.
            Throwables.throwIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        } finally {
            ApacheHttp.HttpResponses.consumeQuietly(response);
        }
    }

    @Override
    public void replaceTableMetadata(final String theDataSourceName,
                                     final @Nullable String theCatalog,
                                     final @Nullable String theSchema,
                                     final String theTableName,
                                     final String theTableType,
                                     final Set<Statement> theMetadata,
                                     final Map<String, Boolean> theVgAvailability) {

        // Catalog and schema may be null. Metadata is sent as binary RDF in Base64, and the
        // availability map becomes a JSON object of booleans with the same keys as
        // theVgAvailability.
        final JsonObject payload = new JsonObject();
        payload.addProperty("catalog", theCatalog);
        payload.addProperty("schema", theSchema);
        payload.addProperty("table_name", theTableName);
        payload.addProperty("table_type", theTableType);
        payload.add("metadata", new JsonPrimitive(getBinaryRdfBase64(theMetadata)));
        final JsonObject availability = new JsonObject();
        theVgAvailability.forEach((k, v) -> availability.add(k, new JsonPrimitive(v)));
        payload.add("vg_availability", availability);

        // Routed through callRefreshEndPoint, so the post to replace_table_metadata runs in the
        // admin transaction context and unwraps unchecked causes.
        callRefreshEndPoint(theDataSourceName, "replace_table_metadata", payload);
    }

    @Override
    public void replaceAllMetadata(final String theDataSourceName,
                                   final Set<Statement> theMetadata,
                                   final Map<String, Boolean> theVgAvailability) {
        final JsonObject payload = new JsonObject();
        payload.add("metadata", new JsonPrimitive(getBinaryRdfBase64(theMetadata)));
        final JsonObject availability = new JsonObject();
        theVgAvailability.forEach((k, v) -> {
            availability.add(k, new JsonPrimitive(v));
        });
        payload.add("vg_availability", availability);
        // Same payload as replaceTableMetadata without the table key fields, posted to
        // replace_all_metadata.
        callRefreshEndPoint(theDataSourceName, "replace_all_metadata", payload);
    }

    /**
     * Writes the statements in the binary RDF format with the default namespaces into memory, then
     * Base64-encodes the bytes so they fit in a JSON string value. The whole set is held in memory
     * as bytes and then as text.
     */
    private String getBinaryRdfBase64(final Set<Statement> theStatements) {
        final ByteArrayOutputStream aOut = new ByteArrayOutputStream();
        RDFWriters.write(RDFWriters.to(aOut, RDFFormats.BINARY).get(), theStatements, Namespaces.DEFAULT);
        final byte[] bytes = aOut.toByteArray();
        return Base64.getEncoder().encodeToString(bytes);
    }

    @Override
    public JsonArray getDataSourceTables(final String dsName){
        final String aEncodedName = UrlUtil.encodeUrl(dsName);
        final CloseableHttpResponse resp = mClient.executeHttpGet(String.format("%s/%s/%s",
                "data_sources", aEncodedName, "tables"));

        try {
            // The body is parsed as a JSON array with a new Gson instance. I/O and HTTP parse
            // errors while reading the body become DrasatorExceptions.
            final String s = ApacheHttp.Entities.toString(resp.getEntity());
            return new GsonBuilder().create().fromJson(s, JsonArray.class);
        } catch (IOException | ParseException e) {
            throw new DrasatorException(e);
        }
    }

    @Override
    public Set<Statement> getTableMetadataRdf(final String dsName,
                                              final @Nullable String catalog,
                                              final @Nullable String schema,
                                              final String tableName,
                                              final String tableType) {
        // Uses the same table key fields as replaceTableMetadata, posted as JSON to
        // table_metadata. The reply is requested and parsed as Turtle.
        final JsonObject payload = new JsonObject();
        payload.addProperty("catalog", catalog);
        payload.addProperty("schema", schema);
        payload.addProperty("table_name", tableName);
        payload.addProperty("table_type", tableType);

        CloseableHttpResponse response = null;

        try {
            HttpPost post = new HttpPost(mClient.url(String.format("%s/%s/%s",
                    "data_sources", UrlUtil.encodeUrl(dsName), "table_metadata")));
            final String s = payload.toString();
            post.setEntity(new StringEntity(s, StandardCharsets.UTF_8));
            post.setHeader("Content-type", "application/json");
            final RDFFormat format = RDFFormats.TURTLE;
            ApacheHttp.HttpRequests.accept(post, format.defaultMimeType());
            response = mClient.execute(post);
            final InputStream stream = response.getEntity().getContent();
            return RDFParsers.read(stream, format);
        }
        catch (Exception e) {
            Throwables.throwIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        } finally {
            ApacheHttp.HttpResponses.consumeQuietly(response);
        }
    }

    @Override
    public JsonObject getTableMetadataJson(final String dsName,
                                           final @Nullable String catalog,
                                           final @Nullable String schema,
                                           final String tableName,
                                           final String tableType) {
        // Same endpoint and body as getTableMetadataRdf. Only the Accept header differs: it asks
        // for JSON, and the reply is parsed into a JsonObject.
        final JsonObject payload = new JsonObject();
        payload.addProperty("catalog", catalog);
        payload.addProperty("schema", schema);
        payload.addProperty("table_name", tableName);
        payload.addProperty("table_type", tableType);

        CloseableHttpResponse response = null;

        try {
            HttpPost post = new HttpPost(mClient.url(String.format("%s/%s/%s",
                    "data_sources", UrlUtil.encodeUrl(dsName), "table_metadata")));
            final String s = payload.toString();
            post.setEntity(new StringEntity(s, StandardCharsets.UTF_8));
            post.setHeader("Content-type", "application/json");
            ApacheHttp.HttpRequests.accept(post, "application/json");
            response = mClient.execute(post);
            return new GsonBuilder().create()
                    .fromJson(ApacheHttp.Entities.toString(response.getEntity()), JsonObject.class);
        }
        catch (Exception e) {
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
        // Added and removed statement sets are written with RDFWriters.toString in the binary
        // format and sent beside the CRC and the availability map to refresh_metadata_cluster.
        payload.add("refresh_metadata_added", new JsonPrimitive(RDFWriters.toString(theAdded, RDFFormats.BINARY)));
        payload.add("refresh_metadata_removed", new JsonPrimitive(RDFWriters.toString(theRemoved, RDFFormats.BINARY)));
        payload.add("refresh_metadata_crc", new JsonPrimitive(theCrc));

        JsonObject vgAvailability = new JsonObject();
        theVgAvailability.forEach((k, v) -> vgAvailability.add(k, new JsonPrimitive(v)));
        payload.add("refresh_metadata_vg_availability", vgAvailability);

        callRefreshEndPoint(theDataSourceName, "refresh_metadata_cluster", payload);
    }

    @Override
    public void refreshMetadata(String theDataSourceName, @Nullable String theTableName) {
        // A null table name sends an empty JSON object, so the body is {} rather than
        // {"name":"t1"}.
        callRefreshEndPoint(theDataSourceName, "refresh_metadata", nameAsJson(theTableName));
    }

    @Override
    public void refreshCounts(String theDataSourceName, @Nullable String theTableName) {
        // Same payload rule as refreshMetadata, posted to the refresh_counts endpoint instead.
        callRefreshEndPoint(theDataSourceName, "refresh_counts", nameAsJson(theTableName));
    }

    /**
     * Builds a JSON object holding only the optional name. A null name leaves the object empty,
     * and the empty object is still posted.
     */
    private JsonObject nameAsJson(final @Nullable String theName) {
        final JsonObject payload = new JsonObject();
        if (theName != null) {
            payload.addProperty("name", theName);
        }
        return payload;
    }

    /**
     * Posts the payload to data_sources/<encoded name>/<endpoint> inside the admin transaction
     * context. An unchecked cause of an HttpClientException is thrown in place of the wrapper.
     * Because this runs inside setAdminTxContext, that cause is wrapped again in a
     * DrasatorException unless it already is one. With a checked cause or no cause, the wrapper
     * itself is rethrown.
     */
    private void callRefreshEndPoint(final String theDataSourceName,
                                     final String theRefreshEndPoint,
                                     final JsonObject thePayload) {
        setAdminTxContext(() -> {
            try {
                final String aEncodedName = UrlUtil.encodeUrl(theDataSourceName);
                mClient.executeHttpPost("data_sources/" + aEncodedName + "/" + theRefreshEndPoint, thePayload);
            } catch (BaseHttpClient.HttpClientException e) {
                // rethrow an unchecked cause directly
                if (e.getCause() != null) {
                    Throwables.throwIfUnchecked(e.getCause());
                }

                throw e;
            }
        });
    }

    @Override
    public void replaceDataSourceMetadata (String theName, Collection<Statement> theStatements) {
        setAdminTxContext(() -> {
            final String aEncodedName = UrlUtil.encodeUrl(theName);
            // Unlike the JSON calls, the body is the raw Turtle text, sent by PUT to
            // data_sources/<name>/metadata with content type application/x-turtle.
            final String turtle = RDFWriters.toString(theStatements, RDFFormats.TURTLE);
            mClient.executeHttpPut("data_sources/" + aEncodedName + "/metadata", turtle, "application/x-turtle");
        });
    }

    @Override
    public DataSourceQueryResult queryDataSource(String theName, String theQuery, String theTimeout, Properties theOptions) {
        CloseableHttpResponse response = null;

        try {
            final JsonObject payload = new JsonObject();
            payload.addProperty("query", theQuery);
            payload.add("options", JSON.toJson(theOptions));

            final String aEncodedName = UrlUtil.encodeUrl(theName);
            HttpPost aPost =
                    new HttpPost(mClient.url(String.format("%s/%s/query", "data_sources", aEncodedName)));

            aPost.addHeader(new BasicHeader("timeout", theTimeout));
            aPost.setEntity(new StringEntity(payload.toString(), StandardCharsets.UTF_8));

            aPost.setHeader("Content-type", "application/json");
            aPost.setHeader("Accept", "application/json");

            response = mClient.execute(aPost);
            final InputStream stream = response.getEntity().getContent();

            // InputStreamReader is created without a charset, so the reply bytes are decoded with
            // the platform default charset.
            BufferedReader reader = new BufferedReader(
                new InputStreamReader(stream)
            );

            Gson gson = new Gson();
            return gson.fromJson(reader, DataSourceQueryResult.class);
        }
        catch (Exception e) {
            Throwables.throwIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        } finally {
            ApacheHttp.HttpResponses.consumeQuietly(response);
        }
    }

    @Override
    public String getDbTypeOptionsDescription() {
        // The reply root must be a JSON object; any other root fails the cast and is wrapped in a
        // DrasatorException along with any read error.
        CloseableHttpResponse resp = mClient.executeHttpGet("data_sources/data_source_type_description");
        try {
            String resultString = ApacheHttp.Entities.toString(resp.getEntity());
            JsonObject root = (JsonObject) JsonParser.parseString(resultString);
            // The member is returned as JSON text, so a string value keeps its quotes: abc comes
            // back as "abc" with the quote marks. A missing member fails and is wrapped in a
            // DrasatorException.
            return root.get("data_source_type_description").toString();
        } catch (Exception e) {
            throw new DrasatorException(e);
        }
    }

    private void addOrUpdate(final boolean theIsUpdate,
                             final String theName,
                             final String theDataSource,
                             final Set<Statement> theMetadata,
                             final String theDatabase,
                             final Properties theProps,
                             final String theMappings) throws DrasatorException {
        // Both paths send options, data_source, db and mappings, plus Turtle metadata when given.
        // Only creation adds name to the body, because an update names the graph in the PUT path.
        setAdminTxContext(() -> {
            final JsonObject payload = new JsonObject();
            payload.add("options", JSON.toJson(theProps));
            payload.addProperty("data_source", theDataSource);

            if (theMetadata != null) {
                final String turtle = RDFWriters.toString(theMetadata, RDFFormats.TURTLE);
                payload.addProperty("metadata", turtle);
            }

            payload.addProperty("db", theDatabase);
            payload.addProperty("mappings", theMappings);

            if (theIsUpdate) {
                mClient.executeHttpPut("virtual_graphs/" + UrlUtil.encodeUrl(theName), payload);
            } else {
                payload.addProperty("name", theName);
                mClient.executeHttpPost("virtual_graphs", payload);
            }
        });
    }

    private static String serializeMappings(Iterable<Statement> theMappings) {
        // With no statements, this returns an empty string instead of calling the Turtle writer,
        // so an empty mapping set reaches the server as "".
        if (!Iterables.isEmpty(theMappings)) {
            return RDFWriters.toString(theMappings, RDFFormats.TURTLE);
        } else {
            return "";
        }
    }

    private Set<Statement> getGraphMappings(final String theName) throws DrasatorException {
        final String aEncodedName = UrlUtil.encodeUrl(theName);
        final HttpGet aGet = new HttpGet(mClient.url("virtual_graphs/" + aEncodedName + "/mappings"));
        // request TriG; the response content type decides the parser, TriG by default
        aGet.setHeader(HttpClient.ACCEPT_TRIG_HEADER);
        final CloseableHttpResponse aResponse = mClient.execute(aGet);
        // A missing content type, or one that RDFFormats.forMime does not recognise, falls back to
        // TriG. Parsing is strict and uses a fixed base IRI, so relative IRIs in the mappings
        // resolve the same way on every call.
        final String aContentType = aResponse.getEntity().getContentType() == null ? null : aResponse.getEntity().getContentType().getValue();
        final RDFFormat aFmt = aContentType == null ? RDFFormats.TRIG :
                                RDFFormats.forMime(aContentType).orElse(RDFFormats.TRIG);
        try {
            final InputStream aContent = aResponse.getEntity().getContent();
            return RDFParsers.read(aContent , aFmt, ParserConfigs.strict().set(ParserOptions.BASE_IRI, "http://api.drasator.com/"));
        } catch (final IOException ioe) {
            throw new DrasatorException(ioe);
        } finally {
            ApacheHttp.HttpResponses.consumeQuietly(aResponse);
        }
    }

    private Properties getGraphOptions(final String theName) throws DrasatorException {
        final String aEncodedName = UrlUtil.encodeUrl(theName);
        final CloseableHttpResponse aResp = mClient.executeHttpGet("virtual_graphs/" + aEncodedName + "/options");
        return parseResponseAsOptions(aResp);
    }

    private Properties parseResponseAsOptions(final CloseableHttpResponse aResp) {
        final Properties properties = new Properties();
        // Each member of the options object becomes a string property through getAsString. An
        // object or array value fails there, and an empty options object gives empty Properties.
        BaseHttpClient.parseResponseAsJsonObject(aResp)
                .getAsJsonObject("options")
                .entrySet()
                .forEach(option -> properties.setProperty(option.getKey(), option.getValue().getAsString()));
        return properties;
    }

    private boolean isGraphAvailable(final String theName) throws DrasatorException {
        final String aEncodedName = UrlUtil.encodeUrl(theName);
        // The response and reader are both closed by try-with-resources. A reply with no available
        // member counts as not available rather than as an error.
        try(final CloseableHttpResponse aResp = mClient.executeHttpGet("virtual_graphs/" + aEncodedName + "/available");
            final InputStreamReader aReader = new InputStreamReader(aResp.getEntity().getContent())) {
            final JsonObject aObj = JsonParser.parseReader(aReader).getAsJsonObject();
            return aObj.has("available") && aObj.get("available").getAsBoolean();
        } catch (final IOException e) {
            Throwables.throwIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }

    @Override
    public Set<Statement> getMatchingSuggestions(Set<Statement> theInput) {
        CloseableHttpResponse aResponse = null;

        try {
            // Built from the host URI instead of mClient.url, so the path is /matcher/suggestions
            // directly after the host.
            final HttpPost aPost = new HttpPost(mClient.getHost().toURI() + "/matcher/suggestions");
            aPost.setEntity(ApacheHttp.Entities.create(new MemoryStatementSource(theInput), RDFFormats.BINARY));
            aPost.setHeader("Content-type", "application/x-binary-rdf");
            aPost.setHeader("Accept", "application/x-binary-rdf");

            aResponse = mClient.execute(aPost);

            HttpEntity entity = aResponse.getEntity();
            // Statements are sent and requested as binary RDF. A missing or unrecognised reply
            // content type falls back to binary for parsing.
            String contentType = entity.getContentType() == null ? null : entity.getContentType().getValue();

            final RDFFormat aFormat =
                    (contentType == null) ?
                            RDFFormats.BINARY :
                            RDFFormats.forMime(contentType).orElse(RDFFormats.BINARY);

            return RDFParsers.read(aResponse.getEntity().getContent(), aFormat);
        } catch (Exception e) {
            Throwables.throwIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        } finally {
            ApacheHttp.HttpResponses.consumeQuietly(aResponse);
        }
    }

    /**
     * Read-only view of one virtual graph, built only by getGraph. Its data source name comes from
     * getVirtualGraphInfo (null when the graph has none). Every failure in the fetching methods,
     * including a DrasatorException, is wrapped in a RuntimeException.
     */
    private class VirtualGraphProxy implements VirtualGraph {

        private final String mName;
        private final IRI mDataSourceName;
        private final String mDatabase;

        VirtualGraphProxy(final VirtualGraphInfo theInfo) {
            this.mName = theInfo.getName();
            this.mDatabase = theInfo.getDatabase();
            this.mDataSourceName = theInfo.getDataSourceName() == null ? null : Values.iri(theInfo.getDataSourceName());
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
                // Each call issues a fresh request; the proxy caches nothing beyond name, data
                // source and database.
                return getGraphMappings(mName);
            } catch (final Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public Properties getOptions() {
            try {
                return getGraphOptions(mName);
            } catch (final Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public boolean isAvailable() {
            try {
                return isGraphAvailable(mName);
            } catch (final Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Adapts a Runnable to the Callable form by returning null, so void admin calls share the same
     * header handling and exception wrapping.
     */
    private void setAdminTxContext(Runnable theRunnable) {
        setAdminTxContext(mClient, () -> {
            theRunnable.run();
            return null;
        });
    }

    private <T> T setAdminTxContext(Callable<T> theRunnable) {
        return setAdminTxContext(mClient, theRunnable);
    }

    /**
     * Runs one admin call with the SD-Admin-TxId header attached when the current thread carries
     * an admin transaction id. A DrasatorException passes through unchanged. Any other exception,
     * checked or unchecked, is wrapped in a new DrasatorException.
     */
    private static <T> T setAdminTxContext(HttpAdminClient theClient, Callable<T> theRunnable) {
        try {
            // The header list replaces any headers attribute the context already held. It is set
            // only when an id is present; with no id, the call runs without setting the attribute.
            ReplicationUtils.OPTIONAL_ADMIN_TX_ID.get().ifPresent(v -> theClient.context().setAttribute("headers", ImmutableList.of(new BasicHeader("SD-Admin-TxId", v))));
            // Runs only after the header is set, so the HTTP request made inside carries the
            // transaction id.
            return theRunnable.call();
        } catch (Exception e) {
            Throwables.throwIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        } finally {
            // Runs even after a failure, so the header does not carry over into the next call on
            // the shared context. Any headers attribute set before this call is removed as well.
            theClient.context().removeAttribute("headers");
        }
    }
}
