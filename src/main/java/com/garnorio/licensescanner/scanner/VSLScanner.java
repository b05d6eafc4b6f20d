package com.garnorio.licensescanner.scanner;

import com.garnorio.licensescanner.ahocorasick.AhoCorasick;
import com.garnorio.licensescanner.ahocorasick.BadKeyException;
import com.garnorio.licensescanner.ahocorasick.State;
import com.garnorio.licensescanner.beans.pojo.VSLBean;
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
 * Same automaton-driven matcher as VSLFamilyScanner, but over single VSLs loaded with the given
 * settings.
 */
public class VSLScanner implements CharacterListener,Serializable {
	private static final long serialVersionUID = -5808421843011121051L;
	
	private Logger log = LoggerFactory.getLogger(getClass());
	
	protected List<VSLBean> vsls = new ArrayList<VSLBean>(); 	// unfiltered
	protected AhoCorasick<VSLBean> ahoCorasick = new AhoCorasick<VSLBean>(); 	// filtered
	protected State state = null;
	protected Set<VSLBean> foundVSLBeans = new HashSet<VSLBean>();
	
	public VSLScanner(LicenseDao licenseDao, Settings settings) {

		// The DAO fills both the list and the automaton using these settings; prepare must run
		// before use.
		licenseDao.loadVSLs(settings, this.vsls, this.ahoCorasick);
		
		try {
			//prepare the Aho Corasick search tree
			this.ahoCorasick.prepare();
		} catch (BadKeyException e) {
			log.error("This is not good",e);
			throw new RuntimeException("Show Stopper: ",e);
		}
		
		// Reset runs after prepare so the state starts at the prepared root and no earlier hits
		// remain.
		this.reset();

	}
	
	public VSLScanner(Settings settings, List<VSLBean> vslBeanList) {
		
		// Throws NullPointerException if the list is null, before any bean is touched.
		log.debug("VSLScanner> vslBeanList, size {}:\n",vslBeanList.size());
		
		//read in the VSLs to the internal List<VSLBean> and the Ahocorasick data structure
		for (VSLBean vsl : vslBeanList) {

			//translate vsl into filtered form of vsl
			vsl.setFilteredVSL(LicenseFilter.filterString(vsl.getVsl()));
			
			// The input bean's filtered VSL is overwritten in place before it is stored.
			this.vsls.add(vsl);
			try {
				//add the filtered vsl to the ahocorasick data structure
				if (log.isTraceEnabled()) {
					// The guard avoids building two Strings per VSL when trace logging is off.
					log.trace("adding \"{}\" as \"{}\"", new String(vsl.getVsl()), new String(vsl.getFilteredVSL()));
				}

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
		log.trace("Resetting VSLScanner");
		this.state = this.ahoCorasick.getRootState();
		this.foundVSLBeans.clear();
	}
	
	@Override
	public void handleNextChar(int letter, int byteNumber) {
		
		try {
			this.state = this.ahoCorasick.changeState(this.state, letter);
		} catch (BadKeyException e) {
			log.error("This is not good",e);
			throw new RuntimeException("Show Stopper: ",e);
		}
		
		if (this.state.getOutputObjects().length > 0) {
			
			for (Object st : this.state.getOutputObjects()) {
				//record a copy carrying the byte range of this hit
				VSLBean b = new VSLBean((VSLBean)st);
				b.setEndByte(byteNumber);
				// The start uses the unfiltered length against the filtered match end. For
				// example, end 500 with a 60-byte VSL gives 440.
				b.setStartByte(byteNumber - b.getVsl().length);
				this.foundVSLBeans.add(b);
			}
			
		}
		
	}

	 
	public Set<VSLBean> getFoundVSLBeans() {
		// Returns the live set; the next reset clears it.
		return this.foundVSLBeans;
	}
	
}
