/*
 * Binds the dual iterator to the generic input and factory types, so two generic iterators act as
 * one: input id 0 goes to the left one, higher ids to the right one, shifted down by one.
 */
package com.selrobex.memory.structure.sort.iterator.impl;

import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.input.TapeElementInputFactory;
import com.selrobex.memory.structure.sort.iterator.GenericMultiInputIterator;

public final class GenericDualConventionalMultiInputIterator extends DualConventionalMultiInputIterator<GenericMultiInputIterator, TapeElementInput, TapeElementInputFactory<TapeElementInput>>
        implements GenericMultiInputIterator {

    public GenericDualConventionalMultiInputIterator(GenericMultiInputIterator theLeftProvider, GenericMultiInputIterator theRightProvider) {
        super(theLeftProvider, theRightProvider);
    }
}
