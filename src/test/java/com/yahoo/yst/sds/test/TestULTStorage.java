/*
 * Runs Pig in local mode to check that ULTStorage writes records ULTLoader can read back. It
 * covers both a plain copy and input whose map values are null.
 */
package com.yahoo.yst.sds.test;

import static org.junit.Assert.assertEquals;

import com.yahoo.yst.sds.ULT.ULTLoader;
import com.yahoo.yst.sds.ULT.ULTStorage;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.pig.ExecType;
import org.apache.pig.PigServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TestULTStorage {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /** Stores what ULTLoader loads and loads the copy back; a schema lets Pig push projections down. */
  @Test
  public void testStoreAndLoad() throws Exception {
    String input = ULTTestFile.write(folder.getRoot() + "/in", ULTTestFile.record());
    String copy = folder.getRoot() + "/copy";
    PigServer pig = new PigServer(ExecType.LOCAL);
    pig.registerQuery("a = load '" + input + "' using " + ULTLoader.class.getName() + "();");
    pig.store("a", copy, ULTStorage.class.getName() + "()");
    // The declared schema of three maps s, m and l lets Pig look up keys by position.
    pig.registerQuery("b = load '" + copy + "' using " + ULTLoader.class.getName() + "() as (s:map[], m:map[], l:map[]);");

    // $1 is the map of map fields, so m then k reaches mv.
    pig.registerQuery("c = foreach b generate $0#'k', $1#'m'#'k', $2#'l';");
    assertEquals("(v,mv,{([k#lv])})", pig.openIterator("c").next().toString());
    pig.registerQuery("d = foreach b generate $1#'m'#'j';");
    assertEquals("(jv)", pig.openIterator("d").next().toString());
  }

  /** Null map values and bags are left out of the stored record. */
  @Test
  public void testStoreNulls() throws Exception {
    String input = folder.getRoot() + "/in.txt";
    // Tab-separated columns: s=[a#,b#1] with a null value under a, an empty m, and l=[l#] with a
    // null bag.
    Files.write(Paths.get(input), "[a#,b#1]\t[]\t[l#]\n".getBytes());
    String copy = folder.getRoot() + "/copy";
    PigServer pig = new PigServer(ExecType.LOCAL);
    pig.registerQuery("a = load '" + input + "' as (s:map[], m:map[], l:map[]);");
    pig.store("a", copy, ULTStorage.class.getName() + "()");
    pig.registerQuery("b = load '" + copy + "' using " + ULTLoader.class.getName() + "();");
    // Key a is dropped, while l comes back as an empty bag rather than null.
    assertEquals("([b#1],[],[l#{}])", pig.openIterator("b").next().toString());
  }
}
