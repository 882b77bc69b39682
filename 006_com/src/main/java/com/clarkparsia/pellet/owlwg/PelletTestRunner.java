/*
 * Connects the tableau knowledge base to an OWL API 3 test runner. Each check creates fresh
 * knowledge bases, loads the given ontologies into them through a shared RDF/XML reader, and then
 * asks about consistency or entailment. The axioms involved are printed to standard error for
 * diagnosis.
 */
package com.clarkparsia.pellet.owlwg;

import com.clarkparsia.pellet.api.factory.Factory;
import com.clarkparsia.pellet.api.io.OntologySyntax;
import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.axiom.Declaration;
import com.clarkparsia.pellet.api.term.query.AtomicQueryAtom;
import com.clarkparsia.pellet.owlapi.OWLAPIOntologyReader;
import com.clarkparsia.pellet.owlapi.OWLAPIOntologyReaderFactory;
import com.clarkparsia.pellet.owlwg.owlapi3.runner.impl.OwlApi3AbstractRunner;
import com.clarkparsia.pellet.tableau.TableauKnowledgeBaseFactory;
import com.google.common.base.Joiner;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;

import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLOntology;

public class PelletTestRunner extends OwlApi3AbstractRunner {
    private static final Factory<? extends KnowledgeBase> FACTORY
            = TableauKnowledgeBaseFactory.getInstance();

    /**
     * One reader is shared by every check. Its read method keeps mapping state in a local mapper,
     * so separate calls do not share converted entities.
     */
    private static final OWLAPIOntologyReader READER
            = new OWLAPIOntologyReaderFactory(OntologySyntax.RDF_XML).create();

    private static final IRI iri = IRI.create("http://reasoner.example/pellet");

    @Override
    public String getName() {
        return "Pellet";
    }

    @Override
    public IRI getIRI() {
        return iri;
    }

    @Override
    protected boolean isConsistent(final OWLOntology o) {
        // A new knowledge base per call keeps axioms from earlier tests out of this result.
        final KnowledgeBase kb = FACTORY.create();

        READER.read(kb, o);

        // Unlike isEntailed, which prints the raw OWL axioms, this prints the converted axioms
        // with declarations filtered out.
        System.err.format("PREMISE:%n%s%n", Joiner.on("\n").join(Iterables.filter(kb.getAxioms(), Predicates.not(Predicates.instanceOf(Declaration.class)))));
        return kb.isConsistent();
    }

    @Override
    protected boolean isEntailed(final OWLOntology premise, final OWLOntology conclusion) {
        final KnowledgeBase premiseKB
                = FACTORY.create();

        READER.read(premiseKB, premise);

        // The conclusion gets its own knowledge base only so that its axioms are converted to this
        // API's form; no reasoning is done on it.
        final KnowledgeBase conclusionKB = FACTORY.create();
        READER.read(conclusionKB, conclusion);

        System.err.format("PREMISE:%n%s%n", Joiner.on("\n").join(premise.getAxioms()));
        System.err.format("CONCLUSION:%n%s%n", Joiner.on("\n").join(conclusion.getAxioms()));

        // Entailment holds only if the premise answers true for every non-declaration conclusion
        // axiom. The loop stops at the first failure, and a conclusion with only declarations
        // yields true.
        for (final Axiom axiom : conclusionKB.getAxioms()) {
            if (axiom instanceof Declaration) {
                // ignore declarations
                continue;
            }
            else if (!premiseKB.ask((AtomicQueryAtom) axiom)) {
                System.err.format("FAILED:%n%s%n", axiom);
                return false;
            }
        }

        return true;
    }
}
