/*
 * Maps the reader of ULT files onto the Owl input-driver contract. It hands back a
 * JuteSequenceFileInputFormat, records the input path in the job's configuration, and turns the
 * Owl output schema into a projection string that is parsed and stored for the input format.
 * Partition values go to the input format unchanged. Predicate pushdown is refused in two places:
 * isFeatureSupported reports it as unsupported and setPredicate returns false.
 */
package com.yahoo.yst.sds.ULT.owl;

import com.yahoo.yst.sds.ULT.JuteSequenceFileInputFormat;
import com.yahoo.yst.sds.ULT.JuteSequenceFileProjection;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.owl.mapreduce.OwlInputFormat;
import org.apache.hadoop.owl.mapreduce.OwlInputStorageDriver;
import org.apache.hadoop.owl.mapreduce.OwlPartitionValues;
import org.apache.hadoop.owl.protocol.OwlColumnSchema;
import org.apache.hadoop.owl.protocol.OwlLoaderInfo;
import org.apache.hadoop.owl.protocol.OwlSchema;
import org.apache.pig.data.Tuple;

/**
 * The storage driver for reading ULT files.
 *
 */

public class JuteSequenceFileInputDriver extends OwlInputStorageDriver {

  public InputFormat<BytesWritable, Tuple> getInputFormat(OwlLoaderInfo owlLoaderInfo) {
    return new JuteSequenceFileInputFormat();
  }

  /**
   * The path is wrapped in a one-element array because setInputPaths takes an array. Any context
   * that is neither a Job nor a TaskAttemptContext is rejected with a RuntimeException.
   */
  public void setInputPath(JobContext jobContext, String path) throws IOException {
    Path[] paths = new Path[1];
    paths[0] = new Path(path);
    if (jobContext instanceof Job) {
      JuteSequenceFileInputFormat.setInputPaths((Job)jobContext, paths);
    } else if (jobContext instanceof TaskAttemptContext) {
      // set the qualified input directory directly in the configuration
      Configuration conf = jobContext.getConfiguration();
      // The path is qualified against the default FileSystem of the configuration, so a relative
      // or scheme-less path is stored as a fully qualified one.
      FileSystem fs = FileSystem.get(conf);
      Path path1 = new Path(path).makeQualified(fs);
      
      conf.set("mapreduce.input.fileinputformat.inputdir", path1.toString());
    } else {
      throw new RuntimeException("Unrecognized jobContext");
    }
  }

  /**
   * Every operation except PREDICATE_PUSHDOWN is reported as supported.
   */
  @Override
  public boolean isFeatureSupported(OwlInputFormat.OwlOperation operation) {
    if (operation == OwlInputFormat.OwlOperation.PREDICATE_PUSHDOWN) {
      return false;
    } else {
      return true;
    }
  }

  @Override
  public boolean setPredicate(JobContext jobContext, String predicate) {
    // Jute sequence file does not support	predicate pushdown
    return false;
  }

  @Override
  public void setOriginalSchema(JobContext jobContext, OwlSchema schema) throws IOException {
    
  }
  
  
  /**
   * The projection is built from the schema, parsed by createProjection, and stored through the
   * input format, so the columns it names are the ones read.
   */
  @Override
  public void setOutputSchema(JobContext jobContext, OwlSchema schema) throws IOException {
    String projectionString = convertOwlSchemaToJuteProjectionString(schema);
    
    JuteSequenceFileProjection projection = JuteSequenceFileProjection.createProjection(projectionString);
    JuteSequenceFileInputFormat.setProjection(jobContext, projection);
  }
  
  /**
   * Builds a comma-separated list of name:TYPE entries in column order. For example, a STRING
   * column bcookie followed by a MAP column clickinfo with named subcolumns aaa and bbb gives
   * bcookie:CHARARRAY,clickinfo:MAP#{aaa|bbb}.
   */
  String convertOwlSchemaToJuteProjectionString(OwlSchema schema) {
    StringBuilder sb = new StringBuilder();
    ArrayList<OwlColumnSchema> columns = schema.getColumnSchema();
    boolean first = true;
    for (OwlColumnSchema column : columns) {
      if (first) {
        sb.append(column.getName());
        first = false;
      } else {
        sb.append("," + column.getName());
      }
      
      // The type is compared as upper-case text, so the match does not depend on how the enum's
      // toString cases it.
      String type = column.getType().toString().toUpperCase();
      
      if (type.equals("INT")) {
        sb.append(":INTEGER");
      } else if (type.equals("LONG")) {
        sb.append(":LONG");
      } else if (type.equals("FLOAT")) {
        sb.append(":FLOAT");
      } else if (type.equals("DOUBLE")) {
        sb.append(":DOUBLE");
      } else if (type.equals("BOOL")) {
        sb.append(":INTEGER");
      } else if (type.equals("COLLECTION")) {
        sb.append(":BAG");
      } else if (type.equals("MAP")) {
        // For MAP type, we need to append the keys too, so that jute will know which fields
        // are to be kept
        sb.append(":MAP");
        
        // A MAP column with no subschema, or with no named subcolumns, gets a bare :MAP with no
        // key list.
        OwlSchema mapSchema = column.getSchema();
        if (mapSchema != null) {
          ArrayList<OwlColumnSchema> subcolumns = mapSchema.getColumnSchema();
          
          // These are the keys in the map, merge them to one String
          StringBuilder keys = new StringBuilder();
          boolean firstfirst = true;
          for (OwlColumnSchema subcolumn : subcolumns) {
            // Subcolumns without a name are skipped and do not count toward the key list.
            if (subcolumn.getName() == null) continue;
            
            if (firstfirst) {
              keys.append(subcolumn.getName());
              firstfirst = false;
            } else {
              keys.append("|" + subcolumn.getName());                
            }
          }
          // The key list is added only when at least one named key was found, which prevents an
          // empty #{} suffix.
          if (keys.length() > 0) {
            sb.append("#{" + keys.toString() + "}");
          }
        }
       } else if (type.equals("RECORD")) {
          throw new RuntimeException("Jute sequence file Owl input driver does not recognize type" + type);
      } else if (type.equals("STRING")) {
        sb.append(":CHARARRAY");
      } else if (type.equals("BYTES")) {
        sb.append(":BYTEARRAY");
      } else {
          // Any type not matched above ends the conversion with a RuntimeException, and RECORD is
          // rejected in the same way.
          throw new RuntimeException("Jute sequence file owl input driver does not recognize type" + type);
      }
    }
    return sb.toString();
  }
  
  @Override
  public void setPartitionValues(JobContext jobContext, OwlPartitionValues partitionValues) throws IOException {
    JuteSequenceFileInputFormat.setPartitionColumnValues(jobContext, partitionValues);
  }

}
