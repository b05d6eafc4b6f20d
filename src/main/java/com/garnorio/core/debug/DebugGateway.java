/*
 * Central entry point for debug pages: IDebugData beans are registered, and getDebugData returns
 * the page whose key is among the request keys, or a combined status page when none matches. Every
 * returned page starts with a timestamp and one hint line per registered key, and is also written
 * line by line to the info log.
 */
package com.garnorio.core.debug;

import com.garnorio.core.security.IPermissionChecker;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

public class DebugGateway {
	private final Logger logger = LoggerFactory.getLogger(getClass());

	private final SystemDebugData system;
	private final DataSourceDebugData db;

	/**
	 * Optional: when no permission checker bean exists, every request is served without a check.
	 */
	@Autowired(required = false)
	private IPermissionChecker checker;

	private final Set<IDebugData> registry = Sets.newHashSet();

	public DebugGateway(SystemDebugData system, DataSourceDebugData db) {
		this.system = system;
		this.db = db;
	}

	public void register(IDebugData debugData) {
		Assert.notNull(debugData, "debugData should not be null");
		registry.add(debugData);
	}

	@VisibleForTesting
	public Optional<IDebugData> getDebugDataImpl(String key) {
		for (IDebugData bean : registry) {
			if (key.equals(bean.getKey())) {
				return Optional.of(bean);
			}
		}
		return Optional.absent();
	}

	@PreDestroy
	public void shutdown() {
		registry.clear();
	}

	private void log(List<String> list) {
		for (String s : list) {
			logger.info(s);
		}
	}

	private List<String> commonHeader() {
		List<String> list = Lists.newArrayList();
		list.add(Calendar.getInstance().getTime().toString());
		list.add("");
		for (IDebugData bean : registry) {
			list.add("(append ?" + bean.getKey() + " to url for: " + bean.getDescription());
		}
		list.add("");
		return list;
	}

	public List<String> getDebugData(Set<String> requestKeys) {
		// With a checker present, a caller lacking overall PERMISSION_CONFIG_READ gets one denial
		// line and nothing else.
		if (checker != null && !checker.hasOverallPermission("PERMISSION_CONFIG_READ")) {
			return Collections.singletonList("Access Denied.");
		}

		// The registry is a HashSet, so if several requested keys match, which page wins is not
		// defined; no match gives the status page.
		for (IDebugData bean : registry) {
			if (requestKeys.contains(bean.getKey())) {
				return getDebugData(bean);
			}
		}
		return getStatusDebugData();
	}

	private List<String> getStatusDebugData() {
		List<String> list = commonHeader();

		// The session page is included only if a bean with key 'session' has been registered.
		Optional<IDebugData> session = getDebugDataImpl("session");
		if (session.isPresent()) {
			list.addAll(session.get().getDebugData());
			list.add("");
		}
		list.addAll(db.getCurrentData());
		list.add("");
		list.addAll(system.getDebugData());
		list.add("");
		// The data directories come from DataSourceDebugData, which queries every data source
		// again for them.
		list.addAll(system.getDiskSpace(db.getDataDirectories()));

		log(list);
		return list;
	}

	private List<String> getDebugData(IDebugData bean) {
		List<String> list = commonHeader();

		list.addAll(bean.getDebugData());

		log(list);
		return list;
	}

}
