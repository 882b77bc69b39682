/*
 * Converts stored queries to and from RDF statements under one fixed namespace, and prints a
 * query's attributes and annotations as a two-column text table. Writing maps each query to a
 * subject IRI derived from its full path and sends its type, field and annotation statements to a
 * consumer; the set-based and handler-based variants both funnel into that consumer method.
 * Reading finds the subjects typed as stored queries and rebuilds each one from every statement
 * about it, so unknown predicates and extra types come back as annotations. The reserved type and
 * property sets guard annotations so that a write-then-read round trip cannot mistake them for
 * fields.
 */
package com.selrobex.drasator;

import com.selrobex.common.dataexporter.TextTabularOutput;
import com.selrobex.common.rdf.rio.TurtleValueWriter;
import com.google.common.collect.ImmutableSet;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Namespace;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.StatementPattern;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.io.RDFHandler;
import com.drasator.stark.vocabs.RDF;

import java.io.OutputStream;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

/**
 * <p>Utilities for conversion between {@link StoredQuery} and RDF</p>
 *
 */
public class StoredQueryIO {

    /**
     * Terms of the stored-query vocabulary; every term is formed by appending a local name to NS,
     * except group, which uses the SQ sub-namespace.
     */
    public static class Vocabulary {
        public static final String NS = "http://system.drasator.com/";
        public static final String SQ = NS + "sq/";

        /**
         * The top-level entity type used to identify stored queries.
         */
        public static final IRI StoredQuery = Values.iri(NS + "StoredQuery");

        /**
         * Type used to indicate shared stored queries.
         */
        public static final IRI SharedQuery = Values.iri(NS + "SharedQuery");

        /**
         * Type used to indicate stored queries which support reasoning.
         */
        public static final IRI ReasoningQuery = Values.iri(NS + "ReasoningQuery");

        /**
         * Property indicating the name of a stored query.
         */
        public static final IRI queryName = Values.iri(NS + "queryName");
        public static final IRI queryPath = Values.iri(NS + "queryPath");
        public static final IRI queryId = Values.iri(NS + "queryId");
        public static final IRI queryDescription = Values.iri(NS + "queryDescription");
        public static final IRI queryString = Values.iri(NS + "queryString");
        public static final IRI queryDatabase = Values.iri(NS + "queryDatabase");
        public static final IRI queryCreator = Values.iri(NS + "queryCreator");
        public static final IRI querySchema = Values.iri(NS + "querySchema");
        public static final IRI queryLanguage = Values.iri(NS + "queryLanguage");

        public static final IRI group = Values.iri(SQ + "group");

        public static final IRI SPARQL = Values.iri(NS + "SPARQL");
        public static final IRI GRAPHQL = Values.iri(NS + "GraphQL");

        public static final IRI VOICEBOX_QUESTIONS = Values.iri(NS + "VoiceboxQuestions");
        public static final IRI voiceboxQuestion = Values.iri(NS + "voiceboxQuestion");

        public static final IRI triggerLimit = Values.iri(NS + "triggerLimit");

        public static final IRI triggerSchedule = Values.iri(NS + "triggerSchedule");

        public static final IRI triggerTimeout = Values.iri(NS + "triggerTimeout");

        public static final IRI triggerError = Values.iri(NS + "triggerError");
        /**
         * The local names of these status predicates (triggerLastRun and so on) differ from the
         * field names, so look statements up by the IRI value rather than by the field name.
         */
        public static final IRI triggerStatusLastRun = Values.iri(NS + "triggerLastRun");
        public static final IRI triggerStatusNextRun = Values.iri(NS + "triggerNextRun");
        public static final IRI triggerStatusLastChange = Values.iri(NS + "triggerLastChange");
        public static final IRI triggerPayloadType = Values.iri(NS + "triggerPayloadType");
    }

    /**
     * Types and properties that toRDF writes itself; an annotation using one of them is rejected
     * so that, on read, it cannot be taken for a field or flag.
     */
    private static final Set<IRI> RESERVED_TYPES = ImmutableSet.of(Vocabulary.StoredQuery, Vocabulary.SharedQuery, Vocabulary.ReasoningQuery);
    private static final Set<IRI> RESERVED_PROPS = ImmutableSet.of(Vocabulary.queryName, Vocabulary.queryPath, Vocabulary.queryId, Vocabulary.queryDescription, Vocabulary.queryString, Vocabulary.queryDatabase, Vocabulary.queryCreator, Vocabulary.querySchema);

