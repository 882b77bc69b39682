/*
 * Reverts a database to an earlier state by asking the versioning connection to undo a range of
 * versions under a new commit message. The positional arguments hold the database name first and
 * up to two version names after it. initArgs splits them, and connectionString calls it lazily the
 * first time the connection string is needed. execute reads mVersions, which only initArgs sets,
 * so connectionString has to run before execute. It then resolves the "from" and "to" ends of the
 * range, falling back to the head and the version before it, and passes both to revert.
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

/**
 * CLI command to revert versions.
 * 
 */
@Command(
        name = "revert",
        description = "Reverts a database to a previous version.",
        examples = {
                "* Reverts the last commit and restores the database to the previous version",
                "    $ drasator vcs revert myDb",
                "",
                "* Reverts all the changes committed in a specific version and thereafter effectively restoring to the state right before the given commit",
                "    $ drasator vcs revert myDb de44369d-cc7b-4244-a3fb-3f6e271420b0 ",
                "",
                "* Reverts all the changes committed in a specific version and everything else until the second version",
                "    $ drasator vcs revert myDb de44369d-cc7b-4244-a3fb-3f6e271420b0 bd5b2cc8-c625-46ca-a5ce-934327d27e3c",
                "",
                "* Reverts the changes committed in one specific version.",
                "    $ drasator vcs revert --single myDb de44369d-cc7b-4244-a3fb-3f6e271420b0 "
        })
public final class RevertVersions extends ConnectionCommand<Void> {

    // Marked required, so the command line parser rejects a call that gives no message for the
    // revert commit.
    @Option(name = {"-m", "--message"},
            required = true,
            description = "The commit message that will be associated with the version.",
            title = "message")
     public String mMessage = null;
    // A flag with arity 0, so its presence alone sets it to true; it changes which argument
    // becomes each end of the range.
    @Option(type = OptionType.COMMAND, name = "--single",
            description = "Reverts a single version.",
            arity = 0)
    protected boolean mSingle = false;
    // For example, "myDb a b" yields the database "myDb" and the versions [a, b].
    @Arguments(
            required = true,
            description = "The name of the database or the full connection string of the " +
                    "database to connect to. If only the name is provided, the default " +
                    "server URL will be pre-pended to the name of the database in order to " +
                    "construct the connection string. Connection parameters such as " +
                    "';reasoning=QL' can be included in the provided database name. " +
                    "Connection parameters specified like this can be overridden by specific " +
                    "options on the command. The default server URL will be read from the JVM " +
                    "argument 'drasator.default.cli.server'. If the JVM argument is not set, " +
                    "the default value 'snarl://localhost:5820' is used. If the server URL " +
                    "has no explicit port value, the default port value '5820' is used.  " +
                    "To use a secure connection, you should specify the full connection " +
                    "string and postfix 's' to the protocol, e.g. snarls or https." +
                    "Subsequent arguments specify the version range to revert. Version range",
            title = { "database", "version"})
    public List<String> mArgs;
    // Filled from mArgs by initArgs, and null until that has run.
    protected String mDbName;
    protected List<String> mVersions;

    @Inject
    public RevertVersions(PasswordReader theReader) {
        super(theReader);
        mDbName = null;
        mVersions = null;
    }

    @Override
    public void execute(final Connection theConn) throws DrasatorException {
        // Both checks throw IllegalArgumentException before the server is contacted, for example
        // when three versions are given, or two versions together with --single.
        Preconditions.checkArgument(mVersions.size() <= 2, "Too many arguments provided, at most two versions may be specified");
        Preconditions.checkArgument(!mSingle || (mVersions.size() < 2), "Too many arguments provided, only one version may be specified with --single option");

        VersioningConnection aConn = theConn.as(VersioningConnection.class);

        Versions aVersions = aConn.versions();

        // With --single and a version, or with two versions, the last version is the "to" end; in
        // every other case the head is.
        Version aToVersion = (!mVersions.isEmpty() && (mSingle || mVersions.size() == 2)) ? VersioningCLIUtils.getVersion(aVersions, Iterables.getLast(mVersions)) : aVersions.getHead();
        // Worked cases: no versions gives from = the head's previous version and to = head; one
        // version v gives from = v and to = head; "a b" gives from = a and to = b; --single v
        // gives from = v's previous version and to = v, so only v is undone.
        Version aFromVersion = (!mVersions.isEmpty() && !mSingle) ? VersioningCLIUtils.getVersion(aVersions, mVersions.get(0)) : aToVersion.getPrevious();

        aConn.revert(aFromVersion, aToVersion, mMessage);

        System.out.println(get("vcs.revert.success"));
    }

    @Override
    protected String connectionString() {
        // The database name is cached after the first successful call, so initArgs runs once. If
        // mArgs is null or empty, mDbName stays null and every later call retries initArgs.
        if (mDbName != null) {
            return mDbName;
        }

        initArgs();

        return mDbName;
    }

    // mVersions is a subList view over mArgs rather than a copy. When only a database name is
    // given it becomes an empty list, which makes execute use the head and its previous version.
    protected void initArgs() {
        if (mArgs != null && !mArgs.isEmpty()) {
            mDbName = mArgs.get(0);
            if (mArgs.size() > 1) {
                mVersions = mArgs.subList(1, mArgs.size());
            }
            else {
                mVersions = Collections.emptyList();
            }
        }
    }
}
