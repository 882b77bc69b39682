/*
 * Walks the atoms of a select query as a visitor and builds one Datalog clause whose head holds
 * the query's selected variables. Each visit method turns the entities of its atom into terms
 * through getVariableOrConstant. That method gives each distinct query variable one numbered
 * variable that is reused for the whole walk. The visit method then appends one atom to an
 * insertion-ordered body set. Atoms with no supported translation go to defaultVisit, which clears
 * the shared success flag. Callers visit the query pattern first and call getResult afterwards,
 * which throws if anything was unsupported and otherwise hands the head and body to QueryBuilder.
 */
package com.clarkparsia.blackout;

import com.clarkparsia.pellet.api.query.SelectQuery;
import com.clarkparsia.pellet.api.term.axiom.Asymmetric;
import com.clarkparsia.pellet.api.term.axiom.DataFunctional;
import com.clarkparsia.pellet.api.term.axiom.DataPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.DataPropertyDomain;
import com.clarkparsia.pellet.api.term.axiom.DataPropertyRange;
import com.clarkparsia.pellet.api.term.axiom.DisjointClasses;
import com.clarkparsia.pellet.api.term.axiom.DisjointDataProperties;
import com.clarkparsia.pellet.api.term.axiom.DisjointObjectProperties;
import com.clarkparsia.pellet.api.term.axiom.EquivalentClasses;
import com.clarkparsia.pellet.api.term.axiom.EquivalentDataProperties;
import com.clarkparsia.pellet.api.term.axiom.EquivalentObjectProperties;
import com.clarkparsia.pellet.api.term.axiom.InverseProperties;
import com.clarkparsia.pellet.api.term.axiom.Irreflexive;
import com.clarkparsia.pellet.api.term.axiom.ObjectFunctional;
import com.clarkparsia.pellet.api.term.axiom.ObjectInverseFunctional;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyDomain;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyRange;
import com.clarkparsia.pellet.api.term.axiom.Reflexive;
import com.clarkparsia.pellet.api.term.axiom.SubClassOf;
import com.clarkparsia.pellet.api.term.axiom.SubDataPropertyOf;
import com.clarkparsia.pellet.api.term.axiom.SubObjectPropertyOf;
import com.clarkparsia.pellet.api.term.axiom.Symmetric;
import com.clarkparsia.pellet.api.term.axiom.Transitive;
import com.clarkparsia.pellet.api.term.axiom.TypeAssertion;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.ClassVariable;
import com.clarkparsia.pellet.api.term.entity.DataProperty;
import com.clarkparsia.pellet.api.term.entity.DataPropertyVariable;
import com.clarkparsia.pellet.api.term.entity.Entity;
import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.entity.LiteralValue;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.api.term.entity.NamedDataProperty;
import com.clarkparsia.pellet.api.term.entity.NamedObjectProperty;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;
import com.clarkparsia.pellet.api.term.entity.ObjectPropertyVariable;
import com.clarkparsia.pellet.api.term.entity.PropertyExpression;
import com.clarkparsia.pellet.api.term.query.DirectSubClassOf;
import com.clarkparsia.pellet.api.term.query.DirectSubDataPropertyOf;
import com.clarkparsia.pellet.api.term.query.DirectSubObjectPropertyOf;
import com.clarkparsia.pellet.api.term.query.DirectTypeAssertion;
import com.clarkparsia.pellet.api.term.query.QueryAnd;
import com.clarkparsia.pellet.api.term.query.QueryAtom;
import com.clarkparsia.pellet.api.term.query.StrictSubClassOf;
import com.clarkparsia.pellet.api.term.query.StrictSubDataPropertyOf;
import com.clarkparsia.pellet.api.term.query.StrictSubObjectPropertyOf;
import com.clarkparsia.pellet.api.term.visitor.BaseTermVisitorVoid;
import com.clarkparsia.pellet.rdf.RDFTerm;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance holds the state of a single translation: the variable numbering, the body and the
 * success flag. Nothing in the class clears mBodyTerms, mVarsMap or mNextVariableIndex, so a
 * second walk on the same instance adds to the first.
 */
final class QueryClausificationVisitor extends BaseTermVisitorVoid {

