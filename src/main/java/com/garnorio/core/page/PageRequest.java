package com.garnorio.core.page;

import com.garnorio.core.annotation.DoNotUse;
import com.google.common.base.Objects;

import javax.annotation.Nullable;
import javax.validation.constraints.Min;

/**
 * An object to describe the desired criteria for a {@link Page}.
 */
public class PageRequest {
    /**
     * Bean validation requires limit of at least 1 and offset of at least 0, but only when the
     * object is validated. PageUtil also accepts a negative limit to mean "return everything".
     */
    @Min(value = 1, message = "{core.validation.pagerequest.limit.negative}")
    private int limit = 10;

    @Min(value = 0, message = "{core.validation.pagerequest.offset.negative}")
    private int offset;

    @Nullable
    private String sortField;

    /**
     * A Boolean, so null means no order was requested and PageUtil.sort falls back to its
     * defaultOrder.
     */
    private Boolean ascending;

    @DoNotUse("for JSON serialization")
    public PageRequest() {}

    public PageRequest(final int offset, final int limit) {
        // Sorts ascending on the object's default sort field, since sortField is null.
        this(offset, limit, null, true);
    }

    /**
     * Keeps the default paging of offset 0 and limit 10.
     */
    public PageRequest(final String sortField, final Boolean ascending) {
        this.sortField = sortField;
        this.ascending = ascending;
    }

    public PageRequest(final int offset, final int limit, @Nullable final String sortField, final Boolean ascending) {
        this.offset = offset;
        this.limit = limit;
        this.sortField = sortField;
        this.ascending = ascending;
    }

    /**
     * Maximum number of items that should be included in a {@link Page}.
     */
    public int getLimit() {
        return limit;
    }

    /**
     * Starting point of items in the searchable list that should be included in the page.
     */
    public int getOffset() {
        return offset;
    }

    /**
     * Name of the property to sort a {@link Page}. A NULL sortField indicates object's default sort field should be used.
     */
    public String getSortField() {
        return sortField;
    }

    /**
     * Do we sort list in ascending order.
     */
    public Boolean isAscending() {
        return ascending;
    }

    public void setLimit(final int limit) {
        this.limit = limit;
    }

    public void setOffset(final int offset) {
        this.offset = offset;
    }

    public void setSortField(final String sortField) {
        this.sortField = sortField;
    }

    public void setAscending(final Boolean ascending) {
        this.ascending = ascending;
    }

    @Override
    public String toString() {
        return "PageRequest [limit=" + limit + ", offset=" + offset + ", sortField=" + sortField + ", ascending="
                + ascending + "]";
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if ((other == null) || (getClass() != other.getClass())) {
            return false;
        }
        final PageRequest otherCasted = (PageRequest) other;
        // equals and hashCode cover the same four fields and must be kept in step.
        return Objects.equal(getOffset(), otherCasted.getOffset())
                && Objects.equal(getSortField(), otherCasted.getSortField())
                && Objects.equal(isAscending(), otherCasted.isAscending())
                && Objects.equal(getLimit(), otherCasted.getLimit());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getOffset(),
                getSortField(),
                isAscending(),
                getLimit());
    }
}
