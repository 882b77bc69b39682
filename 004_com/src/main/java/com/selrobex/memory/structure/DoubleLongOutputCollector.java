/*
 * Declares an output collector that receives elements as pairs of longs.
 */
package com.selrobex.memory.structure;

public interface DoubleLongOutputCollector extends OutputCollector {

  void collect(long theLongValue, long theLongValue2);
}
