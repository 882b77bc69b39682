/*
 * Updates an existing stored query. It loads the query by name, copies it into a builder, applies
 * the given annotations and options, and writes the result back with update. Annotations passed
 * with -a are parsed as Turtle terms, using the namespaces returned for the query's database or
 * the default namespaces. With --append, or when the query had no annotations, the parsed pairs
 * are added alongside the copied ones. Otherwise each given key replaces all stored values of that
 * key and other keys are kept. Options left unset keep their stored values, and the creator is set
 * from the stored query last.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.common.rdf.rio.TurtleValueParser;
import com.selrobex.drasator.ImmutableStoredQuery;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.StoredQuery;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.inject.Inject;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Value;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

import java.util.Collection;
import java.util.List;
import java.util.Map;

@Command(
    name = "set",
    description = "Sets new annotations to an existing stored query or updates the existing ones",
    discussion = "Sets new annotations to an existing stored query or updates the existing ones. " +
                  "If existing values are needed to be kept, --append option helps for it.",
    examples = {
    "* Sets an annotation which is a IRI-RDF Value pair",
    "  $ drasator-admin stored set queryName -a IRI_key=RDF_value",
    "",
    "* Sets multiple annotations which are IRI-RDF Value pairs, if a key exists, its value would be updated",
    "  $ drasator-admin stored set queryName -a IRI_key=RDF_value1 IRI_key2=RDF_value2 --",
    "",
    "* Sets multiple annotations which are IRI-RDF Value pairs, if a key exists, its value would be appended",
    "  $ drasator-admin stored set queryName -a IRI_key=RDF_value2 --append --",
    ""
})
public final class StoredQuerySet extends SecureDrasatorAdminCommand<Void> {

    // Each element is one key=value string. The unbounded arity lets a single -a take many values,
    // which is why the examples end the list with --.
    @Option(name = {"-a", "--annotation"},
            description = "One or more configuration annotations to be saved for a stored query. " +
                          "An annotation's key must be IRI and its value RDF value." +
                          "Each annotation is a 'key=value' pair; multiple annotations are separated by whitespaces, " +
                          "e.g., '-o \"IRI_key1=RDF_value1 IRIkey2=RDF_value1\"'. ",
            title = "annotations",
            arity = Integer.MAX_VALUE)
    public List<String> mAnnotations = Lists.newArrayList();

    // When set, given values are added beside the existing values of the same key instead of
    // replacing them.
    @Option(name = {"--append"},
            description = "Appending the value of the annotation belonging to the key instead of overwriting it.")
    public boolean mAppend = false;

    @Option(name = { "-d", "--database" },
            title = "db",
            description = "The database that the query will be associated with.")
    public String mDb;

    @Option(name = { "--description" },
            title = "description",
            description = "A human readable description of the query.")
    public String mDescription;

    @Option(name = { "-q", "--query" },
            description = "The SPARQL query string to store.")
    public String mQuery;

    // This can only turn sharing off; nothing in this command turns it on.
    @Option(name = { "--private" },
            description = "Restrict sharing this query with other users if sharing previously enabled.")
    public boolean mPrivate = false;

    // Kept as a string so that null means leave the reasoning flag unchanged; setOptions maps "on"
    // to true and "off" to false.
    @Option(name = { "--reasoning" },
            allowedValues = {
                    "on", "off"
            },
            description = "Switch reasoning boolean value previously specified for this stored query. " +
                          "If this flag is set then the stored query will always be executed with reasoning " +
                          "even if the reasoning is not enabled for the connection explicitly. The stored " +
                          "query will use the default reasoning schema. ")
    public String mReasoning;

    @Option(name = { "--schema" },
            description = "Specify the reasoning schema that will be used for this query. If this flag is set then the stored query " +
                          " will always be executed with the specified schema even if the reasoning is not enabled for the connection " +
                          "explicitly or the connection has another schema specified.")
    public String mSchema;

    // Read with Boolean.parseBoolean, so any value other than "true" in any letter case counts as
    // false and zeroes all trigger settings.
    @Option(name = { "--trigger" },
            description = "Is this a query whose results will be watched.")

    public String mTrigger = null;

    // The trigger numbers stay strings and are parsed only when --trigger is true; a non-numeric
    // value throws NumberFormatException from Integer.parseInt.
    @Option(name = { "--trigger-limit" },
            title = "limit",
            description = "Number of results which will be watched.")
    public String mTriggerLimit;

    @Option(name = { "--trigger-schedule" },
            title = "schedule",
            description = "Frequency of the trigger notifications in seconds. Should the contents of the query change, updates will be send.")
    public String mTriggerFrequency;

    @Option(name = { "--trigger-timeout" },
            title = "timeout",
            description = "Timeout used for trigger querys in seconds. If the query does not return in this time, the trigger will be disabled.")
    public String mTriggerTimeout;

    @Arguments(required = true, title = "storedQueryName",
            description = "The name of the stored query")
    public String mStoredQueryName;

    @Inject
    public StoredQuerySet(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure(final AdminConnection theConn) throws DrasatorException {
        StoredQuery aStoredQuery = theConn.getStoredQueries().get(mStoredQueryName);
        // The builder starts as a copy of the stored query, so any field not set below keeps its
        // stored value.
        ImmutableStoredQuery.Builder aBuilder = new ImmutableStoredQuery.Builder(aStoredQuery);
        // These namespaces let annotation keys and values use the prefixes available for the
        // query's database.
        Iterable<Namespace> aNamespaces = StoredQueryAdd.getNamespaceIterable(aStoredQuery.getDatabase(), theConn);
        // Appending is also the path when the query has no annotations, since there is nothing to
        // replace.
        if (mAppend || aStoredQuery.getAnnotations().isEmpty()) {
            readAnnotations(mAnnotations, aNamespaces)
                    .forEach(aBuilder::annotation);
        } else {
            final Multimap<IRI, Value> originalAnnotations = aStoredQuery.getAnnotations();
            final Map<IRI, Value> annotationsToBeSet = readAnnotations(mAnnotations, aNamespaces);
            // Clearing and rebuilding lets a given key drop all its old values. For example,
            // stored k=[a,b] and m=[c] with -a k=d gives k=[d] and m=[c].
            aBuilder.clearAnnotations();
            for (IRI annotationKey : originalAnnotations.keySet()) {
                if (annotationsToBeSet.containsKey(annotationKey)) {
                    aBuilder.annotation(annotationKey, annotationsToBeSet.get(annotationKey));
                    // The key is removed so that only keys new to the query remain for the final
                    // forEach.
                    annotationsToBeSet.remove(annotationKey);
                } else {
                    for (Value annotationValue : originalAnnotations.get(annotationKey)) {
                        aBuilder.annotation(annotationKey, annotationValue);
                    }
                }
            }
            // Keys the query did not have before are added after the kept and replaced ones.
            annotationsToBeSet.forEach(aBuilder::annotation);
        }
        // This is printed before setOptions and update run, so it appears even if either of them
        // then fails.
        System.out.println(get("stored.set", mStoredQueryName));
        setOptions(aBuilder, aStoredQuery, theConn);
        // The result replaces the stored query under its name through update, which is why the
        // query must already exist.
        theConn.getStoredQueries().update(aBuilder.build());
    }

    // Parses each key=value string into an IRI key and an RDF value with a Turtle value parser.
    // The result holds one value per key, so a key given twice keeps the last value. Empty input
    // returns an empty map without creating a parser.
    protected static Map<IRI, Value> readAnnotations(final Collection<String> theAnnotations, final Iterable<Namespace> theNamespaces) throws CliException {
        final Map<IRI, Value> aAnnotationMultiMap = Maps.newHashMap();
        if (!theAnnotations.isEmpty()) {
            TurtleValueParser aParser;
            // The default namespaces are used when none are supplied or the supplied set is empty.
            if (theNamespaces != null && !Iterables.isEmpty(theNamespaces)) {
                aParser = new TurtleValueParser(theNamespaces);
            } else {
                aParser = new TurtleValueParser(Namespaces.DEFAULT);
            }

            for (String aAnnotation : theAnnotations) {
                // The limit of 2 splits at the first '=' only, so a value may itself contain '=';
                // for example ex:k="a=b" gives key ex:k and value "a=b".
                final String[] aOptionPair = aAnnotation.split("=", 2);
                if (aOptionPair.length != 2) {
                    throw new CliException("Missing '=' for option: " + aAnnotation);
                }

                try {
                    // The cast sits inside the try, so a key that parses to something other than
                    // an IRI also ends in the same CliException.
                    aAnnotationMultiMap.put((IRI) aParser.parse(aOptionPair[0]), aParser.parse(aOptionPair[1]));
                } catch (Exception e) {
                    throw new CliException("Invalid option key or value: " + aAnnotation, e);
                }
            }
        }
        return aAnnotationMultiMap;
    }

    // Applies only the options given on the command line; each null option leaves the copied value
    // in the builder untouched.
    private void setOptions(ImmutableStoredQuery.Builder theBuilder, StoredQuery theStoredQuery, AdminConnection theConn) {
        if (mQuery != null) {
            theBuilder.query(CliUtil.cleanQuery(mQuery));
        }

        if (mDb != null) {
            theBuilder.database(mDb);
        }

        if (mDescription != null) {
            theBuilder.description(mDescription);
        }

        if (mReasoning != null) {
            // on keeps the query's schema, "default" when it had none; off drops it
            theBuilder.reasoning(mReasoning.equals("on"));
        }
        if (mSchema != null) {
            theBuilder.schema(mSchema);
        }

        // Sharing is switched off only when the query is currently shared and --private is given.
        if (theStoredQuery.isShared() && mPrivate) {
            theBuilder.shared(false);
        }

        if (mTrigger != null) {

            final boolean isTrigger = Boolean.parseBoolean(mTrigger);
            // When true, only the trigger numbers actually given change; when false, all three are
            // reset to 0.
            if (isTrigger) {
                if (mTriggerLimit != null) {
                    theBuilder.triggerLimit(Integer.parseInt(mTriggerLimit));
                }

                if (mTriggerFrequency != null) {
                    theBuilder.triggerSchedule(Integer.parseInt(mTriggerFrequency));
                }

                if (mTriggerTimeout != null) {
                    theBuilder.triggerTimeout(Integer.parseInt(mTriggerTimeout));
                }
            }
            else {
                theBuilder.triggerLimit(0);
                theBuilder.triggerSchedule(0);
                theBuilder.triggerTimeout(0);
            }
        }

        // The creator is set explicitly from the stored query after all other options, so the
        // update keeps the original creator.
        theBuilder.creator(theStoredQuery.getCreator());
    }
}
