/*
 * Reads and writes stored queries as RDF statements, and prints one as a two-column text table.
 * Parsing scans the statements once to find each subject typed as a stored query, then scans them
 * again per subject, mapping known predicates onto builder fields and keeping every other
 * statement as an annotation. Writing goes the other way through a statement consumer, so the same
 * logic fills a set or streams into an RDF handler. Annotations that reuse a reserved property or
 * reserved type are rejected while writing.
 */
package com.selrobex.drasator;

import com.selrobex.common.dataexporter.TextTabularOutput;
import com.selrobex.common.rdf.rio.TurtleValueWriter;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

/**
 * Utility class for parsing and writing StoredQuery objects as RDF
 *
 */
public class StoredQueryIO {
	public static class Vocabulary {
		public static final String NS = "http://system.drasator.com/";
		public static final String SQ = NS + "sq/";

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

		public static final IRI group = Values.iri(SQ + "group");

		public static final IRI SPARQL = Values.iri(NS + "SPARQL");
		public static final IRI GRAPHQL = Values.iri(NS + "GraphQL");
	}

	/**
	 * Types and properties the writer emits itself; annotations may not reuse them, so parsing
	 * them back cannot be confused with the query's own fields.
	 */
	private static Set<IRI> RESERVED_TYPES = ImmutableSet.of(Vocabulary.StoredQuery, Vocabulary.SharedQuery, Vocabulary.ReasoningQuery);
	private static Set<IRI> RESERVED_PROPS = ImmutableSet.of(Vocabulary.queryName, Vocabulary.queryDescription, Vocabulary.queryString, Vocabulary.queryDatabase, Vocabulary.queryCreator);

	/**
	 * The statements are iterated once here and once more per matching subject, so the iterable
	 * must support repeated iteration. A subject with two StoredQuery type statements would appear
	 * twice in the list.
	 */
	public static List<StoredQuery> fromRDF(Iterable<Statement> statements) {
		return StreamSupport.stream(statements.spliterator(), false)
			.filter(StatementPattern.po(RDF.TYPE, Vocabulary.StoredQuery))
			.map(stmt -> fromRDF(stmt.subject(), statements))
			.collect(Collectors.toList());
	}

	/**
	 * Builds the query from all statements whose subject is subj. Shared starts false and becomes
	 * true only on a SharedQuery type. Any other type, and any predicate not matched below,
	 * including queryLanguage, is kept as an annotation.
	 */
	public static ImmutableStoredQuery fromRDF(Resource subj, Iterable<Statement> statements) {
		ImmutableStoredQuery.Builder builder = ImmutableStoredQuery.builder().shared(false);

		StreamSupport.stream(statements.spliterator(), false)
			.filter(StatementPattern.s(subj))
			.forEach(aStatement -> {
				IRI pred = aStatement.predicate();
				Value obj = aStatement.object();

				if (pred.equals(RDF.TYPE)) {
					if (obj.equals(Vocabulary.StoredQuery)) {
						// DO NOTHING
					}
					else if (obj.equals(Vocabulary.SharedQuery)) {
						builder.shared(true);
					}
					else if (obj.equals(Vocabulary.ReasoningQuery)) {
						builder.reasoning(true);
					}
					else {
						builder.annotation(pred, obj);
					}
				}
				else if (pred.equals(Vocabulary.queryName)) {
					// Object must be a literal; an IRI or blank node here ends the parse with a
					// ClassCastException.
					builder.name(((Literal)obj).label());
				}
				else if (pred.equals(Vocabulary.queryDescription)) {
					builder.description(((Literal)obj).label());
				}
				else if (pred.equals(Vocabulary.queryString)) {
					builder.query(((Literal)obj).label());
				}
				else if (pred.equals(Vocabulary.queryCreator)) {
					builder.creator(((Literal)obj).label());
				}
				else if (pred.equals(Vocabulary.queryDatabase)) {
					builder.database(((Literal)obj).label());
				}
				else if (pred.equals(Vocabulary.querySchema)) {
					builder.schema(((Literal)obj).label());
				}
				else {
					builder.annotation(pred, obj);
				}
			});

		return builder.build();
	}

