package com.selrobex.drasator.logging;

import com.selrobex.common.base.Functions2;
import com.selrobex.common.base.Predicates2;
import com.selrobex.common.inject.OptionalConstructorParam;
import com.selrobex.common.util.EnhancedProperties;
import com.selrobex.drasator.DrasatorException;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * An abstract {@link com.selrobex.drasator.logging.LogProvider} which provides convenience methods
 * to provide access to the key functionality to create a standard {@link com.selrobex.drasator.logging.LogWriter}.
 *
 */
public abstract class AbstractLogProvider implements LogProvider {
    /**
     * Factories used to create log writers for various key types
     */
    private Map<String, LogWriterFactory> mWriterFactories;

    /**
     * Factories used to create file rotation strategies for various types
     */
    private Map<String, FileRotationStrategyFactory> mStrategyFactories;

    /**
     * Construct an abstract log provider with the given log writer and file rotation strategy factories
     *
     * @param theWriterFactories the log writer type factories
     * @param theStrategyFactories the file rotation type factories
     */
    protected AbstractLogProvider(final OptionalConstructorParam<Set<LogWriterFactory>> theWriterFactories,
                                  final OptionalConstructorParam<Set<FileRotationStrategyFactory>> theStrategyFactories) {
        // Factories are keyed by getKey(). ImmutableMap.Builder.build throws
        // IllegalArgumentException if two factories share a key.
        ImmutableMap.Builder<String, LogWriterFactory> aWriterFactories = ImmutableMap.builder();
        // An absent injected set gives an empty map, so every lookup below ends in a
        // DrasatorException.
        for (LogWriterFactory aFactory : theWriterFactories.or(Collections.<LogWriterFactory>emptySet())) {
            aWriterFactories.put(aFactory.getKey(), aFactory);
        }
        mWriterFactories = aWriterFactories.build();

        ImmutableMap.Builder<String, FileRotationStrategyFactory> aStrategyFactories = ImmutableMap.builder();
        for (FileRotationStrategyFactory aFactory : theStrategyFactories.or(Collections.<FileRotationStrategyFactory>emptySet())) {
            aStrategyFactories.put(aFactory.getKey(), aFactory);
        }
        mStrategyFactories = aStrategyFactories.build();
    }

    /**
     * Create a {@link com.selrobex.drasator.logging.LogWriter} from the provided config
     *
     * @param theConfig the config
     * @param theDefaultFileName the default file to use if not provided in the config
     * @return the writer based on the config
     *
     * @throws com.selrobex.drasator.DrasatorException if there is a problem creating the log writer
     */
    protected LogWriter createLogWriter(final EnhancedProperties theConfig,
                                        final String theDefaultFileName) throws DrasatorException {
        // The log's own prefix is already stripped from theConfig, e.g. audit.type arrives here as
        // type; text when unset, as LogOptions gives the audit and access types.
        String aKey = theConfig.getProperty("type", LogOptions.LOG_FORMAT_TEXT);

        LogWriterFactory aFactory = mWriterFactories.get(aKey);
        if (aFactory == null) {
            throw new DrasatorException("No log writer factory found for type: " + aKey);
        }

        // The default is written into theConfig so that writer factories can always read "file".
        if (!theConfig.containsKey("file")) {
            theConfig.setProperty("file", theDefaultFileName);
        }

        LogWriter aWriter = aFactory.create(theConfig);

        return createRotatingLogWriter(aWriter, theConfig);
    }

    private LogWriter createRotatingLogWriter(LogWriter theBaseWriter, EnhancedProperties theConfig) throws DrasatorException {
        // Only rotation.* keys are kept, and the prefix is removed, e.g. rotation.type becomes
        // type.
        EnhancedProperties aRotationConfig = theConfig.select(Predicates2.Strings.startsWith("rotation."))
                                                      .transformKeys(Functions2.Strings.substring("rotation.".length()));

        String aRotationType = aRotationConfig.getProperty("type");

        if (aRotationType == null) {
            // Rotation keys without a type are rejected. When there are no rotation keys at all,
            // the base writer is returned unwrapped.
            if (aRotationConfig.size() > 0) {
                throw new DrasatorException("Rotation configuration does not have a type but contains other config parameters: " + aRotationConfig.keySet());
            }

            return theBaseWriter;
        }

        FileRotationStrategyFactory aFactory = mStrategyFactories.get(aRotationType);

        if (aFactory == null) {
            throw new DrasatorException("Rotation configuration uses unknown type: " + aRotationType);
        }

        // The strategy is built before the writer kind is checked, so a bad rotation config is
        // reported even for a writer that is not file-based.
        FileRotationStrategy aStrategy = aFactory.create(aRotationConfig);

        // Rotation moves the file and reopens the stream, so only a FileLogWriter can be wrapped.
        if (!(theBaseWriter instanceof FileLogWriter)) {
            throw new DrasatorException("Rotation configuration cannot be used is the underlying log writer is not file-based");
        }

        return new RotatingFileLogWriter((FileLogWriter) theBaseWriter, aStrategy);
    }
}
