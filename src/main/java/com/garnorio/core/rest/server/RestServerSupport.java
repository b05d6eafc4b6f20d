/*
 * Base for REST endpoints, with guard methods that throw a RestException from the given handler.
 * checkPresent throws the 404 exception for an absent Optional and otherwise returns its value.
 */
package com.garnorio.core.rest.server;

import com.garnorio.core.entitykey.api.IEntity;
import com.garnorio.core.rest.i18n.CommonRestCodes;
import com.google.common.base.Objects;
import com.google.common.base.Optional;

import java.util.UUID;

import org.springframework.web.bind.annotation.RequestMethod;

public abstract class RestServerSupport {
	private final RestExceptionHandler handler;

	public RestServerSupport(RestExceptionHandler handler) {
		this.handler = handler;
	}

	public <T> T checkPresent(Optional<T> optionalValue) {
		if (!optionalValue.isPresent()) {
			throw handler.create404();
		}
		return optionalValue.get();
	}

	/**
	 * A null entity passes with no check. Ids are compared null-safely. On a mismatch, the message
	 * arguments are the request method, the passed id, and then the entity's id.
	 */
	public <T extends IEntity> void checkEqualId(T entity, UUID entityId, RequestMethod requestMethod) {
		if (null == entity) {
			return;
		}

		if (!Objects.equal(entity.getId(), entityId)) {
			throw handler.createRestException(CommonRestCodes.ID_MISMATCH, requestMethod, entityId, entity.getId());
		}
	}

	/**
	 * Two null ids count as equal. The arguments follow the entity overload's order, with the URL
	 * id before the body id.
	 */
	public <T> void checkEqualId(T entityId, T entityIdFromUrl, RequestMethod requestMethod) {
		if (!Objects.equal(entityId, entityIdFromUrl)) {
			throw handler.createRestException(CommonRestCodes.ID_MISMATCH, requestMethod, entityIdFromUrl, entityId);
		}
	}
}
