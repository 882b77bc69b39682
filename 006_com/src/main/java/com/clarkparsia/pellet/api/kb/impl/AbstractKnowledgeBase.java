/*
 * Keeps axioms together with the stores they came from, and tracks loaded ontologies and their
 * import graph. Every axiom maps, in a multimap, to each AxiomStore that holds it: the knowledge
 * base itself for direct adds, or an Ontology for loaded content. An axiom therefore stays visible
 * until its last store lets go. Loading walks imports recursively, recording which ontologies
 * import which. Unloading removes an ontology, and then any import left with no importer, unless
 * it was also loaded directly. Reading, writing and query methods delegate to readers, writers,
 * subclass reasoning and selectEntity.
 */
package com.clarkparsia.pellet.api.kb.impl;

import com.clarkparsia.pellet.api.io.OntologyReaders;
import com.clarkparsia.pellet.api.io.OntologySyntax;
import com.clarkparsia.pellet.api.io.OntologyWriters;
import com.clarkparsia.pellet.api.kb.AxiomStore;
import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.kb.Ontology;
import com.clarkparsia.pellet.api.kb.ReasoningTask;
import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.entity.Literal;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.api.term.entity.NamedDataProperty;
import com.clarkparsia.pellet.api.term.entity.NamedDatatype;
import com.clarkparsia.pellet.api.term.entity.NamedEntity;
import com.clarkparsia.pellet.api.term.entity.NamedObjectProperty;
import com.clarkparsia.pellet.api.term.query.AtomicQueryAtom;
import com.clarkparsia.pellet.util.SatisfiabilityConverter;
import com.clarkparsia.pellet.util.terms.TermCollector;
import com.clarkparsia.pellet.util.terms.TermMatcher;
import com.selrobex.common.base.Options;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public abstract class AbstractKnowledgeBase implements KnowledgeBase {
	public static Logger logger = Logger.getLogger(AbstractKnowledgeBase.class.getName());

	protected final Options options;

	/**
	 * All ontologies in the knowledge base, whether loaded directly or reached only through
	 * imports.
	 */
	private final Set<Ontology> ontologies;
	/**
	 * Ontologies the caller loaded explicitly; only these can be passed to unload.
	 */
	private final Set<Ontology> directlyLoaded;
	/**
	 * Reverse import graph: each imported ontology maps to the set of loaded ontologies that
	 * import it, and the key is removed once that set is empty.
	 */
	private final Map<Ontology, Set<Ontology>> importedBy;

	/**
	 * Axiom to its sources; a key exists while at least one store still holds the axiom.
	 */
	private final SetMultimap<Axiom, AxiomStore> axioms;

	public AbstractKnowledgeBase(final Options theOptions) {
		this.options = theOptions;

		ontologies = Sets.newHashSet();
		directlyLoaded = Sets.newHashSet();
		importedBy = Maps.newHashMap();

		axioms = HashMultimap.create();
	}

	@Override
	public boolean add(final Iterable<? extends Axiom> theAxioms) {
		// Does not stop at the first true result, so every axiom is added and the result is true
		// if any was new.
		boolean added = false;
		for (final Axiom axiom : theAxioms) {
			if (add(axiom)) {
				added = true;
			}
		}

		return added;
	}

	@Override
	public boolean add(final Axiom theAxiom) {
		return add(theAxiom, this);
	}

	/**
	 * Returns true only when the axiom was absent from every store; e.g. if ontology O already
	 * holds A, adding A here returns false but getStores(A) becomes {O, this}.
	 */
	protected boolean add(final Axiom theAxiom, final AxiomStore theStore) {
		final boolean added = !axioms.containsKey(theAxiom);
		axioms.put(theAxiom, theStore);

		return added;
	}

	@Override
	public Collection<Axiom> getAxioms() {
		// Returns the multimap's key view, so it reflects later adds and removals.
		return axioms.keySet();
	}

	@Override
	public Collection<Axiom> getAxioms(final NamedEntity theEntity) {
		// A live filtered view that recollects every axiom's named entities on each iteration, so
		// each pass costs a full scan.
		return Collections2.filter(getAxioms(), new Predicate<Axiom>() {
			@Override
			public boolean apply(final Axiom input) {
				return TermCollector.collect(input, NamedEntity.class).contains(theEntity);
			}
		});
	}

	@Override
	public <T extends Axiom>Collection<T> getAxioms(final T theAxiom) {
		return (Collection<T>) Collections2.filter(getAxioms(), new TermMatcher(theAxiom));
	}

	@Override
	public boolean contains(final Axiom theAxiom) {
		return axioms.containsKey(theAxiom);
	}

	@Override
	public Set<AxiomStore> getStores(final Axiom theAxiom) {
		return axioms.get(theAxiom);
	}

	@Override
	public boolean remove(final Axiom theAxiom) {
		// Removes only the association with this knowledge base, so an axiom also supplied by a
		// loaded ontology stays in getAxioms.
		return axioms.remove(theAxiom, this);
	}

	@Override
	public boolean remove(final Iterable<? extends Axiom> theAxioms) {
		boolean removed = false;
		for (final Axiom axiom : theAxioms) {
			if (remove(axiom)) {
				removed = true;
			}
		}

		return removed;
	}

	@Override
	public boolean ask(final AtomicQueryAtom theQuery) throws UnsupportedOperationException {
		// Only queries that are also axioms can be answered.
		if (!(theQuery instanceof Axiom)) {
			throw new UnsupportedOperationException("Axiom not supported: " + theQuery);
		}

		// The axiom counts as entailed exactly when its converted form is not satisfiable.
		return !isSatisfiable(SatisfiabilityConverter.convert((Axiom) theQuery));
	}

	private void addIfContains(final Collection<NamedEntity> result, final NamedEntity entity) {
		if (contains(entity)) {
			result.add(entity);
		}
	}

	@Override
	public Collection<NamedEntity> getEntities(final String theName) {
		// Tries the name as each of six entity kinds, keeping those present, in the order class,
		// object property, data property, annotation property, individual, datatype.
		final Collection<NamedEntity> result = Lists.newArrayList();

		addIfContains(result, TermFactory.namedClass(theName));
		addIfContains(result, TermFactory.namedObjectProperty(theName));
		addIfContains(result, TermFactory.namedDataProperty(theName));
		addIfContains(result, TermFactory.namedAnnotationProperty(theName));
		addIfContains(result, TermFactory.namedIndividual(theName));
		addIfContains(result, TermFactory.namedDatatype(theName));

		return result;
	}

	@Override
	public NamedEntity getEntity(final String theName) {
		// Returns the first kind found in that order, or null when the name matches nothing.
		return Iterables.getFirst(getEntities(theName), null);
	}

	@Override
	public Set<ReasoningTask> getPerformedTasks() {
		EnumSet<ReasoningTask> performed = EnumSet.noneOf(ReasoningTask.class);

		for (ReasoningTask task : ReasoningTask.values()) {
			if (isPerformed(task)) {
				performed.add(task);
			}
		}

		return performed;
	}

	@Override
	public Options getOptions() {
		return options;
	}

	@Override
	public Set<Ontology> getOntologies(final boolean onlyDirectlyLoaded) {
		// Hands back the internal set itself, not a copy.
		return onlyDirectlyLoaded ? directlyLoaded : ontologies;
	}

	@Override
	public Ontology getOntology(String theURI) {
		return null;
	}

	@Override
	public void load(final Ontology theOntology) {
		load(theOntology, true);
	}

	/**
	 * Marks the ontology direct before the duplicate check so one first reached through imports
	 * can later become directly loaded.
	 */
	private void load(final Ontology theOntology, final boolean theDirect) {
		if (theDirect) {
			directlyLoaded.add(theOntology);
		}

		// Stopping on an already loaded ontology also ends recursion when imports form a cycle.
		if (!ontologies.add(theOntology)) {
			return;
		}

		for (Axiom axiom : theOntology.getAxioms()) {
			add(axiom, theOntology);
		}

		for (Ontology importedOnt : theOntology.getImports()) {
			// load all imports, but indicate that these are in fact indirect loads
			load(importedOnt, false);

			// Import edges are recorded even when the imported ontology was already present, so
			// every importer is known when unloading.
			Set<Ontology> importees = importedBy.get(importedOnt);
			if (importees == null) {
				importees = Sets.newHashSet();
				importedBy.put(importedOnt, importees);
			}

			importees.add(theOntology);
		}
	}

	@Override
	public void unload(final Ontology theOntology) {
		// Ontologies present only through imports are not unloaded here; the call does nothing for
		// them.
		if (!directlyLoaded.remove(theOntology)) {
			return;
		}

		// An ontology still imported by another stays in ontologies with its axioms, though it is
		// no longer directly loaded.
		if (!importedBy.containsKey(theOntology)) {
			// it's not on the import graph, we can remove it
			ontologies.remove(theOntology);
			removeAxioms(theOntology);
		}

		// Runs in both cases so this ontology's import edges are dropped either way.
		unloadImports(theOntology);
	}

	/**
	 * Unload the imports of the specified ontology.
	 *
	 * @param theOntology the ontology whose imports will be unloaded
	 */
	protected void unloadImports(final Ontology theOntology) {
		for (Ontology importOnt : theOntology.getImports()) {
			Set<Ontology> importees = importedBy.get(importOnt);

			if (importees == null) {
				continue;
			}

			// Once an import loses its last importer it goes away unless it was directly loaded,
			// and its own imports are then released recursively.
			importees.remove(theOntology);
			if (importees.isEmpty()) {
				importedBy.remove(importOnt);

				if (!directlyLoaded.contains(importOnt)) {
					// this ontology was only imported, nothing else imports it, we can remove it
					ontologies.remove(importOnt);
					removeAxioms(importOnt);
					unloadImports(importOnt);
				}
			}
		}
	}

	private void removeAxioms(final Ontology theOntology) {
		for (Axiom axiom : theOntology.getAxioms()) {
			// Drops only this ontology's association; axioms also held by another store remain.
			axioms.remove(axiom, theOntology);
		}
	}

	@Override
	public void read(final String theFile) throws IOException {
		// The syntax is chosen from the file name; stream and reader variants default to RDF/XML
		// instead.
		read(theFile, OntologySyntax.forFile(theFile));
	}

	@Override
	public void read(final String theFile, final OntologySyntax theSyntax) throws IOException {
		// The reader is given this knowledge base as its target, so parsed content arrives through
		// this object's methods.
		OntologyReaders.create(theSyntax, options).read(this, theFile);
	}

	@Override
	public void read(final InputStream theInput) throws IOException {
		read(theInput, OntologySyntax.RDF_XML);
	}

	@Override
	public void read(final InputStream theInput, final OntologySyntax theSyntax) throws IOException {
		OntologyReaders.create(theSyntax, options).read(this, theInput);
	}

	@Override
	public void read(final Reader theReader) throws IOException {
		read(theReader, OntologySyntax.RDF_XML);
	}

	@Override
	public void read(final Reader theReader, final OntologySyntax theSyntax) throws IOException {
		OntologyReaders.create(theSyntax, options).read(this, theReader);
	}

	@Override
	public void write(final Writer theWriter) throws IOException {
		write(theWriter, OntologySyntax.RDF_XML);
	}

	@Override
	public void write(final Writer theWriter, final OntologySyntax theSyntax) throws IOException {
		// Writes every axiom whatever its store, so content from loaded ontologies is included.
		OntologyWriters.create(theSyntax, options).write(getAxioms(), theWriter);
	}

	@Override
	public void write(final OutputStream theOutput) throws IOException {
		write(theOutput, OntologySyntax.RDF_XML);
	}

	@Override
	public void write(final OutputStream theOutput, final OntologySyntax theSyntax) throws IOException {
		OntologyWriters.create(theSyntax, options).write(getAxioms(), theOutput);
	}

	@Override
	public Iterable<NamedClass> selectClass(final AtomicQueryAtom theQuery) throws UnsupportedOperationException, IllegalArgumentException {
		// Each select method passes its result type as a class token to the shared selectEntity.
		return selectEntity(theQuery, NamedClass.class);
	}

	@Override
	public Iterable<NamedDataProperty> selectDataProperty(final AtomicQueryAtom theQuery) throws UnsupportedOperationException {
		return selectEntity(theQuery, NamedDataProperty.class);
	}

	@Override
	public Iterable<NamedDatatype> selectDatatype(final AtomicQueryAtom theQuery) throws UnsupportedOperationException {
		return selectEntity(theQuery, NamedDatatype.class);
	}

	@Override
	public Iterable<Individual> selectIndividual(final AtomicQueryAtom theQuery) throws UnsupportedOperationException {
		return selectEntity(theQuery, Individual.class);
	}

	@Override
	public Iterable<Literal> selectLiteral(final AtomicQueryAtom theQuery) throws UnsupportedOperationException {
		return selectEntity(theQuery, Literal.class);
	}

	@Override
	public Iterable<NamedObjectProperty> selectObjectProperty(final AtomicQueryAtom theQuery) throws UnsupportedOperationException {
		return selectEntity(theQuery, NamedObjectProperty.class);
	}
}
