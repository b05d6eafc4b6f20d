package com.garnorio.core.page;

import com.garnorio.core.message.MessageDefinition;

/**
 * Messages of the paging support (bundle META-INF/i18n/core_page_messages).
 */
public interface PageMessages {

    MessageDefinition PAGEREQUEST_ORDERFIELD_INVALID = new MessageDefinition("{core.page.pagerequest.orderfield_invalid}", "type",
            "fieldName", "invalidValue");
}