    /**
     * Builds one query per statement of the form (s, rdf:type, StoredQuery) and rescans all of
     * stmts for each subject, so stmts must support repeated iteration. A type statement that
     * occurs twice yields that query twice, and a subject lacking the type is skipped even if it
     * has query properties.
     */
    public static List<StoredQuery> fromRDF(Iterable<Statement> stmts) {
        return StreamSupport.stream(stmts.spliterator(), false)
                .filter(StatementPattern.po(RDF.TYPE, Vocabulary.StoredQuery))
                .map(stmt -> fromRDF(stmt.subject(), stmts))
                .collect(Collectors.toList());
    }

    /**
     * Reads only statements whose subject is res; the builder starts unshared, and each statement
     * sets one field or adds one annotation.
     */
    public static ImmutableStoredQuery fromRDF(Resource res, Iterable<Statement> stmts) {
        ImmutableStoredQuery.Builder bld = ImmutableStoredQuery.builder().shared(false);
        StreamSupport.stream(stmts.spliterator(), false)
                .filter(StatementPattern.s(res))
                .forEach(bgpStmt -> {
                    IRI pred = bgpStmt.predicate();
                    Value obj = bgpStmt.object();
                    // The StoredQuery type itself is dropped, SharedQuery and ReasoningQuery
                    // become flags, and any other rdf:type value is kept as an (rdf:type, value)
                    // annotation.
                    if (pred.equals(RDF.TYPE)) {
                        if (!obj.equals(Vocabulary.StoredQuery)) {
                            if (obj.equals(Vocabulary.SharedQuery)) {
                                bld.shared(true);
                            } else if (obj.equals(Vocabulary.ReasoningQuery)) {
                                bld.reasoning(true);
                            } else {
                                bld.annotation(pred, obj);
                            }
                        }
                    } else if (pred.equals(Vocabulary.queryName)) {
                        // Field predicates expect literal objects; an IRI or blank node here fails
                        // the cast with ClassCastException.
                        bld.name(((Literal)obj).label());
                    } else if (pred.equals(Vocabulary.queryPath)) {
                        // Inverse of the join in toRDF: "reports/daily" becomes [reports, daily].
                        // String.split drops trailing empty parts, so "a/b/" also gives [a, b].
                        bld.path(List.of(((Literal)obj).label().split("/")));
                    } else if (pred.equals(Vocabulary.queryId)) {
                        bld.id(((Literal)obj).label());
                    } else if (pred.equals(Vocabulary.queryDescription)) {
                        bld.description(((Literal)obj).label());
                    } else if (pred.equals(Vocabulary.queryString)) {
                        bld.query(((Literal)obj).label());
                    } else if (pred.equals(Vocabulary.queryCreator)) {
                        bld.creator(((Literal)obj).label());
                    } else if (pred.equals(Vocabulary.queryDatabase)) {
                        bld.database(((Literal)obj).label());
                    } else if (pred.equals(Vocabulary.querySchema)) {
                        bld.schema(((Literal)obj).label());
                    } else if (pred.equals(Vocabulary.triggerLimit)) {
                        // Limit, schedule and timeout are read as ints, while the three status
                        // times below are read as longs.
                        bld.triggerLimit(Literal.intValue((Literal) obj));
                    } else if (pred.equals(Vocabulary.triggerSchedule)) {
                        bld.triggerSchedule(Literal.intValue((Literal) obj));
                    } else if (pred.equals(Vocabulary.triggerTimeout)) {
                        bld.triggerTimeout(Literal.intValue((Literal) obj));
                    } else if (pred.equals(Vocabulary.triggerStatusLastRun)) {
                        bld.triggerLastRun(Literal.longValue((Literal) obj));
                    } else if (pred.equals(Vocabulary.triggerStatusNextRun)) {
                        bld.triggerNextRun(Literal.longValue((Literal) obj));
                    } else if (pred.equals(Vocabulary.triggerStatusLastChange)) {
                        bld.triggerLastChange(Literal.longValue((Literal) obj));
                    } else if (pred.equals(Vocabulary.triggerError)) {
                        bld.triggerErrorMessage(((Literal)obj).label());
                    } else if (pred.equals(Vocabulary.triggerPayloadType)) {
                        // The label must be the exact name of a TriggerPayloadType constant, as
                        // written by toRDF with name(); any other label makes valueOf throw
                        // IllegalArgumentException.
                        bld.triggerPayloadType(StoredQuery.TriggerPayloadType.valueOf(((Literal)obj).label()));
                    } else {
                        // Predicates with no branch above, such as queryLanguage, group and
                        // voiceboxQuestion, are kept as annotations.
                        bld.annotation(pred, obj);
                    }
                });
        return bld.build();
    }

