package com.selrobex.drasator.plan;

import com.carrotsearch.hppc.IntObjectMap;
import com.selrobex.common.base.Functional;
import com.selrobex.common.collect.ArrayIterable;
import com.selrobex.common.hppc.CarrotUtil;
import com.selrobex.common.util.EnhancedProperties;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;
import com.selrobex.drasator.plan.filter.BaseExpressionVisitor;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.optimizer.EmptyNodeOptimize;
import com.selrobex.drasator.plan.optimizer.OptimizingVisitor;
import com.selrobex.drasator.plan.update.ModifyPlanNode;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.primitives.Doubles;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;
import com.drasator.stark.vocabs.RDF;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.commons.lang3.mutable.MutableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Utility methods for plan nodes</p>
 */
public final class PlanNodes {

	private static final Logger LOGGER = LoggerFactory.getLogger(PlanNodes.class);

    private static final OptimizingVisitor EMPTY_NODE_OPTIMIZER = new EmptyNodeOptimize.Visitor();

	/**
	 * Private constructor, as this class should not be instantiated.
	 */
	private PlanNodes() {
        // Throwing stops instantiation even through reflection.
        throw new AssertionError();
	}

    /**
     * Create a ServicePlanNode builder
     * 
     * @see ServicePlanNode
     * @return a new ServicePlanNodeBuilder
     */
    public static ServicePlanNode.ServicePlanNodeBuilder service() {
        return new ServicePlanNodeImpl.ServicePlanNodeBuilderImpl();
    }

    /**
     * Create a ServiceJoinPlanNode builder
     * 
     * @see ServiceJoinPlanNode
     * @return a ServiceJoinPlanNodeBuilder instance
     */
    public static ServiceJoinPlanNode.ServiceJoinPlanNodeBuilder serviceJoin() {
        return new ServiceJoinPlanNode.ServiceJoinPlanNodeBuilder();
    }

    /**
     * Equivalent to calling service().query(query).build()
     * 
     * @see ServicePlanNode
     * @param query the service function query
     * @return the node
     */
    public static ServicePlanNode serviceOf(final ServiceQuery query) {
        return new ServicePlanNodeImpl.ServicePlanNodeBuilderImpl().query(query).build();
    }

    /**
     * @see DescribePlanNode
     * @param theNode the argument
     * @return the node
     */
    public static DescribePlanNode.DescribePlanNodeBuilder describe(PlanNode theNode) {
        return new DescribePlanNodeImpl.DescribePlanNodeBuilderImpl().arg(theNode);
    }

	/**
	 * Create a new PathPlanNode builder
	 *
	 * @see PathPlanNode
     * @return a new PathPlanNodeBuilder
	 */
	public static PathPlanNode.PathPlanNodeBuilder path() {
		return new PathPlanNodeImpl.PathPlanNodeBuilderImpl();
	}

	/**
	 * Create a new PropertyPathPlanNode builder
	 *
	 * @see PropertyPathPlanNode
     * @return a new PropertyPathPlanNodeBuilder
	 */
	public static PropertyPathPlanNode.PropertyPathPlanNodeBuilder propertyPath() {
		return new PropertyPathPlanNodeImpl.PropertyPathPlanNodeBuilderImpl();
	}

	/**
	 * Create a new MinusPlanNode builder
	 *
	 * @see MinusPlanNode
     * @return a new MinusPlanNodeBuilder
	 */
	public static MinusPlanNode.MinusPlanNodeBuilder minus() {
		return new MinusPlanNodeImpl.MinusPlanNodeBuilderImpl();
	}

	/**
	 * @see ValuesPlanNode
     * @return a new ValuesPlanNodeBuilder
	 */
	public static ValuesPlanNode.ValuesPlanNodeBuilder values() {
		return new ValuesPlanNodeImpl.ValuesPlanNodeBuilderImpl();
	}

	/**
	 * @see GroupPlanNode
     *
     * @return a GroupPlanNodeBuilder instance
	 */
	public static GroupPlanNode.GroupPlanNodeBuilder group() {
		return new GroupPlanNodeImpl.GroupPlanNodeBuilderImpl();
	}

    /**
	 * Create a new EmptyNode
	 *
	 * @see EmptyNode
	 * @see EmptyNodeImpl
     * @return a new EmptyNode
	 */
	public static EmptyNode empty() {
		return new EmptyNodeImpl();
	}

	/**
	 * Create a new singleton node
	 *
	 * @see SingletonNode
	 * @see SingletonNodeImpl
     * @return the SingletonNode
	 */
	public static SingletonNode singleton() {
		return new SingletonNodeImpl();
	}

	/**
	 * Creates a new ScanNode builder
	 *
	 * @see ScanNode
     * @return a new ScanNodeBuilder
	 */
	public static ScanNode.ScanNodeBuilder scan() {
		return new ScanNodeImpl.ScanNodeBuilderImpl();
	}

	/**
	 * Creates a new BindPlanNode builder
	 *
     * @return a new BindPlanNodeBuilder
	 */
	public static BindPlanNode.BindPlanNodeBuilder bind() {
		return new BindPlanNodeImpl.BindPlanNodeImplBuilder();
	}

	/**
	 * A node binding a variable to each member of the array an expression gives (UNNEST).
	 */
	public static UnnestPlanNode.UnnestPlanNodeBuilder unnest() {
		return new UnnestPlanNodeImpl.UnnestPlanNodeImplBuilder();
	}

