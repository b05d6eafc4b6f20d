/*
 * Lists every entity type handler in the registry as a count line followed by a table of type, URI
 * name and entity class name.
 */
package com.garnorio.core.debug;

import com.garnorio.core.entitykey.impl.EntityTypeRegistry;
import com.garnorio.core.entitykey.spi.IEntityTypeHandler;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

public class EntityTypeDebugData extends AbstractDebugData {
	private static final String[] COLUMN_NAMES = new String[] { "EntityType", "FullName", "Entity class" };

	private final EntityTypeRegistry registry;

	public EntityTypeDebugData(EntityTypeRegistry registry) {
		super("entitytype", "Entity Types", "list of configured Entity Types");
		this.registry = registry;
	}

	@Override
	public List<String> getDebugContent() {
		List<String> list = Lists.newArrayList();

		// The count covers every handler, and rows follow the iteration order of the registry
		// map's values.
		Collection<IEntityTypeHandler<?>> handlers = registry.getEntityTypeHandlers().values();
		list.add("#entries: " + handlers.size());
		list.add("");

		List<Object[]> data = Lists.newArrayList();
		for (IEntityTypeHandler<?> item : handlers) {
			data.add(extractRow(item));
		}
		list.addAll(SimpleTableFormatter.formatRows(COLUMN_NAMES, data));

		return list;
	}

	/**
	 * The URI name fills the FullName column, so the row order must stay in step with
	 * COLUMN_NAMES.
	 */
	private Object[] extractRow(IEntityTypeHandler<?> handler) {
		Object[] row = new Object[] {
				handler.getEntityType(),
				handler.getEntityTypeUriName(),
				handler.getEntityClassName(),
		};
		return row;
	}
}
