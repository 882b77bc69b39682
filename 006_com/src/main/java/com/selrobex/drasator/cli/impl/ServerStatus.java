/*
 * Prints the DBMS status metadata as aligned "label: value" lines. performSecure looks up a
 * display label for each property and renders scalar values by property name: uptime as words,
 * heap sizes as readable memory, CPU as a percentage, and anything else through the property's
 * text writer. Collection values become tables built by renderDatabasesTable. Scalar lines are
 * printed first, sorted by label, then the table lines in the order they were met. A DBMS error
 * has its stack trace printed and is rethrown as a CliException carrying its message.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.common.base.Memory;
import com.selrobex.common.dataexporter.AbstractTabularOutput;
import com.selrobex.common.dataexporter.TextTabularOutput;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.inject.Inject;

import io.airlift.command.Command;

import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.DurationFormatUtils;

@Command(name = "status", description = "Retrieves the current status information from the Drasator DBMS",
         examples = {"* Get the DBMS current status information","    $ drasator-admin server status" })
public final class ServerStatus extends SecureDrasatorAdminCommand<Void> {

    @Inject
    public ServerStatus(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure() throws DrasatorSecurityException, CliException {

        // Keyed by display label, so if two properties share a label only the last line survives.
        final Map<String, String> aLineMap = Maps.newTreeMap();
        final List<String> aPropsList = Lists.newArrayList();
        // Labels whose values are tables, kept apart so these lines print after all the scalar
        // lines.
        final List<String> aPropsWithTable = Lists.newArrayList();

        try {
            final Metadata aDBMSinfo = getAdminConnection().currentStatus();

            for (MetaProperty aProp: aDBMSinfo) {
                final String aPropLabel = get(aProp.getName());
                // The label is left-justified in 20 characters before ": ", so the values line up
                // for labels of 20 characters or fewer.
                final StringBuilder aLineBuilder = new StringBuilder( String.format("%-20s: ", aPropLabel));
                final Object aVal = aDBMSinfo.get(aProp);
                // Any collection value is treated as per-database rows and is rendered on a new
                // line below its label.
                if (aVal instanceof Collection) {
                    aLineBuilder.append("\n").append(renderDatabasesTable((Collection) aVal));
                    aPropsWithTable.add(aPropLabel);
                } else {

                    if (aProp.getName().equals("dbms.uptime")) {
                        // Uptime must be a Long holding milliseconds. The flags drop leading zero
                        // units and keep trailing ones, so 90000 becomes "1 minute 30 seconds".
                        aLineBuilder.append( String.format("%s", DurationFormatUtils.formatDurationWords((Long)aVal, true, false)) );
                    } else if (aProp.getName().equals("dbms.heap.max") ||
                               aProp.getName().equals("dbms.heap.used")) {
                        // Both heap values are cast to Long, so a value of any other type here
                        // throws ClassCastException.
                        aLineBuilder.append( String.format("%s", Memory.readable((Long)aVal)) );
                    } else if (aProp.getName().equals("dbms.cpu")) {
                        // CPU must be a Double and is printed with four decimals and a percent
                        // sign, so 12.5 becomes "12.5000 %".
                        aLineBuilder.append( String.format("%3.4f %%", (Double)aVal));
                    } else {
                        aLineBuilder.append(String.format("%s", aProp.getTextIO().write(aVal)));
                    }
                    aPropsList.add(aPropLabel);
                }
                aLineMap.put(aPropLabel,aLineBuilder.toString());
            }

            // Sorting the labels by their string order makes the output independent of the
            // metadata's iteration order.
            Collections.sort(aPropsList,Ordering.usingToString());

            for (String aProp : aPropsList) {
                System.out.println(aLineMap.get(aProp));
            }

            // Table lines are not sorted and keep the metadata's order.
            for (String aProp : aPropsWithTable) {
                System.out.println(aLineMap.get(aProp));
            }
        } catch (DrasatorException e) {
            e.printStackTrace();
            throw new CliException(e.getMessage());
        }
    }

    // Renders the per-database rows as a text table in memory and returns it as a string. Each
    // element's toString is split on commas and must yield at least six fields, which are taken in
    // header order. For "db1,2,0,1,15,3.2" the row reads db1, 2 open connections, 0 open
    // transactions, 1 running query, 15 ms average and 3.2 queries per second. Rows are sorted by
    // name, and when two elements share a name only the last one is kept.
    private String renderDatabasesTable (final Collection theDBsInfo) {
        final ByteArrayOutputStream aOut = new ByteArrayOutputStream();
        final AbstractTabularOutput aTable =  new TextTabularOutput(aOut,
                        new String[] { "Name",
                                       "Con. Open",
                                       "Tras. Open",
                                       "Running Queries",
                                       "Query Avg. Time (ms)",
                                       "Q/sec"
                        });

        Map<String, String[]> aDbsInfoMap = Maps.newTreeMap(Ordering.usingToString());
        for(final Object aElem: theDBsInfo) {
            final String[] aValTokens = aElem.toString().split(",");
            aDbsInfoMap.put(aValTokens[0],aValTokens);
        }
        for (String[] aValArr: aDbsInfoMap.values()) {
            aTable.addRow(aValArr[0], aValArr[1], aValArr[2], aValArr[3], aValArr[4], aValArr[5]);
        }
        aTable.output();
        // The buffered table is turned into text using the platform default charset.
        return aOut.toString();
    }
}
