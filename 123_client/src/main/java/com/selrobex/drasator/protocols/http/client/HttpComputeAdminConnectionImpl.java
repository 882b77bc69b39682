/*
 * Sends compute-side virtual graph imports to the server as JSON POST requests over HTTP. The
 * constructor wraps an existing AdminConnectionImpl and passes the ordinary admin operations to
 * it. It also keeps that connection's client, so each import method can build a payload of
 * database, mappings, named graph, compute source and options, then post it to a
 * virtual_graphs_compute endpoint.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.drasator.api.admin.DelegatingAdminConnection;
import com.selrobex.drasator.protocols.http.JSON;
import com.selrobex.drasator.protocols.http.shared.virtual.VirtualAdminProtocolConsts;
import com.selrobex.drasator.virtual.api.admin.ComputeAdminConnection;
import com.selrobex.drasator.virtual.api.admin.VirtualGraphAdminConnection;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.annotation.Nullable;

import org.apache.hc.core5.http.ContentType;

public class HttpComputeAdminConnectionImpl extends DelegatingAdminConnection implements ComputeAdminConnection, VirtualAdminProtocolConsts {
	
    /**
     * Taken from the wrapped connection; the cast in the constructor throws ClassCastException
     * unless that connection's client is an HttpAdminClientImpl.
     */
    protected final HttpAdminClientImpl mClient;
    /**
     * Plain text MIME type with its charset fixed to UTF-8.
     */
    public static final ContentType TEXT_PLAIN_UTF_8 = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), StandardCharsets.UTF_8);
    public static final ContentType MAPPING_SMS2 = ContentType.create("application/mapping+sms", StandardCharsets.UTF_8);

    protected HttpComputeAdminConnectionImpl(final AdminConnectionImpl theConnection) {
        super(theConnection);
        mClient = (HttpAdminClientImpl) theConnection.getClient();
    }

    @Override
    public void importGraph(final String theDatabase, @Nullable final String theDataSource, final Properties theProps, final String theMappings, final String theNamedGraph, final String thePartitionColumn, final String theComputeSource, final boolean theRemoveAll) {
        // Posts to virtual_graphs_compute/import_db and also carries the remove_all flag; the
        // Properties become a JSON element through JSON.toJson.
        JsonObject payload = new JsonObject();

        payload.addProperty("db", theDatabase);
        // Gson stores a null data source as a JSON null, so the data_source key is still present
        // in the request.
        payload.addProperty("data_source", theDataSource);
        payload.add("options", JSON.toJson(theProps));
        payload.addProperty("mappings", theMappings);
        payload.addProperty("named_graph", theNamedGraph);
        payload.addProperty("compute_source", theComputeSource);
        payload.addProperty("remove_all", theRemoveAll);

        // the partition column is optional and only sent when given
        if (thePartitionColumn != null) {
            payload.addProperty("partition_column", thePartitionColumn);
        }
        mClient.executeHttpPost("virtual_graphs_compute/import_db", payload);
    }

    @Override
    public void importFile(final String theDatabase, final String theMappings, final Properties theProps,
            final String theNamedGraph, final String theInputFile, VirtualGraphAdminConnection.InputFileType fileType, final String theComputeSource) 
    {
        // Posts to virtual_graphs_compute/import and names an input file and its type in place of
        // a data source.
        JsonObject payload = new JsonObject();

        payload.addProperty("db", theDatabase);
        payload.add("options", JSON.toJson(theProps));
        payload.addProperty("mappings", theMappings);
        payload.addProperty("named_graph", theNamedGraph);
        payload.addProperty("compute_source", theComputeSource);
        payload.addProperty("input_file", theInputFile);
        // Sent as the enum constant's name; a null fileType throws NullPointerException here,
        // before any request is made.
        payload.addProperty("input_file_type", fileType.name());
        
        mClient.executeHttpPost("virtual_graphs_compute/import", payload);
    }

    

}
