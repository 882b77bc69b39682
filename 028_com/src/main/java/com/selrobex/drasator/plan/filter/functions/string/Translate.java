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
 * Translates or transforms characters in the first string.
 */
public final class Translate extends AbstractFunction implements StringFunction {

    public Translate() {
        super(3,
                XPathFunctions.translate.toString(),
                "http://www.w3.org/2003/11/swrlb#translate");
    }

    public Translate(final List<Expression> theArgs) {
        this();
        setArgs(theArgs);
    }

    private Translate(final Translate theExpr) {
        super(theExpr);
    }

    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {

        // All three arguments must be string literals; otherwise the result is Error.
        if (!(assertStringLiteral(theArgs[0]) && assertStringLiteral(theArgs[1]) && assertStringLiteral(theArgs[2]))) {
            return ValueOrError.Error;
        }

        Literal aFirstLiteral = (Literal) theArgs[0];
        String aFirstArg = aFirstLiteral.label();

        String aSecondArg = ((Literal) theArgs[1]).label();
        String aThirdArg = ((Literal) theArgs[2]).label();

        StringBuilder aResult = new StringBuilder();

        // An empty first or second argument returns the first argument unchanged.
        if (aFirstArg.equals("") || aSecondArg.equals("")) {
            // Per spec, if the first or second arg is the empty string, return the first arg.
            aResult.append(aFirstArg);
        } else {
            Map<Character, Character> map = Maps.newHashMap();

            for (int i = 0; i < aSecondArg.length(); i++) {
                // Only the first occurrence of a character counts. TRANSLATE("aaa", "aa", "xy")
                // gives "xxx".
                if (!map.containsKey(aSecondArg.charAt(i))) {
                    // Found a mapping
                    if (i < aThirdArg.length()) {
                        // Characters past the end of the third argument map to null, which means
                        // delete. TRANSLATE("abc", "abc", "X") gives "X".
                        map.put(aSecondArg.charAt(i), aThirdArg.charAt(i));

                    } else {
                        // Remove the character if there is nothing to map it to (the third arg string is too short)
                        map.put(aSecondArg.charAt(i), null);
                    }
                }
            }

            // The string is walked one UTF-16 char at a time, so a surrogate pair is translated
            // unit by unit.
            for (int i = 0; i < aFirstArg.length(); i++) {
                Character keychar = aFirstArg.charAt(i);

                // containsKey is checked first, because a null value marks a deleted character,
                // not an absent one.
                if (map.containsKey(keychar)) {
                    if (map.get(keychar) != null) {
                        // Only append the chars that have not been removed.
                        aResult.append(map.get(keychar));
                    }
                } else {
                    // If the char is not in the map then just append it to the result
                    aResult.append(keychar);
                }
            }
        }

        // The result keeps the first argument's language tag, or else its datatype.
        if (Literal.isLanguageLiteral(aFirstLiteral)) {
            return ValueOrError.General.of(Values.literal(aResult.toString(), aFirstLiteral.lang().get()));
        }
        return ValueOrError.General.of(Values.literal(aResult.toString(), aFirstLiteral.datatype()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void accept(final ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Translate copy() {
        return new Translate(this);
    }
}
