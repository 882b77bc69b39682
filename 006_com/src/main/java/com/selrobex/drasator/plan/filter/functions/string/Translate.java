package com.selrobex.drasator.plan.filter.functions.string;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.selrobex.drasator.plan.filter.functions.SWRLB;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;
import com.google.common.collect.Maps;

import java.util.Map;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

/**
 * <p>Translate is an XPath/SPARQL extension function.</p>
 * <p/>
 * <p>Given a string argument, a string of characters to replace and a string of replacement characters, produces a new
 * string where each character found in the second argument is replaced by the character at the same position in the
 * third argument, or removed if there is no such character</p>
 */
public final class Translate extends AbstractFunction implements StringFunction {

    /**
     * Create the translate function
     */
    public Translate() {
        // Takes exactly three arguments: source, characters to find, and replacement characters.
        super(3, XPathFunctions.ontology().translate.stringValue(), SWRLB.ontology().term("translate").stringValue());
    }

    /**
     * @see com.selrobex.drasator.plan.filter.functions.AbstractFunction#toString()
     */
    @Override
    public String toString() {
        return "TRANSLATE";
    }

    /**
     * @see com.selrobex.drasator.plan.filter.functions.AbstractFunction#internalEvaluate(org.openrdf.model.Value[])
     */
    @Override
    protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
        Literal aFirstLiteral = assertStringLiteral(theArgs[0]);

        String aFirstArg = aFirstLiteral.getLabel();
        String aSecondArg = assertStringLiteral(theArgs[1]).getLabel();
        String aThirdArg = assertStringLiteral(theArgs[2]).getLabel();

        StringBuilder aResult = new StringBuilder();

        // An empty source or an empty search string returns the source label unchanged.
        if (aFirstArg.equals("") || aSecondArg.equals("")) {
            aResult.append(aFirstArg);
        }
        else {
            // Maps each search character to its replacement. A null value means the character is
            // deleted, which is different from having no entry at all.
            Map<Character, Character> map = Maps.newHashMap();

            // Worked example: TRANSLATE("--aaa--", "abc-", "ABC") yields "AAA". The '-' is at
            // position 3, past the end of "ABC", so it is removed. A repeated search character
            // keeps its first mapping.
            for (int i = 0; i < aSecondArg.length(); i++) {
                // only the first occurrence of a character defines its mapping, so we check before putting
                if (!map.containsKey(aSecondArg.charAt(i))) {
                    if (i < aThirdArg.length()) {
                        map.put(aSecondArg.charAt(i), aThirdArg.charAt(i));
                    }
                    else {

                        // no replacement character, so occurrences of this character are removed
                        map.put(aSecondArg.charAt(i), null);
                    }
                }
            }

            // Works one UTF-16 char at a time, so each half of a surrogate pair is looked up on
            // its own.
            for (int i = 0; i < aFirstArg.length(); i++) {
                Character keychar = aFirstArg.charAt(i);
                // containsKey must be tested before get, because a null from get alone cannot tell
                // deletion apart from a character that passes through.
                if (map.containsKey(keychar)) {
                    if (map.get(keychar) != null) {
                        aResult.append(map.get(keychar));
                    }
                }
                else {
                    aResult.append(keychar);

                }
            }
        }

        // The result keeps the source's language tag or datatype, so a typed input stays typed.
        if (aFirstLiteral.getLanguage() != null) {

            // make sure we add the language tag to the output
            return Values.literal(aResult.toString(), aFirstLiteral.getLanguage());
        }
        else if (aFirstLiteral.getDatatype() != null) {

            // make sure we add the datatype to the output
            return Values.literal(aResult.toString(), aFirstLiteral.getDatatype());
        }
        else {
            return Values.literal(aResult.toString());
        }
    }
}
