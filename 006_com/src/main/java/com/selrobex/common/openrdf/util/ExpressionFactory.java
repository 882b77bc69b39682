/*
 * Builds OWL expressions as lists of RDF statements wrapped in Expression, whose root is the
 * resource standing for a class, or null for an axiom. Named classes are the leaves: no
 * statements, the resource itself as root. Restrictions, intersections and unions each mint a
 * fresh blank node as root, add their defining triples and append the statements of their parts;
 * axioms link two roots by one predicate, carry both parts' statements and get a null root. rootOf
 * is the shared check, so passing an axiom where a class is needed throws IllegalArgumentException
 * and axioms cannot be nested.
 */
package com.selrobex.common.openrdf.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.openrdf.model.BNode;
import org.openrdf.model.IRI;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.impl.SimpleValueFactory;
import org.openrdf.model.vocabulary.OWL;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.model.vocabulary.RDFS;

/**
 * Makes {@link Expression}s: from statements, and OWL axioms and class expressions in their RDF
 * encoding (restrictions and boolean class expressions on fresh blank nodes, lists as rdf:List).
 */
public final class ExpressionFactory {

	/**
	 * Shared singleton factory for every statement and blank node made here.
	 */
	private static final ValueFactory VF = SimpleValueFactory.getInstance();

	private ExpressionFactory() {
	}

	public static Expression fromStatements(final Statement... theStatements) {
		return new Expression(Arrays.asList(theStatements), null);
	}

	public static Expression fromStatements(final Iterable<? extends Statement> theStatements) {
		return new Expression(theStatements, null);
	}

	/**
	 * Same as fromStatements over an iterable; the result has no root, so it cannot serve as part
	 * of a class expression.
	 */
	public static Expression fromGraph(final Iterable<? extends Statement> theGraph) {
		return new Expression(theGraph, null);
	}

	/**
	 * The class expression of a named class: no statements, the class as root.
	 */
	public static Expression namedClass(final Resource theClass) {
		return new Expression(new ArrayList<Statement>(), theClass);
	}

	/**
	 * The axiom {@code theSub rdfs:subClassOf theSuper}.
	 */
	public static Expression subClassOf(final Resource theSub, final Resource theSuper) {
		return subClassOf(namedClass(theSub), namedClass(theSuper));
	}

	public static Expression subClassOf(final Resource theSub, final Expression theSuper) {
		return subClassOf(namedClass(theSub), theSuper);
	}

	public static Expression subClassOf(final Expression theSub, final Expression theSuper) {
		return axiom(theSub, RDFS.SUBCLASSOF, theSuper);
	}

	/**
	 * The axiom {@code theProperty rdfs:domain theClass}.
	 */
	public static Expression domain(final IRI theProperty, final Resource theClass) {
		return domain(theProperty, namedClass(theClass));
	}

	public static Expression domain(final IRI theProperty, final Expression theClass) {
		// The property is wrapped as a named class only so that rootOf yields it as the axiom's
		// subject.
		return axiom(namedClass(theProperty), RDFS.DOMAIN, theClass);
	}

	/**
	 * The axiom {@code theProperty rdfs:range theClass}.
	 */
	public static Expression range(final IRI theProperty, final Expression theClass) {
		return axiom(namedClass(theProperty), RDFS.RANGE, theClass);
	}

	/**
	 * The restriction "all values of theProperty are in theClass" (owl:allValuesFrom).
	 */
	public static Expression all(final IRI theProperty, final Resource theClass) {
		return all(theProperty, namedClass(theClass));
	}

	public static Expression all(final IRI theProperty, final Expression theClass) {
		return restriction(theProperty, OWL.ALLVALUESFROM, theClass);
	}

	/**
	 * The restriction "some value of theProperty is in theClass" (owl:someValuesFrom).
	 */
	public static Expression some(final IRI theProperty, final Resource theClass) {
		return some(theProperty, namedClass(theClass));
	}