    /**
     * Subject IRI for a query: NS + "Query-" + the full path with every "/" turned into "-". For
     * example, the full path "team/daily" gives NS + "Query-team-daily".
     */
    static IRI storedQueryIri(StoredQuery query) {
        return Values.iri(Vocabulary.NS + "Query-" + StoredQuery.getFullPath(query).replaceAll("/", "-"));
    }

    /**
     * Same as toRDF(query, false), so trigger status statements are left out.
     */
    public static Set<Statement> toRDF(StoredQuery query) {
        return toRDF(query, false);
    }

    public static Set<Statement> toRDF(StoredQuery query, boolean trigStatus) {
        // The capacity is only a sizing hint: the fixed statements plus one per annotation. The
        // set also drops duplicate statements.
        Set<Statement> set = new HashSet<>(7 + query.getAnnotations().size());
        toRDF(query, trigStatus, set::add);
        return set;
    }

    /**
     * Emits statements one at a time. If an annotation is rejected, the exception comes after
     * earlier statements have already reached the consumer, so a consumer with side effects may be
     * left holding part of a query.
     */
    public static void toRDF(final StoredQuery query, final boolean trigStatus, final Consumer<Statement> consumer) {
        Resource res = storedQueryIri(query);

        consumer.accept(Values.statement(res, RDF.TYPE, Vocabulary.StoredQuery));
        if (query.isShared()) {
            consumer.accept(Values.statement(res, RDF.TYPE, Vocabulary.SharedQuery));
        }
        if (query.isReasoning()) {
            consumer.accept(Values.statement(res, RDF.TYPE, Vocabulary.ReasoningQuery));
        }
        consumer.accept(Values.statement(res, Vocabulary.queryName, Values.literal(query.getName())));
        // Skipping an empty path avoids writing "", which fromRDF would split back into the
        // one-element list [""].
        if (!query.getPath().isEmpty()) {
            consumer.accept(Values.statement(res, Vocabulary.queryPath, Values.literal(String.join("/", query.getPath()))));
        }
        if (query.getDescription() != null) {
            consumer.accept(Values.statement(res, Vocabulary.queryDescription, Values.literal(query.getDescription())));
        }
        // The id is read through a cast, so a StoredQuery that is not an ImmutableStoredQuery
        // fails here with ClassCastException.
        consumer.accept(Values.statement(res, Vocabulary.queryId, Values.literal(((ImmutableStoredQuery)query).getId())));
        consumer.accept(Values.statement(res, Vocabulary.queryString, Values.literal(query.getQuery())));
        consumer.accept(Values.statement(res, Vocabulary.queryCreator, Values.literal(query.getCreator())));
        consumer.accept(Values.statement(res, Vocabulary.queryDatabase, Values.literal(query.getDatabase())));

        String schema = query.getSchema();
        // A null or default schema is not written, so reading the query back leaves the schema
        // unset rather than storing the default name.
        if (schema != null && !Schemas.isDefault(schema)) {
            consumer.accept(Values.statement(res, Vocabulary.querySchema, Values.literal(schema)));
        }

        // Annotations are checked as they are written. A reserved property, or rdf:type with a
        // reserved type, throws IllegalArgumentException; rdf:type with any other value passes,
        // and fromRDF returns it as an annotation.
        for(Map.Entry<IRI, Value> anno : query.getAnnotations().entries()) {
            IRI prop = anno.getKey();
            Value obj = anno.getValue();
            if (RESERVED_PROPS.contains(prop)) {
                throw new IllegalArgumentException("Reserved property used in annotations: " + anno);
            } else if (prop.equals(RDF.TYPE) && obj instanceof IRI && RESERVED_TYPES.contains((IRI)obj)) {
                throw new IllegalArgumentException("Reserved type used in annotations: " + anno);
            } else {
                consumer.accept(Values.statement(res, prop, obj));
            }
        }

        // Trigger statements appear only for trigger queries. Limit and timeout are omitted when
        // zero or negative, while schedule and payload type are always written.
        if (query.isTrigger()) {
            if (query.getTriggerLimit() > 0) {
                consumer.accept(Values.statement(res, Vocabulary.triggerLimit, Values.literal(query.getTriggerLimit())));
            }

            consumer.accept(Values.statement(res, Vocabulary.triggerSchedule, Values.literal(query.getTriggerSchedule())));

            if (query.getTriggerTimeout() > 0) {
                consumer.accept(Values.statement(res, Vocabulary.triggerTimeout, Values.literal(query.getTriggerTimeout())));
            }

            // Stored as the enum constant name so that fromRDF can restore it with valueOf.
            consumer.accept(Values.statement(res, Vocabulary.triggerPayloadType, Values.literal(query.getTriggerPayloadType().name())));

            StoredQuery.TriggerStatus status = query.getTriggerStatus();
            // Runtime status is written only when trigStatus is set and a status exists. Its three
            // times are always written together, and the error only when it is not null.
            if (trigStatus && status != null) {
                consumer.accept(Values.statement(res, Vocabulary.triggerStatusLastRun, Values.literal(status.lastRunTime)));
                consumer.accept(Values.statement(res, Vocabulary.triggerStatusNextRun, Values.literal(status.nextRunTime)));
                consumer.accept(Values.statement(res, Vocabulary.triggerStatusLastChange, Values.literal(status.lastChangeTime)));

                if (status.errorMessage != null) {
                    consumer.accept(Values.statement(res, Vocabulary.triggerError, Values.literal(status.errorMessage)));
                }
            }
        }
    }

