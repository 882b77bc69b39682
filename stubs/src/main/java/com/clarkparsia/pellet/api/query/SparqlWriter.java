// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.query.SparqlWriter
package com.clarkparsia.pellet.api.query;

import com.clarkparsia.pellet.api.term.NamedTerm;
import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.axiom.PropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.SubClassOf;
import com.clarkparsia.pellet.api.term.axiom.SubDataPropertyOf;
import com.clarkparsia.pellet.api.term.axiom.SubObjectPropertyOf;
import com.clarkparsia.pellet.api.term.axiom.TypeAssertion;
import com.clarkparsia.pellet.api.term.builtins.Functions;
import com.clarkparsia.pellet.api.term.entity.AnonIndividual;
import com.clarkparsia.pellet.api.term.entity.Literal;
import com.clarkparsia.pellet.api.term.entity.Variable;
import com.clarkparsia.pellet.api.term.function.BindAtom;
import com.clarkparsia.pellet.api.term.function.Expression;
import com.clarkparsia.pellet.api.term.function.FilterAtom;
import com.clarkparsia.pellet.api.term.function.FunctionEval;
import com.clarkparsia.pellet.api.term.query.DirectSubClassOf;
import com.clarkparsia.pellet.api.term.query.DirectTypeAssertion;
import com.clarkparsia.pellet.api.term.query.QueryAnd;
import com.clarkparsia.pellet.api.term.query.QueryAtom;
import com.clarkparsia.pellet.api.term.query.QueryNot;
import com.clarkparsia.pellet.api.term.query.QueryOptional;
import com.clarkparsia.pellet.api.term.query.QueryOr;
import com.clarkparsia.pellet.api.term.query.StrictSubClassOf;
import com.clarkparsia.pellet.rdf.RDFTerm;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import java.util.List;

/**
 * Writes queries in SPARQL syntax.
 */
public final class SparqlWriter {

    private static final String RDF_TYPE = "<http://www.w3.org/1999/02/22-rdf-syntax-ns#type>";

    private SparqlWriter() {
    }

    static String select(final SelectQuery theQuery) {
        final StringBuilder aBuilder = new StringBuilder("SELECT ");
        if (theQuery.isDistinct()) {
            aBuilder.append("DISTINCT ");
        }
        final List<Variable> aVariables = theQuery.getSelectVariables();
        if (aVariables.isEmpty()) {
            aBuilder.append("*");
        }
        for (Variable aVariable : aVariables) {
            aBuilder.append(term(aVariable)).append(' ');
        }
        for (String aGraph : theQuery.getGraphURIs()) {
            aBuilder.append("\nFROM <").append(aGraph).append('>');
        }
        aBuilder.append("\nWHERE {\n");
        pattern(theQuery.getBody(), aBuilder, "  ");
        return aBuilder.append("}").toString();
    }

    static void pattern(final Term theAtom, final StringBuilder theBuilder, final String theIndent) {
        if (theAtom instanceof QueryAnd) {
            for (QueryAtom aAtom : ((QueryAnd) theAtom).getArgs()) {
                pattern(aAtom, theBuilder, theIndent);
            }
        }
        else if (theAtom instanceof QueryOr) {
            boolean aFirst = true;
            for (QueryAtom aAtom : ((QueryOr) theAtom).getArgs()) {
                theBuilder.append(theIndent).append(aFirst ? "{\n" : "UNION {\n");
                pattern(aAtom, theBuilder, theIndent + "  ");
                theBuilder.append(theIndent).append("}\n");
                aFirst = false;
            }
        }
        else if (theAtom instanceof QueryOptional) {
            theBuilder.append(theIndent).append("OPTIONAL {\n");
            for (QueryAtom aAtom : ((QueryOptional) theAtom).getArgs()) {
                pattern(aAtom, theBuilder, theIndent + "  ");
            }
            theBuilder.append(theIndent).append("}\n");
        }
        else if (theAtom instanceof QueryNot) {
            theBuilder.append(theIndent).append("FILTER NOT EXISTS {\n");
            pattern(((QueryNot) theAtom).getArg(), theBuilder, theIndent + "  ");
            theBuilder.append(theIndent).append("}\n");
        }
        else if (theAtom instanceof FilterAtom) {
            theBuilder.append(theIndent).append("FILTER(").append(expression(((FilterAtom) theAtom).getValue())).append(")\n");
        }
        else if (theAtom instanceof BindAtom) {
            theBuilder.append(theIndent).append("BIND(").append(expression(((BindAtom) theAtom).getValue())).append(" AS ")
                      .append(term(((BindAtom) theAtom).getVar())).append(")\n");
        }
        else if (theAtom instanceof TypeAssertion) {
            triple(((TypeAssertion) theAtom).getIndividual(), RDF_TYPE, ((TypeAssertion) theAtom).getType(), theBuilder, theIndent);
        }
        else if (theAtom instanceof DirectTypeAssertion) {
            triple(((DirectTypeAssertion) theAtom).getIndividual(), "<" + RDFTerm.SPARQL_directType.getURI() + ">",
                   ((DirectTypeAssertion) theAtom).getType(), theBuilder, theIndent);
        }
        else if (theAtom instanceof PropertyAssertion) {
            final PropertyAssertion aAssertion = (PropertyAssertion) theAtom;
            triple(aAssertion.getSubject(), term(aAssertion.getProperty()), aAssertion.getObject(), theBuilder, theIndent);
        }
        else if (theAtom instanceof SubClassOf) {
            triple(((SubClassOf) theAtom).getSub(), "<" + RDFTerm.RDFS_subClassOf.getURI() + ">", ((SubClassOf) theAtom).getSuper(), theBuilder, theIndent);
        }
        else if (theAtom instanceof DirectSubClassOf) {
            triple(((DirectSubClassOf) theAtom).getSub(), "<" + RDFTerm.SPARQL_directSubClassOf.getURI() + ">", ((DirectSubClassOf) theAtom).getSuper(), theBuilder, theIndent);
        }
        else if (theAtom instanceof StrictSubClassOf) {
            triple(((StrictSubClassOf) theAtom).getSub(), "<" + RDFTerm.SPARQL_strictSubClassOf.getURI() + ">", ((StrictSubClassOf) theAtom).getSuper(), theBuilder, theIndent);
        }
        else if (theAtom instanceof SubObjectPropertyOf) {
            triple(((SubObjectPropertyOf) theAtom).getSub(), "<" + RDFTerm.RDFS_subPropertyOf.getURI() + ">", ((SubObjectPropertyOf) theAtom).getSuper(), theBuilder, theIndent);
        }
        else if (theAtom instanceof SubDataPropertyOf) {
            triple(((SubDataPropertyOf) theAtom).getSub(), "<" + RDFTerm.RDFS_subPropertyOf.getURI() + ">", ((SubDataPropertyOf) theAtom).getSuper(), theBuilder, theIndent);
        }
        else {
            throw new IllegalArgumentException("No SPARQL pattern for " + theAtom);
        }
    }

