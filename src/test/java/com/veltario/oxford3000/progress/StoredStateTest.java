package com.veltario.oxford3000.progress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoredStateTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void userDataAndProgressDataSurviveSaveAndLoad() {
        UserData.instance.setKDays(8);
        UserData.saveToFile(context);
        UserData.instance.setKDays(5);
        assertEquals(8, UserData.loadFromFile(context).getKDays());

        ProgressData.instance.setWordTotal(42);
        ProgressData.save(context);
        ProgressData.instance.setWordTotal(0);
        assertEquals(42, ProgressData.load(context).getWordTotal());
    }

    @Test
    public void userSettingsAreKeptInTheUserDatabase() {
        assertFalse(UserData.instance.isIntroDone(context));
        assertTrue(UserData.instance.isLevelEnabled(context, "a1"));
        assertFalse(UserData.instance.isLevelEnabled(context, "b1"));
        UserData.instance.saveIntroDone(context, true);
        UserData.instance.saveLangLevelChoice(context, "b2", true);
        assertTrue(UserData.instance.isIntroDone(context));
        assertTrue(UserData.instance.isLangLevelChoice(context, "b2"));
    }
}
