/*
 * Sends cluster administration requests through a wrapped HttpAdminClient and turns the replies
 * into Java values. Each method builds one Apache HttpClient request on a path resolved by the
 * delegate's url, runs it through execute, and then reads the body either as a Gson JSON tree for
 * single fields and arrays, or by mapping it onto a view class. The delegate is handed to the
 * superclass, which serves the inherited single-server calls, and is also kept in a field, so both
 * kinds of call use the same client.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.pack.ClusterNodeStatus;
import com.selrobex.drasator.api.admin.pack.ClusterStatusView;
import com.selrobex.drasator.api.admin.pack.StandbyNodeState;
import com.selrobex.drasator.api.admin.pack.StandbyNodeStatus;
import com.selrobex.drasator.protocols.http.pack.HTTPPackAdminProtocolConsts;
import com.selrobex.drasator.util.report.DiagnosticsReport;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.NameValuePair;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * Default cluster client that is just a delegating implementation that wraps around an {@link HttpAdminClient}
 *
 *
 */
public final class HttpClusterAdminClientImpl extends DelegatingHttpAdminClient implements HttpClusterAdminClient, HTTPPackAdminProtocolConsts {
    /**
     * Same object as the superclass delegate; the cluster calls use it directly to execute
     * requests and resolve paths.
     */
    private final HttpAdminClient mClient;

    public HttpClusterAdminClientImpl(HttpAdminClient theDelegate) {
        super(theDelegate);
        mClient = theDelegate;
    }

    @Override
    public List<String> getNodes() throws DrasatorException {
        // The reply is a JSON object whose "nodes" array holds the node names, and each element is
        // converted to a string.
        final HttpResponse aResp = mClient.execute(new HttpGet(mClient.url("cluster")));
        JsonArray aResult = BaseHttpClient.parseResponseAsJsonObject(aResp).getAsJsonArray("nodes");
        // Copied into a new ArrayList, so callers get a list they may modify.
        return Lists.newArrayList(BaseHttpClient.convertToStringCollection(aResult));
    }

    @Override
    public void shutdownAll() throws DrasatorException {
        // No value is read from the reply; the response is only passed to consumeResponse.
        BaseHttpClient.consumeResponse(mClient.execute(new HttpPost(mClient.url("shutdownAll"))));
    }

    @Override
    public List<ClusterNodeStatus> currentPackStatus(Options theOptions) throws DrasatorException {
        // Each option in the Options becomes one query pair of its name and the string form of its
        // value, in iteration order; an empty Options adds no query parameters.
        List<? extends NameValuePair> aParams = StreamSupport.stream(theOptions.spliterator(), false)
                                                             .map(theProp -> new BasicNameValuePair(theProp.getName(),theOptions.get(theProp).toString()))
                                                             .collect(Collectors.toList());
        HttpGet aGet = new HttpGet(ApacheHttp.URIs.uri(url("cluster/status"), aParams));
        HttpResponse aResponse = mClient.execute(aGet);
        // Any failure while mapping the body is rethrown as DrasatorException, so the method keeps
        // its declared exception type; only the node list of the view is returned.
        try {
            ClusterStatusView statusView = (ClusterStatusView) BaseHttpClient.parseResponseAsObject(aResponse, ClusterStatusView.class);
            return statusView.getNodes();
        } catch (Exception ex) {
            throw new DrasatorException(ex);
        }
    }

    @Override
    public StandbyNodeStatus standbyStatus() throws DrasatorException {
        HttpResponse aResponse = mClient.execute(new HttpGet( mClient.url("cluster/standby/status")));
        try {
            // The whole body maps onto StandbyNodeStatus, and failures are wrapped the same way as
            // in currentPackStatus.
            return (StandbyNodeStatus) BaseHttpClient.parseResponseAsObject(aResponse, StandbyNodeStatus.class);
        } catch (Exception ex) {
            throw new DrasatorException(ex);
        }

    }
    @Override
    public StandbyNodeState standbyState() throws Exception {
        HttpResponse aResponse = mClient.execute(new HttpGet( mClient.url("cluster/standby/pause")));
        // The GET on the pause resource reports the standby state; the status is checked before
        // the body is parsed, so an error reply fails before any field lookup.
        BaseHttpClient.checkResponseCode(aResponse);
        JsonObject aTopObject = BaseHttpClient.parseResponseAsJsonObject(aResponse);
        String aState = aTopObject.getAsJsonPrimitive("STATE").getAsString();
        // valueOf needs an exact constant name; any other "STATE" text throws
        // IllegalArgumentException.
        return StandbyNodeState.valueOf(aState);
    }

    @Override
    public void standbyJoin() throws Exception {
        // The PUT carries no body, and success is judged only by the response code.
        HttpResponse aResponse = mClient.execute(new HttpPut(mClient.url("cluster/standby/join")));
        BaseHttpClient.checkResponseCode(aResponse);
    }

