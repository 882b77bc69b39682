package com.selrobex.common.openrdf.model;

import java.util.Arrays;
import java.util.Iterator;
import java.util.stream.Collector;

import info.aduna.iteration.Iteration;
import info.aduna.iteration.Iterations;

import org.openrdf.model.Model;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.impl.LinkedHashModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Makes {@link Model}s from statements, iterators and query results.
 */
public final class Models2 {

	private static final Logger LOGGER = LoggerFactory.getLogger(Models2.class);

	private Models2() {
	}

	public static Model newModel() {
		return new LinkedHashModel();
	}

	public static Model newModel(final Statement... theStatements) {
		return newModel(Arrays.asList(theStatements));
	}

	public static Model newModel(final Iterable<? extends Statement> theStatements) {
		final Model aModel = new LinkedHashModel();
		for (Statement aStmt : theStatements) {
			aModel.add(aStmt);
		}
		return aModel;
	}

	/**
	 * A model of the statements the iterator has left; the iterator is closed after, if it can be.
	 */
	public static Model newModel(final Iterator<? extends Statement> theStatements) {
		final Model aModel = new LinkedHashModel();
		try {
			while (theStatements.hasNext()) {
				aModel.add(theStatements.next());
			}
		}
		finally {
			closeIfCloseable(theStatements);
		}
		return aModel;
	}

	/**
	 * A model of the statements the iteration (e.g. a graph query result) has left; it is closed after.
	 */
	public static <E extends Exception> Model newModel(final Iteration<? extends Statement, E> theStatements) throws E {
		final Model aModel = new LinkedHashModel();
		try {
			while (theStatements.hasNext()) {
				aModel.add(theStatements.next());
			}
		}
		finally {
			Iterations.closeCloseable(theStatements);
		}
		return aModel;
	}

	/**
	 * The statements, each moved into the given context.
	 */
	public static Model withContext(final Iterable<? extends Statement> theStatements, final Resource theContext) {
		final Model aModel = new LinkedHashModel();
		for (Statement aStmt : theStatements) {
			aModel.add(aStmt.getSubject(), aStmt.getPredicate(), aStmt.getObject(), theContext);
		}
		return aModel;
	}

	/**
	 * Collects a stream of statements into a model.
	 */
	public static Collector<Statement, ?, Model> toModel() {
		return Collector.of(LinkedHashModel::new, Model::add, (a, b) -> { a.addAll(b); return a; });
	}

	static void closeIfCloseable(final Object theObject) {
		if (theObject instanceof AutoCloseable) {
			try {
				((AutoCloseable) theObject).close();
			}
			catch (Exception e) {
				LOGGER.warn("Error while closing statements", e);
			}
		}
	}
}
