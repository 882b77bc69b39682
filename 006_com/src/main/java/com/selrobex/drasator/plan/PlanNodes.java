package com.selrobex.drasator.plan;

import com.carrotsearch.hppc.IntObjectMap;
import com.selrobex.common.hppc.CarrotUtil;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.optimizer.PlanNodeVarInliner;
import com.selrobex.drasator.plan.optimizer.PlanNodeVarRenamer;
import com.selrobex.drasator.plan.util.BindVarsToConstants;
import com.selrobex.drasator.plan.util.PlanNodeVarReplacer;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.primitives.Doubles;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.RDF;

/**
 * <p>Utility class for creating and inspecting {@link PlanNode}s</p>
 */
public final class PlanNodes {

    /**
     * Throws even when reached through reflection, so this utility class is never instantiated.
     */
    private PlanNodes() {
        throw new AssertionError();
    }

    /**
     * Returns a new builder for a describe node over some child.
     *
     * @param theNode the child node to wrap in a describe
     * @return the node builder
     */
    public static DescribePlanNode.DescribePlanNodeBuilder describe(PlanNode theNode) {
        return new DescribePlanNodeImpl.DescribePlanNodeBuilderImpl()
                .arg(theNode);
    }

    public static PropertyPathPlanNode.PropertyPathPlanNodeBuilder propertyPath() {
        return new PropertyPathPlanNodeImpl.PropertyPathPlanNodeBuilderImpl();
    }

    public static MinusPlanNode.MinusPlanNodeBuilder minus() {
        return new MinusPlanNodeImpl.MinusPlanNodeBuilderImpl();
    }

    public static ValuesPlanNode.ValuesPlanNodeBuilder values() {
        return new ValuesPlanNodeImpl.ValuesPlanNodeBuilderImpl();
    }

    public static GroupPlanNode.GroupPlanNodeBuilder group() {
        return new GroupPlanNodeImpl.GroupPlanNodeBuilderImpl();
    }

    public static Variable var(final int theName) {
        return new Variable(theName);
    }

    /**
     * Returns a new empty plan node
     * @return the empty plan node
     */
    public static EmptyNode empty() {
        return new EmptyNodeImpl();
    }

    /**
     * Returns a new singleton plan node.
     *
     * @return the singleton plan node
     */
    public static SingletonNode singleton() {
        return new SingletonNodeImpl();
    }

    /**
     * Returns a new builder for a scan plan node.
     * @return the scan node builder
     */
    public static ScanNode.ScanNodeBuilder scan() {
        return new ScanNodeImpl.ScanNodeBuilderImpl();
    }

    /**
     * Returns a new builder for a bind plan node.
     * @return the bind node builder
     */
    public static BindPlanNode.BindPlanNodeBuilder bind() {
        return new BindPlanNodeImpl.BindPlanNodeImplBuilder();
    }

    /**
     * Returns a new scan node which scans the full extent of all statements, without a context variable.
     *
     * @param theSubj the variable to bind subject values to
     * @param thePred the variable to bind predicate values to
     * @param theObj the variable to bind object values to
     * @return the scan node
     */
    public static ScanNode scan(Variable theSubj, Variable thePred, Variable theObj) {
        // Passes a null context, giving a scan without a context variable.
        return scan(theSubj, thePred, theObj, null);
    }

    /**
     * Returns a new scan node which scans the full extent of all statements
     *
     * @param theSubj the variable to bind subject values to
     * @param thePred the variable to bind predicate values to
     * @param theObj the variable to bind object values to
     * @param theContext the variable to bind context values to
     * @return the scan node
     */
    public static ScanNode scan(Variable theSubj, Variable thePred, Variable theObj, Variable theContext) {
        // Full-extent scans always use SPO index order. A null context variable means the scan has
        // no context position.
        final ScanNode.ScanNodeBuilder aBuilder = scan();
        return aBuilder.order(IndexOrder.SPO).bgp(theSubj, thePred, theObj, theContext).build();
    }

    /**
     * Returns a new builder for a join plan node.
     * @return the join node builder
     */
    public static JoinPlanNode.JoinNodeBuilder join() {
        return new JoinPlanNodeImpl.JoinNodeBuilderImpl();
    }

    /**
     * Returns a new builder for a n-ary join plan node.
     * @return the join node builder
     */
    public static NaryJoinPlanNode.NaryJoinPlanNodeBuilder naryJoin() {
        return new NaryJoinPlanNodeImpl.NaryJoinPlanNodeBuilderImpl();
    }

