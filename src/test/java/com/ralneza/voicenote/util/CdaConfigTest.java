/*
 * Checks CdaConfig under Robolectric: initialising with no profile leaves a preset carrier name
 * and reports no network check. It also checks that the private profile parser, reached by
 * reflection, copies each tag's text into a ProfileInfo field, leaves absent tags null and gives
 * null for malformed XML.
 */
package com.ralneza.voicenote.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class CdaConfigTest {

    private static CdaConfig.ProfileInfo parse(String xml) {
        // parseProfileInfo is private, so it is called through ReflectionHelpers with its String
        // parameter type given explicitly so the method can be found.
        return ReflectionHelpers.callStaticMethod(CdaConfig.class, "parseProfileInfo",
                ClassParameter.from(String.class, xml));
    }

    @Test
    public void networkCheckFollowsResourceFlagAndMissingProfileChangesNothing() {
        // The carrier is preset before init so the test can see that init, finding no profile,
        // leaves the field as it was.
        ReflectionHelpers.setStaticField(CdaConfig.class, "mCarrierName", "CMCC");
        CdaConfig.initCdaConfigure(RuntimeEnvironment.getApplication());
        assertEquals("CMCC", ReflectionHelpers.getStaticField(CdaConfig.class, "mCarrierName"));
        assertFalse(CdaConfig.isNeedCheckNetwork(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void profileTagsTakeTheirText() {
        // The lowercase carrier tag is read just as the capitalised Brand and Locale tags are.
        CdaConfig.ProfileInfo info = parse(
                "<Profile><Brand>Acme</Brand><carrier>China Unicom</carrier><Locale>CHINA</Locale></Profile>");
        assertEquals("Acme", info.brand);
        assertEquals("China Unicom", info.carrier);
        assertEquals("CHINA", info.locale);

        info = parse("<Profile><Brand>Acme</Brand></Profile>");
        assertNull(info.carrier);
        // The closing tag does not match the opening Brand tag, so the XML is malformed and the
        // whole result is null rather than a partial record.
        assertNull(parse("<Profile><Brand>Acme</Carrier></Profile>"));
    }
}
