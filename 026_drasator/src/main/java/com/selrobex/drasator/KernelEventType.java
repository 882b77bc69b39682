/*
 * Lists the kinds of kernel event and gives each a fixed integer code, from 0 to 51 in declaration
 * order with no gaps. Most of the constants are also sorted into security, admin and connection
 * groups. value and valueOf(int) convert between a constant and its code, so 14 maps to TxCommit
 * and back. The group checks are plain membership tests on the three EnumSet constants.
 */
package com.selrobex.drasator;

import java.util.EnumSet;

/**
 * <p>A type of event that occurred in Drasator</p>
 *
 */
public enum KernelEventType {

  /* Administration Events */
  
  CreateDatabase(0),
  DropDatabase(1),
  Online(2),
  Offline(3),
  Shutdown(4),
  Copy(5),
  Migrate(6),
  Optimize(7),
  GetOption(8),
  SetOption(9),
    
  /* Connection Events */

  ConnectionOpen(10),
  ConnectionClose(11),
  
  Authentication(12),
  
  /* Transaction Events */
  
  TxBegin(13),
  TxCommit(14),
  TxRollback(15),
  
  /* Update Events */
  
  DataAdd(16),
  DataRemove(17),
  DataRemoveContext(18),
  DataRemoveAll(19),
  
  Query(20),
    
  /* Security Events */

  AddUser(21),
  DeleteUser(22),

  /** @deprecated This should never have been a part of the enum. */
  @Deprecated AddGenericSecurityResource(23),
  /** @deprecated This should never have been a part of the enum. */
  @Deprecated DeleteGenericSecurityResource(24),

  ChangePassword(25),
  ChangeUserEnabled(26),

  ListUsers(27),

  GetSuperStatus(28),
  GetEnabledStatus(29),

  SetEnabledStatus(30),
  SetSuperStatus(31),

  GetUserRoles(32),
  SetUserRoles(33),
  AddUserRole(34),
  DeleteUserRole(35),

  AddRole(36),
  DeleteRole(37),
  ListRoles(38),
  GetUsersWithRole(39),

  UserPermissionGrant(40),
  UserPermissionRevoke(41),

  RolePermissionGrant(42),
  RolePermissionRevoke(43),

  GetUserPermissions(44),
  GetRolePermissions(45),
  GetEffectiveUserPermissions(46),
    
  /* Query Events */

  QueryEnd(47),
  
  /* Admin Events */
  
  Startup(48),
    
  Backup(49),
  Restore(50),
  Repair(51);

  /**
   * Authentication, QueryEnd and the two deprecated constants belong to none of the three groups,
   * so every group check returns false for them.
   */
  static final EnumSet<KernelEventType> SECURITY_EVENTS = EnumSet.of(AddUser, DeleteUser,
      ChangePassword, ChangeUserEnabled, ListUsers,
      GetSuperStatus, GetEnabledStatus, SetEnabledStatus,
      SetSuperStatus, GetUserRoles, SetUserRoles, AddUserRole, DeleteUserRole,
      AddRole, DeleteRole, ListRoles, GetUsersWithRole,
      UserPermissionGrant, UserPermissionRevoke, RolePermissionGrant,
      RolePermissionRevoke, GetUserPermissions, GetRolePermissions,
      GetEffectiveUserPermissions);

  /**
   * Startup, Backup, Restore and Repair are declared after the query codes but are grouped here,
   * so group membership does not follow declaration position.
   */
  public static EnumSet<KernelEventType> ADMIN_EVENTS = EnumSet.of(CreateDatabase, DropDatabase,
      Online, Offline, Shutdown, Copy, Migrate, Optimize, GetOption, SetOption, Startup, Backup, Restore, Repair);

  public static EnumSet<KernelEventType> CONNECTION_EVENTS = EnumSet.of(ConnectionOpen, ConnectionClose,
      TxBegin, TxCommit, TxRollback, DataAdd, DataRemove, DataRemoveAll, DataRemoveContext, Query);

  public static boolean isSecurityEvent(KernelEventType theType){
    // A null type returns false, because EnumSet.contains returns false for null.
    return SECURITY_EVENTS.contains(theType);
  }

  public static boolean isAdminEvent(KernelEventType theType){
    return ADMIN_EVENTS.contains(theType);
  }

  public static boolean isConnectionEvent(KernelEventType theType){
    return CONNECTION_EVENTS.contains(theType);
  }

  /**
   * The code equals ordinal() for every constant here, but value() and valueOf(int) read only this
   * field.
   */
  private final int mValue;

  KernelEventType(final int theValue) {
    mValue = theValue;
  }

  public int value() {
    return mValue;
  }

  /**
   * Scans all constants in order and returns the first one whose code matches, so codes must stay
   * unique. A code with no match, such as 52 or -1, throws IllegalArgumentException. The built-in
   * valueOf(String) takes a constant name instead.
   */
  public static KernelEventType valueOf(final int theValue) {
    for (KernelEventType aType : values()) {
      if (aType.value() == theValue) {
        return aType;
      }
    }

    throw new IllegalArgumentException("Unknown kernel event type");
  }

}
