/*
 * Gathers facts about the Android device and the running app and packs them as JSON text, with
 * getSystemInfoJson assembling the full report. Each collector builds its own JSONObject or
 * JSONArray and returns it serialized. The aggregator parses each string back into a nested node
 * under a fixed key. Sources are build constants, secure settings, the package manager, network
 * interfaces, files under /proc, modification times in the external DCIM folder, and getprop
 * output read from spawned processes. No mutable state is shared, and each call builds fresh
 * objects.
 */
package org.cocos2dx.javascript;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemInfoUtils {

    public static final String TAG = SystemInfoUtils.class.getSimpleName() + " - ";

    // 获取当前时间到重置设备时间的时间差
    public static String checkResetTimeDifference() {

        // 创建要返回的JSON字符串
        JSONArray fileTimes = new JSONArray();

        // Any exception inside this block leaves fileTimes empty. JSONArray.put cannot fail, so
        // the result is either "[]" or a two-element array.
        try {
            // 获得外部存储器的根路径
            File file = Environment.getExternalStorageDirectory();

            // 拼接根路径和指定文件夹的路径
            File file2 = new File(file.getAbsolutePath() + "/DCIM"); // 如果没有权限不能获取，抛异常

            // 搜索该路径下所有文件
            File[] files = file2.listFiles();

            // 根据lastModified进行正序排序
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    // Ascending by modification time, so index 0 is the oldest entry and the last
                    // index is the newest. Subfolders take part in the sort just like files.
                    return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified()); // 正序
                }
            });

            // 创建最开始的文件和最后修改文件的JSON字符串
            JSONObject firstObj = new JSONObject();
            JSONObject lastObj = new JSONObject();

            // The two objects are keyed differently: the oldest by absolute path, the newest by
            // bare name, e.g. [{"/…/DCIM/Camera":"…"},{"IMG_1.jpg":"…"}]. An empty folder yields
            // two objects, both keyed by the DCIM path and both carrying the folder's own time.
            if (files.length > 0) {
                String oldestMTime = getFileLastModifiedTime(files[0]);   //最开始的时间
                String latestMTime = getFileLastModifiedTime(files[files.length - 1]); //最后修改的时间
                firstObj.put(files[0].getAbsolutePath(), oldestMTime);
                lastObj.put(files[files.length - 1].getName(), latestMTime);
            } else {
                String oldestMTime = getFileLastModifiedTime(file2);
                firstObj.put(file2.getAbsolutePath(), oldestMTime);
                lastObj.put(file2.getAbsolutePath(), oldestMTime);
            }

            fileTimes.put(firstObj);
            fileTimes.put(lastObj);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return fileTimes.toString();
    }

    // 获取文件时间
    public static String getFileLastModifiedTime(File f) {

        // 拿到实例
        Calendar ca = Calendar.getInstance();

        // File.lastModified gives 0 when the file is missing or unreadable, and 0 formats as the
        // epoch in the device's zone.
        long time = f.lastModified();
        // 格式化日期
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

        // 设置日历时间为给定的时间
        ca.setTimeInMillis(time);

        // The formatter uses its own default time zone and locale, and the pattern is a 24-hour
        // clock. The Calendar only carries the millisecond value over to a Date.
        String res = formatter.format(ca.getTime());
        return res;
    }

    // 获取按修改时间倒序排列的文件列表
    public static List<File> getFileSort(String path) {
        // getFiles collects every non-directory file below path, depth first. The comparator then
        // puts newer files first: modification times 5 and 9 come out as [9, 5], and equal times
        // keep no particular order.
        List<File> list = getFiles(path, new ArrayList<File>());

        // An empty list is returned as is, without sorting.
        if (list != null && list.size() > 0) {
            Collections.sort(list, new Comparator<File>() {
                @Override
                public int compare(File file, File newFile) {
                    if (file.lastModified() < newFile.lastModified()) {
                        return 1;
                    } else if (file.lastModified() == newFile.lastModified()) {
                        return 0;
                    } else {
                        return -1;
                    }

                }
            });

        }

        return list;
    }

    // 获取文件
    public static List<File> getFiles(String realpath, List<File> files) {
        // Results accumulate in the caller's list, and the same list comes back, so all recursive
        // calls share one list. A path that is a plain file or does not exist adds nothing, not
        // even itself.
        File realFile = new File(realpath);

        if (realFile.isDirectory()) {
            // This is null for unreadable directories, which are skipped.
            File[] subfiles = realFile.listFiles();
            if (subfiles == null) {
                return files;
            }

            for (File file : subfiles) {
                if (file.isDirectory()) {
                    getFiles(file.getAbsolutePath(), files);
                } else {
                    files.add(file);
                }
            }
        }
        return files;
    }

    // 获取开机以来的时间
    private static String getTimes() {
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // elapsedRealtime is milliseconds since boot, counting deep sleep. A zero reading is
        // reported as "1", so the text is never "0".
        return elapsedRealtime == 0 ? "" + 1 : "" + elapsedRealtime;
    }

    // 获取设备是否在VPN中
    public static boolean isDeviceInVPN() {
        try {
            // Interface names are matched by substring, so "tun0" or "ppp0" count as VPN. Any
            // exception, including enumeration failure, ends in false.
            List<NetworkInterface> networkInterfaceList = Collections.list(NetworkInterface.getNetworkInterfaces());

            for (NetworkInterface ni : networkInterfaceList) {
                if (ni.getName().contains("tun")
                        || ni.getName().contains("ppp")
                        || ni.getName().contains("pptp")) {
                    return true;
                }
            }

            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Asks the connectivity service whether the active network carries VPN transport. Unlike
     * isDeviceInVPN, this does not depend on interface naming.
     */
    private static boolean hasVpnTransport(Context context) {

        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities networkCapabilities = connectivityManager
                .getNetworkCapabilities(connectivityManager.getActiveNetwork());
        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            return true;
        }

        return false;
    }

    // 获取设备品牌
    private static String getDeviceBrand() {
        return android.os.Build.BRAND;
    }

    // 获取安卓Id
    public static String getDevicesId(Context context) {
        // ANDROID_ID is read from secure settings and returned unchanged.
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return deviceId;
    }

    // 获取并判断SIM卡
    public static boolean hasSimCard(Context context) {
        TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        int simState = telephonyManager.getSimState();
        boolean result = true;

        // Only ABSENT and UNKNOWN mean no card. Every other state, such as PIN-locked or not
        // ready, counts as present.
        switch (simState) {
            case TelephonyManager.SIM_STATE_ABSENT:
                result = false; // 没有SIM卡
                break;
            case TelephonyManager.SIM_STATE_UNKNOWN:
                result = false;
                break;
        }

        return result;
    }

    // 获取恢复出厂设置的时间
    public static String getFactoryResetTime() {
        String mResult = null;
        FileReader mFileReader = null;
        BufferedReader mBufferReader = null;

        // 获取文件/mnt/vendor/datetime.txt
        File dateFile = new File("/mnt/vendor/datetime.txt");

        // When the file is missing the method returns null. A read or parse failure also returns null.
        if (dateFile.exists()) {
            try {
                mFileReader = new FileReader(dateFile);
                mBufferReader = new BufferedReader(mFileReader);
                StringBuilder dates = new StringBuilder();
                String text;
                // Lines are joined with no separator, so a multi-line file becomes one string
                // before parsing.
                while ((text = mBufferReader.readLine()) != null) {
                    dates.append(text);
                }
                mResult = dates.toString();

            } catch (Exception e) {
                return null;
            } finally {
                try {
                    if (mBufferReader != null) {
                        mBufferReader.close();
                    }
                    if (mFileReader != null) {
                        mFileReader.close();
                    }
                } catch (Exception e) {
                }
            }

            // getRawOffset is the zone's standard offset and excludes daylight saving.
            TimeZone mTimeZone = Calendar.getInstance().getTimeZone();

            String formDate = "0";

            try {
                SimpleDateFormat sdf = new
                        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

                long c = 0;

                if (mResult != null) {
                    // The text is parsed in the default zone, the raw offset is added, and the
                    // result is formatted in the default zone again. At +05:30 (19,800,000 ms),
                    // file text "…T10:00:00" becomes "…T15:30:00".
                    c = sdf.parse(mResult).getTime();
                }

                c += mTimeZone.getRawOffset();
                Date date = new Date();
                date.setTime(c);
                formDate = sdf.format(date);

                // The raw offset in milliseconds; it only picks the sign below.
                long diff = mTimeZone.getRawOffset();
                sdf = new SimpleDateFormat("HH:mm");

                // The size of the raw offset, formatted in UTC, is the "HH:mm" text, e.g. 05:30.
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                // The absolute offset is formatted as a UTC time of day, so 19,800,000 ms becomes
                // "05:30" and -10,800,000 ms becomes "03:00". The sign comes from diff, giving
                // "…T15:30:00.000+05:30".
                date.setTime(Math.abs(mTimeZone.getRawOffset()));
                String timeZone = sdf.format(date);

                StringBuffer result = new StringBuffer();

                // A zero offset takes the "+" branch.
                if (diff >= 0) {
                    result.append(formDate + ".000+" + timeZone);
                } else {
                    result.append(formDate + ".000-" + timeZone);
                }

                mResult = result.toString();
            } catch (Exception e) {
                // Any parse or format failure discards the raw text, and null is returned.
                mResult = null;
            }
        }

        return mResult;
    }

    // 计算摘要并转为以冒号分隔的大写十六进制字符串
    private static String toHexString(MessageDigest messageDigest, byte[] input) {
        // Masking with 0xFF stops sign extension, so byte -1 becomes 255 and then "FF". Single
        // digits are padded, so 0x0A gives "0A". Every byte is followed by a colon, including the
        // last, so callers drop the final character; a 16-byte MD5 gives 48 characters before
        // trimming.
        byte[] hashCode = messageDigest.digest(input);

        StringBuffer signBuffer = new StringBuffer();
        for (int i = 0; i < hashCode.length; i++) {
            String sn = Integer.toHexString(hashCode[i] & 0xFF).toUpperCase(Locale.US);
            if (sn.length() == 1) {
                signBuffer.append("0");
            }
            signBuffer.append(sn).append(":");
        }

        return signBuffer.toString();
    }

    /**
     * Builds {"SHA1":…, "MD5":…, "SHA256":…} over the first signing certificate, in that order. If
     * a later step throws, the keys already added remain in the returned JSON.
     */
    public static String getSign(Context context) {
        JSONObject jsonObj = new JSONObject();

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            byte[] signature = packageInfo.signatures[0].toByteArray();

            MessageDigest sha1 = MessageDigest.getInstance("SHA1");
            String signSha1 = toHexString(sha1, signature);
            jsonObj.put("SHA1", signSha1.substring(0, signSha1.length() - 1));
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            String signMd5 = toHexString(md5, signature);
            jsonObj.put("MD5", signMd5.substring(0, signMd5.length() - 1));
            MessageDigest sha256 = MessageDigest.getInstance("SHA256");
            String signSha256 = toHexString(sha256, signature);
            jsonObj.put("SHA256", signSha256.substring(0, signSha256.length() - 1));

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonObj.toString();
    }

    // 获取CPU信息
    private static String getCpuInfo(String path) {
        // Reads a /proc/cpuinfo-style file of "key: value" lines, grouped into blocks separated by
        // blank lines. cpu_num is the number of blocks that end in a blank line, and model_info is
        // the first such block. Trailing lines with no blank line after them are not counted.
        JSONObject jsonObj = new JSONObject();

        try {
            JSONArray arr;
            JSONObject jsObject = new JSONObject();
            arr = new JSONArray();

            String key, value;
            String temp = "";

            FileReader mFileReader = new FileReader(path);
            BufferedReader mBufferReader = new BufferedReader(mFileReader, 8192);

            while ((temp = mBufferReader.readLine()) != null) {
                // Splitting on ":" keeps only the text between the first and second colon. A line
                // ending in ":" keeps its key with an empty value.
                if (temp.contains(":")) {
                    String[] mem = temp.split(":");
                    key = mem[0].trim();
                    value = mem.length > 1 ? mem[1].trim() : "";
                    jsObject.put(key, value);
                }
                // A blank line closes one processor block, and the next block fills a new object.
                if ("".equals(temp)) {
                    arr.put(jsObject);
                    jsObject = new JSONObject();
                }
            }
            mBufferReader.close();

            jsonObj.put("cpu_num", arr.length());
            jsonObj.put("model_info", arr.get(0));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonObj.toString();

    }

    // 获取CPU信息2
    private static String[] getCpuInfo() {

        // Takes every whitespace-separated word of the first line from the third one on, each
        // followed by a space. It also takes the third word of the second line. The lines
        // "Processor : AArch64 rev 4" and "processor : 0" give {"AArch64 rev 4 ", "0"}.
        String path = "/proc/cpuinfo";
        String line = "";//一行一行地读
        String[] cpuInfo = {"", ""};  // 分别取自第一行和第二行
        String[] words;

        try {
            FileReader fileReader = new FileReader(path);
            BufferedReader bufferedReader = new BufferedReader(fileReader, 8192);

            line = bufferedReader.readLine();

            words = line.split("\\s+");
            for (int i = 2; i < words.length; i++) {
                cpuInfo[0] = cpuInfo[0] + words[i] + " ";
            }

            line = bufferedReader.readLine();
            words = line.split("\\s+");
            cpuInfo[1] += words[2];

            bufferedReader.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return cpuInfo;
    }

    // 获取系统相关信息
    private static String getSystemLanguage() {
        // Gives only the language code of the default locale, such as "en" or "zh", without the
        // country.
        return Locale.getDefault().getLanguage();
    }

    private static String getSystemVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    private static String getSystemModel() {
        return android.os.Build.MODEL;
    }

    private static Locale[] getSystemLanguageList() {
        return Locale.getAvailableLocales();
    }

    /**
     * Reports four fields from the default locale and Build constants. A JSON failure leaves the
     * keys put so far.
     */
    private static String getVersionJson() {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("systemLanguage", SystemInfoUtils.getSystemLanguage());
            jsonObj.put("systemVersion", SystemInfoUtils.getSystemVersion());
            jsonObj.put("systemModel", SystemInfoUtils.getSystemModel());
            jsonObj.put("deviceBrand", SystemInfoUtils.getDeviceBrand());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObj.toString();
    }

    // 获取手机内存大小
    private static String getTotalMemory() {
        // A line is kept when its text contains any of the five names. The value keeps its unit,
        // so "MemTotal:   3876544 kB" is stored as "MemTotal" → "3876544 kB".
        JSONObject jsonObj = new JSONObject();
        FileReader mFileReader = null;

        try {
            String path = "/proc/meminfo";

            String temp = "";

            mFileReader = new FileReader(path);
            BufferedReader mBufferReader = new BufferedReader(mFileReader, 8192);

            String key, value;

            while ((temp = mBufferReader.readLine()) != null) {
                if (temp.contains(":")) {
                    if (temp.contains("MemTotal")
                            || temp.contains("MemAvailable")
                            || temp.contains("VmallocTotal")
                            || temp.contains("VmallocUsed")
                            || temp.contains("MemFree")) {
                        String[] mem = temp.split(":");
                        key = mem[0].trim();
                        value = mem[1].trim();
                        jsonObj.put(key, value);
                    }
                }
            }
            mBufferReader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonObj.toString();
    }

    // 判断是否为系统应用
    private static boolean isSystemApp(Context context, String packageName) {
        // Both pre-installed and updated system apps count as system. A failed package lookup
        // leaves false, so the package is treated as user-installed.
        boolean isSystemApp = false;
        PackageInfo pi = null;
        try {
            pi = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (pi != null) {
            // is system pre-install apk
            boolean isSysApp = (pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            // is system update apk
            boolean isSysUpd = (pi.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
            isSystemApp = isSysApp || isSysUpd;
        }

        return isSystemApp;
    }

    // 获取非系统应用
    private static List<String> getAppLists(Context context) {
        // Package names come back in the order the package manager lists them. A failure midway
        // returns the names gathered so far.
        List<String> mListAppInfo = new ArrayList<String>();

        try {
            PackageManager pm = context.getPackageManager();
            List<ApplicationInfo> listApplications = pm.getInstalledApplications(PackageManager.GET_META_DATA);

            for (ApplicationInfo app : listApplications) {
                if (!isSystemApp(context, app.packageName)) {
                    mListAppInfo.add(app.packageName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mListAppInfo;
    }

    // 汇总设备信息
    public static String getSystemInfoJson(Context context) {
        // Each collector's string is parsed back into JSON so that the report nests objects
        // instead of escaped strings. All steps share one try, so an exception at any key drops
        // that key and every key after it. getProp runs eight processes, so this call blocks until
        // they finish.
        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("times", getTimes());
            jsonObj.put("deviceId", getDevicesId(context));
            jsonObj.put("isVPN", isDeviceInVPN());
            jsonObj.put("sign", new JSONObject(getSign(context)));

            jsonObj.put("sysInfo", new JSONObject(getVersionJson()));
            jsonObj.put("cpuinfo", new JSONObject(getCpuInfo("/proc/cpuinfo")));
            jsonObj.put("memoryInfo", new JSONObject(getTotalMemory()));
            jsonObj.put("fileModifyTime", new JSONArray(checkResetTimeDifference()));
            jsonObj.put("sysInfoConf", new JSONObject(getProp("getprop")));

        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonObj.toString();
    }

    // 调用ADB命令
    public static String getProp(String command) {
        JSONObject jsonObj = new JSONObject();

        // One process is started per name, and each value is stored under the property name
        // itself.
        String[] arr = {
                "dalvik.vm.bg-dex2oat-threads",       // 配置参数
                "debug.atrace.tags.enableflags",      // 配置参数
                "gsm.current.phone-type",             // 手机类型
                "gsm.network.type",                   // 网络信息
                "gsm.operator.alpha",                 // 基站运营商名称
                "gsm.sim.state",                      // SIM卡状态
                "init.svc.adbd",                      // 设备是否开启USB调试
                "persist.radio.ap_hw_mbn_count",
        };
        String slice = "";
        try {
            for (int i = 0; i < arr.length; i++) {
                // With command "getprop", the executed text is, for example, "getprop
                // gsm.sim.state".
                slice = exeADB(command + " " + arr[i]);
                // Every space is removed, not only those at the ends. Empty output, from an unset
                // property or a failed command, is stored as "unknown".
                slice = slice.replace(" ", "").trim();
                jsonObj.put(arr[i], slice.equals("") ? "unknown" : slice);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonObj.toString();
    }

    //执行adb命令
    public static String exeADB(String command) {
        return execByRuntime(command);
    }

    //执行adb命令，通过java 运行时执行，
    public static String execByRuntime(String command) {
        Process process = null;
        InputStreamReader ir = null;
        BufferedReader stdInput = null;
        StringBuilder builder = null;
        try {
            // Runtime.exec(String) splits on whitespace without a shell, so pipes and quoting are
            // not interpreted. Only standard output is read, and its lines are joined with no
            // separator.
            process = Runtime.getRuntime().exec(command);
            ir = new InputStreamReader(process.getInputStream());
            stdInput = new BufferedReader(ir);
            String line = "";
            builder = new StringBuilder();
            while ((line = stdInput.readLine()) != null) {
                builder.append(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Returns whatever was read before the failure, or "" if it happened before the
            // builder existed. The finally block still runs first.
            return builder != null ? builder.toString() : "";
        } finally {
            if (ir != null) {
                try {
                    ir.close();
                } catch (Throwable e) {
                }
            }
            if (stdInput != null) {
                try {
                    stdInput.close();
                } catch (Throwable e) {
                }
            }
            if (process != null) {
                try {
                    process.destroy();
                } catch (Throwable e) {
                }
            }
        }
        // Reached after reading to end of stream. The finally block has already closed the readers
        // and destroyed the process.
        return builder.toString();
    }
}
