// Stand-in for Owl, which no registry serves: only what this project calls.
package org.apache.hadoop.owl.mapreduce;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.owl.common.OwlException;
import org.apache.hadoop.owl.protocol.OwlKeyValue;

/** Partition column name to value; serialized as Base64 text so a Configuration can hold it. */
public class OwlPartitionValues implements Serializable {
  private final HashMap<String, OwlKeyValue> partitionMap;

  public OwlPartitionValues(Map<String, OwlKeyValue> partitionMap) {
    this.partitionMap = new HashMap<String, OwlKeyValue>(partitionMap);
  }

  public Map<String, OwlKeyValue> getPartitionMap() {
    return partitionMap;
  }

  public String serialize() throws OwlException {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(bytes);
      out.writeObject(this);
      out.close();
      return Base64.getEncoder().encodeToString(bytes.toByteArray());
    } catch (IOException e) {
      throw new OwlException("Cannot serialize partition values", e);
    }
  }

  public static OwlPartitionValues deserialize(String serialized) throws OwlException {
    if (serialized == null) {
      return null;
    }
    try {
      ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(serialized)));
      return (OwlPartitionValues) in.readObject();
    } catch (IOException | ClassNotFoundException e) {
      throw new OwlException("Cannot deserialize partition values", e);
    }
  }
}
