/*
 * Parses trimmed text of the form "type~uuid" into an EntityKey for JavaBeans property-editor
 * binding. Null or blank text leaves the current value unchanged. A type prefix whose length
 * differs from EntityKey.ENTITY_TYPE_LENGTH is logged and rejected.
 */
package com.garnorio.core.entitykey.api;

import com.garnorio.core.exception.BlackDuckServerException;

import java.beans.PropertyEditorSupport;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class EntityKeyEditor extends PropertyEditorSupport {
    private Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public void setAsText(String text) throws IllegalArgumentException {
        if (text == null) {
            return;
        }
        String trimedSource = text.trim();
        if (!StringUtils.isEmpty(trimedSource)) {
            int index = trimedSource.indexOf("~");
            // Only the first "~" counts, and a missing "~" gives -1.
            if (index != EntityKey.ENTITY_TYPE_LENGTH) {
                logger.error("An entity key's entity type size is invalid, expected size {}, found {}, source {}",
                        EntityKey.ENTITY_TYPE_LENGTH,
                        index, text);
                throw new BlackDuckServerException("An entity key's entity type size is invalid");
            }
            // Everything after the first "~" must be a valid UUID, otherwise UUID.fromString
            // throws IllegalArgumentException.
            setValue(EntityKey.entityKey(trimedSource.substring(0, index),
                    UUID.fromString(trimedSource.substring(index + 1))));
        }
    }

}
