/*
 * Converts terms and statements between this library's model and Sesame's, choosing the conversion
 * by the kind of term; a statement converts its subject, predicate, object and graph in turn. Both
 * directions map null to null and a default-graph statement to a Sesame statement without context
 * and back. A quoted triple becomes a literal on the way to Sesame and stays a literal on the way
 * back.
 */
package com.drasator.stark.io;

import com.drasator.stark.BNode;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import javax.annotation.Nonnull;

import org.openrdf.model.ValueFactory;
import org.openrdf.model.impl.SimpleValueFactory;

/**
 * Conversion of values and statements to and from Sesame's model, at the edge where parsing and writing hand on to
 * Sesame.
 */
public final class SesameValues {

    /**
     * One Sesame value factory shared by every conversion; the class keeps no other state.
     */
    private static final ValueFactory FACTORY = SimpleValueFactory.getInstance();

    private SesameValues() {
        throw new AssertionError();
    }

    public static org.openrdf.model.Value toSesame(final Value theValue) {
        if (theValue == null) {
            return null;
        }
        if (theValue instanceof Statement) {
            // Sesame 4 has no quoted triples: they are written as their N-Triples form in a literal
            return FACTORY.createLiteral(theValue.toString());
        }
        if (theValue instanceof IRI) {
            return FACTORY.createIRI(theValue.toString());
        }
        if (theValue instanceof BNode) {
            return FACTORY.createBNode(((BNode) theValue).id());
        }
        // Anything that is not a quoted triple, IRI or blank node is taken to be a literal;
        // another kind would fail this cast.
        final Literal aLiteral = (Literal) theValue;
        // A language tag takes precedence; otherwise the datatype IRI is converted as well, e.g.
        // "1"^^xsd:integer becomes a Sesame literal with that datatype.
        if (aLiteral.lang().isPresent()) {
            return FACTORY.createLiteral(aLiteral.label(), aLiteral.lang().get());
        }
        return FACTORY.createLiteral(aLiteral.label(), FACTORY.createIRI(aLiteral.datatypeIRI().toString()));
    }

    public static org.openrdf.model.Statement toSesame(@Nonnull final Statement theStmt) {
        final org.openrdf.model.Resource aSubject = (org.openrdf.model.Resource) toSesame(theStmt.subject());
        final org.openrdf.model.IRI aPredicate = (org.openrdf.model.IRI) toSesame(theStmt.predicate());
        final org.openrdf.model.Value aObject = toSesame(theStmt.object());
        // Only a non-default graph becomes the fourth element, so a default-graph statement has no
        // graph term in Sesame.
        return Values.isDefaultGraph(theStmt.context())
               ? FACTORY.createStatement(aSubject, aPredicate, aObject)
               : FACTORY.createStatement(aSubject, aPredicate, aObject, (org.openrdf.model.Resource) toSesame(theStmt.context()));
    }

    public static Value fromSesame(final org.openrdf.model.Value theValue) {
        if (theValue == null) {
            return null;
        }
        if (theValue instanceof org.openrdf.model.IRI) {
            return Values.iri(theValue.stringValue());
        }
        if (theValue instanceof org.openrdf.model.BNode) {
            return Values.bnode(((org.openrdf.model.BNode) theValue).getID());
        }
        // Sesame values that are neither IRIs nor blank nodes are taken as literals,
        // language-tagged first, then typed.
        final org.openrdf.model.Literal aLiteral = (org.openrdf.model.Literal) theValue;
        if (aLiteral.getLanguage().isPresent()) {
            return Values.literal(aLiteral.getLabel(), aLiteral.getLanguage().get());
        }
        return Values.literal(aLiteral.getLabel(), Values.iri(aLiteral.getDatatype().stringValue()));
    }

    public static Statement fromSesame(@Nonnull final org.openrdf.model.Statement theStmt) {
        // A null Sesame context becomes the default graph; the casts rely on Sesame's subject and
        // context being IRIs or blank nodes and its predicate an IRI, which fromSesame keeps as
        // such.
        return Values.statement((Resource) fromSesame(theStmt.getSubject()), (IRI) fromSesame(theStmt.getPredicate()),
                                fromSesame(theStmt.getObject()),
                                theStmt.getContext() == null ? Values.DEFAULT_GRAPH : (Resource) fromSesame(theStmt.getContext()));
    }
}
