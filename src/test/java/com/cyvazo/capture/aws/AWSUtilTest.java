/*
 * Checks that AWSUtil maps region text to a Regions constant, falling back to US_EAST_1 for
 * unknown text, and formats byte counts as KB or MB text with two decimals.
 */
package com.cyvazo.capture.aws;

import static org.junit.Assert.assertEquals;

import com.amazonaws.regions.Regions;

import org.junit.Test;

public class AWSUtilTest {

    @Test
    public void regionsFromServerText() {
        assertEquals(Regions.EU_WEST_2, AWSUtil.awsRegion("eu-west-2"));
        assertEquals(Regions.AP_SOUTH_1, AWSUtil.awsRegion(AWSUtil.removeSmallChar("AP-South-1")));
        assertEquals(Regions.US_EAST_1, AWSUtil.awsRegion("mars-1"));
        assertEquals("ab-", AWSUtil.removeSmallChar("AB-"));
    }

    @Test
    public void byteSizes() {
        assertEquals(String.format("%.2f KB", 0.29296875), AWSUtil.getBytesString(300));
        assertEquals(String.format("%.2f MB", 1.0), AWSUtil.getBytesString(1024 * 1024));
        // 512 << 40 bytes is 512 TB, beyond every handled unit, so the text is empty.
        assertEquals("", AWSUtil.getBytesString(512L << 40));
    }
}
