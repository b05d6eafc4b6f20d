package com.garnorio.core.util;

import com.garnorio.core.annotation.DoNotUse;
import com.garnorio.core.page.SortDescriptor;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.validation.constraints.Min;

import org.apache.commons.lang3.StringUtils;

/**
 * Paging and sorting parameters. Sorting comes either from sortField plus ascending, or from a
 * "field asc, other desc" sort string. When both are present, sortField and ascending take
 * precedence.
 */
public class PageRequest {

	/**
	 * If true, compare sort field ignoring case.
	 */
	private boolean ignoreCase = true;

	private static final String LIMIT_QUERY_KEY = "limit";
	private static final String OFFSET_QUERY_KEY = "offset";
	private static final String SORT_QUERY_KEY = "sort";

	private final UrlSortQueryParser urlSortQueryParser = new UrlSortQueryParser();

	@Min(value = 0, message = "{core.validation.pagerequest.limit.negative}")
	@Nullable
	private Integer limit;

	@Min(value = 0, message = "{core.validation.pagerequest.offset.negative}")
	private int offset;

	/*
	 * sort and sortField can not be not null at the same time.
	 */
	@Nullable
	private String sortField;

	@Nullable
	private String sort;

	/**
	 * Null means no direction was given, and getOrder then treats the sort as ascending.
	 */
	private Boolean ascending;

	@DoNotUse("for JSON serialization")
	public PageRequest() {
		// public no args constructor required for JSON Serialization
	}

	/**
	 * This constructor sets ascending to true, which makes getSortDescriptors return one
	 * descriptor with a null field.
	 */
	public PageRequest(int offset, int limit) {
		this(offset, limit, null, true);
	}

	public PageRequest(String sortField, Boolean ascending) {
		this.sortField = sortField;
		this.ascending = ascending;
		ignoreCase = true;
	}

	public PageRequest(String sort) {
		this.sort = sort;
		ignoreCase = true;
	}

	public PageRequest(int offset, int limit, String sort) {
		this.offset = offset;
		this.limit = limit;
		this.sort = sort;
		ignoreCase = true;
	}

	public PageRequest(int offset, int limit, @Nullable String sortField, Boolean ascending) {
		this.offset = offset;
		this.limit = limit;
		this.sortField = sortField;
		this.ascending = ascending;
		ignoreCase = true;
	}

	public String getSort() {
		return sort;
	}

	private int getLimit(int defaultLimitValue) {
		return limit != null ? limit : defaultLimitValue;
	}

	public int getLimit() {
		// When no limit was set, the default of 10 is returned. isLimitPresent tells whether a
		// limit was actually set.
		return getLimit(10);
	}

	public int getOffset() {
		return offset;
	}

	public String getSortField() {
		return sortField;
	}

	public Boolean getAscending() {
		return ascending;
	}

	@JsonIgnore
	public String getOrder() {
		return getOrder(ascending);
	}

	/**
	 * Get the direction (ascending or descending) of the sort
	 *
	 * @param ascending
	 *            sorting direction
	 * @return ordering direction (ASC or DESC)
	 */
	protected static String getOrder(Boolean ascending) {
		// Only an explicit false gives DESC; null and true both give ASC.
		if (ascending != null && Boolean.FALSE.equals(ascending)) {
			return "DESC";
		}
		return "ASC"; // Default
	}

	/**
	 * Check if Limit was set
	 *
	 * @return true if limit was set
	 */
	public boolean isLimitPresent() {
		return limit != null;
	}

	/**
	 * Set limit for request
	 *
	 * @param limit
	 *            max number of entries to return
	 */
	public void setLimit(int limit) {
		this.limit = Integer.valueOf(limit);
	}

	/**
	 * Set starting index of provided list
	 *
	 * @param offset
	 *            Starting index
	 */
	public void setOffset(int offset) {
		this.offset = offset;
	}

	/**
	 * Check to see if a field we sort off has been set
	 */
	@JsonIgnore
	public boolean isSortFieldPresent() {
		return StringUtils.isNotBlank(sortField);
	}

	/**
	 * Set the field used for sorting
	 *
	 * @param sortField
	 *            field to sort by
	 */
	public void setSortField(String sortField) {
		this.sortField = sortField;
	}

	/**
	 * Set the sort direction order
	 *
	 * @param ascending
	 *            sort direction
	 */
	public void setAscending(Boolean ascending) {
		this.ascending = ascending;
	}

	/**
	 * Set the sort definition
	 *
	 * @param sort
	 *            The sort definition
	 */
	public void setSort(String sort) {
		this.sort = sort;
	}

