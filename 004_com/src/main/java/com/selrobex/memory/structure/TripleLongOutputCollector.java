/*
 * Declares an output collector that receives elements as three longs.
 */
package com.selrobex.memory.structure;

public interface TripleLongOutputCollector extends OutputCollector {

  void collect(long theLong, long theLong2, long theLong3);
}
