/*
 * Appender configuration whose framework name is a constant string produced by decode at class
 * initialization and returned unchanged by each getFrameworkName call.
 */
package com.fenvetra.ee.controller.api.dto;

@ProtoSkip(value = true)
public class Log4jAppenderConfig extends ALogAppenderConfig {
    private static final long serialVersionUID = 1L;

	private static final String FRAMEWORK_NAME = decode("");

    @Override
    public String getFrameworkName(){
        return FRAMEWORK_NAME;
    }

    // XOR-decodes an obfuscated string literal with a 5-byte repeating key
    private static String decode(String s){
        char[] c = s.toCharArray(); for(int i=0; i<c.length; i++){
            // The key byte cycles with i % 5, and applying the same XOR twice restores the
            // original char.
            switch (i % 5){ case 0: c[i]=(char)(c[i] ^ 45); break; case 1: c[i]=(char)(c[i] ^ 71); break; case 2: c[i]=(char)(c[i] ^ 1); break; case 3: c[i]=(char)(c[i] ^ 93); break; default: c[i]=(char)(c[i] ^ 55); break;
            }
        } return new String(c).intern();
    }
}
