/*
 * Implements the cluster admin calls by building Apache HttpClient requests against paths resolved
 * through the wrapped admin client's url method, sending them with its execute, and decoding JSON
 * replies with BaseHttpClient helpers. Most replies are read as Gson trees, while the status reply
 * is mapped onto ClusterStatusView. The same delegate is handed to the superclass and kept in
 * mClient, so requests go through mClient except the diagnostics request, which uses the inherited
 * execute. The standby and diagnostics calls run an explicit checkResponseCode; getNodes,
 * shutdownAll and currentPackStatus do not.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.pack.ClusterNodeStatus;
import com.selrobex.drasator.api.admin.pack.ClusterStatusView;
import com.selrobex.drasator.api.admin.pack.StandbyNodeState;
import com.selrobex.drasator.protocols.http.pack.HTTPPackAdminProtocolConsts;
import com.selrobex.drasator.util.report.DiagnosticsReport;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

public final class HttpClusterAdminClientImpl extends DelegatingHttpAdminClient implements HttpClusterAdminClient, HTTPPackAdminProtocolConsts {

    /**
     * Same object passed to super, kept so the calls can use its url and execute directly.
     */
    private final HttpAdminClient mClient;

    public HttpClusterAdminClientImpl(final HttpAdminClient theDelegate) {
        super(theDelegate);
        mClient = theDelegate;
    }

    public List<String> getNodes() throws DrasatorException {
        HttpResponse aResp = mClient.execute(new HttpGet(mClient.url("cluster")));
        // Takes the "nodes" array of the top-level JSON object and copies its strings into a new
        // mutable list.
        JsonArray aResult = BaseHttpClient.parseResponseAsJsonObject(aResp).getAsJsonArray("nodes");
        return Lists.newArrayList(BaseHttpClient.convertToStringCollection(aResult));
    }

    public void shutdownAll() throws DrasatorException {
        BaseHttpClient.consumeResponse(mClient.execute(new HttpPost(mClient.url("shutdownAll"))));
    }

    public List<ClusterNodeStatus> currentPackStatus() throws DrasatorException {
        HttpResponse aResponse = mClient.execute(new HttpGet(mClient.url("cluster/status")));
        try {
            ClusterStatusView statusView = BaseHttpClient.parseResponseAsObject(aResponse, ClusterStatusView.class);
            return statusView.getNodes();
        } catch(Exception ex) {
            throw new DrasatorException(ex);
        }
    }

    public void standbyJoin() throws Exception {
        HttpResponse aResponse = mClient.execute(new HttpPut(mClient.url("cluster/standby/join")));
        BaseHttpClient.checkResponseCode(aResponse);
    }

    public StandbyNodeState standbyState() throws Exception {
        HttpResponse aResponse = mClient.execute(new HttpGet(mClient.url("cluster/standby/pause")));
        BaseHttpClient.checkResponseCode(aResponse);
        JsonObject aTopObject = BaseHttpClient.parseResponseAsJsonObject(aResponse);
        // A missing STATE field makes getAsJsonPrimitive return null and this line throw
        // NullPointerException; text that names no StandbyNodeState constant makes valueOf throw
        // IllegalArgumentException.
        String aState = aTopObject.getAsJsonPrimitive("STATE").getAsString();
        return StandbyNodeState.valueOf(aState);
    }

    @Deprecated
    public void setPause(boolean thePause) throws Exception {
        ApacheHttp.Parameters.ParameterListBuilder aBuilder = ApacheHttp.Parameters.builder();
        aBuilder.parameter("pause", thePause);
        // The flag travels as a query-string parameter built by ApacheHttp.Parameters on a PUT to
        // the same path standbyState reads, not in a request body.
        HttpResponse aResponse = mClient.execute(new HttpPut(mClient.url("cluster/standby/pause?" + ApacheHttp.Parameters.format(aBuilder.build()))));
        BaseHttpClient.checkResponseCode(aResponse);
    }

    @Override
    public void removeStandbyMember(String theMemberId) throws Exception {
        // The member id is appended to the path as given, so its text becomes part of the URL.
        HttpResponse aResponse = mClient.execute(new HttpDelete(mClient.url("cluster/standby/registry/" + theMemberId)));
        BaseHttpClient.checkResponseCode(aResponse);
    }

    @Override
    public Set<String> listStandbyMembers() throws Exception {
        HttpResponse aResponse = mClient.execute(new HttpGet(mClient.url("cluster/standby/registry")));
        BaseHttpClient.checkResponseCode(aResponse);
        JsonObject aTopObject = BaseHttpClient.parseResponseAsJsonObject(aResponse);
        JsonArray aMemberArray = aTopObject.getAsJsonArray("standbynodes");
        // A set drops duplicate ids and keeps no server order; if "standbynodes" is absent,
        // getAsJsonArray returns null and the iterator call throws.
        Set<String> aMemberSet = new HashSet<>();
        aMemberArray.iterator().forEachRemaining(j -> aMemberSet.add(j.getAsString()));
        return aMemberSet;
    }

    @Override
    public File generateClusterDiagnosticsReport(DiagnosticsReport theDiagnosticsReport) throws Exception {
        String aURL = mClient.url("cluster/diagnostics");
        ObjectMapper mapper = new ObjectMapper();
        // The report settings are serialized with Jackson and sent as the JSON request body.
        String jsonArgs = mapper.writeValueAsString(theDiagnosticsReport);
        // Unlike the other calls, the URL is turned into a URI via ApacheHttp.URIs and sent
        // through the inherited execute rather than mClient's.
        HttpPost post = new HttpPost(ApacheHttp.URIs.uri(aURL));
        post.setEntity(new StringEntity(jsonArgs, ContentType.APPLICATION_JSON));
        HttpResponse aResponse = execute(post);
        InputStream aInputStream = aResponse.getEntity().getContent();
        // The body goes to a fresh temp file marked for deletion at JVM exit, so callers must copy
        // it to keep it.
        File aFile = new File(Files.createTempFile(null, null).toAbsolutePath().toString());
        aFile.deleteOnExit();
        FileUtils.copyInputStreamToFile(aInputStream, aFile);
        // The status check runs after the copy, so on an error response the error body is already
        // saved to the temp file before the exception is thrown.
        BaseHttpClient.checkResponseCode(aResponse);
        return aFile;
    }
}
