/*
 * Turns a property path tree into a query plan by recursing on the kind of path, and tests rule
 * clauses for transitive, reflexive and symmetric shape. A predicate step becomes a PSO-ordered
 * scan, and an inverse step swaps the two ends. A sequence chains fresh intermediate variables and
 * joins the steps, while an alternative unions its branches. The `*`, `+` and `?` paths build
 * property-path nodes with a minimum length, and they add a zero-length node when zero steps are
 * allowed. One theInfo and one theMappings are passed through the whole recursion, so fresh
 * variables and dictionary ids stay consistent across sub-plans.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.carrotsearch.hppc.LongSet;
import com.clarkparsia.blackout.Clause;
import com.clarkparsia.blackout.Term;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.reasoning.blackout.PropertyPathRewriter.AlternativePath;
import com.selrobex.drasator.reasoning.blackout.PropertyPathRewriter.InversePath;
import com.selrobex.drasator.reasoning.blackout.PropertyPathRewriter.OneOrMorePath;
import com.selrobex.drasator.reasoning.blackout.PropertyPathRewriter.PredicatePath;
import com.selrobex.drasator.reasoning.blackout.PropertyPathRewriter.PropertyPath;
import com.selrobex.drasator.reasoning.blackout.PropertyPathRewriter.SequencePath;
import com.selrobex.drasator.reasoning.blackout.PropertyPathRewriter.UnaryPath;
import com.selrobex.drasator.reasoning.blackout.PropertyPathRewriter.ZeroOrMorePath;
import com.selrobex.drasator.reasoning.blackout.PropertyPathRewriter.ZeroOrOnePath;
import com.drasator.stark.IRI;

import java.util.List;

/**
 * TODO Property Path rewriting should be integrated with blackout rewriter
 */
abstract class RecursiveReasoningUtils {

  public static PropertyPathRewriter createRewriter(final Iterable<Clause> theClauses) {
    return new PropertyPathRewriter(theClauses);
  }

  public static PlanNode convertPropertyPath(final PropertyPath thePath,
                                             final QueryTerm theStartVar,
                                             final QueryTerm theEndVar,
                                             final QueryTerm theContextVar,
                                             QueryDataset.Scope theScope,
                                             final PlanVarInfo.Builder theInfo,
                                             final MappingDictionary theMappings,
                                             final LongSet theFilteredValues) {
    if (thePath instanceof PredicatePath) { // convert path in pattern
      IRI aPredicate = ((PredicatePath) thePath).getPredicate();
      // The constant carries both the IRI and the id returned by theMappings.add, so the scan can
      // match on the dictionary id.
      long aIdx = theMappings.add(aPredicate);
      return PlanNodes.scan().bgp(theStartVar, Expressions.constant(aPredicate, aIdx), theEndVar).context(theContextVar).scope(theScope).order(IndexOrder.PSO).build();
    }
    else if (thePath instanceof InversePath) { // flip the variables and drill down
      PropertyPath aSubPath = ((InversePath) thePath).getPath();
      // Creates no node of its own and only recurses with start and end swapped, so `^(^p)`
      // becomes a plain scan of p.
      return convertPropertyPath(aSubPath, theEndVar, theStartVar, theContextVar, theScope, theInfo, theMappings, theFilteredValues);
    }
    else if (thePath instanceof ZeroOrMorePath || thePath instanceof OneOrMorePath || thePath instanceof ZeroOrOnePath) {
      PropertyPath aSubPath = ((UnaryPath) thePath).getPath();
      // For `?` the sub-plan is used as a single step and is not wrapped. For example, `p?`
      // becomes union(scan of p, zero-length node).
      boolean isMoreThanOne = !(thePath instanceof ZeroOrOnePath);
      // a "*" or "+" path from a term to itself goes to a fresh end filtered equal to the start, as
      // ?x :p+ ?x is planned in SPARQL: with the same term at both ends the step joins a term to itself
      final QueryTerm aEnd = isMoreThanOne && theStartVar.equals(theEndVar) ? theInfo.getNewVariable() : theEndVar;
      PlanNode aPlan = convertPropertyPath(aSubPath, theStartVar, aEnd, theContextVar, theScope, theInfo, theMappings, theFilteredValues);
      // minLength 1 lets the one-step plan repeat, so `+` and `*` match chains of one or more
      // steps.
      if (isMoreThanOne)
        aPlan = PlanNodes.propertyPath().pathStart(theStartVar).pathEnd(aEnd).path(aPlan).context(theContextVar).scope(theScope).minLength(1).build();
      // This is a reference comparison: aEnd differs only when a fresh variable was made, and the
      // sameTerm filter then ties it back to the original end.
      if (aEnd != theEndVar)
        aPlan = PlanNodes.filter(Expressions.sameTerm(aEnd, theEndVar), aPlan);

      // True for `*` and `?`, false for `+`. For example, `p*` becomes union(path node with
      // minLength 1, zero-length node). The zero-length node has an empty path and is limited by
      // theFilteredValues.
      boolean isZero = !(thePath instanceof OneOrMorePath);
      if (isZero) {
        PlanNode aZeroPlan = PlanNodes.propertyPath().pathStart(theStartVar).pathEnd(theEndVar).path(PlanNodes.empty()).context(theContextVar).scope(theScope).minLength(0).filter(theFilteredValues).build();
        aPlan = PlanNodes.union(aPlan, aZeroPlan);
      }
      return aPlan;
    }
    else if (thePath instanceof SequencePath) {
      PlanNode aPlanNode = null;
      List<PropertyPath> aSubPaths = ((SequencePath) thePath).getPaths();
      int aPathLength = aSubPaths.size(); 
      QueryTerm aEndVar = null;
      // Each step starts at the previous step's end. For example, `p/q/r` from ?s to ?o gives
      // p(?s,?v1), q(?v1,?v2), r(?v2,?o), with fresh variables only in the middle. An empty
      // sequence returns null.
      for (int i = 0; i < aSubPaths.size(); i++) {
        PropertyPath aSubPath = aSubPaths.get(i);
        QueryTerm aStartVar = i == 0 ? theStartVar : aEndVar;
        aEndVar = i == aPathLength - 1 ? theEndVar : theInfo.getNewVariable();
        PlanNode aSubPlanNode = convertPropertyPath(aSubPath, aStartVar, aEndVar, theContextVar, theScope, theInfo, theMappings, theFilteredValues);
        // Each new step is joined on the left of the plan built so far.
        aPlanNode = aPlanNode == null ? aSubPlanNode : PlanNodes.join(aSubPlanNode, aPlanNode);
      }
      return aPlanNode;
    }
    else if (thePath instanceof AlternativePath) {
      PlanNode aPlan = null;
      Iterable<PropertyPath> aSubPaths = ((AlternativePath) thePath).getPaths();
      // Every branch shares the same start and end. The newest branch goes on the left of the
      // union, and an empty alternative returns null.
      for (PropertyPath aSubPath : aSubPaths) {
        PlanNode aSubPlanNode = convertPropertyPath(aSubPath, theStartVar, theEndVar, theContextVar, theScope, theInfo, theMappings, theFilteredValues);
        aPlan = aPlan == null ? aSubPlanNode : PlanNodes.union(aSubPlanNode, aPlan);
      }
      return aPlan;
    }
    else
      throw new AssertionError("Unknown property path: " + thePath);
  }

