/*
 * Checks that calculateMd5 gives lowercase hex digests, including for the empty string, and that
 * copyStream copies 20000 random bytes unchanged; seed 1 makes the data the same on every run.
 */
package com.zalvera.nativeservices.tools;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToolsHelperTest {
    @Test
    public void md5AndStreamCopy() throws Exception {
        assertEquals("5d41402abc4b2a76b9719d911017c592", ToolsHelper.calculateMd5("hello"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", ToolsHelper.calculateMd5(""));
        byte[] data = new byte[20000];
        new Random(1).nextBytes(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ToolsHelper.copyStream(new ByteArrayInputStream(data), out);
        assertArrayEquals(data, out.toByteArray());
    }
}
