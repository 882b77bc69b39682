/*
 * Collapses whitespace in the label of one string literal, for the XPath normalize-space and SWRLB
 * normalizeSpace identifiers. The result keeps the input's language tag; failing that, its
 * datatype; failing both, it is plain.
 */
package com.selrobex.drasator.plan.filter.functions.string;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.selrobex.drasator.plan.filter.functions.SWRLB;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

public final class NormalizeSpace extends AbstractFunction implements StringFunction {

  public NormalizeSpace() {

    super(1,
            XPathFunctions.ontology().normalize_space.stringValue(),
            SWRLB.ontology().term("normalizeSpace").stringValue()
          );
  }

    @Override
    public String toString() {
      return "normalizeSpace";
    }

    @Override
    protected Value internalEvaluate(Value... theArgs) throws FunctionEvaluationException {
      final Literal aLiteral = assertStringLiteral(theArgs[0]);

      // Each run of whitespace first becomes one space, and then both ends are trimmed. Example: "
      // a \t\n b  " becomes " a b " and then "a b". A label made only of whitespace becomes "".
      final String aResult = aLiteral.getLabel().replaceAll("\\s+", " ").trim();
      if (aLiteral.getLanguage() != null) {
        return Values.literal(aResult, aLiteral.getLanguage());
      } else if (aLiteral.getDatatype() != null) {
        return Values.literal(aResult, aLiteral.getDatatype());
      } else {
        return Values.literal(aResult);
      }
    }
}
