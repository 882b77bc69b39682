/*
 * Query-plan service that lets the engine evaluate virtual graph IRIs. It answers whether an IRI
 * is a registered, available virtual graph and whether that graph can be used from a given
 * database, then hands plan translation to the graph it finds. Every lookup goes through the
 * unsecured registry injected by name, so the checks here concern availability and database
 * assignment, not the current user's permissions.
 */
package com.selrobex.drasator.virtual;

import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.service.Service;
import com.selrobex.drasator.virtual.api.VirtualGraph;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.drasator.stark.IRI;
import com.drasator.stark.Values;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.IntFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Virtual graph service.</p>
 */
public final class VirtualGraphService implements Service {

    private static final Logger LOGGER = LoggerFactory.getLogger(VirtualGraphService.class);

    private final VirtualGraphRegistry mRegistry;

    @Inject
    public VirtualGraphService(@Named("SecuredVirtualGraphRegistry.unsecured") final VirtualGraphRegistry theRegistry) {
        mRegistry = theRegistry;
    }

    /**
     * The (unsecured) registry of the virtual graphs this service evaluates.
     */
    public VirtualGraphRegistry getRegistry() {
        return mRegistry;
    }

    @Override
    public boolean canEvaluate(final IRI theIRI) {
        // Non-virtual IRIs are rejected before the registry is consulted.
        if (!Values.isVirtual(theIRI)) {
            return false;
        }

        final VirtualGraph aVg = mRegistry.getGraph(theIRI);
        // An unregistered IRI counts as not evaluable.
        return aVg != null ? aVg.isAvailable() : false;
    }

    public boolean supportsConstantReplacement() {
        return false;
    }

    @Override
    public boolean answersSparqlQueries() {
        return true;
    }

    @Override
    public BooleanSupplier getAvailability(final IRI theServiceIri) {
        final ExtendedVirtualGraph aVg = mRegistry.getGraph(theServiceIri);
        // Returns a supplier so that availability is checked again on each call; an unknown IRI
        // gets a supplier fixed at false rather than null.
        return aVg == null ? () -> false : aVg::isAvailable;
    }

    @Override
    public boolean isAccessibleFrom(final String theDatabase, final IRI theServiceIri) {
        ExtendedVirtualGraph aVg = mRegistry.getGraph(theServiceIri);
        if (aVg == null) return false;

        String vgDatabase = aVg.getDatabase();
        // not accessible if assigned to a database that is not the configured one.
        return vgDatabase == null || vgDatabase.equals("*") || vgDatabase.equals(theDatabase);
    }

    @Override
    public PlanNode translate(final IRI theIRI,
                              final PlanNode theBody,
                              final IntFunction<String> theVarNames,
                              final boolean theSilent) {
        final ExtendedVirtualGraph aVg = mRegistry.getGraph(theIRI);
        // Variables the translation adds (e.g. for a variable predicate) get ids after the body's own.
        final AtomicInteger aNextVar = new AtomicInteger(theBody.getAllVars().stream().mapToInt(Integer::intValue).max().orElse(-1) + 1);
        // The IRI must name a registered graph, as canEvaluate checks. The name-to-id lambda
        // ignores the name and hands out consecutive ids from aNextVar.
        return aVg.translate(theIRI, theBody, theVarNames, theName -> aNextVar.getAndIncrement(), theSilent);
    }

}
