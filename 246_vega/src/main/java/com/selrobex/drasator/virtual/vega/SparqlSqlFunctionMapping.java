/*
 * Holds two fixed lookup tables that pair Drasator filter comparisons and function classes with
 * Calcite standard SQL operators. Both are built once when the class loads and cannot be changed
 * afterwards. A caller maps Drasator to SQL with get, and SQL back to Drasator through inverse().
 * Anything not listed has no entry, so get returns null for it.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.drasator.plan.filter.expr.Compare;
import com.selrobex.drasator.plan.filter.functions.Function;
import com.selrobex.drasator.plan.filter.functions.datetime.Year;
import com.selrobex.drasator.plan.filter.functions.numeric.Abs;
import com.selrobex.drasator.plan.filter.functions.numeric.Add;
import com.selrobex.drasator.plan.filter.functions.numeric.Ceil;
import com.selrobex.drasator.plan.filter.functions.numeric.Divide;
import com.selrobex.drasator.plan.filter.functions.numeric.Floor;
import com.selrobex.drasator.plan.filter.functions.numeric.Ln;
import com.selrobex.drasator.plan.filter.functions.numeric.Log;
import com.selrobex.drasator.plan.filter.functions.numeric.Max;
import com.selrobex.drasator.plan.filter.functions.numeric.Min;
import com.selrobex.drasator.plan.filter.functions.numeric.Mod;
import com.selrobex.drasator.plan.filter.functions.numeric.Multiply;
import com.selrobex.drasator.plan.filter.functions.numeric.Pow;
import com.selrobex.drasator.plan.filter.functions.numeric.Rand;
import com.selrobex.drasator.plan.filter.functions.numeric.Round;
import com.selrobex.drasator.plan.filter.functions.numeric.SQRT;
import com.selrobex.drasator.plan.filter.functions.numeric.Subtract;
import com.selrobex.drasator.plan.filter.functions.numeric.UnaryMinus;
import com.selrobex.drasator.plan.filter.functions.numeric.UnaryPlus;
import com.selrobex.drasator.plan.filter.functions.string.Concat;
import com.selrobex.drasator.plan.filter.functions.string.LowerCase;
import com.selrobex.drasator.plan.filter.functions.string.Replace;
import com.selrobex.drasator.plan.filter.functions.string.Substring;
import com.selrobex.drasator.plan.filter.functions.string.UpperCase;
import com.google.common.collect.ImmutableBiMap;

import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;

/**
 * Tables that translate Drasator filter operators and functions to Calcite SQL operators. Because
 * they are BiMaps, they can also be read in reverse, from SQL operator back to Drasator.
 */
public class SparqlSqlFunctionMapping {
	/**
	 * Holds six comparison operators, each paired with exactly one SQL operator. A BiMap needs
	 * unique values as well as unique keys, so build() throws IllegalArgumentException if two
	 * entries share a key or an SQL operator; any new pair must use an operator not yet present.
	 */
	public static final ImmutableBiMap<Compare.Op, SqlOperator> COMPARISON_OP_MAP =
			ImmutableBiMap.<Compare.Op, SqlOperator>builder()
					.put(Compare.Op.EQ, SqlStdOperatorTable.EQUALS)
					.put(Compare.Op.GT, SqlStdOperatorTable.GREATER_THAN)
					.put(Compare.Op.GTE, SqlStdOperatorTable.GREATER_THAN_OR_EQUAL)
					.put(Compare.Op.LT, SqlStdOperatorTable.LESS_THAN)
					.put(Compare.Op.LTE, SqlStdOperatorTable.LESS_THAN_OR_EQUAL)
					.put(Compare.Op.NE, SqlStdOperatorTable.NOT_EQUALS)
					.build();

	/**
	 * Keyed by function class rather than by function object, so a lookup needs the class of a
	 * function. The same uniqueness rule applies: no two classes may share one SQL operator.
	 */
	public static final ImmutableBiMap<Class<? extends Function>, SqlOperator> FUNC_MAP =
			ImmutableBiMap.<Class<? extends Function>, SqlOperator>builder()
					// all the string functions
					.put(LowerCase.class, SqlStdOperatorTable.LOWER)
					.put(Replace.class, SqlStdOperatorTable.REPLACE)
					.put(Substring.class, SqlStdOperatorTable.SUBSTRING)
					.put(UpperCase.class, SqlStdOperatorTable.UPPER)

					// All the numeric functions
					.put(Mod.class, SqlStdOperatorTable.MOD)
					.put(Log.class, SqlStdOperatorTable.LOG10)
					.put(Ceil.class, SqlStdOperatorTable.CEIL)
					.put(UnaryPlus.class, SqlStdOperatorTable.UNARY_PLUS)
					.put(Pow.class, SqlStdOperatorTable.POWER)
					.put(SQRT.class, SqlStdOperatorTable.SQRT)
					.put(UnaryMinus.class, SqlStdOperatorTable.UNARY_MINUS)
					.put(Min.class, SqlStdOperatorTable.MIN)
					.put(Multiply.class, SqlStdOperatorTable.MULTIPLY)
					.put(Max.class, SqlStdOperatorTable.MAX)
					.put(Ln.class, SqlStdOperatorTable.LN)
					.put(Floor.class, SqlStdOperatorTable.FLOOR)
					.put(Rand.class, SqlStdOperatorTable.RAND)
					.put(Subtract.class, SqlStdOperatorTable.MINUS)
					.put(Divide.class, SqlStdOperatorTable.DIVIDE)
					.put(Abs.class, SqlStdOperatorTable.ABS)
					.put(Add.class, SqlStdOperatorTable.PLUS)
					.put(Round.class, SqlStdOperatorTable.ROUND)
					.put(Concat.class, SqlStdOperatorTable.CONCAT)

					// dateTime functions
					.put(Year.class, SqlStdOperatorTable.YEAR)
					.build();
}
