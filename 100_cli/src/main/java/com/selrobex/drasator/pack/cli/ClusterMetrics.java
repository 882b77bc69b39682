/*
 * Prints metrics for every node in the cluster and marks the first node as coordinator.
 * performSecure turns the four flags into an Options object and asks the ClusterAdminConnection
 * for one ClusterNodeStatus per node under those options. It then hands each node's metadata, plus
 * the user's patterns, to ServerMetrics.printMetrics, with a blank line between nodes.
 */
package com.selrobex.drasator.pack.cli;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.pack.ClusterAdminConnection;
import com.selrobex.drasator.api.admin.pack.ClusterNodeStatus;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.selrobex.drasator.cli.impl.ServerMetrics;
import com.selrobex.drasator.metrics.MetricOptions;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

import java.util.List;

@Command(name = "metrics", description = "Retrieves metrics for each server in the cluster",
		examples = {"* Display all metrics:",
			"$ drasator-admin cluster metrics",
			"",
			"* Display dbms.credentials.cache.size metric:",
			"$ drasator-admin cluster metrics dbms.credentials.cache.size",
			"",
			"* Display dbms.credentials.cache.size metric and metrics matching the pattern dbms.mem.*:",
			"$ drasator-admin cluster metrics dbms.credentials.cache.size \"dbms.mem.*\"",
			"",
			"* Display metrics matching dbms.mem.* and dbms.memory.*:",
			"$ drasator-admin cluster metrics \"dbms.mem.*\" \"dbms.memory.*\"",
			"",
			"* Get the thread dumps:",
			"$ drasator-admin cluster metrics --threads \"jvm.threads\"",
			""})
public final class ClusterMetrics extends SecureDrasatorAdminCommand<Integer> {

	@Option(name = "--no-databases",
			description = "Do not include database-specific metrics and instead only return server-wide metrics. By default" +
						  "database details will be shown.",
			arity = 0)
	private boolean noDB = false;

	@Option(name = "--threads",
			description = "Include the thread dumps from the nodes in the cluster. " +
						  "Thread dumps from nodes that are in the process of joining the cluster " +
						  "will not be included. Special nodes like standby nodes or read replicas " +
						  "will not return thread dumps either.",
			arity = 0)
	private boolean threads = false;

	@Option(name = "--locks",
			description = "Include locked monitors and locked synchronizers in the thread dumps. Takes effect only if --threads is provided.",
			arity = 0)
	private boolean locks = false;

	@Option(name = "--samples",
			description = "Include detailed sample information for each meter and histogram.",
			arity = 0)
	private boolean samples = false;

	@Arguments(title = "Selected Metrics",
			description = "Display only metrics, matching the specified patterns.",
			usage = "<space-separated metric name regex patterns> (see command examples)")
	public List<String> selectedMetricPatterns;

	@Inject
	public ClusterMetrics(final PasswordReader theReader) {
		super(theReader);
	}

	@Override
	public void performSecure(final AdminConnection theConn) throws DrasatorException {
		// The options travel with the status request, so all node data is gathered under these
		// settings before anything is printed.
		Options options = Options.create()
				.set(MetricOptions.DATABASES, !noDB)
				.set(MetricOptions.THREADS, threads)
				.set(MetricOptions.LOCKS, locks)
				.set(MetricOptions.SAMPLES, samples);

		ClusterAdminConnection aPackAdminConnection = theConn.as(ClusterAdminConnection.class);
		List<ClusterNodeStatus> aNodeList = aPackAdminConnection.currentPackStatus(options);

		if (aNodeList.isEmpty()) {
			System.out.println("No nodes in the cluster");
		}
		else {
			ClusterNodeStatus aCoordNode = aNodeList.get(0);
			// %-25s left-justifies the "Node" label in 25 characters, so the header line has the
			// same layout for every node.
			System.out.printf("%-25s: %s (Coordinator)%n", "Node", aCoordNode.getNodeAddress());
			ServerMetrics.printMetrics(aCoordNode.getMetadata(), selectedMetricPatterns);

			// A one-element list yields 0 and the single-node message; otherwise the loop covers
			// index 1 onward and prints a blank line before each node.
			int aNodeCount = aNodeList.size() - 1;
			if (aNodeCount == 0) {
				System.out.println("No other nodes in the cluster");
			}
			else {
				for (ClusterNodeStatus aNode : aNodeList.subList(1, aNodeList.size())) {
					System.out.println();
					System.out.printf("%-25s: %s%n", "Node", aNode.getNodeAddress());
					ServerMetrics.printMetrics(aNode.getMetadata(), selectedMetricPatterns);
				}
			}
		}
	}
}
