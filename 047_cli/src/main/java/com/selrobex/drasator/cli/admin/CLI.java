/*
 * Builds and runs the drasator-admin command-line parser. Guice creates CLI, and its constructor
 * registers the top-level Help and Version commands, then a fixed set of command groups, then any
 * extra CLIBinding contributions, and only then builds the parser. main first turns --home
 * arguments into the drasator.home system property, or falls back to Environment.assertHome when
 * none is given. It then gets the lazily created singleton through instance() and runs the
 * command. A nonzero result becomes the process exit status, and any thrown Exception or Error
 * goes to endWithError, which prints it and exits with status 33.
 */
package com.selrobex.drasator.cli.admin;

import com.selrobex.common.inject.Injectors;
import com.selrobex.common.util.ServiceLoaders;
import com.selrobex.drasator.Environment;
import com.selrobex.drasator.cli.CLIBase;
import com.selrobex.drasator.cli.CLIBinding;
import com.selrobex.drasator.cli.CLIModule;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.InjectorCommandFactory;
import com.selrobex.drasator.cli.impl.BackUpAll;
import com.selrobex.drasator.cli.impl.Backup;
import com.selrobex.drasator.cli.impl.Checkpoint;
import com.selrobex.drasator.cli.impl.Copy;
import com.selrobex.drasator.cli.impl.CrashReport;
import com.selrobex.drasator.cli.impl.Create;
import com.selrobex.drasator.cli.impl.Delete;
import com.selrobex.drasator.cli.impl.LicenseRequest;
import com.selrobex.drasator.cli.impl.ListDbs;
import com.selrobex.drasator.cli.impl.MetadataConvert;
import com.selrobex.drasator.cli.impl.MetadataGet;
import com.selrobex.drasator.cli.impl.MetadataSet;
import com.selrobex.drasator.cli.impl.Offline;
import com.selrobex.drasator.cli.impl.Online;
import com.selrobex.drasator.cli.impl.Optimize;
import com.selrobex.drasator.cli.impl.Passwd;
import com.selrobex.drasator.cli.impl.PrintLicenseInfo;
import com.selrobex.drasator.cli.impl.ProcessKill;
import com.selrobex.drasator.cli.impl.ProcessList;
import com.selrobex.drasator.cli.impl.ProcessStatus;
import com.selrobex.drasator.cli.impl.PropertyGet;
import com.selrobex.drasator.cli.impl.PropertySet;
import com.selrobex.drasator.cli.impl.QueryKill;
import com.selrobex.drasator.cli.impl.QueryList;
import com.selrobex.drasator.cli.impl.QueryStatus;
import com.selrobex.drasator.cli.impl.RenameDatabase;
import com.selrobex.drasator.cli.impl.Repair;
import com.selrobex.drasator.cli.impl.Restore;
import com.selrobex.drasator.cli.impl.RoleAdd;
import com.selrobex.drasator.cli.impl.RoleDrop;
import com.selrobex.drasator.cli.impl.RoleGrant;
import com.selrobex.drasator.cli.impl.RoleList;
import com.selrobex.drasator.cli.impl.RolePermission;
import com.selrobex.drasator.cli.impl.RoleRevoke;
import com.selrobex.drasator.cli.impl.SensitivePropertyAdd;
import com.selrobex.drasator.cli.impl.SensitivePropertyList;
import com.selrobex.drasator.cli.impl.SensitivePropertyRemove;
import com.selrobex.drasator.cli.impl.ServerLogs;
import com.selrobex.drasator.cli.impl.ServerMetrics;
import com.selrobex.drasator.cli.impl.ServerStart;
import com.selrobex.drasator.cli.impl.ServerStatus;
import com.selrobex.drasator.cli.impl.ServerStop;
import com.selrobex.drasator.cli.impl.Status;
import com.selrobex.drasator.cli.impl.StoredFunctionAdd;
import com.selrobex.drasator.cli.impl.StoredFunctionList;
import com.selrobex.drasator.cli.impl.StoredFunctionRemove;
import com.selrobex.drasator.cli.impl.StoredQueryAdd;
import com.selrobex.drasator.cli.impl.StoredQueryExport;
import com.selrobex.drasator.cli.impl.StoredQueryGet;
import com.selrobex.drasator.cli.impl.StoredQueryImport;
import com.selrobex.drasator.cli.impl.StoredQueryList;
import com.selrobex.drasator.cli.impl.StoredQueryMove;
import com.selrobex.drasator.cli.impl.StoredQueryRemove;
import com.selrobex.drasator.cli.impl.StoredQueryRename;
import com.selrobex.drasator.cli.impl.StoredQuerySet;
import com.selrobex.drasator.cli.impl.UserAdd;
import com.selrobex.drasator.cli.impl.UserAddRole;
import com.selrobex.drasator.cli.impl.UserCreateToken;
import com.selrobex.drasator.cli.impl.UserDisable;
import com.selrobex.drasator.cli.impl.UserDrop;
import com.selrobex.drasator.cli.impl.UserEnable;
import com.selrobex.drasator.cli.impl.UserGrant;
import com.selrobex.drasator.cli.impl.UserList;
import com.selrobex.drasator.cli.impl.UserPermission;
import com.selrobex.drasator.cli.impl.UserRemoveRole;
import com.selrobex.drasator.cli.impl.UserRevoke;
import com.selrobex.drasator.cli.impl.Verify;
import com.selrobex.drasator.cli.impl.Version;
import com.selrobex.drasator.cli.impl.tx.TxLogExportCommand;
import com.selrobex.drasator.cli.impl.tx.TxLogReplayCommand;
import com.google.common.collect.Sets;
import com.google.inject.CreationException;
import com.google.inject.Guice;
import com.google.inject.Inject;
import com.google.inject.Injector;

