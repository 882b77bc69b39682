/*
 * Names the hint keys the planner reads from EnhancedProperties and parses three of them into
 * usable values. These are a group-joins flag, the variables whose equality is treated as
 * identity, and the join algorithms switched off.
 */
package com.selrobex.drasator.plan;

import com.selrobex.common.util.EnhancedProperties;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Hint constants and utility methods.
 *
 */
public class Hints {

    static final String GROUP_JOINS = "group.joins";

    public static final String EQUALITY_IDENTITY = "equality.identity";

    public static final String INLINE_FROM_NAMED = "from_named.inline.limit";

    public static final String PUSH_FILTERS = "push.filters";

    public static final String DESCRIBE_STRATEGY = "describe.strategy";

    public static final String REASONING = "reasoning";

    public static final String OPTIMIZER_PREFIX = "optimizer.";

    public static final String JOIN_PREFIX = "join.";

    public static final String PATHS_EVALUATION = "paths.evaluation";

    /**
     * True when the key is present with an empty value or with a value Boolean.valueOf reads as
     * true, such as "TRUE". An absent key or a value like "yes" gives false.
     */
    public static boolean hasGroupJoins(HintNode theNode) {
        String aValue = theNode.hints().getProperty(GROUP_JOINS);
        return aValue != null && (aValue.isEmpty() || Boolean.valueOf(aValue));
    }

    public static List<String> getVariablesWithEqualityAsIdentity(HintNode theNode) {
        return getVariablesWithEqualityAsIdentity(theNode.hints());
    }

    /**
     * Keeps only entries written as a question mark followed by a name, and strips the mark: "?x"
     * becomes "x", while "x" and "?" are dropped. A missing property gives an empty list.
     */
    public static List<String> getVariablesWithEqualityAsIdentity(EnhancedProperties theHints) {
        final List<String> aHints = theHints.getPropertyAsList(EQUALITY_IDENTITY);

        if (aHints != null) {
            return aHints.stream()
                    .filter(aVar -> aVar.startsWith("?") && aVar.length() > 1)
                    .map(aVar -> aVar.substring(1))
                    .collect(Collectors.toList());
        }
        else {
            return Collections.emptyList();
        }
    }

    /**
     * For each key starting with "join.", the rest of the key is looked up as a join type. That
     * type is marked banned when the trimmed value equals "off" in any case, and unknown names are
     * ignored. The map is created only on the first ban, so null is returned when nothing is
     * switched off.
     */
    public static Map<JoinType, Boolean> getProhibitedJoins(EnhancedProperties theHints) {
        Map<JoinType, Boolean> aBannedJoins = null;
        for (Map.Entry aEntry : theHints.select(key -> key.startsWith(Hints.JOIN_PREFIX)).entrySet()) {
            final JoinType aAlgo = JoinType.fromCaseInsensitiveString(aEntry.getKey().toString().trim().substring(Hints.JOIN_PREFIX.length()));
            if (aAlgo != null) {
                if ("off".equalsIgnoreCase(aEntry.getValue().toString().trim())) {
                    aBannedJoins = aBannedJoins != null ? aBannedJoins : Maps.newEnumMap(JoinType.class);
                    aBannedJoins.put(aAlgo, Boolean.TRUE);
                }
            }
        }
        return aBannedJoins;
    }
}
