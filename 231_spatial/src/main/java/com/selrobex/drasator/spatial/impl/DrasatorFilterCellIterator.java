package com.selrobex.drasator.spatial.impl;

import com.selrobex.common.stream.ForEachIntTask;
import com.selrobex.common.util.concurrent.SharedForkJoinExecutor;
import com.selrobex.memory.util.Utilities;

import java.util.List;
import java.util.Spliterator;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.stream.IntStream;

import org.apache.lucene.spatial.prefix.tree.Cell;
import org.apache.lucene.spatial.prefix.tree.CellIterator;
import org.locationtech.spatial4j.shape.Shape;
import org.locationtech.spatial4j.shape.SpatialRelation;

/**
 * Cell iterator over a fixed list of cells, returning only those whose shape intersects the shape filter.
 * <p>
 * The filtering is computed up front, in parallel, when the iterator is created.
 */
public final class DrasatorFilterCellIterator extends CellIterator {

    /**
     * One slot per cell: 1 keeps the cell, 0 prunes it. The slots are written from fork-join
     * worker threads and read later on the calling thread.
     */
    private final AtomicIntegerArray mAtomicFilter;
    private int mIndex = 0;
    private final List<Cell> mItems;
    private final int mCapacity;

    /**
     * Creates the iterator and computes, for every cell, whether it passes the shape filter.
     *
     * @param theShapeFilter the shape used to prune irrelevant cells; if null every cell is kept
     */
    public DrasatorFilterCellIterator(List<Cell> theItems, Shape theShapeFilter) {
        final Spliterator.OfInt aSpliterator = IntStream.range(0, theItems.size()).spliterator();
        mItems = theItems;
        mCapacity = theItems.size();
        mAtomicFilter = new AtomicIntegerArray(theItems.size());

        try {
            // Blocking on get() makes sure every slot is written before the constructor returns,
            // because hasNext reads them with no further waiting. A failure in any worker is
            // rethrown from here.
            SharedForkJoinExecutor.get().submit(new ForEachIntTask(aSpliterator,
                    () -> false,
                    theIndex -> filter(theIndex, theItems, theShapeFilter))).get();
        } catch (InterruptedException | ExecutionException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    private void filter(int theIndex, List<Cell> theItems, Shape theShapeFilter) {
        final Cell aCell = theItems.get(theIndex);
        if (!filterCells(theShapeFilter, aCell)) {
            // Every cell is checked against the shape filter, cells that don't intersect it are not collected.
            mAtomicFilter.set(theIndex, 0);
        } else {
            mAtomicFilter.set(theIndex, 1);
        }
    }

    /**
     * A null filter keeps every cell. Otherwise a cell is kept only when its shape intersects the
     * filter, and the relation is stored on the cell.
     */
    private boolean filterCells(Shape theShapeFilter, Cell cell) {
        if (theShapeFilter != null) {
            SpatialRelation rel = cell.getShape().relate(theShapeFilter);
            if (rel.intersects()) {
                //OPTIMIZATION: If the rel is 'within', none of the leaves need be checked for
                // 'intersects' because they by definition will, so hint that to the caller.
                cell.setShapeRel(rel);
                // A cell lying wholly within the filter is marked as a leaf so its children are
                // not visited.
                if (rel == SpatialRelation.WITHIN)
                    cell.setLeaf();
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    @Override
    public boolean hasNext() {
        // multiple hasNext calls in a row is legal; we cache
        thisCell = null;
        // A cell found by an earlier hasNext call is kept until next() consumes it.
        if (nextCell != null) {
            return true;
        }

        // mIndex only moves forward, so each kept cell is returned at most once and pruned cells
        // are skipped.
        while (mIndex < mCapacity) {
            int aIdx = mIndex;
            mIndex++;
            if (mAtomicFilter.get(aIdx) == 1) {
                nextCell = mItems.get(aIdx);
                return true;
            } else {
                nextCell = null;
            }
        }
        return false;
    }

}
