/*
 * Lets an LdapContext be used in try-with-resources by implementing AutoCloseable over it, with
 * every LdapContext, DirContext and Context method forwarded unchanged to the one wrapped context.
 * The wrapper keeps no state of its own, so controls, environment changes and the connection
 * itself are shared with anyone else holding the same underlying context. Results such as search
 * enumerations and subcontexts come back unwrapped, so closing them stays the caller's job.
 */
package com.selrobex.drasator.security.ldap;

import java.util.Hashtable;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.ExtendedRequest;
import javax.naming.ldap.ExtendedResponse;
import javax.naming.ldap.LdapContext;

/**
 * Wraps a LDAP context to make it AutoCloseable.
 */
public class AutoCloseableLdapContext implements LdapContext, AutoCloseable {

    /**
     * Every call, close included, goes to this delegate; nothing records a close, so calls made
     * after close reach the already closed context.
     */
    private final LdapContext mLdapContext;

    /**
     * Package-private, so only code in this ldap package creates wrappers; the context is stored
     * as given with no null check, so a null shows up as a NullPointerException on first use.
     */
    AutoCloseableLdapContext(final LdapContext ldapContext) {
        mLdapContext = ldapContext;
    }

    /**
     * Declares NamingException instead of AutoCloseable's broader Exception, so try-with-resources
     * callers handle only NamingException from closing.
     */
    @Override
    public void close() throws NamingException {
        mLdapContext.close();
    }

    /**
     * The extended operation runs over the shared connection, and its response is returned just as
     * the delegate gives it.
     */
    @Override
    public ExtendedResponse extendedOperation(final ExtendedRequest request) throws NamingException {
        return mLdapContext.extendedOperation(request);
    }

    /**
     * The new LdapContext is the delegate's own instance, not a wrapper, so this object's close
     * does not reach it and it needs its own close.
     */
    @Override
    public LdapContext newInstance(final Control[] requestControls) throws NamingException {
        return mLdapContext.newInstance(requestControls);
    }

    /**
     * Reconnecting changes the one underlying connection, so other holders of the same context see
     * the new connection controls as well.
     */
    @Override
    public void reconnect(final Control[] connCtls) throws NamingException {
        mLdapContext.reconnect(connCtls);
    }

    @Override
    public Control[] getConnectControls() throws NamingException {
        return mLdapContext.getConnectControls();
    }

    /**
     * Request controls stay set on the delegate and apply to its later operations, whether those
     * come through this wrapper or not.
     */
    @Override
    public void setRequestControls(final Control[] requestControls) throws NamingException {
        mLdapContext.setRequestControls(requestControls);
    }

    @Override
    public Control[] getRequestControls() throws NamingException {
        return mLdapContext.getRequestControls();
    }

    /**
     * Response controls reflect the last operation run on the delegate, which may have been issued
     * outside this wrapper.
     */
    @Override
    public Control[] getResponseControls() throws NamingException {
        return mLdapContext.getResponseControls();
    }

    /**
     * The Name and String overloads here and below are forwarded separately, with no conversion
     * between the two forms.
     */
    @Override
    public Attributes getAttributes(final Name name) throws NamingException {
        return mLdapContext.getAttributes(name);
    }

    @Override
    public Attributes getAttributes(final String name) throws NamingException {
        return mLdapContext.getAttributes(name);
    }

    @Override
    public Attributes getAttributes(final Name name, final String[] attrIds) throws NamingException {
        return mLdapContext.getAttributes(name, attrIds);
    }

    @Override
    public Attributes getAttributes(final String name, final String[] attrIds) throws NamingException {
        return mLdapContext.getAttributes(name, attrIds);
    }

    /**
     * mod_op is passed through without a range check, so the delegate decides which values it
     * accepts.
     */
    @Override
    public void modifyAttributes(final Name name, final int mod_op, final Attributes attrs) throws NamingException {
        mLdapContext.modifyAttributes(name, mod_op, attrs);
    }

    @Override
    public void modifyAttributes(final String name, final int mod_op, final Attributes attrs) throws NamingException {
        mLdapContext.modifyAttributes(name, mod_op, attrs);
    }

