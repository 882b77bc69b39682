/*
 * Turns a breadth-first path search into a lazy iterator of end edges. Each step polls a node from
 * the shared queue and lets processNode put edges into a local buffer. Buffered edges are then
 * handed out one at a time, so nodes are expanded only as results are consumed.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.plan.eval.operator.CancelHook;
import com.selrobex.drasator.plan.eval.operator.LongFIFOQueue;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Queues;

import java.util.Collections;
import java.util.Iterator;
import java.util.Queue;
import java.util.function.LongFunction;

abstract class AbstractLazyPathSearch extends AbstractPathSearch {

    AbstractLazyPathSearch(long theStart, int theStartVar, int theEndVar, int theMaxLength, boolean theOnlyShortest,
                          LongFunction<CloseableIterator<Solution>> theGetNeighbors,
                          PathInfoMap thePathInfos, LongFIFOQueue theQueue, CancelHook theCancelHook) {
        super(theStart, theStartVar, theEndVar, theMaxLength, theOnlyShortest, theGetNeighbors, thePathInfos, theQueue, theCancelHook);
    }

    /**
     * This method is intended to be used during the construction of an iterator, and the implementation of processNode
     * will likely mutate the result of this method.
     * @return an iterator of the edges for the end node
     */
    @Override
    public Iterator<Solution> getEndEdges() {

        // A maximum path length of zero yields no edges at all.
        if (mMaxLength == 0) {
            return Collections.emptyIterator();
        }

        return new AbstractIterator<Solution>() {

            private final Queue<Solution> mEndEdges = Queues.newArrayDeque();

            @Override
            protected Solution computeNext() {

                // Edges buffered by an earlier expansion are returned first, because one node can
                // emit several edges.
                if (!mEndEdges.isEmpty()) {
                    return mEndEdges.poll();
                }

                while (!mQueue.isEmpty()) {
                    long source = mQueue.poll();
                    // When processNode returns false the search stops, even if nodes are still
                    // queued.
                    if (!processNode(source, mEndEdges::add)) {

                        break;
                    }
                    // A node may emit no edges. In that case the loop moves on to the next queued
                    // node instead of ending.
                    if (!mEndEdges.isEmpty()) {
                        return mEndEdges.poll();
                    }
                }

                return endOfData();
            }
        };
    }

}
