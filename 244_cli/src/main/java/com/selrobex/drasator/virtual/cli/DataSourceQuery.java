/*
 * Runs ad hoc queries against a named data source and writes each result as a text table, CSV or
 * TSV. performSecure takes the data source name and a query argument, and reads the query text
 * from a file when that argument names an existing path. The text is split into statements on
 * ";\n", and each statement is sent separately with the shared timeout and quoting options.
 * Results go to standard output or to a single file opened for the whole run. outputDelimited and
 * outputTable both build their header and rows from getColumnNameArray and getRowValueArray.
 */
package com.selrobex.drasator.virtual.cli;

import com.brsanthu.dataexporter.output.csv.CsvExportOptions;
import com.brsanthu.dataexporter.output.csv.CsvExporter;
import com.selrobex.common.dataexporter.TextTabularOutput;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.selrobex.drasator.virtual.api.DataSourceQueryResult;
import com.selrobex.drasator.virtual.api.admin.VirtualGraphAdminConnection;
import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * <p>
 * Run a query through the virtual graph service
 * </p>
 */
@Command(name="query",
         description="Query data sources.",
         discussion="Query data sources. This service is provided as a convenience to examine the contents of a data source " +
                    "while creating a virtual graph. This service is intended for lightweight exploratory queries and it is " +
                    "recommended to include a limit in the query to avoid large result sets. The service may impose a limit on the number " +
                    "of results returned to minimize resource usage.",
         examples = { "* Query a data source", "    $ drasator-admin data-source query myDataSource 'select * from sales'",
                      "",
                      "* Query a data source supplying the query from a file", "    $ drasator-admin data-source query myDataSource query.sql"})
public class DataSourceQuery extends SecureDrasatorAdminCommand<Void> {

    // Matched case-sensitively in the switch below, so "csv" is not accepted; an unknown value
    // prints an error line on standard output and that result is not written.
    @Option(description = "Display format as TABLE, CSV, or TSV, Default: TABLE",
            name = { "-f", "--format" },
            title = "format")
    public String mDisplay = "TABLE";

    // Empty means standard output; otherwise the file is created or truncated once and receives
    // every result.
    @Option(description = "Path for a file to write the query results.",
            name = "--output",
            title = "output")
    public String mOutputPath = "";

    // Passed to the server as given; the unit suffix is neither parsed nor checked here.
    @Option(description = "Timeout for the query in ms. An optional time unit can be specified by the suffix 'h' " +
                          "(for hours), 'm' (for minutes), or 's' (for seconds). Timeout value of 0 results in no timeout.",
            name = "--timeout",
            title = "N[h|m|s]")
    public String mTimeout = "0";

    // When set, adds parser.sql.quoting=ANSI to the options sent with every query.
    @Option(name= "--ANSI", description = "Use double quote for identifier quoting. Defaults to using native identifier quoting character.", title = "ANSI")
    public boolean mAnsi = false;

    // Index 0 is the data source name and index 1 is the query text or file path. performSecure
    // reads index 1 unconditionally, so at least two elements are needed, and any further elements
    // are never read.
    @Arguments(description = "Name of the data source to query. The final argument is the query, which can be a string or the " + 
                             "name of a file that contains query strings.", 
               title = { "name", "query" }, 
               required = true)
    public List<String> mArgs;

