/*
 * Builds a Pellet tableau knowledge base holding the schema of data stored in an index, and turns
 * RDF statements into SPARQL ASK query strings. extractTBox creates the KB with one set of reader
 * options, loads the schemas of the archetypes named in the metadata, reads the requested index
 * contexts through IndexRDFInput, and then declares classes that appear in rdf:type assertions but
 * were not otherwise declared. Class detection maps the built-in RDF, RDFS, OWL, OWL 2 and XML
 * Schema terms to their dictionary ids so those ids can be skipped. When punning is enabled, typed
 * individuals that are also used as classes are dropped from the candidates. The steps run in this
 * order because both the punning check and the final declaration step look at what the KB already
 * holds.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.pellet.api.io.OntologyReaderOptions;
import com.clarkparsia.pellet.api.kb.ReasoningOptions;
import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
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
import com.selrobex.drasator.db.DatabaseArchetype;
import com.selrobex.drasator.db.DatabaseArchetypes;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.BinaryCount;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexOrders;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.Quad;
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

import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.OWL;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.model.vocabulary.RDFS;
import org.openrdf.model.vocabulary.XMLSchema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BlackoutReasonerUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(BlackoutReasonerUtils.class);
	
	/**
	 * XML Schema datatype terms treated as built-in vocabulary when computing classes.
	 */
	public static final Set<URI> XMLS_TERMS = ImmutableSet.of(XMLSchema.ANYURI, XMLSchema.BASE64BINARY, XMLSchema.BOOLEAN,
	                                                          XMLSchema.BYTE, XMLSchema.DATE, XMLSchema.DATETIME,
	                                                          XMLSchema.DECIMAL, XMLSchema.DOUBLE, XMLSchema.DURATION,
	                                                          XMLSchema.ENTITIES, XMLSchema.ENTITY, XMLSchema.FLOAT,
	                                                          XMLSchema.GDAY, XMLSchema.GMONTH, XMLSchema.GMONTHDAY,
	                                                          XMLSchema.GYEAR, XMLSchema.GYEARMONTH, XMLSchema.HEXBINARY,
	                                                          XMLSchema.ID, XMLSchema.IDREF, XMLSchema.IDREFS,
	                                                          XMLSchema.INT, XMLSchema.INTEGER, XMLSchema.LANGUAGE,
	                                                          XMLSchema.LONG, XMLSchema.NAME, XMLSchema.NCNAME, XMLSchema.NEGATIVE_INTEGER, XMLSchema.NMTOKEN, XMLSchema.NMTOKENS,
	                                                          XMLSchema.NON_NEGATIVE_INTEGER, XMLSchema.NON_POSITIVE_INTEGER, XMLSchema.NORMALIZEDSTRING, XMLSchema.NOTATION,
	                                                          XMLSchema.QNAME, XMLSchema.SHORT, XMLSchema.STRING, XMLSchema.TIME, XMLSchema.TOKEN,
	                                                          XMLSchema.UNSIGNED_BYTE, XMLSchema.UNSIGNED_INT, XMLSchema.UNSIGNED_LONG, XMLSchema.UNSIGNED_SHORT);
	
	/**
	 * Like the other term sets, this feeds VOCAB_TERMS, so the ids of these terms are skipped when
	 * collecting class candidates.
	 */
	public static final Set<URI> RDF_TERMS = ImmutableSet.of(RDF.ALT, RDF.BAG, RDF.FIRST, RDF.LI, RDF.LIST, RDF.NIL, RDF.OBJECT, RDF.PREDICATE, RDF.PROPERTY, RDF.REST, RDF.SEQ, RDF.STATEMENT, RDF.SUBJECT, RDF.TYPE, RDF.VALUE, RDF.XMLLITERAL);
	
	public static final Set<URI> RDFS_TERMS = ImmutableSet.of(RDFS.CLASS, RDFS.COMMENT, RDFS.CONTAINER, RDFS.CONTAINERMEMBERSHIPPROPERTY, RDFS.DATATYPE, RDFS.DOMAIN, RDFS.ISDEFINEDBY, RDFS.LABEL, RDFS.LITERAL, RDFS.MEMBER, RDFS.RANGE, RDFS.RESOURCE, RDFS.SEEALSO, RDFS.SUBCLASSOF, RDFS.SUBPROPERTYOF);
	
	public static final Set<URI> OWL_TERMS = ImmutableSet.of(OWL.CLASS, OWL.ALLDIFFERENT, OWL.ALLVALUESFROM, OWL.ANNOTATIONPROPERTY, OWL.BACKWARDCOMPATIBLEWITH, OWL.CARDINALITY, OWL.COMPLEMENTOF, OWL.DATATYPEPROPERTY, OWL.DEPRECATEDCLASS, OWL.DEPRECATEDPROPERTY, OWL.DIFFERENTFROM, OWL.DISJOINTWITH, OWL.DISTINCTMEMBERS, OWL.EQUIVALENTCLASS, OWL.EQUIVALENTPROPERTY, OWL.FUNCTIONALPROPERTY, OWL.HASVALUE, OWL.IMPORTS, OWL.INCOMPATIBLEWITH, OWL.INDIVIDUAL, OWL.INTERSECTIONOF, OWL.INVERSEFUNCTIONALPROPERTY, OWL.INVERSEOF, OWL.MAXCARDINALITY, OWL.MINCARDINALITY, OWL.OBJECTPROPERTY, OWL.ONEOF, OWL.ONPROPERTY, OWL.ONTOLOGY, OWL.ONTOLOGYPROPERTY, OWL.PRIORVERSION, OWL.RESTRICTION, OWL.SAMEAS, OWL.SOMEVALUESFROM, OWL.SYMMETRICPROPERTY, OWL.TRANSITIVEPROPERTY, OWL.UNIONOF, OWL.VERSIONINFO);

	/**
	 * Union of all built-in term sets; the builder removes any terms that overlap with OWL2.all().
	 * computeVocabulary looks up each term here, and only those it keeps become ids excluded from
	 * class candidates.
	 */
	public static final Set<URI> VOCAB_TERMS = ImmutableSet.<URI>builder().addAll(XMLS_TERMS).addAll(RDF_TERMS).addAll(RDFS_TERMS).addAll(OWL_TERMS).addAll(OWL2.all()).build();
	
	/**
	 * Private constructor
	 */
	private BlackoutReasonerUtils() {
		// Throwing rather than leaving the constructor empty also blocks instantiation through
		// reflection, keeping the class static-only.
		throw new AssertionError();
	}
	
	/**
	 * Builds the TBox from the data in the given index.
	 * 
	 * @param theConn the index to read from
	 * @param theContexts the contexts to read; all contexts if none are given
	 * @return a Pellet KB holding the extracted TBox
	 * @throws IndexException 
	 */
	static TableauKB extractTBox(final IndexReader theConn, final long... theContexts) throws IndexException {
		// A fresh Metadata.create() is passed, so the builtin archetypes and the punning flag take
		// whatever defaults that object holds.
		return extractTBox(theConn, Metadata.create(), theContexts);
	}
	
	/**
	 * Builds the TBox from the data in the given index and the builtin ontologies configured in the database options.
	 * 
	 * @param theConn the index to read from
	 * @param theDbOptions the database options
	 * @param theContexts the contexts to read; all contexts if none are given
	 * @return a Pellet KB holding the extracted TBox
	 * @throws IndexException 
	 */
	static TableauKB extractTBox(final IndexReader theConn, final Metadata theDbOptions, final long... theContexts) throws IndexException {
		// create the options to pass to Pellet   
		Options options = Options.of(
		                                             OntologyReaderOptions.READ_INDIVIDUALS, false, 
		                                             RDFAxiomReaderOptions.MINIMIZE_QUERIES, true,
		                                             ReasoningOptions.PROGRESS_MONITOR, new SilentProgressMonitor());
		
		// Set on the same Options object that both the builtin-ontology reader and the index
		// reader receive, so both reads handle declarations the same way.
		options.set(OntologyReaderOptions.DECLARATION_HANDLING, OntologyReaderOptions.DeclarationHandling.CREATE_ALL); 

		TableauKB aKb = TableauKnowledgeBaseFactory.getInstance().create(options);
		
		// load builtin ontologies
		extractBuiltinTBox(aKb, theDbOptions, options);
		
		// A null or empty array is replaced by the single context -1, so the reader and the class
		// lookups below always receive at least one context id.
		long[] aContexts = theContexts;
		if (aContexts == null || aContexts.length == 0)  {
			aContexts = new long[] { -1 };
		}
		
		// now create a parser, read the data, and add it to the KB
		RDFAxiomReader reader = RDFAxiomReaders.create(options);
		// Timing starts after the builtin ontologies are loaded, so the logged duration covers
		// only the index read and the untyped-class pass.
		long s = System.currentTimeMillis();
		reader.read(new IndexRDFInput(theConn, aContexts), RDFAxiomHandlers.addTo(aKb));

		// Must follow the read: it declares only classes the KB does not yet contain, and the
		// punning check consults the classes the reader has already added.
		findUntypedClasses(aKb, theConn, theDbOptions, aContexts);

		long e = System.currentTimeMillis();
		
		// The guard skips computing and boxing e - s when debug logging is off.
		if (LOGGER.isDebugEnabled()) {
		    LOGGER.debug("Blackout TBox extraction took {} ms", e-s);
		}
		
		return aKb;
	}
	
   /**
    * Collects the schema statements of every archetype listed under DatabaseOptions.ARCHETYPES
    * into one list and reads them into theKb with the caller's reader options, before any index
    * data is added.
    */
   private static void extractBuiltinTBox(TableauKB theKb, Metadata theDbOptions, Options theReaderOptions) {
      List<Statement> aStmts = Lists.newArrayList();
      @SuppressWarnings("unchecked")
      Collection<String> aBuiltinOntologies = theDbOptions.get(DatabaseOptions.ARCHETYPES);

      for (String aBuiltinOntologyName : aBuiltinOntologies) {
         // Unknown archetype names are logged and skipped, so one bad name does not stop the other
         // archetypes or the extraction.
         DatabaseArchetype aBuiltinOntology = DatabaseArchetypes.get(aBuiltinOntologyName);
         if (aBuiltinOntology == null) {
            LOGGER.error("Builtin ontology not found: {}", aBuiltinOntologyName);
            continue;
         }

         try {
            // If iteration fails partway, the statements already added from this archetype stay in
            // aStmts and are still loaded below.
            StatementIteration<? extends Exception> i = aBuiltinOntology.getSchema().iteration();
            while (i.hasNext()) {
               aStmts.add(i.next());
            }
         }
         catch (Exception e) {
            LOGGER.error("Builtin ontology '{}' cannot be loaded: {}", 
                         aBuiltinOntologyName, e.getMessage() == null ? e.toString() : e.getMessage());
         }
      }

      // All archetype schemas are parsed together as a single graph; when none yielded statements,
      // no reader is created.
      if (!aStmts.isEmpty()) {
         RDFAxiomReader reader = RDFAxiomReaders.create(theReaderOptions);
         reader.read(new SesameGraphInput(Graphs.newGraph(aStmts)), RDFAxiomHandlers.addTo(theKb));
      }
   }

	/**
	 * Without punning, every non-vocabulary id taken from getY of the POC-ordered entries whose
	 * first position is the rdf:type id is a class candidate. Duplicates collapse in the set.
	 */
	private static Set<Long> getClassCandidates(final IndexReader theConn, long[] aContexts, final BiMap<Long, URI> vocabulary) {
		Iterator<BinaryCount> itClasses = IndexOrders.selectIterator(theConn, IndexOrder.POC).first(vocabulary.inverse().get(RDF.TYPE)).contexts(aContexts).iterator();
		Set<Long> aMaybeClasses = Sets.newHashSet();
		while (itClasses.hasNext()) {
			BinaryCount aQuad = itClasses.next();
			long aClass = aQuad.getY();
			if (!vocabulary.containsKey(aClass)) {
				aMaybeClasses.add(aClass);
			}
		}
		return aMaybeClasses;
	}

	/**
	 * Reads quads with the rdf:type id as the second key in POSC order, taking getZ as the class
	 * and getX as the typed individual.
	 */
	private static Set<Long> getClassCandidatesWithPunning(final TableauKB aKb, final IndexReader theConn, long[] aContexts, final BiMap<Long, URI> vocabulary) {
	   Iterator<Quad> itClasses = IndexOrders.selectIterator(theConn, IndexOrder.POSC).second(vocabulary.inverse().get(RDF.TYPE)).contexts(aContexts).iterator();
	    Set<Long> aMaybeClasses = Sets.newHashSet();
	    while (itClasses.hasNext()) {
	       Quad aQuad = itClasses.next();
	       long aClass = aQuad.getZ();
	       if (!vocabulary.containsKey(aClass)) {
	          aMaybeClasses.add(aClass);
	          long aInd = aQuad.getX();
	           
	          // detect punning and drop the typed individual from the candidates if it is also used as a class
	          if (aMaybeClasses.contains(aInd) || 
	              aKb.getClasses().contains(TermFactory.namedClass(theConn.getMappings().getValue(aInd).stringValue()))) {
	             aMaybeClasses.remove(aInd);
	          }
	       }
	    }
	    
	    return aMaybeClasses;
	}
	
	/**
	 * Find all classes that appear in rdf:type assertions, this should make sure we have all top level
	 * classes in the KB
	 * @param aKb the KB
	 * @param theConn the RDF/Index
	 * @throws IndexException
	 */
	private static void findUntypedClasses(TableauKB aKb, final IndexReader theConn, final Metadata theDbOptions, long... aContexts) throws IndexException {
	    
	    // The BiMap lets the code find rdf:type's id through inverse() and test whether an id is
	    // built-in with containsKey.
	    BiMap<Long, URI> vocabulary = computeVocabulary(theConn.getMappings());
		
	    // fast way to tell if there are no rdf:type predicates in the data
	    Long rdfType = vocabulary.inverse().get(RDF.TYPE);
		// If rdf:type has no id in the dictionary, no candidates can be found and the KB keeps
		// only what the reader added.
		if (rdfType == null) {
		    return;
		}
		
	    // The flag chooses between the two candidate collectors; only the punning variant needs
	    // the KB.
	    final boolean aPunningEnabled = theDbOptions.is(DatabaseOptions.PUNNING_ENABLED);
	    
	    // we could end-up with some "classes" detected here that were really individuals used with punning
	    Set<Long> aMaybeClasses = aPunningEnabled  
    		    ? getClassCandidatesWithPunning(aKb, theConn, aContexts, vocabulary)
    		    : getClassCandidates(theConn, aContexts, vocabulary);
	    
		for (Long aClass : aMaybeClasses) {
		    Value aValue = theConn.getMappings().getValue(aClass);
		    
		    // Candidates whose dictionary value is not a URI, such as literals or blank nodes,
		    // cannot name a class and are skipped.
		    if (!(aValue instanceof URI)) 
		        continue;
		    
		    NamedClass aNamedClass = TermFactory.namedClass(aValue.stringValue());

		    // A declaration is added only for classes the KB lacks, so classes already read from
		    // the data or the archetypes are not declared twice.
		    if (!aKb.contains(aNamedClass)) {
		        aKb.add(TermFactory.declaration(aNamedClass));
		    }
		}
	}
	
	
	/**
	 * Looks up each VOCAB_TERMS URI in the dictionary and maps its id to the URI. The URI is left
	 * out when getID returns -3.
	 */
	private static BiMap<Long, URI> computeVocabulary(MappingDictionary theDict) throws IndexException {
		BiMap<Long, URI> result = HashBiMap.create();
		for (URI uri : VOCAB_TERMS) {
			long id = theDict.getID(uri);
			if(id !=-3)
			{
				result.put(id, uri);
			}
		} 
		return result;
	}

	public static String getEntailmentQuery(Statement theStmt) {
		// Wraps the single statement in a one-statement graph, so the query has exactly one triple
		// pattern.
		return getEntailmentQuery(ExpressionFactory.fromGraph(Graphs.newGraph(theStmt)));		
	}
	
	public static String getEntailmentQuery(Expression theExpr) {
		// Each statement becomes one triple pattern, using SesameQueryUtils serialization for each
		// position. One statement with subject :a, predicate rdf:type and object :B gives "ask
		// {\n" followed by the three serialized terms, ".\n" and "}". An empty graph gives "ask
		// {\n}".
		StringBuilder aBuilder = new StringBuilder("ask {\n");
			for (Statement aStmt : theExpr.graph()) {
				aBuilder.append(SesameQueryUtils.getSPARQLQueryString(aStmt.getSubject()))
				.append(" ")
				.append(SesameQueryUtils.getSPARQLQueryString(aStmt.getPredicate()))
				.append(" ")
				.append(SesameQueryUtils.getSPARQLQueryString(aStmt.getObject()))
				.append(".\n");
			}
		aBuilder.append("}");
		return aBuilder.toString();
	}
}
