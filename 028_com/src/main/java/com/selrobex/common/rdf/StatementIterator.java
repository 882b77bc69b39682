package com.selrobex.common.rdf;

import com.selrobex.common.base.CloseableIterator;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;
import com.drasator.stark.impl.ImmutableNamespaces;
import com.drasator.stark.io.RDFHandler;

import java.util.Set;

/**
 * An iterator over statements.  This should be closed once a user is done with it.
 *
 */
public interface StatementIterator extends CloseableIterator<Statement> {

	/**
	 * Return any namespaces that occurred in the document.  The default implementation returns an empty namespaces.
	 *
	 * @return The namespaces that occurred in the document, if any.
	 */
	default Namespaces namespaces() {
		return ImmutableNamespaces.empty();
	}

	/**
	 * Return the statements read from this iterator as a graph.  By default, the graph is a Set of the statements
	 * from {@code this}.
	 *
	 * @return the set of statements
	 */
	default Set<Statement> toGraph() {
		// This reads the iterator to the end. Duplicate statements collapse into one set entry.
		return CloseableIterator.toSet(this);
	}

   /**
    * The handler receives start, then the namespaces, then every statement, then end.
    * Try-with-resources closes this iterator even if the handler throws, but end() is then
    * skipped.
    */
   default void process(final RDFHandler handler) {
      try(StatementIterator iter = this) {
         handler.start();

         for (Namespace ns : namespaces()) {
            handler.namespace(ns.prefix(), ns.iri());
         }

         while (iter.hasNext()) {
            handler.handle(iter.next());
         }

         handler.end();
      }
   }
}
