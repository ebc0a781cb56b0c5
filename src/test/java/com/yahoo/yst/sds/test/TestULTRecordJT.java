/*
 * Tests the Writable form of ULTRecordJT: an exact round trip, field and key filtering applied
 * during readFields from Pig UDF properties, and the raw comparator registered with
 * WritableComparator.
 */
package com.yahoo.yst.sds.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.yahoo.yst.sds.ULT.ULTLoader;
import com.yahoo.yst.sds.ULT.ULTRecordJT;

import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.DataInputBuffer;
import org.apache.hadoop.io.DataOutputBuffer;
import org.apache.hadoop.io.WritableComparator;
import org.apache.hadoop.util.ReflectionUtils;
import org.apache.pig.impl.util.UDFContext;
import org.junit.Test;

public class TestULTRecordJT {

  private static DataOutputBuffer serialize(ULTRecordJT record) throws Exception {
    DataOutputBuffer out = new DataOutputBuffer();
    record.write(out);
    return out;
  }

  private static ULTRecordJT deserialize(ULTRecordJT record, DataOutputBuffer data) throws Exception {
    DataInputBuffer in = new DataInputBuffer();
    // Only getLength bytes are valid, because the output buffer's backing array can be longer than
    // what was written.
    in.reset(data.getData(), data.getLength());
    record.readFields(in);
    return record;
  }

  @Test
  public void testBinaryRoundTrip() throws Exception {
    ULTRecordJT record = ULTTestFile.record();
    ULTRecordJT copy = deserialize(new ULTRecordJT(), serialize(record));
    assertEquals(record, copy);
    assertEquals(record.hashCode(), copy.hashCode());
  }

  /** Fields and keys wanted, handed in as Pig hands them: UDF properties under the loader signature. */
  @Test
  public void testFieldAndKeyFilter() throws Exception {
    Properties properties = UDFContext.getUDFContext().getUDFProperties(ULTLoader.class);
    // The property names are the prefix plus the signature sig, set below. The entries go in the
    // order simple, map, map list. true,false,true drops the map fields, which read back as null.
    // A key set of {k} keeps only k among the simple fields, and null keeps every key.
    properties.put("b_sig", new boolean[] {true, false, true});
    properties.put("k_sig", new Set[] {Collections.singleton("k"), null, null});
    Configuration conf = new Configuration();
    conf.set("pig.loader.signature", "sig");
    ULTRecordJT record = ULTTestFile.record();

    // ReflectionUtils.newInstance hands conf to a Configurable instance, which is how the record
    // finds the loader signature before readFields.
    ULTRecordJT filtered = deserialize(ReflectionUtils.newInstance(ULTRecordJT.class, conf), serialize(record));

    assertEquals(ULTTestFile.map("k", "v"), filtered.getSimpleFields());
    assertNull(filtered.getMapFields());
    assertEquals(record.getMapListFields(), filtered.getMapListFields());
  }

  /** The registered raw comparator sorts as compareTo does: by keys, then by key count. */
  @Test
  public void testRawComparator() throws Exception {
    ULTRecordJT record = ULTTestFile.record();
    // Got once the class is loaded, as a job's sort gets it by the class's name.
    WritableComparator raw = WritableComparator.get(ULTRecordJT.class);
    assertTrue(raw instanceof ULTRecordJT.Comparator);
    ULTRecordJT otherKey = ULTTestFile.record();
    // Differs from record only in the map field keys, through the added key a.
    otherKey.getMapFields().put("a", ULTTestFile.map());
    ULTRecordJT fewerKeys = ULTTestFile.record();
    // Has fewer keys, because the map list field l is removed.
    fewerKeys.getMapListFields().clear();
    for (ULTRecordJT first : Arrays.asList(record, otherKey, fewerKeys)) {
      for (ULTRecordJT second : Arrays.asList(record, otherKey, fewerKeys)) {
        DataOutputBuffer b1 = serialize(first);
        DataOutputBuffer b2 = serialize(second);
        // The raw result is compared with the signum, so it must be exactly -1, 0 or 1 for all
        // nine pairs.
        assertEquals(Integer.signum(first.compareTo(second)),
            raw.compare(b1.getData(), 0, b1.getLength(), b2.getData(), 0, b2.getLength()));
      }
    }
  }
}
