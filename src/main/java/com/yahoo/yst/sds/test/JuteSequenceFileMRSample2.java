/*
 * This sample MapReduce job reads a single ULT sequence file through JuteSequenceFileInputFormat
 * with a projection, and passes every BytesWritable key and Tuple value through the map unchanged.
 * The input path and projection must both be set on the job before it is submitted. The output
 * directory is removed first so the job can write to it. run returns 0 on success and 1 on
 * failure.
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

/**
 * Mapreduce sample that reads a jute sequence file with a projection and
 * writes the resulting tuples out unchanged.
 *
 */
public class JuteSequenceFileMRSample2 extends Configured implements Tool {

  /**
   * Map class that emits the input key value pairs as it is.
   */

  public static class MapClass extends Mapper<org.apache.hadoop.io.BytesWritable, Tuple, org.apache.hadoop.io.BytesWritable, Tuple> {

    /** {@inheritDoc} */
    public void map(BytesWritable key, Tuple value, Context context) throws IOException, InterruptedException {
      // Emits each pair unchanged, so the output holds exactly the projected tuples.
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

    // This is set on the configuration before the Job is built from it.
    conf.set("table.output.tfile.compression", "gz");

    Job job = new Job(conf, "jute sequence file example");

    job.setInputFormatClass(JuteSequenceFileInputFormat.class);

    job.setJarByClass(JuteSequenceFileMRSample2.class);
    job.setMapperClass(MapClass.class);
   
    Path p1 = new Path("/data/jute/20090321/18025/click/YS70/part-00056");
    System.out.println("path = " + p1);
    JuteSequenceFileInputFormat.setInputPaths(job, new Path[] {p1});
    
    // Keeps bcookie as a chararray and only the key aaa from the clickinfo map.
    JuteSequenceFileProjection projection = JuteSequenceFileProjection.createProjection("bcookie:chararray,clickinfo:MAP#{aaa}");
    JuteSequenceFileInputFormat.setProjection(job, projection);

    // FileOutputFormat refuses to run when the output directory already exists, so any earlier
    // output is deleted recursively first.
    Path p2 = new Path("/tmp/jute_output");
    FileSystem fs = p2.getFileSystem(conf);
    if (fs.exists(p2)) {
      fs.delete(p2, true);
    }
    FileOutputFormat.setOutputPath(job, p2);

    // These classes describe the map output, which is the BytesWritable key and Tuple value passed
    // through from the input format.
    job.setOutputKeyClass(BytesWritable.class);
    job.setOutputValueClass(DefaultTuple.class);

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
    // ToolRunner applies the generic options to the configuration before calling run, which reads
    // that configuration through getConf.
    int res = ToolRunner.run(new Configuration(), new JuteSequenceFileMRSample2(), args);
    System.out.println("res: " + res);
  }
}
