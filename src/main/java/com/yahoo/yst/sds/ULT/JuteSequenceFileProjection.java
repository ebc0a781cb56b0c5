package com.yahoo.yst.sds.ULT;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.pig.data.DataType;

/**
 * A class that takes as input a string representation of a projection on
 * the data to read through a SequenceFileInputFormat. Projection
 * is a comma separated string consisting of column names of the form 
 * colname:type#{key_filter}. A map column name can occur multiple times, 
 * and each occurrence can optionally be followed by '#' and then the key 
 * filter. The filter is enclosed in curly braces and specifies which keys 
 * of the map need to be included in the projection. Multiple keys inside 
 * the curly braces are separated by '|' symbol. Please note: a key cannot 
 * contain '|' symbol. Below are 2 examples of projection with their meanings:
 * 1. projection=a:integer, b:MAP, b:MAP#{c|d}, b:MAP, c:chararray, d:integer
 * columns to be projected: a, b (all keys), b (with keys c and d), b (all keys), c, d
 * 2. projection=a:integer, b:MAP#{c|d}, b:MAP, c:chararray, d:integer
 * columns to be projected: a, b (with keys c and d), b (all keys), c, d
 * 
 * Column types are Pig type names (case insensitive); a column without a 
 * type is read as a chararray.
 */
public class JuteSequenceFileProjection {
	/**
	 * Both delimiters are passed to String.split, which takes a regex; "," and ":" carry no
	 * special meaning there.
	 */
	public static final String COLUMN_DELIMITER = ",";
	public static final String COLUMN_NAME_TYPE_DELIMITER = ":";
	static final String MAP_TYPE = "MAP";
	static final String BAG_TYPE = "BAG";
	
	/**
	 * Array of column names included in the projection, in projection order.
	 */
	private String[] columnNames = null; 
	
	/**
	 * Array of column types included in the projection. Please note, 
	 * index of any type in this array is corresponding to the index of the 
	 * column name in the columnNames array.
	 */
	private byte[] columnTypes = null; 
	
	/**
	 * Mapping of map column name to key filter(s) (an ArrayList of HashSet<String>).
	 * In case when a map column occurs just once, size of the ArrayList will 
	 * be just 1 and in case the map column occurs multiple times then size 
	 * of the ArrayList is >1. HashSet<String> is empty in case you need all 
	 * the keys from the map otherwise it includes a list of keys in string format.
	 */
	private HashMap<String, ArrayList<HashSet<String>>> keysMap = null; 
	
	/**
	 * JuteSequnceFileProjection constructor creates projection to be used to 
	 * read from a Hadoop SequenceFile containing Jute serialized records.
	 * @param projectionStr String representing the projection
	 */
	private JuteSequenceFileProjection(String projectionStr) {
		// Columns are split before any key filter is parsed, so a key cannot contain ','. An empty
		// string yields one empty column, which fails the name check below.
		String[] columns = projectionStr.trim().split(JuteSequenceFileProjection.COLUMN_DELIMITER);
		this.columnNames = new String[columns.length];
		this.columnTypes = new byte[columns.length];
		String name;
		String type;
		String originalType;
		
		Map<String, Byte> pigNameToTypeMap = DataType.genNameToTypeMap();
		for (int i=0; i<columns.length; i++) {
			String column = columns[i];
			
			// A ':' inside a key filter gives more than two parts and ends in the final "Invalid
			// projection" branch.
			String[] nametype = column.trim().split(JuteSequenceFileProjection.COLUMN_NAME_TYPE_DELIMITER);
			name = nametype[0].trim();
			if (!name.matches("[A-Za-z0-9_]+"))
				throw new RuntimeException("Invalid projection - column " + name + " contains illegal characters");

			if (nametype.length == 2) {
				originalType = nametype[1].trim();
				// Only the type is upper-cased for the Pig name lookup; keys are read from
				// originalType and keep their case, e.g. "map#{Ab}" keeps key "Ab".
				type = originalType.toUpperCase();
				//If column type contains name of the map type, extract keys for where the key filter is specified
				int startIdx1 = type.indexOf(JuteSequenceFileProjection.MAP_TYPE);
				if (startIdx1 != -1) {
					HashSet<String> keys = new HashSet<String>();
					int startIdx2 = originalType.indexOf("#{");
					//If map column has a key filter
					if (startIdx2 != -1) {
						if (!originalType.endsWith("}")) {
							throw new RuntimeException("Invalid projection");
						}
						// Skip past "#{". For "MAP#{c|d}" the index moves from 3 to 5 and the
						// filter body is "c|d".
						startIdx2 += 2;
						if (originalType.substring(startIdx2, originalType.length() - 1).indexOf("#") != -1 ||
							originalType.substring(startIdx2, originalType.length() - 1).indexOf("{") != -1 ||
							originalType.substring(startIdx2, originalType.length() - 1).indexOf("}") != -1) {
							throw new RuntimeException("Invalid projection");
						}
						
						//here startIdx points to the next position after #{
						String[] keysStr = originalType.substring(startIdx2, originalType.length() - 1).split("\\|");
						for (String e : keysStr) {
							if (e.trim().isEmpty()) {
								throw new RuntimeException("Invalid projection - map key cannot be empty string");
							}
							// The set drops duplicate keys and does not keep their order.
							keys.add(e.trim());
						}
					}
					else {
						//If map column has no key filter, anything after type other than MAP
						//results an a invalid projection
						if (!type.substring(startIdx1, type.length()).equals(JuteSequenceFileProjection.MAP_TYPE))
							throw new RuntimeException("Invalid projection");
					}
					
					// Anything after MAP, such as the filter, is dropped so the Pig name lookup
					// sees a plain "MAP".
					type = JuteSequenceFileProjection.MAP_TYPE;

					//create keysMap if not already created
					if (this.keysMap == null) {
						this.keysMap = new HashMap<String, ArrayList<HashSet<String>>>();
					}
					// One key set is appended per occurrence, in projection order. The record
					// reader and toString pick the set by counting occurrences, so this order must
					// match the columns. An empty set means all keys.
					if (this.keysMap.containsKey(name)) {
						this.keysMap.get(name).add(keys);
					}
					else {
						ArrayList<HashSet<String>> list = new ArrayList<HashSet<String>>();
						list.add(keys);
						this.keysMap.put(name, list);
					}
				}
				else if (type.startsWith(JuteSequenceFileProjection.BAG_TYPE)) {
					// Text after BAG is dropped so the lookup sees a plain "BAG".
					type = JuteSequenceFileProjection.BAG_TYPE;
				}
				this.columnNames[i] = name;
				if (!pigNameToTypeMap.containsKey(type)) {
					throw new RuntimeException("Invalid Projection - unrecognized column type: " + type);
				}
				this.columnTypes[i] = pigNameToTypeMap.get(type);
			}
			else if (nametype.length == 1) {
				//If no type is supplied convert the column to a default type i.e. CHARARRAY
				name = nametype[0].trim();
				if (name.contains(";") || name.contains("#") || name.contains("{") || name.contains("}") || name.contains("|"))
					throw new RuntimeException("Invalid projection - column " + name + " contains illegal characters ;,#,{,},|");
				this.columnNames[i] = name;
				this.columnTypes[i] = DataType.CHARARRAY;
			}
			else {
				throw new RuntimeException("Invalid projection");
			}
		}
	}
	
