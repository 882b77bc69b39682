/*
 * Lower-cases the label of one string literal, for the XPath lower-case and SWRLB lowerCase
 * identifiers. The input's language tag is kept. A typed input comes back as xsd:string whatever
 * its datatype was, and a plain input stays plain.
 */
package com.selrobex.drasator.plan.filter.functions.string;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.selrobex.drasator.plan.filter.functions.SWRLB;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

public final class LowerCase extends AbstractFunction implements StringFunction {

    public LowerCase() {

        super(1,
              XPathFunctions.ontology().lower_case.stringValue(),
              SWRLB.ontology().term("lowerCase").stringValue()
        );
    }

    @Override
    public String toString() {
      return "LCASE";
    }

    @Override
    protected Value internalEvaluate(Value... theArgs) throws FunctionEvaluationException {
      // The argument is first accepted as any literal and only then checked with
      // EvalUtil.isStringLiteral, so a non-string literal fails with a message naming LCASE.
      Literal aLiteral = assertLiteral(theArgs[0]);

      if (!EvalUtil.isStringLiteral(aLiteral)) {
        throw new FunctionEvaluationException(this + " can only be performed on string literals");
      }

      // Lower-casing uses the default locale. Example: "ABC"@en becomes "abc"@en.
      final String aResult = aLiteral.getLabel().toLowerCase();

      if (aLiteral.getLanguage() != null) {
        return Values.literal(aResult, aLiteral.getLanguage());
      } else if (aLiteral.getDatatype() != null) {
        return Values.literal(aResult, DrasatorValueFactory.XSD.STRING);
      } else {
        return Values.literal(aResult);
      }
    }
}
