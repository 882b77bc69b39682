/*
 * Scores two properties by their ranges as a Matcher over terms: a zero weight or any Type
 * argument gives 0.0, and otherwise both ranges must be present. Datatype ranges score by name and
 * by category through EvalUtil, while two non-datatype ranges fall back to the lexical score from
 * StringSimilarity.
 */
package com.selrobex.drasator.matcher.impl;

import com.selrobex.drasator.matcher.Matcher;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.drasator.model.Property;
import com.drasator.model.Term;
import com.drasator.model.Type;
import com.drasator.stark.Datatype;
import com.drasator.stark.Values;

public class DataTypeSimilarity implements Matcher<Term> {

    /**
     * Each instance keeps the weight it was constructed with.
     */
    private final double mDatatypeSimilarityWeight;

    public DataTypeSimilarity(double theDatatypeSimilarityWeight) {
        mDatatypeSimilarityWeight = theDatatypeSimilarityWeight;
    }

    @Override
    public double similarity(Term theFirst, Term theSecond) {
        // The weight is only tested for zero here and is never multiplied into the result.
        if (mDatatypeSimilarityWeight == 0.0 || theFirst instanceof Type || theSecond instanceof Type) {
            return 0.0;
        }

        return calculateDatatypeSimilarity((Property) theFirst, (Property) theSecond);
    }

    private double calculateDatatypeSimilarity(Property theFirst, Property theSecond) {
        if (!theFirst.getRange().isPresent() || !theSecond.getRange().isPresent()) {
            return 0.0;
        }
        return calculateDatatypeSimilarity(theFirst.getRange().get(), theSecond.getRange().get());
    }

    /**
     * A datatype compared with a non-datatype scores 0.0, whichever side holds it.
     */
    private double calculateDatatypeSimilarity(Type theFirst, Type theSecond) {
        if (!theFirst.isDatatype()) {
            return theSecond.isDatatype() ? 0.0 : StringSimilarity.calculateLexicalSimilarity(theFirst, theSecond);
        } else if (!theSecond.isDatatype()) {
            return 0.0;
        }
        // both are datatypes
        if (theFirst.getName().equals(theSecond.getName())) {
            return 1.0;
        } else if (bothNumericDatatype(theFirst, theSecond)) {
            return 0.8;
        } else if (bothCalendarDatatype(theFirst, theSecond)) {
            return 0.8;
        } else if (isOneOfStringType(theFirst, theSecond)) {
            return 0.3;
        }
        return 0.0;
    }

    private boolean bothNumericDatatype(Type theFirst, Type theSecond) {
        if (EvalUtil.isNumericDatatype(Values.iri(theFirst.getName())) && EvalUtil.isNumericDatatype(Values.iri(theSecond.getName()))) {
            return true;
        }
        return false;
    }

    private boolean bothCalendarDatatype(Type theFirst, Type theSecond) {
        if (EvalUtil.isCalendarDatatype(Datatype.of(Values.iri(theFirst.getName()))) && EvalUtil.isCalendarDatatype(Datatype.of(Values.iri(theSecond.getName())))) {
            return true;
        }
        return false;
    }

    private boolean isOneOfStringType(Type theFirst, Type theSecond) {
        if (EvalUtil.isStringDatatype(Datatype.of(Values.iri(theFirst.getName()))) || EvalUtil.isStringDatatype(Datatype.of(Values.iri(theSecond.getName())))) {
            return true;
        }
        return false;
    }
}
