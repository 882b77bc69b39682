// Stand-in for the Pellet reasoner library (com.clarkparsia.pellet), not served by any registry: com.clarkparsia.pellet.hierarchy.impl.IndentedHierarchyWriter
package com.clarkparsia.pellet.hierarchy.impl;

import com.clarkparsia.pellet.hierarchy.Hierarchy;
import com.clarkparsia.pellet.hierarchy.HierarchyNode;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.List;

/**
 * Writes a hierarchy as a tree, one node a line, each node indented under the nodes above it, from the top node down.
 * A node below several nodes is written under each.
 */
public class IndentedHierarchyWriter<T> {

    private static final String INDENT = "   ";

    /**
     * Write the hierarchy; the bottom node is left out.
     */
    public void write(final Hierarchy<T> theHierarchy, final Writer theWriter) throws IOException {
        final PrintWriter aOut = theWriter instanceof PrintWriter ? (PrintWriter) theWriter : new PrintWriter(theWriter);
        write(theHierarchy.getTop(), 0, aOut);
        aOut.flush();
    }

    public void write(final Hierarchy<T> theHierarchy, final OutputStream theOutput) throws IOException {
        write(theHierarchy, new OutputStreamWriter(theOutput, StandardCharsets.UTF_8));
    }

    private void write(final HierarchyNode<T> theNode, final int theDepth, final PrintWriter theOut) {
        if (theNode == null || theNode.isBottom()) {
            return;
        }
        for (int i = 0; i < theDepth; i++) {
            theOut.print(INDENT);
        }
        theOut.println(format(theNode));
        final List<HierarchyNode<T>> aSubs = Lists.newArrayList(theNode.getSubs());
        aSubs.sort(Comparator.comparing(this::format));
        for (HierarchyNode<T> aSub : aSubs) {
            write(aSub, theDepth + 1, theOut);
        }
    }

    /**
     * @return the line of a node: its elements, joined with " = "
     */
    protected String format(final HierarchyNode<T> theNode) {
        return Joiner.on(" = ").join(theNode);
    }
}