    /**
     * Returns a new builder for a filter plan node.
     * @return the filter node builder
     */
    public static FilterPlanNode.FilterPlanNodeBuilder filter() {
        return new FilterPlanNodeImpl.FilterNodeBuilderImpl();
    }

    /**
     * Returns a filter plan node wrapping the given node with the given filter.
     *
     * @param theFilter the filter for the node
     * @param theNode the child node
     * @return the new filter plan node
     */
    public static FilterPlanNode filter(final ValueProvider theFilter, final PlanNode theNode) {
        return filter()
                .condition(theFilter)
                .arg(theNode)
                .build();
    }

    /**
     * Returns a new builder for a union plan node.
     * @return the union node builder
     */
    public static UnionPlanNode.UnionPlanNodeBuilder union() {
        return new UnionPlanNodeImpl.UnionPlanNodeBuilderImpl();
    }

    /**
     * Returns a new builder for an order plan node.
     * @return the order node builder
     */
    public static OrderPlanNode.OrderPlanNodeBuilder order() {
        return new OrderPlanNodeImpl.OrderNodeBuilderImpl();
    }

    public static SortPlanNode.SortNodeBuilder sort() {
        return new SortPlanNodeImpl.SortNodeBuilderImpl();
    }

    public static ScopeNode.ScopeNodeBuilder scope() {
        return new ScopeNodeImpl.ScopeNodeBuilderImpl();
    }

    public static ProjectionPlanNode.ProjectionPlanNodeBuilder projection(final Projection theProjection) {
        return new ProjectionPlanNodeImpl.ProjectionPlanNodeBuilderImpl().projection(theProjection);
    }

    public static ProjectionPlanNode projection(final Projection theProjection, final PlanNode theArg) {
        return projection(theProjection)
                .arg(theArg)
                .build();
    }

    public static DistinctPlanNode distinct(final PlanNode theArg) {
        return new DistinctPlanNodeImpl.DistinctPlanNodeBuilderImpl()
                .arg(theArg)
                .build();
    }

    public static ReducedPlanNode reduced(final PlanNode theArg) {
        return new ReducedPlanNodeImpl.ReducedPlanNodeBuilderImpl()
                .arg(theArg)
                .build();
    }

    public static SlicePlanNode.SlicePlanNodeBuilder slice() {
        return new SlicePlanNodeImpl.SlicePlanNodeBuilderImpl();
    }

    public static JoinPlanNode join(final PlanNode theLeft, final PlanNode theRight) {
        return join()
                .left(theLeft)
                .right(theRight)
                .build();
    }

    /**
     * theJoinKey is handed unchanged to the n-ary join builder along with the children array.
     */
    public static NaryJoinPlanNode naryJoin(PlanNode[] theChildren, int theJoinKey) {
        return naryJoin().children(theChildren).joinKey(theJoinKey).build();
    }

    public static UnionPlanNode union(final PlanNode theLeft, final PlanNode theRight) {
        return union()
                .left(theLeft)
                .right(theRight)
                .build();
    }

    public static MaterialisationPlanNode.Builder materialise() {
        return new MaterialisationPlanNodeImpl.BuilderImpl();
    }

    public static ReusePlanNode.Builder reuse() {
        return new ReusePlanNodeImpl.BuilderImpl();
    }

    public static ScopeNode scopeOf(ScanNode theScan, ScanNode... theScans) {
        final ScopeNode.ScopeNodeBuilder aBuilder = scope();
            
        aBuilder.addScan(theScan);

        for (ScanNode aScan : theScans) {
            aBuilder.addScan(aScan);
        }

        return aBuilder.build();
    }

    /**
     * When the first node is already a scope, the builder starts from that scope's own contents
     * instead of an empty scope. The remaining nodes are then joined in argument order.
     */
    public static ScopeNode scopeOf(PlanNode theNode, PlanNode... theNodes) {
        ScopeNode.ScopeNodeBuilder aBuilder = scope();

        if (theNode instanceof ScopeNode) {
            aBuilder = ((ScopeNode) theNode).toBuilder();
        }

        aBuilder.join(theNode);

        for (PlanNode aScan : theNodes) {
            aBuilder.join(aScan);
        }

        return aBuilder.build();
    }

    /**
     * Returns a predicate which checks whether a given plan node is a binary plan node.
     *
     * @return the predicate
     */
    public static Predicate<PlanNode> isBinary() {
        return new Is(BinaryPlanNode.class);
    }

