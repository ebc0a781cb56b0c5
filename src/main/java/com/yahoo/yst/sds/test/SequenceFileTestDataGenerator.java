/*
 * Writes a sequence file of test ULT records. For each line of text input, the mapper fills one
 * shared ULTRecordJT with a fixed set of simple fields, map fields and map-list fields, then
 * writes it with the input line as the key. The simple fields hold numbers and text as the bytes
 * of their string forms. The same simple-field map is reused as every entry of the map fields and
 * the map-list fields. main takes an input and an output path and configures sequence file output
 * with Text keys and ULTRecordJT values.
 */
package com.yahoo.yst.sds.test;

import com.yahoo.yst.sds.ULT.ULTRecordJT;

import java.io.IOException;
import java.util.ArrayList;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.SequenceFileOutputFormat;
import org.apache.hadoop.record.Buffer;
import org.apache.hadoop.util.GenericOptionsParser;

public class SequenceFileTestDataGenerator {

  public static class TokenizerMapper
  extends Mapper<Object, Text, Text, ULTRecordJT>{

    /**
     * A single static record is reused for every map call. Each call replaces all three field
     * groups before writing, so no values carry over from one line to the next.
     */
    private static final ULTRecordJT record = 
        new ULTRecordJT();

    public void map(Object key, Text value, Context context
    ) throws IOException, InterruptedException {
      // populating the record
      TreeMap<String, Buffer> treeSimple = 
          new TreeMap<String, Buffer>();
      
      // Each value is stored as the bytes of its decimal string, for example 99 becomes the two
      // bytes of "99".
      Buffer buf = new Buffer();
      buf.set("robin".getBytes());
      treeSimple.put("str", buf);
      
      Buffer bufI = new Buffer();
      Integer i = new Integer(99);
      bufI.set(i.toString().getBytes());
      treeSimple.put("int", bufI);
      
      // This is the same Buffer object as str, so intBad holds the text robin rather than digits.
      treeSimple.put("intBad", buf);
      
      Buffer bufIN = new Buffer();
      Integer in = new Integer(-87);
      bufIN.set(in.toString().getBytes());
      treeSimple.put("intN", bufIN);
      
      Buffer bufBI = new Buffer();
      Integer b = new Integer(76);
      bufBI.set(b.toString().getBytes());
      // The value 76 is neither 0 nor 1, unlike boolT and boolF below.
      treeSimple.put("bool", bufBI);
      
      Buffer bufBT = new Buffer();
      Integer bt = new Integer(1);
      bufBT.set(bt.toString().getBytes());
      treeSimple.put("boolT", bufBT);
      
      Buffer bufBF = new Buffer();
      Integer bf = new Integer(0);
      bufBF.set(bf.toString().getBytes());
      treeSimple.put("boolF", bufBF);
      
      Buffer bufL = new Buffer();
      Long l = new Long(766);
      bufL.set(l.toString().getBytes());
      treeSimple.put("long", bufL);
      
      // Only as many bytes as the string has characters are copied. The Float string 99.9 is plain
      // ASCII, so that count equals its byte length.
      Buffer bufF = new Buffer();
      Float f = new Float(99.9);
      bufF.copy(f.toString().getBytes(), 0, f.toString().length());
      treeSimple.put("float", bufF);
      
      Buffer bufS = new Buffer();
      Short s = new Short((short)67);
      bufS.copy(s.toString().getBytes(), 0, s.toString().length());
      treeSimple.put("short", bufS);
      
      Buffer bufD = new Buffer();
      Double d = new Double(8.88);
      bufD.copy(d.toString().getBytes(), 0, d.toString().length());
      treeSimple.put("double", bufD);
      
      record.setSimpleFields(treeSimple);
      
      // populating map
      TreeMap<String, TreeMap<String, Buffer>> treeMapF = 
          new TreeMap<String, TreeMap<String, Buffer>>();
      // All three keys point at the same treeSimple map, so every map field holds identical
      // content.
      treeMapF.put("4", treeSimple);
      treeMapF.put("5", treeSimple);
      treeMapF.put("6", treeSimple);
      
      record.setMapFields(treeMapF);
      
      // populating maplist
      ArrayList<TreeMap<String,Buffer>> treeMapLArr = 
          new ArrayList<TreeMap<String,Buffer>>();
      // The one-element list is shared by the keys 7, 8 and 9.
      treeMapLArr.add(treeSimple);
      
      TreeMap<String, ArrayList<TreeMap<String,Buffer>>> treeMapL = 
          new TreeMap<String, ArrayList<TreeMap<String,Buffer>>>();
      treeMapL.put("7", treeMapLArr);
      treeMapL.put("8", treeMapLArr);
      treeMapL.put("9", treeMapLArr);
      record.setMapListFields(treeMapL);
      // The key is the input text line, so the output has one record per input line.
      context.write(value, record);
    }
  }

  public static class IntSumReducer
  extends Reducer<Text,IntWritable,Text,IntWritable> {
    private IntWritable result = new IntWritable();

    public void reduce(Text key, Iterable<IntWritable> values, 
        Context context
    ) throws IOException, InterruptedException {
      int sum = 0;
      for (IntWritable val : values) {
        sum += val.get();
      }
      result.set(sum);
      context.write(key, result);
    }
  }

  /**
   * Generic Hadoop options are removed first, and exactly two arguments must remain, otherwise the
   * program exits with status 2.
   */
  public static void main(String[] args) throws Exception {
    Configuration conf = new Configuration();
    String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
    if (otherArgs.length != 2) {
      System.err.println("Usage: SequenceFileTestDataGenerator <in> <out>");
      System.exit(2);
    }
    Job job = new Job(conf, "word count");
    job.setJarByClass(SequenceFileTestDataGenerator.class);
    job.setMapperClass(TokenizerMapper.class);
    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(ULTRecordJT.class);
    // Without this line the record would not be written in sequence file form. The key and value
    // classes set above are the classes the sequence file is written with.
    job.setOutputFormatClass(SequenceFileOutputFormat.class);
    FileInputFormat.addInputPath(job, new Path(otherArgs[0]));
    FileOutputFormat.setOutputPath(job, new Path(otherArgs[1]));
    // The exit status is 0 when the job succeeds and 1 when it fails.
    System.exit(job.waitForCompletion(true) ? 0 : 1);
  }
}
