/*
 * Builds log writers from properties. The constructor indexes the injected writer factories and
 * rotation-strategy factories by their keys. createLogWriter then picks a writer factory by the
 * "type" property and fills in a default "file". createRotatingLogWriter wraps the result in a
 * RotatingFileLogWriter only when "rotation." settings are present.
 */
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

public abstract class AbstractLogProvider implements LogProvider {

    private Map<String, LogWriterFactory> mWriterFactories;

    private Map<String, FileRotationStrategyFactory> mStrategyFactories;

    protected AbstractLogProvider(OptionalConstructorParam<Set<LogWriterFactory>> theWriterFactories, OptionalConstructorParam<Set<FileRotationStrategyFactory>> theStrategyFactories) {
        ImmutableMap.Builder<String, LogWriterFactory> aWriterFactories = ImmutableMap.builder();
        // An absent parameter yields an empty map. Two factories sharing a key make build() throw,
        // because Guava's ImmutableMap rejects duplicate keys.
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

    protected LogWriter createLogWriter(EnhancedProperties theConfig, String theDefaultFileName) throws DrasatorException {
        String aKey = theConfig.getProperty("type");

        if (aKey == null) {
            throw new DrasatorException("No log writer type defined");
        }

        LogWriterFactory aFactory = mWriterFactories.get(aKey);

        if (aFactory == null) {
            throw new DrasatorException("No log writer factory found for type: " + aKey);
        }

        // This writes the default into the caller's properties object, so the default file name
        // stays visible to the factory and to the rotation step.
        if (!theConfig.containsKey("file")) {
            theConfig.setProperty("file", theDefaultFileName);
        }

        LogWriter aWriter = aFactory.create(theConfig);

        LogWriter aRotatingWriter = createRotatingLogWriter(aWriter, theConfig);

        return aRotatingWriter;
    }

    private LogWriter createRotatingLogWriter(LogWriter theBaseWriter, EnhancedProperties theConfig) throws DrasatorException {
        // The prefix is stripped, so "rotation.type=daily" becomes "type=daily" in the sub-config
        // handed to the strategy factory.
        EnhancedProperties aRotationConfig = theConfig.select(Predicates2.Strings.startsWith("rotation."))
                                                      .transformKeys(Functions2.Strings.substring("rotation.".length()));

        String aRotationType = aRotationConfig.getProperty("type");

        // No rotation keys at all means the base writer is returned unwrapped. Rotation keys
        // without a "type" are rejected rather than ignored.
        if (aRotationType == null) {
            if (aRotationConfig.size() > 0) {
                throw new DrasatorException("Rotation configuration does not have a type but contains other config parameters: " + aRotationConfig.keySet());
            }
            return theBaseWriter;
        }

        FileRotationStrategyFactory aFactory = mStrategyFactories.get(aRotationType);

        if (aFactory == null) {
            throw new DrasatorException("Rotation configuration uses unknown type: " + aRotationType);
        }

        FileRotationStrategy aStrategy = aFactory.create(aRotationConfig);

        // This check runs after the strategy is created, so an invalid rotation config is reported
        // before a non-file writer is.
        if (!(theBaseWriter instanceof FileLogWriter)) {
            throw new DrasatorException("Rotation configuration cannot be used is the underlying log writer is not file-based");
        }

        return new RotatingFileLogWriter((FileLogWriter) theBaseWriter, aStrategy);
    }
}