    /**
     * Returns a predicate which checks whether a given plan node is a unary plan node. 
     * @return the predicate
     */
    public static Predicate<PlanNode> isUnary() {
        return new Is(UnaryPlanNode.class);
    }

    /**
     * Returns a predicate which checks whether a given plan node is an optional plan node.
     *
     * @return the predicate
     */
    public static Predicate<PlanNode> isOptional() {
        // Predicates.and tests isJoin first and stops at the first false result, so the cast below
        // is only reached for JoinPlanNode instances.
        return Predicates.and(isJoin(), new Predicate<PlanNode>() {
            @Override
            public boolean apply(final PlanNode theNode) {
                return ((JoinPlanNode) theNode).isOuter();
            }
        });
    }

    /**
     * Returns a predicate which checks whether a given plan node represents a join  of some form.
     *
     * @return the predicate
     */
    public static Predicate<PlanNode> isJoin() {
        return new Is(JoinPlanNode.class);
    }

    /**
     * Returns a predicate which checks whether a given scan is iterating over an RDF list.
     *
     * @return the predicate
     */
    public static Predicate<ScanNode> isList() {
        return new IsList();
    }

    /**
     * Same test as isJoin(JoinType.Merge), but applied directly to one node.
     */
    public static boolean isMergeJoin(final PlanNode theNode) {
        return theNode instanceof JoinPlanNode && ((JoinPlanNode) theNode).getJoinType() == JoinType.Merge;
    }

    /**
     * Returns a list of the binary or unary operands of the given plan node.
     *
     * @param theNode the plan node
     * @return a list containing its operands
     */
    public static List<PlanNode> operandsOf(PlanNode theNode) {
        // Binary is tested before unary. A node that is both yields its left and right operands.
        // Leaf nodes yield an empty, immutable list, and the unary case is also immutable.
        if (theNode instanceof BinaryPlanNode) {
            return Lists.newArrayList(((BinaryPlanNode) theNode).getLeft(),
                                      ((BinaryPlanNode) theNode).getRight());
        }
        else if (theNode instanceof UnaryPlanNode) {
            return Collections.singletonList(((UnaryPlanNode) theNode).getArg());
        }

        return Collections.emptyList();
    }

    /**
     * Returns the node's projection, if one is defined.
     *
     * @param theNode the node to inspect
     * @return the projection, if one exists
     */
    public static Optional<Projection> projectionOf(PlanNode theNode) {
        ProjectionFinder aProjectionFinder = new ProjectionFinder();

        theNode.accept(aProjectionFinder);

        return aProjectionFinder.getProjection();
    }

    /**
     * Returns a list containing each node in the plan for which the given predicate returns true.
     *
     * @param theNode the node
     * @param thePredicate the predicate
     * @return the list of collected results
     */
    public static List<PlanNode> collect(PlanNode theNode, final Predicate<PlanNode> thePredicate) {
        final List<PlanNode> aList = Lists.newArrayList();
        each(theNode, new Predicate<PlanNode>() {
            @Override
            public boolean apply(PlanNode thePlanNode) {
                if (thePredicate.apply(thePlanNode)) {
                    aList.add(thePlanNode);
                }

                // The return value is ignored by each, so collection always continues through the
                // whole plan.
                return true;
            }
        });
        return aList;
    }

    /**
     * Invokes the predicate for each plan node; the predicate's result is ignored.
     *
     * @param theNode the root node
     * @param thePredicate the predicate
     */
    public static void each(PlanNode theNode, final Predicate<PlanNode> thePredicate) {
        theNode.accept(new BasePlanNodeVisitor() {
            @Override
            protected void defaultVisit(final PlanNode theNode) {
                thePredicate.apply(theNode);
            }
        });
    }

    /**
     * Replacement is done by a transform, so a new plan is returned for theNode with the given
     * bindings applied.
     */
    public static PlanNode applyBindings(PlanNode theNode, Map<Integer, Variable> theBindings) {
        return TransformingPlanNodeVisitor.transform(theNode, new BindVarsToConstants(theBindings));
    }
    
    /**
     * Only visit(ProjectionPlanNode) is overridden, and it does not call super, so nothing below a
     * projection is visited. If several projections are reached in separate branches, the last one
     * visited wins. If none is reached, the result stays absent.
     */
    private static class ProjectionFinder extends BasePlanNodeVisitor {

        private Optional<Projection> mProjection = Optional.absent();

        public Optional<Projection> getProjection() {
            return mProjection;
        }

