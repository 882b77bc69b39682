package com.selrobex.common.rdf;

import com.selrobex.common.base.CloseableIterator;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;
import com.drasator.stark.io.RDFHandler;

import java.util.Set;

/**
 * <p>
 * An iterator over {@link Statement} instances.
 * </p>
 * <p>
 * Instances of this interface are produced by calling {@link com.selrobex.common.rdf.impl.StatementIterators} or unsafely by a
 * {@link StatementSource}.</p>
 * <p>One thing that distinguishes this from the other several 'iterator' variants produced from {@link StatementIterators} is that
 * new instances are _also_ a {@link com.selrobex.common.base.CloseableIterator}. This inversion of the hierarchy makes it easier to manage and handle
 * any additional resources opened and which may need to be cleaned up after iterating over the statements.</p>
 * <p>{@link StatementIterator}s must always be closed by the caller when one is done using them.<p>
 */
public interface StatementIterator extends CloseableIterator<Statement> {

	/**
	 * Return an iterator over the namespaces, if namespace prefixes were provided by this iterator.
	 * 
	 * @return the namespaces
	 */
	Namespaces namespaces();

	/**
	 * Consumes this iterator into a set, so duplicate statements collapse.
	 */
	default Set<Statement> toGraph() {
		return CloseableIterator.toSet(this);
	}

	default void process(final RDFHandler theHandler) {
		// Try-with-resources closes this iterator even if the handler throws.
		try (StatementIterator it = this) {
			// Order matters: start, then all namespaces, then statements, then end. A handler sees
			// every prefix before the first statement.
			theHandler.start();
			for (final Namespace ns : namespaces()) {
				theHandler.namespace(ns.prefix(), ns.iri());
			}
			while (it.hasNext()) {
				final Statement stmt = it.next();
				theHandler.handle(stmt);
			}
			theHandler.end();
		}
	}
}
