/*
 * Scores a plan by its number of actions, and orders operations by how often their axiom appears
 * across the repair conflicts derivable from the proofs. The constructor gathers these counts once
 * by walking each proof tree.
 */
package com.selrobex.drasator.repair.impl;

import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.selrobex.drasator.api.update.UpdateOperation;
import com.selrobex.drasator.reasoning.Proof;
import com.selrobex.drasator.reasoning.ProofType;
import com.selrobex.drasator.reasoning.ReasoningUtils;
import com.selrobex.drasator.repair.RepairPlan;
import com.selrobex.drasator.repair.RepairPlanMetric;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multiset;
import com.google.common.primitives.Ints;

import java.util.Comparator;
import java.util.Optional;
import java.util.Set;

public class PlanLengthMetric implements RepairPlanMetric {
  private final Multiset<Axiom> mAxiomOccurences;

  public PlanLengthMetric(Iterable<Proof> theProofs) {
    mAxiomOccurences = HashMultiset.create();

    for (Proof aProof : theProofs) {
      countOccurences(aProof);
    }
  }

  private int countOccurences(Proof theProof) {
    // As in RepairAction: a node of several axioms (the statements missing for a constraint, added
    // together) has no single axiom and is not counted.
    Set<Axiom> aAxioms = ReasoningUtils.convertToAxioms(theProof.getExpression());
    Axiom aAxiom = aAxioms.size() == 1 ? Iterables.getOnlyElement(aAxioms) : null;

    // A node's count is the product of its children's counts plus its alternate's count, which
    // matches how many conflicts RepairActions.fromProof yields for that subtree. For example,
    // children counting 1 and 2 give 2, and an alternate counting 1 raises that to 3.
    int aCount = 1;
    for (Proof aChild : theProof.getChildren()) {
      aCount *= countOccurences(aChild);
    }

    if (theProof.hasAlternate()) {
      aCount += countOccurences(theProof.getAlternate());
    }

    // Inferred nodes are skipped because RepairActions creates no action for them.
    if (theProof.getType() != ProofType.INFERRED && aAxiom != null) {
      mAxiomOccurences.add(aAxiom, aCount);
    }

    return aCount;
  }

  public double computeCost(RepairPlan thePlan) {
    return thePlan.size();
  }

  @Override
  public Optional<Comparator<UpdateOperation>> comparator() {
    Comparator<UpdateOperation> aComparator = (a1, a2) -> {
      final int occ1 = mAxiomOccurences.count(((RepairAction) a1).getAxiom());
      final int occ2 = mAxiomOccurences.count(((RepairAction) a2).getAxiom());

      // Sorts ascending: rarer axioms come first, and axioms never counted score 0. Both
      // operations must be RepairAction instances.
      return Ints.compare(occ1, occ2);
    };
    return Optional.of(aComparator);
  }

  @Override
  public String toString() {
    return "PlanLengthMetric";
  }
}
