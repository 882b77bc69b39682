/*
 * Writes the minimal config files for a cluster made of the hosts given as arguments. It writes
 * one shared ZooKeeper properties file that lists every host as a numbered server, and one
 * properties file per host that carries the shared ZooKeeper connection string and that host's own
 * address. The call method checks the output directory first and builds the connection string
 * once, so every node file reuses it. It then writes the ZooKeeper file, then the numbered node
 * files, and finally prints a host-to-node mapping. The numbering 1..N is the same in the server
 * entries, the file suffixes and the printed mapping, because all three walk the node list in the
 * same order.
 */
package com.selrobex.drasator.pack.cli;

import com.selrobex.common.io.Files2;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.impl.AbstractDrasatorCommand;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 *
 * The {@code GenerateConfig} command allow users to generate required config files for Drasator clustering.
 */

@Command(name = "generate",
         description = "Creates a set of files with the minimal configuration for deploying a Drasator cluster. Make sure that the hostnames"
         		+ " or IP addresses, and ports are accessible between the nodes involved in the cluster. Keep in mind that there is a single"
         		+ " 'zookeeper.properties' since they are same contents for all nodes, but there is a 'drasator.properties' file for each node.",
         examples = {
         "* Generating config files for three nodes:",
         "    $ drasator-admin cluster generate --output-dir /home/drasator 10.0.0.1 10.0.0.2 10.0.0.3",
         ""})
public final class GenerateConfig extends AbstractDrasatorCommand<Void> {

    @Option(name = {"-d", "--output-dir"},
            title = "path",
            description = "The directory where the config files are going to be generated." +
                          " If nothing is specified they will be generated to the current directory.")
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

    @Arguments(required = true,
               description = "The list of hostnames (or IP addresses) of the nodes in the cluster.",
               title= "nodes")
    public List<String> mNodeList = Lists.newArrayList();

    // The per-node files get the suffix ".N", as in "drasator.properties.2", with N running from 1.
    private static final String ZOOKEEPER_CONF = "zookeeper.properties";

    private static final String DRASATOR_CONF  = "drasator.properties";

    @Override
    public Void call() throws Exception {

        // Files are written straight into this directory, so it must already exist; nothing here
        // creates it.
        File aOutputDir = new File(mOutputDir);
        if (!aOutputDir.exists() || !aOutputDir.isDirectory()) {
            throw new CliException(String.format("Output path %s does not exist or is not a directory!", mOutputDir));
        }

        int aTotalNodes = mNodeList.size();

        StringBuilder aZkConnBuilder = new StringBuilder();
        boolean aIsFirst = true;
        for (String aHost : mNodeList) {
            if (!aIsFirst) {
                aZkConnBuilder.append(',');
            }
            aZkConnBuilder.append(aHost).append(':').append(mZkClientPort);
            aIsFirst = false;
        }
        String aZkConnStr = aZkConnBuilder.toString();

        //Generate zookeeper.properties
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
                .append("\n\n");
        for (int j = 1; j <= aTotalNodes; j++) {
            aZkBuilder
                    .append("server.")
                    .append(j)
                    .append("=")
                    .append(mNodeList.get(j-1))
                    .append(':')
                    .append(mZkLeaderPort)
                    .append(':')
                    .append(mZkElectionPort)
                    .append('\n');
        }

        String aZkContents = aZkBuilder.toString();

        // The shared file is written before any node file, so a failure here throws before any
        // node file is created.
        Files2.writeString(aOutputDir.toPath().resolve(ZOOKEEPER_CONF), aZkContents);

        // Generate drasator.properties for each machine
        for (int i = 0; i < aTotalNodes; i++) {
            String aHost = mNodeList.get(i);
            // This index matches the server.N id given to the same host in the ZooKeeper file.
            int aNodeIdx = i+1;

            StringBuilder aSdBuilder = new StringBuilder();

            aSdBuilder.append("pack.enabled=true\n")
                    .append("# The connection string for ZooKeeper where cluster state is stored\n")
                    .append("pack.zookeeper.address=")
                    .append(aZkConnStr)
                    .append('\n')
                    .append("# The address where Drasator server is listening on this machine\n")
                    .append("pack.node.address=")
                    .append(aHost)
                    .append('\n');

            // The ".N" suffix keeps every node's file distinct within one directory; for example,
            // the first host's file is drasator.properties.1.
            Files2.writeString(aOutputDir.toPath().resolve(DRASATOR_CONF + "." + aNodeIdx), aSdBuilder.toString());
        }

        // An AtomicInteger serves as a counter that the anonymous Function can change, since a
        // captured local variable must stay effectively final.
        AtomicInteger i = new AtomicInteger(1);
        // Lists.transform returns a lazy view, so the counter advances only when the Joiner below
        // walks the view, numbering the hosts 1..N in list order.
        List<String> aNodeMapping = Lists.transform(mNodeList, new Function<String, String>() {

            @Override
            public String apply(String theHost) {
                return theHost + "\t\t(Node " + i.getAndIncrement() + ")";
            }
        });

        // The hint reflects that each node file must be renamed to plain drasator.properties once
        // it is copied to its node.
        System.out.println("Files 'zookeeper.properties' and 'drasator.properties' were successfully generated for nodes:\n\n" +
                Joiner.on("\n").join(aNodeMapping) + "\n\n" +
                "at " + mOutputDir + ".\nPlease remove the '.N' extension when copying the files to their corresponding $DRASATOR_HOME");

        // The command's result type is Void, so null is the only value it can return.
        return null;
    }
}