	/**
	 * True, if no unsupported atom was found in the query.  False otherwise.
	 */
	private boolean success = true;

	/**
	 * Represents every atom in the query as an Datalog atom.
	 */
	private Set<Term> mBodyTerms = Sets.newLinkedHashSet();

	/**
	 * Stores the distinguished variables of the query.
	 */
	private List<com.clarkparsia.pellet.api.term.entity.Variable> mDistinguishedVars = new ArrayList<com.clarkparsia.pellet.api.term.entity.Variable>();

	/**
	 * The next integer available to be a numerical index for a variable within an Ortiz
	 * query variable.
	 */
	private int mNextVariableIndex = 0;

	/**
	 * Keeps track of all the variables referenced in the original query, mapping them to the unique
	 * variables in the translated Ortiz query.
	 */
	private Map<com.clarkparsia.pellet.api.term.entity.Variable, Term> mVarsMap = new HashMap<com.clarkparsia.pellet.api.term.entity.Variable, Term>();

	private static final Logger LOGGER = LoggerFactory.getLogger(QueryClausificationVisitor.class);
    /**
     * The query that this instance passes to the builder in getResult.
     */
    private SelectQuery mQuery;

    /**
     * Stores a reference to the caller's list rather than a copy, replacing the empty list the
     * field starts with; its order later decides the order of the head arguments.
     */
    protected QueryClausificationVisitor(final SelectQuery query, final List<com.clarkparsia.pellet.api.term.entity.Variable> theSelectVariables){
        mDistinguishedVars = theSelectVariables;
        mQuery = query;
    }
    
	/**
	 * Returns the result of this visitor.
	 * @return a Datalog query that represents the SPARQL query, based on the results of this visitor.
	 */
	protected Clause getResult() throws InvalidQueryException {
		// Checked before anything is built; once any visit clears success, nothing sets it back to
		// true, so one unsupported atom makes the whole query invalid.
		if (!success){
			throw new InvalidQueryException();
		}
		// The linked set keeps insertion order, so the body list holds the atoms in the order the
		// visit methods added them.
		List<Term> body = Lists.newArrayListWithExpectedSize(mBodyTerms.size());
		body.addAll(mBodyTerms);
		
		// The head follows the order of the selected variables, not the order of first use. For
		// example, with select ?x ?y where only ?y appears in atoms, the head holds one variable,
		// numbered 0, because ?y was the first variable seen.
		List<Term> distinguishedVariables = Lists.newArrayListWithExpectedSize(mDistinguishedVars.size());
		for (com.clarkparsia.pellet.api.term.entity.Variable v : mDistinguishedVars){
			Term term = mVarsMap.get(v);
			// A selected variable that no atom referenced has no entry in mVarsMap, so it is
			// dropped and the head may end up shorter than the select list, or empty.
			if (term != null){ //ignore distinguished variables that were unused as query terms.
			    distinguishedVariables.add(term);
			}
		}
			
		
		// The original query goes to the builder together with the translated head and body.
		return QueryBuilder.newQuery(mQuery)
				.headArgs(distinguishedVariables)
				.body(body)
				.build();
	}

	@Override
	public void visit(ObjectPropertyAssertion assertion){
		Individual subject = assertion.getSubject();
		ObjectProperty property = assertion.getProperty();
		Individual object = assertion.getObject();

		// Subject and object are mapped before the property, which fixes the numbering. For an
		// unseen pattern ?s ?p ?o, ?s gets 0, ?o gets 1 and ?p gets 2.
		Term subjectTerm = getVariableOrConstant(subject);
		Term objectTerm = getVariableOrConstant(object);

		// A named property becomes the predicate. A property variable becomes an argument of a
		// fact atom. Any other property expression adds no atom and clears success.
		if (property instanceof NamedObjectProperty){
			mBodyTerms.add(OrtizTermFactory.propertyAssertion(property, subjectTerm, objectTerm));
		} else if (property instanceof ObjectPropertyVariable){
		    // The cast holds because a property variable takes the variable branch of
		    // getVariableOrConstant and comes back as its mapped numbered variable, not a
		    // constant.
		    Variable propertyVariable = (Variable) getVariableOrConstant(property);
			mBodyTerms.add(OrtizTermFactory.propertyFactAssertion(subjectTerm, propertyVariable, objectTerm));
		} else {
			defaultVisit(assertion);
		}
	}

