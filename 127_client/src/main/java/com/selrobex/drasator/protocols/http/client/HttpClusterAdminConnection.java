/*
 * Builds a cluster client on the HTTP client of the wrapped admin connection once, at
 * construction, then forwards each cluster operation to it one to one. The general admin
 * operations come from the DelegatingAdminConnection superclass, so this class only adds the
 * cluster calls.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.DelegatingAdminConnection;
import com.selrobex.drasator.api.admin.pack.ClusterAdminConnection;
import com.selrobex.drasator.api.admin.pack.ClusterNodeStatus;
import com.selrobex.drasator.api.admin.pack.StandbyNodeState;
import com.selrobex.drasator.util.report.DiagnosticsReport;

import java.io.File;
import java.util.List;
import java.util.Set;

/**
 * Adapts the HTTP cluster client to ClusterAdminConnection. DrasatorException is unchecked here, so
 * checked failures from the client are wrapped in it.
 */
public final class HttpClusterAdminConnection extends DelegatingAdminConnection implements ClusterAdminConnection {

    /**
     * Created once in the constructor from the connection's client and never replaced, so every
     * cluster call shares that client.
     */
    private final HttpClusterAdminClient mClusterAdminClient;

    /**
     * Protected in a final class, so instances come from code in this package such as
     * HttpClusterAdminConnectionView, which checks the type before casting.
     */
    protected HttpClusterAdminConnection(final AdminConnectionImpl theConnection) {
        super(theConnection);
        mClusterAdminClient = new HttpClusterAdminClientImpl(theConnection.getClient());
    }

    @Override
    public List<String> getNodes() throws DrasatorException {
        // No wrapping is needed here, since the client already throws DrasatorException.
        return mClusterAdminClient.getNodes();
    }

    @Override
    public void shutdownAll() throws DrasatorException {
        mClusterAdminClient.shutdownAll();
    }

    @Override
    public List<ClusterNodeStatus> currentPackStatus() throws DrasatorException {
        // Passed through unwrapped, since the client already turns parse failures into
        // DrasatorException.
        return mClusterAdminClient.currentPackStatus();
    }

    @Override
    public void standbyJoin() throws DrasatorException {
        // A failed status check or request from the client is rethrown as DrasatorException with
        // the cause kept.
        try {
            mClusterAdminClient.standbyJoin();
        } catch (Exception aEx) {
            throw new DrasatorException(aEx);
        }
    }

    @Override
    public StandbyNodeState standbyState() throws DrasatorException {
        try {
            return mClusterAdminClient.standbyState();
        } catch (Exception aEx) {
            throw new DrasatorException(aEx);
        }
    }

    @Override
    public void setPause(boolean thePause) throws DrasatorException {
        try {
            // setPause is deprecated on the client, yet this override still forwards to it and
            // wraps any failure.
            mClusterAdminClient.setPause(thePause);
        } catch (Exception aEx) {
            throw new DrasatorException(aEx);
        }
    }

    @Override
    public void removeStandbyMember(String theMemberId) {
        try {
            mClusterAdminClient.removeStandbyMember(theMemberId);
        } catch (Exception aEx) {
            throw new DrasatorException(aEx);
        }
    }

    @Override
    public Set<String> listStandbyMembers() {
        try {
            return mClusterAdminClient.listStandbyMembers();
        } catch (Exception aEx) {
            throw new DrasatorException(aEx);
        }
    }

    @Override
    public File generateClusterDiagnosticReport(final DiagnosticsReport theDiagnosticsReport) {
        try {
            return mClusterAdminClient.generateClusterDiagnosticsReport(theDiagnosticsReport);
        } catch (Exception aEx) {
            throw new DrasatorException(aEx);
        }
    }
}
