/*
 * Each catalog operation builds an Apache HttpClient request for a path under catalog, resolved
 * through the admin client taken from the wrapped connection. It may attach a JSON body, runs the
 * request through that shared client, and maps the JSON reply onto catalog status or credential
 * objects. The single client field is set once in the constructor and used by every method, so the
 * connection handed in must already wrap an HttpAdminClientImpl. Methods hold no other state and
 * need no call order. Each one either returns a value built from the reply or passes the response
 * to ApacheHttp to consume when nothing is read from it.
 */
package com.selrobex.drasator.catalog.protocols.http.client;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.DelegatingAdminConnection;
import com.selrobex.drasator.catalog.CatalogAdminConnection;
import com.selrobex.drasator.catalog.CatalogDatabaseStatus;
import com.selrobex.drasator.catalog.CatalogJobStatus;
import com.selrobex.drasator.catalog.CatalogProviderStatus;
import com.selrobex.drasator.catalog.CatalogStatus;
import com.selrobex.drasator.catalog.ConnectionStatus;
import com.selrobex.drasator.catalog.Credentials;
import com.selrobex.drasator.protocols.http.client.AdminConnectionImpl;
import com.selrobex.drasator.protocols.http.client.ApacheHttp;
import com.selrobex.drasator.protocols.http.client.BaseHttpClient;
import com.selrobex.drasator.protocols.http.client.HttpAdminClientImpl;
import com.google.common.base.Throwables;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * Catalog admin operations sent over HTTP on top of an existing admin connection; other admin
 * calls go to the wrapped connection. Failures surface as DrasatorException.
 */
public class HttpCatalogAdminConnectionImpl extends DelegatingAdminConnection implements CatalogAdminConnection {
    /**
     * Client of the wrapped connection, cast once in the constructor and shared by all requests;
     * every request URL also comes from it.
     */
    protected final HttpAdminClientImpl mClient;
    /**
     * Path segments are joined with '/' before being passed to mClient.url; e.g.
     * CATALOG_PATH_COMPONENT and CATALOG_RELOAD give the string catalog/reload.
     */
    public static final String CATALOG_PATH_COMPONENT = "catalog";
    public static final String CATALOG_RELOAD = "reload";
    public static final String RELOAD_MODEL = "reloadModel";
    public static final String CATALOG_STATUS = "status";
    public static final String CATALOG_ACTIVE = "active";
    public static final String CREDENTIALS = "credentials";
    public static final String JOBS = "jobs";
    public static final String DATABASE = "database";

    /**
     * The cast throws ClassCastException if theConnection's client is some other type;
     * HttpCatalogAdminConnectionView only checks that the connection itself is an
     * AdminConnectionImpl.
     */
    protected HttpCatalogAdminConnectionImpl(AdminConnectionImpl theConnection) {
        super(theConnection);
        mClient = (HttpAdminClientImpl) theConnection.getClient();
    }

    @Override
    public void reloadCatalog(IRI theProvider) {
        // Posts {"provider": theProvider.toString()} to catalog/reload; a null provider fails with
        // NullPointerException inside the try, so it is wrapped like any other failure.
        HttpPost req = new HttpPost(mClient.url(CATALOG_PATH_COMPONENT + "/" + CATALOG_RELOAD));
        try {
            JsonObject body = new JsonObject();
            body.addProperty("provider", theProvider.toString());
            req.setEntity(new StringEntity(body.toString()));
            req.setHeader("Accept", "application/json");
            ApacheHttp.HttpResponses.consume(mClient.execute(req));
        } catch (Exception e) {
            // Every exception here, a DrasatorException from the client included, is wrapped in a
            // new DrasatorException, unlike addCredentials, runJob and
            // getProviderConnectionStatus.
            throw new DrasatorException(e);
        }
    }

    @Override
    public void reloadModel() {
        // Posts to catalog/reloadModel with no body and ignores whatever the reply holds.
        HttpPost req = new HttpPost(mClient.url(CATALOG_PATH_COMPONENT + "/" + RELOAD_MODEL));
        try {
            ApacheHttp.HttpResponses.consume(mClient.execute(req));
        } catch (Exception e) {
            throw new DrasatorException(e);
        }
    }

