/*
 * A repair plan: an update sequence carrying the proofs it was built from, with checks for holding
 * all or any given actions.
 */
package com.selrobex.drasator.repair;

import com.selrobex.drasator.api.update.UpdateOperation;
import com.selrobex.drasator.api.update.UpdateSequence;
import com.selrobex.drasator.reasoning.Proof;

import java.util.Collection;

public interface RepairPlan extends UpdateSequence {
  Collection<Proof> getProofs();

  boolean containsAll(Iterable<UpdateOperation> theActions);

  boolean containsSome(Iterable<UpdateOperation> theActions);
}
