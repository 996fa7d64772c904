/*
 * Pins down what SystemInfoUtils returns under Robolectric. Each test sets up device state (DCIM
 * files with fixed times, an ANDROID_ID, a SIM state, a package signature or a vendor datetime
 * file) and then asserts the exact strings or JSON the utility gives back. setUp switches the
 * default time zone to UTC before every test and tearDown restores it, because the checked date
 * strings are formatted in the default zone. The last tests cover the getprop reader and the
 * command runner.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SystemInfoUtilsTest {

    // 2020-01-01 00:00:00 UTC
    private static final long NEW_YEAR_2020 = 1577836800000L;

    /**
     * JUnit creates a fresh directory for each test and deletes it afterwards, which keeps
     * getFileSort's input isolated.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private TimeZone defaultZone;

    @Before
    public void setUp() {
        // Saved so that tearDown can restore whatever zone the JVM had; without it, later tests in
        // the same JVM would keep running in UTC.
        defaultZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(defaultZone);
    }

    private static File dcim() {
        return new File(Environment.getExternalStorageDirectory(), "DCIM");
    }

    /**
     * Creates any missing parent directories and the file, then sets its modification time; a file
     * that already exists is kept and only retimed.
     */
    private static File touch(File file, long time) throws IOException {
        file.getParentFile().mkdirs();
        file.createNewFile();
        file.setLastModified(time);
        return file;
    }

    /**
     * Replaces the app's signatures with a single certificate built from the given bytes, which
     * getSign and getSystemInfoJson then hash.
     */
    private void sign(byte[] certificate) {
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .signatures = new Signature[] {new Signature(certificate)};
    }

    @Test
    public void checkResetTimeDifference_givesOldestAndNewestInDcim() throws Exception {
        // mid.jpg is one hour after the oldest file and is created last, and it must not appear:
        // only the oldest and the newest times are reported.
        File oldest = touch(new File(dcim(), "old.jpg"), NEW_YEAR_2020);
        touch(new File(dcim(), "new.jpg"), NEW_YEAR_2020 + 86400000L);
        touch(new File(dcim(), "mid.jpg"), NEW_YEAR_2020 + 3600000L);

        JSONArray times = new JSONArray(SystemInfoUtils.checkResetTimeDifference());

        assertEquals(2, times.length());
        // The first entry is keyed by the oldest file's absolute path and the second by the newest
        // file's bare name. Values use yyyy/MM/dd HH:mm:ss in the default zone, here UTC, so
        // NEW_YEAR_2020 plus one day reads 2020/01/02 00:00:00.
        assertEquals("2020/01/01 00:00:00", times.getJSONObject(0).getString(oldest.getAbsolutePath()));
        assertEquals("2020/01/02 00:00:00", times.getJSONObject(1).getString("new.jpg"));
    }

    @Test
    public void checkResetTimeDifference_emptyOrMissingDcim() throws Exception {
        // With no DCIM directory at all, the result is an empty JSON array.
        assertEquals("[]", SystemInfoUtils.checkResetTimeDifference());

        dcim().mkdirs();
        dcim().setLastModified(NEW_YEAR_2020);
        // An empty DCIM still yields two entries, and both are keyed by the directory's own path
        // and carry its own time.
        JSONArray times = new JSONArray(SystemInfoUtils.checkResetTimeDifference());

        assertEquals(2, times.length());
        for (int i = 0; i < 2; i++) {
            assertEquals("2020/01/01 00:00:00", times.getJSONObject(i).getString(dcim().getAbsolutePath()));
        }
    }

    @Test
    public void getFileSort_listsPlainFilesRecursivelyNewestFirst() throws Exception {
        File a = touch(new File(folder.getRoot(), "a.txt"), NEW_YEAR_2020);
        File b = touch(new File(folder.getRoot(), "sub/b.txt"), NEW_YEAR_2020 + 3000);
        File c = touch(new File(folder.getRoot(), "c.txt"), NEW_YEAR_2020 + 2000);

        List<File> sorted = SystemInfoUtils.getFileSort(folder.getRoot().getAbsolutePath());

        // The sub directory is searched but not listed itself, and files come newest first: b
        // (+3000 ms), then c (+2000 ms), then a.
        assertEquals(Arrays.asList(b, c, a), sorted);
    }

    @Test
    public void isDeviceInVPN_followsInterfaceNames() {
        boolean expected = false;
        // The expected value comes from the host's own interface names, so the test holds whether
        // or not a tun or ppp interface exists there.
        for (String name : new File("/sys/class/net").list()) {
            expected |= name.contains("tun") || name.contains("ppp");
        }

        assertEquals(expected, SystemInfoUtils.isDeviceInVPN());
    }

    @Test
    public void getDevicesId_readsAndroidId() {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");

        assertEquals("9774d56d682e549c", SystemInfoUtils.getDevicesId(context));
    }

    @Test
    public void hasSimCard_isFalseOnlyForAbsentOrUnknownSim() {
        TelephonyManager telephonyManager = context.getSystemService(TelephonyManager.class);

        // Only READY is checked as giving true; ABSENT and UNKNOWN must both give false.
        shadowOf(telephonyManager).setSimState(TelephonyManager.SIM_STATE_READY);
        assertTrue(SystemInfoUtils.hasSimCard(context));
        shadowOf(telephonyManager).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertFalse(SystemInfoUtils.hasSimCard(context));
        shadowOf(telephonyManager).setSimState(TelephonyManager.SIM_STATE_UNKNOWN);
        assertFalse(SystemInfoUtils.hasSimCard(context));
    }

    @Test
    public void getFactoryResetTime_shiftsByRawOffsetAndIsNullWithoutReadableFile() throws Exception {
        File vendor = new File("/mnt/vendor");
        // mkdirs returns true only when it created the directory, which tells the finally block
        // whether it may remove the directory again.
        boolean madeVendor = vendor.mkdirs();
        File datetime = new File(vendor, "datetime.txt");
        try (FileWriter writer = new FileWriter(datetime)) {
            writer.write("2020-01-01T00:00:00");
        }
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
            // The file's time is read as UTC and shifted by the zone's raw offset. Midnight in New
            // York in January becomes 19:00 the previous day at -05:00, and Kolkata's +05:30 gives
            // 05:30.
            assertEquals("2019-12-31T19:00:00.000-05:00", SystemInfoUtils.getFactoryResetTime());
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
            assertEquals("2020-01-01T05:30:00.000+05:30", SystemInfoUtils.getFactoryResetTime());
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
            assertEquals("2020-01-01T00:00:00.000+00:00", SystemInfoUtils.getFactoryResetTime());
            datetime.delete();
            // Replacing the file with a directory of the same name leaves nothing readable as text
            // at that path, and the method must return null.
            datetime.mkdir();
            assertNull(SystemInfoUtils.getFactoryResetTime());
        } finally {
            datetime.delete();
            if (madeVendor) {
                vendor.delete();
            }
        }

        // After cleanup nothing exists at the path, which also gives null.
        assertNull(SystemInfoUtils.getFactoryResetTime());
    }

    @Test
    public void getSign_hashesFirstSignature() throws Exception {
        sign("abc".getBytes("US-ASCII"));

        // The result is a JSON object of colon-separated uppercase hex digests of the certificate
        // bytes, here the three ASCII bytes of abc.
        JSONObject sign = new JSONObject(SystemInfoUtils.getSign(context));

        assertEquals("A9:99:3E:36:47:06:81:6A:BA:3E:25:71:78:50:C2:6C:9C:D0:D8:9D", sign.getString("SHA1"));
        assertEquals("90:01:50:98:3C:D2:4F:B0:D6:96:3F:7D:28:E1:7F:72", sign.getString("MD5"));
        assertEquals("BA:78:16:BF:8F:01:CF:EA:41:41:40:DE:5D:AE:22:23:B0:03:61:A3:96:17:7A:9C:B4:10:FF:61:F2:00:15:AD",
                sign.getString("SHA256"));
    }

    @Test
    public void getSystemInfoJson_gathersEverything() throws Exception {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        sign("abc".getBytes("US-ASCII"));

        JSONObject info = new JSONObject(SystemInfoUtils.getSystemInfoJson(context));

        // times is a string holding a positive number; fileModifyTime is empty because this test
        // creates no DCIM, and gsm.network.type matches the value getProp reads.
        assertTrue(Long.parseLong(info.getString("times")) > 0);
        assertEquals("9774d56d682e549c", info.getString("deviceId"));
        assertEquals(SystemInfoUtils.isDeviceInVPN(), info.getBoolean("isVPN"));
        assertTrue(info.getJSONObject("sign").has("SHA256"));
        assertTrue(info.getJSONObject("sysInfo").has("systemModel"));
        JSONObject cpuinfo = info.getJSONObject("cpuinfo");
        assertTrue(cpuinfo.getInt("cpu_num") >= 1);
        assertTrue(cpuinfo.getJSONObject("model_info").has("processor"));
        assertTrue(info.getJSONObject("memoryInfo").getString("MemTotal").endsWith("kB"));
        assertEquals("[]", info.getJSONArray("fileModifyTime").toString());
        assertEquals("LTE", info.getJSONObject("sysInfoConf").getString("gsm.network.type"));
    }

    @Test
    public void getProp_readsEachNameThroughTheCommand() throws Exception {
        JSONObject props = new JSONObject(SystemInfoUtils.getProp("getprop"));

        // Exactly eight property names are read, and two of them come back as unknown.
        assertEquals(8, props.length());
        assertEquals("2", props.getString("dalvik.vm.bg-dex2oat-threads"));
        assertEquals("unknown", props.getString("debug.atrace.tags.enableflags"));
        assertEquals("1", props.getString("gsm.current.phone-type"));
        assertEquals("LTE", props.getString("gsm.network.type"));
        assertEquals("ChinaMobile", props.getString("gsm.operator.alpha"));
        assertEquals("READY", props.getString("gsm.sim.state"));
        assertEquals("stopped", props.getString("init.svc.adbd"));
        assertEquals("unknown", props.getString("persist.radio.ap_hw_mbn_count"));
    }

    @Test
    public void exeADB_joinsOutputLinesAndGivesEmptyForNoCommand() {
        // The Java string passes backslash-n to printf, which prints two lines; exeADB joins the
        // output lines with no separator, giving onetwo.
        assertEquals("onetwo", SystemInfoUtils.exeADB("printf one\\ntwo\\n"));
        // An empty command yields an empty string.
        assertEquals("", SystemInfoUtils.execByRuntime(""));
    }
}
