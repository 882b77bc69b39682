package com.drasator.stark.util;

import com.drasator.stark.IRI;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.impl.NamespacesImpl;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Builds a graph resource by resource: each {@link ResourceBuilder} it hands out adds its statements to this graph.
 */
public class GraphBuilder {

    private final Set<Statement> mGraph;

    private final NamespacesImpl mNamespaces = new NamespacesImpl();

    public GraphBuilder() {
        this(new LinkedHashSet<>());
    }

    /**
     * A builder adding to the given set.
     */
    public GraphBuilder(@Nonnull final Set<Statement> theGraph) {
        mGraph = theGraph;
    }

    /**
     * A builder for the resource.
     */
    @Nonnull
    public ResourceBuilder resource(@Nonnull final Resource theResource) {
        return new ResourceBuilder(this, theResource);
    }

    @Nonnull
    public ResourceBuilder iri(@Nonnull final String theIRI) {
        return resource(Values.iri(theIRI));
    }

    /**
     * A builder for a new blank node.
     */
    @Nonnull
    public ResourceBuilder bnode() {
        return resource(Values.bnode());
    }

    /**
     * A builder for a new blank node with the types.
     */
    @Nonnull
    public ResourceBuilder instance(@Nonnull final IRI... theTypes) {
        return instance(Values.bnode(), theTypes);
    }

    /**
     * A builder for the resource, with the types added.
     */
    @Nonnull
    public ResourceBuilder instance(@Nonnull final Resource theResource, @Nonnull final IRI... theTypes) {
        final ResourceBuilder aBuilder = resource(theResource);
        for (IRI aType : theTypes) {
            aBuilder.addType(aType);
        }
        return aBuilder;
    }

    /**
     * Add the statement to the graph.
     */
    public GraphBuilder add(@Nonnull final Statement theStatement) {
        mGraph.add(theStatement);
        return this;
    }

    /**
     * Add the namespace, kept with the graph for writing it.
     */
    public GraphBuilder namespace(@Nonnull final String thePrefix, @Nonnull final String theIRI) {
        mNamespaces.add(thePrefix, theIRI);
        return this;
    }

    @Nonnull
    public Namespaces namespaces() {
        return mNamespaces;
    }

    /**
     * The statements built so far (the builder's own set).
     */
    @Nonnull
    public Set<Statement> graph() {
        return mGraph;
    }
}
