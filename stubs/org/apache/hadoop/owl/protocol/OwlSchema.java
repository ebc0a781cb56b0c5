// Stand-in for Owl, which no registry serves: only what this project calls.
package org.apache.hadoop.owl.protocol;

import java.util.ArrayList;

public class OwlSchema {
  private final ArrayList<OwlColumnSchema> columnSchema;

  public OwlSchema(ArrayList<OwlColumnSchema> columnSchema) {
    this.columnSchema = columnSchema;
  }

  public ArrayList<OwlColumnSchema> getColumnSchema() {
    return columnSchema;
  }
}
