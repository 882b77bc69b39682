/*
 * Wraps another DescribeStrategy and, for resources, adds an rdfs:comment made of the resource's
 * local name (if it is an IRI) and the local names of its rdf:type objects from the described
 * graph. Values that are not resources are passed straight to the wrapped strategy unchanged.
 */
package com.selrobex.drasator.plan.describe;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.IndexReader;
import com.google.inject.Singleton;

import org.openrdf.model.IRI;
import org.openrdf.model.Model;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.model.vocabulary.RDFS;

/**
 * A simple decorator to add an rdfs:comment statement listing the local names of the resource being described and of its types.
 */
@Singleton
final class CommentedDescribeStrategy extends DelegatingDescribeStrategy {

    public CommentedDescribeStrategy(DescribeStrategy theStrategy) {
        super(theStrategy);
    }

    public Model describe(IndexReader theIndex, long[] theActiveGraph, Value theValue) throws DrasatorException {
        if (theValue instanceof Resource) {
            // Routes resources to the overload below, which adds the comment.
            return describe(theIndex, theActiveGraph, (Resource) theValue);
        }
        return super.describe(theIndex, theActiveGraph, theValue);
    }

    public Model describe(IndexReader theIndex, long[] theActiveGraph, Resource theResource) throws DrasatorException {

        // This calls the inherited Value-based describe, which forwards to the wrapped strategy,
        // so the overload does not recurse.
        Model aGraph = super.describe(theIndex, theActiveGraph, theResource);

        StringBuilder sb = new StringBuilder();

        if (theResource instanceof IRI) {
            sb.append(((IRI)theResource).getLocalName()).append(" ");
        }

        for (Statement aStatement : aGraph) {
            if (aStatement.getObject() instanceof IRI
                && RDF.TYPE.equals(aStatement.getPredicate())) {
                // Each name is followed by a space, so an IRI ending in alice typed as an IRI
                // ending in Person yields "alice Person ".
                sb.append(((IRI)aStatement.getObject()).getLocalName()).append(" ");
            }
        }

        // A blank node with no IRI types leaves sb empty, and then no comment is added.
        if (sb.length() != 0) {
            aGraph.add(theResource, RDFS.COMMENT, Values.literal(sb.toString()));
        }

        return aGraph;
    }
}
