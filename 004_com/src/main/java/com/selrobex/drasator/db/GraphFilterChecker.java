/*
 * Answers read and write permission questions about graphs by consulting one GraphFilter, and
 * turns failed write checks into DrasatorSecurityException. Checking a whole StatementSource for
 * write access, and narrowing a requested graph list to the readable graphs, both test the
 * wildcard Contexts.ALL first. When access is unrestricted, that skips the work done graph by
 * graph.
 */
package com.selrobex.drasator.db;

import com.selrobex.common.base.Streams;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.plan.GraphFilter;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.drasator.stark.Resource;
import com.drasator.stark.Values;

import java.util.Collection;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class GraphFilterChecker {

	/**
	 * The filter being used to check access
	 */
	private final GraphFilter filter;

	public GraphFilterChecker(final GraphFilter theFilter) {
		filter = Preconditions.checkNotNull(theFilter);
	}

	public GraphFilter getFilter() {
		return filter;
	}

	public boolean isReadable(final Resource theGraph) {
		return filter.canAccess(ActionType.READ, theGraph);
	}

	public boolean isWritable(final Resource theGraph) {
		return filter.canAccess(ActionType.WRITE, theGraph);
	}

	public void assertWritable(final Resource theGraph) throws DrasatorSecurityException {
		if (!isWritable(theGraph)) {
			// A null graph and the default graph are both reported as DEFAULT; any other graph is
			// shown by its toString.
			String graphName = theGraph != null && !Values.isDefaultGraph(theGraph) ? theGraph.toString() : "DEFAULT";
			throw new DrasatorSecurityException("User does not have permissions to update the named graph " + graphName);
		}
	}

	public void assertWritable(final StatementSource theGraphs) throws DrasatorSecurityException {
		if (isWritable(Contexts.ALL)) {
			// Any context is fine here, we can skip the step of checking them below
			return;
		}

		// Each statement's context is checked in turn, and the first unwritable one ends the loop
		// with an exception. Try-with-resources closes the iterator on both the normal and the
		// failing path.
		try (StatementIterator iter = theGraphs.statements()) {

			while (iter.hasNext()) {
				Resource graph = iter.next().context();

				assertWritable(graph);
			}
		} catch (Exception e) {
			// A permission failure is rethrown unchanged. Any other failure while reading
			// statements is wrapped, so callers only ever see DrasatorSecurityException.
			Throwables.propagateIfInstanceOf(e, DrasatorSecurityException.class);

			throw new DrasatorSecurityException(e);
		}
	}

	public Collection<Resource> getReadableGraphs() {
		Iterable<Resource> graphs = filter.hasAccessTo(ActionType.READ);

		// When the filter's result is already a Collection it is handed back as is, so callers may
		// share it; any other iterable is copied into a new list.
		return graphs instanceof Collection ? (Collection<Resource>)graphs : Lists.newArrayList(graphs);
	}

	public Collection<Resource> getReadableGraphs(final Collection<Resource> theGraphs) {
		if (isReadable(Contexts.ALL)) {
			// Any context is fine here
			return theGraphs;
		}

		// Without a wildcard, only the requested graphs that are readable are kept. For example,
		// {g1, g2} with only g1 readable gives [g1].
		if (!(theGraphs.contains(Contexts.ALL) || theGraphs.contains(Contexts.NAMED)))  {
			return theGraphs.stream().filter(this::isReadable)
			                .collect(Collectors.toList());
	    }
		else {
			// A wildcard expands to every readable graph. NAMED without DEFAULT drops the default
			// graph, so {NAMED} gives only the readable named graphs, while {NAMED, DEFAULT} or
			// {ALL} keep the default graph.
			Stream<Resource> stream = Streams.stream(getReadableGraphs());
			if (theGraphs.contains(Contexts.NAMED) && !theGraphs.contains(Contexts.DEFAULT)) {
				stream = stream.filter(g -> !Contexts.DEFAULT.equals(g));
			}
			return stream.collect(Collectors.toList());
		}
	}
}
