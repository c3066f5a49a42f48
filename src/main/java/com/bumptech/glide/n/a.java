package com.bumptech.glide.n;

import com.bumptech.glide.load.Key;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

/**
 * A key that adds no additional data to the data uniquely identified by the original key it is
 * combined with.
 */
public final class a implements Key {
    /**
     * Single shared instance; the key has no state, so one object serves every caller.
     */
    private static final a a = new a();

    private a() { // Singleton, no public instantiation.
    }

    /**
     * Returns the shared instance.
     */
    public static a b() {
        return a;
    }

    /**
     * Writes nothing into the digest, so a combined key's hash depends only on the other key.
     */
    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) throws UnsupportedEncodingException {
        // Do nothing.
    }
}
