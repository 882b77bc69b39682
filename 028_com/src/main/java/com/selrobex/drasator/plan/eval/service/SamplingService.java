/*
 * Reads sampling parameters and one triple pattern from a service body, then answers the pattern
 * with a sample of matching quads taken from a storage index. The nested query's constructor walks
 * the body with a plan visitor: each scan whose constant predicate starts with a parameter IRI
 * sets size, total estimate, mode or ratio, and the single other scan becomes the pattern. At
 * evaluation it picks a ternary index order for the pattern and fills in a total-size estimate
 * from statistics when none was given. It then builds a sampling iterator and binds each quad's
 * positions into one reused solution. The builder rebuilds the query from its service term and
 * body, so the constructor parses the parameters again.
 */
package com.selrobex.drasator.plan.eval.service;

import com.carrotsearch.hppc.IntObjectMap;
import com.carrotsearch.hppc.cursors.IntObjectCursor;
import com.selrobex.common.base.Options;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IteratorBuilder;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.SampleMode;
import com.selrobex.drasator.index.TernaryIndex;
import com.selrobex.drasator.index.mvcc.NativeTernaryIndex;
import com.selrobex.drasator.index.statistics.Accuracy;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.index.statistics.TriplePatternStatistics;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopedDataset;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.util.ExplainRenderer;
import com.google.inject.Inject;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;
import com.drasator.stark.impl.DoubleLiteral;
import com.drasator.stark.impl.LongIntegerLiteral;
import com.drasator.stark.impl.StringLiteral;
import com.drasator.stark.query.MalformedQuery;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.mutable.MutableDouble;
import org.apache.commons.lang3.mutable.MutableLong;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Implements a secondary storage sampling service.</p>
 */
public final class SamplingService extends SingleQueryService {

    private static final Logger LOGGER = LoggerFactory.getLogger(SamplingService.class);

    /**
     * Parameter IRIs are built from this prefix, and the visitor matches them with startsWith, so
     * any predicate beginning with a parameter IRI is read as that parameter.
     */
    public static final String PREFIX = "tag:drasator:api:sample:";

    /**
     * Maximum number of samples, read from a long integer literal; it must be non-negative and
     * defaults to 1000.
     */
    public static final String PARAM_SIZE = PREFIX + "size";

    /**
     * User-supplied total size estimate; the default 0 means evaluation falls back to triple
     * pattern statistics.
     */
    public static final String PARAM_TOTAL_EST = PREFIX + "total";

    /**
     * Mode name from a string literal, upper-cased and looked up in SampleMode; RANDOM when
     * absent.
     */
    public static final String PARAM_MODE = PREFIX + "mode";
    
    /**
     * Ratio from a double literal, checked to lie in [0.0, 1.0]; defaults to 0.5.
     */
    public static final String PARAM_RATIO = PREFIX + "ratio";

    @Inject
    public SamplingService() {}

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canEvaluate(final IRI theServiceIri) {
        // The match is by exact string, so the service IRI is the prefix without its trailing
        // colon, and the parameter IRIs themselves never match.
        return theServiceIri.toString().equals("tag:drasator:api:sample");
    }

	@Override
	public boolean answersSparqlQueries() {
		return false;
	}
	
    /**
     * {@inheritDoc}
     */
    @Override
    public ServiceQuery createQuery(IRI theIri, PlanNode theBody) {
        return new SamplingServiceQuery(theIri, theBody);
    }

    /**
     * <p>
     * Implementation of a service query calling a storage API to get samples.
     * </p>
     */
    public static class SamplingServiceQuery extends BatchingJoinArgServiceQuery {
     
    	/**
    	 * Triple pattern we sample on
    	 */
        private ScanNode mTripleScanNode;
        /**
         * Terms of the sampled pattern, set by the visitor; mQueryTermX stays null when the body
         * has no pattern scan, which the constructor turns into an error.
         */
        private QueryTerm mQueryTermX;
        private QueryTerm mQueryTermY;
        private QueryTerm mQueryTermZ;
        private QueryTerm mQueryTermCtx;

