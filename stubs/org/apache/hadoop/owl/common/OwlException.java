// Stand-in for Owl, which no registry serves: only what this project calls.
package org.apache.hadoop.owl.common;

import java.io.IOException;

public class OwlException extends IOException {
  public OwlException(String message, Throwable cause) {
    super(message, cause);
  }
}
