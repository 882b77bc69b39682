/*
 * Declares ordering of tape elements, with optional hashers for whole-key and partition hashing.
 * Implementations that do not override the hashers throw UnsupportedOperationException.
 */
package com.selrobex.memory.structure;

import com.selrobex.memory.structure.input.TapeElementInput;

public interface Comparator {

  int compare(TapeElementInput theLeft, TapeElementInput theRight);

  default Hasher getHasher() {
    throw new UnsupportedOperationException("not implemented");
  }

  default Hasher getPartitionHasher() {
    throw new UnsupportedOperationException("not implemented");
  }

  /**
   * Defaults to a full compare; an implementation can override this with a cheaper equality check
   * that agrees with compare.
   */
  default boolean equal(TapeElementInput theLeftTapeElementInput,
                        TapeElementInput theRightTapeElementInput) {
    return compare(theLeftTapeElementInput, theRightTapeElementInput) == 0;
  }
}