	/**
	 * <p>Create a new {@link ScanNode} from the basic graph pattern.</p>
	 *
	 * @param theSubj the subject term
	 * @param thePred the predicate term
	 * @param theObj the object term
     * @return the ScanNode
	 */
	public static ScanNode scan(final QueryTerm theSubj, final QueryTerm thePred, final QueryTerm theObj) {
		// A null context means the scan is not restricted to a named graph.
		return scan(theSubj, thePred, theObj, null);
	}

	/**
	 * <p>Create a new {@link ScanNode} in SPO order from the basic graph pattern.</p>
	 *
	 * @param theSubj the subject term
	 * @param thePred the predicate term
	 * @param theObj the object term
	 * @param theContext the context term
     * @return the ScanNode
	 */
	public static ScanNode scan(final QueryTerm theSubj, final QueryTerm thePred, final QueryTerm theObj, final QueryTerm theContext) {
		// The scan is built in SPO index order.
		return scan()
                .order(IndexOrder.SPO)
                .bgp(theSubj, thePred, theObj, theContext)
                .build();
	}

	/**
	 * Creates a new JoinPlanNode builder
	 *
	 * @see JoinPlanNode
	 *
     * @return a new JoinNodeBuilder
	 */
	public static JoinPlanNode.JoinNodeBuilder join() {
		return new JoinPlanNodeImpl.JoinNodeBuilderImpl();
	}

	/**
	 * @see NaryJoinPlanNode
     * @return a new NaryJoinPlanNodeBuilder
	 */
	public static NaryJoinPlanNode.NaryJoinPlanNodeBuilder naryJoin() {
		return new NaryJoinPlanNodeImpl.NaryJoinPlanNodeBuilderImpl();
	}

	/**
	 * <p>Create a new FilterPlanNode builder</p>
	 *
	 * @return the builder
	 */
	public static FilterPlanNode.FilterPlanNodeBuilder filter() {
		return new FilterPlanNodeImpl.FilterNodeBuilderImpl();
	}

	/**
	 * Construct a new filter node.  The constraint is given by {@code theFilter} and the plan node that it is applied to by {@code theNode}.
	 *
	 * @param theFilter a filter expression
	 * @param theNode a plan node
     * @return the FilterPlanNode
	 */
	public static FilterPlanNode filter(final Expression theFilter, final PlanNode theNode) {
		return filter().constraint(theFilter).arg(theNode).build();
	}

	/**
	 * Creates a new UnionPlanNode builder
	 *
	 * @see UnionPlanNode
     * @return a new UnionPlanNodeBuilder
	 */
	public static UnionPlanNode.UnionPlanNodeBuilder union() {
		return new UnionPlanNodeImpl.UnionPlanNodeBuilderImpl();
	}

	/**
	 * Creates a new OrderPlanNode builder
	 *
	 * @see OrderPlanNode
     *
     * @return the new OrderPlanNodeBuilder
	 */
	public static OrderPlanNode.OrderPlanNodeBuilder order() {
		return new OrderPlanNodeImpl.OrderNodeBuilderImpl();
	}

	/**
	 * @see SortPlanNode
     * @return the new SortNodeBuilder
	 */
	public static SortPlanNode.SortNodeBuilder sort() {
		return new SortPlanNodeImpl.SortNodeBuilderImpl();
	}

	/**
	 * Construct a new sort node, using {@code theKey} as the variable to sort by on the plan node given by {@code theArg}.
     *
	 * @param theArg  the argument being sorted
	 * @param theKey  the key
     *
     * @return the SortPlanNode
	 */
	public static SortPlanNode sort(final PlanNode theArg, final int theKey) {
		return sort().sort(theKey).arg(theArg).build();
	}

	/**
	 * Creates a new ScopeNode builder
	 *
	 * @see ScopeNode
     * @return a new ScopeNodeBuilder
	 */
	public static ScopeNode.ScopeNodeBuilder scope() {
		return new ScopeNodeImpl.ScopeNodeBuilderImpl();
	}

	/**
	 * Create a new ProjectionPlanNode builder
	 *
	 * @param theProjection the projection operation
     *
     * @return a new ProjectionPlanNodeBuilder
	 */
	public static ProjectionPlanNode.ProjectionPlanNodeBuilder projection(final com.selrobex.drasator.plan.Projection theProjection) {
		return new ProjectionPlanNodeImpl.ProjectionPlanNodeBuilderImpl().projection(theProjection);
	}

	/**
	 * Create a new projection node
	 *
	 * @param theProjection the projection operation
	 * @param theArg the node being projected
     * @return the ProjectionPlanNode
	 */
	public static ProjectionPlanNode projection(final com.selrobex.drasator.plan.Projection theProjection, final PlanNode theArg) {
		return projection(theProjection).arg(theArg).build();
	}

	/**
	 * Create a new distinct node
	 *
	 * @see DistinctPlanNode
	 *
	 * @param theArg the node to eliminate duplicates from
     *
     * @return the DistinctPlanNode
	 */
	public static DistinctPlanNode distinct(final PlanNode theArg) {
		return new DistinctPlanNodeImpl.DistinctPlanNodeBuilderImpl().arg(theArg).build();
	}

	/**
	 * Create a new reduced node
	 *
	 * @see ReducedPlanNode
	 *
	 * @param theArg the node to reduce
     *
     * @return the ReducedPlanNode
	 */
	public static ReducedPlanNode reduced(final PlanNode theArg) {
		return new ReducedPlanNodeImpl.ReducedPlanNodeBuilderImpl().arg(theArg).build();
	}

