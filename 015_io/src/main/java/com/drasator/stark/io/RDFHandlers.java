package com.drasator.stark.io;

import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;
import com.drasator.stark.impl.NamespacesImpl;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Factories for {@link RDFHandler}s.
 */
public final class RDFHandlers {

    private RDFHandlers() {
        throw new AssertionError();
    }

    /**
     * A handler collecting the statements into a set (in the order handled).
     */
    @Nonnull
    public static CollectingRDFHandler<Set<Statement>> toSet() {
        final Set<Statement> aSet = new LinkedHashSet<>();
        return new CollectingRDFHandler<>(aSet::add, () -> aSet);
    }

    /**
     * A handler collecting the statements and the namespaces.
     */
    @Nonnull
    public static GraphBuilder toGraph() {
        return new GraphBuilder();
    }

    /**
     * Collects the statements and the namespaces of an RDF stream.
     */
    public static final class GraphBuilder extends AbstractRDFHandler {

        private final Set<Statement> mGraph = new LinkedHashSet<>();

        private final NamespacesImpl mNamespaces = new NamespacesImpl();

        @Override
        public void handle(@Nonnull final Statement theStatement) {
            mGraph.add(theStatement);
        }

        @Override
        public void namespace(@Nonnull final String thePrefix, @Nonnull final String theIRI) {
            mNamespaces.add(thePrefix, theIRI);
        }

        @Nonnull
        public Set<Statement> graph() {
            return mGraph;
        }

        @Nonnull
        public Namespaces namespaces() {
            return mNamespaces;
        }
    }
}
