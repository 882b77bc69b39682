/*
 * Converts the text of a query explanation into a JSON object with prefixes, dataset and plan
 * parts. renderAsJson keeps the lines after the "The Query Plan:" header and consumes leading
 * prefix lines, then leading dataset lines. It hands the remaining lines to the single-list
 * jsonifyPlanNode. That method splits each line into its tree indent and its text, then calls the
 * two-list overload, which builds one node and recurses on the lines indented beneath it to build
 * the children.
 */
package com.selrobex.drasator;

import com.selrobex.common.base.Numbers;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonQueryPlan {

    private static JSONObject jsonifyPlanNode(final List<String> thePlanNode) throws JSONException {
        // Group 1 takes leading whitespace and tree-drawing characters, and group 2 takes the node
        // text. Both groups may be empty, so every line matches and the two lists stay aligned by
        // index.
        final Pattern aMagicRegex = Pattern.compile("^([\\s│+─`]*)(.*)$");
        List<String> aJustNodes = Lists.newArrayList();
        List<Integer> aWhitespaceLength = Lists.newArrayList();
        thePlanNode.forEach(theNode -> {
            final Matcher m = aMagicRegex.matcher(theNode);
            if (m.find()) {
                aWhitespaceLength.add(m.group(1).length());
                aJustNodes.add(m.group(2));
            }
        });

        return jsonifyPlanNode(aJustNodes, aWhitespaceLength);
    }

    private static JSONObject jsonifyPlanNode(final List<String> thePlanNode, final List<Integer> theWhitespaces) throws JSONException {
        final JSONObject aObj = new JSONObject();

        StringBuilder aAllLines = new StringBuilder(thePlanNode.get(0));
        int offset = 0;
        // A label ending in ";" continues on the next line. offset stops at the last line of this
        // node's label, and children are read from the line after it.
        while (thePlanNode.get(offset).endsWith(";")) {
            aAllLines.append("\n").append(thePlanNode.get(++offset));
        }

        final Pattern aNodeWithCardinalityRegex = Pattern.compile("^(.*)\\s\\[(.*)\\]$");
        final Matcher aMatcher = aNodeWithCardinalityRegex.matcher(aAllLines.toString());

        String aLabel;
        if (aMatcher.find()) {
            aLabel = aMatcher.group(1).trim();
            // A trailing bracketed count such as "Scan(?s) [#10]" gives the label "Scan(?s)" and
            // passes "10" to Numbers.fromReadable for the cardinality.
            aObj.put("cardinality", Numbers.fromReadable(aMatcher.group(2).replace("#", "")));
        }
        else {
            aLabel = aAllLines.toString().trim();
        }
        if (aLabel.equals("{")) {
            // a bare brace indicates a group graph pattern, which still needs a label
            aObj.put("label", "GroupGraphPattern");
        }
        else if (aLabel.endsWith("{")) {
            aObj.put("label", aLabel.substring(0, aLabel.length() - 1).trim());
        }
        else {
            aObj.put("label", aLabel);
        }

        JSONArray aChildren = new JSONArray();
        if (theWhitespaces.size() > offset + 1) {
            int aChildIndent = theWhitespaces.get(offset + 1);
            List<Integer> aIndexesOfChildren = IntStream.range(offset, theWhitespaces.size()).boxed()
                    .filter(idx -> theWhitespaces.get(idx).equals(aChildIndent))
                    .collect(Collectors.toList());
            // With a single child start, the whole remainder becomes that child's subtree.
            if (aIndexesOfChildren.size() == 1) {
                aChildren.put(jsonifyPlanNode(thePlanNode.subList(offset + 1, thePlanNode.size()),
                                              theWhitespaces.subList(offset + 1, theWhitespaces.size())));
            }
            else {
                for (int j = 0; j < aIndexesOfChildren.size(); j++) {
                    // A closing brace at child level ends a group and produces no node.
                    if (!thePlanNode.get(aIndexesOfChildren.get(j)).equals("}")) {
                        Integer aStart = aIndexesOfChildren.get(j);
                        Integer aEnd = (j < aIndexesOfChildren.size() - 1) ? aIndexesOfChildren.get(j + 1) : theWhitespaces.size();
                        aChildren.put(jsonifyPlanNode(thePlanNode.subList(aStart, aEnd),
                                                      theWhitespaces.subList(aStart, aEnd)));
                    }
                }
            }
        }
        aObj.put("children", aChildren);

        return aObj;
    }

    public static JSONObject renderAsJson(final String theExplain) throws JSONException {
        List<String> aList = Arrays.asList(theExplain.split("\\n"));

        // If the header is absent, indexOf returns -1, so the whole text is kept.
        aList = aList.subList(aList.indexOf("The Query Plan:") + 1, aList.size());

        JSONObject aPrefixes = new JSONObject();
        final Pattern aPrefixPattern = Pattern.compile("prefix(\\s*\\S*):\\s*<(\\S+)>");
        for (int i = 0; i < aList.size(); i++) {
            // Blank lines are skipped, and the first non-blank line that is not a prefix
            // declaration starts the rest of the input.
            if (!aList.get(i).trim().equals("")) {
                final Matcher aMatcher = aPrefixPattern.matcher(aList.get(i).trim());
                if (!aMatcher.find()) {
                    aList = aList.subList(i, aList.size());
                    break;
                }
                else {
                    aPrefixes.put(aMatcher.group(1).trim(), aMatcher.group(2).trim());
                }
            }
        }

        JSONObject aDataset = new JSONObject();
        while (true) {
            final String aDatasetStr = aList.get(0);
            // "From Named" is tested before "From" so a named-graph line is not filed under
            // "from". The matched keyword becomes the key, so "From Named" gives "from_named".
            final Optional<String> aPossibleMatch = Lists.newArrayList("From Named", "From", "Insert Into", "Delete From")
                    .stream()
                    .filter(aDatasetStr::startsWith)
                    .findFirst();

            if (!aPossibleMatch.isPresent()) {
                break;
            }

            final String scopeStr = aPossibleMatch.get();
            String aGraph =  aDatasetStr.substring(scopeStr.length()).trim();
            final String scopeKey = scopeStr.toLowerCase().replace(" ", "_");
            if (aGraph.startsWith("<")) {
                //chop the URI around brackets
                aGraph = aGraph.substring(1, aGraph.length() - 1);
            }

            if (!aDataset.has(scopeKey)) {
                aDataset.put(scopeKey, new JSONArray());
            }

            // Repeated keywords append to one array per key, and each consumed line is dropped so
            // the next pass inspects the following line.
            aDataset.getJSONArray(scopeKey).put(aGraph);
            aList = aList.subList(1, aList.size());
        }

        JSONObject aPlan = jsonifyPlanNode(aList);

        return new JSONObject().put("prefixes", aPrefixes).put("dataset", aDataset).put("plan", aPlan);
    }
}
