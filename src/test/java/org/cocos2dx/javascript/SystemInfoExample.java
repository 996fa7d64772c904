/*
 * Builds a Robolectric phone with an ANDROID_ID, a signing certificate and two DCIM photos one day
 * apart. It then prints what SystemInfoUtils reports for that phone: the combined JSON, SIM
 * presence, the factory reset time and the DCIM file list. Nothing is asserted, so the output is
 * only for reading.
 */
package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// What the game gets on a phone that Robolectric stands in for: mvn -q test -Dtest=SystemInfoExample
@RunWith(RobolectricTestRunner.class)
public class SystemInfoExample {

    @Test
    public void printWhatTheGameGets() throws Exception {
        // The phone's part: an ANDROID_ID, the app's signing certificate and two photos in DCIM.
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // Robolectric's mutable package info lets the example replace the app's signatures with
        // one certificate, which getSystemInfoJson hashes into its "sign" object.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .signatures = new Signature[] {new Signature("example certificate".getBytes("US-ASCII"))};
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dcim.mkdirs();
        new File(dcim, "IMG_0001.jpg").createNewFile();
        // Setting the first photo back one day (86400000 ms) gives the two files different times,
        // so the newest-first order from getFileSort shows in the output.
        new File(dcim, "IMG_0001.jpg").setLastModified(System.currentTimeMillis() - 86400000L);
        new File(dcim, "IMG_0002.jpg").createNewFile();

        // The game's part.
        System.out.println("getSystemInfoJson: " + SystemInfoUtils.getSystemInfoJson(context));
        System.out.println("hasSimCard: " + SystemInfoUtils.hasSimCard(context));
        // Prints null unless /mnt/vendor/datetime.txt exists as a readable file on the machine
        // that runs the example.
        System.out.println("getFactoryResetTime: " + SystemInfoUtils.getFactoryResetTime());
        System.out.println("getFileSort(DCIM): " + SystemInfoUtils.getFileSort(dcim.getAbsolutePath()));
    }
}
