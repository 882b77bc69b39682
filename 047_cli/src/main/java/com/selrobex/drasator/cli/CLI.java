/*
 * Builds the command-line parser for the drasator client and also serves as its entry point. The
 * injected constructor registers the top-level help and version commands, then the data, query,
 * test, tx, namespace and file groups. It then lets each extra CLIBinding add its own commands,
 * and builds the parser into the mParser field inherited from CLIBase. instance() creates one
 * Guice injector from the CLIModule implementations found through ServiceLoaders and reuses the
 * CLI it produces. main hands the arguments to execute and turns a non-zero result into the
 * process exit code.
 */
package com.selrobex.drasator.cli;

import com.selrobex.common.inject.OptionalConstructorParam;
import com.selrobex.common.util.ServiceLoaders;
import com.selrobex.drasator.Environment;
import com.selrobex.drasator.cli.impl.Add;
import com.selrobex.drasator.cli.impl.DataModel;
import com.selrobex.drasator.cli.impl.ExplainQuery;
import com.selrobex.drasator.cli.impl.Export;
import com.selrobex.drasator.cli.impl.FileCat;
import com.selrobex.drasator.cli.impl.FileObfuscate;
import com.selrobex.drasator.cli.impl.FileSplit;
import com.selrobex.drasator.cli.impl.NamespaceAdd;
import com.selrobex.drasator.cli.impl.NamespaceExport;
import com.selrobex.drasator.cli.impl.NamespaceImport;
import com.selrobex.drasator.cli.impl.NamespaceList;
import com.selrobex.drasator.cli.impl.NamespaceRemove;
import com.selrobex.drasator.cli.impl.ObfuscateData;
import com.selrobex.drasator.cli.impl.ObfuscateQuery;
import com.selrobex.drasator.cli.impl.Query;
import com.selrobex.drasator.cli.impl.Remove;
import com.selrobex.drasator.cli.impl.Size;
import com.selrobex.drasator.cli.impl.TestCreate;
import com.selrobex.drasator.cli.impl.TestRun;
import com.selrobex.drasator.cli.impl.TxBegin;
import com.selrobex.drasator.cli.impl.TxCommit;
import com.selrobex.drasator.cli.impl.TxList;
import com.selrobex.drasator.cli.impl.TxRollback;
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
 * Drasator command line
 */
public class CLI extends CLIBase {

	/**
	 * Program name given to the builder, so the parser and its help output report the tool under
	 * this name.
	 */
	private static final String DRASATOR_SCRIPT = "drasator";

	/**
	 * Lazily created singleton returned by instance(); it stays null until the first call.
	 */
	private static CLI INSTANCE;

	/**
	 * Guice supplies the injector used to create commands and an optional set of extra bindings,
	 * so other modules can add commands without this class naming them.
	 */
	@Inject
	CLI (Injector theInjector, OptionalConstructorParam<Set<CLIBinding>> theCLIBinders) {
		Cli.CliBuilder<Callable<?>> aBuilder = Cli.builder(DRASATOR_SCRIPT);

		// Commands are created through the injector, so command classes can get their constructor
		// dependencies from Guice.
		aBuilder.withCommandFactory(new InjectorCommandFactory<>(theInjector));

		// With no arguments at all, the parser runs Help.
		aBuilder.withDefaultCommand(Help.class);
		aBuilder.withNavOrder(26);
		aBuilder.withDescription("As described in the [Command Line Interface](../operating-drasator/command-line-interface) section of [Operating Drasator](../operating-drasator), Drasator's CLI comes in two parts, `drasator-admin` (the administrative client) and `drasator` (a Drasator user's client). The CLI tools use “command groups” to make CLI subcommands easier to find.");

		aBuilder.withCommands(Help.class, Version.class);

		aBuilder
				.withGroup("data")
				.withDescription("Commands which can modify or dump the contents of a database")
				.withMarkdownDescription("The table below contains the CLI commands for working with data in Drasator.")
				.withCommands(
						Add.class,
						Remove.class,
						Size.class,
						Export.class,
						DataModel.class,
						ObfuscateData.class);

		// Within the query group, Query is the fallback when no subcommand name follows the group
		// name.
		aBuilder
				.withGroup("query")
				.withDescription("Commands which query a Drasator database")
				.withMarkdownDescription("Drasator supports the SPARQL query language along with OWL & Rule Reasoning. It supports SPARQL 1.1. Read more about [executing queries](../../query-drasator).")
				.withDefaultCommand(Query.class)
				.withCommands(
						Query.class,
						ExplainQuery.class,
						ObfuscateQuery.class);

		aBuilder
				.withGroup("test")
				.withDescription("Commands for SPARQL unit tests")
				.withMarkdownDescription("The table below contains the CLI commands to create and run correctness and performance tests.")
				.withCommands(
						TestCreate.class,
						TestRun.class);

		aBuilder
				.withGroup("tx")
				.withDescription("Commands for managing transactions")
				.withMarkdownDescription("The table below contains the CLI commands to manage transactions.")
				.withCommands(
						TxBegin.class,
						TxCommit.class,
						TxList.class,
						TxRollback.class);

		aBuilder
				.withGroup("namespace")
				.withDescription("Commands which work with the namespaces defined for a database")
				.withMarkdownDescription("Drasator allows database administrators to persist and manage custom namespace prefix bindings. Read more about namespaces in [Database Administration](../../operating-drasator/database-administration#namespaces).")
				.withCommands(
						NamespaceAdd.class,
						NamespaceImport.class,
						NamespaceExport.class,
						NamespaceList.class,
						NamespaceRemove.class);

		aBuilder
				.withGroup("file")
				.withDescription("Commands for manipulating rdf files")
				.withMarkdownDescription("Drasator provides some CLI commands that work directly over files. For example, you can use the `file cat` command to concatenate multiple RDF files into a single file and `file split` command to split a single RDF file into multiple RDF files. These commands are similar to their *nix counterparts but can handle RDF formats and perform compression/decompression on-the-fly.")
				.withCommands(
						FileCat.class,
						FileObfuscate.class,
						FileSplit.class);

		// When no binding set was injected, an empty set is used and the loop does nothing.
		// Bindings run after the built-in groups and before build, the last point at which they
		// can change the builder.
		for (final CLIBinding aBinding : theCLIBinders.or(Sets.<CLIBinding>newHashSet())) {
			aBinding.bind(aBuilder);
		}

		// Building comes last, and execute in CLIBase relies on this field being assigned.
		mParser = aBuilder.build();
	}

	/**
	 * The injector is built once from the service-loaded modules, and the CLI it returns is cached
	 * in INSTANCE so later calls skip injector creation.
	 */
	public static CLI instance() {
		if (INSTANCE == null) {
			INSTANCE = Guice.createInjector(ServiceLoaders.instancesOf(CLIModule.class)).getInstance(CLI.class);
		}
		return INSTANCE;
	}


	public static void main(String[] args) throws Exception {

		// Called before the CLI instance is created or any argument is parsed.
		Environment.assertHome();

		// execute returns 0 on success and 1 on any error. System.exit is only called for a
		// non-zero code, so a successful run ends by returning from main normally.
		int aExitCode = Math.abs(CLI.instance().execute(args));

		if (aExitCode != 0) {
			System.exit(aExitCode);
		}
	}
}
