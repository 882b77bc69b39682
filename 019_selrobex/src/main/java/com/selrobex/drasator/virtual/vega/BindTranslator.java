/*
 * Adds one computed column per BIND expression to a relational query and returns that query with
 * updated variable bindings. The constructor pushes the argument's node onto the context's shared
 * RelBuilder and copies its bindings, so it must come just before translate, which appends fields
 * to that node and then builds it. Constants get a ConstantTermMap and no column, and an
 * expression that does not translate to a bound value leaves the variable's old binding, if any,
 * in place. The stream handles one entry at a time, so each expression sees the bindings made by
 * the entries before it in map order.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.Functional;
import com.selrobex.common.base.Pair;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.virtual.vega.mapping.ColumnTermMap;
import com.selrobex.drasator.virtual.vega.mapping.ConstantTermMap;
import com.selrobex.drasator.virtual.vega.mapping.R2RMLUtils;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.drasator.stark.IRI;
import com.drasator.stark.vocabs.XSD;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.type.SqlTypeName;

public class BindTranslator {
    private final RelBuilderContext mRelBldCtx;
    private final Map<Integer, TermMap> mNewBindings;

    public BindTranslator(RelBuilderContext relBldCtx, RelQuery arg) {
        mRelBldCtx = relBldCtx;
        mRelBldCtx.mRelBuilder.push(arg.getRelNode());
        mNewBindings = new HashMap<>(arg.getVarBindings());
    }

    public RelQuery translate(ImmutableMap<Integer, Expression> bindings, Consumer<RexNode> validateExpr) {
        bindings.entrySet().stream()
            .map(Functional.mapEntryBiFunction((var, expr) -> {
                if (expr instanceof Constant) {
                    return Pair.create(var, new ConstantTermMap(((Constant) expr).getValue().value()));
                }
                ExprToRexNode.TranslatedValue translation = ExprToRexNode.translateWithTermType(mRelBldCtx, expr, mNewBindings::get);
                if (!translation.isBound()) {
                    return null;
                }
                RexNode valueNode = translation.getValue();
                SqlTypeName exprType = valueNode.getType().getSqlTypeName();
                // For dialects that cannot select a boolean expression, the value is cast to
                // INTEGER before it is checked and appended.
                if (!mRelBldCtx.getDialect().supportsBooleanExpressionInSelect() && exprType == SqlTypeName.BOOLEAN) {
                    valueNode = mRelBldCtx.mRelBuilder.cast(valueNode, SqlTypeName.INTEGER);
                }
                validateExpr.accept(valueNode);
                String aNewField = mRelBldCtx.normalizeUnquotedFieldName("BIND_" + mRelBldCtx.getVarName(var));
                // appendField makes the new column the last field of the builder's top node, which
                // is how the value's FieldRef is found below.
                mRelBldCtx.appendField(aNewField, valueNode);

                // A plain rr:Literal result gets its XSD type from the SQL type of the value,
                // falling back to xsd:string.
                IRI datatype = translation.getDataType().equals(R2RMLUtils.RR.Literal)
                    ? R2RMLUtils.SQL_TO_XSD_TYPES.getOrDefault(exprType, XSD.STRING)
                    : translation.getDataType();

                // Taken before getLangTermMap runs, because a language column appended there would
                // become the last field.
                FieldRef valueFieldRef = FieldRef.of0(Iterables.getLast(mRelBldCtx.mRelBuilder.peek().getRowType().getFieldList()));
                Optional<TermMap> langTermMap = getLangTermMap(validateExpr, var, translation);
                return Pair.create(var, new ColumnTermMap(valueFieldRef, datatype, langTermMap));
            }))
            .filter(Objects::nonNull)
            .forEach(p -> mNewBindings.put(p.first, p.second));
        // build() pops the extended node from the builder.
        return new SimpleRelQuery(mRelBldCtx, mRelBldCtx.mRelBuilder.build(), mNewBindings);
    }

    /**
     * When the translation carries a language expression, that expression is checked and appended
     * as its own column right after the value column, and its term map's datatype comes from its
     * SQL type, defaulting to xsd:string.
     */
    private Optional<TermMap> getLangTermMap(Consumer<RexNode> validateExpr, Integer var,
                                             ExprToRexNode.TranslatedValue translation) {
        return translation.getLang()
            .map(langNode -> {
                validateExpr.accept(langNode);
                String langFieldName = mRelBldCtx.normalizeUnquotedFieldName("BIND_LANG_" + mRelBldCtx.getVarName(var));
                mRelBldCtx.appendField(langFieldName, langNode);

                IRI langDatatype = R2RMLUtils.SQL_TO_XSD_TYPES.getOrDefault(langNode.getType().getSqlTypeName(), XSD.STRING);
                FieldRef langFieldRef = FieldRef.of0(Iterables.getLast(mRelBldCtx.mRelBuilder.peek().getRowType().getFieldList()));
                return new ColumnTermMap(langFieldRef, langDatatype);
            });
    }
}
