/*
 * Declares an output collector that receives one long per element.
 */
package com.selrobex.memory.structure;

public interface LongOutputCollector extends OutputCollector {

  void collect(long theLong);
}
