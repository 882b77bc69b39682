/*
 * Feeds the parser one character at a time from batches of lines taken from a Supplier of
 * LineBatch, putting back the line breaks the batches lack. The superclass gets a zero-length
 * reader, because every character comes from the batches instead. A batch with no lines ends
 * input, and mLineNumber is set from each batch as it arrives. Only a one-step unread is tracked
 * across a line end.
 */
package com.drasator.stark.io;

import com.selrobex.common.base.Options;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

import org.apache.commons.io.input.NullReader;

public class LineSupplierParserContext extends IOParserContext {

    private final Supplier<LineBatch> input;

    private List<String> lines = Collections.emptyList();

    private String line = "";

    private int lineIndex = 0;

    private int charIndex = 0;
    
    private boolean newLineReturned = true;
    
    private boolean eof = false;

    public LineSupplierParserContext(@Nonnull Supplier<LineBatch> theInput, @Nonnull RDFHandler theHandler, @Nonnull Options theOptions) {
        super(new NullReader(0), theHandler, theOptions);
        this.input = theInput;
    }

    @Override
    public int readCodePoint() throws IOException {

        // A line is used up, so one '\n' is emitted before the next line is fetched. The first
        // call starts with an empty line and newLineReturned true, so it goes straight to reading
        // the first batch.
        if (charIndex >= line.length()) {
            if (!newLineReturned) {
                newLineReturned = true;
                return '\n';
            }
            // Move to the next line
            readNextLine();
            if (eof) {
                return -1;
            }
            // For an empty line the '\n' is returned here and newLineReturned stays true, so the
            // next call fetches the following line rather than emitting a second newline.
            if (line.isEmpty()) {
                // corner case where there are empty lines in the data source
                return '\n';
            } else {
                newLineReturned = false;
            }
        }

        return line.charAt(charIndex++);
    }

    private void readNextLine() {
        // The pre-increment moves past the current line; with the initial empty list (index 0,
        // size 0) the first call fetches a batch.
        if (++lineIndex >= lines.size()) {
            readNextBatch();
        } else {
            line = lines.get(lineIndex);
            charIndex = 0;
        }
    }

    private void readNextBatch() {
        if (eof) {
            return;
        }
        LineBatch nextBatch = input.get();
        // Set once per batch, so it holds the number of the batch's first line while later lines
        // of that batch are read.
        mLineNumber = nextBatch.getLineNumber();
        lines = nextBatch.getLines();
        lineIndex = 0;
        charIndex = 0;
        // Once eof is set, the early return keeps the supplier from being asked again.
        eof = lines.isEmpty();
        line = eof ? "" : lines.get(lineIndex);
    }

    @Override
    public void unread(int theCodePoint) {
        // A newline was the last thing returned, so undoing it only clears the flag and the next
        // read emits it again.
        if (newLineReturned) {
            assert theCodePoint == '\n';
            newLineReturned = false;
        } else {
            charIndex--;
            assert charIndex >= 0 && line.charAt(charIndex) == theCodePoint;
        }
    }
    
    @Override
    public void unread(@Nonnull String theStr) {
        super.unread(theStr);
    }
}
