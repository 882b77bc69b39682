/*
 * Renders rule clauses and their terms as short readable text, and sorts clauses for stable
 * display. CLAUSE_FORMATTER writes the head, an arrow and the body atoms joined by a caret,
 * formatting each atom through TERM_FORMATTER. TERM_FORMATTER recurses into arguments and shortens
 * names with formatURI. The remaining format methods are thin wrappers over these two functions.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.blackout.Clause;
import com.clarkparsia.blackout.Term;
import com.clarkparsia.blackout.TermType;
import com.selrobex.common.util.NamespaceUtils;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Ordering;
import com.google.common.primitives.Ints;

import java.util.Comparator;
import java.util.List;

import org.openrdf.model.URI;
import org.openrdf.model.Value;

/**
 * <p>Utility class for formatting Clauses and Terms</p>
 *
 */
public class ClauseFormatUtil {
    
    /**
     * Compares the clauses on the portions only : head.name then # body atoms
     */
    public static final Ordering<Clause> CLAUSE_SORTER = Ordering.from(new Comparator<Clause>() {
        @Override
        public int compare(Clause c1, Clause c2) {
            // Two clauses tie only when their head names match and their bodies have the same
            // length; Guava's sortedCopy is stable, so tied clauses keep their input order.
            int cmp = c1.getHead().getName().compareTo(c2.getHead().getName());
            return cmp != 0 ? cmp : Ints.compare(c1.getBody().size(), c2.getBody().size());
        }
    });
    
    public static List<Clause> sortedCopy(Iterable<Clause> theClauses) {
        return CLAUSE_SORTER.sortedCopy(theClauses);
    }
    
    public static Function<Clause, String> CLAUSE_FORMATTER = new Function<Clause, String>() {
        @Override
        public String apply(Clause aClause) {
            StringBuilder sb = new StringBuilder();
            // TERM_FORMATTER is declared below, but it is only read when apply runs, after class
            // initialization has already set it.
            sb.append(TERM_FORMATTER.apply(aClause.getHead()));
            sb.append(" <- ");
            // For head p(?x) with body q(?x), r(?x, ?y) this yields "p(?x) <- q(?x) ^ r(?x, ?y)";
            // an empty body leaves just "p(?x) <- ".
            Joiner.on(" ^ ").appendTo(sb, Iterators.transform(aClause.getBody().iterator(), TERM_FORMATTER));
            return sb.toString();
        }
    };
    
    public static Function<Term, String> TERM_FORMATTER = new Function<Term, String>() {
        @Override
        public String apply(Term theTerm) {
            if (theTerm.getType() == TermType.VARIABLE) {
                // Variables are printed from toString with a question-mark prefix and never pass
                // through formatURI.
                return "?" + theTerm.toString();
            }
            String aName = formatURI(theTerm.getName());
            if (theTerm.getArity() == 0) {
                return aName;
            }
            else {
                // Passing this makes argument formatting recursive, so nested terms render as, for
                // example, f(g(a), ?y).
                return aName + "(" + Joiner.on(", ").join(Iterables.transform(theTerm.getArguments(), this)) + ")";
            }
        }
    };
    
    public static String formatClauses(Iterable<Clause> theClauses) {
        return Joiner.on("\n").join(Iterables.transform(theClauses, CLAUSE_FORMATTER));
    }
    
    public static String formatClause(Clause theClause) {
        return CLAUSE_FORMATTER.apply(theClause);
    }
    
    public static String formatTerm(Term theTerm) {
        return TERM_FORMATTER.apply(theTerm);
    }
    
    public static String formatValue(Value theValue) {
        return theValue instanceof URI ? formatURI(theValue.stringValue()) : theValue.toString();
    }
    
    public static String formatURI(String aURI) {
        int aIndex = NamespaceUtils.findNameStartIndex(aURI);
        
        // A negative index means no name start was found and the whole string is kept; otherwise
        // everything before that index is dropped.
        return aIndex < 0 ? aURI : aURI.substring(aIndex);
    }
}
