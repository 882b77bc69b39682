/*
 * Loads an ontology document with the OWL API and copies its axioms into an axiom store, converted
 * to the store's own axiom type. The two stream overloads parse the input through readExternal and
 * then pass the result to the OWLOntology overload, so one set of filtering rules covers every
 * entry point. That overload walks the ontology together with its whole imports closure. Options
 * decide whether individual axioms are copied and how declarations are handled.
 */
package com.clarkparsia.pellet.owlapi;

import com.clarkparsia.pellet.api.io.ExternalOntologyReader;
import com.clarkparsia.pellet.api.io.OntologyReaderOptions;
import com.clarkparsia.pellet.api.io.OntologySyntax;
import com.clarkparsia.pellet.api.io.impl.AbstractOntologyReader;
import com.clarkparsia.pellet.api.kb.AxiomStore;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.axiom.Declaration;
import com.clarkparsia.pellet.api.term.builtins.Terms;
import com.selrobex.common.base.Options;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.io.OWLOntologyDocumentSource;
import org.semanticweb.owlapi.io.ReaderDocumentSource;
import org.semanticweb.owlapi.io.StreamDocumentSource;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLIndividualAxiom;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyCreationException;

/**
 * <p>
 * Title: Bridge class to parse ontologies with OWL API
 * </p>
 * <p>
 * Description: This class is used to parse ontologies using the OWL API and load
 * them into the knowledge base.
 * </p>
 */
public class OWLAPIOntologyReader extends AbstractOntologyReader implements ExternalOntologyReader<OWLOntology> {
    public static Logger logger = Logger.getLogger(OWLAPIOntologyReader.class.getName());

    public OWLAPIOntologyReader(final Options theOptions, final OntologySyntax theSyntax) {
        super(theOptions, theSyntax);
    }

    @Override
    public void read(final AxiomStore theKb, final InputStream in) throws IOException {
        read(theKb, readExternal(new StreamDocumentSource(in)));
    }

    @Override
    public void read(final AxiomStore theKb, final Reader reader) throws IOException {
        read(theKb, readExternal(new ReaderDocumentSource(reader)));
    }

    @Override
    public void read(final AxiomStore theStore, final OWLOntology theOntology) {
        // CREATE_NONE drops every mapped Declaration. CREATE_ALL keeps them and, after the loop,
        // also declares each named entity the mapper has seen. Any other value keeps declarations
        // exactly as they appear in the source.
        final OntologyReaderOptions.DeclarationHandling declarationHandling = options.get(OntologyReaderOptions.DECLARATION_HANDLING);

        final boolean noDeclarations = declarationHandling == OntologyReaderOptions.DeclarationHandling.CREATE_NONE;
        final boolean allDeclarations = declarationHandling == OntologyReaderOptions.DeclarationHandling.CREATE_ALL;

        // A single mapper serves the whole imports closure, so the named entities it gathers cover
        // every imported ontology when they are read at the end.
        final OWLObjectMapper mapper = new OWLObjectMapper();
        for (final OWLOntology ont : theOntology.getImportsClosure()) {
            for (final OWLAxiom owlAxiom : ont.getAxioms()) {
                // Axioms that are not individual axioms always pass this test. Individual axioms
                // are kept only when READ_INDIVIDUALS is on.
                if (options.is(OntologyReaderOptions.READ_INDIVIDUALS) ||
                    !(owlAxiom instanceof OWLIndividualAxiom)) {
                    final Axiom axiom = (Axiom) mapper.apply(owlAxiom);

                    // The mapper returns null for an axiom it cannot convert. That axiom is logged
                    // and skipped, and the rest of the ontology is still read.
                    if (axiom == null) {
                        logger.warning("Skipping axiom: " + owlAxiom);
                    }
                    else {
                        if (!(noDeclarations && axiom instanceof Declaration)) {
                            // The level check avoids building the message string when FINE logging
                            // is off.
                            if (logger.isLoggable(Level.FINE)) {
                                logger.fine("Adding axiom: " + owlAxiom);
                            }
                            theStore.add(axiom);
                        }
                    }
                }
            }
        }

        if (allDeclarations) {
            // This runs after the loop because only then has the mapper seen every axiom, so its
            // entity set is complete.
            theStore.add(Iterables.transform(mapper.getNamedEntites(), Terms.entityDeclarationMapper()));
        }
    }

    /**
     * Each call builds a new OWLOntologyManager, so ontologies loaded by earlier calls are not
     * reused. Load failures are wrapped in IOException to match the read methods.
     */
    public OWLOntology readExternal(final OWLOntologyDocumentSource in) throws IOException {
        try {
            return OWLManager.createOWLOntologyManager().loadOntologyFromOntologyDocument(in);
        }
        catch (OWLOntologyCreationException e) {
            throw new IOException(e);
        }
    }
}
