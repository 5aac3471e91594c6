/*
 * Shows AlertDialogs with one or two buttons and reports a two-button choice to the caller through
 * AlertCallback. decode uses the same alternating-XOR scheme as AppToAppManager, with different
 * keys.
 */
package kr.or.ixrirel.bankey.messenger;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class CommonAlertDialog {

    /**
     * The single button only dismisses the dialog, and no callback is involved.
     */
    public static void showConfirmBox1B(Context ctx, String title, String message) {

        AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
        alert
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(AppToAppManager.decode(""), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
        ;
        alert.show();
    }
    
    /**
     * Each button reports a flag string to callback, so callback must not be null or a click
     * throws NullPointerException; the dialog closes on its own after a button click.
     */
    public static void showConfirmBox2B(Context ctx, final AlertCallback callback, String title, String message) {

        AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
        alert
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(AppToAppManager.decode(""), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onAlertCallback(CommonAlertDialog.decode(""));
                    }
                }).setNegativeButton(decode(""), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onAlertCallback(CommonAlertDialog.decode(""));
            }
        });
        alert.show();
    }

    /**
     * Same as the other two-button form, except that the caller supplies both button labels.
     */
    public static void showConfirmBox2B(Context ctx, final AlertCallback callback, String title, String message, String btn1, String btn2) {

        AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
        alert
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(btn1, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onAlertCallback(CommonAlertDialog.decode(""));
                    }
                }).setNegativeButton(btn2, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onAlertCallback(CommonAlertDialog.decode(""));
            }
        });
        alert.show();
    }

    /**
     * Receives the flag string that identifies which button was pressed.
     */
    public interface AlertCallback {
        void onAlertCallback(String flag);
    }

    // 인코딩된 문자열을 XOR 로 복원한다.
    public static String decode(final String s) {
        final int length = s.length();
        final char[] value = new char[length];
        for (int i = length - 1; i >= 0; --i) {
            value[i] = (char) (s.charAt(i) ^ 0x0c);
            if (--i < 0) {
                break;
            }
            value[i] = (char) (s.charAt(i) ^ 0x3b);
        }
        return new String(value);
    }
}
