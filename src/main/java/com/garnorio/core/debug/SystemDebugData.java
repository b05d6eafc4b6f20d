/*
 * Builds a plain-text system report: runtime, operating system, memory and thread dumps read from
 * the JVM management beans, then the lines of the injected property provider. Each section is an
 * anonymous AbstractDebugData named after the section whose getDebugContent supplies the body; its
 * getDebugData lines are copied into the shared list, then a blank line. Disk space is reported
 * separately through getDiskSpace for folders the caller chooses.
 */
package com.garnorio.core.debug;

import com.garnorio.core.util.KeyValue;
import com.google.common.collect.Lists;

import java.io.File;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.MonitorInfo;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.FatalBeanException;

public class SystemDebugData implements IDebugData {
    /**
     * Supplies the last section of getDebugData; its lines are copied as returned.
     */
    private final IDebugData propertyDebugData;

    public SystemDebugData(IDebugData propertyDebugData) {
	super();
	this.propertyDebugData = propertyDebugData;
    }

    @Override
    public String getKey() {
	return "system";
    }

    @Override
    public String getDescription() {
	return "information on system status";
    }

    @Override
    public List<String> getDebugData() {
	final List<String> list = new ArrayList<String>();
	// Sections appear in this order; memory is followed by an extra blank line before the stack
	// traces.
	addRuntime(list);
	addOperatingSystem(list);
	addMemory(list);
	list.add("");
	addStackTraces(list);
	addProperties(list);
	return list;
    }

    /**
     * Each key becomes the Type label and each value a path; a java.home row always comes first.
     */
    public List<String> getDiskSpace(final List<KeyValue<String, String>> folders) {
	List<String> list = new ArrayList<String>();
	addDiskSpace(list, folders);
	return list;
    }

    private void addRuntime(List<String> list) {
	IDebugData data = new AbstractDebugData("", "Runtime", "") {
	    @Override
	    protected List<String> getDebugContent() {
		Runtime r = Runtime.getRuntime();
		String s1 = String.format("availableProcessors:  %d", r.availableProcessors());
		RuntimeMXBean rtmMxBean = ManagementFactory.getRuntimeMXBean();
		// Uptime is in milliseconds, shown as hours:minutes:seconds.millis, e.g. 3723000 becomes
		// 01:02:03.000.
		String s2 = String.format("uptime:  %s", DurationFormatUtils.formatDurationHMS(rtmMxBean.getUptime()));
		return Lists.newArrayList(s1, s2);
	    }
	};
	list.addAll(data.getDebugData());
	list.add("");
    }

    private void addBeanValue(final List<Object[]> data, final BeanWrapperImpl bean, final String key, boolean isSize) {
	// When the bean has no such readable property, the FatalBeanException is swallowed and that
	// row is left out instead of failing the report.
	try {
	    // Reads through the getter on the bean's actual class, reaching properties the standard
	    // OperatingSystemMXBean interface does not declare.
	    Object value = bean.getPropertyValue(key);
	    // Only numeric byte counts are reformatted; other values, or isSize false, are added as
	    // returned.
	    if (isSize && value instanceof Number) {
		value = prettyPrintMemory(((Number) value).longValue());
	    }
	    data.add(new Object[] { key, value });
	} catch (FatalBeanException ignore) {
	}
    }

    private void addOperatingSystem(List<String> list) {
	IDebugData data = new AbstractDebugData("", "OperatingSystem", "") {
	    @Override
	    protected List<String> getDebugContent() {
		return getOperatingSystemContent();
	    }
	};
	list.addAll(data.getDebugData());
	list.add("");
    }

    private void addDiskSpace(List<String> list, final List<KeyValue<String, String>> folders) {
	IDebugData data = new AbstractDebugData("", "DiskSpace", "") {
	    @Override
	    protected List<String> getDebugContent() {
		final List<Object[]> data = Lists.newArrayList();
		data.add(space("java.home", System.getProperty("java.home")));

		for (KeyValue<String, String> kv : folders) {
		    data.add(space(kv.getKey(), kv.getValue()));
		}
		return SimpleTableFormatter.formatRows(new String[] { "Type", "Location", "Total Space", "Free Space", "Usable Space" }, data);
	    }
	};
	list.addAll(data.getDebugData());
	list.add("");
    }

    private String spaceMB(long size) {
	// Shifting by 20 divides by 1,048,576 and truncates: 5,368,709,120 bytes shows as 5,120 MB.
	return String.format("%,14d MB", size >> 20);
    }

    private Object[] space(String type, String path) {
	// A missing path, such as an unset system property, yields a row with only the label.
	if (path == null) {
	    return new Object[] { type, "", "", "", "" };
	}
	String pathStripped;
	if (path.startsWith("file://")) {
	    pathStripped = path.substring("file://".length());
	} else {
	    pathStripped = path;
	}
	File f = new File(pathStripped);
	// File reports 0 for each figure when the path names no existing partition.
	return new Object[] { type, pathStripped, spaceMB(f.getTotalSpace()), spaceMB(f.getFreeSpace()), spaceMB(f.getUsableSpace()) };
    }

    private void addStackTraces(List<String> list) {
	IDebugData data = new AbstractDebugData("", "Stack Traces", "") {
	    @Override
	    protected List<String> getDebugContent() {
		List<String> l = Lists.newArrayList();
		ThreadMXBean tmxb = ManagementFactory.getThreadMXBean();
		// Requesting locked monitors and synchronizers is what lets addThreadInfo print lock
		// lines.
		ThreadInfo[] threads = tmxb.dumpAllThreads(true, true);
		l.add("Total threads:  " + threads.length);
		// activeCount only estimates threads in the caller's thread group, so it can differ from
		// the dump total.
		l.add("Active threads: " + Thread.activeCount());
		l.add("");
		for (ThreadInfo t : threads) {
		    addThreadInfo(l, t);
		    l.add("");
		}
		return l;
	    }
	};
	list.addAll(data.getDebugData());
	list.add("");
    }

