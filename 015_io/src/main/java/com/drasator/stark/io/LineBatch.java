/*
 * Holds one block of consecutive input lines and the one-based number of its first line; EMPTY,
 * with no lines and number -1, marks end of input.
 */
package com.drasator.stark.io;

import java.util.Collections;
import java.util.List;

public class LineBatch {

    public static LineBatch EMPTY = new LineBatch(Collections.emptyList(), -1);

    private final List<String> lines;

    private final long lineNumber;

    public LineBatch(List<String> theLines, long theLineNumber) {
        this.lines = theLines;
        this.lineNumber = theLineNumber;
    }

    public List<String> getLines() {
        return lines;
    }

    public long getLineNumber() {
        return lineNumber;
    }

}
