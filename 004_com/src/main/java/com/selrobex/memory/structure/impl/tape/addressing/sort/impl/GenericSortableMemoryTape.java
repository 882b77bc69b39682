/*
 * A sortable tape over record addresses that gives its base class two quick sorters: one works on
 * memory blocks and one goes through byte accessors. Both are built in the constructor after the
 * base constructor, because their factory methods read fields the base class holds. initSorter
 * sets the same direction and comparator on both sorters, so either one the base picks sorts the
 * same way. dispose releases the base first, then both sorters. Each slot is 8 bytes.
 */
package com.selrobex.memory.structure.impl.tape.addressing.sort.impl;

import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.Comparator;
import com.selrobex.memory.structure.impl.tape.MemoryBlockAddressArea;
import com.selrobex.memory.structure.impl.tape.addressing.sort.GenericMemorySortableTape;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.structure.sort.sorters.quick.ConventionalByteAccessorBlockSorter;
import com.selrobex.memory.structure.sort.sorters.quick.ConventionalMemoryBlockSorter;

import java.util.function.Supplier;

/**
 * Сортируемая лента, которая работает с адресами записей в памяти
 */
public final class GenericSortableMemoryTape extends
        BaseConventionalSortableMemoryTape<ConventionalMemoryBlockSorter, ConventionalByteAccessorBlockSorter,
                Comparator> implements GenericMemorySortableTape {

  /**
   * Процедуры сортировки памяти
   */
  private final ConventionalMemoryBlockSorter mQuickSorter;

  /**
   * Sorter the base class gets through getTogetherQuickSorter; it is built and set up alongside
   * mQuickSorter.
   */
  private final ConventionalByteAccessorBlockSorter mIndexQuickSorter;

  public GenericSortableMemoryTape(final MemoryBlockAddressArea thePartitionsArea, final MemoryContext
          theMemoryContext, final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, final
                                   MemoryBlockChainFactory theMemoryBlockChainFactory, final
                                   Supplier<MemoryBlockChain> theDataMemoryBlockChainSupplier) {
    // Must run first: the create methods below read the inherited data supplier and chain factory,
    // and Java only lets them be used after super.
    super(thePartitionsArea, theMemoryContext, theMemoryTypeUsageStrategy, theMemoryBlockChainFactory,
            theDataMemoryBlockChainSupplier);

    // The block sorter takes the context passed in here, while the index sorter reads the
    // inherited mMemoryContext.
    mQuickSorter = createQuickSorter(theMemoryContext);

    mIndexQuickSorter = createIndexQuickSorter();
  }

  @Override
  protected ConventionalMemoryBlockSorter getQuickSorter() {
    return mQuickSorter;
  }

  @Override
  protected ConventionalByteAccessorBlockSorter getTogetherQuickSorter() {
    return mIndexQuickSorter;
  }

  /**
   * Смещение позиции размера слота (3 бита - слот занимает 8 байт)
   */
  @Override
  protected int slotSizeBitPosition() {
    // The base class reads this as a power of two: 1 << 3 = 8 bytes per slot, against 1 << 4 = 16
    // in the long-optimized tape.
    return 3;
  }

  /**
   * Создание быстрой сортировки индексов
   */
  private ConventionalByteAccessorBlockSorter createIndexQuickSorter() {
    // Argument order is supplier, context, factory, which is not the order the long-optimized
    // sorters take.
    return new ConventionalByteAccessorBlockSorter(mDataMemoryBlockChainSupplier, mMemoryContext,
            mMemoryBlockChainFactory);
  }

  /**
   * Создание быстрой сортировки данных
   */
  private ConventionalMemoryBlockSorter createQuickSorter(final MemoryContext theMemoryContext) {
    return new ConventionalMemoryBlockSorter(mDataMemoryBlockChainSupplier, theMemoryContext,
            mMemoryBlockChainFactory);
  }

  @Override
  public void initSorter(final SortOrder theDirection, final Comparator theComparator) {
    // Both sorters get the same settings, so results do not depend on which sorter the base uses
    // for a given sort.
    mQuickSorter.initSorter(theDirection, theComparator);
    mIndexQuickSorter.initSorter(theDirection, theComparator);
  }

  @Override
  public void dispose() {
    // The base is released first; the sorters go last since they were built from its supplier and
    // factory.
    super.dispose();

    mQuickSorter.dispose();
    mIndexQuickSorter.dispose();
  }
}
