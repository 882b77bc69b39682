/*
 * Wraps another DescribeStrategy and, when it describes a resource, adds one rdfs:comment built
 * from the resource's local name (if it is a URI) followed by the local names of its URI rdf:type
 * objects.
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

@Singleton
final class CommentedDescribeStrategy extends DelegatingDescribeStrategy {

    public CommentedDescribeStrategy(final DescribeStrategy theStrategy) {
        super(theStrategy);
    }

    /**
     * Overload resolution would keep a Resource held as a Value on this method, so it is routed
     * explicitly to the Resource version.
     */
    public Graph describe(final IndexReader theIndex, final long[] theActiveGraph, final Value theValue) throws DrasatorException {
        if (theValue instanceof Resource) {
            return describe(theIndex, theActiveGraph, (Resource) theValue);
        }
        return super.describe(theIndex, theActiveGraph, theValue);
    }

    public Graph describe(final IndexReader theIndex, final long[] theActiveGraph, final Resource theResource) throws DrasatorException {
        Graph aGraph = super.describe(theIndex, theActiveGraph, theResource);
        
        // Each name is followed by a space, so a URI with local name Alice typed Person gets the
        // comment "Alice Person " with a trailing space.
        StringBuilder sb = new StringBuilder();
        
        if (theResource instanceof URI) {
            sb.append(((URI)theResource).getLocalName()).append(" ");
        }
        
        for (Statement aStatement : aGraph) {
            if (aStatement.getObject() instanceof URI && RDF.TYPE.equals(aStatement.getPredicate())) {
                sb.append(((URI)aStatement.getObject()).getLocalName()).append(" ");
            }
        }
            
        
        // Empty only when the resource is not a URI and has no URI rdf:type objects; in that case
        // no comment is added.
        if (sb.length() != 0) {
            aGraph.add(theResource, RDFS.COMMENT, Values.literal(sb.toString()));
        }
        
        return aGraph;
    }
}
