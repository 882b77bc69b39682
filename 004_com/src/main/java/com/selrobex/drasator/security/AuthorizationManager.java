/*
 * Declares the store of roles, role assignments, permissions and permission objects, with add,
 * delete, bulk delete, lookup and existence checks for each; every operation can raise
 * SecurityManagerException, and the interface is Disposable.
 */
package com.selrobex.drasator.security;

import com.selrobex.common.base.Disposable;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;

import java.util.List;

public interface AuthorizationManager extends Disposable {
	
	public void add(Role theRole) throws ResourceExistsException, SecurityManagerException;
	
	/**
	 * Unlike add(Role), this also declares ResourceNotFoundException besides
	 * ResourceExistsException.
	 */
	public void add(RoleAssignment theRoleAssignment) throws ResourceExistsException, ResourceNotFoundException, SecurityManagerException;
	
	/**
	 * @param thePermission the permission to add
	 * 
	 * @throws ResourceExistsException if resource exists
	 */
	public void add(PermissionResource thePermission) throws ResourceExistsException, ResourceNotFoundException, SecurityManagerException;
	
	/**
	 * Bulk form of add(PermissionResource), declaring the same three exceptions.
	 */
	public void add(List<PermissionResource> thePermissions) throws ResourceExistsException, ResourceNotFoundException, SecurityManagerException;
	
	/**
	 * The only delete here that declares ResourceInUseException.
	 */
	public void delete(Role theRole) throws ResourceNotFoundException, ResourceInUseException, SecurityManagerException;
	
	public void delete(RoleAssignment theRoleAssignment) throws ResourceNotFoundException, SecurityManagerException;
	
	public void delete(PermissionResource thePermission) throws ResourceNotFoundException, SecurityManagerException;
	
	/**
	 * These three take no argument and, unlike the single deletes, declare no
	 * ResourceNotFoundException.
	 */
	public void deleteAllRoles() throws SecurityManagerException;
	
	public void deleteAllRoleAssignments() throws SecurityManagerException;
	
	public void deleteAllPermissions() throws SecurityManagerException;
	
	/**
	 * Three overloads remove assignments chosen by user, by role, or given directly; each declares
	 * ResourceNotFoundException.
	 */
	public void deleteRoleAssignments(User theUser) throws SecurityManagerException, ResourceNotFoundException;

	public void deleteRoleAssignments(Role theRole) throws SecurityManagerException, ResourceNotFoundException;
	
	public void deleteRoleAssignments(Iterable<RoleAssignment> theRoleAssignments) throws SecurityManagerException, ResourceNotFoundException;
	
	public void deletePermissions(Iterable<PermissionResource> thePermissionResources) throws SecurityManagerException, ResourceNotFoundException;

	/**
	 * Unlike deletePermissions(Iterable), this overload declares no ResourceNotFoundException.
	 */
	public void deletePermissions(PermissionObject thePermissionObject) throws SecurityManagerException;
	
	public void clear() throws SecurityManagerException;
	
	public ImmutableSet<Role> roles() throws SecurityManagerException;
	
	/**
	 * The per-user and per-role queries declare ResourceNotFoundException, while the no-argument
	 * form declares only SecurityManagerException.
	 */
	public ImmutableSet<RoleAssignment> roleAssignments(User theUser) throws ResourceNotFoundException, SecurityManagerException;

	public ImmutableSet<RoleAssignment> roleAssignments(Role theRole) throws ResourceNotFoundException, SecurityManagerException;

	public ImmutableSet<RoleAssignment> roleAssignments() throws SecurityManagerException;
	
	/**
	 * Queries by subject; permissionsOver below queries by object, and both declare
	 * ResourceNotFoundException.
	 */
	public ImmutableSet<PermissionResource> permissionsOf(PermissionSubject thePermissionSubject) throws ResourceNotFoundException, SecurityManagerException;
	
	public ImmutableSet<PermissionResource> permissionsOver(PermissionObject thePermissionObject) throws ResourceNotFoundException, SecurityManagerException;
	
	public ImmutableSet<PermissionResource> effectiveUserPermissions(User theUser) throws ResourceNotFoundException, SecurityManagerException;

	public boolean roleExists(Role theRole) throws SecurityManagerException;

	public boolean roleAssignmentExists(RoleAssignment theRoleAssignment) throws SecurityManagerException;

	public boolean permissionExists(PermissionResource thePermissionRepresentation) throws SecurityManagerException;
	
	/**
	 * Unlike the other queries, typed as ImmutableCollection rather than ImmutableSet.
	 */
	public ImmutableCollection<PermissionResource> permissions() throws SecurityManagerException;
	
	/**
	 * Add, delete and exists for permission objects themselves, separate from the permissions that
	 * reference them.
	 */
	public void add(PermissionObject theResource) throws SecurityManagerException, ResourceExistsException;

	public void delete(PermissionObject theResource) throws SecurityManagerException, ResourceNotFoundException;

	public boolean exists(PermissionObject theSecurityResource) throws SecurityManagerException;

}