        @Override
        public void visit(ProjectionPlanNode theNode) {
            mProjection = Optional.of(theNode.getProjection());
        }
    }

    /**
     * A scan counts as list traversal only when its predicate position is bound to rdf:first or
     * rdf:rest. An unbound predicate always gives false. A bound predicate value is cast to URI
     * without a check.
     */
    private static class IsList implements Predicate<ScanNode> {

        @Override
        public boolean apply(ScanNode theObject) {
            if (theObject.getPredicate().hasValue()) {
                URI aURI = (URI) theObject.getPredicate().getValue();
                return RDF.FIRST.equals(aURI) || RDF.REST.equals(aURI);
            }
            return false;
        }
    }

    /**
     * Returns a new comparator which orders two plan nodes based on their cardinality.
     *
     * @see PlanNode#getCardinality()
     * @return the ordering
     */
    public static Ordering<PlanNode> orderByCardinality() {
        return Ordering.from(new CardinalityComparator());
    }

    /**
     * Returns a new comparator which orders two plan nodes based on their cost.
     *
     * @see PlanNode#getCost()
     * @return the ordering
     */
    public static Ordering<PlanNode> orderByCost() {
        return Ordering.from(new CostComparator());
    }

    /**
     * Doubles.compare gives a total order: NaN sorts above every other value, and -0.0 sorts below
     * 0.0. A node with NaN cardinality therefore ends up last.
     */
    static class CardinalityComparator implements Comparator<PlanNode> {
        @Override
        public int compare(PlanNode o1, PlanNode o2) {
            return Doubles.compare(o1.getCardinality(), o2.getCardinality());
        }
    }

    /**
     * Uses the same total order as cardinality, so NaN costs sort last.
     */
    static class CostComparator implements Comparator<PlanNode> {
        @Override
        public int compare(PlanNode o1, PlanNode o2) {
            return Doubles.compare(o1.getCost(), o2.getCost());
        }
    }

    /**
     * Only assured variables are checked. A variable the node binds only in some solutions yields
     * false.
     */
    public static boolean usesVar(final PlanNode theNode, final int theVar) {
        return theNode.getAssuredVars().contains(theVar);
    }

    public static boolean any(final PlanNode theNode, final Predicate<PlanNode> thePred) {
        final AnyVisitor aVisitor = new AnyVisitor(thePred);
        theNode.accept(aVisitor);
        return aVisitor.isAny();
    }

    public static Optional<PlanNode> find(PlanNode theNode, final Predicate<PlanNode> thePred) {
        final FindVisitor aVisitor = new FindVisitor(thePred);
        theNode.accept(aVisitor);
        return aVisitor.getResult();
    }

    public static Predicate<PlanNode> is(Class<? extends PlanNode> theClass) {
        return new Is(theClass);
    }

    /**
     * Matches only join nodes whose join type equals theJoinType. Any other node type gives false.
     */
    public static Predicate<PlanNode> isJoin(final JoinType theJoinType) {
        return new Predicate<PlanNode>() {
            @Override
            public boolean apply(final PlanNode input) {
                return input instanceof JoinPlanNode && ((JoinPlanNode) input).getJoinType() == theJoinType;
            }
        };
    }

    private static final class Is implements Predicate<PlanNode> {
        private final Class<? extends PlanNode> mType;

        public Is(final Class<? extends PlanNode> theType) {
            mType = theType;
        }

        @Override
        public boolean apply(final PlanNode theNode) {
            return mType.isInstance(theNode);
        }
    }

    /**
     * Shared, stateless instance, so isSorted() can return it to every caller.
     */
    private static final Predicate<PlanNode> IsSorted = new Predicate<PlanNode>() {
        @Override
        public boolean apply(final PlanNode theNode) {
            // A node with no sort type is treated as unsorted rather than failing.
            return theNode.getSortType() != null && theNode.getSortType().isSorted();
        }
    };

    public static Predicate<PlanNode> isSorted() {
        return IsSorted;
    }

    /**
     * The search stops descending at the first unary, binary or scope node the predicate accepts;
     * its children are not visited. Leaf node types only test themselves. Once the flag is set it
     * is never cleared, so matches found later in sibling branches change nothing.
     */
    private static final class AnyVisitor extends BasePlanNodeVisitor {
        private boolean any = false;

        public boolean isAny() {
            return any;
        }

        private final Predicate<PlanNode> mPredicate;

        private AnyVisitor(final Predicate<PlanNode> thePredicate) {
            mPredicate = thePredicate;
        }

