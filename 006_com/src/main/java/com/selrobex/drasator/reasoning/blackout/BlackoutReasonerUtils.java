package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.pellet.api.io.OntologyReaderOptions;
import com.clarkparsia.pellet.api.kb.ReasoningOptions;
import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.api.term.entity.NamedProperty;
import com.clarkparsia.pellet.rdf.RDFAxiomHandlers;
import com.clarkparsia.pellet.rdf.RDFAxiomReader;
import com.clarkparsia.pellet.rdf.RDFAxiomReaderOptions;
import com.clarkparsia.pellet.rdf.RDFAxiomReaders;
import com.clarkparsia.pellet.sesame.SesameGraphInput;
import com.clarkparsia.pellet.tableau.TableauKB;
import com.clarkparsia.pellet.tableau.TableauKnowledgeBaseFactory;
import com.clarkparsia.pellet.util.progress.SilentProgressMonitor;
import com.selrobex.common.base.Options;
import com.selrobex.common.openrdf.model.Graphs;
import com.selrobex.common.openrdf.query.SesameQueryUtils;
import com.selrobex.common.openrdf.util.Expression;
import com.selrobex.common.openrdf.util.ExpressionFactory;
import com.selrobex.common.openrdf.util.OWL2;
import com.selrobex.common.rdf.StatementIteration;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.db.DatabaseArchetype;
import com.selrobex.drasator.db.DatabaseArchetypes;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.BinaryCount;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexOrders;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.openrdf.model.Literal;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.impl.ValueFactoryImpl;
import org.openrdf.model.vocabulary.OWL;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.model.vocabulary.RDFS;
import org.openrdf.model.vocabulary.XMLSchema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Utility class with methods related to the Blackout reasoner.
 * </p>
 */
