/*
 * Extends a statistics computation with a streaming start that takes a callback accepting an index
 * order paired with a listener of quads.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.drasator.index.IndexListener;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.Quad;

import java.util.function.BiConsumer;

interface StreamingStatisticsComputation<T> extends StatisticsComputation<T> {
    void startStreaming(BiConsumer<IndexOrder, IndexListener<Quad>> theListeners);
}
