package com.selrobex.drasator.repair.impl;

import com.selrobex.common.openrdf.util.Expression;
import com.selrobex.drasator.api.update.UpdateOperation;
import com.selrobex.drasator.reasoning.Proof;
import com.selrobex.drasator.reasoning.ProofType;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.openrdf.model.IRI;

public class RepairActions {
  private RepairActions() {
    throw new AssertionError();
  }

  public static RepairAction add(Expression theStatements, Set<IRI> theNamedGraphs) {
    return new RepairAction(UpdateOperation.Type.ADD, theStatements, theNamedGraphs);
  }

  public static RepairAction remove(Expression theStatements, Set<IRI> theNamedGraphs) {
    return new RepairAction(UpdateOperation.Type.REMOVE, theStatements, theNamedGraphs);
  }

  /**
   * Convenience method that is equivalent to {@code fromProofs(ImmutableList.of(theProof))}.
   *
   * @param theProof the proof to convert
   * @return a list of conflicts implied by the given proof
   */
  public static List<List<UpdateOperation>> fromProof(Proof theProof) {
    return fromProofs(ImmutableList.of(theProof));
  }

  /**
   * Converts arbitrary explanations into their respective lists of action conflicts.
   *
   * @param theProofs the set of explanations to convert
   * @return a list of conflicts implied by the given explanations
   */
  public static List<List<UpdateOperation>> fromProofs(Iterable<Proof> theProofs) {
    return fromProofs(theProofs, null);
  }

  /**
   * Converts arbitrary explanations into their respective lists of action conflicts.
   *
   * The {@code theComparator} argument, if present, will be used to sort the actions in each conflict.
   *
   * @param theProofs the set of explanations to convert
   * @param theComparator comparator for actions
   * @return a list of conflicts implied by the given explanations
   */
  public static List<List<UpdateOperation>> fromProofs(Iterable<Proof> theProofs,
                                                               Comparator<UpdateOperation> theComparator) {
    // One proof can yield several conflicts, because every alternate forks the conflicts built so
    // far.
    List<List<UpdateOperation>> aAllConflicts = Lists.newArrayList();

    for (Proof aProof : theProofs) {
      List<UpdateOperation> aConflict = Lists.newArrayList();

      List<List<UpdateOperation>> aConflictList = Lists.newArrayList();
      aConflictList .add(aConflict);

      fromProof(aProof, aConflictList);

      aAllConflicts.addAll(aConflictList);
    }

    // Sorting happens in place after all proofs are converted. With a null comparator each
    // conflict stays in traversal order.
    if (theComparator != null) {
      for (List<UpdateOperation> aConflict : aAllConflicts) {
        Collections.sort(aConflict, theComparator);
      }
    }

    return aAllConflicts;
  }

  /**
   * Appends one action per node to every conflict in the list. Asserted nodes give a remove.
   * Not-asserted and not-inferred nodes give an add. Other node types add nothing, but their
   * children are still walked.
   */
  private static void fromProof(Proof theProof, List<List<UpdateOperation>> theAllConflicts) {

    List<List<UpdateOperation>> aAlternateConflicts = null;

    if (theProof.hasAlternate()) {
      // The copy is taken before this node's action is appended, so the alternate branch starts
      // from the conflicts as they were on entry. The lists are copied, but the actions inside
      // them are shared.
      aAlternateConflicts = deepCopyOf(theAllConflicts);
      fromProof(theProof.getAlternate(), aAlternateConflicts);
    }

    RepairAction action = null;

    if (theProof.getType() == ProofType.ASSERTED) {
      action = remove(theProof.getExpression(), theProof.getNamedGraphs());
    }
    else if (theProof.getType() == ProofType.NOT_ASSERTED || theProof.getType() == ProofType.NOT_INFERRED) {
      action = add(theProof.getExpression(), theProof.getNamedGraphs());
    }

    if (action != null) {
      for (List<UpdateOperation> aConflict : theAllConflicts) {
        aConflict.add(action);
      }
    }

    // A child with an alternate grows theAllConflicts. Later siblings then append their actions to
    // those forks as well, which builds the cross product of the choices.
    for (Proof aChild : theProof.getChildren()) {
      fromProof(aChild, theAllConflicts);
    }

    // The alternate's conflicts join only after this node's children are walked, so they never
    // receive this branch's actions.
    if (aAlternateConflicts != null) {
      theAllConflicts.addAll(aAlternateConflicts);
    }
  }

  private static List<List<UpdateOperation>> deepCopyOf(List<List<UpdateOperation>> theActions) {
    List<List<UpdateOperation>> aResult = Lists.newArrayList();

    for (List<UpdateOperation> aList : theActions) {
      aResult.add(Lists.newArrayList(aList));
    }

    return aResult;
  }
}
