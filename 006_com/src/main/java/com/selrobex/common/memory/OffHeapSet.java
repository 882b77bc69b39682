/*
 * Marker type for off-heap collections with set semantics; it declares no members.
 */
package com.selrobex.common.memory;

public interface OffHeapSet<T> extends OffHeapCollection<T> {

}
