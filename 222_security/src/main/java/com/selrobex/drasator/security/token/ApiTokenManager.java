package com.selrobex.drasator.security.token;

/**
 * Creates and validates tokens for access as users to Drasator.
 */
public interface ApiTokenManager {

    /**
     * Create a new token for the specific user.
     *
     * @param username The name of the user.
     * @return The token.
     */
    String createNewToken(String username);

    /**
     * Validates the token and returns the user it belongs to.
     *
     * @param token The incoming token.
     * @return The username
     */
    String validateToken(String token);
}
