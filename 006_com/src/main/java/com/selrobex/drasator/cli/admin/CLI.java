/*
 * Builds and runs the parser for the "drasator-admin" client: server, db, role, user, metadata and
 * query groups, plus Help, Version and any CLIBinding set bound with the AdminCli qualifier. main
 * first strips --home from "server start" and "db repair" invocations and stores its value in the
 * drasator.home system property. It then lazily creates the singleton from the service-loaded
 * CLIModule instances and runs the inherited execute. Failures that escape, including Guice
 * creation errors while the injector is built, are printed and end the process with exit code 33.
 */
package com.selrobex.drasator.cli.admin;

import com.selrobex.common.inject.Injectors;
import com.selrobex.common.util.ServiceLoaders;
import com.selrobex.drasator.cli.CLIBase;
import com.selrobex.drasator.cli.CLIBinding;
import com.selrobex.drasator.cli.CLIModule;
import com.selrobex.drasator.cli.InjectorCommandFactory;
import com.selrobex.drasator.cli.impl.Backup;
import com.selrobex.drasator.cli.impl.Copy;
import com.selrobex.drasator.cli.impl.Create;
import com.selrobex.drasator.cli.impl.Delete;
import com.selrobex.drasator.cli.impl.Get;
import com.selrobex.drasator.cli.impl.ListDbs;
import com.selrobex.drasator.cli.impl.Migrate;
import com.selrobex.drasator.cli.impl.Offline;
import com.selrobex.drasator.cli.impl.Online;
import com.selrobex.drasator.cli.impl.Optimize;
import com.selrobex.drasator.cli.impl.Passwd;
import com.selrobex.drasator.cli.impl.QueryKill;
import com.selrobex.drasator.cli.impl.QueryList;
import com.selrobex.drasator.cli.impl.QueryStatus;
import com.selrobex.drasator.cli.impl.Repair;
import com.selrobex.drasator.cli.impl.Restore;
import com.selrobex.drasator.cli.impl.RoleAdd;
import com.selrobex.drasator.cli.impl.RoleDrop;
import com.selrobex.drasator.cli.impl.RoleGrant;
import com.selrobex.drasator.cli.impl.RoleList;
import com.selrobex.drasator.cli.impl.RolePermission;
import com.selrobex.drasator.cli.impl.RoleRevoke;
import com.selrobex.drasator.cli.impl.ServerStart;
import com.selrobex.drasator.cli.impl.ServerStatus;
import com.selrobex.drasator.cli.impl.ServerStop;
import com.selrobex.drasator.cli.impl.Set;
import com.selrobex.drasator.cli.impl.Status;
import com.selrobex.drasator.cli.impl.UserAdd;
import com.selrobex.drasator.cli.impl.UserAddRole;
import com.selrobex.drasator.cli.impl.UserDisable;
import com.selrobex.drasator.cli.impl.UserDrop;
import com.selrobex.drasator.cli.impl.UserEnable;
import com.selrobex.drasator.cli.impl.UserGrant;
import com.selrobex.drasator.cli.impl.UserList;
import com.selrobex.drasator.cli.impl.UserPermission;
import com.selrobex.drasator.cli.impl.UserRemoveRole;
import com.selrobex.drasator.cli.impl.UserRevoke;
import com.selrobex.drasator.cli.impl.Version;
import com.google.common.collect.Iterators;
import com.google.common.collect.Sets;
import com.google.inject.CreationException;
import com.google.inject.Guice;
import com.google.inject.Inject;
import com.google.inject.Injector;

import io.airlift.command.Cli;
import io.airlift.command.Help;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

public class CLI extends CLIBase {

    /**
     * preprocessArgs accepts this both as a separate flag followed by its value and as
     * --home=value.
     */
    public static final String HOME_FLAG = "--home";

    /**
     * The name of the script used to run the CLI.
     */
    private static final String DRASATOR_SCRIPT = "drasator-admin";

    /**
     * Singleton
     */
    private static CLI INSTANCE;


    /**
     * Extra bindings arrive through OptionalParam rather than as a constructor parameter, so a
     * missing binding leaves the set null instead of failing injection.
     */
    @Inject
    CLI(Injector theInjector, OptionalParam theCLIBinders) {
        // setup the base CLI parser ...
        Cli.CliBuilder<Callable<?>> aBuilder = Cli.builder(DRASATOR_SCRIPT);

        // setup the CommandFactory to construct objects using Guice ...
        aBuilder.withCommandFactory(new InjectorCommandFactory<Callable<?>>(theInjector));
        // An invocation that names no command falls back to Help.
        aBuilder.withDefaultCommand(Help.class);
        aBuilder.withDescription("Drasator Administrative command line client");
        aBuilder.withCommands(Help.class, Version.class);

        // setup the command groups ...
        aBuilder.withGroup("server")
                .withDescription("Commands which work with the Drasator DBMS server")
                .withCommands(ServerStart.class, ServerStop.class, ServerStatus.class);

        aBuilder.withGroup("db")
                .withDescription("Commands for working with databases")
                .withCommands(Copy.class, Create.class, Delete.class, ListDbs.class, Migrate.class, Optimize.class, Online.class, Offline.class, Status.class, Backup.class, Restore.class, Repair.class);

        aBuilder.withGroup("role")
                .withDescription("Commands for working with roles")
                .withCommands(RoleAdd.class, RoleDrop.class, RoleGrant.class, RoleList.class, RolePermission.class, RoleRevoke.class);

        aBuilder.withGroup("user")
                .withDescription("Commands for working with users")
                .withCommands(UserAdd.class, UserEnable.class, UserDisable.class, UserAddRole.class, UserRemoveRole.class, UserDrop.class, UserGrant.class, UserList.class, UserRevoke.class, UserPermission.class, Passwd.class);

        aBuilder.withGroup("metadata")
                .withDescription("Modify the properties of a database")
                .withCommands(Get.class, Set.class);

        aBuilder.withGroup("query")
                .withDescription("Query management commands")
                .withCommands(QueryKill.class, QueryList.class, QueryStatus.class);

        // Bindings run before build(); with none bound, an empty set is used and only the built-in
        // groups exist.
        for (CLIBinding aBinding : theCLIBinders.or(Sets.<CLIBinding>newHashSet())) {
            aBinding.bind(aBuilder);
        }

        mParser = aBuilder.build();
    }

