/*
 * Chooses which of three file hash types to compute for a file and returns the matching hashers or
 * hash functions. A whitelist maps each signature type to file extensions, and "*" allows that
 * type for every file. The constructor splits the types once into always-allowed types and
 * remaining types. For each file, a remaining type is added when one of the file name's extensions
 * appears in the whitelist for that type. Package and Docker layer contents get SHA-1 even when
 * the whitelist does not allow it.
 */
package com.garnorio.scan.fsscanner.siggen.impl;

import com.garnorio.common.value.HID;
import com.garnorio.scan.fsscanner.impl.ExactMatchPaths;
import com.garnorio.scan.tool.api.ClientSignatureType;
import com.garnorio.scanframework.hash.MoreHashing;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.SetMultimap;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;

import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public class FileSignatureGenerationHelper {

    /**
     * Every type here needs an entry in SIG_TYPE_HASH_FUNC_MAP. Otherwise get returns null, and
     * Collectors.toMap throws NullPointerException on the null value.
     */
    private static EnumSet<ClientSignatureType> FILE_SIGNATURE_TYPES = EnumSet.of(ClientSignatureType.FILE_SHA1, ClientSignatureType.FILE_CLEAN_SHA1,
            ClientSignatureType.FILE_MD5);
    private static final Map<ClientSignatureType, HashFunction> SIG_TYPE_HASH_FUNC_MAP = ImmutableMap.of(ClientSignatureType.FILE_SHA1, Hashing.sha1(),
            ClientSignatureType.FILE_CLEAN_SHA1, MoreHashing.sha1AsciiPrintable(),
            ClientSignatureType.FILE_MD5, Hashing.md5());

    private final SetMultimap<ClientSignatureType, String> signatureWhiteList;
    private final EnumSet<ClientSignatureType> alwaysAllowedTypes = EnumSet.noneOf(ClientSignatureType.class);
    /**
     * Starts with all three types. The constructor then removes each type that was whitelisted
     * with "*".
     */
    private final EnumSet<ClientSignatureType> remainingSignatureTypes = EnumSet.copyOf(FILE_SIGNATURE_TYPES);

    public FileSignatureGenerationHelper(SetMultimap<ClientSignatureType, String> signatureWhiteList) {
        this.signatureWhiteList = Objects.requireNonNull(signatureWhiteList, "Signature white list must be not null");
        initializeSignatureTypeCollections(signatureWhiteList);
    }

    private void initializeSignatureTypeCollections(SetMultimap<ClientSignatureType, String> signatureWhiteList) {
        for (ClientSignatureType type : FILE_SIGNATURE_TYPES) {
            if (signatureWhiteList.containsEntry(type, "*")) {
                alwaysAllowedTypes.add(type);
                remainingSignatureTypes.remove(type);
            }
        }
    }

    /**
     * Returns fresh hashers on each call, keyed by hash function. A file with no allowed types
     * gets an empty map.
     */
    public Map<HashFunction, Hasher> getHashers(HID hid) {
        Set<ClientSignatureType> allowedClientSignatureTypes = getAllowedClientSignatureTypes(hid);
        return allowedClientSignatureTypes.stream()
                       .collect(Collectors.toMap(sigType -> SIG_TYPE_HASH_FUNC_MAP.get(sigType),
                               sigType -> SIG_TYPE_HASH_FUNC_MAP.get(sigType).newHasher()));
    }

    /**
     * Uses the same selection as getHashers but keeps the signature type as the key and creates no
     * hashers.
     */
    public Map<ClientSignatureType, HashFunction> getHashFunctions(HID hid) {
        Set<ClientSignatureType> allowedClientSignatureTypes = getAllowedClientSignatureTypes(hid);
        return allowedClientSignatureTypes.stream()
                       .collect(Collectors.toMap(Function.identity(), SIG_TYPE_HASH_FUNC_MAP::get));
    }

    /**
     * Traces the name "lib.tar.GZ": splitting on '.' gives "lib", "tar", "GZ". Skipping the first
     * piece and lowercasing gives "tar" and "gz". Each remaining type is then added if its
     * whitelist entry contains either of them. A name with no dot yields no extensions.
     */
    private Set<ClientSignatureType> getAllowedClientSignatureTypes(HID hid) {
        EnumSet<ClientSignatureType> allowedTypes = EnumSet.copyOf(alwaysAllowedTypes);

        // An empty whitelist leaves allowedTypes empty here, so only the package and Docker rule
        // below can add a type.
        if (!signatureWhiteList.isEmpty()) {
            for (String ext : Iterables.skip(Splitter.on('.').split(hid.getName()), 1)) {
                ext = ext.toLowerCase();

                for (ClientSignatureType type : remainingSignatureTypes) {
                    if (signatureWhiteList.containsEntry(type, ext)) {
                        allowedTypes.add(type);
                    }
                }
            }
        }

        // Package and Docker layer contents always get a SHA-1 signature
        if (!allowedTypes.contains(ClientSignatureType.FILE_SHA1) && (ExactMatchPaths.isRpmContents().apply(hid) || ExactMatchPaths.isAlpinePackageContents().apply(hid)
                || ExactMatchPaths.isDebianPackageContents().apply(hid)
                || ExactMatchPaths.isDockerLayerContents().apply(hid))) {
            allowedTypes.add(ClientSignatureType.FILE_SHA1);
        }

        // Returns an EnumSet, so the types are iterated in the enum's declaration order.
        return allowedTypes;
    }

}
