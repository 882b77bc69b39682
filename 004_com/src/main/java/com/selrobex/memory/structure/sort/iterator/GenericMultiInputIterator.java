package com.selrobex.memory.structure.sort.iterator;

import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.input.TapeElementInputFactory;

/**
 * Interface represents generic reference of {@link ConventionalMultiInputIterator}
 * for usage convenience.
 */
public interface GenericMultiInputIterator extends ConventionalMultiInputIterator<TapeElementInput, TapeElementInputFactory<TapeElementInput>> {
}
