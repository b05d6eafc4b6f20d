/*
 * Tracks the largest value of six timer statistics across many labelled timers, along with the
 * labels that reached it. Each statistic is a pair of a mutable value and a sorted label set. Each
 * summarize call feeds one timer's count, three rates, max and mean through the matching
 * summarizeValue overload. A larger value replaces the stored value and resets the set, and an
 * equal value adds its label as a tie. generateContentList then renders each pair as one padded
 * text line, in a fixed order. Every value starts at zero, so negative values are never recorded.
 */
package com.garnorio.core.metrics.http;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.yammer.metrics.core.Timer;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableDouble;
import org.apache.commons.lang3.mutable.MutableLong;
import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class HttpMetricSummary {
    /**
     * Left side holds the highest timer count seen so far; right side holds every label that
     * shares that count.
     */
    private final MutablePair<MutableLong, Set<String>> maximumCountPair;

    private final MutablePair<MutableDouble, Set<String>> maximum1MinuteRatePair;

    private final MutablePair<MutableDouble, Set<String>> maximum5MinuteRatePair;

    private final MutablePair<MutableDouble, Set<String>> maximum15MinuteRatePair;

    private final MutablePair<MutableDouble, Set<String>> maximumMaxPair;

    private final MutablePair<MutableDouble, Set<String>> maximumMeanPair;

    public HttpMetricSummary() {
        maximumCountPair = constructMutableLongPair();
        maximum1MinuteRatePair = constructMutableDoublePair();
        maximum5MinuteRatePair = constructMutableDoublePair();
        maximum15MinuteRatePair = constructMutableDoublePair();
        maximumMaxPair = constructMutableDoublePair();
        maximumMeanPair = constructMutableDoublePair();
    }

    /**
     * A blank or null label, or a null timer, returns false and leaves all six statistics
     * unchanged. Passing the same label twice is harmless because the label sets drop duplicates.
     */
    public boolean summarize(final String label, final Timer timer) {
        if (StringUtils.isNotBlank(label) && timer != null) {
            summarizeValue(label, timer.count(), maximumCountPair);
            summarizeValue(label, timer.oneMinuteRate(), maximum1MinuteRatePair);
            summarizeValue(label, timer.fiveMinuteRate(), maximum5MinuteRatePair);
            summarizeValue(label, timer.fifteenMinuteRate(), maximum15MinuteRatePair);
            summarizeValue(label, timer.max(), maximumMaxPair);
            summarizeValue(label, timer.mean(), maximumMeanPair);

            return true;
        } else {
            return false;
        }
    }

    private void summarizeValue(final String label, final long value, final MutablePair<MutableLong, Set<String>> mutablePair) {
        final MutableLong mutableLong = mutablePair.getLeft();
        final Set<String> labelSet = mutablePair.getRight();

        // Example: stored max 5 with {a}; label b with 5 gives {a, b}; label c with 7 gives 7 with
        // {c}; label d with 3 is ignored. Since the start value is 0, a timer with zero count is
        // still listed rather than skipped.
        if (value == mutableLong.longValue()) {
            labelSet.add(label);
        } else if (value > mutableLong.longValue()) {
            mutableLong.setValue(value);
            labelSet.clear();
            labelSet.add(label);
        }
    }

    private void summarizeValue(final String label, final double value, final MutablePair<MutableDouble, Set<String>> mutablePair) {
        final MutableDouble mutableDouble = mutablePair.getLeft();
        final Set<String> labelSet = mutablePair.getRight();

        // Equality here is exact double comparison. A NaN value compares false both ways, so it is
        // dropped.
        if (value == mutableDouble.doubleValue()) {
            labelSet.add(label);
        } else if (value > mutableDouble.doubleValue()) {
            mutableDouble.setValue(value);
            labelSet.clear();
            labelSet.add(label);
        }
    }

    private MutablePair<MutableLong, Set<String>> constructMutableLongPair() {
        final MutableLong mutableLong = new MutableLong(0l);
        // A tree set keeps labels in alphabetical order, so the printed list is stable between
        // calls.
        final Set<String> labelSet = Sets.newTreeSet();
        return MutablePair.of(mutableLong, labelSet);
    }

    private MutablePair<MutableDouble, Set<String>> constructMutableDoublePair() {
        final MutableDouble mutableDouble = new MutableDouble(0.0d);
        final Set<String> labelSet = Sets.newTreeSet();
        return MutablePair.of(mutableDouble, labelSet);
    }

    public List<String> generateContentList() {
        final List<String> contentsList = Lists.newArrayList();

        contentsList.add(generateLongContents("Max count", maximumCountPair));
        contentsList.add(generateDoubleContents("Max 1-min rate (requests/s)", maximum1MinuteRatePair));
        contentsList.add(generateDoubleContents("Max 5-min rate (requests/s)", maximum5MinuteRatePair));
        contentsList.add(generateDoubleContents("Max 15-min rate (requests/s)", maximum15MinuteRatePair));
        contentsList.add(generateDoubleContents("Max max (ms)", maximumMaxPair));
        contentsList.add(generateDoubleContents("Max mean (ms)", maximumMeanPair));

        return contentsList;
    }

    private String generateLongContents(final String contentsLabel, final Pair<MutableLong, Set<String>> pair) {
        final StringBuilder stringBuilder = new StringBuilder();

        final MutableLong mutableLong = pair.getLeft();
        final Set<String> labelSet = pair.getRight();
        // An empty set means no value was ever accepted for this statistic, so "N/A" is shown
        // instead of the untouched starting zero.
        if (labelSet.isEmpty()) {
            stringBuilder.append("N/A");
        } else {
            final long value = mutableLong.longValue();
            // The set prints with its own brackets, giving for example "12 ([a, b])".
            stringBuilder.append(value).append(" (").append(labelSet).append(')');
        }

        final String contents = stringBuilder.toString();
        // "%-30s" left-justifies the label to 30 characters so the colons line up; longer labels
        // are not truncated.
        return String.format("%-30s: %s", contentsLabel, contents);
    }

    private String generateDoubleContents(final String contentsLabel, final Pair<MutableDouble, Set<String>> pair) {
        final StringBuilder stringBuilder = new StringBuilder();

        final MutableDouble mutableDouble = pair.getLeft();
        final Set<String> labelSet = pair.getRight();
        if (labelSet.isEmpty()) {
            stringBuilder.append("N/A");
        } else {
            final double value = mutableDouble.doubleValue();
            // Rounds to one decimal place, e.g. 3.14159 becomes "3.1", using the default locale's
            // decimal separator.
            final String valueString = String.format("%.1f", value);
            stringBuilder.append(valueString).append(" (").append(labelSet).append(')');
        }

        final String contents = stringBuilder.toString();
        return String.format("%-30s: %s", contentsLabel, contents);
    }
}
