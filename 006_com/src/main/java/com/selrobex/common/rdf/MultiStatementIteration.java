package com.selrobex.common.rdf;

import com.selrobex.common.iterations.MultiIteration;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.openrdf.model.Namespace;
import org.openrdf.model.Statement;

/**
 * Iteration over multiple underlying source iterations for a {@link ConcatStatementSource}
 *
 *
 * @param <E>
 */
final class MultiStatementIteration<E extends Exception> extends MultiIteration<Statement, E>  implements StatementIteration<E> {

	private final Iterable<Namespace> mNamespaces;

	public MultiStatementIteration(final Iterable<StatementIteration<E>> theIters) throws E {
		super(theIters);

		mNamespaces = collectNamespaces(theIters);
	}

	/**
	 * Collect the namespaces for all underlying iterations, keeping the first namespace seen for each prefix.
	 *
	 * Collection stops as soon as more than 100 namespaces have been gathered; any further namespaces are not included.
	 *
	 * @param theIters
	 * @param <E>
	 * @return
	 * @throws E
	 */
	private static <E extends Exception> Iterable<Namespace> collectNamespaces(Iterable<StatementIteration<E>> theIters) throws E {
		List<Namespace> aNamespaces = Lists.newArrayList();
		Set<String> aSeenPrefixes = Sets.newHashSet();

		for (StatementIteration<E> aIter : theIters) {
			for (Namespace ns : aIter.namespaces()) {
				if (aSeenPrefixes.add(ns.getPrefix())) {
					aNamespaces.add(ns);

					if (aNamespaces.size() > 100) {
						return aNamespaces;
					}
				}
			}
		}

		return aNamespaces;
	}

	@Override
	public Iterable<Namespace> namespaces() {
		return mNamespaces;
	}
}