	@Override
	public void visit(DataPropertyAssertion assertion){
		Individual subject = assertion.getSubject();
		DataProperty property = assertion.getProperty();
		LiteralValue object = assertion.getObject();
		
		// Mirrors the object-property case. The literal object passes through
		// getVariableOrConstant like any other entity, so a literal value becomes a constant term.
		Term subjectTerm = getVariableOrConstant(subject);
		Term objectTerm = getVariableOrConstant(object);
		
		if (property instanceof NamedDataProperty){
			mBodyTerms.add(OrtizTermFactory.propertyAssertion(property, subjectTerm, objectTerm));
		} else if (property instanceof DataPropertyVariable){
		    Variable propertyVariable = (Variable) getVariableOrConstant(property);
		    mBodyTerms.add(OrtizTermFactory.propertyFactAssertion(subjectTerm, propertyVariable, objectTerm));
		}
	}

	@Override
	public void visit(TypeAssertion assertion){
		ClassExpression classExpression = assertion.getType();
		Individual individual = assertion.getIndividual();

		Term individualTerm = getVariableOrConstant(individual);

		// Only a named class or a class variable adds an atom. Other class expressions clear
		// success.
		if (classExpression instanceof NamedClass){
			mBodyTerms.add(OrtizTermFactory.classAssertion((NamedClass)classExpression, individualTerm));
		} else if (classExpression instanceof ClassVariable){
		    // A class variable is numbered like any other query variable, so a class variable
		    // shared by two atoms becomes the same term in both.
		    Variable classVariable = (Variable) getVariableOrConstant(classExpression);
			mBodyTerms.add(OrtizTermFactory.typeAssertion(individualTerm, classVariable));
		} else {
			defaultVisit(assertion);
		}
	}

	@Override
	public void visit(DirectTypeAssertion assertion){
		ClassExpression classExpression = assertion.getType();
		Individual individual = assertion.getIndividual();
		
		// Unlike the plain type assertion, any class expression is accepted here. A variable
		// becomes a numbered variable and any other expression goes to the constant factory, so
		// this method never reaches defaultVisit.
		Term individualTerm = getVariableOrConstant( individual);
		Term classTerm = getVariableOrConstant( classExpression );

		mBodyTerms.add(OrtizTermFactory.directTypeAssertion(individualTerm, classTerm));
	}

	// TODO IS THIS CORRECT?? DOES IT EVEN MAKE SENSE TO ASSERT THIS?????
	@Override
	public void visit(SubClassOf atom){
		// Class-to-class atoms become a TBox fact with the subclass as first argument, the term's
		// URI as metaproperty, and the superclass as second argument. The direct and strict
		// variants differ only in the RDF term passed.
		addToBody(Lists.newArrayList(atom.getSub(), atom.getSuper()),
				RDFTerm.RDFS_subClassOf, TermType.CLASS_TO_CLASS_ASSERTION);
	}

	@Override
	public void visit(DirectSubClassOf atom){
		addToBody(Lists.newArrayList(atom.getSub(), atom.getSuper()),
				RDFTerm.SPARQL_directSubClassOf, TermType.CLASS_TO_CLASS_ASSERTION);
	}

	@Override
	public void visit(StrictSubClassOf atom){
		addToBody(Lists.newArrayList(atom.getSub(), atom.getSuper()),
				RDFTerm.SPARQL_strictSubClassOf, TermType.CLASS_TO_CLASS_ASSERTION);
	}

	@Override
	public void visit(DisjointClasses atom){
		// All arguments are passed, but addToBody reads at most the first two of them.
		addToBody(Lists.newArrayList(atom.getArgs()), RDFTerm.OWL_disjointWith, TermType.CLASS_TO_CLASS_ASSERTION);
	}

