/*
 * Identifies a transaction either by name or by numeric id, and the numeric flag chooses which of
 * the two toString, equals and hashCode use. A name key's valid flag comes from
 * TransactionNameMatcher.isValid, while a key built from a numeric id is always valid. copy
 * duplicates all four fields through the setters.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.APersistentObject;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionNameMatcher;

public class TransactionKey {
  private String name;
  private long numericId;
  private boolean numeric;
  /**
   * Defaults to true, so the no-arg constructor yields a valid, non-numeric key with a null name.
   */
  private boolean valid = true;

  public TransactionKey(String name) {
    this.name = name;
    this.numeric = false;
    this.valid = TransactionNameMatcher.isValid(name);
  }

  public TransactionKey(long numericId) {
    this.numericId = numericId;
    this.numeric = true;
    this.valid = true;
  }

  public TransactionKey() {
  }

  public TransactionKey copy() {
    TransactionKey copy = new TransactionKey();
    copy.setName(getName());
    copy.setNumericId(getNumericId());
    copy.setNumeric(isNumeric());
    copy.setValid(isValid());
    return copy;
  }

  public String getName()
  {
    return this.name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public long getNumericId() {
    return this.numericId;
  }

  public void setNumericId(long numericId) {
    this.numericId = numericId;
  }

  public boolean isNumeric() {
    return this.numeric;
  }

  public void setNumeric(boolean numeric) {
    this.numeric = numeric;
  }

  @Override
  public String toString()
  {
    return this.numeric ? String.valueOf(this.numericId) : this.name;
  }

  public boolean isValid()
  {
    return this.valid;
  }

  public void setValid(boolean valid)
  {
    this.valid = valid;
  }

  @Override
  public int hashCode()
  {
    Object key = this.name;
    if (this.numeric) {
      key = Long.valueOf(this.numericId);
    }
    // Hashes only the active key, so two keys that are equal under equals, which also ignores
    // valid, get equal hashes.
    return APersistentObject.calculateHashCode(key);
  }

  @Override
  public boolean equals(Object o)
  {
    if (o == null) {
      return false;
    }
    if (!(o instanceof TransactionKey)) {
      return false;
    }

    TransactionKey otherTK = (TransactionKey)o;
    if (otherTK.numeric != this.numeric) {
      return false;
    }
    if (this.numeric) {
      return this.numericId == otherTK.numericId;
    }
    // Name keys compare names exactly; the unused numericId and the valid flag play no part.
    return this.name.equals(otherTK.name);
  }
}
