package com.selrobex.drasator.repair.impl;

import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.selrobex.drasator.api.update.UpdateOperation;
import com.selrobex.drasator.api.update.impl.DefaultUpdateOperation;
import com.selrobex.drasator.reasoning.ReasoningUtils;
import com.drasator.stark.IRI;
import com.google.common.collect.Iterables;

import java.util.Set;

/**
 * <p>
 * A change to the database to perform a sub-part of a repair
 * </p>
 *
 */
public class RepairAction extends DefaultUpdateOperation {

	/**
	 * Store the raw axiom
	 */
	private final Axiom mAxiom;
	
	/**
	 * Create a new RepairAction
	 * 
	 * @param theType The type of the repair action
	 * @param theStatements The axiom that the action applies to
	 * @param theNamedGraphs The named graphs to use for the action
	 */
	public RepairAction(UpdateOperation.Type theType, com.drasator.stark.Axiom theStatements, Set<IRI> theNamedGraphs) {
		super(theType, theStatements, theNamedGraphs);
		
		// The axiom is converted once here so that equals, hashCode and getAxiom all use the same
		// converted value. The statements missing for a constraint (an ICV proof's one NOT_INFERRED
		// node, e.g. an advisor and its type) are added together and read as several axioms: such an
		// action has no single axiom (null) and is told apart by its statements.
		final Set<Axiom> aAxioms = ReasoningUtils.convertToAxioms(theStatements);
		mAxiom = aAxioms.size() == 1 ? Iterables.getOnlyElement(aAxioms) : null;
	}
	
	/**
	 * Return the axiom for this repair action
	 * 
	 * @return the axiom for this repair action
	 */
	public Axiom getAxiom() {
		return mAxiom;
	}	
	
	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only the type and the converted axiom are hashed; named graphs are left out, matching
		// equals.
		result = prime * result + getType().hashCode();
		result = prime * result + (mAxiom == null ? super.hashCode() : mAxiom.hashCode());
		return result;
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RepairAction other = (RepairAction) obj;
		// Two actions with the same type and axiom are equal even if their named graphs differ.
		return getType() == other.getType() && (mAxiom == null ? other.mAxiom == null && super.equals(other) : mAxiom.equals(other.mAxiom));
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return getType() + " " + getAxiom();
	}
}