    @Deprecated
    @Override
    public void setPause(final boolean thePause) throws Exception {
        ApacheHttp.Parameters.ParameterListBuilder aBuilder = ApacheHttp.Parameters.builder();
        aBuilder.parameter("pause", thePause);

        // The built parameter list is formatted and appended after "?" to the path before url
        // resolves it, so the flag travels in the query string, not in the body.
        HttpResponse aResponse = mClient.execute(new HttpPut( mClient.url("cluster/standby/pause?" + ApacheHttp.Parameters.format(aBuilder.build()))));
        BaseHttpClient.checkResponseCode(aResponse);
    }

    @Override
    public void removeStandbyMember(String theMemberId) throws Exception {
        // Deletes one entry of the standby registry, addressed by appending the member id to the
        // registry path as given.
        HttpResponse aResponse = mClient.execute(new HttpDelete(mClient.url("cluster/standby/registry/" + theMemberId)));
        BaseHttpClient.checkResponseCode(aResponse);
    }

    @Override
    public Set<String> listStandbyMembers() throws Exception {
        HttpResponse aResponse = mClient.execute(new HttpGet(mClient.url("cluster/standby/registry")));
        BaseHttpClient.checkResponseCode(aResponse);
        JsonObject aTopObject = BaseHttpClient.parseResponseAsJsonObject(aResponse);
        JsonArray aMemberArray = aTopObject.getAsJsonArray("standbynodes");
        // A HashSet drops repeated member names and keeps no order.
        Set<String> aMemberSet = new HashSet<>();
        aMemberArray.iterator().forEachRemaining(j -> aMemberSet.add(j.getAsString()));
        return aMemberSet;
    }

    @Override
    public File generateClusterDiagnosticsReport(final DiagnosticsReport theDiagnosticsReport) throws Exception {
        // Shares the diagnostics helper; only the endpoint path is specific to the cluster.
        return generateDiagnosticsReport(theDiagnosticsReport, "cluster/diagnostics");
    }

    @Override
    public String readOnlyStart() throws Exception {
        // Starting read-only mode is a PUT and stopping it is a DELETE on the same
        // cluster/readonly resource; both return the reply's "message" text.
        HttpResponse aResponse = mClient.execute(new HttpPut(mClient.url("cluster/readonly")));
        BaseHttpClient.checkResponseCode(aResponse);
        JsonObject aTopObject = BaseHttpClient.parseResponseAsJsonObject(aResponse);
        JsonPrimitive aJsonPrimitive = aTopObject.getAsJsonPrimitive("message");
        return aJsonPrimitive.getAsString();
    }

    @Override
    public String readOnlyStop() throws Exception {
        HttpResponse aResponse = mClient.execute(new HttpDelete(mClient.url("cluster/readonly")));
        BaseHttpClient.checkResponseCode(aResponse);
        JsonObject aTopObject = BaseHttpClient.parseResponseAsJsonObject(aResponse);
        JsonPrimitive aJsonPrimitive = aTopObject.getAsJsonPrimitive("message");
        return aJsonPrimitive.getAsString();
    }

    @Override
    public String attemptSync() throws Exception {
        // Follows the same pattern as the read-only calls: a PUT, a status check, then the
        // "message" field.
        HttpResponse aResponse = mClient.execute(new HttpPut(mClient.url("cluster/standby/attemptSync")));
        BaseHttpClient.checkResponseCode(aResponse);
        JsonObject aTopObject = BaseHttpClient.parseResponseAsJsonObject(aResponse);
        JsonPrimitive aJsonPrimitive = aTopObject.getAsJsonPrimitive("message");
        return aJsonPrimitive.getAsString();
    }

    @Override
    public String repairZk() throws Exception {
        HttpResponse aResponse = mClient.execute(new HttpPut(mClient.url("cluster/repairZk")));
        BaseHttpClient.checkResponseCode(aResponse);
        JsonObject aTopObject = BaseHttpClient.parseResponseAsJsonObject(aResponse);
        JsonPrimitive aJsonPrimitive = aTopObject.getAsJsonPrimitive("message");
        return aJsonPrimitive.getAsString();
    }

    /**
     * Posts the report's arguments as JSON to the given path and saves the returned archive in a temporary file.
     */
    private File generateDiagnosticsReport(final DiagnosticsReport theDiagnosticsReport, final String thePath) throws Exception {
        HttpPost aPost = new HttpPost(ApacheHttp.URIs.uri(mClient.url(thePath)));
        // The report object is serialized with a new Jackson ObjectMapper and sent as the JSON
        // body.
        aPost.setEntity(new StringEntity(new ObjectMapper().writeValueAsString(theDiagnosticsReport), ContentType.APPLICATION_JSON));
        HttpResponse aResponse = mClient.execute(aPost);
        InputStream aInputStream = aResponse.getEntity().getContent();
        // With a null prefix and suffix the temporary file gets a generated name; deleteOnExit
        // removes it only when the JVM stops, so the caller owns it until then.
        File aFile = Files.createTempFile(null, null).toFile();
        aFile.deleteOnExit();
        // The body is copied to disk before the status is checked, so an error reply is written to
        // the file before checkResponseCode throws.
        FileUtils.copyInputStreamToFile(aInputStream, aFile);
        BaseHttpClient.checkResponseCode(aResponse);
        return aFile;
    }
}
