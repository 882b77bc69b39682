/*
 * Reconfigures the shared test server so that it accepts bearer tokens, then checks tokens from
 * three sources: one made by the admin CLI, HS256 tokens of a configured issuer, and RS256 tokens
 * of an issuer the server knows only by public key. The class setup stops the server, writes a PEM
 * key, the issuer file and the properties file into its home, starts it again and loads a
 * one-triple database named tokens. Each test adds its own user with read rights on that database
 * and runs the ASK query with a token, expecting "true" for a good token and "Authentication
 * failed" for a changed or wrongly signed one.
 */
package com.selrobex.drasator;

import com.selrobex.drasator.api.admin.AdminConnection;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * API tokens on a server whose realms take them ({@code security.realms=drasator,api-token-realm}): the token that
 * {@code drasator-admin user token} makes, and a token of a JWT issuer named in the {@code jwt.conf} file.
 */
public class ServerTokenTest extends SecurityTestBase {

	/**
	 * The HS256 secret written into the issuer file for test-idp; issuerToken signs with it to get
	 * an accepted token, and any other secret gives a signature that does not verify.
	 */
	private static final String ISSUER_SECRET = "the-test-issuer-secret";

	/**
	 * Answers "true" only when the one triple loaded in configureRealms is readable, so a token
	 * that connects without read rights would not pass.
	 */
	private static final String ASK = "ask { <urn:test:a> <urn:test:p> <urn:test:b> }";

	/**
	 * Set in configureRealms: only the public half is written for the server, while the private
	 * half stays here so the RSA test can sign with it.
	 */
	private static KeyPair rsaIssuerKeys;

	@BeforeClass
	public static void configureRealms() throws Exception {
		// Stopped first so that all three files are in place before start, which reads
		// drasator.properties.
		stop();
		final File aJwtConf = new File(home, "jwt.yaml");
		// an RS256 issuer that names only its public key, as an issuer that verifies and never signs
		rsaIssuerKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		final File aPublicKey = new File(home, "rsa-idp.pem");
		// A PEM file built by hand: the X.509 encoding of the public key in MIME Base64, which
		// breaks lines at 76 characters, between the BEGIN and END lines.
		Files.write(aPublicKey.toPath(), ("-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder().encodeToString(rsaIssuerKeys.getPublic().getEncoded()) +
		                                  "\n-----END PUBLIC KEY-----\n").getBytes(StandardCharsets.US_ASCII));
		// The signer block is for tokens the server issues itself, and each issuer block must
		// match what its tokens carry: the sub claim gives the user name and the aud claim must be
		// drasator-test.
		Files.write(aJwtConf.toPath(), ("signer:\n" +
		                                "  issuer: drasator\n" +
		                                "  algorithm: HS256\n" +
		                                "issuers:\n" +
		                                "  test-idp:\n" +
		                                "    usernameField: sub\n" +
		                                "    audience: drasator-test\n" +
		                                "    algorithms:\n" +
		                                "      HS256:\n" +
		                                "        secret: " + ISSUER_SECRET + "\n" +
		                                "  rsa-idp:\n" +
		                                "    usernameField: sub\n" +
		                                "    audience: drasator-test\n" +
		                                "    algorithms:\n" +
		                                "      RS256:\n" +
		                                "        publicKey: " + aPublicKey.getAbsolutePath() + "\n").getBytes(StandardCharsets.UTF_8));
		// The api-token-realm is added after the password realm, and jwt.conf points at the issuer
		// file by its absolute path.
		Files.write(new File(home, "drasator.properties").toPath(), ("security.realms = drasator,api-token-realm\n" +
		                                                             "jwt.conf = " + aJwtConf.getAbsolutePath() + "\n").getBytes(StandardCharsets.UTF_8));
		start();
		// The database is made after start because it goes through an admin connection to the
		// running server.
		try (AdminConnection aAdmin = admin()) {
			aAdmin.newDatabase("tokens").create(turtle("<urn:test:a> <urn:test:p> <urn:test:b> ."));
		}
	}

