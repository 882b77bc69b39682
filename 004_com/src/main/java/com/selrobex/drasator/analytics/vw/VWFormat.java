/*
 * Renders parameter maps and dictionary-encoded instances as Vowpal Wabbit text. Each feature of
 * an instance becomes its own namespace, named by its position in the array. Numbers become
 * weighted features, strings become cleaned text, true booleans and arrays become feature names,
 * and other values use their dictionary id.
 */
package com.selrobex.drasator.analytics.vw;

import com.selrobex.common.rdf.model.ArrayLiteral;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class VWFormat {

    /**
     * Each key's local name becomes an option, with one dash for single-letter names and two
     * otherwise; a true boolean adds a bare flag and a false one is skipped, so b=8 and quiet=true
     * give -b 8 and --quiet.
     */
    public static String options(final Map<IRI, Literal> theParameters) {
        final StringBuilder aBuffer = new StringBuilder();
        for (Map.Entry<IRI, Literal> aParam : theParameters.entrySet()) {
            String aArgument = aParam.getKey().localName();
            Literal aValue = aParam.getValue();

            String aString = "";
            if (aValue.datatype() == Datatype.BOOLEAN) {
                if (!Literal.booleanValue(aValue)) {
                    continue;
                }
            } else {
                aString = Value.lex(aValue);
            }

            if (aArgument.length() > 1) {
                aBuffer.append('-');
            }
            aBuffer.append('-').append(aArgument).append(' ').append(aString).append(' ');
        }
        return aBuffer.toString();
    }

    public static String format(final long[] theInstance, final MappingDictionary theMappings) {
        StringBuilder aBuffer = new StringBuilder();

        // Unresolved values are skipped but still use up their position, so namespace numbers
        // always match array positions; for example, ids of 2.5 and "red car" give " |0 0:2.5 |1
        // red car".
        for (int i = 0; i < theInstance.length; i++) {
            long aIndex = theInstance[i];
            Value aValue = theMappings.getValue(aIndex);

            Optional<String> aFeature = format(aValue, aIndex);
            if (aFeature.isPresent()) {
                aBuffer.append(" |").append(i).append(" ").append(aFeature.get());
            }
        }

        return aBuffer.toString();
    }

    private static Optional<String> format(final Value theValue, final long theIndex) {
        if (theValue == null) {
            return Optional.empty();
        }

        if (theValue instanceof Literal) {
            Literal aLiteral = (Literal) theValue;
            // A number becomes the feature named 0, carrying the value as its weight.
            if (EvalUtil.isNumericDatatype(aLiteral.datatypeIRI())) {
                return Optional.of("0:" + Literal.floatValue(aLiteral));
            }

            if (EvalUtil.isStringLiteral(aLiteral)) {
                // Bar, colon and newline would be read as namespace, weight or line separators, so
                // they are removed; spaces remain and split the text into several features.
                return Optional.of(aLiteral.label().replaceAll("[|:\n]", ""));

            }

            if (aLiteral.datatype() == Datatype.BOOLEAN) {
                // True becomes feature 0 with the default weight; false adds no namespace.
                return Literal.booleanValue(aLiteral) ? Optional.of("0") : Optional.empty();
            }

            if (aLiteral instanceof ArrayLiteral) {
                ArrayLiteral aArray = (ArrayLiteral) aLiteral;

                // Elements become space-separated feature names, and an empty array adds no
                // namespace.
                return aArray.getValues().length > 0
                        ? Optional.of(Arrays.stream(aArray.getValues()).mapToObj(String::valueOf).collect(Collectors.joining(" ")))
                        : Optional.empty();
            }
        }

        // Non-literals and literals of other types use their dictionary id as the feature name.
        return Optional.of(String.valueOf(theIndex));
    }
}
