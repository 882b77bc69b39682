// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.query.QueryFactory
package com.clarkparsia.pellet.api.query;

import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.entity.Variable;
import com.clarkparsia.pellet.api.term.query.QueryAtom;
import com.clarkparsia.pellet.rules.VariableUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Builds queries.
 */
public final class QueryFactory {

    private QueryFactory() {
    }

    /**
     * @return a builder of a select query of all the variables of its body
     */
    public static QueryBuilder selectAll() {
        return new QueryBuilder(null, false);
    }

    /**
     * @return a builder of a select query of all the variables of its body, without repeated answers
     */
    public static QueryBuilder selectDistinctAll() {
        return new QueryBuilder(null, true);
    }

    /**
     * @return a builder of a select query of the given variables
     */
    public static QueryBuilder select(final Variable... theVariables) {
        return new QueryBuilder(Arrays.asList(theVariables), false);
    }

    public static QueryBuilder select(final List<Variable> theVariables) {
        return new QueryBuilder(theVariables, false);
    }

    /**
     * @return a construct query of the template atoms over the body
     */
    public static ConstructQuery construct(final List<QueryAtom> theTemplate, final QueryAtom theBody) {
        return new ConstructQueryImpl(theTemplate, theBody);
    }

    /**
     * A builder of a select query.
     */
    public static final class QueryBuilder {

        private final List<Variable> mVariables;

        private final boolean mDistinct;

        private final List<QueryAtom> mAtoms = Lists.newArrayList();

        private QueryBuilder(final List<Variable> theVariables, final boolean theDistinct) {
            mVariables = theVariables;
            mDistinct = theDistinct;
        }

        /**
         * Add atoms to the body.
         */
        public QueryBuilder where(final QueryAtom... theAtoms) {
            mAtoms.addAll(Arrays.asList(theAtoms));
            return this;
        }

        public QueryBuilder where(final Iterable<? extends QueryAtom> theAtoms) {
            Iterables.addAll(mAtoms, theAtoms);
            return this;
        }

        public SelectQuery build() {
            final QueryAtom aBody = mAtoms.size() == 1 ? mAtoms.get(0) : TermFactory.queryAnd(mAtoms);
            return new SelectQueryImpl(mVariables, mDistinct, aBody);
        }
    }

    /**
     * The graphs of the dataset a query is answered over, each once, in the order they were added.
     */
    private abstract static class GraphsOfQuery implements Query {

        private final List<String> mGraphs = Lists.newArrayList();

        @Override
        public void addGraphURI(final String theGraph) {
            if (!mGraphs.contains(theGraph)) {
                mGraphs.add(theGraph);
            }
        }

        @Override
        public List<String> getGraphURIs() {
            return java.util.Collections.unmodifiableList(mGraphs);
        }
    }

    private static final class SelectQueryImpl extends GraphsOfQuery implements SelectQuery {

        private final List<Variable> mVariables;

        private final boolean mDistinct;

        private QueryAtom mBody;

        SelectQueryImpl(final List<Variable> theVariables, final boolean theDistinct, final QueryAtom theBody) {
            mVariables = theVariables == null ? null : ImmutableList.copyOf(theVariables);
            mDistinct = theDistinct;
            mBody = theBody;
        }

        @Override
        public List<Variable> getSelectVariables() {
            return mVariables != null ? mVariables : ImmutableList.copyOf(VariableUtils.getVars(mBody));
        }

        @Override
        public boolean isDistinct() {
            return mDistinct;
        }

        @Override
        public QueryAtom getBody() {
            return mBody;
        }

        @Override
        public void setBody(final QueryAtom theBody) {
            mBody = theBody;
        }

        @Override
        public boolean equals(final Object theObject) {
            if (!(theObject instanceof SelectQueryImpl)) {
                return false;
            }
            final SelectQueryImpl aQuery = (SelectQueryImpl) theObject;
            return mDistinct == aQuery.mDistinct && Objects.equals(getSelectVariables(), aQuery.getSelectVariables())
                   && Objects.equals(mBody, aQuery.mBody);
        }

        @Override
        public int hashCode() {
            return Objects.hash(mDistinct, getSelectVariables(), mBody);
        }

        /**
         * @return the query in SPARQL syntax
         */
        @Override
        public String toString() {
            return SparqlWriter.select(this);
        }
    }

    private static final class ConstructQueryImpl extends GraphsOfQuery implements ConstructQuery {

        private final List<QueryAtom> mTemplate;

        private QueryAtom mBody;

        ConstructQueryImpl(final List<QueryAtom> theTemplate, final QueryAtom theBody) {
            mTemplate = ImmutableList.copyOf(theTemplate);
            mBody = theBody;
        }

        @Override
        public List<QueryAtom> getTemplate() {
            return mTemplate;
        }

        @Override
        public QueryAtom getBody() {
            return mBody;
        }

        @Override
        public void setBody(final QueryAtom theBody) {
            mBody = theBody;
        }

        @Override
        public boolean equals(final Object theObject) {
            return theObject instanceof ConstructQueryImpl && mTemplate.equals(((ConstructQueryImpl) theObject).mTemplate)
                   && Objects.equals(mBody, ((ConstructQueryImpl) theObject).mBody);
        }

        @Override
        public int hashCode() {
            return Objects.hash(mTemplate, mBody);
        }

        @Override
        public String toString() {
            final StringBuilder aBuilder = new StringBuilder("CONSTRUCT {\n");
            for (QueryAtom aAtom : mTemplate) {
                SparqlWriter.pattern(aAtom, aBuilder, "  ");
            }
            aBuilder.append("}\nWHERE {\n");
            SparqlWriter.pattern(mBody, aBuilder, "  ");
            return aBuilder.append("}").toString();
        }
    }
}
