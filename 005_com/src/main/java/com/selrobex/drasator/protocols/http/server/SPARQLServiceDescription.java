/*
 * Builds an RDF SPARQL Service Description for one endpoint. A single blank node for the service
 * carries the endpoint URL, query language, entailment regimes, input and result formats, query
 * hints, extension functions and features. Statements are streamed to a consumer, and the public
 * entry point collects them into an immutable set, which also drops duplicates. When graph sizes
 * are requested, two queries against the given connection add triple counts for the default graph
 * and for each named graph.
 */
package com.selrobex.drasator.protocols.http.server;

import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.plan.eval.service.TermFrequencyVocabulary;
import com.selrobex.drasator.plan.filter.functions.FunctionDefinition;
import com.selrobex.drasator.plan.filter.functions.FunctionRegistry;
import com.selrobex.drasator.query.hints.Hints;
import com.google.common.collect.ImmutableSet;
import com.drasator.stark.BNode;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.SelectQueryResult;
import com.drasator.stark.vocabs.RDF;
import com.drasator.stark.vocabs.SSD;
import com.drasator.stark.vocabs.VoiD;

import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import static com.selrobex.drasator.protocols.http.server.SPARQLProtocol.DL;
import static com.selrobex.drasator.protocols.http.server.SPARQLProtocol.EL;
import static com.selrobex.drasator.protocols.http.server.SPARQLProtocol.FORMATS;
import static com.selrobex.drasator.protocols.http.server.SPARQLProtocol.OWL_Direct;
import static com.selrobex.drasator.protocols.http.server.SPARQLProtocol.P_RDFS;
import static com.selrobex.drasator.protocols.http.server.SPARQLProtocol.QL;
import static com.selrobex.drasator.protocols.http.server.SPARQLProtocol.RL;
import static com.selrobex.drasator.protocols.http.server.SPARQLProtocol.SDF_GEO;
import static com.selrobex.drasator.protocols.http.server.SPARQLProtocol.SDF_GRAPHQL;
import static com.selrobex.drasator.protocols.http.server.SPARQLProtocol.SDF_ICV;
import static com.selrobex.drasator.protocols.http.server.SPARQLProtocol.SDF_ML;
import static com.selrobex.drasator.protocols.http.server.SPARQLProtocol.SDF_SHACL;
import static com.selrobex.drasator.protocols.http.server.SPARQLProtocol.SDF_VG;
import static com.selrobex.drasator.protocols.http.server.SPARQLProtocol.SDF_Waldo;
import static com.selrobex.drasator.protocols.http.server.SPARQLProtocol.SPARQL_Results_CSV;
import static com.selrobex.drasator.protocols.http.server.SPARQLProtocol.SPARQL_Results_JSON;
import static com.selrobex.drasator.protocols.http.server.SPARQLProtocol.SPARQL_Results_TSV;
import static com.selrobex.drasator.protocols.http.server.SPARQLProtocol.SPARQL_Results_XML;
import static com.drasator.stark.Values.bnode;
import static com.drasator.stark.Values.iri;
import static com.drasator.stark.Values.literal;
import static com.drasator.stark.Values.statement;

/**
 * <p>
 * Utility to generate a SPARQL Service Description.
 * </p>
 */
public class SPARQLServiceDescription {
	/**
	 * Generate a SPARQL Service Description, available at the specified endpoint URL.
	 */
	public static Set<Statement> generate(DatabaseConnection conn, IRI theURL, boolean includeGraphSizes, Set<ServiceDescription> theExternalServiceDescriptions) {
		// ImmutableSet.Builder keeps the first occurrence of each statement in emission order, so
		// a statement emitted twice appears once in the result.
		final ImmutableSet.Builder<Statement> statements = ImmutableSet.builder();

		generate(conn, theURL, statements::add, includeGraphSizes, theExternalServiceDescriptions);

		return statements.build();
	}

