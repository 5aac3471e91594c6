/*
 * Shows the user a list of signing certificates passed in by the caller and returns the one
 * chosen. onCreate inflates the layout by resource name and decodes each Base64URL string from the
 * SingCertList extra into an NPKICertificate. It binds them to a CertListAdapter whose item clicks
 * go to a CertSelectListener built in the constructor. finishWithResult packs the cancel and error
 * flags and the selected certificate string into a bundle under bundle_uvresult, always with
 * RESULT_OK, so the caller must check the flags. Back presses and load failures go through an
 * alert whose buttons are handled by OkClickListener and CancelClickListener.
 */
package com.ellazo.android.exp.fido.authenticator.kfido;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ellazo.android.exp.fido.asm.util.AsmHelper;
import com.ellazo.android.exp.fido.asm.util.AsmLogger;
import com.ellazo.android.exp.fido.uaf.util.Base64URLHelper;
import com.sg.welleza.api.key.impl.NPKICertificate;

import java.util.ArrayList;

public class CertSelectActivity extends Activity {

    private String TAG = CertSelectActivity.class.getName();

    private ListView listView = null;
    private AdapterView.OnItemClickListener itemClickListener;

    /**
     * Holds the raw Base64URL strings from the intent, in the same order as the parsed list handed
     * to the adapter.
     */
    ArrayList<String> signCertList = null;

    /**
     * Set by a back press and read by finishWithResult. internalError is set only when the list
     * fails to load.
     */
    boolean userCancelled = false;
    boolean internalError = false;

    /**
     * The listener is created here, before onCreate runs, but it is attached to the list only once
     * loading succeeds.
     */
    public CertSelectActivity() {
        itemClickListener = new CertSelectListener(this);
    }

    private ArrayList<NPKICertificate> loadCertList() {
        AsmLogger.log("KICA_ASM", ">> User Cert Lst Settings");

        Intent intent = getIntent();
        // The extra key is spelled SingCertList. If the extra is missing this gives null, the for
        // loop then throws, and the catch turns that into a null list.
        signCertList = intent.getStringArrayListExtra("SingCertList");

        ArrayList<NPKICertificate> certs = null;
        // A single entry that cannot be decoded or parsed discards the whole list; the entry is
        // not just skipped.
        try {
            certs = new ArrayList<NPKICertificate>();
            for (String signCert : signCertList) {
                byte[] buf = Base64URLHelper.decode(signCert);
                NPKICertificate cert = new NPKICertificate(buf);
                certs.add(cert);
            }
        } catch (Exception e) {
            e.printStackTrace();
            certs = null;
        }
        return certs;
    }

    // Returns the selection result to the caller and closes the screen
    static void finishWithResult(CertSelectActivity activity, String selectedCert) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("usercancel", activity.userCancelled);
        bundle.putBoolean("internalerror", activity.internalError);
        bundle.putString("SelectedSignCert", selectedCert);
        Intent intent = new Intent();
        intent.putExtra("bundle_uvresult", bundle);
        activity.setResult(RESULT_OK, intent);
        activity.finish();
        // Passing 0, 0 turns off the closing animation.
        activity.overridePendingTransition(0, 0);
    }

    /**
     * When isCancel is false, as for the load error, only the confirm button is shown. The
     * back-press prompt shows both buttons.
     */
    private void showAlert(String msg, boolean isCancel) {
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setTitle("알림");
        ab.setMessage(msg);

        ab.setPositiveButton("확인", new OkClickListener(this));
        if (isCancel) {
            ab.setNegativeButton("취소", new CancelClickListener(this));
        }

        AlertDialog ad = ab.create();
        ad.show();
    }

    // Always clears the cancel flag, whatever value is passed
    static boolean clearUserCancelled(CertSelectActivity activity, boolean value) {
        activity.userCancelled = false;
        return false;
    }

    @Override
    public void onBackPressed() {
        // The flag is set before the prompt opens, so it already reads true while the prompt is
        // showing. clearUserCancelled is the way to reset it.
        userCancelled = true;
        showAlert("취소 하시겠습니까?", true);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        setContentView(AsmHelper.getLayoutResId(this, "kica_auth_activity_cert_list"));
        TextView title = (TextView) findViewById(AsmHelper.getIdResId(this, "auth_txtTitle"));
        title.setText("인증서 선택");

        listView = (ListView) findViewById(AsmHelper.getIdResId(this, "cert_list_view"));

        ArrayList<NPKICertificate> certList = loadCertList();

        // On failure the adapter and click listener are never set, so the alert is the only thing
        // the user can act on.
        if (certList == null) {
            internalError = true;
            showAlert("인증서 로딩 중 오류 발생", false);
            return;
        }

        CertListAdapter adapter = new CertListAdapter(this, certList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
    }
}
