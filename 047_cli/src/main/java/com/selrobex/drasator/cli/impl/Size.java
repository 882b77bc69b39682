/*
 * Prints how many triples the named database holds, formatted with the default locale's number
 * grouping. The --exact flag does two things: it picks a different output message, and it is
 * returned from the isExactSize override that the base query command declares. The database name
 * comes from the inherited mDbName field and is returned from the connectionString override.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.cli.PasswordReader;
import com.google.inject.Inject;

import io.airlift.command.Command;
import io.airlift.command.Option;
import io.airlift.command.OptionType;

import java.text.NumberFormat;

@Command(name = "size", description = "Returns the number of triples in the database.", examples = {"* Return the size of the database 'myDb':", "    $ drasator data size myDb"})
public final class Size extends SimpleQueryCommand<Void> {

	// Arity 0 makes this a bare switch that takes no value; it stays false unless the flag is
	// present.
	@Option(name = "--exact", type = OptionType.COMMAND, description = "Ensures that the returned value is exact at the time of the call. This may require the server to scan the entire database", arity = 0)
	protected boolean mExact = false;

	@Inject
	public Size(final PasswordReader theReader) {
		super(theReader);
	}

	@Override
	public void execute(final Connection theConn) throws DrasatorException {
		final NumberFormat aNumberFormat = NumberFormat.getNumberInstance();
		// The message key gets ".exact" appended only when --exact was given, so exact and default
		// results use separate messages; for example, 1234567 is printed as "1,234,567" in an
		// English locale.
		System.out.println(get("size.msg.results" + (mExact ? ".exact" : ""), aNumberFormat.format(theConn.size())));
	}

	@Override
	protected boolean isExactSize() {
		return mExact;
	}

	@Override
	protected String connectionString() {
		return mDbName;
	}
}
