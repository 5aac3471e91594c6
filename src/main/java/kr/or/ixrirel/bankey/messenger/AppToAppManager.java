/*
 * Keeps one shared instance that binds to a remote service and exchanges Message objects with it
 * through two Messengers: remoteMessenger to send and localMessenger for replies. One of the
 * getInstance overloads that takes a context must run first, because init stores the context that
 * startBindService and stopBindService use. startBindService requests the binding and sets
 * inService. When the ServiceConnection receives the binder, it stores remoteMessenger, sets
 * bound, and then either sends message 0 with a bundle or unbinds if inService was cleared in the
 * meantime. The send overloads deliver codes only while bound. stopBindService sends 99, unbinds,
 * and, if the permissions pass, moves this app's tasks to the front.
 */
package kr.or.ixrirel.bankey.messenger;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.List;

public class AppToAppManager {

    /**
     * Shared instance, created by the first getInstance call that takes a context; until then
     * getInstance() returns null.
     */
    private static AppToAppManager instance;
    private Messenger localMessenger;                               // 서비스의 응답을 받기 위해서 replyTo 로 사용
    private Messenger remoteMessenger = null;                       // 서비스에 메세지를 전송하기위해서 사용
    private AppToAppDefine.AppToAppCallback callback;               // 결과를 전달받기 위해서 사용
    /**
     * Set only in onServiceConnected and cleared by stopBindService and onServiceDisconnected;
     * both send overloads drop messages while it is false.
     */
    private boolean bound;
    /**
     * Turned on as soon as binding is requested, before the connection exists; onServiceConnected
     * reads it to decide whether to go on or to unbind at once.
     */
    private boolean inService = false;

    private AppToApphandler handler;
    private Context context;

    // 인코딩된 문자열을 XOR 로 복원한다.
    public static String decode(final String s) {
        final int length = s.length();
        final char[] value = new char[length];
        for (int i = length - 1; i >= 0; --i) {
            value[i] = (char) (s.charAt(i) ^ 0x2d);
            if (--i < 0) {
                break;
            }
            value[i] = (char) (s.charAt(i) ^ 0x68);
        }
        return new String(value);
    }

    /**
     * Does no initialisation, so the result is null unless a context overload has already run.
     */
    public static AppToAppManager getInstance() {

        android.util.Log.d(decode(""), CommonAlertDialog.decode(""));
        return instance;
    }

    public static AppToAppManager getInstance(Context context) {

        android.util.Log.d(CommonAlertDialog.decode(""), decode(""));

        if (instance == null) {
            instance = new AppToAppManager();
        }
        // Stores the application context rather than the caller's context, so the long-lived
        // instance does not refer to the caller's own context.
        instance.init(context.getApplicationContext(), null);
        return instance;
    }

    public static AppToAppManager getInstance(Context context, AppToAppDefine.AppToAppCallback callback) {

        android.util.Log.d(CommonAlertDialog.decode(""), decode(""));

        if (instance == null) {
            instance = new AppToAppManager();
        }
        instance.init(context.getApplicationContext(), callback);
        return instance;
    }

    /**
     * The handler and localMessenger are built only on the first call and reused afterwards; a
     * null callback keeps the earlier one in both the handler and this field, while the context is
     * replaced on every call.
     */
    public void init(Context context, AppToAppDefine.AppToAppCallback callback) {

        android.util.Log.d(CommonAlertDialog.decode(""), decode(""));

        if (localMessenger == null) {
            if (handler == null) {
                handler = new AppToApphandler(context);
            }
            localMessenger = new Messenger(handler);
        }

        if (callback != null) {
            this.handler.setCallback(callback);
        }

        if (callback != null) {
            this.callback = callback;
        }

        this.context = context;
    }

    public boolean isInService() {

        return this.inService;
    }

    /**
     * Sends a bare message with arg1 and arg2 at 0 and no replyTo; if the remote send fails, the
     * failure is reported through the callback's onComplete.
     */
    public void send(int what) {

        android.util.Log.d(CommonAlertDialog.decode(""), decode("") + what);

        if (!this.bound || this.remoteMessenger == null)
            return;

        Message msg = Message.obtain(null, what, 0, 0);
        try {
            remoteMessenger.send(msg);
        } catch (RemoteException e) {
            android.util.Log.d(CommonAlertDialog.decode(""), decode("") + e.getMessage());
            if (this.callback != null) {
                this.callback.onComplete(CommonAlertDialog.decode(""));
            }
        }
    }

    /**
     * Like send(int) but attaches extra as the message data and sets replyTo, so the service's
     * answers reach AppToApphandler through localMessenger.
     */
    public void send(int what, Bundle extra) {

        android.util.Log.d(decode(""), CommonAlertDialog.decode("") + what);

        if (!this.bound || this.remoteMessenger == null)
            return;

        Message msg = Message.obtain(null, what, 0, 0);
        msg.setData(extra);
        msg.replyTo = localMessenger;

        try {
            remoteMessenger.send(msg);
        } catch (RemoteException e) {
            android.util.Log.d(decode(""), CommonAlertDialog.decode("") + e.getMessage());
            if (this.callback != null) {
                this.callback.onComplete(decode(""));
            }
        }
    }

    public void send(String what, Bundle extra) {

        android.util.Log.d(CommonAlertDialog.decode(""), decode("") + what);
        // what must be decimal integer text ("5" sends code 5); anything else throws
        // NumberFormatException before the bound check runs.
        int msgWhat = Integer.parseInt(what);
        send(msgWhat, extra);
    }

