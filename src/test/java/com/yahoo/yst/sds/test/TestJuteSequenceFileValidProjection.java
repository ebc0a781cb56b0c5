/*
 * Tests projection parsing and tuple conversion for Jute sequence files by chaining three
 * MapReduce jobs. Setup writes six text lines and converts them into a sequence file of Text keys
 * and ULTRecordJT values. Each test then runs a conversion job with its projection string,
 * followed by a validation job over the conversion's text output. The conversion mapper turns each
 * projected tuple into a string and the reducer counts identical strings. The validation mapper
 * leaves the last line it read in the static outputStr, which the test compares with an expected
 * "tuple<TAB>count" string. All tests overwrite the same directories and outputStr, so setup must
 * run first and tests must not run in parallel.
 */
package com.yahoo.yst.sds.test;

import com.yahoo.yst.sds.ULT.JuteSequenceFileInputFormat;
import com.yahoo.yst.sds.ULT.JuteSequenceFileProjection;
import com.yahoo.yst.sds.ULT.ULTRecordJT;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import junit.framework.Assert;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocalFileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RawLocalFileSystem;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.SequenceFileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.apache.pig.data.Tuple;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Extending Configured makes getConf return the Configuration that ToolRunner injects, and
 * implementing Tool lets main drive the same tests outside JUnit.
 */
