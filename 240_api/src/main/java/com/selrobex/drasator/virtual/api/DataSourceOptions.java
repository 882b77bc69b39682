package com.selrobex.drasator.virtual.api;

import com.selrobex.common.base.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class DataSourceOptions {

	/** Default maximum number of rows to retrieve */
	public static final int DEFAULT_RESULT_LIMIT = 101000;

	/**
	 * Maximum number of rows to retrieve from the data source for a query.
	 */
	public static final String DATA_SOURCE_QUERY_RESULT_LIMIT = "data.source.query.result.limit";

	/**
	 * The unique key sets, grouped by table.
	 *
	 * @see UniqueKeysParser#parseUniqueKeys
	 */
	public static final String UNIQUE_KEY_SETS = "unique.key.sets";

	/**
	 * Retrieve the unique key column sets, grouped by table
	 */
	public static Map<String, Set<Set<String>>> getUniqueKeySets(Properties options) {
		String uniqueKeySets = options.getProperty(UNIQUE_KEY_SETS);
		return UniqueKeysParser.parseUniqueKeys(uniqueKeySets);
	}

	/**
	 * Retrieve the unique key column sets, grouped by table, where each qualified
	 * column name is split into table and column by the supplied function.
	 */
	public static Map<String, Set<Set<String>>> getUniqueKeySets(Properties options,
	                                                             Function<String, Pair<String, String>> splitTableColumn) {
		String uniqueKeySets = options.getProperty(UNIQUE_KEY_SETS);
		return UniqueKeysParser.parseUniqueKeys(uniqueKeySets, splitTableColumn);
	}

	/**
	 * Handles {@link #UNIQUE_KEY_SETS} format parsing.
	 *
	 * <p>Each unique key set is denoted with parenthesis and the sets are separated by commas,
	 * for example: <code>(foo), (bar.baz,bar.quux)</code>
	 *
	 * Columns may be qualified by a table name. All columns of one key set must reference
	 * the same table.
	 */
	private static class UniqueKeysParser {
		/**
		 * Lazy match stops at the first ')', so key sets cannot nest parentheses. The trailing
		 * comma is optional, so "(a)(b)" and "(a)," are both accepted, but whitespace after the
		 * last ')' is rejected.
		 */
		private static final Pattern LISTS_PATTERN = Pattern.compile("\\s*\\((.*?)\\)(\\s*,)?");

		private static Map<String, Set<Set<String>>> parseUniqueKeys(String listOfKeySets) {
			// Splits on the last dot, so "s.t.c" gives table "s.t" and column "c". An unqualified
			// name goes under table "".
			return parseUniqueKeys(listOfKeySets, s -> s.contains(".")
			                                           ? Pair.create(s.substring(0, s.lastIndexOf('.')), s.substring(s.lastIndexOf('.') + 1))
			                                           : Pair.create("", s));
		}

		private static Map<String, Set<Set<String>>> parseUniqueKeys(String listOfKeySets,
		                                                             Function<String, Pair<String, String>> splitTableColumn) {
			// Null is returned only when the option is absent. An empty string yields an empty
			// map.
			if (listOfKeySets == null) {
				return null;
			}

			// build list of strings denoting sets, to be split on ',' to column names
			final List<List<String>> parsedSets = parseSets(listOfKeySets);

			Map<String, Set<Set<String>>> keySetsByTable = new HashMap<>();
			parsedSets.stream()
			          .map(qualifiedKeys -> parseIntoTableKeySetPair(qualifiedKeys, splitTableColumn))
			          .forEach(pair -> addToKeySetsByTable(keySetsByTable, pair));
			return keySetsByTable;
		}

		private static List<List<String>> parseSets(String s) {
			List<List<String>> lists = new ArrayList<>();
			Matcher matcher = LISTS_PATTERN.matcher(s);
			int start = 0;
			while (start < s.length()) {
				// Requiring the match to begin exactly at start stops find() from skipping over
				// stray text between sets.
				if (!matcher.find(start) || matcher.start() != start) {
					throw new IllegalArgumentException("Expecting start of new list at offset " + start + ". Actual: " +
					                                   s.substring(start));
				}

				String list = matcher.group(1);
				// Whitespace around commas is dropped. "()" gives a one-element list holding "",
				// never an empty list.
				lists.add(Arrays.<String>asList(list.split("\\s*,\\s*")));
				start = matcher.end();
			}

			return lists;
		}

		private static Pair<String, Set<String>> parseIntoTableKeySetPair(List<String> qualifiedKeys,
		                                                                  Function<String, Pair<String, String>> splitTableColumn) {
			Map<String, List<Pair<String, String>>> groups = qualifiedKeys.stream()
			                                                              .map(splitTableColumn)
			                                                              .collect(Collectors.groupingBy(Pair::first));

			// A set such as "(t1.a, t2.b)" spans two tables and is rejected. The split list is
			// never empty, so there is always at least one group.
			if (groups.size() > 1) {
				throw new IllegalArgumentException("Only one table can be referenced per key set. Found: " + qualifiedKeys);
			}

			String table = groups.keySet().iterator().next();
			// Repeated columns within one set collapse, so "(a,a)" becomes {a}.
			Set<String> keySet = groups.get(table).stream().map(Pair::second).collect(Collectors.toSet());
			return Pair.create(table, keySet);
		}

		private static void addToKeySetsByTable(Map<String, Set<Set<String>>> keySetsByTable, Pair<String, Set<String>> tableKeySetPair) {
			// A LinkedHashSet keeps each table's key sets in the order they were declared.
			Set<Set<String>> keySets = keySetsByTable.computeIfAbsent(tableKeySetPair.first(), k -> new LinkedHashSet<>());
			Set<String> keySet = tableKeySetPair.second();
			// Sets compare by content, not order, so "(a,b),(b,a)" fails as a duplicate.
			if (!keySets.add(keySet)) {
				throw new IllegalArgumentException("Duplicate unique key set: " + keySet);
			}
		}
	}
}
