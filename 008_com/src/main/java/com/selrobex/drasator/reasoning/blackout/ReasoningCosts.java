package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.kb.ReasoningTask;
import com.clarkparsia.pellet.api.term.impl.entity.NamedClassImpl;
import com.clarkparsia.pellet.hierarchy.HierarchyNode;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.statistics.Accuracy;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.Costs.CostingContext;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ReasoningOperatorType;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.SingletonNode;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.reasoning.ConnectableReasonerConnection;
import com.drasator.stark.IRI;
import com.drasator.stark.OWL;
import com.drasator.stark.Value;
import com.drasator.stark.vocabs.RDF;
import com.drasator.stark.vocabs.RDFS;

import java.util.Collection;
import java.util.function.Function;

/**
 * TODO Costing to be improved all over the place
 */
public final class ReasoningCosts {
	
	/**
	 * Sets cardinality and cost on the node according to its reasoning operator type. Operator
	 * types not listed leave the node untouched. A SameAs node whose argument is not a singleton
	 * falls through to the default estimate used for Canonicalize, Expand and Pellet.
	 */
	public static void estimate(ReasoningPlanNode theNode, CostingContext theContext) {
    switch (theNode.getReasoningOpType()) {
    	case Hybrid_Type_Direct:
    	case Hybrid_Type:
    		estimateTypeNode(theNode, theContext);
    		break;
    	case Hybrid_Property:
    		estimatePropertyNode(theNode, theContext);
    		break;
    	case TBox:
    		estimateSchemaNode(theNode, theContext);
    		break;
    	case TOP:
    		estimateTop(theNode, theContext);
    		break;
    	case SameAs:
    		// it looks at a data graph lookup
    		if (PlanNodes.nodeOrScopeUnwrapped(theNode.getArg()) instanceof SingletonNode) {
	    		IndexReader aReader = theContext.getReader();
	    		// Estimates the pattern "?0 owl:sameAs ?1" over all graphs. Unlike the default
	    		// estimate, the argument's cost is not added: 1000 sameAs triples give a cost of
	    		// 2000.
	    		Cardinality aCardinality = aReader.getStatistics().getTriplePatternStatistics().estimate(aReader, Expressions.variable(0), Expressions.constant(OWL.SAMEAS, aReader.getMappings().getID(OWL.SAMEAS)), Expressions.variable(1), ID.ALL_GRAPHS);
	    		theNode.setCardinality(aCardinality);
	    		theNode.setCost(defaultReasoningOverhead() * aCardinality.value());
	    		break;
    		}
    		// TODO there are other cases of same as lookups, so need to be covered
    	case Canonicalize:
    	case Expand:
    		// TODO: depends on the plan
    	case Pellet:
    		// TODO: Should depend on the QoS
    		defaultEstimate(theNode);
    		break;
    	default: 
    		break;
		}			
	}

