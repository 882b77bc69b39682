/*
 * Holds the positional arguments shared by query commands and splits them into a database name and
 * a query source. connectionString parses them on its first call and caches the database name. It
 * also records whether the second argument names an existing file, which
 * ParameterizedQueryCommand.readQuery later reads. OUTPUT_FORMATS maps user-facing format names to
 * result formats.
 */
package com.selrobex.drasator.cli;

import com.selrobex.common.rdf.query.resultio.HTMLQueryResultWriter;
import com.selrobex.common.rdf.query.resultio.TextTableQueryResultWriter;
import com.selrobex.drasator.cli.impl.ReasonableConnectionCommand;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.drasator.stark.query.io.QueryResultFormat;
import com.drasator.stark.query.io.QueryResultFormats;

import io.airlift.command.Arguments;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Utility class for parsing and executing queries.
 */
public abstract class QueryCommand<T> extends ReasonableConnectionCommand<T> {

	/**
	 * SPARQL selects the XML results format, and TEXT and TABLE both map to the same text-table
	 * writer.
	 */
	public static Map<String, QueryResultFormat> OUTPUT_FORMATS =
												ImmutableMap.<String, QueryResultFormat>builder().put("SPARQL", QueryResultFormats.XML)
																								 .put("JSON", QueryResultFormats.JSON)
																								 .put("TEXT", TextTableQueryResultWriter.FORMAT)
																								 .put("TABLE", TextTableQueryResultWriter.FORMAT)
																								 .put("CSV", QueryResultFormats.CSV)
																								 .put("TSV", QueryResultFormats.TSV)
																								 .put("HTML", HTMLQueryResultWriter.FORMAT)
																								 .build();

    /**
     * The list of arguments <code>database query?</code>
     */
    @Arguments(required=true,
               description = DEFAULT_DB_DESC + " The subsequent argument is the SPARQL query string to execute.  This can either be a file name, a SPARQL query string," +
                             " or a stored query name.",
               title = {"database", "query"})
    public final List<String> mArgs = Lists.newArrayList();
    
    /**
     * Filled by connectionString. mFile is set for any second argument, while mQuery stays null
     * when that argument is an existing file.
     */
    protected String mDbName;
    protected String mQuery;
    protected boolean mIsFile;
    protected File mFile;

	/**
     * Create a new QueryCommand
     */
    public QueryCommand(PasswordReader theReader) {
    	super(theReader);
    }

    @Override
    protected String connectionString() {
    	
        // Later calls return the cached name, so the arguments are parsed only once. For arguments
        // mydb q.rq with q.rq present, mDbName is mydb, mIsFile is true and mQuery stays null; if
        // q.rq were absent, mQuery would hold the text q.rq.
        if (mDbName != null) {
            return mDbName;
        }        	
    	
        if (mArgs != null && !mArgs.isEmpty()) {
        mDbName = mArgs.get(0);
            if (mArgs.size() > 1) {
                String aParam = mArgs.get(1);
                mIsFile = new File(aParam).exists();
                mFile = new File(aParam);
                if (!mFile.exists()) {
                    mQuery = aParam;
                }
            }
        }

        return mDbName;
    }
}