	/**
	 * Builds one TBox atom from the first two entities of theTerms, with theTerm's URI as
	 * metaproperty between them and theTermType tagging the kind of atom. Entities past the second
	 * are never read, so EquivalentClasses(A, B, C) gives a single atom relating A and B. An empty
	 * iterable fails the Guava precondition with IllegalArgumentException before any variable is
	 * numbered.
	 */
	private void addToBody(final Iterable<? extends Entity> theTerms, final RDFTerm theTerm, final TermType theTermType) {
		Iterator<? extends Entity> aIter = theTerms.iterator();

		Preconditions.checkArgument(aIter.hasNext());

		final Term firstTerm = getVariableOrConstant(aIter.next());
		Term secondTerm;

		if(aIter.hasNext()) {
			secondTerm = getVariableOrConstant(aIter.next());
		}
		else {
			// With a single argument the fact relates the entity to itself; EquivalentClasses(A)
			// gives A equivalentClass A.
			secondTerm = firstTerm;
		}

		mBodyTerms.add(OrtizTermFactory.TBoxAssertion(firstTerm,
				OrtizTermFactory.metaproperty(theTerm.getURI()), secondTerm, theTermType));
	}

	@Override
	public void visit(EquivalentClasses atom) {
		addToBody(atom.getArgs(), RDFTerm.OWL_equivalentClass, TermType.CLASS_TO_CLASS_ASSERTION);
	}

	@Override
	public void visit(SubObjectPropertyOf atom) {
		// Object and data sub-property atoms share the same RDF terms and kind, so they produce
		// atoms of the same shape and differ only in their arguments.
		addToBody(Lists.newArrayList(atom.getSub(), atom.getSuper()), RDFTerm.RDFS_subPropertyOf, TermType.PROPERTY_TO_PROPERTY_ASSERTION);
	}

	@Override
	public void visit(DirectSubObjectPropertyOf atom) {
		addToBody(Lists.newArrayList(atom.getSub(), atom.getSuper()), RDFTerm.SPARQL_directSubPropertyOf, TermType.PROPERTY_TO_PROPERTY_ASSERTION);
	}

	@Override
	public void visit(StrictSubObjectPropertyOf atom) {
		addToBody(Lists.newArrayList(atom.getSub(), atom.getSuper()), RDFTerm.SPARQL_strictSubPropertyOf, TermType.PROPERTY_TO_PROPERTY_ASSERTION);
	}

	@Override
	public void visit(SubDataPropertyOf atom) {
		addToBody(Lists.newArrayList(atom.getSub(), atom.getSuper()), RDFTerm.RDFS_subPropertyOf, TermType.PROPERTY_TO_PROPERTY_ASSERTION);
	}

	@Override
	public void visit(DirectSubDataPropertyOf atom) {
		addToBody(Lists.newArrayList(atom.getSub(), atom.getSuper()), RDFTerm.SPARQL_directSubPropertyOf, TermType.PROPERTY_TO_PROPERTY_ASSERTION);
	}

	@Override
	public void visit(StrictSubDataPropertyOf atom) {
		addToBody(Lists.newArrayList(atom.getSub(), atom.getSuper()), RDFTerm.SPARQL_strictSubPropertyOf, TermType.PROPERTY_TO_PROPERTY_ASSERTION);
	}

	@Override
	public void visit(EquivalentObjectProperties atom) {
		addToBody(atom.getArgs(), RDFTerm.OWL_equivalentProperty, TermType.PROPERTY_TO_PROPERTY_ASSERTION);
	}

	@Override
	public void visit(EquivalentDataProperties atom) {
		addToBody(atom.getArgs(), RDFTerm.OWL_equivalentProperty, TermType.PROPERTY_TO_PROPERTY_ASSERTION);
	}

	@Override
	public void visit(InverseProperties atom) {
		// The property is the first argument and its inverse the second, so swapping the two calls
		// would reverse the fact.
		addToBody(Lists.newArrayList(atom.getProperty(), atom.getInverseProperty()), RDFTerm.OWL_inverseOf, TermType.PROPERTY_TO_PROPERTY_ASSERTION);
	}

	@Override
	public void visit(DisjointObjectProperties atom) {
		addToBody(atom.getArgs(), RDFTerm.OWL2_propertyDisjointWith, TermType.PROPERTY_TO_PROPERTY_ASSERTION);
	}

