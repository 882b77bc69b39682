/*
 * Writes Turtle output while tracking at most one open update operation, set by startOperation and
 * cleared by endOperation. Writing a comment line or a namespace declaration first closes any open
 * operation. Namespaces are written in SPARQL or Turtle style depending on a constructor flag.
 */
package com.selrobex.drasator.api.update.io;

import com.selrobex.drasator.api.update.UpdateHandler;
import com.selrobex.drasator.api.update.UpdateOperation;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import org.openrdf.rio.turtle.TurtleUtil;
import org.openrdf.rio.turtle.TurtleWriter;

public class UpdateTurtleWriter extends TurtleWriter implements UpdateHandler {

	private final boolean mSPARQLPrefix;

	/**
	 * The current operation being done
	 */
	protected UpdateOperation mOperation = null;

	public UpdateTurtleWriter(OutputStream out, boolean theSPARQLPrefix) {
		super(out);
		mSPARQLPrefix = theSPARQLPrefix;
	}

	public UpdateTurtleWriter(Writer writer, boolean theSPARQLPrefix) {
		super(writer);
		mSPARQLPrefix = theSPARQLPrefix;
	}

	@Override
	protected void writeCommentLine(String line) throws IOException {
		if (mOperation != null) {
			// Passing the open operation itself satisfies endOperation's identity check.
			endOperation(mOperation);
		}
		super.writeCommentLine(line);
	}

	@Override
	protected void writeNamespace(String prefix, String name) throws IOException {
		if (mOperation != null) {
			endOperation(mOperation);
		}
		// For prefix ex and name N this yields PREFIX ex: <N> or @prefix ex: <N> .
		writer.write(mSPARQLPrefix ? "PREFIX " : "@prefix ");
		writer.write(prefix);
		writer.write(": <");
		writer.write(TurtleUtil.encodeURIString(name));
		writer.write(">");
		if (!mSPARQLPrefix) {
			 writer.write(" .");
		}
		
		writer.writeEOL();
	}

	@Override
	public void startOperation(UpdateOperation theOp) {
		// Operations cannot nest: starting a second one before ending the first throws
		// IllegalStateException.
		Preconditions.checkState(mOperation == null, "%s have already been started", mOperation);
		mOperation = theOp;
	}

	@Override
	public void endOperation(UpdateOperation theOp) {
		// The check compares by identity, so an equal but distinct operation object fails.
		Preconditions.checkState(mOperation == theOp, "%s have not been started yet", mOperation);

		mOperation = null;
	}

}
