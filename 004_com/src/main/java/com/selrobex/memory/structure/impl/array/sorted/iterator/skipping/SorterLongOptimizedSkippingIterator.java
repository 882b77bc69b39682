package com.selrobex.memory.structure.impl.array.sorted.iterator.skipping;

import com.selrobex.memory.structure.LongOptimizedSkippingIterator;

public interface SorterLongOptimizedSkippingIterator extends LongOptimizedSkippingIterator {
}