    @Override
    public CatalogStatus getStatus() {
        HttpGet req = new HttpGet(mClient.url(CATALOG_PATH_COMPONENT + "/" + CATALOG_STATUS));
        try {
            CloseableHttpResponse aResp = mClient.execute(req);
            // Every key read below must be present: Gson's get returns null for a missing key, the
            // dereference throws, and that is wrapped as DrasatorException.
            JsonObject aResult = BaseHttpClient.parseResponseAsJsonObject(aResp).getAsJsonObject();
            CatalogStatus result = new CatalogStatus();
            // Top-level scalars: scheduler and started are read as strings and threads as an int;
            // a non-numeric threads value throws and is wrapped.
            result.setScheduler(aResult.get("scheduler").getAsString());
            result.setStartTime(aResult.get("started").getAsString());
            result.setThreadCount(aResult.get("threads").getAsInt());
            // Each provider entry needs name, type, schedule and lastupdate; entries are appended
            // in reply order to the list that CatalogStatus already holds.
            JsonArray providers = aResult.get("providers").getAsJsonArray();
            for (JsonElement provider : providers) {
                JsonObject provObj = provider.getAsJsonObject();
                String name = provObj.get("name").getAsString();
                String type = provObj.get("type").getAsString();
                String sched = provObj.get("schedule").getAsString();
                String update = provObj.get("lastupdate").getAsString();
                CatalogProviderStatus provStat = new CatalogProviderStatus(name, type, sched, update);
                result.getProviders().add(provStat);
            }
            JsonArray jobs = aResult.get("jobs").getAsJsonArray();
            for (JsonElement job : jobs) {
                JsonObject jobObj = job.getAsJsonObject();
                String name = jobObj.get("name").getAsString();
                String group = jobObj.get("group").getAsString();
                String prev = jobObj.get("prev").getAsString();
                String next = jobObj.get("next").getAsString();
                String jobState = jobObj.get("job_state").getAsString();
                String schedState = jobObj.get("schedule_state").getAsString();
                // CatalogJobStatus receives schedule_state before job_state, the reverse of the
                // order they are read, so keep this argument order when editing.
                CatalogJobStatus jobStat = new CatalogJobStatus(name, group, prev, next, schedState, jobState);
                result.getJobs().add(jobStat);
            }
            return result;
        } catch (Exception e) {
            throw new DrasatorException(e);
        }
    }

    @Override
    public CatalogDatabaseStatus getDatabaseStatus() {
        HttpGet req = new HttpGet(mClient.url(CATALOG_PATH_COMPONENT + "/" + DATABASE + "/" + "status"));
        try {
            CloseableHttpResponse aResp = mClient.execute(req);
            JsonObject aResult = BaseHttpClient.parseResponseAsJsonObject(aResp).getAsJsonObject();
            CatalogDatabaseStatus status = new CatalogDatabaseStatus();
            JsonObject statusObj = aResult.getAsJsonObject();
            // database_exists, catalog_database and catalog_identity are required; the identity
            // string becomes an IRI through Values.iri.
            status.setDatabaseExists(statusObj.get("database_exists").getAsBoolean());
            status.setDatabaseName(statusObj.get("catalog_database").getAsString());
            status.setCatalogIdentity(Values.iri(statusObj.get("catalog_identity").getAsString()));
            // database_permissions is optional: getAsJsonArray returns null when the key is
            // absent, so no permission is added, while a present non-array value throws
            // ClassCastException.
            JsonArray permsObj = statusObj.getAsJsonArray("database_permissions");
            if (permsObj != null) {
                for (JsonElement perm : permsObj) {
                    status.addPermission(perm.getAsString());
                }
            }
            return status;
        } catch (Exception e) {
            throw new DrasatorException(e);
        }
    }

