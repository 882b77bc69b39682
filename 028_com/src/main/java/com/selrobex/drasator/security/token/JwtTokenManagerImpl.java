/*
 * Issues and verifies JWTs for API access, driven by a YAML configuration of trusted issuers and
 * an optional local signer. The first call to any public operation goes through
 * defaultCheckAndSet, which loads and normalizes the YAML once and gets an audience and a signing
 * salt from system info keys, creating and storing them when absent. The signer signs tokens with
 * a key built per user in getSigningKey, and the signer is also registered as an issuer so the
 * same configuration verifies its own tokens. Verification decodes the token, picks the issuer by
 * its iss claim, picks an algorithm from the token header or a JWK fetched by key id, checks
 * issuer, audience and signature, and then filters the roles claim through the issuer's allowed
 * group identifiers.
 */
package com.selrobex.drasator.security.token;

import com.auth0.jwk.GuavaCachedJwkProvider;
import com.auth0.jwk.Jwk;
import com.auth0.jwk.JwkException;
import com.auth0.jwk.JwkProvider;
import com.auth0.jwk.UrlJwkProvider;
import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.AlgorithmMismatchException;
import com.auth0.jwt.exceptions.InvalidClaimException;
import com.auth0.jwt.exceptions.JWTDecodeException;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.exceptions.SignatureVerificationException;
import com.auth0.jwt.exceptions.TokenExpiredException;
import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.DrasatorLicense;
import com.selrobex.drasator.SystemInfo;
import com.selrobex.drasator.security.JwtIssuerResponse;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.selrobex.drasator.security.SecurityResourceFactory;
import com.selrobex.drasator.security.DrasatorAuthenticationException;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.security.SystemSecurityManager;
import com.selrobex.drasator.security.User;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.apache.shiro.authz.AuthorizationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * mConfig, defaultAud, systemSigningSalt and signerSecret are filled lazily and shared by
 * createNewToken, validateToken and getIssuers. They are written only from defaultCheckAndSet,
 * directly or through init, and that method is synchronized.
 */
