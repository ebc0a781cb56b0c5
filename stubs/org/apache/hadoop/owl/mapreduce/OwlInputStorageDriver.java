// Stand-in for Owl, which no registry serves: only what this project calls.
package org.apache.hadoop.owl.mapreduce;

import java.io.IOException;

import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.owl.protocol.OwlLoaderInfo;
import org.apache.hadoop.owl.protocol.OwlSchema;

/** What the Owl host calls on a storage driver to read a partition. */
public abstract class OwlInputStorageDriver {
  public abstract InputFormat<?, ?> getInputFormat(OwlLoaderInfo owlLoaderInfo) throws IOException;

  public abstract void setInputPath(JobContext jobContext, String path) throws IOException;

  public abstract boolean isFeatureSupported(OwlInputFormat.OwlOperation operation) throws IOException;

  public abstract boolean setPredicate(JobContext jobContext, String predicate) throws IOException;

  public abstract void setOriginalSchema(JobContext jobContext, OwlSchema schema) throws IOException;

  public abstract void setOutputSchema(JobContext jobContext, OwlSchema schema) throws IOException;

  public abstract void setPartitionValues(JobContext jobContext, OwlPartitionValues partitionValues) throws IOException;
}