    @Override
    public void modifyAttributes(final Name name, final ModificationItem[] mods) throws NamingException {
        mLdapContext.modifyAttributes(name, mods);
    }

    @Override
    public void modifyAttributes(final String name, final ModificationItem[] mods) throws NamingException {
        mLdapContext.modifyAttributes(name, mods);
    }

    @Override
    public void bind(final Name name, final Object obj, final Attributes attrs) throws NamingException {
        mLdapContext.bind(name, obj, attrs);
    }

    @Override
    public void bind(final String name, final Object obj, final Attributes attrs) throws NamingException {
        mLdapContext.bind(name, obj, attrs);
    }

    @Override
    public void rebind(final Name name, final Object obj, final Attributes attrs) throws NamingException {
        mLdapContext.rebind(name, obj, attrs);
    }

    @Override
    public void rebind(final String name, final Object obj, final Attributes attrs) throws NamingException {
        mLdapContext.rebind(name, obj, attrs);
    }

    /**
     * Subcontexts created here come back as the delegate's DirContext, not wrapped, so they are
     * not AutoCloseable through this class.
     */
    @Override
    public DirContext createSubcontext(final Name name, final Attributes attrs) throws NamingException {
        return mLdapContext.createSubcontext(name, attrs);
    }

    @Override
    public DirContext createSubcontext(final String name, final Attributes attrs) throws NamingException {
        return mLdapContext.createSubcontext(name, attrs);
    }

    @Override
    public DirContext getSchema(final Name name) throws NamingException {
        return mLdapContext.getSchema(name);
    }

    @Override
    public DirContext getSchema(final String name) throws NamingException {
        return mLdapContext.getSchema(name);
    }

    @Override
    public DirContext getSchemaClassDefinition(final Name name) throws NamingException {
        return mLdapContext.getSchemaClassDefinition(name);
    }

    @Override
    public DirContext getSchemaClassDefinition(final String name) throws NamingException {
        return mLdapContext.getSchemaClassDefinition(name);
    }

    /**
     * Search results come back as the delegate's NamingEnumeration, which this class never closes;
     * AutoCloseableNamingEnumeration in this package can wrap one for try-with-resources.
     */
    @Override
    public NamingEnumeration<SearchResult> search(final Name name, final Attributes matchingAttributes, final String[] attributesToReturn) throws NamingException {
        return mLdapContext.search(name, matchingAttributes, attributesToReturn);
    }

    @Override
    public NamingEnumeration<SearchResult> search(final String name, final Attributes matchingAttributes, final String[] attributesToReturn) throws NamingException {
        return mLdapContext.search(name, matchingAttributes, attributesToReturn);
    }

    @Override
    public NamingEnumeration<SearchResult> search(final Name name, final Attributes matchingAttributes) throws NamingException {
        return mLdapContext.search(name, matchingAttributes);
    }

    @Override
    public NamingEnumeration<SearchResult> search(final String name, final Attributes matchingAttributes) throws NamingException {
        return mLdapContext.search(name, matchingAttributes);
    }

    @Override
    public NamingEnumeration<SearchResult> search(final Name name, final String filter, final SearchControls cons) throws NamingException {
        return mLdapContext.search(name, filter, cons);
    }

    @Override
    public NamingEnumeration<SearchResult> search(final String name, final String filter, final SearchControls cons) throws NamingException {
        return mLdapContext.search(name, filter, cons);
    }

    /**
     * filterArgs go to the delegate together with filterExpr, leaving the substitution of the {n}
     * placeholders to it.
     */
    @Override
    public NamingEnumeration<SearchResult> search(final Name name, final String filterExpr, final Object[] filterArgs, final SearchControls cons) throws NamingException {
        return mLdapContext.search(name, filterExpr, filterArgs, cons);
    }

    @Override
    public NamingEnumeration<SearchResult> search(final String name, final String filterExpr, final Object[] filterArgs, final SearchControls cons) throws NamingException {
        return mLdapContext.search(name, filterExpr, filterArgs, cons);
    }

    /**
     * Whatever object the delegate resolves is returned as is, so a context found here is
     * unwrapped too.
     */
    @Override
    public Object lookup(final Name name) throws NamingException {
        return mLdapContext.lookup(name);
    }

