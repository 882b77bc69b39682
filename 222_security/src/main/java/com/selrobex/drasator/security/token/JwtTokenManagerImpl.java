/*
 * Issues and checks JWT API tokens using a YAML file named by the JWT_CONFIG option. The
 * constructor has Jackson read that file into a YamlJWTConfig and normalizes it. Each issuer's
 * algorithm entries become functions that build an auth0 Algorithm, and an optional signer gets
 * its own algorithm and is also registered as an issuer. createNewToken hands off to the signer.
 * validateToken decodes the token without verifying it to read its iss claim, picks that issuer,
 * verifies with the algorithm named in the token header, and returns the issuer's username claim.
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
import com.auth0.jwt.exceptions.SignatureVerificationException;
import com.auth0.jwt.exceptions.TokenExpiredException;
import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.google.inject.Inject;

import java.io.File;
import java.io.IOException;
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
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.lang.String.format;

/**
 * Holds one configuration for its lifetime: the file is read once in the constructor and mConfig
 * is not assigned anywhere else.
 */
public class JwtTokenManagerImpl implements ApiTokenManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(JwtTokenManagerImpl.class);

    /**
     * Null when no config option was given or loading failed; both public methods check mEnabled
     * before touching it.
     */
    private YamlJWTConfig mConfig;
    /**
     * Set true only after the whole file has parsed and normalized, so a partly built config is
     * never used.
     */
    private boolean mEnabled = false;

    @Inject
    public JwtTokenManagerImpl(DrasatorConfiguration theConfiguration) {
        // Any failure, such as a missing file, bad YAML or an invalid algorithm entry, is caught
        // and logged with its message only. The manager then stays disabled instead of failing
        // injection.
        try {
            final String aJwtConfigFile = theConfiguration.get(ApiTokenOptions.JWT_CONFIG);

            // Without the option JWT is off, and both public methods will throw.
            if (aJwtConfigFile == null) {
                return;
            }

            mConfig = YamlJWTConfig.makeConfigMap(new File(aJwtConfigFile));

            LOGGER.info("The file {} was used to configure JWT token authorization", aJwtConfigFile);
            mEnabled = true;
        } catch(Throwable thr) {
            LOGGER.error("JWT configuration failed {}", thr.getMessage());
        }
    }

    @Override
    public String createNewToken(final String username) {
        if (!mEnabled) {
            throw new DrasatorException("API Keys are not configured");
        }

        // A file with issuers but no signer can validate tokens but cannot create them.
        if (mConfig.signer == null) {
            throw new DrasatorException("Drasator is not configured to create tokens");
        }

        // Each signed token carries a fresh UUID jti and a random nonce, so two calls for the same
        // user give different tokens.
        final String token = mConfig.signer.sign(username);

        LOGGER.debug("A new token was created for {}", username);

        return token;
    }

    @Override
    public String validateToken(final String token) {

        if (!mEnabled) {
            throw new DrasatorException("API Keys are not configured");
        }

        // Throws DrasatorException for an unknown issuer or an unsupported algorithm; exceptions
        // from the library's decode and verify calls propagate as thrown.
        final String aSub = mConfig.verify(token);

        LOGGER.debug("A valid token was found for {}", aSub);

        return aSub;
    }

    /**
     * This class is so yaml based yamlJwtParser can deserialize configuration data for the JWT token server
     * It is not visible by other parts of the system, it needs to be public for Jacksons default
     */
    public static final class YamlJWTAlgorithm {
        /**
         * Base URL of a JWK set. It is used only by RS algorithms, and only when no publicKey is
         * given.
         */
        String keyUrl;
        String secret;
        /**
         * privateKey and publicKey are paths to PEM files, read by loadPEM, not the key text
         * itself.
         */
        String privateKey;
        String publicKey;

        /**
         * Must be one of HS256, HS384, HS512, RS256, RS384 or RS512; normalize rejects anything
         * else.
         */
        String name;

        /**
         * Chosen by normalize. Until normalize has run it is null and getAlg would throw
         * NullPointerException, so normalize must come first.
         */
        Function<String,Algorithm> mAlgProvider;

        /**
         * Built only on the keyUrl path; it looks up keys fetched from the URL by key id.
         */
        @JsonIgnore
        protected JwkProvider mKeyProvider;

        public YamlJWTAlgorithm() {} // For jackson

        YamlJWTAlgorithm(String theSecret, String thePublicKey, String thePrivateKey, String theName) {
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

        public void setSecret(String theSecret ) {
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

        /**
         * Secret-only algorithms require a secret and just warn about the fields they ignore;
         * those fields stay set.
         */
        void hmacNormalize() {
            if (secret == null) {
                throw new DrasatorSecurityException(format("A secret is required for the %s algorithm", name));
            }

            if (publicKey!= null) {
                LOGGER.warn("Public key is set with an algorithm that uses secret only and it will be ignored");
            }

            if ( keyUrl != null) {
                LOGGER.warn("keyUrl is set with an algorithm that uses secret only and it will be ignored");
            }
        }

        /**
         * A publicKey wins over keyUrl, and keyUrl is cleared so normalize picks the file-based
         * provider. An entry with neither is rejected.
         */
        void rsaNormalize() {

            if ( publicKey != null ) {
                if (keyUrl != null) {
                    LOGGER.warn("Both public key and key url are set only public key will be used");
                    keyUrl = null;
                }

                // A key that fails to load is only logged here. The same loads run again on every
                // getAlg call, where the failure propagates as a DrasatorException.
                try {
                    loadPublicKey();
                    loadPrivateKey();
                }catch (DrasatorException starEx) {
                    LOGGER.error("The RSA keys configured for issuer {} and not valid", name, starEx);
                }
            }
            else if (keyUrl != null ) {
                try {
                    // The Guava cache wraps the URL provider so repeated lookups of the same kid
                    // reuse fetched keys instead of fetching the URL each time.
                    mKeyProvider = new GuavaCachedJwkProvider(new UrlJwkProvider(new URL(keyUrl)));
                }catch(MalformedURLException ex) {
                    throw new DrasatorException(format("The JWT key url is malformed %s", keyUrl));
                }
            }
            else {
                throw new DrasatorSecurityException(format("A public key or a keyUrl must be set when using the %s algorithm",name));
            }
        }

        /**
         * Switching on a null name throws NullPointerException; the issuer and signer paths fill
         * name in before calling this. Example: RS256 with publicKey set picks getAlgRSA256Keys,
         * while RS256 with only keyUrl picks getAlgRSA256KeyUrl.
         */
        void normalize() {
            switch (name) {
                case "HS256":
                    hmacNormalize();
                    mAlgProvider = this::getAlgHMAC256;
                    break;
                case "HS384":
                    hmacNormalize();
                    mAlgProvider = this::getAlgHMAC384;
                    break;
                case "HS512":
                    hmacNormalize();
                    mAlgProvider = this::getAlgHMAC512;
                    break;
                case "RS256":
                    rsaNormalize();
                    if (publicKey != null)
                        mAlgProvider = this::getAlgRSA256Keys;
                    else
                        mAlgProvider = this::getAlgRSA256KeyUrl;
                    break;
                case "RS384":
                    rsaNormalize();
                    if (publicKey != null)
                        mAlgProvider = this::getAlgRSA384Keys;
                    else
                        mAlgProvider = this::getAlgRSA384KeyUrl;
                    break;
                case "RS512":
                    rsaNormalize();
                    if (publicKey != null)
                        mAlgProvider = this::getAlgRSA512Keys;
                    else
                        mAlgProvider = this::getAlgRSA512KeyUrl;
                    break;
                default:
                    throw new DrasatorSecurityException(format("The algorithm %s does not exist", name));
            }
        }

        /**
         * Checks the signature, expiry and issuer. Library verification errors are rewrapped as
         * DrasatorException carrying only the message.
         */
        public DecodedJWT verify(final String issuer, final String kid, final String token) {
            // Requires only the issuer claim; unlike YamlJWTIssuer.verify, the audience is not
            // checked here.
            JWTVerifier verifier = JWT.require(getAlg(kid))
                    .withIssuer(issuer)
                    .build();

            try {
                DecodedJWT verifiedJwt = verifier.verify(token);
                LOGGER.info(format("Validated JWK token for %s", verifiedJwt.getSubject()));
                return verifiedJwt;
            }
            catch(AlgorithmMismatchException|SignatureVerificationException|TokenExpiredException|InvalidClaimException e) {
               throw new DrasatorException(e.getMessage());
            }
        }

        /**
         * HMAC providers ignore kid: the one secret string is the key for every token.
         */
        private Algorithm getAlgHMAC256(final String kid) {
            return Algorithm.HMAC256(secret);
        }

        private Algorithm getAlgHMAC384(final String kid) {
            return Algorithm.HMAC384(secret);
        }

        private Algorithm getAlgHMAC512(final String kid) {
            return Algorithm.HMAC512(secret);
        }

        /**
         * Keys are read again from disk on each call. A replaced file therefore takes effect on
         * the next token, and a removed file makes every call fail.
         */
        private Algorithm getAlgRSA256Keys(final String kid) {
            return Algorithm.RSA256(loadPublicKey(), loadPrivateKey());
        }

        private Algorithm getAlgRSA384Keys(final String kid) {
            return Algorithm.RSA384(loadPublicKey(), loadPrivateKey());
        }

        private Algorithm getAlgRSA512Keys(final String kid) {
            return Algorithm.RSA512(loadPublicKey(), loadPrivateKey());
        }

        /**
         * Verify-only: the private key is null, so this algorithm can check signatures but not
         * create them. The kid from the token header picks the key, and a JwkException from the
         * lookup is rewrapped as DrasatorException.
         */
        private Algorithm getAlgRSA256KeyUrl(final String kid) {
            try {
                Jwk jwk = mKeyProvider.get(kid);
                return Algorithm.RSA256((RSAPublicKey)jwk.getPublicKey(),null);
            }
            catch(JwkException jwkEx) {
                throw new DrasatorException(jwkEx.getMessage());
            }
        }

        private Algorithm getAlgRSA384KeyUrl(final String kid) {
            try {
                Jwk jwk = mKeyProvider.get(kid);
                return Algorithm.RSA384((RSAPublicKey)jwk.getPublicKey(),null);
            }
            catch(JwkException jwkEx) {
                throw new DrasatorException(jwkEx.getMessage());
            }
        }

        private Algorithm getAlgRSA512KeyUrl(final String kid) {
            try {
                Jwk jwk = mKeyProvider.get(kid);
                return Algorithm.RSA512((RSAPublicKey)jwk.getPublicKey(),null);
            }
            catch(JwkException jwkEx) {
                throw new DrasatorException(jwkEx.getMessage());
            }
        }

        Algorithm getAlg(final String kid) {
            return mAlgProvider.apply(kid);
        }

        /**
         * Used by the signer, which has no token header to take a kid from.
         */
        Algorithm getAlg() {
            return getAlg(null);
        }

        /**
         * Reads the bytes as ISO-8859-1 so each byte maps to exactly one char, keeps only the text
         * between the BEGIN and END marker lines, drops newlines and base64-decodes the rest. The
         * MIME decoder skips other non-alphabet characters such as carriage returns.
         */
        private byte[] loadPEM(final String keyFile)
            throws IOException {
            byte[] keyBytes = Files.readAllBytes(Paths.get(keyFile));
            String pem = new String(keyBytes, StandardCharsets.ISO_8859_1);

            // With DOTALL and MULTILINE set, group 1 spans from the end of the BEGIN line to the
            // start of the END line. If nothing matches, replaceFirst returns the text unchanged
            // and it is decoded as is.
            Pattern parse = Pattern.compile("(?m)(?s)^---*BEGIN.*---*$(.*)^---*END.*---*$.*");
            String encoded = parse.matcher(pem).replaceFirst("$1");

            return Base64.getMimeDecoder().decode(encoded.replaceAll("\n", ""));
        }

        /**
         * Expects an X.509 SubjectPublicKeyInfo body; any read or parse failure becomes an
         * unchecked DrasatorException.
         */
        RSAPublicKey loadPublicKey() {
            try {
                byte[] decoded = loadPEM(publicKey);
                X509EncodedKeySpec spec = new X509EncodedKeySpec(decoded);
                KeyFactory kf = KeyFactory.getInstance("RSA");
                return (RSAPublicKey) kf.generatePublic(spec);
            }
            catch (IOException | NoSuchAlgorithmException | InvalidKeySpecException ioEx ) {
                throw new DrasatorException(ioEx);
            }
        }

        /**
         * A missing private key path gives null, which makes the RSA algorithm verify-only.
         */
        RSAPrivateKey loadPrivateKey(){
            if (privateKey == null) {
                return null;
            }
            try {
                byte[] decoded = loadPEM(privateKey);
                // Only PKCS#8 bodies are accepted; a PKCS#1 RSA key fails with
                // InvalidKeySpecException.
                PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(decoded);
                KeyFactory kf = KeyFactory.getInstance("RSA");
                return (RSAPrivateKey) kf.generatePrivate(spec);
            }
            catch (IOException | NoSuchAlgorithmException | InvalidKeySpecException ioEx ) {
                throw new DrasatorException(ioEx);
            }
        }
    }

    /**
     * A JWT Signer is the mechanism that is used by Drasator to create tokens that can be validated by the JWT Token
     * server.  It is optional, if it is not configured then Drasator will not be able to create JWTs;
     */
    public static final class YamlJWTSigner {
        /**
         * Becomes the iss claim of each token, and is also the map key under which the signer is
         * registered as an issuer.
         */
        String issuer;
        String secret;
        String privateKey;
        String publicKey;
        String algorithm;
        /**
         * Optional fixed nbf claim; the same instant goes on every token.
         */
        Date notBeforeDate;
        String audience;
        /**
         * Optional kid header on signed tokens.
         */
        String keyId;

        /**
         * ISO-8601 duration text such as PT8H. It is kept as a string for YAML and parsed on every
         * sign.
         */
        String tokenTTL;

        /**
         * Built by normalize from the signer's own key fields and never read from YAML.
         */
        @JsonIgnore
        YamlJWTAlgorithm mSigningAlgorithm;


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

        /**
         * Duration.parse throws DateTimeParseException for text that is not an ISO-8601 duration,
         * and that exception reaches callers of sign.
         */
        public Duration getTokenTTLDuration() {
            return Duration.parse(tokenTTL);
        }

        public void setTokenTTL(Duration theTokenTTL) {
            tokenTTL = theTokenTTL.toString();
        }

        public String getSecret() {
            return secret;
        }

        public void setSecret(String theSecret ) {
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

        /**
         * Issuer and algorithm are required. TTL defaults to eight hours (PT8H) and audience to
         * drasator. The signing algorithm is checked like an issuer entry, so an HS name needs a
         * secret and an RS name needs a publicKey or keyUrl.
         */
        public void normalize() throws DrasatorException {
            if (issuer == null ) {
                throw new DrasatorException("An issuer name must be associated with the JWT signer");
            }

            if (tokenTTL == null) {
                tokenTTL =  Duration.ofHours(8).toString();
            }

            if (algorithm == null) {
                throw new DrasatorException("An algorithm name must be set on the JWT issuer");
            }

            if (audience == null) {
                audience = "drasator";
            }

            mSigningAlgorithm = new YamlJWTAlgorithm(secret,publicKey, privateKey, algorithm);
            mSigningAlgorithm.normalize();
        }

        public String sign(final String username) {

            // The random value goes into the nonce claim as a decimal string.
            final long nonce = new Random().nextLong() + 10000;

            // Expiry is now plus the TTL: for example PT8H adds 28,800,000 ms, and JWT dates keep
            // whole seconds.
            JWTCreator.Builder builder = JWT.create()
                            .withIssuer(issuer)
                            .withSubject(username)
                            .withJWTId(UUID.randomUUID().toString())
                            .withAudience(audience)
                            .withExpiresAt(new Date(System.currentTimeMillis() + getTokenTTLDuration().toMillis()))
                            .withClaim("drasator-username", username)
                            .withClaim("nonce", format("%d",nonce));


            if (notBeforeDate != null) {
                builder = builder.withNotBefore(notBeforeDate);
            }

            if (keyId != null)
            {
                builder = builder.withKeyId(keyId);
            }

            // getAlg() passes a null kid, which the HMAC and file-key providers ignore.
            return builder.sign(mSigningAlgorithm.getAlg());
        }

        /**
         * Wraps the signer's own algorithm in a one-entry issuer whose audience matches the
         * tokens, and whose usernameField defaults to sub, so the tokens it signs pass
         * YamlJWTIssuer.verify and return the username. normalize runs the algorithm's normalize
         * again, reading any RSA key files a second time.
         */
        YamlJWTIssuer toIssuer() {
            YamlJWTIssuer yamlIssuer = new YamlJWTIssuer();
            yamlIssuer.algorithms = new HashMap<>();
            yamlIssuer.algorithms.put(algorithm,mSigningAlgorithm);
            yamlIssuer.id = issuer;
            yamlIssuer.audience = audience;
            yamlIssuer.normalize();

            return yamlIssuer;
        }

        /**
         * Makes a normalized copy of this signer.
         */
        public YamlJWTSigner copy() {
            // normalize on the copy builds a signing algorithm of its own instead of sharing this
            // one's.
            YamlJWTSigner that = new YamlJWTSigner();
            that.setIssuer(issuer);
            that.setSecret(secret);
            that.setPrivateKey(privateKey) ;
            that.setPublicKey(publicKey);
            that.setAlgorithm(algorithm);
            that.setNotBeforeDate(notBeforeDate);
            that.setAudience(audience);
            that.setKeyId(keyId);
            that.setTokenTTL(getTokenTTL());

            that.normalize();

            return that;
        }
    }

    /**
     * Verifies tokens from one issuer, choosing the algorithm by the name in the token header;
     * each entry can use a different key source.
     */
    public static final class YamlJWTIssuer {
        String id;
        /**
         * Claim whose string value validateToken returns; normalize sets it to sub when absent.
         */
        String usernameField;
        String audience;
        /**
         * Keys are JWT alg names as they appear in token headers, such as RS256, and must match
         * exactly.
         */
        Map<String, YamlJWTAlgorithm> algorithms;

        public Map<String, YamlJWTAlgorithm> getAlgorithms() {
            return algorithms;
        }

        public YamlJWTAlgorithm getAlgorithm(final String algName) {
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

        /**
         * The algorithm is picked from the header of the token before verification, so only names
         * configured here are accepted. The verifier then requires iss to equal id and aud to
         * contain audience. Library exceptions for a bad signature, expiry or claims are not
         * wrapped.
         */
        public String verify(final String token, final DecodedJWT jwt) {
            final String alg = jwt.getAlgorithm();
            final String kid = jwt.getKeyId();

            YamlJWTAlgorithm jwtAlg = getAlgorithm(alg);

            if (jwtAlg == null) {
                throw new DrasatorException(format("The issuer %s does not support the %s algorithm", id, alg));
            }

            JWTVerifier verifier = JWT.require(jwtAlg.getAlg(kid))
                            .withIssuer(id)
                            .withAudience(audience)
                            .build();

            final DecodedJWT verifiedJwt = verifier.verify(token);

            LOGGER.info(format("Validated JWK token for %s", verifiedJwt.getSubject()));

            LOGGER.debug("Looking up a claim for {}", usernameField);
            final Claim claim = verifiedJwt.getClaim(usernameField);

            return claim.asString();
        }

        /**
         * Entries without a name take their map key, so a YAML key RS256 with no name field
         * becomes an RS256 algorithm. Any invalid entry aborts loading the whole config.
         */
        public void normalize() {
                if (usernameField == null) {
                    usernameField = "sub";
                }

                for( String algName : algorithms.keySet()) {
                    YamlJWTAlgorithm alg = algorithms.get(algName);
                    if (alg.name == null) {
                        alg.setName(algName);
                    }

                    alg.normalize();
                }
        }
    }

    /**
     * Root of the YAML file: issuers by name plus an optional signer.
     */
    public static final class YamlJWTConfig {
        String ConfVersion;
        String DeploymentName;
        /**
         * Looked up by the iss claim of incoming tokens, so the map key must equal that claim,
         * while the verifier also requires it to equal the issuer's id.
         */
        Map<String,YamlJWTIssuer> issuers;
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

        /**
         * Issuers are normalized before the signer. A missing issuers section becomes an empty
         * map, so a file with only a signer can still verify its own tokens.
         */
        public void normalize()
        {
            if ( issuers == null ) {
                issuers = new HashMap<>();
            }

            for( String issuerName : issuers.keySet() ) {
                YamlJWTIssuer yamlIssuer = issuers.get(issuerName);
                if ( yamlIssuer.id == null ) {
                    yamlIssuer.setId(issuerName);
                }

                yamlIssuer.normalize();
            }

            if (signer != null) {
                signer.normalize();

                // the signer's own issuer is registered so its tokens can be verified
                if (!issuers.containsKey(signer.getIssuer())) {
                    // If a configured issuer already has this name it is kept instead, and it
                    // verifies the signer's tokens with its own keys.
                    issuers.put(signer.getIssuer(), signer.toIssuer());
                }

            }
        }

        public String verify(final String token) {
            // Decoding does not check the signature; it only reads iss, alg and kid to choose the
            // verifier. A malformed token throws JWTDecodeException here.
            final DecodedJWT jwt = JWT.decode(token);
            final String issuer = jwt.getIssuer();

            YamlJWTIssuer jwtIssuer = issuers.get(issuer);

            if (jwtIssuer == null) {
                throw new DrasatorException(format("There is no issuer named %s", issuer));
            }

            return jwtIssuer.verify(token,jwt);
        }

        /**
         * Reads the YAML with any Jackson modules found on the classpath, then normalizes. Any
         * parse or validation error propagates to the constructor, which then leaves JWT disabled.
         */
        public static YamlJWTConfig makeConfigMap(File yamlFile) throws Exception {
            ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
            mapper.findAndRegisterModules();

            YamlJWTConfig conf = mapper.readValue(yamlFile, YamlJWTConfig.class);

            if (conf.signer == null) {
                LOGGER.info("There is no signer configuration information in the JWT config file");
            }

            conf.normalize();

            return  conf ;
        }
    }
}
