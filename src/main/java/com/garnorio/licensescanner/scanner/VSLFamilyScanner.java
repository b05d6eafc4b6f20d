package com.garnorio.licensescanner.scanner;

import com.garnorio.licensescanner.ahocorasick.AhoCorasick;
import com.garnorio.licensescanner.ahocorasick.BadKeyException;
import com.garnorio.licensescanner.ahocorasick.State;
import com.garnorio.licensescanner.beans.pojo.VSLFamilyBean;
import com.garnorio.licensescanner.conf.Settings;
import com.garnorio.licensescanner.dao.LicenseDao;
import com.garnorio.licensescanner.fingerprinter.LicenseFilter;
import com.garnorio.licensescanner.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Streams filtered characters through an Aho-Corasick automaton built from VSL families and
 * records every family whose filtered text ends at the current byte.
 */
public class VSLFamilyScanner implements CharacterListener,Serializable {
	private static final long serialVersionUID = -6176882315608701146L;

	private Logger log = LoggerFactory.getLogger(getClass());

	protected List<VSLFamilyBean> familyVSLs = new ArrayList<VSLFamilyBean>(); 	// unfiltered
	protected AhoCorasick<VSLFamilyBean> ahoCorasick = new AhoCorasick<VSLFamilyBean>(); 	// filtered
	protected State state = null;
	protected Set<VSLFamilyBean> foundVSLFamilyBeans = new HashSet<VSLFamilyBean>();
	
	public VSLFamilyScanner(LicenseDao licenseDao) {

		// The DAO fills both the list and the automaton; prepare must follow before any state
		// change.
		licenseDao.loadVSLFamilies(this.familyVSLs, this.ahoCorasick);
		
		try {
			//prepare the Aho Corasick search tree
			this.ahoCorasick.prepare();
		} catch (BadKeyException e) {
			log.error("This is not good",e);
			throw new RuntimeException("Show Stopper: ",e);
		}
		
		// The state starts at the root only after prepare, since the root is taken from the
		// prepared automaton.
		this.reset();

	}
	
	public VSLFamilyScanner(Settings settings, List<VSLFamilyBean> vslFamilyBeanList) {

		//read in the VSLs to the internal List<VSLFamilyBean> and the Ahocorasick data structure
		for (VSLFamilyBean vsl : vslFamilyBeanList) {

			//translate vsl into filtered form of vsl
			vsl.setFilteredVSL(LicenseFilter.filterString(vsl.getVsl()));
			// The input bean is changed in place (its filtered VSL is set) before being stored.
			this.familyVSLs.add(vsl);
			try {
				//add the filtered vsl to the ahocorasick data structure
				ahoCorasick.add(Utils.toIntArray(vsl.getFilteredVSL()), vsl);
			} catch (BadKeyException e) {
				log.error("This is not good",e);
				throw new RuntimeException("Show Stopper: ",e);
			}
		}

		try {
			//create the finite state machine which represents the set of VSLs to look for, given a well formed input stream
			ahoCorasick.prepare();
		} catch (BadKeyException e) {
			log.error("This is not good",e);
			throw new RuntimeException("Show Stopper: ",e);
		}
		
		this.reset();

	}

	@Override
	public void reset() {
		log.trace("Resetting VSLFamilyScanner");
		this.state = this.ahoCorasick.getRootState();
		this.foundVSLFamilyBeans.clear();
	}
	
	@Override
	public void handleNextChar(int letter, int byteNumber) {
		
		try {
			// Each character moves the state; it is never null after reset, which sets it to the
			// root.
			this.state = this.ahoCorasick.changeState(this.state, letter);
		} catch (BadKeyException e) {
			log.error("This is not good",e);
			throw new RuntimeException("Show Stopper: ",e);
		}
		
		if (this.state.getOutputObjects().length > 0) {
			
			for (Object st : this.state.getOutputObjects()) {
				//record a copy carrying the byte range of this hit
				VSLFamilyBean b = new VSLFamilyBean((VSLFamilyBean)st);
				b.setEndByte(byteNumber);
				// The start is computed from the unfiltered VSL length, while the automaton
				// matched the filtered form, so it is an estimate. For example, end 120 with a
				// 40-byte VSL gives start 80.
				b.setStartByte(byteNumber - b.getVsl().length);
				// Set semantics collapse hits the beans consider equal, depending on
				// VSLFamilyBean's equals and hashCode.
				this.foundVSLFamilyBeans.add(b);
			}
			
		}
		
	}

	public Set<VSLFamilyBean> getFoundVSLFamilyBeans() {
		// Returns the live set, which is cleared by the next reset, so copy it to keep results.
		return this.foundVSLFamilyBeans;
	}
	
}
