/*
 * Static helpers for an Android UI layer: screen-density adaptation, device-ID hashing,
 * date-string formatting and comparison, display-cutout detection, app version lookup, mapping
 * server-name tokens to codes and labels, number and contact masking, a custom update dialog,
 * clipboard copying and image saving. The methods work independently, with a few links:
 * setCustomDensity keeps two static fields across calls, getUniqueId uses toMD5, both
 * getAppVersionCode overloads use -1 for failure, formatNum uses the shared decimalFormat, and
 * hasNotchInScreen dispatches to four vendor probes.
 */
package com.galsatix.vpn.ui.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.allenliu.versionchecklib.v2.callback.CustomVersionDialogListener;
import com.blankj.utilcode.util.StringUtils;
import com.valvavio.jiasu.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class Utils {

    /**
     * This will achieve adaptation solution design that Android screen width layout 360dp
     *
     * @param application Application
     */
    public static void setCustomDensity(Application application) {
        // Get Display Metrics from current Application
        DisplayMetrics displayMetrics = application.getResources().getDisplayMetrics();

        // The zero check makes the first call capture the system's original density and scaled
        // density and register the font-scale listener once. Later calls reuse these cached
        // values, so the font ratio is always taken from the unmodified metrics.
        if (sNoncompatDensity == 0) {
            sNoncompatDensity = displayMetrics.density;
            sNoncompatScaledDensity = displayMetrics.scaledDensity;
            // Listen for character size changes
            application.registerComponentCallbacks(new ComponentCallbacks() {
                @Override
                public void onConfigurationChanged(Configuration newConfig) {
                    if (newConfig != null && newConfig.fontScale > 0) {
                        // Refreshes the cached scaled density after a font-size change. The new
                        // value reaches the display metrics only on the next setCustomDensity
                        // call.
                        sNoncompatScaledDensity = application.getResources().getDisplayMetrics().scaledDensity;
                    }
                }

                @Override
                public void onLowMemory() {
                }
            });
        }

        // Target density value
        final float targetDensity = displayMetrics.widthPixels / 360f; //Set width to 360dp
        // Keeps the user's font scale on top of the forced density. With a width of 1080 px,
        // density becomes 3.0 and densityDpi 480. If the original density was 2.75 and the scaled
        // density 3.1625 (ratio 1.15), the scaled density becomes 3.45.
        final float targetScaledDensity = targetDensity * (sNoncompatScaledDensity / sNoncompatDensity);
        final int targetDensityDpi = (int) (160 * targetDensity);

        // Set the target dp value to each property related to the dp in DisplayMetrics
        displayMetrics.density = targetDensity;
        displayMetrics.scaledDensity = targetScaledDensity;
        displayMetrics.densityDpi = targetDensityDpi;

        // The same three values are written again to the metrics returned by a second
        // getDisplayMetrics() call on the application resources.
        final DisplayMetrics systemDisplayMetrics = application.getResources().getDisplayMetrics();
        systemDisplayMetrics.density = targetDensity;
        systemDisplayMetrics.scaledDensity = targetScaledDensity;
        systemDisplayMetrics.densityDpi = targetDensityDpi;
    }

    /**
     * Original system density captured on the first setCustomDensity call; zero means it has not
     * been captured yet.
     */
    private static float sNoncompatDensity;
    private static float sNoncompatScaledDensity;


    /**
     * 时间格式化
     *
     * @return
     */
    public static String timeFormats(long seconds) {

        // For inputs under 60 the result is the seconds padded to two digits, e.g. 7 gives "07"
        // and 42 gives "42". Any input of 60 or more gives the fixed string "59".
        long min = seconds / 60;
        long second = seconds % 60;
        if (min > 0) {
            return String.format("59");
        } else {
            return String.format("%s", (second < 10 ? "0" + second : second));
        }

    }

    public static String getUniqueId(Context context) {
        // Concatenates ANDROID_ID with Build.SERIAL; a null ANDROID_ID becomes the text "null"
        // through string concatenation.
        String AndroidId = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        AndroidId = AndroidId + Build.SERIAL;
        // If MD5 is unavailable, the exception is printed and the raw concatenation is returned
        // instead of a hash.
        try {
            AndroidId = toMD5(AndroidId);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return AndroidId;
    }

    /**
     * Hashes the default-charset bytes of text and returns lowercase hex, two characters per byte,
     * so the result is always 32 characters. A byte 0x0A gives "a" from toHexString, and the
     * padding step turns it into "0a". text must be non-null.
     */
    @NonNull
    public static String toMD5(String text) throws NoSuchAlgorithmException {
        MessageDigest messageDigest;
        messageDigest = MessageDigest.getInstance("MD5");
        byte[] digest = messageDigest.digest(text.getBytes());
        StringBuilder hexString = new StringBuilder();
        for (byte aDigest : digest) {
            String byteHex = Integer.toHexString(aDigest & 0xFF);
            if (byteHex.length() < 2) {
                hexString.append(0);
            }
            hexString.append(byteHex);
        }
        return hexString.toString();
    }


    /**
     * 用于分割字符串的字符
     */
    private static final String SEP2 = "ssr://";

    /**
     * 将拼接在一起的 ssr:// 链接拆分为列表
     *
     * @param str
     * @return
     */
    public static ArrayList<String> StringToList(String str) {
        // Returns null, not an empty list, for null or empty input.
        if (str == null || str.equals("")) {
            return null;
        }
        str = str.substring(6);
        ArrayList<String> list = new ArrayList<>();
        String[] parts = str.split(SEP2);

        for (String part : parts) {
            list.add(SEP2 + part);
        }

        return list;

    }

    //0=解析失败  1=结束早于开始  2=时间相同  3=结束晚于开始
    @SuppressLint("SimpleDateFormat")
    public static int timeCompare(String start, String end) {
        // Both strings must match this pattern. A parse failure or null input leaves state at 0
        // because the exception is swallowed. An end one second before the start gives 1, equal
        // times give 2, and a later end gives 3.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Date startTime;
        Date endTime;
        int state = 0;

        try {
            startTime = sdf.parse(start);
            endTime = sdf.parse(end);

            if (endTime.getTime() < startTime.getTime()) {
                state = 1;
            } else if (endTime.getTime() == startTime.getTime()) {
                state = 2;
            } else if (endTime.getTime() > startTime.getTime()) {
                state = 3;
            }

        } catch (Exception e) {

        }
        return state;
    }


    /**
     * 获取当前系统时间
     *
     * @return
     */
    public static String getDate() {
        // Formats the current time in the default time zone with the same pattern that timeCompare
        // and getGDate parse.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis()));
    }


    /**
     * Shifts a "yyyy-MM-dd HH:mm:ss" string by days calendar days; days may be negative and month or
     * year rollover is handled by Calendar. On a parse failure it returns "".
     */
    public static String getGDate(String date, int days) {
        String time = "";
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {
            Date parsed = format.parse(date);
            // Calendar.getInstance and the formatter both use the default time zone, so parsing,
            // shifting and re-formatting all happen in one zone.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(parsed);
            calendar.add(Calendar.DATE, days);
            time = format.format(calendar.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return time;
    }

    /**
     * 检查是否有异形屏
     *
     * @param activity
     * @return
     */
    public static boolean hasNotchInScreen(Activity activity) {
        // On Android 9 and later, the cutout is read from the decor view's root insets, which
        // exist only once the view is attached to a window, so call this after the activity's
        // window is attached. Earlier versions dispatch on Build.MANUFACTURER to a vendor-specific
        // probe. An empty or unmatched manufacturer gives false.
        boolean result = false;
        //android P官方开始支持
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DisplayCutout displayCutout = activity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
            result = displayCutout != null;
        } else {
            String manufacturer = Build.MANUFACTURER;
            if (manufacturer.isEmpty()) {
                return false;
            }
            if (manufacturer.equalsIgnoreCase("HUAWEI")) {
                result = hasNotchHw(activity);
            } else if (manufacturer.equalsIgnoreCase("xiaomi")) {
                result = hasNotchXiaoMi(activity);
            } else if (manufacturer.equalsIgnoreCase("oppo")) {
                result = hasNotchOPPO(activity);
            } else if (manufacturer.equalsIgnoreCase("vivo")) {
                result = hasNotchVIVO(activity);
            }
        }
        return result;
    }

    /**
     * 判断vivo是否有刘海屏
     */
    private static boolean hasNotchVIVO(Activity activity) {
        // Calls a static method of a vendor framework class by reflection, passing a fixed feature
        // flag. If that class is missing or anything fails, the exception is printed and false is
        // returned.
        try {
            @SuppressLint("PrivateApi") Class<?> clz = Class.forName("android.util.FtFeature");
            Method get = clz.getMethod("isFeatureSupport", int.class);
            return (boolean) get.invoke(clz, 0x00000020);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 判断oppo是否有刘海屏
     */
    private static boolean hasNotchOPPO(Activity activity) {
        // Relies on a vendor-declared system feature string. Other devices simply report it as
        // absent, so no reflection or exception handling is needed.
        return activity.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }

    /**
     * 判断小米是否有刘海屏
     *
     * @param activity
     * @return
     */
    private static boolean hasNotchXiaoMi(Activity activity) {
        boolean ret = false;
        try {
            // android.os.SystemProperties is reached by reflection. A missing property yields the
            // default 0, and only the value 1 counts as a notch.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("getInt", String.class, int.class);
            ret = ((int) get.invoke(c, "ro.miui.notch", 0)) == 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 检测华为是否有刘海
     **/
    private static boolean hasNotchHw(Activity activity) {
        boolean ret = false;
        try {
            // Loads the vendor class through the activity's class loader. Unlike the other probes,
            // failures are swallowed silently and leave the result false.
            ClassLoader cl = activity.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            ret = (boolean) get.invoke(HwNotchSizeUtil);
        } catch (Exception e) {

        }
        return ret;
    }

    public static String getAppVersionName(Context context) {
        // Returns "" when the package lookup fails; the error is logged with an empty tag.
        String versionName = "";
        try {
            // ---get the package info---
            PackageManager pm = context.getApplicationContext().getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("", e.getMessage());
        }
        return versionName;
    }


    /**
     * Return the version code of application.
     *
     * @return the version code of application
     */
    public static int getAppVersionCode() {
        // Delegates with the package name of the application held by the utilcode library's Utils.
        return getAppVersionCode(com.blankj.utilcode.util.Utils.getApp().getPackageName());
    }

    /**
     * Return the version code of application.
     *
     * @param packageName The name of the package.
     * @return the version code of application
     * {@code -1} if the package name of {@code packageName} was not found
     */
    public static int getAppVersionCode(final String packageName) {
        // Blank or whitespace-only names return -1 before any query. This is the same value
        // returned for an unknown package or a null PackageInfo.
        if (StringUtils.isSpace(packageName)) return -1;
        try {
            PackageManager pm = com.blankj.utilcode.util.Utils.getApp().getPackageManager();
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            return pi == null ? -1 : pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return -1;
        }
    }


    public static String getDateToString(long milSecond) {
        // milSecond is milliseconds since the epoch, rendered in the default time zone with the
        // same pattern as getDate.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date(milSecond);
        return format.format(date);
    }


    /**
     * Checks the tokens in a fixed order and returns the first one contained anywhere in name, so
     * a name holding two tokens yields the earlier-listed one. name must be non-null, and no match
     * gives the fallback code zidong. getCountryName uses the same tokens in the same order, so
     * the two methods must be changed together to keep each code paired with its label.
     */
    public static String getCountry(String name) {

        if (name.indexOf("aierlan") != -1) {
            return "aierlan";
        } else if (name.indexOf("aodaliya") != -1) {
            return "aodaliya";
        } else if (name.indexOf("bolan") != -1) {
            return "bolan";
        } else if (name.indexOf("danmai") != -1) {
            return "danmai";
        } else if (name.indexOf("deguo") != -1) {
            return "deguo";
        } else if (name.indexOf("eluosi") != -1) {
            return "eluosi";
        } else if (name.indexOf("faguo") != -1) {
            return "faguo";
        } else if (name.indexOf("fenlan") != -1) {
            return "fenlan";
        } else if (name.indexOf("helan") != -1) {
            return "helan";
        } else if (name.indexOf("jianada") != -1) {
            return "jianada";
        } else if (name.indexOf("meiguo") != -1) {
            return "meiguo";
        } else if (name.indexOf("moerduowa") != -1) {
            return "moerduowa";
        } else if (name.indexOf("nuowei") != -1) {
            return "nuowei";
        } else if (name.indexOf("putaoya") != -1) {
            return "putaoya";
        } else if (name.indexOf("riben") != -1) {
            return "riben";
        } else if (name.indexOf("saierweiya") != -1) {
            return "saierweiya";
        } else if (name.indexOf("siluofake") != -1) {
            return "siluofake";
        } else if (name.indexOf("taiguo") != -1) {
            return "taiguo";
        } else if (name.indexOf("taiwan") != -1) {
            return "taiwan";
        } else if (name.indexOf("wukelan") != -1) {
            return "wukelan";
        } else if (name.indexOf("xianggang") != -1) {
            return "xianggang";
        } else if (name.indexOf("xibanya") != -1) {
            return "xibanya";
        } else if (name.indexOf("xinjiapo") != -1) {
            return "xinjiapo";
        } else if (name.indexOf("yingguo") != -1) {
            return "yingguo";
        } else if (name.indexOf("yuenan") != -1) {
            return "yuenan";
        } else if (name.indexOf("zhongguo") != -1) {
            return "zhongguo";
        } else {
            return "zidong";
        }
    }


    /**
     * Uses the same token order as getCountry but returns a display label instead of the code. A
     * name with no token gets the fallback label.
     */
    public static String getCountryName(String name) {
        if (name.indexOf("aierlan") != -1) {
            return "爱尔兰";
        } else if (name.indexOf("aodaliya") != -1) {
            return "澳大利亚";
        } else if (name.indexOf("bolan") != -1) {
            return "波兰";
        } else if (name.indexOf("danmai") != -1) {
            return "丹麦";
        } else if (name.indexOf("deguo") != -1) {
            return "德国";
        } else if (name.indexOf("eluosi") != -1) {
            return "俄罗斯";
        } else if (name.indexOf("faguo") != -1) {
            return "法国";
        } else if (name.indexOf("fenlan") != -1) {
            return "芬兰";
        } else if (name.indexOf("helan") != -1) {
            return "荷兰";
        } else if (name.indexOf("jianada") != -1) {
            return "加拿大";
        } else if (name.indexOf("meiguo") != -1) {
            return "美国";
        } else if (name.indexOf("moerduowa") != -1) {
            return "摩尔多瓦";
        } else if (name.indexOf("nuowei") != -1) {
            return "挪威";
        } else if (name.indexOf("putaoya") != -1) {
            return "葡萄牙";
        } else if (name.indexOf("riben") != -1) {
            return "日本";
        } else if (name.indexOf("saierweiya") != -1) {
            return "塞尔维亚";
        } else if (name.indexOf("siluofake") != -1) {
            return "斯洛伐克";
        } else if (name.indexOf("taiguo") != -1) {
            return "泰国";
        } else if (name.indexOf("taiwan") != -1) {
            return "台湾";
        } else if (name.indexOf("wukelan") != -1) {
            return "乌克兰";
        } else if (name.indexOf("xianggang") != -1) {
            return "香港";
        } else if (name.indexOf("xibanya") != -1) {
            return "西班牙";
        } else if (name.indexOf("xinjiapo") != -1) {
            return "新加坡";
        } else if (name.indexOf("yingguo") != -1) {
            return "英国";
        } else if (name.indexOf("yuenan") != -1) {
            return "越南";
        } else if (name.indexOf("zhongguo") != -1) {
            return "中国";
        } else {
            return "自动匹配";
        }
    }


    /**
     * Expects a number string with two decimals. "12.00" gives "12" because only an exact "00"
     * fraction drops the point. "12.50" gives "12.5" because otherwise the last character is
     * removed.
     */
    public static String getNum(String string) {
        String substring = string.substring(string.indexOf(".") + 1);

        if ("00".equals(substring)) {

            return string.substring(0, string.indexOf("."));
        } else {
            return string.substring(0, string.length() - 1);
        }


    }

    /**
     * Removes a fraction only when it is exactly "0": "3.0" gives "3", while "3.5" or "3.05" is
     * returned unchanged.
     */
    public static String getOldNum(String string) {
        String substring = string.substring(string.indexOf(".") + 1);
        if ("0".equals(substring)) {

            return string.substring(0, string.indexOf("."));
        } else {
            return string;
        }
    }

    /**
     * 保留1位小数
     *
     * @return
     */
    public static String keepOneDecimalPlaces(long value) {
        String s = "";
        // Zero and negative values return "0" directly, because the "#.0" pattern has no required
        // integer digit and would render zero as ".0". Otherwise 5 becomes "5.0". Each formatted
        // result is logged under the tag "tag".
        if (value < 1) {
            s = "0";
        } else {
            DecimalFormat fnum = new DecimalFormat("#.0");
            s = fnum.format(value);
            Log.w("tag", s);
        }
        return s;
    }

    /**
     * Shared by formatNum. It keeps up to two fraction digits, drops trailing zeros and forces no
     * integer digit, so 3.14159 gives "3.14", 2.0 gives "2" and 0.5 gives ".5".
     */
    static DecimalFormat decimalFormat = new DecimalFormat("#.##"); // 保留两位小数

    /**
     * 自定义更新弹出窗
     *
     * @return
     */
    public static CustomVersionDialogListener createCustomDialog(boolean forceRedownload) {
        // The returned listener builds a new dialog each time the version-check library asks for
        // one. forceRedownload is captured when the listener is created; when it is true, the
        // cancel icon is hidden. The layout must contain all three looked-up IDs, otherwise
        // findViewById returns null and the following setText or setVisibility call throws.
        return (context, versionBundle) -> {
            // 1. 实例化一个Dialog
            Dialog dialog = new Dialog(context, R.style.CustomDialog);
            dialog.setContentView(R.layout.dialog_update);
            dialog.setCanceledOnTouchOutside(false); // 点击Dialog外部不消失

            TextView tv_title = dialog.findViewById(R.id.tv_update_title);
            TextView tv_content = dialog.findViewById(R.id.tv_update_content);
            ImageView versionchecklib_version_dialog_cancel = dialog.findViewById(R.id.versionchecklib_version_dialog_cancel);


            //如果是强制更新，就隐藏取消键
            tv_title.setText(versionBundle.getTitle());
            tv_content.setText(versionBundle.getContent());

            if (forceRedownload) {
                versionchecklib_version_dialog_cancel.setVisibility(View.GONE);
            } else {
                versionchecklib_version_dialog_cancel.setVisibility(View.VISIBLE);
            }
            return dialog;
        };
    }

    public static int getRandomNum(int randomNum) {
        Random random = new Random();
        // Returns a value from 0 to randomNum - 2 inclusive; for example, 5 gives 0 to 3.
        // randomNum must be at least 2, because nextInt throws IllegalArgumentException for a
        // bound of zero or less.
        return random.nextInt(randomNum - 1);

    }


    public static boolean isQQClientAvailable(Context context) {
        final PackageManager packageManager = context.getPackageManager();
        // Scans installed packages for one exact package name. On Android 11 and later, the list
        // holds only packages visible to this app under package-visibility rules, so the target is
        // found only if it is visible.
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                if (pn.equals("com.tencent.mobileqq")) {
                    return true;
                }
            }
        }
        return false;
    }


    public static void setClipboard(Context context, String text) {
        // Any failure, such as a missing clipboard service, is swallowed, so the caller gets no
        // signal that copying failed.
        try {
            ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

            ClipData clip = ClipData.newPlainText("Label", text);
            clipboardManager.setPrimaryClip(clip);
        } catch (Exception e) {
        }

    }

    public static String formatNum(float trafficTotalBytes) {
        return decimalFormat.format(trafficTotalBytes);
    }

    /**
     * 隐藏手机号中间四位
     */
    public static String settingPhone(String phone) {
        // Masks the middle four digits of every run of eleven consecutive digits: "12345678901"
        // becomes "123****8901". Strings without such a run are returned unchanged.
        return phone.replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2");
    }

    public static String settingEmail(String email) {
        /**
         * $1 为首个字符，$3 为 @ 前的最后一个字符，$4 为 @ 及域名，中间部分替换为 ****
         */

        return email.replaceAll("(\\w?)(\\w+)(\\w)(@\\w+\\.[a-z]+(\\.[a-z]+)?)", "$1****$3$4");
    }

    public static boolean saveImageToGallery(Context context, Bitmap bmp, String fileName) {
        // 首先保存图片
        String storePath = Environment
                .getExternalStorageDirectory().getPath();
        // fileName is a path relative to external storage root, and any missing parent directories are
        // created.
        File file = new File(storePath, fileName);
        // Failures of mkdirs and createNewFile are not checked here. A resulting write problem
        // surfaces as an IOException when the stream is opened, and the method returns false.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        boolean result = false;
        try {
            // JPEG quality is 80 of 100. The boolean from compress becomes the return value, while
            // an IOException from opening, flushing or closing the stream returns false.
            FileOutputStream fos = new FileOutputStream(file);

            //通过io流的方式来压缩保存图片（80代表压缩20%）
            result = bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            // Flushing and closing before the broadcast means the media scanner reads the complete
            // file.
            fos.flush();
            fos.close();

            //保存图片后发送广播通知更新数据库
            Uri uri = Uri.fromFile(file);
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return result;
    }
}