	public static Set<Statement> toRDF(StoredQuery query) {
		// Seven covers the fixed statements the writer can emit: three types, name, description,
		// query string, creator and database; schema and annotations push past it only slightly.
		Set<Statement> graph = Sets.newHashSetWithExpectedSize(7 + query.getAnnotations().size());
		toRDF(query, graph::add);

		return graph;
	}
	public static void toRDF(StoredQuery query, Consumer<Statement> consumer) {
		// Subject IRI is NS followed by "Query" and the name, so a query named sales becomes NS +
		// "Querysales"; two queries with the same name share one subject.
		Resource theResult = Values.iri(Vocabulary.NS + "Query" + query.getName());

		consumer.accept(Values.statement(theResult, RDF.TYPE, Vocabulary.StoredQuery));

	   if(query.isShared()) {
	      consumer.accept(Values.statement(theResult, RDF.TYPE, Vocabulary.SharedQuery));
	   }
	   if (query.isReasoning()) {
		   consumer.accept(Values.statement(theResult, RDF.TYPE, Vocabulary.ReasoningQuery));	
	   }
		consumer.accept(Values.statement(theResult, Vocabulary.queryName, Values.literal(query.getName())));
		if (query.getDescription() != null) {
			consumer.accept(Values.statement(theResult, Vocabulary.queryDescription, Values.literal(query.getDescription())));
		}

	   consumer.accept(Values.statement(theResult, Vocabulary.queryString, Values.literal(query.getQuery())));

	   consumer.accept(Values.statement(theResult, Vocabulary.queryCreator, Values.literal(query.getCreator())));
	   consumer.accept(Values.statement(theResult, Vocabulary.queryDatabase, Values.literal(query.getDatabase())));
		// Schema is written only when it is set and not the default, so a default schema reads
		// back as absent.
		if (query.getSchema() != null && !Schemas.isDefault(query.getSchema())) {
	   	consumer.accept(Values.statement(theResult, Vocabulary.querySchema, Values.literal(query.getSchema())));
		}

	   for (Map.Entry<IRI, Value> aAnnotation : query.getAnnotations().entries()) {
		   IRI property = aAnnotation.getKey();
		   Value value = aAnnotation.getValue();
		   
	      // Checks run while statements are already being emitted, so a consumer may receive part
	      // of a query before the exception.
	      if (RESERVED_PROPS.contains(property)) {
	         throw new IllegalArgumentException("Reserved property used in annotations: " + aAnnotation);
	      }
	      if (property.equals(RDF.TYPE) && RESERVED_TYPES.contains(value) ){
	         throw new IllegalArgumentException("Reserved type used in annotations: " + aAnnotation);
	      }

	      consumer.accept(Values.statement(theResult, property, value));
	   }	
	}
	
	/**
	 * Binds the prefix "system" to NS before any statement, then streams every query in turn;
	 * start and end bracket the whole batch, and end is not reached if a query fails its
	 * annotation checks.
	 */
	public static void toRDF(Iterable<StoredQuery> queries, RDFHandler handler) {
		handler.start();
		handler.namespace("system", Vocabulary.NS);
		queries.forEach(q -> toRDF(q, handler::handle));
		handler.end();
	}

	/**
	 * Write a stored query as a table
	 * @param theNamespaces {@link Iterable} of namespaces representing prefixes already bound in the output
	 * @param theStream the {@link OutputStream} to use for output
	 */
	public static void writeTable(Map<String, String> storedQueryOptionPairMap, Collection<Map.Entry<IRI, Value>> annotationsEntries,
										   Iterable<Namespace> theNamespaces, OutputStream theStream) {
		TurtleValueWriter mWriter = new TurtleValueWriter(theNamespaces);

	   final String[] aCols = new String[]{"Stored Query Attribute", "Value"};
	   final TextTabularOutput aOutput = new TextTabularOutput(theStream, aCols);
	   // Option rows come first, in the map's own iteration order.
	   storedQueryOptionPairMap.entrySet().forEach(theEntry -> {
	      aOutput.addRow(theEntry.getKey(), theEntry.getValue());
	   });

	   // Annotations are ordered by the string form of their value only, so entries with equal
	   // values keep no defined order between them.
	   annotationsEntries.stream()
               .sorted(Comparator.comparing(theEntry -> theEntry.getValue().toString()))
               .collect(Collectors.toList())
	            .forEach(entry -> {
	               aOutput.addRow("Annotation", mWriter.write(entry.getKey()) + "=" + mWriter.write(entry.getValue()));
	            });

	   aOutput.output();
	}
}
