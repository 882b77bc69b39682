package com.selrobex.drasator.index;

/**
 * <p>Contract for a count index that can be modified, see {@link MutableNaryIndex}.</p>
 *
 */
public interface MutableCountIndex<T extends IndexCount> extends NaryCountIndex<T>, MutableNaryIndex<T> {

    /**
     * <p>Returns an {@link IndexUpdater} for inserting {@code T}s</p>
     */
    IndexUpdater<T> update();
}
