/*
 * Connects to a Drasator repository through a ConnectionConfiguration built from a connection
 * string, credentials and a reasoning flag; all query and update behaviour is inherited. Instances
 * come only from the builder, whose reasoning flag defaults to false.
 */
package com.selrobex.annex.repository;

import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.sesame.DrasatorRepository;

import org.openrdf.repository.RepositoryException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DrasatorHandler extends AbstractRepositoryHandler {
    static Logger LOGGER = LoggerFactory.getLogger(DrasatorHandler.class);

    /**
     * A RepositoryException is only logged, so the handler is still returned with mIsConnected
     * false, and callers learn of the failure only through isConnected.
     */
    private DrasatorHandler(String theConnStr, String theUser, String thePass, boolean theReasoningEnabled){
        mIsConnected = false;
        try {
            mRepo = new DrasatorRepository(ConnectionConfiguration.from(theConnStr).credentials(theUser, thePass).reasoning(theReasoningEnabled));
            LOGGER.debug("--> DB Connection to: {}", theConnStr);
            mRepo.initialize();
            mIsConnected = true;
        } catch (RepositoryException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    public static DrasatorHandlerBuilder builder(String theConnectionStr, String theUser, String thePassword){
        return new DrasatorHandlerBuilder(theConnectionStr,theUser,thePassword);
    }

    public static class DrasatorHandlerBuilder{
        private final String mConnectionStr;
        private final String mUser;
        private final String mPassword;
        private boolean mReasoningEnabled;


        DrasatorHandlerBuilder(String theConnStr, String theUser, String thePassword){
            mConnectionStr = theConnStr;
            mUser = theUser;
            mPassword = thePassword;

            mReasoningEnabled = false;
        }

        /**
         * Returns the builder itself so the call can be chained before build.
         */
        public DrasatorHandlerBuilder reasoning(boolean theReasoningEnabled){
            mReasoningEnabled = theReasoningEnabled;
            return this;
        }

        /**
         * Each call creates a new handler and so makes a new connection attempt.
         */
        public DrasatorHandler build(){
            return new DrasatorHandler(mConnectionStr, mUser, mPassword, mReasoningEnabled);
        }
    }

}
