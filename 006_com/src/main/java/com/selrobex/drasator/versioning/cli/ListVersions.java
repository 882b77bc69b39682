/*
 * Prints the version history as plain text blocks, after narrowing a version finder by the
 * command-line options. execute builds one finder with a limit and an offset, adds the committer
 * and time-range filters only for options that were given, then walks the resulting iteration and
 * closes it in a finally block. parseDate turns the --before and --after strings into calendars,
 * trying a full date-time first and a bare date second. connectionString returns the database name
 * held in the inherited field.
 */
package com.selrobex.drasator.versioning.cli;

import com.selrobex.common.iterations.Iteration;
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

/**
 * CLI command to list versions.
 * 
 */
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
        })
public final class ListVersions extends SimpleQueryCommand<Void> {

    // Null means no committer filter is added to the finder.
    @Option(name = "--committer",
           description = "Limits the versions displayed to only those committed by this user.",
           title = "committer")
    public String mCommitter = null;
    @Option(name = "--before",
           description = "Limits the versions displayed to only those committed before this date. The date should be a valid xsd:date (YYYY-MM-DD) or xsd:dateTime (YYYY-MM-DDTHH:MM:SS) value.",
           title = "before")
    public String mBefore = null;
    @Option(name = "--after",
           description = "Limits the versions displayed to only those committed after this date. The date should be a valid xsd:date (YYYY-MM-DD) or xsd:dateTime (YYYY-MM-DDTHH:MM:SS) value.",
           title = "after")
    public String mAfter = null;
    // Defaults to 50 and is passed unchanged to the finder together with mOffset (default 0), so a
    // run with no options still shows at most 50 versions.
    @Option(name = {"-l", "--limit"},
           description = "Limits the number of versions to show. ",
           title = "limit")
    public Integer mLimit = 50;
    @Option(name = {"-o", "--offset"},
           description = "Offset results; default 0.",
           title = "offset")
    public Integer mOffset = 0;

    @Inject
    public ListVersions(PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void execute(final Connection theConn) throws DrasatorException {
        VersioningConnection aConn = theConn.as(VersioningConnection.class);

        // Limit and offset are applied on every run, even when no filter option was given.
        VersionFinder aFinder = aConn.versions().find().limit(mLimit).offset(mOffset);

        // The return values of the filter calls are not used; each call is made on the same
        // aFinder object whose iterator() is read later.
        if (mCommitter != null) {
            aFinder.commitedBy(mCommitter);
        }
        if (mBefore != null) {
            // parseDate throws IllegalArgumentException for a value it cannot parse, which stops
            // the command before the finder is iterated.
            aFinder.before(parseDate(mBefore));
        }
        if (mAfter != null) {
            aFinder.after(parseDate(mAfter));
        }

        Iteration<Version, DrasatorException> aVersions = aFinder.iterator();
        try {
            while (aVersions.hasNext()) {
                Version aVersion = aVersions.next();
    
                // Only the local name of the version URI is printed, which is the short form that
                // the tag and revert commands look versions up by.
                System.out.format("Version:   %s%n", aVersion.getURI().getLocalName());
                System.out.format("Committer: %s%n", aVersion.getCommitter());
                // The %1$ index reuses the single time argument for both the ISO date (%tF) and
                // the 24-hour time (%tT), giving output such as "2014-01-06 09:00:00".
                System.out.format("Date:      %1$tF %1$tT%n", aVersion.getTime());
                System.out.println();
                if (aVersion.getMessage() != null) {
                    // Splitting on \r?\n handles both Unix and Windows line endings, and each
                    // message line is indented four spaces; the blank line after the message
                    // appears only when a message exists.
                    for (String aLine : aVersion.getMessage().split("\\r?\\n") ) {
                        System.out.format("    %s%n", aLine);
                    }
                    System.out.println();
                }
            }
        }
        finally {
            // Closing in finally releases the iteration even when hasNext, next or the printing
            // throws.
            aVersions.close();
        }
    }

    // An input such as "2014-01-06T09:00:00.000-05:00" is handled by the first parse. If
    // parseDateTime throws, the string is retried as an xsd:date, and if that also throws, an
    // IllegalArgumentException naming the input is raised while both caught exceptions are
    // discarded.
    static GregorianCalendar parseDate(String theStr) {
        try {
            return (GregorianCalendar)DatatypeConverter.parseDateTime(theStr);
        }
        catch (Exception e) {
            try {
                return (GregorianCalendar)DatatypeConverter.parseDate(theStr);
            }
            catch (Exception e1) {
                throw new IllegalArgumentException("Invalid date/time value: " + theStr);
            }
        }
    }

    // mDbName is inherited from SimpleQueryCommand, and its whole value is used as the connection
    // string.
    @Override
    protected String connectionString() {
        return mDbName;
    }
}
