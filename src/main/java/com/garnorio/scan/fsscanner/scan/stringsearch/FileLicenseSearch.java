/*
 * Scans a resource's bytes for known license texts and license-family texts, and reports each hit
 * as a match view with start and end line and offset. The handler built by licenseSearch turns the
 * license views into scanner beans and into lookup maps keyed by filtered text. apply checks each
 * resource's URI against the predicate. findVslRegions then feeds the content through a
 * LicenseFilter to both scanners, groups the hits into regions, maps each region back to its view
 * and converts region byte bounds to lines with StringSearchUtils. A family hit is reported for a
 * region only when no specific license of that family matched there.
 */
package com.garnorio.scan.fsscanner.scan.stringsearch;

import com.garnorio.licensescanner.beans.pojo.BucketMatch;
import com.garnorio.licensescanner.beans.pojo.VSLBean;
import com.garnorio.licensescanner.beans.pojo.VSLFamilyBean;
import com.garnorio.licensescanner.fingerprinter.LicenseFilter;
import com.garnorio.licensescanner.scanner.CharacterListener;
import com.garnorio.licensescanner.scanner.VSLFamilyScanner;
import com.garnorio.licensescanner.scanner.VSLScanner;
import com.garnorio.licensescanner.util.LScanUtils;
import com.garnorio.licensescanner.util.VSLUtils;
import com.garnorio.scan.api.LicenseFamilyVslView;
import com.garnorio.scan.api.LicenseVslView;
import com.garnorio.scan.api.MatchLines;
import com.garnorio.scan.api.MatchLinesItem;
import com.garnorio.scan.api.StringSearchMatchType;
import com.garnorio.scan.api.StringSearchMatchView;
import com.garnorio.scanframework.Asset;
import com.garnorio.scanframework.AssetAttributeHandler;
import com.garnorio.scanframework.Resource;
import com.garnorio.scanframework.ResourceFileAttributes;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ListMultimap;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileLicenseSearch {

    private static final Logger logger = LoggerFactory.getLogger(FileLicenseSearch.class);

    /**
     * Value holder for one license text and its names; equality and hash cover all five fields,
     * and a null id is held as an empty Optional, so two beans without ids compare equal on that
     * field.
     */
    private static class LicenseBean {
        private String vsl;
        private String filteredVsl;
        private String name;
        private Optional<UUID> licenseId;
        private String licenseFamilyName;

        public LicenseBean(String vsl, String filteredVsl, String name, UUID licenseId, String licenseFamilyName) {
            this.vsl = vsl;
            this.filteredVsl = filteredVsl;
            this.name = name;
            this.licenseId = Optional.ofNullable(licenseId);
            this.licenseFamilyName = licenseFamilyName;
        }

        public String getVsl() {
            return vsl;
        }

        public String getFilteredVsl() {
            return filteredVsl;
        }

        public String getName() {
            return name;
        }

        public Optional<UUID> getLicenseId() {
            return licenseId;
        }

        public String getLicenseFamilyName() {
            return licenseFamilyName;
        }

        @Override
        public int hashCode() {
            return Objects.hash(getVsl(), getFilteredVsl(), getName(), getLicenseId(), getLicenseFamilyName());
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj instanceof LicenseBean) {
                LicenseBean other = (LicenseBean) obj;
                return Objects.equals(this.getVsl(), other.getVsl()) && Objects.equals(this.getFilteredVsl(), other.getFilteredVsl())
                        && Objects.equals(this.getName(), other.getName()) && Objects.equals(this.getLicenseId(), other.getLicenseId())
                        && Objects.equals(this.getLicenseFamilyName(), other.getLicenseFamilyName());
            }
            return false;
        }

    }
    /**
     * Key passed to the handler's superclass; the empty braces make an anonymous subclass, so the
     * full generic type List<StringSearchMatchView> is recorded in that subclass's class metadata.
     */
    public final static Asset.Key<List<StringSearchMatchView>> LICENSE_SEARCH = new Asset.Key<List<StringSearchMatchView>>("LicenseSearch") {
    };

    /**
     * Beans and lookup maps are built once in the constructor and only read afterwards, while
     * scanners are created anew on each findVslRegions call.
     */
    static final class LicenseSearchAssetAttributeHandler extends AssetAttributeHandler<List<StringSearchMatchView>> {

        private final List<VSLBean> vslBeans;

        private final List<VSLFamilyBean> vslFamilyBeans;

        private final Map<String, LicenseVslView> vslLicenseNameMap;

        private final Map<String, LicenseFamilyVslView> vslFamilyLicenseNameMap;

        private final Predicate<String> scanCandidatesPredicate;


        private LicenseSearchAssetAttributeHandler(final Predicate<String> resourcesToSearchForVsl,
                final Pair<List<LicenseVslView>, List<LicenseFamilyVslView>> vslBeanViews) {
            super(LICENSE_SEARCH);
            scanCandidatesPredicate = Objects.requireNonNull(resourcesToSearchForVsl,
                    "Resources to search for l predicate is required");

            // Each license view becomes a scanner bean with id 0 that holds its raw and filtered
            // text as bytes in the platform default charset; the same charset later turns found
            // filtered bytes back into the map key.
            vslBeans = vslBeanViews.getLeft().stream().map(bean -> new VSLBean(0, bean.getVsl().getBytes(), bean.getFilteredVsl().getBytes()))
                    .collect(Collectors.toList());

            // Keyed by filtered text so that a found bean can be traced back to its view;
            // Collectors.toMap throws IllegalStateException if two views share a filtered text, so
            // the views must have unique filtered texts.
            vslLicenseNameMap = vslBeanViews.getLeft().stream()
                    .collect(Collectors.toMap(bean -> bean.getFilteredVsl(), Function.identity()));
            vslFamilyBeans = vslBeanViews.getRight().stream().map(bean -> new VSLFamilyBean(0, bean.getVsl().getBytes(), bean.getFilteredVsl().getBytes()))
                    .collect(Collectors.toList());
            // Family views follow the same keying and uniqueness rule.
            vslFamilyLicenseNameMap = vslBeanViews.getRight().stream()
                    .collect(Collectors.toMap(bean -> bean.getFilteredVsl(), Function.identity()));
        }

        @Override
        protected List<StringSearchMatchView> apply(final Resource resource) throws IOException {
            final ResourceFileAttributes attributes = resource.attributes(ResourceFileAttributes.class);
            final String uri = attributes.hierarchicalIdentifier().toUriString();

            // Resources that fail the predicate are never read and yield an empty list.
            if (scanCandidatesPredicate.test(uri)) {
                // The whole content is held in memory because the bytes are needed twice: once for
                // scanning and again to locate line breaks.
                final byte[] bytes = resource.content().read();
                return findVslRegions(uri, bytes);
            }

            return Collections.emptyList();
        }

        public List<StringSearchMatchView> findVslRegions(String uri, byte[] content) {
            // Scanners collect found beans as state, so fresh ones are made for each call and
            // reset before they are registered.
            VSLScanner vslScanner = new VSLScanner(null, vslBeans);
            VSLFamilyScanner vslFamilyScanner = new VSLFamilyScanner(null, vslFamilyBeans);

            // Bytes are decoded with the platform default charset.
            Reader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(content)));

            LicenseFilter filter = new LicenseFilter(reader);

            List<CharacterListener> vslScanners = ImmutableList.of(vslScanner, vslFamilyScanner);

            for (CharacterListener cl : vslScanners) {
                cl.reset();
                filter.registerCharacterListener(cl);
            }

            long nextChar;
            try {

                // The characters read are discarded; results come only from the registered
                // listeners, so the stream is read until read returns a negative value.
                do {
                    nextChar = filter.read();
                } while (nextChar >= 0);

            } catch (IOException e) {
                logger.error("Exception while reading file: " + uri + "     " + e.getMessage());
                // A read failure is logged and returns null, unlike the empty list returned when
                // there are no regions, so callers must handle both.
                return null;
            }

            Set<VSLBean> foundVSLBeans = vslScanner.getFoundVSLBeans();
            Set<VSLFamilyBean> foundVSLFamilyBeans = vslFamilyScanner.getFoundVSLFamilyBeans();

            // Condense overlapping longer VSLs
            foundVSLBeans = VSLUtils.retainOnlyLargestOverlappingVSLs(foundVSLBeans);
            foundVSLFamilyBeans = VSLUtils.retainOnlyLargestOverlappingVSLFams(foundVSLFamilyBeans);

            // Passed empty, so regions are formed from the license and family hits alone.
            List<List<BucketMatch>> sortedFingerprintRegions = new ArrayList<>();

            List<com.garnorio.licensescanner.beans.pojo.Region> regions = LScanUtils.organizeIntoRegions(sortedFingerprintRegions, foundVSLBeans,
                    foundVSLFamilyBeans);
            if (regions == null) {
                return Collections.emptyList();
            }
            List<StringSearchMatchView> result = new ArrayList<>();

            // Keyed by license name and id, so a license found in several regions yields one view
            // with several line items; each value is a region's start and end byte, in insertion
            // order. The family map uses the same layout.
            ListMultimap<Pair<String, UUID>, Pair<Integer, Integer>> vslMatchesMap = ArrayListMultimap.create();
            ListMultimap<Pair<String, UUID>, Pair<Integer, Integer>> vslFamilyMatchesMap = ArrayListMultimap.create();
            // Every region's start and end byte, duplicates included; these become the keys that
            // convertToList looks up.
            List<Integer> boundaryPositions = new ArrayList<>();

            for (com.garnorio.licensescanner.beans.pojo.Region region : regions) {
                boundaryPositions.add(region.getStartByte());
                boundaryPositions.add(region.getEndByte());
                Set<String> foundLicenseFamilyNames = new HashSet<>();
                // Licenses are gathered in a first pass so that the family check below sees every
                // family matched by a specific license in this region, whatever order the
                // regionables come in.
                for (com.garnorio.licensescanner.beans.pojo.Regionable regionable : region.getRegionables()) {
                    if (regionable instanceof VSLBean) {
                        VSLBean vslBean = (VSLBean) regionable;
                        // Rebuilds the same string that the constructor used as the map key.
                        String key = new String(vslBean.getFilteredVSL());
                        LicenseVslView lBean = vslLicenseNameMap.get(key);
                        vslMatchesMap.put(Pair.of(lBean.getLicenseName(), lBean.getLicenseId()), Pair.of(region.getStartByte(), region.getEndByte()));
                        foundLicenseFamilyNames.add(lBean.getLicenseFamilyName());
                    }
                }

                for (com.garnorio.licensescanner.beans.pojo.Regionable regionable : region.getRegionables()) {
                    if (regionable instanceof VSLFamilyBean) {
                        VSLFamilyBean vslFamilyBean = (VSLFamilyBean) regionable;
                        String key = new String(vslFamilyBean.getFilteredVSL());
                        LicenseFamilyVslView lBean = vslFamilyLicenseNameMap.get(key);
                        // A family hit is dropped when a specific license of that family matched
                        // in the same region. For example, a region holding license A of family F
                        // plus a hit on F reports only A, while a region holding only the F hit
                        // reports F.
                        if (!foundLicenseFamilyNames.contains(lBean.getLicenseFamilyName())) {
                            // Family matches have no license id, so the id half of the key is
                            // null.
                            vslFamilyMatchesMap.put(Pair.of(lBean.getLicenseFamilyName(), null), Pair.of(region.getStartByte(), region.getEndByte()));
                        }
                    }
                }
            }

            // Maps each boundary byte to its line and offset; this call sorts boundaryPositions in
            // place, and the list is not read again here.
            Map<Integer, Pair<Integer, Integer>> resultMap = StringSearchUtils.findBoundaryLineAndOffset(content, boundaryPositions);
            // Specific-license views come first in the result, then family views.
            result.addAll(convertToList(vslMatchesMap, resultMap, StringSearchMatchType.LICENSE_VSL));
            result.addAll(convertToList(vslFamilyMatchesMap, resultMap, StringSearchMatchType.LICENSE_VSL_FAMILY));

            return result;
        }


        /**
         * Turns each multimap key into one view. Each stored start and end pair becomes a
         * MatchLinesItem of start line, start offset, end line and end offset, read from
         * resultMap, which holds every boundary gathered above.
         */
        private List<StringSearchMatchView> convertToList(ListMultimap<Pair<String, UUID>, Pair<Integer, Integer>> matchesMap,
                Map<Integer, Pair<Integer, Integer>> resultMap, StringSearchMatchType stringSearchMatchType) {
            return matchesMap.asMap().entrySet().stream().map(entry -> {
                Pair<String, UUID> nameIdPair = entry.getKey();
                String name = nameIdPair.getLeft();
                UUID licenseId = nameIdPair.getRight();
                List<MatchLinesItem> matchLinesItems = entry.getValue().stream().map(pair -> {
                    Pair<Integer, Integer> p1 = resultMap.get(pair.getLeft());
                    Pair<Integer, Integer> p2 = resultMap.get(pair.getRight());
                    return new MatchLinesItem(p1.getLeft(), p1.getRight(), p2.getLeft(), p2.getRight());
                }).collect(Collectors.toList());
                // The name is also passed through LicenseFilter.filterString, and the result is
                // carried alongside the raw name.
                String filteredLicenseName = new String(LicenseFilter.filterString(name.getBytes()));
                return new StringSearchMatchView(licenseId, name, filteredLicenseName, new MatchLines(matchLinesItems), stringSearchMatchType);
            }).collect(Collectors.toList());

        }

    }

    public static FileLicenseSearch create() {
        return new FileLicenseSearch();
    }

    /**
     * The predicate is tested against each resource's URI string; the left list of vslBeanViews
     * holds specific licenses and the right list holds license families.
     */
    public AssetAttributeHandler<List<StringSearchMatchView>> licenseSearch(Predicate<String> scanCandidatesPredicate, Pair<List<LicenseVslView>, List<LicenseFamilyVslView>> vslBeanViews) {
        return new LicenseSearchAssetAttributeHandler(scanCandidatesPredicate, vslBeanViews);
    }


}
