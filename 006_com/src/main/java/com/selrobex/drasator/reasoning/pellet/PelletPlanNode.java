/*
 * Builds and carries a Pellet plan node: a knowledge base plus a SELECT DISTINCT * query that
 * translation turns into a PelletOp over a Blackout reasoner connection. Nodes come from the
 * static create methods, which go through the private builder with the singleton plan node as
 * argument. Turning scans into a query takes three steps. convertScans sends the direct and strict
 * predicates straight to atoms, puts every other scan into BGP statements and notes variables
 * declared as object or datatype properties. The RDF axiom reader then turns the statements into
 * axioms, and parseScans rewrites atoms whose property and object are both variables using the
 * noted declarations.
 */
package com.selrobex.drasator.reasoning.pellet;

import com.clarkparsia.pellet.api.io.OntologyReaderOptions;
import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.query.QueryFactory;
import com.clarkparsia.pellet.api.query.SelectQuery;
import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.axiom.DataPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.NamedAnnotationEntity;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyAssertion;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;
import com.clarkparsia.pellet.api.term.entity.Property;
import com.clarkparsia.pellet.api.term.entity.Value;
import com.clarkparsia.pellet.api.term.entity.Variable;
import com.clarkparsia.pellet.api.term.query.AtomicQueryAtom;
import com.clarkparsia.pellet.api.term.query.QueryAtom;
import com.clarkparsia.pellet.rdf.RDFAxiomReader;
import com.clarkparsia.pellet.rdf.RDFAxiomReaders;
import com.clarkparsia.pellet.rdf.RDFTerm;
import com.clarkparsia.pellet.sesame.SesameBGPFactory;
import com.clarkparsia.pellet.sesame.SesameBGPInput;
import com.clarkparsia.pellet.sesame.SesameBGPNode;
import com.clarkparsia.pellet.sesame.SesameBGPStatement;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.AbstractReasoningNodeBuilder;
import com.selrobex.drasator.plan.AbstractReasoningPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ReasoningNodeBuilder;
import com.selrobex.drasator.plan.ReasoningOperatorType;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.DrasatorPropertyFunctions;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.TranslateException;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.ReasoningOperator;
import com.selrobex.drasator.reasoning.ReasonerConnection;
import com.selrobex.drasator.reasoning.blackout.BlackoutConnection;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.openrdf.model.IRI;
import org.openrdf.model.vocabulary.OWL;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.model.vocabulary.SESAME;

/**
 * <p>
 * Operator which evaluates the query using a Pellet engine over a Blackout reasoner.
 * </p>
 */
public class PelletPlanNode extends AbstractReasoningPlanNode {

	/**
	 * Does the result set produced contain duplicates (i.e. rows which are effectively the same)
	 */
	private static final boolean HAS_DUPLICATES = true;

	/**
	 * The underlying Pellet KB which may be queried
	 */
	private final KnowledgeBase mKB;

	/**
	 * The query to be evaluated
	 */
	private final SelectQuery mQuery;

	/**
	 * Every variable set (subject, predicate, object, context, assured and all) is taken from the
	 * argument node, so the node exposes its input's variables; the scope is always All and the
	 * node is always marked as producing duplicates.
	 */
	PelletPlanNode(PlanNode theArg, KnowledgeBase theKB, SelectQuery theQuery, double theCost, Cardinality theCardinality) {
		super(theArg, HAS_DUPLICATES, ImmutableList.of(), QueryDataset.Scope.All, ReasoningOperatorType.Pellet, theCost, theCardinality,
		      theArg.getSubjectVars(), theArg.getPredicateVars(), theArg.getObjectVars(), theArg.getContextVars(), theArg.getAssuredVars(),
		      theArg.getAllVars());
		mKB = theKB;
		mQuery = theQuery;
	}

	/**
	 * The context's connection must be a ReasonerConnection and, more narrowly, a
	 * BlackoutConnection; failing either check ends translation with a TranslateException before
	 * any operator is built. On success the node's own knowledge base and query objects are handed
	 * to PelletOp.
	 */
	public ReasoningOperator translate(final ExecutionContext theExecutionContext, final Operator theNode) throws TranslateException {
		ReasonerConnection aRConn = theExecutionContext.getConnection().as(ReasonerConnection.class).orElse(null);

		// throw an error if there is currently no connection

		if (aRConn == null) {
			throw new TranslateException("No connection to a reasoner was provided.  Reasoning is most likely disabled.");
		}
		else if (!(aRConn instanceof BlackoutConnection)) {
			throw new TranslateException("Cannot use a Blackout operator with a non-blackout reasoner");
		}

		return new PelletOp(theExecutionContext, theNode, mKB, mQuery);
	}

