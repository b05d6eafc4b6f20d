/*
 * Turns text such as "PJ~<uuid>" into an EntityKey for property binding. The input is trimmed, and
 * null or blank text leaves the current value unchanged. Otherwise the delimiter must follow
 * exactly EntityKey.ENTITY_TYPE_LENGTH characters or the call logs and throws.
 */
package com.garnorio.core.entitykey.api;

import com.garnorio.core.exception.BlackDuckServerException;
import com.garnorio.core.util.UuidUtils;

import java.beans.PropertyEditorSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class EntityKeyEditor extends PropertyEditorSupport {

    final private Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public void setAsText(final String text) throws IllegalArgumentException {
        if (text != null) {
            String trimedSource = text.trim();
            if (!StringUtils.isEmpty(trimedSource)) {
                int index = trimedSource.indexOf(EntityKey.DELIMITER);
                // indexOf gives -1 when "~" is absent, so a missing delimiter and a type of the
                // wrong length, e.g. "ABC~..." giving 3, both fail here.
                if (index != EntityKey.ENTITY_TYPE_LENGTH) {
                    logger.error("An entity key's entity type size is invalid, expected size {}, found {}, source {}",
                            EntityKey.ENTITY_TYPE_LENGTH, index, text);
                    throw new BlackDuckServerException("An entity key's entity type size is invalid");
                }
                // Everything after the first "~" is read as the UUID; if UuidUtils.fromString
                // yields null, entityKey returns null and that becomes the value.
                setValue(EntityKey.entityKey(trimedSource.substring(0, index),
                        UuidUtils.fromString(trimedSource.substring(index + 1))));
            }
        }
    }

}
