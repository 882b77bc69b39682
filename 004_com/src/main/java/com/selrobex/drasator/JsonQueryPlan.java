/*
 * Turns a textual query explanation into JSON with three keys: prefixes, dataset and a plan tree.
 * renderAsJson skips to the line after "The Query Plan:" and collects the leading prefix
 * declarations. It then reads an optional dataset line and passes the remaining lines to
 * jsonifyPlanNode. That method strips the tree-drawing prefix from each line, keeps the prefix
 * length as the indentation, and recursively builds nodes with a label, an optional cardinality
 * and children grouped by indentation.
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

	private static JSONObject jsonifyPlanNode(List<String> thePlanNode) throws JSONException {
		// Splits the tree-drawing whitespace prefix from the node label.
		Pattern aMagicRegex = Pattern.compile("^([\\s│+─`]*)(.*)$");
		List<String> aJustNodes = Lists.newArrayList();
		List<Integer> aWhitespaceLength = Lists.newArrayList();
		thePlanNode.forEach(theNode -> {
			Matcher m = aMagicRegex.matcher(theNode);
			if (m.find()) {
				// The length of the stripped prefix is the only indentation measure the recursive
				// overload uses to find children.
				aWhitespaceLength.add(m.group(1).length());
				aJustNodes.add(m.group(2));
			}
		});
		return jsonifyPlanNode(aJustNodes, aWhitespaceLength);
	}

	/**
	 * Builds the node whose text begins at index 0; its children start at the later lines whose
	 * indentation equals that of the first line after the node's own text.
	 */
	private static JSONObject jsonifyPlanNode(List<String> thePlanNode, List<Integer> theWhitespaces) throws JSONException {
		JSONObject aObj = new JSONObject();
		// The current node may be split onto multiple lines, we need to join those lines
		StringBuilder aAllLines = new StringBuilder(thePlanNode.get(0));
		int offset = 0;
		// A line ending in ";" continues on the next line, so offset ends at the node's last line;
		// for the lines "A;" and "B" the text becomes "A\nB" and offset becomes 1.
		while (thePlanNode.get(offset).endsWith(";")) {
			aAllLines.append("\n");
			aAllLines.append(thePlanNode.get(++offset));
		}

		// A trailing bracketed part is the cardinality: for "Scan [#12]" the label is "Scan", and
		// "12" is passed to Numbers.fromReadable after the "#" is removed.
		Pattern aNodeWithCardinalityRegex = Pattern.compile("^(.*)\\s\\[(.*)\\]$");
		Matcher aMatcher = aNodeWithCardinalityRegex.matcher(aAllLines.toString());
		final String aLabel;
		if (aMatcher.find()) {
			aLabel = aMatcher.group(1).trim();
			aObj.put("cardinality", Numbers.fromReadable(aMatcher.group(2).replace("#", "")));
		}
		else {
			aLabel = aAllLines.toString().trim();
		}

		if (aLabel.equals("{")) {
			aObj.put("label", "GroupGraphPattern");
		}
		else if (aLabel.endsWith("{")) {
			aObj.put("label", aLabel.substring(0, aLabel.length() - 1).trim());
		}
		else {
			aObj.put("label", aLabel);
		}

		JSONArray aChildren = new JSONArray();
		if (theWhitespaces.size() > (offset+1)) {
			int aChildIndent = theWhitespaces.get(offset + 1);
			// The search starts at offset, not offset + 1, so the node's own last line is counted
			// when it shares the child indentation.
			List<Integer> aIndexesOfChildren = IntStream.range(offset, theWhitespaces.size())
					.boxed()
					.filter(idx -> theWhitespaces.get(idx).equals(aChildIndent))
					.collect(Collectors.toList());

			// One match means only the first child line has that indentation, so all lines after
			// the node's text go to a single child.
			if (aIndexesOfChildren.size() == 1) {
				// it looks like we won't find our child nodes in this case by looking at whitespaces, so let's
				// use the fact that there's only one child instead
				aChildren.put(jsonifyPlanNode(thePlanNode.subList(offset +1, thePlanNode.size()),
						theWhitespaces.subList(offset + 1, theWhitespaces.size())));
			}
			else {
				for (int j = 0; j < aIndexesOfChildren.size(); j++) {
					// A closing brace at child indentation ends a group and starts no child.
					if (thePlanNode.get(aIndexesOfChildren.get(j)).equals("}")) {
						continue;
					}
					Integer aStart = aIndexesOfChildren.get(j);
					// Each child spans from its own start to the next sibling's start, and the
					// last child runs to the end of the list.
					Integer aEnd = j < (aIndexesOfChildren.size() - 1) ? aIndexesOfChildren.get(j + 1) : theWhitespaces.size();
					aChildren.put(jsonifyPlanNode(thePlanNode.subList(aStart, aEnd), theWhitespaces.subList(aStart, aEnd)));
				}
			}
		}
		aObj.put("children", aChildren);
		return aObj;
	}

	public static JSONObject renderAsJson(final String theExplain) throws JSONException {
		List<String> aList = Arrays.asList(theExplain.split("\\n"));
		// indexOf gives -1 when the marker is absent, so the start becomes 0 and the whole text is
		// parsed.
		aList = aList.subList(aList.indexOf("The Query Plan:") + 1, aList.size());
		JSONObject aPrefixes = new JSONObject();
		// For "prefix ex: <urn:x>", group 1 is " ex", trimmed to "ex", and group 2 is "urn:x".
		Pattern aPrefixPattern = Pattern.compile("prefix(\\s*\\S*):\\s*<(\\S+)>");
		// Blank lines are skipped, and the first line that is not a prefix cuts the list so that
		// it begins at the dataset or plan line.
		for (int i = 0; i < aList.size(); i++) {
			if (aList.get(i).trim().equals("")) {
				continue;
			}
			Matcher aMatcher = aPrefixPattern.matcher(aList.get(i).trim());
			if (aMatcher.find()) {
				aPrefixes.put(aMatcher.group(1).trim(), aMatcher.group(2).trim());
			}
			else {
				aList = aList.subList(i, aList.size());
				break;
			}
		}

		String aDatasetStr = aList.get(0);
		JSONObject aDataset = new JSONObject();
		// "From Named" is tested before "From" so that a named-graph line is not taken as a plain
		// "From"; findFirst keeps that order.
		Optional<String> aPossibleMatch = Lists.newArrayList("From Named", "From", "Insert Into", "Delete From").stream()
				.filter(aDatasetStr::startsWith)
				.findFirst();
		if (aPossibleMatch.isPresent()) {
			String aMatch = aPossibleMatch.get();
			String aGraph = aDatasetStr.substring(aMatch.length()).trim();
			if (aGraph.startsWith("<")) {
				aGraph = aGraph.substring(1, aGraph.length() - 1);
			}
			// The key is the matched keyword in lower case with underscores, for example
			// "from_named" or "insert_into".
			aDataset.put(aMatch.toLowerCase().replace(" ", "_"), aGraph);
		}
		// The dataset line is left out of the plan only when it matched one of the keywords.
		JSONObject aPlan = jsonifyPlanNode(aList.subList(aPossibleMatch.isPresent() ? 1 : 0, aList.size()));
		return new JSONObject()
				.put("prefixes", aPrefixes)
				.put("dataset", aDataset)
				.put("plan", aPlan);
	}
}
