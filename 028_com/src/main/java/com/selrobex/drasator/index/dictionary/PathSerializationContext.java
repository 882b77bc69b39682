package com.selrobex.drasator.index.dictionary;

import com.selrobex.drasator.plan.eval.operator.SolutionFactory;

/**
 * A Path serialization context that is used for serializing paths (sequences of nodes and edges).
 */
public class PathSerializationContext {

    /**
     * Returned by the getters when the path's start or end variable has no id.
     */
    public static final int UNKNOWN = -1;

    private final int mStartVar;
    private final int mEndVar;
    private final SolutionFactory<?> mEdgeSolutionFactory;

    /**
     * The ids are stored as given; UNKNOWN is accepted for either end.
     */
    public PathSerializationContext(int theStartVar,
                                    int theEndVar,
                                    SolutionFactory<?> theEdgeSolutionFactory) {
        mStartVar = theStartVar;
        mEndVar = theEndVar;
        mEdgeSolutionFactory = theEdgeSolutionFactory;
    }

    /**
     * Returns the variable stack id of the start node of paths
     *
     * @return variable id or {@link #UNKNOWN UNKNOWN}
     */
    public int getStartVar() {
        return mStartVar;
    }

    /**
     * Returns the variable stack id of the end node of paths
     *
     * @return variable id or {@link #UNKNOWN UNKNOWN}
     */
    public int getEndVar() {
        return mEndVar;
    }

    /**
     * Returns the factory for creating edge solutions of this path
     */
    public SolutionFactory<?> getEdgeSolutionFactory() {
        return mEdgeSolutionFactory;
    }
}
