package com.selrobex.drasator.api.update.io;

import com.selrobex.drasator.api.update.UpdateOperation;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.io.RDFHandlerException;

/**
 * <p>RDF writer to write a {@link UpdateOperation} into a SPARQL DELETE/INSERT DATA format.</p>
 * <p>Consecutive statements of the same operation type are written into a single INSERT DATA or
 * DELETE DATA block; a new block is started each time the operation type changes. Within a block,
 * a new GRAPH section is started each time the context of an encountered statement differs from
 * that of the previous statement.</p>
 *
 */
public class UpdateSPARQLWriter extends UpdateTurtleWriter {

	
	/**
	 * The current operation (used for grouping into composite operations )
	 */
	private UpdateOperation.Type currentOperation;
	
	/**
	 * The current context (used for grouping into composite operations )
	 */
	private Resource currentContext;

	private int mIndent = 0;
	
	public UpdateSPARQLWriter(final OutputStream out) {
		super(out, true);
	}

	public UpdateSPARQLWriter(final Writer writer) {
		super(writer, true);
	}
	
	@Override
	public void start() throws RDFHandlerException {
	    super.start();
	    // Resetting both fields makes the first statement of each document open a new block.
	    currentContext = null;
	    currentOperation = null;
	}
	
	@Override
	public void end() throws RDFHandlerException {
	    super.end();
	    
	    try {
    	    closeOperation();

    	    // Clearing the operation lets startOperation succeed on the next document even if
    	    // endOperation was never called.
    	    mOperation = null;
    
    	    mWriter.flush();
	    } catch (IOException e) {
	        throw new RDFHandlerException(e);
	    }
	}
	
	@Override
	public void handle(Statement st) throws RDFHandlerException {
	    Preconditions.checkState(mOperation != null, "Additions or removals need to be started explicitly before handling statements");
        try {
            final Resource context = st.hasContext() ? st.context() : null;
            // currentOperation is null after startRDF and after a block closes, so the next
            // statement always opens a new DATA block.
            final boolean diffOp = !Objects.equal(mOperation.getType(), currentOperation);
            final boolean diffContext = !Objects.equal(context, currentContext);
            
            if (diffOp || diffContext) {
                // closeOperation also closes any open GRAPH section.
                if (diffOp) {
                    // different operation, close current operation, start new operation
                    closeOperation();
                    
                    mWriter.write(indent() + (mOperation.getType() == UpdateOperation.Type.ADD ? "INSERT" : "DELETE"));
                    mWriter.write(" DATA {\n");
                    mIndent++;
                } else {
                    // same operation, different context, close statement and context
                    closeContext();
                }
                
                // Statements without a context go directly into the DATA block, with no GRAPH
                // wrapper.
                if (context != null) {
                    mWriter.write(indent() + "GRAPH ");
                    writeValue(context);
                    mWriter.write(" {\n");
                    mIndent++;
                }
                
                // For example, ADD in g1, ADD in g1, ADD in g2, then DELETE in g2 gives INSERT
                // DATA { GRAPH g1 {…} GRAPH g2 {…} }; and then DELETE DATA { GRAPH g2 {…} };
                currentContext = context;
                currentOperation = mOperation.getType();
            }
        } catch (IOException e) {
            throw new RDFHandlerException(e);
        }
        
        // The parent writes the triple itself, after any block or GRAPH header written above.
        super.handle(st);
	}

	protected void closeOperation() throws IOException {
	    // This does nothing when no block is open, so calling it again writes nothing extra.
	    if (currentOperation != null) {
	        closeContext();
	        mIndent--;
	        mWriter.write(indent() + "};\n");
	        
	        currentOperation = null;
	    }
	}
	
	protected void closeContext() throws IOException {
	    closeStatement();
	    // Only a GRAPH section has its own closing brace. currentContext is left for the caller to
	    // reassign.
	    if (currentContext != null) {
	        mIndent--;
            mWriter.write(indent() + "}\n");
        }
	}

	@Override
	protected String indent() {
	    return "\t".repeat(mIndent);
	}
}
