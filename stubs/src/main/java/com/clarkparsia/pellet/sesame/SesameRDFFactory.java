// Stand-in for the Pellet reasoner library (com.clarkparsia.pellet), not served by any registry: com.clarkparsia.pellet.sesame.SesameRDFFactory
package com.clarkparsia.pellet.sesame;

import com.clarkparsia.pellet.rdf.AbstractRDFFactory;
import org.openrdf.model.BNode;
import org.openrdf.model.IRI;
import org.openrdf.model.Literal;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.impl.SimpleValueFactory;

/**
 * The RDF factory of Sesame values.
 */
public class SesameRDFFactory extends AbstractRDFFactory<Statement, Value, Resource, URI> {

    public static final SesameRDFFactory INSTANCE = new SesameRDFFactory(SimpleValueFactory.getInstance());

    private final ValueFactory mValueFactory;

    public SesameRDFFactory(final ValueFactory theValueFactory) {
        mValueFactory = theValueFactory;
    }

    public ValueFactory getValueFactory() {
        return mValueFactory;
    }

    @Override
    public Value createPlainLiteral(final String theLexicalValue) {
        return mValueFactory.createLiteral(theLexicalValue);
    }

    @Override
    public Value createPlainLiteral(final String theLexicalValue, final String theLanguage) {
        return mValueFactory.createLiteral(theLexicalValue, theLanguage);
    }

    @Override
    public Value createTypedLiteral(final String theLexicalValue, final String theDatatypeURI) {
        return mValueFactory.createLiteral(theLexicalValue, mValueFactory.createIRI(theDatatypeURI));
    }

    @Override
    public URI createPredicate(final String theURI) {
        return mValueFactory.createIRI(theURI);
    }

    @Override
    public Resource createResource() {
        return mValueFactory.createBNode();
    }

    @Override
    public Resource createResource(final String theURI) {
        return mValueFactory.createIRI(theURI);
    }

    /**
     * Sesame values have no variables; a variable is written as a blank node of its name.
     */
    @Override
    public Resource createVariable(final String theName) {
        return mValueFactory.createBNode(theName);
    }

    @Override
    public Statement createTriple(final Resource theSubject, final URI thePredicate, final Value theObject) {
        return mValueFactory.createStatement(theSubject, thePredicate, theObject);
    }

    @Override
    public Resource getTripleSubject(final Statement theTriple) {
        return theTriple.getSubject();
    }

    @Override
    public URI getTriplePredicate(final Statement theTriple) {
        return (URI) theTriple.getPredicate();
    }

    @Override
    public Value getTripleObject(final Statement theTriple) {
        return theTriple.getObject();
    }

    @Override
    public String getLabel(final Value theNode) {
        return theNode.stringValue();
    }

    @Override
    public String getLiteralDatatype(final Value theNode) {
        final Literal aLiteral = (Literal) theNode;
        return aLiteral.getDatatype() == null ? null : aLiteral.getDatatype().stringValue();
    }

    @Override
    public String getLiteralLanguage(final Value theNode) {
        return ((Literal) theNode).getLanguage().orElse(null);
    }

    @Override
    public boolean isBlank(final Value theNode) {
        return theNode instanceof BNode;
    }

    @Override
    public boolean isLiteral(final Value theNode) {
        return theNode instanceof Literal;
    }

    @Override
    public boolean isURI(final Value theNode) {
        return theNode instanceof IRI;
    }

    @Override
    public boolean isVariable(final Value theNode) {
        return false;
    }
}