        /**
         * Maximum number of samples
         */
        private final long mMaxSamples;

        /**
         * Estimated total size
         */
        private final long mTotalSizeEst;
        
        /**
         * The ratio of files we are willing for sampling to consider
         */
        private final double mFileRatio;
        
        /**
         * Sample mode
         */
        private final SampleMode mMode; 

        private static final long DEFAULT_MAX_SAMPLES = 1000;
        
        private static final long DEFAULT_TOTAL_EST = 0;
        
        private static final double DEFAULT_RATIO = 0.5;
        
        public SamplingServiceQuery(final IRI theServiceIri, final PlanNode theBody) {
            super(theServiceIri, theBody);
            // The anonymous visitor cannot assign the constructor's locals or the final fields, so
            // it writes into these mutable holders, and the finals are set after the walk.
            MutableLong samples = new MutableLong(DEFAULT_MAX_SAMPLES);
            MutableDouble pSSTSample = new MutableDouble(DEFAULT_RATIO);
            MutableLong totalSizeEst = new MutableLong(DEFAULT_TOTAL_EST);
            StringBuilder mode = new StringBuilder();
            theBody.accept(new BasePlanNodeVisitor() {

            	// Guards that only one non-parameter scan is accepted; a second such scan throws.
            	boolean didSetSPOC = false;
                @Override
                public void visit(ScanNode scan) {
                	if (scan.getPredicate().isConstant()) {
                		String predicate = scan.getPredicate().getValue().stringValue();
                		QueryTerm object = scan.getObject();
                		// A value that is not a constant, is an error value or has the wrong
                		// literal type is ignored and the default stays, e.g. a size given as a
                		// variable leaves 1000.
                		if (predicate.startsWith(PARAM_SIZE)) {
                			if (object.isConstant() && !object.getValue().isError()) {
                				Value val = object.getValue().value();
                				if (val instanceof LongIntegerLiteral) {
                					samples.setValue(((LongIntegerLiteral) val).longValue());
                                }
                            }
                			// Checked right after the value is set, so a literal such as -5 fails
                			// here with the offending term in the message.
                			if (samples.longValue() < 0)
                				throw new MalformedQuery(String.format("Invalid value as a size %s, should be non-negative long integer", object));
                			return;
                        }
                		if (predicate.startsWith(PARAM_TOTAL_EST)) {
                			if (object.isConstant() && !object.getValue().isError()) {
                				Value val = object.getValue().value();
                				if (val instanceof LongIntegerLiteral) {
                					totalSizeEst.setValue(((LongIntegerLiteral) val).longValue());
                                }
                			}
                			return;
                		}
                		if (predicate.startsWith(PARAM_MODE)) {
                			if (object.isConstant() && !object.getValue().isError()) {
                				Value val = object.getValue().value();
                				if (val instanceof StringLiteral) {            					
                					mode.replace(0, mode.length(), ((StringLiteral) val).label());
                                }
                			}
                			return;
                		}
                		if (predicate.startsWith(PARAM_RATIO)) {
                			if (object.isConstant() && !object.getValue().isError()) {
                				Value val = object.getValue().value();
                				if (val instanceof DoubleLiteral) {         					
                					pSSTSample.setValue(((DoubleLiteral) val).doubleValue());
                                }
                			}
                			// A double such as 1.5 is rejected here, while a non-double literal
                			// such as integer 1 is ignored and leaves 0.5 in place.
                			if (pSSTSample.getValue() < 0.0 || pSSTSample.getValue() > 1.0)
                				throw new MalformedQuery(String.format("Invalid value as ratio %s, should be in [0.0, 1.0]", object));
                			return;
                		}
                	}
                	// A scan reaches this point when its predicate is a variable or a constant
                	// that matches no parameter IRI.
                	if (didSetSPOC)
                		throw new MalformedQuery("There can be only one triple pattern to sample from");
                    mQueryTermX = scan.getSubject();
                    mQueryTermY = scan.getPredicate();
                    mQueryTermZ = scan.getObject();
                    mQueryTermCtx = scan.getContext();
                    mTripleScanNode = scan;
                    didSetSPOC = true;
                }
            });
            if (mQueryTermX == null)
            	throw new MalformedQuery("No triple pattern found in sampling service");
            mMaxSamples = samples.getValue();
            if (mMaxSamples < 0)
            	throw new MalformedQuery("Invalid size of the sample");
            mTotalSizeEst = totalSizeEst.getValue();
            if (mode.length() > 0) {
                try {
                	// Upper-casing lets "random" select RANDOM; an unknown name raises
                	// IllegalArgumentException, rethrown as MalformedQuery.
                	mMode = SampleMode.valueOf(mode.toString().toUpperCase());
                } 
                catch (IllegalArgumentException e) {
                	throw new MalformedQuery(String.format("Invalid value for the sample mode: %s", mode));
                }
            } else {
            	mMode = SampleMode.RANDOM;
            }
            mFileRatio = pSSTSample.getValue();
            LOGGER.trace("Creating sampling node mode: {} samples: {}", mMode.toString(), mMaxSamples);
        }