    /**
     * Create a new SlicePlanNode builder
     *
     * @see SlicePlanNode
     *
     * @return the new SlicePlanNodeBuilder
     */
	public static SlicePlanNode.SlicePlanNodeBuilder slice() {
        return new SlicePlanNodeImpl.SlicePlanNodeBuilderImpl();
	}

	/**
	 * Create a new slice
	 *
	 * @param theArg the argument to apply the slice to
	 * @param theOffset the offset into the solution sequence
	 * @param theLength the size
     *
     * @return the new SlicePlanNode instance
	 */
	public static SlicePlanNode slice(final PlanNode theArg, final long theOffset, final long theLength) {
		// The offset is applied before the limit. For offset 10 and length 5, the node yields
		// solutions 11 through 15.
		return slice().arg(theArg).offset(theOffset).limit(theLength).build();
	}

	/**
	 * <p>Create a new nested loop join</p>
	 *
	 * @param theLeft  the left hand side of the join
	 * @param theRight  the right hand side of the join
     * @return the JoinPlanNode
	 */
	public static JoinPlanNode join(final PlanNode theLeft, final PlanNode theRight) {
		// Always builds a nested-loop join, whatever the children.
		return join().left(theLeft).right(theRight).nestedLoop().build();
	}

	/**
	 * <p>Create a new LEFT OUTER JOIN</p>
	 *
	 * @param theLeft  the left hand side of the join
	 * @param theRight  the right hand side of the join
     * @return a new LEFT OUTER JOIN
	 */
	public static JoinPlanNode outerJoin(final PlanNode theLeft, final PlanNode theRight) {
		// Builds a left outer join. Rows from the left are kept even without a match on the right.
		return join().left(theLeft).right(theRight).leftOuter().build();
	}

    /**
     * Creates a new NaryJoinPlanNode.
     * 
     * @param theChildren the children of the join
     * @param theJoinKey the variable to use as the generic join key
     * @return a NaryJoinPlanNode
     */
    public static NaryJoinPlanNode naryJoin(final PlanNode[] theChildren, final int theJoinKey) {
        return naryJoin().children(new ArrayIterable<>(theChildren)).joinKey(theJoinKey).build();
    }

	/**
	 * <p>Construct a new union node that is the result of unioning the plan node {@code theLeft} with {@code theRight}.</p>
	 *
	 * @param theLeft the left node
	 * @param theRight the right node
     * @return the UnionPlanNode instance
	 */
	public static UnionPlanNode union(final PlanNode theLeft, final PlanNode theRight) {
		return union().left(theLeft).right(theRight).build();
	}

	/**
	 * @see MaterialisationPlanNode
     * @return a new MaterialisationPlanNode Builder instance.
	 */
	public static MaterialisationPlanNode.Builder materialise() {
		return new MaterialisationPlanNodeImpl.BuilderImpl();
	}

	/**
	 * @see ReusePlanNode
     * @return a new ReusePlanNode Builder instance.
	 */
	public static ReusePlanNode.Builder reuse() {
		return new ReusePlanNodeImpl.BuilderImpl();
	}

	/**
	 * <p>Construct a new {@link ScopeNode} from the given arguments</p>
	 *
     * <p>Equivalent to calling {@code PlanNodes.scope().addScan(ScanNode).build()}</p>
     *
	 * @see ScopeNode
	 *
	 * @param theScan the singleton scan
	 * @param theScans the remaining scans
     * @return the ScopeNode
	 */
	public static ScopeNode scopeOf(final ScanNode theScan, final ScanNode... theScans) {
		final ScopeNode.ScopeNodeBuilder aBuilder = scope();

		aBuilder.addScan(theScan);

		for (final ScanNode aScan : theScans) {
			aBuilder.addScan(aScan);
		}

		return aBuilder.build();
	}

    /**
     * <p>Construct a new {@link ScopeNode} from the given arguments by joining each node together.</p>
     *
     * @see ScopeNode
     *
     * @param theScans the nodes
     * @return the ScopeNode
     */
    public static ScopeNode scopeOf(final Iterable<? extends PlanNode> theScans) {
        final ScopeNode.ScopeNodeBuilder aBuilder = scope();

        // ScanNodes are added as scans and every other node is joined, so scans keep their scan
        // handling inside the scope.
        theScans.forEach(aNode -> {
            if (aNode instanceof ScanNode) { aBuilder.addScan((ScanNode) aNode); }
            else { aBuilder.join(aNode); }
        });

        return aBuilder.build();
    }

    /**
     * <p>Construct a new {@link ScopeNode} from the given arguments by joining each node together.</p>
     *
     * @see ScopeNode
     *
     * @param theNode the singleton node
     * @param theScans the remaining node
     * @return the ScopeNode
     */
    public static ScopeNode scopeOf(final PlanNode theNode, final PlanNode... theScans) {
        // Every node, scans included, is joined rather than added as a scan.
        final ScopeNode.ScopeNodeBuilder aBuilder = scope();

        aBuilder.join(theNode);

        for (final PlanNode aScan : theScans) {
            aBuilder.join(aScan);
        }

        return aBuilder.build();
    }

	public static HintNode hint(final PlanNode theChild, EnhancedProperties theHints) {
		return new HintNodeImpl.HintNodeBuilderImpl().arg(theChild).hints(theHints).build();
	}

	/**
     * @return a Predicate checker for binary plan nodes
	 */
	public static Predicate<PlanNode> isBinary() {
		return new Is(BinaryPlanNode.class);
	}

	/**
     * @return a Predicate checker for unary plan nodes
	 */
	public static Predicate<PlanNode> isUnary() {
		return new Is(UnaryPlanNode.class);
	}

