/*
 * Adds the reasoning flags to a connection command and turns them into the schema name that
 * getReasoningSchema reports to ConnectionCommand.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.Schemas;
import com.selrobex.drasator.cli.PasswordReader;

import io.airlift.command.Option;

public abstract class ReasonableConnectionCommand<T> extends ConnectionCommand<T> {

	@Option(name = {"-r", "--reasoning"},
	        description = "Turn reasoning on with the default schema.")
	public boolean mReasoningEnabled = false;

	@Option(name = {"--schema"},
	        description = "Turn reasoning on with the specified schema.")
	public String mSchema = Schemas.NULL;

	public ReasonableConnectionCommand(final PasswordReader theReader) {
		super(theReader);
	}

	@Override
	protected String getReasoningSchema() {
		// This yields "default" only when mSchema is null and -r is set; any non-null mSchema is
		// returned unchanged, so --schema takes priority over -r.
		return mSchema == null && mReasoningEnabled ? "default" : mSchema;
	}
}
