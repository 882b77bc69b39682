/*
 * Writes the starter configuration for a Drasator cluster into an existing directory, using a list
 * of node hosts given on the command line. The call method first checks the output directory, then
 * joins every host with the ZooKeeper client port into one connection string. It writes a single
 * zookeeper.properties that lists each host as server.N. It then writes one drasator.properties.N
 * per host, carrying the shared credentials, that connection string and the host's own address. A
 * host's position in the argument list fixes N for both files, starting at 1, and the closing
 * console message repeats that mapping.
 */
package com.selrobex.drasator.pack.cli;

import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.impl.AbstractDrasatorCommand;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements a command for generating the appropriate config files for deploying a cluster.
 */
@Command (name = "generate",
          description="Creates a set of files with the minimal configuration for deploying a Drasator cluster." +
                      "Make sure that the hostnames or IP addresses, and ports are accessible between the nodes" +
                      "involved in the cluster. Keep in mind that there is a single 'zookeeper.properties' since" +
                      " they are same contents for all nodes, but there is a 'drasator.properties' file for each node.",
          examples={"* Generating config files for three nodes:",
                    "    $ drasator-admin cluster generate --output-dir /home/drasator 10.0.0.1 10.0.0.2 10.0.0.3",
                    ""}
)
public final class GenerateConfig extends AbstractDrasatorCommand<Void> {

	// Must already exist and be a directory; call rejects it otherwise and never creates it.
	@Option (
	         name = {"-d", "--output-dir"},
	         title = "path",
	         description = "The directory where the config files are going to be generated. " +
	        		       "If nothing is specified they will be generated to the " +
	        		       "current directory."
	)
	public String mOutputDir = "./";


	// Written verbatim as pack.cluster.username into every per-node file; the password option
	// below is handled the same way.
	@Option (
			 name = {"-u", "--cluster-username"},
			 title = "username",
			 description = "The username for intra-cluster communication. " +
			               "Replacing the default is strongly encouraged."
	)
	public String mClusterUsername = "pack";


	@Option (
			 name = {"-p", "--cluster-password"},
			 title = "password",
			 description = "The password for intra-cluster communication. " +
			               "Replacing the default is strongly encouraged."
	)
	public String mClusterPasswd = "admin";


	// Used twice: as clientPort in zookeeper.properties and after each host in
	// pack.zookeeper.address.
	@Option (
	         name = {"--zk-port"},
	         title = "client port",
	         description = "The port where ZooKeeper is going to serving clients' requests."
	)
	public int mZkClientPort = 2180;


	// Becomes the second field of each server.N entry; the election port option supplies the
	// third.
	@Option (
			 name = {"--zk-leader-port"},
			 title = "leader port",
			 description = "The port where ZooKeeper nodes are going to connect to the ZooKeeper leader node."
	)
	public int mZkLeaderPort = 2888;


	@Option (
	         name = {"--zk-election-port"},
	         title = "leader election port",
	         description = "The port where ZooKeeper nodes are going to connect for electing a ZooKeeper leader node."
	)
	public int mZkElectionPort = 3888;


	// Written as dataDir in zookeeper.properties only; nothing here creates the directory.
	@Option (
			name = {"--zk-data-dir"},
			title = "path",
			description = "ZooKeeper's data directory"
	)
	public String mZkData = "/tmp/zkdata";


	// Order matters: the element at index i becomes node i+1 in server.N, in the file suffix and
	// in the printed mapping. Duplicates are not filtered and get separate numbers.
	@Arguments (
			 required = true,
			 description = "The list of hostnames (or IP addresses) of the nodes in the cluster.",
			 title = "nodes"
	)
	public List<String> mNodeList = Lists.newArrayList();


	// File for zookeeper config
	private static final String ZOOKEEPER_CONF = "zookeeper.properties";


	// File for drasator's pack configuration
	private static final String DRASATOR_CONF = "drasator.properties";


