package com.yahoo.yst.sds.ULT;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileRecordReader;
import org.apache.hadoop.owl.mapreduce.OwlPartitionValues;
import org.apache.hadoop.owl.protocol.OwlKeyValue;
import org.apache.hadoop.record.Buffer;
import org.apache.pig.builtin.Utf8StorageConverter;
import org.apache.pig.data.BagFactory;
import org.apache.pig.data.DataBag;
import org.apache.pig.data.DataByteArray;
import org.apache.pig.data.DataType;
import org.apache.pig.data.DefaultTuple;
import org.apache.pig.data.DefaultTupleFactory;
import org.apache.pig.data.Tuple;
import org.apache.pig.data.TupleFactory;

/**
 * Reads records from a Hadoop SequenceFile. It creates a ULTRecordJT object to hold 
 * every record from such a file. The record is de-serialized based on the 
 * projection (if specified) and the partition column values (if specified), 
 * then converted to a new Tuple. 
 */
public class JuteSequenceFileRecordReader extends RecordReader<BytesWritable, Tuple> {

    /**
     * Created in initialize only when null, so one helper is reused across initialize calls.
     */
    SequenceFileRecordReader<Text, ULTRecordJT> helperReader = null;
    private JuteSequenceFileProjection projection = null;
    private OwlPartitionValues owlPartitionValues = null;
    private TupleFactory tf = DefaultTupleFactory.getInstance();
    private JuteSequenceFileUtf8StorageConverter converter = null;
    
    class JuteSequenceFileUtf8StorageConverter extends Utf8StorageConverter {	
    }
    
    /**
	 * Base constructor
     * @param proj projection to be used while reading
     */
    public JuteSequenceFileRecordReader(JuteSequenceFileProjection proj) {
        // Without partition values, null data values are never filled in.
        this.projection = proj;
    }
    
    /**
	 * Constructor
     * @param proj projection to be used while reading
     * @param partitionValues Owl partition column values that need to be overwritten 
     * 						  in case when values in the data are set to null
     */
    public JuteSequenceFileRecordReader(JuteSequenceFileProjection proj, OwlPartitionValues partitionValues) {
        this.projection = proj;
        this.owlPartitionValues = partitionValues;
    }

    /**
	 * Create the underlying SequenceFileRecordReader (if needed) and initialize it
     * @param split The InputSplit that is the reference for reading data
     * @param context The context object for this job
     */
    @Override
    public void initialize(InputSplit split, TaskAttemptContext context) 
            throws IOException, InterruptedException {
        if (helperReader == null) {
            helperReader = new SequenceFileRecordReader<Text, ULTRecordJT>();
        }
        helperReader.initialize(split, context);
        // Must run before getCurrentValue, which converts through this converter.
        converter = new JuteSequenceFileUtf8StorageConverter();
    }

    /**
     * Read the next key, value pair.
     * @return true if a key/value pair was read
     * @throws IOException
     * @throws InterruptedException
     */
    @Override
    public boolean nextKeyValue() throws IOException, InterruptedException {
        return helperReader.nextKeyValue();
    }

    /**
     * Get the current key
     * @return BytesWritable
     */
    @Override
    public BytesWritable getCurrentKey() {
        Text text =  helperReader.getCurrentKey();
        return convertTextToBytesWritable(text);
    }
    
    /**
     * Get the current value
     * @return Tuple the current value
     * @throws IOException
     */
    @Override
    public Tuple getCurrentValue() throws IOException {
        // A new tuple is built on each call; calling it twice for one record converts the record
        // twice.
        ULTRecordJT juteRecord = helperReader.getCurrentValue();
        return convertJTRecordToTuple(juteRecord);
    }
    
    //Conversion from Text to BytesWritable
    private BytesWritable convertTextToBytesWritable(Text text) {
        //Only the first getLength() bytes of the backing array are valid
        byte[] key = Arrays.copyOf(text.getBytes(), text.getLength());
        // The key gets its own copy, so it does not share the Text's backing array.
        BytesWritable bw = new BytesWritable(key);
        return bw;
    }

