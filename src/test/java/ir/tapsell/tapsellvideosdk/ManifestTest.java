/*
 * Checks, under Robolectric, that the app runs as package com.fentedex.tgmw.cb and that its
 * PackageManager knows the C2D_MESSAGE permission.
 */
package ir.tapsell.tapsellvideosdk;

import static org.junit.Assert.assertEquals;

import android.content.pm.PackageManager;

import com.fentedex.tgmw.cb.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {
    @Test
    public void theAppDeclaresItsC2dMessagePermission() throws Exception {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        assertEquals("com.fentedex.tgmw.cb", RuntimeEnvironment.getApplication().getPackageName());
        // getPermissionInfo throws NameNotFoundException for a permission that is not declared, so
        // an undeclared permission fails the test before the comparison.
        assertEquals(Manifest.permission.C2D_MESSAGE,
                     packageManager.getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0).name);
    }
}
