/*
 * Prints a page of a database's version history, optionally filtered by committer and by commit
 * time. execute builds a VersionFinder from the options, iterates its results and prints each
 * version's id, committer, time and indented message. parseDate turns the --before and --after
 * strings into calendars.
 */
package com.selrobex.drasator.versioning.cli;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.versioning.Version;
import com.selrobex.drasator.api.versioning.VersionFinder;
import com.selrobex.drasator.api.versioning.VersioningConnection;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.impl.SimpleQueryCommand;
import com.google.inject.Inject;

import io.airlift.command.Command;
import io.airlift.command.Option;

import java.util.GregorianCalendar;

import javax.xml.bind.DatatypeConverter;

@Command(
    name = "list",
    description = "Lists versions in a database.",
    examples = {
        "* Lists all the versions (commits) in a database",
        "    $ drasator vcs list myDb",
        "",
        "* Lists all the versions committed by a specific user",
        "    $ drasator vcs list --committer userName myDb",
        "",
        "* Lists all the versions committed bin a time range user",
        "    $ drasator vcs list --after 2014-01-06T09:00:00.000-05:00 --before 2014-01-07T15:00:00.000-05:00 myDb"
    }
)
public final class ListVersions extends SimpleQueryCommand<Void> {
    @Option(
        name = "--committer",
        description = "Limits the versions displayed to only those committed by this user.",
        title = "committer"
    )
    public String mCommitter = null;

    @Option(
        name = "--before",
        description = "Limits the versions displayed to only those committed before this date. " +
                      "The date should be a valid xsd:date (YYYY-MM-DD) or xsd:dateTime (YYYY-MM-DDTHH:MM:SS) value.",
        title = "before"
    )
    public String mBefore = null;

    @Option(
        name = "--after",
        description = "Limits the versions displayed to only those committed after this date. " +
                      "The date should be a valid xsd:date (YYYY-MM-DD) or xsd:dateTime (YYYY-MM-DDTHH:MM:SS) value.",
        title = "after"
    )
    public String mAfter = null;

    // The defaults of 50 and 0 are always passed to the finder, so even an unfiltered listing
    // shows at most 50 versions unless -l is given.
    @Option(
        name = { "-l", "--limit" },
        description = "Limits the number of versions to show. ",
        title = "limit"
    )
    public Integer mLimit = 50;

    @Option(
        name = { "-o", "--offset" },
        description = "Offset results; default 0.",
        title = "offset"
    )
    public Integer mOffset = 0;

    @Inject
    public ListVersions(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void execute(Connection theConn) throws DrasatorException {
        final VersioningConnection aConn = theConn.as(VersioningConnection.class);

        // Limit and offset are always set; each filter is added only when its option was supplied.
        final VersionFinder aFinder = aConn.versions().find()
                                                      .limit(mLimit)
                                                      .offset(mOffset);
        if (mCommitter != null) {
            aFinder.commitedBy(mCommitter);
        }
        if (mBefore != null) {
            aFinder.before(parseDate(mBefore));
        }
        if (mAfter != null) {
            aFinder.after(parseDate(mAfter));
        }

        // try-with-resources closes the iterator even if printing throws.
        try (final CloseableIterator<Version> aVersions = aFinder.iterator()) {
            while (aVersions.hasNext()) {
                final Version aVersion = aVersions.next();
                System.out.format("Version:   %s%n", aVersion.getURI().localName());
                System.out.format("Committer: %s%n", aVersion.getCommitter());
                // The same time argument is used twice through 1$: once formatted as
                // year-month-day and once as hours:minutes:seconds.
                System.out.format("Date:      %1$tF %1$tT%n", aVersion.getTime());
                System.out.println();
                if (aVersion.getMessage() != null) {
                    // Splitting on \r?\n handles both Unix and Windows line endings; each line is
                    // indented four spaces. A version with no message prints no message block.
                    for (String aLine : aVersion.getMessage().split("\\r?\\n")) {
                        System.out.format("    %s%n", aLine);
                    }
                    System.out.println();
                }
            }
        }
    }

    // The full date-time form is tried first, then the plain date form. Errors from either attempt
    // are discarded, and only when both fail is the input reported as invalid.
    static GregorianCalendar parseDate(String theStr) {
        try {
            return (GregorianCalendar) DatatypeConverter.parseDateTime(theStr);
        }
        catch (Exception e) {}

        try {
            return (GregorianCalendar) DatatypeConverter.parseDate(theStr);
        }
        catch (Exception e) {}

        throw new IllegalArgumentException("Invalid date/time value: " + theStr);
    }

    @Override
    protected String connectionString() {
        return mDbName;
    }
}
