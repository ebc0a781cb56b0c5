/*
 * Holds one record made of three string-keyed sorted maps (byte buffers, maps of buffers, and
 * lists of such maps) and moves it to and from Hadoop's record I/O. serialize writes the three
 * maps in a fixed order and deserialize reads them back in that order, keeping only the maps
 * flagged in fieldsRequired and, within each, only keys found in the matching keySets entry.
 * setConf loads those flags and key sets from Pig's UDF properties under the loader signature, so
 * it has to run before deserialize for that filtering to apply. The nested Comparator walks the
 * serialized bytes directly, measuring a record and comparing its keys without building objects.
 */
package com.yahoo.yst.sds.ULT;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configurable;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.record.Buffer;
import org.apache.hadoop.record.CsvRecordOutput;
import org.apache.hadoop.record.Index;
import org.apache.hadoop.record.Record;
import org.apache.hadoop.record.RecordComparator;
import org.apache.hadoop.record.RecordInput;
import org.apache.hadoop.record.RecordOutput;
import org.apache.hadoop.record.Utils;
import org.apache.pig.impl.util.UDFContext;

public class ULTRecordJT extends Record implements Configurable {
  /**
   * Flat entries: each key maps to one raw buffer. Iteration is in ascending key order, which
   * serialize and compareTo both rely on.
   */
  private TreeMap<String,Buffer> simpleFields;
  /**
   * Each key maps to a nested sorted map of buffers.
   */
  private TreeMap<String,TreeMap<String,Buffer>> mapFields;
  /**
   * Each key maps to an ordered list of sorted maps of buffers; list order is kept through
   * serialize and deserialize.
   */
  private TreeMap<String,ArrayList<TreeMap<String,Buffer>>> mapListFields;
  /**
   * Set only through setConf; null until then.
   */
  private Configuration conf;
  
  
  /**
   * Index 0 is simpleFields, 1 is mapFields, 2 is mapListFields. When an entry is false,
   * deserialize still reads that map from the stream but discards it and leaves the field holding
   * whatever it held before.
   */
  boolean[] fieldsRequired  = new boolean[3];
  /**
   * Same indexes as fieldsRequired. A null entry keeps every key of that map; a non-null set keeps
   * only keys it contains.
   */
  Set<String>[] keySets  = new HashSet[3];

  // Registers the raw comparator for this record type.
  static {
    RecordComparator.define(ULTRecordJT.class, new Comparator());
  }
  
