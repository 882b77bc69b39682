/*
 * Base for repair plans whose actions come from a subclass's getActions(). Membership tests,
 * iteration, size, equality and hashing all read that collection, while the proofs are copied once
 * into an immutable set.
 */
package com.selrobex.drasator.repair.impl;

import com.selrobex.drasator.api.update.UpdateOperation;
import com.selrobex.drasator.reasoning.Proof;
import com.selrobex.drasator.repair.RepairPlan;
import com.google.common.base.Joiner;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.Iterator;

public abstract class AbstractRepairPlan implements RepairPlan {

  private final ImmutableSet<Proof> mProofs;

  public AbstractRepairPlan(Collection<Proof> theProofs) {
    mProofs = ImmutableSet.copyOf(theProofs);
  }

  public Collection<Proof> getProofs() {
    return mProofs;
  }

  public boolean contains(UpdateOperation theOperation) {
    return Iterables.contains(this, theOperation);
  }

  @Override
  public boolean containsAll(Iterable<UpdateOperation> theActions) {
    // Membership goes through the action collection's contains, so RepairAction instances match on
    // type and axiom.
    return Iterables.all(theActions, Predicates.in(getActions()));
  }

  @Override
  public boolean containsSome(Iterable<UpdateOperation> theActions) {
    return Iterables.any(theActions, Predicates.in(getActions()));
  }

  protected abstract Collection<UpdateOperation> getActions();


  public Iterator<UpdateOperation> iterator() {
    return getActions().iterator();
  }

  public int size() {
    return getActions().size();
  }

  @Override
  public String toString() {
    return "RepairPlan [\n   " + Joiner.on("\n   ").join(this) + "\n]";
  }

  @Override
  public int hashCode() {
    // Uses the collection's hash, so a mutable and an immutable plan with the same actions hash
    // alike; proofs are ignored.
    return getActions().hashCode();
  }

  @Override
  public boolean equals(Object theOther) {
    if (this == theOther) {
      return true;
    }
    if (theOther == null) {
      return false;
    }
    if (!(theOther instanceof RepairPlan)) {
      return false;
    }
    RepairPlan other = (RepairPlan)theOther;
    // Equal size plus containment means equal action sets when the actions are distinct, as they
    // are in both set-backed subclasses; proofs are not compared.
    return this.size() == other.size() && other.containsAll(getActions());
  }
}
