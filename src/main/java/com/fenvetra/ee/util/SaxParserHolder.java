package com.fenvetra.ee.util;

import com.fenvetra.ee.util.logging.Logger2;

import javax.xml.parsers.SAXParser;

/** One reusable SAX parser per thread; a parser that can't be created is logged and left null. */
public class SaxParserHolder extends ThreadLocal<SAXParser> {
    private final Logger2 logger;

    public SaxParserHolder(final Logger2 logger) {
        this.logger = logger;
    }

    /**
     * Called once per thread, on its first get(). Any exception becomes a stored null for that
     * thread.
     */
    @Override
    protected SAXParser initialValue() {
        try {
            return XmlUtils.newSaxParser();
        } catch (Exception e) {
            if (logger != null) {
                logger.error(e.toString(), e);
            }
            return null;
        }
    }
}
