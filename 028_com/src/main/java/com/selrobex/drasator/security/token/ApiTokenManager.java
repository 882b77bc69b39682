package com.selrobex.drasator.security.token;

import com.selrobex.drasator.security.JwtIssuerResponse;

import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.RandomStringUtils;

public interface ApiTokenManager {

    /**
     * Creates a new API token for the user
     */
    String createNewToken(String theUser);

    /**
     * Creates a new API token with given additional claim for the user provided.
     * @param theClaims (Groups for the user)
     */
    String createNewToken(String theUser, Map<String, List<String>> theClaims);

    /**
     * Validate the given API token and returns the authentication request it carries
     */
    JwtAuthRequest validateToken(String theToken);


    /**
     * Returns the known JWT issuers
     */
    List<JwtIssuerResponse> getIssuers();

    /**
     * Uses a fresh random UUID on each call, so each generated audience is different.
     */
    static String generateAudience(){
        return String.format("https://audience.example/%s", UUID.randomUUID());
    }

    static String generateSigningSalt(){
        // alphanumeric salt of 8 to 11 characters
        final SecureRandom aRandom = new SecureRandom();
        // nextInt(4) gives 0 to 3, so the length is 8 to 11. A start and end of 0 with a null char
        // array leave the character range to the library, keeping only letters and digits.
        return RandomStringUtils.random(8 + aRandom.nextInt(4), 0, 0, true, true, null, aRandom);
    }
}
