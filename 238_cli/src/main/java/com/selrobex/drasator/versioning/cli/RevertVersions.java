/*
 * Reverts a database to an earlier state by undoing the changes of a range of versions and
 * recording the revert as a commit with a message. The first positional argument is the database
 * and any further ones are versions; initArgs splits them into mDbName and mVersions. initArgs
 * runs only from connectionString, so connectionString must be called before execute reads
 * mVersions. execute checks the version count, resolves the from and to versions through
 * VersioningCLIUtils.getVersion or the head, and passes both with the message to the connection's
 * revert.
 */
package com.selrobex.drasator.versioning.cli;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.versioning.Version;
import com.selrobex.drasator.api.versioning.VersioningConnection;
import com.selrobex.drasator.api.versioning.Versions;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.impl.ConnectionCommand;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;
import io.airlift.command.OptionType;

import java.util.Collections;
import java.util.List;

@Command(name = "revert", description = "Reverts a database to a previous version.", examples = {"* Reverts the last commit and restores the database to the previous version",
        "    $ drasator vcs revert myDb",
        "",
        "* Reverts all the changes committed in a specific version and thereafter "
        + "effectively restoring to the state right before the given commit",
        "    $ drasator vcs revert myDb de44369d-cc7b-4244-a3fb-3f6e271420b0 ",
        "",
        "* Reverts all the changes committed in a specific version and everything else until the second version",
        "    $ drasator vcs revert myDb de44369d-cc7b-4244-a3fb-3f6e271420b0 bd5b2cc8-c625-46ca-a5ce-934327d27e3c",
        "",
        "* Reverts the changes committed in one specific version.",
        "    $ drasator vcs revert --single myDb de44369d-cc7b-4244-a3fb-3f6e271420b0 "})
public final class RevertVersions extends ConnectionCommand<Void> {

    // Holds the database name followed by zero to two version references. Each reference is a full
    // version URI, a version UUID or a tag name, as resolved by VersioningCLIUtils.getVersion.
    @Arguments(required = true, description = "The name of the database or the full connection string of the database to connect to. "
            +
            "If only the name is provided, the default server URL will be pre-pended to the name of the database in order to construct the connection string. "
            +
            "Connection parameters such as ';reasoning=QL' can be included in the provided database name. Connection parameters specified like "
            +
            "this can be overridden by specific options on the command. " +
            "The default server URL will be read from the JVM argument 'drasator.default.cli.server'. If the JVM argument is not set, the "
            +
            "default value 'snarl://localhost:5820' is used. If the server URL has no explicit port value, the default port value '5820' is used. "
            +
            " To use a secure connection, you should specify the full connection string and postfix 's' to the protocol, e.g. snarls or https."
            + "Subsequent arguments specify the version range to revert. Version range", title = { "database", "version" })
    public List<String> mArgs;

    @Option(name = { "-m",
            "--message" }, required = true, description = "The commit message that will be associated with the version.", title = "message")
    public String mMessage = null;

    // With --single, only the one named version is reverted. With no version given, it has the
    // same effect as omitting it: the head alone is undone.
    @Option(name = "--single", type = OptionType.COMMAND, description = "Reverts a single version.", arity = 0)
    protected boolean mSingle = false;

    // Set by initArgs, which also fills mVersions; both stay null until it runs.
    protected String mDbName = null;
    protected List<String> mVersions = null;

    @Inject
    public RevertVersions(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void execute(final Connection theConn) throws DrasatorException {

        // Both argument-count checks run before any version is looked up, so a bad count fails
        // without touching the database.
        Preconditions.checkArgument(mVersions.size() <= 2, "Too many arguments provided, at most two versions may be specified");

        Preconditions.checkArgument(!mSingle || mVersions.size() < 2, "Too many arguments provided, only one version may be specified with --single option");

        VersioningConnection aConn = theConn.as(VersioningConnection.class);
        Versions aVersions = aConn.versions();
        // the end of the range is the given version with --single, the second version of a range, or the head otherwise
        Version aToVersion = (mVersions.isEmpty() || (mSingle == false && mVersions.size() < 2)) ? aVersions.getHead() : VersioningCLIUtils.getVersion(aVersions, Iterables.getLast(mVersions));
        // Worked cases: with no versions, from is the head's previous version and to is the head.
        // With one version V, from is V and to is the head. With V1 V2, from is V1 and to is V2.
        // With --single V, to is V and from is V's previous version, so only V's changes are
        // undone.
        Version aFromVersion = (mVersions.isEmpty() || mSingle) ? aToVersion.getPrevious() : VersioningCLIUtils.getVersion(aVersions, mVersions.get(0));

        // -m is marked required, so the revert is recorded with the user's message.
        aConn.revert(aFromVersion, aToVersion, mMessage);

        System.out.println(get("vcs.revert.success"));
    }

    // Caches the name: the first call parses the arguments and later calls return the stored
    // value. With no arguments, it returns null.
    protected String connectionString() {

        if (mDbName != null) {
            return mDbName;
        }

        initArgs();
        return mDbName;
    }

    protected void initArgs() {
        if (mArgs == null || mArgs.isEmpty()) {
            return;
        }

        mDbName = mArgs.get(0);
        // subList is a view of mArgs, so mVersions follows any later change to the argument list.
        // For example, ["myDb", "v1", "v2"] gives mDbName "myDb" and mVersions ["v1", "v2"].
        if (mArgs.size() > 1) {
            mVersions = mArgs.subList(1, mArgs.size());
        }
        else {
            mVersions = Collections.<String> emptyList();
        }

    }

}
