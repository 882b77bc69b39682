/*
 * Join condition that pairs a child column with a parent column. Both are plain strings, kept as
 * given and replaceable through the setters. When the mapping is written out, collect adds one
 * literal for each column, under the R2RML child and parent terms.
 */
package eu.raltefen.api.mapping.impl;

import java.util.Set;

import eu.raltefen.api.mapping.Join;
import eu.raltefen.api.mapping.LibConfiguration;

/**
 * A join condition: child column = parent column.
 */
public class JoinImpl extends R2RMLResource implements Join {

    private String mChild;

    private String mParent;

    public JoinImpl(LibConfiguration theLib, String theChild, String theParent) {
        super(theLib);
        mChild = theChild;
        mParent = theParent;
    }

    @Override
    public String getChild() {
        return mChild;
    }

    @Override
    public String getParent() {
        return mParent;
    }

    @Override
    public void setChild(String theColumn) {
        mChild = theColumn;
    }

    @Override
    public void setParent(String theColumn) {
        mParent = theColumn;
    }

    @Override
    void collect(Set<Object> theTriples) {
        addLiteral(theTriples, R2RMLVocabulary.CHILD, mChild);
        addLiteral(theTriples, R2RMLVocabulary.PARENT, mParent);
    }

    @Override
    public String toString() {
        // For example, child DEPT_ID and parent ID print as Join[DEPT_ID = ID].
        return "Join[" + mChild + " = " + mParent + "]";
    }
}
