package com.selrobex.drasator.db;

import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.plan.GraphFilter;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;

/**
 * A helper class for doing checks against the graphs being updated
 * <p/>
 */
public final class GraphFilterChecker {
    private final GraphFilter filter;

    public GraphFilterChecker(final GraphFilter filter) {
        this.filter = Preconditions.checkNotNull(filter);
    }

    public GraphFilter getFilter() {
        return filter;
    }

    public boolean isReadable(final Resource graph) {
        return filter.canAccess(ActionType.READ, graph);
    }

    public boolean isWritable(final Resource graph) {
        // Allow-all short-circuits write checks only; reads always ask the filter.
        return filter.isAllowAll() || filter.canAccess(ActionType.WRITE, graph);
    }

    public void assertWritable(final Resource graph) throws DrasatorSecurityException {
        if (!isWritable(graph)) {
            // A null context and the default graph are both reported as DEFAULT.
            String graphName = ((graph == null || Values.isDefaultGraph(graph)) ? "DEFAULT" : graph.toString());
            throw new DrasatorSecurityException("User does not have permissions to update the named graph " + graphName);
        }
    }

    public void assertWritable(final StatementSource source) throws DrasatorSecurityException {
        // Write access to Contexts.LOCAL accepts the whole source without reading any statement.
        if (isWritable(Contexts.LOCAL)) {
            // if they can write everything, just return
            return;
        }

        if (source.getContext() != null) {
            // NB we presume the source has a single context which means its also the "local" context which is all we'd
            // need to check and thats already done above
            assertWritable(source.getContext());
            return;
        }
        else {
            // Reads every statement and throws on the first context that is not writable.
            try (StatementIterator aIter = source.statements()) {
                while (aIter.hasNext()) {
                    Resource g = aIter.next().context();
                    assertWritable(g);
                }
            }
            catch (Exception ex) {
                // Security failures pass through unchanged; any other failure while reading is
                // wrapped in a security exception.
                Throwables.propagateIfInstanceOf(ex, DrasatorSecurityException.class);
                throw new DrasatorSecurityException(ex);
            }
        }
    }
}
