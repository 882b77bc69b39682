/*
 * Reads hints from a node's properties: a flag for grouping joins, and the variables, written with
 * a leading "?", whose equality counts as identity.
 */
package com.selrobex.drasator.plan;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class Hints {
    static final String GROUP_JOINS = "group.joins";
    static final String EQUALITY_IDENTITY = "equality.identity";
    
    public static final String PUSH_FILTERS = "push.filters";

    public static boolean hasGroupJoins(HintNode theNode) {
        String aValue = theNode.hints().getProperty(GROUP_JOINS);
        // A key that is present with an empty value counts as true; otherwise only "true", in any
        // case, gives true.
        return aValue != null && (aValue.isEmpty() || Boolean.valueOf(aValue));
    }
    
    /**
     * Returns the list of variables with equality as identity
     */
    public static List<String> getVariablesWithEqualityAsIdentity(HintNode theNode) {
        List<String> aHints = theNode.hints().getPropertyAsList(EQUALITY_IDENTITY);
        return aHints != null ?
               aHints.stream()
                     .filter(aVar -> aVar.startsWith("?") && aVar.length()>1)
                     .map(aVar -> aVar.substring(1))
                     .collect(Collectors.toList()) :
               Collections.emptyList();
    }
}
