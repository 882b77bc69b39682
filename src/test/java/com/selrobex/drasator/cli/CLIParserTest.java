/*
 * Checks that the two command-line parsers, drasator and drasator-admin, send each group to the
 * right command class and set its fields from the options. parse feeds the arguments to the CLI's
 * mParser, asserts the exact class of the returned command and hands it back typed, so a test can
 * read a field the options set. Each test first asserts that the CLI offers at least the expected
 * groups, then parses one command per group and checks one field.
 */
package com.selrobex.drasator.cli;

import com.selrobex.cache.cli.CacheStatusCommand;
import com.selrobex.drasator.catalog.cli.CatalogReload;
import com.selrobex.drasator.cli.reasoning.IsConsistent;
import com.selrobex.drasator.docs.cli.DocCount;
import com.selrobex.drasator.entityresolution.cli.EntityResolutionResolveEntitiesCmd;
import com.selrobex.drasator.graphql.cli.GraphQLExec;
import com.selrobex.drasator.icv.cli.ICVAdd;
import com.selrobex.drasator.icv.cli.ICVValidate;
import com.selrobex.drasator.logging.cli.LogPrint;
import com.selrobex.drasator.pack.cli.ClusterStandbyPause;
import com.selrobex.drasator.pack.cli.ZkInfo;
import com.selrobex.drasator.versioning.cli.ListVersions;
import com.selrobex.drasator.virtual.cli.DataSourceRemove;
import com.selrobex.drasator.virtual.cli.VirtualGraphList;
import com.selrobex.drasator.cli.impl.Add;
import com.selrobex.drasator.cli.impl.Create;
import com.selrobex.drasator.cli.impl.CrashReport;
import com.selrobex.drasator.cli.impl.FileSplit;
import com.selrobex.drasator.cli.impl.MetadataGet;
import com.selrobex.drasator.cli.impl.NamespaceAdd;
import com.selrobex.drasator.cli.impl.ProcessList;
import com.selrobex.drasator.cli.impl.PrintLicenseInfo;
import com.selrobex.drasator.cli.impl.PropertySet;
import com.selrobex.drasator.cli.impl.Query;
import com.selrobex.drasator.cli.impl.QueryKill;
import com.selrobex.drasator.cli.impl.RoleAdd;
import com.selrobex.drasator.cli.impl.SensitivePropertyAdd;
import com.selrobex.drasator.cli.impl.ServerStart;
import com.selrobex.drasator.cli.impl.StoredFunctionAdd;
import com.selrobex.drasator.cli.impl.StoredQueryAdd;
import com.selrobex.drasator.cli.impl.TestCreate;
import com.selrobex.drasator.cli.impl.TxBegin;
import com.selrobex.drasator.cli.impl.UserAdd;
import com.selrobex.drasator.cli.impl.Version;
import com.selrobex.drasator.cli.impl.tx.TxLogExportCommand;
import com.google.common.collect.ImmutableList;

import org.junit.Test;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The parsers of {@code drasator} and {@code drasator-admin}, built as the program builds them (an injector of every
 * CLIModule found through ServiceLoader), reach the command of each group with its options set.
 */
public class CLIParserTest {

