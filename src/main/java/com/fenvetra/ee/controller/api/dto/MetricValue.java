/*
 * Holds one metric sample: a main value plus min, max, current, sum, count, group count, standard
 * deviation, an occurrence count and a range flag. Each constructor fills a different subset of
 * fields and leaves the rest at zero or false, so callers must know which fields their constructor
 * set. getTypedValue picks one long field for a FunctionType through the mapping table
 * FunctionTypeOrdinals.ordinalMap. equals and hashCode use all ten instance fields, while toString
 * interleaves seven pieces of STRINGS with a subset of them. The static initializer fills LABEL
 * and STRINGS once, when the class loads.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.constants.FunctionType;
import com.fenvetra.ee.util.DoubleUtil;
import com.fenvetra.ee.util.collections.NumberCompare;

import java.io.Serializable;

public class MetricValue implements Serializable {
	/**
	 * Assigned once in the static initializer, from the first string it produces; nothing else in
	 * this class reads it.
	 */
	public static final String LABEL;
	private static final long serialVersionUID = 1L;
	private long value;
	private long min;
	private long max;
	private long current;
	private long sum;
	private long count;
	/**
	 * Defaults to false; only the four- and five-argument constructors, the six-argument
	 * constructor (always true), the copy constructor and the setter change it.
	 */
	private boolean useRange;
	private long groupCount;
	private double standardDeviation;
	/**
	 * No constructor except the copy constructor sets this, so it stays 0 until setOccurances is
	 * called.
	 */
	private int occurances;
	/**
	 * Seven pieces that toString places between field values, in index order 4, 3, 6, 5, 2, 1, 0;
	 * filled by the static initializer.
	 */
	private static final String[] STRINGS;

	public MetricValue() {
	}

	/**
	 * Delegates with a standard deviation of 0.0; current, sum, count, group count and occurrences
	 * stay 0.
	 */
	public MetricValue(long value, long min, long max, boolean useRange) {
		this(value, min, max, useRange, 0.0D);
	}

	/**
	 * Sets only value; min and max are 0 and useRange is false.
	 */
	public MetricValue(long value) {
		this(value, 0L, 0L, false, 0.0D);
	}

	/**
	 * Sets only value and count, without going through the other constructors, so useRange stays
	 * false.
	 */
	public MetricValue(long value, long count) {
		this.value = value;
		this.count = count;
	}

	public MetricValue(long value, long min, long max, boolean useRange, double standardDeviation) {
		this.value = value;
		this.min = min;
		this.max = max;
		this.useRange = useRange;
		this.standardDeviation = standardDeviation;
	}

	/**
	 * Full aggregate form that always sets useRange to true; standard deviation, group count and
	 * occurrences stay at zero.
	 */
	public MetricValue(long value, long min, long max, long current, long sum, long count) {
		this.value = value;
		this.min = min;
		this.max = max;
		this.current = current;
		this.sum = sum;
		this.count = count;
		this.useRange = true;
	}

	/**
	 * Copies every one of the ten instance fields, so copy() returns an object that equals the
	 * source.
	 */
	public MetricValue(MetricValue n) {
		this.count = n.count;
		this.current = n.current;
		this.max = n.max;
		this.min = n.min;
		this.occurances = n.occurances;
		this.standardDeviation = n.standardDeviation;
		this.sum = n.sum;
		this.useRange = n.useRange;
		this.value = n.value;
		this.groupCount = n.groupCount;
	}

	public long getValue() {
		return this.value;
	}

	public void setValue(long value) {
		this.value = value;
	}

	public long getMin() {
		return this.min;
	}

	public void setMin(long min) {
		this.min = min;
	}

	public long getMax() {
		return this.max;
	}

	public void setMax(long max) {
		this.max = max;
	}

	public long getCurrent() {
		return this.current;
	}

	public void setCurrent(long current) {
		this.current = current;
	}

	public long getSum() {
		return this.sum;
	}

	public void setSum(long sum) {
		this.sum = sum;
	}

	public long getCount() {
		return this.count;
	}

	public long getGroupCount() {
		return this.groupCount;
	}

	public void setGroupCount(long groupCount) {
		this.groupCount = groupCount;
	}

	public void setCount(long count) {
		this.count = count;
	}

	public boolean isUseRange() {
		return this.useRange;
	}

	public void setUseRange(boolean useRange) {
		this.useRange = useRange;
	}

	/**
	 * Leaves out current, groupCount and useRange, so two objects that differ only in those fields
	 * print the same text.
	 */
	public String toString() {
		return STRINGS[4] + this.value + STRINGS[3] +
				this.min + STRINGS[6] +
				this.max + STRINGS[5] +
				this.sum + STRINGS[2] +
				this.count + STRINGS[1] +
				getStandardDeviation() + STRINGS[0] +
				getOccurances();
	}

	public void setStandardDeviation(double standardDeviation) {
		this.standardDeviation = standardDeviation;
	}

	public double getStandardDeviation() {
		return this.standardDeviation;
	}

	public int getOccurances() {
		return this.occurances;
	}

	public void setOccurances(int occurances) {
		this.occurances = occurances;
	}

	public MetricValue copy() {
		return new MetricValue(this);
	}

	/**
	 * A null type returns value. Otherwise the enum ordinal indexes ordinalMap, and entries 1 to 6
	 * select current, sum, count, groupCount, min or max; for example a type whose entry is 2
	 * returns getSum(). Any entry outside 1 to 6 falls through to value.
	 */
	public long getTypedValue(FunctionType functionType) {
		if (functionType == null) return getValue();
		switch (FunctionTypeOrdinals.ordinalMap[functionType.ordinal()]) {
			case 1:
				return getCurrent();
			case 2:
				return getSum();
			case 3:
				return getCount();
			case 4:
				return getGroupCount();
			case 5:
				return getMin();
			case 6:
				return getMax();
		}
		return getValue();
	}

	/**
	 * Uses instanceof, so a subclass instance can compare equal. The standard deviation is
	 * compared with NumberCompare.doublesEqual rather than ==.
	 */
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof MetricValue))
			return false;

		MetricValue other = (MetricValue) o;
		return (this.value == other.value) && (this.min == other.min) && (this.max == other.max) &&
				(this.current == other.current) && (this.sum == other.sum) && (this.count == other.count) &&
				(this.useRange == other.useRange) && (NumberCompare.doublesEqual(this.standardDeviation, other.standardDeviation)) && (this.occurances == other.occurances) && (this.groupCount == other.groupCount);
	}

	public int hashCode() {
		// Folds each long by XORing its high and low 32 bits before the 31-multiplier chain; for
		// example value 1L << 32 folds to 1, the same as value 1.
		int result = 31 * (31 * (31 * (31 * (31 * (31 * (31 * (int) (this.value ^ this.value >>> 32) + (int) (this.min ^ this.min >>> 32)) + (int) (this.max ^ this.max >>> 32)) + (int) (this.current ^ this.current >>> 32)) + (int) (this.sum ^ this.sum >>> 32)) + (int) (this.count ^ this.count >>> 32)) + (this.useRange ? 1 : 0)) + (int) (this.groupCount ^ this.groupCount >>> 32);
		// The double is turned into long bits and then folded the same way as the long fields, so
		// standardDeviation and occurances also enter the hash.
		long bits = DoubleUtil.doubleToBits(this.standardDeviation);
		return 31 * (31 * result + (int) (bits ^ bits >>> 32)) + this.occurances;
	}

	// Decodes the encoded string constants.
	static {
		// Seven slots, one for each STRINGS index that toString reads.
		String[] decodedStrings = new String[7];

		char[] chars = "".toCharArray();
		int length = chars.length;
		int index;
		int position = 0;
		// Each character is XORed with a mask picked by position modulo 5, so the five masks
		// repeat: position 5 reuses the mask for position 0.
		while ((length = length) > position) {
			index = position;
			char c = chars[index];
			int mask;
			switch (position++ % 5) {
				case 0:
					mask = 6;
					break;
				case 1:
					mask = 1;
					break;
				case 2:
					mask = 7;
					break;
				case 3:
					mask = 3;
					break;
				default:
					mask = 100;
			}
			chars[index] = (char) (c ^ mask);
		}
		// Interning makes equal results share one pooled instance.
		String decoded = new String(chars).intern();
		index = length;
		// LABEL is filled first; the seven identical loops that follow fill decodedStrings slots 0
		// to 6 in order.
		LABEL = decoded;

		chars = "".toCharArray();
		length = chars.length;
		position = 0;
		while ((length = length) > position) {
			index = position;
			char c = chars[index];
			int mask;
			switch (position++ % 5) {
				case 0:
					mask = 6;
					break;
				case 1:
					mask = 1;
					break;
				case 2:
					mask = 7;
					break;
				case 3:
					mask = 3;
					break;
				default:
					mask = 100;
			}
			chars[index] = (char) (c ^ mask);
		}
		decoded = new String(chars).intern();
		index = length;
		decodedStrings[0] = decoded;

		chars = "".toCharArray();
		length = chars.length;
		position = 0;
		while ((length = length) > position) {
			index = position;
			char c = chars[index];
			int mask;
			switch (position++ % 5) {
				case 0:
					mask = 6;
					break;
				case 1:
					mask = 1;
					break;
				case 2:
					mask = 7;
					break;
				case 3:
					mask = 3;
					break;
				default:
					mask = 100;
			}
			chars[index] = (char) (c ^ mask);
		}
		decoded = new String(chars).intern();
		index = length;
		decodedStrings[1] = decoded;

		chars = "".toCharArray();
		length = chars.length;
		position = 0;
		while ((length = length) > position) {
			index = position;
			char c = chars[index];
			int mask;
			switch (position++ % 5) {
				case 0:
					mask = 6;
					break;
				case 1:
					mask = 1;
					break;
				case 2:
					mask = 7;
					break;
				case 3:
					mask = 3;
					break;
				default:
					mask = 100;
			}
			chars[index] = (char) (c ^ mask);
		}
		decoded = new String(chars).intern();
		index = length;
		decodedStrings[2] = decoded;

		chars = "".toCharArray();
		length = chars.length;
		position = 0;
		while ((length = length) > position) {
			index = position;
			char c = chars[index];
			int mask;
			switch (position++ % 5) {
				case 0:
					mask = 6;
					break;
				case 1:
					mask = 1;
					break;
				case 2:
					mask = 7;
					break;
				case 3:
					mask = 3;
					break;
				default:
					mask = 100;
			}
			chars[index] = (char) (c ^ mask);
		}
		decoded = new String(chars).intern();
		index = length;
		decodedStrings[3] = decoded;

		chars = "".toCharArray();
		length = chars.length;
		position = 0;
		while ((length = length) > position) {
			index = position;
			char c = chars[index];
			int mask;
			switch (position++ % 5) {
				case 0:
					mask = 6;
					break;
				case 1:
					mask = 1;
					break;
				case 2:
					mask = 7;
					break;
				case 3:
					mask = 3;
					break;
				default:
					mask = 100;
			}
			chars[index] = (char) (c ^ mask);
		}
		decoded = new String(chars).intern();
		index = length;
		decodedStrings[4] = decoded;

		chars = "".toCharArray();
		length = chars.length;
		position = 0;
		while ((length = length) > position) {
			index = position;
			char c = chars[index];
			int mask;
			switch (position++ % 5) {
				case 0:
					mask = 6;
					break;
				case 1:
					mask = 1;
					break;
				case 2:
					mask = 7;
					break;
				case 3:
					mask = 3;
					break;
				default:
					mask = 100;
			}
			chars[index] = (char) (c ^ mask);
		}
		decoded = new String(chars).intern();
		index = length;
		decodedStrings[5] = decoded;

		chars = "".toCharArray();
		length = chars.length;
		position = 0;
		while ((length = length) > position) {
			index = position;
			char c = chars[index];
			int mask;
			switch (position++ % 5) {
				case 0:
					mask = 6;
					break;
				case 1:
					mask = 1;
					break;
				case 2:
					mask = 7;
					break;
				case 3:
					mask = 3;
					break;
				default:
					mask = 100;
			}
			chars[index] = (char) (c ^ mask);
		}
		decoded = new String(chars).intern();
		index = length;
		decodedStrings[6] = decoded;

		// The static final field is assigned exactly once, after every slot has been filled.
		STRINGS = decodedStrings;
	}
}
