/*
 * Lists, adds, removes or orphans cache targets. The first positional argument chooses the action,
 * and the remaining positional arguments are checked and used per action. Each action calls the
 * matching CacheAdminConnection method and prints a confirmation or, for list, a table of targets.
 * A missing or unrecognised action raises IllegalArgumentException.
 */
package com.selrobex.cache.cli;

import com.selrobex.common.dataexporter.TextTabularOutput;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cache.CacheTarget;
import com.selrobex.drasator.cache.api.CacheAdminConnection;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import io.airlift.command.Arguments;
import io.airlift.command.Command;

import java.util.List;

import javax.inject.Inject;

@Command(name = "target",
        description = "List, add or remove cache targets.",
        examples = {"* Lists the existing cache targets",
                    "    $ drasator-admin cache target list",
                    "",
                    "* Adds a new cache target",
                    "    $ drasator-admin cache target add node1 mynode.mydomain:5820 user pass",
                    "",
                    "* Remove a cache target and destroy its contents",
                    "    $ drasator-admin cache target remove node1",
                    "",
                    "* Orphan a cache target but do not destroy the contents",
                    "    $ drasator-admin cache target orphan node1"})
public class CacheTargetCommand extends SecureDrasatorAdminCommand<Void> {

    // Element 0 is the action word, and later elements are that action's operands. The title list
    // describes only the add operands.
    @Arguments(description = "The hostname (optionally including port, default=5820), username and password of the cache target.",
            title = {"hostnameAndPort", "username", "password"})
    public List<String> mArgs = Lists.newArrayList();

    @Inject
    public CacheTargetCommand(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure(final AdminConnection theConn) throws DrasatorException {

        CacheAdminConnection cacheConn = theConn.as(CacheAdminConnection.class);

        // An empty argument list yields a null action, which is rejected just below.
        String action = mArgs.isEmpty() ? null : mArgs.get(0);

        if (action == null) {
            throw new IllegalArgumentException("An action is required.");
        }
        else if (action.toLowerCase().equals("list")) {

            TextTabularOutput table = new TextTabularOutput(System.out, "Name", "Hostname", "Port");
            cacheConn.getTargets().forEach(target -> table.addRow(target.getName(), target.getHostname(), target.getPort()));
            table.output();
        }
        else if (action.toLowerCase().equals("add")) {
            // Exactly five elements means the action word plus name, host:port, username and
            // password.
            Preconditions.checkArgument(mArgs.size() == 5, "add requires the arguments <name> <host:port> <username> <password>");
            String targetName = mArgs.get(1);
            String hostnameAndPort = mArgs.get(2);
            String username = mArgs.get(3);
            String password = mArgs.get(4);

            final String hostname;
            // Used when the host argument has no colon, for example "nodehost" gives port 5820.
            int port = 5820;

            if (hostnameAndPort.contains(":")) {
                // For example, "nodehost:6000" splits into ["nodehost", "6000"] and gives port
                // 6000. "a:b:c" gives three parts and is rejected. "nodehost:" splits to one
                // element, because String.split drops trailing empty strings, and is also
                // rejected.
                String[] split = hostnameAndPort.split(":");
                Preconditions.checkArgument(split.length == 2, "Invalid hostname and port");
                hostname = split[0];
                try {
                    // A non-numeric port such as "nodehost:abc" raises NumberFormatException,
                    // which is turned into IllegalArgumentException.
                    port = Integer.valueOf(split[1]);
                } catch (NumberFormatException theE) {
                    throw new IllegalArgumentException("Invalid port");
                }
            }
            else {
                hostname = hostnameAndPort;
            }

            // The trailing braces create an anonymous subclass of CacheTarget holding the parsed
            // values.
            CacheTarget ct = new CacheTarget(targetName, hostname, port, username, password) {};
            cacheConn.addTarget(ct);
            System.out.println("Target added");
        }
        else if (action.toLowerCase().equals("remove")) {
            // Exactly two elements: the action word and the target name.
            Preconditions.checkArgument(mArgs.size() == 2, "remove requires the arguments <target name>");
            String targetName = mArgs.get(1);

            cacheConn.removeTarget(targetName);
            System.out.println("Target removed");
        }
        else if (action.toLowerCase().equals("orphan")) {
            // The argument rule matches remove, but orphanTarget is called instead of
            // removeTarget.
            Preconditions.checkArgument(mArgs.size() == 2, "orphan requires the arguments <target name>");
            String targetName = mArgs.get(1);

            cacheConn.orphanTarget(targetName);
            System.out.println("Target orphaned");
        }
        else {
            // The message repeats the action as typed, in its original case.
            throw new IllegalArgumentException(String.format("The command %s is not known", action));
        }
    }
}
