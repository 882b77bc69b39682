/*
 * Prints one stored query, found by name, as a table of its settings followed by its annotations.
 * populateOptionPairMap collects the settings in display order, adding trigger details and status
 * when the query is a trigger. All annotations are shown, or only those whose keys were given with
 * -a and parsed by readOptions. The namespaces of the query's database, from
 * StoredQueryAdd.getNamespaceIterable, go to StoredQueryIO.writeTable along with the rows.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.common.rdf.rio.TurtleValueParser;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.StoredQuery;
import com.selrobex.drasator.StoredQueryIO;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Value;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * <p>Implementation of a command to get the options details of the stored query.</p>
 */
@Command(name = "get",
         description = "Gets the specified or all of the annotations of an existing stored query.",
         discussion  = "Gets the specified or all of the annotations of an existing stored query. The annotations are listed as IRI key and RDF Value value pairs.",
         examples    = {"* Gets the RDF Value(s) information for the specified IRI keys previously added as pairs to the stored query",                         
                        "  $ drasator-admin stored get queryName -a IRI_key1 IRI_key2",
                        "",
                        "* Gets the RDF Value(s) information for all the IRI keys previously added as pairs to the stored query", 
                        "  $ drasator-admin stored get queryName",
                        ""})
public final class StoredQueryGet extends SecureDrasatorAdminCommand<Void> {

    // Name of the stored query to look up; the value is passed straight to StoredQueries.get.
    @Arguments(required = true, title = "storedQueryName", description = "The file containing the RDF serialization of the stored queries.")
    public String mStoredQueryName;

    // Each entry is an annotation key written as an IRI in Turtle syntax, and an empty list means
    // all annotations are printed.
    @Option(name = {"-a", "--annotation"}, description = "One or more configuration annotations to set for a database. "
                                                       + "Each option is IRI keys; multiple annotations are separated by whitespaces, e.g., "
                                                       + "'-o \"IRI_key1 IRI_key2\"'. ", title = "options", arity = Integer.MAX_VALUE)
    public List<String> mAnnotations = Lists.newArrayList();

