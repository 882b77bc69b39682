/*
 * Maps one JSON line of the SDU usage log to a bean: top-level keys are bound by their upper-case
 * names, and a QUERY object becomes a nested QueryDetails whose lower-case keys are bound through
 * its getters and setters. Both classes omit null fields when written, so an event without a query
 * is written without a QUERY key. The primitive long fields are always written and stay 0 when
 * absent from the input.
 */
package com.selrobex.drasator.util.report.sdu;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Jackson POJO for deserializing SDU usage log lines.
 * <p>
 * A representative example (database, user and agent names
 * replaced for illustration):
 *
 * <pre>
 * {"EPOCH":1771963019909,"EVENT":"ACCESS_GRANTED","DATABASE":"db2","USER":"user1","AGENT":"snarl","NODE":"node1"}
 * {"EPOCH":1771963019915,"EVENT":"QUERY","DATABASE":"db2","USER":"user1","AGENT":"snarl","NODE":"node1","QUERY":{"query":"select * { ?s ?p ?o }","elapsedTimeMillis":1,"queryType":"SELECT_PORTION"}}
 * </pre>
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SDUUsageEvent {

    /**
     * A primitive long, so a line without EPOCH leaves 0 rather than null, and NON_NULL never
     * omits it.
     */
    @JsonProperty("EPOCH")
    private long epoch;

    @JsonProperty("EVENT")
    private String event;

    @JsonProperty("DATABASE")
    private String database;

    @JsonProperty("USER")
    private String user;

    @JsonProperty("AGENT")
    private String agent;

    @JsonProperty("NODE")
    private String node;

    /**
     * Null for events that carry no query, like the ACCESS_GRANTED line above.
     */
    @JsonProperty("QUERY")
    private QueryDetails query;

    public long getEpoch() {
        return epoch;
    }

    public void setEpoch(long theEpoch) {
        epoch = theEpoch;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String theEvent) {
        event = theEvent;
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String theDatabase) {
        database = theDatabase;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String theUser) {
        user = theUser;
    }

    public String getAgent() {
        return agent;
    }

    public void setAgent(String theAgent) {
        agent = theAgent;
    }

    public String getNode() {
        return node;
    }

    public void setNode(String theNode) {
        node = theNode;
    }

    public QueryDetails getQuery() {
        return query;
    }

    public void setQuery(QueryDetails theQuery) {
        query = theQuery;
    }

    /**
     * Nested query details of an event.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class QueryDetails {

        /**
         * No annotation is needed because the bean property names already match the lower-case
         * keys inside QUERY, such as query and queryType.
         */
        private String query;

        /**
         * Stays 0 when elapsedTimeMillis is missing from the line.
         */
        private long elapsedTimeMillis;

        private String queryType;

        public String getQuery() {
            return query;
        }

        public void setQuery(String theQuery) {
            query = theQuery;
        }

        public long getElapsedTimeMillis() {
            return elapsedTimeMillis;
        }

        public void setElapsedTimeMillis(long theElapsedTimeMillis) {
            elapsedTimeMillis = theElapsedTimeMillis;
        }

        public String getQueryType() {
            return queryType;
        }

        public void setQueryType(String theQueryType) {
            queryType = theQueryType;
        }
    }
}