	@Override
	public PlanNode copy() {
		// The copy shares this node's argument, knowledge base and query objects rather than
		// rebuilding them.
		return new PelletPlanNode(getArg(), mKB, mQuery, getCost(), getCardinality());
	}

	@Override
	protected ReasoningNodeBuilder createBuilder() {
		return new PelletPlanNodeBuilder(mKB, mQuery);
	}

	protected boolean canEquals(final Object theObj) {
		return theObj instanceof PelletPlanNode;
	}

	@Override
	public int hashCode() {
		// The knowledge base is not hashed, so nodes with the same type, scope and query hash
		// alike whatever knowledge base they hold.
		return Objects.hash(mType, mScope, mQuery);
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;
		final PelletPlanNode that = (PelletPlanNode) o;
		// Beyond the inherited checks, equality adds only scope and query; the knowledge base is
		// not compared here, so two nodes with equal queries over different knowledge bases are
		// equal when the inherited checks agree.
		return mScope.equals(that.mScope) && mQuery.equals(that.mQuery);
	}

	@Override
	public String toString() {
		// Shows only the pattern part. When the query renders with exactly the prefix "SELECT
		// DISTINCT *", a newline and "WHERE ", that prefix is removed, leaving the braced pattern;
		// any other rendering is kept whole apart from trimming.
		return mQuery.toString().replace("SELECT DISTINCT *\nWHERE ", "").trim();
	}

	/**
	 * The knowledge base is fixed at construction, while the query stays mutable so query(...) can
	 * replace it before build.
	 */
	private static class PelletPlanNodeBuilder extends AbstractReasoningNodeBuilder {

		private final KnowledgeBase mKB;
		private SelectQuery mQuery;

		private PelletPlanNodeBuilder(KnowledgeBase theKB, SelectQuery theQuery) {
			mKB = theKB;
			mQuery = theQuery;

			// The operator type is fixed to Pellet here, so no caller has to set it.
			type(ReasoningOperatorType.Pellet);
		}

		@Override
		protected void validate() {
			// A null query is rejected with a NullPointerException before the inherited checks
			// run.
			Preconditions.checkNotNull(mQuery);

			super.validate();
		}

		@Override
		protected PelletPlanNode createNode() {
			// mArg, mCost and mCardinality are inherited builder fields, filled by calls such as
			// arg(...) in create.
			return new PelletPlanNode(mArg, mKB, mQuery, mCost, mCardinality);
		}
		protected PelletPlanNodeBuilder query(final SelectQuery theQuery) {
			mQuery = theQuery;
			return this;
		}
	}

	public static PelletPlanNode create(SelectQuery theQuery, KnowledgeBase kb) {
		// build's result is cast back to PelletPlanNode, which holds because createNode returns
		// one.
		return (PelletPlanNode) new PelletPlanNodeBuilder(kb, theQuery).arg(PlanNodes.singleton()).build();
	}

	public static PelletPlanNode create(Collection<ScanNode> theScans, final KnowledgeBase theKB) {
		// The scans are first combined into one select query by parseScans and then wrapped like
		// any other query.
		return create(parseScans(theScans, theKB), theKB);
	}

