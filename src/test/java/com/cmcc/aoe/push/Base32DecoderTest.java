/*
 * Tests Base32Decoder.decodeString on unpadded input in both upper and lower case. It also checks
 * that '=' padding and a final group with leftover bits raise UnsupportedEncodingException.
 */
package com.cmcc.aoe.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.UnsupportedEncodingException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Base32DecoderTest {

    @Test
    public void decodesAPushPropertyInEitherCase() throws Exception {
        assertEquals("{\"a\":1}", Base32Decoder.decodeString("PMRGCIR2GF6Q"));
        assertEquals("foobar", Base32Decoder.decodeString("mzxw6ytboi"));
    }

    @Test
    public void rejectsPaddingAndLeftoverBits() {
        // Seven characters hold 35 bits, which is four whole bytes with three bits left over.
        for (String bad : new String[] {"MZXW6===", "MZXW6YR"}) {
            try {
                Base32Decoder.decodeString(bad);
                fail(bad);
            } catch (UnsupportedEncodingException expected) {
            }
        }
    }
}
