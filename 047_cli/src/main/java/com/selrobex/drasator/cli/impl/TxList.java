/*
 * Command that prints the database's open transactions as a table sorted by start time, followed
 * by the total count. The database name is the inherited mDbName field, which connectionString()
 * returns unchanged.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.common.base.DateTime;
import com.selrobex.common.dataexporter.TextTabularOutput;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.TxInfo;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.cli.PasswordReader;
import com.google.common.collect.Ordering;
import com.google.inject.Inject;

import io.airlift.command.Command;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

/**
 * List all open transactions for the database.
 *
 */
@Command(name = "list",
        description = "Lists all open transactions for the database.",
        examples = {"* List all open transactions for the database",
                "    $ drasator tx list myDb", ""
        })
public final class TxList extends SimpleQueryCommand<Void> {

    /**
     * Constructor for setting the password reader.
     * 
     * @param theReader the reader used to prompt for a password
     */
    @Inject
    public TxList(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void execute(final Connection theConn) throws DrasatorException {
        // Fetched once; the same collection drives both the table and the final count.
        final Collection<TxInfo> aTxInfos = theConn.transactions();

        // The table is skipped for an empty collection, but the count line is still printed, as "0
        // transaction(s)".
        if (aTxInfos.size() > 0) {
            final String[] aCols = new String[] { "Tx ID", "User", "Start Time", "Status" };
            final TextTabularOutput aOutput = new TextTabularOutput(System.out, aCols);
            // Sorts ascending by start time (earliest first) into a new immutable list, leaving
            // the collection from the connection as it is.
            final Iterable<TxInfo> aSortedTxInfos = Ordering.natural().onResultOf((TxInfo at) -> at.getStartTime())
                                                                      .immutableSortedCopy(aTxInfos);
            for (TxInfo aInfo : aSortedTxInfos) {
                // The start time is wrapped in DateTime for display. The status is lowercased and
                // then capitalized, so a status whose text is ACTIVE prints as Active.
                aOutput.addRow(aInfo.getID().toString(),
                               aInfo.getUser(),
                               new DateTime(aInfo.getStartTime()),
                               StringUtils.capitalize(aInfo.getStatus().toString().toLowerCase()));
            }
            aOutput.output();
        }

        System.out.printf("%n%d transaction(s)%n", aTxInfos.size());
    }

    @Override
    protected String connectionString() {
        return mDbName;
    }
}
