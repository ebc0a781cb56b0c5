package com.yahoo.yst.sds.ULT;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileInputFormat;
import org.apache.hadoop.owl.common.OwlException;
import org.apache.hadoop.owl.mapreduce.OwlPartitionValues;
import org.apache.pig.data.Tuple;

/**
 * A class that extends org.apache.hadoop.mapreduce.lib.input.SequenceFileInputFormat 
 * and uses JuteSequenceFileRecordReader as a RecordReader to read a Hadoop SequenceFile
 */
public class JuteSequenceFileInputFormat extends SequenceFileInputFormat<BytesWritable, Tuple> {
	/**
	 * Configuration keys shared by the setters below and createRecordReader; both sides must use
	 * the same names.
	 */
	public static final String INPUT_PROJ = "jute.input.projection";
	public static final String INPUT_PARTITION_COLUMN_VALUES = "jute.input.owl.partition_column_values";
	
    /**
     * Create a JuteSequenceFileRecordReader to read a Hadoop SequenceFile containing Jute
     * serialized records.
     */
	@Override
	public RecordReader<BytesWritable, Tuple> createRecordReader(InputSplit split, TaskAttemptContext context) 
		throws IOException {
	
		Configuration conf = context.getConfiguration();
		String projectionStr = conf.get(INPUT_PROJ);

		// An unset key yields null here, and createProjection turns null into a null projection,
		// which makes the reader return every column.
		JuteSequenceFileProjection projection = JuteSequenceFileProjection.createProjection(projectionStr);

		String partitionColumnValuesStr = conf.get(INPUT_PARTITION_COLUMN_VALUES);

		OwlPartitionValues owlPartitionValues = OwlPartitionValues.deserialize(partitionColumnValuesStr);

		return new JuteSequenceFileRecordReader(projection, owlPartitionValues);
	}
	
    /**
     * Set a projection on a JobContext job.
     * @param job The JobContext for which the projection is to be set
     * @param proj Projection to be set
     */
	public static void setProjection(JobContext job, JuteSequenceFileProjection proj) {
		// A null projection leaves the key untouched, so any value already in the configuration
		// stays in effect.
		if (proj != null) {
			Configuration conf = job.getConfiguration();
  			conf.set(INPUT_PROJ, proj.toString());
		}
	}

    /**
     * Set Owl partition column values  on a JobContext job.
     * @param job The JobContext where values need to be set
     * @param partitionValues Owl partition column values
     */
	public static void setPartitionColumnValues(JobContext job, OwlPartitionValues partitionValues) throws OwlException {
		if (partitionValues != null) {
			Configuration conf = job.getConfiguration();
  			// Stored as serialized text because Configuration holds only strings;
  			// createRecordReader deserializes it.
  			conf.set(INPUT_PARTITION_COLUMN_VALUES, partitionValues.serialize());
		}
	}
}
