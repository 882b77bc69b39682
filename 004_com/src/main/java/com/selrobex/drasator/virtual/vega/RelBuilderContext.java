package com.selrobex.drasator.virtual.vega;

import com.selrobex.drasator.virtual.vega.calcite.Calcite;
import com.selrobex.drasator.virtual.vega.calcite.FastCastExecutor;
import com.selrobex.drasator.virtual.vega.calcite.ProjectSortTransposeRule;
import com.selrobex.drasator.virtual.vega.calcite.RelNodeFactory;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.drasator.stark.Value;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.stream.Collectors;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptPredicateList;
import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.plan.hep.HepPlanner;
import org.apache.calcite.plan.hep.HepProgramBuilder;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelShuttleImpl;
import org.apache.calcite.rel.logical.LogicalSort;
import org.apache.calcite.rel.metadata.JaninoRelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.rules.FilterMergeRule;
import org.apache.calcite.rel.rules.ProjectMergeRule;
import org.apache.calcite.rel.rules.ProjectRemoveRule;
import org.apache.calcite.rel.rules.ReduceExpressionsRule;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexSimplify;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.tools.FrameworkConfig;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.util.NlsString;
import org.apache.commons.lang3.mutable.MutableBoolean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A context for constructing {@link RelQuery}s.
 */
public class RelBuilderContext {
    private static final Logger LOGGER = LoggerFactory.getLogger(RelBuilderContext.class);

    private final RelNodeFactory mRelNodeFactory;

    /**
     * The framework config
     */
    private final FrameworkConfig mFrameworkConfig;

    /**
     * A calcite RelBuilder
     */
    public final RelBuilder mRelBuilder;

    /**
     * A function that maps the id of a variable to the name used in the final SQL query
     */
    private final IntFunction<String> mVarNames;

    /**
     * The target SQL dialect
     */
    private VegaSqlDialect mDialect;
    
    /**
     * An empty row type -- useful as an argument to values(...).
     */
    private final RelDataType mEmptyRowType;

    /**
     * The strategy used to build unions of queries.
     */
    private RelUnions.UnionStrategy mUnionStrategy;

    /**
     * A calcite cluster
     */
    private RelOptCluster mCluster;
    
    /**
     * Create a context with default variable names and the default union strategy.
     * @param theFrameworkConfig the framework configuration
     * @param theDialect the SQL dialect
     */
    public RelBuilderContext(FrameworkConfig theFrameworkConfig, VegaSqlDialect theDialect) {
        // Every variable name falls back to "var" plus its id.
        this(theFrameworkConfig, theDialect, v -> null, RelUnions.UnionStrategy.DEFAULT);
    }

    /**
     * Creates a context with supplied settings
     *
     * @param theFrameworkConfig the framework configuration
     * @param theDialect the SQL dialect
     * @param theVarNames a function that maps variable ids to variable names
     * @param theUnionStrategy the union strategy
     */
    public RelBuilderContext(FrameworkConfig theFrameworkConfig, VegaSqlDialect theDialect, IntFunction<String> theVarNames, RelUnions.UnionStrategy theUnionStrategy) {
        mFrameworkConfig = theFrameworkConfig;
        mVarNames = theVarNames;
        // Must follow the assignment of mFrameworkConfig, since createRelBuilder and getCluster
        // read it.
        mRelBuilder = createRelBuilder();
        mDialect = theDialect;
        mEmptyRowType = mRelBuilder.getTypeFactory().builder().build();
        mUnionStrategy = theUnionStrategy;
        // getCluster() returns the cached cluster, so the factory and mRelBuilder share one
        // cluster and type factory.
        mRelNodeFactory = new RelNodeFactory(getCluster());
    }

    public FrameworkConfig getConfig() {
        return mFrameworkConfig;
    }

    public RelOptCluster getCluster() {
        // The cluster is built once on first use and reused after that. Builder, factory and
        // literals all depend on sharing its type factory.
        if (mCluster == null) {
            mCluster = Calcite.buildCluster(mFrameworkConfig);
        }
        return mCluster;
    }

    private RelBuilder createRelBuilder() {
        return new RelBuilder(mFrameworkConfig.getContext(),
                getCluster(),
                Calcite.buildCatalogReader(getCluster().getTypeFactory(),
                                           mFrameworkConfig.getDefaultSchema().getParentSchema(),
                                           mFrameworkConfig.getDefaultSchema().getName())){};
    }

