// Stand-in for the UHF SDK's realid.rfidlib.CommonUtil. Device properties (such as
// ro.idata.product.hardware, the module's device code) are read from Java system properties,
// which a run sets; the handheld's scan service is not here, so its switches do nothing.
package realid.rfidlib;

import android.content.Context;

public class CommonUtil {
    public static String getSystemProp(String key) {
        return System.getProperty(key, "");
    }

    /** Removes blanks, tabs and line breaks; null stays null. */
    public static String replaceBlank(String str) {
        return str == null ? null : str.replaceAll("\\s*|\t|\r|\n", "");
    }

    public static void switchIScan(Context context, boolean enable) {
    }

    public static void changKeyCodeMapping(Context context, boolean isContinue) {
    }
}
