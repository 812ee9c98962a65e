/*
 * Exposes eight delegate name strings as static constants, four of them annotated with
 * @JavaSpecificClass naming a class together with enabled and version attributes. The static
 * initializer produces every value the same way: copy a literal into a fresh char array, XOR each
 * character in place with a key chosen by its index modulo 5, then intern the result. The blocks
 * run in a different order from the field declarations, so each block is tied to its field only by
 * the assignment that ends it. The class has no methods; readers just use the fields once
 * initialization finishes.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.ApiDtoType;
import com.fenvetra.ee.util.javaspecific.JavaSpecificClass;

@ApiDtoType
public class ExitPointDelegateNames {
    @JavaSpecificClass(className="com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.MongoDBExitPointDelegate", enabled=true, version="4.2.0.0")
    public static final String MONGODB_EXIT_POINT_DELEGATE;
    @JavaSpecificClass(className="com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql.CQLExitPointDelegate", enabled=true, version="4.2.0.0")
    public static final String CQL_EXIT_POINT_DELEGATE;
    @JavaSpecificClass(className="com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.AWSExitPointDelegate", enabled=true, version="4.2.0.0")
    public static final String AWS_EXIT_POINT_DELEGATE;
    public static final String DELEGATE_NAME_A;
    public static final String DELEGATE_NAME_B;
    public static final String DELEGATE_NAME_C;
    @JavaSpecificClass(className="com.fenvetra.ee.agent.appagent.services.transactionmonitor.jolt.JoltExitPointDelegate", enabled=true, version="4.2.0.0")
    public static final String JOLT_EXIT_POINT_DELEGATE;
    public static final String DELEGATE_NAME_G;

    static {
        // XOR-decodes each obfuscated string with a repeating five-value key
        char[] chars = "".toCharArray();
        // Caching the length keeps the loop bound fixed while characters are rewritten in place.
        int length = chars.length;
        for (int index = 0; length > index; ++index) {
            int key;
            // The cycle is 65, 29, 11, 56, 51 and restarts at index 0 for each string: index 5
            // gives 0 and key 65, index 8 gives 3 and key 56.
            switch (index % 5) {
                case 0: {
                    key = 65;
                    break;
                }
                case 1: {
                    key = 29;
                    break;
                }
                case 2: {
                    key = 11;
                    break;
                }
                case 3: {
                    key = 56;
                    break;
                }
                default: {
                    key = 51;
                }
            }
            // Writing in place leaves the literal itself unchanged, because toCharArray returns a
            // new array.
            chars[index] = (char)(chars[index] ^ key);
        }
        // The first block fills JOLT_EXIT_POINT_DELEGATE although it is declared after the other
        // annotated fields; the full assignment order is JOLT, MONGODB, DELEGATE_NAME_A, CQL,
        // DELEGATE_NAME_B, AWS, DELEGATE_NAME_C, DELEGATE_NAME_G.
        JOLT_EXIT_POINT_DELEGATE = new String(chars).intern();
        // chars and length are reused, but each block first replaces chars with a fresh array, so
        // no characters carry over from the previous string.
        chars = "".toCharArray();
        length = chars.length;
        for (int index = 0; length > index; ++index) {
            int key;
            switch (index % 5) {
                case 0: {
                    key = 65;
                    break;
                }
                case 1: {
                    key = 29;
                    break;
                }
                case 2: {
                    key = 11;
                    break;
                }
                case 3: {
                    key = 56;
                    break;
                }
                default: {
                    key = 51;
                }
            }
            chars[index] = (char)(chars[index] ^ key);
        }
        // Each field is final, so it must be assigned exactly once in this block; a new constant
        // needs its own block, and the compiler rejects a second assignment to any of these
        // fields.
        MONGODB_EXIT_POINT_DELEGATE = new String(chars).intern();
        chars = "".toCharArray();
        length = chars.length;
        for (int index = 0; length > index; ++index) {
            int key;
            switch (index % 5) {
                case 0: {
                    key = 65;
                    break;
                }
                case 1: {
                    key = 29;
                    break;
                }
                case 2: {
                    key = 11;
                    break;
                }
                case 3: {
                    key = 56;
                    break;
                }
                default: {
                    key = 51;
                }
            }
            chars[index] = (char)(chars[index] ^ key);
        }
        // The key cycle is identical in every block, so how a string is decoded never depends on
        // which block ran before it.
        DELEGATE_NAME_A = new String(chars).intern();
        chars = "".toCharArray();
        length = chars.length;
        for (int index = 0; length > index; ++index) {
            int key;
            switch (index % 5) {
                case 0: {
                    key = 65;
                    break;
                }
                case 1: {
                    key = 29;
                    break;
                }
                case 2: {
                    key = 11;
                    break;
                }
                case 3: {
                    key = 56;
                    break;
                }
                default: {
                    key = 51;
                }
            }
            chars[index] = (char)(chars[index] ^ key);
        }
        // intern returns the canonical pooled instance, so this value is == to any other interned
        // string with the same characters.
        CQL_EXIT_POINT_DELEGATE = new String(chars).intern();
        chars = "".toCharArray();
        length = chars.length;
        for (int index = 0; length > index; ++index) {
            int key;
            switch (index % 5) {
                case 0: {
                    key = 65;
                    break;
                }
                case 1: {
                    key = 29;
                    break;
                }
                case 2: {
                    key = 11;
                    break;
                }
                case 3: {
                    key = 56;
                    break;
                }
                default: {
                    key = 51;
                }
            }
            chars[index] = (char)(chars[index] ^ key);
        }
        // Because the key restarts for every string, the same position is XORed with the same key
        // in each block, for example the third character always with 11.
        DELEGATE_NAME_B = new String(chars).intern();
        chars = "".toCharArray();
        length = chars.length;
        for (int index = 0; length > index; ++index) {
            int key;
            switch (index % 5) {
                case 0: {
                    key = 65;
                    break;
                }
                case 1: {
                    key = 29;
                    break;
                }
                case 2: {
                    key = 11;
                    break;
                }
                case 3: {
                    key = 56;
                    break;
                }
                default: {
                    key = 51;
                }
            }
            chars[index] = (char)(chars[index] ^ key);
        }
        AWS_EXIT_POINT_DELEGATE = new String(chars).intern();
        chars = "".toCharArray();
        length = chars.length;
        for (int index = 0; length > index; ++index) {
            int key;
            switch (index % 5) {
                case 0: {
                    key = 65;
                    break;
                }
                case 1: {
                    key = 29;
                    break;
                }
                case 2: {
                    key = 11;
                    break;
                }
                case 3: {
                    key = 56;
                    break;
                }
                default: {
                    key = 51;
                }
            }
            chars[index] = (char)(chars[index] ^ key);
        }
        DELEGATE_NAME_C = new String(chars).intern();
        chars = "".toCharArray();
        length = chars.length;
        for (int index = 0; length > index; ++index) {
            int key;
            switch (index % 5) {
                case 0: {
                    key = 65;
                    break;
                }
                case 1: {
                    key = 29;
                    break;
                }
                case 2: {
                    key = 11;
                    break;
                }
                case 3: {
                    key = 56;
                    break;
                }
                default: {
                    key = 51;
                }
            }
            chars[index] = (char)(chars[index] ^ key);
        }
        // The last block sets DELEGATE_NAME_G; once it completes, every final field of the class
        // holds a value.
        DELEGATE_NAME_G = new String(chars).intern();
    }
}
