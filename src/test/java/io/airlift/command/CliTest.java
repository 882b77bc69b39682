/*
 * Builds a small command line named "tool" and checks how it parses and prints help. Its factory
 * builds Load, the one command class without a public no-argument constructor, and hands every
 * other command type to the default factory. The tests parse a full Load command line, parse no
 * arguments at all to reach the default Help command, render the help page for "data load", and
 * leave out the required positional arguments. cli() is called anew in each test, so no parser
 * state is shared between them.
 */
package io.airlift.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * airline 0.6 parsing with the stand-in's additions: commands made by a CommandFactory, groups without a default
 * command, @Command discussion and examples, @Arguments with several titles.
 */
public class CliTest {

	@Command(name = "load",
	         description = "Loads files",
	         discussion = "Loads the given files into the database in one commit.",
	         examples = {"* Load two files:",
	                     "    $ tool data load myDb a.ttl b.ttl"})
	public static final class Load implements Callable<String> {

		// Only the constructor sets this, and call() returns it, so "factory" from call() shows
		// that the command factory built the instance.
		private final String mSource;

		@Option(name = {"-n", "--named-graph"}, title = "graph", description = "graph to load into")
		public String mGraph;

		@Option(name = "--verbose", description = "talk more")
		public boolean mVerbose;

		// Both titles are shown together as "<dbname files>" in help. Because the arguments are
		// required, a command line with no positional values fails to parse.
		@Arguments(title = {"dbname", "files"}, required = true, description = "the database, then the files")
		public List<String> mArgs;

		// no public no-argument constructor: only the factory can make it
		Load(final String theSource) {
			mSource = theSource;
		}

		@Override
		public String call() {
			return mSource;
		}
	}

	private static Cli<Callable<?>> cli() {
		final Cli.CliBuilder<Callable<?>> aBuilder = Cli.builder("tool");
		// Load gets the source "factory". Any other type, here Help, goes to
		// CommandFactoryDefault.
		aBuilder.withCommandFactory(theType -> Load.class.equals(theType)
		                                       ? new Load("factory")
		                                       : new CommandFactoryDefault<Callable<?>>().createInstance(theType));
		// With no arguments at all, parse falls back to this command. The second test relies on
		// that.
		aBuilder.withDefaultCommand(Help.class);
		aBuilder.withNavOrder(3);
		aBuilder.withCommands(Help.class);
		aBuilder.withGroup("data")
		        .withDescription("Data commands")
		        .withMarkdownDescription("Commands for *data*.")
		        .withCommands(Load.class);
		return aBuilder.build();
	}

	@Test
	public void parseReachesTheFactoryMadeCommandWithItsOptionsSet() throws Exception {
		// "-n" is the short name of the graph option. The three words after the options are
		// gathered in order into mArgs.
		final Callable<?> aCmd = cli().parse("data", "load", "-n", "urn:g", "--verbose", "myDb", "a.ttl", "b.ttl");

		final Load aLoad = (Load) aCmd;
		assertEquals("factory", aLoad.call());
		assertEquals("urn:g", aLoad.mGraph);
		assertTrue(aLoad.mVerbose);
		assertEquals(Arrays.asList("myDb", "a.ttl", "b.ttl"), aLoad.mArgs);
	}

	@Test
	public void helpIsMadeByTheDefaultFactoryWithTheParserMetadata() {
		final Cli<Callable<?>> aCli = cli();
		final Help aHelp = (Help) aCli.parse();

		// assertSame needs the very metadata object, not an equal one, in Help.global. The default
		// factory builds Help, and the parser then fills in its global field.
		assertSame(aCli.getMetadata(), aHelp.global);
	}

	@Test
	public void commandHelpShowsDiscussionAndExamples() {
		final StringBuilder aOut = new StringBuilder();
		Help.help(cli().getMetadata(), Arrays.asList("data", "load"), aOut);

		final String aPage = aOut.toString();
		assertTrue(aPage, aPage.contains("<dbname files>"));
		// Discussion and examples are indented eight spaces under their headings. An example line
		// keeps its own leading spaces, so "    $ tool" ends up with twelve.
		assertTrue(aPage, aPage.contains("DISCUSSION\n        Loads the given files into the database in one commit."));
		assertTrue(aPage, aPage.contains("EXAMPLES\n        * Load two files:\n            $ tool data load myDb a.ttl b.ttl\n"));
	}

	@Test(expected = ParseArgumentsMissingException.class)
	public void missingRequiredArgumentsIsAParseError() {
		cli().parse("data", "load", "-n", "urn:g");
	}
}
