/*
 * Name/value setting read from JSON with an optional entity key. A null key is stored as an empty
 * Optional, so getEntityKey never returns null. Name and value are stored as given and may be
 * null.
 */
package com.garnorio.scan.api;

import com.garnorio.core.entitykey.api.EntityKey;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

import javax.annotation.Nullable;

public class GlobalSettingV1View {

    private final Optional<EntityKey> entityKey;

    private final String name;

    private final String value;

    @JsonCreator
    public GlobalSettingV1View(@Nullable @JsonProperty("entityKey") EntityKey entityKey, @JsonProperty("name") String name,
            @JsonProperty("value") String value) {
        this.entityKey = Optional.ofNullable(entityKey);
        this.name = name;
        this.value = value;
    }

    public Optional<EntityKey> getEntityKey() {
        return entityKey;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
