/*
 * Resolves alias IRIs to sets of graphs, with every change made through the updater returned by
 * updater(), as clear does.
 */
package com.selrobex.drasator.query;

import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Values;

import java.util.Set;

public interface GraphAliases {

    IRI SYSTEM = Values.iri("tag:drasator:api:context:system");

    default void clear() {
        updater().removeAll().finish();
    }


    Set<IRI> aliases();

    Set<Resource> graphs(Resource alias);

    GraphAliasesUpdater updater();

    boolean isEmpty();
}
