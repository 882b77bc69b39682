/*
 * Holds the outcome of one test: the test, its result type and a message. The two-argument
 * constructor fills in an empty message and accepts only non-failure types.
 */
package com.selrobex.drasator.api.test;

import com.google.common.base.Preconditions;

public class TestResult {

    private final Test test;

    private final TestResultType type;

    private final String msg;

    public TestResult(final Test test, final TestResultType type) {
        this(test, type, "");
        // The check runs after the fields are set, and it throws for FAILED_CORRECTNESS,
        // FAILED_TIMING and FAILED_ERROR.
        Preconditions.checkArgument(!type.isFailure(), "Test failure should have a message");
    }

    public TestResult(final Test test, final TestResultType type, final String msg) {
        this.test = test;
        this.type = type;
        this.msg = msg;
    }

    public Test test() {
        return test;
    }

    public TestResultType type() {
        return type;
    }

    public String message() {
        return msg;
    }

    @Override
    public String toString() {
        return test.name() + ": " + type + " " + msg;
    }
}
