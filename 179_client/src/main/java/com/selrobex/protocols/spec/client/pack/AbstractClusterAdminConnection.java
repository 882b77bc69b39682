package com.selrobex.protocols.spec.client.pack;

import java.io.File;
import java.util.List;
import java.util.Set;

import com.selrobex.common.base.Options;
import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnectionImpl;
import com.selrobex.drasator.api.admin.DelegatingAdminConnection;
import com.selrobex.drasator.api.admin.pack.ClusterAdminConnection;
import com.selrobex.drasator.api.admin.pack.ClusterNodeStatus;
import com.selrobex.drasator.api.admin.pack.StandbyNodeState;
import com.selrobex.drasator.api.admin.pack.StandbyNodeStatus;
import com.selrobex.drasator.protocols.client.SPECClientUtil;
import com.selrobex.drasator.protocols.client.admin.StatefulAdminClient;
import com.selrobex.drasator.util.report.DiagnosticsReport;

/**
 * A cluster admin connection over a protocol's admin connection: the cluster calls go to the
 * {@link ClusterAdminClient} the protocol makes from the connection's client, with the connection's
 * context; all other admin calls pass through to the wrapped connection. The SPEC cluster packets
 * carry the node list and the cluster shutdown only; the standby, read-only, diagnostics and
 * repair operations are served over HTTP (HttpClusterAdminConnection), and this connection refuses them.
 */
public abstract class AbstractClusterAdminConnection extends DelegatingAdminConnection implements ClusterAdminConnection {

	private final StatefulAdminClient mStatefulClient;

	private final ClusterAdminClient mClusterClient;

	@SuppressWarnings("unchecked")
	protected AbstractClusterAdminConnection(final AdminConnectionImpl theConnection) {
		super(theConnection);

		mStatefulClient = theConnection.getClient();
		mClusterClient = createClusterAdminClient(mStatefulClient);
	}

	/**
	 * The protocol's cluster client over the client of the wrapped connection.
	 */
	public abstract ClusterAdminClient createClusterAdminClient(final StatefulAdminClient theClient);

	@Override
	@SuppressWarnings("unchecked")
	public List<String> getNodes() throws DrasatorException {
		try {
			return mClusterClient.getNodes(mStatefulClient.getContext());
		}
		catch (ClientException e) {
			throw SPECClientUtil.toDrasatorException(e);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void shutdownAll() throws DrasatorException {
		try {
			mClusterClient.shutdownAll(mStatefulClient.getContext());
		}
		catch (ClientException e) {
			throw SPECClientUtil.toDrasatorException(e);
		}
	}

	@Override
	public List<ClusterNodeStatus> currentPackStatus(final Options theOptions) throws DrasatorException {
		throw notCarried("cluster status");
	}

	@Override
	public StandbyNodeState standbyState() throws DrasatorException {
		throw notCarried("standby state");
	}

	@Override
	public StandbyNodeStatus standbyStatus() throws DrasatorException {
		throw notCarried("standby status");
	}

	@Override
	public void setPause(final boolean thePause) throws DrasatorException {
		throw notCarried("standby pause");
	}

	@Override
	public void removeStandbyMember(final String theStandbyMember) {
		throw notCarried("standby member removal");
	}

	@Override
	public Set<String> listStandbyMembers() {
		throw notCarried("standby member list");
	}

	@Override
	public File generateClusterDiagnosticReport(final DiagnosticsReport theDiagnosticsReport) {
		throw notCarried("cluster diagnostics report");
	}

	@Override
	public String readOnlyStart() {
		throw notCarried("cluster read-only start");
	}

	@Override
	public String readOnlyStop() {
		throw notCarried("cluster read-only stop");
	}

	@Override
	public String attemptSync() throws DrasatorException {
		throw notCarried("cluster sync");
	}

	@Override
	public String repairZk() {
		throw notCarried("ZooKeeper repair");
	}

	private static DrasatorException notCarried(final String theOperation) {
		return new DrasatorException("The " + theOperation + " is not carried by this protocol; use an HTTP connection to the cluster");
	}
}
