package com.selrobex.drasator.virtual.vega.dialect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.calcite.sql.JoinConditionType;
import org.apache.calcite.sql.JoinType;
import org.apache.calcite.sql.SqlBasicCall;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlJoin;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlNumericLiteral;
import org.apache.calcite.sql.SqlSelect;
import org.apache.calcite.sql.SqlSelectKeyword;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.commons.lang3.mutable.MutableBoolean;

	/**
	 * Rewrites a SELECT so that its GROUP BY has no literal keys. If every key was a literal, it
	 * groups by a constant column from a one-row derived table instead.
	 */
	public class ConstantGroupByTransformer {
		
		private final boolean supportsEmptyGroupingSet;
		
		public ConstantGroupByTransformer(final boolean supportsEmptyGroupingSet) {
			this.supportsEmptyGroupingSet = supportsEmptyGroupingSet;
		}

		/**
	     * Returns a transformer for a platform that supports 'GROUP BY ()'; an emptied list is still
	     * replaced, since 'GROUP BY ()' yields a row over an empty input.
	     */
		public static ConstantGroupByTransformer _default() {
			return new ConstantGroupByTransformer(true);
		}
		
	    public static ConstantGroupByTransformer noEmptyGroupingSetSupport() {
	      return new ConstantGroupByTransformer(false);
	    }
		
	    public SqlSelect transform(SqlSelect sqlSelect) {
			MutableBoolean modified = new MutableBoolean(false);
	    	
	    	// A null GROUP BY stays null and leaves modified false, so such a query comes back as
	    	// the same instance.
	    	SqlNodeList groupBy = sqlSelect.getGroup() == null ? null : sqlSelect.getGroup().getList().stream()
					// Drop any group keys that are constants
					.filter(n -> {
						if (n.getKind() == SqlKind.LITERAL) {
							modified.setTrue();
							return false;
						}
						return true;
					})
					.collect(Collectors.collectingAndThen(Collectors.toList(), sqlNodes -> new SqlNodeList(sqlNodes, SqlParserPos.ZERO)));
					
			// The node is rebuilt only when at least one literal key was dropped; otherwise the
			// input instance is returned unchanged.
			if (modified.isTrue()) {
				// If none of the group keys are kept, we need to use an alternative strategy
				SqlNode from = sqlSelect.getFrom();
				// An emptied list is always replaced, even when empty grouping sets are supported,
				// since 'GROUP BY ()' yields one row over an empty input while grouping by
				// constants only yields none.
				if (groupBy != null && groupBy.size() == 0) {
					// This means we dropped all of the group keys in the previous step,
			        // which is not supported on some DBs
					
					// Insert a dummy table join `from ..., (select 1 as x) as dummytable`
					SqlIdentifier dummyValueName = new SqlIdentifier(Arrays.asList("dummytable", "x"), SqlParserPos.ZERO);
					// The derived table has exactly one row, so the comma join does not change the
					// row count of the original FROM.
					from = joinWithDummyTable(from, SqlLiteral.createExactNumeric("1", SqlParserPos.ZERO), dummyValueName);
					
					// Now we can group by the value of `x` from the dummy table to replace what we dropped
					groupBy = SqlNodeList.of(dummyValueName);
				}

				// All other clauses are carried over from the input node. Only the select keywords
				// are rebuilt, by getSelectKeywordList.
				sqlSelect = new SqlSelect(
						sqlSelect.getParserPosition(),
						getSelectKeywordList(sqlSelect),
						sqlSelect.getSelectList(),
						from,
						sqlSelect.getWhere(),
						groupBy,
						sqlSelect.getHaving(),
						sqlSelect.getWindowList(),
						sqlSelect.getOrderList(),
						sqlSelect.getOffset(),
						sqlSelect.getFetch(),
						sqlSelect.getHints()
				);
			}

			return sqlSelect;
	    }
	    
	    private SqlNode joinWithDummyTable(final SqlNode sqlNode, final SqlNumericLiteral value, final SqlIdentifier dummyValueName) {

			final SqlIdentifier tableName = new SqlIdentifier(dummyValueName.names.get(0), SqlParserPos.ZERO);
			final SqlIdentifier valueName = new SqlIdentifier(dummyValueName.names.get(1), SqlParserPos.ZERO);	
	    	SqlNode right = new SqlBasicCall(
	    			SqlStdOperatorTable.AS,
	    			new SqlNode[] {
	    					new SqlSelect(
	    							SqlParserPos.ZERO,
	    							null,
	            					SqlNodeList.of(new SqlBasicCall(SqlStdOperatorTable.AS, new SqlNode[] {
	            							value,
	            							valueName
	            					}, SqlParserPos.ZERO)),
	            					null, null, null, null, null, null, null, null, null),
	    					tableName
	    			},
	    			SqlParserPos.ZERO
	    	);
	    	// A comma join with no condition and natural set to false renders as 'from ...,
	    	// (select 1 as x) as dummytable'.
	    	return new SqlJoin(
	    			SqlParserPos.ZERO,
	    			sqlNode,
	    			SqlLiteral.createBoolean(false, SqlParserPos.ZERO),
	    			SqlLiteral.createSymbol(JoinType.COMMA, SqlParserPos.ZERO),
	    			right,
	    			SqlLiteral.createSymbol(JoinConditionType.NONE, SqlParserPos.ZERO),
	    			null
	    	);
		}
		
	    /**
	     * Only ALL, DISTINCT and STREAM are copied, each at most once and in that order. Any other
	     * keyword on the input select is not carried over.
	     */
	    private static SqlNodeList getSelectKeywordList(final SqlSelect sqlSelect) {
			List<SqlNode> keywords = new ArrayList<>();
			if (sqlSelect.isKeywordPresent(SqlSelectKeyword.ALL)) {
				keywords.add(SqlLiteral.createSymbol(SqlSelectKeyword.ALL, SqlParserPos.ZERO));
			}

			if (sqlSelect.isKeywordPresent(SqlSelectKeyword.DISTINCT)) {
				keywords.add(SqlLiteral.createSymbol(SqlSelectKeyword.DISTINCT, SqlParserPos.ZERO));
			}

			if (sqlSelect.isKeywordPresent(SqlSelectKeyword.STREAM)) {
				keywords.add(SqlLiteral.createSymbol(SqlSelectKeyword.STREAM, SqlParserPos.ZERO));
			}

			return new SqlNodeList(keywords, SqlParserPos.ZERO);
		}
	    
	}
