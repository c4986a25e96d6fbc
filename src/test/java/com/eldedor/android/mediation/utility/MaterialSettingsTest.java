package com.eldedor.android.mediation.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings go through the plug-in's content provider, so every instance sees the same values. */
@RunWith(RobolectricTestRunner.class)
public class MaterialSettingsTest {

    @Test
    public void valuesWrittenByOneInstanceAreReadByAnother() {
        Context context = RuntimeEnvironment.getApplication();
        MaterialSettings before = new MaterialSettings(context);
        assertNull(before.getMediationConfig(801));
        assertEquals(MaterialSettings.AUTO_CACHE_NONE, before.getAutoCacheStatus(801));

        Robolectric.setupContentProvider(SharedPreferenceContentProvider.class, "com.eldedor.android.mediation");
        MaterialSettings writer = new MaterialSettings(context);
        writer.setMediationConfig(801, "{}");
        writer.setAutoCacheEnabled(801, false);
        writer.setFunctionConfigUpdateTime(801, 1234L);
        writer.setSwitch(9, MaterialSettings.SWITCH_OFF);
        writer.setSwitchTransBack("back");

        MaterialSettings reader = new MaterialSettings(context);
        assertEquals("{}", reader.getMediationConfig(801));
        assertNull(reader.getMediationConfig(802));
        assertEquals(MaterialSettings.AUTO_CACHE_OFF, reader.getAutoCacheStatus(801));
        assertEquals(1234L, reader.getFunctionConfigUpdateTime(801));
        assertEquals(MaterialSettings.SWITCH_OFF, reader.getSwitch(9));
        assertEquals(MaterialSettings.SWITCH_UNKNOWN, reader.getSwitch(10));
        assertEquals("back", reader.getSwitchTransBack());

        writer.setMediationConfig(801, null);
        assertNull(reader.getMediationConfig(801));
    }
}
