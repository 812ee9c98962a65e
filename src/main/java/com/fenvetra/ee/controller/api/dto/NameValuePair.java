/*
 * Carries a name and a value, both strings, that are persisted as an APersistentObject and mapped
 * to a protobuf message through annotations. Static helpers convert between pair arrays, maps,
 * string lists and a delimited string, and the ordering helpers sort by name through a TreeMap.
 * Helpers given null or empty input return the shared empty array instead of null. STRINGS, filled
 * when the class loads, supplies the text for toString and for the exception messages.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.util.collections.CollectionEquality;
import com.fenvetra.ee.util.collections.CollectionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Maps this class to a protobuf message: name and value become fields 2 and 3, and members marked
 * ProtoExclude are not serialized.
 */
@ProtoFile(file="DtoBase.proto",
		protoFile="Common.proto",
		messageName=".appdynamics.pb.Common.NameValuePair",
		isMessage=true)
public class NameValuePair extends APersistentObject implements SingularitySerializable {
    @ProtoExclude
    private static final long serialVersionUID = 1L;

    @ProtoExclude
    public static final NameValuePair[] EMPTY_NAME_VALUE_PAIR_ARRAY = new NameValuePair[0];

    @ProtoField(2)
    private String name;

    @ProtoField(3)
    private String value;

    /**
     * Four pieces: index 0 is the message for a null name, 1 and 2 frame toString, and 3 starts
     * the message for a negative maxLen.
     */
    private static final String[] STRINGS;

    public NameValuePair() {
    }

    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * A null object stays null instead of becoming the text "null"; any other object is stored
     * through its toString.
     */
    public NameValuePair(String name, Object objectValue) {
        this(name, objectValue == null ? null : objectValue.toString());
    }

