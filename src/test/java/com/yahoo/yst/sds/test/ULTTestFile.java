package com.yahoo.yst.sds.test;

import com.yahoo.yst.sds.ULT.ULTRecordJT;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.record.Buffer;

/** Small ULT records and sequence files for the tests. */
public class ULTTestFile {

  /** A jute map of the given keys and values, in turn. */
  public static TreeMap<String, Buffer> map(String... keysAndValues) {
    TreeMap<String, Buffer> map = new TreeMap<String, Buffer>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      map.put(keysAndValues[i], new Buffer(keysAndValues[i + 1].getBytes()));
    }
    return map;
  }

  /** Simple fields {bad=x, k=v, n=7}, map fields {m={j=jv, k=mv}}, map list fields {l=[{k=lv}]}. */
  public static ULTRecordJT record() {
    TreeMap<String, TreeMap<String, Buffer>> maps = new TreeMap<String, TreeMap<String, Buffer>>();
    maps.put("m", map("j", "jv", "k", "mv"));
    TreeMap<String, ArrayList<TreeMap<String, Buffer>>> lists = new TreeMap<String, ArrayList<TreeMap<String, Buffer>>>();
    lists.put("l", new ArrayList<TreeMap<String, Buffer>>(Arrays.asList(map("k", "lv"))));
    return new ULTRecordJT(map("bad", "x", "k", "v", "n", "7"), maps, lists);
  }

  /** Writes the records, with empty keys, to a new sequence file. */
  public static String write(String file, ULTRecordJT... records) throws IOException {
    Configuration conf = new Configuration();
    SequenceFile.Writer writer = SequenceFile.createWriter(FileSystem.getLocal(conf), conf, new Path(file),
        Text.class, ULTRecordJT.class);
    for (ULTRecordJT record : records) {
      writer.append(new Text(""), record);
    }
    writer.close();
    return file;
  }
}
