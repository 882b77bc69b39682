package com.selrobex.memory.structure.impl.tape.addressing.sort.impl;

import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.impl.tape.MemoryBlocksDataArea;
import com.selrobex.memory.structure.sort.LongComparator;
import com.selrobex.memory.structure.sort.QuadLongSortOrder;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.structure.sort.sorters.QuadLongSorterInitiator;
import com.selrobex.memory.structure.sort.sorters.quick.QuadLongQuickSorter;

/**
 * Сортируемая лента четырех  long-значений
 *
 * @see BaseMultipleLongSortableMemoryTape
 */
public final class QuadLongSortableMemoryTape extends BaseMultipleLongSortableMemoryTape<QuadLongQuickSorter> implements QuadLongSorterInitiator {

  /**
   * Быстрая сортировка данных
   */
  private final QuadLongQuickSorter mQuickSorter;

  /**
   * mQuickSorter is assigned only after the base constructor returns. getTogetherQuickSorter
   * returns null until then.
   */
  public QuadLongSortableMemoryTape(final MemoryBlocksDataArea theDataArea, final MemoryContext theMemoryContext,
                                    final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                                    final MemoryBlockChainFactory theMemoryBlockChainFactory) {
    super(theDataArea, theMemoryContext, theMemoryTypeUsageStrategy, theMemoryBlockChainFactory);

    // The sorter needs the memory context, unlike LongQuickSorter and TripleLongQuickSorter, which
    // are built without arguments.
    mQuickSorter = new QuadLongQuickSorter(theMemoryContext);
  }

  @Override
  protected QuadLongQuickSorter getTogetherQuickSorter() {
    return mQuickSorter;
  }

  /**
   * Задать параметры сортировки
   *
   * @param theDirection направление сортировки
   * @param theComparator компаратор сортировки
   */
  @Override
  public void initSorter(final SortOrder theDirection, final QuadLongSortOrder theComparator) {
    // This overload takes a QuadLongSortOrder rather than a LongComparator, and it is passed to
    // the sorter unchanged.
    mQuickSorter.initSorter(theDirection, theComparator);
  }

  /**
   * Задать данные по компаратору для 4 значения
   *
   * @param theComparator компаратор
   */
  @Override
  public void initComparator4(final LongComparator theComparator) {
    // Comparators for values 2 to 4 each go to their own sorter method. This one sets only the
    // fourth.
    mQuickSorter.initComparator4(theComparator);
  }

  /**
   * Задать данные по компаратору для 3 значения
   *
   * @param theComparator компаратор
   */
  @Override
  public void initComparator3(final LongComparator theComparator) {
    mQuickSorter.initComparator3(theComparator);
  }

  /**
   * Задать данные по компаратору для 2 значения
   *
   * @param theComparator компаратор
   */
  @Override
  public void initComparator2(final LongComparator theComparator) {
    mQuickSorter.initComparator2(theComparator);
  }

  /**
   * Задать данные по компаратору (для 1 значения)
   *
   * @param theComparator компаратор
   */
  @Override
  public void initComparator(final LongComparator theComparator) {
    // This one sets the first value's comparator. Unlike LongSortableMemoryTape, it does not reset
    // the direction here.
    mQuickSorter.initComparator(theComparator);
  }

  @Override
  public void dispose() {
    // The base is disposed first, then the sorter once.
    super.dispose();

    mQuickSorter.dispose();
  }
}
