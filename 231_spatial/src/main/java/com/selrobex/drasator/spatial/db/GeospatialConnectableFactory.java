/*
 * Creates a GeospatialConnectable for a database when its metadata enables spatial support, and
 * returns empty otherwise. The spatial index is kept in memory when the RDF index has no location,
 * and otherwise in a "spatial" subdirectory of that location. restore ignores the backup and the
 * stream; it marks the index dirty so that initialize rebuilds it from the restored RDF index.
 */
package com.selrobex.drasator.spatial.db;

import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.drasator.db.ConnectableFactory;
import com.selrobex.drasator.db.ConnectableMetadata;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.spatial.GeospatialIndex;
import com.selrobex.drasator.spatial.GeospatialIndexFactory;
import com.selrobex.drasator.util.backup.Backup;
import com.google.inject.Inject;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.selrobex.drasator.spatial.GeospatialOptions.SPATIAL_ENABLED;
import static com.selrobex.drasator.spatial.GeospatialOptions.SPATIAL_INDEX_DIRTY;
import static com.selrobex.drasator.spatial.GeospatialOptions.SPATIAL_PRECISION;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * <p>A plugin that will add spatial capabilities
 * to a database.</p>
 */
final class GeospatialConnectableFactory implements ConnectableFactory<GeospatialConnectable> {

	private static final Logger LOGGER = LoggerFactory.getLogger(GeospatialConnectableFactory.class);

	private final GeospatialIndexFactory mGeospatialIndexFactory;

	private final CancellationManager mCancellationManager;

	private final MetricRegistry mMetricRegistry;

	@Inject
	public GeospatialConnectableFactory(final GeospatialIndexFactory theGeospatialIndexFactory, final CancellationManager theCancellationManager, final MetricRegistry theMetricRegistry) {
		this.mGeospatialIndexFactory = theGeospatialIndexFactory;
		this.mCancellationManager = theCancellationManager;
		this.mMetricRegistry = theMetricRegistry;
	}

	@Override
	public Optional<GeospatialConnectable> create(ConnectableMetadata theMetadata, Index theIndex) throws Exception {
		checkNotNull(theIndex, "Must provide an RDF index");
		// With SPATIAL_ENABLED off, no spatial index is opened and the database has no spatial
		// connectable.
		if (theMetadata.get(SPATIAL_ENABLED)) {
			Path aLocation = theIndex.getLocation();
			LOGGER.debug("Creating a {} spatial index with {} precision",
						 (aLocation == null ? "memory" : "disk"),
						 theMetadata.get(SPATIAL_PRECISION));

			GeospatialIndex aSpatialIndex;
			if (aLocation == null) {
				aSpatialIndex = mGeospatialIndexFactory.open(theMetadata);
			}
			else {
				Path aGeoIndex = aLocation.resolve("spatial");
				// createDirectories does nothing when the directory already exists, so reopening a
				// database opens its existing spatial index.
				Files.createDirectories(aGeoIndex);
				aSpatialIndex = mGeospatialIndexFactory.open(aGeoIndex.toFile(), theMetadata);
			}

			return Optional.of(new GeospatialConnectable(aSpatialIndex, theIndex, theMetadata, mCancellationManager, mMetricRegistry));
		} else {
			return Optional.empty();
		}
	}

	@Override
	public Optional<GeospatialConnectable> restore(ConnectableMetadata theMetadata, Index theIndex, final Backup theBackup, final PrintStream theStream) throws Exception {
		// The flag is stored before create, so the new connectable's constructor reads true and
		// its initialize runs a full rebuild.
		theMetadata.set(SPATIAL_INDEX_DIRTY, true);
		return create(theMetadata, theIndex);
	}
}
