/*
 * Converts stored queries to and from RDF statements, using a fixed vocabulary under one system
 * namespace. Writing emits type statements for the stored, shared and reasoning flags, literal
 * statements for the query's fields, then one statement per annotation. Reading groups statements
 * by subject and maps the same predicates back onto an ImmutableStoredQuery builder, sending
 * anything it does not recognise to annotations. The reserved type and property sets stop
 * annotations from colliding with the fields on write.
 */
package com.selrobex.drasator;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.StatementPattern;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.io.RDFHandler;
import com.drasator.stark.vocabs.RDF;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

/**
 * Convert to and from stored queries
 *
 */
public class StoredQueryIO {

    /**
     * Each term is NS followed by a local name; for example, queryName is NS plus "queryName".
     */
    public static class Vocabulary {

        public static final String NS = "http://system.drasator.com/";

        public static final IRI StoredQuery = Values.iri(NS + "StoredQuery");
        public static final IRI SharedQuery = Values.iri(NS + "SharedQuery");
        public static final IRI ReasoningQuery = Values.iri(NS + "ReasoningQuery");
        public static final IRI queryName = Values.iri(NS + "queryName");
        public static final IRI queryDescription = Values.iri(NS + "queryDescription");
        public static final IRI queryString = Values.iri(NS + "queryString");
        public static final IRI queryDatabase = Values.iri(NS + "queryDatabase");
        public static final IRI queryCreator = Values.iri(NS + "queryCreator");
        public static final IRI querySchema = Values.iri(NS + "querySchema");
        public static final IRI queryLanguage = Values.iri(NS + "queryLanguage");

        public static final IRI SPARQL = Values.iri(NS + "SPARQL");
        public static final IRI GRAPHQL = Values.iri(NS + "GraphQL");
    }

    /**
     * Types an annotation may not assert with rdf:type, because toRDF already writes them from the
     * query's flags.
     */
    private static Set<IRI> RESERVED_TYPES = ImmutableSet.of(Vocabulary.StoredQuery, Vocabulary.SharedQuery, Vocabulary.ReasoningQuery);

    /**
     * Predicates an annotation may not use, because toRDF writes them from the query's own fields;
     * queryLanguage is not listed, so it passes as an ordinary annotation.
     */
    private static Set<IRI> RESERVED_PROPS = ImmutableSet.of(Vocabulary.queryName, Vocabulary.queryDescription, Vocabulary.queryString, Vocabulary.queryDatabase, Vocabulary.queryCreator, Vocabulary.querySchema);

    /**
     * Convert a collection of statements to a list of stored queries
     */
    public static List<StoredQuery> fromRDF(Iterable<Statement> statements) {
        // Rebuilds each subject typed StoredQuery by scanning the whole input again, so the
        // statements must be iterable more than once. If the input repeats that type statement,
        // the subject appears twice in the list.
        return StreamSupport.stream(statements.spliterator(), false)
                            .filter(StatementPattern.po(RDF.TYPE, Vocabulary.StoredQuery))
                            .map(stmt -> fromRDF(stmt.subject(), statements))
                            .collect(Collectors.toList());
    }

    public static ImmutableStoredQuery fromRDF(Resource subj, Iterable<Statement> statements) {
        // Shared starts as false, so a missing SharedQuery type reads as unshared; the other
        // fields are set only when their statements are present.
        ImmutableStoredQuery.Builder builder = ImmutableStoredQuery.builder()
                                                                   .shared(false);

        StreamSupport.stream(statements.spliterator(), false)
                     .filter(StatementPattern.s(subj))
                     .forEach(aStatement -> {
                         IRI pred = aStatement.predicate();
                         Value obj = aStatement.object();

                         // The three reserved types set flags, with StoredQuery adding nothing;
                         // any other type is kept as an rdf:type annotation, which matches how
                         // toRDF writes annotation types.
                         if (pred.equals(RDF.TYPE)) {
                             if (obj.equals(Vocabulary.StoredQuery)) {
                                // no-op
                             }
                             else if(obj.equals(Vocabulary.SharedQuery)) {
                                 builder.shared(true);
                             }
                             else if(obj.equals(Vocabulary.ReasoningQuery)) {
                                 builder.reasoning(true);
                             }
                             else {
                                 builder.annotation(pred, obj);
                             }
                         }
                         else if (pred.equals(Vocabulary.queryName)) {
                             // Reserved properties must carry literals: a non-literal object
                             // throws ClassCastException, and only the label is kept, without
                             // datatype or language.
                             builder.name(((Literal) obj).label());
                         }
                         else if (pred.equals(Vocabulary.queryDescription)) {
                             builder.description(((Literal) obj).label());
                         }
                         else if (pred.equals(Vocabulary.queryString)) {
                             builder.query(((Literal) obj).label());
                         }
                         else if (pred.equals(Vocabulary.queryCreator)) {
                             builder.creator(((Literal) obj).label());
                         }
                         else if (pred.equals(Vocabulary.queryDatabase)) {
                             builder.database(((Literal) obj).label());
                         }
                         else if (pred.equals(Vocabulary.querySchema)) {
                             builder.schema(((Literal) obj).label());
                         }
                         // other provenance properties
                         else {
                             // Any other predicate, including queryLanguage, becomes an annotation
                             // with its object unchanged.
                             builder.annotation(pred, obj);
                         }
                     });

        return builder.build();
    }