    /**
     * Writes into the given target through its setters; Strings are immutable, so sharing the
     * references is enough.
     */
    public void deepCopy(NameValuePair to) {
        to.setName(this.name);
        to.setValue(this.value);
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String toString() {
        return STRINGS[1] + this.name + STRINGS[2] + this.value;
    }

    public boolean equals(Object obj) {
        // Returns early when CollectionEquality.isSame reports that obj is this object.
        if (CollectionEquality.isSame(obj, this)) {
            return true;
        }
        if ((obj instanceof NameValuePair)) {
            NameValuePair that = (NameValuePair) obj;
            // Null-aware: two null names match, and a null name never matches a non-null name.
            boolean nameEqual = getName() == null ? that.getName() == null : getName().equals(that.getName());

            if (!nameEqual) {
                return false;
            }
            return getValue() == null ? that.getValue() == null : getValue().equals(that.getValue());
        }

        return false;
    }

    public int hashCode() {
        // Uses the same two fields as equals, with null counting as 0; for example, a pair whose
        // name and value are both null hashes to 17 * 37 * 37 = 23273.
        int hash = 17;
        hash = hash * 37 + (this.getName() == null ? 0 : this.getName().hashCode());
        hash = hash * 37 + (this.getValue() == null ? 0 : this.getValue().hashCode());
        return hash;
    }

    /**
     * Changes the pair in place. A negative limit throws IllegalStateException, and 0 turns each
     * non-null field into an empty string. With maxLen 3, "abcdef" becomes "abc" and "ab" stays
     * "ab"; null fields stay null.
     */
    public void truncateTo(int maxLen) {
        // If the maxlen is negative something is wrong
        if (maxLen < 0) {
            throw new IllegalStateException(STRINGS[3] + maxLen);
        }

        // Trim the name property to the maxLen.
        String tmpName = this.name;
        if (tmpName != null) {
            this.name = tmpName.substring(0, Math.min(maxLen, tmpName.length()));
        }

        // Trim the value property to the maxLen.
        String tmpValue = this.value;
        if (tmpValue != null) {
            this.value = tmpValue.substring(0, Math.min(maxLen, tmpValue.length()));
        }
    }

    /**
     * When names repeat, the last value wins. A null name is allowed as a HashMap key, but a null
     * array element throws NullPointerException.
     */
    public static Map<String, String> convertNameValuePairsToMap(NameValuePair[] namevalues) {
        Map<String, String> nvMap = new HashMap<String, String>();
        if (namevalues != null) {
            for (NameValuePair nv : namevalues) {
                nvMap.put(nv.getName(), nv.getValue());
            }
        }
        return nvMap;
    }

    /**
     * LinkedHashMap keeps each name where it first appeared, while a repeated name still takes the
     * later value.
     */
    public static Map<String, String> convertNameValuePairsToOrderedMap(NameValuePair[] namevalues) {
        Map<String, String> nvMap = new LinkedHashMap<String, String>();
        if (namevalues != null) {
            for (NameValuePair nv : namevalues) {
                nvMap.put(nv.getName(), nv.getValue());
            }
        }
        return nvMap;
    }

    /**
     * The array follows the map's key iteration order, so the result is only ordered if the map is
     * ordered.
     */
    public static NameValuePair[] convertMap(Map<String, String> nvMap) {
        if ((nvMap == null) || (nvMap.size() == 0)) {
            return EMPTY_NAME_VALUE_PAIR_ARRAY;
        }

        NameValuePair[] nvs = new NameValuePair[nvMap.size()];
        int i = 0;
        for (String k : nvMap.keySet()) {
            nvs[(i++)] = new NameValuePair(k, nvMap.get(k));
        }

        return nvs;
    }

    public static NameValuePair[] convertMapToOrderedNameValuePairs(Map<String, String> nvMap) {
        if ((nvMap == null) || (nvMap.isEmpty())) {
            return EMPTY_NAME_VALUE_PAIR_ARRAY;
        }

        // Copying into a TreeMap sorts the keys in natural String order before conversion; with
        // that ordering, a null key throws NullPointerException.
        return convertMap(new TreeMap(nvMap));
    }

    /**
     * Keys a TreeMap by name, so a later pair replaces an earlier one with the same name and the
     * result can be shorter than the input; for example b, a, b2 named b gives a, then b2. A null
     * name throws IllegalArgumentException.
     */
    public static NameValuePair[] orderNameValuePairs(NameValuePair[] arr) {
        if ((arr == null) || (arr.length == 0)) {
            return EMPTY_NAME_VALUE_PAIR_ARRAY;
        }

        TreeMap orderedMap = new TreeMap();
        for (NameValuePair nameValuePair : arr) {
            if (nameValuePair.getName() == null) {
                throw new IllegalArgumentException(STRINGS[0]);
            }
            orderedMap.put(nameValuePair.getName(), nameValuePair);
        }

        // The values come out in ascending name order, and the array is sized to the number of
        // distinct names.
        return CollectionUtil.toArray(orderedMap.values(),
                new NameValuePair[orderedMap.size()]);
    }

    /**
     * Each string becomes a name with a null value. Unlike orderNameValuePairs, duplicates are
     * kept. A single element skips the sort, and longer lists are copied before sorting, so the
     * caller's list is never reordered.
     */
    public static NameValuePair[] convertListToOrderedNameValuePairs(List<String> values) {
        if ((values == null) || (values.isEmpty())) {
            return EMPTY_NAME_VALUE_PAIR_ARRAY;
        }

        if (values.size() == 1) {
            String val = values.get(0);
            if (val == null) {
                throw new IllegalArgumentException(STRINGS[0]);
            }
            return new NameValuePair[]{new NameValuePair(val, null)};
        }

        ArrayList elements = new ArrayList(values);
        CollectionUtil.sort(elements);

        NameValuePair[] pairs = new NameValuePair[elements.size()];

        for (int i = 0; i < pairs.length; i++) {
            String key = (String) elements.get(i);
            if (key == null) {
                throw new IllegalArgumentException(STRINGS[0]);
            }
            pairs[i] = new NameValuePair(key, null);
        }

        return pairs;
    }

    /**
     * Linear scan that returns the first match. An element with a null name throws
     * NullPointerException, and a null name argument finds nothing.
     */
    public static NameValuePair getByName(NameValuePair[] pairs, String name) {
        if (pairs == null) {
            return null;
        }

        for (NameValuePair nv : pairs) {
            if (nv.getName().equals(name)) {
                return nv;
            }
        }

        return null;
    }

    /**
     * Appends name, a separator literal and value for each pair, adding a second literal between
     * pairs but not after the last. A null value is appended as "null". A null array returns the
     * same literal that an empty array would produce.
     */
    public static String convertNVPToCSV(NameValuePair[] nvp) {
        if (nvp == null) {
            return "";
        }
        StringBuilder str = new StringBuilder();
        for (int i = 0; i < nvp.length; ++i) {
            NameValuePair nv = nvp[i];
            str.append(nv.getName()).append("").append(nv.getValue());

            if (i != nvp.length - 1) {
                str.append("");
            }
        }
        return str.toString();
    }

    /**
     * Returns null for a null array, for no match, or for a match whose value is null, and callers
     * cannot tell these cases apart.
     */
    public static String safeGetValueByName(NameValuePair[] nvps, String name) {
        NameValuePair nvp = getByName(nvps, name);
        return nvp == null ? null : nvp.getValue();
    }

	// Decodes the encoded string constants.
	static {
		// Four slots, filled by the same cycling five-mask XOR loop as above but with this class's
		// masks, each result interned.
		String[] decodedStrings = new String[4];

		char[] chars = "".toCharArray();
		int length = chars.length;
		int index;
		int position = 0;
		while ((length = length) > position) {
			index = position;
			char c = chars[index];
			int mask;
			switch (position++ % 5) {
				case 0:
					mask = 94;
					break;
				case 1:
					mask = 31;
					break;
				case 2:
					mask = 33;
					break;
				case 3:
					mask = 38;
					break;
				default:
					mask = 5;
			}
			chars[index] = (char) (c ^ mask);
		}
		String decoded = new String(chars).intern();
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
					mask = 94;
					break;
				case 1:
					mask = 31;
					break;
				case 2:
					mask = 33;
					break;
				case 3:
					mask = 38;
					break;
				default:
					mask = 5;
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
					mask = 94;
					break;
				case 1:
					mask = 31;
					break;
				case 2:
					mask = 33;
					break;
				case 3:
					mask = 38;
					break;
				default:
					mask = 5;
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
					mask = 94;
					break;
				case 1:
					mask = 31;
					break;
				case 2:
					mask = 33;
					break;
				case 3:
					mask = 38;
					break;
				default:
					mask = 5;
			}
			chars[index] = (char) (c ^ mask);
		}
		decoded = new String(chars).intern();
		index = length;
		decodedStrings[3] = decoded;
		// Assigned once, after all four slots are set, so every STRINGS index that toString and
		// the exceptions use is already filled.
		STRINGS = decodedStrings;
	}
}
