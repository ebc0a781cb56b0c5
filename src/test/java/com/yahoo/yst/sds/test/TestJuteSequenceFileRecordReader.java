/*
 * Tests the record reader of JuteSequenceFileInputFormat on a one-record file. It goes through the
 * getSplits, createRecordReader, initialize and nextKeyValue steps a map task takes. Any
 * projection must be set on the job before reader runs, because the task context copies the job's
 * configuration.
 */
package com.yahoo.yst.sds.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.yahoo.yst.sds.ULT.JuteSequenceFileInputFormat;
import com.yahoo.yst.sds.ULT.JuteSequenceFileProjection;

import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.pig.data.DefaultTuple;
import org.apache.pig.data.Tuple;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TestJuteSequenceFileRecordReader {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /** Read as a map task reads, with no projection set: every column, as a DefaultTuple. */
  @Test
  public void testReadAllColumns() throws Exception {
    RecordReader<BytesWritable, Tuple> reader = reader(new Job(new Configuration()));
    Tuple tuple = reader.getCurrentValue();
    assertEquals(DefaultTuple.class, tuple.getClass());
    // One column per field: the simple fields in key order (bad, k, n), then map m, then list l as
    // a bag holding a tuple per map.
    assertEquals("(x,v,7,[j#jv,k#mv],{([k#lv])})", tuple.toString());
    // The file holds one record, so a second advance finds none.
    assertFalse(reader.nextKeyValue());
  }

  /** A boolean column reads a number as true unless 0, and anything else as null. */
  @Test
  public void testBooleanColumns() throws Exception {
    Job job = new Job(new Configuration());
    JuteSequenceFileInputFormat.setProjection(job, JuteSequenceFileProjection.createProjection("bad:boolean,n:boolean"));
    // bad holds x, which is not a number, so it reads as null and prints empty. n holds 7, so it
    // reads as true.
    assertEquals("(,true)", reader(job).getCurrentValue().toString());
  }

  /** Opens a reader on a file of one record and moves it to that record. */
  private RecordReader<BytesWritable, Tuple> reader(Job job) throws Exception {
    JuteSequenceFileInputFormat.setInputPaths(job, new Path(ULTTestFile.write(folder.getRoot() + "/in", ULTTestFile.record())));
    JuteSequenceFileInputFormat format = new JuteSequenceFileInputFormat();
    List<InputSplit> splits = format.getSplits(job);
    // Built from the job's configuration after any projection was set, so the reader sees that
    // projection.
    TaskAttemptContext task = new TaskAttemptContext(job.getConfiguration(), new TaskAttemptID());
    RecordReader<BytesWritable, Tuple> reader = format.createRecordReader(splits.get(0), task);
    reader.initialize(splits.get(0), task);
    assertTrue(reader.nextKeyValue());
    return reader;
  }
}
