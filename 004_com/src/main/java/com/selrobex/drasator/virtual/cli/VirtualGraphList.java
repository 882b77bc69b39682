/*
 * Prints the registered virtual graphs as a table of IRI, database and availability, followed by a
 * line with their count. All graph infos are fetched, and the filter is applied on the client
 * side: an empty argument list keeps every graph, and otherwise only graphs whose database equals
 * one of the given names are kept. Since "*" is compared literally, it selects the graphs
 * registered for all databases.
 */
package com.selrobex.drasator.virtual.cli;

import com.selrobex.common.dataexporter.TextTabularOutput;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.selrobex.drasator.virtual.api.admin.VirtualGraphAdminConnection;
import com.selrobex.drasator.virtual.api.admin.VirtualGraphInfo;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;

import java.util.List;
import java.util.stream.Collectors;

@Command (name = "list",
          description = "Lists registered virtual graphs.",
          examples = {
            "* Lists all registered virtual graphs",
            "    $ drasator-admin virtual list",
            "* Lists only the virtual graphs that are shared by all databases",
            "    $ drasator-admin virtual list *",
            "* Lists all virtual graphs associated with database myDb",
            "    $ drasator-admin virtual list myDb",
            "* Lists all virtual graphs associated with all databases or with database myDb",
            "    $ drasator-admin virtual list * myDb"})
public final class VirtualGraphList extends SecureDrasatorAdminCommand<Void> {

	@Inject
	public VirtualGraphList(final PasswordReader theReader) {
		super(theReader);
	}

    // Names are compared exactly through List.contains, so case and spelling must match what the
    // server reports.
    @Arguments(description = "List the virtual graphs that are associated with any of the databases included in this list or list all virtual graphs if no database name is provided",
    		title = { "databases"}
    		)
	public final List<String> mDbNames = Lists.newArrayList();

    public void performSecure(AdminConnection theConn) throws DrasatorException {
		List<VirtualGraphInfo> graphs = 
			theConn.as(VirtualGraphAdminConnection.class).getVirtualGraphInfos()
			       .stream()
			       // filter if requested
			       .filter(aVg -> mDbNames.isEmpty() || mDbNames.contains(aVg.getDatabase()))
			       .collect(Collectors.toList());

		// The table is printed only when something matched, but the count line is always printed,
		// showing "0 virtual graphs" when nothing matched.
		if (!graphs.isEmpty()) {
			TextTabularOutput aTable = new TextTabularOutput(System.out, "Virtual Graphs", "Database", "Online");
			graphs.forEach(aVg -> aTable.addRow(aVg.getIri(), aVg.getDatabase(), aVg.isAvailable()));
			aTable.output();
			System.out.println();
		}

		System.out.format("%d virtual graphs%n", graphs.size());
    }
}
