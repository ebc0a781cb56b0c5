// Stand-in for the Owl host, which no registry serves: plays the host's part for a storage driver in
// one read, as an example program.
package org.apache.hadoop.owl.mapreduce;

import com.yahoo.yst.sds.ULT.owl.JuteSequenceFileInputDriver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.owl.protocol.OwlColumnSchema;
import org.apache.hadoop.owl.protocol.OwlKeyValue;
import org.apache.hadoop.owl.protocol.OwlLoaderInfo;
import org.apache.hadoop.owl.protocol.OwlSchema;

/**
 * Usage: OwlReadExample &lt;location&gt; &lt;columns&gt; [column=value ...]. Columns are comma-separated
 * name:TYPE, TYPE a name of OwlColumnSchema.ColumnType; a map may list its keys as name:MAP:key1|key2.
 * Each column=value is a partition value. Prints every tuple read, one a line.
 */
public class OwlReadExample {

  public static void main(String[] args) throws Exception {
    if (args.length < 2) {
      System.err.println("Usage: OwlReadExample <location> <columns> [column=value ...]");
      System.exit(2);
    }
    ArrayList<OwlColumnSchema> columns = new ArrayList<OwlColumnSchema>();
    for (String column : args[1].split(",")) {
      String[] parts = column.split(":");
      OwlSchema keys = null;
      if (parts.length > 2) {
        ArrayList<OwlColumnSchema> subcolumns = new ArrayList<OwlColumnSchema>();
        for (String key : parts[2].split("\\|")) {
          subcolumns.add(new OwlColumnSchema(key, OwlColumnSchema.ColumnType.STRING, null));
        }
        keys = new OwlSchema(subcolumns);
      }
      columns.add(new OwlColumnSchema(parts[0], OwlColumnSchema.ColumnType.valueOf(parts[1]), keys));
    }
    Map<String, OwlKeyValue> values = new HashMap<String, OwlKeyValue>();
    for (int i = 2; i < args.length; i++) {
      String[] nameValue = args[i].split("=", 2);
      values.put(nameValue[0], new OwlKeyValue(nameValue[1]));
    }
    Job job = new Job(new Configuration());
    for (Object tuple : read(new JuteSequenceFileInputDriver(), job, args[0], new OwlSchema(columns),
        new OwlPartitionValues(values), null)) {
      System.out.println(tuple);
    }
  }

  /** Does what Owl does to read a location through a storage driver, and returns every value read. */
  public static List<Object> read(OwlInputStorageDriver driver, Job job, String location, OwlSchema schema,
      OwlPartitionValues partitionValues, String predicate) throws Exception {
    driver.setInputPath(job, location);
    driver.setOriginalSchema(job, schema);
    driver.setOutputSchema(job, schema);
    driver.setPartitionValues(job, partitionValues);
    if (driver.isFeatureSupported(OwlInputFormat.OwlOperation.PREDICATE_PUSHDOWN)) {
      driver.setPredicate(job, predicate);
    }
    InputFormat<?, ?> format = driver.getInputFormat(new OwlLoaderInfo());
    List<Object> values = new ArrayList<Object>();
    for (InputSplit split : format.getSplits(job)) {
      TaskAttemptContext task = new TaskAttemptContext(job.getConfiguration(), new TaskAttemptID());
      driver.setInputPath(task, location);
      RecordReader<?, ?> reader = format.createRecordReader(split, task);
      reader.initialize(split, task);
      while (reader.nextKeyValue()) {
        values.add(reader.getCurrentValue());
      }
      reader.close();
    }
    return values;
  }
}
