/*
 * Dispatches a checkpoint subcommand, taken from the first positional argument, to the admin
 * connection's checkpoint call. Each branch checks the argument count, writes the operation name
 * and its parameters into an Options map, and calls checkpoint with the database name from the
 * second argument. list prints the returned names as a one-column table, create prints the first
 * returned name, and restore prints a ready message. Wrong argument counts raise a CliException,
 * while an unknown subcommand or a missing argument list only prints a message.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.common.base.Options;
import com.selrobex.common.dataexporter.TextTabularOutput;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.selrobex.drasator.protocols.http.admin.CheckpointOptions;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

import java.util.Collection;
import java.util.List;

@Command(name = "checkpoint",
		description = "Create or restore a database checkpoint.",
		discussion = "A checkpoint is quick backup of a specific database. It differs from a traditional backup in that its scope is limited to one " +
		             "database, not the entire set of data contained within Drasator. The checkpoint images exist within the DRASATOR_HOME directory." +
		             " Initially, a checkpoint shares the disk space of the running database. The checkpoint and running database slowly evolve into two " +
		             "independent instances of data.\t Each requiring an independent amount of disk space. The execution of a \"db optimize\" command causes " +
		             "each database instance, the checkpoint and the running database, to immediately consume equivalent amounts of storage space. ",
		examples = {"* List the available checkpoints for database db1:",
		            "\t   $ drasator-admin db checkpoint list db1", "",
		            "* Immediately create a checkpoint for database db1, with optional comment:",
		            "\t   $ drasator-admin db checkpoint create db1 \"comment about checkpoint reason\"", "",
		            "* Replace running database db1 with checkpoint as named in checkpoint list:",
		            "\t   $ drasator-admin db checkpoint restore db1 checkpoint_name", "",
		            "* Replace running system database with previous checkpoint, including " +
		            "transaction and naming:",
		            "\t   $ drasator-admin db checkpoint restore system checkpoint_name --restore-transactions --restore-naming",
		            "\t   $ drasator-admin server stop",
		            "\t   $ drasator-admin server start",
		            ""}
)
public final class Checkpoint extends SecureDrasatorAdminCommand<Void> {

	// Forwarded only by restore, which rejects it for any database other than system.
	@Option(name = "--restore-transactions",
	        title = "Restore transaction list",
	        description = "Only applies to a system database restore.\t Drasator will also restore the transaction list.  Restoring an older transaction list is dangerous.  " +
	                      "It is likely that segments of user data will \"disappear\".")
	public boolean mRestoreTransactions = false;

	// Like the transactions flag, this is used only by restore and is refused unless the database
	// is system.
	@Option(name = "--restore-naming",
	        title = "Restore database name list",
	        description = "Only applies to a system database restore.\t Drasator will also restore the database name list.\t" +
	                      "There is a slight risk that databases added since the checkpoint will become inaccessible.")
	public boolean mRestoreNaming = false;

	// Holds the subcommand followed by its operands. For example, create db1 note has size 3, and
	// note becomes the checkpoint message.
	@Arguments(title = "args",
	           description = ".")
	public List<String> mArgs;

	@Inject
	public Checkpoint(final PasswordReader theReader) {
		super(theReader);
	}

	@Override
	public void performSecure(final AdminConnection theConn) throws DrasatorException {

		Options aOptions = Options.create();

		if (null != mArgs) {
			Collection<String> aCheckpoints=null;
			int argSize = mArgs.size();
			// A switch on a String compares with equals, so subcommand names are case sensitive;
			// at least one element is assumed here.
			switch (mArgs.get(0)) {
				case "list":
					// list takes exactly the database name, and a missing or extra operand throws.
					if (2 == argSize) {
						aOptions.set(CheckpointOptions.CHECKPOINT_OPERATION, "list");
						aCheckpoints = theConn.checkpoint(mArgs.get(1),aOptions);

						if (!aCheckpoints.isEmpty()) {
							TextTabularOutput aTable = new TextTabularOutput(System.out, new String[] { "Checkpoints"});
							for (String aCheckpoint : aCheckpoints) {
								aTable.addRow(new Object[] {aCheckpoint});
							}
							aTable.output();
						}
						else {
							System.out.println(get("checkpoint.list.no.checkpoints"));
						}
					}
					else {
						throw new CliException(get("checkpoint.error.list.param"));
					}
					break;
				case "create":
					// The message operand is optional, so both 2 and 3 arguments are accepted.
					if ((2 == argSize) || (3 == argSize)) {
						aOptions.set(CheckpointOptions.CHECKPOINT_OPERATION, "create");

						if (3 == argSize)
							aOptions.set(CheckpointOptions.CHECKPOINT_CREATE_MESSAGE, mArgs.get(2));

						aCheckpoints = theConn.checkpoint(mArgs.get(1),aOptions);

						if (!aCheckpoints.isEmpty()) {
							// Only the first element of the returned collection is reported as the
							// new checkpoint's name.
							String[] name = aCheckpoints.toArray(new String[0]);
							System.out.println(get("checkpoint.create.name",name[0]));
						}
						else {
							System.out.println(get("checkpoint.error.create.fail"));
						}
					}
					else {
						throw new CliException(get("checkpoint.error.create.param"));
					}
					break;
				case "restore":
					// For example, restore db1 cp1 has size 3: db1 selects the database and cp1
					// the checkpoint to restore.
					if (3 == argSize) {
						aOptions.set(CheckpointOptions.CHECKPOINT_OPERATION, "restore");
						aOptions.set(CheckpointOptions.CHECKPOINT_RESTORE_CHECKPOINT, mArgs.get(2));
						aOptions.set(CheckpointOptions.CHECKPOINT_RESTORE_TRANSACTIONS, mRestoreTransactions);
						aOptions.set(CheckpointOptions.CHECKPOINT_RESTORE_NAMING, mRestoreNaming);

						// Checked after the options are filled but before the server call, so a
						// non-system database combined with either restore flag never reaches the
						// server; the name must match system exactly.
						if (!(mArgs.get(1).equals("system")) && (mRestoreTransactions || mRestoreNaming))
							throw new CliException(get("checkpoint.error.restore.system.only"));

						theConn.checkpoint(mArgs.get(1),aOptions);
						System.out.println(get("checkpoint.restore.system.ready", mArgs.get(2)));
					} else {
						throw new CliException(get("checkpoint.error.restore.param"));
					}
					break;
				// An unknown subcommand prints a message and returns normally rather than
				// throwing.
				default:
					System.out.printf("\t %s command is unknown\n",mArgs.get(0));
			}
		}
		else {
			// Without positional arguments, only a notice is printed and the server is not
			// contacted.
			System.out.printf("performSecure reached: (no args)\n");
		}
	}
}
