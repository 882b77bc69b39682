package com.clarkparsia.blackout;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.tableau.TableauKnowledgeBaseFactory;
import com.selrobex.common.base.Options;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * Query rewriting over a small schema: the rewriting of a query is the union of the queries that the schema makes
 * give answers to it.
 */
public class BlackoutRewritingTest {

	private static final Variable X = TermFactory.variable(0);

	private static final Variable Y = TermFactory.variable(1);

	private static Term type(final String theClass, final Term theArg) {
		return TermFactory.atom(theClass, TermType.CLASS_ASSERTION, theArg);
	}

	private static Term prop(final String theProperty, final Term theSubject, final Term theObject) {
		return TermFactory.atom(theProperty, TermType.PROPERTY_ASSERTION, theSubject, theObject);
	}

	private static Clause clause(final Term theHead, final Term... theBody) {
		return ClauseBuilder.newClause().head(theHead).body(theBody).buildClause();
	}

	private static Set<String> rewrite(final List<Clause> theSchema, final Clause theQuery) throws IllegalRewritingException {
		final ClausificationResult aSchema = ClausificationResult.builder(null).addAll(theSchema).build();
		final RewritingResult aResult = new Blackout(aSchema).rewrite(theQuery);
		// each query clause of the union, by the predicates of its body
		return aResult.getUCQ().stream()
		              .map(theClause -> theClause.getBody().stream().map(Term::getName).sorted().collect(Collectors.joining(",")))
		              .collect(Collectors.toSet());
	}

	@Test
	public void subClassAndSubPropertyGiveUnionOfPatterns() throws Exception {
		// B subClassOf A, q subPropertyOf p
		final List<Clause> aSchema = ImmutableList.of(clause(type("A", X), type("B", X)),
		                                              clause(prop("p", X, Y), prop("q", X, Y)));
		// Q(x) <- A(x), p(x, y)
		final Clause aQuery = clause(TermFactory.queryHead(ImmutableList.of(X)), type("A", X), prop("p", X, Y));

		assertEquals(ImmutableSet.of("A,p", "B,p", "A,q", "B,q"), rewrite(aSchema, aQuery));
	}

	@Test
	public void existentialRestrictionResolvesAway() throws Exception {
		// C subClassOf (some p), i.e. p(x, f(x)) <- C(x); q subPropertyOf p
		final Term aSkolem = TermFactory.functionalTerm("f", Lists.newArrayList(X));
		final List<Clause> aSchema = ImmutableList.of(clause(prop("p", X, aSkolem), type("C", X)),
		                                              clause(prop("p", X, Y), prop("q", X, Y)));
		// Q(x) <- p(x, y)
		final Clause aQuery = clause(TermFactory.queryHead(ImmutableList.of(X)), prop("p", X, Y));

		assertEquals(ImmutableSet.of("p", "q", "C"), rewrite(aSchema, aQuery));
	}

	@Test
	public void consistencyQueryFindsDisjointClassesSharingInstances() throws Exception {
		// A disjointWith B, i.e. owl:Nothing(x) <- A(x), B(x); C subClassOf A
		final String aNothing = com.clarkparsia.pellet.api.term.builtins.Classes.NOTHING.getName();
		final List<Clause> aSchema = ImmutableList.of(clause(type(aNothing, X), type("A", X), type("B", X)),
		                                              clause(type("A", X), type("C", X)));
		final ClausificationResult aClauses = ClausificationResult.builder(null).addAll(aSchema).build();
		final Clause aQuery = Iterables.getOnlyElement(aClauses.getConsistencyQueries());

		// the data is inconsistent iff an individual is stated in owl:Nothing, or is in B and in A or C
		assertEquals(ImmutableSet.of(aNothing, "A,B", "B,C"), rewrite(aSchema, aQuery));
	}

	@Test
	public void namedConjunctionBelowDisjunctionIsClausified() {
		final NamedClass[] aClasses = new NamedClass[4];
		for (int i = 0; i < aClasses.length; i++) {
			aClasses[i] = com.clarkparsia.pellet.api.term.TermFactory.namedClass("urn:" + (char) ('A' + i));
		}
		// A and B subClassOf C or D
		final KnowledgeBase aKB = TableauKnowledgeBaseFactory.getInstance().create(Options.create());
		aKB.add(com.clarkparsia.pellet.api.term.TermFactory.subClassOf(com.clarkparsia.pellet.api.term.TermFactory.and(aClasses[0], aClasses[1]),
		                                                               com.clarkparsia.pellet.api.term.TermFactory.or(aClasses[2], aClasses[3])));

		assertNotNull(BlackoutUtilities.clausify(aKB));
	}
}
