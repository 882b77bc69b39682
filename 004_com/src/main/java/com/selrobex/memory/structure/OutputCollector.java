/*
 * Declares the base output collector, whose reset does nothing unless an implementation overrides
 * it.
 */
package com.selrobex.memory.structure;

public interface OutputCollector {

  default void reset() {
  }
}
