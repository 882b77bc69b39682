/*
 * Wraps another Kernel and passes each Kernel call to it unchanged, so a subclass can override
 * only the calls it wants to alter. The wrapped kernel is held in one final field. delegate()
 * returns that field and also serves Guava's ForwardingObject, whose toString reports the wrapped
 * kernel. Most methods reach the kernel through delegate(). getId, getLastCommitId, initialize,
 * getHome and getConfiguration read the field directly instead, so an override of delegate()
 * changes or blocks only the first group.
 */
package com.selrobex.drasator.pack.replication.util;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.QueryManager;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.reasoning.api.ReasoningType;
import com.selrobex.drasator.security.PermissionManager;
import com.selrobex.drasator.security.RoleManager;
import com.selrobex.drasator.security.DrasatorAuthenticationException;
import com.selrobex.drasator.security.UserManager;
import com.selrobex.drasator.util.backup.Backup;
import com.google.common.base.Function;
import com.google.common.collect.ForwardingObject;

import java.io.File;
import java.util.Collection;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.openrdf.model.Resource;

public class ForwardingKernel extends ForwardingObject implements Kernel {
    /**
     * Set once in the constructor and never replaced. No null check is made, so a null kernel
     * fails with a NullPointerException only at the first forwarded call.
     */
    private final Kernel mKernel;

    public ForwardingKernel(Kernel theKernel) {
        mKernel = theKernel;
    }

    /**
     * This is the hook subclasses override, and they may narrow its return type, to intercept
     * every call routed through it. The base version just returns the stored kernel.
     */
    @Override
    protected Kernel delegate() {
        return mKernel;
    }

    @Override
    public String getId() {
        // This reads the field rather than calling delegate(), so this method and the next four
        // bypass any delegate() override in a subclass.
        return mKernel.getId();
    }

    @Override
    public long getLastCommitId() {
        return mKernel.getLastCommitId();
    }

    @Override
    public void initialize() throws DrasatorException {
        mKernel.initialize();
    }

    @Override
    public File getHome() {
        return mKernel.getHome();
    }

    @Override
    public DrasatorConfiguration getConfiguration() {
        return mKernel.getConfiguration();
    }

    @Override
    public QueryManager getQueryManager() {
        // From here on, each method goes through delegate(), so an override that throws there
        // stops these calls before the kernel is reached.
        return delegate().getQueryManager();
    }

    @Override
    public UserManager getUserManager() {
        return delegate().getUserManager();
    }

    @Override
    public RoleManager getRoleManager() {
        return delegate().getRoleManager();
    }

    @Override
    public PermissionManager getPermissionManager() {
        return delegate().getPermissionManager();
    }

    @Override
    public org.apache.shiro.mgt.SecurityManager getSecurityManager() {
        return delegate().getSecurityManager();
    }

    @Override
    public String createDatabase(Metadata theDbOptions) throws DrasatorException {
        return delegate().createDatabase(theDbOptions);
    }

    @Override
    public String createDatabase(Metadata theDbOptions, Function<File, Resource> theContexts, File... toFilesToBulkLoad) throws DrasatorException {
        // The varargs array is passed on as one array, so the wrapped kernel receives the same
        // files, or an empty array when none are given.
        return delegate().createDatabase(theDbOptions, theContexts, toFilesToBulkLoad);
    }

    @Override
    public Collection<String> list() throws DrasatorException {
        return delegate().list();
    }

    @Override
    public void shutdown() throws DrasatorException {
        delegate().shutdown();
    }

    @Override
    public String restore(File theBackupDir, boolean theOverwrite, String theName) throws DrasatorException {
        return delegate().restore(theBackupDir, theOverwrite, theName);
    }

    @Override
    public String restore(Backup theBackup, boolean theOverwrite, String theName, boolean theKeepOriginalCreator) throws DrasatorException {
        return delegate().restore(theBackup, theOverwrite, theName, theKeepOriginalCreator);
    }

    @Override
    public String backup(String theDb) throws DrasatorException {
        return delegate().backup(theDb);
    }

    @Override
    public String backup(String theDb, File theLocation) throws DrasatorException {
        return delegate().backup(theDb, theLocation);
    }

    @Override
    public Backup backup(String theDb, Backup.BackupSink theBackupSink) throws DrasatorException {
        return delegate().backup(theDb, theBackupSink);
    }

    @Override
    public void copy(String theFrom, String theTo) throws DrasatorException {
        delegate().copy(theFrom, theTo);
    }

    @Override
    public void drop(String theDb) throws DrasatorException {
        delegate().drop(theDb);
    }

    @Override
    public boolean migrate(String theDb) throws DrasatorException {
        return delegate().migrate(theDb);
    }

    @Override
    public String online(String theDbName) throws DrasatorException {
        return delegate().online(theDbName);
    }

    @Override
    public String offline(String theDbName, long theTime, TimeUnit theTimeUnit) throws DrasatorException {
        // The time value and its unit are forwarded as given, with no conversion here.
        return delegate().offline(theDbName, theTime, theTimeUnit);
    }

    @Override
    public void optimize(String theDbName) throws DrasatorException {
        delegate().optimize(theDbName);
    }

    @Override
    public Metadata getOptions(String theDb, Set<MetaProperty<?>> theOptions) throws DrasatorException {
        return delegate().getOptions(theDb, theOptions);
    }

    @Override
    public <T> void setOption(String theDb, MetaProperty<T> theProperty, T theValue) throws DrasatorException {
        // The type parameter ties the value to the property's type at compile time. The forwarder
        // adds no check of its own.
        delegate().setOption(theDb, theProperty, theValue);
    }

    @Override
    public DatabaseConnection getConnection(String theDb, UUID theTxId, ReasoningType theReasoningType, boolean theMustHaveReadPerms) throws DrasatorException {
        return delegate().getConnection(theDb, theTxId, theReasoningType, theMustHaveReadPerms);
    }

    @Override
    public Options authenticate(String theName, ReasoningType theReasoningType) throws DrasatorException {
        return delegate().authenticate(theName, theReasoningType);
    }

    @Override
    public void login(String theIP, String theUser, char[] thePassword) throws DrasatorAuthenticationException {
        // The caller's password array is passed by reference, not copied, so the wrapped kernel
        // sees and can clear that same array.
        delegate().login(theIP, theUser, thePassword);
    }

    @Override
    public void logout() {
        // This is routed through delegate() like the others, which is why TestKernel overrides it
        // to get past its fail mode.
        delegate().logout();
    }
}
