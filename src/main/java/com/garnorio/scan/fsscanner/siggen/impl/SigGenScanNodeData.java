/*
 * Models one directory or archive in the scanned tree and computes its signature hashes from its
 * children. Child directories go into a list with a matching name set; files go into a set keyed
 * on cleaned name. calculateSignatures builds text descriptions from the sorted children and
 * stores their MD5 hashes, reading each child node's deep and structure hashes, so children must
 * be calculated before their parent. regenerateIds renumbers the subtree depth-first in name
 * order.
 */
package com.garnorio.scan.fsscanner.siggen.impl;

import com.garnorio.scan.fsscanner.siggen.util.HashHelper;
import com.garnorio.scan.tool.api.ClientSignatureType;
import com.google.common.base.MoreObjects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class SigGenScanNodeData implements Comparable<SigGenScanNodeData> {
    private static final HashHelper MD5_HASHER = new HashHelper();
    /**
     * Blank descriptions map to this value instead of being hashed.
     */
    private final static String EMPTY_STRING_HASH_MD5 = MD5_HASHER.getHashString("");
    private int id;
    private final String cleanedName;
    /**
     * Set by the caller and never changed, unlike shallowSize, which is recomputed from the file
     * sizes.
     */
    private final long deepSize;
    private long shallowSize;
    private final int distanceFromRoot;
    private final int distanceFromInnerRoot;
    private final String scheme;
    private final boolean isArchive;
    private final List<SigGenScanNodeData> childNodes = new ArrayList<>();
    /**
     * Mirrors the cleaned names in childNodes so containsNode avoids a list scan; addNode and
     * removeChildren keep the two in step.
     */
    private final Set<String> childNodeNames = new HashSet<>();
    /**
     * Leaf equality uses only the cleaned name, so at most one file per cleaned name is kept.
     */
    private final Set<SigGenScanLeafData> childLeaves = new HashSet<>();
    private final Map<ClientSignatureType, String> clientSignatures = new HashMap<>();
    private int deepDirectoryCount = 0;
    private int deepFileCount = 0;

    public SigGenScanNodeData(final int id, final String cleanedName, final long size, final int distanceFromRoot, final int distanceFromInnerRoot, final String scheme, final boolean isArchive) {
        this.id = id;
        this.cleanedName = cleanedName;
        deepSize = size;
        shallowSize = 0L;
        this.distanceFromRoot = distanceFromRoot;
        this.distanceFromInnerRoot = distanceFromInnerRoot;
        this.scheme = scheme;
        this.isArchive = isArchive;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getCleanedName() {
        return cleanedName;
    }

    public long getDeepSize() {
        return deepSize;
    }

    public long getShallowSize() {
        return shallowSize;
    }

    public int getDistanceFromRoot() {
        return distanceFromRoot;
    }

    public int getDistanceFromInnerRoot() {
        return distanceFromInnerRoot;
    }

    public int getDeepDirectoryCount() {
        return deepDirectoryCount;
    }

    public int getDeepFileCount() {
        return deepFileCount;
    }

    public String getScheme() {
        return scheme;
    }

    public boolean isArchive() {
        return isArchive;
    }

    public Map<ClientSignatureType, String> getClientSignatures() {
        return clientSignatures;
    }

    public String getSignatureNoSize() {
        return "@" + cleanedName.toLowerCase(Locale.ENGLISH) + "@";
    }

    public String getSignatureWithSize() {
        return "@" + cleanedName.toLowerCase(Locale.ENGLISH) + ":" + deepSize + "@";
    }

    public String getDeepNoSize() {
        return clientSignatures.get(ClientSignatureType.DEEP_NO_SIZE);
    }

    public String getDeepWithSize() {
        return clientSignatures.get(ClientSignatureType.DEEP_WITH_SIZE);
    }

    public String getStructureOnly() {
        return clientSignatures.get(ClientSignatureType.STRUCTURE_ONLY);
    }

    public List<SigGenScanNodeData> getChildNodes() {
        return childNodes;
    }

    /**
     * Sorts the live list in place and returns it, so getChildNodes sees the new order too.
     */
    public List<SigGenScanNodeData> getSortedChildNodes() {
        Collections.sort(childNodes);
        return childNodes;
    }

    public Set<SigGenScanLeafData> getChildLeaves() {
        return childLeaves;
    }

    public List<SigGenScanLeafData> getSortedChildLeafes() {
        List<SigGenScanLeafData> list = new ArrayList<>(childLeaves);
        Collections.sort(list);
        return list;
    }

    public int getShallowDirectoryCount() {
        return childNodes.size();
    }

    public void addNode(final SigGenScanNodeData node) {
        childNodeNames.add(node.getCleanedName());
        childNodes.add(node);
    }

    public boolean containsNode(final String cleanedName) {
        return childNodeNames.contains(cleanedName);
    }

    public void addLeaf(final SigGenScanLeafData leaf) {
        boolean result = childLeaves.add(leaf);
        // HashSet.add keeps the existing element on a duplicate, so the old leaf is removed first
        // and the newer one, with its own size and hashes, is stored.
        if (result == false) {
            childLeaves.remove(leaf);
            childLeaves.add(leaf);
        }
    }

    public void removeChildren() {
        childLeaves.clear();
        childNodes.clear();
        childNodeNames.clear();
    }

    public void calculateSignatures(boolean isClearShallowSignatureNeeded) {
        StringBuilder shallowNoSizeBuilder = new StringBuilder();
        StringBuilder shallowWithSizeBuilder = new StringBuilder();
        StringBuilder structureOnlyBuilder = new StringBuilder();
        shallowSize = 0;
        deepDirectoryCount = 0;
        deepFileCount = childLeaves.size();

        for (SigGenScanLeafData leaf : getSortedChildLeafes()) {
            // Unboxes the Long size, so every leaf must have one.
            shallowSize += leaf.getSize();
            shallowNoSizeBuilder.append(leaf.getSignatureNoSize());
            shallowWithSizeBuilder.append(leaf.getSignatureWithSize());
        }

        StringBuilder deepNoSizeBuilder = new StringBuilder(shallowNoSizeBuilder);
        StringBuilder deepWithSizeBuilder = new StringBuilder(shallowWithSizeBuilder);
        for (SigGenScanNodeData node : getSortedChildNodes()) {
            String name = node.getCleanedName().toLowerCase(Locale.ENGLISH);

            deepNoSizeBuilder.append(">").append(name).append(node.getDeepNoSize()).append("<");
            deepWithSizeBuilder.append(">").append(name).append(node.getDeepWithSize()).append("<");
            structureOnlyBuilder.append(">").append(name).append(node.getStructureOnly()).append("<");

            shallowNoSizeBuilder.append(node.getSignatureNoSize());
            shallowWithSizeBuilder.append(node.getSignatureWithSize());

            // Each child node adds its own deep directory count plus one.
            deepDirectoryCount += node.getDeepDirectoryCount() + 1;
            deepFileCount += node.getDeepFileCount() + 1;
        }

        clientSignatures.put(ClientSignatureType.SHALLOW_NO_SIZE, getMd5Hash(shallowNoSizeBuilder.toString()));
        clientSignatures.put(ClientSignatureType.SHALLOW_WITH_SIZE, getMd5Hash(shallowWithSizeBuilder.toString()));
        if (isClearShallowSignatureNeeded) {
            clientSignatures.put(ClientSignatureType.SHALLOW_NO_SIZE_CLEAR, shallowNoSizeBuilder.toString());
            clientSignatures.put(ClientSignatureType.SHALLOW_WITH_SIZE_CLEAR, shallowWithSizeBuilder.toString());
        }
        clientSignatures.put(ClientSignatureType.DEEP_NO_SIZE, getMd5Hash(deepNoSizeBuilder.toString()));
        clientSignatures.put(ClientSignatureType.DEEP_WITH_SIZE, getMd5Hash(deepWithSizeBuilder.toString()));
        clientSignatures.put(ClientSignatureType.STRUCTURE_ONLY, getMd5Hash(structureOnlyBuilder.toString()));
    }

    /**
     * Gives each child an id one above the previous, in case-sensitive name order, and recurses
     * into each child node right after numbering it; it returns the last id used. Example: id 10
     * with leaf a and node b holding leaf c gives a=11, b=12, c=13 and returns 13.
     */
    public int regenerateIds(final int startIndex) {
        // Files and directories share one key space; a later child node with the same cleaned name
        // replaces the earlier one here, and only the later one is renumbered.
        TreeMap<String, Object> treeMap = new TreeMap<>((s1, s2) -> s1.compareTo(s2));

        for (SigGenScanNodeData node : getChildNodes()) {
            treeMap.put(node.getCleanedName(), node);
        }

        Iterator<SigGenScanLeafData> iter = getChildLeaves().iterator();

        while (iter.hasNext()) {
            final SigGenScanLeafData leaf = iter.next();
            if (treeMap.get(leaf.getCleanedName()) != null) {
                // A file named like a child directory is removed from childLeaves, not just left
                // out of the numbering.
                iter.remove();
            } else {
                treeMap.put(leaf.getCleanedName(), leaf);
            }
        }

        int index = this.id;

        for (Map.Entry<String, Object> entry : treeMap.entrySet()) {
            if (entry.getValue() instanceof SigGenScanLeafData) {
                SigGenScanLeafData leaf = (SigGenScanLeafData) entry.getValue();
                index = index + 1;
                leaf.setId(index);
            } else if (entry.getValue() instanceof SigGenScanNodeData) {
                SigGenScanNodeData node = (SigGenScanNodeData) entry.getValue();
                index = index + 1;
                node.setId(index);
                index = node.regenerateIds(index);
            }
        }

        return index;
    }

    private String getMd5Hash(String value) {
        String hash = value;
        // isBlank also treats whitespace-only text as empty.
        if (value.isBlank()) {
            hash = EMPTY_STRING_HASH_MD5;
        } else {
            hash = MD5_HASHER.getHashString(value);
        }
        return hash;
    }

    @Override
    public int compareTo(final SigGenScanNodeData o) {
        // Compares the name ignoring case first, then deep size, then the name with case, so names
        // differing only in case still sort in a fixed order.
        int bigComp = getCleanedName().compareToIgnoreCase(o.getCleanedName());
        if (bigComp == 0) {
            bigComp = Long.compare(getDeepSize(), o.getDeepSize());
            if (bigComp == 0) {
                bigComp = getCleanedName().compareTo(o.getCleanedName());
            }
        }
        return bigComp;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("cleanedName", cleanedName).add("size", deepSize).toString();
    }
}
