/*
 * Declares the common contract for id-addressed collections: expose an id and dispose by id.
 */
package com.selrobex.memory.structure;

public interface Collection {

  int getId();

  void dispose(int theId);
}
