package com.selrobex.drasator.util.report.sdu;

import com.selrobex.drasator.DrasatorAgent;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Aggregated SDU usage summary built from a collection of SDU usage events.
 * Provides total query count, total elapsed time, and elapsed time per user/node/agent.
 * Elapsed times are stored in milliseconds internally but reported as seconds in output.
 * <p>
 * Each {@link SDUUsageEvent} can be a source of sensitive information due to the query
 * text, username, ip address, etc
 */
public class SDUUsageSummary {
	private long mTotalQueries = 0L;
	private long mTotalElapsedTimeMillis = 0L;
	// Map of user -> node ID -> agent type -> total elapsed time in milliseconds
	private final Map<String, Map<String, Map<String, Long>>> mElapsedTimeByUser = new HashMap<>();

	/**
	 * Adds a single event to this summary.
	 *
	 * @param theEvent the SDU usage event to add
	 * @param theFallbackNodeId fallback node ID to use if event has no node field
	 */
	public void addEvent(SDUUsageEvent theEvent, String theFallbackNodeId) {
		// Every event counts as a query, even one without query details.
		mTotalQueries++;

		// An event without query details adds 0 ms but still creates its user, node and agent
		// entry.
		long elapsedTimeMillis = 0L;
		SDUUsageEvent.QueryDetails query = theEvent.getQuery();
		if (query != null) {
			elapsedTimeMillis = query.getElapsedTimeMillis();
			mTotalElapsedTimeMillis += elapsedTimeMillis;
		}

		// Extract user - use "unknown" as fallback
		String userStr = theEvent.getUser() != null ? theEvent.getUser() : "unknown";

		// Extract agent - use the internal Drasator agent as fallback
		String agentKey = theEvent.getAgent() != null ? theEvent.getAgent() : DrasatorAgent.DRASATOR_INTERNAL.getHeaderValue();

		// Extract node - prefer event node, fall back to provided nodeId, or "unknown"
		String nodeKey;
		// The node comes from the event first, then the caller's fallback, then "unknown".
		if (theEvent.getNode() != null) {
			nodeKey = theEvent.getNode();
		}
		else if (theFallbackNodeId != null) {
			nodeKey = theFallbackNodeId;
		}
		else {
			nodeKey = "unknown";
		}

		// Track elapsed time by user -> nodeId -> agentType
		mElapsedTimeByUser
				.computeIfAbsent(userStr, k -> new HashMap<>())
				.computeIfAbsent(nodeKey, k -> new HashMap<>())
				.merge(agentKey, elapsedTimeMillis, Long::sum);
	}

	/**
	 * Returns the total number of queries processed.
	 */
	public long getTotalQueries() {
		return mTotalQueries;
	}

	/**
	 * Returns the total elapsed query time in seconds across all queries.
	 */
	public double getTotalElapsedTimeSecs() {
		// For example, 1500 ms gives 1.5 seconds.
		return mTotalElapsedTimeMillis / 1000.0;
	}

	/**
	 * Returns an unmodifiable view of the elapsed query time in seconds by user -> nodeId -> agentType.
	 */
	public Map<String, Map<String, Map<String, Double>>> getElapsedTimeByUser() {
		// A new copy is built on each call, so events added later do not appear in a map already
		// returned.
		Map<String, Map<String, Map<String, Double>>> result = new HashMap<>();
		for (Map.Entry<String, Map<String, Map<String, Long>>> userEntry : mElapsedTimeByUser.entrySet()) {
			Map<String, Map<String, Double>> nodeMap = new HashMap<>();
			for (Map.Entry<String, Map<String, Long>> nodeEntry : userEntry.getValue().entrySet()) {
				Map<String, Double> agentMap = new HashMap<>();
				for (Map.Entry<String, Long> agentEntry : nodeEntry.getValue().entrySet()) {
					agentMap.put(agentEntry.getKey(), agentEntry.getValue() / 1000.0);
				}
				nodeMap.put(nodeEntry.getKey(), Collections.unmodifiableMap(agentMap));
			}
			result.put(userEntry.getKey(), Collections.unmodifiableMap(nodeMap));
		}
		return Collections.unmodifiableMap(result);
	}

	/**
	 * Merges another summary into this one.
	 *
	 * @param theOther the other summary to merge
	 */
	public void merge(SDUUsageSummary theOther) {
		merge(theOther, null);
	}