	/**
	 * The class assertion runs before the cast, so a wrong command fails there instead of as a
	 * ClassCastException at the caller.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T parse(final CLIBase theCli, final Class<T> theCommand, final String... theArgs) {
		final Callable<?> aCmd = theCli.mParser.parse(theArgs);
		// Exact class equality: a subclass of the expected command would also fail.
		assertEquals(theCommand, aCmd.getClass());
		return (T) aCmd;
	}

	@Test
	public void drasatorGroupsReachTheirCommands() {
		final CLIBase aCli = CLI.instance();

		// containsAll lets the CLI offer more groups than the list names.
		assertTrue(aCli.availableGroups().containsAll(ImmutableList.of("data", "query", "test", "tx", "namespace", "file", "doc",
		                                                               "entity-resolution", "graphql", "icv", "reasoning", "vcs")));

		parse(aCli, Version.class, "version");
		// --tx t1 is an option, so mArgs holds only the two positional arguments.
		assertEquals(ImmutableList.of("myDb", "a.ttl"), parse(aCli, Add.class, "data", "add", "--tx", "t1", "myDb", "a.ttl").mArgs);
		// The timeout is kept as the string given, not parsed into a duration.
		assertEquals("10s", parse(aCli, Query.class, "query", "execute", "--timeout", "10s", "myDb", "select * {?s ?p ?o}").mTimeout);
		// -r fills an int field, while -t of file split below stays the string "100".
		assertEquals(5, parse(aCli, TestCreate.class, "test", "create", "-r", "5", "myDb").runs);
		assertEquals("myDb", parse(aCli, TxBegin.class, "tx", "begin", "myDb").mDbName);
		assertEquals("ex", parse(aCli, NamespaceAdd.class, "namespace", "add", "--prefix", "ex", "--uri", "urn:ex:", "myDb").mPrefix);
		assertEquals("100", parse(aCli, FileSplit.class, "file", "split", "-t", "100", "in.ttl").mTripleCount);
		assertEquals("myDb", parse(aCli, DocCount.class, "doc", "count", "myDb").mDbName);
		// -c sets mComputeSource; the database, query, variable and graph follow as positional
		// arguments.
		assertEquals("dbx", parse(aCli, EntityResolutionResolveEntitiesCmd.class, "entity-resolution", "resolve", "-c", "dbx", "myDb",
		                          "select ?p {?p a :Person}", "p", "urn:g").mComputeSource);
		assertEquals("people", parse(aCli, GraphQLExec.class, "graphql", "execute", "--schema", "people", "myDb", "{ Person { name } }").mSchema);
		assertEquals(ImmutableList.of("myDb", "c.ttl"), parse(aCli, ICVValidate.class, "icv", "validate", "myDb", "c.ttl").mArgs);
		assertEquals("myDb", parse(aCli, IsConsistent.class, "reasoning", "consistency", "myDb").mDbName);
		assertEquals("alice", parse(aCli, ListVersions.class, "vcs", "list", "--committer", "alice", "myDb").mCommitter);
	}

	@Test
	public void drasatorAdminGroupsReachTheirCommands() {
		// Fully qualified because the admin CLI class has the same simple name as the CLI used
		// above.
		final CLIBase aCli = com.selrobex.drasator.cli.admin.CLI.instance();

		assertTrue(aCli.availableGroups().containsAll(ImmutableList.of("server", "db", "role", "user", "metadata", "property", "ps", "query",
		                                                               "stored", "function", "license", "diagnostics", "sensitive-property", "tx",
		                                                               "cache", "catalog", "cluster", "data-source", "icv", "log", "virtual", "zk")));

		// The port stays the string "5900", and --disable-security is a flag without a value.
		final ServerStart aStart = parse(aCli, ServerStart.class, "server", "start", "--port", "5900", "--disable-security");
		assertEquals("5900", aStart.mPort);
		assertTrue(aStart.mDisableSecurity);
		// -n fills mSourceDb.
		assertEquals("myDb", parse(aCli, Create.class, "db", "create", "-n", "myDb").mSourceDb);
		assertEquals("reader", parse(aCli, RoleAdd.class, "role", "add", "reader").mRole);
		assertTrue(parse(aCli, UserAdd.class, "user", "add", "-s", "-N", "pw", "alice").mSuperUser);
		assertTrue(parse(aCli, MetadataGet.class, "metadata", "get", "--non-default", "myDb").mNonDefault);
		assertEquals(ImmutableList.of("a=1"), parse(aCli, PropertySet.class, "property", "set", "a=1").mProperties);
		assertTrue(parse(aCli, ProcessList.class, "ps", "list", "-a").mShowAll);
		assertEquals(ImmutableList.of("q1"), parse(aCli, QueryKill.class, "query", "kill", "q1").mQueryIDs);
		assertEquals("myDb", parse(aCli, StoredQueryAdd.class, "stored", "add", "-d", "myDb", "-n", "q", "select * {?s ?p ?o}").mDb);
		assertTrue(parse(aCli, StoredFunctionAdd.class, "function", "add", "--overwrite", "function f(?x) { ?x }").mOverwrite);
		// No field is checked here; only the command class is asserted.
		parse(aCli, PrintLicenseInfo.class, "license", "info", "license.bin");
		assertEquals("r.zip", parse(aCli, CrashReport.class, "diagnostics", "report", "-o", "r.zip").mName);
		assertEquals("g", parse(aCli, SensitivePropertyAdd.class, "sensitive-property", "add", "-g", "g", "p").mGroup);
		assertEquals("t1", parse(aCli, TxLogExportCommand.class, "tx", "log", "--from-uuid", "t1", "myDb").mFromUuid);
		assertTrue(parse(aCli, CacheStatusCommand.class, "cache", "status", "-a").mAll);
		assertEquals("*", parse(aCli, CatalogReload.class, "catalog", "reload", "*").mProvider);
		// -w is a flag, and -t takes the value "30s".
		assertEquals("30s", parse(aCli, ClusterStandbyPause.class, "cluster", "standby-pause", "-w", "-t", "30s").mTimeout);
		assertTrue(parse(aCli, DataSourceRemove.class, "data-source", "remove", "-f", "pg").mForce);
		assertEquals(ImmutableList.of("myDb", "c.ttl"), parse(aCli, ICVAdd.class, "icv", "add", "myDb", "c.ttl").mArgs);
		assertTrue(parse(aCli, LogPrint.class, "log", "print", "--json", "audit.log").mJson);
		assertEquals(ImmutableList.of("myDb"), parse(aCli, VirtualGraphList.class, "virtual", "list", "myDb").mDbNames);
		// The connection string is a positional argument stored as given.
		assertEquals("zk1:2180", parse(aCli, ZkInfo.class, "zk", "info", "zk1:2180").mZkConnString);
	}
}
