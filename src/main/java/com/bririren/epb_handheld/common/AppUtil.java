/*
 * Finds and launches an installed calculator. getAllApps scans the installed packages for the
 * first whose package name contains either of two given substrings. openCalc starts that package's
 * launch intent, or shows a toast when no package matches.
 */
package com.bririren.epb_handheld.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

import java.util.List;

public class AppUtil {
    //打开计算器
    public static void openCalc(Activity activity){
        // Two spellings are passed because contains is case-sensitive.
        PackageInfo packageInfo= getAllApps(activity.getBaseContext(),"Calculator","calculator");
        if (packageInfo!=null){
            Intent intent=new Intent();
            activity.startActivity(activity.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName));
        }else {
            Toast.makeText(activity, "Can not find Calculator", Toast.LENGTH_SHORT).show();
        }
    }

    //查找包名含指定字符串的已安装应用，找不到返回null
    public static PackageInfo getAllApps(Context context,String packName1,String packName2) {
        // Returns null when no package name matches. Otherwise it returns the first match in the
        // order the package manager lists packages; the single | evaluates both contains checks.
        PackageManager pManager = context.getPackageManager();
        //获取手机内所有应用
        List<PackageInfo> paklist = pManager.getInstalledPackages(0);

        for (int i = 0; i < paklist.size(); i++) {
            PackageInfo pak = paklist.get(i);
            //判断包名是否包含指定字符串
            if ((pak.packageName.contains(packName1)|pak.packageName.contains(packName2))) {
                return pak;
            }
        }
        return null;
    }
}