    /**
     * De-serialize record based on the projection (if specified) and the 
     * Owl partition column values (if set), then convert record to a 
     * Tuple (by implicitly creating, populating and returning one)
     * @param juteRecord of type ULTRecordJT
     * @return Tuple converted Jute record
     * @throws IOException
     */
    private Tuple convertJTRecordToTuple(ULTRecordJT juteRecord) throws IOException {
        // A DefaultTuple, since jobs declare it as their exact map output value class.
        Tuple tuple = new DefaultTuple();

        if (projection != null) {
            String[] colnames = projection.getColumnNames();
            byte[] coltypes = projection.getColumnTypes();
            HashMap<String, ArrayList<HashSet<String>>> keysMap = projection.getMapKeysMap();
            // Counts per-record occurrences of each map column. It must start empty for every
            // record so the first occurrence maps to key set 0.
            HashMap<String, Integer> occurrenceMap = new HashMap<String, Integer>();
            TreeMap<String, Buffer> simpleFields = juteRecord.getSimpleFields();
            TreeMap<String, TreeMap<String, Buffer>> mapFields = juteRecord.getMapFields();
            TreeMap<String, ArrayList<TreeMap<String, Buffer>>> mapListFields = juteRecord.getMapListFields();
            Map<String, OwlKeyValue> partitionValues = null;

            if (this.owlPartitionValues != null) {
                partitionValues = this.owlPartitionValues.getPartitionMap();
            } 

            // A name is looked up in this order: simple fields, partition values, map fields, map
            // list fields. The first match wins, and an unmatched name appends null.
            for (int i = 0; i < colnames.length; i++) {
                String name = colnames[i];
                if (simpleFields.containsKey(name)) {
                    byte type = coltypes[i];
                    Object val;
                    switch (type) {
                        case DataType.BOOLEAN:
                            //Converting bytes to integer value using Utf8StorageConverter
                            Integer a = converter.bytesToInteger(simpleFields.get(name).get());
                            val = a == null ? null : a != 0;
                            tuple.append(val);
                            break;
                        case DataType.INTEGER:
                            //Converting bytes to integer value using Utf8StorageConverter
                            val = converter.bytesToInteger(simpleFields.get(name).get());
                            //If the value retrieved from the data is null, then try to fill it from 
                            //input partition column values
                            if (val == null && partitionValues != null) {
                                if (partitionValues.containsKey(name)) {
                                    val = partitionValues.get(name).getIntValue();
                                }
                            }
                            tuple.append(val);
                            break;
                        case DataType.LONG:
                            //Converting bytes to long value using Utf8StorageConverter
                            val = converter.bytesToLong(simpleFields.get(name).get());
                            //If the value retrieved from the data is null, then try to fill it from 
                            //input partition column values
                            if (val == null && partitionValues != null) {
                                if (partitionValues.containsKey(name)) {
                                    val = partitionValues.get(name).getLongValue();
                                }
                            }
                            tuple.append(val);
                            break;
                        case DataType.FLOAT:
                            //Converting bytes to a float value using Utf8StorageConverter
                            val = converter.bytesToFloat(simpleFields.get(name).get());
                            tuple.append(val);
                            break;
                        case DataType.DOUBLE:
                            //Converting bytes to double value using Utf8StorageConverter
                            val = converter.bytesToDouble(simpleFields.get(name).get());
                            tuple.append(val);
                            break;
                        //Wrapping bytes in a DataByteArray
                        case DataType.BYTEARRAY:
                            byte[] b = simpleFields.get(name).get();
                            // An empty value becomes null, not an empty DataByteArray.
                            if (b != null && b.length > 0) {
                                tuple.append(new DataByteArray(b));
                            } else {
                                tuple.append(null);
                            }
                            break;
                       case DataType.CHARARRAY:
                            //Converting bytes to string value using Utf8StorageConverter
                           val = converter.bytesToCharArray(simpleFields.get(name).get());
                           //If the value retrieved from the data is null, then try to fill it from 
                           //input partition column values
                           if (val == null && partitionValues != null) {
                               if (partitionValues.containsKey(name)) {
                                   val = partitionValues.get(name).getStringValue();
                               }
                           }
                            tuple.append(val);
                            break;
                        default:
                            break;
                    }
                }
                else if (partitionValues != null &&
                        partitionValues.containsKey(name)) {
                        //The column is not among the simple fields of the data, 
                        //so take its value from the partition column values
                        byte type = coltypes[i];
                        Object val;
                        switch (type) {
                            case DataType.INTEGER:
                                val = partitionValues.get(name).getIntValue();
                                tuple.append(val);
                                break;
                            case DataType.LONG:
                                val = partitionValues.get(name).getLongValue();
                                tuple.append(val);
                                break;
                            case DataType.CHARARRAY:
                                val = partitionValues.get(name).getStringValue();
                                tuple.append(val);
                                break;
                            default:
                                break;
                        }
                 
                }
                else if (mapFields.containsKey(name)) { 
                    TreeMap<String, Buffer> map = mapFields.get(name);
                    // A map field present with a null value appends null rather than an empty map.
                    if (map != null) {
                        if (keysMap != null) {
                            if (keysMap.containsKey(name)) {
                                // The occurrence index advances once per appearance of this name
                                // in the projection, matching the order of key sets in keysMap.
                                // For "b:MAP, b:MAP#{c|d}" the second b uses {c,d}.
                                int occurrence = 0;
                                if (occurrenceMap.containsKey(name)) {
                                    occurrence = occurrenceMap.get(name) + 1;
                                }
                                occurrenceMap.put(name, occurrence);
                                HashSet<String> keys = keysMap.get(name).get(occurrence);
                                // An empty key set means the whole map is wanted.
                                if (keys.size() > 0) {
                                    HashMap<Object, Object> reducedMap = new HashMap<Object, Object>();
                                    for (String key : keys) {
                                        if (map.containsKey(key)) {
                                            byte[] val = map.get(key).get();
                                            // Requested keys that are missing from the data or
                                            // have empty values are left out of the reduced map
                                            // rather than stored as null.
                                            if (val != null && val.length > 0) {
                                                String returnVal = null;
                                                try {
                                                    // Map values come out as Strings here, unlike
                                                    // ULTLoader, which returns DataByteArray values.
                                                    returnVal = new String(val, "UTF-8");
                                                } catch (Exception e) {
                                                    try {
                                                        returnVal = new String(val, "ISO-8859-1");
                                                    } catch (Exception e1) {
                                                        throw new RuntimeException("Converting "+ val +" from bytes to String fails");
                                                    }
                                                }
                                                reducedMap.put(key, returnVal);
                                            }
                                        }
                                    }
                                    tuple.append(reducedMap);
                                }
                                else {
                                    tuple.append(getPigMap(map));
                                }
                            }
                            else {
                                tuple.append(getPigMap(map));
                            }
                        }
                        else {
                            tuple.append(getPigMap(map));
                        }
                    }
                    else {
                        tuple.append(null);
                    }
                }
                else if (mapListFields.containsKey(name)) { 
                    // Each map in the list becomes a single-field tuple in the bag.
                    DataBag bag = BagFactory.getInstance().newDefaultBag();
                    for (TreeMap<String, Buffer> map : mapListFields.get(name)) {
                        bag.add(tf.newTuple(getPigMap(map)));
                    }
                    tuple.append(bag);
                }
                else {
                    //If nothing is found, append NULL
                    tuple.append(null);
                }
            }
        }
        else {
            //Read all the columns
            TreeMap<String, Buffer> simpleFields = juteRecord.getSimpleFields();
            TreeMap<String, TreeMap<String, Buffer>> mapFields = juteRecord.getMapFields();
            TreeMap<String, ArrayList<TreeMap<String, Buffer>>> mapListFields = juteRecord.getMapListFields();
            for (String key : simpleFields.keySet()) {
                byte[] value = simpleFields.get(key).get();
                if (value != null && value.length > 0)
                {
                    String returnVal = null;
                    try {
                        returnVal = new String(value, "UTF-8");
                    } catch (Exception e) {
                        try {
                            returnVal = new String(value, "ISO-8859-1");
                        } catch (Exception e1) {
                            throw new RuntimeException("Converting "+ value +" from bytes to String fails");
                        }
                    }
                    // Every simple value is returned as a String, whatever its stored type.
                    tuple.append(returnVal);
                }
                else {
                    tuple.append(null);
                }
            }
            for (String key : mapFields.keySet()) {
                TreeMap<String, Buffer> value = mapFields.get(key);
                tuple.append(getPigMap(value));
            }
            for (String key : mapListFields.keySet()) {
                DataBag bag = BagFactory.getInstance().newDefaultBag();
                for (TreeMap<String, Buffer> map : mapListFields.get(key)) {
                    bag.add(tf.newTuple(getPigMap(map)));
                }
                tuple.append(bag);
            }
        }

        return tuple;
    }

