/*
 * Tests JuteSequenceFileInputDriver as the Owl host drives it. OwlReadExample.read calls the
 * driver's setters in the host's order, then reads every split with the input format the driver
 * returns. The main test checks two results of that sequence: the projection string the driver
 * stores in the job configuration, and the tuples read, where partition values fill columns. The
 * other tests check that a record column and predicate pushdown are refused, and that setInputPath
 * works on a task context.
 */
package com.yahoo.yst.sds.test;

import static org.apache.hadoop.owl.protocol.OwlColumnSchema.ColumnType.COLLECTION;
import static org.apache.hadoop.owl.protocol.OwlColumnSchema.ColumnType.INT;
import static org.apache.hadoop.owl.protocol.OwlColumnSchema.ColumnType.MAP;
import static org.apache.hadoop.owl.protocol.OwlColumnSchema.ColumnType.RECORD;
import static org.apache.hadoop.owl.protocol.OwlColumnSchema.ColumnType.STRING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.yahoo.yst.sds.ULT.JuteSequenceFileInputFormat;
import com.yahoo.yst.sds.ULT.owl.JuteSequenceFileInputDriver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.owl.mapreduce.OwlInputFormat;
import org.apache.hadoop.owl.mapreduce.OwlPartitionValues;
import org.apache.hadoop.owl.mapreduce.OwlReadExample;
import org.apache.hadoop.owl.protocol.OwlColumnSchema;
import org.apache.hadoop.owl.protocol.OwlKeyValue;
import org.apache.hadoop.owl.protocol.OwlSchema;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TestJuteSequenceFileInputDriver {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private final JuteSequenceFileInputDriver driver = new JuteSequenceFileInputDriver();

  private static OwlSchema schema(OwlColumnSchema... columns) {
    return new OwlSchema(new ArrayList<OwlColumnSchema>(Arrays.asList(columns)));
  }

  /** The Owl host's read: the output schema becomes the projection, partition values fill columns. */
  @Test
  public void testRead() throws Exception {
    // The file's record has simple fields bad=x and n=7, map m={j,k} and list l, but no ds. ds
    // comes only from the partition values, and bad is both a data field and a partition value.
    OwlSchema schema = schema(new OwlColumnSchema("n", INT, null), new OwlColumnSchema("bad", INT, null),
        new OwlColumnSchema("m", MAP, schema(new OwlColumnSchema("k", STRING, null))),
        new OwlColumnSchema("l", COLLECTION, null), new OwlColumnSchema("ds", STRING, null));
    Map<String, OwlKeyValue> values = new HashMap<String, OwlKeyValue>();
    values.put("ds", new OwlKeyValue("20090321"));
    values.put("bad", new OwlKeyValue("5"));
    Job job = new Job(new Configuration());

    // A null predicate is fine here: read passes it on only when pushdown is supported, and
    // testRecordAndPredicateRefused shows it is not.
    List<Object> tuples = OwlReadExample.read(driver, job, ULTTestFile.write(folder.getRoot() + "/in",
        ULTTestFile.record()), schema, new OwlPartitionValues(values), null);

    // Owl types become Pig names: INT to INTEGER, COLLECTION to BAG, STRING to CHARARRAY. A map
    // lists its wanted keys after #.
    assertEquals("n:INTEGER,bad:INTEGER,m:MAP#{k},l:BAG,ds:CHARARRAY",
        job.getConfiguration().get(JuteSequenceFileInputFormat.INPUT_PROJ));
    // Trace: n gives 7 from the file, and bad gives 5, so the partition value wins over the stored
    // x. m keeps only key k, so j is dropped. l becomes a bag of one-map tuples, and ds is
    // 20090321.
    assertEquals("[(7,5,[k#mv],{([k#lv])},20090321)]", tuples.toString());
  }

  @Test
  public void testRecordAndPredicateRefused() throws Exception {
    Job job = new Job(new Configuration());
    try {
      driver.setOutputSchema(job, schema(new OwlColumnSchema("r", RECORD, null)));
      fail();
    } catch (RuntimeException e) {
      assertTrue(e.getMessage().contains("does not recognize type"));
    }
    assertFalse(driver.isFeatureSupported(OwlInputFormat.OwlOperation.PREDICATE_PUSHDOWN));
    assertFalse(driver.setPredicate(job, "ds = '20090321'"));
  }

  @Test
  public void testSetInputPathOnTask() throws Exception {
    TaskAttemptContext task = new TaskAttemptContext(new Configuration(), new TaskAttemptID());
    driver.setInputPath(task, "/data/in");
    // A default Configuration uses the local file system, so the path comes back qualified with
    // the file: scheme.
    assertEquals("file:/data/in", task.getConfiguration().get("mapreduce.input.fileinputformat.inputdir"));
  }
}
