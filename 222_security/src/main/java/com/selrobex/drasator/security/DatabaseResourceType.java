package com.selrobex.drasator.security;

/**
 * A database resource type.
 */
public interface DatabaseResourceType extends SecurityResourceType {

}
