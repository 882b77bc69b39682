/*
 * Declares a stepwise assembler that is bound to an input and an output collector and driven until
 * it reports completion.
 */
package com.selrobex.memory.structure;

import com.selrobex.common.base.Disposable;

public interface Assembler<I, O extends OutputCollector> extends Disposable {

  boolean assemble();

  void resetTo(I theInput, O theOutputCollector);

  /**
   * Loops until assemble returns true, so an implementation must eventually return true or this
   * never ends.
   */
  default void assembleAll() {
    while (!assemble()) {
    }
  }

  /**
   * Rebinding comes first, so leftover state from a previous input is replaced before assembly
   * runs.
   */
  default void assembleAll(I theInput, O theOutputCollector) {
    resetTo(theInput, theOutputCollector);
    assembleAll();
  }
}
