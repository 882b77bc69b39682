/*
 * Registers the cluster and ZooKeeper admin commands with the command-line parser through Guice.
 * configure adds PackAdminCLIBinding to a set of CLIBinding objects qualified by AdminCli. When a
 * consumer of that set calls bind with a Cli builder, the binding adds a "cluster" group of
 * thirteen command classes and a "zk" group of two.
 */
package com.selrobex.drasator.pack.cli;

import com.selrobex.drasator.cli.CLIBinding;
import com.selrobex.drasator.cli.CLIModule;
import com.selrobex.drasator.cli.admin.AdminCli;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

import io.airlift.command.Cli;

import java.util.concurrent.Callable;

public final class ClusterCLIModule extends AbstractModule implements CLIModule {
	private static final class PackAdminCLIBinding implements CLIBinding {

		@Override
		public void bind(final Cli.CliBuilder<Callable<?>> theBuilder) {
			// A command class left out of this withCommands list cannot be reached as a subcommand
			// of "cluster", even if it sits in this package.
			theBuilder.withGroup("cluster")
							  .withDescription("Commands for working with Drasator Cluster")
							  .withMarkdownDescription("Drasator Cluster is a collection of Drasator Server instances running on one or more virtual or physical machines that, from the client\u2019s perspective, behave like a single Drasator Server instance. Read more about Drasator's [High Availability (HA) Cluster](../../cluster) offering.")
							  .withCommands(ClusterInfo.class,
								            ClusterMetrics.class,
											ClusterStatus.class,
											ClusterStop.class,
											ClusterStandbyStatus.class,
											ClusterStandbyJoin.class,
											ClusterStandbyResume.class,
											ClusterStandbyPause.class,
											ClusterStandbyAttemptSync.class,
											ClusterReadOnlyStart.class,
											ClusterReadOnlyStop.class,
											ClusterZkRepair.class,
											ClusterDiagnosticsReport.class);
			theBuilder.withGroup("zk")
							  .withDescription("Commands for working with Zookeeper Cluster")
							  .withMarkdownDescription("Drasator Cluster depends on Apache ZooKeeper. High Availability requires at least three Drasator and three ZooKeeper nodes in the Cluster. A cluster is composed of a set of Drasator servers and a ZooKeeper ensemble running together. Read more about using a [Drasator Cluster](../../high-availability-cluster).")
							  .withCommands(ZkInfo.class,
									  		ZkClear.class);
		}
	}

	@Override
	protected void configure() {
		// The AdminCli qualifier places this binding only in the annotated set, so it joins the
		// other modules' admin bindings rather than any unqualified CLIBinding set.
		Multibinder<CLIBinding> aBinder = Multibinder.newSetBinder(binder(), CLIBinding.class, AdminCli.class);

		// Singleton scope means the injector creates one PackAdminCLIBinding and shares it with
		// every user of the set.
		aBinder.addBinding().to(PackAdminCLIBinding.class).in(Singleton.class);
	}
}
