/*
 * Builds a new database from three layers of settings and asks the admin connection to create it,
 * optionally bulk loading files. performSecure first reads the properties file given by -c into a
 * Metadata. It then applies each -o key=value pair, then the -n and -t flags, so a later source
 * overwrites an earlier one for the same key. Only once a name is present does it get a
 * DatabaseBuilder through builder, apply the boolean flags, and call create with or without the
 * File array from getFiles. Library errors become CliException, except security failures, which
 * are rethrown unchanged.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.DatabaseBuilder;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.metadata.MetadataIO;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

@Command (name = "create", description = "Creates a new database.", discussion = "The new database will be persisted to the Drasator home directory and set online. " +
                                                                "Files to be added to the database may be passed as final arguments. If a directory is passed as one of the final " +
                                                                "arguments, all the files in that directory and its child directories will be recursively loaded to the database. " +
                                                                "Additionally, zip files will be uncompressed and the RDF files they contain will be loaded. Files with unrecognized " +
                                                                "extensions, or that produce parse errors, will be (silently) ignored." +
				" By default, files are not copied to the remote server; only the paths are sent.  If the files do not exist on the remote server, the '--copy-server-side' flag" +
				" should be specified in order to copy them before creating the database and bulk loading the information.",
          examples = {"* Create a new database with the default options by providing a name and a set of initial datasets to load:",
                      "    $ drasator-admin db create -n my-database input.ttl another_file.rdf moredata.rdf.gz",
                      "",
                      "* Create an empty database from a configuration file:",
                      "    $ drasator-admin db create -c database.properties",
                      "",
                      "* Create a database with initial input to be bulk loaded and some other options:",
		                  "    $ drasator-admin db create -n db1 -o icv.enabled=true icv.reasoning.type=QL -- input.ttl"})
public final class Create extends SecureDrasatorAdminCommand<Void> {

    // Only a true value reaches the builder, as a copyServerSide call; false leaves the builder
    // untouched.
    @Option(name = "--copy-server-side",
        title = "Copy Server Side",
        description = "Flag to specify whether or not files to be bulk loaded should be copied to the remote machine. By default, files are not copied, only the specified paths are sent to the machine with the expectation that the exist on the server.  So to transfer the files to be bulk loaded, you must specify this option.")
    public boolean mCopyServerSide;

    @Option(name = {"-c", "--config"},
            title = "config",
            description = "Database configuration file. This file specifies the name and options to use when creating the database. Options specified explicitly on the command line override those in the configuration file.")
    public String mConfigFile;

    // performSecure splits each element of this list on '=' and trims both sides; the rules for a
    // valid pair are stated there.
    @Option(name = {"-o", "--options"},
            title = "options",
            arity = Integer.MAX_VALUE,
            description = "Database configuration options. Each option is a 'key=value' pair; multiple options are separated by whitespaces, " +
                    "e.g., '-o \"option1=value1 option2=value2\"'. When used as the last option, values should be followed by '--' if a list of files for bulk load is also specified.")
    public List<String> mDbOptions;

    // Only "M" or "m" selects memory; any other non-empty value selects disk, not just "D".
    @Option(name = {"-t", "--type"},
            title = "type",
            description = "Database type: [M]emory or [D]isk (default).")
    public String mType;

    // Applied after both the config file and the -o options, so this name wins over a NAME set in
    // either.
    @Option(name = {"-n", "--name"},
          title = "name",
          description = "Database name. The first letter must be an alpha character. Subsequent characters may be alphanumeric, underscore, or dash. The name is a required property of a database, but it can be omitted on the command line if it is specified in a configuration file via the -c/--config flag.")
    public String mSourceDb;

    // Only true is forwarded, as searchable(true); false cannot switch off a setting that came
    // from -c or -o.
    @Option(name = {"-s", "--searchable"},
          title = "searchable",
          description = "Searchable flag. Enables full-text search of the database contents. If the flag is set search indexes will be built when the database is created and maintained subsequently.")
    public boolean mSearchable;

     // Like --searchable, only a true value is forwarded, so false leaves any setting from -c or
     // -o in place.
     @Option(name = {"-d", "--durable"},
          title = "durable",
          description = "Durable transactions flag. Enables durable transactions for recovery after failure. Non-durable transactions are more performant.")
    public boolean mDurable;

    // Only true is forwarded, as INDEX_NAMED_GRAPHS set to false; false keeps whatever the config
    // file or -o set.
    @Option(name = {"-i", "--index-triples-only"},
            title = "index-triples-only",
            description = "Triples-only indexes flag. Enables the creation of triples-only indexes for the database to be created. By default, " +
                    "Drasator supports named graph indexes. This option should be used only if no named graph information is anticipated. " +
                    "Quads may still be added, but in that case query performance will tend to degrade. " +
                    "WARNING: this option can only be set at creation time and cannot be changed later without rebuilding all indexes; use with caution."
                    )
    public boolean mIndexTriplesOnly = false;

    // getFiles turns these into File objects; a null or empty list means the database is created
    // without a bulk load.
    @Arguments(title = "file",
               description = "The list of files to bulk load into the database when it is created.")
    public List<String> mFiles;

    @Inject
    public Create(PasswordReader theReader) {
        super(theReader);
    }

    // Gets a builder seeded with the assembled options from the admin connection. A
    // DrasatorException from that call becomes a CliException, so performSecure only has to
    // declare CLI and security exceptions.
    private DatabaseBuilder builder(final Metadata theOptions) throws CliException {
        try {
            return getAdminConnection().builder(theOptions);
        }
        catch (DrasatorException e) {
            throw new CliException(e);
        }
    }

    @Override
    public void performSecure() throws DrasatorSecurityException, CliException {

        final Metadata aOptions = Metadata.create();

        // An empty -c value counts as absent. A missing file and any other read error are reported
        // under different message keys, and both messages name the path.
        final boolean aHasConfigFile = mConfigFile != null && !mConfigFile.isEmpty();
        if (aHasConfigFile) {
            try (FileInputStream aConfigIn = new FileInputStream(mConfigFile)) {
                MetadataIO.readProperties(aOptions, aConfigIn);
            }
            catch (FileNotFoundException e) {
                throw new CliException(get("create.config.file.missing", mConfigFile));
            }
            catch (IOException e) {
                throw new CliException(get("create.config.file.error", mConfigFile));
            }
        }

        final boolean mHasOptions = mDbOptions != null && !mDbOptions.isEmpty();

        if (mHasOptions) {

            for (String aOptionStr: mDbOptions) {

                // Splitting on every '=' means exactly two parts are required. "a=b=c" gives three
                // parts, and "key=" gives one because split drops trailing empty strings, so both
                // are rejected. " k = v " becomes key k and value v after trimming.
                final String[] aKeyValuePair = aOptionStr.trim().split("=");
                if (aKeyValuePair.length != 2)  {
                    throw new CliException(get("create.config.option.invalid", aOptionStr));
                }

                // A false result from MetadataIO.read means the pair could not be applied, and it
                // is reported with the same message as a malformed pair.
                final boolean aOptionSet = MetadataIO.read(aOptions, aKeyValuePair[0].trim(), aKeyValuePair[1].trim());
                if (!aOptionSet) {
                    throw new CliException(get("create.config.option.invalid", aOptionStr));
                }
            }
        }

        // This runs after the config file and the -o options, so -n replaces a NAME taken from
        // either.
        if (mSourceDb != null && !mSourceDb.isEmpty()) {
            aOptions.set(DatabaseOptions.NAME, mSourceDb);
        }

        if (mType != null && !mType.isEmpty()) {
            final boolean isMemory = mType.equalsIgnoreCase("M");
            aOptions.set(IndexOptions.INDEX_TYPE, isMemory  ? IndexOptions.IndexType.Memory : IndexOptions.IndexType.Disk);
        }

        // The name may come from any of the three sources; without one, no builder is requested.
        if (!aOptions.contains(DatabaseOptions.NAME)) {
            throw new CliException(get("create.error.name.missing"));
        }

        final DatabaseBuilder aBuilder = builder(aOptions);

        // Progress reports from the build go to standard output.
        aBuilder.reporter(System.out);

        if(mCopyServerSide){
            aBuilder.copyServerSide();
        }

        // Persistence is set unconditionally, for every database this command creates.
        aBuilder.set(IndexOptions.PERSIST, true);

        if(mDurable) {
            aBuilder.durableTransactions(true);
        }

        if(mSearchable) {
            aBuilder.searchable(true);
        }

        if(mIndexTriplesOnly) {
            aBuilder.set(IndexOptions.INDEX_NAMED_GRAPHS, false);
        }

        try {
            final File[] aFiles = getFiles();
            // A null array means there were no file arguments, which selects the no-argument
            // create rather than a bulk load.
            if (aFiles != null) {
                aBuilder.create(aFiles);
            }
            else {
                aBuilder.create();
            }
        }
        catch (DrasatorSecurityException e) {
            // The catch clause above comes before the general DrasatorException handler, so
            // security failures reach the caller unwrapped rather than as a CliException.
            throw e;
        }
        catch (DrasatorException e) {
            throw new CliException(e);
        }
    }

    // Maps each argument to a File, in order, without checking that the file exists. It returns
    // null rather than an empty array when there are no arguments, and performSecure uses that to
    // choose the create overload.
    private File[] getFiles() {
        if (mFiles != null && !mFiles.isEmpty()) {
            final File[] aFiles = new File[mFiles.size()];
            for (int i = 0; i<mFiles.size(); i++) {
                aFiles[i] = new File(mFiles.get(i));
            }
            return aFiles;
        }
        return null;
    }
}
