/*
 * Combines several matchers into one through a weighted sum of their scores.
 */
package com.selrobex.drasator.matcher.impl;

import com.selrobex.drasator.matcher.Matcher;

import java.util.Map;

public class MatcherChain<T> implements Matcher<T> {

    private final Map<Matcher<T>, Double> mMatchers;

    public MatcherChain(Map<Matcher<T>, Double> theMatchers) {
        mMatchers = theMatchers;
    }

    @Override
    public double similarity(final T theFirst, final T theSecond) {
        // For weights 0.6 and 0.4 with scores 1.0 and 0.5, the result is 0.6 + 0.2 = 0.8; an empty
        // map gives 0.0.
        return mMatchers.entrySet().stream()
                .mapToDouble(entry -> entry.getValue() * entry.getKey().similarity(theFirst, theSecond))
                .sum();
    }
}
