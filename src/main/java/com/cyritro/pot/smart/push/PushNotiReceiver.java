/*
 * Handles a tap on a push notification. It starts PushMsgReadService to report the message as
 * read, rebuilds the payload as PushData, and picks an activity by push type. URL types open the
 * URL at info index 4. App types launch the package named at index 4, or open the address at index
 * 5 when that package is not installed. Every other type hands the PushData to MainActivity. Any
 * exception, such as a short info array, is printed and no activity starts.
 */
package com.cyritro.pot.smart.push;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import com.tms.sdk.ITMSConsts;
import com.tms.sdk.bean.PushMsg;
import com.cyritro.pot.smart.common.data.PushData;
import com.cyritro.pot.smart.common.util.Logger;
import com.cyritro.pot.smart.ui.MainActivity;
import com.cyritro.smart.common.util.SystemUtil;

/** 푸시 수신 시 읽음 처리 후 푸시 타입에 맞는 화면을 실행 */
public class PushNotiReceiver extends BroadcastReceiver implements ITMSConsts {
    private static final String TAG = PushNotiReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d(TAG, "onReceive");

        try {
            Bundle bundle = intent.getExtras();
            PushMsg pushMsg = new PushMsg(bundle);
            Logger.d(TAG, "onReceive, msg:" + pushMsg);

            // 푸시 읽음 처리 API 호출은 IntentService 에서 수행
            Intent serviceIntent = new Intent(context, PushMsgReadService.class);
            // The service ignores the intent when msgId is empty, so a message without an id still
            // goes on to the launch step below.
            serviceIntent.putExtra("msgId", pushMsg.msgId);
            context.startService(serviceIntent);

            // 파싱된 푸시 데이터가 PushData 형태로 생성
            PushData pushData = new PushData(pushMsg);
            Logger.d(TAG, "pushType:" + pushData.mPushType);    // 푸시 타입
            Logger.d(TAG, "pushInfo:" + pushData.mPushInfo);
            if (pushData.mPushInfoArray != null) {
                for (String pushInfo : pushData.mPushInfoArray) {
                    Logger.d(TAG, "pushInfoArray:" + pushInfo);
                }
            }

            // 추가 액션이 필요한 푸시 수신 시 필요한 동작 수행
            Intent launchIntent;
            switch (pushData.mPushType) {
                // URL 을 브라우저로 띄우는 푸시
                case 57:
                case 58:
                case 63:
                case 68:
                case 73:
                case 78:
                    // For these types, index 4 of the split push info holds the URL. An array with
                    // four or fewer entries throws here, and the outer catch skips the launch.
                    String url = pushData.mPushInfoArray[4];

                    launchIntent = new Intent(Intent.ACTION_VIEW);
                    launchIntent.setData(Uri.parse(url));
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    break;
                // 설치된 앱을 실행하고, 미설치 시 부가정보의 URL 로 이동하는 푸시
                case 64:
                case 69:
                case 74:
                case 79:
                    String packageName = pushData.mPushInfoArray[4];
                    if (SystemUtil.isApplicationInstalled(context, packageName)) {
                        // 1. 실제 실행할 앱의 packageName 을 이용해서 실행 대상 activity full name 조회
                        Intent resolveIntent = new Intent(Intent.ACTION_MAIN);
                        resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        resolveIntent.setPackage(packageName);
                        PackageManager pm = context.getPackageManager();
                        // Resolving the launcher activity explicitly yields the component name. A
                        // package that is installed but has no launcher activity gives null, and
                        // the method then returns without starting anything, although the read
                        // report was already sent.
                        ResolveInfo resolveinfo = pm.resolveActivity(resolveIntent, 0);
                        if (resolveinfo == null) {
                            Logger.w(TAG, "Cannot find resolveInfo for an installed package, package=" + packageName);
                            return;
                        } else {
                            String activityFullName = resolveinfo.activityInfo.name;
                            // 2. 앱 이름과 액티비티 이름을 이용해서 Intent 객체를 생성
                            ComponentName componentName = new ComponentName(packageName, activityFullName);
                            launchIntent = new Intent(Intent.ACTION_MAIN);
                            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                            launchIntent.setComponent(componentName);

                            // 3. 인텐트에 FLAG_ACTIVITY_NEW_TASK 플래그를 설정한다. (caller 가 Activity 가 아니기 때문에 필요)
                            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        }
                    } else {
                        // When the package is not installed, index 5 holds the fallback address,
                        // which is opened with ACTION_VIEW.
                        Uri uri = Uri.parse(pushData.mPushInfoArray[5]);
                        launchIntent = new Intent(Intent.ACTION_VIEW, uri);
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    }
                    break;
                // 그 외의 푸시타입은 MainActivity 에 푸시 데이터를 전달
                default:
                    launchIntent = new Intent(context, MainActivity.class);
                    // CLEAR_TOP together with SINGLE_TOP reuses an existing MainActivity at the
                    // top of its task, which then receives the PushData through onNewIntent
                    // instead of being recreated.
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    launchIntent.putExtra("extra_push_data", pushData);
                    break;
            }

            // Every branch that reaches this line has set launchIntent. Starting an activity from
            // a receiver context needs FLAG_ACTIVITY_NEW_TASK, and each branch includes it.
            context.startActivity(launchIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
