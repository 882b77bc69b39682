/*
 * Wraps a JDBC DataSource and builds a pooled one from option properties. create maps the options
 * onto a pool configuration and fills in pool defaults. It then resolves the driver class and
 * credentials and constructs the pool under RuntimeDriverLoader, which connect also uses when
 * borrowing connections. close shuts down only a DataSourceProxy.
 */
package com.selrobex.drasator.virtual.vega.rdbms;

import com.selrobex.common.base.Duration;
import com.selrobex.common.base.Pair;
import com.selrobex.drasator.security.PasswordFile;
import com.selrobex.drasator.virtual.vega.RuntimeDriverLoader;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.net.PasswordAuthentication;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;
import javax.sql.DataSource;

import org.apache.tomcat.jdbc.pool.DataSourceFactory;
import org.apache.tomcat.jdbc.pool.DataSourceProxy;
import org.apache.tomcat.jdbc.pool.PoolConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RdbmsDataSource {

    private static final Logger LOGGER = LoggerFactory.getLogger(RdbmsDataSource.class);

    /**
     * May hold any DataSource, but close acts only on a DataSourceProxy.
     */
    @VisibleForTesting
    public final DataSource mDataSource;

    public RdbmsDataSource(final DataSource theDataSource) {
        mDataSource = theDataSource;
    }

    public Connection connect() {
        return RuntimeDriverLoader.executeUnderClassLoader(() -> {
            try {
                return mDataSource.getConnection();
            } catch (SQLException theE) {
                // Wrapped unchecked so the exception can leave the lambda.
                throw new RuntimeException(theE);
            }
        });
    }

    public void close() throws Exception {
        if (mDataSource instanceof DataSourceProxy) {
            ((DataSourceProxy)mDataSource).close(true);
        } else {
            LOGGER.warn("Cannot close connection pool");
        }
    }

   public static RdbmsDataSource create(final Properties theOptions, @Nullable final PasswordFile thePwdFile) {

        final PoolConfiguration dsOptions = DataSourceFactory.parsePoolProperties(theOptions);
        final Properties driverOptions = new Properties();
        // Keys starting with ext. become driver properties with the prefix removed, e.g.
        // ext.ssl=true reaches the driver as ssl=true.
        theOptions.entrySet().stream()
            .map(Pair.fromMapEntry())
            .filter(p -> p.first.toString().startsWith("ext."))
            .map(Pair.liftOverFirst(x -> x.toString().replaceFirst("^ext\\.", "")))
            .forEach(Pair.pairBiConsumer(driverOptions::put));
        dsOptions.setDbProperties(driverOptions);

        // Don't create too many connections immediately
        if (!theOptions.containsKey("initialSize")) {
            // The initial pool size of 3 applies only when initialSize is absent.
            dsOptions.setInitialSize(3);
        }

        // Set better defaults for idle testing
        if (!dsOptions.isTestOnBorrow() && !theOptions.containsKey("testWhileIdle") && !theOptions.containsKey("timeBetweenEvictionRunsMillis")) {
            dsOptions.setTestWhileIdle(true);
            dsOptions.setTimeBetweenEvictionRunsMillis((int)new Duration(4, TimeUnit.HOURS).getMillis());
            dsOptions.setValidationQueryTimeout(10);
        }

        final String dataSourceUrl = theOptions.getProperty("jdbc.url");
        Preconditions.checkArgument(dataSourceUrl != null, "JDBC data source URL required to create virtual graph");
        dsOptions.setUrl(dataSourceUrl);
        final String driverClassName = theOptions.getProperty("jdbc.driver");

        // jdbc.driver wins; otherwise the DriverManager driver that accepts the URL is used, and
        // if none accepts it an IllegalArgumentException is thrown.
        if (driverClassName != null) {
            dsOptions.setDriverClassName(driverClassName);
        }
        else {
            try {
                final Driver driver = DriverManager.getDriver(dataSourceUrl);
                dsOptions.setDriverClassName(driver.getClass().getName());
            }
            catch (SQLException e) {
                throw new IllegalArgumentException("Cannot determine driver from JDBC URL", e);
            }
        }

        final Pair<String, String> creds = determineCredentials(
            dataSourceUrl,
            theOptions.getProperty("jdbc.username"),
            theOptions.getProperty("jdbc.password"),
                thePwdFile);
        dsOptions.setUsername(creds.first());
        // A password is set only when one was resolved.
        if (creds.second() != null) {
            dsOptions.setPassword(creds.second());
        }
        return RuntimeDriverLoader.executeUnderClassLoader(() -> new RdbmsDataSource(new org.apache.tomcat.jdbc.pool.DataSource(dsOptions)));
    }

    /**
     * Determine the best available credentials (user name and password) for connecting to the RDBMS given by the
     * given data source URL.  All provided values except the URL can be null.
     *
     * Order of preference: username and password from props, username and password from data source URL,
     * username and password from password file.  The host and db parameters are needed when using a password
     * file to resolve the password.
     *
     * @return A pair of the user name and password to use for connecting to the RDBMS.
     */
    private static Pair<String,String> determineCredentials(final String url, final String propsUsername, final String propsPassword, final PasswordFile pwdFile) {
        // Properties win only when both username and password are non-empty; a username alone
        // falls through to the URL and password file.
        if (propsUsername != null && propsUsername.length() > 0 && propsPassword != null && propsPassword.length() > 0) {
            return Pair.create(propsUsername, propsPassword);
        }
        // JDBC URL regular expression grammar
        final Matcher m =
                Pattern.compile(".*?:@?//(?:(.*?):(.*?)@)?(.*?)(?::(\\d+))?([;/].*|$)")
                    .matcher(url);
        // Patterns for pulling the db name out of the rest (urlRemainder) of the JDBC URL.
        final List<Pattern> patterns = Lists.newArrayList(
                Pattern.compile("(?i)database(?:name)?=([\\w_]+)"), // microsoft db name specification
                Pattern.compile("/([\\w_]+)"), // basic jdbc:postgresql://host[:port]/db
                Pattern.compile("(?i)schema=([\\w_]+)") // Db2 db name specification
        );
        if (m.matches()) {
            final String urlUsername = m.group(1);
            final String urlPassword = m.group(2);
            // A non-empty password in the URL is returned together with the URL user name.
            if (urlPassword != null && urlPassword.length() > 0) {
                return Pair.create(urlUsername, urlPassword);
            }

            if (pwdFile != null) {
                final String urlHost = m.group(3);
                final String portStr = m.group(4);
                // The password file is consulted only when the URL has a port; otherwise the
                // method falls through to the final fallback.
                if (portStr != null) {
                    final int urlPort = Integer.parseInt(portStr);
                    final String urlRemainder = m.group(5);
                    // The patterns are tried in list order and the first one that finds a match
                    // supplies the database name, e.g. /sales yields sales; null when none match.
                    final String urlDb =
                        urlRemainder == null
                            ? null
                            : patterns.stream()
                                .map(p -> p.matcher(urlRemainder))
                                .map(dbNameMatcher -> dbNameMatcher.find() ? dbNameMatcher.group(1) : null)
                                .filter(Objects::nonNull)
                                .findFirst()
                                .orElse(null);
                    // Looked up by host, port and database, with the URL user name if present,
                    // else the property user name.
                    final Optional<PasswordAuthentication> pwdFileCreds = pwdFile.getCredentials(urlHost, urlPort, urlDb, urlUsername != null ? urlUsername : propsUsername);
                    if (pwdFileCreds.isPresent()) {
                        return Pair.create(pwdFileCreds.get().getUserName(), new String(pwdFileCreds.get().getPassword()));
                    }
                }
            }
        }
        // Fallback: the property user name, possibly null, with no password.
        return Pair.create(propsUsername, null);
    }
}