    /**
     * A re-writing of rel: only subcomponents from the factory currently used by this context are used when copying components.
     *
     * @param rel the node to copy
     * @return a re-write of {@code rel} using our current factory.
     */
    public RelNode toLocalRelNode(RelNode rel) {
        return mRelNodeFactory.copyRelNode(rel);
    }

    public VegaSqlDialect getDialect() {
        return mDialect;
    }

    /**
     * Normalizes an *un-quoted* table, schema, class, column or alias name in accordance with the unquoted casing of
     * the parser config of this context.
     *
     * @param fieldName the unquoted field name
     * @return the normalized name
     */
    public String normalizeUnquotedFieldName(String fieldName) {
        switch (mFrameworkConfig.getParserConfig().unquotedCasing()) {
        case TO_LOWER:
            return fieldName.toLowerCase();
        case TO_UPPER:
            return fieldName.toUpperCase();
        // Any other casing setting leaves the name unchanged.
        default:
            return fieldName;
        }
    }

    public String getVarName(int var) {
        String name = mVarNames.apply(var);

        if (name == null) {
            // For example, id 3 with no supplied name becomes "var3".
            name = "var" + var;
        }

        return name;
    }

    /**
     * @return the current union strategy
     */
    public RelUnions.UnionStrategy getUnionStrategy() {
        return mUnionStrategy;
    }

    /**
     * Sets the union strategy, falling back to the dialect's default if the dialect does not support it.

     * @param theUnionStrategy the strategy to use for unions
     */
    public void setUnionStrategy(RelUnions.UnionStrategy theUnionStrategy) {
        if (mDialect.supportsUnionStrategy(theUnionStrategy)) {
            mUnionStrategy = theUnionStrategy;
        }
        else {
            mUnionStrategy = mDialect.getDefaultUnionStrategy();
            LOGGER.warn("Database dialect does not support " + theUnionStrategy + " union strategy. Defaulting to " + mUnionStrategy);
        }
    }

    /**
     * Apply the seq of RelBuilder actions within {@code aTransformer} to {@code theRelQuery}
     *
     * @param theRelQuery the plan to transform
     * @param aTransformer the builder program to apply
     * @return a query with a relnode that has had all of the builder actions applied
     */
    public RelQuery transformRelNode(RelQuery theRelQuery, Consumer<RelBuilder> aTransformer) {
        // The transformer works on the shared builder stack and must leave its result on top,
        // since build() pops exactly that node.
        mRelBuilder.push(theRelQuery.getRelNode());
        aTransformer.accept(mRelBuilder);
        return theRelQuery.replaceRelNode(mRelBuilder.build());
    }

    /**
     * Builds an equality between an expression and a literal value, comparing CHAR expressions as VARCHAR.
     *
     * @param expr a calcite expression of varying type
     * @param literal the value to compare against
     * @return an EQUALS rexnode
     */
    public RexNode exprToLiteralComparison(RexNode expr, Value literal) {
        RelDataType type = expr.getType();
        // Compare against CHAR expressions as a VARCHAR of the same precision
        if (type.getSqlTypeName() == SqlTypeName.CHAR) {
            // For example, CHAR(10) becomes VARCHAR(10), so the literal is typed as VARCHAR rather
            // than padded CHAR.
            type = getCluster().getTypeFactory().createSqlType(SqlTypeName.VARCHAR, type.getPrecision());
        }

        RexNode rexLiteral = mRelBuilder.getRexBuilder().ensureType(type, RelUtil.valueToRexLiteral(this, literal),false);

        return mRelBuilder.equals(expr, rexLiteral);
    }

    /**
     * @return an empty query -- a query that is guaranteed to have an empty result (VALUES with no rows and no variable bindings)
     */
    public RelQuery empty() {
        return new AbstractRelQuery(this) {
            @Override
            public RelNode getRelNode() {
                // Each call builds a new VALUES node with zero columns and zero rows.
                return mRelBuilder.values(mEmptyRowType).build();
            }

            @Override
            public ImmutableMap<Integer, TermMap> getVarBindings() {
                return ImmutableMap.of();
            }

            @Override
            public RelQuery unbind(int var) {
                // The empty query is always empty.
                return this;
            }

            @Override
            public boolean isEmptyGuaranteed() {
                return true;
            }

            @Override
            public Optional<RelQuery> bind(int var, TermMap tm, boolean allowNull) {
                return Optional.empty();
            }

            @Override
            public Optional<RelQuery> constrain(TermMap tm, Value val) {
                return Optional.empty();
            }

            @Override
            public Optional<RelQuery> join(RelQuery other) {
                return Optional.empty();
            }

            @Override
            public int compareTo(RelQuery o) {
                // Instances of this empty query compare equal to each other and sort before any
                // other query.
                if (o.getClass().equals(getClass())) {
                    return 0;
                }
                else {
                    return -1;
                }
            }
        };
    }

