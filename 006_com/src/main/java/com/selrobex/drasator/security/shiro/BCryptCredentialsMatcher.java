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

/**
 * <p>
 * The BCryptCredentialsMatcher uses the jBCrypt library to check passwords against their BCrypt hashes,
 * caching successful matches.
 * </p>
 * 
 */
public final class BCryptCredentialsMatcher implements CredentialsMatcher {

	/**
	 * Whether we use a cache in this credentials matcher or not.
	 */
	private static final boolean USE_CACHE = true;

	/**
	 * The maximum number of cached matches that we should have.
	 */
	@SuppressWarnings("javadoc")
	final static int MAX_CACHE_SIZE = 1000;

	/**
	 * Pull the password out of memory in the cache entry rather than the comparable SHA-512 weak hash.
	 */
	private static final boolean CACHE_PLAIN_TEXT = false;

	/**
	 * The algorithm that we use for hashing the passwords.
	 */
	private static final String WEAK_HASH_ALGORITHM = "SHA-512";

	/**
	 * The cached matches that we have from previous invocations.
	 */
	private LRUCache mCachedMatches;

	/**
	 * Defaults to caching at most MAX_CACHE_SIZE (1000) successful matches.
	 */
	public BCryptCredentialsMatcher() {
		this(MAX_CACHE_SIZE);
	}

	/**
	 * @param theMaxCacheSize the maximum number of elements allowed in the cache
	 */
	public BCryptCredentialsMatcher(final int theMaxCacheSize) {
		mCachedMatches = new LRUCache(theMaxCacheSize);
	}

	/*
	 * (non-Javadoc)
	 * @see org.apache.shiro.authc.credential.CredentialsMatcher#doCredentialsMatch(org.apache.shiro.authc.AuthenticationToken, org.apache.shiro.authc.AuthenticationInfo)
	 */
	@Override
	public boolean doCredentialsMatch(final AuthenticationToken theToken, final AuthenticationInfo theAuthInfo) {
		UsernamePasswordToken aUPToken = (UsernamePasswordToken) theToken;
		// Tokens that are not a UsernamePasswordToken cause a ClassCastException. The stored
		// credentials are compared through toString(), so they must render as the BCrypt hash
		// string.
		return doMatch(aUPToken.getPassword(), theAuthInfo.getCredentials().toString());
	}

	/**
	 * Compares the given password and hash.
	 * 
	 * @param thePassword the plain-text password
	 * @param theStrongHash the strong BCrypt hash
	 * @return true if the password and hash match; false otherwise
	 */
	private synchronized boolean doMatch(final char[] thePassword, final String theStrongHash) {

		// both missing counts as a match
		if (thePassword == null) {
			// A null password matches only a null hash. This short-circuit happens before any
			// hashing or cache access.
			if (theStrongHash == null) {
				return true;
			}
			return false;
		}
		// and here if the hash is gone, but not the password
		if (theStrongHash == null) {
			return false;
		}

		// doMatch is synchronized because LRUCache is a plain LinkedHashMap and is not
		// thread-safe. As a result, all BCrypt checks on one matcher run one at a time.
		CacheEntry aCacheEntry = null;
		// if the cache hasn't been explicitly disabled
		if (USE_CACHE) {
			// The key combines a SHA-512 digest of the password with the BCrypt hash. When a
			// user's hash changes, old entries can no longer match and simply age out.
			aCacheEntry = generateCacheEntry(thePassword, theStrongHash);

			// if we have something successful in the cache, then just return it
			if (this.mCachedMatches.containsKey(aCacheEntry)) {
				// In an access-ordered LinkedHashMap, containsKey does not count as an access.
				// Cache hits therefore do not refresh an entry, and eviction follows insertion
				// order.
				return true;
			}
		}

		// otherwise we need to check it against the BCrypt hash
		boolean passwordMatch = BCrypt.checkpw(thePassword, theStrongHash);

		// Only successful matches are stored. A wrong password always reaches BCrypt and never
		// leaves anything in the cache.
		if (passwordMatch && USE_CACHE) {
			// if this was a match, then cache it
			this.mCachedMatches.put(aCacheEntry, aCacheEntry);
		}

		return passwordMatch;
	}