    public void setInService(boolean inService) {

        this.inService = inService;
    }

    public void startBindService() {

        android.util.Log.d(decode(""), CommonAlertDialog.decode(""));

        // Rebinding while already bound first goes through stopBindService, which also runs its
        // task-to-front step.
        if (this.bound) {
            android.util.Log.d(decode(""), CommonAlertDialog.decode(""));
            // 기존에 bind 상태라면 unbind 처리 한 후 bind 진행한다.
            stopBindService();
        }

        android.util.Log.d(decode(""), CommonAlertDialog.decode(""));
        Intent intent = new Intent();
        intent.setAction(decode(""));
        intent.setPackage(CommonAlertDialog.decode(""));

        // BIND_AUTO_CREATE starts the service if it is not running; the result arrives later in
        // serviceConnection.
        this.context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        // onServiceConnected 호출되기 전까지 inService 가 true..
        setInService(true);
    }

    @TargetApi(11)
    public void stopBindService() {

        android.util.Log.d(CommonAlertDialog.decode(""), decode(""));

        if (this.bound) {
            // service 에 unbind 됐음을 알려준다.
            send(99);

            // The 99 notice is sent before bound is cleared, because send drops any message once
            // bound is false.
            this.bound = false;

            // Unbinding happens only when a connection was made; a call made before
            // onServiceConnected leaves inService as it is.
            context.unbindService(serviceConnection);
            setInService(false);
        }

        // This step runs whether or not a binding existed.
        if (hasRequiredPermissions()) {

            android.util.Log.d(CommonAlertDialog.decode(""), decode(""));

            try {
                // Bring this app task into foreground
                final ActivityManager mActivityManager = (ActivityManager) this.context.getSystemService(CommonAlertDialog.decode(""));
                // Looks at up to 100 running tasks and moves each one whose top activity belongs
                // to this package to the front.
                List<ActivityManager.RunningTaskInfo> appTask = mActivityManager.getRunningTasks(100);
                if (!appTask.isEmpty()) {
                    final int _count = appTask.size();
                    for (int i = 0; i < _count; i++) {
                        ActivityManager.RunningTaskInfo it = appTask.get(i);
                        if (it.topActivity.getPackageName().equals(this.context.getPackageName())) {
                            mActivityManager.moveTaskToFront(it.id, 0);
                        }
                    }
                }
            } catch (Exception e) {

                android.util.Log.d(decode(""), CommonAlertDialog.decode(""));
            }
        } else {
            android.util.Log.d(decode(""), CommonAlertDialog.decode(""));
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            android.util.Log.d(CommonAlertDialog.decode(""), CommonAlertDialog.decode("") + bound);
            if (callback == null) {
                android.util.Log.d(CommonAlertDialog.decode(""), CommonAlertDialog.decode(""));
            } else {
                android.util.Log.d(CommonAlertDialog.decode(""), CommonAlertDialog.decode(""));
            }

            // Stored before the bound check, so a repeated connection still refreshes the
            // messenger.
            remoteMessenger = new Messenger(serviceBinder);

            // Only the first connection after binding acts; if the caller cleared inService before
            // the connection arrived, the service is unbound immediately instead.
            if (!bound) {

                bound = true;

                if (isInService()) {

                    Bundle bundle = new Bundle();
                    bundle.putString(CommonAlertDialog.decode(""), CommonAlertDialog.decode(""));
                    // Message 0 goes out with replyTo set, because it uses the Bundle overload.
                    send(0, bundle);
                } else {

                    stopBindService();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            android.util.Log.d(CommonAlertDialog.decode(""), CommonAlertDialog.decode("") + name.toString());

            // The binding stays registered with the system, so onServiceConnected may fire again;
            // since inService is now false, that call will unbind.
            remoteMessenger = null;
            bound = false;
            setInService(false);
        }
    };

    /**
     * Both permissions are required: on API 23 and later they must be granted at runtime, and
     * below that it is enough that the manifest requests them.
     */
    private boolean hasRequiredPermissions() {
        // 마시멜로 이상에서는 런타임 권한을 체크한다.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            int firstResult = context.getApplicationContext().checkSelfPermission(
                    CommonAlertDialog.decode(""));
            int secondResult = context.getApplicationContext().checkSelfPermission(
                    decode(""));

            if (firstResult != PackageManager.PERMISSION_GRANTED
                    || secondResult != PackageManager.PERMISSION_GRANTED) {

                return false;
            }
        } else { // 마시멜로 미만에서는 매니페스트에 요청된 권한인지 확인한다.
            if (!hasPermission(CommonAlertDialog.decode(""))
                    || !hasPermission(decode(""))) {

                return false;
            }
        }
        return true;
    }

    /*
        android.content.pm.PackageManager.GET_PERMISSIONS :
        플래그를 사용해 패키지에 대한 정보를 요청하면 반환 값 안에 요청된 권한들의 배열을 포함하게 된다.
     */
    private boolean hasPermission(String permission) {
        // Returns true only when the permission appears in this package's requested list; a null
        // list or any exception gives false.
        try {
            PackageInfo air = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);

            if (air.requestedPermissions != null) {
                for (String p : air.requestedPermissions) {
                    if (p.equals(permission)) {
                        return true;
                    }
                }
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