	/**
	 * Merges another summary into this one, overriding the node ID in the merged events.
	 *
	 * @param theOther the other summary to merge
	 * @param theNodeId the node ID to use for all merged events (overrides any node in theOther); null keeps the original nodes
	 */
	public void merge(SDUUsageSummary theOther, String theNodeId) {
		// Totals are added directly rather than recomputed from the nested map, so they stay
		// consistent only if both summaries were.
		mTotalQueries += theOther.mTotalQueries;
		mTotalElapsedTimeMillis += theOther.mTotalElapsedTimeMillis;

		boolean useOverrideNode = theNodeId != null;

		// Merge user-node-agent elapsed times
		for (Map.Entry<String, Map<String, Map<String, Long>>> userEntry : theOther.mElapsedTimeByUser.entrySet()) {
			String user = userEntry.getKey();
			Map<String, Map<String, Long>> otherNodeMap = userEntry.getValue();

			for (Map.Entry<String, Map<String, Long>> nodeEntry : otherNodeMap.entrySet()) {
				// Use override nodeId or keep original
				String node = useOverrideNode ? theNodeId : nodeEntry.getKey();
				Map<String, Long> otherAgentMap = nodeEntry.getValue();

				for (Map.Entry<String, Long> agentEntry : otherAgentMap.entrySet()) {
					String agent = agentEntry.getKey();
					Long timeMillis = agentEntry.getValue();

					mElapsedTimeByUser
							.computeIfAbsent(user, k -> new HashMap<>())
							.computeIfAbsent(node, k -> new HashMap<>())
							.merge(agent, timeMillis, Long::sum);
				}
			}
		}
	}

	/**
	 * Converts this summary to a Map suitable for JSON serialization.
	 * Elapsed times are converted to seconds in the output.
	 */
	public Map<String, Object> toMap() {
		// Times are in seconds here, and fromMap converts them back to milliseconds.
		Map<String, Object> result = new HashMap<>();
		result.put("totalQueries", mTotalQueries);
		result.put("totalElapsedTimeSecs", getTotalElapsedTimeSecs());
		result.put("elapsedTimeByUser", getElapsedTimeByUser());
		return result;
	}

	/**
	 * Creates a summary from a Map.
	 * Supports the nested user -> nodeId -> agentType format.
	 * Elapsed times are converted from seconds back to milliseconds internally.
	 *
	 * @param theMap the map containing summary data
	 * @return a new SDUUsageSummary instance
	 */
	@SuppressWarnings("unchecked")
	public static SDUUsageSummary fromMap(Map<String, Object> theMap) {
		SDUUsageSummary aSummary = new SDUUsageSummary();

		// Parse totalQueries
		Object totalQueries = theMap.get("totalQueries");
		// A missing or non-numeric field leaves its value at zero. Nested entries that are not
		// maps or numbers are skipped without an error.
		if (totalQueries instanceof Number) {
			aSummary.mTotalQueries = ((Number) totalQueries).longValue();
		}

		// Parse totalElapsedTimeSecs (convert seconds to milliseconds)
		Object totalElapsedTimeSecs = theMap.get("totalElapsedTimeSecs");
		if (totalElapsedTimeSecs instanceof Number) {
			// Values are rounded to the nearest millisecond. For example, 1.5 s becomes 1500 ms.
			aSummary.mTotalElapsedTimeMillis = Math.round(((Number) totalElapsedTimeSecs).doubleValue() * 1000.0);
		}

		// Parse elapsedTimeByUser (supports nested user -> nodeId -> agentType format)
		Object elapsedTimeByUser = theMap.get("elapsedTimeByUser");
		if (elapsedTimeByUser instanceof Map) {
			Map<String, Object> userMap = (Map<String, Object>) elapsedTimeByUser;
			for (Map.Entry<String, Object> userEntry : userMap.entrySet()) {
				String user = userEntry.getKey();
				if (userEntry.getValue() instanceof Map) {
					Map<String, Object> nodeMap = (Map<String, Object>) userEntry.getValue();
					for (Map.Entry<String, Object> nodeEntry : nodeMap.entrySet()) {
						String nodeId = nodeEntry.getKey();
						if (nodeEntry.getValue() instanceof Map) {
							Map<String, Object> agentMap = (Map<String, Object>) nodeEntry.getValue();
							for (Map.Entry<String, Object> agentEntry : agentMap.entrySet()) {
								String agent = agentEntry.getKey();
								if (agentEntry.getValue() instanceof Number) {
									// Convert seconds to milliseconds
									long timeMillis = Math.round(((Number) agentEntry.getValue()).doubleValue() * 1000.0);
									// The totals are taken from their own fields and are not
									// checked against these nested values, so inconsistent input
									// stays inconsistent.
									aSummary.mElapsedTimeByUser
											.computeIfAbsent(user, k -> new HashMap<>())
											.computeIfAbsent(nodeId, k -> new HashMap<>())
											.put(agent, timeMillis);
								}
							}
						}
					}
				}
			}
		}

		return aSummary;
	}

}
