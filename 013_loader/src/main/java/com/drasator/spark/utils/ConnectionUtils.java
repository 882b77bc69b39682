package com.drasator.spark.utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

/**
 * Checks, before a loader reads its source, that the Drasator server it writes to answers.
 */
public final class ConnectionUtils {

    private static final int TIMEOUT_MS = 30_000;

    private ConnectionUtils() {
    }

    /**
     * Calls the server's <code>admin/alive</code> with the given credentials and fails unless it answers 200. Nothing
     * is checked when the rows are saved locally (<code>drasator.save=temp</code>).
     *
     * @param theOptions the <code>drasator.*</code> options
     */
    public static void checkConnectivity(Map<String, String> theOptions) {
        if ("temp".equalsIgnoreCase(theOptions.get(Options.DRASATOR_SAVE.getName()))) {
            return;
        }
        String aServer = theOptions.get(Options.DRASATOR_SERVER.getName());
        if (aServer == null || aServer.isEmpty()) {
            throw new IllegalArgumentException("Missing " + Options.DRASATOR_SERVER.getName());
        }
        String aUrl = (aServer.endsWith("/") ? aServer : aServer + "/") + "admin/alive";
        try {
            HttpURLConnection aConn = (HttpURLConnection) new URL(aUrl).openConnection();
            aConn.setConnectTimeout(TIMEOUT_MS);
            aConn.setReadTimeout(TIMEOUT_MS);
            aConn.setRequestMethod("GET");
            String aAuth = authorization(theOptions);
            if (aAuth != null) {
                aConn.setRequestProperty("Authorization", aAuth);
            }
            int aCode = aConn.getResponseCode();
            aConn.disconnect();
            if (aCode != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException(String.format("Drasator server %s answered %d", aServer, aCode));
            }
        }
        catch (IOException e) {
            throw new IllegalStateException("Unable to connect to Drasator server " + aServer, e);
        }
    }

    /**
     * A bearer token when token authentication is on (the password is then a base64-encoded token), else basic
     * authentication with the user name and password; null without credentials.
     */
    static String authorization(Map<String, String> theOptions) {
        String aUser = theOptions.get(Options.DRASATOR_USERNAME.getName());
        String aPassword = theOptions.get(Options.DRASATOR_PASSWORD.getName());
        if (Boolean.parseBoolean(theOptions.get(Options.IS_TOKEN_AUTHENTICATION.getName())) && aPassword != null) {
            return "Bearer " + new String(Base64.getDecoder().decode(aPassword), StandardCharsets.UTF_8);
        }
        if (theOptions.containsKey(Options.DRASATOR_TOKEN.getName())) {
            return "Bearer " + theOptions.get(Options.DRASATOR_TOKEN.getName());
        }
        if (aUser == null) {
            return null;
        }
        String aCreds = aUser + ":" + (aPassword == null ? "" : aPassword);
        return "Basic " + Base64.getEncoder().encodeToString(aCreds.getBytes(StandardCharsets.UTF_8));
    }
}
