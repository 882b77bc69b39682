/*
 * Declares an output collector that receives elements as four longs.
 */
package com.selrobex.memory.structure;

public interface QuadLongOutputCollector extends OutputCollector {

  void collect(long theLong, long theLong2, long theLong3, long theLong4);
}
