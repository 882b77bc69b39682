/*
 * Declares one boolean check that takes a relation name.
 */
package com.clarkparsia.blackout;

public interface EmptyPredicateChecker {

    boolean isEmpty(String relname);
}
