/*
 * A sortable tape over record addresses that compares entries with a long comparator and uses
 * 16-byte slots. As in the generic tape, it gives its base a memory-block sorter and a
 * byte-accessor sorter, both built after the base constructor from inherited fields. There are two
 * ways to set the sorters up: initSorter sets direction and comparator on both, and initComparator
 * changes only the comparator on both. Any change has to go to both sorters, or the two sort paths
 * would order entries differently.
 */
package com.selrobex.memory.structure.impl.tape.addressing.sort.impl;

import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.impl.tape.MemoryBlockAddressArea;
import com.selrobex.memory.structure.impl.tape.addressing.sort.LongOptimizedSortableTape;
import com.selrobex.memory.structure.sort.LongComparator;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.structure.sort.sorters.quick.LongOptimizedByteAccessorSorter;
import com.selrobex.memory.structure.sort.sorters.quick.LongOptimizedMemoryBlockSorter;

import java.util.function.Supplier;

/**
 * Сортируемая лента, которая работает с адресами записей в памяти, с оптимизацией для long-значений
 */
public final class LongOptimizedSortableMemoryTape
    extends BaseConventionalSortableMemoryTape<LongOptimizedMemoryBlockSorter, LongOptimizedByteAccessorSorter,
        LongComparator> implements LongOptimizedSortableTape {

  /**
   * Процедуры сортировки памяти
   */
  private final LongOptimizedMemoryBlockSorter mQuickSorter;

  /**
   * Sorter the base class gets through getTogetherQuickSorter; it gets every setting that
   * mQuickSorter gets.
   */
  private final LongOptimizedByteAccessorSorter mIndexQuickSorter;

  public LongOptimizedSortableMemoryTape(final MemoryBlockAddressArea theAddressArea, final MemoryContext
      theMemoryContext, final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, final
                                         MemoryBlockChainFactory theMemoryBlockChainFactory, final
                                         Supplier<MemoryBlockChain> theDataMemoryBlockChainSupplier) {
    // Must run first, since createIndexQuickSorter and createQuickSorter read mMemoryContext and
    // mMemoryBlockChainFactory from the base.
    super(theAddressArea, theMemoryContext, theMemoryTypeUsageStrategy, theMemoryBlockChainFactory,
        theDataMemoryBlockChainSupplier);

    // The block sorter is given the supplier parameter itself, while the index sorter reads the
    // inherited mDataMemoryBlockChainSupplier.
    mQuickSorter = createQuickSorter(theDataMemoryBlockChainSupplier);

    mIndexQuickSorter = createIndexQuickSorter();
  }

  @Override
  protected LongOptimizedMemoryBlockSorter getQuickSorter() {
    return mQuickSorter;
  }

  @Override
  protected LongOptimizedByteAccessorSorter getTogetherQuickSorter() {
    return mIndexQuickSorter;
  }

  /**
   * Смещение позиции размера слота (4 бита - слот занимает 16 байт)
   */
  @Override
  protected int slotSizeBitPosition() {
    // 1 << 4 = 16 bytes per slot, twice the 8 used by the generic address tape.
    return 4;
  }

  @Override
  public void initSorter(final SortOrder theDirection, final LongComparator theLongComparator) {
    // Both sorters are set together, so they use the same direction and comparator.
    mQuickSorter.initSorter(theDirection, theLongComparator);
    mIndexQuickSorter.initSorter(theDirection, theLongComparator);
  }

  /**
   * Создание быстрой сортировки данных
   */
  private LongOptimizedMemoryBlockSorter createQuickSorter(final Supplier<MemoryBlockChain>
                                                               theDataMemoryBlockChainSupplier) {
    // Argument order is context, supplier, factory, which is not the order the generic sorters
    // take.
    return new LongOptimizedMemoryBlockSorter(mMemoryContext, theDataMemoryBlockChainSupplier,
        mMemoryBlockChainFactory);
  }

  /**
   * Создание быстрой сортировки индексов
   */
  private LongOptimizedByteAccessorSorter createIndexQuickSorter() {
    return new LongOptimizedByteAccessorSorter(mMemoryContext, mDataMemoryBlockChainSupplier,
        mMemoryBlockChainFactory);
  }

  @Override
  public void initComparator(final LongComparator theLongComparator) {
    // The direction set by the last initSorter call is left as it was; only the comparator is
    // replaced, on both sorters in turn.
    mQuickSorter.initComparator(theLongComparator);

    mIndexQuickSorter.initComparator(theLongComparator);
  }
}
