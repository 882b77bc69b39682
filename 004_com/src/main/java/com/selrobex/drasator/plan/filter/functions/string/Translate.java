package com.selrobex.drasator.plan.filter.functions.string;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;
import com.google.common.collect.Maps;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.List;
import java.util.Map;

/**
 * Returns the first argument string in which occurrences of characters found in the second argument string are replaced by the character at the
 * corresponding position in the third argument string. See [XPath 2.0]. <br />
 * The translation is defined by a simple pairwise mapping: A[1]->B[1], A[2]->B[2], ... A[N]->B[N]. Characters appearing in string3 but not in
 * string2, do not need to be mapped. Characters appearing in string2 that do not map to a character in string3 are not mapped (and not included
 * in the result). Multiple occurrences of the same character are mapped based on the position of its first occurrence in string2.
 *
 * <pre>
 *  ex: translate("bar","abc","ABC")     //  ("BAr")
 * </pre>
 * 
 */
public final class Translate extends AbstractFunction implements StringFunction {
    public Translate() {
        super(3, "TRANSLATE", XPathFunctions.translate.toString(), "http://www.w3.org/2003/11/swrlb#translate");
    }

    public Translate(final List<Expression> theArgs) {
        this();

        setArgs(theArgs);
    }

    private Translate(Translate theExpr) {
        super(theExpr);
    }

    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        
        // If any of the three arguments is not a string literal, the result is an error.
        if (!assertStringLiteral(theArgs[0]) || !assertStringLiteral(theArgs[1])
                || !assertStringLiteral(theArgs[2])) {
            return ValueOrError.Error;
        }

        final Literal aFirstLiteral = (Literal) theArgs[0];
        String aFirstArg = aFirstLiteral.label();
        String aSecondArg = ((Literal) theArgs[1]).label();
        String aThirdArg = ((Literal) theArgs[2]).label();

        StringBuilder aResult = new StringBuilder();

        // check to see if first argument is empty or if the second argument is
        // empty
        if (aFirstArg.equals("") || aSecondArg.equals("")) {
            aResult.append(aFirstArg);
        }
        else {
           	// Only the first occurrence of a character in the second string counts. A character
           	// with no partner in the third string maps to null, meaning "delete". Surplus
           	// characters in the third string are ignored. For example, ("abc","ab","X") maps a to
           	// X and b to null, so "abc" becomes "Xc".
           	Map<Character,Character> map = Maps.newHashMap(); 
			for (int i = 0; i < aSecondArg.length(); i++) {
				if (!map.containsKey(aSecondArg.charAt(i))) {
					if (i < aThirdArg.length())
						map.put(aSecondArg.charAt(i), aThirdArg.charAt(i));
					else
						map.put(aSecondArg.charAt(i), null);
				}
			}
			
			for (int i = 0; i < aFirstArg.length(); i++) {
				Character keychar = aFirstArg.charAt(i); 

				// containsKey tells a deleted character (null value) apart from one not in the
				// map, which is copied as is. Work is per UTF-16 char, so surrogate pairs are
				// split.
				if (map.containsKey(keychar)){
					if (map.get(keychar) != null) {
						aResult.append(map.get(keychar));
					}
				} else aResult.append(keychar);
			}
        }

        // The result takes the language tag or datatype of the first argument.
        if (Literal.isLanguageLiteral(aFirstLiteral)) {
            return ValueOrError.General.of(Values.literal(aResult.toString(), aFirstLiteral.lang().get()));
        }
        else {
            // use datatype
            return ValueOrError.General.of(Values.literal(aResult.toString(), aFirstLiteral.datatype()));
        }
    }

    @Override
    public void accept(final ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public Translate copy() {
        return new Translate(this);
    }

}
