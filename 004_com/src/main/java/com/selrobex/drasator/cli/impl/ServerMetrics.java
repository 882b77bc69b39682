/*
 * Implements the admin "server metrics" command: it fetches the server status map, flattens nested
 * maps into dotted names, and prints every leaf whose full name matches at least one of the user's
 * regexes, sorted by name. Each pattern is run against all metrics in turn, filling one shared
 * sorted map, so a metric matched by several patterns is printed once. A pattern that matches
 * nothing produces a warning line.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.common.base.Numbers;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.commons.lang3.mutable.MutableBoolean;

@Command(name = "metrics",
        description = "Retrieves server metrics",
        examples = {
            "* Display all metrics:",
            "$ drasator-admin server metrics",
            "",
            "* Display dbms.credentials.cache.size metric:",
            "$ drasator-admin server metrics dbms.credentials.cache.size",
            "",
            "* Display dbms.credentials.cache.size metric and metrics matching the pattern dbms.mem.*:",
            "$ drasator-admin server metrics dbms.credentials.cache.size \"dbms.mem.*\"",
            "",
            "* Display metrics matching dbms.mem.* and dbms.memory.*:",
            "$ drasator-admin server metrics \"dbms.mem.*\" \"dbms.memory.*\"",
            ""
        })
public final class ServerMetrics extends SecureDrasatorAdminCommand<Void> {

    // Each entry is a Java regex that must match the whole flattened name. The field stays null
    // when no arguments are given.
    @Arguments(title = "Selected Metrics",
        description = "Display only metrics, matching the specified patterns.",
        usage = "<space-separated metric name regex patterns> (see command examples)")
    public List<String> selectedMetricPatterns;

    @Inject
    public ServerMetrics(final PasswordReader thePasswordReader) {
        super(thePasswordReader);
    }

    @Override
    public void performSecure(final AdminConnection theConn) throws DrasatorException {
        Map<String, Object> allMetrics = theConn.currentStatus(true);

        // With no arguments the list becomes [".*"], which matches every metric.
        if (selectedMetricPatterns == null) {
            selectedMetricPatterns = new ArrayList<>();
        }

        if (selectedMetricPatterns.isEmpty()) {
            selectedMetricPatterns.add(".*");
        }

        final TreeMap<String, Object> metricsToPrint = new TreeMap<>();

        for (String metricPattern : selectedMetricPatterns) {
            // An invalid regex throws PatternSyntaxException here, ending the command before the
            // sorted list is printed.
            Pattern p = Pattern.compile(metricPattern);

            // Created fresh for each pattern, so the warning refers only to this pattern.
            MutableBoolean patternMatchesAnyMetric = new MutableBoolean(false);

            allMetrics.forEach((metric, v) -> addMetricsToPrint(metric, v, p, patternMatchesAnyMetric, metricsToPrint));

            if (!patternMatchesAnyMetric.getValue()) {
                System.out.printf("Pattern %s doesn't match any metric. Typo?%n", metricPattern);
            }
        }

        // TreeMap iteration prints in name order, with names left-aligned in 25 columns and values
        // passed through Numbers.formatIfIntegral.
        metricsToPrint.forEach((metric, v) -> System.out.printf("%-25s: %s%n", metric, Numbers.formatIfIntegral(v)));
    }

    // Recurses into nested maps, adding one dotted segment per level: a status entry dbms mapping
    // to {mem={heap=5}} yields dbms.mem.heap, which ".*mem.*" matches. Only leaves are tested and
    // stored, so a map value is never printed itself.
    private static void addMetricsToPrint(String metric,
            Object value,
            Pattern metricPattern,
            MutableBoolean patternMatchesAnyMetric,
            TreeMap<String, Object> metricsToPrint) {

        if (value instanceof Map) {
            ((Map<?, ?>) value).forEach((k, v) -> addMetricsToPrint(metric + '.' + k, v, metricPattern, patternMatchesAnyMetric, metricsToPrint));
        }
        else {
            if (metricPattern.matcher(metric).matches()) {
                metricsToPrint.put(metric, value);
                patternMatchesAnyMetric.setTrue();
            }
        }
    }
}
