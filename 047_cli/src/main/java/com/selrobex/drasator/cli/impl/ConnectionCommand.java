package com.selrobex.drasator.cli.impl;

import com.selrobex.common.base.Strings2;
import com.selrobex.common.timer.DurationFormat;
import com.selrobex.drasator.Schemas;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.api.impl.AbstractConnection;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.security.DrasatorAuthenticationException;
import com.selrobex.drasator.security.DrasatorAuthorizationException;

import java.net.URI;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base abstract class for commands that connect the Drasator database
 */
public abstract class ConnectionCommand<T> extends BaseDrasatorCommand<T> {

    /**
     * Class logger
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectionCommand.class);

    /**
     * Indicates if we're interacting with a local database
     */
    private boolean mLocalhost = false;
    
    /**
     * Constructor.
     */
    public ConnectionCommand(final PasswordReader theReader) {
        super(theReader);
    }

    /**
     * Get the reasoning schema to apply to the connection.
     * 
     * @return (default) no schema
    */
    protected String getReasoningSchema() {
        return Schemas.NULL;
    }
    
    /**
     * Get whether an exact size pass should be made when connecting
     * 
     * @return (default) false
     */
    protected boolean isExactSize() {
    	return false;
    }
    
    /**
     * Whether the connection host is localhost
     * @return whether it is local
     */
    protected boolean isLocalhost() {
        return mLocalhost;
    }
    
    /**
     * The transaction id to reconnect
     * 
     * @return transaction ID
     */
    protected UUID getTxId() {
    	return null;
    }

    /**
     * Execute the command
     */
    @Override
    public T call() throws Exception {

        validateOptionPatterns();

        final String aStr = connectionString();
        try {
            execute(configureConnection(aStr));
            return null;
        } catch (CliException e) {
            throw e;
        } catch (DrasatorAuthenticationException e) {
            throw new CliException(get("auth.failed"));
        } catch (DrasatorAuthorizationException e) {
            throw new CliException(get("auth.permission.denied"));
        } catch (DrasatorException e) {
            throw new CliException(e);
        }
    }
    /**
     * Execute the command in the database defined in the connection configuration
     */
    protected void execute(ConnectionConfiguration config) {
        // try-with-resources closes the connection even when execute throws.
        try(Connection aConn = config.connect()) {
            execute(aConn);
        }
    }

    /**
     * Configure the connection.
     */
    protected ConnectionConfiguration configureConnection(String aStr) {
        if (aStr == null) {
            throw new CliException(get("cmd.error.noconn", "The name of the database or the full connection string of the database to connect to. If only the name is provided, the default server URL will be prepended to the name of the database in order to construct the connection string. Connection parameters such as ';reasoning=true' can be included in the provided database name. Connection parameters specified like this can be overridden by specific options on the command. The default server URL will be read from the JVM argument 'drasator.default.cli.server'. If the JVM argument is not set, the default value 'http://localhost:5820' is used. If the server URL has no explicit port value, the default port value '5820' is used.  To use a secure connection, you should specify the full connection string and postfix 's' to the protocol, e.g. https."));
        }
        
        // One leading and one trailing quote are stripped independently, so an unmatched quote is
        // removed as well.
        if (aStr.startsWith("\"") || aStr.startsWith("'")) {
        	aStr = aStr.substring(1);
        }
        
        if (aStr.endsWith("\"") || aStr.endsWith("'")) {
        	aStr = Strings2.withoutLastCharacter(aStr);
        }

        // A bare database name gets the default server URL prepended, e.g. "myDb" becomes "<server
        // URL>/myDb"; a full connection string is passed through getServerURL instead.
        if (!aStr.contains("://")) {
            aStr = getServerURL(null) + "/" + aStr;
        }
        else {
            aStr = getServerURL(aStr);
        }

        try {
            mLocalhost = URI.create(aStr).getHost().equals("localhost");
        }
        catch (Exception ignore) {
        }

        // connection configuration from connection string, set properties
        ConnectionConfiguration aConf = ConnectionConfiguration.from(aStr);
        // the command's schema overrides one of the connection string (`;schema=NAME`), none keeps it
        if (getReasoningSchema() != null) {
            aConf.schema(getReasoningSchema());
        }

        // set exact size based on the behavior of this command
        aConf.exactSize(isExactSize());

        // set all the configuration options
        aConf.setAll(getConnectionOptions(aConf.get(ConnectionConfiguration.SERVER),
                                         aConf.get(ConnectionConfiguration.DATABASE)));
        
        // TX is set even when getTxId returns its default null.
        aConf.set(ConnectionConfiguration.TX, getTxId());
        
        // The run-as user is applied only when one was given.
        if(mRunAs != null) {
            aConf.runningAs(mRunAs);
        }
        
        return aConf;
    }

    public abstract void execute(Connection theConn) throws DrasatorException;

    /**
     * @return string for the connection
     */
    protected abstract String connectionString();
    
    /**
     * Closes the connection without throwing an exception.
     * 
     * @param theConn	the connection (can be null)
     */
    protected void closeQuietly(Connection theConn) {
    	// Close errors are logged rather than thrown, so this can run during cleanup without
    	// hiding an exception already in flight.
    	try {
	        if (theConn != null) {
	            theConn.close();
	        }
    	}
    	catch(DrasatorException e) {
    		LOGGER.warn("Ignored error while closing connection", e);
    	}
    }
    
    /**
     * Closes the connection without a rollback, by calling the inner close
     * with a <code>false</code> argument.
     * @param theConn connection
     */
    protected static void closeWithoutRollback(Connection theConn) {
        ((AbstractConnection) theConn).close(false);
    }

    /**
     * If commit is true, commits the transaction and writes success message to System.out,
     * otherwise closes without rollback and writes update success message to System.out
     * @param theConn            Open connection
     * @param theStartTime      Start time to use measuring time
     * @param isCommit          Commit the transaction
     * @see ConnectionCommand#closeWithoutRollback(Connection)
     */
    protected static void commitAndClose(final Connection theConn, long theStartTime, boolean isCommit) {
        // The elapsed time is taken after commit() and so includes the commit itself. The
        // non-commit branch closes without rolling back.
        if (isCommit) {
            theConn.commit();
            final long aTime = System.currentTimeMillis() - theStartTime;
            System.out.println(get("tx.commit.success", DurationFormat.LONG.format(aTime)));
        } else {
            closeWithoutRollback(theConn);
            System.out.println(get("tx.update.success"));
        }
    }
    
}