    @Override
    public Object lookup(final String name) throws NamingException {
        return mLdapContext.lookup(name);
    }

    @Override
    public void bind(final Name name, final Object obj) throws NamingException {
        mLdapContext.bind(name, obj);
    }

    @Override
    public void bind(final String name, final Object obj) throws NamingException {
        mLdapContext.bind(name, obj);
    }

    @Override
    public void rebind(final Name name, final Object obj) throws NamingException {
        mLdapContext.rebind(name, obj);
    }

    @Override
    public void rebind(final String name, final Object obj) throws NamingException {
        mLdapContext.rebind(name, obj);
    }

    @Override
    public void unbind(final Name name) throws NamingException {
        mLdapContext.unbind(name);
    }

    @Override
    public void unbind(final String name) throws NamingException {
        mLdapContext.unbind(name);
    }

    @Override
    public void rename(final Name oldName, final Name newName) throws NamingException {
        mLdapContext.rename(oldName, newName);
    }

    @Override
    public void rename(final String oldName, final String newName) throws NamingException {
        mLdapContext.rename(oldName, newName);
    }

    /**
     * list and listBindings return unwrapped enumerations, the same as search.
     */
    @Override
    public NamingEnumeration<NameClassPair> list(final Name name) throws NamingException {
        return mLdapContext.list(name);
    }

    @Override
    public NamingEnumeration<NameClassPair> list(final String name) throws NamingException {
        return mLdapContext.list(name);
    }

    @Override
    public NamingEnumeration<Binding> listBindings(final Name name) throws NamingException {
        return mLdapContext.listBindings(name);
    }

    @Override
    public NamingEnumeration<Binding> listBindings(final String name) throws NamingException {
        return mLdapContext.listBindings(name);
    }

    @Override
    public void destroySubcontext(final Name name) throws NamingException {
        mLdapContext.destroySubcontext(name);
    }

    @Override
    public void destroySubcontext(final String name) throws NamingException {
        mLdapContext.destroySubcontext(name);
    }

    /**
     * This Context overload, like the DirContext one above, returns the delegate's result
     * unwrapped.
     */
    @Override
    public Context createSubcontext(final Name name) throws NamingException {
        return mLdapContext.createSubcontext(name);
    }

    @Override
    public Context createSubcontext(final String name) throws NamingException {
        return mLdapContext.createSubcontext(name);
    }

    @Override
    public Object lookupLink(final Name name) throws NamingException {
        return mLdapContext.lookupLink(name);
    }

    @Override
    public Object lookupLink(final String name) throws NamingException {
        return mLdapContext.lookupLink(name);
    }

    @Override
    public NameParser getNameParser(final Name name) throws NamingException {
        return mLdapContext.getNameParser(name);
    }

    @Override
    public NameParser getNameParser(final String name) throws NamingException {
        return mLdapContext.getNameParser(name);
    }

    @Override
    public Name composeName(final Name name, final Name prefix) throws NamingException {
        return mLdapContext.composeName(name, prefix);
    }

    @Override
    public String composeName(final String name, final String prefix) throws NamingException {
        return mLdapContext.composeName(name, prefix);
    }

    /**
     * Environment changes go to the delegate and so reach every user of the shared context; the
     * previous value comes back as the delegate reports it.
     */
    @Override
    public Object addToEnvironment(final String propName, final Object propVal) throws NamingException {
        return mLdapContext.addToEnvironment(propName, propVal);
    }

    @Override
    public Object removeFromEnvironment(final String propName) throws NamingException {
        return mLdapContext.removeFromEnvironment(propName);
    }

    /**
     * The table is returned as the delegate gives it, so whether it is a copy depends on the
     * delegate.
     */
    @Override
    public Hashtable<?, ?> getEnvironment() throws NamingException {
        return mLdapContext.getEnvironment();
    }

    /**
     * The wrapper adds no naming of its own, so the full name is the delegate's.
     */
    @Override
    public String getNameInNamespace() throws NamingException {
        return mLdapContext.getNameInNamespace();
    }
}
