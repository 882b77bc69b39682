/*
 * Parses R2RML template strings into literal segments and column names, and rebuilds them with
 * escaping, so parsing the output of toString gives back the same parts. Parts can also be set by
 * index, with gaps filled by empty segments. Equality and hashing both work on the rebuilt string.
 */
package eu.raltefen.api.mapping.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import eu.raltefen.api.mapping.Template;

/**
 * A string template of R2RML. There is always one more string segment than column names: segment i stands
 * before column i, and the last segment after the last column. Braces and backslashes inside segments are
 * escaped with a backslash in the template string.
 */
public class TemplateImpl implements Template {

    private final List<String> mSegments = new ArrayList<>();

    private final List<String> mColumns = new ArrayList<>();

    public TemplateImpl() {
        // The empty template: one empty segment and no columns.
        mSegments.add("");
    }

    public TemplateImpl(String theTemplate) {
        StringBuilder aCurrent = new StringBuilder();
        boolean inColumn = false;
        for (int i = 0; i < theTemplate.length(); i++) {
            char c = theTemplate.charAt(i);
            // A backslash copies the next character literally; a trailing backslash with nothing
            // after it is kept as itself.
            if (c == '\\' && i + 1 < theTemplate.length()) {
                aCurrent.append(theTemplate.charAt(++i));
            }
            else if (c == '{' && !inColumn) {
                mSegments.add(aCurrent.toString());
                aCurrent.setLength(0);
                inColumn = true;
            }
            else if (c == '}' && inColumn) {
                mColumns.add(aCurrent.toString());
                aCurrent.setLength(0);
                inColumn = false;
            }
            else {
                aCurrent.append(c);
            }
        }
        if (inColumn) {
            throw new IllegalArgumentException("Unclosed column reference in template: " + theTemplate);
        }
        // The last segment is always added, which keeps one more segment than columns; for
        // example, "a{b}c" gives segments a and c and column b.
        mSegments.add(aCurrent.toString());
    }

    public TemplateImpl(List<String> theSegments, List<String> theColumns) {
        // For example, two segments need exactly one column, and anything else throws.
        if (theSegments.size() != theColumns.size() + 1) {
            throw new IllegalArgumentException("A template has one more string segment than column names");
        }
        mSegments.addAll(theSegments);
        mColumns.addAll(theColumns);
    }

    @Override
    public String getStringSegment(int segIndex) {
        return mSegments.get(segIndex);
    }

    @Override
    public void addStringSegment(int segIndex, String segment) {
        // An index past the end is padded with empty segments; for example, on a new template,
        // index 2 adds one empty segment and then the given segment at index 2.
        if (segIndex < mSegments.size()) {
            mSegments.set(segIndex, segment);
        }
        else {
            while (mSegments.size() < segIndex) {
                mSegments.add("");
            }
            mSegments.add(segment);
        }
    }

    @Override
    public String getColumnName(int colIndex) {
        return mColumns.get(colIndex);
    }

    @Override
    public void addColumnName(int colIndex, String column) {
        // Any index at or past the end appends one column, whatever the index, then pads segments
        // until there is one more segment than columns.
        if (colIndex < mColumns.size()) {
            mColumns.set(colIndex, column);
        }
        else {
            mColumns.add(column);
            while (mSegments.size() < mColumns.size() + 1) {
                mSegments.add("");
            }
        }
    }

    @Override
    public List<String> getStringSegments() {
        return Collections.unmodifiableList(mSegments);
    }

    @Override
    public List<String> getColumnNames() {
        return Collections.unmodifiableList(mColumns);
    }

    private static String escape(String theSegment) {
        // Backslashes are doubled first, so the backslashes added before braces are not doubled
        // again; for example, a{ becomes a\{. Column names are not escaped.
        return theSegment.replace("\\", "\\\\").replace("{", "\\{").replace("}", "\\}");
    }

    @Override
    public boolean equals(Object theObj) {
        // Two templates are equal when they print the same string, so different sets of parts that
        // rebuild the same template compare equal.
        return theObj instanceof TemplateImpl && toString().equals(theObj.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        StringBuilder aBuilder = new StringBuilder();
        // Writes segment i, then column i in braces; the segment after the last column is appended
        // at the end.
        for (int i = 0; i < mColumns.size(); i++) {
            aBuilder.append(escape(mSegments.get(i))).append('{').append(mColumns.get(i)).append('}');
        }
        aBuilder.append(escape(mSegments.get(mColumns.size())));
        return aBuilder.toString();
    }
}
