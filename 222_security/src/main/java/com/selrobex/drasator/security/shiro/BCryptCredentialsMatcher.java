package com.selrobex.drasator.security.shiro;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authc.credential.CredentialsMatcher;
import org.apache.shiro.crypto.hash.SimpleHash;
import org.mindrot.jbcrypt.BCrypt;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;

/**
Matches passwords encrypted from the service with jBCrypt. */
public final class BCryptCredentialsMatcher implements CredentialsMatcher {
  /** Use a cache */
  private static final boolean USE_CACHE = true;
  /** Default maximum cache size */
  static final int MAX_CACHE_SIZE = 1000;
  /** Cache plain text version of passwords */
  private static final boolean CACHE_PLAIN_TEXT = false;
  // Successful matches are cached so the expensive strong hash check can be skipped. The cache key
  // holds a weak hash of the password together with the strong hash, so the plain text password is
  // not kept in memory and a changed strong hash no longer hits the cache.
  /** Hash passwords with SHA-512 for memory storage */
  private static final String WEAK_HASH_ALGORITHM = "SHA-512";

  private LRUCache mCachedMatches;

  public BCryptCredentialsMatcher() { this(MAX_CACHE_SIZE); }

  public BCryptCredentialsMatcher(int theMaxCacheSize) {
    if(USE_CACHE) {
      mCachedMatches = new LRUCache(theMaxCacheSize);
    }
  }

  /**
   * Create a matcher whose cache size is reported as the gauge {@code ...BCryptCredentialsMatcher.cache.size} of
   * the registry; the name can be registered once per registry.
   */
  public BCryptCredentialsMatcher(MetricRegistry theMetricRegistry) {
    this(MAX_CACHE_SIZE);
    theMetricRegistry.register(MetricRegistry.name(BCryptCredentialsMatcher.class, "cache", "size"), (Gauge<Integer>) this::getCacheSize);
  }

  public boolean doCredentialsMatch(AuthenticationToken theToken, AuthenticationInfo theAuthInfo) {
    UsernamePasswordToken aUPToken = (UsernamePasswordToken)theToken;

    return doMatch(aUPToken.getPassword(), theAuthInfo.getCredentials().toString());
  }

  /**
   * Synchronized because the LinkedHashMap cache is not thread safe. Both values null counts as a
   * match; exactly one null never does.
   */
  private synchronized boolean doMatch(final char[] thePassword, final String theStrongHash) {
    if(thePassword == null) {
      if(theStrongHash == null) {
        return true;
      } else {
        return false;
      }
    }

    if(theStrongHash == null) {
      return false;
    }

    CacheEntry aCacheEntry = null;
    if(USE_CACHE) {
      aCacheEntry = generateCacheEntry(thePassword, theStrongHash);

      // A hit skips the costly BCrypt check. The key includes the stored hash, so after that hash
      // changes the old entry no longer matches.
      if(mCachedMatches.containsKey(aCacheEntry)) {
        return true;
      }
    }

    if(BCrypt.checkpw(new String(thePassword), theStrongHash)) {
      if(USE_CACHE) {
        // Only successful matches are cached; a wrong password always runs the full BCrypt check.
        mCachedMatches.put(aCacheEntry, aCacheEntry);
      }
      return true;
    } else {
      return false;
    }
  }

  /**
  Encode the chars as UTF-8 bytes, zeroing the intermediate buffer.
   */
  private static byte[] charToByte(final char[] chars) {
    final CharBuffer charBuffer = CharBuffer.wrap(chars);
    charBuffer.put(chars);
    charBuffer.rewind();
    final ByteBuffer byteBuffer = Charset.forName("UTF-8").encode(charBuffer);
    final byte[] result = new byte[byteBuffer.remaining()];
    byteBuffer.get(result);
    zero(byteBuffer.array());
    return result;
  }

  private static void zero(byte[] bytes) {
    for (int i = 0; i < bytes.length; i++) {
        bytes[i] = 0;
    }
  }

  private CacheEntry generateCacheEntry(final char[] thePassword, final String theStrongHash) {
    // The weak hash is unsalted, so the same password always yields the same bytes and thus an
    // equal cache key.
    final byte[] aWeakHash = new SimpleHash(WEAK_HASH_ALGORITHM, thePassword).getBytes();
    return new CacheEntry(aWeakHash, theStrongHash);
  }

  /**
   * Synchronized with doMatch so the size is read consistently.
   */
  synchronized int getCacheSize() {
    return mCachedMatches.size();
  }

  /**
   * Cache key. Equality and hashCode compare the digest bytes by content, so a freshly built entry
   * finds an equal stored one.
   */
  final static private class CacheEntry {

    private byte[] mPassword;

    private String mStrongHash;

    public CacheEntry(byte[] thePassword, String theStrongHash) {
      mPassword = thePassword;
      mStrongHash = theStrongHash;
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + (mPassword == null ? 0 : Arrays.hashCode(mPassword));
      result = prime * result + (mStrongHash == null ? 0 : mStrongHash.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (!(obj instanceof CacheEntry))
        return false;
      CacheEntry other = (CacheEntry) obj;

      if (mPassword == null) {
        if (other.mPassword != null)
          return false;
      } else if (!Arrays.equals(mPassword, other.mPassword))
        return false;
      if (mStrongHash == null) {
        if (other.mStrongHash != null)
          return false;
      } else if (!mStrongHash.equals(other.mStrongHash))
        return false;
      return true;
    }


  }

  // Hashing is expensive, so let's be reasonably smart about what we cache
  private static class LRUCache extends LinkedHashMap<CacheEntry, CacheEntry> {
    private int mMaxEntries;

    public LRUCache(int theMaxEntries) {
      // Access order makes the least recently accessed entry the eldest. Example: with a limit of
      // 1000, the put that makes 1001 entries evicts that eldest entry.
      super(theMaxEntries, 0.75f, true /*accessOrder*/);
      mMaxEntries = theMaxEntries;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry eldest) {
      return size() > mMaxEntries;
    }

  }
}
