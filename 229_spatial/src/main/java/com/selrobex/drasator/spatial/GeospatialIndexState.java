package com.selrobex.drasator.spatial;

/**
 * States for the geospatial index
 */
public enum GeospatialIndexState {

	/**
	 * Index is up to date
	 */
	Clean,

	/**
	 * Index is out of date
	 */
	Dirty,
	
	/**
	 * Index contains features that need to be removed 
	 */
	Phantoms
    
}
