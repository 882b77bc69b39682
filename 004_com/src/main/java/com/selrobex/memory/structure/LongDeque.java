/*
 * Declares a long queue variant with no members beyond LongQueue.
 */
package com.selrobex.memory.structure;

public interface LongDeque extends LongQueue {

}