	@Override
	public void visit(DisjointDataProperties atom) {
		addToBody(atom.getArgs(), RDFTerm.OWL2_propertyDisjointWith, TermType.PROPERTY_TO_PROPERTY_ASSERTION);
	}

	@Override
	public void visit(ObjectPropertyDomain assertion) { // TODO: domain is not necessarily a single atom
		// The property is the first argument and the domain the second; the domain goes through
		// getVariableOrConstant as one entity like any other argument.
		addToBody(Lists.newArrayList(assertion.getProperty(), assertion.getDomain()), RDFTerm.RDFS_domain, TermType.PROPERTY_TO_CLASS_OR_DATATYPE_ASSERTION);
	}

	@Override
	public void visit(ObjectPropertyRange assertion) { // TODO: range is not necessarily a single atom
		addToBody(Lists.newArrayList(assertion.getProperty(), assertion.getRange()), RDFTerm.RDFS_range, TermType.PROPERTY_TO_CLASS_OR_DATATYPE_ASSERTION);
	}

	@Override
	public void visit(DataPropertyDomain assertion) { // TODO: domain is not necessarily a single atom
		addToBody(Lists.newArrayList(assertion.getProperty(), assertion.getDomain()), RDFTerm.RDFS_domain, TermType.PROPERTY_TO_CLASS_OR_DATATYPE_ASSERTION);
	}

	@Override
	public void visit(DataPropertyRange assertion) { // TODO: range is not necessarily a single atom
		// A data range is tagged with the same kind as a class range, since that kind covers both
		// classes and datatypes.
		addToBody(Lists.newArrayList(assertion.getProperty(), assertion.getRange()), RDFTerm.RDFS_range, TermType.PROPERTY_TO_CLASS_OR_DATATYPE_ASSERTION);
	}

	@Override
	public void visit(Symmetric assertion) {
		Term propertyTerm = getVariableOrConstant(assertion.getProperty());

		// A property characteristic becomes a type fact: the property term, the rdf:type
		// metaproperty, then the characteristic's URI as a metaproperty object. The methods below
		// differ only in that URI.
		mBodyTerms.add(OrtizTermFactory.TBoxAssertion(propertyTerm, OrtizTermFactory.metaproperty(RDFTerm.RDF_type.getURI()),
			OrtizTermFactory.metaproperty(RDFTerm.OWL_SymmetricProperty.getURI()), TermType.PROPERTY_CHARACTERISTIC_ASSERTION));
	}

	@Override
	public void visit(Asymmetric assertion) {
		Term propertyTerm = getVariableOrConstant(assertion.getProperty());

		mBodyTerms.add(OrtizTermFactory.TBoxAssertion(propertyTerm, OrtizTermFactory.metaproperty(RDFTerm.RDF_type.getURI()),
			OrtizTermFactory.metaproperty(RDFTerm.OWL2_AsymmetricProperty.getURI()), TermType.PROPERTY_CHARACTERISTIC_ASSERTION));
	}

	@Override
	public void visit(Transitive assertion) {
		Term propertyTerm = getVariableOrConstant(assertion.getProperty());
		
		mBodyTerms.add(OrtizTermFactory.TBoxAssertion(propertyTerm, OrtizTermFactory.metaproperty(RDFTerm.RDF_type.getURI()),
			OrtizTermFactory.metaproperty(RDFTerm.OWL_TransitiveProperty.getURI()), TermType.PROPERTY_CHARACTERISTIC_ASSERTION));
	}

	@Override
	public void visit(Reflexive assertion) {
		Term propertyTerm = getVariableOrConstant(assertion.getProperty());
		
		mBodyTerms.add(OrtizTermFactory.TBoxAssertion(propertyTerm, OrtizTermFactory.metaproperty(RDFTerm.RDF_type.getURI()),
			OrtizTermFactory.metaproperty(RDFTerm.OWL2_ReflexiveProperty.getURI()), TermType.PROPERTY_CHARACTERISTIC_ASSERTION));
	}

