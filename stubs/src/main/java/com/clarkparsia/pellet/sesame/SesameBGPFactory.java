// Stand-in for the Pellet reasoner library (com.clarkparsia.pellet), not served by any registry: com.clarkparsia.pellet.sesame.SesameBGPFactory
package com.clarkparsia.pellet.sesame;

import com.clarkparsia.pellet.rdf.AbstractRDFFactory;
import org.openrdf.model.BNode;
import org.openrdf.model.IRI;
import org.openrdf.model.Literal;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.impl.SimpleValueFactory;

/**
 * The RDF factory of basic graph patterns over Sesame values.
 */
public class SesameBGPFactory extends AbstractRDFFactory<SesameBGPStatement, SesameBGPNode, SesameBGPNode, SesameBGPNode> {

    public static final SesameBGPFactory INSTANCE = new SesameBGPFactory();

    private static final ValueFactory VALUES = SimpleValueFactory.getInstance();

    @Override
    public SesameBGPNode createPlainLiteral(final String theLexicalValue) {
        return SesameBGPNode.createValue(VALUES.createLiteral(theLexicalValue));
    }

    @Override
    public SesameBGPNode createPlainLiteral(final String theLexicalValue, final String theLanguage) {
        return SesameBGPNode.createValue(VALUES.createLiteral(theLexicalValue, theLanguage));
    }

    @Override
    public SesameBGPNode createTypedLiteral(final String theLexicalValue, final String theDatatypeURI) {
        return SesameBGPNode.createValue(VALUES.createLiteral(theLexicalValue, VALUES.createIRI(theDatatypeURI)));
    }

    @Override
    public SesameBGPNode createPredicate(final String theURI) {
        return createResource(theURI);
    }

    @Override
    public SesameBGPNode createResource() {
        return SesameBGPNode.createValue(VALUES.createBNode());
    }

    @Override
    public SesameBGPNode createResource(final String theURI) {
        return SesameBGPNode.createValue(VALUES.createIRI(theURI));
    }

    @Override
    public SesameBGPNode createVariable(final String theName) {
        return SesameBGPNode.createVar(theName);
    }

    @Override
    public SesameBGPStatement createTriple(final SesameBGPNode theSubject, final SesameBGPNode thePredicate, final SesameBGPNode theObject) {
        return new SesameBGPStatement(theSubject, thePredicate, theObject);
    }

    @Override
    public SesameBGPNode getTripleSubject(final SesameBGPStatement theTriple) {
        return theTriple.getSubject();
    }

    @Override
    public SesameBGPNode getTriplePredicate(final SesameBGPStatement theTriple) {
        return theTriple.getPredicate();
    }

    @Override
    public SesameBGPNode getTripleObject(final SesameBGPStatement theTriple) {
        return theTriple.getObject();
    }

    @Override
    public String getLabel(final SesameBGPNode theNode) {
        return theNode.hasValue() ? theNode.getValue().stringValue() : theNode.getVarName();
    }

    @Override
    public String getLiteralDatatype(final SesameBGPNode theNode) {
        final Literal aLiteral = (Literal) theNode.getValue();
        return aLiteral.getDatatype() == null ? null : aLiteral.getDatatype().stringValue();
    }

    @Override
    public String getLiteralLanguage(final SesameBGPNode theNode) {
        return ((Literal) theNode.getValue()).getLanguage().orElse(null);
    }

    @Override
    public boolean isBlank(final SesameBGPNode theNode) {
        return theNode.hasValue() && theNode.getValue() instanceof BNode;
    }

    @Override
    public boolean isLiteral(final SesameBGPNode theNode) {
        return theNode.hasValue() && theNode.getValue() instanceof Literal;
    }

    @Override
    public boolean isURI(final SesameBGPNode theNode) {
        return theNode.hasValue() && theNode.getValue() instanceof IRI;
    }

    @Override
    public boolean isVariable(final SesameBGPNode theNode) {
        return !theNode.hasValue();
    }
}
