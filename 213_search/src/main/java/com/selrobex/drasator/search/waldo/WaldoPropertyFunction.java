/*
 * Registers the text-match property function under two predicate URIs and turns matching patterns
 * into plan nodes and then operators. The node builder checks the literal arguments and output
 * variables before it builds a node, and it marks unbound outputs as assured. translate then
 * requires a search-enabled connection and hands the node to WaldoOperator. The argument layout
 * checked here is a query, an optional threshold or limit, then limit or offset, then offset. It
 * must match the order in which WaldoOperator reads the arguments.
 */
package com.selrobex.drasator.search.waldo;

import com.selrobex.common.base.Optionals;
import com.selrobex.common.openrdf.vocabulary.Vocabulary;
import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.plan.AbstractPropertyFunctionNodeBuilder;
import com.selrobex.drasator.plan.AbstractPropertyFunctionPlanNode;
import com.selrobex.drasator.plan.PropertyFunction;
import com.selrobex.drasator.plan.PropertyFunctionNodeBuilder;
import com.selrobex.drasator.plan.PropertyFunctionPlanNode;
import com.selrobex.drasator.plan.DrasatorPropertyFunctions;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.TranslateException;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.search.SearchIndexConnection;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Iterator;
import java.util.List;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.vocabulary.XMLSchema;

public final class WaldoPropertyFunction implements PropertyFunction {

  /**
   * Both the Drasator and the ARQ textMatch predicates resolve to this function.
   */
  private static final List<URI> URI_LIST = ImmutableList.of(DrasatorPropertyFunctions.ontology().textMatch,
                                                             WaldoLARQVocab.ontology().textMatch);

  /**
   * Returns the same immutable list on every call, so callers cannot change it.
   */
  @Override
  public List<URI> getURIs() {
    return URI_LIST;
  }

  @Override
  public WaldoNodeBuilder newBuilder() {
    return new WaldoNodeBuilder();
  }

  /**
   * Checks the object side of the pattern: one to four bound literals, the first untyped or
   * xsd:string.
   */
  private static void validateInput(List<Variable> theInputs) throws IllegalStateException {
    if (theInputs.isEmpty()) {
      throw new IllegalStateException("Too few input values, Waldo plan nodes require at least one (search term) input, and no more than four (search term, threshold, limit, offset).");
    }
    if (theInputs.size() > 4) {
      throw new IllegalStateException("Too many input values, Waldo plan nodes only support up to three inputs, search term, threshold, limit, and offset.");
    }
    for (Variable aVar : theInputs) {
      if (!aVar.hasValue()) {
        throw new IllegalStateException("Waldo plan nodes do not support variables as arguments");
      }
      if (!(aVar.getValue() instanceof Literal)) {
        throw new IllegalStateException("Waldo plan nodes do not support non-literal values as inputs.");
      }
    }

    Literal aLit = (Literal) theInputs.get(0).getValue();

    // only allow untyped, or xsd:string (which should probably have been turned into untyped)
    if (aLit.getDatatype() != null && !aLit.getDatatype().equals(XMLSchema.STRING)) {
      throw new IllegalStateException("Invalid datatype for input literal, only untyped or xsd:string literals allowed.");
    }

    boolean aSawLimit = false;
    boolean aSawThreshold = false;
    boolean aSawOffset = false;

    // The second argument is either a threshold (float, double or decimal) or a limit, which here
    // must be exactly xsd:integer; later arguments only need some integer datatype. For example,
    // ("q", 0.7, 20, 10) passes as threshold, limit and offset, while ("q", "x") fails.
    if (theInputs.size() > 1) {
      Iterator<Variable> aIter = theInputs.subList(1, theInputs.size()).iterator();

      Variable aVar = aIter.next();
      aLit = (Literal) aVar.getValue();

      if (isValidThresholdType(aLit.getDatatype())) {
        aSawThreshold = true;
      }
      else if (!XMLSchema.INTEGER.equals(aLit.getDatatype())) {
        throw new IllegalStateException("Invalid input to search operator, must be a numeric literal");
      }
      else {
        aSawLimit = true;
      }

      if (aIter.hasNext()) {
        aVar = aIter.next();
        aLit = (Literal) aVar.getValue();

        // A third argument is the offset when the second was a limit, and the limit otherwise.
        if (!EvalUtil.isIntegerDatatype(aLit.getDatatype())) {
          throw new IllegalStateException("Invalid limit or offset specified, must be an integer");
        }

        if (aSawLimit) {
          aSawOffset = true;
        }
        else {
          aSawLimit = true;
        }
      }

      if (aIter.hasNext()) {
        aVar = aIter.next();
        aLit = (Literal) aVar.getValue();

        if (!EvalUtil.isIntegerDatatype(aLit.getDatatype())) {
          throw new IllegalStateException("Invalid offset specified, must be an integer");
        }

        aSawOffset = true;
      }

      // Size was capped at four above, so at most three arguments follow the query and this branch
      // is never reached.
      if (aIter.hasNext()) {
        throw new AssertionError();
      }
    }
  }

  /**
   * Returns false for an untyped literal, so a plain literal never counts as a threshold.
   */
  static boolean isValidThresholdType(URI theDatatype) {
    // is the datatype a float/double or a decimal?
    return theDatatype != null && (EvalUtil.isFloatingPointDatatype(theDatatype) || theDatatype.equals(DrasatorValueFactory.XSD.DECIMAL));
  }

