package com.garnorio.core.json.impl;

import com.garnorio.core.entitykey.inline.IInlineRegistry;
import com.garnorio.core.json.IHateoasBeanSerializerAddition;
import com.garnorio.core.util.WebUtil;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.base.Optional;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.springframework.core.NamedThreadLocal;

/**
 * This implementation will add inline fields of all types to endpoints if a ?inline=somefield
 * query parameter is present.  Objects written while inlining do not get inline fields of their own.
 *
 */
public class InlineBeanSerializerAddition implements IHateoasBeanSerializerAddition {

	private static final ThreadLocal<Boolean> isTopLevelHolder = new NamedThreadLocal<Boolean>("JSON serialization top level");

	private final IInlineRegistry registry;

	public InlineBeanSerializerAddition(IInlineRegistry registry) {
		this.registry = registry;
	}

	@Override
	public void doAddition(Object value, JsonGenerator jgen) throws IOException {
		// The flag marks that an inline write is already in progress on this thread; nested
		// objects serialized from it skip inlining, so inlining goes only one level deep and
		// cannot recurse.
		if (Boolean.TRUE.equals(isTopLevelHolder.get())) {
			// we are not a top-level object, so return
			return;
		}
		try {
			isTopLevelHolder.set(Boolean.TRUE);
			String[] inlineFields = getInlineFields();
			if (inlineFields != null) {
				for (String inlineField : inlineFields) {
					inlineField(inlineField, value, jgen);
				}
			}
		} finally {
			// Removed in finally so a pooled request thread never carries the flag into a later
			// serialization, even after an exception.
			isTopLevelHolder.remove();
		}
	}

	private void inlineField(String inlineField, Object value, JsonGenerator jgen) throws IOException, JsonProcessingException {
		Optional<? extends Object> inlined = registry.getInlineObject(inlineField, value);
		// Names the registry cannot resolve are skipped quietly, so unknown inline values add
		// nothing.
		if (inlined.isPresent()) {
			jgen.writeObjectField(inlineField, inlined.get());
		}
	}

	private String[] getInlineFields() {
		HttpServletRequest request = WebUtil.getCurrentRequest();
		// Returns null when no inline parameter is sent; repeated parameters, as in
		// ?inline=a&inline=b, inline each name in turn.
		return request.getParameterValues("inline");
	}

}
