package com.selrobex.common.openrdf.model;

import java.util.Objects;

import org.openrdf.model.IRI;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.impl.ContextStatement;
import org.openrdf.model.impl.SimpleValueFactory;

/**
 * A statement in a named graph whose equality includes the graph: two statements are equal when
 * subject, predicate, object and context are all equal.
 */
public class ContextAwareStatement extends ContextStatement {

	private static final long serialVersionUID = -5190541318416232471L;

	public ContextAwareStatement(final Resource theSubject, final URI thePredicate, final Value theObject, final Resource theContext) {
		super(theSubject, toIRI(thePredicate), theObject, theContext);
	}

	private static IRI toIRI(final URI theURI) {
		// A URI that is already an IRI is used as it is; any other is rebuilt as a new IRI from
		// its string value.
		return theURI instanceof IRI ? (IRI) theURI : SimpleValueFactory.getInstance().createIRI(theURI.stringValue());
	}

	@Override
	public boolean equals(final Object theObj) {
		if (theObj == this) {
			return true;
		}
		if (!(theObj instanceof Statement)) {
			return false;
		}
		final Statement aStmt = (Statement) theObj;
		// Any Statement can be equal, not only this class. Objects.equals lets two statements with
		// no context match, while a statement with no context never equals one in a named graph.
		return getSubject().equals(aStmt.getSubject())
		       && getPredicate().equals(aStmt.getPredicate())
		       && getObject().equals(aStmt.getObject())
		       && Objects.equals(getContext(), aStmt.getContext());
	}

	@Override
	public int hashCode() {
		// The hash is built from the same four parts as equals, so equal statements hash alike in
		// sets and maps.
		return Objects.hash(getSubject(), getPredicate(), getObject(), getContext());
	}
}
