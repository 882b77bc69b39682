/*
 * Five service capability flags, declared as constants without state.
 */
package com.selrobex.drasator.plan.eval.service;

public enum ServiceFeature {


    SPARQL_BODY,

    REMOTE_CALL,

    SUPPORTS_JOINS,

    JOINED_ARG_ORDER,

    BATCHED_JOIN
}
