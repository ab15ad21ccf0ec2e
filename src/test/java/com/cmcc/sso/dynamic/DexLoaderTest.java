/*
 * Runs DexLoader.extractAndLoad under Robolectric with the asset name sso_config.jar, then asserts
 * that no file of that name exists in the context's download directory afterwards.
 */
package com.cmcc.sso.dynamic;

import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.cmcc.sso.sdk.common.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DexLoaderTest {

    @Test
    public void aMissingAssetLeavesNoFileToInjectLater() {
        Context context = RuntimeEnvironment.getApplication();
        DexLoader.extractAndLoad(context, "sso_config.jar");
        assertFalse(new File(Config.getContextDownloadDir(context), "sso_config.jar").exists());
    }
}
