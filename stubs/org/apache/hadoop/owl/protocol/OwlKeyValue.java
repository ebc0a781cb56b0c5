// Stand-in for Owl, which no registry serves: only what this project calls.
package org.apache.hadoop.owl.protocol;

import java.io.Serializable;

/** One partition value, kept as text and parsed on request. */
public class OwlKeyValue implements Serializable {
  private final String value;

  public OwlKeyValue(String value) {
    this.value = value;
  }

  public Integer getIntValue() {
    return Integer.valueOf(value);
  }

  public Long getLongValue() {
    return Long.valueOf(value);
  }

  public String getStringValue() {
    return value;
  }
}
