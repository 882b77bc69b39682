/*
 * Extends the Turtle writer with operation tracking. A caller starts an UpdateOperation, hands it
 * statements and then ends it, and subclasses read mOperation to decide how each statement is
 * framed. Comments and namespace declarations end any operation in progress, so the operation must
 * be started again before more statements are handled. In SPARQL-prefix mode namespaces are
 * written directly as PREFIX lines instead of going through the Turtle writer.
 */
package com.selrobex.drasator.api.update.io;

import com.selrobex.drasator.api.update.UpdateHandler;
import com.selrobex.drasator.api.update.UpdateOperation;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import com.drasator.stark.io.RDFHandlerException;
import com.drasator.stark.io.WriterOptions;
import com.drasator.stark.io.turtle.TurtleUtil;
import com.drasator.stark.io.turtle.TurtleWriter;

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
        super(writer, WriterOptions.defaults());
        mSPARQLPrefix = theSPARQLPrefix;
    }
    
    @Override
    public void comment(final String theComment) {
        if (mOperation != null) {
			// Passes the current instance, so the identity check in endOperation succeeds.
			endOperation(mOperation);
		}
        super.comment(theComment);
    }
    
    @Override
    public void namespace(final String prefix, final String name) {
		if (mOperation != null) {
			endOperation(mOperation);
        }
        if (!mSPARQLPrefix) {
            super.namespace(prefix, name);
            return;
        }
        // Skips the declaration without output when the prefix is already bound to the same name
        // or is not a valid Turtle prefix name.
        if (name.equals(mNamespaces.iri(prefix).orElse(null)) || !TurtleUtil.isPN_PREFIX(prefix)) {
            return;
        }
        try {
            // Closes any open statement first so the PREFIX line does not land in the middle of a
            // triple.
            closeStatement();
            mNamespaces.add(prefix, name);
            mWriter.write("PREFIX " + prefix + ": <" + TurtleUtil.encodeURIString(name) + ">\n");
        }
        catch (IOException e) {
            throw new RDFHandlerException(e);
        }
    }

    @Override
    public void startOperation(UpdateOperation theOp) {
        // Only one operation can be open at a time; starting a second without ending the first
        // throws IllegalStateException.
        Preconditions.checkState(mOperation == null, "%s have already been started", mOperation);
        mOperation = theOp;
    }

    @Override
    public void endOperation(UpdateOperation theOp) {
        // Compared by identity, so the exact instance given to startOperation must be passed back.
        Preconditions.checkState(mOperation == theOp, "%s have not been started yet", mOperation);
        mOperation = null;
    }
}
