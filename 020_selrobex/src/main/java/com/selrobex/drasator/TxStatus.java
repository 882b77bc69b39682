/*
 * States a transaction can report: idle or running.
 */
package com.selrobex.drasator;

public enum TxStatus {
    IDLE,
    RUNNING,
}
