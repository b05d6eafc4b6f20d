package com.garnorio.scan.fsscanner.scan.stringsearch;

import com.garnorio.common.value.HID;
import com.garnorio.licensescanner.fingerprinter.LicenseFilter;
import com.garnorio.scan.api.MatchLines;
import com.garnorio.scan.api.MatchLinesItem;
import com.garnorio.scan.api.StringSearchMatchType;
import com.garnorio.scan.api.StringSearchMatchView;
import com.garnorio.scanframework.Asset;
import com.garnorio.scanframework.AssetAttributeHandler;
import com.garnorio.scanframework.Resource;
import com.garnorio.scanframework.ResourceFileAttributes;
import com.google.common.base.Utf8;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.telnovia.blackduck.kb.fl_copyright.common.CopyrightParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Tuple4;

/**
 * {@link FileCopyrightSearch} provides an {@link AssetAttributeHandler}
 * for scanning file content for copyrights.
 *
 */
public class FileCopyrightSearch {
    private final Logger logger = LoggerFactory.getLogger(FileCopyrightSearch.class);

    public static final Asset.Key<List<StringSearchMatchView>> COPYRIGHT_SEARCH = new Asset.Key<List<StringSearchMatchView>>("CopyrightSearch") {
    };

    static final class CopyrightSearchAssetAttributeHandler extends AssetAttributeHandler<List<StringSearchMatchView>> {

        private final Predicate<String> scanCandidatesPredicate;

        private CopyrightSearchAssetAttributeHandler(Predicate<String> resourcesToSearchForCopyright) {
            super(COPYRIGHT_SEARCH);
            // A null predicate fails here with NullPointerException rather than on the first
            // resource.
            this.scanCandidatesPredicate = Objects.requireNonNull(resourcesToSearchForCopyright, "Resources to search for copyright predicate is required");
        }

        @Override
        protected List<StringSearchMatchView> apply(Resource resource) throws IOException {

            ResourceFileAttributes attributes = resource.attributes(ResourceFileAttributes.class);
            HID hid = attributes.hierarchicalIdentifier();
            String uri = hid.toUriString();

            // The predicate sees the HID's URI string, and resources it rejects are never read.
            if (scanCandidatesPredicate.test(uri)) {
                List<StringSearchMatchView> result = new ArrayList<StringSearchMatchView>();
                byte[] bytes = resource.content().read();

                // Only check for binary when file has no extension
                if (!hasExtension(hid)) {
                    // Files with an extension are decoded below even when they are not valid
                    // UTF-8.
                    if (!Utf8.isWellFormed(bytes)) {
                        return Collections.emptyList();
                    }
                }

                // Decodes with the JVM default charset, and the parser's character indices refer
                // to this text.
                String str = new String(bytes);
                String stripped = StringUtils.stripStart(str, null);
                String trimmed = StringUtils.stripEnd(stripped, null);
                // Whitespace-only or empty content returns before the parser is called.
                if (StringUtils.isBlank(trimmed)) {
                    return Collections.emptyList();
                }

                /*
                 * returns an array of Tuple4[String copyrightString, Int32 start_index, Int32 end_index, String keyword]
                 */
                @SuppressWarnings("unchecked")
                Tuple4<String, Object, Object, String>[] allCopyrightMatches = CopyrightParser.parseForCopyright(trimmed);

                if (allCopyrightMatches.length == 0) {
                    return Collections.emptyList();
                }

                // The parser's indices are relative to trimmed, which starts this many characters
                // into str. For example, two leading newlines shift index 0 to 2. Stripping the
                // end moves no start position, so it needs no correction.
                int offset = str.length() - stripped.length();
                // Collects the start and end of every match, duplicates included, so a single
                // lookup call resolves them all.
                List<Integer> boundaryPositions = new ArrayList<Integer>();

                Multimap<String, Tuple4<String, Object, Object, String>> groupedMatches = ArrayListMultimap.create();
                for (Tuple4<String, Object, Object, String> copyrightMatch : allCopyrightMatches) {
                    groupedMatches.put(copyrightMatch._1(), copyrightMatch);
                    boundaryPositions.add((int)copyrightMatch._2() + offset);
                    boundaryPositions.add((int)copyrightMatch._3() + offset);
                }

                // Every shifted index looked up below was added to boundaryPositions, so each
                // lookup key was part of this call.
                Map<Integer, Pair<Integer, Integer>> positionMap = StringSearchUtils.findBoundaryLineAndOffset(bytes, boundaryPositions);
                for (String label : groupedMatches.keySet()) {

                    Collection<Tuple4<String, Object, Object, String>> copyrightMatches = groupedMatches.get(label);

                    // Each occurrence of the statement becomes one item built from its start pair
                    // and its end pair.
                    List<MatchLinesItem> matchLinesItems = copyrightMatches.stream().map(cm -> {
                        Pair<Integer, Integer> p1 = positionMap.get((int)cm._2() + offset);
                        Pair<Integer, Integer> p2 = positionMap.get((int)cm._3() + offset);
                        return new MatchLinesItem(p1.getLeft(), p1.getRight(), p2.getLeft(), p2.getRight());
                    }).collect(Collectors.toList());

                    // The view keeps both the raw label and the version passed through
                    // LicenseFilter.
                    String filteredLabel = new String(LicenseFilter.filterString(label.getBytes()));
                    StringSearchMatchView stringSearchMatchView = new StringSearchMatchView(null, label, filteredLabel, new MatchLines(matchLinesItems), StringSearchMatchType.COPYRIGHT);
                    result.add(stringSearchMatchView);
                }

                return result;
            } else {
                return Collections.emptyList();
            }
        }

        /**
         * ".bashrc" and "README" count as having no extension, while "archive.tar" and "name."
         * count as having one.
         */
        private boolean hasExtension(HID hid) {

            String fileName = hid.getName();
            // Position of last . in the file name
            int index = fileName.lastIndexOf(".");

            // index == 0 if filename starts with "."
            // index == -1 if didn't find "."
            return !(index == 0 || index == -1);
        }
    }

    public static FileCopyrightSearch create() {
        return new FileCopyrightSearch();
    }

    /**
     * Each call builds a new handler bound to the given predicate.
     */
    public AssetAttributeHandler<List<StringSearchMatchView>> copyrightSearch(Predicate<String> scanCandidatesPredicate) {
        return new CopyrightSearchAssetAttributeHandler(scanCandidatesPredicate);
    }

}