    /**
     * Wraps the statements of all queries in one handler session: start, the "system" prefix for
     * NS, every query's statements, then end. An exception from any query stops the loop before
     * end is called.
     */
    public static void toRDF(Iterable<StoredQuery> queries, boolean trigStatus, RDFHandler handler) {
        handler.start();
        handler.namespace("system", Vocabulary.NS);
        queries.forEach(q -> toRDF(q, trigStatus, handler::handle));
        handler.end();
    }

    /**
     * Prints one row per entry of storedQueryInfoMap in the map's own iteration order. It then
     * prints one "Annotation" row per annotation, rendered as key=value in Turtle form with the
     * given namespaces available as prefixes.
     */
    public static void writeTable(Map<String, String> storedQueryInfoMap, Collection<Map.Entry<IRI, Value>> annotations, Iterable<Namespace> namespaces, OutputStream out) {
        final TurtleValueWriter vw = new TurtleValueWriter(namespaces);
        final String[] columns = {"Stored Query Attribute", "Value"};
        final TextTabularOutput formatter = new TextTabularOutput(out, columns);

        storedQueryInfoMap.forEach((e1, e2) ->  formatter.addRow(e1, e2));

        // Annotations are ordered by the string form of the value, then by the key for equal
        // values. For example, (p2, "a") comes before (p1, "b"), and (p1, "a") comes before (p2,
        // "a").
        Comparator<Map.Entry<IRI,Value>> f2 = Comparator.comparing(e -> e.getValue().toString());
        Comparator<Map.Entry<IRI,Value>> f1 = f2.thenComparing(e -> e.getKey().toString());
        annotations.stream().sorted(f1).collect(Collectors.toList())
                .forEach(e1 -> formatter.addRow("Annotation", vw.write(e1.getKey()) + "=" + vw.write(e1.getValue())));

        formatter.output();
    }
}
