package com.selrobex.drasator.reasoning;

import com.google.common.collect.ImmutableList;

import java.util.Iterator;
import java.util.List;

/**
 * <p>Container for a list of {@link Proof} instances.  A ProofList is immutable (as is the implementation).</p>
 * 
 */
public final class ProofList implements Iterable<Proof> {

  private final List<Proof> mProofs;

  public ProofList(Iterable<Proof> theProofs) {
    // Copied once, so later changes to the argument are not seen. ImmutableList rejects null
    // elements.
    mProofs = ImmutableList.copyOf(theProofs);
  }
  
  /** {@inheritDoc} */
  @Override
  public Iterator<Proof> iterator() {
    return mProofs.iterator();
  }
 
  /** {@inheritDoc} */
  @Override
  public String toString() {
    return mProofs.toString();
  }
  
}
