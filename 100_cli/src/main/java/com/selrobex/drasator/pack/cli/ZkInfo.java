/*
 * Checks that the Drasator root node exists, using Curator's checkExists, which returns null for a
 * missing node. It then prints the tree string that ZKUtils.getTree builds from that root. When
 * the node is missing it throws a CliException instead, so nothing is printed.
 */
package com.selrobex.drasator.pack.cli;

import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.pack.replication.impl.zookeeper.ZKUtils;

import io.airlift.command.Command;

import org.apache.curator.framework.CuratorFramework;

/**
 * Prints the tree stored under Drasator's root node. Fails with a CliException when that node is
 * absent, for example after the data has been cleared.
 */
@Command(name = "info",
         description = "Prints the data Drasator stores in a ZooKeeper cluster.",
         discussion = "This command connects to a Zookeeper cluster and prints the data stored by Drasator.",
         examples = {
                 "* Connects to a Zookeeper at the given address and prints the data:",
                 "    $ drasator-admin zk info 127.0.0.1:2180",
                 "",
                 "* Connects to a Zookeeper at the given address with the given authentication string and prints the data:",
                 "    $ drasator-admin zk info --zkauth my_secret_key 127.0.0.1:2180",
                 "",
                 "* Read the Zookeeper address and the authentication string from drasator.properties in the specified home directory:",
                 "    $ drasator-admin zk info --home drasator_home_path",
                 "",
                 "* Read the Zookeeper address and the authentication string from drasator.properties in $DRASATOR_HOME:",
                 "    $ drasator-admin zk info",
                 ""
         })
public final class ZkInfo extends ZkClientCommand {

    @Override
    protected void execute(final CuratorFramework theClient) throws Exception {
        final String root = "/drasator/cluster/4.3";
        // checkExists returns the node's Stat or null. Comparing with null turns that into a flag
        // without reading any node data.
        final boolean aPathExists = theClient.checkExists().forPath(root) != null;

        if (aPathExists) {
            // The whole tree comes back as one string from ZKUtils.getTree and is written with a
            // single println.
            System.out.println(ZKUtils.getTree(theClient, root, "/", ""));
        }
        else {
            // The failure message is looked up by key, and the CliException carries no ZooKeeper
            // exception, because no Curator call has failed here.
            throw new CliException(get("zk.info.fail"));
        }
    }
}
