/*
 * Prints how many documents the store holds, viewing the connection supplied by SimpleCommand as a
 * StardocsConnection and formatting the count for the default locale.
 */
package com.selrobex.drasator.docs.cli;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.impl.SimpleCommand;
import com.selrobex.drasator.docs.StardocsConnection;
import com.google.inject.Inject;

import io.airlift.command.Command;

import java.text.NumberFormat;

/**
 * CLI command used to get a count of the number of documents in a store.
 */
@Command(name = "count",
        description = "Returns a count of the number of documents in a document store.",
        examples = {
                "* Request the count of the number of documents in myDb",
                "    $ drasator doc count myDb"
        })
public class DocCount extends SimpleCommand<Void> {

    // Guice supplies the PasswordReader, which is handed to the base command.
    @Inject
    public DocCount(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void execute(final Connection theConn) throws DrasatorException {

        final NumberFormat aNumberFormat = NumberFormat.getNumberInstance();
        final StardocsConnection aConn = theConn.as(StardocsConnection.class);
        // For example, a count of 1234567 becomes "1,234,567" in an English locale before it is
        // passed to get with the doc.count.result key.
        System.out.println(get("doc.count.result", aNumberFormat.format(aConn.documentCount())));
    }
}