	private static void generate(DatabaseConnection conn, IRI theURL, Consumer<Statement> theHandler, boolean includeGraphSizes, Set<ServiceDescription> theExternalServiceDescriptions) {
		// Every service-level statement, including those added by the external descriptions, hangs
		// off this one blank node.
		final BNode service = bnode();

		// External descriptions run first and receive the same node, so their statements come
		// ahead of the built-in ones in the resulting set.
		theExternalServiceDescriptions.forEach(sd -> sd.generateDescription(service, theHandler));

		theHandler.accept(statement(service, RDF.TYPE, SSD.Service));
		theHandler.accept(statement(service, SSD.endpoint, theURL));
		theHandler.accept(statement(service, SSD.supportedLanguage, SSD.SPARQL11Query));
		theHandler.accept(statement(service, SSD.defaultEntailmentRegime, OWL_Direct));
		theHandler.accept(statement(service, SSD.supportedEntailmentProfile, P_RDFS));
		theHandler.accept(statement(service, SSD.supportedEntailmentProfile, QL));
		theHandler.accept(statement(service, SSD.supportedEntailmentProfile, RL));
		theHandler.accept(statement(service, SSD.supportedEntailmentProfile, EL));
		theHandler.accept(statement(service, SSD.supportedEntailmentProfile, DL));

		// Each format in FORMATS is declared both as an accepted input format and as a result
		// format.
		for(IRI aURI : FORMATS) {
			theHandler.accept(statement(service, SSD.inputFormat, aURI));
			theHandler.accept(statement(service, SSD.resultFormat, aURI));
		}

		theHandler.accept(statement(service, SSD.resultFormat, SPARQL_Results_XML));
		theHandler.accept(statement(service, SSD.resultFormat, SPARQL_Results_JSON));
		theHandler.accept(statement(service, SSD.resultFormat, SPARQL_Results_CSV));
		theHandler.accept(statement(service, SSD.resultFormat, SPARQL_Results_TSV));

		theHandler.accept(statement(service, SSD.extensionFunction, iri("http://jena.hpl.hp.com/ARQ/property#textMatch")));

		// Each hint gets its own fresh blank node, linked from the service, which holds its name
		// and description as literals.
		Hints.forEach(h -> {
			BNode n = bnode();
			theHandler.accept(statement(service, SSD.queryHint, n));
			theHandler.accept(statement(n, SSD.name, literal(h.name())));
			theHandler.accept(statement(n, SSD.description, literal(h.description())));
		});

		// Functions with no name that parses as an IRI are left out of the description instead of
		// making generation fail.
		FunctionRegistry.Instance.forEach(f -> {
			getFunctionIRI(f).ifPresent(i -> {
				theHandler.accept(statement(service, SSD.extensionFunction, i));
			});
		});

		theHandler.accept(statement(service, SSD.extensionFunction, TermFrequencyVocabulary.CLASS_FREQUENCY));
		theHandler.accept(statement(service, SSD.extensionFunction, TermFrequencyVocabulary.PREDICATE_FREQUENCY));

		theHandler.accept(statement(service, SSD.feature, SSD.BasicFederatedQuery));
		theHandler.accept( statement( service, SSD.feature, SDF_ICV));
		theHandler.accept( statement( service, SSD.feature, SDF_SHACL));
		theHandler.accept( statement( service, SSD.feature, SDF_ML));
		theHandler.accept( statement( service, SSD.feature, SDF_VG));
		theHandler.accept( statement( service, SSD.feature, SDF_GRAPHQL));
		theHandler.accept( statement( service, SSD.feature, SDF_GEO));
		theHandler.accept( statement( service, SSD.feature, SDF_Waldo));

		// Both queries below scan the whole database through conn, so their cost grows with the
		// data; they run only when the caller asks for sizes.
		if (includeGraphSizes) {
			theHandler.accept(statement(service, SSD.defaultDataset, SSD.Dataset));
			// An aggregate without GROUP BY yields exactly one row even on an empty database,
			// which is why next() is called without a check; an empty store gives a size of 0.
			try(SelectQueryResult aResult = conn.select("select (count(?o) as ?size) where { ?s ?p ?o }", "tag:drasator:api:").execute()) {
				Value numTriples = aResult.next().value("size").get();
				// The default graph count is attached to the sd:Dataset and sd:Graph IRIs
				// themselves. This matches the sd:Dataset subject used by the named graph query
				// below, so both sets of counts describe the same dataset node.
				theHandler.accept(statement(SSD.Dataset, SSD.defaultGraph, SSD.Graph));
				theHandler.accept(statement(SSD.Graph, VoiD.triples, numTriples));
			}

			// For each named graph ?g, the inner select counts its triples. The construct then
			// emits, per row, fresh blank nodes for an sd:NamedGraph named ?g and for its sd:Graph
			// carrying the count. A graph with no triples produces no row and so is not listed.
			String namedGraphSizes = "prefix sd: <http://www.w3.org/ns/sparql-service-description#>\n" +
			                         "prefix void: <http://rdfs.org/ns/void#>\n" +
			                         "construct {\n" +
			                         "   sd:Dataset sd:namedGraph [\n" +
			                         "       a sd:NamedGraph ;\n" +
			                         "       sd:name ?g ;\n" +
			                         "       sd:graph [\n" +
			                         "          a sd:Graph ;\n" +
			                         "          void:triples ?size\n" +
			                         "       ]\n" +
			                         "   ]\n" +
			                         "}\n" +
			                         "where {\n" +
			                         "   select ?g (count(?o) as ?size) where {\n" +
			                         "      graph ?g { ?s ?p ?o }\n" +
			                         "   }\n" +
			                         "   group by ?g\n" +
			                         "}";

			try(GraphQueryResult aGraphResults = conn.graph(namedGraphSizes, "tag:drasator:api:").execute()) {
				// Constructed statements go straight to the handler, and try-with-resources closes
				// the result even if the handler throws.
				aGraphResults.forEachRemaining(theHandler);
			}
		}
	}

	/**
	 * Names are tried in the order getNames returns them, and the first one that iri accepts
	 * without throwing is used. If every name fails, or there are no names, the result is empty.
	 */
	private static Optional<IRI> getFunctionIRI(FunctionDefinition theFuncDef) {
		for (String name : theFuncDef.getNames()) {
			try {
				return Optional.of(iri(name));
			} catch (Exception e) {
				// Ignore it.
			}
		}

		return Optional.empty();
	}

}