    /**
     * Convert a stored query into a set of statements
     */
    public static Set<Statement> toRDF(StoredQuery query) {
        // 7 is only a capacity hint; the HashSet grows as needed and drops exact duplicate
        // statements.
        Set<Statement> graph = Sets.newHashSetWithExpectedSize(7 + query.getAnnotations().size());
        toRDF(query, graph::add);
        return graph;
    }

    public static void toRDF(StoredQuery query, Consumer<Statement> consumer) {
        // The subject is the namespace plus "Query" plus the name, so the name "sales" gives NS +
        // "Querysales", and queries with equal names share one subject.
        Resource theResult = Values.iri("http://system.drasator.com/Query" + query.getName());
        consumer.accept(Values.statement(theResult, RDF.TYPE, Vocabulary.StoredQuery));
        if(query.isShared()) {
            consumer.accept(Values.statement(theResult, RDF.TYPE, Vocabulary.SharedQuery));
        }
        if(query.isReasoning()) {
            consumer.accept(Values.statement(theResult, RDF.TYPE, Vocabulary.ReasoningQuery));
        }

        consumer.accept(Values.statement(theResult, Vocabulary.queryName, Values.literal(query.getName())));
        // A null description writes nothing, and reading back leaves the description unset.
        if(query.getDescription() != null) {
            consumer.accept(Values.statement(theResult, Vocabulary.queryDescription, Values.literal(query.getDescription())));
        }
        consumer.accept(Values.statement(theResult, Vocabulary.queryString, Values.literal(query.getQuery())));
        consumer.accept(Values.statement(theResult, Vocabulary.queryCreator, Values.literal(query.getCreator())));
        consumer.accept(Values.statement(theResult, Vocabulary.queryDatabase, Values.literal(query.getDatabase())));
        // Schema is omitted when it is null or equal to Schemas.DEFAULT, so both cases read back
        // as an unset schema.
        if(query.getSchema() != null && !Schemas.isDefault(query.getSchema())) {
            consumer.accept(Values.statement(theResult, Vocabulary.querySchema, Values.literal(query.getSchema())));
        }

        for (Map.Entry<IRI, Value> aAnnotation : query.getAnnotations().entries()) {
            IRI property = aAnnotation.getKey();
            Value value = aAnnotation.getValue();

            // Annotations are checked after the fixed statements have been sent, so the consumer
            // has already received those statements when IllegalArgumentException is thrown.
            if (RESERVED_PROPS.contains(property)) {
                throw new IllegalArgumentException("Reserved property used in annotations: " + aAnnotation);
            }

            if (property.equals(RDF.TYPE) && RESERVED_TYPES.contains(value)) {
                throw new IllegalArgumentException("Reserved type used in annotations: " + aAnnotation);
            }

            consumer.accept(Values.statement(theResult, property, value));
        }
    }

    /**
     * Convert stored queries into statements and send them to an RDFHandler
     */

    public static void toRDF(Iterable<StoredQuery> queries, RDFHandler handler) {
        // Declares the "system" prefix before any statement; an exception from one query
        // propagates before end() is called.
        handler.start();
        handler.namespace("system", Vocabulary.NS);

        // Each query streams its statements straight into handler.handle, with no intermediate
        // set.
        queries.forEach(q -> StoredQueryIO.toRDF(q, handler::handle));

        handler.end();
    }
}