@Singleton
public class JwtTokenManagerImpl implements ApiTokenManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(JwtTokenManagerImpl.class);

    /**
     * Null until the first defaultCheckAndSet. getYamlJWTConfig does not trigger the load, so it
     * returns null until another public method has run.
     */
    private YamlJWTConfig mConfig;
    private final DrasatorConfiguration mConfiguration;
    private final SystemInfo mSystemInfo;

    /**
     * Doubles as the "configuration loaded" flag. defaultCheckAndSet calls init while this is
     * null, and init assigns it only after the YAML was read and normalized without error.
     */
    private String defaultAud;
    /**
     * Read from the system info key "jwtSignSalt", or generated and stored there on first use.
     * getSigningKey mixes it into every key it builds.
     */
    private String systemSigningSalt;

    private final SecurityResourceFactory mResourceFactory;
    private final SystemSecurityManager mSystemSecurityManager;
    private final DrasatorLicense mLicense;
    // Empty until a signer secret is read during init
    private String signerSecret = "";

    /**
     * Static, so every instance shares it, and each construction overwrites it from the
     * JWT_DISABLE option.
     */
    private static boolean mEnabled;

    /**
     * Only captures collaborators and the disable flag. Configuration is not read here but on the
     * first call that reaches defaultCheckAndSet.
     */
    @Inject
    public JwtTokenManagerImpl(DrasatorConfiguration theConfiguration, SystemInfo theSystemInfo, SecurityResourceFactory theResourceFactory, SystemSecurityManager theSystemSecurityManager, DrasatorLicense theLicense) {
        mConfiguration = theConfiguration;
        mSystemInfo = theSystemInfo;
        mResourceFactory = theResourceFactory;
        mSystemSecurityManager = theSystemSecurityManager;
        mLicense = theLicense;
        mEnabled = !theConfiguration.get(ApiTokenOptions.JWT_DISABLE);
    }

    /**
     * Called first by defaultCheckAndSet and getYamlJWTConfig, so a disabled manager throws
     * DrasatorException before any configuration is touched.
     */
    private void checkEnabled() {
        if (mEnabled) {
            return;
        }
        else {
            throw new DrasatorException("JWT authentication is not enabled");
        }
    }

    /**
     * Config source precedence is the JWT_CONFIG file path, then the classpath resource /jwt.yaml,
     * then an empty config. Signer secret precedence is the YAML signer's secret, then the
     * JWT_SIGN_SECRET option. Any failure is rethrown as a Shiro AuthorizationException.
     */
    private void init(String defaultAudience) {
        try {
            String aJwtConfigFile = mConfiguration.get(ApiTokenOptions.JWT_CONFIG);
            if (aJwtConfigFile == null) {
                InputStream aResourceStream = getClass().getResourceAsStream("/jwt.yaml");
                if (aResourceStream == null) {
                    LOGGER.debug("There is no default jwt configuration");
                    // An empty config normalizes to an empty issuer map and no signer.
                    // createNewToken then throws "not configured" and every token fails with "no
                    // issuer".
                    mConfig = new YamlJWTConfig();
                    mConfig.normalize(defaultAudience);
                    return;
                }
                mConfig = YamlJWTConfig.makeConfigMap(aResourceStream, defaultAudience);
                LOGGER.info("The default JWT token authorization is in use");
            }
            else {
                mConfig = YamlJWTConfig.makeConfigMap(new File(aJwtConfigFile), defaultAudience);
                LOGGER.info("The file {} was used to configure JWT token authorization", aJwtConfigFile);
            }

            // Assigned only after the config loaded. If makeConfigMap throws, this stays null and
            // the next defaultCheckAndSet tries init again.
            defaultAud = defaultAudience;

            // The signer section is optional, and so is its secret. A null or empty value falls
            // through to the server option below.
            signerSecret = mConfig.getSigner() == null ? "" : mConfig.getSigner().getSecret();
            // Fall back to the server configuration when the config file has no signer secret
            if (signerSecret == null || signerSecret.isEmpty()) {
                signerSecret = mConfiguration.get(ApiTokenOptions.JWT_SIGN_SECRET);
                if (signerSecret == null || signerSecret.isEmpty()) {
                    LOGGER.warn("The signer key is null.  This leads to a less secure JWT signature.  " +
                            "Please add a secret value to your jwt.yaml file.");
                }
            }
        }
        catch (FileNotFoundException fEx) {
            String eMsg = String.format("The file %s was not found.  Please check the %s entry in your " +
                    "drasator.properties file and verify the path", mConfiguration.get(ApiTokenOptions.JWT_CONFIG), ApiTokenOptions.JWT_CONFIG);
            LOGGER.error(eMsg);
            throw new AuthorizationException(eMsg);
        }
        catch (Throwable thr) {
            String eMsg = String.format("JWT configuration failed: %s", thr.getMessage());
            LOGGER.error(eMsg);
            throw new AuthorizationException(eMsg, thr);
        }
    }

    /**
     * Exposes the loaded config for tests. It does not load it, so it returns null before the
     * first defaultCheckAndSet.
     */
    @VisibleForTesting
    public YamlJWTConfig getYamlJWTConfig() {
        checkEnabled();
        return mConfig;
    }

    @Override
    public String createNewToken(String username) {
        return createNewToken(username, null);
    }

    /**
     * This can only be used if you are a local signer
     * @param username  the username associated with the JWT
     * @param roles A set of roles to put in the token
     * @return Creates and signs a new JWT
     */
    @Override
    public String createNewToken(String username, final Map<String, List<String>> roles) {
        // Ensures the config, audience and salt are loaded before mConfig.signer is read.
        defaultCheckAndSet();

        if (mConfig.signer == null) {
            throw new DrasatorException("Drasator is not configured to create tokens");
        }

        // Get the appropriate signing key
        String signingKey = getSigningKey(username);
        // For HS* algorithms the composed key is used as the HMAC secret. For RS* algorithms
        // backed by key files it is ignored and the configured PEM files are used.
        String token = mConfig.signer.sign(signingKey, username, roles);
        LOGGER.debug("A new token was created for {}", username);
        return token;
    }

    /**
     * Constructs the signing key configured with the server
     * If the user does not exist, defaults to 0
     */
    @VisibleForTesting
    public String getSigningKey(String username) {
        // Parts are appended in a fixed order: password-change time with no separator, then salt
        // plus ":", then license UUID plus ":", then signer secret plus ":". For example, time 42,
        // salt s1, license u1 and secret k1 give "42s1:u1:k1:". validateToken rebuilds the key
        // from the token's username claim. Any change in a part, such as a newer password-change
        // time, therefore makes tokens signed earlier fail the signature check.
        StringBuilder keyBuilder = new StringBuilder();

        // Add the user's password change time if enabled
        boolean pwSign = (boolean) mConfiguration.get(ApiTokenOptions.JWT_SIGN_WITH_PW);
        if (pwSign) {
            User aUser = mResourceFactory.createUser(username);
            try {
                // A user with no recorded change time contributes "0", the same as a user who is
                // not found.
                Long time = mSystemSecurityManager.passwordChangedTime(aUser);
                if (time == null) {
                    time = 0L;
                }

                String pwChangeTime = time.toString();
                keyBuilder.append(pwChangeTime);

            } catch (ResourceNotFoundException | UnsupportedOperationException ex) {
                LOGGER.debug("The user in the JWT does not have associated user information.  It is either managed " +
                            "by LDAP or is automatically created {}.", username);
                keyBuilder.append("0");
            } catch (Exception ex) {
                throw new DrasatorSecurityException(ex);
            }
        }
        else {
            LOGGER.debug("Not signing JWT tokens with password hash");
        }

        // defaultCheckAndSet sets the salt before createNewToken or validateToken reach here. A
        // direct call made before that finds it null, and the salt is then left out of the key.
        if (systemSigningSalt != null && !systemSigningSalt.isEmpty()) {
            keyBuilder.append(systemSigningSalt);
            keyBuilder.append(":");
        }
        else {
            LOGGER.warn("The signer salt is null.  This leads to a less secure JWT signature and indicates " +
                    "a problem with the server.  Please contact Drasator support.");
        }

        // Add the license ID
        try {
            // A null anywhere along this chain raises the NullPointerException caught below, and
            // the license part is then left out of the key.
            String licenseId = mLicense.getInfo().getUUID().toString();
            keyBuilder.append(licenseId);
            keyBuilder.append(":");
        }
        catch (NullPointerException npe) {
            LOGGER.warn("Failed to get the license ID.  This will result in a weaker signing key.");
        }

        // Check the signer secret
        if (signerSecret != null && !signerSecret.isEmpty()) {
            keyBuilder.append(signerSecret);
            keyBuilder.append(":");
        }

        String rawKey = keyBuilder.toString();
        if (rawKey == null) {
            LOGGER.error("The JWT signing key is null.  Please verify that one of the composite values are set.");
            throw new DrasatorException("The JWT signing key is null.  Please verify that one of the composite values are set.");
        }

        return rawKey;
    }

    /**
     * Synchronized so that concurrent first requests load the config and create the audience and
     * salt only once. The audience is read from the "jwtAudience" system info key before a new one
     * is generated, so later loads reuse the stored value.
     */
    protected synchronized void defaultCheckAndSet() {
        checkEnabled();

        // A null value here means init has not yet succeeded.
        if (defaultAud == null) {
            String aAud = mSystemInfo.getSystemInfoKey("jwtAudience");
            if (aAud == null) {
                aAud = ApiTokenManager.generateAudience();
                mSystemInfo.setSystemInfoKey("jwtAudience", aAud);
            }
            this.init(aAud);
        }

        // Checked separately from the audience, so the salt is loaded even when the config was
        // already present.
        if (systemSigningSalt == null) {
            systemSigningSalt = mSystemInfo.getSystemInfoKey("jwtSignSalt");
            if (systemSigningSalt == null) {
                String salt = ApiTokenManager.generateSigningSalt();
                mSystemInfo.setSystemInfoKey("jwtSignSalt", salt);
                systemSigningSalt = salt;
            }
        }
    }

    @Override
    public JwtAuthRequest validateToken(String token) {
        defaultCheckAndSet();
        try {
            // this::getSigningKey is passed as the key function, but only issuers marked
            // fromLocalSigner call it, with the token's username claim.
            JwtAuthRequest req = mConfig.verify(token, this::getSigningKey);
            LOGGER.debug("A valid token was found for {}", req);
            return req;
        } catch (DrasatorException | JWTVerificationException ex) {
            String aMessage = String.format("Failed verify the JWT: %s", ex.getMessage());
            LOGGER.info(aMessage);
            throw new DrasatorAuthenticationException(aMessage);
        }
    }

    @Override
    public List<JwtIssuerResponse> getIssuers() {
        // Builds one response per configured issuer, including the issuer that normalize adds for
        // the local signer. The order follows HashMap iteration and is unspecified.
        defaultCheckAndSet();

        List<JwtIssuerResponse> aResponse = new ArrayList<>();
        Map<String, YamlJWTIssuer> aIssuers = mConfig.getIssuers();
        for (YamlJWTIssuer entry : aIssuers.values()) {
            JwtIssuerResponse issuer = new JwtIssuerResponse(entry.getAudience(), entry.getId(), entry.getUsernameField());
            aResponse.add(issuer);
        }

        return aResponse;
    }

    /**
     * One verification or signing algorithm bound from YAML. publicKey and privateKey hold paths
     * to PEM files, not key text. normalize must run before getAlg because it picks the provider
     * function that getAlg invokes with (kid, key).
     */
    public static final class YamlJWTAlgorithm {
        String keyUrl;
        String secret;
        String privateKey;
        String publicKey;

        String name;

        /**
         * Null until normalize assigns one of the getAlg* methods.
         */
        BiFunction<String, String, Algorithm> mAlgProvider;

        @JsonIgnore
        protected JwkProvider mKeyProvider;

        public YamlJWTAlgorithm() {

        }

        /**
         * Used by YamlJWTSigner.normalize to build the signer's algorithm from the signer's own
         * fields.
         */
        YamlJWTAlgorithm(final String theSecret, final String thePublicKey, final String thePrivateKey, final String theName) {
            name = theName;
            publicKey = thePublicKey;
            privateKey = thePrivateKey;
            secret = theSecret;
        }

        public String getKeyUrl() {
            return keyUrl;
        }

        public void setKeyUrl(String theKeyUrl) {
            keyUrl = theKeyUrl;
        }

        public String getSecret() {
            return secret;
        }

        public void setSecret(String theSecret) {
            secret = theSecret;
        }

        public String getPrivateKey() {
            return privateKey;
        }

        public void setPrivateKey(String thePrivateKey) {
            privateKey = thePrivateKey;
        }

        public String getPublicKey() {
            return publicKey;
        }

        public void setPublicKey(String thePublicKey) {
            publicKey = thePublicKey;
        }

        public String getName() {
            return name;
        }

        public void setName(String theName) {
            name = theName;
        }

        // Checks to make sure there is the right information for the HMAC algorithms
        void hmacNormalize(boolean fromSigner) {
            // A secret is required only when fromSigner is false. For the local signer the key
            // comes from getSigningKey at call time instead.
            if ((secret == null) && (!fromSigner)) {
                throw new DrasatorSecurityException(String.format("A secret is required for the %s algorithm", name));
            }
            if (publicKey != null) {
                LOGGER.warn("Public key is set with an algorithm that uses secret only and it will be ignored");
            }
            if (keyUrl != null) {
                LOGGER.warn("keyUrl is set with an algorithm that uses secret only and it will be ignored");
            }
        }

        // Checks to make sure there is the right information for the RSA algorithms
        void rsaNormalize() {
            // publicKey takes precedence: keyUrl is cleared so normalize picks the file-based
            // provider. Both key files are loaded here only to surface problems early. A failure
            // is just logged and shows up again when the getAlgRSA*Keys methods reload the files
            // on each use.
            if (publicKey != null) {
                if (keyUrl != null) {
                    LOGGER.warn("Both public key and key url are set only public key will be used");
                    keyUrl = null;
                }
                try {
                    loadPublicKey();
                    loadPrivateKey();
                }
                catch (DrasatorException starEx) {
                    LOGGER.error("The RSA keys configured for issuer {} and not valid", name, starEx);
                }
            }
            else if (keyUrl == null) {
                throw new DrasatorSecurityException(String.format("A public key or a keyUrl must be set when using " +
                        "the %s algorithm", name));
            }
            else {
                try {
                    // The Guava-cached wrapper keeps fetched JWKs in memory instead of contacting
                    // the key URL on every verification.
                    mKeyProvider = new GuavaCachedJwkProvider(new UrlJwkProvider(new URL(keyUrl)));
                }
                catch (MalformedURLException ex) {
                    throw new DrasatorException(String.format("The JWT key url is malformed %s", keyUrl));
                }
            }
        }

        // Assigned this function to do the correct check given an algorithm name
        void normalize(boolean fromIssuer) {
            // Maps the algorithm name to a provider function. For example, "RS256" with publicKey
            // set gets getAlgRSA256Keys, and with only keyUrl it gets getAlgRSA256KeyUrl.
            // fromIssuer is true for the signer's own algorithm and for algorithms of a
            // local-signer issuer, so those may omit a secret. Unknown names throw
            // DrasatorSecurityException.
            switch (name) {
                case "HS256":
                    hmacNormalize(fromIssuer);
                    mAlgProvider = this::getAlgHMAC256;
                    break;

                case "HS384":
                    hmacNormalize(fromIssuer);
                    mAlgProvider = this::getAlgHMAC384;
                    break;

                case "HS512":
                    hmacNormalize(fromIssuer);
                    mAlgProvider = this::getAlgHMAC512;
                    break;

                case "RS256":
                    rsaNormalize();
                    // This decision is made after rsaNormalize, which may clear keyUrl but never
                    // publicKey.
                    if (publicKey != null) {
                        mAlgProvider = this::getAlgRSA256Keys;
                    }
                    else {
                        mAlgProvider = this::getAlgRSA256KeyUrl;
                    }
                    break;

                case "RS384":
                    rsaNormalize();
                    if (publicKey != null) {
                        mAlgProvider = this::getAlgRSA384Keys;
                    }
                    else {
                        mAlgProvider = this::getAlgRSA384KeyUrl;
                    }
                    break;

                case "RS512":
                    rsaNormalize();
                    if (publicKey != null) {
                        mAlgProvider = this::getAlgRSA512Keys;
                    }
                    else {
                        mAlgProvider = this::getAlgRSA512KeyUrl;
                    }
                    break;
                default:
                    throw new DrasatorSecurityException(String.format("The algorithm %s does not exist", name));
            }
        }

        /**
         * This checks only the issuer and signature, not the audience. The listed library failures
         * are rethrown as DrasatorException with just the message.
         */
        public DecodedJWT verify(String issuer, String kid, String token, String key) {
            // The algorithm is resolved from kid and key before the verifier is built, so JWK
            // lookup errors surface here as DrasatorException, outside the try.
            JWTVerifier verifier = JWT.require(getAlg(kid, key)).withIssuer(issuer).build();
            try {
                DecodedJWT verifiedJwt = verifier.verify(token);
                LOGGER.info(String.format("Validated JWK token for %s", verifiedJwt.getSubject()));
                return verifiedJwt;
            } catch (AlgorithmMismatchException | SignatureVerificationException | TokenExpiredException | InvalidClaimException e) {
                throw new DrasatorException(e.getMessage());
            }

        }

        /**
         * The HMAC providers ignore kid. The key string is the HMAC secret, which for a local
         * signer is the per-user composed key.
         */
        private Algorithm getAlgHMAC256(String kid, String secret) {
            return Algorithm.HMAC256(secret);
        }

        private Algorithm getAlgHMAC384(String kid, String secret) {
            return Algorithm.HMAC384(secret);
        }

        private Algorithm getAlgHMAC512(String kid, String secret) {
            return Algorithm.HMAC512(secret);
        }

        /**
         * The key-file providers ignore both arguments and reload the PEM files from disk on each
         * call. A null private key yields an algorithm that can only verify.
         */
        private Algorithm getAlgRSA256Keys(String kid, String secret) {
            return Algorithm.RSA256(loadPublicKey(), loadPrivateKey());
        }

        private Algorithm getAlgRSA384Keys(String kid, String secret) {
            return Algorithm.RSA384(loadPublicKey(), loadPrivateKey());
        }

        private Algorithm getAlgRSA512Keys(String kid, String secret) {
            return Algorithm.RSA512(loadPublicKey(), loadPrivateKey());
        }

        /**
         * Looks up the JWK by the token's key id and uses only its public key, so the result can
         * verify but not sign. The cast assumes the JWK holds an RSA key.
         */
        private Algorithm getAlgRSA256KeyUrl(String kid, String secret) {
            try {
                Jwk jwk = mKeyProvider.get(kid);
                return Algorithm.RSA256((RSAPublicKey) jwk.getPublicKey(), null);
            }
            catch (JwkException jwkEx) {
                throw new DrasatorException(jwkEx.getMessage());
            }
        }

        private Algorithm getAlgRSA384KeyUrl(String kid, String secret) {
            try {
                Jwk jwk = mKeyProvider.get(kid);
                return Algorithm.RSA384((RSAPublicKey) jwk.getPublicKey(), null);
            }
            catch (JwkException jwkEx) {
                throw new DrasatorException(jwkEx.getMessage());
            }
        }

        private Algorithm getAlgRSA512KeyUrl(String kid, String secret) {
            try {
                Jwk jwk = mKeyProvider.get(kid);
                return Algorithm.RSA512((RSAPublicKey) jwk.getPublicKey(), null);
            }
            catch (JwkException jwkEx) {
                throw new DrasatorException(jwkEx.getMessage());
            }
        }

        // Get the current normalized algorithm
        Algorithm getAlg(String kid, String key) {
            // Callers pass (kid, key). Which of the two is used depends on the provider function
            // chosen in normalize.
            return mAlgProvider.apply(kid, key);
        }

        private byte[] loadPEM(String keyFile) throws IOException {
            // The file is decoded as ISO-8859-1, so each byte maps to one char before the regex
            // runs.
            byte[] keyBytes = Files.readAllBytes(Paths.get(keyFile));
            String pem = new String(keyBytes, StandardCharsets.ISO_8859_1);
            // Strip the BEGIN/END lines and keep the encoded key body
            Pattern parse = Pattern.compile("(?m)(?s)^---*BEGIN.*---*$(.*)^---*END.*---*$.*");
            String encoded = parse.matcher(pem).replaceFirst("$1");
            // Newlines are removed, and the MIME decoder skips other characters outside the Base64
            // alphabet, such as \r. Text without BEGIN or END lines is decoded as it stands.
            return Base64.getMimeDecoder().decode(encoded.replaceAll("\n", ""));
        }

        RSAPublicKey loadPublicKey() {
            try {
                // The body must be an X.509 SubjectPublicKeyInfo ("BEGIN PUBLIC KEY"). Read or
                // parse failures become DrasatorException.
                byte[] decoded = loadPEM(publicKey);

                X509EncodedKeySpec spec = new X509EncodedKeySpec(decoded);
                KeyFactory kf = KeyFactory.getInstance("RSA");
                return (RSAPublicKey) kf.generatePublic(spec);
            }
            catch (IOException | NoSuchAlgorithmException | InvalidKeySpecException ioEx) {
                throw new DrasatorException(ioEx);
            }
        }

        /**
         * The key body must be PKCS#8 ("BEGIN PRIVATE KEY"). A PKCS#1 body fails with
         * InvalidKeySpecException, which is rethrown as DrasatorException.
         */
        RSAPrivateKey loadPrivateKey() {
            // A null path is allowed and gives a verification-only algorithm.
            if (privateKey == null) {
                return null;
            }
            try {
                byte[] decoded = loadPEM(privateKey);
                PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(decoded);
                KeyFactory kf = KeyFactory.getInstance("RSA");
                return (RSAPrivateKey) kf.generatePrivate(spec);
            }
            catch (IOException | NoSuchAlgorithmException | InvalidKeySpecException ioEx) {
                throw new DrasatorException(ioEx);
            }
        }
    }

    /**
     * Signs tokens locally. normalize must run before sign because it builds mSigningAlgorithm and
     * fills the default TTL and audience.
     */
    public static final class YamlJWTSigner {
        String issuer;
        String secret;
        String privateKey;
        String publicKey;
        String algorithm; // Algorithm name, e.g. HS256
        /**
         * Optional. When set, it is written as the nbf claim on every token.
         */
        Date notBeforeDate;
        String audience;
        String keyId;
        /**
         * Held as an ISO-8601 duration string. normalize sets "PT720H", which is 30 days, when it
         * is absent.
         */
        String tokenTTL;


        @JsonIgnore
        YamlJWTAlgorithm mSigningAlgorithm;

        public YamlJWTSigner() {

        }

        public String getIssuer() {
            return issuer;
        }

        public void setIssuer(String theIssuer) {
            issuer = theIssuer;
        }

        public String getKeyId() {
            return keyId;
        }

        public void setKeyId(String theKeyId) {
            keyId = theKeyId;
        }

        public String getTokenTTL() {
            return tokenTTL;
        }
        public void setTokenTTL(String theTokenTTL) {
            tokenTTL = theTokenTTL;
        }

        public Duration getTokenTTLDuration() {
            // Duration.parse accepts ISO-8601 only. For example, "P30D" parses but "30d" throws
            // DateTimeParseException, and that error surfaces from sign at token creation time.
            return Duration.parse(tokenTTL);
        }
        public void setTokenTTL(Duration theTokenTTL) {
            // Stores the ISO form, so Duration.ofHours(2) is kept as "PT2H".
            tokenTTL = theTokenTTL.toString();
        }

        public String getSecret() {
            return secret;
        }

        public void setSecret(String theSecret) {
            secret = theSecret;
        }

        public String getPrivateKey() {
            return privateKey;
        }

        public void setPrivateKey(String thePrivateKey) {
            privateKey = thePrivateKey;
        }

        public String getPublicKey() {
            return publicKey;
        }

        public void setPublicKey(String thePublicKey) {
            publicKey = thePublicKey;
        }

        public String getAlgorithm() {
            return algorithm;
        }

        public void setAlgorithm(String theAlgorithm) {
            algorithm = theAlgorithm;
        }

        public Date getNotBeforeDate() {
            return notBeforeDate;
        }

        public void setNotBeforeDate(Date theNotBeforeDate) {
            notBeforeDate = theNotBeforeDate;
        }

        public String getAudience() {
            return audience;
        }

        public void setAudience(String theAudience) {
            audience = theAudience;
        }

        public void normalize(String defaultAudience) throws DrasatorException {
            // The issuer and algorithm are required. The TTL and audience get defaults. The
            // algorithm is then normalized with fromSigner true, so the HMAC secret may be left
            // out.
            if (issuer == null) {
                throw new DrasatorException("An issuer name must be associated with the JWT signer");
            }

            if (tokenTTL == null) {
                tokenTTL = Duration.ofDays(30L).toString();
            }

            if (algorithm == null) {
                throw new DrasatorException("An algorithm name must be set on the JWT issuer");
            }

            if (audience == null) {
                audience = defaultAudience;
            }

            mSigningAlgorithm = new YamlJWTAlgorithm(secret, publicKey, privateKey, algorithm);
            mSigningAlgorithm.normalize(true);
        }

        public String sign(String key, String username) {
            // Passes null roles, so no roles claim is written.
            return sign(key, username, null);
        }

        public String sign(String key, String username, final Map<String, List<String>> roles) {
            // getSigningKey always returns a string, so createNewToken never reaches this fallback
            // to the configured secret.
            if (key == null) {
                key = secret;
            }
            // The random nonce and the random jti make two tokens for the same user differ even
            // when issued in the same second.
            long nonce = new Random().nextLong() + 10000;
            // For example, a TTL of "PT720H" puts the expiry 2,592,000,000 ms after now. The
            // username goes into both sub, which the issuer's default usernameField "sub" reads,
            // and the "drasator-username" claim.
            JWTCreator.Builder builder = JWT.create()
                    .withIssuer(issuer)
                    .withSubject(username)
                    .withJWTId(UUID.randomUUID().toString())
                    .withAudience(audience)
                    .withExpiresAt(new Date(System.currentTimeMillis() + getTokenTTLDuration().toMillis()))
                    .withClaim("drasator-username", username)
                    .withClaim("nonce", String.format("%d", nonce));

            // If not null, add the not-before-date
            if (notBeforeDate != null) { builder = builder.withNotBefore(notBeforeDate); }
            // Add the key id if its set
            if (keyId != null) { builder = builder.withKeyId(keyId); }
            if (roles != null) {
                // Roles are written as a map under "drasatorRoles", the shape parseRolesMap reads.
                // Only keys listed in the issuer's allowedGroupIdentifiers survive verification.
                builder = builder.withClaim(YamlJWTIssuer.rolesFieldName, roles);
            }

            // No key id is passed. HMAC signs with the key argument, and key-file RSA signs with
            // the configured private key.
            return builder.sign(mSigningAlgorithm.getAlg(null, key));
        }

        YamlJWTIssuer toIssuer() {
            // The issuer mirrors the signer: it shares the same algorithm object and has the
            // signer's id and audience. fromLocalSigner is set before normalize, so the algorithm
            // is normalized again without a secret requirement, and verify derives keys through
            // the key function. normalize also defaults usernameField to "sub" and rolesField to
            // the name sign writes.
            YamlJWTIssuer yamlIssuer = new YamlJWTIssuer();

            yamlIssuer.algorithms = new HashMap<>();
            yamlIssuer.algorithms.put(algorithm, mSigningAlgorithm);
            yamlIssuer.id = issuer;
            yamlIssuer.audience = audience;
            yamlIssuer.fromLocalSigner = true;

            yamlIssuer.normalize(audience);

            return yamlIssuer;
        }

        public YamlJWTSigner copy() {
            // The copy goes through the setters and is normalized, so it gets its own algorithm
            // object. It throws like normalize when the issuer or algorithm is missing.
            YamlJWTSigner that = new YamlJWTSigner();

            that.setIssuer(issuer);
            that.setSecret(secret);
            that.setPrivateKey(privateKey);
            that.setPublicKey(publicKey);
            that.setAlgorithm(algorithm);
            that.setNotBeforeDate(notBeforeDate);
            that.setAudience(audience);
            that.setKeyId(keyId);
            that.setTokenTTL(getTokenTTL());
            that.normalize(audience);

            return that;
        }
    }

    /**
     * One trusted issuer bound from YAML. Its algorithms are keyed by JWT header algorithm name.
     * With no algorithms section, keys come from a JWK provider derived from the issuer id.
     */
    public static final class YamlJWTIssuer {

        /**
         * Written by YamlJWTSigner.sign and used by normalize as the default rolesField, so
         * locally signed roles are found without extra configuration.
         */
        static final String rolesFieldName = "drasatorRoles";

        String id;
        String usernameField;
        String rolesField;
        String audience;
        /**
         * Keys must match header alg values such as "HS256", because verify looks them up with
         * jwt.getAlgorithm().
         */
        Map<String, YamlJWTAlgorithm> algorithms;
        /**
         * Filters roles during verification. normalize makes it an empty list when absent, and
         * then no roles pass.
         */
        List<String> allowedGroupIdentifiers;
        String groupTranslator;
        Boolean autoCreateUsers = false;
        /**
         * Set only by normalize when no algorithms are configured.
         */
        private JwkProvider mKeyProvider;
        /**
         * Set by toIssuer or YamlJWTConfig.normalize. When true, verify derives HMAC keys from the
         * token's username through the key function.
         */
        private boolean fromLocalSigner = false;

        public Map<String, YamlJWTAlgorithm> getAlgorithms() {
            return algorithms;
        }

        public YamlJWTAlgorithm getAlgorithm(String algName) {
            // Returns null for names not configured, which verify takes as the signal to fall back
            // to getAlgFromProvider.
            return algorithms.get(algName);
        }

        public void setAlgorithms(Map<String, YamlJWTAlgorithm> theAlgorithms) {
            algorithms = theAlgorithms;
        }

        public String getId() {
            return id;
        }

        public void setId(String theId) {
            id = theId;
        }

        public String getRolesField() {
            return rolesField;
        }

        public void setRolesField(String theRolesField) {
            rolesField = theRolesField;
        }

        public String getUsernameField() {
            return usernameField;
        }

        public void setUsernameField(String usernameField) {
            this.usernameField = usernameField;
        }

        public String getAudience() {
            return audience;
        }

        public void setAudience(String audience) {
            this.audience = audience;
        }

        public Boolean getAutoCreateUsers() {
            return autoCreateUsers;
        }

        public void setAutoCreateUsers(Boolean autoCreateUsers) {
            this.autoCreateUsers = autoCreateUsers;
        }

        private Algorithm getAlgFromProvider(String kid) {
            // Used when the header algorithm is not configured for this issuer. It accepts both
            // "RSxxx" and "RSAxxx" names from the JWK. The null check is outside the try, so an
            // issuer whose algorithms are configured throws DrasatorSecurityException directly.
            // Failures inside the try, including an unknown algorithm, become DrasatorException
            // carrying only the message.
            LOGGER.debug("Checking {} for algorithm info", id);

            // Look up the algorithm from the issuer's JWK provider
            if (mKeyProvider == null) {
                throw new DrasatorSecurityException(String.format("Unable to use %s for jwk algorithm lookup", id));
            }

            try {
                Jwk jwk = mKeyProvider.get(kid);
                switch (jwk.getAlgorithm()) {
                    case "RSA256":
                    case "RS256":
                        return Algorithm.RSA256((RSAPublicKey) jwk.getPublicKey(), null);
                    case "RSA384":
                    case "RS384":
                        return Algorithm.RSA384((RSAPublicKey) jwk.getPublicKey(), null);
                    case "RSA512":
                    case "RS512":
                        return Algorithm.RSA512((RSAPublicKey) jwk.getPublicKey(), null);
                    default:
                        throw new DrasatorSecurityException(String.format("The algorithm %s does not exist", jwk.getAlgorithm()));
                }
            } catch (Exception jwkEx) {
                LOGGER.error("Problem checking {} for algorithm: {}", id, jwkEx.getMessage());
                throw new DrasatorException(jwkEx.getMessage());
            }
        }

        public List<String> getAllowedGroupIdentifiers() {
            return allowedGroupIdentifiers;
        }

        public void setAllowedGroupIdentifiers(List<String> allowedGroupIdentifiers) {
            this.allowedGroupIdentifiers = allowedGroupIdentifiers;
        }

        public String getGroupTranslator() {
            return groupTranslator;
        }

        public void setGroupTranslator(String groupTranslator) {
            this.groupTranslator = groupTranslator;
        }

        public JwtAuthRequest verify(String token, DecodedJWT jwt, Function<String, String> keyProvider) {
            // These come from the unverified decode. The username claim must be a non-null string
            // before any signature work. For a local signer the key is derived from that claimed
            // username, so a changed claim yields a different key and the signature check fails.
            String alg = jwt.getAlgorithm();
            String kid = jwt.getKeyId();

            LOGGER.debug("Looking up a claim for {}", usernameField);
            final Claim userClaim = jwt.getClaim(usernameField);
            if ((!userClaim.isNull() && userClaim.asString() != null)) {
                YamlJWTAlgorithm jwtAlg = getAlgorithm(alg);
                Algorithm algorithm;
                if (jwtAlg == null) {
                    algorithm = getAlgFromProvider(kid);
                }
                else {
                    String signingKey;
                    if (fromLocalSigner) {
                        signingKey = keyProvider.apply(userClaim.asString());
                    }
                    else {
                        // For external issuers the configured secret is used. RSA providers ignore
                        // it.
                        signingKey = jwtAlg.getSecret();
                    }
                    algorithm = jwtAlg.getAlg(kid, signingKey);
                }

                // A blank audience is rejected so that every verification also pins the aud claim.
                if (audience == null || audience.trim().isEmpty()) {
                    throw new DrasatorAuthenticationException(String.format("The audience field must be configured for issuer %s", id));
                }
                // Besides issuer and audience, the library verifier checks the signature and time
                // claims such as exp.
                JWTVerifier verifier = JWT.require(algorithm).withIssuer(id).withAudience(audience).build();
                try {
                    DecodedJWT verifiedJwt = verifier.verify(token);
                    LOGGER.debug("Validated JWK token for {}", verifiedJwt.getSubject());
                    // A missing roles claim is not an error: isStringArray returns false, and
                    // parseRolesMap returns an empty set for a null claim.
                    Claim rolesClaim = verifiedJwt.getClaim(rolesField);
                    ImmutableSet.Builder<String> mappedRolesBuilder = ImmutableSet.builder();
                    // Check if this should be a simple array or a Map
                    if (isStringArray(rolesClaim)) {
                        mappedRolesBuilder.addAll(parseRolesArray(rolesClaim));
                    }
                    else {
                        mappedRolesBuilder.addAll(parseRolesMap(rolesClaim));
                    }

                    // The username comes from the claim checked earlier, and autoCreateUsers is
                    // passed along unchanged.
                    return new JwtAuthRequest(userClaim.asString(), mappedRolesBuilder.build(), autoCreateUsers);

                } catch (JWTVerificationException jwtEx) {
                    // Signature, expiry, issuer and audience failures all become
                    // DrasatorAuthenticationException with the cause kept.
                    throw new DrasatorAuthenticationException(jwtEx.getMessage(), jwtEx);
                }
            }
            else {
                throw new DrasatorAuthenticationException(String.format("The field name %s was expected in the token", usernameField));
            }
        }

        private Boolean isStringArray(Claim theClaim) {
            try {
                // True only for a present claim that decodes as a list of strings. A map-shaped
                // claim throws JWTDecodeException and yields false.
                if (theClaim.isNull() || theClaim.asList(String.class) == null) {
                    return false;
                }
            }
            catch (JWTDecodeException jwtEx) {
                // This will happen when the roles are formatted like a Map
                return false;
            }

            return true;
        }

        /**
         * Assumes the roles are in a simple array format
         */
        private Set<String> parseRolesArray(Claim rolesClaim) {
            // Here the allowed list filters role names themselves. For example, ["admin","x"] with
            // allowed ["admin"] gives {"admin"}.
            if (rolesClaim.isNull()) {
                return Collections.emptySet();
            }

            Set<String> mappedRoles = new HashSet<>();
            // Used if the things are in array
            try {
                List<String> roles = rolesClaim.asList(String.class);
                for (String role : roles) {
                    if (allowedGroupIdentifiers.contains(role)) {
                        mappedRoles.add(role);
                    }
                }
                return mappedRoles;
            }
            catch (JWTDecodeException jwtEx) {
                throw new DrasatorAuthorizationException("The roles field was improperly formatted", jwtEx);
            }
        }

        /**
         * Assumes the roles are formatted in a group-idp = ex:
         * "drasatorRoles": {
         *     "group-idp": [
         *             "group1",
         *             "group2"
         *     ]
         * }
         * It currently looks for any key that matches an allowed group identifier
         */
        private Set<String> parseRolesMap(Claim rolesClaim) {
            // Here the allowed list filters map keys, and every name under a matching key is kept.
            // For example, {"idpA":["g1","g2"],"idpB":["g3"]} with allowed ["idpA"] gives
            // {"g1","g2"}.
            if (rolesClaim.isNull()) {
                return Collections.emptySet();
            }

            Set<String> mappedRoles = new HashSet<>();
            try {
                Map<String, Object> map = rolesClaim.asMap();
                if (map != null) {

                    for (String groupIdp : map.keySet()) {
                        if (allowedGroupIdentifiers.contains(groupIdp)) {
                            List<String> groupNameList = (List<String>) map.get(groupIdp);
                            for (String grpName : groupNameList) {
                                mappedRoles.add(grpName);
                            }
                        }
                    }
                }
                else {
                    // asMap returns null when the claim is neither an array nor an object, for
                    // example a number, and that is rejected here.
                    throw new DrasatorAuthenticationException(String.format("The field name %s was not properly formatted", rolesFieldName));
                }
                return mappedRoles;
            }
            catch (JWTDecodeException jwtEx) {
                throw new DrasatorAuthorizationException("The roles field was improperly formatted", jwtEx);
            }
        }

        /**
         * Fills defaults: username claim "sub", roles claim "drasatorRoles", no allowed group
         * identifiers, an empty group translator and the shared default audience.
         */
        public void normalize(String defaultAud) {

            if (usernameField == null) {
                usernameField = "sub";
            }

            if (rolesField == null) {
                this.rolesField = rolesFieldName;
            }

            if (allowedGroupIdentifiers == null) {
                allowedGroupIdentifiers = new ArrayList<>();
            }

            if (groupTranslator == null) {
                groupTranslator = "";
            }

            if (audience == null) {
                audience = defaultAud;
            }

            // Assign the algorithm names
            if (algorithms != null) {
                // Each algorithm takes its name from its map key unless the YAML set one. It is
                // normalized with fromLocalSigner, which must already be set for a local-signer
                // issuer so that no secret is demanded.
                Set<String> keyIterate = algorithms.keySet();
                for (String algName : keyIterate) {
                    YamlJWTAlgorithm alg = algorithms.get(algName);
                    if (alg.name == null) {
                        alg.setName(algName);
                    }
                    alg.normalize(this.fromLocalSigner);
                }
            }
            else {
                // With no algorithms section, the issuer id is used to build the JWK provider. The
                // empty map makes getAlgorithm return null, so verify always uses
                // getAlgFromProvider for this issuer.
                LOGGER.info("keyUrl not set attempting to use {} for algorithm info", id);
                mKeyProvider = new GuavaCachedJwkProvider(new UrlJwkProvider(id));
                setAlgorithms(new HashMap<>());
            }
        }
    }

    /**
     * Root of the YAML document. makeConfigMap binds and normalizes it, and verify dispatches each
     * token to its issuer.
     */
    public static final class YamlJWTConfig {

        String ConfVersion;
        String DeploymentName;
        Map<String, YamlJWTIssuer> issuers;
        YamlJWTSigner signer;

        public String getConfVersion() {
            return ConfVersion;
        }

        public void setConfVersion(String theConfVersion) {
            ConfVersion = theConfVersion;
        }

        public String getDeploymentName() {
            return DeploymentName;
        }

        public void setDeploymentName(String theDeploymentName) {
            DeploymentName = theDeploymentName;
        }

        public Map<String, YamlJWTIssuer> getIssuers() {
            return issuers;
        }

        public void setIssuers(Map<String, YamlJWTIssuer> theIssuers) {
            issuers = theIssuers;
        }

        public YamlJWTSigner getSigner() {
            return signer;
        }

        public void setSigner(YamlJWTSigner theSigner) {
            signer = theSigner;
        }

        public void normalize(String defaultAud) {
            if (issuers == null) {
                issuers = new HashMap<>();
            }

            // Issuers are normalized before the signer is handled, so an issuer added by toIssuer
            // is normalized only inside toIssuer.
            Set<String> keyIterate = issuers.keySet();

            for (String issuerName : keyIterate) {
                YamlJWTIssuer yamlIssuer = issuers.get(issuerName);
                // The YAML map key becomes the id when none is given. verify looks issuers up by
                // map key.
                if (yamlIssuer.id == null) {
                    yamlIssuer.setId(issuerName);
                }
                yamlIssuer.normalize(defaultAud);
            }

            if (signer != null) {
                signer.normalize(defaultAud);
                // If no issuer has the signer's issuer name as its key, the signer's own issuer is
                // added. Otherwise the signer's algorithm is merged into the existing issuer,
                // which is marked fromLocalSigner, so all its configured algorithms then take keys
                // from the key function.
                if (!issuers.containsKey(signer.getIssuer())) {
                    issuers.put(signer.getIssuer(), signer.toIssuer());
                }
                else {
                    LOGGER.warn("An issuer matching the signer is in the configuration file.  This could cause unexpected results.  Remove the issuer {}", signer.getIssuer());
                    YamlJWTIssuer signerIssuer = issuers.get(signer.getIssuer());
                    signerIssuer.algorithms.put(signer.algorithm, signer.mSigningAlgorithm);
                    signerIssuer.fromLocalSigner = true;
                }
            }
        }

        public JwtAuthRequest verify(String token, Function<String, String> keyProvider) {
            // The token is decoded without any signature check, only to read iss. A malformed
            // token throws JWTDecodeException here.
            DecodedJWT jwt = JWT.decode(token);
            String issuer = jwt.getIssuer();
            YamlJWTIssuer jwtIssuer = issuers.get(issuer);

            if (jwtIssuer == null) {
                throw new DrasatorException(String.format("There is no issuer named %s", issuer));
            }

            return jwtIssuer.verify(token, jwt, keyProvider);
        }

        public static YamlJWTConfig makeConfigMap(File yamlFile, String defaultAud) throws Exception {
            // A missing file raises FileNotFoundException here, which init reports with its own
            // message.
            return makeConfigMap(new FileInputStream(yamlFile), defaultAud);
        }

        public static YamlJWTConfig makeConfigMap(InputStream yamlIs, String defaultAud) throws Exception {
            ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
            // Registers the Jackson modules found on the classpath before binding, so types such
            // as Date in the signer section can be read.
            mapper.findAndRegisterModules();
            YamlJWTConfig conf = mapper.readValue(yamlIs, YamlJWTConfig.class);
            if (conf.signer == null) {
                LOGGER.info("There is no signer configuration information in the JWT config file");
            }
            // Normalization runs before returning, so callers only receive a config with defaults,
            // ids and algorithm providers filled in. Its exceptions propagate to init.
            conf.normalize(defaultAud);
            return conf;
        }
    }
}