    @Inject
    public DataSourceQuery(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure(final AdminConnection theConn) throws Exception {
        final List<String> aQueries = new ArrayList<>();
        String aQueryArg = "";
        String aDatasourceArg = "";

        final VirtualGraphAdminConnection aConn = theConn.as(VirtualGraphAdminConnection.class);

        if (mArgs != null && !mArgs.isEmpty()) {
            //First arg is the data source name, the second is either a query string or a file name.
            aDatasourceArg = mArgs.get(0);
            aQueryArg = mArgs.get(1);
        }

        // Existence alone decides: a query string that happens to equal an existing path, such as
        // query.sql, is treated as a file and its contents are run instead.
        final boolean aIsFile = new File(aQueryArg).exists();
        final File aFile = new File(aQueryArg);

        if (aIsFile && aFile.exists()) {
            //Input is a file - read and split by ";\n"
            final String aInput;
            try (final InputStreamReader aStream = new InputStreamReader(new FileInputStream(aFile), Charsets.UTF_8)) {
                aInput = CharStreams.toString(aStream);
            }

            // For example "select 1;\nselect 2;" becomes "select 1" and "select 2;". A trailing
            // ";\n" leaves no empty statement because split drops trailing empty strings, while
            // ";\r\n" endings are not split.
            aQueries.addAll(Arrays.asList(aInput.split(";\n")));
        } else {
            //Input is a simple query.
            aQueries.addAll(Arrays.asList(mArgs.get(1).split(";\n")));
        }

        final Properties aOptions = new Properties();

        if (mAnsi) {
            aOptions.put("parser.sql.quoting", "ANSI");
        }
        //Send each query handling results by the display format selected.
        final OutputStream aOutputStream = mOutputPath.isEmpty() ? System.out : new FileOutputStream(mOutputPath);
        try {
        for (final String aQuery : aQueries) {
            // Each statement is a separate request using the same data source, timeout and
            // options; a null result is skipped with no output and no blank line.
            final DataSourceQueryResult aResults = aConn.queryDataSource(aDatasourceArg, aQuery, mTimeout, aOptions);
            if (aResults != null) {
                switch (mDisplay) {
                case "CSV":
                    outputDelimited(aResults, ",", aOutputStream);
                    break;
                case "TSV":
                    outputDelimited(aResults, "\t", aOutputStream);
                    break;
                case "TABLE":
                    outputTable(aResults, aOutputStream);
                    break;
                default:
                    System.out.format("Incorrect display format specified: %s. Options are TABLE, CSV, TSV.", mDisplay);
                    break;
                }
                // This separating blank line goes to standard output even when results are written
                // to a file.
                System.out.println();
            }
        }
        } finally {
            // Standard output is left open so later console writes keep working.
            if (aOutputStream != System.out) {
                aOutputStream.close();
            }
        }
    }

    // A new exporter is built for each result, so every result gets its own header row, written
    // with the chosen delimiter and strict quoting.
    private void outputDelimited(final DataSourceQueryResult theResults, final String theDelimiter, final OutputStream theOutputStream) {
        final CsvExportOptions aOptions = new CsvExportOptions();
        aOptions.setDelimiter(theDelimiter);
        aOptions.setStrictQuoting(true);
        final CsvExporter aCsvExporter = new CsvExporter(aOptions, theOutputStream);
        
        aCsvExporter.addColumn(getColumnNameArray(theResults));
        final int aRowCount = theResults.getRowCount();
        for (int i = 0; i < aRowCount; i++) {
            aCsvExporter.addRow(getRowValueArray(theResults, i));
        }
        aCsvExporter.finishExporting();
    }

    private void outputTable(final DataSourceQueryResult theResults, final OutputStream theOutputStream) {
        final TextTabularOutput aOutput = new TextTabularOutput(theOutputStream, getColumnNameArray(theResults));
        final int aRowCount = theResults.getRowCount();
        for (int i = 0; i < aRowCount; i++) {
            aOutput.addRow(getRowValueArray(theResults, i));
        }
        aOutput.output();
    }

    // A null result yields an empty header. Empty column names become a single space, so columns
    // "id" and "" give the header "id", " ".
    private String[] getColumnNameArray(final DataSourceQueryResult theResults) {
        if (theResults == null) {
            return new String[0];
        }
        final int aColumnCount = theResults.getColumnCount();
        final String[] aCols = new String[aColumnCount];
        for (int i = 0; i < aColumnCount; i++) {
            final String colName = theResults.getColumnName(i);
            //Some DataExporter writers can choke on empty values (MS Excel, etc.).
            aCols[i] = colName.isEmpty() ? " " : colName;
        }
        return aCols;
    }

    // Returns row theRowOrder's values in column order, or an empty array for a null result. The
    // array is created as a String[], so each stored value must be a String or null; any other
    // type raises ArrayStoreException.
    private Object[] getRowValueArray(final DataSourceQueryResult theResults, final int theRowOrder) {
        if (theResults == null) {
            return new Object[0];
        }
        final int aColumnCount= theResults.getColumnCount();
        final Object[] aVals = new String[aColumnCount];
        for (int i = 0; i < aColumnCount; i++) {
            aVals[i] = theResults.getValue(theRowOrder, i);
        }
        return aVals;
    }
}