import io.airlift.command.Cli;
import io.airlift.command.Help;

import java.io.File;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Main class for the drasator-admin command line interface.
 *
 */
public class CLI extends CLIBase {

    /**
     * Program name passed to the airlift builder as the root name of the command tree.
     */
    private static final String DRASATOR_SCRIPT = "drasator-admin";


    /**
     * Cached singleton, filled by the first instance() call and reused afterwards; it stays null
     * if that first creation throws, so a later call tries again.
     */
    private static CLI INSTANCE;

    /**
     * Guice calls this constructor with the injector that is creating CLI itself, plus
     * OptionalParam carrying any extra bindings. Every registration goes onto one builder that
     * becomes the parser only at the end, so all of them must happen before build.
     */
    @Inject
    CLI(Injector theInjector, OptionalParam theCLIBinders) {
        // The builder is typed to Callable<?>, so every command class registered below is a
        // Callable<?>.
        final Cli.CliBuilder<Callable<?>> aBuilder = Cli.<Callable<?>>builder(DRASATOR_SCRIPT);

        // Command objects are produced by a factory wrapping the same injector that created CLI.
        aBuilder.withCommandFactory(new InjectorCommandFactory<Callable<?>>(theInjector));

        // With no arguments at all, Help runs, so a bare drasator-admin prints usage instead of
        // failing to parse.
        aBuilder.withDefaultCommand(Help.class);
        aBuilder.withNavOrder(25);

        aBuilder.withDescription("As described in the [Command Line Interface](../operating-drasator/command-line-interface) section of [Operating Drasator](../operating-drasator), Drasator's CLI comes in two parts, `drasator-admin` (the administrative client) and `drasator` (a Drasator user's client). The CLI tools use “command groups” to make CLI subcommands easier to find.");

        // Help and Version are registered outside any group, so they are invoked without a group
        // name.
        aBuilder.withCommands(Help.class, Version.class);

        // Each withGroup call adds a named group whose commands are invoked as drasator-admin
        // <group> <command>; the short description and the markdown text are stored separately.
        aBuilder.withGroup("server")
                .withDescription("Commands which work with the Drasator DBMS server")
                .withMarkdownDescription("Server Administration is a multi-faceted topic in Drasator. Read more about [Server Administration](../../operating-drasator/server-administration).")
                .withCommands(ServerStart.class, ServerStop.class, ServerStatus.class, ServerMetrics.class, ServerLogs.class, BackUpAll.class);

        aBuilder.withGroup("db")
                .withDescription("Commands for working with databases")
                .withMarkdownDescription("Database Administration is a multi-faceted topic in Drasator. Read more about [Database Administration](../../operating-drasator/database-administration).")
                .withCommands(Checkpoint.class, Copy.class, Create.class, Delete.class, RenameDatabase.class, ListDbs.class, Optimize.class, Online.class, Offline.class, Status.class, Backup.class, Restore.class, Repair.class, Verify.class);

        aBuilder.withGroup("role")
                .withDescription("Commands for working with roles")
                .withMarkdownDescription("Drasator’s security model is based on standard role based access control: users have permissions over resources during sessions; permissions can be grouped into roles; and roles can be assigned to users. Read more about [permissions](../../operating-drasator/security/security-model).")
                .withCommands(RoleAdd.class, RoleDrop.class, RoleGrant.class, RoleList.class, RolePermission.class, RoleRevoke.class);

        aBuilder.withGroup("user")
                .withDescription("Commands for working with users")
                .withMarkdownDescription("Drasator’s security model is based on standard role-based access control: users have permissions over resources during sessions; permissions can be grouped into roles; and roles can be assigned to users. Read more about [permissions](../../operating-drasator/security/security-model).")
                .withCommands(UserAdd.class, UserEnable.class, UserDisable.class, UserAddRole.class,
                              UserRemoveRole.class, UserDrop.class, UserGrant.class, UserList.class,
                              UserRevoke.class, UserPermission.class, Passwd.class, UserCreateToken.class);

        aBuilder.withGroup("metadata")
                .withDescription("Modify the properties of a database")
                .withMarkdownDescription("Drasator Databases have a variety of configuration options. All configuration options have sensible default, but often times you'll want to inspect some options and make changes. A database's configuration options are often referred to as its metadata, hence this command group name. Read more about [Database Options](../../operating-drasator/database-administration/database-configuration).")
                .withCommands(MetadataGet.class, MetadataSet.class, MetadataConvert.class);

        aBuilder.withGroup("property")
                .withDescription("Commands for viewing and modifying server properties")
                .withMarkdownDescription("Read more about [server configuration options](../../operating-drasator/server-administration/server-configuration).")
                .withCommands(PropertyGet.class, PropertySet.class);

        // Unlike the other groups, ps has its own default, so drasator-admin ps with no subcommand
        // runs ProcessList; ProcessList is also listed among the commands so it can still be named
        // explicitly.
        aBuilder.withGroup("ps")
                .withDescription("Process management commands")
                .withMarkdownDescription("Drasator includes the capability to manage running processes. Read more about [Process Management](../../operating-drasator/database-administration/process-management).")
                .withDefaultCommand(ProcessList.class)
                .withCommands(ProcessKill.class, ProcessList.class, ProcessStatus.class);

        aBuilder.withGroup("query")
                .withDescription("Query management commands")
                .withMarkdownDescription("Drasator includes the capability to manage running queries. Read more about [Query Management](../../operating-drasator/database-administration/query-management).")
                .withCommands(QueryKill.class, QueryList.class, QueryStatus.class);

        aBuilder.withGroup("stored")
                .withDescription("Stored query management commands")
                .withMarkdownDescription("Drasator has the capability to name and store SPARQL queries for future evaluation by referring to the query’s name. Read more about [Stored Queries](../../operating-drasator/database-administration/stored queries).")
                .withCommands(StoredQueryList.class, StoredQueryAdd.class, StoredQueryRemove.class,
                        StoredQueryRename.class, StoredQueryMove.class, StoredQueryImport.class, StoredQueryExport.class,
                        StoredQueryGet.class, StoredQuerySet.class);

        aBuilder.withGroup("function")
                .withDescription("Stored function management commands")
                .withMarkdownDescription("Stored functions provide the ability to reuse expressions when writing queries. Read more about administering [stored functions](../../operating-drasator/database-administration/stored-functions).")
                .withCommands(StoredFunctionList.class, StoredFunctionAdd.class, StoredFunctionRemove.class);

        aBuilder.withGroup("license")
                .withDescription("License commands")
                .withMarkdownDescription("Drasator requires a license in order to start up. Anyone can obtain a free license on the [Getting Started Page](https://www.graphdb-vendor.example/get-started).")
                .withCommands(PrintLicenseInfo.class, LicenseRequest.class);

        aBuilder.withGroup("diagnostics")
                .withDescription("Commands to help diagnose your Drasator server")
                .withMarkdownDescription("When reaching out to Drasator Support, it's almost always helpful to execute the following diagnostics commands. Read more about [Getting Support](../../getting-support).")
                .withCommands(CrashReport.class);

        aBuilder.withGroup("sensitive-property")
                .withDescription("Commands to manage sensitive properties")
                .withMarkdownDescription("Drasator restricts access to sensitive information by indicating that only particular users can read values of particular properties (i.e., sensitive properties). All that is required is to add a property to a list of sensitive properties and grant the permission to access sensitive properties to the right users. For more information on sensitive properties, please see the [Fine Grained Security](../../operating-drasator/security/fine-grained-security.md) section.")
                .withCommands(SensitivePropertyList.class, SensitivePropertyAdd.class, SensitivePropertyRemove.class);

        aBuilder.withGroup("tx")
                .withDescription("Commands for working with the transaction log")
                .withMarkdownDescription("Commands for working with the transaction log. " +
                                         "Allows exporting and viewing a transaction log from a " +
                                         "server, as well as replaying a transaction log onto an " +
                                         "existing database.")
                .withCommands(TxLogExportCommand.class, TxLogReplayCommand.class);

        // Extra bindings run after every built-in group is registered, so each one sees a builder
        // that already holds them. When nothing is bound, or() returns the empty set and the loop
        // does nothing.
        for (CLIBinding aBinding : theCLIBinders.or(Sets.<CLIBinding>newHashSet())) {
            // Each binding receives the live builder and may add its own groups or commands to it.
            aBinding.bind(aBuilder);
        }

        // mParser, inherited from CLIBase, keeps the finished parser; the builder is not touched
        // after this.
        mParser = aBuilder.build();
    }

