/*
 * Prints path query results as text, one line per path, in the form (start
 * [vars])-[...]->(node)->(end [vars]). Paths are separated by blank lines, and an optional summary
 * follows them. The class reuses the table writer for its column formatter, its timing and its
 * summary switch, but its end does not output the exporter's table. variables must run before any
 * path is handled, because formatting reads mColumns.
 */
package com.selrobex.common.rdf.query.resultio;

import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.query.Edge;
import com.selrobex.common.rdf.query.Path;
import com.drasator.stark.Value;
import com.drasator.stark.query.Binding;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.BindingSets;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.List;

/**
 * A text writer for path query result.
 * 
 */
public class TextPathQueryResultWriter extends TextTableQueryResultWriter implements PathQueryResultWriter {

	private static final BindingSet NO_NODE_ATTRIBUTES = BindingSets.empty();

	private final PrintStream mOut;

	private final String mStartVar;
	private final String mEndVar;

	private int mPathCount;

	public TextPathQueryResultWriter(OutputStream theOut, String theStartVar, String theEndVar) {
		// The superclass gets no stream, so its mOut falls back to System.out; this class prints
		// through its own mOut field.
		super(null, Options.empty());

		this.mStartVar = theStartVar;
		this.mEndVar = theEndVar;
        mOut  = theOut == null ? System.out : (theOut instanceof PrintStream) ? (PrintStream) theOut : new PrintStream(theOut);
    }

	@Override
	public void handlePath(final Path thePath) {
		// Post-increment: the first path sees 0 and prints no separator, and each later path is
		// preceded by an empty line.
		if (mPathCount++ > 0) {
			mOut.println();
		}

		List<Edge> aEdges = thePath.getEdges();
		// Needs at least one edge, since get(0) on an empty list throws. The first node carries
		// the path start bindings.
		renderNode(aEdges.get(0).getStart(), thePath.getPathStartBindings());
		Iterator<Edge> aIter = aEdges.iterator();
		while (aIter.hasNext()) {
			Edge aEdge = aIter.next();
			renderEdge(aEdge);
			if (aIter.hasNext()) {
				// Inner nodes get an empty binding set and print as just (node); only the last
				// node shows the path end bindings.
				renderNode(aEdge.getEnd(), NO_NODE_ATTRIBUTES);
			}
			else {
				renderNode(aEdge.getEnd(), thePath.getPathEndBindings());
			}
		}
		mOut.println();
	}

	private void renderEdge(final Edge theEdge) {
		BindingSet aBindings = theEdge.getBindings();
		// With two or fewer bindings the edge prints as a bare ->. Otherwise the remaining
		// bindings appear inside -[...]->.
		if (aBindings.size() > 2) {
			mOut.print("-");
			renderBindings(aBindings);
		}
		mOut.print("->");
	}

	private void renderBindings(final BindingSet theBindings) {
		mOut.print("[");
		boolean aFirst = true;
		for (Binding aBinding : theBindings) {
			String aVar = aBinding.name();

			// Bindings named as the start or end variable are skipped, and commas go only between
			// printed bindings. For example, with names [a, s, b] and s the start variable, the
			// output is [a=..., b=...].
			if (!aVar.equals(mStartVar) && !aVar.equals(mEndVar)) {
				if (aFirst) {
					aFirst = false;
				}
				else {
					mOut.print(", ");
				}

				mOut.print(aVar + "=" + formatNode(aBinding.value()));
			}
		}
		mOut.print("]");
	}

	private void renderNode(final Value theNode, final BindingSet theNodeBindings) {
		mOut.print("(" + formatNode(theNode));
		if (theNodeBindings.size() > 0) {
			mOut.print(" ");
			renderBindings(theNodeBindings);
		}
		mOut.print(")");
	}

	private String formatNode(final Value theNode) {
		// Uses the first column's formatter, so variables() must already have created at least one
		// column.
		String aResult = mColumns[0].format(theNode);
		
		// A value formatted inside angle brackets, such as <x>, loses its first and last
		// characters and prints as x.
		if (aResult.charAt(0) == '<') {
			aResult = aResult.substring(1, aResult.length() - 1);
		}
		
		return aResult;
	}

	@Override
	public void end() {
		if (isShowSummary()) {
			// Elapsed time is measured from the inherited start time, which by default is the
			// moment the writer was constructed.
			long aTime = System.currentTimeMillis() - getStartTime();
			mOut.format("%nQuery returned %,d paths in %s%n", mPathCount, getTimeFormat().format(aTime));
		}
	}
}
