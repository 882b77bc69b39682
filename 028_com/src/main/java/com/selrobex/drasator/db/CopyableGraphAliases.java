package com.selrobex.drasator.db;

import com.selrobex.drasator.query.GraphAliasesUpdater;
import com.selrobex.drasator.query.LazyGraphAliases;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;

import java.util.Collections;
import java.util.Set;
import java.util.function.Supplier;

public interface CopyableGraphAliases extends LazyGraphAliases {
    CopyableGraphAliases copyFor(Supplier<DatabaseConnection> conn);

    static CopyableGraphAliases noop() {
        return new CopyableGraphAliases() {
            @Override
            public CopyableGraphAliases copyFor(Supplier<DatabaseConnection> conn) {
                // The no-op instance keeps no connection state, so it hands back itself rather
                // than a copy for any supplier.
                return this;
            }

            @Override
            public void invalidate() {

            }

            @Override
            public void initialize() {

            }

            @Override
            public void reset() {

            }

            @Override
            public boolean isEmpty() {
                return true;
            }

            @Override
            public Set<IRI> aliases() {
                return Collections.emptySet();
            }

            @Override
            public Set<Resource> graphs(Resource alias) {
                // With aliasing off, each resource resolves only to itself, so a query naming a
                // graph still reaches that same graph; this fits aliases() being empty and
                // isEmpty() being true.
                return Collections.singleton(alias);
            }

            public GraphAliasesUpdater updater() {
                throw new IllegalStateException("Graph aliases are disabled, set " + DatabaseOptions.GRAPH_ALIASES + " to true");
            }
        };
    }
}
