/*
 * Checks how JuteSequenceFileProjection.createProjection turns a comma-separated field list into
 * its canonical toString form, and that malformed lists throw. The positive cases fix the normal
 * form: spaces are dropped, type names are upper-cased, untyped fields come out as CHARARRAY, and
 * a map field may carry a #{key|key} subset, with the same map allowed several times. Each
 * negative case passes only if createProjection throws.
 */
package com.yahoo.yst.sds.test;

import com.yahoo.yst.sds.ULT.JuteSequenceFileProjection;

import java.io.IOException;

import junit.framework.Assert;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class TestJuteSequenceFileProjection {

	@BeforeClass
	public static void setUpOnce() {
		
	}

	@AfterClass
	public static void tearDownOnce() throws IOException {
		
	}

	@Test
	public void testPositive1() {
		// Expected: integer, chararray and long become INTEGER, CHARARRAY and LONG, and the key
		// subset keeps slk before bbb.
		String str = "a:integer, b:chararray, c:long, clickinfo:map#{slk|bbb}";
		JuteSequenceFileProjection prj = JuteSequenceFileProjection.createProjection(str);
		
		Assert.assertTrue(prj.toString().equals("a:INTEGER,b:CHARARRAY,c:LONG,clickinfo:MAP#{slk|bbb}"));
	}
        
	@Test
	public void testPositive2() {
		String str = "a:integer, b:chararray, c:long, clickinfo:map, viewinfo:bag";
		JuteSequenceFileProjection prj = JuteSequenceFileProjection.createProjection(str);
		
                System.out.println(prj);
		Assert.assertTrue(prj.toString().equals("a:INTEGER,b:CHARARRAY,c:LONG,clickinfo:MAP,viewinfo:BAG"));
	}

	@Test
	public void testPositive3() {
		// bbbb, cccc and viewinfo carry no type, and the expected string gives each of them
		// CHARARRAY.
		String str = "a:integer, bbbb, cccc, clickinfo:map, viewinfo";
		JuteSequenceFileProjection prj = JuteSequenceFileProjection.createProjection(str);
		
                System.out.println(prj);
		Assert.assertTrue(prj.toString().equals("a:INTEGER,bbbb:CHARARRAY,cccc:CHARARRAY,clickinfo:MAP,viewinfo:CHARARRAY"));
	}

	@Test
	public void testPositive4() {
		// The spaces inside {slk | abc} are dropped, and clickinfo may appear three times, whole
		// and with two different key subsets.
		String str = "a:integer, clickinfo:map#{slk | abc}, clickinfo:map, clickinfo:map#{bbb}";
		JuteSequenceFileProjection prj = JuteSequenceFileProjection.createProjection(str);
		
                System.out.println(prj);
		Assert.assertTrue(prj.toString().equals("a:INTEGER,clickinfo:MAP#{slk|abc},clickinfo:MAP,clickinfo:MAP#{bbb}"));
	}

	@Test
	public void testPositive5() {
		String str = "page_params:map,a:integer, clickinfo:map#{slk | abc}, page_params:map#{aaa| ccc}, clickinfo:map, page_params:map#{aaa|bbb | ccc}";
		JuteSequenceFileProjection prj = JuteSequenceFileProjection.createProjection(str);
		
                System.out.println(prj);
                // The last subset is written aaa|bbb|ccc but expected as aaa|ccc|bbb, so the test
                // fixes the printed key order rather than the input order.
                Assert.assertTrue(prj.toString().equals("page_params:MAP,a:INTEGER,clickinfo:MAP#{slk|abc},page_params:MAP#{aaa|ccc},clickinfo:MAP,page_params:MAP#{aaa|ccc|bbb}"));
        }

	@Test
	public void testNegative1() {
            
            try {
		// chararray1 is not a known type name.
		String str = "a:integer, b:chararray1";
		JuteSequenceFileProjection prj = JuteSequenceFileProjection.createProjection(str);
                System.out.println(prj);
		// Reached only if nothing was thrown; the assertion failure is an Error, not an Exception,
		// so the catch below does not swallow it.
		Assert.assertTrue(false);
            } catch (Exception e) {
                System.out.println(e);
            }
	}

	@Test
	public void testNegative2() {
            
            try {
		// A semicolon stands where a comma must separate fields.
		String str = "a:integer; b:chararray1";
		JuteSequenceFileProjection prj = JuteSequenceFileProjection.createProjection(str);
                System.out.println(prj);
		Assert.assertTrue(false);
            } catch (Exception e) {
                System.out.println(e);
            }
	}

	@Test
	public void testNegative3() {
            
            try {
		// A key subset is given without the :map type.
		String str = "a:integer, b:chararray, clickinfo#{slk}";
		JuteSequenceFileProjection prj = JuteSequenceFileProjection.createProjection(str);
                System.out.println(prj);
		Assert.assertTrue(false);
            } catch (Exception e) {
                System.out.println(e);
            }
	}

	@Test
	public void testNegative4() {
            
            try {
		// The key subset is empty.
		String str = "a:integer, b:chararray, clickinfo:map#{}";
		JuteSequenceFileProjection prj = JuteSequenceFileProjection.createProjection(str);
                System.out.println(prj);
		Assert.assertTrue(false);
            } catch (Exception e) {
                System.out.println(e);
            }
	}
        
	@Test
	public void testNegative5() {
            
            try {
		// The key subset lacks the # before its braces.
		String str = "a:integer, b:chararray, page_params:map{nr}";
		JuteSequenceFileProjection prj = JuteSequenceFileProjection.createProjection(str);
                System.out.println(prj);
		Assert.assertTrue(false);
            } catch (Exception e) {
                System.out.println(e);
            }
	}
}
