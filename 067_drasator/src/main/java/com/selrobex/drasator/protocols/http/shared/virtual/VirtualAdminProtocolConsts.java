/*
 * String constants naming the path elements and query parameters of a virtual-graph admin protocol
 * over HTTP, layered on the inherited HTTP admin constants.
 */
package com.selrobex.drasator.protocols.http.shared.virtual;

import com.selrobex.drasator.protocols.http.HTTPAdminProtocolConsts;

/**
 * Extending HTTPAdminProtocolConsts lets code that implements or references this interface use
 * both the inherited names and the virtual-graph names below.
 */
public interface VirtualAdminProtocolConsts extends HTTPAdminProtocolConsts {
	// Path elements
	public static final String VIRTUAL = "virtual_graphs";
	public static final String DATA_SOURCES = "data_sources";
	public static final String DATA_SOURCE = "data_source";
	public static final String LIST = "list";
	public static final String INFO = "info";
	public static final String MAPPINGS = "mappings";
	/**
	 * These two values are camelCase while the others are snake_case; the exact text is what gets
	 * compared, so its case matters.
	 */
	public static final String MAPPINGS_STRING = "mappingsString";
	public static final String ENTITY_NAME = "entityName";

    public static final String SHARABLE = "sharable";
	public static final String AVAILABLE = "available";
	public static final String IMPORT_DB = "import_db";
	public static final String IMPORT = "import";
	public static final String SHARE = "share";
	public static final String ONLINE = "online";
	public static final String TEST_DATA_SOURCE = "test_data_source";
	public static final String TEST_NEW_CONNECTION = "test_new_connection";
    public static final String METADATA = "metadata";
    public static final String DATA_SOURCE_TYPE_DESCRIPTION = "data_source_type_description";
	public static final String REFRESH_METADATA = "refresh_metadata";
    public static final String REFRESH_METADATA_CLUSTER = "refresh_metadata_cluster";
	public static final String REFRESH_METADATA_ADDED = "refresh_metadata_added";
	public static final String REFRESH_METADATA_REMOVED = "refresh_metadata_removed";
	public static final String REFRESH_METADATA_CRC = "refresh_metadata_crc";
	public static final String REFRESH_METADATA_VG_AVAILABILITY = "refresh_metadata_vg_availability";
	public static final String REFRESH_COUNTS = "refresh_counts";

	// Query Params
	public static final String NAMED_GRAPH = "named_graph";
	public static final String REMOVE_ALL = "remove_all";
	public static final String QUERY = "query";
	public static final String DATABASE = "database";
	/**
	 * DATABASE and DB are separate names with different values, "database" and "db", so one cannot
	 * stand in for the other.
	 */
	public static final String DB = "db";
	public static final String OPTIONS = "options";
	public static final String NAME = "name";
	public static final String FORCE = "force";
	public static final String INPUT_FILE_TYPE = "input_file_type";
	public static final String INPUT_FILE = "input_file";
	public static final String COMPUTE_SOURCE = "compute_source";
	/**
	 * The value is written out as a literal, not built from VIRTUAL, so changing VIRTUAL leaves
	 * this value unchanged.
	 */
	public static final String VIRTUAL_COMPUTE = "virtual_graphs_compute";
	public static final String PARTITION_COLUMN = "partition_column";

}
