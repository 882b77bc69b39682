package com.selrobex.drasator.security;

/**
 * <p>
 * This is an extension point. If you want to create your own types of resources
 * then you must create generic resource types which can be related.
 * </p>
 */
public interface GenericSecurityResourceType extends SecurityResourceType {
}
