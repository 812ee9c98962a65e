/*
 * Holds a metric id with one float value, a standard deviation and a MetricValue, built from a
 * MetricData by reading only its first timeslice. fromMetricData and fromMetricDataArray turn raw
 * metric data into summaries, and a null input is marked by -1 for both id and value. copy and
 * copyOf duplicate a summary, calling copy on its MetricValue as well. The deprecated static
 * helpers delegate straight to MetricData. equals compares all four instance fields, using
 * NumberCompare for the floating-point ones.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.MetricData;
import com.fenvetra.ee.controller.api.dto.MetricDataTimeslice;
import com.fenvetra.ee.controller.api.dto.MetricValue;
import com.fenvetra.ee.util.collections.NumberCompare;

public class MetricSummary {
    private long metricId;

    /**
     * Set to -1 when built from null data or from data without timeslices; addValue accumulates
     * into it rather than replacing it.
     */
    private float value;

    private double standardDeviation;

    /**
     * The first timeslice's value object; the no-arg, (long, float) and (Long, MetricValue)
     * constructors leave it null.
     */
    private MetricValue metricValue;
    /**
     * Filled once by the static block below; toString reads entries 2 and 1 as text around the id
     * and value, and hashCode uses entry 0 as its exception message.
     */
    private static final String[] STRINGS;
    // Decodes the XOR-masked string table.
    static {
        String[] strings = new String[3];
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch(i % 5) {
                case 1:
                    key = 46;
                    break;
                case 2:
                    key = 101;
                    break;
                case 3:
                    key = 42;
                    break;
                case 4:
                    key = 111;
                    break;
                default:
                    key = 69;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        strings[0] = (new String(chars).intern());
        char[] chars2 = "".toCharArray();
        for (int i = 0; i < chars2.length; i++) {
            int key;
            switch(i % 5) {
                case 1:
                    key = 46;
                    break;
                case 2:
                    key = 101;
                    break;
                case 3:
                    key = 42;
                    break;
                case 4:
                    key = 111;
                    break;
                default:
                    key = 69;
            }
            chars2[i] = (char) (chars2[i] ^ key);
        }
        strings[1] = (new String(chars2).intern());
        char[] chars3 = "".toCharArray();
        for (int i = 0; i < chars3.length; i++) {
            int key;
            switch(i % 5) {
                case 1:
                    key = 46;
                    break;
                case 2:
                    key = 101;
                    break;
                case 3:
                    key = 42;
                    break;
                case 4:
                    key = 111;
                    break;
                default:
                    key = 69;
            }
            chars3[i] = (char) (chars3[i] ^ key);
        }
        strings[2] = (new String(chars3).intern());
        STRINGS = strings;
    }

    /**
     * Leaves id, value and deviation at zero and metricValue null; empty() returns this state.
     */
    public MetricSummary() {

    }

    /**
     * Reached publicly through fromMetricData, which screens out null data before calling it.
     */
    protected MetricSummary(MetricData data) {
        this.metricId = data.getMetricId();
        // Preset to -1 so that data with a null or empty timeslice array yields value -1, while
        // standard deviation stays 0 and metricValue stays null.
        this.value = -1.0F;

        MetricDataTimeslice[] dataTimeslices = data.getDataTimeslices();
        if (dataTimeslices == null || dataTimeslices.length == 0) {
            return;
        }

        // Only the first timeslice is read; any later ones are ignored.
        MetricValue metricValue = dataTimeslices[0].getMetricValue();
        this.value = metricValue.getValue();
        this.standardDeviation = metricValue.getStandardDeviation();
        this.metricValue = metricValue;
    }

    public MetricSummary(long metricId, float value) {
        this.metricId = metricId;
        this.value = value;
    }

    /**
     * Null arguments map to 0, not to -1 as in fromMetricData; only the float value is taken from
     * the MetricValue, so standard deviation stays 0 and metricValue stays null.
     */
    public MetricSummary(Long metricId, MetricValue value) {
        this.metricId = (metricId == null ? 0L : metricId.longValue());
        this.value = (value == null ? 0.0F : value.getValue());
    }

    public long getMetricId() {
        return this.metricId;
    }

    public void setMetricId(long metricId) {
        this.metricId = metricId;
    }

    public float getValue() {
        return this.value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    /**
     * Adds to the current value, e.g. a value of 2.5 followed by addValue(1.5) gives 4.0.
     */
    public void addValue(float value) {
        this.value += value;
    }

    @Override
    public String toString() {
        return STRINGS[2] + this.metricId + STRINGS[1] + this.value + "";
    }

    public double getStandardDeviation() {
        return this.standardDeviation;
    }

    public void setStandardDeviation(double standardDeviation) {
        this.standardDeviation = standardDeviation;
    }

    /**
     * A null input gives a summary with id -1 and value -1 instead of throwing.
     */
    public static MetricSummary fromMetricData(MetricData metricData) {
        if (metricData == null) {
            return new MetricSummary(-1L, -1.0F);
        }
        return new MetricSummary(metricData);
    }

    /**
     * The result array has the input's length, and each filled slot holds the summary of the input
     * element at the same index; null elements become -1/-1 summaries, and a null array throws on
     * its length.
     */
    public static MetricSummary[] fromMetricDataArray(MetricData[] metricDatas) {
        int counter = AgentFlags.counter;
        MetricSummary[] ret = new MetricSummary[metricDatas.length];
        for (int i = 0; i < metricDatas.length; i++) {
            ret[i] = fromMetricData(metricDatas[i]);

            if (counter != 0)
                break;
        }
        return ret;
    }

    /**
     * Passes straight through to MetricData, as do the two deprecated helpers below.
     */
    @Deprecated
    public static MetricValue getSafeMetricValue(MetricData metricData) {
        return MetricData.getSafeMetricValueForTimeslice(metricData);
    }

    @Deprecated
    public static MetricValue getMetricValueForFirstTimeslice(MetricData metricData) {
        return MetricData.getMetricValueForFirstTimeslice(metricData);
    }

    @Deprecated
    public static long getFirstTimesliceValue(MetricData metricData, boolean useLong) {
        return MetricData.getMetricValueForFirstTimeslice(metricData, useLong);
    }

    public static MetricSummary empty() {
        return new MetricSummary();
    }

    /**
     * Copies id, value and deviation, and sets metricValue to the result of MetricValue.copy, or
     * to null when there is none.
     */
    public MetricSummary copy() {
        MetricSummary metricSummaryCopy = new MetricSummary(this.metricId, this.value);
        metricSummaryCopy.setStandardDeviation(this.standardDeviation);
        metricSummaryCopy.setMetricValue(this.metricValue == null ? null : this.metricValue.copy());

        return metricSummaryCopy;
    }

    /**
     * Null-tolerant form of copy: null in, null out.
     */
    public static MetricSummary copyOf(MetricSummary metricSummary) {
        return metricSummary == null ? null : metricSummary.copy();
    }

    public MetricValue getMetricValue() {
        return this.metricValue;
    }

    public void setMetricValue(MetricValue metricValue) {
        this.metricValue = metricValue;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof MetricSummary)) {
            return false;
        }

        MetricSummary otherObject = (MetricSummary)other;

        // The float and double fields go through NumberCompare.areEqual rather than ==, and
        // metricValue is compared null-safely with its own equals.
        return (this.metricId == otherObject.metricId) && (NumberCompare.areEqual(this.value, otherObject.value)) && (NumberCompare.areEqual(this.standardDeviation, otherObject.standardDeviation)) && ((this.metricValue == null) ? otherObject.metricValue == null : this.metricValue.equals(otherObject.metricValue));
    }

    @Override
    public int hashCode() {
        // Always throws, with STRINGS[0] as the message, so adding a MetricSummary to a HashMap or
        // HashSet fails at insertion.
        throw new RuntimeException(STRINGS[0]);
    }
}
