/*
 * An update operation that also holds the single axiom converted from its statements; its identity
 * rests on that axiom and the operation type.
 */
package com.selrobex.drasator.repair.impl;

import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.selrobex.common.openrdf.util.Expression;
import com.selrobex.drasator.api.update.UpdateOperation;
import com.selrobex.drasator.api.update.impl.DefaultUpdateOperation;
import com.selrobex.drasator.reasoning.ReasoningUtils;

import java.util.Set;

import org.openrdf.model.IRI;

public class RepairAction extends DefaultUpdateOperation {

  private final Axiom mAxiom;

  public RepairAction(UpdateOperation.Type theType, Expression theStatements, Set<IRI> theNamedGraphs) {
    super(theType, theStatements, theNamedGraphs);
    mAxiom = ReasoningUtils.convertToAxiom(theStatements);
  }

  public Axiom getAxiom() {
    return mAxiom;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + getType().hashCode();
    // Hashes only the type and the axiom, matching equals, so two actions that differ only in
    // named graphs are equal.
    result = prime * result + mAxiom.hashCode();
    return result;
  }

  @Override
  public boolean equals(Object theOther) {
    if (this == theOther) {
      return true;
    }
    if (theOther == null) {
      return false;
    }
    // Exact class check: a subclass instance never equals a plain RepairAction.
    if (getClass() != theOther.getClass()) {
      return false;
    }
    RepairAction other = (RepairAction)theOther;
    return getType() == other.getType() && mAxiom.equals(other.mAxiom);
  }

  @Override
  public String toString() {
    return getType() + " " + getAxiom();
  }
}