        @Override
        public void visit(final EmptyNode theNode) {
            if (mPredicate.apply(theNode)) {
                any = true;
            }
        }

        @Override
        public void visit(final PropertyPathPlanNode theNode) {
            if (mPredicate.apply(theNode)) {
                any = true;
            }
        }

        @Override
        protected void unaryVisit(final UnaryPlanNode theNode) {
            if (mPredicate.apply(theNode)) {
                any = true;
            }
            else {
                // Children are visited only when this node did not match.
                super.unaryVisit(theNode);
            }
        }

        @Override
        protected void binaryVisit(final BinaryPlanNode theNode) {
            if (mPredicate.apply(theNode)) {
                any = true;
            }
            else {
                super.binaryVisit(theNode);
            }
        }

        @Override
        public void visit(final PropertyFunctionPlanNode theNode) {
            if (mPredicate.apply(theNode)) {
                any = true;
            }
        }

        @Override
        public void visit(final ScanNode theNode) {
            if (mPredicate.apply(theNode)) {
                any = true;
            }
        }

        @Override
        public void visit(final ScopeNode theNode) {
            if (mPredicate.apply(theNode)) {
                any = true;
            }
            else {
                super.visit(theNode);
            }
        }

        @Override
        public void visit(final SingletonNode theNode) {
            if (mPredicate.apply(theNode)) {
                any = true;
            }
        }
    }

