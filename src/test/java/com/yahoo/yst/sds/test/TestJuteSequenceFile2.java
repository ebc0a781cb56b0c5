/*
 * Runs an identity-mapper MapReduce job that reads /tmp/jute_input through
 * JuteSequenceFileInputFormat with a column projection and writes each key and tuple unchanged to
 * /tmp/jute_output. Under JUnit, the @BeforeClass hook generates the input first, then test drives
 * run through ToolRunner and expects exit code 0. main runs the same job from the command line.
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

@SuppressWarnings("deprecation")
public class TestJuteSequenceFile2 extends Configured implements Tool {

	public static class MapClass extends Mapper<BytesWritable, Tuple, BytesWritable, Tuple> {

		/**
		 * The tuple already holds only the projected columns, so writing it unchanged makes the
		 * output show exactly what the projection produced.
		 */
		public void map(BytesWritable key, Tuple value, Context context) throws IOException, InterruptedException {

			context.write(key, value);
		}

		public void setup(Context context) {

		}

		public void cleanup(Context context) throws IOException, InterruptedException {

		}
	}

	public int run(String[] args) throws Exception {

		// jobconf
		Configuration conf = getConf();
		// Set on conf before the Job is built, because the Job takes its own copy of the
		// configuration.
		conf.set("table.output.tfile.compression", "gz");
		Job job = new Job(conf, "Test JuteSequenceFileInputFormat");

		// input format setting
		job.setInputFormatClass(JuteSequenceFileInputFormat.class);
		job.setJarByClass(TestJuteSequenceFile2.class);
		job.setMapperClass(MapClass.class);

		// set input dir
		Path inputPath = new Path("/tmp/jute_input/");

		JuteSequenceFileInputFormat.setInputPaths(job, inputPath);

		// Asks for bcookie plus each map both whole and narrowed to given keys, so one column is
		// read filtered and unfiltered.
		JuteSequenceFileProjection projection =
			JuteSequenceFileProjection.createProjection("bcookie, clickinfo:map#{slk}, clickinfo:map#{colo}, clickinfo:map, page_params:map#{nr}, page_params:map");

		JuteSequenceFileInputFormat.setProjection(job, projection);

		job.setOutputKeyClass(BytesWritable.class);
		job.setOutputValueClass(DefaultTuple.class);

		// set output dir
		Path outputPath = new Path("/tmp/jute_output/");
		FileSystem fs = outputPath.getFileSystem(conf);
		// FileOutputFormat refuses an existing output directory, so output left by an earlier run
		// is deleted recursively first.
		if(fs.exists(outputPath)) {
			fs.delete(outputPath, true);
		}

		FileOutputFormat.setOutputPath(job, outputPath);

		// Blocks until the job ends; failure gives exit code 1, success 0.
		if (!job.waitForCompletion(true)) return 1;
		return 0;
	}

	public static void main(String[] args) throws Exception {

		int res = ToolRunner.run(new Configuration(), new TestJuteSequenceFile2(), args);
		System.out.println("res: " + res);
	}

	/** Writes /tmp/jute_input with the project's own generator. */
	@BeforeClass
	public static void writeInput() throws Exception {
		TestJuteSequenceFile1.writeInput();
	}

	@Test
	public void test() throws Exception {

		int res = ToolRunner.run(new Configuration(), new TestJuteSequenceFile2(), null);
		System.out.println("res: " + res);
		Assert.assertEquals(0, res);
	}
}
