/*
 * Lists every registered module as a count line followed by a table of key, version, description
 * and extension points.
 */
package com.garnorio.core.debug;

import com.garnorio.core.module.IModuleRegistry;
import com.garnorio.core.module.ModuleInfo;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ModuleDebugData extends AbstractDebugData {
	private static final String[] COLUMN_NAMES = new String[] { "Key", "Version", "Description", "ExtensionPoints" };

	private final IModuleRegistry registry;

	public ModuleDebugData(IModuleRegistry registry) {
		super("module", "Modules", "list of configured modules");
		this.registry = registry;
	}

	@Override
	public List<String> getDebugContent() {
		List<String> list = Lists.newArrayList();

		// The count and the rows come from the same collection, in its iteration order.
		Collection<ModuleInfo> modules = registry.getModuleInfos();
		list.add("#entries: " + modules.size());
		list.add("");

		List<Object[]> data = Lists.newArrayList();
		for (ModuleInfo item : modules) {
			data.add(extractRow(item));
		}
		list.addAll(SimpleTableFormatter.formatRows(COLUMN_NAMES, data));

		return list;
	}

	/**
	 * Extension points are joined into one cell with |, so [a, b] becomes a|b; row order must
	 * match COLUMN_NAMES.
	 */
	private Object[] extractRow(ModuleInfo info) {
		Object[] row = new Object[] {
				info.getKey(),
				info.getVersion(),
				info.getDescription(),
				StringUtils.join(info.getExtensionPoints(), "|"),
		};
		return row;
	}
}