	@Override
	public Void call() throws Exception {

		final File outputDir = new File(mOutputDir);
		// A path that exists but is a regular file also fails here, so no file is written unless
		// the directory is usable.
		if (!outputDir.exists() || !outputDir.isDirectory()) {
			throw new CliException(String.format("Output path %s does not exist or is not a directory!", mOutputDir));
		}

		// Create a comma-separated string connection from the list of hosts
		final int totalNodes = mNodeList.size();
		// For hosts a and b with client port 2180 this yields a:2180,b:2180; isFirst keeps a comma
		// from being put in front.
		final StringBuilder zkConnBuilder = new StringBuilder();
		boolean isFirst = true;
		for (String host : mNodeList) {
			if (!isFirst) {
				zkConnBuilder.append(',');
			}
			zkConnBuilder.append(host).append(':').append(mZkClientPort);
			isFirst = false;
		}
		final String zkConnStr = zkConnBuilder.toString();

		// Build zookeeper.properties
		final StringBuilder zkBuilder = new StringBuilder();
		// tickTime, initLimit and syncLimit are fixed values; only the client port and data
		// directory come from options.
		zkBuilder.append("# Please refer to http://zookeeper.apache.org/doc/r3.4.6/zookeeperAdmin.html")
		         .append(" for a thorough explanation of what these options do.\n\n")
				 .append("tickTime=2000\n")
				 .append("initLimit=5\n")
				 .append("syncLimit=2\n")
				 .append("clientPort=").append(mZkClientPort).append('\n')
				 .append("dataDir=").append(mZkData).append("\n\n");
		// One server.N=host:leaderPort:electionPort line per node
		for (int j = 1; j <= totalNodes; j++) {
			zkBuilder.append("server.").append(j).append("=")
			         .append(mNodeList.get(j - 1)).append(':').append(mZkLeaderPort)
			         .append(':').append(mZkElectionPort).append('\n');
		}
		String zkContents = zkBuilder.toString();
		// Any existing zookeeper.properties is overwritten; getBytes uses the platform default
		// charset.
		FileOutputStream zkOut = new FileOutputStream(new File(outputDir, ZOOKEEPER_CONF));
		try {
			zkOut.write(zkContents.getBytes());
			zkOut.flush();
		} finally {
			// Closing in finally releases the handle even when write fails; the exception still
			// leaves call, so no per-node files are written then.
			zkOut.close();
		}

		// Build a drasator.properties config file for all nodes
		for (int i = 0; i < totalNodes; i++) {
			final String host = mNodeList.get(i);
			final int nodeIdx = i + 1;
			final StringBuilder sdBuilder = new StringBuilder();
			sdBuilder.append("pack.enabled=true\n")
			         .append("# Credentials used for securing ZooKeeper state\n")
			         .append("pack.cluster.username=").append(mClusterUsername).append('\n')
			         .append("pack.cluster.password=").append(mClusterPasswd).append('\n')
			         .append("# The connection string for ZooKeeper where cluster state is stored\n")
			         .append("pack.zookeeper.address=").append(zkConnStr).append('\n')
			         .append("# The address where Drasator server is listening on this machine\n")
			         .append("pack.node.address=").append(host).append('\n');

			// The ".N" suffix uses the same 1-based index as the server.N line, so
			// drasator.properties.2 belongs to the host listed as server.2. Existing files of the
			// same name are overwritten.
			FileOutputStream sdOut = new FileOutputStream(new File(outputDir, DRASATOR_CONF + "." + nodeIdx));
			try {
				sdOut.write(sdBuilder.toString().getBytes());
				sdOut.flush();
			} finally {
				sdOut.close();
			}
		}

		// The anonymous Function can only capture effectively final locals, hence the mutable
		// AtomicInteger. Lists.transform returns a lazy view that calls apply on each read, so the
		// numbering 1..N holds because Joiner reads the view once, in order.
		final AtomicInteger i = new AtomicInteger(1);
		List<String> nodeMapping = Lists.transform(mNodeList, new Function<String, String>() {
			@Override
			public String apply(String theHost) {
				return theHost + "\t\t(Node " + i.getAndIncrement() + ")";
			}
		});
		System.out.println(new StringBuilder()
			.append("Files '").append(ZOOKEEPER_CONF).append("' and '")
			.append(DRASATOR_CONF).append("' were successfully generated for nodes:\n\n")
			.append(Joiner.on("\n").join(nodeMapping)).append("\n\n")
			.append("at ").append(mOutputDir).append(".\n")
			.append("Please remove the '.N' extension when copying the files ")
			.append("to their corresponding $DRASATOR_HOME")
			.toString());

		return null;
	}
}