	/**
	 * Set sort as multiple sort definitions
	 *
	 * @param sortDescriptors
	 *            multiple sort
	 */
	public void setSort(Set<SortDescriptor> sortDescriptors) {
		// Writes the descriptors in a "name asc,other desc" form and clears sortField and
		// ascending, so the sort string becomes the only source of sorting.
		Objects.requireNonNull(sortDescriptors);

		sort = sortDescriptors.stream()
				.map(input -> input.getSortField() + (input.isAscending() ? " asc" : " desc"))
				.collect(Collectors.joining(","));
		sortField = null;
		ascending = null;
	}

	/**
	 * Moves any single field sort into the sort string and appends the new field. For example,
	 * sortField "name" with ascending false, then addSort("age", true), gives "name DESC, age
	 * ASC".
	 */
	public void addSort(String sortField, boolean ascending) {
		StringBuilder sb = new StringBuilder();
		if (this.sortField != null) {
			sb.append(this.sortField);
			sb.append(' ');
			sb.append(getOrder());
			sb.append(", ");
			this.sortField = null;
		} else if (sort != null) {
			sb.append(sort);
			sb.append(", ");
		}
		sb.append(sortField);
		sb.append(' ');
		sb.append(getOrder(Boolean.valueOf(ascending)));
		sort = sb.toString();
		this.ascending = null;
	}

	public boolean isIgnoreCase() {
		return ignoreCase;
	}

	public void setIgnoreCase(boolean ignoreCase) {
		this.ignoreCase = ignoreCase;
	}

	public LinkedHashSet<SortDescriptor> getSortDescriptors() {
		// A non-null ascending alone is enough to select this branch, even when sortField is
		// blank. The descriptor then has a blank or null field.
		if (StringUtils.isNotBlank(sortField) || ascending != null) {
			return new LinkedHashSet<SortDescriptor>(Arrays.asList(new SortDescriptor(sortField, ascending)));
		} else if (StringUtils.isNotBlank(sort)) {
			return urlSortQueryParser.parseQuery(sort);
		} else {
			return new LinkedHashSet<SortDescriptor>();
		}
	}

	public UrlSortQueryParser getUrlSortQueryParser() {
		return urlSortQueryParser;
	}

	public Map<String, String> toUrlQueryParameters() {
		final Map<String, String> query = new HashMap<>();
		query.put("limit", Integer.toString(getLimit()));
		query.put("offset", Integer.toString(getOffset()));

		// Descriptors with a null field are left out. This drops the placeholder that comes from a
		// set ascending with no sortField.
		final String sort = getSortDescriptors().stream()
				.filter(s -> s.getSortField() != null)
				.map(s -> s.getSortField() + (s.isAscending() ? " asc" : " desc"))
				.collect(Collectors.joining(","));
		if (!sort.isEmpty()) {
			query.put("sort", sort);
		}
		return query;
	}

	@Override
	public String toString() {
		return "PageRequest [limit=" + limit + ", offset=" + offset + ", sortField=" + sortField + ", ascending="
				+ ascending + ", sort=" + sort + "]";
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other == null || getClass() != other.getClass()) {
			return false;
		}
		final PageRequest otherCasted = (PageRequest) other;

		// getLimit is compared rather than the raw field, so an unset limit equals an explicit
		// limit of 10.
		return Objects.equals(getOffset(), otherCasted.getOffset()) &&
				Objects.equals(getSortField(), otherCasted.getSortField()) &&
				Objects.equals(getAscending(), otherCasted.getAscending()) &&
				Objects.equals(getLimit(), otherCasted.getLimit()) &&
				Objects.equals(getSort(), otherCasted.getSort());
	}

	@Override
	public int hashCode() {
		return Objects.hash(getOffset(),
				getSortField(),
				getAscending(),
				getLimit(),
				getSort());
	}

	/**
	 * Constructs a map containing the limit, the offset and the non-null ascending and sort field properties of the
	 * specified {@link PageRequest}.
	 */
	@SuppressWarnings("null")
	public static Map<String, Object> convertPageRequestToMap(@Nullable PageRequest pageRequest) {
		// The limit entry is always present, holding 10 when no limit was set. The sort string is
		// never included.
		if (pageRequest == null) {
			return null; // NOSONAR
		}

		final Map<String, Object> result = Maps.newHashMap();

		result.put(LIMIT_QUERY_KEY, pageRequest.getLimit());
		result.put(OFFSET_QUERY_KEY, pageRequest.getOffset());

		if (pageRequest.getAscending() != null) {
			result.put("ascending", pageRequest.getAscending());
		}

		StringUtil.putToMapIfNotNullOrBlank(result, "sortField", pageRequest.getSortField());

		return result;
	}

	/**
	 * Returns a new {@link PageRequest} object that defines a page request that spans across all rows (limit set to
	 * {@link Integer#MAX_VALUE}).
	 */
	public static PageRequest allRows() {
		// Offset 0 and limit Integer.MAX_VALUE. Adding anything to the limit overflows.
		return new PageRequest(0, Integer.MAX_VALUE);
	}
}