	/**
	 * Create a query from the collection of {@code theScans}, reading the scans as axioms against {@code theKB}
	 *
	 * @param theScans	the scans to convert
	 * @param theKB		the KB used to read the axioms
	 * @return			the select query for the scans
	 */
	// TODO: base value for duplicates?
	private static SelectQuery parseScans(Iterable<ScanNode> theScans, KnowledgeBase theKB) {
		// The reader is bound to theKB and set to the CREATE_ASSERTED declaration handling option
		// of the Pellet reader.
		RDFAxiomReader reader = RDFAxiomReaders.create(Options.of(OntologyReaderOptions.DECLARATION_HANDLING, OntologyReaderOptions.DeclarationHandling.CREATE_ASSERTED), theKB);

		// Maps a variable name to owl:ObjectProperty or owl:DatatypeProperty when the scans
		// declare that variable's type; convertScans fills it and the rewrite loop below reads it.
		Map<String, IRI> aProperties = Maps.newHashMap();
		
		List<QueryAtom> atoms = Lists.newArrayList();
		// Atoms for the direct and strict predicates are added to atoms now, so they come first in
		// the final query; every other scan comes back as a BGP statement.
		List<SesameBGPStatement> aList = convertScans(theScans, atoms, aProperties);

		Set<Axiom> axioms = RDFAxiomReaders.read(new SesameBGPInput(SesameBGPFactory.INSTANCE, aList), reader);
		
		// all axioms are converted into atoms, and all errors will have bubbled up by now
		final int expectedSize = atoms.size() + axioms.size();

		// Only axioms that are also query atoms are kept; any other axiom read from the statements
		// is left out of the query.
		Iterators.addAll(atoms,Iterators.filter(axioms.iterator(), QueryAtom.class));

		// check for any instances where we map ?var rdf:type ?someValue, and we do not know
		// the type of ?var.  We need to know the type to convert ?someValue into Literal, NamedIndividual, etc to work
		// correctly

		NamedAnnotationEntity rdfType = TermFactory.namedAnnotationEntity(RDF.TYPE.stringValue());
		// An indexed loop is used because atoms are replaced in place with set, which never
		// changes the size. Take the scan (?1 ?2 ?3) with no declaration for ?2: its atom becomes
		// an OR of that object assertion, a data assertion of ?2 with literal ?3, and ?1 typed by
		// class ?3 while ?2 binds to rdf:type. With a scan (?2 rdf:type owl:DatatypeProperty),
		// only the data assertion remains; with owl:ObjectProperty the atom is kept.
		for (int i1 = 0, atomsSize = atoms.size(); i1 < atomsSize; i1++) {
			QueryAtom aQueryAtom = atoms.get(i1);
			if (aQueryAtom instanceof ObjectPropertyAssertion) {
				ObjectPropertyAssertion aObjAssertion = (ObjectPropertyAssertion) aQueryAtom;

				Individual s = aObjAssertion.getSubject();
				Value o = aObjAssertion.getObject();
				Property p = aObjAssertion.getProperty();

				if (p.isVariable() && o.isVariable()) {
					String pName = ((Variable) p).getName();
					String oName = ((Variable) o).getName();

					IRI aPropertyType = aProperties.get(pName);
					// Built up front because both the undeclared case and the datatype case use
					// it.
					DataPropertyAssertion aDataAssertion = s.fact(TermFactory.dataPropertyVariable(pName), TermFactory.literalVariable(oName));

					// unable to determine type of ?propValue so need to make sure the mapping is a data or object property
					// when the same property is represented as ( ?x ?propValue ?someValue )
					if (aPropertyType == null) {
						// The third branch covers the variable property being rdf:type itself,
						// letting ?o match as a class of ?s.
						QueryAtom aTypeAssertion = TermFactory.queryAnd(s.type(TermFactory.classVariable(oName)), TermFactory.bind(rdfType, TermFactory.annotationEntityVariable(pName)));
						atoms.set(i1, TermFactory.queryOr(aObjAssertion, aDataAssertion, aTypeAssertion));
					}
					else if (aPropertyType.equals(OWL.DATATYPEPROPERTY)) {
						atoms.set(i1, aDataAssertion);
					}
				}
			}
		}

		if (expectedSize != atoms.size()) {
			// TODO: construct to make sure theQuery contains duplicates
		}

		// selectDistinctAll projects every variable found in the atoms.
		return (SelectQuery) QueryFactory.selectDistinctAll()
		                          .where(atoms)
		                          .build();
	}
	
	/**
	 * Both the Drasator property functions and the Sesame direct-* predicates map to the same
	 * Pellet term. A scan with one of these predicates becomes an atom directly and never reaches
	 * the RDF axiom reader.
	 */
	private static Map<IRI, RDFTerm> QUERY_PREDICATES = ImmutableMap.<IRI, RDFTerm>builder().put(DrasatorPropertyFunctions.ontology().directSubClassOf, RDFTerm.SPARQL_directSubClassOf)
	                                                                                         .put(DrasatorPropertyFunctions.ontology().strictSubClassOf, RDFTerm.SPARQL_strictSubClassOf)
	                                                                                         .put(DrasatorPropertyFunctions.ontology().directSubPropertyOf, RDFTerm.SPARQL_directSubPropertyOf)
	                                                                                         .put(DrasatorPropertyFunctions.ontology().strictSubPropertyOf, RDFTerm.SPARQL_strictSubPropertyOf)
	                                                                                         .put(DrasatorPropertyFunctions.ontology().directType, RDFTerm.SPARQL_directType)
	                                                                                         .put(SESAME.DIRECTSUBCLASSOF, RDFTerm.SPARQL_directSubClassOf)
	                                                                                         .put(SESAME.DIRECTSUBPROPERTYOF, RDFTerm.SPARQL_directSubPropertyOf)
	                                                                                         .put(SESAME.DIRECTTYPE, RDFTerm.SPARQL_directType)
	                                                                                         .build();

