/*
 * A knowledge base that keeps, beside the axioms held by its superclass, one set per kind of
 * entity: classes, annotation, object and data properties and datatypes, each seeded with
 * built-ins, plus individuals, which start empty. Each axiom the superclass accepts is walked by a
 * recursive visitor that records the entities it contains in the matching set. The same step drops
 * the cached class hierarchy, so the next getClassHierarchy call rebuilds it with a structural
 * classifier over this knowledge base. selectEntity runs an atom as a select-all query through a
 * query engine built for this knowledge base and keeps the bound values of the requested type.
 */
package com.clarkparsia.pellet.impl;

import com.clarkparsia.pellet.api.kb.AxiomListener;
import com.clarkparsia.pellet.api.kb.ReasoningTask;
import com.clarkparsia.pellet.api.kb.impl.AbstractKnowledgeBase;
import com.clarkparsia.pellet.api.query.QueryEngineFactory;
import com.clarkparsia.pellet.api.query.QueryFactory;
import com.clarkparsia.pellet.api.query.ResultSet;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.builtins.AnnotationProperties;
import com.clarkparsia.pellet.api.term.builtins.Classes;
import com.clarkparsia.pellet.api.term.builtins.DataProperties;
import com.clarkparsia.pellet.api.term.builtins.Datatypes;
import com.clarkparsia.pellet.api.term.builtins.ObjectProperties;
import com.clarkparsia.pellet.api.term.entity.AnonIndividual;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.Entity;
import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.entity.NamedAnnotationProperty;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.api.term.entity.NamedDataProperty;
import com.clarkparsia.pellet.api.term.entity.NamedDatatype;
import com.clarkparsia.pellet.api.term.entity.NamedEntity;
import com.clarkparsia.pellet.api.term.entity.NamedIndividual;
import com.clarkparsia.pellet.api.term.entity.NamedObjectProperty;
import com.clarkparsia.pellet.api.term.query.AtomicQueryAtom;
import com.clarkparsia.pellet.api.term.visitor.RecursiveTermVisitorVoid;
import com.clarkparsia.pellet.classifier.impl.StructuralClassifier;
import com.clarkparsia.pellet.datatypes.DatatypeReasoner;
import com.clarkparsia.pellet.datatypes.DatatypeReasonerImpl;
import com.clarkparsia.pellet.hierarchy.Hierarchy;
import com.selrobex.common.base.Options;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;

/**
 * Implementation of an OWL Knowledge Base
 */
public class DefaultKnowledgeBase extends AbstractKnowledgeBase {
	
	/**
	 * The entity sets only grow within this class: add inserts into them and no method here
	 * removes from them.
	 */
	private final Set<NamedClass> classes;
	
	private final Set<NamedAnnotationProperty> annProperties;
	
	private final Set<NamedObjectProperty> objProperties;
	
	private final Set<NamedDataProperty> dataProperties;
	
	private final Set<NamedDatatype> datatypes;
	
	private final Set<Individual> individuals;
	
	private final DatatypeReasoner dtReasoner = new DatatypeReasonerImpl();
	
	/**
	 * Null means either not built yet or cleared by an accepted add.
	 */
	private Hierarchy<NamedClass> classHierarchy;

	/**
	 * Creates a knowledge base seeded with the built-in entities.
	 * @param options the options of this knowledge base
	 */
	public DefaultKnowledgeBase(final Options options) {
		// The superclass keeps these options, and copy passes them on to the new instance.
		super(options);

		classes = Sets.newHashSet(Classes.getBuiltIns());
		annProperties = Sets.newHashSet(AnnotationProperties.getBuiltIns());
		objProperties = Sets.newHashSet(ObjectProperties.getBuiltIns());
		dataProperties = Sets.newHashSet(DataProperties.getBuiltIns());
		datatypes = Sets.newHashSet(Datatypes.getBuiltIns());
		individuals = Sets.newHashSet();
	}

	@Override
	public boolean contains(NamedEntity entity) {
		// Checks the sets in order and stops at the first hit, so an entity held in several sets
		// is still reported once as true.
		return classes.contains(entity) || annProperties.contains(entity) ||
                objProperties.contains(entity) || dataProperties.contains(entity) ||
                individuals.contains(entity) || datatypes.contains(entity);
	}

	@Override
	public DefaultKnowledgeBase copy() {
		// The new instance gets its own sets, seeded with built-ins by its constructor and filled
		// from the re-added axioms, so no set is shared with this one.
		DefaultKnowledgeBase kb = new DefaultKnowledgeBase(options);
		kb.add(getAxioms());
		return kb;
	}