    /**
     * Prepare the cost information for each plan node; returning a new list of the plans with costs assigned.
     *
     * @param theNodes the nodes to assign costs
     * @param theReader the index access
     * @return the list of plan nodes with costs assigned
     */
    public static List<PlanNode> assignCosts(Collection<PlanNode> theNodes, IndexReader theReader) {
        // Costs.assignCost may throw a checked exception. Any exception is wrapped unchecked, so
        // one failing node aborts the whole batch. The result keeps the collection's iteration
        // order, one entry per input node.
        try {
            final List<PlanNode> aList = Lists.newArrayListWithExpectedSize(theNodes.size());
            for (final PlanNode aNode : theNodes) {
                aList.add(Costs.assignCost(theReader, aNode));
            }
            return aList;
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null for any non-scan node, so callers must check before use. The test uses
     * getType() rather than instanceof.
     */
    public static ScanNode asScan(final PlanNode theNode) {
        return theNode.getType() == PlanNodeType.Scan ? (ScanNode) theNode : null;
    }

    /**
     * Each match overwrites mResult. When nodes in separate branches both match, the one visited
     * last is returned, not necessarily the first found. Under a matching unary, binary or scope
     * node, descendants are not searched.
     */
    private static final class FindVisitor extends BasePlanNodeVisitor {
        private Optional<PlanNode> mResult = Optional.absent();

        public Optional<PlanNode> getResult() {
            return mResult;
        }

        private final Predicate<PlanNode> mPredicate;

        private FindVisitor(final Predicate<PlanNode> thePredicate) {
            mPredicate = thePredicate;
        }

        @Override
        public void visit(final EmptyNode theNode) {
            if (mPredicate.apply(theNode)) {
                mResult = Optional.<PlanNode>of(theNode);
            }
        }

        @Override
        public void visit(final PropertyPathPlanNode theNode) {
            if (mPredicate.apply(theNode)) {
                mResult = Optional.<PlanNode>of(theNode);
            }
        }

        @Override
        protected void unaryVisit(final UnaryPlanNode theNode) {
            if (mPredicate.apply(theNode)) {
                mResult = Optional.<PlanNode>of(theNode);
            }
            else {
                super.unaryVisit(theNode);
            }
        }

        @Override
        protected void binaryVisit(final BinaryPlanNode theNode) {
            if (mPredicate.apply(theNode)) {
                mResult = Optional.<PlanNode>of(theNode);
            }
            else {
                super.binaryVisit(theNode);
            }
        }

        @Override
        public void visit(final ValuesPlanNode theNode) {
            if (mPredicate.apply(theNode)) {
                mResult = Optional.<PlanNode>of(theNode);
            }

        }

        @Override
        public void visit(final PropertyFunctionPlanNode theNode) {
            if (mPredicate.apply(theNode)) {
                mResult = Optional.<PlanNode>of(theNode);
            }
        }

        @Override
        public void visit(final ScanNode theNode) {
            if (mPredicate.apply(theNode)) {
                mResult = Optional.<PlanNode>of(theNode);
            }
        }

        @Override
        public void visit(final ScopeNode theNode) {
            if (mPredicate.apply(theNode)) {
                mResult = Optional.<PlanNode>of(theNode);
            }
            else {
                super.visit(theNode);
            }
        }

        @Override
        public void visit(final SingletonNode theNode) {
            if (mPredicate.apply(theNode)) {
                mResult = Optional.<PlanNode>of(theNode);
            }
        }
    }

    /**
     * Each entry of theVarMap goes to exactly one of three rewrites. It is a rename when the two
     * names differ and neither variable is bound to a value. It is an inline when the names match,
     * the key is unbound and the target is bound. Every other entry, for example a bound key, is
     * left for the general replacer. The replacer runs first, then the renamer, then the inliner.
     * The inliner resolves values through theDict.
     */
    public static PlanNode replaceRenameOrInlineVariables(PlanNode theNode, MappingDictionary theDict, Map<Variable, Variable> theVarMap) {
        final Map<Variable, Variable> toRemove = Maps.newHashMap();
        final Map<Integer, Integer> aRename = Maps.newHashMap();
        final Map<Integer, Value> aInline = Maps.newHashMap();
        for (Map.Entry<Variable, Variable> aEntry : theVarMap.entrySet()) {
            // Names are compared as plain values here. Example: ?1 -> ?2, both unbound, becomes
            // the rename 1 -> 2. ?3 -> ?3 bound to a value becomes an inline of that value for 3.
            if (aEntry.getKey().getName() != aEntry.getValue().getName() && !aEntry.getKey().hasValue() && !aEntry.getValue().hasValue()) {
                toRemove.put(aEntry.getKey(), aEntry.getValue());
                aRename.put(aEntry.getKey().getName(), aEntry.getValue().getName());
            }
            else if (aEntry.getKey().getName() == aEntry.getValue().getName() && !aEntry.getKey().hasValue() && aEntry.getValue().hasValue()) {
                toRemove.put(aEntry.getKey(), aEntry.getValue());
                aInline.put(aEntry.getValue().getName(), aEntry.getValue().getValue());
            }
        }

        // The rename and inline entries in toRemove are copied unchanged from theVarMap, so they
        // match exactly. That leaves aReplace holding only the entries neither rule claimed.
        final Map<Variable, Variable> aReplace = Maps.difference(theVarMap, toRemove).entriesOnlyOnLeft();
        // The maps are copied into immutable ones before being passed on, so later changes to the
        // working maps cannot reach the transformers.
        PlanNode aNode = TransformingPlanNodeVisitor.transform(theNode, new PlanNodeVarReplacer(ImmutableMap.copyOf(aReplace)));
        aNode = TransformingPlanNodeVisitor.transform(aNode, new PlanNodeVarRenamer(ImmutableMap.copyOf(aRename)));
        aNode = TransformingPlanNodeVisitor.transform(aNode, new PlanNodeVarInliner(ImmutableMap.copyOf(aInline), theDict));
        return aNode;
    }

    public static class BindingsBuilder {
        private final IntObjectMap<Value> mBindings = CarrotUtil.newIntObjectMap();

        /**
         * Adding the same variable again replaces its earlier value, so the last add wins.
         */
        public BindingsBuilder add(final int theVar, final Value theValue) {
            mBindings.put(theVar, theValue);
            return this;
        }

        public BindingsBuilder add(final ValuesPlanNode.Binding theBinding) {
            return add(theBinding.getVariable(), theBinding.getValue());
        }

        public ValuesPlanNode.Bindings build() {
            // The builder's own map is handed to the bindings, so adding after build() may still
            // affect the built result.
            return new BindingsImpl(mBindings);
        }
    }

    /**
     * Returns a new builder for {@link com.selrobex.drasator.plan.ValuesPlanNode.Bindings}.
     *
     * @return the builder
     */
    public static BindingsBuilder bindingsBuilder() {
        return new BindingsBuilder();
    }

    /**
     * Return a new single set of bindings
     *
     * @param theBinding the binding
     * @return the new set of bindings
     */
    public static ValuesPlanNode.Bindings bindings(ValuesPlanNode.Binding theBinding) {
        return bindingsBuilder().add(theBinding).build();
    }

    /**
     * Return a new binding
     *
     * @param theVar the variable
     * @param theValue the value it is bound to
     * @return the binding
     */
    public static ValuesPlanNode.Binding binding(int theVar, Value theValue) {
        return new BindingImpl(theVar, theValue);
    }
}
