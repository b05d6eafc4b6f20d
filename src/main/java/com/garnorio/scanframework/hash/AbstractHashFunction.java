/*
 * Lets a subclass supply only newHasher(). Each one-shot hash method builds a fresh hasher, feeds
 * it the input through the matching put method and hashes it, so no state is shared between calls.
 */
package com.garnorio.scanframework.hash;

import com.google.common.hash.Funnel;
import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hasher;

import java.nio.charset.Charset;

/**
 * Base for hash functions: every {@code hash...} method feeds a {@link #newHasher() new hasher}.
 */
public abstract class AbstractHashFunction implements HashFunction {

    @Override
    public Hasher newHasher(int expectedInputSize) {
        // The size hint is ignored, and every hasher starts the same whatever input size is
        // expected.
        return newHasher();
    }

    @Override
    public HashCode hashInt(int input) {
        return newHasher().putInt(input).hash();
    }

    @Override
    public HashCode hashLong(long input) {
        return newHasher().putLong(input).hash();
    }

    @Override
    public HashCode hashBytes(byte[] input) {
        // Hashes the whole array by delegating to the ranged overload, so both paths feed the
        // hasher identically.
        return hashBytes(input, 0, input.length);
    }

    @Override
    public HashCode hashBytes(byte[] input, int off, int len) {
        return newHasher().putBytes(input, off, len).hash();
    }

    @Override
    public HashCode hashUnencodedChars(CharSequence input) {
        return newHasher().putUnencodedChars(input).hash();
    }

    @Override
    public HashCode hashString(CharSequence input, Charset charset) {
        return newHasher().putString(input, charset).hash();
    }

    @Override
    public <T> HashCode hashObject(T instance, Funnel<? super T> funnel) {
        return newHasher().putObject(instance, funnel).hash();
    }
}
