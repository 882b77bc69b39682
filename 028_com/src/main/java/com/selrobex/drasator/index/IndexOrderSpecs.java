/*
 * Builds one collection spec per index order under three page layouts: base data, added diffs and
 * removed diffs. Each layout gives an order two consecutive pages, a key page and the position
 * page right after it. The specs are built once at construction and looked up by order, and the
 * typed getters cast the same spec to the element type the caller needs.
 */
package com.selrobex.drasator.index;

import com.selrobex.drasator.index.disk.compression.SortedDataCompressor;
import com.selrobex.drasator.index.disk.rocks.Encoder;
import com.selrobex.drasator.index.disk.rocks.RocksIO;

import java.util.Comparator;
import java.util.EnumMap;

public abstract class IndexOrderSpecs {

    public static final IndexOrderSpecs BASE = new IndexOrderSpecs() {
        @Override
        protected int getKeyPage(IndexOrder theOrder) {
            // An order with ordinal 1 gets key page 2 and position page 3.
            return theOrder.ordinal() * 2;
        }
    };

    /**
     * Same page layout as BASE.
     */
    public static final IndexOrderSpecs DIFF_ADD = new IndexOrderSpecs() {
        @Override
        protected int getKeyPage(IndexOrder theOrder) {
            return theOrder.ordinal() * 2;
        }
    };

    public static final IndexOrderSpecs DIFF_REM = new IndexOrderSpecs() {
        @Override
        protected int getKeyPage(IndexOrder theOrder) {
            // Shifted by twice the number of orders so removal pages lie after every page of the
            // other layouts; with N orders, ordinal 1 gets key page 2 + 2N and position page 3 +
            // 2N.
            int aPage = theOrder.ordinal() * 2;
            return aPage + (IndexOrder.values().length * 2);
        }
    };

    private EnumMap<IndexOrder, IndexedCollectionSpec<Object>> mSpecs = new EnumMap<>(IndexOrder.class);
    
    protected abstract int getKeyPage(IndexOrder theOrder);

    protected int getPositionPage(IndexOrder theOrder) {
        return getKeyPage(theOrder) + 1;
    }

    /**
     * The constructor calls the overridden getKeyPage, which works here because each override
     * reads only its argument and no instance field.
     */
    private IndexOrderSpecs() {
        for (IndexOrder aOrder : IndexOrder.values()) {
            mSpecs.put(aOrder, new IndexOrderSpec<>(aOrder, getKeyPage(aOrder), getPositionPage(aOrder)));
        }
    }
    
    /**
     * The cast is unchecked; the type the caller chooses is not verified against the order.
     */
    public <T> IndexedCollectionSpec<T> getSpec(IndexOrder theOrder) {
        return (IndexedCollectionSpec<T>)mSpecs.get(theOrder);
    }

    public IndexedCollectionSpec<Quad> getTernarySpec(IndexOrder theOrder) {
        return (IndexedCollectionSpec<Quad>) (IndexedCollectionSpec) mSpecs.get(theOrder);
    }

    public IndexedCollectionSpec<BinaryCount> getBinarySpec(IndexOrder theOrder) {
        return (IndexedCollectionSpec<BinaryCount>) (IndexedCollectionSpec) mSpecs.get(theOrder);
    }

    public IndexedCollectionSpec<UnaryCount> getUnarySpec(IndexOrder theOrder) {
        return (IndexedCollectionSpec<UnaryCount>) (IndexedCollectionSpec) mSpecs.get(theOrder);
    }

    /**
     * The context spec is the one stored for order C.
     */
    public IndexedCollectionSpec<ContextCount> getContextSpec() {
        return (IndexedCollectionSpec<ContextCount>) (IndexedCollectionSpec) mSpecs.get(IndexOrder.C);
    }

    
    private static class IndexOrderSpec<T> implements IndexedCollectionSpec<T> {
        
        private final IndexOrder mOrder;
        private final int mKeyPage;
        private final int mPositionPage;

        public IndexOrderSpec(IndexOrder mOrder, int mKeyPage, int mPositionPage) {
            this.mOrder = mOrder;
            this.mKeyPage = mKeyPage;
            this.mPositionPage = mPositionPage;
        }

        @Override
        public String getIndexCollectionName() {
            return mOrder.name();
        }

        @Override
        public IndexOrder getIndexOrdering() {
            return mOrder;
        }

        /**
         * Encoder, comparator, I/O and compressor are looked up from IndexOrders by order on each
         * call; only the name, the order and the pages are stored.
         */
        @Override
        public Encoder<T> getEncoder() {
            return IndexOrders.getEncoder(mOrder);
        }

        @Override
        public Comparator<T> getComparator() {
            return IndexOrders.getComparator(mOrder);
        }

        @Override
        public RocksIO<T> getIO() {
            return IndexOrders.getRocksIO(mOrder);
        }

        @Override
        public SortedDataCompressor<T> getCompressor() {
            return IndexOrders.getCompression(mOrder);
        }

        @Override
        public int getKeyPage() {
            return mKeyPage;
        }

        @Override
        public int getPositionsPage() {
            return mPositionPage;
        }
        
    }
}
