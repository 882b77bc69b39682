/*
 * Names the operations an OperationTracker is told about, spilling and sorting.
 */
package com.selrobex.memory.structure;

public enum OperationType {
  SPILLING,
  SORTING
}
