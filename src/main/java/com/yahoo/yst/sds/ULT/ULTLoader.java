package com.yahoo.yst.sds.ULT;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileRecordReader;
import org.apache.hadoop.record.Buffer;
import org.apache.pig.LoadFunc;
import org.apache.pig.LoadPushDown;
import org.apache.pig.backend.hadoop.executionengine.mapReduceLayer.PigSequenceFileInputFormat;
import org.apache.pig.backend.hadoop.executionengine.mapReduceLayer.PigSplit;
import org.apache.pig.data.BagFactory;
import org.apache.pig.data.DataBag;
import org.apache.pig.data.DataByteArray;
import org.apache.pig.data.DefaultTupleFactory;
import org.apache.pig.data.Tuple;
import org.apache.pig.data.TupleFactory;
import org.apache.pig.impl.logicalLayer.FrontendException;
import org.apache.pig.impl.util.UDFContext;

/**
 * Implements a Pig loader for ULT application
 * <p>
 * The returned tuples of this load has the form:
 * <br>
 * <br>[0] - Simple Fields
 * <br>[1] - Map Fields
 * <br>[2] - Map List Fields
 * <br>
 */
public class ULTLoader extends LoadFunc implements LoadPushDown  {

    private SequenceFileRecordReader<Object, ULTRecordJT> reader;
    private String signature;
    private TupleFactory tf = DefaultTupleFactory.getInstance();
    //Key sets of the projected sub fields, per field index...
    Set<String>[] keySets = new HashSet[3];
    //Values used to track which fields are required...
    boolean[] fieldsRequired = new boolean[3];
    
    /**
     * Base constructor
     */
    public ULTLoader() {
        // All fields are returned until pushProjection narrows them.
        for(int ii = 0; ii < 3; ii++) {
            fieldsRequired[ii] = true;
            keySets[ii] = null;
        }
    }
    
    /**
     * Return the InputFormat associated with this Loader.
     * In this case return a PigSequenceFileInputFormat
     * @return The PigSequenceFileInputFormat associated with this Loader
     */
    @Override
    public InputFormat getInputFormat() throws IOException {
        return new PigSequenceFileInputFormat();
    }
    
    @Override
    public void prepareToRead(RecordReader reader, PigSplit split)
        throws IOException {
        this.reader = (SequenceFileRecordReader) reader;
        // Values set by pushProjection on the front end come back here through the UDF context,
        // keyed by signature. The "b_" and "k_" prefixes must match pushProjection; without these
        // entries the defaults stay.
        Properties p = UDFContext.getUDFContext().getUDFProperties(this.getClass());
        if(p.get("b_" + signature) != null) {
            // Both entries are written together in pushProjection, so testing "b_" is enough.
            fieldsRequired = (boolean[])p.get("b_" + signature);
            keySets = (Set<String>[])p.get("k_" + signature);
        }
    }

    /**
     * Set the location to read the data from. Here the location should be a comma separated
     * list of input paths.
     * @param location Comma separated list of input paths
     * @param job Hadoop Job object needed by the Loader for metadata operations
     */
    @Override
    public void setLocation(String location, Job job) throws IOException {
        FileInputFormat.setInputPaths(job, location);
    }

