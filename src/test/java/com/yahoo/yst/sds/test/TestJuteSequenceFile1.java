/*
 * JUnit test that runs a pass-through MapReduce job over /tmp/jute_input through
 * JuteSequenceFileInputFormat with a map-key projection, and asserts that the job succeeds. Before
 * the tests run, a helper from TestJuteSequenceFileValidProjection writes the input directory. The
 * class is also a Tool, so main and the test both go through ToolRunner into run.
 */
package com.yahoo.yst.sds.test;

import com.yahoo.yst.sds.ULT.JuteSequenceFileInputFormat;
import com.yahoo.yst.sds.ULT.JuteSequenceFileProjection;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.apache.pig.data.DefaultTuple;
import org.apache.pig.data.Tuple;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class TestJuteSequenceFile1 extends Configured implements Tool {

  /**
   * Map class that emits the input key value pairs as it is.
   */

  public static class MapClass extends Mapper<org.apache.hadoop.io.BytesWritable, Tuple, org.apache.hadoop.io.BytesWritable, Tuple> {

    /** {@inheritDoc} */
    public void map(BytesWritable key, Tuple value, Context context) throws IOException, InterruptedException {
      // Passes each key and projected tuple through unchanged.
      context.write(key, value);
    }

    /** {@inheritDoc} */
    @Override
    public void setup(Context context) {
    }

    /** {@inheritDoc} */
    @Override
    public void cleanup(Context context) throws IOException, InterruptedException {
    }
  }

  /** {@inheritDoc} */
  public int run(String[] args) throws Exception {

    Configuration conf = getConf();

    Job job = new Job(conf, "Test JuteSequenceFileInputFormat");

    job.setInputFormatClass(JuteSequenceFileInputFormat.class);

    job.setJarByClass(TestJuteSequenceFile1.class);
    job.setMapperClass(MapClass.class);

    // This directory is filled by writeInput before any test runs.
    Path p1 = new Path("/tmp/jute_input/");
    JuteSequenceFileInputFormat.setInputPaths(job, new Path[] {p1});

    // Keeps bcookie as a chararray and the key slk from the clickinfo map.
    JuteSequenceFileProjection projection = JuteSequenceFileProjection.createProjection("bcookie:chararray, clickinfo:map#{slk}, clickinfo:map#{slk}");
    JuteSequenceFileInputFormat.setProjection(job, projection);

    job.setOutputKeyClass(BytesWritable.class);
    job.setOutputValueClass(DefaultTuple.class);

    // The output directory is deleted recursively if it exists, because FileOutputFormat will not
    // write to an existing directory.
    Path p2 = new Path("/tmp/jute_output/");
    FileSystem fs = p2.getFileSystem(conf);
    if (fs.exists(p2)) {
      fs.delete(p2, true);
    }
    FileOutputFormat.setOutputPath(job, p2);

    // run returns 1 when the job fails.
    if (!job.waitForCompletion(true)) return 1;

    return 0;
  }

  /**
   * Main entry point for the example.
   *
   * @param args
   *          arguments
   * @throws Exception
   */
  public static void main(String[] args) throws Exception {
    int res = ToolRunner.run(new Configuration(), new TestJuteSequenceFile1(), args);
    System.out.println("res: " + res);
  }
  
  /** Writes /tmp/jute_input with the project's own generator. */
  @BeforeClass
  public static void writeInput() throws Exception {
    // setupOnce is called before generateData, so the shared input is ready before the data is
    // written.
    TestJuteSequenceFileValidProjection.setupOnce();
    new TestJuteSequenceFileValidProjection().generateData(TestJuteSequenceFileValidProjection.input, "/tmp/jute_input", new Configuration());
  }

  @Test
  public void test() throws Exception {
    // A fresh Configuration is used, and a return value of 0 from run means waitForCompletion
    // reported success.
    int res = ToolRunner.run(new Configuration(), new TestJuteSequenceFile1(), null);
    System.out.println("res: " + res);
    Assert.assertEquals(0, res);
    
  }
}
