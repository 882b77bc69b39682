/*
 * A sortable tape of plain long values in a data area, sorted by a single quick sorter that is
 * also what getTogetherQuickSorter returns. The sorter is created when the field is initialised,
 * so it exists before the constructor body and needs no memory context. initSorter sets direction
 * and comparator; initComparator sets the comparator and resets the direction to ascending.
 * dispose releases the base and then the sorter.
 */
package com.selrobex.memory.structure.impl.tape.addressing.sort.impl;

import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.impl.tape.MemoryBlocksDataArea;
import com.selrobex.memory.structure.sort.LongComparator;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.structure.sort.sorters.LongSorterInitiator;
import com.selrobex.memory.structure.sort.sorters.quick.LongQuickSorter;

/**
 * Сортируемая лента из long-значений
 *
 * @see BaseMultipleLongSortableMemoryTape
 */
public final class LongSortableMemoryTape extends BaseMultipleLongSortableMemoryTape<LongQuickSorter> implements LongSorterInitiator {

  /**
   * Быстрая сортировка данных
   */
  private final LongQuickSorter mQuickSorter = new LongQuickSorter();

  /**
   * All setup goes to the base class; the sorter field needs none of these arguments.
   */
  public LongSortableMemoryTape(final MemoryBlocksDataArea theDataArea, final MemoryContext theMemoryContext,
                                final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                                final MemoryBlockChainFactory theMemoryBlockChainFactory) {
    super(theDataArea, theMemoryContext, theMemoryTypeUsageStrategy, theMemoryBlockChainFactory);
  }

  /**
   * The same instance is returned on every call, so settings from initSorter apply to every sort
   * the base runs.
   */
  @Override
  protected LongQuickSorter getTogetherQuickSorter() {
    return mQuickSorter;
  }

  /**
   * Задать параметры сортировки
   *
   * @param theDirection направление сортировки
   * @param theComparator компоратор сортировки
   */
  @Override
  public void initSorter(final SortOrder theDirection, final LongComparator theComparator) {
    // A later initComparator call overrides the direction set here.
    mQuickSorter.initSorter(theDirection, theComparator);
  }

  /**
   * Задать данные по компоратору
   *
   * @param theLongComparator компоратор
   */
  @Override
  public void initComparator(final LongComparator theLongComparator) {
    // The direction is always ascending: after initSorter(DESC, c), a call to initComparator(c)
    // makes the sort ascending again.
    initSorter(SortOrder.ASC, theLongComparator);
  }

  @Override
  public void dispose() {
    // The base is released before the sorter.
    super.dispose();

    mQuickSorter.dispose();
  }
}
