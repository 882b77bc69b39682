/*
 * Defines the message and payload types of the annex graph service, each constant carrying an int
 * code from Consts in the block 2000 to 2011. Every constant is both a MessageType and a Datatype,
 * so one constant can name both the handler message and the request body type of a route.
 * valueOf(int) maps a code back to its constant, and the contains methods test membership in the
 * set of all constants.
 */
package com.selrobex.drasator.protocols.http.annex;

import com.selrobex.common.protocols.rpc.Datatype;
import com.selrobex.common.protocols.rpc.MessageType;
import com.google.common.collect.Range;

import java.util.EnumSet;

/**
 * <p>Message and data types of the annex graph service.</p>
 */
public enum GraphServicePacketTypes implements MessageType, Datatype{
	GetGenericResource (Consts.GET_GENERIC_RESOURCE),
	CreateGenericResource (Consts.CREATE_GENERIC_RESOURCE),
	UpdateGenericResource (Consts.UPDATE_GENERIC_RESOURCE),
	DeleteGenericResource (Consts.DELETE_GENERIC_RESOURCE),
	
	GetCollection (Consts.GET_COLLECTION),
	GetCollectionByProperty (Consts.GET_COLLECTION_BY_PROPERTY),
	GetResource(Consts.GET_RESOURCE),
	CreateResource (Consts.CREATE_RESOURCE),
	UpdateResource (Consts.UPDATE_RESOURCE),
	PatchResource (Consts.PATCH_RESOURCE),
	DeleteResource (Consts.DELETE_RESOURCE),
	Namespaces (Consts.NAMESPACES);
	
	/**
	 * Each code is BASE plus an offset. NAMESPACES is 2010 and PATCH_RESOURCE is 2011, so the
	 * numeric order differs from the order in which the constants are declared above.
	 */
	public interface Consts {
		int BASE = 2000;
		
		int GET_GENERIC_RESOURCE=BASE + 0;
		int CREATE_GENERIC_RESOURCE=BASE + 1;
		int UPDATE_GENERIC_RESOURCE=BASE + 2;
		int DELETE_GENERIC_RESOURCE=BASE + 3;
		
		int GET_COLLECTION=BASE + 4;
		int GET_COLLECTION_BY_PROPERTY=BASE + 5;
		
		int GET_RESOURCE=BASE + 6;
		int CREATE_RESOURCE=BASE + 7;
		int UPDATE_RESOURCE=BASE + 8;
		int DELETE_RESOURCE=BASE + 9;
		
		int NAMESPACES=BASE + 10;
		int PATCH_RESOURCE=BASE + 11;
	
	}

	private static final EnumSet<GraphServicePacketTypes> TYPES = EnumSet.allOf(GraphServicePacketTypes.class);
	/**
	 * Closed range from BASE to PATCH_RESOURCE, that is 2000 to 2011. It stays correct only while
	 * PATCH_RESOURCE is the highest code, so any new code above it must also move this bound.
	 */
	public static final Range<Integer> VALUE_RANGE = Range.closed(Consts.BASE, Consts.PATCH_RESOURCE);
	
	private final int mValue;
	
	private GraphServicePacketTypes (int theValue) {
		mValue = theValue;
	}
	
	/* (non-Javadoc)
	 * @see com.selrobex.common.protocols.rpc.MessageType#value()
	 */
	@Override
	public int value() {
		return mValue;
	}
	
	/**
	 * Returns true only for constants of this enum; any other MessageType implementation, or null,
	 * gives false.
	 */
	public static boolean contains(MessageType theMessageType) {
		return TYPES.contains(theMessageType);
	}
	
	public static boolean contains(Datatype theType) {
		return TYPES.contains(theType);
	}
	
	/**
	 * Overloads the implicit String-based valueOf. For example, 2008 returns UpdateResource, while
	 * any code outside the cases, such as 2012 or 1999, throws IllegalArgumentException.
	 */
	public static MessageType valueOf(int theValue) {
		switch (theValue) {
			case Consts.GET_GENERIC_RESOURCE : 
				return GetGenericResource;
			case Consts.CREATE_GENERIC_RESOURCE: 
				return CreateGenericResource;
			case Consts.UPDATE_GENERIC_RESOURCE : 
				return UpdateGenericResource;
			case Consts.DELETE_GENERIC_RESOURCE : 
				return DeleteGenericResource;
			
			case Consts.GET_COLLECTION : 
				return GetCollection;
			case Consts.GET_COLLECTION_BY_PROPERTY : 
				return GetCollectionByProperty;
			case Consts.GET_RESOURCE: 
				return GetResource;
			case Consts.CREATE_RESOURCE : 
				return CreateResource;
			case Consts.UPDATE_RESOURCE : 
				return UpdateResource;
			case Consts.DELETE_RESOURCE : 
				return DeleteResource;
			case Consts.PATCH_RESOURCE : 
				return PatchResource;
			case Consts.NAMESPACES: 
				return Namespaces;
			 default : 
				 throw new IllegalArgumentException("Unknown message value type: " + theValue);
		}
	}
	
	
}
