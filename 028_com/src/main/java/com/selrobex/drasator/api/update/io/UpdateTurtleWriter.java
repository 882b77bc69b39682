package com.selrobex.drasator.api.update.io;

import com.selrobex.common.rdf.rio.writer.TurtleWriter;
import com.selrobex.drasator.api.update.UpdateHandler;
import com.selrobex.drasator.api.update.UpdateOperation;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import org.openrdf.rio.turtle.TurtleUtil;

/**
 * <p>RDF writer to write a {@link UpdateOperation} into Turtle format.</p>
 *
 */
public class UpdateTurtleWriter extends TurtleWriter implements UpdateHandler {

    /**
     * Determines if SPARQL style prefixes should be used
     */
    private final boolean mSPARQLPrefix;
    
    /**
     * The current UpdateOperation that is underway
     */
    protected UpdateOperation mOperation = null;

    public UpdateTurtleWriter(final OutputStream out, final boolean theSPARQLPrefix) {
        super(out);
        mSPARQLPrefix = theSPARQLPrefix;
    }
    
    public UpdateTurtleWriter(final Writer writer, final boolean theSPARQLPrefix) {
        super(writer);
        mSPARQLPrefix = theSPARQLPrefix;
    }
    
    @Override
    protected void writeCommentLine(final String line) throws IOException {
        // A comment line ends any open operation, so later statements need a new startOperation.
        if (mOperation != null) {
			endOperation(mOperation);
		}
        super.writeCommentLine(line);
    }
    
    protected void writeNamespace(final String prefix, final String name) throws IOException {
		// A namespace declaration also ends the open operation. The SPARQL form "PREFIX" takes no
		// trailing dot, while Turtle's "@prefix" does.
		if (mOperation != null) {
			endOperation(mOperation);
        }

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
        // Operations do not nest; only one can be open at a time.
        Preconditions.checkState(mOperation == null, "%s have already been started", mOperation);
        mOperation = theOp;
    }

    @Override
    public void endOperation(UpdateOperation theOp) {
        // This compares by identity, so the caller must pass the same instance it gave to
        // startOperation.
        Preconditions.checkState(mOperation == theOp, "%s have not been started yet", mOperation);
        mOperation = null;
    }
}
