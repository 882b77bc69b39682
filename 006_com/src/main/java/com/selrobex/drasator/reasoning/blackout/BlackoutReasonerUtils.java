/*
 * Builds the schema (T-Box) knowledge base that the Blackout reasoner uses from the data in an
 * index reader, along with helpers for ids, graphs and queries. The main path is extractTBox. It
 * loads the archetype schemas named in the options, then the axioms stored in the chosen contexts,
 * then the stored rules, and then adds declarations for classes and properties that the data uses
 * but never declares. computeVocabulary maps the built-in RDF, RDFS, OWL, XSD and rule terms to
 * their dictionary ids, and the class and property scans use that map to skip them. getNamedGraphs
 * turns graph IRIs into sorted context ids. extractABox copies a T-Box and adds the assertions of
 * the given graphs to the copy.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.carrotsearch.hppc.LongHashSet;
import com.carrotsearch.hppc.LongSet;
import com.clarkparsia.pellet.api.io.OntologyReaderOptions;
import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.kb.ReasoningOptions;
import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.api.term.entity.NamedEntity;
import com.clarkparsia.pellet.api.term.entity.NamedProperty;
import com.clarkparsia.pellet.api.term.rule.Rule;
import com.clarkparsia.pellet.rdf.RDFAxiomHandlers;
import com.clarkparsia.pellet.rdf.RDFAxiomReader;
import com.clarkparsia.pellet.rdf.RDFAxiomReaderOptions;
import com.clarkparsia.pellet.rdf.RDFAxiomReaders;
import com.clarkparsia.pellet.stark.StarkGraphInput;
import com.clarkparsia.pellet.tableau.TableauKB;
import com.clarkparsia.pellet.tableau.TableauKnowledgeBaseFactory;
import com.clarkparsia.pellet.util.progress.SilentProgressMonitor;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.model.RuleVocab;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.Schemas;
import com.selrobex.drasator.db.DatabaseArchetype;
import com.selrobex.drasator.db.DatabaseArchetypes;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.drasator.index.BinaryCount;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexOrders;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.Indexes;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.reasoning.SchemaGraph;
import com.selrobex.drasator.reasoning.rule.SPARQLRuleSyntaxParser;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.drasator.stark.Axiom;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.impl.ImmutableNamespaces;
import com.drasator.stark.OWL;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.query.sparql.SPARQL;
import com.drasator.stark.vocabs.RDF;
import com.drasator.stark.vocabs.RDFS;
import com.drasator.stark.vocabs.XSD;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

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
	 * The XSD datatype names. They are built at class load through iris and become part of
	 * VOCAB_TERMS.
	 */
	public static final Set<IRI> XMLS_TERMS = iris(XSD.NAMESPACE, "anyURI", "base64Binary", "boolean", "byte", "date", "dateTime", "decimal", "double",
			"duration", "ENTITIES", "ENTITY", "float", "gDay", "gMonth", "gMonthDay", "gYear", "gYearMonth", "hexBinary", "ID", "IDREF", "IDREFS",
			"int", "integer", "language", "long", "Name", "NCName", "negativeInteger", "NMTOKEN", "NMTOKENS", "nonNegativeInteger",
			"nonPositiveInteger", "normalizedString", "NOTATION", "QName", "short", "string", "time", "token", "unsignedByte", "unsignedInt",
			"unsignedLong", "unsignedShort");

	public static final Set<IRI> RDF_TERMS = iris(RDF.NAMESPACE, "Alt", "Bag", "first", "li", "List", "nil", "object", "predicate", "Property", "rest",
			"Seq", "Statement", "subject", "type", "value", "XMLLiteral");

	public static final Set<IRI> RDFS_TERMS = iris(RDFS.NAMESPACE, "Class", "comment", "Container", "ContainerMembershipProperty", "Datatype", "domain",
			"isDefinedBy", "label", "Literal", "member", "range", "Resource", "seeAlso", "subClassOf", "subPropertyOf");

	/**
	 * The OWL (1 and 2) vocabulary: every IRI constant of {@link OWL}, with the OWL 1 terms it does not name.
	 */
	public static final Set<IRI> OWL_TERMS = ImmutableSet.<IRI>builder()
			.addAll(constants(OWL.class))
			.addAll(iris(OWL.NAMESPACE, "AllDifferent", "allValuesFrom", "backwardCompatibleWith", "cardinality", "complementOf",
					"DeprecatedClass", "DeprecatedProperty", "deprecated", "differentFrom", "distinctMembers", "hasValue", "imports",
					"incompatibleWith", "Individual", "intersectionOf", "maxCardinality", "minCardinality", "oneOf", "onProperty", "Ontology",
					"OntologyProperty", "priorVersion", "Restriction", "someValuesFrom", "unionOf", "versionInfo"))
			.build();

	/**
	 * The two rule terms belong to the vocabulary, so their dictionary ids are never taken as
	 * class or property candidates.
	 */
	public static final Set<IRI> DRASATOR_TERMS = ImmutableSet.of(Values.iri("tag:drasator:api:rule:SPARQLRule"),
			Values.iri("tag:drasator:api:rule:content"));

	/**
	 * Static fields initialize in textual order, so this union must stay below every set it adds;
	 * moving it above them would hand null to addAll when the class loads.
	 */
	public static final Set<IRI> VOCAB_TERMS = ImmutableSet.<IRI>builder().addAll(XMLS_TERMS).addAll(RDF_TERMS).addAll(RDFS_TERMS).addAll(
			OWL_TERMS).addAll(DRASATOR_TERMS).build();

	/**
	 * Throwing here makes even a reflective instantiation of this static-only class fail.
	 */
	private BlackoutReasonerUtils() {
		throw new AssertionError();
	}

	/**
	 * Resolves each local name against the namespace; a name listed twice collapses into one entry
	 * of the immutable set.
	 */
	private static Set<IRI> iris(final String theNamespace, final String... theLocalNames) {
		final ImmutableSet.Builder<IRI> aBuilder = ImmutableSet.builder();
		for (String aName : theLocalNames) {
			aBuilder.add(Values.iri(theNamespace, aName));
		}
		return aBuilder.build();
	}

	/**
	 * getFields returns only public fields, including inherited ones. Only static fields whose
	 * type is IRI are read, and get(null) works because they are static. Any other constant of the
	 * class is skipped.
	 */
	private static Set<IRI> constants(final Class<?> theVocabulary) {
		final ImmutableSet.Builder<IRI> aBuilder = ImmutableSet.builder();
		for (Field aField : theVocabulary.getFields()) {
			if (Modifier.isStatic(aField.getModifiers()) && IRI.class.isAssignableFrom(aField.getType())) {
				try {
					aBuilder.add((IRI) aField.get(null));
				}
				catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return aBuilder.build();
	}

	/**
	 * The graphs of the reasoning schema: those of the default schema (the schema graphs option) for the default or
	 * no schema, else the graphs the schemas option gives the named schema.
	 */
	public static Collection<IRI> getSchemaGraphs(final Metadata theOptions, final String theSchema) {
		// A null or default schema uses the plain schema-graphs option. A named schema collects
		// the graph of every SchemaGraph entry with that name, so an unknown name gives an empty
		// list rather than an error.
		if (theSchema == null || Schemas.isDefault(theSchema)) {
			return theOptions.get(com.selrobex.drasator.reasoning.ReasoningOptions.SCHEMA_GRAPHS);
		}
		return theOptions.get(com.selrobex.drasator.reasoning.ReasoningOptions.SCHEMAS)
				.stream()
				.filter(aSchemaGraph -> theSchema.equals(aSchemaGraph.getSchema()))
				.map(SchemaGraph::getGraph)
				.collect(Collectors.toList());
	}

	/**
	 * The namespaces option is cast unchecked to an Iterable of Namespace; a value of another
	 * element type would fail only when it is read.
	 */
	@SuppressWarnings("unchecked")
	static Namespaces getNamespaces(final Metadata theOptions) {
		return ImmutableNamespaces.of((Iterable<Namespace>) theOptions.get(DatabaseOptions.NAMESPACES));
	}

	/**
	 * Gives the vocabulary terms an id in the reader's dictionary, so that the clauses of a query can name them.
	 */
	static void addBuiltinKeywords(final IndexReader theReader) {
		// Puts every VOCAB_TERMS IRI into the reader's dictionary, so that computeVocabulary
		// afterwards finds an id for each of them.
		final MappingDictionary aDict = theReader.getMappings();
		for (IRI aTerm : VOCAB_TERMS) {
			aDict.add(aTerm);
		}
	}

	/**
	 * Uses freshly created metadata and a vocabulary computed from the reader's dictionary through
	 * the overload below.
	 */
	static TableauKB extractTBox(final IndexReader theConn, final long... theContexts) throws IndexException {
		return extractTBox(theConn, Metadata.create(), theContexts);
	}

	/**
	 * The schema in the schema graphs, with the vocabulary already computed for the reader.
	 */
	static TableauKB extractTBox(final IndexReader theConn, final Metadata theDbOptions, final Collection<IRI> theSchemaGraphs,
	                             final BiMap<Long, IRI> theVocabulary) throws IndexException {
		// The schema graph IRIs are first resolved to sorted context ids by getNamedGraphs.
		return extractTBox(theConn, theDbOptions, theVocabulary, getNamedGraphs(theConn, theSchemaGraphs));
	}

	static TableauKB extractTBox(final IndexReader theConn, final Metadata theDbOptions, final long... theContexts) throws IndexException {
		return extractTBox(theConn, theDbOptions, computeVocabulary(theConn.getMappings()), theContexts);
	}

	private static TableauKB extractTBox(final IndexReader theConn, final Metadata theDbOptions, final BiMap<Long, IRI> theVocabulary,
	                                     final long... theContexts) throws IndexException {
		// our options when creating the KB we do not want to read any
		// assertions, we only want the T-Box
		final Options options = Options.of(OntologyReaderOptions.READ_INDIVIDUALS, false, RDFAxiomReaderOptions.MINIMIZE_QUERIES, true,
				ReasoningOptions.PROGRESS_MONITOR, new SilentProgressMonitor());

		// always attempt to create all declaration axioms
		options.set(OntologyReaderOptions.DECLARATION_HANDLING, OntologyReaderOptions.DeclarationHandling.CREATE_ALL);

		// The reader options are also used for the archetype pass, so archetype schemas are
		// likewise read without individuals.
		final TableauKB aKb = TableauKnowledgeBaseFactory.getInstance().create(options);

		// Import the selected ontologies
		extractBuiltinTBox(aKb, theDbOptions, options);

		// if no contexts are specified set it to the default context
		long[] aContexts = theContexts;
		// A null or empty context array falls back to the default graph alone. Without this, the
		// reader would get no contexts at all.
		if (aContexts == null || aContexts.length == 0) {
			aContexts = new long[] { ID.NO_CONTEXT };
		}
		// read the new TBox from the database
		final RDFAxiomReader reader = RDFAxiomReaders.create(options);

		// Start time for the debug timing of the whole extraction below.
		long s = System.currentTimeMillis();

		// Database axioms must be read before the untyped scans, which avoid duplicate declarations.
		reader.read(new IndexRDFInput(theConn, aContexts), RDFAxiomHandlers.addTo(aKb));

		// the user's rules of the schema graphs, in the program's rule syntax
		aKb.add(extractRules(theConn, aKb, aContexts));

		// Runs after the axioms and rules are in the KB, because it declares only classes that
		// aKb.contains does not already know.
		findUntypedClasses(aKb, theConn, theDbOptions, theVocabulary, aContexts);

		findUntypedProperties(aKb, theConn, theVocabulary, aContexts);

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Blackout TBox extraction took {} ms", (System.currentTimeMillis() - s));
		}

		return aKb;
	}

	/**
	 * The rules of the graphs: the {@code rule:content} of each {@code rule:SPARQLRule} (IF-THEN rules); one that does
	 * not parse is left out, with a warning.
	 */
	static List<Rule> extractRules(final IndexReader theConn, final KnowledgeBase theKb, final long... theContexts) {
		// For each subject typed rule:SPARQLRule in the contexts, every rule:content value is
		// parsed with a parser bound to the KB. A subject with three content values therefore
		// gives up to three rules. Both iterators are closed by try-with-resources, even when
		// parsing fails.
		final List<Rule> aRules = Lists.newArrayList();
		try (CloseableIterator<Statement> aTypes = Indexes.statements(theConn.getMappings(), Indexes.find(theConn, null, RDF.TYPE, RuleVocab.SPARQLRule, theContexts))) {
			while (aTypes.hasNext()) {
				try (CloseableIterator<Statement> aContents = Indexes.statements(theConn.getMappings(),
				                                                                 Indexes.find(theConn, aTypes.next().subject(), RuleVocab.content, null, theContexts))) {
					while (aContents.hasNext()) {
						final String aRule = Value.lex(aContents.next().object());
						try {
							aRules.add(new SPARQLRuleSyntaxParser(theKb).parseRule(aRule));
						}
						catch (Exception e) {
							// Any parse exception is logged with the rule text and the rule is
							// skipped, so one bad rule does not stop the others.
							LOGGER.warn("Ignoring invalid rule: {}", aRule, e);
						}
					}
				}
			}
		}
		return aRules;
	}

	/**
	 * The schema with the assertions of the graphs (all graphs for {@link ID#ANY_CONTEXT}).
	 */
	static KnowledgeBase extractABox(final IndexReader theConn, final KnowledgeBase theTBox, final long... theGraphs) throws IndexException {
		// Works on a copy, so the T-Box passed in gets no assertions and can be reused for other
		// graphs.
		final KnowledgeBase aKb = theTBox.copy();
		aKb.getOptions().set(OntologyReaderOptions.READ_INDIVIDUALS, true);

		final Options options = Options.of(OntologyReaderOptions.READ_INDIVIDUALS, true, RDFAxiomReaderOptions.MINIMIZE_QUERIES, true,
				ReasoningOptions.PROGRESS_MONITOR, new SilentProgressMonitor());
		// Unlike extractTBox, an empty graph array is passed to the reader as is, with no fallback
		// to the default graph.
		RDFAxiomReaders.create(options).read(new IndexRDFInput(theConn, theGraphs), RDFAxiomHandlers.addTo(aKb));

		return aKb;
	}

	/**
	 * The ids of the resources of the schema that are no individuals: the vocabulary, and, unless punning lets a
	 * name be an individual too, the classes, properties and datatypes of the knowledge base.
	 */
	static LongSet computeNonIndividuals(final KnowledgeBase theKB, final IndexReader theReader, final Metadata theDbOptions,
	                                     final BiMap<Long, IRI> theVocabulary) {
		// Vocabulary ids are always included, whether or not punning is enabled.
		final LongSet aResult = new LongHashSet();
		for (Long aID : theVocabulary.keySet()) {
			aResult.add(aID);
		}

		// With punning, a class or property name may also be an individual, so only the vocabulary
		// ids are excluded.
		if (theDbOptions.is(com.selrobex.drasator.reasoning.ReasoningOptions.PUNNING_ENABLED)) {
			return aResult;
		}

		final List<NamedEntity> aEntities = Lists.newArrayList();
		aEntities.addAll(theKB.getClasses());
		aEntities.addAll(theKB.getObjectProperties());
		aEntities.addAll(theKB.getDataProperties());
		aEntities.addAll(theKB.getAnnotationProperties());
		aEntities.addAll(theKB.getDatatypes());

		final MappingDictionary aDict = theReader.getMappings();
		for (NamedEntity aEntity : aEntities) {
			// Entity names go back to IRIs, and a name the dictionary does not know adds nothing.
			final long aID = aDict.getID(Values.iri(aEntity.getName()));
			if (aID != ID.UNKNOWN) {
				aResult.add(aID);
			}
		}
		return aResult;
	}

	/**
	 * Collects the schema statements of every archetype named in the options. An unknown name is
	 * logged and skipped. If loading fails, the error is logged and any statements added before
	 * the failure stay in the list.
	 */
	private static void extractBuiltinTBox(final TableauKB theKb, final Metadata theDbOptions, final Options theReaderOptions) {
		final List<Statement> aStmts = Lists.newArrayList();
		final Collection<String> aBuiltinOntologies = theDbOptions.get(DatabaseOptions.ARCHETYPES);

		for (String aBuiltinOntologyName : aBuiltinOntologies) {
			final DatabaseArchetype aBuiltinOntology = DatabaseArchetypes.get(aBuiltinOntologyName);

			if (aBuiltinOntology == null) {
				LOGGER.error("Builtin ontology not found: {}", aBuiltinOntologyName);
				continue;
			}

			try {
				Iterables.addAll(aStmts, aBuiltinOntology.getSchema());
			}
			catch (Exception e) {
				LOGGER.error("Builtin ontology '{}' cannot be loaded: {}", aBuiltinOntologyName, e.getMessage() == null ? e.toString() : e
						.getMessage());
			}
		}
		// All archetype schemas go through one reader pass.
		if (!aStmts.isEmpty()) {
			// Skipped when no archetype gave any statements.
			RDFAxiomReaders.create(theReaderOptions).read(new StarkGraphInput(aStmts), RDFAxiomHandlers.addTo(theKb));
		}
	}

	/**
	 * Scans rdf:type in predicate-object-context order and takes each object id (getY) as a
	 * candidate class. Built-in terms such as owl:Class are left out. The caller must first make
	 * sure rdf:type has an id.
	 */
	private static Set<Long> getClassCandidates(final IndexReader theConn, final long[] aContexts, final BiMap<Long, IRI> theVocabulary) {
		// the objects of rdf:type statements that are not part of the vocabulary are class candidates
		final Set<Long> aMaybeClasses = Sets.newHashSet();
		try (SkippingIterator<BinaryCount> itClasses = IndexOrders.selectIterator(theConn, IndexOrder.POC, aContexts).first(theVocabulary.inverse().get(RDF.TYPE))
				.iterator()) {

		while (itClasses.hasNext()) {
			final long aClass = itClasses.next().getY();
			if (!theVocabulary.containsKey(aClass)) {
				aMaybeClasses.add(aClass);
			}
		}
		}

		return aMaybeClasses;
	}

	private static Set<Long> getClassCandidatesWithPunning(final TableauKB aKb, final IndexReader theConn, final long[] aContexts,
	                                                       final BiMap<Long, IRI> theVocabulary) {
		final Set<Long> aMaybeClasses = Sets.newHashSet();
		// Scans rdf:type quads. The object (getZ) becomes a candidate class, and the typed subject
		// (getX) is dropped from the candidates.
		try (SkippingIterator<Quad> itClasses = IndexOrders.selectIterator(theConn, IndexOrder.POSC).second(theVocabulary.inverse().get(RDF.TYPE))
				.contexts(aContexts).iterator()) {
		while (itClasses.hasNext()) {
			final Quad aQuad = itClasses.next();
			final long aClass = aQuad.getZ();

			if (!theVocabulary.containsKey(aClass)) {
				aMaybeClasses.add(aClass);
				// a typed resource is an individual, not a class, unless the schema says it is a class
				final long aInd = aQuad.getX();
				// The subject is removed if it was already collected, or if the KB already
				// declares it as a class.
				if (aMaybeClasses.contains(aInd)) {
					aMaybeClasses.remove(aInd);
				}
				else if (aKb.getClasses().contains(TermFactory.namedClass(Value.lex(theConn.getMappings().getValue(aInd))))) {
					aMaybeClasses.remove(aInd);
				}
			}
		}
		}
		return aMaybeClasses;
	}

	private static void findUntypedClasses(final TableauKB aKb, final IndexReader theConn, final Metadata theDbOptions,
	                                       final BiMap<Long, IRI> theVocabulary, final long... aContexts) {
		// If rdf:type has no id in the dictionary, no rdf:type statement can be indexed, so there
		// is nothing to scan. This also keeps a null id out of the iterator selection.
		if (theVocabulary.inverse().get(RDF.TYPE) == null) {
			return;
		}

		// The punning option decides which candidate scan is used.
		final Set<Long> aMaybeClasses = theDbOptions.is(com.selrobex.drasator.reasoning.ReasoningOptions.PUNNING_ENABLED)
		                                ? getClassCandidatesWithPunning(aKb, theConn, aContexts, theVocabulary)
		                                : getClassCandidates(theConn, aContexts, theVocabulary);

		for (Long aClass : aMaybeClasses) {
			final Value aValue = theConn.getMappings().getValue(aClass);
			// Only IRIs can become named classes, so blank nodes and literals are skipped.
			if (!(aValue instanceof IRI)) {
				continue;
			}

			final NamedClass aNamedClass = TermFactory.namedClass(aValue.toString());
			// Declares only classes not yet in the KB, so classes already read from the axioms get
			// no duplicate declaration.
			if (!aKb.contains(aNamedClass)) {
				aKb.add(TermFactory.declaration(aNamedClass));
			}
		}
	}

	private static void findUntypedProperties(final TableauKB aKb, final IndexReader theConn, final BiMap<Long, IRI> theVocabulary,
	                                          final long... aContexts) {
		// Walks the property ids used in the contexts and declares each one that is not a
		// vocabulary term.
		try (SkippingIterator<UnaryCount> itProperties = IndexOrders.selectIterator(theConn, IndexOrder.P).contexts(aContexts).iterator()) {
		while (itProperties.hasNext()) {
			final long aProperty = itProperties.next().getX();
			if (theVocabulary.containsKey(aProperty)) {
				continue;
			}

			final String aName = theConn.getMappings().getValue(aProperty).toString();
			// The kind of property is judged from its statements: for example ex:age with the
			// object 42 becomes a data property, and ex:knows with the object ex:bob becomes an
			// object property.
			final NamedProperty aNamedProperty = isDataProperty(aProperty, theConn, aContexts)
			                                     ? TermFactory.namedDataProperty(aName)
			                                     : TermFactory.namedObjectProperty(aName);

			if (!aKb.contains(aNamedProperty)) {
				aKb.add(TermFactory.declaration(aNamedProperty));
			}
		}
		}
	}

	/**
	 * Looks only at the first object found for the property in the contexts: true if that object
	 * is a Literal. A property with no statements there gives false, and is then declared an
	 * object property.
	 */
	private static boolean isDataProperty(final long theProperty, final IndexReader theConn, final long[] theContexts) {
		try (SkippingIterator<BinaryCount> aIterator = IndexOrders.selectIterator(theConn, IndexOrder.PO).first(theProperty).contexts(theContexts).iterator()) {
		if (aIterator.hasNext()) {
			return theConn.getMappings().getValue(aIterator.next().getY()) instanceof Literal;
		}
		return false;
		}
	}

	/**
	 * The ids of the vocabulary terms the dictionary knows.
	 */
	static BiMap<Long, IRI> computeVocabulary(final MappingDictionary theDict) {
		// Vocabulary terms the dictionary does not know are left out. So lookups such as
		// inverse().get(RDF.TYPE) can return null, which findUntypedClasses checks for.
		final BiMap<Long, IRI> result = HashBiMap.create();
		for (final IRI uri : VOCAB_TERMS) {
			final long id = theDict.getID(uri);
			if (id != ID.UNKNOWN) {
				result.put(id, uri);
			}
		}

		return result;
	}

	public static long[] getNamedGraphs(final IndexReader theReader, final Collection<IRI> theURIs) {
		// Contexts.ALL anywhere in the collection wins over every other IRI and gives the single
		// ANY_CONTEXT id.
		if (theURIs.contains(Contexts.ALL)) {
			return new long[] { ID.ANY_CONTEXT };
		}

		final long[] aGraphs = new long[theURIs.size()];
		int i = 0;

		for (final IRI aURI : theURIs) {
			// An unknown Contexts.DEFAULT maps to NO_CONTEXT. For any other unknown IRI the
			// warning is logged and the slot keeps ID.UNKNOWN.
			aGraphs[i] = theReader.getMappings().getID(aURI);

			if (aGraphs[i] == ID.UNKNOWN) {
				if (aURI.equals(Contexts.DEFAULT)) {
					aGraphs[i] = ID.NO_CONTEXT;
				}
				else {
					LOGGER.warn("Specified a context in your database configuration to extract a TBox from ({}) which does not exist, ignoring",
							aURI);
				}
			}

			i++;
		}

		// sorted ascending, as the index iterators take contexts
		java.util.Arrays.sort(aGraphs);
		return aGraphs;
	}

	/**
	 * Wraps one statement in a set, so the query asks for that single triple.
	 */
	public static String getEntailmentQuery(final Statement theStmt) {
		return getEntailmentQuery(ImmutableSet.of(theStmt));
	}

	public static String getEntailmentQuery(final Axiom theExpr) {
		// The axiom is passed on as its statements.
		return getEntailmentQuery((Iterable<Statement>) theExpr);
	}

	private static String getEntailmentQuery(final Iterable<Statement> theStmts) {
		// Each statement becomes one triple pattern ending in a period inside one ask block, so
		// the query is true only if all the statements hold together. An empty input gives "ask
		// {\n}".
		final StringBuilder aBuilder = new StringBuilder("ask {\n");

		for (Statement aStmt : theStmts) {
			aBuilder.append(SPARQL.toQueryString(aStmt.subject())).append(" ")
			        .append(SPARQL.toQueryString(aStmt.predicate())).append(" ")
			        .append(SPARQL.toQueryString(aStmt.object())).append(".\n");
		}
		aBuilder.append("}");

		return aBuilder.toString();
	}
}
