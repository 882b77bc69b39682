/*
 * Asks the server to bring a named virtual graph online, then reads the graph's info back and
 * prints a success or failure message based on its availability.
 */
package com.selrobex.drasator.virtual.cli;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.selrobex.drasator.virtual.api.admin.VirtualGraphAdminConnection;
import com.selrobex.drasator.virtual.api.admin.VirtualGraphInfo;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;

@Command(
	name = "online",
	description = "Online a virtual graph.",
	discussion = "Online a virtual graph. When Drasator restarts, Virtual Graphs that cannot be loaded will be listed (drasator-admin virtual list) as offline. Use this command to retry loading an offline Virtual Graph.",
	examples = {
		"* Online a virtual graph named myGraph",
		"    $ drasator-admin virtual online myGraph"
	})
public final class VirtualGraphOnline extends SecureDrasatorAdminCommand<Void> {

	@Arguments(required = true, description = "Name of the virtual graph to online", title = "name")
	public String mName;

	@Inject
	public VirtualGraphOnline(final PasswordReader theReader) {
		super(theReader);
	}

	@Override
	public void performSecure(final AdminConnection theConn) throws DrasatorException {
		VirtualGraphAdminConnection aConn = theConn.as(VirtualGraphAdminConnection.class);
		// The outcome is judged from a fresh read of the graph's info rather than from this call.
		// A graph that stays unavailable is reported as a printed failure, not as an exception.
		aConn.onlineGraph(mName);

		// print out whether or not the graph is now online
		final VirtualGraphInfo info = aConn.getVirtualGraphInfo(mName);
		if (info.isAvailable()) {
			System.out.format("Successfully brought online virtual graph %s%n", mName);
		} else {
			System.out.format("Failed to bring online virtual graph %s%n", mName);
		}
	}

}
