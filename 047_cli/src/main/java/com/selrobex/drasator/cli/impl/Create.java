/*
 * Implements the admin 'db create' command. It assembles database options from an optional
 * properties file and then from the -o key=value pairs, and settles the name, with -n taking
 * precedence over the file. Everything is then handed to a DatabaseBuilder obtained from the admin
 * connection. The builder is fully configured, the copy-server-side choice and persistence
 * included, before its create call, which also receives the file arguments mapped to their target
 * graphs. Input problems found here are raised as CliException with messages looked up by key
 * through get.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.DatabaseBuilder;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.metadata.MetadataIO;
import com.google.inject.Inject;
import com.drasator.stark.Resource;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

@Command(name = "create",
         description = "Creates a new database.",
         discussion = "The new database will be persisted to the Drasator home directory and set online. Files to be " +
                      "added to the database may be passed as final arguments. If a directory is passed as one of " +
                      "the final arguments, all the files in that directory and its child directories will be " +
                      "recursively loaded to the database. Additionally, zip files will be uncompressed and the RDF " +
                      "files they contain will be loaded. Files with unrecognized extensions, or that produce parse " +
                      "errors, will be (silently) ignored. Named graphs can be specified with an @ sign preceding " +
                      "the graph iri. All files after that graph will be loaded into that graph until another " +
                      "@graph is encountered. A single @ can be used to switch back to the default graph. By default, " +
                      "files are not copied to the remote server; only the paths are sent.  If the files do not " +
                      "exist on the remote server, the '--copy-server-side' flag should be specified in order to " +
                      "copy them before creating the database and bulk loading the information.",
         examples =
{"* Create a new database with the default options by providing a name and a set of initial datasets to load:",
                 "    $ drasator-admin db create -n my-database input.ttl another_file.rdf moredata.rdf.gz",
                 "",
                 "* Create an empty database from a configuration file:",
                 "    $ drasator-admin db create -c database.properties",
                 "",
                 "* Create a database with initial input to be bulk loaded and some other options:",
                 "    $ drasator-admin db create -n db1 -o icv.enabled=true icv.reasoning.enabled=true -- input.ttl",
                 "",
                 "* Create a database loading separate files into separate named graphs:",
                 "    $ drasator-admin db create -n myDb input0.ttl @http://drasator.com/graph/1 input1.ttl input2.ttl @urn:drasator:graph:2 input3.ttl @ input4.ttl",
                 ""})
public final class Create extends SecureDrasatorAdminCommand<Void> {

    @Option(name = "--copy-server-side",
            title = "Copy Server Side",
            description = "Flag to specify whether or not files to be bulk loaded should be copied to the remote " +
                          "machine. By default, files are not copied, only the specified paths are sent to the " +
                          "machine with the expectation that they exist on the server.  So to transfer the files to " +
                          "be bulk loaded, you must specify this option.")
    public boolean mCopyServerSide;

    @Option(name = {"-c", "--config" },
            title = "config",
            description = "Database configuration file. This file specifies the name and options to use when " +
                          "creating the database. Options specified explicitly on the command line override those " +
                          "in the configuration file.")
    public String mConfigFile;

    // Each element is parsed separately in performSecure: it is trimmed, split on '=', and
    // rejected unless the split gives exactly two parts.
    @Option(name = {"-o", "--options"},
            title = "options",
            arity = Integer.MAX_VALUE,
            description = "Database configuration options. Each option is a " +
                          "'key=value' pair; multiple options are separated by " +
                          "whitespaces, e.g., '-o \"option1=value1 " +
                          "option2=value2\"'. When used as the last option, values " +
                          "should be followed by '--'.")
    public List<String> mDbOptions;

    // A non-empty value wins over the name from the config file and is also written into the
    // options as DatabaseOptions.NAME.
    @Option(name = {"-n", "--name"},
            title = "name",
            description = "Database name. The first letter must be an alpha " +
                          "character. Subsequent characters may be alphanumeric, " +
                          "underscore, or dash. The name is a required property of a database, but it can be omitted " +
                          "on the command line if it is specified in a configuration file via the -c/--config flag.")
    public String mSourceDb;

    // These raw tokens go to CliUtil.getFilesAndGraphs, which turns paths and @graph markers into
    // the path-to-graph map used at creation.
    @Arguments(title = "file",
               description = "The list of files to bulk load into the database when it is " +
                             "created, and, optionally, the named graph(s) into which to load them.")
    public List<String> mFiles;

    // Guice supplies the PasswordReader, which is passed on to the secure admin base class.
    @Inject
    public Create(final PasswordReader theReader) {
        super(theReader);
    }

    // Options are filled in a fixed order, the config file first and the -o pairs second, so an -o
    // value for a key is read after the file's value for that key.
    @Override
    public void performSecure(final AdminConnection theConn) throws DrasatorException {
        final Metadata aOptions = Metadata.create();

        // An empty -c value counts as absent, so no file is opened.
        final boolean aHasConfigFile = mConfigFile != null && !mConfigFile.isEmpty();
        if (aHasConfigFile) {
            // The try-with-resources closes the stream even when readProperties throws.
            try (InputStream propsFileStream = Files.newInputStream(Paths.get(mConfigFile))) {
                MetadataIO.readProperties(aOptions, propsFileStream);
            }
            catch (FileNotFoundException | NoSuchFileException e) {
                throw new CliException(get("create.config.file.missing", mConfigFile));
            }
            catch (IOException e) {
                throw new CliException(get("create.config.file.error", mConfigFile));
            }
        }
        final boolean mHasOptions = mDbOptions != null && !mDbOptions.isEmpty();
        if (mHasOptions) {
            for(final String aOptionStr : mDbOptions) {
                // Example: "icv.enabled=true" gives ["icv.enabled", "true"]. "a=b=c" gives three
                // parts, and "key=" gives one because split drops trailing empty strings, so both
                // are rejected.
                final String[] aKeyValuePair = aOptionStr.trim().split("=");
                if (aKeyValuePair.length != 2) {
                    throw new CliException(get("create.config.option.invalid", aOptionStr));
                }
                // A false result means the pair did not set an option, and it is reported with the
                // same invalid-option message.
                final boolean aOptionSet = MetadataIO.read(aOptions, aKeyValuePair[0].trim(), aKeyValuePair[1].trim());
                if (!aOptionSet) {
                    throw new CliException(get("create.config.option.invalid", aOptionStr));
                }
            }
        }
        final String aName;
        if (mSourceDb != null && !mSourceDb.isEmpty()) {
            // CLI provided db name overrides config.
            aOptions.set(DatabaseOptions.NAME, mSourceDb);
            aName = mSourceDb;
        } else {
            // Falls back to the NAME collected from the file or from -o. Only null is rejected
            // below, so an unnamed database stops here before the server is contacted.
            aName = aOptions.get(DatabaseOptions.NAME);
        }
        if (aName == null) {
            throw new CliException(get("create.error.name.missing"));
        }

        // setAll copies every collected option, NAME included, into the builder, and progress
        // output goes to standard output.
        DatabaseBuilder aBuilder = theConn.newDatabase(aName)
                                          .setAll(aOptions)
                                          .reporter(System.out);
        // This must be set before create, because create starts the bulk load.
        if (mCopyServerSide) {
            aBuilder.copyServerSide();
        }
        // Applied after setAll, so this true is the last value given for this key, whatever the
        // file or -o supplied.
        aBuilder.set(IndexOptions.PERSIST, true);
        // A null map is handled below as having no files.
        final Map<Path, Resource> aFiles = CliUtil.getFilesAndGraphs(mFiles);
        if (aFiles != null) {
            // aFiles::get maps each path to its graph, and the key set supplies the paths to bulk
            // load.
            aBuilder.create(aFiles::get, aFiles.keySet().toArray(new Path[0]));
        }
        else {
            // With no files, the database is created empty.
            aBuilder.create(new Path[0]);
        }
    }
}