    /**
     * Returns a string literal, made as CHAR(255) and cast to VARCHAR(255)
     */
    RexLiteral literal(String s) {
        RexLiteral charLiteral = new RexBuilder(mRelBuilder.getTypeFactory()) {
            /**
             * Makes string literals CHAR(255)
             */
            @Override
            protected RexLiteral makePreciseStringLiteral(String s) {
                // Every string literal gets the type CHAR(255), not a type sized to the string, so
                // all literals made here share one type before the cast.
                return makeLiteral(new NlsString(s,null,null), typeFactory.createSqlType(SqlTypeName.CHAR, 255), SqlTypeName.CHAR);
            }
        }.makeLiteral(s);
        // The CHAR to VARCHAR branch of ensureType always casts and then simplifies. This downcast
        // relies on that simplification folding the cast into a literal; otherwise it throws
        // ClassCastException.
        return (RexLiteral) castVarchar255(charLiteral); // cast it to VARCHAR(255)
    }

    /**
     * Cast the supplied expression to VARCHAR(255)
     */
    RexNode castVarchar255(RexNode expr) {
        RelDataType newType = mRelBuilder.getTypeFactory().createSqlType(SqlTypeName.VARCHAR, 255);
        return ensureType(expr, newType);
    }

    /**
     * @return a varchar NULL value
     */
    RexNode literalNull() {
        return literalNull(SqlTypeName.VARCHAR, 255);
    }

    RexNode literalNull(SqlTypeName typeName, int prec) {
        // Types that take no precision, such as INTEGER, ignore prec.
        RelDataType type = typeName.allowsPrec() ?
            mRelBuilder.getTypeFactory().createSqlType(typeName, prec) :
            mRelBuilder.getTypeFactory().createSqlType(typeName);

        return literalNull(type);
    }

    /**
     * Returns a NULL-literal that has the correct type
     *
     * @param type the type of the null value
     * @return a null rex node from the dialect
     */
    RexNode literalNull(RelDataType type) {
        return mDialect.literalNull(mRelBuilder, type);
    }

    RexNode simplify(RexNode expr) {
        return RexUtil.simplify(mRelBuilder.getRexBuilder(), expr);
    }

    /**
     * Casts {@code expr} to {@code type} only if a CHAR is converted to VARCHAR or the two types have no common type.
     */
    public RexNode ensureType(RexNode expr, RelDataType type) {
        // Keep the expression as is unless it is CHAR going to VARCHAR or the types are incompatible
        if ((type.getSqlTypeName() != SqlTypeName.VARCHAR || expr.getType().getSqlTypeName() != SqlTypeName.CHAR) &&
            mRelBuilder.getTypeFactory().leastRestrictive(Lists.newArrayList(type, expr.getType())) != null) {
            // The expression is returned uncast when a common type exists, for example INTEGER
            // against BIGINT. CHAR going to VARCHAR is always cast.
            return expr;
        }

        // false means the nullability of type is not imposed on the result.
        return simplify(mRelBuilder.getRexBuilder().ensureType(type, expr, false));
    }

    /**
     * Simplify {@code expr} but special-case equality and isnull predicates.
     *
     * EQUALS with an operand of type NULL will always be FALSE: there is no value for NULL to equal.
     * IS_NULL with an operand of type NULL is always TRUE.
     */
    public RexNode simplifyPredicate(RexNode expr) {
        // mCluster is read directly rather than through getCluster(); it is already set because
        // the constructor builds the RelBuilder through getCluster().
        return new RexSimplify(mCluster.getRexBuilder(), RelOptPredicateList.EMPTY, true, new FastCastExecutor()) {

            @Override
            public RexNode simplify(RexNode e) {

                if (e.getKind() == SqlKind.EQUALS) {
                    // Assumes an EQUALS call carries two operands.
                    List<RexNode> operands = ((RexCall) e).getOperands();
                    RexNode op0 = operands.get(0);
                    RexNode op1 = operands.get(1);
                    if (op0.getType().getSqlTypeName() == SqlTypeName.NULL || op1.getType().getSqlTypeName() == SqlTypeName.NULL) {
                        // Only calls passed to this method are special-cased; other calls go to
                        // the standard simplification.
                        return mRelBuilder.literal(false);
                    }
                } else if (e.getKind() == SqlKind.IS_NULL) {
                    RexNode op = ((RexCall) e).getOperands().get(0);
                    if (op.getType().getSqlTypeName() == SqlTypeName.NULL) {
                        return mRelBuilder.literal(true);
                    }
                }

                return super.simplify(e);
            }

        }.simplify(expr);
    }


