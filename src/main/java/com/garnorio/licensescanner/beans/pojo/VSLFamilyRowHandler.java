/*
 * Acts as a MyBatis result handler that receives each loaded family row in turn. For every row it
 * computes the filtered bytes and appends the bean to the caller's list. It then registers the
 * bean in the shared Aho-Corasick automaton, keyed by those filtered bytes. Both collections come
 * from the caller and are filled in place.
 */
package com.garnorio.licensescanner.beans.pojo;

import com.garnorio.licensescanner.ahocorasick.AhoCorasick;
import com.garnorio.licensescanner.ahocorasick.BadKeyException;
import com.garnorio.licensescanner.fingerprinter.LicenseFilter;
import com.garnorio.licensescanner.util.Utils;

import java.util.List;

import org.apache.ibatis.session.ResultContext;
import org.apache.ibatis.session.ResultHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VSLFamilyRowHandler implements ResultHandler {
    private Logger log = LoggerFactory.getLogger(this.getClass());
    private List<VSLFamilyBean> familyVSLs;
    private AhoCorasick<VSLFamilyBean> ahoCorasick;

    public VSLFamilyRowHandler(List<VSLFamilyBean> familyVSLs,
            AhoCorasick<VSLFamilyBean> ahoCorasick) {
        this.familyVSLs = familyVSLs;
        this.ahoCorasick = ahoCorasick;
    }

    @Override
    public void handleResult(ResultContext context) {
        VSLFamilyBean vsl = (VSLFamilyBean) context.getResultObject();
        // Filtering has to come first, because both the automaton key and the stored bean rely on
        // filteredVSL being set.
        vsl.setFilteredVSL(LicenseFilter.filterString(vsl.getVsl()));
        // The bean is appended before the automaton insert, so if that insert fails, the list
        // already holds this row.
        familyVSLs.add(vsl);
        try {
            // A BadKeyException is rethrown unchecked, which aborts the whole query rather than
            // skipping the row.
            ahoCorasick.add(Utils.toIntArray(vsl.getFilteredVSL()), vsl);
        } catch (BadKeyException e) {
            log.error("This is not good", e);
            throw new RuntimeException("Show Stopper: ", e);
        }
    }

    /**
     * Returns the same list instance given to the constructor, holding every row handled so far.
     */
    public List<VSLFamilyBean> getLicenseRegexps() {
        return familyVSLs;
    }
}
