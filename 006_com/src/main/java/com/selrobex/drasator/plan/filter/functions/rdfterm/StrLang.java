/*
 * Builds a language-tagged literal from two simple literals: the first gives the label and the
 * second gives the tag. For example, "chat" and "en" give "chat"@en.
 */
package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.selrobex.drasator.plan.filter.functions.string.StringFunction;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

/**
 * <p>The STRLANG function</p>
 */
public final class StrLang extends AbstractFunction implements StringFunction {

	public StrLang() {
		// Exactly two arguments.
		super(2, new String[]{"STRLANG"});
	}

    @Override
    protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
        // Both arguments go through assertSimpleLiteral, so the tag is read from a literal's label
        // and never from a URI.
        final Literal aBase = assertSimpleLiteral(theArgs[0]);
        final Literal aLang = assertSimpleLiteral(theArgs[1]);
        // The tests expect this two-string call to produce the label with the second string as its
        // language tag.
        return Values.literal(aBase.getLabel(), aLang.getLabel());
    }
}