    /**
     * Create the union of two queries with the given strategy. If either side is guaranteed empty the other side
     * is returned.
     */
    public RelQuery union(RelQuery theLeft, RelQuery theRight, RelUnions.UnionStrategy theUnionStrategy) {
        // When both sides are guaranteed empty, theRight is returned.
        if (theLeft.isEmptyGuaranteed()) {
            return theRight;
        }
        if (theRight.isEmptyGuaranteed()) {
            return theLeft;
        }
        return RelUnions.getStrategy(theUnionStrategy, this).union(theLeft, theRight);
    }

    public RelQuery union(RelQuery theLeft, RelQuery theRight) {
        return union(theLeft, theRight, mUnionStrategy);
    }

    public RelNode applyRules(RelNode r, RelOptRule ... rules) {
        HepProgramBuilder aHepProgramBuilder = new HepProgramBuilder();
        for (RelOptRule aRule : rules) {
            aHepProgramBuilder.addRuleInstance(aRule);
        }

        // A new planner is built for each call and applies the given rule instances in order until
        // none fires.
        HepPlanner h = new HepPlanner(aHepProgramBuilder.build());
        h.setRoot(r);

        return h.findBestExp();
    }

    /**
     * Create the join of two queries, or an empty query if they cannot be joined.
     */
    public RelQuery join(RelQuery theLeft, RelQuery theRight) {
        // When the queries cannot be joined, the result is the guaranteed-empty query.
        return theLeft.join(theRight).map(RelQuery.class::cast).orElseGet(() -> empty());
    }

    /**
     * Append an expression to the currently top rel-node
     *
     * @param newName the name of the new field
     * @param newExpr the expression of the new field
     */
    public void appendField(String newName, RexNode newExpr) {
        // Keeps every current field by position and appends the new one last. build() pops the old
        // top, so the projection replaces it on the stack.
        List<RelDataTypeField> currFields = mRelBuilder.peek().getRowType().getFieldList();

        List<String> names = new ArrayList<>();
        List<RexNode> exprs = new ArrayList<>();

        for (int i = 0; i < currFields.size(); ++i) {
            names.add(currFields.get(i).getName());
            exprs.add(mRelBuilder.field(i));
        }

        names.add(newName) ;
        exprs.add(newExpr);

        mRelBuilder.push(project(mRelBuilder.build(), exprs, names));
    }

    /**
     * Create a rel-node with a supplied project.
     * @param rn the relational-node whose return types we should align with
     * @param exprs the projected expressions
     * @param names the projected names
     * @return the projection
     */
    public RelNode project(RelNode rn, List<RexNode> exprs, Iterable<String> names) {
        // Input references in exprs are fixed up to the field types of rn's row type before
        // projecting.
        List<RexNode> fixed = RexUtil.fixUp(mRelBuilder.getRexBuilder(), exprs, RelOptUtil.getFieldTypeList(rn.getRowType()));

        return mRelBuilder
                        .push(rn)
                        .project(fixed, names)
                        .build();
    }

    /**
     * Projects {@code theRelQuery} down to the fields referenced by its variable bindings and remaps the bindings
     * to the projected positions.
     */
    public SimpleRelQuery addMinimalProjection(RelQuery theRelQuery) {
        // Step 1: Identify fields required
        SortedMap<Integer, Integer> fieldToProjIdx = new TreeMap<>();

        // Referenced fields are sorted and deduplicated so that projected positions follow field
        // order and are dense. For example, refs to fields 7, 2 and 7 give 2 -> 0 and 7 -> 1.
        theRelQuery.getVarBindings().values()
                        .stream()
                        .map(TermMap::getFieldRefs)
                        .flatMap(Collection::stream)
                        .map(FieldRef::getField)
                        .sorted()
                        .distinct()
                        .forEach(f -> fieldToProjIdx.put(f, fieldToProjIdx.size()));

        // Step 2: Project only those fields
        RelNode relNode = mRelBuilder.push(theRelQuery.getRelNode())
                        .project(fieldToProjIdx.keySet().stream()
                        .map(mRelBuilder::field).collect(Collectors.toList()))
                        .build();

        // Merge the new projection with any projection below it
        relNode = applyRules(relNode, ProjectMergeRule.INSTANCE);

        // Every binding's field refs are remapped through fieldToProjIdx. Each lookup succeeds
        // because the map was built from these same bindings.
        return new SimpleRelQuery(this,
                                  relNode,
                                  Maps.transformValues(
                                                  theRelQuery.getVarBindings(),
                                                  TermMap
                                                      .liftOverFieldRefs(FieldRef.liftOverField
                                                          (fieldToProjIdx::get))::apply));
    }

