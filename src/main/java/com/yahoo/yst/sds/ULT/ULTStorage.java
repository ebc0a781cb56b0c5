package com.yahoo.yst.sds.ULT;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.DefaultCodec;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.OutputFormat;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.SequenceFileOutputFormat;
import org.apache.hadoop.record.Buffer;
import org.apache.hadoop.util.ReflectionUtils;
import org.apache.pig.StoreFunc;
import org.apache.pig.backend.executionengine.ExecException;
import org.apache.pig.data.DataBag;
import org.apache.pig.data.Tuple;

/**
 * Pig StoreFunc that writes each tuple as one ULTRecordJT into a sequence file. Field 0 is a map
 * of simple fields, field 1 a map of maps, and field 2 a map of bags whose tuples each hold a map
 * in field 0.
 */
public class ULTStorage extends StoreFunc {

  /**
   * Set by prepareToWrite, which must run before any putNext call.
   */
  RecordWriter<Text, ULTRecordJT> writer;

  /*
   * Sequence file output format writing Text keys and ULTRecordJT values.
   */
  public static class ULTSequenceFileOutputFormat extends
      SequenceFileOutputFormat <Text, ULTRecordJT> {

    /**
     * Same as SequenceFileOutputFormat but with the key and value classes fixed to Text and
     * ULTRecordJT. The codec and compression type are read only when output compression is on; the
     * codec falls back to DefaultCodec.
     */
    public RecordWriter <Text, ULTRecordJT> getRecordWriter(
        TaskAttemptContext context) throws IOException, InterruptedException 
        {
      Configuration conf = context.getConfiguration();
      CompressionCodec codec = null;
      SequenceFile.CompressionType compressionType = SequenceFile.CompressionType.NONE;
      if (getCompressOutput(context)) {
        // find the kind of compression to do
        compressionType = getOutputCompressionType(context);

        // find the right codec
        Class<?> codecClass = getOutputCompressorClass(context,
            DefaultCodec.class);
        codec = (CompressionCodec) ReflectionUtils.newInstance(codecClass, conf);
      }
      // get the path of the temporary output file 
      Path file = getDefaultWorkFile(context, "");
      FileSystem fs = file.getFileSystem(conf);
      // The task context is passed as the progress reporter, so long writes keep the task alive.
      final SequenceFile.Writer out = SequenceFile.createWriter(fs, conf, file,
          Text.class, ULTRecordJT.class, compressionType, codec,  context);

      return new RecordWriter <Text, ULTRecordJT>() {

        public void write(Text key, ULTRecordJT value) 
            throws IOException {

          out.append(key, value);
        }

        // Closing flushes buffered data, including the last block under BLOCK compression. Without
        // it the tail of the output is lost.
        public void close(TaskAttemptContext context) throws IOException { 
          out.close();
        }
      };
    };
  }


  public OutputFormat getOutputFormat() throws IOException {
    return new ULTSequenceFileOutputFormat();

  }

  public void prepareToWrite(RecordWriter writer) throws IOException {

    this.writer = writer;

  }

  public void setStoreLocation(String location, Job job) throws IOException {
    // Tell the job what to use to separate fields in the output
    // (needed for TextOutputFormat); an empty string is used.
    job.getConfiguration().set("mapred.textoutputformat.separator", ""); 
    // set the path for the output
    FileOutputFormat.setOutputPath(job, new Path(location));

  }


  /*
   * Taking the three maps in the input tuple and converting them to 
   * jute equivalents to create a ULT Record
   * @see org.apache.pig.StoreFunc#putNext(org.apache.pig.data.Tuple)
   */
  public void putNext(Tuple tuple) throws IOException {

    ULTRecordJT jr = new ULTRecordJT(new TreeMap<String, Buffer>(),
        new TreeMap<String, TreeMap<String, Buffer>>(), 
        new TreeMap<String, ArrayList<TreeMap<String, Buffer>>>());

    // tuple.get throws ExecException, which putNext cannot declare, so it is wrapped in an
    // IOException. A field that is not a Map fails with ClassCastException, unwrapped.
    try {

      // Converting simple field map
      TreeMap<String, Buffer> juteMap = getJuteSimpleFields((Map)tuple.get(0));
      jr.setSimpleFields(juteMap);

      // Converting map fields
      Map<String, Object> dm = (Map)tuple.get(1);
      TreeMap<String, TreeMap<String, Buffer> > juteMapForMapFields =
          new TreeMap<String, TreeMap<String, Buffer>>();
      // A null map field becomes an empty map, so all three record fields are always set.
      if(null != dm) {
        for(String key : dm.keySet()) {
          // A null inner map is stored as an empty TreeMap, not skipped.
          juteMapForMapFields.put(key, getJuteSimpleFields((Map)dm.get(key)));
        }
      }
      jr.setMapFields(juteMapForMapFields);

      // Converting map list fields
      dm = (Map)tuple.get(2);
      TreeMap<String, ArrayList<TreeMap<String, Buffer>> > juteMapForListFields =
          new TreeMap<String, ArrayList<TreeMap<String, Buffer>>> ();
      if(null != dm) {
        for(String key : dm.keySet()) {
          // Each value must be a DataBag; a null one is stored as an empty list.
          DataBag bag = (DataBag)dm.get(key);
          juteMapForListFields.put(key, getJuteMapListValue(bag));
        }
      }
      jr.setMapListFields(juteMapForListFields);  
    } catch (ExecException e) {
      IOException ioe = new IOException();
      ioe.initCause(e);
      throw ioe;
    } 

    // writing converted record to the file
    try {
      writer.write(new Text(""), jr); // key is junk
    } catch (InterruptedException e) {
      throw new IOException(e);
    }
  }


  /*
   * Method to convert a bag of maps to equivalent jute representation
   * @return ArrayList<TreeMap<String,Buffer>>
   */
  private ArrayList<TreeMap<String, Buffer>> getJuteMapListValue(
      DataBag bag) throws ExecException {
    ArrayList<TreeMap<String, Buffer>> coll = new ArrayList<TreeMap<String, Buffer>>();
    if(null == bag) {
      return coll;
    }

    // Only field 0 of each bag tuple is read. List order follows bag iteration order.
    for(Tuple tuple: bag) {
      // every tuple in the bag should have a map as the first field
      Map<String, Object> map = (Map<String, Object>)tuple.get(0);
      coll.add(getJuteSimpleFields(map));
    }

    return coll;
  }

  /*
   * Method to convert pig Dynamic Maps to TreeMap<String,Buffer> 
   * @return TreeMap<String,Buffer>
   */
  private TreeMap<String, Buffer> getJuteSimpleFields(
      Map<String, Object> pigMap) {
    // A TreeMap, so keys come out sorted in natural String order whatever order the Pig map uses.
    TreeMap<String, Buffer> juteMap = new TreeMap<String, Buffer>();
    if(null == pigMap) {
      return juteMap;
    }

    for(String key : pigMap.keySet()) {
      // A null value is left out, so the key reads back as missing.
      if(null == pigMap.get(key)) {
        continue;
      }
      try {
        // Every value is stored as the UTF-8 bytes of its toString(). For example, Integer 42
        // becomes the two bytes of "42", and the type is lost.
        String s = pigMap.get(key).toString();
        juteMap.put(key, new Buffer(s.getBytes("UTF8")));
      } catch (UnsupportedEncodingException e) {
        throw new RuntimeException(e);
      }
    }

    return juteMap;
  }
}