    /**
     * Close any streams opened by initialize().
     */
	@Override
	public void close() throws IOException {
        helperReader.close();
	}

    /**
     * Get the progress within the InputSplit
     * @return A number between 0 and 1 that is the fraction of the data read. 
     * @throws IOException
     * @throws InterruptedException
     */
	@Override
	public float getProgress() throws IOException, InterruptedException {
        return helperReader.getProgress();
	}
	
    /**
     * Set projection to be used to read from a Hadoop SequenceFile.
     * @param projection
     */
    public void setProjection(JuteSequenceFileProjection projection) {
        // Affects tuples built by later getCurrentValue calls.
        this.projection = projection;
    }

    /**
     * A utility method to return a Pig Map.
     * @param juteMap a Jute Map
     * @return Map a Pig Map implemented using HashMap
     */
    private HashMap<Object, Object> getPigMap(TreeMap<String, Buffer> juteMap) {
        // A null map gives an empty map, never null; empty values are left out.
        HashMap<Object, Object> pigMap = new HashMap<Object, Object>();
        if (juteMap == null)
            return pigMap;
        for (String key : juteMap.keySet()) {
            byte[] val = juteMap.get(key).get();
            if (val != null && val.length > 0)
            {
                String returnVal = null;
                try {
                    returnVal = new String(val, "UTF-8");
                } catch (Exception e) {
                    try {
                        returnVal = new String(val, "ISO-8859-1");
                    } catch (Exception e1) {
                        throw new RuntimeException("Converting "+ val +" from bytes to String fails");
                    }
                }
                pigMap.put(key, returnVal);
            }
        }
        return pigMap;
    }
}
