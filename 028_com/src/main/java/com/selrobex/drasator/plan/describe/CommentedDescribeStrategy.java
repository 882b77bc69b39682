/*
 * Wraps another describe strategy and, when the described value is a resource, adds one
 * rdfs:comment literal built from the resource's own local name (if it is a URI) and the local
 * names of the URI objects of rdf:type statements in the delegate's result. Values that are not
 * resources pass straight to the delegate unchanged.
 */
package com.selrobex.drasator.plan.describe;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.IndexReader;
import com.google.inject.Singleton;

import org.openrdf.model.Graph;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.model.vocabulary.RDFS;

/**
 * <p>Describe strategy that adds in comments based on the object field resources names of rdf:type statements</p>
 */
@Singleton
final class CommentedDescribeStrategy extends DelegatingDescribeStrategy {

	public CommentedDescribeStrategy(final DescribeStrategy theStrategy) {
		super(theStrategy);
	}

	public Graph describe(final IndexReader theIndex, long[] theActiveGraph, final Value theValue) throws DrasatorException {
		if (theValue instanceof Resource) {
			// Resources are routed to the overload below so that they get the comment, while
			// literals are described without one.
			return describe(theIndex, theActiveGraph, (Resource) theValue);
		}
		return super.describe(theIndex, theActiveGraph, theValue);
	}

	public Graph describe(final IndexReader theIndex, long[] theActiveGraph, final Resource theResource) throws DrasatorException {
		Graph aGraph = super.describe(theIndex, theActiveGraph, theResource);

		StringBuilder sb = new StringBuilder();

		if (theResource instanceof URI) {
			// Blank nodes add no name here. For example, a URI ending in Alice that is typed as
			// Person yields the text "Alice Person " with a trailing space.
			sb.append(((URI) theResource).getLocalName()).append(" ");
		}

		for (Statement aStatement : aGraph) {
			if (aStatement.getObject() instanceof URI
					&& RDF.TYPE.equals(aStatement.getPredicate())) {
				sb.append(((URI)aStatement.getObject()).getLocalName()).append(" ");
			}
		}

		// if there was something added, add it as a comment to the resource being described
		if (sb.length() != 0) {
			aGraph.add(theResource, RDFS.COMMENT, Values.literal(sb.toString()));
		}

		return aGraph;
	}
}
