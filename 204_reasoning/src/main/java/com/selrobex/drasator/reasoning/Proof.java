package com.selrobex.drasator.reasoning;

import com.drasator.stark.Axiom;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespace;
import com.drasator.stark.Statement;

import java.util.Set;


/**
 * <p>Container for a single (possibly nested) justification for why a statement is true.</p>
 * 
 */
public interface Proof {

  /**
   * Returns this node's statement expression.
   * 
   * @return the statement 
   */
  public Axiom getExpression();
  
  /**
   * Returns this node's proof type.
   * 
   * @return this node's proof type
   */
  public ProofType getType();

  /**
   * Return the named graph(s) that this node's statement is in.
   * 
   * @return the context(s) the statement is in
   */
  public Set<IRI> getNamedGraphs();
  
  /**
   * Returns this node's children.
   * 
   * @return statements that justify truth of this node
   */
  public Iterable<Proof> getChildren();
  
  /**
   * Returns true if this node has child nodes, false otherwise.
   * 
   * @return true if this node has child nodes, false otherwise
   */
  public boolean hasChildren();
  
  /**
   * Returns an alternate node for this node, if it exists.  An alternate node is one which
   * justifies the same statement contained in this node.
   * 
   * @return this node's alternate
   */
  public Proof getAlternate();

  /**
   * Returns true if this node has an alternate node, false otherwise.
   * 
   * @return true if this node has an alternate node, false otherwise
   */
  public boolean hasAlternate();
  
  /**
   * Returns all expressions that correspond to the nodes with the {@link ProofType#ASSERTED} status.
   * 
   * @return the expressions of the asserted nodes
   */
  public Iterable<Axiom> getExpressions();
  
  /**
   * Returns all statements that correspond to the nodes with the {@link ProofType#ASSERTED} status.
   * 
   * @return the statements of the asserted nodes
   */
  public Iterable<Statement> getStatements();
  
  /**
   * Returns all expressions that correspond to the nodes with the requested {@link ProofType} status.
   * 
   * @param theType the requested status
   * @return the expressions of the matching nodes
   */
  public Iterable<Axiom> getExpressions(final ProofType theType);
  
  /**
   * Returns all statements that correspond to the nodes with the requested {@link ProofType} status.
   * 
   * @param theType the requested status
   * @return the statements of the matching nodes
   */
  public Iterable<Statement> getStatements(final ProofType theType);
  
  /**
   * Returns a String representation of this node
   * @param theNamespaces 
   * 
   * @return a String representation of this node 
   */
  public String toString(final Iterable<Namespace> theNamespaces);

}
