/*
 * Renders a proof tree as indented text. Each node prints its status, then its expression,
 * formatted by one shared ExpressionWriter, as a block; children follow one indent level deeper;
 * alternates print after the children and carry an "id.index) " counter. Output gathers in a
 * StringWriter through a TextBlockWriter until reset.
 */
package com.selrobex.drasator.reasoning;

import com.selrobex.common.io.block.BlockSpec;
import com.selrobex.common.io.block.BlockWriter;
import com.selrobex.common.io.block.TextBlockWriter;
import com.google.common.base.Splitter;
import com.google.common.base.StandardSystemProperty;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;

import java.io.StringWriter;
import java.util.Iterator;

/**
 * Converts proof tree into String format.
 */
public final class ProofWriter {

	public static String toString(final Proof theProof) {
		return toString(Namespaces.DEFAULT, theProof);
	}

	public static String toString(final Iterable<Namespace> theNamespaces, final Proof theProof) {
		return new ProofWriter(theNamespaces).write(theProof).toString();
	}

	/**
	 * Matches the line separator ExpressionWriter emits, so expression text splits into its lines.
	 */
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

	public ProofWriter write(final Proof theProof) {
		// The root starts with ID 0 and index 0, so it gets a counter only if it has an alternate.
		appendProof(theProof, 0, 0);
		return this;
	}

	/**
	 * Prints this proof node using the given block writer, recursing down to render all the
	 * child nodes.
	 */
	private void appendProof(final Proof theNode, int theID, int theIndex) {

		// if we have more alternates, print the counter
		if (theNode.hasAlternate() || (theIndex > 0)) {

			// Example: a root with one alternate enters with ID 0 and index 0, so the ID becomes 1
			// and it prints "1.1) "; its alternate is then called with ID 1 and index 1 and prints
			// "1.2) ".
			if (theIndex == 0) {
				theID++;
			}

			mBlockWriter.print(theID);
			mBlockWriter.print(".");
			mBlockWriter.print(++theIndex);
			mBlockWriter.print(") ");
		}

		// The status comes first on the line, followed by a space.
		mBlockWriter.print(theNode.getType().toString());
		mBlockWriter.printSpace();

		// A null expression or one with no statements takes the else branch and prints only the
		// status line.
		if (theNode.getExpression() != null && theNode.getExpression().iterator().hasNext()) {
			// Reset first, so the shared writer holds only this node's expression.
			String aExprStr = mExpressionWriter.reset().write(theNode.getExpression()).toString();
			if (!theNode.getNamedGraphs().isEmpty()) {
				// Trimmed so the named graph list lands on the same line as the end of the
				// expression.
				aExprStr = aExprStr.trim() + " " + formatNamedGraphs(theNode);
			}

			mBlockWriter.beginBlock();

			// omitEmptyStrings drops blank lines, such as the one left by a trailing separator.
			for (final String aLine : Splitter.on(NEWLINE).omitEmptyStrings().split(aExprStr)) {
				mBlockWriter.println(aLine);
			}

			mBlockWriter.endBlock();
		}
		else {
			// need to end the line with at least a new line
			// otherwise we'll get:
			// ASSERTED BNode...
			mBlockWriter.println();
		}

		// increase the indentation level so children nodes are printed
		if (theNode.hasChildren()) {
			mBlockWriter.beginBlock(BlockSpec.INDENTED);
			for (final Proof aChild : theNode.getChildren()) {
				// Children get the current ID and index 0, so a child with alternates numbers from
				// this node's ID plus one.
				appendProof(aChild, theID, 0);
			}
			mBlockWriter.endBlock();
		}

		// ID is continued for alternate proof nodes
		if (theNode.hasAlternate()) {
			// The alternate reuses the ID, and the index has already been incremented above, so
			// its counter continues the sequence.
			appendProof(theNode.getAlternate(), theID, theIndex);
		}
	}

	/**
	 * Precondition: at least one named graph, which the caller ensures with its isEmpty check; two
	 * graphs render as "[a, b]".
	 */
	private String formatNamedGraphs(final Proof theProof) {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		Iterator<IRI> i = theProof.getNamedGraphs().iterator();
		// Each graph IRI is shortened with the same prefixes used for the expression.
		sb.append(mExpressionWriter.formatURI(i.next().toString()));
		while (i.hasNext()) {
			sb.append(", ");
			sb.append(mExpressionWriter.formatURI(i.next().toString()));
		}
		sb.append("]");

		return sb.toString();
	}

	public ProofWriter reset() {
		// Clears the text gathered so far so the same writer can render another proof.
		mStringWriter.getBuffer().setLength(0);
		return this;
	}

	@Override
	public String toString() {
		return mStringWriter.toString();
	}
}