    /**
     * @return a Predicate checker for outer Join plan nodes
     */
    public static Predicate<PlanNode> isOptional() {
        // isJoin is tested first, and the `and` short-circuits, so the cast only runs on
        // JoinPlanNode instances.
        return isJoin().and(theNode -> ((JoinPlanNode)theNode).isOuter());
    }

    /**
     * @return a Predicate checker for Join plan nodes
     */
    public static Predicate<PlanNode> isJoin() {
        return new Is(JoinPlanNode.class);
    }

    /**
     * Returns a scan predicate that checks for only RDF-ified lists.
     * 
     * @return a Predicate
     */
    public static Predicate<ScanNode> isList() {
        return new IsList();
    }

    /**
     * Returns true if this node is a merge join node
     * 
     * @param theNode the node
     * @return a boolean
     */
	public static boolean isMergeJoin(PlanNode theNode) {
      return theNode instanceof JoinPlanNode && ((JoinPlanNode) theNode).getJoinType() == JoinType.Merge;
	}

	/**
	 *
	 * @param theNode the node to examine
	 * @return <code>true</code> if the node is a solution modifier
	 */
	public static boolean isSolutionModifier(final PlanNode theNode) {
		return theNode instanceof SolutionModifierPlanNode;
	}

	/**
	 * @param theNode a binary or unary plan
     * @return the child operand(s) of the input plan node
	 */
	public static List<PlanNode> operandsOf(final PlanNode theNode) {
		// A binary node yields a new mutable list of [left, right]. A unary node yields an
		// immutable single-element list. Any other node yields an immutable empty list.
		if (theNode instanceof BinaryPlanNode) {
			return Lists.newArrayList(((BinaryPlanNode) theNode).getLeft(), ((BinaryPlanNode) theNode).getRight());
		}
		else if (theNode instanceof UnaryPlanNode) {
			return Collections.singletonList(((UnaryPlanNode) theNode).getArg());
		}

		return Collections.emptyList();
	}
	
	private static class ProjectionFinder extends BasePlanNodeVisitor {

    	/**
    	 * Stays empty when no ProjectionPlanNode is reached. This visit does not descend into the
    	 * projection's argument. If the traversal reaches more than one projection, the last one
    	 * visited wins.
    	 */
    	private Optional<Projection> mProjection = Optional.empty();

    	public Optional<Projection> getProjection() {
    		return mProjection;
    	}

    	@Override
    	public void visit(final ProjectionPlanNode theNode) {
    		mProjection = Optional.of(theNode.getProjection());
    	}
    }

	public static Optional<Projection> projectionOf(final PlanNode theNode) {
		ProjectionFinder aProjectionFinder = new ProjectionFinder();
		theNode.accept(aProjectionFinder);
		return aProjectionFinder.getProjection();
	}

	public static List<PlanNode> collect(final PlanNode theNode, final Predicate<PlanNode> thePredicate) {
		List<PlanNode> aList = Lists.newArrayList();
		forEach(theNode, planNode -> {
			if (thePredicate.test(planNode)) {
				 aList.add(planNode);
			}
		});
		return aList;
	}
	
	public static void forEach(final PlanNode theNode, final Consumer<PlanNode> thePredicate) {
		theNode.accept(new BasePlanNodeVisitor() {
			@Override
			protected void defaultVisit(PlanNode theNode) {
				thePredicate.accept(theNode);
			}
		});
	}

	private static final class Is implements Predicate<PlanNode> {

		private final Class<? extends PlanNode> mType;

        public Is(final Class<? extends PlanNode> theType) {
	        super();
	        mType = theType;
        }

        @Override
		public boolean test(final PlanNode theNode) {
			return mType.isInstance(theNode);
		}
	}
    
    private static class IsList implements Predicate<ScanNode> {
        @Override
        public boolean test(ScanNode t) {
            // Only a constant predicate can be rdf:first or rdf:rest. A variable predicate is
            // never treated as a list scan. The cast assumes a constant predicate holds an IRI.
            if (t.getPredicate().isConstant()) {
                final IRI aURI = (IRI) t.getPredicate().getValue().value();
                return RDF.FIRST.equals(aURI) || RDF.REST.equals(aURI);
            }
            return false;
        }
    }

	/**
	 * @param theNode the node to examine
	 * @param theVar the variable
	 * @return <code>true</code> if the variable is among the node's assured variables
	 */
	public static boolean usesVar(final PlanNode theNode, final int theVar) {
		// Only assured variables count, so a variable that a node may leave unbound returns false.
		return theNode.getAssuredVars().contains(theVar);
	}
	
	public static Ordering<PlanNode> orderByCardinality() {
        return Ordering.from(new CardinalityComparator()); 
	}
	
	static class CardinalityComparator implements Comparator<PlanNode> { 
		public int compare(PlanNode o1, PlanNode o2) { 
		  // Doubles.compare puts NaN after every other value, including positive infinity, so
		  // nodes with unknown cardinality sort last in ascending order.
		  return Doubles.compare(o1.getCardinality().value(), o2.getCardinality().value());
		}
	}
	
	public static Ordering<PlanNode> orderByCost() {
        return Ordering.from(new CostComparator());
    }

	static class CostComparator implements Comparator<PlanNode> {
        @Override
        public int compare(PlanNode o1, PlanNode o2) {
            // Doubles.compare puts NaN costs last in ascending order.
            return Doubles.compare(o1.getCost(), o2.getCost());
        }
	}

