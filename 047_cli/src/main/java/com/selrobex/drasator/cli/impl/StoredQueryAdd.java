/*
 * Builds a stored query from the command-line options and sends it to the server, adding it or,
 * with --overwrite, updating one with the same name. performSecure first works out the query text
 * and name, reading a file when the argument names one. It then parses annotations with the target
 * database's namespaces, checks and normalizes the trigger settings, and splits a slash-separated
 * name into a path and a final name before building the immutable query. The creator comes from
 * how the command authenticated, and server errors become CLI errors. getNamespaceIterable is
 * static and package-visible so StoredQueryGet can reuse it.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.common.base.Durations;
import com.selrobex.common.base.Pair;
import com.selrobex.common.io.Files2;
import com.selrobex.drasator.ImmutableStoredQuery;
import com.selrobex.drasator.Schemas;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.StoredQueries;
import com.selrobex.drasator.StoredQuery;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.api.ConnectionCredentials;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.selrobex.drasator.db.DatabaseOptions;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.io.MoreFiles;
import com.google.common.primitives.Ints;
import com.google.inject.Inject;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Value;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * <p>Command to add a stored query and store it in the system.</p>
 */
@Command(name = "add",
         description = "Adds a new stored query",
         discussion = "Adds a new stored query. Stored queries can be executed directly by using their name. " +
                      "Shared queries can be executed by any user. Private queries can only be executed by their creator or super users. " +
                      "Stored queries can be executed over the database associated with the query. " +
                      "The special value `*` can be used to indicate a query can be executed over any database.",
         examples = {"* Adds a new stored query over all databases:",
                     "    $ drasator-admin stored add listProperties.sparql",
                     "",
                     "* Adds a new shared stored query with a custom name and for database myDb:",
                     "    $ drasator-admin stored add --shared -d myDb -n listProperties query.sparql",
                     "",
                     "* Adds a new stored query overwriting previous query with same name:",
                     "    $ drasator-admin stored add --overwrite -d myDb -n listProperties query.sparql",
                     "",
                     "* Adds a new stored query as a trigger, reporting a result change every 15 seconds.",
                     "    $ drasator-admin stored add --name product_trigger --database mydb --trigger --trigger-schedule 15 --trigger-limit 500 query.sparql"})
public final class StoredQueryAdd extends SecureDrasatorAdminCommand<Void> {

    // '*' marks a query usable over any database; getNamespaceIterable treats it, and the empty
    // string, as having no database-specific namespaces.
    @Option(name = {"-d", "--database"}, title = "db", description = "The database the query will be associated with. By default, '*' will be used which means the query can be executed over any database.")
    public String mDb = "*";

    // May be null, in which case adjustNameAndQuery takes it from the query file name. A value
    // containing '/' is later split into a path and a final name, so 'reports/weekly' is stored
    // under path [reports] with name weekly.
    @Option(name = {"-n", "--name"}, title = "name",
            description = "Unique name for the stored query. This name is used to retrieve the " +
                          "stored query later. If no name is given but a query file is provided the " +
                          "name of the file without the extension will be used. " +
                          "The first letter must be an alpha character. Subsequent characters may be " +
                          "alphanumeric, underscore, or dash.")
    public String mName;

    @Option(name = "--description", title = "description",
            description = "A human readable description of the query.")
    public String mDescription;

    @Option(name = "--shared",
            description = "Share this query with other users. By default, only the user who stores " +
                          "the query can access it."
    )
    public boolean mShared = false;

    // Only consulted when the schema option is null; it then selects the schema named 'default'.
    @Option(name = "--reasoning",
            description = "Enable reasoning for this stored query. " +
                          "If this flag is set then the stored query will always be executed with " +
                          "reasoning even if the reasoning is not enabled for the connection explicitly. " +
                          "The stored query will use the default reasoning schema. "
    )
    public boolean mReasoning = false;

    // Passed to the builder as given unless it is null and --reasoning is set.
    @Option(name = "--schema",
            description = "Specify the reasoning schema that will be used for this query. " +
                          "If this flag is set then the stored query " +
                          " will always be executed with the specified schema even if the reasoning is not enabled " +
                          "for the connection explicitly or the connection has another schema specified."
    )
    public String mSchema = Schemas.NULL;

    // Each entry is one key=value string, and the arity lets several follow one flag;
    // performSecure parses them with the namespaces of the chosen database.
    @Option(name = {"-a", "--annotation"}, description = "One or more configuration annotations to be saved for a stored query. "
            + "Each annotation is a 'key=value' pair; multiple annotations are separated by whitespaces, e.g., "
            + "'-o \"IRIKey1=RDFValue1 IRIKey2=RDFValue2\"'. ", title = "annotations", arity = Integer.MAX_VALUE)
    public List<String> mAnnotations = Lists.newArrayList();