    /**
     * Public so other code can match the same flag text; main tests both the "--home=" form and
     * the bare flag against it.
     */
    public static final String HOME_FLAG = "--home";

    /**
     * Matches any argument starting with "--home", so "--home=x" also counts. The path of
     * "--home=x" is taken from after "=", otherwise from the next argument.
     */
    private static boolean isHome(String arg) {
        // Because this is a prefix test, main treats an argument such as "--homeX" as a flag too
        // and takes the next argument as the path. The "--home=" form never relies on this branch,
        // since main checks it first.
        return arg.startsWith(HOME_FLAG);
    }

    /**
     * On the first call, a Guice injector is built from the modules ServiceLoaders.instancesOf
     * returns for CLIModule, and CLI is taken from it, which runs the constructor above. Later
     * calls return the cached object.
     */
    public static CLI instance() {
        if (INSTANCE == null) {
            // If the modules cannot be wired, Guice throws CreationException here; main hands it
            // to endWithError, which prints the injector's error list.
            INSTANCE = Guice.createInjector(ServiceLoaders.instancesOf(CLIModule.class)).getInstance(CLI.class);
        }

        return INSTANCE;
    }

    /**
     * For just running the CLI directly.
     */
    public static void main(String[] args) throws Exception {
        // Every "--home" that has a following argument is checked and copied into "drasator.home",
        // so the last one wins. A "--home" as the final argument is ignored. checkHome runs before
        // setProperty, so a rejected directory fails before the property changes.
        boolean aFoundHome = false;
        // Every argument is scanned, not just the leading ones, so a --home placed after the
        // command name still counts.
        for (int i = 0; i < args.length; i++) {
            // Worked example: "--home=/opt/d" gives substring(6 + 1) = "/opt/d", while "--home"
            // followed by "/opt/d" gives args[i + 1]. On the next pass, "/opt/d" itself does not
            // start with --home and yields null.
            final String aHome = args[i].startsWith(HOME_FLAG + "=") ? args[i].substring(HOME_FLAG.length() + 1)
                                 : isHome(args[i]) && i + 1 < args.length ? args[i + 1] : null;
            if (aHome != null) {
                Environment.checkHome(new File(aHome));
                System.setProperty("drasator.home", aHome);
                // Records that a path was given, so the fallback below is skipped.
                aFoundHome = true;
            }
        }

        // With no usable --home value, the home must come from somewhere else, so
        // Environment.assertHome is called instead of checkHome.
        if (!aFoundHome) {
            Environment.assertHome();
        }

        // Home handling finishes before instance(), so drasator.home is already set when the
        // injector and the commands are created.
        try {
            // Math.abs turns a negative result into a positive exit status; for example, -2
            // becomes 2.
            final int aExitCode = Math.abs(instance().execute(args));

            // A zero result returns from main without calling System.exit, leaving the JVM to end
            // on its own.
            if (aExitCode != 0) {
                System.exit(aExitCode);
            }
        }
        catch (Exception | Error e) {
            // The catch covers both Exception and Error, so a Guice CreationException, a command's
            // CliException and anything else all end through this one path.
            endWithError(e);
        }
    }

