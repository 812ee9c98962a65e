/*
 * Adapts a StringTokenizer over the given delimiters to TaskStatus, where each getId call consumes
 * one token, so callers check isActive or isClosed first to avoid NoSuchElementException.
 */
package com.fenvetra.ee.util.string;

import com.fenvetra.ee.util.spi.TaskStatus;

import java.util.StringTokenizer;

class TokenIterator implements TaskStatus {
    StringTokenizer st;

    TokenIterator(String source, String delimiters) {
        this.st = new StringTokenizer(source, delimiters);
    }

    public int getPriority() {
        return this.st.countTokens();
    }

    public boolean isActive() {
        return this.st.hasMoreElements();
    }

    public boolean isClosed() {
        return this.st.hasMoreTokens();
    }

    public String getId() {
        return this.st.nextToken();
    }
}