    @Inject
    public StoredQueryGet(PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure(AdminConnection theConn) throws DrasatorException {
          
        StoredQuery aStoredQuery = theConn.getStoredQueries().get(mStoredQueryName); 

        Map<String,String> optionPairsToPrint = populateOptionPairMap(aStoredQuery);
        
        Multimap<IRI, Value> annotations = aStoredQuery.getAnnotations();

        // Namespaces come from the query's own database, with the defaults used for '*' or when
        // they can't be read.
        Iterable<Namespace> aNamespaces = StoredQueryAdd.getNamespaceIterable(aStoredQuery.getDatabase(), theConn);

        try {
            if (mAnnotations.isEmpty()) {
                StoredQueryIO.writeTable(optionPairsToPrint, annotations.entries(), aNamespaces, System.out);
            }
            else {
                // Keys are matched by IRI equality against each annotation entry.
                Collection<IRI> aIRIs = readOptions(mAnnotations);
                // an annotation key may have several values, so all matching entries are kept
                List<Map.Entry<IRI, Value>> aIRIValues = annotations.entries().stream().filter(entry -> aIRIs.contains(entry.getKey()))
                                                                             .collect(Collectors.toList());
                StoredQueryIO.writeTable(optionPairsToPrint, aIRIValues, aNamespaces, System.out);
            }
        }
        catch (Exception e) {
            // DrasatorException and unchecked exceptions pass through, and anything else is
            // wrapped in CliException.
            Throwables.propagateIfPossible(e, DrasatorException.class);
            throw new CliException(e);
        }
    }       

    /**
     * Parse the options IRIs from the list of string
     *
     * @param theOptions the IRI keys as strings
     * @return the parsed IRIs
     */
    protected Collection<IRI> readOptions(final Collection<String> theOptions) {

        // Keys are parsed with the default namespaces only, not the database's own namespaces that
        // the table output uses.
        final TurtleValueParser aParser = new TurtleValueParser(Namespaces.DEFAULT);

        // A set, so a key given twice is looked up only once.
        final Collection<IRI> aIRIs = Sets.newHashSet();

        for (String aOption : theOptions) {
            try {
                // A token that parses to something other than an IRI, such as a literal, fails the
                // cast and is reported the same way as a parse error.
                aIRIs.add((IRI)aParser.parse(aOption));
            }
            catch (Exception e) {
                throw new CliException("Invalid IRI supplied as option key: " + aOption);
            }
        }

        return aIRIs;
    }

    // Holds one key string and one value string; there are no setters, so both stay as
    // constructed.
    static class StoredQueryOptionPair {
        
        private String mKey;
        private String mValue;

        public StoredQueryOptionPair(String key, String value) {
            mKey = key;
            mValue = value;
        }

        public String getKey() {
            return mKey;
        }

        public String getValue() {
            return mValue;
        }
    }

    /**
     * Populate a map of stored query details
     * 
     * @param theStoredQuery the stored query to describe
     * @return the details to print, in display order
     */
    private Map<String,String> populateOptionPairMap(StoredQuery theStoredQuery) {

        // LinkedHashMap keeps insertion order, so the rows print in the order they are put here.
        Map<String,String> optionPairsToPrint = new LinkedHashMap<>();
        
        optionPairsToPrint.put("Name",           theStoredQuery.getName());  
        optionPairsToPrint.put("Query String",   theStoredQuery.getQuery());
        optionPairsToPrint.put("Database",       theStoredQuery.getDatabase());
        optionPairsToPrint.put("Reasoning",      String.valueOf(theStoredQuery.isReasoning()));
        optionPairsToPrint.put("Shared",         String.valueOf(theStoredQuery.isShared()));
        optionPairsToPrint.put("Creator",        theStoredQuery.getCreator());

        // Schema and description rows are left out when null rather than printed as null.
        if (theStoredQuery.getSchema() != null) 
            optionPairsToPrint.put("Schema",theStoredQuery.getSchema());

        if (theStoredQuery.getDescription() != null)
            optionPairsToPrint.put("Description",theStoredQuery.getDescription());

        if (theStoredQuery.isTrigger()) {
            /* Format times in the system's time zone using the medium localized style */
            DateTimeFormatter dtf = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM);

            optionPairsToPrint.put("Trigger", "Yes");
            optionPairsToPrint.put("Trigger Limit", String.valueOf(theStoredQuery.getTriggerLimit()));
            // A schedule or timeout of 0 means unset, so those rows are omitted. Values are shown
            // as seconds, so 15 prints as 15s.
            if (theStoredQuery.getTriggerSchedule()>0){
                optionPairsToPrint.put("Trigger Frequency", theStoredQuery.getTriggerSchedule() + "s");
            }
            if (theStoredQuery.getTriggerTimeout()>0){
                optionPairsToPrint.put("Trigger Timeout", theStoredQuery.getTriggerTimeout() + "s");
            }

            StoredQuery.TriggerStatus triggerStatus = theStoredQuery.getTriggerStatus();
            // Status rows appear only when the server returned a status.
            if (triggerStatus != null) {
                optionPairsToPrint.put("Trigger Last Run", format(dtf, triggerStatus.lastRunTime));
                // A planned run is listed only after at least one run and only while there is no
                // error message.
                if (triggerStatus.lastRunTime>0 && triggerStatus.errorMessage == null){
                    long nextRun = triggerStatus.nextRunTime;
                    optionPairsToPrint.put("Trigger Planned Run", format(dtf, nextRun));
                }
                optionPairsToPrint.put("Trigger Last Change", format(dtf, triggerStatus.lastChangeTime));
                // An empty error message is treated as no error.
                if (triggerStatus.errorMessage != null && !triggerStatus.errorMessage.isEmpty()){
                    optionPairsToPrint.put("Trigger Status", triggerStatus.errorMessage);
                }
                optionPairsToPrint.put("Trigger Payload Type", theStoredQuery.getTriggerPayloadType().name());
            }
        }
        return optionPairsToPrint;
    }

    // Times are epoch milliseconds. Zero or negative means the event has not happened and prints
    // as 'Never'; any other value is shown in the system default time zone.
    private String format(DateTimeFormatter fmt, long millis) {
        if (millis <= 0) {
            return "Never";
        }
        return fmt.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
    }
}
