/*
 * Acts as a MyBatis result handler for VSLBean rows, with the same per-row steps as the family
 * handler. Each row's raw bytes are filtered, the bean is appended to the caller's list, and the
 * bean is then inserted into the shared automaton, keyed by the filtered bytes as ints. The list
 * and automaton belong to the caller and are filled in place.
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

public class VSLRowHandler implements ResultHandler {
    private Logger log = LoggerFactory.getLogger(this.getClass());
    private List<VSLBean> vsls;
    private AhoCorasick<VSLBean> ahoCorasick;

    public VSLRowHandler(List<VSLBean> vsls,
            AhoCorasick<VSLBean> ahoCorasick) {
        this.vsls = vsls;
        this.ahoCorasick = ahoCorasick;
    }

    @Override
    public void handleResult(ResultContext context) {
        VSLBean vsl = (VSLBean) context.getResultObject();
        // Must run before the trace log and the automaton insert, which both read the filtered
        // bytes.
        vsl.setFilteredVSL(LicenseFilter.filterString(vsl.getVsl()));
        vsls.add(vsl);
        try {
            // The guard means the two strings are only built when trace logging is on.
            if (log.isTraceEnabled()) {
                log.trace("adding \"{}\" as \"{}\"", new String(vsl.getVsl()), new String(vsl.getFilteredVSL()));
            }
            // Any BadKeyException from this insert is wrapped as a RuntimeException and stops the
            // load.
            ahoCorasick.add(Utils.toIntArray(vsl.getFilteredVSL()), vsl);
        } catch (BadKeyException e) {
            log.error("This is not good", e);
            throw new RuntimeException("Show Stopper: ", e);
        }
    }

    /**
     * Returns the constructor's list, filled in place.
     */
    public List<VSLBean> getFamilyVSLs() {
        return vsls;
    }
}
