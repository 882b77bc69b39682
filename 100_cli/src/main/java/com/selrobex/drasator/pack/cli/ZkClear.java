/*
 * Runs inside ZkClientCommand, which opens the Curator client and passes it to execute. execute
 * reads the registered members first and uses them as a gate: with any members present, it goes on
 * only when the force flag is set and the prompt is answered yes. After the gate, a non-empty
 * lockName sends control to deleteLock, and otherwise to wipeZK, which uses the path option.
 * Delete failures in either branch become CliExceptions built from a message key plus the cause's
 * message.
 */
package com.selrobex.drasator.pack.cli;

import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import io.airlift.command.Command;
import io.airlift.command.Option;

import java.util.List;

import org.apache.commons.lang3.SystemUtils;
import org.apache.curator.framework.CuratorFramework;

/**
 * Deletes Drasator's ZooKeeper data, or only a lock when --lock is given. If members are
 * registered, it stops after a warning unless --force is set and the user then confirms at the
 * prompt.
 */
@Command(name = "clear",
         description = "Clears the data stored in ZooKeeper by the Drasator cluster.",
         discussion = "This command connects to a Zookeeper cluster and clears the data stored by Drasator. " +
                 "Any other data stored in Zookeeper by other applications will remain intact. " +
                 "                                                                                                                                         " +
                 "*WARNING:* This command is extremely dangerous and should not be used while Drasator cluster is running or it might cause " +
                 "unpredictable problems. This command is intended to be used when a new Drasator cluster is being deployed but the Zookeeper " +
                 "stores Drasator state from a previous deployment. After this command is executed, the first Drasator node that starts will " +
                 "recreate the Zookeeper data using its local state. ",
         examples = {
                 "* Connects to a Zookeeper at the given address and clears all the data:",
                 "    $ drasator-admin zk clear 127.0.0.1:2180",
                 "",
                 "* Connects to a Zookeeper at the given address with the given authentication string and prints the data:",
                 "    $ drasator-admin zk clear --zkauth my_secret_key 127.0.0.1:2180",
                 "",
                 "* Read the Zookeeper address and the authentication string from drasator.properties in the specified home directory:",
                 "    $ drasator-admin zk clear --home drasator_home_path",
                 "",
                 "* Read the Zookeeper address and the authentication string from drasator.properties in $DRASATOR_HOME:",
                 "    $ drasator-admin zk clear",
                 ""
         })
public final class ZkClear extends ZkClientCommand {

    // Arity 0 makes this a bare flag. It is consulted only when members exist, so with no members
    // the deletion runs without any prompt whether or not it is set.
    @Option(name = "--force",
            arity = 0,
            description = "Force flag. *WARNING* If this flag is set, all Drasator data in the Zookeeper will be deleted even if it " +
                    " looks like there are active Drasator nodes in the cluster. This option is extremely dangerous and should not be used " +
                    "unless there is a fatal error with Zookeeper.")
    protected boolean force = false;

    // Appended to the root path, with a slash between them when the value has none. For example
    // "locks" or "/locks" gives "/drasator/cluster/4.3/locks".
    @Option(name = "--path",
            title = "zkPath",
            description = "Zookeeper path to delete relative to Drasator root directory. By default the root Drasator directory is deleted along " +
                    "with its subdirectories.")
    protected String path = "";

    // Any non-empty value chooses deleteLock, and then --path is ignored. The value "all", in any
    // letter case, deletes the whole locks node.
    @Option(name = "--lock",
            title = "lockName",
            description = "Zookeeper lock to delete for Drasator. You must specify the lock or 'all' to delete all locks. " +
                    "If this option is specified only the lock will be deleted, nothing else. The type of lock to be deleted must " +
                    "be included as well. " +
                    "E.g. transaction/_c_1efc4025-749f-451b-b8cc-26a38e557689-__READ__0000000756 " +
                    "*WARNING* Deleting locks for a running cluster may cause failed operations and data inconsistencies.")
    protected String lockName = "";

    // Used only for the confirmation prompt once force has let a registered-member case through.
    private PasswordReader reader;

    @Inject
    public ZkClear(final PasswordReader theReader) {
        this.reader = theReader;
    }

    @Override
    protected void execute(final CuratorFramework theClient) throws Exception {
        // Curator's getChildren throws NoNodeException when the members node is absent. That
        // exception propagates out of execute without the CliException wrapping used for deletes.
        List<String> aMembers = theClient.getChildren().forPath("/drasator/cluster/4.3/members");
        if (!aMembers.isEmpty()) {
            // Each member is indented by three spaces and joined with the platform line separator,
            // so ["a", "b"] becomes "   a", a line break, then "   b".
            final String memberStr = String.join(SystemUtils.LINE_SEPARATOR,
                                                 Lists.transform(aMembers, aMember -> "   " + aMember));

            System.out.println(get("zk.clear.warning", memberStr));
            // Without force the warning is the only effect and nothing is deleted.
            if (!force) {
                return;
            }

            // Extreme caution is required to proceed.
            System.out.println();
            final String confirmation = get("zk.clear.confirmation");
            while (true) {
                // The answer is lower-cased, so "Y" and "YES" are accepted. An empty answer counts
                // as no, and any other text reprints the invalid-response message and asks again.
                final String response = reader.readLine("%s ", confirmation).toLowerCase();

                if (response.equals("y") || response.equals("yes")) {
                    break;
                }
                else if (response.equals("n") || response.equals("no") || response.equals("")) {
                    System.out.println(get("zk.clear.cancel"));
                    return;
                }
                else {
                    System.out.println(get("zk.clear.invalid.response"));
                }
            }
        }

        // Both branches sit behind the same member check and confirmation.
        if (lockName.isEmpty()) {
            wipeZK(theClient);
        } else {
            deleteLock(theClient);
        }
    }

    private void deleteLock(CuratorFramework theClient) throws Exception {
        // Attempt to delete the lock based on the name provided
        try {
            // With "all" the locks node itself is removed along with its children. Any other value
            // is appended below it, including the lock-type prefix that the option description
            // requires.
            if (lockName.equalsIgnoreCase("all")) {
                theClient.delete().deletingChildrenIfNeeded().forPath("/drasator/cluster/4.3/locks");
            } else {
                theClient.delete().deletingChildrenIfNeeded().forPath("/drasator/cluster/4.3/locks/" + lockName);
            }
        }
        catch (Exception e) {
            // The cause's message is concatenated directly after the localized prefix, and the
            // original exception is not attached.
            throw new CliException(get("zk.clear.lock.fail") + e.getMessage());
        }

        System.out.println(get("zk.clear.lock.success"));
    }

    // With the default empty path this removes the whole Drasator root and everything beneath it.
    private void wipeZK(CuratorFramework theClient) throws Exception {
        try {
            theClient.delete().deletingChildrenIfNeeded().forPath("/drasator/cluster/4.3" + (path.isEmpty() || path.startsWith("/") ? "" : "/") + path);
            System.out.println(get("zk.clear.success"));
        }
        catch (Exception e) {
            // The success message on the line above is printed only after the delete returns. On
            // failure only this wrapped CliException reaches the caller.
            throw new CliException(get("zk.clear.fail") + e.getMessage());
        }
    }
}
