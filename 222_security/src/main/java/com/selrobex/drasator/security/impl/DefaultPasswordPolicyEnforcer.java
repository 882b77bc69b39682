/*
 * Enforces password rules made of a minimum length, a maximum length and a regular expression.
 * Each constructor passes its raw bounds and pattern through an anonymous PasswordPolicyValidator,
 * which replaces out-of-range or inconsistent values with the global limits or a fallback pattern
 * and freezes the result in an immutable PasswordPolicy. verifyPassword then checks a candidate
 * against that policy: length first, then the pattern.
 */
package com.selrobex.drasator.security.impl;

import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.security.IllegalPasswordException;
import com.selrobex.drasator.security.PasswordPolicyEnforcer;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DefaultPasswordPolicyEnforcer implements PasswordPolicyEnforcer {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultPasswordPolicyEnforcer.class);

    /**
     * Values for maximum and minimum password lenghts.
     */
    private final int GLOBAL_MAX_LENGTH = 1024;
    private final int GLOBAL_MIN_LENGTH = 4;

    /**
     * Sanitized policy built once at construction and never reassigned, so every verifyPassword
     * call uses the same bounds and pattern.
     */
    private final PasswordPolicy mPwdPolicy;

    @Inject
    public DefaultPasswordPolicyEnforcer(DrasatorConfiguration theConfig) {
        // A null configuration fails with NullPointerException before any option is read.
        Preconditions.checkNotNull(theConfig);

        mPwdPolicy = getPasswordPolicyValidator()
                .validate(theConfig.get(DrasatorConfiguration.PASSWORD_LENGTH_MIN),
                          theConfig.get(DrasatorConfiguration.PASSWORD_LENGTH_MAX),
                          theConfig.get(DrasatorConfiguration.PASSWORD_REGEX));
    }

    @VisibleForTesting
    public DefaultPasswordPolicyEnforcer() {
        // Passes the global bounds 4 and 1024, so the validator keeps them unchanged and only the
        // pattern comes from here.
        this(4, 1024, "[\\w@#$%]+");
    }

    public DefaultPasswordPolicyEnforcer(final int theMinLength, final int theMaxLength, final String theRegex) {
        mPwdPolicy = getPasswordPolicyValidator().validate(theMinLength, theMaxLength, theRegex);
    }

    /**
     * This password policy validator will be used to intercept any policy value that could be off by configuration and provide a
     * default value if needed.
     *
     */
    private PasswordPolicyValidator getPasswordPolicyValidator() {
        return new PasswordPolicyValidator() {
            @Override
            public PasswordPolicy validate(final int theMinLength, final int theMaxLength, final String theRegex) {
                int configMax = theMaxLength;
                int configMin = theMinLength;
                String configRegex = theRegex;

                // Inconsistent bounds discard both values: for example, min 8 with max 6 becomes
                // min 4 with max 1024.
                if (configMax < configMin) {
                    LOGGER.error("Configuration for Max and Min password length are not valid, Max must be greater or equal to Min: [Max={}], [Min={}], using defaults.", configMax, configMin);
                    configMin = GLOBAL_MIN_LENGTH;
                    configMax = GLOBAL_MAX_LENGTH;
                } else {
                    // Each bound is checked on its own against 4..1024: min 2 with max 20 gives
                    // 4..20, and min 3 with max 3 gives 4..1024 because 3 fails the range for
                    // both. After either branch, min never exceeds max.
                    if (configMin < GLOBAL_MIN_LENGTH || configMin > GLOBAL_MAX_LENGTH) {
                        LOGGER.error("Configuration for Min password length is not valid, it must be between {} and {}, [Min={}], using default.", GLOBAL_MIN_LENGTH, GLOBAL_MAX_LENGTH, configMin);
                        configMin = GLOBAL_MIN_LENGTH;
                    }
                    if (configMax < GLOBAL_MIN_LENGTH || configMax > GLOBAL_MAX_LENGTH) {
                        LOGGER.error("Configuration for Max password length is not valid, it must be between {} and {}, [Max={}], using default.", GLOBAL_MIN_LENGTH, GLOBAL_MAX_LENGTH, configMax);
                        configMax = GLOBAL_MAX_LENGTH;
                    }
                }

                // A null or empty pattern falls back to a word-character pattern. The pattern is
                // not compiled here; String.matches in verifyPassword compiles it on each call.
                if (Strings.isNullOrEmpty(configRegex)) {
                    LOGGER.error("Configuration for password validation regex is invalid, [Regex={}], using defaults.", configRegex);
                    configRegex = "[\\w@#$%!&]+";
                }

                return new PasswordPolicy(configMin, configMax, configRegex);
            }
        };
    }

    /**
     * The valido password policy values.
     *
     */
    @SuppressWarnings({"MissingJavaDoc", "WeakerAccess"})
    static class PasswordPolicy {

        private final int mMinLength;

        private final int mMaxLength;

        private final String mRegex;

        private PasswordPolicy(int theMinLength, int theMaxLength, String theRegex) {
            Preconditions.checkArgument(theMinLength > 0);
            Preconditions.checkNotNull(theRegex);
            mMinLength = theMinLength;
            mMaxLength = theMaxLength;
            mRegex = theRegex;
        }

        public int getMinLength() {
            return mMinLength;
        }

        public int getMaxLength() {
            return mMaxLength;
        }

        public String getRegex() {
            return mRegex;
        }

    }

    /**
     * Validate and return valid password policy values.
     *
     */
    interface PasswordPolicyValidator {

        /**
         * Validate and return valid password policy values.
         */
        PasswordPolicy validate(final int theMinLength, final int theMaxLength, final String theRegex);
    }

    @Override
    public void verifyPassword(char[] thePassword) throws IllegalPasswordException {
        // A null array fails here with NullPointerException.
        final int length = thePassword.length;

        // Bounds are inclusive: with 4..1024, a 4-character password passes and a 3-character one
        // is rejected.
        if (length < mPwdPolicy.getMinLength()) {
            throw new IllegalPasswordException("The password must be longer or equal than " + mPwdPolicy.getMinLength() + " characters.");
        }
        if (length > mPwdPolicy.getMaxLength()) {
            throw new IllegalPasswordException("The password must not be longer than " + mPwdPolicy.getMaxLength() + " characters.");
        }
        // String.matches requires the whole password to match, so a single disallowed character
        // anywhere rejects it.
        if (!(new String(thePassword)).matches(mPwdPolicy.getRegex())) {
            throw new IllegalPasswordException("The password contains an invalid character.");
        }
    }
}