	/**
	 * Guesses cardinality for schema (TBox) lookups from the reasoner's KB. If no case below
	 * applies, cardinality stays NaN and the default estimate is used instead.
	 */
	private static void estimateSchemaNode(ReasoningPlanNode theNode, CostingContext theContext) {
		// use heuristics to determine costs of the reasoner includes blind guesses
		double aCardinality = Double.NaN;
		// Only counts read directly from the KB raise the accuracy to ACCURATE. Every other guess
		// keeps POSSIBLY_OFF.
		Accuracy aAccuracy = Accuracy.POSSIBLY_OFF;
		
		KnowledgeBase aKb = getKB(theContext);
		// there always should be a middle node constant?
		if (theNode.getTerms().get(1).isConstant()) {
			// Assumes a constant in predicate position holds an IRI. Any other value fails the
			// cast.
			IRI aPredicate = (IRI) theNode.getTerms().get(1).getValue().value();
			if (aPredicate.equals(RDF.TYPE)) {
				if (theNode.getTerms().get(2).isConstant()) {
					Value aObject = theNode.getTerms().get(2).getValue().value();
					if (aObject.equals(OWL.CLASS)) {
						aCardinality = aKb.getClasses().size();
						aAccuracy = Accuracy.ACCURATE;
					}
					else if (aObject.equals(OWL.NAMED_INDIVIDUAL)) {
						// TODO we can make this value depend on the size of the ABox
						aCardinality = theContext.getDistinctSubjects();
					}
					else if (aObject.equals(OWL.OBJECTPROPERTY)) {
						// probably there are no properties that are not in the KB
						aCardinality = aKb.getObjectProperties().size();
						aAccuracy = Accuracy.ACCURATE;
					}
					else if (aObject.equals(OWL.DATATYPEPROPERTY)) {
						aCardinality = aKb.getDataProperties().size();
						aAccuracy = Accuracy.ACCURATE;
					}
					else if (aObject.equals(OWL.ANNOTATIONPROPERTY)) {
						aCardinality = aKb.getAnnotationProperties().size();
						aAccuracy = Accuracy.ACCURATE;
					}
					else if (aObject.toString().endsWith("Property")) { // OWL.FUNCTIONALPROPERTY, ... could be derived
						// TODO reuse the vocabulary here
						aCardinality = (aKb.getObjectProperties().size() + aKb.getDataProperties().size()) / 2;						
					}
				}
			}
			else if (aPredicate.equals(RDFS.SUBCLASSOF)) {
				QueryTerm aSub = theNode.getTerms().get(0);
				QueryTerm aSuper = theNode.getTerms().get(2);
				if (aSub.isConstant()) {
					if (aSuper.isConstant()) {
						// can we do better here?
						aCardinality = 1.0;
						aAccuracy = Accuracy.ACCURATE;
					}
					else {
						// Constant subclass with an unbound superclass: the answer is its
						// superclasses in the class hierarchy.
						aCardinality = estimateHierarchy(aKb, (Constant)aSub, c -> aKb.getClassHierarchy().get(new NamedClassImpl(c.getValue().value().toString())), HierarchyNode::getSupers, true, RDFS.SUBCLASSOF, theContext);
					}
				}
				else if (aSuper.isConstant()) {
					aCardinality = estimateHierarchy(aKb, (Constant)aSuper, c -> aKb.getClassHierarchy().get(new NamedClassImpl(c.getValue().value().toString())), HierarchyNode::getSubs, false, RDFS.SUBCLASSOF, theContext);
				}
				else { // add the number of classes to a statistics-based estimate as a rough estimation
					// Both sides open: for example, 40 classes plus 2 × 30 stored subClassOf
					// triples gives 100.
					aCardinality = aKb.getClasses().size() + 2.0 * estimateBasedOnStatistics(theContext, aSub, aSuper, RDFS.SUBCLASSOF);
				}
			}
			else if (aPredicate.equals(RDFS.SUBPROPERTYOF)) {
				QueryTerm aSub = theNode.getTerms().get(0);
				QueryTerm aSuper = theNode.getTerms().get(2);			
				if (aSub.isConstant() && aSuper.isConstant()) {
					// can we do better here (check for the transitivity?
					aCardinality = 1.0;
					aAccuracy = Accuracy.ACCURATE;
				}
				else if (aSub.isVariable() && aSuper.isVariable()) { // if both sides are variables
					aCardinality = aKb.getObjectProperties().size() + aKb.getDataProperties().size() + 2.0 * estimateBasedOnStatistics(theContext, aSub, aSuper, RDFS.SUBPROPERTYOF) ;
				}
				else // if one of the sides is a variable
					aCardinality = estimateBasedOnStatistics(theContext, aSub, aSuper, RDFS.SUBPROPERTYOF);					
			} 
			else if (aPredicate.equals(RDFS.DOMAIN) || aPredicate.equals(RDFS.RANGE)) {
				// depends on the number of adom terms
				aCardinality = (aKb.getObjectProperties().size() + aKb.getDataProperties().size()) / 2;
			}
		}

		// NaN here means no heuristic matched this pattern.
		if (Double.isNaN(aCardinality))
			defaultEstimate(theNode);
		else {
			theNode.setCardinality(Cardinality.of(aCardinality, aAccuracy));
			// For example, 40 classes give a cost of 80.
			theNode.setCost(defaultReasoningOverhead() * aCardinality); // unit of cost is one lookup in a hash table
		}
	}

