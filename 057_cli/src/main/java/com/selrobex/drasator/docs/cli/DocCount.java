/*
 * Implements "doc count": execute views the connection as a BitesConnection, asks it for the
 * number of documents and prints that number through the localized "doc.count.result" message.
 */
package com.selrobex.drasator.docs.cli;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.impl.SimpleCommand;
import com.selrobex.drasator.docs.BitesConnection;
import com.google.inject.Inject;

import io.airlift.command.Command;

import java.text.NumberFormat;

@Command(name = "count",
         description = "Returns a count of the number of documents in a document store.",
         examples = {
                 "* Request the count of the number of documents in myDb",
                 "    $ drasator doc count myDb"})
public class DocCount extends SimpleCommand<Void> {

    @Inject
    public DocCount(PasswordReader theReader) {
        super(theReader);
    }

    public void execute(final Connection theConn) throws DrasatorException {
        // Uses the default locale's grouping, so a count of 12345 prints as "12,345" in an English
        // locale.
        final NumberFormat aNumberFormat = NumberFormat.getNumberInstance();

        final BitesConnection aConn = theConn.as(BitesConnection.class);

        System.out.println(get("doc.count.result", aNumberFormat.format(aConn.documentCount())));
    }
}
