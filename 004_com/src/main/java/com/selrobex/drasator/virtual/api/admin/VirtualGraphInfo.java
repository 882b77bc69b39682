package com.selrobex.drasator.virtual.api.admin;

import com.selrobex.drasator.virtual.api.VirtualGraph;

/**
 * Contains information about a virtual graph
 *
 */
public class VirtualGraphInfo {

	/**
	 * All fields are final and set once, so an instance is a snapshot; availability is not
	 * refreshed after construction.
	 */
	private final String mName;
	private final String mDataSourceName;
	private final String mDatabase;
	private final boolean mAvailable;

	/**
	 * Constructor taking the name of the virtual graph, its database (where it's located) and whether or not it's available.
	 *
	 * @param name the name of the virtual graph
	 * @param database the database where the virtual graph is located
	 * @param available if the virtual graph is available for queries
	 */
	public VirtualGraphInfo(final String name, final String database, final boolean available) {
		this(name, null, database, available);
	}

	/**
	 * Constructor also taking the name of the data source the virtual graph reads from ({@code null} if unknown).
	 */
	public VirtualGraphInfo(final String name, final String dataSourceName, final String database, final boolean available) {
		mName = name;
		mDataSourceName = dataSourceName;
		mDatabase = database;
		mAvailable = available;
	}

	/**
	 * Return the name of the data source of the virtual graph, or {@code null} if it is not known.
	 */
	public String getDataSourceName() {
		return mDataSourceName;
	}

	/**
	 * Return the name of the virtual graph associated with this instance.
	 * <p>
	 * The name is the string used when constructing the IRI of the virtual graph.
	 */
	public String getName() {
		return mName;
	}

	/**
	 * Return the IRI of virtual graph associated with this instance.
	 * <br/>
	 * <p>
	 * In order to convert the name of the virtual graph into a proper IRI, we assume that the name is a valid path
	 * component of an IRI.
	 * </p>
	 * @return the IRI of virtual graph name
	 */
	public String getIri(){
		// Built from the name on every call rather than stored, so the IRI always follows mName.
		return VirtualGraph.term(mName).toString();
	}

	/**
	 * Return the name of the database of the virtual graph associated with this instance.
	 *
	 * @return the database name
	 */
	public String getDatabase() {
		return mDatabase;
	}

	/**
	 * Return {@code true} if the virtual graph is available.
	 *
	 * @return {@code true} if the virtual graph is available
	 */
	public boolean isAvailable() {
		return mAvailable;
	}

	@Override
	public String toString() {
		// Only the name is printed; database and availability never appear in logs or joined
		// strings.
		return mName;
	}

	public static VirtualGraphInfo toVirtualGraphInfo(VirtualGraph vg){
		// A null graph yields null rather than an exception, so callers must check the result.
		return vg == null? null : new VirtualGraphInfo(
				vg.getName(),
				vg.getDataSourceName() == null ? null : vg.getDataSourceName().toString(),
				vg.getDatabase(),
				vg.isAvailable()
		);
	}
}
