package com.selrobex.drasator.db;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.rdf.DelegatingStatementSource;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.common.rdf.impl.StatementIterators;
import com.selrobex.common.rdf.rio.DelegatingRDFStream;
import com.selrobex.common.rdf.rio.RDFStream;
import com.selrobex.drasator.query.GraphAliases;
import com.google.common.collect.Iterables;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Statements;
import com.drasator.stark.io.ForwardingRDFHandler;
import com.drasator.stark.io.InvalidRDF;
import com.drasator.stark.io.RDFHandler;
import com.drasator.stark.io.RDFHandlerException;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

/**
 * A {@link StatementSource} which handles mapping the default graph to a set of named graphs,
 * <p/>
 * It makes the following assumptions:
 * <ul>
 * <li> {@link GraphAliases#graphs(Resource)} is only ever applied to the <em>default</em> graph</li>
 * <li>All calls are passed onto the underlying {@link StatementSource}. This source doesn't check if the underlying
 * source is in the default graph.</li>
 * </ul>
 * </p>
 * For any statement in the delegate source, its context will be the default graph, so it will be mapped to the named graphs.
 * This wrapping class will propagate filters, but not add any that were not already enforced
 * </p>
 * Statements in other graphs which are *not* aliases do not get remapped.
 * <p/>
 * In general, we handle the default graph being mapped to multiple graphs by populating the named graphs. This means it is possible
 * that there is some duplication.
 * <p/>
 * Since this is a delegating statement source, a small amount of responsibility is pushed to this class in a few places. For example,
 * in {@link #streams()}. We assume that the underlying source has done all necessary filtering.
 * <p/>
 *
 */
class GraphMappingStatementSource extends DelegatingStatementSource {
    private final GraphAliases mGraphAliases;

    GraphMappingStatementSource(final StatementSource theSource, final GraphAliases theGraphAliases) {
        super(theSource);

        mGraphAliases = theGraphAliases;
    }

    @Override
    public StatementIterator statements() {
        final StatementSource aSource = getSource();

        // With no aliases, statements pass through unmapped.
        if (mGraphAliases.aliases().isEmpty()) {
            return aSource.statements();
        }
        else {
            if (aSource.getContext() == null) {
                // likely the all-graphs case; it might be the default graph, but we can't tell.
                final StatementIterator statements = aSource.statements();
                // Each delegate statement expands into one copy per graph returned for its
                // context. The loop skips statements that map to no graph, so these produce no
                // output.
                return StatementIterators.create(new CloseableIterator.AbstractCloseableIterator<Statement>() {
                    Iterator<Statement> mapped = Collections.emptyIterator();

                    @Override
                    public void close() throws RuntimeException {
                        statements.close();
                    }

                    @Override
                    protected Statement computeNext() {
                        while (!mapped.hasNext()) {
                            if (!statements.hasNext()) {
                                return endOfData();
                            }
                            else {
                                Statement next = statements.next();
                                // For example, a statement whose context maps to 2 graphs yields 2
                                // statements that differ only in context.
                                mapped = mGraphAliases.graphs(next.context()).stream().map(g -> Statements.APPLY_CONTEXT.apply(next, g)).iterator();
                            }
                        }

                        return mapped.next();
                    }
                });

            }
            else {
                // A source bound to an alias is read once per target graph, each pass relabelled
                // with that graph.
                if (mGraphAliases.aliases().contains(aSource.getContext())) {
                    final Set<Resource> graphs = mGraphAliases.graphs(aSource.getContext());
                    return StatementSources.concat(graphs.stream().map(g -> StatementSources.usingContext(aSource, g)).collect(Collectors.toList())).statements();
                }
                else {
                    // Isn't an alias
                    return aSource.statements();
                }
            }
        }


    }

    @Override
    public List<RDFStream> streams() {
        // TODO what do we do about context filter?
        final StatementSource aSource = getSource();

        // One stream per target graph, each a fresh read of the source relabelled with that graph,
        // however many streams the source itself has.
        if (aSource.getContext() != null && mGraphAliases.aliases().contains(aSource.getContext())) {
            final Set<Resource> graphs = mGraphAliases.graphs(getSource().getContext());
            // TODO doesn't take into account the source context filter on which an alias was applied
            return graphs.stream()
                         .flatMap(g -> StatementSources.usingContext(aSource, g).streams().stream())
                         .collect(Collectors.toList());
        }

        final List<RDFStream> rdfStreams = aSource.streams();
        // didn't have an explicit filter, so we need to check the context of each stream
        return rdfStreams.stream().flatMap(rdf -> {
            // A stream without a context has each statement re-emitted once per graph that its own
            // context maps to.
            if (rdf.getContext() == null) {
                // this it the default graph, so it needs mapped
                return Stream.<RDFStream>of(new DelegatingRDFStream(rdf) {

                    @Override
                    public void parse(final RDFHandler handler) throws IOException, InvalidRDF, RDFHandlerException {
                        rdf.parse(new ForwardingRDFHandler(handler) {
                            @Override
                            public void handle(@Nonnull final Statement statement) {
                                Resource context = statement.context();
                                // everything in the default graph
                                mGraphAliases.graphs(context).forEach(g -> handler.handle(Statements.APPLY_CONTEXT.apply(statement, g)));
                            }
                        });
                    }
                });
            }
            else if (mGraphAliases.aliases().contains(rdf.getContext())) {
                // A stream bound to an alias is passed along unchanged once per target graph,
                // differing only in reported context.
                final Set<Resource> aliasGraphs = mGraphAliases.graphs(rdf.getContext());
                // it's an alias so we need to make N updates
                return aliasGraphs.stream().map(g -> new DelegatingRDFStream(rdf) {
                    @Override
                    public Resource getContext() {
                        return g;
                    }
                });
            }
            else {
                // nothing to do
                return Stream.of(rdf);
            }
        }).collect(Collectors.toList());
    }

    @Override
    public Resource getContext() {
        // just paranoid check, wrapping in this class means it must be an alias
        if (getSource().getContext() == null) {
            return null;
        }

        // Only a one-graph mapping yields a single context. Zero or several graphs give null.
        Set<Resource> contexts = mGraphAliases.graphs(getSource().getContext());
        if (contexts.size() == 1) {
            return Iterables.getFirst(contexts, null);
        }
        else {
            return null;
        }
    }

    @Override
    public long estimatedCount() {
        // since we're checking N graphs, our count needs to be multiplied by the size of the alias set
        return super.estimatedCount() * (getSource().getContext() == null ? 1 : mGraphAliases.graphs(getSource().getContext()).size());
    }
}