    @Option(name = {"--overwrite"},
            description = "Overwrite an existing stored query with the same name."
    )
    public boolean mOverwrite = false;

    // performSecure also forces this to true whenever a trigger schedule is given, so
    // --trigger-schedule alone is enough to make a trigger.
    @Option(name = "--trigger", description = "Is this a query whose results will be watched.")
    public boolean mTrigger = false;

    // Stored only when the query is a trigger; otherwise the builder gets 0.
    @Option(name = "--trigger-limit", title = "limit", description = "Number of query result rows to watch.")
    public int mTriggerLimit = 1000;

    // Null means no schedule. It is required when --trigger is set, and parseDuration rejects zero
    // or negative values.
    @Option(description = "Defines the interval for checking if query results have changed. Required for triggers. An optional time unit can be specified by the suffix 'h' (for hours), 'm' (for minutes), or 's' (for seconds).",
            name = "--trigger-schedule", title = "N[h|m|s]"        )
    public String mTriggerSchedule = null;

    // Null stores a timeout of 0; a non-zero timeout may not exceed the schedule.
    @Option(name = "--trigger-timeout", title = "N[h|m|s]", description = "Timeout used for trigger queries. If the query does not return in this time, the trigger will be disabled. An optional time unit can be specified by the suffix 'h' (for hours), 'm' (for minutes), or 's' (for seconds). ")
    public String mTriggerTimeout = null;

    // Parsed with TriggerPayloadType.valueOf, which needs the exact constant name, so 'None' is
    // accepted but 'none' is rejected.
    @Option(name = "--trigger-payload", title = "payload", description = "Defines the payload type for the trigger. Options are: None, Full.")
    public String mTriggerPayload = StoredQuery.TriggerPayloadType.None.name();

    // Treated as a file path when a file with that name exists, and otherwise as the query text
    // itself.
    @Arguments(required = true, title = "query", description = "The SPARQL query string to store. This can either be a file name or a SPARQL query string.")
    public String mQuery;

