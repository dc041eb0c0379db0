package com.privinex.coletto.lib;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.privinex.coletto.ColettoApplication;

import jp.co.weltalin.android.yssens.YSSensCore;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja")
public class SmartSensorStartTest {

    @Test
    public void theAppStartsTheSensorWithItsBatchParams() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ColettoApplication);
        assertTrue(YSSensCore.sent.toString(), YSSensCore.sent.contains("start YOUR_APP_SPACE_ID"));
        assertTrue(YSSensCore.sent.contains("batch service=com.privinex.coletto"));
        assertTrue(YSSensCore.sent.contains("batch opttype=smartphone"));
    }
}
