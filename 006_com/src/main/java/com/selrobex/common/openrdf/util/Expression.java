package com.selrobex.common.openrdf.util;

import java.util.Iterator;

import org.openrdf.model.Graph;
import org.openrdf.model.Model;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.impl.LinkedHashModel;

/**
 * An OWL expression (an axiom or a class expression) as the RDF statements that encode it. A class
 * expression also has a root: the resource that stands for the class (an IRI for a named class, a
 * blank node for a restriction or a boolean combination). Made by {@link ExpressionFactory}.
 * Expressions are equal when their statements are equal.
 */
public final class Expression implements Iterable<Statement> {

	private final Model mModel;

	private final Resource mRoot;

	Expression(final Iterable<? extends Statement> theStatements, final Resource theRoot) {
		mModel = new LinkedHashModel();
		for (Statement aStmt : theStatements) {
			mModel.add(aStmt);
		}
		mRoot = theRoot;
	}

	/**
	 * The statements of this expression, as a graph that can't be changed.
	 */
	public Graph graph() {
		return model();
	}

	/**
	 * The statements of this expression, as a model that can't be changed.
	 */
	public Model model() {
		return mModel.unmodifiable();
	}

	/**
	 * The resource that stands for this class expression, or null for an axiom.
	 */
	public Resource root() {
		return mRoot;
	}

	public boolean isEmpty() {
		return mModel.isEmpty();
	}

	@Override
	public Iterator<Statement> iterator() {
		return model().iterator();
	}

	@Override
	public int hashCode() {
		return mModel.hashCode();
	}

	@Override
	public boolean equals(final Object theObj) {
		return theObj == this || (theObj instanceof Expression && mModel.equals(((Expression) theObj).mModel));
	}

	@Override
	public String toString() {
		return mRoot != null && mModel.isEmpty() ? mRoot.toString() : mModel.toString();
	}
}
