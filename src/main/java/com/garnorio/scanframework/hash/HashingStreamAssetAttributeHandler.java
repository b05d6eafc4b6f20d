/*
 * Computes an asset attribute as the hash of the bytes written to a stream, keeping one Guava
 * hasher of the given function as the per-run state.
 */
package com.garnorio.scanframework.hash;

import com.garnorio.scanframework.Asset;
import com.garnorio.scanframework.StreamAssetAttributeHandler;
import com.google.common.base.Preconditions;
import com.google.common.hash.Funnels;
import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hasher;

import java.io.OutputStream;

/**
 * Computes hash of input data.
 */
public class HashingStreamAssetAttributeHandler extends StreamAssetAttributeHandler<Hasher, HashCode> {

    private final HashFunction hashFunction;

    /**
     * @param key asset attribute key
     * @param hashFunction hash function
     */
    public HashingStreamAssetAttributeHandler(final Asset.Key<HashCode> key, final HashFunction hashFunction) {
        super(key);
        this.hashFunction = Preconditions.checkNotNull(hashFunction);
    }

    @Override
    protected Hasher generateState() {
        // Gives each state its own hasher, so separate runs never share digest input.
        return this.hashFunction.newHasher();
    }

    @Override
    protected OutputStream generateStream(final Hasher state) {
        // Bytes written to this stream go straight into the state's hasher.
        return Funnels.asOutputStream(state);
    }

    @Override
    protected HashCode get(final Hasher state) throws Exception {
        // Guava expects hash() to be called at most once per hasher, after all writing is done.
        return state.hash();
    }

}
