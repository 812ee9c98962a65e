/*
 * Bundles a class matcher, a method matcher and an argument matcher into one value that compares
 * and hashes by all three. The three-argument constructor rejects any null. The no-argument
 * constructor and the setters let a caller fill the fields one at a time. toString builds its
 * description once and caches it in cachedString.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

public class MatchSpec {

    private BaseMatcher classMatcher;
    private AbstractMatchRule methodMatcher;
    private Rule argumentMatcher;
    private String cachedString;

    /**
     * Index 0 is the constructor's error message and index 3 opens toString. Indexes 1, 4 and 2
     * come before the class, method and argument parts.
     */
    private static final String[] TEXT = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int[] key = {51, 86, 46, 72, 16};
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ key[i % 5]);
        }
        return new String(chars).intern();
    }

    /**
     * Leaves all three matchers null until the setters are called.
     */
    public MatchSpec() {
    }

    /**
     * Fails fast if any of the three matchers is missing, so an instance built this way always has
     * every field set.
     */
    public MatchSpec(BaseMatcher classMatcher, AbstractMatchRule methodMatcher, Rule argumentMatcher) {
        if (classMatcher == null || methodMatcher == null || argumentMatcher == null) {
            throw new IllegalArgumentException(TEXT[0]);
        }

        this.classMatcher = classMatcher;
        this.methodMatcher = methodMatcher;
        this.argumentMatcher = argumentMatcher;
    }

    public void setClassMatcher(BaseMatcher classMatcher) {
        this.classMatcher = classMatcher;
    }

    public void setMethodMatcher(AbstractMatchRule methodMatcher) {
        this.methodMatcher = methodMatcher;
    }

    public void setArgumentMatcher(Rule argumentMatcher) {
        this.argumentMatcher = argumentMatcher;
    }

    public BaseMatcher getClassMatcher() {
        return classMatcher;
    }

    public AbstractMatchRule getMethodMatcher() {
        return methodMatcher;
    }

    public Rule getArgumentMatcher() {
        return argumentMatcher;
    }

    /**
     * The instanceof test also rejects null, and it lets subclass instances compare equal. All
     * three fields are dereferenced, so each must be set before comparing.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof MatchSpec)) {
            return false;
        }
        MatchSpec mt = (MatchSpec) obj;
        return mt.classMatcher.equals(classMatcher) &&
                mt.methodMatcher.equals(methodMatcher) &&
                mt.argumentMatcher.equals(argumentMatcher);
    }

    /**
     * Uses the multiply-by-37 scheme. For example, field hashes 1, 2 and 3 give 37*17+1=630, then
     * 37*630+2=23312, then 37*23312+3=862547.
     */
    @Override
    public int hashCode() {
        int result = 17;
        result = 37 * result + classMatcher.hashCode();
        result = 37 * result + methodMatcher.hashCode();
        result = 37 * result + argumentMatcher.hashCode();
        return result;
    }

    /**
     * Computed on the first call and reused on every later call.
     */
    @Override
    public String toString() {
        if (cachedString == null) {
            StringBuilder sb = new StringBuilder(TEXT[3]);
            boolean needToAppendComma = false;

            // Leaves out any null matcher and places a comma only between parts that are present.
            if (classMatcher != null) {

                sb.append(TEXT[1]).append(classMatcher.toString()).append("");
                needToAppendComma = true;
            }
            if (methodMatcher != null) {
                if (needToAppendComma) {
                    sb.append(',');
                }
                sb.append(TEXT[4]).append(methodMatcher.toString()).append("");
                needToAppendComma = true;
            }

            if (argumentMatcher != null) {
                if (needToAppendComma) {
                    sb.append(',');
                }
                sb.append(TEXT[2]).append(argumentMatcher.toString()).append("");
            }

            sb.append("");
            cachedString = sb.toString();
        }
        return cachedString;
    }
}
