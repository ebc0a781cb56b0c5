// Stand-in for Owl, which no registry serves: only what this project calls.
package org.apache.hadoop.owl.protocol;

public class OwlColumnSchema {
  public enum ColumnType { INT, LONG, FLOAT, DOUBLE, BOOL, COLLECTION, MAP, RECORD, STRING, BYTES }

  private final String name;
  private final ColumnType type;
  /** Subcolumns; for a map, its keys. May be null. */
  private final OwlSchema schema;

  public OwlColumnSchema(String name, ColumnType type, OwlSchema schema) {
    this.name = name;
    this.type = type;
    this.schema = schema;
  }

  public String getName() {
    return name;
  }

  public ColumnType getType() {
    return type;
  }

  public OwlSchema getSchema() {
    return schema;
  }
}
