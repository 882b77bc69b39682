/*
 * Rewrites an expression tree so that each TemplateFunction is replaced by an IRI expression built
 * from a constant IRI and a concatenation. The concatenation joins the template's literal segments
 * with URI-encoded string forms of its column values. transform resolves template column names to
 * bound expressions or variables. It wraps the tree in a Root, which gives a top-level template a
 * parent to be replaced in.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.ParentAwareExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.Root;
import com.selrobex.drasator.plan.filter.functions.string.Concat;
import com.selrobex.drasator.plan.filter.functions.string.StringFunction;
import com.selrobex.drasator.plan.filter.functions.string.TemplateFunction;
import com.drasator.stark.Values;

import eu.raltefen.api.mapping.impl.TemplateImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.ToIntFunction;

/**
 * Translate a template function into an expression which will construct the IRI using a concatenation.
 */
public class TemplateToConcatExpr extends ParentAwareExpressionVisitor {
    /**
     * Maps a template column name to the expression that stands for it.
     */
    private final Function<String, Expression> mVarResolver;

    public TemplateToConcatExpr(Function<String, Expression> varResolver) {
        mVarResolver = varResolver;
    }

    @Override
    public void visit(StringFunction theExpr) {
        if(theExpr instanceof TemplateFunction) {
            final String templateString = ((TemplateFunction) theExpr).getTemplateString();
            final TemplateImpl template = new TemplateImpl(templateString);
            final Iterator<String> segIt = template.getStringSegments().iterator();
            final Iterator<String> colIt = template.getColumnNames().iterator();
            final List<Expression> concatArgs = new ArrayList<>();
            // Segments and columns alternate: segments s0, s1 with column c0 give s0,
            // encode(str(c0)), s1. The loop stops after the last segment, so columns beyond the
            // segments are never read.
            while(segIt.hasNext()) {
                concatArgs.add(Expressions.constant(segIt.next()));
                if(!colIt.hasNext()) {
                    break;
                }
                concatArgs.add(Expressions.encodeForURI(Expressions.str(mVarResolver.apply(colIt.next()))));
            }
            final Concat concat = Expressions.concat(concatArgs);
            // The template is replaced in its parent, and its own arguments are not visited
            // further.
            getParent().replaceArg(theExpr, Expressions.iri(Expressions.constant(Values.iri("tag:drasator:api:")), concat));
        } else {
            // Other string functions are traversed normally, so templates nested inside them are
            // still found.
            super.visit(theExpr);
        }
    }

    public static Expression transform(Expression expr, Map<Integer, Expression> binds, ToIntFunction<String> varIds) {
        final Function<String, Expression> varResolver = varName -> {
            final int id = varIds.applyAsInt(varName);
            // A bound variable is replaced by its bound expression; an unbound one becomes a
            // variable reference by its id.
            if(binds.containsKey(id)) {
                return binds.get(id);
            } else {
                return Expressions.variable(id);
            }
        };
        final Root root = new Root(expr);
        root.accept(new TemplateToConcatExpr(varResolver));
        return root.getArg();
    }
}
