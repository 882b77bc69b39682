// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.kb.OntologyFactory
package com.clarkparsia.pellet.api.kb;

import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.google.common.collect.Sets;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Creates ontologies.
 */
public final class OntologyFactory {

    private static final AtomicLong COUNTER = new AtomicLong();

    private OntologyFactory() {
    }

    /**
     * @return a new empty ontology with a fresh URI
     */
    public static Ontology createOntology() {
        return createOntology("urn:x-ontology:" + COUNTER.incrementAndGet());
    }

    public static Ontology createOntology(final String theURI) {
        return new OntologyImpl(theURI);
    }

    private static final class OntologyImpl implements Ontology {

        private final String mURI;

        private final Set<Axiom> mAxioms = Sets.newLinkedHashSet();

        private final Set<Ontology> mImports = Sets.newLinkedHashSet();

        OntologyImpl(final String theURI) {
            mURI = theURI;
        }

        @Override
        public String getURI() {
            return mURI;
        }

        @Override
        public Collection<Axiom> getAxioms() {
            return Collections.unmodifiableSet(mAxioms);
        }

        @Override
        public boolean add(final Axiom theAxiom) {
            return mAxioms.add(theAxiom);
        }

        @Override
        public boolean remove(final Axiom theAxiom) {
            return mAxioms.remove(theAxiom);
        }

        @Override
        public boolean contains(final Axiom theAxiom) {
            return mAxioms.contains(theAxiom);
        }

        @Override
        public Set<Ontology> getImports() {
            return Collections.unmodifiableSet(mImports);
        }

        @Override
        public Set<Ontology> getImportsClosure() {
            final Set<Ontology> aClosure = Sets.newLinkedHashSet();
            final Deque<Ontology> aQueue = new ArrayDeque<>();
            aQueue.add(this);
            while (!aQueue.isEmpty()) {
                final Ontology aOntology = aQueue.poll();
                if (aClosure.add(aOntology)) {
                    aQueue.addAll(aOntology.getImports());
                }
            }
            return aClosure;
        }

        @Override
        public void addImport(final Ontology theOntology) {
            mImports.add(theOntology);
        }

        @Override
        public String toString() {
            return "Ontology(" + mURI + ")";
        }
    }
}
