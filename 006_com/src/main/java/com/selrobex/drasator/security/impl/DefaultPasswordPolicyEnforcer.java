package com.selrobex.drasator.security.impl;

import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.security.IllegalPasswordException;
import com.selrobex.drasator.security.PasswordPolicyEnforcer;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * The default implementation for {@link PasswordPolicyEnforcer}.
 * </p>
 */
public final class DefaultPasswordPolicyEnforcer implements PasswordPolicyEnforcer {

    /**
     * <p>Default logger</p>.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultPasswordPolicyEnforcer.class);

    /**
     * <p>Global maximum length for password validation.</p>
     */
    private final int GLOBAL_MAX_LENGTH = 1024;

    /**
     * <p>Global minimum length for password validation.</p>
     */
    private final int GLOBAL_MIN_LENGTH = 4;

    /**
     * <p>Configured password policy.</p>
     */
    private final PasswordPolicy mPwdPolicy;

    /**
     * Test-only entry point. It reads the process-wide configuration, so the resulting bounds
     * depend on whatever global settings are loaded.
     */
    @VisibleForTesting
    public DefaultPasswordPolicyEnforcer() {
        this(DrasatorConfiguration.get());
    }

    /**
     * <p>Creates a new default password validator with the specified configuration.</p>
     *
     * @param theConfig the Drasator global configuration
     */
    DefaultPasswordPolicyEnforcer(DrasatorConfiguration theConfig) {
        // A null configuration falls back to the global one instead of failing.
        DrasatorConfiguration aDrasatorConfig = theConfig != null ? theConfig : DrasatorConfiguration.get();
        mPwdPolicy = getPasswordPolicyValidator().validate(aDrasatorConfig.PASSWORD_LENGTH_MIN,
                aDrasatorConfig.PASSWORD_LENGTH_MAX,
                aDrasatorConfig.PASSWORD_REGEX);
    }

    /**
     * <p>Creates a new default password validator with the specified configuration.</p>
     *
     * @param theMinLength the minimum length for password validation
     * @param theMaxLength the maximum length for password validation
     * @param theRegex     the regular expression to validate passwords
     */
    DefaultPasswordPolicyEnforcer(int theMinLength, int theMaxLength, String theRegex) {
        // Explicit bounds pass through the same correction as configured ones, so out-of-range
        // arguments are replaced rather than rejected.
        mPwdPolicy = getPasswordPolicyValidator().validate(theMinLength, theMaxLength, theRegex);
    }

    /**
     * <p>Returns a new validator instance for the configuration parameters.</p>
     *
     * @return the password policy validator
     */
    private PasswordPolicyValidator getPasswordPolicyValidator() {
        return new PasswordPolicyValidator() {

            @Override
            public PasswordPolicy validate(int theMinLength, int theMaxLength, String theRegex) {
                int aValidMax = theMaxLength;
                int aValidMin = theMinLength;
                String aValidRegex = theRegex;

                // Inverted bounds reset both values, even when one of them was acceptable on its
                // own. For example, min=10 and max=8 becomes min=4 and max=1024.
                if (aValidMax < aValidMin) {
                    LOGGER.error("Configuration for Max and Min password length are not valid, Max must be greater or equal to Min: " +
                            "[Max={}], [Min={}], using defaults.", aValidMax, aValidMin);
                    aValidMin = GLOBAL_MIN_LENGTH;
                    aValidMax = GLOBAL_MAX_LENGTH;
                } else {
                    if (aValidMin < GLOBAL_MIN_LENGTH || aValidMin > GLOBAL_MAX_LENGTH) {
                        LOGGER.error("Configuration for Min password length is not valid, it must be between {} and {}, " +
                                "[Min={}], using default.", GLOBAL_MIN_LENGTH, GLOBAL_MAX_LENGTH, aValidMin);
                        aValidMin = GLOBAL_MIN_LENGTH;
                    }
                    // Only the max is reset here and the min is kept. For example, min=6 and
                    // max=2000 becomes min=6 and max=1024.
                    if (aValidMax < GLOBAL_MIN_LENGTH || aValidMax > GLOBAL_MAX_LENGTH) {
                        LOGGER.error("Configuration for Max password length is not valid, it must be between {} and {}, " +
                                "[Max={}], using default.", GLOBAL_MIN_LENGTH, GLOBAL_MAX_LENGTH, aValidMax);
                        aValidMax = GLOBAL_MAX_LENGTH;
                    }
                }
                // A null or empty pattern is replaced by one that accepts one or more word
                // characters or @ # $ %.
                if (Strings.isNullOrEmpty(aValidRegex)) {
                    LOGGER.error("Configuration for password validation regex is invalid, [Regex={}], using defaults.", aValidRegex);
                    aValidRegex = "[\\w@#$%]+";
                }
                // Every path leaves min at least GLOBAL_MIN_LENGTH, so the positive-min check in
                // PasswordPolicy always holds.
                return new PasswordPolicy(aValidMin, aValidMax, aValidRegex);
            }
        };
    }


    /**
     * <p>Configured password policy holder.</p>
     */
    static class PasswordPolicy {
        /**
         * <p>Minimum length for the password policy.</p>
         */
        private final int mMinLength;

        /**
         * <p>Maximum length for the password policy.</p>
         */
        private final int mMaxLength;

        /**
         * <p>Regex string for the password policy.</p>
         */
        private final String mRegex;

        /**
         * <p>
         * Creates a new password policy.
         * </p>
         *
         * @param theMinLength minimum password length
         * @param theMaxLength maximum password length
         * @param theRegex     regex used to validate passwords
         */
        private PasswordPolicy(final int theMinLength, final int theMaxLength, final String theRegex) {
            // Throws IllegalArgumentException. The max is stored without any check here.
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
     * <p>Factory to Password policies.</p>
     */
    interface PasswordPolicyValidator {
        /**
         * <p>Creates and validates a password policy.</p>
         *
         * @param theMinLength the minimum length for password validation
         * @param theMaxLength the maximum length for password validation
         * @param theRegex     the regular expression to validate passwords
         * @return the password policy, should never be null.
         */
        PasswordPolicy validate(int theMinLength, int theMaxLength, String theRegex);
    }

    @Override
    public void verifyPassword(char[] thePassword) throws IllegalPasswordException {
        // A null array throws NullPointerException here. Because min is at least 4, an empty array
        // always fails the first check.
        int aLength = thePassword.length;
        if (aLength < mPwdPolicy.getMinLength())
            throw new IllegalPasswordException("The password must be longer or equal than " + mPwdPolicy.getMinLength() + " characters.");
        if (aLength > mPwdPolicy.getMaxLength())
            throw new IllegalPasswordException("The password must not be longer than " + mPwdPolicy.getMaxLength() + " characters.");
        // String.matches requires the whole password to match, not just a substring. Length is
        // checked first, so a too-short or too-long password is reported before any character
        // problem.
        if (!new String(thePassword).matches(mPwdPolicy.getRegex()))
            throw new IllegalPasswordException("The password contains an invalid character.");
    }
}
