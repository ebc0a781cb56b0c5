// Stand-in for Owl, which no registry serves: only what this project calls.
package org.apache.hadoop.owl.mapreduce;

public class OwlInputFormat {
  public enum OwlOperation { PREDICATE_PUSHDOWN }
}
