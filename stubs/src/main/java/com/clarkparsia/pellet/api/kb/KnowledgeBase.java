// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.kb.KnowledgeBase
package com.clarkparsia.pellet.api.kb;

import com.clarkparsia.pellet.api.io.OntologySyntax;
import com.clarkparsia.pellet.api.query.ResultSet;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.Entity;
import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.entity.Literal;
import com.clarkparsia.pellet.api.term.entity.NamedAnnotationProperty;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.api.term.entity.NamedDataProperty;
import com.clarkparsia.pellet.api.term.entity.NamedDatatype;
import com.clarkparsia.pellet.api.term.entity.NamedEntity;
import com.clarkparsia.pellet.api.term.entity.NamedObjectProperty;
import com.clarkparsia.pellet.api.term.query.AtomicQueryAtom;
import com.clarkparsia.pellet.datatypes.DatatypeReasoner;
import com.clarkparsia.pellet.hierarchy.Hierarchy;
import com.selrobex.common.base.Options;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Collection;
import java.util.Set;

/**
 * A set of axioms, and the reasoning about them: consistency, classification, realization, entailment and
 * explanation.
 */
public interface KnowledgeBase extends AxiomStore {

    Options getOptions();

    /**
     * @return a knowledge base with the options and axioms of this one
     */
    KnowledgeBase copy();

    boolean add(Iterable<? extends Axiom> theAxioms);

    boolean remove(Iterable<? extends Axiom> theAxioms);

    /**
     * @return the axioms that mention the entity
     */
    Collection<Axiom> getAxioms(NamedEntity theEntity);

    /**
     * @return the axioms of the knowledge base that match the given axiom, whose variables match any term
     */
    <T extends Axiom> Collection<T> getAxioms(T theAxiom);

    /**
     * @return the stores (the knowledge base itself, loaded ontologies) that the axiom comes from
     */
    Set<AxiomStore> getStores(Axiom theAxiom);

    boolean contains(NamedEntity theEntity);

    Collection<NamedEntity> getEntities(String theName);

    NamedEntity getEntity(String theName);

    Collection<NamedClass> getClasses();

    Collection<NamedObjectProperty> getObjectProperties();

    Collection<NamedDataProperty> getDataProperties();

    Collection<NamedAnnotationProperty> getAnnotationProperties();

    Collection<NamedDatatype> getDatatypes();

    Collection<Individual> getIndividuals();

    DatatypeReasoner getDatatypeReasoner();

    Set<Ontology> getOntologies(boolean onlyDirectlyLoaded);

    Ontology getOntology(String theURI);

    void load(Ontology theOntology);

    void unload(Ontology theOntology);

    void read(String theFile) throws IOException;

    void read(String theFile, OntologySyntax theSyntax) throws IOException;

    void read(InputStream theInput) throws IOException;

    void read(InputStream theInput, OntologySyntax theSyntax) throws IOException;

    void read(Reader theReader) throws IOException;

    void read(Reader theReader, OntologySyntax theSyntax) throws IOException;

    void write(Writer theWriter) throws IOException;

    void write(Writer theWriter, OntologySyntax theSyntax) throws IOException;

    void write(OutputStream theOutput) throws IOException;

    void write(OutputStream theOutput, OntologySyntax theSyntax) throws IOException;

    void addListener(AxiomListener theListener);

    void removeListener(AxiomListener theListener);

    boolean perform(ReasoningTask theTask);

    boolean isPerformed(ReasoningTask theTask);

    Set<ReasoningTask> getPerformedTasks();

    boolean isConsistent();

    boolean isSatisfiable(ClassExpression theClass);

    /**
     * @return true if the knowledge base entails the atom
     */
    boolean ask(AtomicQueryAtom theQuery) throws UnsupportedOperationException;

    /**
     * @return the axioms of a justification of the entailed axiom, null if it is not entailed
     */
    Set<Axiom> explain(Axiom theAxiom) throws UnsupportedOperationException;

    Hierarchy<NamedClass> getClassHierarchy();

    Hierarchy<NamedObjectProperty> getObjectPropertyHiearchy();

    Hierarchy<NamedDataProperty> getDataPropertyHiearchy();

    ResultSet selectAll(AtomicQueryAtom theQuery) throws UnsupportedOperationException;

    <T extends Entity> Iterable<T> selectEntity(AtomicQueryAtom theQuery, Class<T> theClass)
        throws IllegalArgumentException, UnsupportedOperationException, ClassCastException;

    Iterable<NamedClass> selectClass(AtomicQueryAtom theQuery) throws UnsupportedOperationException, IllegalArgumentException;

    Iterable<NamedObjectProperty> selectObjectProperty(AtomicQueryAtom theQuery) throws UnsupportedOperationException;

    Iterable<NamedDataProperty> selectDataProperty(AtomicQueryAtom theQuery) throws UnsupportedOperationException;

    Iterable<NamedDatatype> selectDatatype(AtomicQueryAtom theQuery) throws UnsupportedOperationException;

    Iterable<Individual> selectIndividual(AtomicQueryAtom theQuery) throws UnsupportedOperationException;

    Iterable<Literal> selectLiteral(AtomicQueryAtom theQuery) throws UnsupportedOperationException;
}
