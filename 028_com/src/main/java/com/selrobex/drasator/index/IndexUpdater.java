package com.selrobex.drasator.index;

import com.selrobex.drasator.index.mvcc.IndexFlushable;

/**
 * Interface for updating values in to an index.
 *
 */
public interface IndexUpdater<T> extends Indexer<T, IndexUpdater.Result>, IndexFlushable {

    /**
     * Get the update function for this updater.
     *
     * @return the update function
     */
    IndexUpdateFunction<T> getUpdateFunction();

    /**
     * {@inheritDoc}
     * Implementations use the update function of this updater.
     */
    @Override
    Result value(T theValue) throws IndexException;

    /**
     * Insert the given element in the index using the given function.
     *
     * @param theValue    the element to insert
     * @param theFunction the function to use
     * @return the results of the insertion
     */
    Result value(T theValue, IndexUpdateFunction<T> theFunction) throws IndexException;

    /**
     * Setup a listener for this update.  This needs to be called before anything else for the listener to properly
     * know what has happened.
     *
     * @param theListener the listener to use for updates
     * @return the updater for chaining
     */
    IndexUpdater<T> listener(IndexListener<T> theListener);

    /**
     * Flush any buffered or cached data to disk.
     *
     */
    @Override
    void flush() throws IndexException;

    /**
     * The possible results from the index updates.
     */
    enum Result {
        /**
         * The new element was added to the index, as either a completely new element or partial spo<br/><br/>
         * <p>E.g. In the {@code OSP} index when inserting {@code <c>,<a>,<b>} with function {@code a+b}</p>
         * <p>
         * When no such element is held in the index this results in a new {@code Triple}<br/>
         * <table>
         * <tr><td>INDEX CONTENTS</td>  <td></td>                 <td></td>                    <td></td></tr>
         * <tr><td>{@code OSP c->a=b}   <td></td> <td></td> <td>becomes</td>                   <td>{@code OSP c->a=b and c->a->b=a+b}</td></tr>
         * </table><br/>
         * <p>
         * When an indicating prefix entry is held in the index this would complete the spo<br/>
         * <table>
         * <tr><td>INDEX CONTENTS</td>  <td></td>                 <td></td>                    <td></td></tr>
         * <tr><td>{@code OSP c->a}   <td></td> <td></td> <td>becomes</td>                   <td>{@code OSP c->a=b and c->a->b=a+b}</td></tr>
         * </table><br/></p>
         */
        ADDED,
        /**
         * The element was removed from the index (as either a complete removal of the element or part of the indicating prefix (if there are no more elements under a key then the key is to be deleted).<br/>
         * <p>
         * The following are when this result could happen
         * <ul>
         * <li>when deleting (not updating) an entry</li>
         * <li>In the {@code OSP} index when inserting {@code <c>,<a>,<b>} with function {@code a-1}<br/>
         * <table>
         * <tr><td>INDEX CONTENTS</td>  <td></td>                 <td></td>               <td></td></tr>
         * <tr><td>{@code OSP c->a=b}   <td></td> <td></td> <td>becomes</td>              <td>{@code no entries for c->a}</td></tr>
         * </table><br/></li>
         * <li>when the {@code UpdateFunction} returns null which means the object should be removed from the index</li>
         * <li>when no more elements with that key will remain (so the indicating prefix is to be removed) after either
         * of the above two cases.</li>
         * </ul>
         * </p>
         */
        REMOVED,
        /**
         * the element exists and it was updated by using the {@code UpdateFunction} <i>and</i>
         * the result yielded an element <i>other</i> than the old or the update value.
         * <p>
         * For {@code UpdateFunction}s that return either the old or new values the preferred result code is one of {@link #ADDED}, {@link #REMOVED} OR {@link #IGNORED}
         * </p>
         */
        UPDATED,
        /**
         * The element was ignored because the {@code IndexUpdateFunction} returned the old value, so there no change has been made to the index.<br/>
         * <p>
         * Can happen when using {@link IndexUpdateFunctions#delete()} or {@link IndexUpdateFunctions#insert()} or
         * any other function that would return an old value for existing entries. It is also the result that should be returned when returning the old result from the update function.<br/>
         * If a user wishes to differentiate between the two results they should use a function that is in-effect informational.  This is the {@link IndexUpdateFunctions#replace()} when
         * doesn't maintain older versions of the item.
         * </p>
         */
        IGNORED,
        /**
         * No information is available about the changes made for this update.  A test is carried
         * before making a change and / or other conditions are not met.
         */
        UNKNOWN
    }
}
