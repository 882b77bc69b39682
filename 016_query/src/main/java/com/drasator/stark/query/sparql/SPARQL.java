/*
 * Single-constant enum that identifies the SPARQL query language and turns RDF values into SPARQL
 * term syntax. toQueryString chooses the form from the value's type: IRIs and blank nodes go
 * inside angle brackets, statements become quoted triples built by recursion, and literals become
 * triple-quoted, Java-escaped strings followed by a language tag or a datatype IRI.
 */
package com.drasator.stark.query.sparql;

import com.drasator.stark.BNode;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.query.QueryLanguage;

import javax.annotation.Nonnull;

import org.apache.commons.text.StringEscapeUtils;

public enum SPARQL implements QueryLanguage {

    Language;

    @Nonnull
    public static String toQueryString(@Nonnull final Value theValue) {
        // A value that matches none of the four handled types produces an empty string.
        final StringBuilder aBuffer = new StringBuilder();
        if (theValue instanceof IRI) {
            final IRI aURI = (IRI) theValue;
            aBuffer.append("<").append(aURI.toString()).append(">");
        } else if (theValue instanceof BNode) {
            // Blank nodes are written as <_:id>, inside angle brackets like IRIs.
            aBuffer.append("<_:").append(((BNode) theValue).id()).append(">");
        } else if (theValue instanceof Statement) {
            Statement statement = (Statement)theValue;
            // Quoted triple: subject, predicate and object are each rendered by this same method.
            aBuffer.append("<< ").append(toQueryString(statement.subject())).append(' ').append(toQueryString(statement.predicate())).append(' ').append(toQueryString(statement.object())).append(" >>");        } else if (theValue instanceof Literal) {

            final Literal aLit = (Literal) theValue;

            // Get the lexical form and escape it
            final String lex = escape(aLit.label());
            // The label is escaped before quoting, so for example the label a"b is written as
            // """a\"b""".
            aBuffer.append("\"\"\"").append(lex).append("\"\"\"")
                    .append(aLit.lang().map(l->"@"+l).orElse(""));

            // Append datatype if the label is not a language literal
            if (!Literal.isLanguageLiteral(aLit)){
                aBuffer.append("^^<").append(aLit.datatypeIRI().toString()).append(">");
            }


        }
        return aBuffer.toString();
    }
    public static String escape(String theString) {
        // Java string escaping turns quotes, backslashes and control characters into backslash
        // sequences.
        return StringEscapeUtils.escapeJava(theString);
    }

    @Override
    public String toString() {
        return "SPARQL";
    }
}
