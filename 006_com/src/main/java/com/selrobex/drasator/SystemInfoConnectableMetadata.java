package com.selrobex.drasator;

import com.selrobex.drasator.db.ConnectableMetadata;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link com.selrobex.drasator.metadata.Metadata} which is connected directly to a {@link SystemInfo}. All calls to {@link #get()} and {@link #get(com.selrobex.drasator.metadata.MetaProperty)}
 * and {@link #set} are directly passed on to the {@link SystemInfo} instance.
 */
public final class SystemInfoConnectableMetadata implements ConnectableMetadata {

    /**
     * Logger
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(SystemInfoConnectableMetadata.class);

    /**
     * The system info holding the options of the database
     */
    private final SystemInfo mSystemInfo;

    /**
     * The name of the database to whom the options will be get/set
     */
    private final String mName;

    /**
     * Create a new system info connectable property wrapper that will get and set values
     * from the specified {@code SystemInfo} for the database specified.
     *
     * @param theSystemInfo the info instance
     * @param theName       the name of the database
     */
    public SystemInfoConnectableMetadata(final SystemInfo theSystemInfo, final String theName) {
        // The database is looked up by name on each call, so it reads whatever SystemInfo holds at
        // that moment.
        mSystemInfo = theSystemInfo;
        mName = theName;
    }

    /**
     * {@inheritDoc}
     */
    public Metadata get() {
        try {
            // Copying, then making it immutable, keeps callers from changing the stored options
            // through the returned value.
            return mSystemInfo.getInfo(mName).getOptions().copy().immutable();
        }
        catch (DrasatorException e) {
            // A lookup failure is logged without the exception and reported as empty metadata, so
            // callers cannot tell it apart from a database with no options.
            LOGGER.error("There was an error while trying to retrieve the options for the database '{}'", mName);
        }
        return Metadata.empty();
    }

    /**
     * {@inheritDoc}
     */
    public <V> V get(final MetaProperty<V> theProperty) {
        try {
            return mSystemInfo.getInfo(mName).getOptions().get(theProperty);
        }
        catch (DrasatorException e) {
            LOGGER.error("There was an error while trying to retrieve the options for the database '{}'", mName);
        }
        // On a lookup failure the property's default is returned, which looks the same as an unset
        // option.
        return theProperty.getDefaultValue();
    }

    /**
     * {@inheritDoc}
     */
    public <V> void set(final MetaProperty<V> theProperty, final V theValue) throws DrasatorException {
        // Unlike the getters, failures here propagate to the caller.
        mSystemInfo.set(mName, theProperty, theValue);
    }
}
