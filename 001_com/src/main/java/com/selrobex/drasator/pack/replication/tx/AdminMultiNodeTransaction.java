/*
 * Declares administrative operations run across the cluster's nodes, each returning a
 * MultiNodeExecutionResult that maps node names to their results and to their exceptions. The
 * operations cover database lifecycle and settings, users, roles and permissions, running queries,
 * and shutdown. Callers decide success per call by checking isSuccess or calling assertSuccess on
 * the returned result, which throws the first node exception when any node failed.
 */
package com.selrobex.drasator.pack.replication.tx;

import com.selrobex.drasator.QueryInfo;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.security.Permission;

import java.io.File;
import java.nio.file.Path;
import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import com.drasator.stark.Resource;

/**
 * An administrative multi-node consistent operation coordinator between nodes
 *
 */
public interface AdminMultiNodeTransaction {

    /**
     * Takes the id of an existing transaction and yields no per-node value.
     */
    MultiNodeExecutionResult<Void> updateAdminTx(UUID txId);

    MultiNodeExecutionResult<String> createDatabase(Metadata metadata);
    /**
     * Besides metadata, takes an offline flag, a mapper turning each data Path into a Resource,
     * and the data paths to load.
     */
    MultiNodeExecutionResult<String> createDatabase(Metadata metadata, boolean toOffline, Function<Path, Resource> pathMapper, Path... data);
    /**
     * Per-node results are strings.
     */
    MultiNodeExecutionResult<String> backup(String dbName, File file);
    MultiNodeExecutionResult<String> restore(File file, boolean isOffline, String db);
    MultiNodeExecutionResult<Void> copy(String fromDb, String toDb);
    MultiNodeExecutionResult<Void> drop(String dbName);
    MultiNodeExecutionResult<Boolean> repair(String dbName);
    MultiNodeExecutionResult<String> online(String dbName);
    /**
     * The wait bound for taking a database offline is given as an amount plus its unit, with a
     * quick flag.
     */
    MultiNodeExecutionResult<String> offline(String dbName, long timeout, TimeUnit unit, boolean quick);
    MultiNodeExecutionResult<Void> optimize(String dbName);

    <T> MultiNodeExecutionResult<Void> setOption(String dbName, MetaProperty<T> metaProperty, T t);

    /**
     * Passwords are passed as char arrays, here and in changePassword.
     */
    MultiNodeExecutionResult<Void> addUser(String username, boolean active, char[] pass);
    MultiNodeExecutionResult<Void> deleteUser(String username);
    MultiNodeExecutionResult<Void> changePassword(String username, char[] pass);
    MultiNodeExecutionResult<Void> setUserRoles(String user, Collection<String> roles);
    MultiNodeExecutionResult<Void> addUserRole(String user, String role);
    MultiNodeExecutionResult<Void> deleteUserRole(String user, String role);
    MultiNodeExecutionResult<Void> setUserEnabled(String user, boolean active);
    MultiNodeExecutionResult<Void> addRolePerm(Permission permission);
    MultiNodeExecutionResult<Void> deleteRolePerm(Permission permission);
    MultiNodeExecutionResult<Void> addUserPerm(Permission permission);
    MultiNodeExecutionResult<Void> deleteUserPerm(Permission permission);
    /**
     * Role operations return a result of unspecified value type.
     */
    MultiNodeExecutionResult<?> addRole(String role);
    MultiNodeExecutionResult<?> deleteRole(String role, boolean overwrite);

    /**
     * Each node's entry is a raw Collection of its queries.
     */
    MultiNodeExecutionResult<Collection> getAllQueries();
    MultiNodeExecutionResult<QueryInfo> getQuery(String id);
    /**
     * Each node reports a Boolean for the kill request.
     */
    MultiNodeExecutionResult<Boolean> killQuery(String id);

    /**
     * Asks the nodes to shut down; the value type is unspecified.
     */
    MultiNodeExecutionResult<?> shutdown();

}
