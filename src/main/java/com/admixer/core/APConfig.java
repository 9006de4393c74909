/*
 * Holds the result codes shared by the ad loaders, and opens a URL with an ACTION_VIEW intent in a
 * new task, reporting whether an activity was started.
 */
package com.admixer.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.admixer.Logger;

import java.util.List;

/**
 * 광고팩 config class
 */
public class APConfig {
    public static final int ERR_SUCCESS = 0;
    public static final int ERR_PACKET_ERROR = 1;
    public static final int ERR_WEBVIEW_ERROR = 2;
    
    /**
     * 기본 외부 브라우저 오픈
     * @param context 컨텍스트
     * @param strUrl 열 URL (스킴이 없으면 http:// 를 붙임)
     * @return 액티비티 실행 성공 여부
     */
    public static boolean openUrl(Context context, String strUrl) {

        Logger.writeLog(Logger.LogLevel.Debug, "Opening Url : " + strUrl);

        if (!strUrl.contains(":"))
            strUrl = "http://" + strUrl;

        try {
            Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse(strUrl));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            List<ResolveInfo> infoList = context.getPackageManager().queryIntentActivities(intent, 0);
            boolean isIntentSafe = (infoList.isEmpty() == false);
            // When activities resolve, the intent is pinned to the first match; otherwise it is
            // still started unpinned, and any exception that results is caught below and turned
            // into false.
            if (isIntentSafe) {
                intent.setClassName(infoList.get(0).activityInfo.packageName, infoList.get(0).activityInfo.name);
                Logger.writeLog(Logger.LogLevel.Debug, "Opening packageName :" + infoList.get(0).activityInfo.packageName );
                context.startActivity(intent);
                return true;
            }

            context.startActivity(intent);
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
