package com.selrobex.drasator.api.test;

/**
 * <p>
 * Types of test results that can occur.
 * </p>
 */
public enum TestResultType {

    PASSED, FAILED_CORRECTNESS, FAILED_TIMING, FAILED_ERROR, IGNORED;

    /**
     * PASSED and IGNORED are the only outcomes that are not failures.
     */
    boolean isFailure() {
        return this == FAILED_CORRECTNESS || this == FAILED_TIMING || this == FAILED_ERROR;
    }

}
