/*
 * Holds the four filters that define an instrumentation target: a class matcher, a method rule, an
 * exclusion rule and an annotation filter. They are supplied together through the checked
 * constructor, or one at a time through setters after the no-argument constructor. resolveAll then
 * calls prepare on each filter that is set. equals and hashCode combine all four filters, while
 * toString reports only the method and annotation parts. clone gives a shallow copy that shares
 * the filter objects.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import org.apache.log4j.Logger;

public class FilterConfig implements Cloneable {

    private static Logger logger = Logger.getLogger(decodeString(toCharArray("")));

    private BaseMatcher classFilter;
    private AbstractMatchRule methodFilter;
    private Rule exclusions;
    private AbstractFilter annotationFilter;

    private static final String[] strings = new String[]{decodeString(toCharArray("")), decodeString(toCharArray("")),
                                                         decodeString(toCharArray("")), decodeString(toCharArray("")),
                                                         decodeString(toCharArray("")), decodeString(toCharArray(""))};

    /**
     * Leaves every filter null for the setters to fill. equals and hashCode dereference all four,
     * so all of them should be set before those are called.
     */
    public FilterConfig() {
    }

    public FilterConfig(BaseMatcher classFilter, AbstractMatchRule methodFilter, Rule exclusions,
                        AbstractFilter annotationFilter) {
        // All four filters are required here, and any null is rejected before assignment, so an
        // instance built this way is never partly set.
        if ((classFilter == null) || (exclusions == null) ||
                (methodFilter == null) || (annotationFilter == null)) {
            throw new IllegalArgumentException(strings[0]);
        }

        this.classFilter = classFilter;
        this.exclusions = exclusions;
        this.methodFilter = methodFilter;
        this.annotationFilter = annotationFilter;
    }

    public void setClassFilter(BaseMatcher classFilter) {
        this.classFilter = classFilter;
    }

    public void setMethodFilter(AbstractMatchRule methodFilter) {
        this.methodFilter = methodFilter;
    }

    public void setExclusions(Rule exclusions) {
        this.exclusions = exclusions;
    }

    public void setAnnotationFilter(AbstractFilter annotationFilter) {
        this.annotationFilter = annotationFilter;
    }

    public BaseMatcher getClassFilter() {
        return classFilter;
    }

    public Rule getExclusions() {
        return exclusions;
    }

    public AbstractMatchRule getMethodFilter() {
        return methodFilter;
    }

    public AbstractFilter getAnnotationFilter() {
        return annotationFilter;
    }

    /**
     * Prepares each filter that is set, in class, method, exclusion, annotation order. A
     * ClassNotFoundException from one filter stops the rest from being prepared and is logged
     * rather than rethrown, so callers get no signal beyond the log.
     */
    public void resolveAll() {
        try {
            if (classFilter != null) {
                classFilter.prepare();
            }

            if (methodFilter != null) {
                methodFilter.prepare();
            }

            if (exclusions != null) {
                exclusions.prepare();
            }

            if (annotationFilter != null) {
                annotationFilter.prepare();
            }
        } catch (ClassNotFoundException cnfe) {
            logger.error(String.format(strings[5], new Object[]{cnfe}), cnfe);
        }
    }

    @Override
    public boolean equals(Object object) {
        if ((object == null) || (!(object instanceof FilterConfig))) {
            return false;
        }

        FilterConfig that = (FilterConfig) object;

        // Compares the filters one by one through the other instance's fields, so those four must
        // all be set there too.
        return (that.classFilter.equals(classFilter)) && (that.methodFilter.equals(methodFilter))
                && (that.exclusions.equals(exclusions)) && (that.annotationFilter.equals(annotationFilter));
    }

    @Override
    public int hashCode() {
        int result = 17;

        // Uses the usual 17/37 accumulation in a fixed field order. Since equals compares every
        // field, equal configs hash alike.
        result = 37 * result + classFilter.hashCode();
        result = 37 * result + methodFilter.hashCode();
        result = 37 * result + exclusions.hashCode();
        result = 37 * result + annotationFilter.hashCode();

        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // The method part is optional in the text, but annotationFilter is dereferenced
        // unconditionally, so it must be set.
        if (methodFilter != null) {
            builder.append(strings[4]).append(methodFilter.toString()).append(strings[3]);
        }
        builder.append(strings[2]).append(annotationFilter.toString()).append(strings[1]);
        return builder.toString();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies the field references, so the clone shares its filter objects. A
        // setter on one instance replaces only that instance's reference, but mutating a shared
        // filter affects both.
        return super.clone();
    }

    /**
     * Returns a fresh array from String.toCharArray, so decodeString can overwrite it in place. A
     * one-character input first gets an extra XOR on its single char.
     */
    private static char[] toCharArray(String key) {
        char[] chars = key.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 0x53 ^ 0x3B);
        }
        return chars;
    }

    // Decodes an XOR-obfuscated string literal with a repeating five-value key.
    private static String decodeString(char[] encoded) {
        // Overwrites the given array in place, and the key position cycles with the index modulo
        // five; for example, index 7 uses the case 2 key. Interning means repeated decodes of the
        // same literal return the same String instance.
        for (int i = 0, len = encoded.length; i < len; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 66;
                    break;
                case 1:
                    key = 86;
                    break;
                case 2:
                    key = 7;
                    break;
                case 3:
                    key = 90;
                    break;
                default:
                    key = 104;
                    break;
            }
            encoded[i] = (char) (encoded[i] ^ key);
        }

        return new String(encoded).intern();
    }
}