    /**
     * Get the next tuple of read from the buffer.
     * @return The next tuple of read
     * @throws IOException
     */
    @Override
    public Tuple getNext() throws IOException {
        boolean next = false;
        try {
            next = reader.nextKeyValue();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }

        if (!next) {
            // Null tells Pig the input is exhausted.
            return null;
        }

        ULTRecordJT juteRecord = reader.getCurrentValue();

        // Only required fields are appended, in index order, so positions shift. For example, if
        // only field 2 is required, the map list fields sit at position 0.
        Tuple ret = tf.newTuple();

        if (fieldsRequired[0]) {
            // Simple values stay raw bytes, wrapped as DataByteArray.
            ret.append(getPigMap(juteRecord.getSimpleFields()));
        }
        
        if (fieldsRequired[1]) {
            HashMap<Object, Object> pigMapFields = new HashMap<Object, Object>();
            TreeMap<String, TreeMap<String, Buffer>> mapFields = juteRecord.getMapFields();
            // A record with no map fields still gets an empty map, keeping field positions stable.
            if (mapFields != null) {
                for (String key : mapFields.keySet()) {
                    pigMapFields.put(key, getPigMap(mapFields.get(key)));
                }
            }
            
            ret.append(pigMapFields);
        }
       
        if (fieldsRequired[2]) {
            HashMap<Object, Object> pigListMapFields = new HashMap<Object, Object>();
            TreeMap<String, ArrayList<TreeMap<String, Buffer>>> listMapFields = juteRecord.getMapListFields();
            if (listMapFields != null) {
                for (String key : listMapFields.keySet()) {
                    DataBag bag = BagFactory.getInstance().newDefaultBag();
                    for (TreeMap<String, Buffer> map : listMapFields.get(key)) {
                        bag.add(tf.newTuple(getPigMap(map)));
                    }
                    pigListMapFields.put(key, bag);
                }
            }
            
            ret.append(pigListMapFields);
        }
        return ret;
    }

    @Override
    public void setUDFContextSignature(String signature) {
        this.signature = signature;
    }
    
    /**
     * A utility method to return a Pig Map.
     * @param juteMap a Jute Map
     * @return Map a Pig Map implemented using HashMap
     */
    private HashMap<Object, Object> getPigMap(TreeMap<String, Buffer> juteMap) {
        HashMap<Object, Object> pigMap = new HashMap<Object, Object>();
        if (juteMap == null)
            return pigMap;
        for (String key : juteMap.keySet()) {
            byte[] val = juteMap.get(key).get();
            // Empty values are left out of the map rather than stored as null.
            if (val != null && val.length > 0)
                pigMap.put(key, new DataByteArray(juteMap.get(key).get()));
        }

        return pigMap;
    }
    @Override
    public List<OperatorSet> getFeatures() {
        return null;
    }

    @Override
    public org.apache.pig.LoadPushDown.RequiredFieldResponse pushProjection(
            org.apache.pig.LoadPushDown.RequiredFieldList projectedFieldList)
            throws FrontendException {
        // Null means all fields are needed, and the pushdown is accepted.
        if(projectedFieldList == null) return new RequiredFieldResponse(true);
        //for simplicity let us assume schema with three fields: A,B,C
        //Possible projected fields are:
        //  A,B,C
        //  B,C
        //  A,B
        //  A,B#{key_set0|key_set1},C
        //A is a simple type:
        //  just check and set indicator
        //B is a map with no specific keys:
        //  check and set indicator
        //Map B with keys :
        //  keep track of key set to project
        //Bag C consisting of maps:
        //  check and set indicator
        for(int ii = 0; ii < 3; ii++) {
            // Cleared first so only the listed fields stay required.
            fieldsRequired[ii] = false;
        }

        
        Properties p = UDFContext.getUDFContext().getUDFProperties(this.getClass());

        for (RequiredField rf: projectedFieldList.getFields()) {
            int index = rf.getIndex();
            // The index must be 0, 1 or 2; anything else goes past the three-element arrays and
            // throws.
            fieldsRequired[index] = true;
            Set<String> keySet = new HashSet<String>();
            if (rf.getSubFields() != null) {
                for (RequiredField aliasField: rf.getSubFields()) {
                    // Sub-field aliases are the map keys requested.
                    keySet.add(aliasField.getAlias());
                }
            }
            // A field without sub-fields keeps its previous key set, which is null by default.
            if(!keySet.isEmpty()) {
                keySets[index] = keySet;
            }
        }
        // Stored so that prepareToRead on the back end can restore them.
        p.put("b_" + signature, fieldsRequired);
        p.put("k_" + signature, keySets);
        return new LoadPushDown.RequiredFieldResponse(true);
    }
}