    @Override
    public String addCredentials(Credentials theCredentials, String theLabel) {
        HttpPost req = new HttpPost(mClient.url(CATALOG_PATH_COMPONENT + "/" + CREDENTIALS));
        try {
            JsonObject body = new JsonObject();
            // Only one credential kind is sent, tested in the order username, token, clientId;
            // e.g. a Credentials holding both username and token sends only username and password.
            // If none is set, the body carries just the label and any secret. A null password or
            // clientSecret is written as JSON null by Gson's addProperty.
            if (theCredentials.get("username") != null) {
                body.addProperty("username", theCredentials.get("username"));
                body.addProperty("password", theCredentials.get("password"));
            } else if (theCredentials.get("token") != null) {
                body.addProperty("token", theCredentials.get("token"));
            } else if (theCredentials.get("clientId") != null) {
                body.addProperty("clientId", theCredentials.get("clientId"));
                body.addProperty("clientSecret", theCredentials.get("clientSecret"));
            }
            body.addProperty("label", theLabel);
            // The secret object always names its manager by the string form of the source
            // identity; id and version are included only when non-null.
            if (theCredentials.hasSecret()) {
                JsonObject secretObj = new JsonObject();
                secretObj.addProperty("manager", theCredentials.getSecret().getSecretSourceIdentity().toString());
                if (theCredentials.getSecret().getSecretId() != null) {
                    secretObj.addProperty("id", theCredentials.getSecret().getSecretId());
                }
                if (theCredentials.getSecret().getVersionId() != null) {
                    secretObj.addProperty("version", theCredentials.getSecret().getVersionId());
                }
                body.add("secret", secretObj);
            }
            req.setEntity(new StringEntity(body.toString()));
            req.setHeader("Content-type", "application/json");
            req.setHeader("Accept", "application/json");

            // The reply must be a JSON object with a string accessKey, which is returned;
            // try-with-resources closes the response once it has been read.
            try (CloseableHttpResponse response = mClient.execute(req)) {
                JSONObject aJson = new JSONObject(EntityUtils.toString(response.getEntity()));
                return aJson.getString("accessKey");
            }
        } catch (Exception e) {
            // A DrasatorException from the client is rethrown as is; anything else is wrapped once.
            Throwables.throwIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }

    @Override
    public void removeCredential(UUID theId) {
        // The credential id goes into the path as its standard UUID string, under
        // catalog/credentials/.
        HttpDelete req = new HttpDelete(mClient.url(CATALOG_PATH_COMPONENT + "/" + CREDENTIALS + "/" + theId.toString()));
        try {
            ApacheHttp.HttpResponses.consume(mClient.execute(req));
        } catch (Exception e) {
            throw new DrasatorException(e);
        }
    }

    @Override
    public List<Pair<UUID, String>> listCredentials() {
        HttpGet req = new HttpGet(mClient.url(CATALOG_PATH_COMPONENT + "/" + CREDENTIALS));
        try {
            CloseableHttpResponse aResp = mClient.execute(req);
            JsonArray aResult = BaseHttpClient.parseResponseAsJsonArray(aResp);
            List<Pair<UUID, String>> results = new ArrayList<>();
            // Each entry must have key and label, and key must parse as a UUID, or UUID.fromString
            // throws IllegalArgumentException, which is wrapped below. An empty array yields an
            // empty list.
            for (JsonElement cred : aResult) {
                JsonObject credObj = cred.getAsJsonObject();
                String key = credObj.get("key").getAsString();
                String label = credObj.get("label").getAsString();
                results.add(Pair.create(UUID.fromString(key), label));
            }
            return results;
        } catch (Exception e) {
            throw new DrasatorException(e);
        }
    }

    @Override
    public void runJob(String theJobName) {
        HttpPost req = new HttpPost(mClient.url(CATALOG_PATH_COMPONENT + "/" + JOBS + "/" + "run"));
        try {
            JsonObject body = new JsonObject();
            // The job name is sent as {"jobname": theJobName}; a null name becomes JSON null.
            body.addProperty("jobname", theJobName);
            req.setEntity(new StringEntity(body.toString()));
            req.setHeader("Content-type", "application/json");
            req.setHeader("Accept", "application/json");
            ApacheHttp.HttpResponses.consume(mClient.execute(req));
        } catch (Exception e) {
            Throwables.throwIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }

    @Override
    public ConnectionStatus getProviderConnectionStatus(Set<Statement> theProperties) {
        HttpPost req = new HttpPost(mClient.url(CATALOG_PATH_COMPONENT + "/" + "providers" + "/" + "test_connection_properties"));
        try {
            JsonObject body = new JsonObject();
            // Each statement becomes one property keyed by its predicate's local name, with
            // Value.lex of the object as its value. Two statements with the same local name
            // collide, and the one iterated last replaces the other, so the set's iteration order
            // decides which value is sent. An empty set posts {}.
            for (Statement aStatement : theProperties) {
                body.addProperty(aStatement.predicate().localName(), Value.lex(aStatement.object()));
            }
            req.setEntity(new StringEntity(body.toString()));
            req.setHeader("Content-type", "application/json");
            req.setHeader("Accept", "application/json");
            CloseableHttpResponse aResp = mClient.execute(req);
            JsonObject respObj = BaseHttpClient.parseResponseAsJsonObject(aResp);
            // The reply must hold a boolean connected and a string message.
            boolean connected = respObj.get("connected").getAsBoolean();
            String msg = respObj.get("message").getAsString();
            return new ConnectionStatus(connected, msg);
        } catch (Exception e) {
            Throwables.throwIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }

    }
}