	/**
	 * Returns a standard comparator for two PlanNodes. This uses the following chain of comparisons: (1) type; (2) sort variable; (3) assured
	 * variables; (4) toString;
	 * 
	 * This comparator is used when cost estimates cannot be obtained and no other information is available. It must give a stable static
	 * answer about the relative ordering.
	 */
	public static Comparator<PlanNode> comparator() {
	    return DefaultComparator.Instance;
	}

	enum DefaultComparator implements Comparator<PlanNode> {
	    Instance;
	    
	    /**
	     * The final toString comparison breaks ties between nodes equal on type, sort key and
	     * number of assured variables. Without it, such nodes would compare as equal and their
	     * order would depend on input order. Note that only the count of assured variables is
	     * compared, not the variables themselves.
	     */
	    public int compare(PlanNode o1, PlanNode o2) {
	        // we order by the type of node first, then by a natural ordering of the nodes
	        return ComparisonChain.start()
	                                        .compare(o1.getType(), o2.getType())
	                                        .compare(o1.getSortType().getSingleSortKey(), o2.getSortType().getSingleSortKey())
	                                        .compare(o1.getAssuredVars().size(), o2.getAssuredVars().size())
	                                        .compare(o1.toString(), o2.toString())
	                                        .result();
	    }
	}
	
	public enum Traverse {

        /**
         * Traverses into {@link ProjectionPlanNode} subqueries
         */
        SUBQUERY,

        /**
         * Traverses into the expression of a {@link FilterPlanNode}
         */
        FILTER
    }

	public static boolean any(final PlanNode theNode, final Predicate<PlanNode> thePred) {
	    AnyVisitor aVisitor = new AnyVisitor(thePred);
		theNode.accept(aVisitor);
		return aVisitor.isAny();
	}

	public static Set<Traverse> DEFAULT_TRAVERSE = EnumSet.of(Traverse.SUBQUERY);

	/**
	 * Same as {@code find(theNode, thePred, DEFAULT_TRAVERSE)}.
	 * 
	 * @see #find(PlanNode, Predicate, Set)
	 */
	public static Optional<PlanNode> find(final PlanNode theNode, final Predicate<PlanNode> thePred) {
		return find(theNode, thePred, DEFAULT_TRAVERSE);
	}


	/**
	 * Recursively searches for a plan node in the query tree that satisfies the given predicate.
	 *
	 * @param theNode the tree to search
	 * @param thePred the predicate
	 * @param theTraverse traversal options
	 * @return the matched node
	 */
	public static Optional<PlanNode> find(final PlanNode theNode, final Predicate<PlanNode> thePred, final Set<Traverse> theTraverse) {
        final MutableObject<PlanNode> result = new MutableObject<>();
        // setValue overwrites on every match, so find returns the last match in visit order, not
        // the first. When nothing matches, the value stays null and the Optional is empty.
        final FindVisitor aVisitor = new FindVisitor(thePred, theTraverse, result::setValue);
        theNode.accept(aVisitor);
		return Optional.ofNullable(result.getValue());
	}
	
    public static Set<PlanNode> findAll(final PlanNode theNode, final Predicate<PlanNode> thePred, final Set<Traverse> theTraverse) {
        final Set<PlanNode> found = new HashSet<>();
        // Matches are kept in a HashSet, so nodes that are equal collapse into one and visit order
        // is lost.
        final FindVisitor aVisitor = new FindVisitor(thePred, theTraverse, found::add);
        theNode.accept(aVisitor);
        return found;
    }

	/**
	 * @param theClass a PlanNode class
	 * @return a Predicate checking whether a node is an instance of the class
	 */
	public static Predicate<PlanNode> is(Class<? extends PlanNode> theClass) {
		return new Is(theClass);
	}

	public static Predicate<PlanNode> isJoin(final JoinType theJoinType) {
		return input -> input instanceof JoinPlanNode && ((JoinPlanNode) input).getJoinType() == theJoinType;
	}

	public static boolean isZLP(final PlanNode theNode) {
		// A zero-length path is a property path with minimum length 0 whose path is an EmptyNode.
		return theNode instanceof PropertyPathPlanNode
						&& ((PropertyPathPlanNode)theNode).getMinLength() == 0L
						&& ((PropertyPathPlanNode)theNode).getPath() instanceof EmptyNode;
	}

	/**
	 * @param theJoin the join node
	 * @param theType the join type
	 * @return <code>true</code> if the join is of the given type
	 */
	public static boolean isJoin(final JoinPlanNode theJoin, final JoinType theType) {
		return theJoin.getJoinType() == theType;
	}
	
	public static Predicate<PlanNode> isSorted() {
		return IsSorted;
	}

	public static BindingsBuilder bindingsBuilder() {
		return new BindingsBuilder();
	}

	public static class BindingsBuilder {
		private final IntObjectMap<Value> mBindings;

		public BindingsBuilder() {
			mBindings = CarrotUtil.newIntObjectMap();
		}

		public BindingsBuilder add(int theVar, Value theValue) {
			// Adding the same variable twice keeps the later value.
			mBindings.put(theVar, theValue);
			return this;
		}

		public BindingsBuilder add(com.selrobex.drasator.plan.ValuesPlanNode.Binding theBinding) {
			return add(theBinding.getVariable(), theBinding.getValue());
		}

		public com.selrobex.drasator.plan.ValuesPlanNode.Bindings build() {
			return new BindingsImpl(mBindings);
		}
	}

