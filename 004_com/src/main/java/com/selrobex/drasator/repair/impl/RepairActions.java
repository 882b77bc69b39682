package com.selrobex.drasator.repair.impl;

import com.selrobex.drasator.api.update.UpdateOperation;
import com.selrobex.drasator.reasoning.Proof;
import com.selrobex.drasator.reasoning.ProofType;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.drasator.stark.Axiom;
import com.drasator.stark.IRI;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * <p>
 * Utility for creating RepairAction's from repair concepts from the reasoning
 * API.
 * </p>
 * 
 * 
 */
public class RepairActions {

	/**
	 * Private constructor to prevent instantiation
	 */
	private RepairActions() {
		// Throwing here also stops instantiation through reflection.
		throw new AssertionError();
	}

	/**
	 * Return a repair action that says the axiom should be added
	 * 
	 * @param theStatements
	 *            The statements in the axiom
	 * @param theNamedGraphs
	 *            The named graphs
	 * @return A repair action that add the axiom
	 */
	public static RepairAction add(Axiom theStatements, Set<IRI> theNamedGraphs) {
		return new RepairAction(UpdateOperation.Type.ADD, theStatements, theNamedGraphs);
	}

	/**
	 * Return a repair action that says the axiom should be removed
	 * 
	 * @param theStatements
	 *            The statements in the axiom
	 * @param theNamedGraphs
	 *            The named graphs
	 * @return A repair action that remove the axiom
	 */	
	public static RepairAction remove(Axiom theStatements, Set<IRI> theNamedGraphs) {
		return new RepairAction(UpdateOperation.Type.REMOVE, theStatements, theNamedGraphs);
	}

	/**
	 * Convert a single proof into update operations to be applied to correct the
	 * issue.
	 * 
	 * @see #fromProofs(Iterable)
	 * 
	 * @param theProof
	 *            A proof for an issue
	 * @return The possible update operations to correct the issue.
	 */
	public static List<List<UpdateOperation>> fromProof(Proof theProof) {
		return fromProofs(ImmutableList.of(theProof));
	}

	/**
	 * Convert the given proofs into update operations to be applied to correct
	 * the issue.
	 * 
	 * @param theProofs
	 *            The proofs
	 * @return The list of possible update actions that correct the issue.
	 */
	public static List<List<UpdateOperation>> fromProofs(
			Iterable<Proof> theProofs) {
		return fromProofs(theProofs, null);
	}

	/**
	 * Convert the given proofs into update operations to be applied to correct
	 * the issue.
	 * 
	 * @param theProofs
	 *            The proofs
	 * @param theComparator
	 *            An optional comparator to be used to sort the conflicts if
	 *            applicable
	 * @return The list of possible update actions that correct the issue.
	 */
	public static List<List<UpdateOperation>> fromProofs(
			final Iterable<Proof> theProofs,
			final Comparator<UpdateOperation> theComparator) {
		List<List<UpdateOperation>> aAllConflicts = Lists.newArrayList();

		for (Proof aProof : theProofs) {
			// Each proof starts from one empty conflict; alternates inside the proof may split it
			// into several, all of which are kept.
			List<UpdateOperation> aConflict = Lists.newArrayList();
			List<List<UpdateOperation>> aConflictList = Lists.newArrayList();

			aConflictList.add(aConflict);

			fromProof(aProof, aConflictList);

			aAllConflicts.addAll(aConflictList);
		}

		// Only the actions inside each conflict are sorted; the order of the conflicts themselves
		// is left as built.
		if (theComparator != null) {
			for (List<UpdateOperation> aConflict : aAllConflicts) {
				Collections.sort(aConflict, theComparator);
			}
		}

		return aAllConflicts;
	}

	/**
	 * Step through the proof and create the possible repair actions for the
	 * proof. This may result in multiple possible sets of repair actions.
	 * 
	 * @param theProof
	 *            The proof to be transformed into repair actions
	 * @param theAllConflicts
	 *            The set of all possible repair actions as they are
	 *            incrementally built
	 */
	private static void fromProof(
			final Proof theProof,
			final List<List<UpdateOperation>> theAllConflicts) {
		List<List<UpdateOperation>> aAlternateConflicts = null;
		
		// if we have an alternate then we need to process both for like a disjunction
		if (theProof.hasAlternate()) {
			// The copy is taken before this node's action and children are applied, so the
			// alternate branch holds only what was gathered before this node.
			aAlternateConflicts = deepCopyOf(theAllConflicts);
			
			fromProof(theProof.getAlternate(), aAlternateConflicts);
		}
		
		RepairAction action = null;
		
		// check asserted so we remove
		if (theProof.getType() == ProofType.ASSERTED) {
			action = remove(theProof.getExpression(), theProof.getNamedGraphs());
		} else if (theProof.getType() == ProofType.NOT_ASSERTED || theProof.getType() == ProofType.NOT_INFERRED) {
			action = add(theProof.getExpression(), theProof.getNamedGraphs());
		}
		
		// if we have an action then add it to every known conflict
		if (action != null) {
			// The same action instance is appended to every conflict in this branch.
			for (List<UpdateOperation> aConflict : theAllConflicts) {
				aConflict.add(action);
			}
		}
		
		// recursively walk children
		for (Proof aChild : theProof.getChildren()) {
			fromProof(aChild, theAllConflicts);
		}

		// if we have alternate flows then add them to the total set
		if (aAlternateConflicts != null) {
			// Added last so the alternate conflicts get neither this node's action nor its
			// children's. For example, with [[a]], an asserted P whose alternate is a not-asserted
			// Q gives [[a, remove P], [a, add Q]].
			theAllConflicts.addAll(aAlternateConflicts);
		}
	}

	/**
	 * Only the lists are copied; the operations inside them are shared between the original and
	 * the copy.
	 */
	private static List<List<UpdateOperation>> deepCopyOf(
			List<List<UpdateOperation>> theActions) {
		List<List<UpdateOperation>> aResult = Lists.newArrayList();

		for (List<UpdateOperation> aList : theActions) {
			aResult.add(Lists.newArrayList(aList));
		}

		return aResult;
	}
}