	@Test
	public void userTokenConnects() throws Exception {
		admin(0, "user", "add", "-N", "pw_fay", "fay");
		admin(0, "user", "grant", "-a", "read", "-o", "db:tokens", "fay");

		// The trim drops the line end of the CLI output, so the regex and the later --token
		// arguments see the bare token.
		final String aToken = admin(0, "user", "token", "-u", "fay", "-p", "pw_fay").trim();
		// A compact JWT is three URL-safe Base64 segments joined by dots; the token itself is the
		// failure message.
		assertTrue(aToken, aToken.matches("[\\w-]+\\.[\\w-]+\\.[\\w-]+"));

		// the token is fay's: it reads what she may read, and she may not write
		has(user(0, "query", "execute", "--token", aToken, db("tokens"), ASK), "true");
		// a select reads the database's namespaces over the admin routes, with the token too
		has(user(0, "query", "execute", "--token", aToken, db("tokens"), "select * { ?s ?p ?o }"), "Query returned 1 results");
		// Refused because fay holds only the read grant from above.
		has(user(1, "query", "execute", "--token", aToken, db("tokens"), "insert data { <urn:test:x> <urn:test:p> <urn:test:y> }"),
		    "Permission denied.");
		// An extra character at the end changes the signature segment, so verification fails.
		has(user(1, "query", "execute", "--token", aToken + "x", db("tokens"), ASK), "Authentication failed");
		// the header as curl sends it: "Authorization: Bearer <token>" (the scheme is case-insensitive)
		assertEquals(200, HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(serverURL() + "/tokens/size")).header("Authorization", "Bearer " + aToken).build(),
		                                                  HttpResponse.BodyHandlers.discarding()).statusCode());
		// the built-in admin's own token connects as well
		has(user(0, "query", "execute", "--token", admin(0, "user", "token", "-u", "admin", "-p", "admin").trim(), db("tokens"), ASK), "true");
	}

	@Test
	public void tokenOfAConfiguredIssuerConnects() {
		admin(0, "user", "add", "-N", "pw_gil", "gil");
		admin(0, "user", "grant", "-a", "read", "-o", "db:tokens", "gil");

		has(user(0, "query", "execute", "--token", issuerToken("gil", ISSUER_SECRET), db("tokens"), ASK), "true");
		// Same claims as above but a key the server does not hold, so this shows the secret from
		// the issuer file is what is checked.
		has(user(1, "query", "execute", "--token", issuerToken("gil", "another-secret"), db("tokens"), ASK), "Authentication failed");
	}

	@Test
	public void tokenOfAnIssuerWithOnlyAPublicKeyConnects() {
		admin(0, "user", "add", "-N", "pw_hal", "hal");
		admin(0, "user", "grant", "-a", "read", "-o", "db:tokens", "hal");

		// Signed with the private key, which the server never sees; it verifies with the PEM file
		// alone.
		final String aToken = JWT.create()
		                         .withIssuer("rsa-idp")
		                         .withAudience("drasator-test")
		                         .withSubject("hal")
		                         .withExpiresAt(new Date(System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(10)))
		                         .sign(Algorithm.RSA256((RSAPublicKey) rsaIssuerKeys.getPublic(), (RSAPrivateKey) rsaIssuerKeys.getPrivate()));
		has(user(0, "query", "execute", "--token", aToken, db("tokens"), ASK), "true");
	}

	/**
	 * The issuer test-idp picks that block of the issuer file, the audience matches it and the
	 * subject becomes the user name; the expiry ten minutes ahead leaves room for a slow run.
	 */
	private static String issuerToken(final String theUser, final String theSecret) {
		return JWT.create()
		          .withIssuer("test-idp")
		          .withAudience("drasator-test")
		          .withSubject(theUser)
		          .withExpiresAt(new Date(System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(10)))
		          .sign(Algorithm.HMAC256(theSecret));
	}
}