    /**
     * This is a prefix match, so "--home=/x" also matches. The equals form carries its own
     * value; otherwise the following argument is consumed as the value.
     */
    private static boolean isHome(String arg) {
        // preprocessArgs checks the equals form first, so only other arguments reach this test
        // there; any argument beginning with --home, such as "--homedir", also matches.
        return arg.startsWith("--home");
    }

    /**
     * For server start and db repair, check to see if --home is specified; if so, remove it
     * from the arguments and set its value as the drasator.home system property.
     */
    private static String[] preprocessArgs(String[] args) {

        // Only these two invocations are rewritten, and only when they are the first two tokens;
        // "--verbose server start --home /x" is passed through unchanged.
        boolean isServerStart = args.length >= 2 && args[0].equals("server") && args[1].equals("start");
        boolean isRepair = args.length >= 2 && args[0].equals("db") && args[1].equals("repair");
        if (!isServerStart && !isRepair) {
            return args;
        }

        // A new list is built here; when no rewrite applies, the caller's array is returned as it
        // is.
        List<String> result = new LinkedList<>();

        final Iterator<String> i = Iterators.forArray(args);

        // copy the first two
        result.add(i.next());
        // Both next() calls are safe because each flag above requires at least two arguments.
        result.add(i.next());

        // replace all occurrences of --home

        while (i.hasNext()) {

            String arg = i.next();

            // "--home=/data" sets drasator.home to the text after the '=', here "/data", and the
            // token is dropped.
            if (arg.startsWith(HOME_FLAG + "=")) {
                System.getProperties().setProperty("drasator.home", arg.substring(HOME_FLAG.length() + 1));
            }
            else if (isHome(arg)) {
                // A trailing --home with no following token is kept in the arguments, so the
                // parser sees it and reports it.
                if (!i.hasNext()) {
                    result.add(arg);
                    continue;
                }

                String home = i.next();
                // If --home is repeated, the last value wins. For example, "server start --home
                // /data --port 5820" becomes "server start --port 5820" and sets drasator.home to
                // /data.
                System.getProperties().setProperty("drasator.home", home);
            }
            else {
                // Every other token, including other options and their values, keeps its original
                // order.
                result.add(arg);
            }
        }

        return result.toArray(new String[result.size()]);

    }

    public static CLI instance() {
        // Guice.createInjector can throw CreationException here; main catches it and prints the
        // collected messages.
        if (INSTANCE == null) {
            Injector aInjector = Guice.createInjector(ServiceLoaders.instancesOf(CLIModule.class));

            INSTANCE = aInjector.getInstance(CLI.class);
        }

        return INSTANCE;
    }

    /**
     * Launches the CLI with the given arguments.
     *
     * @param args arguments
     */
    public static void main(String[] args) throws Exception {
        // This runs before instance(), so drasator.home is already set when the injector and the
        // command are built.
        String[] prepArgs = preprocessArgs(args);

        try {
            // Math.abs keeps the code non-negative; a zero code returns normally without calling
            // exit.
            int aExitCode = Math.abs(instance().execute(prepArgs));

            if (aExitCode != 0) {
                System.exit(aExitCode);
            }
        }
        catch (Exception e) {
            System.out.println("An unexpected error occurred.");
            // A Guice creation failure carries a list of messages, which are printed together
            // instead of a single exception message.
            if (e instanceof CreationException) {
                CreationException ex = (CreationException) e;

                Injectors.prettyPrintErrors(ex.getErrorMessages());
            }
            else if (e.getMessage() != null) {
                System.out.println(e.getMessage());
            }
            // Any such failure ends the process with code 33, apart from the codes that execute
            // returns.
            System.exit(33);
        }
    }

    /**
     * Holds the optional AdminCli-qualified CLIBinding set: Guice injects the field only when such
     * a binding exists, and otherwise it stays null.
     */
    public static final class OptionalParam {
        @AdminCli
        @Inject(optional = true)
        private java.util.Set<CLIBinding> value;

        @Inject
        public OptionalParam() {
        }

        /**
         * Returns the injected set, or the given default when nothing was bound.
         */
        public java.util.Set<CLIBinding> or(java.util.Set<CLIBinding> theDefaultValue) {
            if (value == null) {
                return theDefaultValue;
            }
            else {
                return value;
            }
        }
    }
}
