/*
 * Exposes the cluster administration calls of an admin connection by forwarding each one to an
 * HttpClusterAdminClientImpl, while the superclass serves the ordinary admin calls from the same
 * AdminConnectionImpl. The constructor builds the cluster client from that connection's HTTP
 * client, so both kinds of call share one client.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.DelegatingAdminConnection;
import com.selrobex.drasator.api.admin.pack.ClusterAdminConnection;
import com.selrobex.drasator.api.admin.pack.ClusterNodeStatus;
import com.selrobex.drasator.api.admin.pack.StandbyNodeState;
import com.selrobex.drasator.api.admin.pack.StandbyNodeStatus;
import com.selrobex.drasator.util.report.DiagnosticsReport;

import java.io.File;
import java.util.List;
import java.util.Set;

/**
 * Forwards each cluster admin call to an HttpClusterAdminClientImpl. Every checked exception is
 * rethrown as DrasatorException, which must be unchecked because several overrides declare no
 * throws clause.
 */
public final class HttpClusterAdminConnection extends DelegatingAdminConnection implements ClusterAdminConnection {
    /**
     * Created once per connection and never replaced.
     */
    private final HttpClusterAdminClient mClusterAdminClient;

    protected HttpClusterAdminConnection(AdminConnectionImpl theConnection) {
        super(theConnection);
        mClusterAdminClient = new HttpClusterAdminClientImpl(theConnection.getClient());
    }

    @Override
    public List<String> getNodes() throws DrasatorException {
        // The client already throws only DrasatorException here, so there is no wrapping.
        return mClusterAdminClient.getNodes();
    }

    @Override
    public void shutdownAll() throws DrasatorException {
        mClusterAdminClient.shutdownAll();
    }

    @Override
    public List<ClusterNodeStatus> currentPackStatus(Options options) throws DrasatorException {
        // Failures in mapping the status reply are already wrapped by the client, so they arrive
        // here as DrasatorException.
        return mClusterAdminClient.currentPackStatus(options);
    }

    @Override
    public void standbyJoin() throws DrasatorException {
        // The client declares plain Exception here, so any failure, checked or runtime, is wrapped
        // in DrasatorException.
        try {
            mClusterAdminClient.standbyJoin();
        } catch (Exception aEx) {
            throw new DrasatorException(aEx);
        }
    }

    @Override
    public StandbyNodeState standbyState() throws DrasatorException {
        try {
            // An unknown state name reaches the caller as a DrasatorException whose cause is the
            // IllegalArgumentException from valueOf.
            return mClusterAdminClient.standbyState();
        } catch (Exception aEx) {
            throw new DrasatorException(aEx);
        }
    }

    @Override
    public StandbyNodeStatus standbyStatus() throws DrasatorException {
        // The client already throws DrasatorException for this call, and catching Exception wraps
        // it again, so the caller sees a DrasatorException whose cause is another
        // DrasatorException.
        try {
            return mClusterAdminClient.standbyStatus();
        } catch (Exception e) {
            throw new DrasatorException(e);
        }
    }

    @Override
    public void setPause(boolean thePause) throws DrasatorException {
        try {
            // The client call is deprecated but is still forwarded unchanged.
            mClusterAdminClient.setPause(thePause);
        } catch (Exception aEx) {
            throw new DrasatorException(aEx);
        }
    }

    @Override
    public void removeStandbyMember(String theMemberId)  {
        try {
            mClusterAdminClient.removeStandbyMember(theMemberId);
        } catch (Exception aEx) {
            throw new DrasatorException(aEx);
        }
    }

    @Override
    public Set<String> listStandbyMembers()  {
        try {
            // A reply without a "standbynodes" array makes the client fail on the missing array,
            // and that failure is wrapped here like any other.
            return mClusterAdminClient.listStandbyMembers();
        } catch (Exception aEx) {
            throw new DrasatorException(aEx);
        }
    }

    @Override
    public File generateClusterDiagnosticReport(final DiagnosticsReport theDiagnosticsReport)  {
        try {
            // This method's name is singular "Diagnostic" while the client's is plural; the
            // returned temporary file belongs to the caller and is deleted only at JVM exit.
            return mClusterAdminClient.generateClusterDiagnosticsReport(theDiagnosticsReport);
        } catch (Exception aEx) {
            throw new DrasatorException(aEx);
        }
    }

    @Override
    public String readOnlyStart() {
        try {
            return mClusterAdminClient.readOnlyStart();
        } catch (Exception e) {
            throw new DrasatorException(e);
        }
    }

    @Override
    public String readOnlyStop() {
        try {
            return mClusterAdminClient.readOnlyStop();
        } catch (Exception e) {
            throw new DrasatorException(e);
        }
    }

    @Override
    public String attemptSync() {
        try {
            return mClusterAdminClient.attemptSync();
        } catch (Exception e) {
            throw new DrasatorException(e);
        }
    }

    @Override
    public String repairZk() {
        try {
            return mClusterAdminClient.repairZk();
        } catch (Exception e) {
            throw new DrasatorException(e);
        }
    }
}