    private static void triple(final Term theSubject, final String thePredicate, final Term theObject, final StringBuilder theBuilder,
                               final String theIndent) {
        theBuilder.append(theIndent).append(term(theSubject)).append(' ').append(thePredicate).append(' ').append(term(theObject)).append(" .\n");
    }

    public static String expression(final Expression theExpression) {
        if (theExpression instanceof FunctionEval) {
            final FunctionEval aEval = (FunctionEval) theExpression;
            final List<String> aArgs = Lists.newArrayList();
            for (Expression aArg : aEval.getArgs()) {
                aArgs.add(expression(aArg));
            }
            final String aOperator = operator(aEval.getFunction());
            if (aOperator != null && aArgs.size() == 2) {
                return "(" + aArgs.get(0) + " " + aOperator + " " + aArgs.get(1) + ")";
            }
            if (aEval.getFunction() == Functions.NOT && aArgs.size() == 1) {
                return "!(" + aArgs.get(0) + ")";
            }
            final String aName = aEval.getFunction().getName();
            return (aName.contains(":") ? "<" + aName + ">" : aName) + "(" + Joiner.on(", ").join(aArgs) + ")";
        }
        return term(theExpression);
    }

    private static String operator(final com.clarkparsia.pellet.api.term.function.Function theFunction) {
        if (!(theFunction instanceof Functions)) {
            return null;
        }
        switch ((Functions) theFunction) {
            case EQUAL: return "=";
            case NOT_EQUAL: return "!=";
            case LESS_THAN: return "<";
            case LESS_THAN_OR_EQUAL: return "<=";
            case GREATER_THAN: return ">";
            case GREATER_THAN_OR_EQUAL: return ">=";
            case AND: return "&&";
            case OR: return "||";
            case ADD: return "+";
            case SUBTRACT: return "-";
            case MULTIPLY: return "*";
            case DIVIDE: return "/";
            default: return null;
        }
    }

    static String term(final Term theTerm) {
        if (theTerm instanceof Variable) {
            return "?" + ((Variable) theTerm).getName();
        }
        if (theTerm instanceof AnonIndividual) {
            return "_:" + ((AnonIndividual) theTerm).getName();
        }
        if (theTerm instanceof Literal) {
            final Literal aLiteral = (Literal) theTerm;
            final String aLexical = "\"" + aLiteral.getLexicalValue().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
            if (aLiteral.hasLanguage()) {
                return aLexical + "@" + aLiteral.getLanguage();
            }
            return aLiteral.getDatatype() == null ? aLexical : aLexical + "^^<" + aLiteral.getDatatype().getName() + ">";
        }
        if (theTerm instanceof NamedTerm) {
            return "<" + ((NamedTerm) theTerm).getName() + ">";
        }
        throw new IllegalArgumentException("No SPARQL term for " + theTerm);
    }
}