  /**
   * Accepts only a binary rule such as p(x,z) :- p(x,y), p(y,z), with exactly two body atoms that
   * both use the head's name. The chain may run through the body atoms in either order.
   */
  public static boolean isTransitive(final Clause theClause) {
    if (theClause.getBody().size() != 2)
      return false;

    Term aHead = theClause.getHead();
    Term aBody1 = theClause.getBody().get(0);
    Term aBody2 = theClause.getBody().get(1);
    return aHead.getArity() == 2 && aBody1.getArity() == 2 && aBody2.getArity() == 2 && aHead.getName().equals(aBody1.getName()) && aHead.getName().equals(aBody2.getName()) && (RecursiveReasoningUtils.isChain(aHead, aBody1, aBody2) || RecursiveReasoningUtils.isChain(aHead, aBody2, aBody1));
  }

  /**
   * The head's first argument must equal the first atom's first argument, and the head's second
   * argument must equal the second atom's second argument. The two atoms must also share the
   * middle argument. Names and arity are not checked here.
   */
  public static boolean isChain(final Term theHead, final Term theBody1, final Term theBody2) {
    return theHead.getArgument(0).equals(theBody1.getArgument(0)) && theHead.getArgument(1).equals(theBody2.getArgument(1)) && theBody1.getArgument(1).equals(theBody2.getArgument(0));

  }

  public static boolean isReflexive(final Clause theClause) {
    Term aHead = theClause.getHead();
    List<Term> aBody = theClause.getBody();
    // True only for a fact with no body whose first two head arguments are equal, as in p(x,x).
    return aBody.size() == 0 && aHead.getArgument(0).equals(aHead.getArgument(1));
  }

  public static boolean isSymmetric(final Clause theClause) {
    if (theClause.getBody().size() != 1)
      return false;

    Term aHead = theClause.getHead();
    /* body is one clause and has the same name as the head */
    Term aBody = theClause.getBody().get(0);
    // Matches p(x,y) :- p(y,x): a single binary body atom with the head's name and the arguments
    // swapped.
    return aHead.getArity() == 2 && aBody.getArity() == 2 && aHead.getName().equals(aBody.getName()) && aHead.getArgument(0).equals(aBody.getArgument(1)) && aHead.getArgument(1).equals(aBody.getArgument(0));
  }

}
