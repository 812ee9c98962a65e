/*
 * Builds a table from each POJOMatchType ordinal to a case number from 1 to 4, leaving 0 for any
 * constant that is not assigned below.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;

/**
 * Maps {@link POJOMatchType} ordinals to switch case numbers.
 */
class MatchTypeIndexMap {
  /**
   * Sized from the enum's constant count, so every ordinal is in range and constants without an
   * assignment read 0.
   */
  static final int[] ordinals = new int[POJOMatchType.values().length];

  static {
    // Each assignment is wrapped separately so that a NoSuchFieldError for one missing constant
    // leaves the others set.
    try {
      ordinals[POJOMatchType.MATCHES_CLASS.ordinal()] = 1;
    } catch (NoSuchFieldError e) {
    }
    try {
      ordinals[POJOMatchType.IMPLEMENTS_INTERFACE.ordinal()] = 2;
    } catch (NoSuchFieldError e) {
    }
    try {
      ordinals[POJOMatchType.INHERITS_FROM_CLASS.ordinal()] = 3;
    } catch (NoSuchFieldError e) {
    }
    try {
      ordinals[POJOMatchType.HAS_CLASS_ANNOTATION.ordinal()] = 4;
    } catch (NoSuchFieldError e) {
    }
  }
}
