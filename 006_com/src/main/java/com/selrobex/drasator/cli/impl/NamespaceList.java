/*
 * Lists the namespace prefixes of one database as a two-column Prefix/Namespace table on standard
 * output, one row for each entry returned by the connection's namespaces(), in the order they are
 * iterated.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.common.dataexporter.AbstractTabularOutput;
import com.selrobex.common.dataexporter.TextTabularOutput;
import com.selrobex.common.rdf.model.Namespaces;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.cli.PasswordReader;
import com.google.inject.Inject;

import io.airlift.command.Command;

import org.openrdf.model.Namespace;

@Command(name = "list", description = "Lists the namespace prefixes stored in database.")
public final class NamespaceList extends NamespaceCommand<Void> {

	@Inject
	public NamespaceList(PasswordReader theReader) {
		super(theReader);
	}

	@Override
	public final void execute(Connection theConn) throws DrasatorException {
		final Namespaces aNamespaces = theConn.namespaces();
		final String[] aColumns = {"Prefix", "Namespace"};

		final AbstractTabularOutput aOutput = new TextTabularOutput(System.out, aColumns);

		for (final Namespace aNamespace : aNamespaces) {
			aOutput.addRow(aNamespace.getPrefix(), aNamespace.getName());
		}

		aOutput.output();
	}

	@Override
	protected String connectionString() {
		// Returns the database name field inherited from NamespaceCommand directly, without
		// parsing any further arguments.
		return mDbName;
	}
}