	public static Expression some(final IRI theProperty, final Expression theClass) {
		return restriction(theProperty, OWL.SOMEVALUESFROM, theClass);
	}

	/**
	 * The intersection of the classes (owl:intersectionOf).
	 */
	public static Expression and(final Resource... theClasses) {
		return and(named(theClasses));
	}

	public static Expression and(final Expression... theClasses) {
		return combination(OWL.INTERSECTIONOF, theClasses);
	}

	/**
	 * The union of the classes (owl:unionOf).
	 */
	public static Expression or(final Resource... theClasses) {
		return or(named(theClasses));
	}

	public static Expression or(final Expression... theClasses) {
		return combination(OWL.UNIONOF, theClasses);
	}

	private static Expression[] named(final Resource... theClasses) {
		final Expression[] aExprs = new Expression[theClasses.length];
		for (int i = 0; i < theClasses.length; i++) {
			aExprs[i] = namedClass(theClasses[i]);
		}
		return aExprs;
	}

	private static Resource rootOf(final Expression theExpr) {
		if (theExpr.root() == null) {
			throw new IllegalArgumentException("Not a class expression: " + theExpr);
		}
		return theExpr.root();
	}

	private static Expression axiom(final Expression theSubject, final IRI thePredicate, final Expression theObject) {
		final List<Statement> aStmts = new ArrayList<>();
		// Both roots are checked before any statement is copied. Trace: subClassOf(A, some(p, B))
		// gives A subClassOf _:r, then the restriction's three statements: _:r type Restriction,
		// _:r onProperty p, _:r someValuesFrom B.
		aStmts.add(VF.createStatement(rootOf(theSubject), thePredicate, rootOf(theObject)));
		theSubject.forEach(aStmts::add);
		theObject.forEach(aStmts::add);
		return new Expression(aStmts, null);
	}

	private static Expression restriction(final IRI theProperty, final IRI theKind, final Expression theClass) {
		// A new blank node per call, so two identical calls give expressions with different
		// statements, which Expression's equality tells apart.
		final BNode aNode = VF.createBNode();
		final List<Statement> aStmts = new ArrayList<>();
		aStmts.add(VF.createStatement(aNode, RDF.TYPE, OWL.RESTRICTION));
		aStmts.add(VF.createStatement(aNode, OWL.ONPROPERTY, theProperty));
		aStmts.add(VF.createStatement(aNode, theKind, rootOf(theClass)));
		theClass.forEach(aStmts::add);
		return new Expression(aStmts, aNode);
	}

	private static Expression combination(final IRI theKind, final Expression... theClasses) {
		final BNode aNode = VF.createBNode();
		final List<Statement> aStmts = new ArrayList<>();
		aStmts.add(VF.createStatement(aNode, RDF.TYPE, OWL.CLASS));
		final List<Value> aMembers = new ArrayList<>();
		for (Expression aClass : theClasses) {
			aMembers.add(rootOf(aClass));
			aClass.forEach(aStmts::add);
		}
		// list() appends its cells to aStmts before this head statement is made, so the order is:
		// type, member statements, list cells, then the head.
		aStmts.add(VF.createStatement(aNode, theKind, list(aMembers, aStmts)));
		return new Expression(aStmts, aNode);
	}

	private static Resource list(final List<Value> theMembers, final List<Statement> theStmts) {
		Resource aRest = RDF.NIL;
		// Built back to front so each cell can point to the one already made: members [A, B] give
		// _:c2 first B rest nil, then _:c1 first A rest _:c2, and _:c1 is returned. With no
		// members rdf:nil itself is returned and no statements are added.
		for (int i = theMembers.size() - 1; i >= 0; i--) {
			final BNode aCell = VF.createBNode();
			theStmts.add(VF.createStatement(aCell, RDF.FIRST, theMembers.get(i)));
			theStmts.add(VF.createStatement(aCell, RDF.REST, aRest));
			aRest = aCell;
		}
		return aRest;
	}
}
