/*
 * Declares the cluster-wide administration calls a client makes over HTTP, on top of the
 * single-server calls it inherits from HttpAdminClient. HttpClusterAdminClientImpl implements each
 * call as one request to a path under the server URL, and HttpClusterAdminConnection forwards to
 * it, turning the plain Exception declarations into DrasatorException.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.pack.ClusterNodeStatus;
import com.selrobex.drasator.api.admin.pack.StandbyNodeState;
import com.selrobex.drasator.api.admin.pack.StandbyNodeStatus;
import com.selrobex.drasator.util.report.DiagnosticsReport;

import java.io.File;
import java.util.List;
import java.util.Set;

/**
 * The actual implementation is the wrapper over the {@link HttpAdminClient}
 *
 *
 */
public interface HttpClusterAdminClient extends HttpAdminClient {

    /**
     * Some methods declare DrasatorException and others plain Exception; HttpClusterAdminConnection
     * wraps the latter in DrasatorException.
     */
    List<String> getNodes() throws DrasatorException;

    void shutdownAll() throws DrasatorException;

    List<ClusterNodeStatus> currentPackStatus(final Options theOptions) throws DrasatorException;

    void standbyJoin() throws Exception;

    StandbyNodeState standbyState() throws Exception;

    StandbyNodeStatus standbyStatus() throws DrasatorException;

    /**
     * The implementation marks this call deprecated; it sends the flag as a query parameter on the
     * standby pause resource.
     */
    void setPause(final boolean thePause) throws Exception;

    void removeStandbyMember(String theMemberId) throws Exception;

    Set<String> listStandbyMembers() throws Exception;

    /**
     * Returns a temporary file holding the server's response body, which is removed when the JVM
     * exits.
     */
    File generateClusterDiagnosticsReport(final DiagnosticsReport theDiagnosticsReport) throws Exception;

    String readOnlyStart() throws Exception;

    String readOnlyStop() throws Exception;

    String attemptSync() throws Exception;

    String repairZk() throws Exception;
}
