/*
 * Jackson module named "hateoas". When registered on an ObjectMapper, it installs a
 * HateoasBeanSerializerModifier so the given additions run for every bean serializer.
 */
package com.garnorio.core.json;

import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.module.SimpleModule;

public class HateoasModule extends SimpleModule {

	private final IHateoasBeanSerializerAddition[] additions;

	public HateoasModule(IHateoasBeanSerializerAddition... additions) {
		super("hateoas", Version.unknownVersion());
		this.additions = additions;
	}

	@Override
	public void setupModule(Module.SetupContext context) {
		// The superclass setup runs first, so any serializers registered on this SimpleModule are
		// still applied.
		super.setupModule(context);
		context.addBeanSerializerModifier(new HateoasBeanSerializerModifier(additions));
	}

}
