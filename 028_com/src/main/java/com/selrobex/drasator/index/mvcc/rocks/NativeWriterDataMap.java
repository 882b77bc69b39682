/*
 * Supplies index updaters that write into a native database for an MVCC index.
 * createUpdaterInternal registers a NativeData entry for each ternary index order in the index
 * strategy's groups. It then derives writer options from the base options, with a bounded expected
 * size and the WAL setting. It returns a NativeSingleThreadedUpdater, which reports back here
 * through dirtyReadCaches and the count setters. close() releases the base writer options after
 * the superclass closes.
 */
package com.selrobex.drasator.index.mvcc.rocks;

import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexOrderDependency;
import com.selrobex.drasator.index.IndexUpdater;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.dictionary.ValueMapper;
import com.selrobex.drasator.index.mvcc.MvccIndexWriterData;
import com.selrobex.drasator.index.mvcc.MvccWriterDataMap;
import com.selrobex.drasator.index.mvcc.NativeIndexData;
import com.selrobex.drasator.index.mvcc.NativeOrders;
import com.drasator.starrocks.index.NativeDatabase;
import com.drasator.starrocks.index.NativeIndex;
import com.drasator.starrocks.index.NativeWriterOptions;

import java.io.IOException;
import java.util.Iterator;

public class NativeWriterDataMap extends MvccWriterDataMap {
   private static final int MAX_MULTIPLEXED_WRITERS = 3;
   private final NativeWriterOptions baseOptions;
   private final long mUpdateLimit;
   private final CancellationPoint mCancellationPoint;

   public NativeWriterDataMap(ValueMapper theDictionary,
                              NativeIndexData theData,
                              long theUpdateLimit,
                              NativeWriterOptions writerOptions,
                              CancellationPoint theCancellationPoint) {
      // counts are recorded here only when the writers do not track them internally
      super(theDictionary, theData, !writerOptions.isTrackUpdateCountInternally());
      mUpdateLimit = theUpdateLimit;
      baseOptions = writerOptions;
      mCancellationPoint = theCancellationPoint;
   }

   @Override
   protected IndexUpdater<Quad> createUpdaterInternal(boolean addition, boolean theHasContext, Integer theSize) {
      // Example: a size of 5000 with an update limit of 1000 gives 1000; a null or zero size gives
      // -1, which the limit check never changes because -1 is not above a positive limit.
      long estimatedSize = (theSize != null && theSize != 0)
                           ? theSize
                           : -1;
      if (mUpdateLimit > 0L && estimatedSize > mUpdateLimit) {
         estimatedSize = mUpdateLimit;
      }
      NativeIndexData nativeData = (NativeIndexData) mIndexData;
      final NativeDatabase theDb = nativeData.getNativeDatabase();
      final Txn writingTxn = nativeData.getTxn();

      final Iterator<IndexOrderDependency> iterator = mIndexData.getIndexStrategy().getGroups().iterator();
      while (iterator.hasNext()) {
         IndexOrderDependency iod = iterator.next();
         IndexOrder ternary = iod.ternary();
         // Each ternary order is mapped to its native counterpart, and the resulting entry is
         // appended to the list mMap holds for that order.
         NativeData nd = new NativeData(theDb.ternaryIndex(NativeOrders.nativeTernaryOrder(ternary)), addition);
         mMap.get(ternary).add(nd);
      }

      final boolean aWalEnabled = mIndexData.getOptions().get(IndexOptions.WAL_ENABLED);
      // The WAL flag is read from the index options, so each new updater follows the index's WAL
      // setting at the time it is created.
      final NativeWriterOptions opts = baseOptions.expectedSize(estimatedSize).setUseWal(aWalEnabled);
      // The updater is a delete updater exactly when addition is false.
      IndexUpdater<Quad> updater = new NativeSingleThreadedUpdater(writingTxn, theDb, opts, this, !addition, mCancellationPoint);
      return updater;
   }

   /**
    * Records the target native index and whether its changes are additions; the context flag is
    * set from outside through setHasContext.
    */
   private static class NativeData implements MvccIndexWriterData {
      private final NativeIndex<?> baseIndex;
      private final boolean mAddition;
      private boolean mHasCtx;

      NativeData(NativeIndex<?> theBaseIndex, boolean theAddition) {
         baseIndex = theBaseIndex;
         mAddition = theAddition;
      }

      @Override
      public void setHasContext(boolean theHasContext) {
         mHasCtx = theHasContext;
      }

      @Override
      public void finish() throws IndexException {
      }

      @Override
      public boolean isAddition() {
         return mAddition;
      }

      @Override
      public boolean hasContext() {
         return mHasCtx;
      }

      @Override
      public Iterator<Quad> iterator() {
         return skippingIterator();
      }

      @Override
      public SkippingIterator<Quad> skippingIterator() {
         throw new UnsupportedOperationException("IMPLEMENT");
      }

      /**
       * Reports the base index's size estimate and wraps an IOException in the unchecked
       * DrasatorException.
       */
      @Override
      public long size() {
         try {
            return baseIndex.estimatedSize();
         } catch (IOException theE) {
            throw new DrasatorException(theE);
         }
      }

      @Override
      public void close() throws IndexException {
      }
   }

   @Override
   public void close() {
      super.close();
      baseOptions.close();
   }

   /**
    * Called by the updaters after each flush so that cached reads of the index data are marked
    * stale.
    */
   void dirtyReadCaches() {
      ((NativeIndexData) mIndexData).dirtyCache();
   }
}