    @Inject
    public StoredQueryAdd(PasswordReader theReader) {
        super(theReader);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void performSecure(AdminConnection theConn) throws DrasatorException {

        // first is the cleaned query text and second is the name, which may still contain slashes.
        Pair<String, String> queryNamePair = adjustNameAndQuery(mQuery, mName);

        final Multimap<IRI, Value> aAnnotationMap = ArrayListMultimap.create();
        // ArrayListMultimap keeps every pair, including several values for one key. Keys are read
        // with the namespaces of mDb so prefixed names can resolve; for '*' the defaults are used.
        StoredQuerySet.readAnnotations(mAnnotations, getNamespaceIterable(mDb, theConn)).forEach(aAnnotationMap::put);
        
        // An explicit --trigger with no schedule is an error, and this is checked before anything
        // is parsed.
        if (mTrigger && mTriggerSchedule == null) {
            throw new CliException(get("stored.trigger.schedule.invalid"));
        }
        // The reverse case: a schedule given without --trigger still makes this a trigger.
        if (mTriggerSchedule != null){
            mTrigger = true;
        }

        StoredQuery.TriggerPayloadType payloadType;
        try {
            payloadType = StoredQuery.TriggerPayloadType.valueOf(mTriggerPayload);
        } catch (IllegalArgumentException theE) {
            throw new CliException("Invalid trigger payload type: " + mTriggerPayload + ". Valid options are: None or Full.");
        }

        // Example: 'reports/sales/weekly' gives path [reports, sales] and name weekly, while a
        // name without '/' gives an empty path.
        Pair<List<String>, String> pathNamePair = splitFullPath(queryNamePair.second);

        // Non-trigger queries get a limit and schedule of 0, and an absent timeout is 0. Both
        // durations go through parseDuration, so a bad value fails here before anything is sent.
        // The 'default' schema is chosen only when no schema was given and --reasoning is set.
        final StoredQuery aQuery = ImmutableStoredQuery.builder()
            .name(pathNamePair.second)
            .path(pathNamePair.first)
            .description(mDescription)
            .query(queryNamePair.first)
            .database(mDb)
            .creator(getConnCredentialsSubject(theConn))
            .shared(mShared)
            .schema(mSchema == null && mReasoning ? "default" : mSchema)
            .annotations(aAnnotationMap)
            .triggerLimit(mTrigger ? mTriggerLimit : 0)
            .triggerSchedule(mTrigger ? parseDuration(mTriggerSchedule): 0)
            .triggerTimeout(mTriggerTimeout != null ? parseDuration(mTriggerTimeout): 0)
            .triggerPayloadType(payloadType)
            .build();

        // The timeout must not exceed the schedule: --trigger-schedule 15 with --trigger-timeout
        // 30 fails, while a timeout of 0 means none and passes.
        if (aQuery.isTrigger()){
            if (mTrigger && aQuery.getTriggerSchedule() <= 0){
                throw new CliException(get("stored.trigger.schedule.invalid", aQuery.getTriggerSchedule()));
            } else if (aQuery.getTriggerTimeout() != 0 && aQuery.getTriggerTimeout() > aQuery.getTriggerSchedule()){
                throw new CliException(get("stored.trigger.timeout.invalid", aQuery.getTriggerTimeout(), aQuery.getTriggerSchedule()));
            }
        }

        final StoredQueries aStoredQueries = theConn.getStoredQueries();

        try {
            // update is used for --overwrite and add otherwise; a plain add of an existing name is
            // reported through the message check in the catch block.
            if (mOverwrite) {
                aStoredQueries.update(aQuery);
                System.out.println(get("stored.updated", "query"));
            }
            else {
                aStoredQueries.add(aQuery);
                System.out.println(get("stored.added", "query"));
            }
        }
        catch (Exception e) {
            // The server's duplicate-name error is recognized by its message text and turned into
            // a hint to use --overwrite.
            if (e.getMessage() != null && e.getMessage().contains("Stored query already exists")) {
                    throw new CliException(get("stored.overwrite", "Query" ));
            }
            // Drasator and unchecked exceptions are rethrown as they are, and only checked ones are
            // wrapped.
            Throwables.throwIfInstanceOf(e, DrasatorException.class);
            Throwables.throwIfUnchecked(e);
            throw new CliException(e);
        }
    }

    // Rejects zero and negative results. Ints.saturatedCast clamps a parsed value beyond the int
    // range to Integer.MAX_VALUE instead of letting it wrap around.
    private int parseDuration(String input){
        Preconditions.checkNotNull(input, "Duration input must not be null");
        int schedule = Ints.saturatedCast(Durations.parse(input, TimeUnit.SECONDS));
        if (schedule <= 0){
            throw new CliException(get("stored.duration.invalid", input));
        }
        return schedule;
    }

    // String.split drops trailing empty strings, so a name made only of slashes yields no
    // components and is returned whole with an empty path. Otherwise the last component is the
    // name and the rest form the path.
    private Pair<List<String>, String> splitFullPath(String theFullPath){
        List<String> components = List.of(theFullPath.split("/"));
        if (components.isEmpty()){
            return Pair.create(List.of(), theFullPath);
        } else {
            return Pair.create(components.subList(0, components.size()-1), components.get(components.size()-1));
        }
    }
    
    // When theQuery names an existing file, its UTF-8 contents replace it, and either way the text
    // goes through CliUtil.cleanQuery. A missing name comes from the file name without its
    // extension, so listProperties.sparql gives listProperties. Inline query text with no --name
    // is an error.
    private Pair<String, String> adjustNameAndQuery(String theQuery, String theName){
        final File aFile = new File(theQuery);
        boolean aFileExists = aFile.exists();
        if (aFileExists) {
            try {
                theQuery = Files2.toString(aFile.toPath(), Charsets.UTF_8);
            }
            catch (IOException e) {
                throw new CliException(e);
            }
        }
        theQuery = CliUtil.cleanQuery(theQuery);
        if (theName == null) {
            if (aFileExists) {
                theName = MoreFiles.getNameWithoutExtension(aFile.toPath());
            }
            else {
                throw new CliException(get("stored.no.name"));
            }
        }
        return Pair.create(theQuery, theName);
    }

    // Picks the creator recorded with the query by how this command authenticated. With a token
    // the server is asked through whoami, and with Kerberos the credential's subject is used.
    // Otherwise it takes the username from the credentials map if one is set, or else the plain
    // username option.
    private String getConnCredentialsSubject(AdminConnection theConn) {
        String aCreator;
        if (mToken != null) {
            aCreator = theConn.whoami();
        }
        else {
            if (!mUseKrb5) {
                aCreator = mCredentials != null ? mCredentials.get(ConnectionConfiguration.USERNAME) : mUsername;
            }
            else {
                final ConnectionCredentials aCC = ConnectionCredentials.getKrb5Credential();
                aCreator = aCC.getSubject();
            }
        }
        return aCreator;
    }

    // Any failure to read the database's namespaces leaves the defaults in place, so annotation
    // parsing and display still go ahead.
    static Iterable<Namespace> getNamespaceIterable(String dbName, AdminConnection theConn) {
        Iterable<Namespace> aNamespaces = Namespaces.DEFAULT;
        if (!dbName.equals("*") && !dbName.isEmpty()) {
            try {
               aNamespaces = theConn.get(dbName, DatabaseOptions.NAMESPACES);
            } catch (Exception e) {
                // the namespaces of the database can't be retrieved; fall back to the defaults
            }
        }
        return aNamespaces;
    }
}
