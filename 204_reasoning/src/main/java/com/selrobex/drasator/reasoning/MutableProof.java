package com.selrobex.drasator.reasoning;

import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.selrobex.common.base.Functions2;
import com.drasator.stark.IRI;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Set;


/**
 * <p>A mutable implementation of {@link Proof}.</p>
 * 
 */
public final class MutableProof extends AbstractProof implements Proof {

  private Axiom mAxiom;
  private com.drasator.stark.Axiom mExpression;
  private ProofType mType;
  /**
   * Linked set keeps insertion order for printing and drops children that are equal to one already
   * added.
   */
  private Set<MutableProof> mChildren;
  private Set<IRI> mNamedGraphs;
  private MutableProof mAlternate;
  
  public MutableProof(final com.drasator.stark.Axiom theExpression, final ProofType theType) {
    this(theExpression, theType, ImmutableList.<Proof>of());
  }

  public MutableProof(final com.drasator.stark.Axiom theExpression, final ProofType theType, Iterable<Proof> theChildren) {
    mType = theType;
    // The set copies the children at once, so each one is converted to MutableProof here.
    mChildren = Sets.newLinkedHashSet(Iterables.transform(theChildren, Functions2.cast(MutableProof.class)));
    mNamedGraphs = Sets.newHashSet();
    // Called last so the axiom is derived the same way as in later setExpression calls.
    setExpression(theExpression);
  }
  
  /** {@inheritDoc} */
  @Override
  public com.drasator.stark.Axiom getExpression() {
    return mExpression;
  }
  
  /** {@inheritDoc} */
  @Override
  public ProofType getType() {
    return mType;
  }
  
  public void setExpression(com.drasator.stark.Axiom theExpression) {
    mExpression = theExpression;
    try {
      // If conversion throws, mAxiom is cleared to null. That value is what equals and
      // hashCode use.
      mAxiom = (mExpression == null) ? null : ReasoningUtils.convertToAxiom(theExpression);
    }
    catch (Exception e) {
      // expressions that cannot be converted to an axiom are ignored
      mAxiom = null;
    }
  }
  
  public void setType(ProofType theType) {
    mType = theType;
  }
  
  public void addChild(MutableProof theChild) {
    mChildren.add(theChild);
  }

  public void addChildren(Iterable<MutableProof> theChildren) {
    Iterables.addAll(mChildren, theChildren);
  }
  
  /** {@inheritDoc} */
  @Override
  public Iterable<Proof> getChildren() {
    // Raw double cast exposes the same set as Iterable<Proof> without copying, so later additions
    // show through.
    return (Iterable<Proof>) (Iterable) mChildren;
  }

  public Iterable<MutableProof> getMutableChildren() {
    return mChildren;
  }
  
  /** {@inheritDoc} */
  @Override
  public boolean hasChildren() {
    return ! mChildren.isEmpty();
  }

  /** {@inheritDoc} */
  @Override
  protected Axiom getAxiom() {
    return mAxiom;
  }
  
  /** {@inheritDoc} */
  @Override
  public Set<IRI> getNamedGraphs() {
    // Returns the live set; graphs added later through addNamedGraph show through.
    return mNamedGraphs;
  }

  /**
   * Adds a named graph that this node's statement is in.
   * 
   * @param theGraph the named graph, must not be null
   */
  public void addNamedGraph(final IRI theGraph) {
    Preconditions.checkNotNull(theGraph);
    mNamedGraphs.add(theGraph);
  }

  /** {@inheritDoc} */
  @Override
  public MutableProof getAlternate() {
    return mAlternate;
  }
  
  /** {@inheritDoc} */
  @Override
  public boolean hasAlternate() {
    return mAlternate != null;
  }
  
  public void setAlternate(final MutableProof theAlternate) {
    mAlternate = theAlternate;
  }

}
