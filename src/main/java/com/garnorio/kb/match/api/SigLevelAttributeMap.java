/*
 * Keeps a map of attribute keys to counts for each signature level, and merges such maps by taking
 * the larger count for a key present in both. Single entries are added only when the key is new,
 * so the first count stored for a level and attribute stays. Totals sum the counts of one level or
 * of all levels.
 */
package com.garnorio.kb.match.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SigLevelAttributeMap {
    private final Map<String, Map<String, Long>> sigLevelAttributeMap;

    public SigLevelAttributeMap() {
        this.sigLevelAttributeMap = new HashMap<>();
    }

    @JsonCreator
    public SigLevelAttributeMap(
        @JsonProperty ("sigLevelAttributeMap") Map<String, Map<String, Long>> sigLevelAttributeMap) {
        // Stores the given map itself without copying, so later additions change the caller's map
        // as well.
        this.sigLevelAttributeMap = sigLevelAttributeMap;
    }

    public Map<String, Map<String, Long>> getSigLevelAttributeMap() {
        return this.sigLevelAttributeMap;
    }

    @JsonIgnore
    public boolean isEmpty() {
        return sigLevelAttributeMap.isEmpty();
    }

    @JsonIgnore
    public Long getTotalCount(final String sigLevel) {
        if (sigLevelAttributeMap.containsKey(sigLevel)) {
            return sigLevelAttributeMap.get(sigLevel).values().stream().mapToLong(i -> i).sum();
        }
        // An unknown level counts as zero rather than null.
        return 0L;
    }

    @JsonIgnore
    public Long getTotalCount() {
        return sigLevelAttributeMap.values().stream().flatMap(m -> m.values().stream()).mapToLong(i -> i).sum();
    }

    @JsonIgnore
    public void addSigInfoToMap(String sigLevel, String attr, Long maxCount) {
        if (!sigLevelAttributeMap.containsKey(sigLevel)) {
            sigLevelAttributeMap.put(sigLevel, Maps.newHashMap());
        }
        // An existing count is kept even if maxCount is larger; only the merge methods take a
        // maximum.
        if (!sigLevelAttributeMap.get(sigLevel).containsKey(attr)) {
            sigLevelAttributeMap.get(sigLevel).put(attr, maxCount);
        }
    }

    @JsonIgnore
    public void addSigInfoToMap(SigLevelAttributeMap other) {
        Map<String, Map<String, Long>> sigMap = other.getSigLevelAttributeMap();
        addSigInfoToMap(sigMap);
    }

    @JsonIgnore
    public void addSigInfoToMap(Map<String, Map<String, Long>> sigMap) {
        try {
            // Walking the union covers levels from both sides; a level present only here has no
            // entry in sigMap and is passed over unchanged.
            final Set<String> allLevels = Sets.union(sigLevelAttributeMap.keySet(), sigMap.keySet());
            Iterator<String> sigLevelIterator = allLevels.iterator();
            while (sigLevelIterator.hasNext()) {
                String sigLevel = sigLevelIterator.next();
                if (!sigLevelAttributeMap.containsKey(sigLevel)) {
                    // Copied into a new HashMap, so later changes here do not reach the other
                    // map's inner maps.
                    sigLevelAttributeMap.put(sigLevel, Maps.newHashMap(sigMap.get(sigLevel)));
                } else if (sigMap.containsKey(sigLevel)) {
                    // For example, {L: {a: 3}} merged with {L: {a: 5, b: 1}} gives {L: {a: 5, b:
                    // 1}}.
                    for (String file_path : sigMap.get(sigLevel).keySet()) {
                        if (!sigLevelAttributeMap.get(sigLevel).containsKey(file_path)) {
                            sigLevelAttributeMap.get(sigLevel).put(file_path, sigMap.get(sigLevel).get(file_path));
                        } else {
                            // We have a type of this category and a count. We can take the better of
                            // two counts:
                            sigLevelAttributeMap.get(sigLevel).replace(file_path,
                                Math.max(sigLevelAttributeMap.get(sigLevel).get(file_path),
                                    sigMap.get(sigLevel).get(file_path)));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception ends the merge at the point where it happened, keeps the entries
            // already added, and is printed to standard output instead of being thrown.
            System.out.println("We've had some sort of exception:");
            System.out.println(e.toString());
        }
    }
}