  /**
   * Stores both arrays by reference, not copies. Each must have at least three entries, since
   * deserialize reads indexes 0 to 2.
   */
  public void init(boolean[] flags,Set<String>[] ksets){
    fieldsRequired = flags;
    keySets = ksets;
  }
  /**
   * Starts with all three maps required and no key filter, so deserialize keeps everything. The
   * map fields themselves stay null until set or read.
   */
  public ULTRecordJT() {
    for(int i=0;i<3;i++){
      fieldsRequired[i] = true;
      keySets[i] = null ;
    }
  }
  /**
   * Stores the given maps by reference. This constructor leaves fieldsRequired at its array
   * default, all false, so a later deserialize on this instance keeps none of the three maps
   * unless init or setConf runs first.
   */
  public ULTRecordJT(
    TreeMap<String,Buffer> simpleFields,
    TreeMap<String,TreeMap<String,Buffer>> mapFields,
    TreeMap<String,ArrayList<TreeMap<String,Buffer>>> mapListFields) {
    this.simpleFields=simpleFields;
    this.mapFields=mapFields;
    this.mapListFields=mapListFields;
  }
  /**
   * Getters and setters hand over the live maps without copying, so changes made by a caller show
   * up in this record.
   */
  public TreeMap<String,Buffer> getSimpleFields() {
    return this.simpleFields;
  }
  public void setSimpleFields(TreeMap<String,Buffer> simpleFields) {
    this.simpleFields=simpleFields;
  }
  public TreeMap<String,TreeMap<String,Buffer>> getMapFields() {
    return this.mapFields;
  }
  public void setMapFields(TreeMap<String,TreeMap<String,Buffer>> mapFields) {
    this.mapFields=mapFields;
  }
  public TreeMap<String,ArrayList<TreeMap<String,Buffer>>> getMapListFields() {
    return this.mapListFields;
  }
  public void setMapListFields(TreeMap<String,ArrayList<TreeMap<String,Buffer>>> mapListFields) {
    this.mapListFields=mapListFields;
  }
  /**
   * Writes simpleFields, mapFields, then mapListFields. Each map is written as its entries in
   * ascending key order, key then value, so equal contents always produce the same output.
   * deserialize and the Comparator's byte walks assume exactly this order and nesting. The tag
   * strings are labels passed to the output; the same labels are reused at different depths.
   */
  public void serialize(RecordOutput a_, String tag) throws IOException {
    a_.startRecord(this,tag);
    a_.startMap(simpleFields,"simpleFields");
    Set<Map.Entry<String,Buffer>> s1=simpleFields.entrySet();
    for (Iterator<Map.Entry<String,Buffer>> midx1 = s1.iterator(); midx1.hasNext();) {
      Map.Entry<String,Buffer> me1 = midx1.next();
      String k1 = me1.getKey();
      Buffer v1 = me1.getValue();
      a_.writeString(k1,"k1");
      a_.writeBuffer(v1,"v1");

    }

    a_.endMap(simpleFields,"simpleFields");
    a_.startMap(mapFields,"mapFields");
    Set<Map.Entry<String,TreeMap<String,Buffer>>> s2=mapFields.entrySet();
    for (Iterator<Map.Entry<String,TreeMap<String,Buffer>>> midx2 = s2.iterator(); midx2.hasNext();) {
      Map.Entry<String,TreeMap<String,Buffer>> me2 = midx2.next();
      String k2 = me2.getKey();
      TreeMap<String,Buffer> v2 = me2.getValue();
      a_.writeString(k2,"k1");
      // Each value of mapFields is itself a map, written in full between startMap and endMap right
      // after its key.
      a_.startMap(v2,"v1");
      Set<Map.Entry<String,Buffer>> s3=v2.entrySet();
      for (Iterator<Map.Entry<String,Buffer>> midx3 = s3.iterator(); midx3.hasNext();) {
        Map.Entry<String,Buffer> me3 = midx3.next();
        String k3 = me3.getKey();
        Buffer v3 = me3.getValue();
        a_.writeString(k3,"k2");
        a_.writeBuffer(v3,"v2");

      }

      a_.endMap(v2,"v1");
    }

    a_.endMap(mapFields,"mapFields");
    a_.startMap(mapListFields,"mapListFields");
    Set<Map.Entry<String,ArrayList<TreeMap<String,Buffer>>>> s4=mapListFields.entrySet();
    for (Iterator<Map.Entry<String,ArrayList<TreeMap<String,Buffer>>>> midx4 = s4.iterator(); midx4.hasNext();) {
      Map.Entry<String,ArrayList<TreeMap<String,Buffer>>> me4 = midx4.next();
      String k4 = me4.getKey();
      ArrayList<TreeMap<String,Buffer>> v4 = me4.getValue();
      a_.writeString(k4,"k1");
      // Each value of mapListFields is a vector. Its elements are maps written one after another
      // in list order.
      a_.startVector(v4,"v1");
      int len1 = v4.size();
      for(int vidx1 = 0; vidx1<len1; vidx1++) {
        TreeMap<String,Buffer> e1 = v4.get(vidx1);
        a_.startMap(e1,"e1");
        Set<Map.Entry<String,Buffer>> s5=e1.entrySet();
        for (Iterator<Map.Entry<String,Buffer>> midx5 = s5.iterator(); midx5.hasNext();) {
          Map.Entry<String,Buffer> me5 = midx5.next();
          String k5 = me5.getKey();
          Buffer v5 = me5.getValue();
          a_.writeString(k5,"k2");
          a_.writeBuffer(v5,"v2");

        }

        a_.endMap(e1,"e1");
      }
      a_.endVector(v4,"v1");
    }

    a_.endMap(mapListFields,"mapListFields");
    a_.endRecord(this,tag);
  }
  /**
   * Every entry is read from the stream even when it is thrown away, because the input is
   * sequential and the next field begins only after the current one ends; the flags and key sets
   * decide only what is kept. For example, with flags {true,false,true} and keySets[0] = {"a"},
   * simpleFields becomes a new map holding only key "a", mapFields keeps its old reference, and
   * mapListFields receives every entry.
   */
  public void deserialize(RecordInput a_, String tag) throws IOException {
    a_.startRecord(tag);
    Index midx1=a_.startMap("simpleFields");
    if(fieldsRequired[0]) {
		// A fresh map replaces any earlier contents, so reusing one instance across reads does not
		// mix records. When the flag is false the old reference is left untouched.
		simpleFields=new TreeMap<String,Buffer>();
	}
    for (; !midx1.done(); midx1.incr()) {
      String k1;
      Buffer v1;
      k1=a_.readString("k1");
      v1=a_.readBuffer("v1");
      if(fieldsRequired[0]) {
		// A null key set means no filtering for this map.
		if(keySets[0] == null  || keySets[0].contains(k1)) {
			simpleFields.put(k1,v1);
		}
	}
    }

    a_.endMap("simpleFields");
    Index midx2=a_.startMap("mapFields");
    if(fieldsRequired[1]) {
		mapFields=new TreeMap<String,TreeMap<String,Buffer>>();
	}
    for (; !midx2.done(); midx2.incr()) {
      String k2;
      TreeMap<String,Buffer> v2;
      // The nested value is always parsed in full, even when its key is about to be dropped, so
      // that the stream position advances past it.
      k2=a_.readString("k1");
      {
        Index midx3=a_.startMap("v1");
        v2=new TreeMap<String,Buffer>();
        for (; !midx3.done(); midx3.incr()) {
          String k3;
          Buffer v3;
          k3=a_.readString("k2");
          v3=a_.readBuffer("v2");
          v2.put(k3,v3);
        }

        a_.endMap("v1");
      }
      // Filtering is by the outer key only; the inner map is kept whole or not at all.
      if(fieldsRequired[1]) {
		if(keySets[1] == null || keySets[1].contains(k2)) {
			mapFields.put(k2,v2);
		}
	}
    }

    a_.endMap("mapFields");
    Index midx4=a_.startMap("mapListFields");
    if(fieldsRequired[2]) {
		mapListFields=new TreeMap<String,ArrayList<TreeMap<String,Buffer>>>();
	}
    for (; !midx4.done(); midx4.incr()) {
      String k4;
      ArrayList<TreeMap<String,Buffer>> v4;
      k4=a_.readString("k1");
      {
        // The vector is rebuilt element by element in stream order, which preserves the list order
        // written by serialize.
        Index vidx1=a_.startVector("v1");
        v4=new ArrayList<TreeMap<String,Buffer>>();
        for (; !vidx1.done(); vidx1.incr()) {
          TreeMap<String,Buffer> e1;
          {
            Index midx5=a_.startMap("e1");
            e1=new TreeMap<String,Buffer>();
            for (; !midx5.done(); midx5.incr()) {
              String k5;
              Buffer v5;
              k5=a_.readString("k2");
              v5=a_.readBuffer("v2");
              e1.put(k5,v5);
            }

            a_.endMap("e1");
          }
          v4.add(e1);
        }
        a_.endVector("v1");
      }
      // As with mapFields, filtering applies only to the outer key; every list element is kept
      // when the key passes.
      if(fieldsRequired[2]) {
		if(keySets[2] == null || keySets[2].contains(k4)) {
			mapListFields.put(k4,v4);
		}
	}
    }
    a_.endMap("mapListFields");
    a_.endRecord(tag);
  }
  /**
   * Serializes into an in-memory CSV text form through the one-argument serialize inherited from
   * Record, then decodes those bytes as UTF-8. Any failure, including one from a null map, is
   * rethrown unchecked.
   */
  public String toString() {
    try {
      ByteArrayOutputStream s =
        new ByteArrayOutputStream();
      CsvRecordOutput a_ =
        new CsvRecordOutput(s);
      this.serialize(a_);
      return new String(s.toByteArray(), "UTF-8");
    } catch (Throwable ex) {
      throw new RuntimeException(ex);
    }
  }
  /**
   * Compares keys only, never values: for each of the three maps in turn, both key sets are walked
   * in ascending order and the first differing key decides. If one key list is a prefix of the
   * other, the size difference decides. For example, keys {a,b} against {a,c} gives
   * "b".compareTo("c") = -1, and {a} against {a,b} gives 1 - 2 = -1. Two records whose keys match
   * but whose values differ compare as 0.
   */
  public int compareTo (Object peer_) throws ClassCastException {
    if (!(peer_ instanceof ULTRecordJT)) {
      throw new ClassCastException("Comparing different types of records.");
    }
    ULTRecordJT peer = (ULTRecordJT) peer_;
    int ret = 0;
    /// compare for simpleFields
    Set<String> set_1 = simpleFields.keySet();
    Set<String> set_2 = (peer.simpleFields).keySet();
    Iterator<String> iter_1 = set_1.iterator();
    Iterator<String> iter_2 = set_2.iterator();
    while(iter_1.hasNext() && iter_2.hasNext()){
      String str_1 = iter_1.next();
      String str_2 = iter_2.next();
      ret = str_1.compareTo(str_2);
      if(ret != 0 ) return ret ;
    }
    // Reached only when every shared position held equal keys, so the shorter key set orders
    // first.
    ret = set_1.size() - set_2.size();
    if(ret != 0) return ret ;

    /// compare for mapFields

    set_1 = mapFields.keySet();
    set_2 = (peer.mapFields).keySet();
    iter_1 = set_1.iterator();
    iter_2 = set_2.iterator();
    while(iter_1.hasNext() && iter_2.hasNext()){
      String str_1 = iter_1.next();
      String str_2 = iter_2.next();
      ret = str_1.compareTo(str_2);
      if(ret != 0 ) return ret ;
    }
    // Same prefix rule for mapFields; mapListFields is reached only when both earlier maps tie.
    ret = set_1.size() - set_2.size();
    if(ret != 0) return ret ;

    /// compare for mapListFields
    set_1 = mapListFields.keySet();
    set_2 = (peer.mapListFields).keySet();
    iter_1 = set_1.iterator();
    iter_2 = set_2.iterator();
    while(iter_1.hasNext() && iter_2.hasNext()){
      String str_1 = iter_1.next();
      String str_2 = iter_2.next();
      ret = str_1.compareTo(str_2);
      if(ret != 0 ) return ret ;
    }
    // A zero here means all three key sets matched exactly.
    ret = set_1.size() - set_2.size();
    if(ret != 0 ) return ret;
    return ret;
  }
  /**
   * The instanceof test also returns false for null. Equality then goes entry by entry through
   * TreeMap.equals, which covers nested maps, lists and buffers, and the first map that differs
   * ends the check.
   */
  public boolean equals(Object peer_) {
    if (!(peer_ instanceof ULTRecordJT)) {
      return false;
    }
    if (peer_ == this) {
      return true;
    }
    ULTRecordJT peer = (ULTRecordJT) peer_;
    boolean ret = false;
    ret = simpleFields.equals(peer.simpleFields);
    if (!ret) return ret;
    ret = mapFields.equals(peer.mapFields);
    if(!ret) return ret;
    ret =  mapListFields.equals(peer.mapListFields);
    if(!ret) return ret;
    return ret;
  }
  /**
   * The copy comes from the no-argument constructor, so its flags reset to all true and its key
   * sets to null rather than being copied, and conf is not carried over. TreeMap.clone copies only
   * the top-level map, so nested maps, lists and buffers are shared with this record.
   */
  public Object clone() throws CloneNotSupportedException {
    com.yahoo.yst.sds.ULT.ULTRecordJT other = new com.yahoo.yst.sds.ULT.ULTRecordJT();
    other.simpleFields = (TreeMap) this.simpleFields.clone();
    other.mapFields = (TreeMap) this.mapFields.clone();
    other.mapListFields = (TreeMap) this.mapListFields.clone();
    return other;
  }
  /**
   * Combines the three maps' hash codes with the 17/37 scheme. Because it uses the same maps that
   * equals compares, equal records get equal hashes.
   */
  public int hashCode() {
    int result = 17;
    int ret;
    ret = simpleFields.hashCode();
    result = 37*result + ret;
    ret = mapFields.hashCode();
    result = 37*result + ret;
    ret = mapListFields.hashCode();
    result = 37*result + ret;
    return result;
  }
  /**
   * Describes the three fields in serialize order, one shape each: string-to-buffer map, string to
   * nested map, and string to a vector of maps.
   */
  public static String signature() {
    return "LULTRecordJT("
      +"{sB}"
      +"{s{sB}}"
      +"{s[{sB}]})";
  }
  /**
   * Works on the binary form, where each map or vector begins with a variable-length integer
   * count, and each string or buffer begins with a variable-length byte length followed by that
   * many bytes. Both byte walks below mirror serialize's layout, so a change to field order or
   * nesting there must be repeated here.
   */
  public static class Comparator extends RecordComparator {
    public Comparator() {
      super(ULTRecordJT.class);
    }
    /**
     * Steps through one serialized record from offset s and returns os - s, the start offset minus
     * the end offset. Only length prefixes are read; key and value bytes are skipped, never
     * decoded.
     */
    static public int slurpRaw(byte[] b, int s, int l) {
      int os = s;
      try { 
        {
          // Entry count of simpleFields. getVIntSize gives how many bytes the count itself took,
          // so s moves past the prefix. For example, a count of 3 stored in one byte moves s
          // forward by 1, then three key/value pairs follow.
          int idx = Utils.readVInt(b, s);
          int len = Utils.getVIntSize(idx);
          s += len;
          l -= len;
          {
            for (int midx1 = 0; midx1 < idx; midx1++) {
              {
                // Skips one key: the length prefix plus the bytes. For example, a length of 5
                // stored in one byte moves s forward by 6.
                int blen = Utils.readVInt(b, s);
                int len1 = Utils.getVIntSize(blen);
                s+=(blen+len1);
                l-=(blen+len1);
              }
              {
                int blen = Utils.readVInt(b, s);
                int len1 = Utils.getVIntSize(blen);
                s+=(blen+len1);
                l-=(blen+len1);
              }
            }
          }
        }
        {
          // mapFields: each entry is a key followed by an inner map, which is its own count and
          // then its pairs.
          int idx = Utils.readVInt(b, s);
          int len = Utils.getVIntSize(idx);
          s += len;
          l -= len;
          {
            for (int midx1 = 0; midx1 < idx; midx1++) {
              {
                int blen = Utils.readVInt(b, s);
                int len1 = Utils.getVIntSize(blen);
                s+=(blen+len1);
                l-=(blen+len1);
              }
              {
                int idx2 = Utils.readVInt(b, s);
                int len2 = Utils.getVIntSize(idx2);
                s += len2;
                l -= len2;
                {
                  for (int midx2 = 0; midx2 < idx2; midx2++) {
                    {
                      int blen = Utils.readVInt(b, s);
                      int len1 = Utils.getVIntSize(blen);
                      s+=(blen+len1);
                      l-=(blen+len1);
                    }
                    {
                      int blen = Utils.readVInt(b, s);
                      int len1 = Utils.getVIntSize(blen);
                      s+=(blen+len1);
                      l-=(blen+len1);
                    }
                  }
                }
              }
            }
          }
        }
        {
          // mapListFields: each entry is a key, a vector count, and then that many maps, each with
          // its own count and pairs.
          int idx = Utils.readVInt(b, s);
          int len = Utils.getVIntSize(idx);
          s += len;
          l -= len;
          {
            for (int midx1 = 0; midx1 < idx; midx1++) {
              {
                int blen = Utils.readVInt(b, s);
                int len1 = Utils.getVIntSize(blen);
                s+=(blen+len1);
                l-=(blen+len1);
              }
              {
                int vidx = Utils.readVInt(b, s);
                int vlen = Utils.getVIntSize(vidx);
                s += vlen;
                l -= vlen;
                {
                  for (int vidx1 = 0; vidx1 < vidx; vidx1++) {
                    {
                      int idx2 = Utils.readVInt(b, s);
                      int len2 = Utils.getVIntSize(idx2);
                      s += len2;
                      l -= len2;
                      {
                        for (int midx2 = 0; midx2 < idx2; midx2++) {
                          {
                            int blen = Utils.readVInt(b, s);
                            int len1 = Utils.getVIntSize(blen);
                            s+=(blen+len1);
                            l-=(blen+len1);
                          }
                          {
                            int blen = Utils.readVInt(b, s);
                            int len1 = Utils.getVIntSize(blen);
                            s+=(blen+len1);
                            l-=(blen+len1);
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
      } catch(IOException e) {
        // readVInt reports malformed bytes as IOException; here it is rethrown unchecked, because
        // the comparator methods declare no checked exceptions.
        throw new RuntimeException(e);
      }
      return os - s;
    }
    // Compares the keys of the three maps in order; values are skipped.
    static public int compareRaw(byte[] b1, int s1, int l1,
                                 byte[] b2, int s2, int l2) {
      try { 
        // Start of the first record, kept for the offset difference returned at the end.
        int os1 = s1;
        int mapLen1, mapLen2;
        // Both buffers start with the simpleFields entry count; the counts can differ, so the loop
        // runs only up to the smaller one.
        mapLen1 = Utils.readVInt(b1, s1);
        mapLen2 = Utils.readVInt(b2, s2);
        int len1 = Utils.getVIntSize(mapLen1);
        int len2 = Utils.getVIntSize(mapLen2);
        s1 += len1;
        s2 += len2;
        l1 -= len1;
        l2 -= len2;
        {
          for (int midx1 = 0; midx1 < mapLen1 && midx1 < mapLen2; midx1++) {
            {
              int blen1 = Utils.readVInt(b1, s1);
              int blen2 = Utils.readVInt(b2, s2);
              len1 = Utils.getVIntSize(blen1);
              len2 = Utils.getVIntSize(blen2);
              s1 += len1;
              s2 += len2;
              l1 -= len1;
              l2 -= len2;
              // Keys are compared as raw bytes and not as decoded strings; the first pair that
              // differs ends the whole comparison.
              int ret = Utils.compareBytes(b1,s1,blen1,b2,s2,blen2);
              if (ret != 0) { 
                return (ret<0)?-1:0; 
              }
              // Reached only when the keys were equal, so both positions move past the key bytes.
              s1+=blen1; s2+=blen2; l1-=blen1; l1-=blen2;
            }
            {
              // Each value is skipped on its own side using its own length prefix, since the two
              // values can differ in size.
              int blen1 = Utils.readVInt(b1, s1);
              len1 = Utils.getVIntSize(blen1);
              s1 += len1+blen1;
              l1 -= len1+blen1;

              int blen2 = Utils.readVInt(b2, s2);
              len2 = Utils.getVIntSize(blen2);
              s2 += len2+blen2;
              l2 -= len2+blen2;
            }
          }
        }
        // The next map is examined only when all shared keys matched and both maps had the same
        // number of entries; otherwise control goes to the else branch at the end.
        if (mapLen1 == mapLen2) {
          mapLen1 = Utils.readVInt(b1, s1);
          mapLen2 = Utils.readVInt(b2, s2);
          len1 = Utils.getVIntSize(mapLen1);
          len2 = Utils.getVIntSize(mapLen2);
          s1 += len1;
          s2 += len2;
          l1 -= len1;
          l2 -= len2;
          {
            for (int midx1 = 0; midx1 < mapLen1 && midx1 < mapLen2; midx1++) {
              {
                int blen1 = Utils.readVInt(b1, s1);
                int blen2 = Utils.readVInt(b2, s2);
                len1 = Utils.getVIntSize(blen1);
                len2 = Utils.getVIntSize(blen2);
                s1 += len1;
                s2 += len2;
                l1 -= len1;
                l2 -= len2;
                int ret = Utils.compareBytes(b1,s1,blen1,b2,s2,blen2);
                if (ret != 0) { 
                  return (ret<0)?-1:0; 
                }
                s1+=blen1; s2+=blen2; l1-=blen1; l1-=blen2;
              }
              {
                // The two nested maps can have different counts, so each side is skipped in its
                // own loop instead of in lockstep.
                int m2len1, m2len2;
                m2len1 = Utils.readVInt(b1, s1);
                len1 = Utils.getVIntSize(m2len1);
                s1 += len1;
                l1 -= len1;
                {
                  for (int m2idx1 = 0; m2idx1 < m2len1; m2idx1++) {
                    {
                      int blen1 = Utils.readVInt(b1, s1);
                      len1 = Utils.getVIntSize(blen1);
                      s1 += len1+blen1;
                      l1 -= len1+blen1;
                    }
                    {
                      int blen1 = Utils.readVInt(b1, s1);
                      len1 = Utils.getVIntSize(blen1);
                      s1 += len1+blen1;
                      l1 -= len1+blen1;
                    }
                  }
                }
                m2len2 = Utils.readVInt(b2, s2);
                len2 = Utils.getVIntSize(m2len2);
                s2 += len2;
                l2 -= len2;
                {
                  for (int m2idx2 = 0; m2idx2 < m2len2; m2idx2++) {
                    {
                      int blen2 = Utils.readVInt(b2, s2);
                      len2 = Utils.getVIntSize(blen2);
                      s2 += len2+blen2;
                      l2 -= len2+blen2;
                    }
                    {
                      int blen2 = Utils.readVInt(b2, s2);
                      len2 = Utils.getVIntSize(blen2);
                      s2 += len2+blen2;
                      l2 -= len2+blen2;
                    }
                  }
                }
              }
            }
          }
          // mapListFields is reached only when the first two maps matched key for key and in size.
          if (mapLen1 == mapLen2) {
            mapLen1 = Utils.readVInt(b1, s1);
            mapLen2 = Utils.readVInt(b2, s2);
            len1 = Utils.getVIntSize(mapLen1);
            len2 = Utils.getVIntSize(mapLen2);
            s1 += len1;
            s2 += len2;
            l1 -= len1;
            l2 -= len2;
            {
              for (int midx1 = 0; midx1 < mapLen1 && midx1 < mapLen2; midx1++) {
                {
                  int blen1 = Utils.readVInt(b1, s1);
                  int blen2 = Utils.readVInt(b2, s2);
                  len1 = Utils.getVIntSize(blen1);
                  len2 = Utils.getVIntSize(blen2);
                  s1 += len1;
                  s2 += len2;
                  l1 -= len1;
                  l2 -= len2;
                  int ret = Utils.compareBytes(b1,s1,blen1,b2,s2,blen2);
                  if (ret != 0) { 
                    return (ret<0)?-1:0; 
                  }
                  s1+=blen1; s2+=blen2; l1-=blen1; l1-=blen2;
                }
                {
                  // Each side's vector of maps is skipped separately, because the two lists can
                  // hold different numbers of maps with different entry counts.
                  int vta,vta2;
                  vta = Utils.readVInt(b1, s1);
                  len1 = Utils.getVIntSize(vta);
                  s1 += len1;
                  l1 -= len1;
                  {
                    for (int vtaidx = 0; vtaidx < vta; vtaidx++) {
                      {
                        int m2len1;
                        m2len1 = Utils.readVInt(b1, s1);
                        len1 = Utils.getVIntSize(m2len1);
                        s1 += len1;
                        l1 -= len1;
                        {
                          for (int m2idx1 = 0; m2idx1 < m2len1; m2idx1++) {
                            {
                              int blen1 = Utils.readVInt(b1, s1);
                              len1 = Utils.getVIntSize(blen1);
                              s1 += len1+blen1;
                              l1 -= len1+blen1;
                            }
                            {
                              int blen1 = Utils.readVInt(b1, s1);
                              len1 = Utils.getVIntSize(blen1);
                              s1 += len1+blen1;
                              l1 -= len1+blen1;
                            }
                          }
                        }
                      }
                    }
                  }
                  vta2 = Utils.readVInt(b2, s2);
                  len2 = Utils.getVIntSize(vta2);
                  s2 += len2;
                  l2 -= len2;
                  {
                    for (int vtaidx2 = 0; vtaidx2 < vta2; vtaidx2++) {
                      {
                        int m2len2;
                        m2len2 = Utils.readVInt(b2, s2);
                        len2 = Utils.getVIntSize(m2len2);
                        s2 += len2;
                        l2 -= len2;
                        {
                          for (int m2idx2 = 0; m2idx2 < m2len2; m2idx2++) {
                            {
                              int blen2 = Utils.readVInt(b2, s2);
                              len2 = Utils.getVIntSize(blen2);
                              s2 += len2+blen2;
                              l2 -= len2+blen2;
                            }
                            {
                              int blen2 = Utils.readVInt(b2, s2);
                              len2 = Utils.getVIntSize(blen2);
                              s2 += len2+blen2;
                              l2 -= len2+blen2;
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
            if (mapLen1 != mapLen2) {
              return (mapLen1<mapLen2)?-1:0;
            }
            // All keys of all three maps matched; the result is the first record's start offset
            // minus its end offset.
            return os1 - s1;
          } else {
            return (mapLen1<mapLen2)?-1:0;
          }
        } else {
          return (mapLen1<mapLen2)?-1:0;
        }
      } catch(IOException e) {
        throw new RuntimeException(e);
      }
    }
    public int compare(byte[] b1, int s1, int l1,
                       byte[] b2, int s2, int l2) {
      // compareRaw assumes both buffers hold records in serialize's exact layout; anything else
      // can make readVInt fail or go out of bounds.
      int ret = compareRaw(b1,s1,l1,b2,s2,l2);
      return (ret == -1)? -1 : ((ret==0)? 1 : 0);
    }
  }
  @Override
  public Configuration getConf() {
    // Returns null until setConf has been called.
    return conf;
  }
  @Override
  public void setConf(Configuration conf) {
    // The signature names the loader instance whose settings this record should use. The UDF
    // properties are looked up under the ULTLoader class, with keys "b_" plus the signature for
    // the flags and "k_" plus the signature for the key sets.
    this.conf = conf;
    String signature = conf.get("pig.loader.signature");
    Properties udfProperties = UDFContext.getUDFContext().getUDFProperties(ULTLoader.class);
    // The casts assume the stored values are a boolean array and an array of string sets; any
    // other type stored under these keys throws ClassCastException here.
    boolean[] reqFlds = (boolean[])udfProperties.get("b_" + signature);
	Set<String>[] kset=(Set<String>[]) udfProperties.get("k_" + signature);
    // Both values must be present before the defaults are replaced; if either is missing, the
    // current flags and key sets stay as they are.
    if(reqFlds != null && kset!=null){
      init(reqFlds,kset);
    }   
  }
}
