/*
 * Two-constant on/off enum, matchable case-insensitively by RegisteredHint.Abstract.parseEnum.
 */
package com.selrobex.drasator.query.hints;

/**
 * Standard toggle
 *
 */
public enum Toggle {
    ON,
    OFF
}
