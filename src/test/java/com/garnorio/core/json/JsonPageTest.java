/*
 * Writes values with JsonUtil's configured mapper and reads them back or compares the text. This
 * means the written shape and the readers must agree.
 */
package com.garnorio.core.json;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garnorio.core.entitykey.api.EntityKey;
import com.garnorio.core.page.Page;
import com.garnorio.core.rest.ListHolder;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * Pages and list holders written by the server's JSON mapper are read back with typed items; the
 * HATEOAS additions are written inside each bean, also one that carries its type.
 */
class JsonPageTest {
    /**
     * The random UUIDs change on every run, so the assertions compare round-tripped values rather
     * than fixed JSON.
     */
    private final List<EntityKey> keys = Arrays.asList(EntityKey.entityKey("SN", UUID.randomUUID()),
            EntityKey.entityKey("SG", UUID.randomUUID()));

    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
    public static class Typed {
        public String name = "a";
    }

    @Test
    void addsHateoasFieldsOnceToABeanWithItsType() throws Exception {
        ObjectMapper mapper = JsonUtil.configuredObjectMapper()
                .registerModule(new HateoasModule((value, jgen) -> jgen.writeStringField("self", "/a")));

        // In the expected JSON, self appears exactly once and last, after @type and the bean's own
        // field.
        assertEquals("{\"@type\":\"JsonPageTest$Typed\",\"name\":\"a\",\"self\":\"/a\"}",
                mapper.writeValueAsString(new Typed()));
    }

    @Test
    void readsAPageWithItsTotalCountAndTypedItems() throws Exception {
        String json = JsonUtil.configuredObjectMapper().writeValueAsString(new Page<>(7, keys));

        Page<EntityKey> page = JsonPage.readPage(json, EntityKey.class);

        assertEquals(7, page.getTotalCount());
        // The items compare equal to the EntityKey list, so readPage returns them as EntityKey
        // values built from the class argument.
        assertEquals(keys, page.getItems());
    }

    @Test
    void readsAListHolderForBothClients() throws Exception {
        String json = JsonUtil.configuredObjectMapper().writeValueAsString(new ListHolder<>(keys));

        assertEquals(keys, JsonPage.readListHolder(json, EntityKey.class).getItems());
        // The same JSON must read identically through JsonPage and ListHolderUtil.
        assertEquals(keys, ListHolderUtil.readListHolder(json, EntityKey.class).getItems());
    }
}
