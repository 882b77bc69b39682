package com.selrobex.drasator.reasoning;

import com.selrobex.common.io.block.BlockSpec;
import com.selrobex.common.io.block.BlockWriter;
import com.selrobex.common.io.block.TextBlockWriter;
import com.selrobex.common.rdf.model.Namespaces;
import com.google.common.base.Splitter;
import com.google.common.base.StandardSystemProperty;

import java.io.StringWriter;
import java.util.Iterator;

import org.openrdf.model.Namespace;
import org.openrdf.model.URI;

/**
 * Renders a proof tree as indented text and numbers alternate nodes.
 */
public final class ProofWriter {

  public static String toString(final Proof theProof) {
    return toString(Namespaces.DEFAULT, theProof);
  }

  public static String toString(final Iterable<Namespace> theNamespaces, final Proof theProof) {
    return new ProofWriter(theNamespaces).write(theProof).toString();
  }

  private static final String NEWLINE = StandardSystemProperty.LINE_SEPARATOR.value();
  private StringWriter mStringWriter;
  private BlockWriter mBlockWriter;
  private ExpressionWriter mExpressionWriter;

  public ProofWriter() {
    this(Namespaces.DEFAULT);
  }

  public ProofWriter(final Iterable<Namespace> theNamespaces) {
    mExpressionWriter = new ExpressionWriter(theNamespaces);
    mStringWriter = new StringWriter();
    mBlockWriter = new TextBlockWriter(mStringWriter);
  }

  /**
   * Append this proof to the writer.
   * 
   * @param theProof the proof to append
   * @return this writer
   */
  public ProofWriter write(Proof theProof) {
    appendProof(theProof, 0, 0);
    return this;
  }

  /**
   * Appends the string representation of the proof node or its alternate (or both).
   * Note that alternate when moving to an alternate node, the argument "theID" does not change,
   * instead, we increment theIndex instead, producing output like the following:
   * <pre>
   *    1.1) INFERRED
   *         ...
   *    1.2) INFERRED
   *         ...
   * </pre>
   * 
   * @param theNode the proof node to append to the internal writer
   * @param theID the ID of the parent "first" node
   * @param theIndex the index of the alternate
   */
  private void appendProof(final Proof theNode, int theID, int theIndex) {
    // Numbers are printed only inside an alternate chain. The chain's first node has an alternate
    // and index 0; every later node arrives with index above 0.
    if (theNode.hasAlternate() || theIndex > 0) {
      if (theIndex == 0) {
        // A new chain takes the next ID, and its alternates keep it, e.g. a chain entered with ID
        // 0 prints 1.1) then 1.2).
        theID++;
      }

      mBlockWriter.print(theID);
      mBlockWriter.print(".");
      // Pre-increment makes the printed index 1-based, and the new value is what the alternate
      // receives.
      mBlockWriter.print(++theIndex);
      mBlockWriter.print(") ");
    }

    // axiom type, i.e. asserted or inferred
    mBlockWriter.print(theNode.getType().toString());
    mBlockWriter.printSpace();

    // print the statements
    // ignore empty axioms; i.e. those with no statements
    if (theNode.getExpression() != null && !theNode.getExpression().graph().isEmpty()) {

      // The shared expression writer is reset for every node; without this, text from earlier
      // nodes would be printed again.
      String aExprStr = mExpressionWriter.reset().write(theNode.getExpression()).toString();
      if (!theNode.getNamedGraphs().isEmpty()) {
      	// Trailing whitespace is trimmed so the graph list follows the last statement on the same
      	// line.
      	aExprStr = aExprStr.trim() + " " + formatNamedGraphs(theNode);
      }
      
      mBlockWriter.beginBlock();
      // Split on the platform line separator; blank lines are dropped.
      for (String aLine : Splitter.on(NEWLINE).omitEmptyStrings().split(aExprStr)) {
        mBlockWriter.println(aLine);
      }
      mBlockWriter.endBlock();
    }
    else {
      // end the axiom type line
      mBlockWriter.println();
    }

    // then recursively print "first" node children
    if (theNode.hasChildren()) {
      mBlockWriter.beginBlock(BlockSpec.INDENTED);
      for (Proof aChild : theNode.getChildren()) {
        // Each child starts again at index 0 with the current ID, so its own alternates get their
        // own ID.
        appendProof(aChild, theID, 0);
      }
      mBlockWriter.endBlock();
    }

    // finally, recursively print children of alternate nodes
    if (theNode.hasAlternate()) {
      // The alternate is printed after this node's children, at this node's indentation, and
      // continues the index.
      appendProof(theNode.getAlternate(), theID, theIndex);
    }
  }

  /**
   * Called only when the node has at least one named graph; the first next() relies on that.
   */
  private String formatNamedGraphs(final Proof theProof) {
	  StringBuilder sb = new StringBuilder();
    sb.append("[");
    
    Iterator<URI> i = theProof.getNamedGraphs().iterator();
    sb.append(mExpressionWriter.formatURI(i.next().stringValue()));
    while (i.hasNext()) {
      sb.append(", ").append(mExpressionWriter.formatURI(i.next().stringValue()));
    }

    sb.append("]");

    return sb.toString();
  }

  public ProofWriter reset() {
    // Clears only the accumulated output; the expression writer is reset for each node anyway.
    mStringWriter.getBuffer().setLength(0);
    return this;
  }

  /** {@inheritDoc} */
  @Override
  public String toString() {
    return mStringWriter.toString();
  }

}
