/*
 * Fetches the stored mappings of a registered virtual graph from the server and prints them in the
 * requested syntax, which defaults to SMS2.
 */
package com.selrobex.drasator.virtual.cli;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.selrobex.drasator.virtual.api.VirtualGraphMappingSyntax;
import com.selrobex.drasator.virtual.api.admin.VirtualGraphAdminConnection;
import com.google.common.base.Throwables;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

@Command(
	name = "mappings",
	description = "Prints the mappings of a registered virtual graph.",
	examples = {
			"* Prints the mappings of a registered virtual graph in Drasator mappings syntax",
			"    $ drasator-admin virtual mappings myGraph",
			"",
			"* Prints the mappings of a registered virtual graph in the standard R2RML Turtle syntax",
			"    $ drasator-admin virtual mappings --format r2rml myGraph"
	}
)
public final class VirtualGraphPrintMappings extends SecureDrasatorAdminCommand<Void> {

	// Resolved by VirtualGraphMappingSyntax.get with no file, so the choice rests only on this
	// string.
	@Option(name = {"-f", "--format"}, description = "Format of the mappings; one of [R2RML, SMS]", title = "Mappings format")
	public String mSyntax = VirtualGraphMappingSyntax.SMS2.toString();

	@Arguments(required = true, description = "Name of the virtual graph", title = "name")
	public String mName;

	@Inject
	public VirtualGraphPrintMappings(final PasswordReader theReader) {
		super(theReader);
	}

	@Override
	public void performSecure(final AdminConnection theConn) throws DrasatorException {
		try {
			VirtualGraphAdminConnection aConn = theConn.as(VirtualGraphAdminConnection.class);
			// The option is resolved to a syntax and then turned back into its string form before
			// being sent. Unrecognised values fail in get or on the server, not here.
			System.out.println(aConn.getMappingsString(mName, VirtualGraphMappingSyntax.get(mSyntax, null).toString()));
		}
		catch (Exception e) {
			// DrasatorExceptions and unchecked exceptions pass through. Any other exception is
			// wrapped in a CliException.
			Throwables.propagateIfPossible(e, DrasatorException.class);
			throw new CliException(e);
		}
	}

}