        @Override
        public boolean isBodySparqlQuery() {
            return false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Cardinality estimateCardinality(ConnectableConnection theConn, Options theOptions) {
            // The estimate is the requested sample size and does not depend on the data, e.g. 1000
            // by default.
            return Cardinality.of(mMaxSamples, Accuracy.MOSTLY_ACCURATE);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String explain(PlanVarInfo theVarInfo) {
            ExplainRenderer aRenderer = new ExplainRenderer(false);
            aRenderer.setNamespaces(getNamespaces());
            String term = aRenderer.renderNode(mTripleScanNode, theVarInfo);
            // Drops the renderer's last character before embedding the pattern; with defaults this
            // yields "Sample(<pattern>, 1000, RANDOM, 0.50)", with Locale.US keeping the decimal
            // point a dot.
            return String.format(Locale.US, "Sample(%s, %d, %s, %.2f)", term.substring(0, term.length() - 1), mMaxSamples, mMode.toString(), mFileRatio);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected SolutionIterator<Solution> evaluateBatch(ExecutionContext theContext, PlanVarInfo theVarInfo) {
            // Active graph ids for the pattern's scope and context; the comparison against
            // ID.ALL_GRAPHS below is by reference.
            long[] aTranslatedActiveGraph = PlanUtil.getActiveGraph(mTripleScanNode.getScope(), mTripleScanNode.getContext(), theContext.getCachedActiveGraph(), theContext.getMappings());
            IndexReader reader = theContext.getReader();
            Set<IndexOrder> orders = new HashSet<>();
            for (IndexOrder o : reader.getOrders()) {
            	// Only ternary orders are kept, and context-last orders are dropped unless the
            	// active graph is ID.ALL_GRAPHS.
            	if (o.isTernary() && !(o.isContextLast() && aTranslatedActiveGraph != ID.ALL_GRAPHS))
            		orders.add(o);
            }
            ScopedDataset dataset = new ScopedDataset(theContext.getCachedActiveGraph().getQueryDataset(), mTripleScanNode.getScope());
            // Groups the candidate orders by the sort type they would give for this pattern's
            // bound and unbound positions.
            IntObjectMap<List<IndexOrder>> aSortToOrders = PlanUtil.getPossibleSortType(orders, mQueryTermX, mQueryTermY, mQueryTermZ, mQueryTermCtx, dataset, reader.hasSingleContext(), theVarInfo);
            TernaryIndex tern = null;
            // The break leaves only the inner loop, so each non-empty list offers its first order
            // and the one from the last list visited is kept.
            for (IntObjectCursor<List<IndexOrder>> list : aSortToOrders)
            	for (IndexOrder o : list.value) {
            		tern = theContext.getReader().getTernaryIndex(o);
            		break;
            	}
            if (tern == null)
            	throw new MalformedQuery("Found no valid index order for sampling");
            // Sampling is only done on a NativeTernaryIndex; other index types raise
            // UnsupportedOperationException.
            if (! (tern instanceof NativeTernaryIndex))
            	throw new UnsupportedOperationException("The storage backend does not support sampling.");
            long totalEst = mTotalSizeEst;
            // Zero means no user estimate, so statistics are asked; their value is used only when
            // known, at least PROBABLY_ACCURATE and above 1, e.g. 2.0 gives 2, while 1.0 leaves 0
            // for the builder.
            if (totalEst == 0) {
            	TriplePatternStatistics aStats = reader.getStatistics().getTriplePatternStatistics();
            	Cardinality c =
                    aStats.estimate(reader, mQueryTermX, mQueryTermY, mQueryTermZ, aTranslatedActiveGraph);
            	if (c.isKnown() && c.accuracy().isAtLeastAsAccurateAs(Accuracy.PROBABLY_ACCURATE) && c.value() > 1) {
            		totalEst = (long) c.value();
            		LOGGER.trace("Using triple pattern estimate: {}", c);
            	}
            } else {
            	LOGGER.trace("Using user-provided triple pattern estimate: {}", totalEst);
            }           
                    
            // The builder is given the chosen index's order, and the term index of each pattern
            // position, so it reads quads in that order and keeps those matching the active
            // graphs.
            final SkippingIterator<Quad> skipping = IteratorBuilder.createSampling(reader, tern.order(), theContext.getMonitor())
                    .samples(mMaxSamples)
                    .estimatedTotal(totalEst)
                    .mode(mMode)
                    .ratio(mFileRatio)
                    .first(mQueryTermX.getIndex())
                    .second(mQueryTermY.getIndex())
                    .third(mQueryTermZ.getIndex())
                    .contexts(aTranslatedActiveGraph)
                    .iterator();

            // One solution object is reused for every result, and next overwrites its variables in
            // place, so a caller must copy it before advancing.
            final Solution solution = theContext.getSolutionFactory().variables(mTripleScanNode.getAllVars()).newSolution();
            
            return new SolutionIterator<Solution>() {

                @Override
                public SortType getSortType() {
                    // Samples come in no defined order, so none is claimed.
                    return SortType.UNSORTED;
                }

                @Override
                public void close() throws RuntimeException {
                    // Releases the sampling iterator; nothing else is held.
                    skipping.close();
                }

                @Override
                public Solution next() {
                    Quad q = skipping.next();
                    // Only variable positions are bound, since constants are fixed by the pattern;
                    // the context is bound only when the pattern has one and it is a variable.
                    if (mQueryTermX.isVariable())
                        solution.set(mQueryTermX.getName(), q.getX());
                    if (mQueryTermY.isVariable())
                        solution.set(mQueryTermY.getName(), q.getY());
                    if (mQueryTermZ.isVariable())
                        solution.set(mQueryTermZ.getName(), q.getZ());
                    if (mQueryTermCtx != null && mQueryTermCtx.isVariable())
                        solution.set(mQueryTermCtx.getName(), q.getContext());
                    return solution;
                }

                @Override
                public boolean hasNext() {
                    return skipping.hasNext();
                }
            };
        }

        @Override
        public PlanNodeBodyServiceQueryBuilder toBuilder() {
            // Only the service term and body are carried over, and build parses the parameters
            // from the body again.
            return new SamplingServiceQueryBuilder().serviceTerm(serviceTerm()).body(body());
        }
    }

    private static class SamplingServiceQueryBuilder extends PlanNodeBodyServiceQuery.PlanNodeBodyServiceQueryBuilder {
    	
        @Override
        public SamplingServiceQuery build() {
            // The service term's value must be an IRI, or the cast fails.
            return new SamplingServiceQuery((IRI) mServiceTerm.getValue().value(), mBody);
        }
    }


    @Override
    public boolean respectsNamedGraphSecurity() {
        return false;
    }
}
