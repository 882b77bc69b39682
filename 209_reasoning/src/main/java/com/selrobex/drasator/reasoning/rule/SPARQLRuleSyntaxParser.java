/*
 * Turns rule text written as a SPARQL graph query into a reasoner Rule. The text is parsed with
 * the configured namespaces, and the query algebra is walked to find constants bound to variables
 * projected as "subject". Any such constant that is a literal makes the rule fail. Otherwise the
 * query goes through Pellet's Sesame parser against the knowledge base and is converted to a Rule.
 */
package com.selrobex.drasator.reasoning.rule;

import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.query.ConstructQuery;
import com.clarkparsia.pellet.api.term.rule.Rule;
import com.clarkparsia.pellet.api.term.rule.RuleFactory;
import com.clarkparsia.pellet.sesame.SesameQueryParser;
import com.selrobex.common.rdf.model.Namespaces;
import com.selrobex.common.rdf.query.parser.sparql.BSParserFactory;
import com.selrobex.common.rdf.query.parser.sparql.SPARQLParser;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import org.openrdf.model.Literal;
import org.openrdf.model.Namespace;
import org.openrdf.model.Value;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.algebra.Extension;
import org.openrdf.query.algebra.MultiProjection;
import org.openrdf.query.algebra.Projection;
import org.openrdf.query.algebra.ProjectionElem;
import org.openrdf.query.algebra.StatementPattern;
import org.openrdf.query.algebra.ValueConstant;
import org.openrdf.query.algebra.helpers.AbstractQueryModelVisitor;
import org.openrdf.query.parser.ParsedGraphQuery;

public class SPARQLRuleSyntaxParser implements RuleSyntaxParser {

	/**
	 * Projection target name for the template's subject slot; source variables mapped to it are
	 * the ones checked for constant bindings.
	 */
	private static final String VAR_SUBJECT = "subject";
	
	private final Iterable<Namespace> mNamespaces;
	
	private final KnowledgeBase mKB;
	
	/**
	 * Uses the default namespaces and a null knowledge base, which is passed as is to the Sesame
	 * query parser.
	 */
	public SPARQLRuleSyntaxParser() {
		this(null);
	}
	
	public SPARQLRuleSyntaxParser(KnowledgeBase theKB) {
		this(Namespaces.DEFAULT, theKB);
	}

	public SPARQLRuleSyntaxParser(Iterable<Namespace> theNamespaces, KnowledgeBase theKB) {
		mNamespaces = theNamespaces;

		
		mKB = theKB;
	}
	
	@Override
	public Rule parseRule(String theRule) throws MalformedQueryException {
		
		SPARQLParser aParser = BSParserFactory.Instance.getParser(mNamespaces);
		
		ParsedGraphQuery aQuery = aParser.parseRule(theRule, "tag:drasator:api:");

		final Map<String, Value> bindings = Maps.newHashMap();
		
		// collect the constant values bound to variables projected as the subject
		aQuery.getTupleExpr().visit(new AbstractQueryModelVisitor<RuntimeException>() {
			// Source variable names that feed the subject slot. They are added before super.meet
			// descends, so the Extension and StatementPattern handlers below a projection already
			// see them.
			private final Set<String> names = Sets.newHashSet();
			
			@Override
			public void meet(Projection node) throws RuntimeException {
				node.getProjectionElemList().getElements()
					.stream()
					.filter(theElem -> theElem.getTargetName()
									   .equals(VAR_SUBJECT))
					.map(ProjectionElem::getSourceName)
					.forEach(names::add);
				super.meet(node);				
			}
			
			@Override
			public void meet(MultiProjection node) throws RuntimeException {
				// A multi-projection holds one projection per template triple, so every one is
				// scanned for subject targets.
				node.getProjections().forEach(theProj -> theProj
														 .getElements()
														 .stream()
														 .filter(theElem -> theElem.getTargetName().equals(VAR_SUBJECT))
														 .map(ProjectionElem::getSourceName)
														 .forEach(names::add));
				super.meet(node);				
			}
			
			@Override
			public void meet(Extension node) throws RuntimeException {
				node.getElements().stream()
								  .filter(theElem -> theElem.getExpr() instanceof ValueConstant)
								  .filter(theElem -> names.contains(theElem.getName()))
								  .forEach(theElem -> {
									  // A later constant for the same name overwrites an earlier
									  // one in the map.
									  Value value = bindings.put(theElem.getName(), ((ValueConstant)theElem.getExpr()).getValue());
								  });
				super.meet(node);
			}
			
			@Override
			public void meet(StatementPattern theStatementPattern) {
				// Only constant subject variables whose name was projected as subject are
				// recorded, alongside the constants found in extensions.
				if (theStatementPattern.getSubjectVar().isConstant() &&
					names.contains(theStatementPattern.getSubjectVar().getName())) {
					bindings.put(theStatementPattern.getSubjectVar().getName(),
								 theStatementPattern.getSubjectVar().getValue());
				}
				super.meet(theStatementPattern);
			}
		});

		// For example, a template subject ?s fed by BIND("x" AS ?s) maps ?s to a literal. This
		// loop then rejects the rule before any conversion happens.
		for (Map.Entry<String, Value> theEntry : bindings.entrySet()) {
			if (theEntry.getValue() instanceof Literal) {
				throw new MalformedQueryException(String.format("Invalid rule, ?%s is bound to a literal value (%s) in the subject position of a BGP.",
																theEntry.getKey(),
																theEntry.getValue()));
			}
		}
			
		// The cast requires the parsed query to come back as a construct query.
		ConstructQuery query = (ConstructQuery)new SesameQueryParser().parse(aQuery, mKB);
				
		return RuleFactory.convert(query);
	}
}
