package com.selrobex.common.rdf.query;

import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.query.Binding;
import com.drasator.stark.query.BindingSet;

import java.util.Objects;

public class ImmutableEdge implements Edge {

    /**
     * An edge given no weight counts as one step.
     */
    private static final Value ONE = Values.literal(1);

    private final String mStartVar;
    private final String mEndVar;
    private final BindingSet mBindings;
    private final Value mWeight;

    public ImmutableEdge(final String theStartVar, final String theEndVar, final BindingSet theBindings) {
        this(theStartVar, theEndVar, theBindings, ONE);
    }

    private ImmutableEdge(final String theStartVar, final String theEndVar, final BindingSet theBindings, final Value theWeight) {
        mStartVar = theStartVar;
        mEndVar = theEndVar;
        mBindings = theBindings;
        mWeight = theWeight;
    }

    /**
     * Returns the start of the edge.
     */
    @Override
    public Value getStart() {
        // The bindings must hold the start variable; this reads it without any fallback.
        return mBindings.value(mStartVar).get();
    }

    /**
     * Returns the end of the edge.
     */
    @Override
    public Value getEnd() {
        return mBindings.value(mEndVar).get();
    }

    /**
     * The returned binding set encodes any necessary interim values along its
     * path. Otherwise, it contains the same variables that are supplied to the
     * algorithm start and end nodes.
     *
     * @return The binding set for the edge
     */
    @Override
    public BindingSet getBindings() {
        return mBindings;
    }

    public Value getWeight() {
        return mWeight;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) return true;
        // Any Edge can compare equal, not only this class. The weight is ignored. Equal edges have
        // equal bindings, so a hashCode over bindings alone stays consistent.
        if (!(obj instanceof Edge)) return false;

        Edge that = (Edge) obj;

        return Objects.equals(getStart(), that.getStart()) && Objects.equals(getEnd(), that.getEnd()) && Objects.equals(mBindings, that.getBindings());
    }

    @Override
    public int hashCode() {
        return mBindings.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append(getStart());

        // If we have intermediary bindings to display, start a
        // square bracketed list
        if(mBindings.size() > 2) {
            sb.append("-[");
            // Iterate over the bindings and output each value
            // name/value pair.
            for(Binding aBinding : mBindings) {
                final String aVar = aBinding.name();
                if (aVar.equals(mStartVar) || aVar.equals(mEndVar)) {
                    continue;
                }
                sb.append(aVar).append("=").append(aBinding.value());
                sb.append(",");
            }
            // Replace the last comma with a close brace
            sb.setCharAt(sb.length() - 1, ']');
        }
        sb.append("->").append(getEnd());
        return sb.toString();
    }
}