	/**
	 * @param theBinding the bindings
	 * @return An immutable Bindings instance
	 */
	public static com.selrobex.drasator.plan.ValuesPlanNode.Bindings bindings(ValuesPlanNode.Binding theBinding) {
		return PlanNodes.bindingsBuilder().add(theBinding).build();
	}

	public static com.selrobex.drasator.plan.ValuesPlanNode.Binding binding(int theVar, Value theValue) {
		return new BindingImpl(theVar, theValue);
	}

	/**
	 * A node with a null sort type counts as not sorted.
	 */
	private static final Predicate<PlanNode> IsSorted = theNode -> theNode.getSortType() != null && theNode.getSortType().isSorted();

	/**
	 * @param thePlanNode a node
	 * @return the node as a ScanNode, or null if it is not a scan
	 */
	public static ScanNode asScan(final PlanNode thePlanNode) {
		// Decides by the node type tag rather than by instanceof, and returns null for every
		// non-scan type.
		return (thePlanNode.getType() == PlanNodeType.Scan) ? (ScanNode) thePlanNode : null;
	}

	/**
	 * Visitor that checks whether any node of the tree matches the predicate.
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
		
		/**
		 * Leaf-like nodes (empty, property path, scan, singleton) are only tested and never
		 * descended into. Unary, binary, property-function and scope nodes are descended into only
		 * when they do not match themselves. Sibling subtrees are still visited after a match, and
		 * `any` is never reset once set.
		 */
		@Override
		protected void defaultVisit(final PlanNode theNode) {
			if (mPredicate.test(theNode)) {
				any = true;
			}
		}
		
		@Override
		public void visit(EmptyNode theNode) {
			if (mPredicate.test(theNode)) {
				any = true;
			}
		}
		
		@Override
		public void visit(PropertyPathPlanNode theNode) {
			if (mPredicate.test(theNode)) {
				any = true;
			}
		}

		@Override
		protected void unaryVisit(UnaryPlanNode theNode) {
		    if (mPredicate.test(theNode)) {
                any = true;
            }
            else {
                super.unaryVisit(theNode);
            }
		}

		@Override
		protected void binaryVisit(final BinaryPlanNode theNode) {
	        if (mPredicate.test(theNode)) {
	            any = true;
	        }
	        else {
	            super.binaryVisit(theNode);
	        }
	    }

		@Override
        public void visit(PropertyFunctionPlanNode theNode) {
            if (mPredicate.test(theNode)) {
                any = true;
            }
            else {
                // A property-function node is traversed as a unary node.
                super.unaryVisit(theNode);
            }
        }

        @Override
        public void visit(ScanNode theNode) {
            if (mPredicate.test(theNode)) {
                any = true;
            }
        }

        @Override
        public void visit(ScopeNode theNode) {
            if (mPredicate.test(theNode)) {
                any = true;
            }
            else {
                super.visit(theNode);
            }
        }
        