public final class BlackoutReasonerUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(BlackoutReasonerUtils.class);

	/**
	 * Datatype IRIs that count as built-in vocabulary. Via VOCAB_TERMS they are never declared as
	 * classes or properties.
	 */
	public static final Set<URI> XMLS_TERMS = ImmutableSet.of(XMLSchema.ANYURI, XMLSchema.BASE64BINARY, XMLSchema.BOOLEAN, XMLSchema.BYTE,
			XMLSchema.DATE, XMLSchema.DATETIME, XMLSchema.DECIMAL, XMLSchema.DOUBLE, XMLSchema.DURATION, XMLSchema.ENTITIES, XMLSchema.ENTITY,
			XMLSchema.FLOAT, XMLSchema.GDAY, XMLSchema.GMONTH, XMLSchema.GMONTHDAY, XMLSchema.GYEAR, XMLSchema.GYEARMONTH, XMLSchema.HEXBINARY,
			XMLSchema.ID, XMLSchema.IDREF, XMLSchema.IDREFS, XMLSchema.INT, XMLSchema.INTEGER, XMLSchema.LANGUAGE, XMLSchema.LONG,
			XMLSchema.NAME, XMLSchema.NCNAME, XMLSchema.NEGATIVE_INTEGER, XMLSchema.NMTOKEN, XMLSchema.NMTOKENS, XMLSchema.NON_NEGATIVE_INTEGER,
			XMLSchema.NON_POSITIVE_INTEGER, XMLSchema.NORMALIZEDSTRING, XMLSchema.NOTATION, XMLSchema.QNAME, XMLSchema.SHORT, XMLSchema.STRING,
			XMLSchema.TIME, XMLSchema.TOKEN, XMLSchema.UNSIGNED_BYTE, XMLSchema.UNSIGNED_INT, XMLSchema.UNSIGNED_LONG,
			XMLSchema.UNSIGNED_SHORT);

	public static final Set<URI> RDF_TERMS = ImmutableSet.of(RDF.ALT, RDF.BAG, RDF.FIRST, RDF.LI, RDF.LIST, RDF.NIL, RDF.OBJECT, RDF.PREDICATE,
			RDF.PROPERTY, RDF.REST, RDF.SEQ, RDF.STATEMENT, RDF.SUBJECT, RDF.TYPE, RDF.VALUE, RDF.XMLLITERAL);

	public static final Set<URI> RDFS_TERMS = ImmutableSet.of(RDFS.CLASS, RDFS.COMMENT, RDFS.CONTAINER, RDFS.CONTAINERMEMBERSHIPPROPERTY,
			RDFS.DATATYPE, RDFS.DOMAIN, RDFS.ISDEFINEDBY, RDFS.LABEL, RDFS.LITERAL, RDFS.MEMBER, RDFS.RANGE, RDFS.RESOURCE, RDFS.SEEALSO,
			RDFS.SUBCLASSOF, RDFS.SUBPROPERTYOF);

	public static final Set<URI> OWL_TERMS = ImmutableSet.of(OWL.CLASS, OWL.ALLDIFFERENT, OWL.ALLVALUESFROM, OWL.ANNOTATIONPROPERTY,
			OWL.BACKWARDCOMPATIBLEWITH, OWL.CARDINALITY, OWL.COMPLEMENTOF, OWL.DATATYPEPROPERTY, OWL.DEPRECATEDCLASS, OWL.DEPRECATEDPROPERTY,
			OWL.DIFFERENTFROM, OWL.DISJOINTWITH, OWL.DISTINCTMEMBERS, OWL.EQUIVALENTCLASS, OWL.EQUIVALENTPROPERTY, OWL.FUNCTIONALPROPERTY,
			OWL.HASVALUE, OWL.IMPORTS, OWL.INCOMPATIBLEWITH, OWL.INDIVIDUAL, OWL.INTERSECTIONOF, OWL.INVERSEFUNCTIONALPROPERTY, OWL.INVERSEOF,
			OWL.MAXCARDINALITY, OWL.MINCARDINALITY, OWL.OBJECTPROPERTY, OWL.ONEOF, OWL.ONPROPERTY, OWL.ONTOLOGY, OWL.ONTOLOGYPROPERTY,
			OWL.PRIORVERSION, OWL.RESTRICTION, OWL.SAMEAS, OWL.SOMEVALUESFROM, OWL.SYMMETRICPROPERTY, OWL.TRANSITIVEPROPERTY, OWL.UNIONOF,
			OWL.VERSIONINFO, ValueFactoryImpl.getInstance().createURI("http://www.w3.org/2002/07/owl#deprecated"));

	public static final Set<URI> DRASATOR_TERMS = ImmutableSet.of(ValueFactoryImpl.getInstance().createURI("tag:drasator:api:rule:SPARQLRule"),
			ValueFactoryImpl.getInstance().createURI("tag:drasator:api:rule:content"));

	/**
	 * Union of every built-in term set. computeVocabulary maps it to dictionary IDs so vocabulary
	 * terms can be excluded from untyped class and property discovery.
	 */
	public static final Set<URI> VOCAB_TERMS = ImmutableSet.<URI>builder().addAll(XMLS_TERMS).addAll(RDF_TERMS).addAll(RDFS_TERMS).addAll(
			OWL_TERMS).addAll(OWL2.all()).addAll(DRASATOR_TERMS).build();

	private BlackoutReasonerUtils() {
		// Throws rather than staying empty, so even reflective instantiation fails.
		throw new AssertionError();
	}

	/**
	 * Extract named graph-specific TBoxes
	 * 
	 * @param theConn
	 *            Index connection to read from backend storage
	 * @param theContexts
	 *            Resource specifications of contexts specified by the database
	 * @return The TBox extracted from the given database
	 * @throws IndexException
	 *             If there's an error reading the index
	 */
	static TableauKB extractTBox(final IndexReader theConn, final long... theContexts) throws IndexException {
		// Uses a fresh Metadata, so archetypes and punning take whatever defaults
		// Metadata.create() carries.
		return extractTBox(theConn, Metadata.create(), theContexts);
	}

	/**
	 * Extract named graph-specific TBoxes
	 * 
	 * @param theConn
	 *            Index connection to read from backend storage
	 * @param theDbOptions
	 *            Database options
	 * @param theContexts
	 *            Resource specifications of contexts specified by the database
	 * @return The TBox extracted from the given database
	 * @throws IndexException
	 *             If there's an error reading the index
	 */
	static TableauKB extractTBox(final IndexReader theConn, Metadata theDbOptions, final long... theContexts) throws IndexException {

		// our options when creating the KB we do not want to read any
		// assertions, we only want the T-Box
		final Options options = Options.of(OntologyReaderOptions.READ_INDIVIDUALS, false, RDFAxiomReaderOptions.MINIMIZE_QUERIES, true,
				ReasoningOptions.PROGRESS_MONITOR, new SilentProgressMonitor());

		// always attempt to create all declaration axioms
		options.set(OntologyReaderOptions.DECLARATION_HANDLING, OntologyReaderOptions.DeclarationHandling.CREATE_ALL);

		// The KB is built with READ_INDIVIDUALS off, so only schema axioms are loaded from both
		// the archetypes and the database.
		final TableauKB aKb = TableauKnowledgeBaseFactory.getInstance().create(options);

		// Import the selected ontologies
		extractBuiltinTBox(aKb, theDbOptions, options);

		// if no contexts are specified set it to the default context
		long[] aContexts = theContexts;
		if (aContexts == null || aContexts.length == 0) {
			// -1 stands for the default graph, the same ID getNamedGraphs uses when the default
			// graph is not in the dictionary.
			aContexts = new long[] { -1 };
		}
		// read the new TBox from the database
		final RDFAxiomReader reader = RDFAxiomReaders.create(options);

		long s = System.currentTimeMillis();

		// Database axioms must be read before the untyped scans. Those scans use aKb.contains and
		// aKb.getClasses() to avoid duplicate declarations and to detect punned individuals.
		reader.read(new IndexRDFInput(theConn, aContexts), RDFAxiomHandlers.addTo(aKb));

		// Classes go before properties, though neither scan reads the other's declarations.
		findUntypedClasses(aKb, theConn, theDbOptions, aContexts);

		findUntypedProperties(aKb, theConn, aContexts);

		long e = System.currentTimeMillis();

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Blackout TBox extraction took {} ms", (e - s));
		}

		return aKb;
	}

	private static void extractBuiltinTBox(TableauKB theKb, final Metadata theDbOptions, final Options theReaderOptions) {
		List<Statement> aStmts = Lists.newArrayList();
		// Each archetype name is looked up and its schema statements are pooled into a single
		// graph.
		final Collection<String> aBuiltinOntologies = theDbOptions.get(DatabaseOptions.ARCHETYPES);

		for (String aBuiltinOntologyName : aBuiltinOntologies) {
			final DatabaseArchetype aBuiltinOntology = DatabaseArchetypes.get(aBuiltinOntologyName);

			// An unknown archetype is logged and skipped, so one bad name does not stop TBox
			// extraction.
			if (aBuiltinOntology == null) {
				LOGGER.error("Builtin ontology not found: {}", aBuiltinOntologyName);
				continue;
			}

			try {
				StatementIteration<? extends Exception> i = aBuiltinOntology.getSchema().iteration();
				while (i.hasNext()) {
					aStmts.add(i.next());
				}
			}
			catch (Exception e) {
				LOGGER.error("Builtin ontology '{}' cannot be loaded: {}", aBuiltinOntologyName, e.getMessage() == null ? e.toString() : e
						.getMessage());
			}
		}
		// All archetype schemas go through one reader pass. With no statements the reader is not
		// created at all.
		if (!aStmts.isEmpty()) {
			final RDFAxiomReader reader = RDFAxiomReaders.create(theReaderOptions);
			reader.read(new SesameGraphInput(Graphs.newGraph(aStmts)), RDFAxiomHandlers.addTo(theKb));
		}
	}

	/**
	 * Precondition: rdf:type has a dictionary ID. findUntypedClasses returns early otherwise. Each
	 * entry's Y is the object of an rdf:type statement.
	 */
	private static Set<Long> getClassCandidates(IndexReader theConn, long[] aContexts, BiMap<Long, URI> VOCABULARY) {
		// the objects of rdf:type statements that are not part of the
		// vocabulary are class candidates

		Iterator<BinaryCount> itClasses = IndexOrders.selectIterator(theConn, IndexOrder.POC).first((Long) VOCABULARY.inverse().get(RDF.TYPE)).contexts(
				aContexts).iterator();

		Set<Long> aMaybeClasses = Sets.newHashSet();
		while (itClasses.hasNext()) {
			BinaryCount aQuad = itClasses.next();
			long aClass = aQuad.getY();

			if (!VOCABULARY.containsKey(aClass)) {
				aMaybeClasses.add(aClass);
			}
		}

		return aMaybeClasses;
	}

	/**
	 * Each quad's Y is the class and X the typed subject. A subject is dropped from the candidates
	 * if it is already a candidate or already a class in the KB. Only candidates gathered so far
	 * are checked.
	 */
	private static Set<Long> getClassCandidatesWithPunning(TableauKB aKb, IndexReader theConn, long[] aContexts, BiMap<Long, URI> VOCABULARY) {
		Iterator<Quad> itClasses = IndexOrders.selectIterator(theConn, IndexOrder.POSC).second((Long) VOCABULARY.inverse().get(RDF.TYPE))
				.contexts(aContexts).iterator();

		Set<Long> aMaybeClasses = Sets.newHashSet();
		while (itClasses.hasNext()) {
			Quad aQuad = itClasses.next();
			long aClass = aQuad.getY();

			if (!VOCABULARY.containsKey(aClass)) {
				aMaybeClasses.add(aClass);
				// Check whether this is a punned individual
				long aInd = aQuad.getX();
				if (aMaybeClasses.contains(aInd)) {
					aMaybeClasses.remove(aInd);
				}
				else {
					String uri = theConn.getMappings().getValue(aInd).stringValue();
					if (aKb.getClasses().contains(TermFactory.namedClass(uri))) {
						aMaybeClasses.remove(aInd);
					}
				}
			}
		}
		return aMaybeClasses;
	}

	private static void findUntypedClasses(TableauKB aKb, IndexReader theConn, Metadata theDbOptions, long... aContexts) throws IndexException {

		BiMap<Long, URI> VOCABULARY = computeVocabulary(theConn.getMappings());

		// A null ID means rdf:type is absent from the dictionary, so there are no type statements
		// to scan.
		Long rdfType = (Long) VOCABULARY.inverse().get(RDF.TYPE);
		if (rdfType == null)
			return;

		boolean aPunningEnabled = theDbOptions.is(DatabaseOptions.PUNNING_ENABLED);

		Set<Long> aMaybeClasses = aPunningEnabled ? getClassCandidatesWithPunning(aKb, theConn, aContexts, VOCABULARY) : getClassCandidates(
				theConn, aContexts, VOCABULARY);

		for (Long aClass : aMaybeClasses) {
			Value aValue = theConn.getMappings().getValue(aClass);
			// Only IRIs can become named classes, so blank nodes and literals in object position
			// are skipped.
			if (!(aValue instanceof URI))
				continue;

			NamedClass aNamedClass = TermFactory.namedClass(aValue.stringValue());
			// Classes already known from the TBox or archetypes are not declared again.
			if (!aKb.contains(aNamedClass))
				aKb.add(TermFactory.declaration(aNamedClass));
		}
	}

	private static void findUntypedProperties(TableauKB aKb, IndexReader theConn, long... aContexts) throws IndexException {

		BiMap<Long, URI> VOCABULARY = computeVocabulary(theConn.getMappings());

		Iterator<UnaryCount> itProperties = IndexOrders.selectIterator(theConn, IndexOrder.P).contexts(aContexts).iterator();
		while (itProperties.hasNext()) {

			UnaryCount aItem = itProperties.next();

			long aProperty = aItem.getX();
			Value namedPropertyValue = theConn.getMappings().getValue(aProperty);
			// Vocabulary properties such as rdf:type or rdfs:label are never declared.
			if (!VOCABULARY.containsKey(aProperty)) {

				NamedProperty aNamedProperty = null;

				// The kind is chosen from one object per property. Mixed usage takes whatever the
				// first index entry holds.
				if (isDataProperty(aProperty, theConn, aContexts)) {
					aNamedProperty = TermFactory.namedDataProperty(namedPropertyValue.stringValue());
				}
				else {
					aNamedProperty = TermFactory.namedObjectProperty(namedPropertyValue.stringValue());
				}

				if (aNamedProperty != null && !aKb.contains(aNamedProperty)) {
					aKb.add(TermFactory.declaration(aNamedProperty));
				}
			}
		}
	}

	/**
	 * Only the first PO entry is inspected. A property with no entry in the given contexts counts
	 * as an object property.
	 */
	private static boolean isDataProperty(long theProperty, IndexReader theConn, final long[] theContexts) {
		Iterator<BinaryCount> aIterator = IndexOrders.selectIterator(theConn, IndexOrder.PO).first(theProperty).contexts(theContexts).iterator();
		if (aIterator.hasNext()) {
			BinaryCount aItem = aIterator.next();
			long aObject = aItem.getY();
			return theConn.getMappings().getValue(aObject) instanceof Literal;
		}
		return false;
	}

	private static BiMap<Long, URI> computeVocabulary(final MappingDictionary theDict) throws IndexException {

		// Terms with no dictionary entry are left out. Lookups of missing terms through inverse()
		// therefore yield null, and containsKey matches only real IDs.
		final BiMap<Long, URI> result = HashBiMap.create();
		for (final URI uri : VOCAB_TERMS) {
			long id = theDict.getID(uri);
			// -3 marks a term that is not in the dictionary
			if (id != -3L)
				result.put(id, uri);
		}

		return result;
	}

	/**
	 * Returns one ID per URI in iteration order. If Contexts.ALL is present, the result is only
	 * {-2} and every other URI is ignored.
	 */
	public static long[] getNamedGraphs(IndexReader theReader, Collection<URI> theURIs) {
		long[] aGraphs = new long[theURIs.size()];

		if (theURIs.contains(Contexts.ALL)) {
			// all the named graphs
			aGraphs = new long[] { -2 };
		}
		else {
			int i = 0;

			for (final URI aURI : theURIs) {
				aGraphs[i] = theReader.getMappings().getID(aURI);

				// if the default graph was queried but wasn't loaded, use -1
				if (aGraphs[i] == -3L) {
					// Only the default graph is remapped, to -1. Any other unknown graph keeps -3
					// in the array after the warning.
					if (aURI.equals(Contexts.DEFAULT)) {
						// default graph
						aGraphs[i] = -1L;
					}
					else {
						// otherwise just ignore the graph and warn about it.
						LOGGER.warn("Specified a context in your database configuration to extract a TBox from ({}) which does not exist, ignoring",
								aURI);
					}
				}

				i++;
			}
		}

		return aGraphs;
	}

	public static String getEntailmentQuery(Statement theStmt) {
		return getEntailmentQuery(ExpressionFactory.fromGraph(Graphs.newGraph(theStmt)));
	}

	/**
	 * Each statement becomes one triple pattern, so an empty graph yields "ask {\n}", which is
	 * always true.
	 */
	public static String getEntailmentQuery(Expression theExpr) {

		final StringBuilder aBuilder = new StringBuilder("ask {\n");

		for (Statement aStmt : theExpr.graph()) {
			aBuilder.append(SesameQueryUtils.getSPARQLQueryString(aStmt.getSubject())).append(" ").append(
					SesameQueryUtils.getSPARQLQueryString(aStmt.getPredicate())).append(" ").append(
					SesameQueryUtils.getSPARQLQueryString(aStmt.getObject())).append(".\n");
		}
		aBuilder.append("}");

		return aBuilder.toString();
	}
}
