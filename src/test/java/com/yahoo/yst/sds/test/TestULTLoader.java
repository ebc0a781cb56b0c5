/*
 * Runs a Pig script in MapReduce mode that loads a dataset with ULTLoader, takes the value under
 * key query_term from the map in field 0, and stores it in /tmp/ulttest.
 */
package com.yahoo.yst.sds.test;

import com.yahoo.yst.sds.ULT.ULTLoader;

import org.apache.pig.ExecType;
import org.apache.pig.PigServer;
import org.junit.Test;

public class TestULTLoader {

    @Test
    public void testULTLoader() throws Exception {
        PigServer pig = new PigServer(ExecType.MAPREDUCE);
        pig.registerQuery("a = load '/data/SDS/data/search_US/20070430/18025/view/YS72'"
                + " using " + ULTLoader.class.getName() + "();");
        pig.registerQuery("b = foreach a generate $0#'query_term';");
        pig.store("b", "/tmp/ulttest");
    }

}
