package com.selrobex.common.rdf.query.resultio;

import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.query.Edge;
import com.selrobex.common.rdf.query.Path;
import com.google.common.collect.Lists;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.BindingSets;

import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A text writer for path query results.
 *
 */
public final class TextTablePathQueryResultWriter extends TextTableQueryResultWriter implements PathQueryResultWriter {

    /**
     * Special binding set to represent a delimiter row in the text table
     */
    private final BindingSet mDelimiter = BindingSets.empty();

    /**
     * Binding names
     */
    private final List<String> mBindingNames;

    /**
     * The count of paths
     */
    private int mPathCount;


    public TextTablePathQueryResultWriter(final OutputStream theOut, final List<String> thePathStartVariableNames,
                                          final List<String> thePathEndVariableNames, final List<String> theEdgeVariableNames,
                                          final Options theOptions) {
        super(theOut, theOptions);

        // The column names are fixed at construction, and variables() uses them in place of the
        // select variables.
        mBindingNames = createBindingNames(thePathStartVariableNames, thePathEndVariableNames, theEdgeVariableNames);
    }

    /**
     * Create the binding names that will appear in the output vs a standard query: the extra start variables, the start
     * variable, the edge variables, the end variable and then the extra end variables.
     */
    private List<String> createBindingNames(List<String> thePathStartVariableNames,
                                            List<String> thePathEndVariableNames,
                                            List<String> theEdgeVariableNames) {
        // Both lists must be non-empty. Their first entries are the path start and end variables.
        String aStart = thePathStartVariableNames.get(0);
        String aEnd = thePathEndVariableNames.get(0);

        List<String> aNames = Lists.newArrayListWithExpectedSize(thePathStartVariableNames.size() +
                thePathEndVariableNames.size() +
                theEdgeVariableNames.size());

        // Order example: start [s, a], edges [s, p, e], end [e, b] gives [a, s, p, e, b].
        thePathStartVariableNames.stream().skip(1).forEach(aNames::add);
        aNames.add(aStart);

        // The start and end variables are filtered out of the edge names so each appears only
        // once.
        theEdgeVariableNames.stream()
                .filter(v -> !v.equals(aStart) && !v.equals(aEnd))
                .forEach(aNames::add);
        aNames.add(aEnd);

        thePathEndVariableNames.stream().skip(1).forEach(aNames::add);

        return aNames;
    }

    @Override
    public void variables(@Nonnull final List<String> theSelectVars) {
        // The selected variables are ignored, and the table always uses the precomputed path
        // columns.
        super.variables(mBindingNames);

        // reset the path count when the variables are set
        mPathCount = 0;
    }

    @Override
    public void end() {
        // The row count returned by the exporter is not used, because the summary reports paths.
        mExporter.output();

        if (isShowSummary()) {
            long aTime = System.currentTimeMillis() - getStartTime();
            mOut.format("%nQuery returned %,d paths in %s%n", mPathCount, getTimeFormat().format(aTime));
        }
    }

    @Override
    public void handlePath(Path thePath) {
        if (thePath.getEdges().isEmpty()) { //ignore 0-length paths
            return;
        }

        if (mPathCount > 0) {  //add a delimiter row
            // An empty binding set leaves every cell null, which renders as a blank separator row.
            handle(mDelimiter);
        }

        Iterator<Edge> aEdges = thePath.getEdges().iterator();

        if (thePath.getPathStartBindings().size() > 0) {
            // The first edge is consumed here, merged with the start bindings, so the loop below
            // begins at the second edge.
            BindingSet aFirst = BindingSets.union(thePath.getPathStartBindings(), aEdges.next().getBindings());
            if (!aEdges.hasNext() && thePath.getPathEndBindings().size() > 0) {
                // A single edge is also the last edge, so the end bindings share its row.
                aFirst = BindingSets.union(aFirst, thePath.getPathEndBindings());
            }
            handle(aFirst);
        }

        while (aEdges.hasNext()) {
            Edge aEdge = aEdges.next();

            if (!aEdges.hasNext() &&
                    thePath.getPathEndBindings().size() > 0) {
                // The end bindings share a row with the last edge.
                handle(BindingSets.union(aEdge.getBindings(), thePath.getPathEndBindings()));
            }
            else {
                handle(aEdge.getBindings());
            }
        }

        // Only paths with at least one edge are counted.
        mPathCount++;
    }
}