	/**
	 * Create a projection to be used to read from Hadoop SequenceFile containing
	 * Jute serialized records.
	 * @param projectionStr String representing the projection
	 * @return JuteSequenceFileProjection an object of type JuteSequenceFileProjection
	 */
	public static JuteSequenceFileProjection createProjection(String projectionStr) {
		// Null means no projection, and the reader then returns every column. An empty string is
		// not null and fails in the constructor.
		if (projectionStr == null) {
			return null;
		}
		
		return new JuteSequenceFileProjection(projectionStr);
	}
	
	/**
	 * The output is stored in the configuration and parsed again by createProjection, so it must
	 * stay in the accepted syntax.
	 */
	@Override
	public String toString() {
		Map<Byte, String> pigTypeToNameMap = DataType.genTypeToNameMap();
		Map<String,Integer> occurrenceMap = new HashMap<String, Integer>();
		StringBuilder sb = new StringBuilder();
		
		for (int i=0; i < this.columnNames.length; i++) {
			String colname = this.columnNames[i];
			byte coltype = this.columnTypes[i];
			
			String coltypestr = pigTypeToNameMap.get(coltype);
			
			sb.append(colname + ":" + coltypestr);

			// keysMap is never null here, because the constructor creates it on the first MAP
			// column.
			if (coltypestr.equals(JuteSequenceFileProjection.MAP_TYPE) && 
					this.keysMap.containsKey(colname)) {
				//In case the colname occurs multiple times in the keysMap, 
				//select the appropriate ith key set from the occurrenceMap
				ArrayList<HashSet<String>> list = this.keysMap.get(colname);
				// The first occurrence is 0. For "b:MAP, b:MAP#{c|d}" the list is [{}, {c,d}], and
				// the second b takes index 1.
				int occurrence = 0;
				if (occurrenceMap.containsKey(colname)) {
					occurrence = occurrenceMap.get(colname) + 1;
				}
				occurrenceMap.put(colname, occurrence);
				HashSet<String> keys = list.get(occurrence);
				// An empty set is written with no filter, which parses back to an empty set.
				if (keys.size() > 0) {
					sb.append("#{");
					int pos = 0;
					for (String e : keys) {
						if (pos != (keys.size() - 1)) {
							sb.append(e + "|");
						}
						else {
							sb.append(e);
						}
						pos++;
					}
					sb.append("}");
				}
			}
			
			if (i != this.columnNames.length -1) {
				sb.append(JuteSequenceFileProjection.COLUMN_DELIMITER);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Package scope
	 * @return String[] columnNames
	 */
	String[] getColumnNames() {
		// Returns the internal array, not a copy; callers must not change it.
		return this.columnNames;
	}
	
	/**
	 * Package scope
	 * @return byte[] columnTypes
	 */
	byte[] getColumnTypes() {
		return this.columnTypes;
	}
	
	/**
	 * Package scope
	 * @return HashMap<String, ArrayList<HashSet<String>>> keysMap
	 */
	HashMap<String, ArrayList<HashSet<String>>> getMapKeysMap() {
		return this.keysMap;
	}
}