	/**
	 * Fills two outputs at once: atoms gets the atoms for predicates in QUERY_PREDICATES, and
	 * theProperties gets the property-type declarations. The returned list holds statements for
	 * every other scan, declaring scans included, so the declarations are also read as axioms.
	 */
	private static List<SesameBGPStatement> convertScans(Iterable<ScanNode> scans, List<QueryAtom> atoms, Map<String, IRI> theProperties) {
		List<SesameBGPStatement> stmts = Lists.newArrayList();
		for (ScanNode scan : scans) {
			AtomicQueryAtom atom = mapToQueryAtom(scan);
			if (atom != null) {
				atoms.add(atom);
				continue;
			}

			SesameBGPNode s = convertVar(scan.getSubject());
			SesameBGPNode p = convertVar(scan.getPredicate());
			SesameBGPNode o = convertVar(scan.getObject());

			// check to see if we have a mapping of ?var rdf:type [ owl:DatatypeProperty | owl:ObjectProperty ]
			if (!s.hasValue() && p.hasValue() && o.hasValue() && p.getValue().equals(RDF.TYPE) && (o.getValue().equals(OWL.OBJECTPROPERTY) || o.getValue().equals(OWL.DATATYPEPROPERTY))) {
				// we have a mapping of type declaration
				theProperties.put(s.getVarName(), (IRI) o.getValue());
			}

			stmts.add(new SesameBGPStatement(s, p, o));
		}
		return stmts;
	}

	private static SesameBGPNode convertVar(QueryTerm theVar) {
		// A variable becomes a BGP variable named by the decimal form of its numeric name, so
		// variable 3 becomes "3"; PelletUtils.mapResults parses result names back with
		// Integer.parseInt, so the two must stay in step.
		return theVar.isConstant() ? SesameBGPNode.createValue(theVar.getValue()) : SesameBGPNode.createVar(String.valueOf(theVar.getName()));
	}

	private static AtomicQueryAtom mapToQueryAtom(final ScanNode scan) {
		// A predicate value outside the map falls through to null, which sends the scan down the
		// BGP path in convertScans.
		RDFTerm aPred = QUERY_PREDICATES.get(scan.getPredicate().getValue());
		if (aPred != null) {
			switch (aPred) {
				case SPARQL_directSubClassOf:
					// Subclass and subproperty atoms map both sides to the same kind: classes for
					// subClassOf and object properties for subPropertyOf. directType maps the
					// subject as an individual and the object as a class. Through mapToEntity
					// without a solution, constants become named entities and variables become
					// variables of that kind.
					return PelletUtils.mapToEntity(scan.getSubject(), ClassExpression.class).directSubClassOf(PelletUtils.mapToEntity(scan.getObject(), ClassExpression.class));

				case SPARQL_strictSubClassOf:
					return PelletUtils.mapToEntity(scan.getSubject(), ClassExpression.class).strictSubClassOf(PelletUtils.mapToEntity(scan.getObject(), ClassExpression.class));
				case SPARQL_directSubPropertyOf:
					return PelletUtils.mapToEntity(scan.getSubject(), ObjectProperty.class).directSubPropertyOf(PelletUtils.mapToEntity(scan.getObject(), ObjectProperty.class));
				case SPARQL_strictSubPropertyOf:
					return PelletUtils.mapToEntity(scan.getSubject(), ObjectProperty.class).strictSubPropertyOf(PelletUtils.mapToEntity(scan.getObject(), ObjectProperty.class));
				case SPARQL_directType:
					return PelletUtils.mapToEntity(scan.getSubject(), Individual.class).directType(PelletUtils.mapToEntity(scan.getObject(), ClassExpression.class));
			}
		}

		return null;
	}
}
