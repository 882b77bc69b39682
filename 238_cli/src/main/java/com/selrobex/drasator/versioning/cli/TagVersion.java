/*
 * execute chooses one of three actions from the options, checked in a fixed order. --create takes
 * precedence, --drop is handled only when --create is absent, and tags are listed when neither is
 * given. The inherited mVerbose switches the listing between names only and full details. The
 * inherited mDbName is returned unchanged by connectionString as the database to connect to.
 */
package com.selrobex.drasator.versioning.cli;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.versioning.Tag;
import com.selrobex.drasator.api.versioning.Version;
import com.selrobex.drasator.api.versioning.VersioningConnection;
import com.selrobex.drasator.api.versioning.Versions;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.impl.SimpleQueryCommand;
import com.google.common.base.Preconditions;
import com.google.inject.Inject;

import io.airlift.command.Command;
import io.airlift.command.Option;
import io.airlift.command.OptionType;

/**
 * Lists, creates or drops tags; a tag names a version so it can be referred to by the tag rather than the version id.
 */
@Command(name = "tag", description = "List, create, or delete tags. The existing tags will be listed unless --create or --drop options are provided.", examples = {
        "* Lists the existing tags in a database",
        "    $ drasator vcs tag myDb",
        "",
        "* Lists the existing tags in a database in verbose mode",
        "    $ drasator vcs tag --verbose myDb",
        "",
        "* Tags the current (latest) version of the database",
        "    $ drasator vcs tag --create v1.0 myDb",
        "",
        "* Tags a specific version of the database",
        "    $ drasator vcs tag --create v1.0 --version daf57e75-5cbf-453d-808c-7b83c189bb22 myDb",
        "",
        "* Drops the specified tag. Only the tag information is ",
        "    $ drasator vcs tag --drop v1.0 myDb" })
public final class TagVersion extends SimpleQueryCommand<Void> {

    // Both --create and --drop take a tag name, and null means the option was not given.
    @Option(name = "--create", type = OptionType.COMMAND, description = "Creates a new tag with the given name. The current (latest) version will be tagged unless --version "
            + "option is provided.")
    protected String mCreate = null;

    @Option(name = "--drop", type = OptionType.COMMAND, description = "Drops the tag with given name.")
    protected String mDrop = null;

    // Resolved with getByLocalName, so it must be the version's local name and not a URI or tag as
    // VersioningCLIUtils.getVersion would accept. It is ignored unless --create is given.
    @Option(name = "--version", description = "The version that will be tagged.", title = "version")
    public String mVersion = null;

    @Inject
    public TagVersion(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void execute(final Connection theConn) throws DrasatorException {

        final VersioningConnection aConn = theConn.as(VersioningConnection.class);

        if (mCreate != null) {
            // Giving both --create and --drop is rejected rather than running either action;
            // --drop alone never reaches this check.
            Preconditions.checkArgument(mDrop == null, get("vcs.tag.multiple.options"));

            Versions aVersions = aConn.versions();
            // Without --version the head is tagged. A null result means the local name matched no
            // version, and the error message carries the name given.
            Version aVersion = mVersion == null ? aVersions.getHead() : aVersions.getByLocalName(mVersion);
            if (aVersion == null) {
                throw new CliException(get("vcs.version.not.found", mVersion));
            }

            aConn.tags().create(aVersion, mCreate);
            System.out.println(get("vcs.tag.create.success", mCreate));
        }
        else if (mDrop != null) {
            aConn.tags().drop(mDrop);
            System.out.println(get("vcs.tag.drop.success", mDrop));
        }
        else {
            // The finally block closes the tag iterator even when printing fails part way.
            CloseableIterator<Tag> aTags = aConn.tags().iterator();
            try {
                // Prints a single no-tags message when there are none, after which the loop body
                // never runs.
                if (!aTags.hasNext()) {
                    System.out.println(get("vcs.tag.none"));
                }
                while (aTags.hasNext()) {
                    Tag aTag = aTags.next();
                    if (mVerbose) {
                        System.out.format("Tag:       %s%n", aTag.getName());
                        System.out.format("Committer: %s%n", aTag.getCommitter());
                        // %1$tF and %1$tT reuse the single time argument, printing it as an ISO
                        // date followed by a 24-hour time.
                        System.out.format("Date:      %1$tF %1$tT%n", aTag.getTime());
                        System.out.format("Version:   %s%n", aTag.getVersion().getURI().localName());
                        System.out.println();
                        if (aTag.getMessage() != null) {
                            // Splits on LF or CRLF, so each message line is indented by four
                            // spaces whatever line ending it was stored with.
                            for (String aLine : aTag.getMessage().split("\\r?\\n")) {
                                System.out.format("    %s%n", aLine);
                            }
                            System.out.println();
                        }
                    }
                    else {
                        System.out.println(aTag.getName());
                    }
                }
            }
            finally {
                aTags.close();
            }
        }

    }

    // Returns the inherited database name as given, with no argument parsing, unlike the revert
    // command.
    @Override
    protected String connectionString() {
        return mDbName;
    }

}