    private void addProperties(List<String> list) {
	List<String> propertyDebugDataList = this.propertyDebugData.getDebugData();
	list.addAll(propertyDebugDataList);
	list.add("");
    }

    private void addThreadInfo(List<String> list, ThreadInfo t) {
	list.add(t.getThreadName() + "  " + t.getThreadState());
	StackTraceElement[] stack = t.getStackTrace();
	for (int i = 0; i < stack.length; i++) {
	    StackTraceElement frame = stack[i];
	    list.add("    " + frame);
	    // Lock details go under the top frame, where the thread waits; only BLOCKED names the
	    // owner.
	    if (i == 0 && t.getLockInfo() != null) {
		switch (t.getThreadState()) {
		case BLOCKED:
		    list.add("    -  blocked on " + t.getLockInfo() + " held by " + t.getLockOwnerName());
		    break;
		case WAITING:
		case TIMED_WAITING:
		    list.add("    -  waiting on " + t.getLockInfo());
		    break;
		default:
		}
	    }

	    for (MonitorInfo mi : t.getLockedMonitors()) {
		// Each monitor is printed under the frame at the depth where it was acquired.
		if (mi.getLockedStackDepth() == i) {
		    list.add("    - locked " + mi);
		}
	    }
	}
    }

    private void addMemory(List<String> list) {
	IDebugData data = new AbstractDebugData("", "Memory", "") {
	    @Override
	    protected List<String> getDebugContent() {
		return getMemoryContent();
	    }
	};
	list.addAll(data.getDebugData());
	list.add("");
    }

    private static String prettyPrintMemory(long size) {
	// byteCountToDisplaySize rounds down to whole units, so 1,572,864 prints as "1,572,864 (1
	// MB)".
	return String.format("%,14d (%s)", size, FileUtils.byteCountToDisplaySize(size));
    }

    private static String prettyPrintMemory(long size, long total) {
	// Truncates to a whole percent: 750 of 1000 gives 75; 0 of 0 is NaN, which the cast turns into
	// 0.
	int percent = (int) (100 * (size / (double) total));
	return String.format("%,14d (%s) %2d%%", size, FileUtils.byteCountToDisplaySize(size), percent);
    }

    private List<String> getMemoryContent() {
	List<String> l = Lists.newArrayList();

	Runtime r = Runtime.getRuntime();
	l.add("freeMemory:  " + prettyPrintMemory(r.freeMemory()));
	l.add("totalMemory: " + prettyPrintMemory(r.totalMemory()));
	l.add("maxMemory:   " + prettyPrintMemory(r.maxMemory()));
	l.add("");
	List<MemoryPoolMXBean> memMxBeans = ManagementFactory.getMemoryPoolMXBeans();
	l.add("Memory pools:");
	List<Object[]> poolData = new ArrayList<Object[]>();
	for (final MemoryPoolMXBean item : memMxBeans) {
	    MemoryUsage usage = item.getUsage();
	    // Used is shown as a share of committed; Init and Max may be -1 when a pool leaves them
	    // undefined.
	    poolData.add(new Object[] { item.getName(), item.getType(), prettyPrintMemory(usage.getInit()), prettyPrintMemory(usage.getUsed(), usage.getCommitted()), prettyPrintMemory(usage.getCommitted()), prettyPrintMemory(usage.getMax()) });
	}
	l.addAll(SimpleTableFormatter.formatRows(new String[] { "PoolName", "Type", "Init", "Used", "Committed", "Max" }, poolData));

	l.add("");
	List<GarbageCollectorMXBean> mxBeans = ManagementFactory.getGarbageCollectorMXBeans();
	l.add("Garbage collection statistics:");
	List<Object[]> gcData = new ArrayList<Object[]>();
	for (final GarbageCollectorMXBean item : mxBeans) {
	    // Collection count and accumulated time in milliseconds; either may be -1 when the
	    // collector does not report it.
	    gcData.add(new Object[] { item.getName(), item.getCollectionCount(), item.getCollectionTime() });
	}
	l.addAll(SimpleTableFormatter.formatRows(new String[] { "GcName", "Count", "Time" }, gcData));

	return l;
    }

    private List<String> getOperatingSystemContent() {
	final OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
	final List<Object[]> data = Lists.newArrayList();

	data.add(new Object[] { "name", os.getName() });
	data.add(new Object[] { "arch", os.getArch() });
	data.add(new Object[] { "version", os.getVersion() });
	data.add(new Object[] { "availableProcessors", os.getAvailableProcessors() });
	// Load average is negative when the platform cannot provide it.
	data.add(new Object[] { "systemLoadAverage", os.getSystemLoadAverage() });

	final BeanWrapperImpl bean = new BeanWrapperImpl(os);
	addBeanValue(data, bean, "committedVirtualMemorySize", true);
	addBeanValue(data, bean, "totalSwapSpaceSize", true);
	addBeanValue(data, bean, "freeSwapSpaceSize", true);
	// Flagged false since CPU time is in nanoseconds; load and descriptor figures are not byte
	// sizes either.
	addBeanValue(data, bean, "processCpuTime", false);
	addBeanValue(data, bean, "freePhysicalMemorySize", true);
	addBeanValue(data, bean, "totalPhysicalMemorySize", true);
	addBeanValue(data, bean, "systemCpuLoad", false);
	addBeanValue(data, bean, "maxFileDescriptorCount", false);
	addBeanValue(data, bean, "openFileDescriptorCount", false);
	return SimpleTableFormatter.formatRows(new String[] { "Name", "Value" }, data);
    }

}