        @Override
        public void visit(SingletonNode theNode) {
            if (mPredicate.test(theNode)) {
                any = true;
            }
        }
	}

	/**
	 * <p>A visitor for finding nodes matching a predicate.</p>
	 *
	 */
	private static class FindVisitor extends BasePlanNodeVisitor {

		private final Predicate<PlanNode> mPredicate;
        private final Consumer<? super PlanNode> mMatchCallback;
		private final boolean mTraverseIntoSubqueries;
        private final ExpressionVisitor mExprVisitor;

		private FindVisitor(final Predicate<PlanNode> thePredicate,
                            final Set<Traverse> theTraverse,
                            final Consumer<? super PlanNode> matchCallback) {
			mPredicate = thePredicate;
			mTraverseIntoSubqueries = theTraverse.contains(Traverse.SUBQUERY);
			mExprVisitor = !theTraverse.contains(Traverse.FILTER)
                                        ? null
                                        : new BaseExpressionVisitor() {
                                                @Override
                                                public void visit(Exists theExpr) {
                                                    theExpr.getNode().accept(FindVisitor.this);
                                                }
                                            };
			mMatchCallback = matchCallback;
		}

		/**
		 * A node that matches is reported and its subtree is not searched. Nested matches below a
		 * match are therefore never returned.
		 */
		@Override
		protected void defaultVisit(final PlanNode theNode) {
			if (mPredicate.test(theNode)) {
				mMatchCallback.accept(theNode);
			}
		}

	    @Override
		public void visit(final ModifyPlanNode theNode) {
			if (mPredicate.test(theNode)) {
				mMatchCallback.accept(theNode);
			} else {
				// The where, delete and insert parts are searched in that order. This order
				// decides which match find reports.
				theNode.getWhere().accept(this);
				// TODO: what if delete is applied?
				// a DELETE-only or INSERT-only modify has no template of the other kind
				if (theNode.getDelete() != null) {
					theNode.getDelete().accept(this);
				}
				if (theNode.getInsert() != null) {
					theNode.getInsert().accept(this);
				}
			}
		}

	    @Override
	    public void visit(final ProjectionPlanNode theNode) {
	        if (mPredicate.test(theNode)) {
	            mMatchCallback.accept(theNode);
	        } else if (mTraverseIntoSubqueries) {
	            super.unaryVisit(theNode);
	        }
	    }

        @Override
        public void visit(final FilterPlanNode theNode) {
            if (mPredicate.test(theNode)) {
                mMatchCallback.accept(theNode);
            } else {
                // With FILTER traversal, the plan inside each EXISTS in the constraint is searched
                // with this same visitor before the filter's argument.
                if (mExprVisitor != null) {
                    theNode.getConstraint().accept(mExprVisitor);
                }
                super.unaryVisit(theNode);
            }
        }
        
        @Override
        public void visit(ScopeNode theNode) {
            if (mPredicate.test(theNode)) {
                mMatchCallback.accept(theNode);
            }
            else {
                super.visit(theNode);
            }
        }
	}
	
    public static boolean isKnownCost(double theCost) {
        // False for NaN and for both infinities. For example, 12.5 gives true, and NaN or
        // -Infinity give false.
        return !Double.isNaN(theCost) && Double.compare(theCost, Double.POSITIVE_INFINITY) != 0 && !Double.isInfinite(theCost);
    }

    /**
     * Unwraps nested scopes that hold a single node and have no context.
     *
     * @param theNode a node
     * @return the innermost node that is not such a scope
     */
    public static PlanNode nodeOrScopeUnwrapped(PlanNode theNode) {
        // Unwraps repeatedly, so a scope inside a scope inside a scope yields the innermost node.
        // It stops at a scope with a context or more than one node, because unwrapping that scope
        // would lose its context or its other members.
        while ( theNode instanceof ScopeNode ) {
            ScopeNode aScope = (ScopeNode)theNode;
            if ( aScope.getSize() == 1 && aScope.getContext() == null )
                theNode = aScope.getAllNodes().iterator().next();
            else
                break;
        }
        return theNode;
    }

    /**
     * If the given node is not a {@link ScopeNode}, if will be wrapped using {@link PlanNodes#scopeOf}
     *
     * @param theNode a node
     * @return the node wrapped in a scope
     */
    public static ScopeNode scopeOrNodeWrapped(final PlanNode theNode) {
        if (theNode instanceof ScopeNode) {
            return (ScopeNode) theNode;
        }
        else {
            // Uses the varargs scopeOf, so the node is joined into a new scope rather than added
            // as a scan.
            return scopeOf(theNode);
        }
    }

    /**
     * creates a well balanced union of the given nodes. each union will join a single scoped plan node.
     *
     * @param theNodes nodes to join
     * @return a well balanced union
     */
    public static PlanNode createBalancedUnion(final List<PlanNode> theNodes) {
        // An empty list gives an EmptyNode rather than a union.
        if (theNodes.isEmpty()) {
            return empty();
        }
        else {
            return createBalancedUnion(theNodes, 0, theNodes.size());
        }
    }

    /**
     * Builds a tree of {@link UnionPlanNode}s that is potentially large for children of the union node, but potentially
     * better balanced than our left join style union.
     *
     * @param nodes the set of nodes
     * @param start inclusive start
     * @param end  exclusive end
     * @return a plan node that is the root of the tree of unions from nodes[start, end);
     */
    private static PlanNode createBalancedUnion(final List<PlanNode> nodes, final int start, final int end) {
        // Builds the union tree over the half-open range [start, end) by splitting at the
        // midpoint. For 5 nodes, [0,5) splits at mid 2 into [0,2) and [2,5), and [2,5) splits at
        // mid 3 into [2,3) and [3,5). The range is never empty here: the public overload handles
        // an empty list, and any range of two or more nodes splits into two non-empty halves.
        final int size = end - start;
        if (size == 1) {
            // A single node is returned as is, without a union or a scope.
            return nodes.get(start);
        }
        if (size == 1) {
            return union(nodes.get(start), nodes.get(start + 1));
        }
        final int mid = (start + end) / 2;
        // Each half is wrapped with scopeOf, so every union child is a scope around one node.
        // flattenUnion unwraps exactly this shape.
        final PlanNode left = scopeOf(createBalancedUnion(nodes, start, mid));
        final PlanNode right = scopeOf(createBalancedUnion(nodes, mid, end));

        return union(left, right);
    }

    /**
     * Transforms an input iterable with children which are possibly {@link UnionPlanNode} trees into a list of children
     * that are each not {@link UnionPlanNode} trees.
     *
     * @param nodes possibly union plan nodes
     * @return non-union children of the possibly union node
     */
    private static List<PlanNode> flattenUnions(final Iterable<PlanNode> nodes) {
        final List<PlanNode> flattened = Lists.newArrayList();

        for (final PlanNode node : nodes) {
            flattenUnion(node, flattened);
        }

        return flattened;
    }

    /**
     * If the given PlanNode is a single-node scope holding a UnionPlanNode, it is flattened, recursively, into a set of
     * non-UnionPlanNode nodes. Every node along the way that is not such a union is added to the flattened output
     * collection.
     *
     * @param theNode a {@link ScopeNode} or {@link UnionPlanNode}
     * @param theFlattened the flattened output tree
     */
    private static void flattenUnion(final PlanNode theNode,
                                     final Collection<PlanNode> theFlattened) {
        // Only a union wrapped in a single-node scope is flattened, and the recursion applies the
        // same rule to the union's children. A bare UnionPlanNode that is not inside such a scope
        // is kept as one item. The scope, not the unwrapped node, is what gets added.
        final PlanNode aScopeNode = getSingleScopeNode(theNode);
        if (aScopeNode != null) {
            if (aScopeNode instanceof UnionPlanNode) {
                final UnionPlanNode aUnion = (UnionPlanNode) aScopeNode;
                flattenUnion(aUnion.getLeft(), theFlattened);
                flattenUnion(aUnion.getRight(), theFlattened);
            } else {
                theFlattened.add(theNode);
            }
        } else {
            theFlattened.add(theNode);
        }
    }

    /**
     * Unwraps a scope with a single node and returns that node. The method returns null if the input node is not a
     * scope node with a single child.
     *
     * @param theNode a possibly scope node
     * @return the child of the plan node, if it was a single scope node, or null
     */
    private static PlanNode getSingleScopeNode(final PlanNode theNode) {
        // Unlike nodeOrScopeUnwrapped, this does not look at the scope's context.
        if (theNode instanceof ScopeNode && ((ScopeNode) theNode).getSize() == 1) {
            return ((ScopeNode) theNode).getAllNodes().iterator().next();
        } else {
            return null;
        }
    }

    /**
     * Creates a union of nodes and eliminates unnecessary scopes within the tree.
     * 
     * @param theNodes the nodes to join
     * @return the union of the nodes
     */
    public static PlanNode createNonRedundantUnion(final Iterable<PlanNode> theNodes) {
        final List<PlanNode> aResultNodes = Lists.newArrayList();

        final Iterable<PlanNode> aInputNodes = flattenUnions(theNodes);

        // Compares every branch with every other branch, so the work grows with the square of the
        // branch count. Each other branch that is a ScopeNode is tested against the current
        // result, not against the original branch, so removals from earlier passes carry forward.
        for (PlanNode aNode : aInputNodes) {
            PlanNode aResultNode = aNode;
            for (PlanNode aOtherNode : aInputNodes) {
                // Branches are compared by identity, so only the very same instance is skipped.
                if (aNode != aOtherNode) {
                    if (aOtherNode instanceof ScopeNode) {
                        final Collection<PlanNode> aScopeNodes = ((ScopeNode) aOtherNode).getAllNodes();
                        // A scope inside this branch is redundant when its nodes include every
                        // node of the other branch's scope and at least one more. For { ?s a :X } UNION { ?s a :X ; a :Y
                        // }, the second branch's scope holds both scans, including the first
                        // branch's only scan, so it becomes empty.
                        Predicate<ScopeNode> aRedundancyChecker = theNode -> theNode.getAllNodes().containsAll(aScopeNodes)
                                                                             && !aScopeNodes.containsAll(theNode.getAllNodes());
                        PlanNode aNewResult = removeRedundantScope(aResultNode, aRedundancyChecker);
                        if (aNewResult != aResultNode && LOGGER.isDebugEnabled()) {
                            LOGGER.debug("Root node:\n {}", PlanUtil.toString(aResultNode));
                            LOGGER.debug("Other node:\n {}", PlanUtil.toString(aOtherNode));
                            LOGGER.debug("Simplified:\n {}", PlanUtil.toString(aNewResult));
                        }
                        aResultNode = aNewResult;
                    }
                }
            }
            // A branch whose redundant scopes collapsed it to an EmptyNode adds nothing to the
            // union, so it is dropped before the union is built.
            if (aResultNode.getType() != PlanNodeType.Empty) {
                aResultNodes.add(aResultNode);
            }
        }

        return createBalancedUnion(aResultNodes);
    }

    /**
     * Replaces scope nodes matching a predicate with empty nodes. This can be used to replace redundant scope nodes - for
     * example, consider this query:
     *
     * <pre>
     *     SELECT * {
     *      { ?s a :X } UNION { ?s a :X ; a :Y }
     *     }
     * </pre>
     * 
     * The second block is redundant as any results it produces will already be produced by the first block. This method
     * allows to replace scope nodes containing the results that are already produced by another node (i.e. {a :X; a :Y})
     * with the empty node.
     * 
     * @param theRootNode the root of the tree
     * @param theRedundancyChecker the predicate selecting redundant scopes
     * @return the updated tree
     */
    private static PlanNode removeRedundantScope(final PlanNode theRootNode, final Predicate<ScopeNode> theRedundancyChecker) {
        // A MutableBoolean is used because the anonymous visitor can only capture effectively
        // final locals.
        final MutableBoolean hasRedundancy = new MutableBoolean(false);
        final TransformingPlanNodeVisitor aVisitor = new TransformingPlanNodeVisitor() {
            @Override
            protected PlanNode transform(ScopeNode theNode) {
                // A matching scope is replaced whole, so no scope inside it is examined.
                if (theRedundancyChecker.test(theNode)) {
                    hasRedundancy.setTrue();
                    return PlanNodes.empty();
                }
                return super.transform(theNode);
            }
        };
        final PlanNode aResult = TransformingPlanNodeVisitor.transform(theRootNode, aVisitor);
        // Returning the untouched root when nothing matched lets callers detect a change by
        // identity, as the debug logging above does. The empty-node pass runs only after a
        // replacement, to fold the inserted EmptyNodes into the tree.
        return hasRedundancy.isTrue() ? TransformingPlanNodeVisitor.transform(aResult, EMPTY_NODE_OPTIMIZER) : theRootNode;
    }

    /**
     * Applies the function `f` to the QueryTerm of each position (subject, predicate, object, context) in the input ScanNode.
     *
     * @param node a ScanNode instance
     * @param f a function
     * @return a modified ScanNode
     */
    public static ScanNode mapOverScanTerms(final ScanNode node, final UnaryOperator<QueryTerm> f) {
        final UnaryOperator<QueryTerm> wrappedF = Functional.<QueryTerm>wrapPartialWithIdentity(f)::apply;

        // The function is applied to the subject, predicate, object and context in that order. All
        // other builder settings are copied from the node.
        return node.toBuilder()
                   .subject(wrappedF.apply(node.getSubject()))
                   .predicate(wrappedF.apply(node.getPredicate()))
                   .object(wrappedF.apply(node.getObject()))
                   .context(wrappedF.apply(node.getContext()))
                   .build();
    }

}
