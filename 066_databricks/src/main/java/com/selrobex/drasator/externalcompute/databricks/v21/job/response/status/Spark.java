/*
 * Serializable type with no properties; field auto-detection is off, so Jackson binds nothing
 * through fields.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.response.status;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.io.Serializable;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE;

@JsonAutoDetect(fieldVisibility = NONE)
public class Spark implements Serializable {}
