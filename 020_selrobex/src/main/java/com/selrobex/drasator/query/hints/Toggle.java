/*
 * Maps a boolean to the matching ON or OFF value.
 */
package com.selrobex.drasator.query.hints;

public enum Toggle {
    ON, OFF;

    public static Toggle from(boolean value){
        return value ? ON : OFF;
    }
}