	/**
	 * After classification, counts the related hierarchy nodes and doubles them, so 3 superclasses
	 * give 6. An entity missing from the hierarchy counts as 1. Without classification, doubles
	 * the statistics estimate, with the entity as subject when theEntityIsSub, else as object, and
	 * variable 42 standing for the open side.
	 */
	private static double estimateHierarchy(KnowledgeBase theKb, Constant theEntity, Function<Constant, HierarchyNode<?>> theGetNode, Function<HierarchyNode, Collection<HierarchyNode>> theRelated, boolean theEntityIsSub, IRI thePredicate, CostingContext theContext) {
		if (theKb.isPerformed(ReasoningTask.CLASSIFICATION)) {
  		HierarchyNode<?> aNode = theGetNode.apply(theEntity);
  		return aNode == null ? 1.0 : 2 * theRelated.apply(aNode).size(); // assume that we have only named entities - therefore there are no equivalencies
  	}
  	else {
  		return 2.0 * (theEntityIsSub ? estimateBasedOnStatistics(theContext, theEntity, Expressions.variable(42), thePredicate)
  		                             : estimateBasedOnStatistics(theContext, Expressions.variable(42), theEntity, thePredicate));
  	}		
	}

	private static double estimateBasedOnStatistics(CostingContext theContext, QueryTerm theSub, QueryTerm theSuper, IRI thePredicate) {
    IndexReader aReader = theContext.getReader();
    Cardinality aCardinality = aReader.getStatistics().getTriplePatternStatistics().estimate(aReader, theSub, Expressions.constant(thePredicate, aReader.getMappings().getID(thePredicate)), theSuper, ID.ALL_GRAPHS);
    return aCardinality.value();
	}

	private static KnowledgeBase getKB(CostingContext theContext) {
		// Requires the reasoner connection behind the context to be a BlackoutConnection. Any
		// other kind fails the cast.
		return ((BlackoutConnection)theContext.getConnection().as(ConnectableReasonerConnection.class).get().getReasonerConnection()).getKB();
	}

	private static void estimateTop(ReasoningPlanNode theNode, CostingContext theContext) {
		// depends on the number of distinct subjects		
		theNode.setCardinality(Cardinality.of(theContext.getDistinctSubjects(), Accuracy.POSSIBLY_OFF)); // a special case of top node
		// Cardinality equals the number of distinct subjects, so 500 subjects give a cost of 1000.
		theNode.setCost(defaultReasoningOverhead() * theNode.getCardinality().value()); // unit of cost is one lookup in a hash table
	}

	private static void estimatePropertyNode(ReasoningPlanNode theNode, CostingContext theContext) {
		   QueryTerm aSubjectTerm = theNode.getTerms().get(0);
		    QueryTerm aPredicateTerm = theNode.getTerms().get(1);
		    QueryTerm aObjectTerm = theNode.getTerms().get(2);
		    PlanNode aArg = theNode.getArg();
		    
		    IndexReader aReader = theContext.getReader();
		    
		    double aCardinality; // return the cardinalities
		    // Predicate not supplied by the argument: every property is assumed to match the
		    // pattern. For example, 10 properties × 500 estimated triples gives 5000.
		    if (!aArg.getAssuredVars().contains(aPredicateTerm.getName())) {
		      KnowledgeBase aKb = getKB(theContext);
		      // TODO similar to a pattern
		      aCardinality = (aKb.getObjectProperties().size() + aKb.getDataProperties().size()) * aReader.getStatistics().getTriplePatternStatistics().estimate(aReader, aSubjectTerm, aPredicateTerm, aObjectTerm, ID.ALL_GRAPHS).value();
		    }
		    else {
		    	// so we have predicate lookup as a joint factor from left
			    double aPropCount = aArg.getCardinality().value(); // number of properties
			    
			    // hardcode - find out better ways to determine out and in degree of properties
			    int aOutDegree = 5;
			    int aInDegree = 5;
		    	
			    if (aSubjectTerm.isConstant() && aObjectTerm.isConstant())
			      aCardinality = aPropCount;
			    else if (aSubjectTerm.isConstant() && aObjectTerm.isVariable()) {
			      aCardinality = aPropCount * aOutDegree;
			    }
			    else if (aSubjectTerm.isVariable() && aObjectTerm.isConstant()) {
			      aCardinality = aPropCount * aInDegree;
			    }
			    else {
			      // Both ends open: 5 × 5 = 25 results per property.
			      aCardinality = aPropCount * aInDegree * aOutDegree;
			    }
		    }
	    
	    theNode.setCardinality(Cardinality.of(aCardinality, Accuracy.PROBABLY_OFF));
	    theNode.setCost(defaultReasoningOverhead() * theNode.getCardinality().value()); // unit of cost is one lookup in a hash table		
	}

