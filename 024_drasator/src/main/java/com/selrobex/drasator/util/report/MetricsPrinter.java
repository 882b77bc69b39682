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

/**
 * Prints flattened metric names and values, sorted by name, one per line.
 */
public class MetricsPrinter {
  /**
   * A null or empty pattern list becomes ".*". An empty caller list is changed in place, which
   * fails if the list is immutable. Each pattern must match a whole flattened name, and one
   * matching nothing raises DrasatorException.
   */
  public static void printMetrics(PrintStream theOut, Map<String,Object> theMetrics, List<String> theSelectedMetricPatterns) throws DrasatorException {
    if(theSelectedMetricPatterns == null){
      theSelectedMetricPatterns = new ArrayList<>();
    }
    if(theSelectedMetricPatterns.isEmpty()){
      theSelectedMetricPatterns.add(".*");
    }

    TreeMap<String, Object> metricsToPrint = new TreeMap<String, Object>();

    for (String metricPattern : theSelectedMetricPatterns) {
      Pattern p = Pattern.compile(metricPattern);
      MutableBoolean patternMatchesAnyMetric = new MutableBoolean(false);
      theMetrics.forEach((metric, v) -> addMetricsToPrint(metric, v, p, patternMatchesAnyMetric, metricsToPrint));

      if (!patternMatchesAnyMetric.getValue()) {
        throw new DrasatorException("Pattern " + metricPattern + " doesn't match any metric. Typo?");
      }
    }

    // Names are left-aligned and padded to 25 characters, but not truncated. "a.b" with 5 prints
    // "a.b", 22 spaces, then ": 5".
    metricsToPrint.forEach((metric, v) -> theOut.printf("%-25s: %s%n", metric, Numbers.formatIfIntegral(v)));
    theOut.flush();
  }

  /**
   * Metrics come in the form of a nested map (map of maps). This method flattens the map only leaving the leaf
   * values from the original map.
   * @param metric The name/namespace of the parent metric
   * @param value The value or map to flatten
   * @param metricPattern The pattern that the metric must match
   * @param patternMatchesAnyMetric set to true if the pattern matches any metric
   * @param metricsToPrint The map containing just the leaf values
   */
  private static void addMetricsToPrint(String metric, Object value, Pattern metricPattern, MutableBoolean patternMatchesAnyMetric, TreeMap<String, Object> metricsToPrint) {
    // {"jvm": {"heap": {"used": 10}}} yields the single entry "jvm.heap.used" -> 10. Patterns are
    // tested only on leaves, so "jvm" alone matches nothing.
    if(value instanceof Map){
      ((Map<?, ?>) value).forEach((k, v) -> addMetricsToPrint(metric + "." + k, v, metricPattern, patternMatchesAnyMetric, metricsToPrint));
    }else if(metricPattern.matcher(metric).matches()){
      metricsToPrint.put(metric, value);
      patternMatchesAnyMetric.setTrue();
    }
  }
}
