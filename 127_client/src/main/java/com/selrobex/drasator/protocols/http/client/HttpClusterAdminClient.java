/*
 * Declares the cluster-level admin calls layered on the plain HTTP admin client: listing nodes and
 * their status, shutting the cluster down, joining, pausing and managing standby members, and
 * fetching a diagnostics report as a local file.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.drasator.api.admin.pack.ClusterNodeStatus;
import com.selrobex.drasator.api.admin.pack.StandbyNodeState;
import com.selrobex.drasator.util.report.DiagnosticsReport;

import java.io.File;
import java.util.List;
import java.util.Set;

public interface HttpClusterAdminClient extends HttpAdminClient {
    List<String> getNodes();

    void shutdownAll();

    List<ClusterNodeStatus> currentPackStatus();

    void standbyJoin() throws Exception;

    StandbyNodeState standbyState() throws Exception;

    void setPause(boolean thePause) throws Exception;

    void removeStandbyMember(String theMemberId) throws Exception;

    Set<String> listStandbyMembers() throws Exception;

    File generateClusterDiagnosticsReport(DiagnosticsReport theDiagnosticsReport) throws Exception;
}
