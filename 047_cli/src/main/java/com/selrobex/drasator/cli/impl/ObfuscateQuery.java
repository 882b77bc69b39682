package com.selrobex.drasator.cli.impl;

import com.selrobex.common.io.Files2;
import com.selrobex.common.rdf.rio.RDFObfuscator;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.QueryCommand;
import com.google.common.base.Charsets;
import com.google.inject.Inject;

import io.airlift.command.Command;
import io.airlift.command.Option;

import java.io.IOException;

/**
 * <p>The implementation for the {@code drasator query obfuscate} command.</p>
 * 
 */
@Command (name = "obfuscate",
          description = "Obfuscates the given query",
          discussion = "Obfuscates the given query by replacing all variables, URIs, bnodes, and " +
                       "string literals using a message digest algorithm. This command works in conjunction " +
                       "with the command 'data obfuscate' such that the queries obfuscated with this command " +
                       "can be executed over the obfuscated RDF provided that both commands use the same configuration.",
          examples = {"* Obfuscates the given query:" , "    $ drasator query obfuscate myDb query.sparql"})
public final class ObfuscateQuery extends QueryCommand<Void> { 

    @Option(name = {"-c", "--config"}, description = "Configuration file for obfuscation. This file should exist on the client-side.", title = "obfuscation configuration")
    public String mConfig;

    @Inject
    public ObfuscateQuery(final PasswordReader theReader) {
        super(theReader);
        // These inherited fields start empty, so execute reports no query unless one was supplied.
        mDbName = null;
        mQuery = null;
        mIsFile = false;
        mFile = null;
    }
    
    /**
     * {@inheritDoc}
     * @throws DrasatorException 
     */
    @Override
    public void execute(final Connection theConn) throws DrasatorException {
    	String aQueryStr = null;
        // An empty string counts as no inline query, so execute falls through to the file check.
        boolean aIsQuery = mQuery != null && !mQuery.equals("");
        if (aIsQuery) { 
            aQueryStr = mQuery;
        }
        else if (mIsFile){
            // The file flag can be set for a path that does not exist, so that case gets its own
            // message instead of an IOException.
            if (!mFile.exists()) {
                throw new CliException(get("explain.error.nofile"));
            }
    
            try {
                aQueryStr = Files2.toString(mFile.toPath(), Charsets.UTF_8);
            } 
            catch (IOException e) {
                throw new CliException(e);
            }
        }
        else {
            throw new CliException(get("explain.error.noquery"));
        }
    
        // "42" is taken as a stored-query ID, while "SELECT * {?s ?p ?o}", " 42" or a number
        // beyond int range fails parsing and is kept as query text.
        boolean aQueryID = isQueryID(aQueryStr);
        if (aQueryID) { 
            aQueryStr = theConn.admin().getQueryManager().getQuery(aQueryStr).getQuery();
        }
        else {
            aQueryStr = CliUtil.cleanQuery(aQueryStr);
        }
        aQueryStr = CliUtil.cleanQuery(aQueryStr);
        
        try {
            RDFObfuscator aObfuscator = new RDFObfuscator(mConfig, theConn.namespaces());
            System.out.println(aObfuscator.obfuscateQuery(aQueryStr));
        }
        catch(Exception e) {
            throw new DrasatorException(e);
        }
    }

    // True only when the whole string parses as a signed decimal int, with no surrounding spaces.
    private boolean isQueryID(String theQueryID) {
        try { 
            Integer.parseInt(theQueryID);
            return true;
        }
        catch (NumberFormatException e) {
            return false;
        }
    }
}
