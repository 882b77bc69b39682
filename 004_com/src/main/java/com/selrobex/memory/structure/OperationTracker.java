/*
 * Declares start, next and done callbacks for long-running operations, each a no-op by default.
 */
package com.selrobex.memory.structure;

public interface OperationTracker {

  /**
   * Shared no-op instance for callers that need no tracking.
   */
  OperationTracker DEFAULT = new OperationTracker() {
  };

  default void onStart(OperationType theOperationType) {}

  default void onNext(OperationType theOperationType) {}

  default void onDone(OperationType theOperationType) {}
}
