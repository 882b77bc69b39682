/*
 * Enumerates two memory management modes: NATIVE and JVM.
 */
package com.selrobex.memory;

public enum MemoryManagement {
    NATIVE,
    JVM;
}