public class TestJuteSequenceFileValidProjection extends Configured implements
        Tool {
    
    /**
     * State shared by setup, both overloads of every test and the mapper classes. It is static
     * because JUnit and run(String[]) use separate instances.
     */
    static String input = null, inputPath = null, convertedOutput = null, output = null, 
        validStr = null, outputStr = null, outputDummy = null;
    /**
     * setupOnce sets this to the file system of inputPath in realCluster mode, or to a
     * LocalFileSystem over a RawLocalFileSystem otherwise. writeToFile uses it only in realCluster
     * mode. generateData, run and runValidation each look up their own file system from their
     * paths instead.
     */
    private static FileSystem fs;  
    /**
     * Holds the whichCluster system property as setupOnce read it. writeToFile branches on it, so
     * it must be assigned before writeToFile runs, or equalsIgnoreCase is called on null and
     * throws NullPointerException.
     */
    private static String whichCluster;

    /**
     * JUnit needs a static method here, so a throwaway instance runs the instance setupOnce; the
     * fields it sets are static and visible to every test instance.
     */
    @BeforeClass
    public static void setupOnce() throws Exception {
        // A plain Configuration, so the setup job uses the defaults and any site resources found
        // on the classpath.
        Configuration conf = new Configuration();        
        TestJuteSequenceFileValidProjection test = new TestJuteSequenceFileValidProjection();
        test.setupOnce(conf);
    }

    /**
     * Any whichCluster value other than "realCluster", ignoring case, uses the local file system
     * under the working directory. The property is set when absent, so later reads see
     * "miniCluster".
     */
    public void setupOnce(Configuration conf) throws Exception {
        
        if(System.getProperty("whichCluster")==null) {
            System.setProperty("whichCluster", "miniCluster");
            System.out.println("should be called");
            whichCluster = System.getProperty("whichCluster");
        } else {
            whichCluster = System.getProperty("whichCluster");
        }
        
        // realCluster paths are built from USER; without it setup fails.
        if(whichCluster.equalsIgnoreCase("realCluster") && System.getenv("USER") == null) {
            System.out.println("Please set USER");
            throw new IllegalStateException("Please set USER");
        }
        
        System.out.println("whichc cluster " + whichCluster);

        
       // This uses the same case-insensitive test as writeToFile, so setup and the data writer
       // always pick the same branch.
       if(whichCluster.equalsIgnoreCase("realCluster")) {
            
            // In realCluster mode both inputPath and input name the file itself, so the generation
            // job reads exactly that one file.
            inputPath = new String("/user/" + System.getenv("USER") + "/textInput" + "/input.txt");
            input = inputPath;
            // output receives the generated sequence file, which is the input of every conversion
            // job.
            output = new String("/user/" + System.getenv("USER") + "/seqData");
            // convertedOutput receives the conversion job's text output, which runValidation then
            // reads.
            convertedOutput = new String("/user/" + System.getenv("USER") + "/convertedData");
            // outputDummy receives the validation job's output. No test reads its contents; tests
            // read only the outputStr side effect.
            outputDummy = new String("/user/" + System.getenv("USER") + "/dummyOutput");
            System.out.println("inputPath: " + inputPath);
            // fs must be assigned before writeToFile, which writes through it in realCluster mode.
            fs = (new Path(inputPath)).getFileSystem(conf);
            writeToFile(inputPath);

        } else {
            
            // create local path
            RawLocalFileSystem rawLFS = new RawLocalFileSystem();
            // In this branch the only thing read from fs is its working directory; writeToFile's
            // local branch writes through java.io instead.
            fs = new LocalFileSystem(rawLFS);
            // Keeps the part after the scheme, e.g. "file:/home/u/work" gives "/home/u/work". A
            // working directory with a further colon in its path would be cut at that colon.
            String workingDir = fs.getWorkingDirectory().toString().split(":")[1];
            
            // This local inputPath hides the static field, so in local mode the static inputPath
            // stays null. Local input is a directory, while the realCluster input is a single
            // file.
            String inputPath = new String(workingDir + "/" + "textInput");
            // Here input is a directory, so FileInputFormat reads every file inside it, which here
            // is just input.txt.
            input = inputPath;
            output = new String(workingDir + "/" + "seqData");
            convertedOutput = new String(workingDir + "/" + "convertedData");
            outputDummy = new String(workingDir + "/" + "dummyOutput");
            System.out.println("inputPath: " + inputPath);
            // Written with java.io, which relies on the working directory being a local path.
            writeToFile(inputPath);
            
        } 
        // Runs once per setup; all tests read the data at output.
        generateData(input, output, conf);
    }

    /**
     * Depends on whichCluster and, in realCluster mode, fs being set first. Both branches write
     * the same six "name count" lines.
     */
    public static void writeToFile(String inputPath) throws IOException {

      if(whichCluster.equalsIgnoreCase("realCluster")) {

        // FileSystem.create(Path) overwrites an existing file, so repeated setups keep the input
        // at exactly six lines.
        FSDataOutputStream fout = fs.create(new Path(inputPath));
        fout.writeBytes("us 2\n");
        fout.writeBytes("japan 2\n");
        fout.writeBytes("india 4\n");
        fout.writeBytes("us 2\n");
        fout.writeBytes("japan 1\n");
        fout.writeBytes("india 3\n");
        // Closing flushes the stream before the generation job, started next in setupOnce, reads
        // the file.
        fout.close();

      } else {
          
            // create a directory
            boolean success = (new File(inputPath)).mkdir();
            if (success) {
                System.out.println("Directory: " + inputPath + " created");
            } 
            
            // Create file
            FileWriter fstream = new FileWriter(inputPath + "/input.txt");
            BufferedWriter out = new BufferedWriter(fstream);
            out.write("us 2\n");
            out.write("japan 2\n");
            out.write("india 4\n");
            out.write("us 2\n");
            out.write("japan 1\n");
            out.write("india 3\n");
            //Close the output stream
            out.close();
      }
    }

    /**
     * Exceptions from run or runValidation land in the catch, which passes only when the whole
     * toString matches. A failed Assert inside the try throws an Error, which catch (Exception)
     * does not catch.
     */
    @Test
    public void testInvalidProj1() {
        try {
            System.out.println("Running test 1");
            Configuration conf = new Configuration();
            String proj = "1";
            // This assigns the static validStr, which the assertion below reads.
            validStr = "()\t6";
            // "1" names a column with no type, read as a chararray; no record holds it, so it
            // projects to an empty field. An invalid string would throw from run.
            int status = run(proj, output, convertedOutput, conf);
            // The validation job gets its own fresh Configuration, separate from the conversion
            // job's.
            Configuration conf1 = new Configuration();
            status = runValidation(convertedOutput, outputDummy, conf1);
            // If outputStr is still null, equals returns false rather than throwing, so the
            // assertion fails cleanly.
            Assert.assertTrue(validStr.equals(outputStr));
        } catch (Exception e) {
            System.out.println(e.toString());
            // This branch runs only when run or runValidation throws. A projection that is
            // accepted and yields "()\t6" passes through the try instead.
            Assert
                    .assertTrue(e.toString()
                            .equals(
                                    "java.lang.RuntimeException: Invalid projection - map key cannot be empty string"));
        }
    }

    /**
     * Unlike the JUnit version, one Configuration (the ToolRunner one) serves both jobs.
     */
    public void testInvalidProj1(Configuration conf) {
        try {
            System.out.println("Running test 1");
            String proj = "1";
            validStr = "()\t6";
            int status = run(proj, output, convertedOutput, conf);
            status = runValidation(convertedOutput, outputDummy, conf);
            Assert.assertTrue(validStr.equals(outputStr));
        } catch (Exception e) {
            System.out.println(e.toString());
            Assert
                    .assertTrue(e.toString()
                            .equals(
                                    "java.lang.RuntimeException: Invalid projection - map key cannot be empty string"));
        }
    }

    @Test
    public void testInvalidProj2() {
        try {
            System.out.println("Running test 2");
            Configuration conf = new Configuration();
            // A trailing colon leaves the type empty. The test accepts either a rejection with the
            // empty-key message or an accepted projection giving "()\t6".
            String proj = "1:";
            int status = run(proj, output, convertedOutput, conf);
            Configuration conf1 = new Configuration();
            status = runValidation(convertedOutput, outputDummy, conf1);
            // This compares against a literal rather than validStr, so the result does not depend
            // on what an earlier test left in the static field.
            Assert.assertTrue("()\t6".equals(outputStr));
        } catch (Exception e) {
            System.out.println(e.toString());
            Assert
                    .assertTrue(e.toString()
                            .equals(
                                    "java.lang.RuntimeException: Invalid projection - map key cannot be empty string"));
        }
    }

    /**
     * The same two outcomes as the JUnit version are accepted, with the caller's Configuration
     * used for both jobs.
     */
    public void testInvalidProj2(Configuration conf) {
        try {
            System.out.println("Running test 2");
            String proj = "1:";
            int status = run(proj, output, convertedOutput, conf);
            status = runValidation(convertedOutput, outputDummy, conf);
            Assert.assertTrue("()\t6".equals(outputStr));
        } catch (Exception e) {
            System.out.println(e.toString());
            Assert
                    .assertTrue(e.toString()
                            .equals(
                                    "java.lang.RuntimeException: Invalid projection - map key cannot be empty string"));
        }
    }

    @Test
    public void testInvalidProj3() {
        try {
            System.out.println("Running test 3");
            // The expected message names the whole entry, 1+, as the column.
            String proj = "1+";
            Configuration conf = new Configuration();
            int status = run(proj, output, convertedOutput, conf);
        } catch (Exception e) {
            System.out.println(e.toString());
            Assert
                    .assertTrue(e
                            .toString()
                            .equals(
                                    "java.lang.RuntimeException: Invalid projection - column 1+ contains illegal characters"));
        }
    }

    /**
     * Only the conversion job is involved. An invalid projection stops at createProjection, before
     * any job is submitted.
     */
    public void testInvalidProj3(Configuration conf) {
        try {
            System.out.println("Running test 3");
            String proj = "1+";
            int status = run(proj, output, convertedOutput, conf);
        } catch (Exception e) {
            System.out.println(e.toString());
            Assert
                    .assertTrue(e
                            .toString()
                            .equals(
                                    "java.lang.RuntimeException: Invalid projection - column 1+ contains illegal characters"));
        }
    }

    @Test
    public void testInvalidProj4() {
        try {
            System.out.println("Running test 4");
            String proj = "1:char";
            Configuration conf = new Configuration();
            int status = run(proj, output, convertedOutput, conf);
            // Reached only when run returns, i.e. the projection was accepted, which fails the test.
            Assert.fail(proj);
        } catch (Exception e) {
            System.out.println(e.toString());
            // The type name in the expected message is upper-cased: "1:char" reports CHAR. Both
            // the exception class and the text must match, since the whole toString is compared.
            Assert
                    .assertTrue(e
                            .toString()
                            .equals(
                                    "java.lang.RuntimeException: Invalid Projection - unrecognized column type: CHAR"));
        }
    }

    /**
     * Same projection and expected message as the JUnit version, run with the caller's
     * Configuration.
     */
    public void testInvalidProj4(Configuration conf) {
        try {
            System.out.println("Running test 4");
            String proj = "1:char";
            int status = run(proj, output, convertedOutput, conf);
            Assert.fail(proj);
        } catch (Exception e) {
            System.out.println(e.toString());
            Assert
                    .assertTrue(e
                            .toString()
                            .equals(
                                    "java.lang.RuntimeException: Invalid Projection - unrecognized column type: CHAR"));
        }
    }

    @Test
    public void testInvalidProj5() {
        try {
            System.out.println("Running test 5");
            // A truncated type name is not taken as float: the expected message reports the
            // unknown type FLOA.
            String proj = "1:floa";
            Configuration conf = new Configuration();
            int status = run(proj, output, convertedOutput, conf);
            // Assert.fail throws AssertionFailedError, an Error that catch (Exception) does not
            // catch, so an accepted projection fails the test instead of being matched against the
            // message.
            Assert.fail(proj);
        } catch (Exception e) {
            System.out.println(e.toString());
            Assert
                    .assertTrue(e
                            .toString()
                            .equals(
                                    "java.lang.RuntimeException: Invalid Projection - unrecognized column type: FLOA"));
        }
    }

    public void testInvalidProj5(Configuration conf) {
        try {
            System.out.println("Running test 5");
            String proj = "1:floa";
            int status = run(proj, output, convertedOutput, conf);
            Assert.fail(proj);
        } catch (Exception e) {
            System.out.println(e.toString());
            Assert
                    .assertTrue(e
                            .toString()
                            .equals(
                                    "java.lang.RuntimeException: Invalid Projection - unrecognized column type: FLOA"));
        }
    }

    @Test
    public void testInvalidProj6() {
        try {
            System.out.println("Running test 6");
            // The # introduces a key list. The empty list {} is rejected with the same empty-key
            // message that tests 1 and 2 allow.
            String proj = "1:map#{}";
            Configuration conf = new Configuration();
            int status = run(proj, output, convertedOutput, conf);
            Assert.fail(proj);
        } catch (Exception e) {
            System.out.println(e.toString());
            Assert
                    .assertTrue(e
                            .toString()
                            .equals(
                                    "java.lang.RuntimeException: Invalid projection - map key cannot be empty string"));
        }
    }

    /**
     * The catch matches only the empty-key message. Any other exception text fails the assertion.
     */
    public void testInvalidProj6(Configuration conf) {
        try {
            System.out.println("Running test 6");
            String proj = "1:map#{}";
            int status = run(proj, output, convertedOutput, conf);
            Assert.fail(proj);
        } catch (Exception e) {
            System.out.println(e.toString());
            Assert
                    .assertTrue(e
                            .toString()
                            .equals(
                                    "java.lang.RuntimeException: Invalid projection - map key cannot be empty string"));
        }
    }

    @Test
    public void testInvalidProj7() {
        try {
            System.out.println("Running test 7");
            // Without the #, the braces are not read as a key list, and the expected error is the
            // bare "Invalid projection" message with no detail.
            String proj = "1:map{}";
            Configuration conf = new Configuration();
            int status = run(proj, output, convertedOutput, conf);
            Assert.fail(proj);
        } catch (Exception e) {
            System.out.println(e.toString());
            Assert.assertTrue(e.toString().equals(
                    "java.lang.RuntimeException: Invalid projection"));
        }
    }

    /**
     * This expects the bare message, so a message with any suffix after "Invalid projection" does
     * not match.
     */
    public void testInvalidProj7(Configuration conf) {
        try {
            System.out.println("Running test 7");
            String proj = "1:map{}";
            int status = run(proj, output, convertedOutput, conf);
            Assert.fail(proj);
        } catch (Exception e) {
            System.out.println(e.toString());
            Assert.assertTrue(e.toString().equals(
                    "java.lang.RuntimeException: Invalid projection"));
        }
    }

    @Test
    public void testInvalidProj8() {
        try {
            System.out.println("Running test 8");
            // The entries are joined with + instead of the comma the valid tests use, and the
            // whole string is expected to be rejected with the bare message.
            String proj = "1:float + 2:map#{1}";
            Configuration conf = new Configuration();
            int status = run(proj, output, convertedOutput, conf);
            Assert.fail(proj);
        } catch (Exception e) {
            System.out.println(e.toString());
            Assert.assertTrue(e.toString().equals(
                    "java.lang.RuntimeException: Invalid projection"));
        }
    }

    /**
     * Same as the JUnit version: any successful run reaches Assert.fail and ends the sequence in
     * run(String[]).
     */
    public void testInvalidProj8(Configuration conf) {
        try {
            System.out.println("Running test 8");
            String proj = "1:float + 2:map#{1}";
            int status = run(proj, output, convertedOutput, conf);
            Assert.fail(proj);
        } catch (Exception e) {
            System.out.println(e.toString());
            Assert.assertTrue(e.toString().equals(
                    "java.lang.RuntimeException: Invalid projection"));
        }
    }

    @Test
    public void testEmptyProjCol() {
        try {
            System.out.println("Running test 9");
            // The empty entry between the two commas is the column the expected message reports.
            // That is why "column  contains" has two spaces: the column name is the empty string.
            String proj = "str:float,,str:chararray,";
            Configuration conf = new Configuration();
            // validStr is set, but run is expected to throw before runValidation, so it is never
            // compared.
            validStr = "(,,robin)\t6";
            int status = run(proj, output, convertedOutput, conf);
            Configuration conf1 = new Configuration();
            status = runValidation(convertedOutput, outputDummy, conf1);
            // Reached only if both jobs succeed, which this test counts as a failure.
            Assert.fail(proj);
        } catch (Exception e) {
            System.out.println(e.toString());
            Assert
                    .assertTrue(e
                            .toString()
                            .equals(
                                    "java.lang.RuntimeException: Invalid projection - column  contains illegal characters"));
        }
    }

    /**
     * The trailing comma after str:chararray is not what the expected message reports; the message
     * names the empty entry between the two commas.
     */
    public void testEmptyProjCol(Configuration conf) {
        try {
            System.out.println("Running test 9");
            String proj = "str:float,,str:chararray,";
            validStr = "(,,robin)\t6";
            int status = run(proj, output, convertedOutput, conf);
            status = runValidation(convertedOutput, outputDummy, conf);
            Assert.fail(proj);
        } catch (Exception e) {
            System.out.println(e.toString());
            Assert
                    .assertTrue(e
                            .toString()
                            .equals(
                                    "java.lang.RuntimeException: Invalid projection - column  contains illegal characters"));
        }
    }

    @Test
    public void testCharArray() {
        try {
            System.out.println("Running test 10");
            String proj = "str:chararray";
            Configuration conf = new Configuration();
            // This local validStr shadows the static field. Expected form is the tuple text, a
            // tab, then 6. The 6 is the six lines written by writeToFile: each record projects to
            // the same tuple, MapClass emits 1 per record and IntSumReducer adds them, 1+1+1+1+1+1
            // = 6.
            String validStr = "(robin)\t6";
            int status = run(proj, output, convertedOutput, conf);
            Configuration conf1 = new Configuration();
            status = runValidation(convertedOutput, outputDummy, conf1);
            Assert.assertTrue(validStr.equals(outputStr));
        } catch (Exception e) {
            // Any exception, whether a rejected projection, a failed job or an IOException, fails
            // the test with its text.
            Assert.fail(e.toString());
        }
    }

    /**
     * Here the local validStr leaves the static field untouched, so later tests that read the
     * static field see whatever an earlier test stored.
     */
    public void testCharArray(Configuration conf) {
        try {
            System.out.println("Running test 10");
            String proj = "str:chararray";
            String validStr = "(robin)\t6";
            int status = run(proj, output, convertedOutput, conf);
            status = runValidation(convertedOutput, outputDummy, conf);
            Assert.assertTrue(validStr.equals(outputStr));
        } catch (Exception e) {
            Assert.fail(e.toString());
        }
    }

    @Test
    public void testInteger() {
        try {
            System.out.println("Running test 11");
            // int#99 is among the map entries that testBag expects, so the integer column is
            // expected to project to 99.
            String proj = "int:integer";
            Configuration conf = new Configuration();
            String validStr = "(99)\t6";
            int status = run(proj, output, convertedOutput, conf);
            Configuration conf1 = new Configuration();
            status = runValidation(convertedOutput, outputDummy, conf1);
            Assert.assertTrue(validStr.equals(outputStr));
        } catch (Exception e) {
            Assert.fail(e.toString());
        }
    }

    /**
     * Uses the caller's Configuration. run(String[]) calls this overload both first and again
     * after testCharArray, with the same inputs and the same expectation.
     */
    public void testInteger(Configuration conf) {
        try {
            System.out.println("Running test 11");
            String proj = "int:integer";
            String validStr = "(99)\t6";
            int status = run(proj, output, convertedOutput, conf);
            status = runValidation(convertedOutput, outputDummy, conf);
            Assert.assertTrue(validStr.equals(outputStr));
        } catch (Exception e) {
            Assert.fail(e.toString());
        }
    }

    @Test
    public void testIntegerN() {
        try {
            System.out.println("Running test 12");
            // The record's map holds intN#-87, so the projected integer must keep its minus sign.
            String proj = "intN:integer";
            Configuration conf = new Configuration();
            String validStr = "(-87)\t6";
            int status = run(proj, output, convertedOutput, conf);
            Configuration conf1 = new Configuration();
            status = runValidation(convertedOutput, outputDummy, conf1);
            Assert.assertTrue(validStr.equals(outputStr));
        } catch (Exception e) {
            Assert.fail(e.toString());
        }
    }

    /**
     * Identical expectation to the JUnit version, (-87) counted six times.
     */
    public void testIntegerN(Configuration conf) {
        try {
            System.out.println("Running test 12");
            String proj = "intN:integer";
            String validStr = "(-87)\t6";
            int status = run(proj, output, convertedOutput, conf);
            status = runValidation(convertedOutput, outputDummy, conf);
            Assert.assertTrue(validStr.equals(outputStr));
        } catch (Exception e) {
            Assert.fail(e.toString());
        }
    }

    @Test
    public void testIntegerBad() {
        try {
            System.out.println("Running test 13");
            String proj = "intBad:integer";
            Configuration conf = new Configuration();
            // testBag shows this record's map holds intBad#robin. A value that does not parse as
            // an integer is therefore expected to project to an empty field, "()".
            String validStr = "()\t6";
            int status = run(proj, output, convertedOutput, conf);
            Configuration conf1 = new Configuration();
            status = runValidation(convertedOutput, outputDummy, conf1);
            Assert.assertTrue(validStr.equals(outputStr));
        } catch (Exception e) {
            Assert.fail(e.toString());
        }
    }

    public void testIntegerBad(Configuration conf) {
        try {
            System.out.println("Running test 13");
            String proj = "intBad:integer";
            String validStr = "()\t6";
            int status = run(proj, output, convertedOutput, conf);
            status = runValidation(convertedOutput, outputDummy, conf);
            Assert.assertTrue(validStr.equals(outputStr));
        } catch (Exception e) {
            Assert.fail(e.toString());
        }
    }

    public void testBool(Configuration conf) {
        try {
            System.out.println("Running test 14");
            String proj = "bool:boolean";
            String validStr = "(false)\t6";
            int status = run(proj, output, convertedOutput, conf);
            status = runValidation(convertedOutput, outputDummy, conf);
            Assert.assertTrue(validStr.equals(outputStr));
        } catch (Exception e) {
            Assert.fail(e.toString());
        }
    }

    public void testBoolTrue(Configuration conf) {
        try {
            System.out.println("Running test 15");
            String proj = "boolT:boolean";
            String validStr = "(true)\t6";
            int status = run(proj, output, convertedOutput, conf);
            status = runValidation(convertedOutput, outputDummy, conf);
            Assert.assertTrue(validStr.equals(outputStr));
        } catch (Exception e) {
            Assert.fail(e.toString());
        }
    }

    public void testBoolFalse(Configuration conf) {
        try {
            System.out.println("Running test 16");
            String proj = "boolF:boolean";
            String validStr = "(false)\t6";
            int status = run(proj, output, convertedOutput, conf);
            status = runValidation(convertedOutput, outputDummy, conf);
            Assert.assertTrue(validStr.equals(outputStr));
        } catch (Exception e) {
            Assert.fail(e.toString());
        }
    }

    @Test
    public void testLong() {
        try {
            System.out.println("Running test 17");
            // The record's map holds long#766. Projected as a long, it is expected to print as
            // 766.
            String proj = "long:long";
            String validStr = "(766)\t6";
            Configuration conf = new Configuration();
            int status = run(proj, output, convertedOutput, conf);
            Configuration conf1 = new Configuration();
            status = runValidation(convertedOutput, outputDummy, conf1);
            Assert.assertTrue(validStr.equals(outputStr));
        } catch (Exception e) {
            Assert.fail(e.toString());
        }
    }

    public void testLong(Configuration conf) {
        try {
            System.out.println("Running test 17");
            String proj = "long:long";
            String validStr = "(766)\t6";
            int status = run(proj, output, convertedOutput, conf);
            status = runValidation(convertedOutput, outputDummy, conf);
            Assert.assertTrue(validStr.equals(outputStr));
        } catch (Exception e) {
            Assert.fail(e.toString());
        }
    }

    @Test
    public void testFloat() {
        try {
            System.out.println("Running test 18");
            // The record's map holds float#99.9. The projected float is expected to print as 99.9,
            // and in Java Float.toString(99.9f) gives exactly that text.
            String proj = "float:float";
            String validStr = "(99.9)\t6";
            Configuration conf = new Configuration();
            int status = run(proj, output, convertedOutput, conf);
            Configuration conf1 = new Configuration();
            status = runValidation(convertedOutput, outputDummy, conf1);
            Assert.assertTrue(validStr.equals(outputStr));
        } catch (Exception e) {
            Assert.fail(e.toString());
        }
    }

    public void testFloat(Configuration conf) {
        try {
            System.out.println("Running test 18");
            String proj = "float:float";
            String validStr = "(99.9)\t6";
            int status = run(proj, output, convertedOutput, conf);
            status = runValidation(convertedOutput, outputDummy, conf);
            Assert.assertTrue(validStr.equals(outputStr));
        } catch (Exception e) {
            Assert.fail(e.toString());
        }
    }

    @Test
    public void testDouble() {
        try {
            System.out.println("Running test 19");
            String proj = "double:double";
            // The record's map holds double#8.88, expected back unchanged as 8.88.
            String validStr = "(8.88)\t6";
            Configuration conf = new Configuration();
            int status = run(proj, output, convertedOutput, conf);
            Configuration conf1 = new Configuration();
            status = runValidation(convertedOutput, outputDummy, conf1);
            Assert.assertTrue(validStr.equals(outputStr));
        } catch (Exception e) {
            Assert.fail(e.toString());
        }
    }

    public void testDouble(Configuration conf) {
        try {
            System.out.println("Running test 19");
            String proj = "double:double";
            String validStr = "(8.88)\t6";
            int status = run(proj, output, convertedOutput, conf);
            status = runValidation(convertedOutput, outputDummy, conf);
            Assert.assertTrue(validStr.equals(outputStr));
        } catch (Exception e) {
            Assert.fail(e.toString());
        }
    }

    public void testByteArray(Configuration conf) {
        try {
            String proj = "2:bytes";
            int status = run(proj, output, convertedOutput, conf);
            status = runValidation(convertedOutput, outputDummy, conf);
            Assert.assertTrue(validStr.equals(outputStr));
        } catch (Exception e) {
            Assert.fail(e.toString());
        }
    }

    @Test
    public void testMapOneCol() {
        try {
            System.out.println("Running test 20");
            // Keys are separated by "|". The expected map keeps only keys present in the record,
            // in the order its HashMap gives them: shorty is absent and drops out.
            String proj = "4:map#{short|shorty|int|double}";
            // Only three entries are expected: the requested keys that exist in the record (short,
            // int and double) with the values testBag lists for them.
            String validStr = "([double#8.88,short#67,int#99])\t6";
            Configuration conf = new Configuration();
            int status = run(proj, output, convertedOutput, conf);
            Configuration conf1 = new Configuration();
            status = runValidation(convertedOutput, outputDummy, conf1);
            Assert.assertTrue(validStr.equals(outputStr));
        } catch (Exception e) {
            Assert.fail(e.toString());
        }
    }

    public void testMapOneCol(Configuration conf) {
        try {
            System.out.println("Running test 20");
            String proj = "4:map#{short|shorty|int|double}";
            String validStr = "([double#8.88,short#67,int#99])\t6";
            int status = run(proj, output, convertedOutput, conf);
            status = runValidation(convertedOutput, outputDummy, conf);
            Assert.assertTrue(validStr.equals(outputStr));
        } catch (Exception e) {
            Assert.fail(e.toString());
        }
    }

    @Test
    public void testMapMulCol() {
        try {
            System.out.println("Running test 21");
            // None of the keys 1, 22, 2 or 3 occur in the record maps, so each projected map is
            // expected empty, "[]".
            String proj = "4:map#{1|22}, 5:map#{2|3}";
            String validStr = "([],[])\t6";
            Configuration conf = new Configuration();
            int status = run(proj, output, convertedOutput, conf);
            Configuration conf1 = new Configuration();
            status = runValidation(convertedOutput, outputDummy, conf1);
            Assert.assertTrue(validStr.equals(outputStr));
        } catch (Exception e) {
            Assert.fail(e.toString());
        }
    }

    /**
     * Same empty-map expectation as the JUnit version, using the caller's Configuration.
     */
    public void testMapMulCol(Configuration conf) {
        try {
            System.out.println("Running test 21");
            String proj = "4:map#{1|22}, 5:map#{2|3}";
            String validStr = "([],[])\t6";
            int status = run(proj, output, convertedOutput, conf);
            status = runValidation(convertedOutput, outputDummy, conf);
            Assert.assertTrue(validStr.equals(outputStr));
        } catch (Exception e) {
            Assert.fail(e.toString());
        }
    }

    @Test
    public void testMapMulCol2() {
        try {
            System.out.println("Running test 22");
            // Each map column keeps its own key list. str matches and 22 does not; int and float
            // both match; 1 matches nothing, which gives [].
            String proj = "4:map#{str|22}, 5:map#{int|float}, 6:map#{1}";
            // The second map lists float before int, the opposite of the key list, so the expected
            // order comes from the record's map, not from the projection string.
            String validStr = "([str#robin],[float#99.9,int#99],[])\t6";
            Configuration conf = new Configuration();
            int status = run(proj, output, convertedOutput, conf);
            Configuration conf1 = new Configuration();
            status = runValidation(convertedOutput, outputDummy, conf1);
            Assert.assertTrue(validStr.equals(outputStr));
        } catch (Exception e) {
            Assert.fail(e.toString());
        }
    }

    public void testMapMulCol2(Configuration conf) {
        try {
            System.out.println("Running test 22");
            String proj = "4:map#{str|22}, 5:map#{int|float}, 6:map#{1}";
            String validStr = "([str#robin],[float#99.9,int#99],[])\t6";
            int status = run(proj, output, convertedOutput, conf);
            status = runValidation(convertedOutput, outputDummy, conf);
            Assert.assertTrue(validStr.equals(outputStr));
        } catch (Exception e) {
            Assert.fail(e.toString());
        }
    }

    @Test
    public void testBag() {
        try {
            System.out.println("Running test 23");
            // A bag column is expected to wrap the record's whole map in a bag holding one tuple.
            // validStr shows all eleven entries, intBad#robin and boolT#1 among them.
            String proj = "7:bag";
            String validStr = "({([str#robin,boolT#1,bool#76,boolF#0,double#8.88,intBad#robin,short#67,float#99.9,int#99,intN#-87,long#766])})\t6";
            Configuration conf = new Configuration();
            int status = run(proj, output, convertedOutput, conf);
            Configuration conf1 = new Configuration();
            status = runValidation(convertedOutput, outputDummy, conf1);
            Assert.assertTrue(validStr.equals(outputStr));
        } catch (Exception e) {
            Assert.fail(e.toString());
        }
    }

    public void testBag(Configuration conf) {
        try {
            System.out.println("Running test 23");
            String proj = "7:bag";
            String validStr = "({([str#robin,boolT#1,bool#76,boolF#0,double#8.88,intBad#robin,short#67,float#99.9,int#99,intN#-87,long#766])})\t6";
            int status = run(proj, output, convertedOutput, conf);
            status = runValidation(convertedOutput, outputDummy, conf);
            Assert.assertTrue(validStr.equals(outputStr));
        } catch (Exception e) {
            Assert.fail(e.toString());
        }
    }

    @Test
    public void testBagMulti() {
        try {
            System.out.println("Running test 24");
            // Two bag columns each yield the same one-tuple bag of the full map, separated by a
            // comma inside the outer tuple.
            String proj = "7:bag, 8:bag";
            String validStr = "({([str#robin,boolT#1,bool#76,boolF#0,double#8.88,intBad#robin,short#67,float#99.9,int#99,intN#-87,long#766])},{([str#robin,boolT#1,bool#76,boolF#0,double#8.88,intBad#robin,short#67,float#99.9,int#99,intN#-87,long#766])})\t6";
            Configuration conf = new Configuration();
            int status = run(proj, output, convertedOutput, conf);
            Configuration conf1 = new Configuration();
            status = runValidation(convertedOutput, outputDummy, conf1);
            Assert.assertTrue(validStr.equals(outputStr));
        } catch (Exception e) {
            Assert.fail(e.toString());
        }
    }

    public void testBagMulti(Configuration conf) {
        try {
            System.out.println("Running test 24");
            String proj = "7:bag, 8:bag";
            String validStr = "({([str#robin,boolT#1,bool#76,boolF#0,double#8.88,intBad#robin,short#67,float#99.9,int#99,intN#-87,long#766])},{([str#robin,boolT#1,bool#76,boolF#0,double#8.88,intBad#robin,short#67,float#99.9,int#99,intN#-87,long#766])})\t6";
            int status = run(proj, output, convertedOutput, conf);
            status = runValidation(convertedOutput, outputDummy, conf);
            Assert.assertTrue(validStr.equals(outputStr));
        } catch (Exception e) {
            Assert.fail(e.toString());
        }
    }

    @Test
    public void testMixedTypes() {
        try {
            System.out.println("Running test 25");
            // Column 4 is projected twice with different key lists. Column 1 gives an empty first
            // field and 88:bag an empty field, the ",," before the last bag in validStr.
            String proj = "1:chararray, str:chararray, 4:map#{str|22}, int:integer, 4:map#{2|3}, 7:bag, 8:bag, 88:bag, 9:bag";
            // The nine entries give nine fields in order: empty, robin, [str#robin], 99, [], two
            // full bags, an empty field, and a last full bag.
            String validStr = "(,robin,[str#robin],99,[],{([str#robin,boolT#1,bool#76,boolF#0,double#8.88,intBad#robin,short#67,float#99.9,int#99,intN#-87,long#766])},{([str#robin,boolT#1,bool#76,boolF#0,double#8.88,intBad#robin,short#67,float#99.9,int#99,intN#-87,long#766])},,{([str#robin,boolT#1,bool#76,boolF#0,double#8.88,intBad#robin,short#67,float#99.9,int#99,intN#-87,long#766])})\t6";
            Configuration conf = new Configuration();
            int status = run(proj, output, convertedOutput, conf);
            Configuration conf1 = new Configuration();
            status = runValidation(convertedOutput, outputDummy, conf1);
            Assert.assertTrue(validStr.equals(outputStr));
        } catch (Exception e) {
            Assert.fail(e.toString());
        }
    }

    public void testMixedTypes(Configuration conf) {
        try {
            System.out.println("Running test 25");
            String proj = "1:chararray, str:chararray, 4:map#{str|22}, int:integer, 4:map#{2|3}, 7:bag, 8:bag, 88:bag, 9:bag";
            String validStr = "(,robin,[str#robin],99,[],{([str#robin,boolT#1,bool#76,boolF#0,double#8.88,intBad#robin,short#67,float#99.9,int#99,intN#-87,long#766])},{([str#robin,boolT#1,bool#76,boolF#0,double#8.88,intBad#robin,short#67,float#99.9,int#99,intN#-87,long#766])},,{([str#robin,boolT#1,bool#76,boolF#0,double#8.88,intBad#robin,short#67,float#99.9,int#99,intN#-87,long#766])})\t6";
            int status = run(proj, output, convertedOutput, conf);
            status = runValidation(convertedOutput, outputDummy, conf);
            Assert.assertTrue(validStr.equals(outputStr));
        } catch (Exception e) {
            Assert.fail(e.toString());
        }
    }

    /**
     * Reads lines of the conversion output, records the latest one in outputStr and echoes it with
     * count 1.
     */
    public static class ValidationMapClass extends
            Mapper<Object, Text, Text, IntWritable> {

        /**
         * The same IntWritable holding 1 is written for every line, since the mapper never changes
         * it.
         */
        private IntWritable one = new IntWritable(1);

        public void map(Object key, Text value, Context context)
                throws IOException, InterruptedException {
            // The line is wrapped in a new Text only for printing; the value itself is not
            // changed.
            System.out.println("in Validation " + new Text(value.toString()));
            // Each call overwrites this static field, so it holds the last line the validation
            // mapper read. Tests compare against it after the job, so the value reaches them only
            // when the mapper runs in this JVM, because a static field exists once per JVM.
            outputStr = value.toString();
            // The output goes to outputDummy through the default reducer. Tests use only the
            // outputStr assignment above.
            context.write(new Text(value.toString()), one);
        }

        public void setup(Context context) {

        }

        public void cleanup(Context context) throws IOException,
                InterruptedException {

        }
    }

    /**
     * Turns each projected Tuple into its string form with a count of 1, so the reducer counts
     * records per distinct tuple.
     */
    public static class MapClass extends
            Mapper<BytesWritable, Tuple, Text, IntWritable> {

        /**
         * The constant 1 emitted per record. IntSumReducer turns these into the per-tuple count
         * after the tab.
         */
        private IntWritable one = new IntWritable(1);

        /**
         * The BytesWritable key is ignored. Only the tuple's string form is kept, so records with
         * equal projections collapse into one reduce key.
         */
        public void map(BytesWritable key, Tuple value, Context context)
                throws IOException, InterruptedException {
            // The string forms are the shapes seen in the expected values, such as (robin),
            // ([str#robin]) or (,,robin).
            context.write(new Text(value.toString()), one);
        }

        public void setup(Context context) {

        }

        public void cleanup(Context context) throws IOException,
                InterruptedException {

        }
    }

    /**
     * Sums the 1s per tuple string. The result Writable is reused for every key.
     */
    public static class IntSumReducer extends
            Reducer<Text, IntWritable, Text, IntWritable> {
        /**
         * One instance is reused across reduce calls. context.write hands the value to the output
         * format on each call, and the next call sets a new sum.
         */
        private IntWritable result = new IntWritable();

        public void reduce(Text key, Iterable<IntWritable> values,
                           Context context) throws IOException, InterruptedException {
            // For the six generated lines, six 1s arrive under one key when every record projects
            // to the same tuple: 1+1+1+1+1+1 gives 6.
            int sum = 0;
            for (IntWritable val : values) {
                sum += val.get();
            }
            result.set(sum);
            // With the job's default TextOutputFormat, each line is the key, a tab, then the sum.
            // That is the "tuple<TAB>6" form the tests compare.
            context.write(key, result);
        }
    }

    /**
     * Builds the sequence-file data every test reads: the text input is mapped into Text keys and
     * ULTRecordJT values. It returns 0, or throws when the job fails.
     */
    public int generateData(String input, String output, Configuration conf)
            throws IOException, InterruptedException, ClassNotFoundException {

        Job job = new Job(conf, "generateSeqFileData");
        job.setJarByClass(TestJuteSequenceFileValidProjection.class);
        // Only a mapper is set, so the default reducer passes pairs through unchanged. The map
        // output types default to the job output types set next.
        job.setMapperClass(SequenceFileTestDataGenerator.TokenizerMapper.class);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(ULTRecordJT.class);
        // SequenceFileOutputFormat writes binary key/value files, which
        // JuteSequenceFileInputFormat reads in run.
        job.setOutputFormatClass(SequenceFileOutputFormat.class);

        Path p1 = new Path(input);
        System.out.println("generateData input path " + p1);
        FileInputFormat.addInputPath(job, p1);

        Path p2 = new Path(output);
        // The file system comes from the path itself, so local and cluster paths each get the
        // matching file system, regardless of the static fs.
        FileSystem fs = p2.getFileSystem(conf);
        // FileOutputFormat refuses an existing output directory, so any earlier output is removed
        // first. The same applies in run and runValidation.
        if (fs.exists(p2)) {
            fs.delete(p2, true);
        }
        System.out.println("generateData output path " + p2);
        FileOutputFormat.setOutputPath(job, p2);

        // Blocks until the job ends; every later job reads this output.
        if (!job.waitForCompletion(true)) throw new IOException(job.getJobName() + " failed");
        return 0;
    }

    /**
     * Runs the conversion job: reads the sequence file at input through
     * JuteSequenceFileInputFormat using the parsed projection, maps each tuple to its string and
     * counts duplicates into text files at output. Returns 0 or throws.
     */
    public int run(String projStr, String input, String output,
                   Configuration conf) throws Exception {
        Job job = new Job(conf, "convert jute data to tuple");
        // The input format hands MapClass BytesWritable keys and Tuple values, the types MapClass
        // declares.
        job
                .setInputFormatClass(JuteSequenceFileInputFormat.class);
        job.setJarByClass(TestJuteSequenceFileValidProjection.class);
        job.setMapperClass(MapClass.class);

        Path p1 = new Path(input);
        JuteSequenceFileInputFormat.setInputPaths(job, p1);

        // Any projection string the tests mark invalid is expected to fail at this call. It comes
        // before submission, so no conversion job starts and convertedOutput is left as it was.
        JuteSequenceFileProjection projection = JuteSequenceFileProjection
                .createProjection(projStr);
        // Stored in the job configuration, so it must be set before waitForCompletion submits the
        // job.
        JuteSequenceFileInputFormat.setProjection(job, projection);

        // The number of reduce tasks stays at the default, so with a single reducer every count
        // lands in one part file under output.
        job.setReducerClass(IntSumReducer.class);

        // These classes describe both map output and reduce output, since no separate map output
        // classes are set.
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(IntWritable.class);

        Path p2 = new Path(output);
        FileSystem fs = p2.getFileSystem(conf);
        if (fs.exists(p2)) {
            fs.delete(p2, true);
        }
        FileOutputFormat.setOutputPath(job, p2);
        if (!job.waitForCompletion(true)) throw new IOException(job.getJobName() + " failed");
        return 0;
    }

    /**
     * Reads the text output of the conversion job. Only input paths are set here; setInputPaths is
     * the static FileInputFormat method, so the input format stays the job default and each value
     * is one line of the form "tuple<TAB>count".
     */
    public int runValidation(String input, String output, Configuration conf)
            throws Exception {
        Job job = new Job(conf, "validate converted tuple");
        job.setJarByClass(TestJuteSequenceFileValidProjection.class);
        // No reducer class is set, so the default reducer passes each line, paired with its 1,
        // through to the output directory.
        job.setMapperClass(ValidationMapClass.class);

        Path p1 = new Path(input);
        JuteSequenceFileInputFormat.setInputPaths(job, p1);

        // Text keys and IntWritable values match what ValidationMapClass writes.
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(IntWritable.class);

        Path p2 = new Path(output);
        FileSystem fs = p2.getFileSystem(conf);
        if (fs.exists(p2)) {
            fs.delete(p2, true);
        }

        FileOutputFormat.setOutputPath(job, p2);
        // The caller reads outputStr only after this returns. When there are several input lines,
        // it holds whichever line the mapper saw last.
        if (!job.waitForCompletion(true)) throw new IOException(job.getJobName() + " failed");
        return 0;
    }

    /**
     * Tool entry point: sets up with the ToolRunner configuration, then runs the overloads in
     * order. All of them share the same output directories, and each overwrites outputStr.
     */
    public int run(String[] args) throws Exception {
        // getConf returns the Configuration that ToolRunner set, including any generic options it
        // parsed from the command line.
        Configuration conf = getConf();
        // This path does not go through the static @BeforeClass method, so it writes the input and
        // regenerates the sequence file itself.
        setupOnce(conf);
        // A fresh instance works here because the paths and outputStr are static.
        TestJuteSequenceFileValidProjection test = new TestJuteSequenceFileValidProjection();
        // Overloads that expect an exception absorb it here as well. An assertion failure is an
        // Error, so it propagates out of run and stops the remaining calls.
        test.testInteger(conf);
        test.testInvalidProj1(conf);
        test.testInvalidProj2(conf);
        test.testInvalidProj3(conf);
        test.testInvalidProj4(conf);
        test.testInvalidProj5(conf);
        test.testInvalidProj6(conf);
        test.testInvalidProj7(conf);
        test.testInvalidProj8(conf);
        test.testEmptyProjCol(conf);
        test.testCharArray(conf);
        test.testInteger(conf);
        test.testIntegerN(conf);
        test.testIntegerBad(conf);
        test.testFloat(conf);
        test.testDouble(conf);
        test.testMapOneCol(conf);
        test.testMapMulCol2(conf);
        test.testMapMulCol(conf);
        test.testBag(conf);
        test.testBagMulti(conf);
        test.testMixedTypes(conf);
        return 0;

    }

    /**
     * ToolRunner applies generic Hadoop options to the Configuration, passes the remaining
     * arguments to run(String[]) and returns its value.
     */
    public static void main(String[] args) throws Exception {
        int res = ToolRunner.run(new Configuration(),
                new TestJuteSequenceFileValidProjection(), args);
        // res is 0 whenever run(String[]) completes, since it returns no other value; failures
        // surface as thrown exceptions or errors instead.
        System.out.println("res: " + res);
    }
}