	/**
	 * Creates a UTF-8 byte array from a char array, clearing the intermediate buffer.
	 * 
	 * @param chars the characters to encode
	 * @return bytes
	 */
	private static byte[] charToByte(final char[] chars) {
		// Getting CharBuffer from the array of char.
		CharBuffer charBuffer = CharBuffer.wrap(chars);
		// Store characters in buffer.
		charBuffer.put(chars);
		// Rewind this buffer.
		charBuffer.rewind();
		// getting the bytebuffer, note that this is the secret
		ByteBuffer byteBuffer = Charset.forName("UTF-8").encode(charBuffer);
		// Create an array of bytes.
		byte[] result = new byte[byteBuffer.remaining()];
		// Store in array.
		byteBuffer.get(result);

		// Clear data in this buffer.
		zero(byteBuffer.array());

		return result;
	}

	/**
	 * @param bytes that needs to be zeroed.
	 */
	private static void zero(final byte[] bytes) {
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = 0;
		}
	}

	/**
	 * Generate a cache entry based on the given parameters.
	 * 
	 * @param thePassword the plain-text password to store in the cache
	 * @param theStrongHash the strong BCrypt hash of the password
	 * @return the new cache entry
	 */
	private CacheEntry generateCacheEntry(final char[] thePassword, final String theStrongHash) {
		// create a weak SHA-512 hash of the password just for the cache key
		byte[] aWeakHash = new SimpleHash(WEAK_HASH_ALGORITHM, thePassword).getBytes();
		// The cache key holds the digest bytes and never the password chars.
		return new CacheEntry(aWeakHash, theStrongHash);
	}

	/**
	 * Helper function for use in tests only.
	 * 
	 * @return the number of entries in the cache of solved challenges
	 */
	synchronized int getCacheSize() {
		return this.mCachedMatches.size();
	}

	/**
	 * A single cache entry comprised of a weak hash of the password and the strong BCrypt hash.
	 */
	private static class CacheEntry {
		/**
		 * The SHA-512 hash of the password.
		 */
		private byte[] mPassword;

		/**
		 * The strong BCrypt hash.
		 */
		private String mStrongHash;

		/**
		 * Create a new entry.
		 * 
		 * @param thePassword the SHA-512 hash of the password
		 * @param theStrongHash the strong BCrypt password hash
		 */
		public CacheEntry(final byte[] thePassword, final String theStrongHash) {
			// The array reference is kept as given. Changing its contents afterwards would change
			// this entry's hashCode and equality while it sits in the map.
			mPassword = thePassword;
			mStrongHash = theStrongHash;
		}

		/*
		 * (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Arrays.hashCode hashes the contents, so two separately computed digests of the same
			// password land in the same bucket. An array's own hashCode is identity-based and
			// would never hit.
			result = prime * result + ((mPassword == null) ? 0 : Arrays.hashCode(mPassword));
			result = prime * result + ((mStrongHash == null) ? 0 : mStrongHash.hashCode());
			return result;
		}

		@Override
		public boolean equals(final Object obj) {
			if (this == obj) return true;
			if (obj == null) return false;
			if (!(obj instanceof CacheEntry)) return false;
			CacheEntry other = (CacheEntry) obj;
			if (mPassword == null) {
				if (other.mPassword != null) return false;
			}
			else if (!Arrays.equals(mPassword, other.mPassword)) return false;
			if (mStrongHash == null) {
				if (other.mStrongHash != null) return false;
			}
			else if (!mStrongHash.equals(other.mStrongHash)) return false;
			return true;
		}
	}

	/**
	 * A LRU cache which automatically removes least recently used
	 * entries when a maximum number of entries has been reached.
	 */
	@SuppressWarnings("serial")
	private static class LRUCache extends LinkedHashMap<CacheEntry, CacheEntry> {
		/**
		 * The maximum number of entries that this cache may contain.
		 */
		private int mMaxEntries;

		/**
		 * Create a map with a maximum number of entries.
		 * 
		 * @param theMaxEntries the maximum number of entries allowed in the cache
		 */
		public LRUCache(final int theMaxEntries) {
			// true flag turns on access order to maintain least recently used records
			super(theMaxEntries, 0.75f, true);
			mMaxEntries = theMaxEntries;
		}

		/**
		 * LinkedHashMap calls this after each insertion, and returning true drops the eldest
		 * entry, so the size never exceeds mMaxEntries. With a maximum of 0, every insert is
		 * evicted at once. A negative maximum already fails in the LinkedHashMap constructor.
		 */
		@SuppressWarnings("unchecked")
		@Override
		protected boolean removeEldestEntry(final Map.Entry theEldest) {
			// we've enabled access order, so the order in the map is both in update
			// order and in access order
			// so when elements fall off the bottom, they'll be least recently used
			return size() > mMaxEntries;
		}
	}
}
