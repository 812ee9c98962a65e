package com.fenvetra.ee.util;

import com.fenvetra.ee.util.logging.Logger2;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

/** One reusable DocumentBuilder per thread; a builder that can't be created is logged and left null. */
public class DocumentBuilderHolder extends ThreadLocal<DocumentBuilder> {
    private final Logger2 logger;

    public DocumentBuilderHolder(final Logger2 logger) {
        this.logger = logger;
    }

    /**
     * Runs once per thread, on its first get(). A null result is stored as well, so that thread
     * keeps getting null afterwards.
     */
    @Override
    protected DocumentBuilder initialValue() {
        try {
            return XmlUtils.createDocumentBuilder();
        } catch (ParserConfigurationException e) {
            if (logger != null) {
                logger.error(e.toString(), e);
            }
            return null;
        }
    }
}
