package com.selrobex.common.openrdf.model;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.function.Function;

import info.aduna.iteration.Iteration;

import org.openrdf.model.Graph;
import org.openrdf.model.IRI;
import org.openrdf.model.Model;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.impl.LinkedHashModel;
import org.openrdf.model.impl.SimpleValueFactory;

/**
 * Makes and reads {@link Graph}s. The graphs made here keep insertion order and tell statements of
 * different contexts apart.
 */
public final class Graphs {

	private Graphs() {
	}

	public static Graph newGraph() {
		return new LinkedHashModel();
	}

	public static Graph newGraph(final Statement... theStatements) {
		return newGraph(Arrays.asList(theStatements));
	}

	public static Graph newGraph(final Iterable<? extends Statement> theStatements) {
		final Model aModel = new LinkedHashModel();
		for (Statement aStmt : theStatements) {
			aModel.add(aStmt);
		}
		return aModel;
	}

	/**
	 * A graph of the statements the iterator has left; the iterator is closed after, if it can be.
	 */
	public static Graph newGraph(final Iterator<? extends Statement> theStatements) {
		final Model aModel = new LinkedHashModel();
		try {
			while (theStatements.hasNext()) {
				aModel.add(theStatements.next());
			}
		}
		finally {
			Models2.closeIfCloseable(theStatements);
		}
		return aModel;
	}

	public static <E extends Exception> Graph newGraph(final Iteration<? extends Statement, E> theStatements) throws E {
		return Models2.newModel(theStatements);
	}

	/**
	 * An empty graph in which the same triple in two contexts is two statements.
	 */
	public static Graph contextGraph() {
		return new LinkedHashModel();
	}

	public static Graph newContextGraph(final Statement... theStatements) {
		return newGraph(theStatements);
	}

	public static Graph newContextGraph(final Iterable<? extends Statement> theStatements) {
		return newGraph(theStatements);
	}

	public static Graph newContextGraph(final Iterator<? extends Statement> theStatements) {
		return newGraph(theStatements);
	}

	/**
	 * The statements of the graph, each moved into the given context.
	 */
	public static Graph withContext(final Iterable<? extends Statement> theGraph, final Resource theContext) {
		final Model aModel = new LinkedHashModel();
		for (Statement aStmt : theGraph) {
			aModel.add(aStmt.getSubject(), aStmt.getPredicate(), aStmt.getObject(), theContext);
		}
		return aModel;
	}

	/**
	 * The statements of the graph matching the pattern; a null position matches anything.
	 */
	public static Graph filter(final Iterable<? extends Statement> theGraph, final Resource theSubject, final URI thePredicate, final Value theObject) {
		final IRI aPredicate = thePredicate == null || thePredicate instanceof IRI
		                       ? (IRI) thePredicate
		                       : SimpleValueFactory.getInstance().createIRI(thePredicate.stringValue());
		final Model aModel = new LinkedHashModel();
		for (Statement aStmt : theGraph) {
			if (Statements.matches(theSubject, aPredicate, theObject).apply(aStmt)) {
				aModel.add(aStmt);
			}
		}
		return aModel;
	}

	/**
	 * Whether the graph holds a statement matching the pattern; a null position matches anything.
	 */
	public static boolean contains(final Iterable<? extends Statement> theGraph, final Resource theSubject, final URI thePredicate, final Value theObject) {
		return !filter(theGraph, theSubject, thePredicate, theObject).isEmpty();
	}

	/**
	 * The values the function finds in the statements, without duplicates, in the order found.
	 */
	public static <T> Collection<T> collect(final Iterable<? extends Statement> theGraph, final Function<? super Statement, Optional<T>> theFunction) {
		final Collection<T> aValues = new LinkedHashSet<>();
		for (Statement aStmt : theGraph) {
			theFunction.apply(aStmt).ifPresent(aValues::add);
		}
		return aValues;
	}

	/**
	 * A graph of the statements of all the graphs.
	 */
	@SafeVarargs
	public static Graph union(final Iterable<? extends Statement>... theGraphs) {
		final Model aModel = new LinkedHashModel();
		for (Iterable<? extends Statement> aGraph : theGraphs) {
			for (Statement aStmt : aGraph) {
				aModel.add(aStmt);
			}
		}
		return aModel;
	}

	/**
	 * The graph in the file, its format taken from the file name.
	 */
	public static Graph of(final File theFile) throws IOException {
		return GraphIO.readGraph(theFile);
	}
}
