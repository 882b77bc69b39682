/*
 * Builds the airlift command parser for the "drasator" client and runs it from main. The
 * constructor, called by Guice, registers Help and Version at the top level and the data, query
 * and namespace groups. Each injected CLIBinding then adds its own commands, and the finished
 * parser is stored in the inherited mParser. instance() lazily creates one injector from the
 * service-loaded CLIModule instances and keeps the resulting CLI, and main passes the arguments to
 * the inherited execute.
 */
package com.selrobex.drasator.cli;

import com.selrobex.common.inject.OptionalConstructorParam;
import com.selrobex.common.util.ServiceLoaders;
import com.selrobex.drasator.cli.impl.Add;
import com.selrobex.drasator.cli.impl.ExplainQuery;
import com.selrobex.drasator.cli.impl.Export;
import com.selrobex.drasator.cli.impl.NamespaceAdd;
import com.selrobex.drasator.cli.impl.NamespaceList;
import com.selrobex.drasator.cli.impl.NamespaceRemove;
import com.selrobex.drasator.cli.impl.ObfuscateData;
import com.selrobex.drasator.cli.impl.ObfuscateQuery;
import com.selrobex.drasator.cli.impl.Query;
import com.selrobex.drasator.cli.impl.Remove;
import com.selrobex.drasator.cli.impl.Size;
import com.selrobex.drasator.cli.impl.Version;
import com.google.common.collect.Sets;
import com.google.inject.Guice;
import com.google.inject.Inject;
import com.google.inject.Injector;

import io.airlift.command.Cli;
import io.airlift.command.Help;

import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Entry point for the "drasator" client. The parser is built once, from the built-in groups plus
 * any CLIBinding instances supplied through Guice.
 */
public class CLI extends CLIBase {

    /**
     * The name of the script used to run the CLI.
     */
    private static final String DRASATOR_SCRIPT = "drasator";

    /**
     * Singleton
     */
    private static CLI INSTANCE;


    /**
     * Guice calls this constructor, and the commands themselves are later created by
     * InjectorCommandFactory, so their own dependencies are injected too.
     */
    @Inject
    CLI(Injector theInjector, OptionalConstructorParam<Set<CLIBinding>> theCLIBinders) {
        // setup the base CLI parser ...
        Cli.CliBuilder<Callable<?>> aBuilder = Cli.builder(DRASATOR_SCRIPT);

        // setup the CommandFactory to construct objects using Guice ...
        aBuilder.withCommandFactory(new InjectorCommandFactory<Callable<?>>(theInjector));
        // An invocation that names no command falls back to Help.
        aBuilder.withDefaultCommand(Help.class);
        aBuilder.withDescription("Drasator command line client.");
        aBuilder.withCommands(Help.class, Version.class);

        // setup the command groups ...
        aBuilder.withGroup("data")
                .withDescription("Commands which can modify or dump the contents of a database")
                .withCommands(Add.class, Remove.class, Size.class, Export.class, ObfuscateData.class);

        // Query is this group's default command, so a query invocation that names no subcommand
        // runs Query.
        aBuilder.withGroup("query")
                .withDescription("Commands which query a Drasator database")
                .withDefaultCommand(Query.class)
                .withCommands(Query.class, ExplainQuery.class, ObfuscateQuery.class);

        aBuilder.withGroup("namespace")
                .withDescription("Commands which work with the namespaces defined for a database")
                .withCommands(NamespaceAdd.class, NamespaceList.class, NamespaceRemove.class);

        // When no CLIBinding set is bound, an empty set is used and only the built-in commands
        // exist; bindings run before build(), so whatever they add becomes part of the parser.
        for (CLIBinding aBinding : theCLIBinders.or(Sets.<CLIBinding>newHashSet())) {
            aBinding.bind(aBuilder);
        }

        mParser = aBuilder.build();
    }

    public static CLI instance() {
        // Created once per JVM; later calls reuse the same injector and parser.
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

        // Math.abs keeps a negative code from reaching System.exit; a zero code returns from main
        // without calling exit.
        int aExitCode = Math.abs(instance().execute(args));

        if (aExitCode != 0) {
            System.exit(aExitCode);
        }
    }
}
