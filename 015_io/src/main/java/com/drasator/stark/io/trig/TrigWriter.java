/*
 * Writes TriG by keeping at most one graph block open. A statement whose graph differs from the
 * open one closes that block and, for a named graph, opens a new one before the Turtle writer
 * writes the statement. The open graph also sets the indent, and prefixes and the end of output
 * close any open block first.
 */
package com.drasator.stark.io.trig;

import com.selrobex.common.base.Options;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.WritingFailed;
import com.drasator.stark.io.turtle.TurtleWriter;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import javax.annotation.Nonnull;

/**
 * Writes TriG: the statements of named graphs in graph blocks, those of the default graph outside them.
 */
public class TrigWriter extends TurtleWriter {

    /**
     * The graph whose block is open, or null.
     */
    private Resource mGraph;

    /**
     * All output is buffered and encoded in TriG's charset.
     */
    public TrigWriter(@Nonnull final OutputStream theStream, @Nonnull final Options theOptions) {
        super(new BufferedWriter(new OutputStreamWriter(theStream, RDFFormats.TRIG.charset())), theOptions, RDFFormats.TRIG);
    }

    @Override
    protected void writeStatement(@Nonnull final Statement theStatement) throws IOException {
        final Resource aContext = Values.isDefaultGraph(theStatement.context()) ? null : theStatement.context();
        // True when the graph changes: e.g. statements in g1, g1, the default graph, then g2 give
        // "g1 {", two statements, "}", the default-graph statement unindented, then "g2 {".
        if (aContext == null ? mGraph != null : !aContext.equals(mGraph)) {
            closeGraph();
            if (aContext != null) {
                writeValue(aContext);
                mWriter.write(" {\n");
                mGraph = aContext;
            }
        }
        super.writeStatement(theStatement);
    }

    @Override
    protected String indent() {
        // Statements inside a block are indented four spaces; those of the default graph are not.
        return mGraph == null ? "" : "    ";
    }

    @Override
    protected void closeStatement() throws IOException {
        super.closeStatement();
    }

    private void closeGraph() throws IOException {
        // closeStatement runs even when no block is open, and always before any '}' is written.
        closeStatement();
        if (mGraph != null) {
            mWriter.write("}\n");
            mGraph = null;
        }
    }

    @Override
    public void namespace(@Nonnull final String thePrefix, @Nonnull final String theIRI) {
        try {
            // TriG allows no prefix inside a graph block, so any open block is closed first.
            closeGraph();
        }
        catch (IOException e) {
            throw new WritingFailed(e);
        }
        super.namespace(thePrefix, theIRI);
    }

    @Override
    public void end() {
        // Closes the last block before the parent ends the output.
        try {
            closeGraph();
        }
        catch (IOException e) {
            throw new WritingFailed(e);
        }
        super.end();
    }
}