	@Override
	public boolean add(final Axiom axiom) {
		// Nothing changes unless super.add reports that it took the axiom; on false, both the
		// cache and the entity sets stay as they were.
		if (super.add(axiom)) {
			// The old hierarchy no longer reflects the axioms, so it is cleared before the
			// entities are recorded.
			classHierarchy = null;
            // record every entity occurring in the new axiom
            axiom.accept(new RecursiveTermVisitorVoid() {
                public void visit(NamedClass c) {
					classes.add(c);
				}

				public void visit(NamedAnnotationProperty p) {
					annProperties.add(p);
				}

				public void visit(NamedObjectProperty p) {
					objProperties.add(p);
				}

				public void visit(NamedDataProperty p) {
					dataProperties.add(p);
				}

				public void visit(NamedDatatype d) {
					datatypes.add(d);
				}

				public void visit(NamedIndividual ind) {
					individuals.add(ind);
				}

				// Anonymous individuals share the set with named ones, so getIndividuals returns
				// both kinds.
				public void visit(AnonIndividual ind) {
					individuals.add(ind);
				}
			});

			return true;
		}

		return false;
	}

	@Override
	public void addListener(AxiomListener axiomListener) {
		throw new UnsupportedOperationException();
	}

	public void removeListener(AxiomListener axiomListener) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Set<Axiom> explain(Axiom axiom) throws UnsupportedOperationException {
		return null;
	}
	
	@Override
	public Hierarchy<NamedClass> getClassHierarchy() {
		// The hierarchy is built on the first call and then reused. Later calls return the same
		// instance until an accepted axiom clears it.
		if (null == classHierarchy) {
			// The classifier is given this knowledge base and reads its current state, so it has
			// to run after any pending adds.
			classHierarchy = new StructuralClassifier(this).classify();
		}
		
		return classHierarchy;
	}

	@Override
	public Collection<NamedClass> getClasses() {
		// Returns the live set, not a copy: callers see later additions, and any change they make
		// alters this knowledge base.
		return classes;
	}

	@Override
	public Collection<NamedDataProperty> getDataProperties() {
		return dataProperties;
	}

	@Override
	public Hierarchy<NamedDataProperty> getDataPropertyHiearchy() {
		return null;
	}

	@Override
	public Collection<NamedDatatype> getDatatypes() {
		return datatypes;
	}

	public Hierarchy<NamedDatatype> getDatatypeHiearchy() {
		return null;
	}

	@Override
	public DatatypeReasoner getDatatypeReasoner() {
		return dtReasoner;
	}

	@Override
	public Collection<Individual> getIndividuals() {
		return individuals;
	}

	@Override
	public Collection<NamedAnnotationProperty> getAnnotationProperties() {
		return annProperties;
	}

	@Override
	public Collection<NamedObjectProperty> getObjectProperties() {
		return objProperties;
	}

	@Override
	public Hierarchy<NamedObjectProperty> getObjectPropertyHiearchy() {
		return null;
	}

	@Override
	public boolean isConsistent() {
		return false;
	}

	@Override
	public boolean isPerformed(ReasoningTask task) {
		return false;
	}

	@Override
	public boolean isSatisfiable(ClassExpression c) {
		return false;
	}

	@Override
	public boolean perform(ReasoningTask state) {
		return false;
	}

	public ResultSet selectAll(AtomicQueryAtom axiom) throws UnsupportedOperationException {
		return null;
	}

	@Override
	public <T extends Entity> Iterable<T> selectEntity(AtomicQueryAtom atom, final Class<T> cls) throws IllegalArgumentException, UnsupportedOperationException, ClassCastException {
		// the entities of the given kind that the atom's variables are bound to in its answers
		final ResultSet aAnswers = QueryEngineFactory.createQueryEngine(this).execute(QueryFactory.selectAll().where(atom).build());
		// Each answer is turned into the values it binds by applying the answer to each of its own
		// elements. The results of all answers are joined into one sequence and filtered to
		// instances of cls. A LinkedHashSet then drops repeats and keeps first-seen order. For
		// example, if two answers both bind a variable to class A, A appears once in the result.
		return Sets.newLinkedHashSet(Iterables.filter(Iterables.concat(Iterables.transform(aAnswers, aBinding -> Iterables.transform(aBinding, aBinding::apply))), cls));
	}

}
