/*
 * Lists, creates or drops version tags, choosing by which option was given: --create first, then
 * --drop, and listing otherwise. Creating tags the version named by --version, looked up by local
 * name, or the head when no version is given. Dropping passes only the tag name to the tags
 * service. Listing walks the tag iteration and prints either the names alone or, with the
 * inherited verbose flag, a block with committer, date, version and message, and it closes the
 * iteration in a finally block.
 */
package com.selrobex.drasator.versioning.cli;

import com.selrobex.common.iterations.Iteration;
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
 * CLI command to list, create or drop tags.
 * 
 */
@Command(
        name = "tag",
        description = "List, create, or delete tags. The existing tags will be listed unless --create or --drop options are provided.",
        examples = {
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
                "    $ drasator vcs tag --drop v1.0 myDb"
        })
public final class TagVersion extends SimpleQueryCommand<Void> {

    // Its value is the new tag's name, and a non-null value selects the create branch.
    @Option(type = OptionType.COMMAND,
            name = "--create",
            description = "Creates a new tag with the given name. The current (latest) version will be tagged unless --version option is provided.")
    protected String mCreate = null;

    // Only reached when --create is absent; giving both options fails on the precondition in the
    // create branch, so nothing is dropped.
    @Option(type = OptionType.COMMAND,
            name = "--drop",
            description = "Drops the tag with given name.")
    protected String mDrop = null;

    // Matched against version local names only, not against URIs or tags, unlike the version
    // arguments of the revert command.
    @Option(name = "--version",
            description = "The version that will be tagged.",
            title = "version")
    public String mVersion = null;

    @Inject
    public TagVersion(PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void execute(final Connection theConn) throws DrasatorException {
        VersioningConnection aConn = theConn.as(VersioningConnection.class);

        if (mCreate != null) {
            // Combining --create with --drop throws IllegalArgumentException with the localized
            // message before anything is changed.
            Preconditions.checkArgument(mDrop == null, get("vcs.tag.multiple.options"));
            Versions aVersions = aConn.versions();
            Version aVersion = mVersion == null ? aVersions.getHead() : aVersions.getByLocalName(mVersion);
            // A null result from either lookup ends in the not-found CliException, and no tag is
            // created.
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
            Iteration<Tag, DrasatorException> aTags = aConn.tags().iterator();
            try {
                // Checked once up front so that an empty tag set prints the "none" message instead
                // of nothing; the loop below then does not run.
                if (!aTags.hasNext()) {
                    System.out.println(get("vcs.tag.none"));
                }
                while (aTags.hasNext()) {
                    Tag aTag = aTags.next();
                    // mVerbose is inherited from SimpleQueryCommand.
                    if (mVerbose ) {
                        System.out.format("Tag:       %s%n", aTag.getName());
                        System.out.format("Committer: %s%n", aTag.getCommitter());
                        // The %1$ index feeds the one time argument to both %tF and %tT, the same
                        // layout the version listing uses.
                        System.out.format("Date:      %1$tF %1$tT%n", aTag.getTime());
                        // The tagged version is shown by the local name of its URI, which is the
                        // form that --version expects.
                        System.out.format("Version:   %s%n", aTag.getVersion().getURI().getLocalName());
                        System.out.println();
                        if (aTag.getMessage() != null) {
                            // Splitting on \r?\n handles both line ending styles, and each message
                            // line is indented four spaces.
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
                // Closing in finally releases the iteration even when printing a tag throws.
                aTags.close();
            }
        }
    }


    @Override
    protected String connectionString() {
        // mDbName is inherited, and its whole value is used as the connection string.
        return mDbName;
    }
}