  /**
   * Checks the subject side: one or two variables (result and optional score), both unbound
   * because the operator writes into them.
   */
  private static void validateOutput(List<Variable> theOutputs) throws IllegalStateException {
    if (theOutputs.isEmpty()) {
      throw new IllegalStateException("Too few output values, Waldo plan nodes require at least one (search result) output, and no more than two (search result, score).");
    }
    if (theOutputs.size() >= 3) {
      throw new IllegalStateException("Too many output values, Waldo plan nodes only support up to two outputs, search result and score.");
    }
    for (Variable aVar : theOutputs) {
      if (aVar.hasValue()) {
        throw new IllegalStateException("Waldo plan nodes do not support bound variables as arguments.");
      }
    }
  }

  @Override
  public Operator translate(ExecutionContext theConnection, PropertyFunctionPlanNode theNode) throws TranslateException {
    // Only nodes built by this function's own builder can be translated.
    if (theNode instanceof WaldoPlanNode == false) {
      throw new TranslateException("Incorrect type of PlanNode supplied to this PropertyFunction, cannot translate.");
    }

    // Optionals.require turns an absent search connection into a TranslateException with this
    // message, so a database without search fails here.
    final SearchIndexConnection aSearchConn = Optionals.require(theConnection.getConnection().as(SearchIndexConnection.class),
                                                               TranslateException.class,
                                                               "The database has search functionality disabled; please enable it if you want literal search enabled as a service or in SPARQL query evaluation.");

    return new WaldoOperator(theConnection, aSearchConn, theNode);
  }

  /**
   * Builds WaldoPlanNode instances, and validate runs the shared checks before this function's
   * input and output rules.
   */
  static class WaldoNodeBuilder extends AbstractPropertyFunctionNodeBuilder<WaldoPlanNode> {
    @Override
    protected void validate() {
      super.validate();
      validateInput(mObjects);
      validateOutput(mSubjects);
    }

    @Override
    protected WaldoPlanNode createNode(ImmutableSet<Integer> theSubjVars,
                                        ImmutableSet<Integer> theObjVars,
                                        ImmutableSet<Integer> theContextVars,
                                        ImmutableSet<Integer> theAllVars) {

      // Every unbound subject is assured because each search result binds the result variable and,
      // when present, the score. The predicate variable set passed below is empty.
      ImmutableSet.Builder<Integer> aAssured = ImmutableSet.builder();


      for (Variable aVar : mSubjects) {
        if (!aVar.hasValue()) {
          aAssured.add(aVar.getName());
        }
      }

      return new WaldoPlanNode(mSubjects,
                                mObjects,
                                mContext,
                                mActiveGraphs,
                                mCost,
                                mCardinality,
                                theSubjVars,
                                ImmutableSet.<Integer>of(),
                                theObjVars,
                                theContextVars,
                                aAssured.build(),
                                theAllVars);
    }
  }

  /**
   * Plan node for a text match; copy and createBuilder keep it on this type, so a copied or
   * rebuilt node still translates through this function.
   */
  static class WaldoPlanNode extends AbstractPropertyFunctionPlanNode {
    WaldoPlanNode(List<Variable> theSubjects,
                  List<Variable> theObjects,
                  Variable theContext,
                  long[] theNamedGraphs,
                  double theCost,
                  double theCardinality,
                  ImmutableSet<Integer> theSubjVars,
                  ImmutableSet<Integer> thePredVars,
                  ImmutableSet<Integer> theObjVars,
                  ImmutableSet<Integer> theContextVars,
                  ImmutableSet<Integer> theAssuredVars,
                  ImmutableSet<Integer> theAllVars) {
      super(theSubjects,
               theObjects,
               theContext,
               theNamedGraphs,
               theCost,
               theCardinality,
               theSubjVars,
               thePredVars,
               theObjVars,
               theContextVars,
               theAssuredVars,
               theAllVars);
    }

    @Override
    public URI getURI() {
      // Reports the ARQ URI even when the pattern used the Drasator predicate, since both resolve
      // to this function.
      return WaldoLARQVocab.ontology().textMatch;
    }

    @Override
    protected boolean canEquals(Object theObj) {
      // Limits equality to other nodes of this class.
      return theObj instanceof WaldoPlanNode;
    }

    @Override
    public WaldoPlanNode copy() {
      return new WaldoPlanNode(getSubjects(),
                                getObjects(),
                                getContext(),
                                getNamedGraphs(),
                                getCost(),
                                getCardinality(),
                                getSubjectVars(),
                                getPredicateVars(),
                                getObjectVars(),
                                getContextVars(),
                                getAssuredVars(),
                                getAllVars());
    }

    @Override
    protected PropertyFunctionNodeBuilder createBuilder() {
      return new WaldoNodeBuilder();
    }

    @Override
    public String toString() {
      // Shows the arguments before the outputs, the reverse of the pattern's subject-object order.
      return "Waldo(" + Joiner.on(',').join(getObjects()) + " => " + Joiner.on(',').join(getSubjects()) + ")";
    }
  }

  /**
   * Remain compatible with ARQ property functions
   */
  public static final class WaldoLARQVocab extends Vocabulary {
    private static WaldoLARQVocab INSTANCE = null;

    private WaldoLARQVocab() {
      super("http://jena.hpl.hp.com/ARQ/property#");
    }

    /**
     * Creates the vocabulary on the first call and returns that same instance afterwards.
     */
    public static WaldoLARQVocab ontology() {
      if (INSTANCE == null) {
        INSTANCE = new WaldoLARQVocab();
      }
      return INSTANCE;
    }

    /**
     * The local name textMatch, appended to the ARQ property namespace given in the constructor.
     */
    public final URI textMatch = term("textMatch");
  }

}
