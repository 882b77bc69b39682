/*
 * A sortable tape of entries made of three long values, sorted by one quick sorter that the base
 * class gets through getTogetherQuickSorter. The sorter is created when the field is initialised,
 * without a memory context. initSorter sets the direction and a three-value sort order.
 * initComparator, initComparator2 and initComparator3 each pass a comparator for the first, second
 * and third value to the sorter. dispose releases the base and then the sorter.
 */
package com.selrobex.memory.structure.impl.tape.addressing.sort.impl;

import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.impl.tape.MemoryBlocksDataArea;
import com.selrobex.memory.structure.sort.LongComparator;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.structure.sort.TripleLongSortOrder;
import com.selrobex.memory.structure.sort.sorters.TripleLongSorterInitiator;
import com.selrobex.memory.structure.sort.sorters.quick.TripleLongQuickSorter;

/**
 * Сортируемая лента трех long-значений
 *
 * @see BaseMultipleLongSortableMemoryTape
 */
public final class TripleLongSortableMemoryTape extends BaseMultipleLongSortableMemoryTape<TripleLongQuickSorter> implements TripleLongSorterInitiator {

  /**
   * Быстрая сортировка данных
   */
  private final TripleLongQuickSorter mQuickSorter = new TripleLongQuickSorter();

  /**
   * All setup goes to the base class; the sorter field needs none of these arguments.
   */
  public TripleLongSortableMemoryTape(final MemoryBlocksDataArea theDataArea, final MemoryContext theMemoryContext,
                                      final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, final MemoryBlockChainFactory theMemoryBlockChainFactory) {
    super(theDataArea, theMemoryContext, theMemoryTypeUsageStrategy, theMemoryBlockChainFactory);
  }

  /**
   * The same instance is returned on every call, so all init calls below take effect in the sorts
   * the base runs.
   */
  @Override
  protected TripleLongQuickSorter getTogetherQuickSorter() {
    return mQuickSorter;
  }

  /**
   * Задать параметры сортировки
   *
   * @param theDirection направление сортировки
   * @param theComparator компоратор сортировки
   */
  @Override
  public void initSorter(final SortOrder theDirection, final TripleLongSortOrder theComparator) {
    // Only the direction and the three-value order are set here; the comparator for each value
    // comes from the initComparator methods.
    mQuickSorter.initSorter(theDirection, theComparator);
  }

  /**
   * Задать данные по компоратор для 3 значения
   *
   * @param theComparator компоратор
   */
  @Override
  public void initComparator3(final LongComparator theComparator) {
    // Only the third value's comparator is set; the first and second keep whatever was set before.
    mQuickSorter.initComparator3(theComparator);
  }

  /**
   * Задать данные по компоратор для 2 значения
   *
   * @param theComparator компоратор
   */
  @Override
  public void initComparator2(final LongComparator theComparator) {
    // Only the second value's comparator is set; the others are left as they were.
    mQuickSorter.initComparator2(theComparator);
  }

  /**
   * Задать данные по компоратор (для 1 значения)
   *
   * @param theComparator компоратор
   */
  @Override
  public void initComparator(final LongComparator theComparator) {
    // Sets the comparator for the first value only; the direction is not changed.
    mQuickSorter.initComparator(theComparator);
  }

  @Override
  public void dispose() {
    // The base is released before the sorter.
    super.dispose();

    mQuickSorter.dispose();
  }
}
