/*
 * Prints each sensitive property group of a database as a two-column text table. Groups are sorted
 * by their string form. Each row holds the group name and that group's properties, written through
 * a Turtle value writer built from the database namespaces, then sorted and joined with commas.
 * When no groups exist, it prints a single message and stops before fetching the namespaces.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.common.dataexporter.TextTabularOutput;
import com.selrobex.common.rdf.rio.TurtleValueWriter;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.admin.DefaultSensitivePropertyManager;
import com.selrobex.drasator.api.admin.SensitivePropertyManager;
import com.selrobex.drasator.cli.PasswordReader;
import com.google.common.collect.Ordering;
import com.google.inject.Inject;
import com.drasator.stark.Namespace;

import io.airlift.command.Arguments;
import io.airlift.command.Command;

import java.util.List;
import java.util.stream.Collectors;

/**
 * A command to list sensitive property groups
 *
 */
@Command(name = "list",
		 description = "List the sensitive properties.",
		 examples = {"* List the sensitive properties for the database:",
				        "    $ drasator-admin sensitive-property list myDB",
				        ""
	   	}
	    )
public final class SensitivePropertyList extends ConnectionCommand<Void> {

	// Unlike in the add and remove commands, the only positional argument is the database, and
	// connectionString returns it directly.
	@Arguments(required = true,
	           description = "The name of the database or the full connection string of the database to connect to. " +
	                         "If only the name is provided, the default server URL will be prepended to the name of the database in order to construct the connection string. " +
	                         "Connection parameters such as ';reasoning=true' can be included in the provided database name. " +
	                         "Connection parameters specified like this can be overridden by specific options on the command. " +
	                         "The default server URL will be read from the JVM argument 'drasator.default.cli.server'. " +
	                         "If the JVM argument is not set, the default value 'http://localhost:5820' is used. " +
	                         "If the server URL has no explicit port value, the default port value '5820' is used.  " +
	                         "To use a secure connection, you should specify the full connection string and postfix 's' to the protocol, e.g. https.",
	           title = "database name")
	public String mDbName;

	@Inject
	public SensitivePropertyList(PasswordReader theReader) {
		super(theReader);
	}

	@Override
	protected String connectionString() {
		return mDbName;
	}

	@Override
	public void execute(Connection theConn) throws DrasatorException {
		SensitivePropertyManager aMgr = new DefaultSensitivePropertyManager(theConn);

		// Sorting by toString makes the row order independent of the order in which getGroups
		// returns the groups.
		List<String> aGroups = Ordering.usingToString().sortedCopy(aMgr.getGroups());

		if(aGroups.isEmpty()) {
			System.out.println("No sensitive properties have been defined for the database");
			return;
		}

		Iterable<Namespace> aNamespaces = theConn.namespaces();

		// Renders each IRI as Turtle text using the database namespaces.
		TurtleValueWriter aWriter = new TurtleValueWriter(aNamespaces);

		final String[] aColumns = new String[]{"Group", "Properties"};

		final TextTabularOutput aTable = new TextTabularOutput(System.out, aColumns);

		for(String aGroup : aGroups) {
			// Properties are sorted after rendering, so the order follows the written text, such
			// as ex:a, ex:b, and a group with no properties gets an empty string.
			String aSortedProperties =  aMgr.getProperties(aGroup)
			                                .stream()
			                                .map(aWriter::write)
			                                .sorted()
			                                .collect(Collectors.joining(", "));
			Object[] aRow = {aGroup, aSortedProperties};
			aTable.addRow(aRow);
		}

		// Writes the table to the System.out stream given to the constructor, once each group has
		// a row.
		aTable.output();
	}


}