	@Override
	public void visit(Irreflexive assertion) {
		Term propertyTerm = getVariableOrConstant(assertion.getProperty());

		mBodyTerms.add(OrtizTermFactory.TBoxAssertion(propertyTerm, OrtizTermFactory.metaproperty(RDFTerm.RDF_type.getURI()),
			OrtizTermFactory.metaproperty(RDFTerm.OWL2_IrreflexiveProperty.getURI()), TermType.PROPERTY_CHARACTERISTIC_ASSERTION));
	}

	@Override
	public void visit(ObjectFunctional assertion) {
		Term propertyTerm = getVariableOrConstant(assertion.getProperty());
		
		mBodyTerms.add(OrtizTermFactory.TBoxAssertion(propertyTerm, OrtizTermFactory.metaproperty(RDFTerm.RDF_type.getURI()),
			OrtizTermFactory.metaproperty(RDFTerm.OWL_FunctionalProperty.getURI()), TermType.PROPERTY_CHARACTERISTIC_ASSERTION));
	}

	@Override
	public void visit(DataFunctional assertion) {
		Term propertyTerm = getVariableOrConstant(assertion.getProperty());
		
		// Uses the same functional-property URI as the object case, so object and data
		// functionality give atoms of the same shape.
		mBodyTerms.add(OrtizTermFactory.TBoxAssertion(propertyTerm, OrtizTermFactory.metaproperty(RDFTerm.RDF_type.getURI()),
			OrtizTermFactory.metaproperty(RDFTerm.OWL_FunctionalProperty.getURI()), TermType.PROPERTY_CHARACTERISTIC_ASSERTION));
	}

	@Override
	public void visit(ObjectInverseFunctional assertion) {
		Term propertyTerm = getVariableOrConstant(assertion.getProperty());
		
		// Only the object form of inverse functionality has its own method here.
		mBodyTerms.add(OrtizTermFactory.TBoxAssertion(propertyTerm, OrtizTermFactory.metaproperty(RDFTerm.RDF_type.getURI()),
			OrtizTermFactory.metaproperty(RDFTerm.OWL_InverseFunctionalProperty.getURI()), TermType.PROPERTY_CHARACTERISTIC_ASSERTION));
	}

	@Override
	public void visit(QueryAnd assertion){
		// Conjuncts are visited in argument order, so body order and variable numbering follow
		// that order, and nested atoms share this visitor's state. An empty conjunction is handled
		// like an unsupported atom: it logs and clears success.
		if (assertion.getArgs().size() > 0){
			for (QueryAtom atom : assertion.getArgs()){
				atom.accept(this);
			}
		} else{
			success = false;
			LOGGER.warn("The query contains an unsupported atom: {}", assertion.toString());
		}
	}

	@Override
	public void defaultVisit(com.clarkparsia.pellet.api.term.Term term){
		// Reached for any term type that has no override here, and called directly by the
		// assertion visits for properties or classes they cannot map. Visiting goes on after a
		// failure, so later atoms are still translated and each unsupported one is logged.
		success = false;
		LOGGER.warn("The query contains an unsupported atom: {}", term.toString());
	}

	private Term getVariableOrConstant(final Entity expression) {
		// If current term is a variable
		if (expression instanceof com.clarkparsia.pellet.api.term.entity.Variable){
			return getNextVariable((com.clarkparsia.pellet.api.term.entity.Variable) expression);
		}
		
		return OrtizTermFactory.constant(expression);
	}

	/**
	 * If the provided variable has not already been used, it increments the index of used Ortiz
	 * Term variables, creating a unique mapping from the provided variable to an Ortiz variable.
	 * Otherwise, the previous variable to which this variable was mapped is returned.
	 *
	 * @param variable The variable from the original SPARQL query
	 * @return The Ortiz Datalog variable that represents this variable
	 */
	private Term getNextVariable(com.clarkparsia.pellet.api.term.entity.Variable variable) {
		// Numbers are handed out in first-seen order starting at 0. For example, ?a, ?b, ?a map to
		// variables 0, 1, 0 and leave the next index at 2.
		if (!mVarsMap.containsKey(variable)) {
			mVarsMap.put(variable, TermFactory.variable(mNextVariableIndex++));
		}
		return mVarsMap.get(variable);
	}
}
