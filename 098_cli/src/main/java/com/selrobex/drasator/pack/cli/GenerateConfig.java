/*
 * Builds a minimal configuration for a Drasator cluster from a list of node hosts and writes it
 * into an existing directory. The host list is used three times, always in the same order: as the
 * comma-joined ZooKeeper connection string, as numbered server lines in one shared
 * zookeeper.properties, and as one drasator.properties.N per node whose N matches the server
 * number. A summary mapping each host to its node number is printed last. Every option has a
 * default, so only the host list must be given.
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
 * Writes one shared zookeeper.properties plus one drasator.properties.N per node, where N is the
 * node's 1-based position in the argument list.
 */
@Command(name = "generate",
         description = "Creates a set of files with the minimal configuration for deploying a Drasator cluster." +
                       "Make sure that the hostnames or IP addresses, and ports are accessible between the nodes" +
                       "involved in the cluster. Keep in mind that there is a single 'zookeeper.properties' since " +
                       "they are same contents for all nodes, but there is a 'drasator.properties' file for each " +
                       "node.",
         examples = {"* Generating config files for three nodes:",
                     "    $ drasator-admin cluster generate --output-dir /home/drasator 10.0.0.1 10.0.0.2 10.0.0.3",
                     ""
                    }
        )
public final class GenerateConfig extends AbstractDrasatorCommand<Void> {
    @Option(name = {"-d", "--output-dir"},
            title = "path",
            description = "The directory where the config files are going to be generated. If nothing is specified " +
                          "they will be generated to the current directory.")
    public String mOutputDir = "./";

    @Option(name = "--zk-port",
            title = "client port",
            description = "The port where ZooKeeper is going to serving clients' requests.")
    public int mZkClientPort = 2180;

    @Option(name = "--zk-leader-port",
            title = "leader port",
            description = "The port where ZooKeeper nodes are going to connect to the ZooKeeper leader node.")
    public int mZkLeaderPort = 2888;

    @Option(name = "--zk-election-port",
            title = "leader election port",
            description = "The port where ZooKeeper nodes are going to connect for electing a ZooKeeper leader node.")
    public int mZkElectionPort = 3888;

    @Option(name = "--zk-data-dir",
            title = "path",
            description = "ZooKeeper's data directory")
    public String mZkData = "/tmp/zkdata";

    // Order matters: a host's position, counted from 1, becomes both its ZooKeeper server id and
    // its config file suffix.
    @Arguments(required = true,
               description = "The list of hostnames (or IP addresses) of the nodes in the cluster.",
               title = "nodes")
    public List<String> mNodeList = Lists.newArrayList();

    private static final String ZOOKEEPER_CONF = "zookeeper.properties";
    private static final String DRASATOR_CONF = "drasator.properties";

    @Override
    public Void call() throws Exception {
        // A relative path such as the default "./" resolves against the process's working
        // directory.
        File aOutputDir = new File(mOutputDir);

        // Checked before anything is written, so a bad path leaves no partial files behind.
        if (!aOutputDir.exists() || !aOutputDir.isDirectory()) {
            throw new CliException(String.format("Output path %s does not exist or is not a directory!",
                                                 mOutputDir));
        }

        // zookeeper.properties

        final int aTotalNodes = mNodeList.size();

        StringBuilder aZkConnBuilder = new StringBuilder();
        boolean aIsFirst = true;
        for (String aHost : mNodeList) {
            if (!aIsFirst) {
                aZkConnBuilder.append(',');
            }
            aZkConnBuilder.append(aHost)
                          .append(':')
                          .append(mZkClientPort);
            aIsFirst = false;
        }

        String aZkConnStr = aZkConnBuilder.toString();

        // Apart from clientPort and dataDir, the settings are written as fixed values; every node
        // receives this same file.
        StringBuilder aZkBuilder = new StringBuilder();
        aZkBuilder.append("# Please refer to http://zookeeper.apache.org/doc/r3.4.6/zookeeperAdmin.html for a thorough explanation of what these options do.\n\n")
                  .append("tickTime=2000\n")
                  .append("initLimit=5\n")
                  .append("syncLimit=2\n")
                  .append("clientPort=")
                  .append(mZkClientPort)
                  .append('\n')
                  .append("dataDir=")
                  .append(mZkData)
                  .append("\n\n")
        ;

        for (int j = 1; j <= aTotalNodes; j++) {
            aZkBuilder.append("server.")
                      .append(j)
                      .append("=")
                      .append(mNodeList.get(j - 1))
                      .append(':')
                      .append(mZkLeaderPort)
                      .append(':')
                      .append(mZkElectionPort)
                      .append('\n')
            ;
        }

        String aZkContents = aZkBuilder.toString();

        // FileOutputStream truncates an existing file, so rerunning the command overwrites earlier
        // output; the bytes use the platform default charset.
        try (FileOutputStream aZkOut = new FileOutputStream(new File(aOutputDir, ZOOKEEPER_CONF))) {
            aZkOut.write(aZkContents.getBytes());
            aZkOut.flush();
        }

        // drasator.properties (per node)
        for (int i = 0; i < aTotalNodes; i++) {
            String aHost = mNodeList.get(i);
            // Same 1-based number as the matching server.N line, so drasator.properties.2 belongs
            // to the host configured as server.2.
            int aNodeIdx = i + 1;

            StringBuilder aSdBuilder = new StringBuilder();
            // Node files differ only in pack.node.address; the ZooKeeper connection string lists
            // every node, including this one.
            aSdBuilder.append("pack.enabled=true\n")
                      .append("# The connection string for ZooKeeper where cluster state is stored\n")
                      .append("pack.zookeeper.address=").append(aZkConnStr).append('\n')
                      .append("# The address where Drasator server is listening on this machine\n")
                      .append("pack.node.address=").append(aHost).append('\n');

            try (FileOutputStream aSdOut = new FileOutputStream(new File(aOutputDir,
                                                                         DRASATOR_CONF + "." + aNodeIdx))) {
                aSdOut.write(aSdBuilder.toString().getBytes());
                aSdOut.flush();
            }
        }

        // Lists.transform returns a lazy view, so the counter advances only as Joiner reads
        // elements; since the view is read once, the labels run from 1 to N in list order and
        // match the file suffixes.
        AtomicInteger i = new AtomicInteger(1);
        List<String> aNodeMapping = Lists.transform(mNodeList,
                                                    new Function<String, String>() {
                                                        @Override
                                                        public String apply(String theHost) {
                                                            return theHost + "\t\t(" + "Node " + i.getAndIncrement() + ")";
                                                        }
                                                    });

        // The '.N' suffix only keeps the per-node files apart in one directory; on each node the
        // file has to be renamed to plain drasator.properties.
        System.out.println("Files '" + ZOOKEEPER_CONF + "' and '" + DRASATOR_CONF + "' were successfully generated for nodes:\n\n" +
                           Joiner.on("\n").join(aNodeMapping) +
                           "\n\nat " + mOutputDir + ".\n" +
                           "Please remove the '.N' extension when copying the files to their corresponding $DRASATOR_HOME"
                          );
        // A Void command has no result to return, so it returns null; the useful output is the
        // written files and the printed summary.
        return null;
    }
}
