package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.JoinType;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.SlicePlanNode;
import com.selrobex.drasator.query.hints.CoreHints;
import com.selrobex.drasator.query.hints.Hints;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Take limits and joins algorithm hints, and pick a strategy for each join based on those
 */
public class JoinStrategyAwareOptimizer extends OptimizingVisitor {

  /**
   * Join types disabled under a streaming strategy. Types without an entry map to null through
   * get.
   */
  static final Map<JoinType, JoinTypeState> PIPELINE_BREAKERS = ImmutableMap.of(JoinType.Hash, JoinTypeState.DISABLED,
                                                                                JoinType.GraceHash, JoinTypeState.DISABLED,
                                                                                JoinType.SortMerge, JoinTypeState.DISABLED);

  /**
   * The join algorithms which we are explicitly prohibited (by hint) from picking.
   */
  private Map<JoinType, JoinTypeState> mRestrictedJoinAlgos;

  /**
   * If the active LIMIT plus OFFSET is not below {@code mStreamingLimit},
   * then we cannot assume we can do a full streaming evaluation.
   */
  private long mStreamingLimit;

  /**
   * Join choice strategy explicitly requested by hint, if any
   */
  private JoinChoiceStrategy.Config mExplicitStrategyConfig = null;

  /**
   * Current numeric LIMIT at any given point in the tree traversal, or -1 if there is none.
   */
  private long mCurrentLimit;

  /**
   * Current OFFSET at any given point in the tree traversal.
   */
  private long mCurrentOffset;

  /**
   * As ordering and grouping need to iterate over their entire scope (i.e. materialization of entire child node)
   * for correct results -- we mark any time we enter such nodes as incompatible with a limit nested inside them.
   */
  protected boolean mIterateAll;

  /**
   * Constructor
   *
   * @param theContext optimization context
   */
  public JoinStrategyAwareOptimizer(final OptimizationContext theContext) {
    // These defaults stay in force when there are no hints, and mRestrictedJoinAlgos then remains
    // null, meaning no restriction. Query hints reach the plan as HintNodes (transform(HintNode)).
    mStreamingLimit = CoreHints.StreamingJoinStrategyLimitHint.DEFAULT_LIMIT;
    mCurrentLimit = -1;
    mCurrentOffset = 0;
  }

  @Override
  protected PlanNode transform(final SlicePlanNode theNode) {
    // Limit and offset are saved and restored, so a slice affects only its own subtree. A slice
    // without a limit keeps the enclosing limit but still replaces the offset.
    long aOldLimit = mCurrentLimit;
    long aOldOffset = mCurrentOffset;

    try {
      if (theNode.hasLimit()) {
        mCurrentLimit = theNode.getLimit();
      }
      mCurrentOffset = theNode.getOffset();

      return super.transform(theNode);
    } finally {
      mCurrentLimit = aOldLimit;
      mCurrentOffset = aOldOffset;
    }
  }

  @Override
  protected PlanNode transform(final GroupPlanNode theNode) {
    // Grouping needs its whole input, so any limit inside it cannot be used to stream; the flag is
    // restored on exit.
    boolean old = mIterateAll;
    try {
      mIterateAll = true;
      return super.transform(theNode);
    }
    finally {
      mIterateAll = old;
    }
  }

  @Override
  protected PlanNode transform(final OrderPlanNode theNode) {
    boolean old = mIterateAll;
    try {
      mIterateAll = true;
      return super.transform(theNode);
    }
    finally {
      mIterateAll = old;
    }
  }

  @Override
  protected PlanNode transform(final HintNode theNode) {
    Map<JoinType, JoinTypeState> aPrevious = mRestrictedJoinAlgos;
    Map<JoinType, JoinTypeState> aNextBanned = CoreHints.getProhibitedJoins(theNode);
    long aOldStreamingLimit = mStreamingLimit;
    mStreamingLimit = Hints.getHintValue(theNode, CoreHints.STREAMING_JOIN_STRATEGY_LIMIT_HINT, (int) mStreamingLimit);

    JoinChoiceStrategy.Config aOldConfig = mExplicitStrategyConfig;
    // With the current value as the default, an explicit strategy from an enclosing hint scope
    // carries into this one unless the hint is given again here.
    mExplicitStrategyConfig = Hints.getHintValue(theNode,
                                                 CoreHints.JOIN_CHOICE_STRATEGY_HINT,
                                                    mExplicitStrategyConfig);

    // New bans are merged with inherited ones. putAll runs last, so on a conflict the inherited
    // state wins. When there are no new bans, the inherited map is reused as is.
    if (mRestrictedJoinAlgos != null) {
      if (aNextBanned.isEmpty()) {
        aNextBanned = mRestrictedJoinAlgos;
      } else {
        aNextBanned.putAll(mRestrictedJoinAlgos);
      }
    }
    mRestrictedJoinAlgos = aNextBanned;


    try {
      return unaryTransform(theNode);
    }
    finally {
      // All three settings are restored even if the transform throws, so hints never leak outside
      // this node's subtree.
      mRestrictedJoinAlgos = aPrevious;
      mStreamingLimit = aOldStreamingLimit;
      mExplicitStrategyConfig = aOldConfig;
    }
  }

  static JoinChoiceStrategy strategyFromConfig(final JoinChoiceStrategy.Config theConfig) {
    switch (theConfig) {
      case Streaming:
        // Only the pipeline breakers are disabled here; bans from hints are not applied to an
        // explicit Streaming choice.
        return new RestrictedJoinChoiceStrategy(PIPELINE_BREAKERS);
      case Economic:
        return new MemorySavingJoinChoiceStrategy();
      default:
        return new MainJoinChoiceStrategy();
    }
  }

  public boolean streamingPreferable() {
    if (mExplicitStrategyConfig == JoinChoiceStrategy.Config.Streaming) {
      return true;
    }

    // A limit of -1 means there is no active limit.
    boolean limitPresent = mCurrentLimit >= 0;

    // If a) there is an active limit
    return limitPresent
      // b) the active limit does not sit over an operator requiring exhaustive traversal (e.g. sort, group etc)
      && !mIterateAll
      // c) the limit is below the streaming limit value
      && (mCurrentLimit + mCurrentOffset) < mStreamingLimit;
  }

  protected JoinChoiceStrategy getJoinChoiceStrategy() {
    // An explicit strategy from a hint takes precedence over limits and banned join types.
    if (mExplicitStrategyConfig != null) {
      return strategyFromConfig(mExplicitStrategyConfig);
    }

    if (streamingPreferable()) {
      // The pipeline-breaking algorithms are prohibited, and so select a strategy accounting for the prohibition
      Map<JoinType, JoinTypeState> combined = PIPELINE_BREAKERS;

      // Keep any restrictions given by hint in force as well
      if (mRestrictedJoinAlgos != null) {
        // PIPELINE_BREAKERS is immutable, so it is copied before adding hint states. Hint states
        // overwrite its entries for the same type.
        combined = Maps.newEnumMap(combined);
        combined.putAll(mRestrictedJoinAlgos);
      }

      // Only restrict if there are any join algorithms still to choose from
      if (combined.size() < (JoinType.values().length)) {
        return new RestrictedJoinChoiceStrategy(combined);
      }
    }

    // A null map means no join type is restricted.
    return mRestrictedJoinAlgos == null ? new MainJoinChoiceStrategy() : new RestrictedJoinChoiceStrategy(mRestrictedJoinAlgos);
  }



}
