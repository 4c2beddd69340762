/*
 * Expects Encrypt to turn mixed Chinese and ASCII text into a non-empty cipher string and back
 * under one key, and to give an empty result, not an exception, under another.
 */
package com.selvolio.mobile.cau.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class EncryptTest {

    @Test
    public void desRoundTrip() throws Exception {
        Encrypt encrypt = new Encrypt();
        encrypt.setSecretKey("test-key-123");
        encrypt.setEncString("课程表 timetable");
        String secret = encrypt.getStrMi();
        assertNotEquals("", secret);

        encrypt.setDesString(secret);
        assertEquals("课程表 timetable", encrypt.getStrM());

        encrypt.setSecretKey("other-key-456");
        encrypt.setDesString(secret);
        assertEquals("", encrypt.getStrM());
    }
}