    /**
     * Prints a generic first line, then details chosen by the exception type. The finally block
     * calls System.exit(33), so the exit happens even if printing throws.
     */
    private static void endWithError(Throwable e) {
        try {
            System.err.println("An unexpected error occurred.");

            if (e instanceof CreationException) {
                CreationException ex = (CreationException) e;

                // Guice collects every configuration problem in a list, and all of them are
                // printed instead of the long exception text.
                Injectors.prettyPrintErrors(ex.getErrorMessages());
            }
            else if (e instanceof CliException) {
                // A CliException carries a message meant for the user, so only that message is
                // printed, without the class name.
                System.err.println(e.getMessage());
            }
            else {
                // Any other throwable is printed through toString, which gives its class name
                // followed by its message when that is not null.
                System.err.println(e.toString());
            }
        } finally {
            System.exit(33);
        }
    }

    // this is ugly, but lets us wrap the binding with Optional semantics
    public static final class OptionalParam {

        @Inject(optional = true)
        @AdminCli
        private Set<CLIBinding> value;

        /**
         * A public injectable no-argument constructor lets Guice create OptionalParam on demand
         * without a binding of its own; the field is injected after construction.
         */
        @Inject
        public OptionalParam() {
        }

        /**
         * Returns the injected set when one was bound, otherwise the caller's default; the CLI
         * constructor passes a new empty HashSet.
         */
        public Set<CLIBinding> or(Set<CLIBinding> theDefaultValue) {
            if (value == null) {
                return theDefaultValue;
            }

            return value;
        }
    }
}
