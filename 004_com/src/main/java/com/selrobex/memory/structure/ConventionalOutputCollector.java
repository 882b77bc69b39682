/*
 * Declares an output collector that receives whole tape elements of type T.
 */
package com.selrobex.memory.structure;

import com.selrobex.memory.structure.input.TapeElementInput;

public interface ConventionalOutputCollector<T extends TapeElementInput> extends OutputCollector {

  void collect(T theValue);
}
