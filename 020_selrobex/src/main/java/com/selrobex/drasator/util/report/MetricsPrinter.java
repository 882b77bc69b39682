package com.selrobex.drasator.util.report;

import com.selrobex.common.base.Numbers;
import com.selrobex.drasator.DrasatorException;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.commons.lang3.mutable.MutableBoolean;

public class MetricsPrinter {

    /**
     * A null or empty list selects every metric, and an empty list passed in gets ".*" added to
     * it. Each pattern must match at least one whole flattened name, or DrasatorException is
     * thrown. Output is sorted by name, and a metric hit by several patterns is printed once.
     */
    public static void printMetrics(PrintStream theOut, Map<String, Object> theMetrics, List<String> theSelectedMetricPatterns) throws DrasatorException {
        if (theSelectedMetricPatterns == null) {
            theSelectedMetricPatterns = new ArrayList<>();
        }

        if (theSelectedMetricPatterns.isEmpty()) {
            theSelectedMetricPatterns.add(".*");
        }

        TreeMap<String, Object> metricsToPrint = new TreeMap<>();
        for (String metricPattern : theSelectedMetricPatterns) {
            Pattern p = Pattern.compile(metricPattern);
            MutableBoolean patternMatchesAnyMetric = new MutableBoolean(false);
            theMetrics.forEach((metric, v) -> addMetricsToPrint(metric, v, p, patternMatchesAnyMetric, metricsToPrint));
            if (!patternMatchesAnyMetric.getValue()) {
                throw new DrasatorException("Pattern " + metricPattern + " doesn't match any " +
                        "metric. Typo?");
            }
        }

        metricsToPrint.forEach((metric, v) -> theOut.printf("%-25s: %s%n", metric, Numbers.formatIfIntegral(v)));
        theOut.flush();
    }

    /**
     * Nested maps are flattened recursively, so {"a":{"b":1}} yields "a.b". Null values are
     * dropped and do not count as a match for the pattern.
     */
    private static void addMetricsToPrint(String metric, Object value, Pattern metricPattern, MutableBoolean patternMatchesAnyMetric, TreeMap<String, Object> metricsToPrint) {
        if (value instanceof Map) {
            // nested metrics are flattened into dotted names
            ((Map<?, ?>) value).forEach((k, v) -> addMetricsToPrint(metric + "." + k, v, metricPattern, patternMatchesAnyMetric, metricsToPrint));
        } else if (value != null) {
            if (metricPattern.matcher(metric).matches()) {
                metricsToPrint.put(metric, value);
                patternMatchesAnyMetric.setTrue();
            }
        }
    }
}
