/*
 * Admin command that builds optimization settings from the -o key=value strings and two flags,
 * asks the server to optimize a database through the admin connection, and prints the result. The
 * flags are added on top of whatever the -o values set.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.DrasatorAdminSecureDatabase;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import io.airlift.command.Command;
import io.airlift.command.Option;

import java.util.List;

/**
 * A command to perform optimization on the database specified
 */
@Command(name="optimize",
         description="Optimizes the indexes of a database for query answering and disk utilization",
         discussion = "Optimizes the indexes of a database for query answering and disk utilization "
                      + "after the database has been heavily modified. If a database has been modified "
                      + "with a large number of additions or removals, some internal structures may become "
                      + "less optimized for query answering. This utility will perform several operations "
                      + "that will help with query answering performance. Which operations are performed "
                      + "depends on the options given. Currently supported options:\n"
                      + " * optimize.statistics={true, false}: recomputes the selectivity statistics which is used for query optimization\n"
                      + " * optimize.compact={true, false}: compacts the index data structures after update operations\n"
                      + " * optimize.vacuum.data={true, false}: frees space by removing quads which have been previously deleted from the database\n"
                      + " * optimize.vacuum.dictionary={true, false}: optimizes internal encoding of RDF terms, removes terms which no longer appear in the data\n"
                      + " * optimize.search={true, false}: recomputes the full-text search index",
         examples = {"* Optimize the database 'myDb':",
                     "    $ drasator-admin db optimize myDb"}
)
public final class Optimize extends DrasatorAdminSecureDatabase<Void> {
	/**
	 * -o
	 */
	@Option(name = {"-o", "--option" }, description = "One or more configuration options to be used for optimization. Each option is a 'key=value' pair; multiple options are separated by whitespaces and the string should be quoted, e.g., '-o \"option1=value1 option2=value2\"'. ", title = "options", arity = Integer.MAX_VALUE)
	public List<String> mOptions = Lists.newArrayList();

	// A boxed Boolean defaulting to false. When unboxed in performSecure, a null value would throw
	// NullPointerException.
	@Option(name = {"--no-space-check"}, title = "no space check", description = "Override server's detection of too low "
	    + "storage space.  Low storage space could force a server into read-only mode and "
	    + "subsequent restart.")
	public Boolean mForce = false;

	// Same boxed default as mForce; it only adds a setting when set to true.
	@Option(name = {"--no-throttle"}, title = "no throttle", description = "Disable Drasator's default configuration "
	    + "to intentionally throttle the optimize operation.")
	public Boolean mOverride = false;

	// Guice supplies the PasswordReader, which goes on to DrasatorAdminSecureDatabase.
	@Inject
	public Optimize(final PasswordReader theReader) {
		super(theReader);
	}

	@Override
	public void performSecure(final AdminConnection theConn) throws DrasatorException {
	  // Because the option's arity is Integer.MAX_VALUE, a single -o can collect many
	  // whitespace-separated values. readOptions turns all of them into one Metadata object.
	  final Metadata metaOptions = CliUtil.readOptions(mOptions);
	  // The option is set only when the flag is true, so leaving the flag off never overrides a
	  // value that came from -o.
	  if (mForce) metaOptions.set(IndexOptions.OPTIMIZE_DISK_SPACE_FORCE, mForce);
	  if (mOverride) metaOptions.set(IndexOptions.OPTIMIZE_THROTTLE_OVERRIDE, mOverride);
		// Prints the result of optimize using its string form.
		System.out.println(theConn.optimize(mDatabase, metaOptions));
	}
}