    public RelQuery optimize(RelQuery theRelQuery) {
        return optimize(theRelQuery, true);
    }

    /**
     * Runs {@code handler} with a thread-local metadata provider built from this context's cluster and restores the
     * previous provider afterwards.
     *
     * @param handler the handler to use
     * @param <ResultT> return type
     * @return the result of calling {@code handler}.
     */
    public <ResultT> ResultT metadataQuery(Function<RelMetadataQuery, ? extends ResultT> handler) {
        // Assumes the thread's current provider is a JaninoRelMetadataProvider. It is put back in
        // the finally block even when handler throws.
        JaninoRelMetadataProvider origMd = (JaninoRelMetadataProvider) RelMetadataQuery.THREAD_PROVIDERS.get();
        try {
            RelMetadataQuery.THREAD_PROVIDERS.set(JaninoRelMetadataProvider.of(getCluster().getMetadataProvider()));

            // instance() reads the thread provider, so it must come after the set above.
            return handler.apply(RelMetadataQuery.instance());
        }
        finally {
            RelMetadataQuery.THREAD_PROVIDERS.set(origMd);
        }
    }

    /**
     * Take a query and do the following:
     * 1. Optionally add a minimal projection of the fields referenced by the variable bindings.
     * 2. Apply a fixed set of rewrite rules with a HepPlanner.
     *
     * @param theRelQuery the query to optimize
     * @param addMinimalProjection if true then first call {@link #addMinimalProjection}
     * @return the optimized query
     */
    public RelQuery optimize(RelQuery theRelQuery, boolean addMinimalProjection) {
        // Step 1, put a project at the top
        RelQuery unoptimizedQuery = theRelQuery;

        // Skip the projection only if the dialect requires ORDER BY at the root and the plan already contains a sort
        if (addMinimalProjection && (!getDialect().requiresOrderByAtRoot() || !isPlanContainsSort(theRelQuery))) {
            unoptimizedQuery = addMinimalProjection(theRelQuery);
        }

        // Step 2, apply the rewrite rules
        List<RelOptRule> optRules = new ArrayList<>();

        // Join expressions are not reduced for Oracle, MSSQL and DB2
        switch (mDialect.getDb()) {

            case ORACLE:
            case MSSQL:
            case DB2:
                break;
            default:
                optRules.add(ReduceExpressionsRule.JOIN_INSTANCE);
        }

        optRules.add(ReduceExpressionsRule.PROJECT_INSTANCE);
        optRules.add(ReduceExpressionsRule.FILTER_INSTANCE);
        optRules.add(FilterMergeRule.INSTANCE);
        // Rules are added to the planner program in this order.
        optRules.add(ProjectSortTransposeRule.INSTANCE);
        optRules.add(ProjectMergeRule.INSTANCE);
        optRules.add(ProjectRemoveRule.INSTANCE);

        RelNode optimizedRelNode = applyRules(unoptimizedQuery.getRelNode(), optRules.toArray(new RelOptRule[0]));

        // Project a constant when no fields remain
        if (optimizedRelNode.getRowType().getFieldCount() == 0) {
            // A node with no fields is given one constant column, the string literal 'true' and
            // not a boolean. The merge rule then folds it into any project below.
            RelNode askNode = mRelBuilder.push(optimizedRelNode).project(mRelBuilder.literal("true")).build();
            optimizedRelNode = applyRules(askNode, ProjectMergeRule.INSTANCE);
        }

        // The bindings kept are those of unoptimizedQuery, so they match the minimal projection
        // when one was added.
        return unoptimizedQuery.replaceRelNode(optimizedRelNode);
    }

    private boolean isPlanContainsSort(RelQuery theRelQuery) {
        MutableBoolean hasSort = new MutableBoolean(false);

        // Only LogicalSort nodes are detected. Returning the sort without visiting its inputs is
        // enough, because one sort already makes the result true.
        theRelQuery.getRelNode().accept(new RelShuttleImpl() {
            @Override
            public RelNode visit(LogicalSort sort) {
                hasSort.setValue(true);

                return sort;
            }
        });

        return hasSort.isTrue();
    }
}
