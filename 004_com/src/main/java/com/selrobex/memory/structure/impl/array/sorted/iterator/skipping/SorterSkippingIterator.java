package com.selrobex.memory.structure.impl.array.sorted.iterator.skipping;

import com.selrobex.memory.structure.SkippingIterator;

public interface SorterSkippingIterator extends SkippingIterator {
}