	private static void estimateTypeNode(ReasoningPlanNode theNode, CostingContext theContext) {
	    // if instance or type bound, assume each type covers a hundredth of the subjects or 2 types per each instance
	    int aInstancesPerType = (int)theContext.getDistinctSubjects()/100;
	    // Hybrid_Type uses 2.0 types per instance, and Hybrid_Type_Direct uses 1.5.
	    double aTypesPerInstance = theNode.getReasoningOpType() == ReasoningOperatorType.Hybrid_Type ? 2.0 : 1.5; // the direct type counter is less
	    
	    // TODO use better heuristics / statistics here
	    
	    QueryTerm aInstanceTerm = theNode.getTerms().get(0);
	    QueryTerm aTypeTerm = theNode.getTerms().get(1);
	    
	    // A side counts as bound if it is a constant or a variable the argument guarantees to
	    // bind.
	    boolean aInstanceBound = (aInstanceTerm.isConstant() || theNode.getArg().getAssuredVars().contains(aInstanceTerm.getName()));
	    boolean aTypeBound = (aTypeTerm.isConstant() || theNode.getArg().getAssuredVars().contains(aTypeTerm.getName()));
	    
	    double aCardinality;
	    
	    if (!aInstanceBound && !aTypeBound) { // none of the sides is bound
	      // For example, Hybrid_Type with 1000 subjects and 400 objects gives 2 × (1000 + 200) =
	      // 2400.
	      aCardinality = aTypesPerInstance * (theContext.getDistinctSubjects() + theContext.getDistinctObjects() / 2);
	    }
	    else if (!aInstanceBound) { // left side not bound
	      if (aTypeTerm.isConstant())
	        aCardinality = aInstancesPerType;
	      else
	        aCardinality = aInstancesPerType * theNode.getArg().getCardinality().value();
	    }
	    else if (!aTypeBound) { // right side not bound
	      if (aInstanceTerm.isConstant())
	        aCardinality = aTypesPerInstance;
	      else
	        aCardinality = aTypesPerInstance * theNode.getArg().getCardinality().value();
	    }
	    else { // both bound
	      if (aInstanceTerm.isConstant() && aTypeTerm.isConstant())
	        aCardinality = 1.0;
	      else if (aInstanceTerm.isVariable() && aTypeTerm.isConstant())
	        aCardinality = aInstancesPerType;
	      else if (aInstanceTerm.isConstant() && aTypeTerm.isVariable())
	        aCardinality = aTypesPerInstance;
	      else
	        aCardinality = theNode.getArg().getCardinality().value();
	    }
	    
	    theNode.setCardinality(Cardinality.of(aCardinality, Accuracy.POSSIBLY_OFF));
	    theNode.setCost(defaultReasoningOverhead() * theNode.getCardinality().value()); // unit of cost is one lookup in a hash table
	}

	/**
	 * Keeps the argument's cardinality and adds the overhead on top of its cost. An argument cost
	 * of 100 with cardinality 50 gives 200.
	 */
	private static void defaultEstimate(ReasoningPlanNode theNode) {
		theNode.setCardinality(theNode.getArg().getCardinality()); // works well for canonicalization and expansion
		theNode.setCost(theNode.getArg().getCost() + defaultReasoningOverhead() * theNode.getCardinality().value());
	}
	
	private static double defaultReasoningOverhead() {
		// expressed as a time spent on the lookup of an index
		return 2.0; // one hash-table lookup
	}
	
	
}
