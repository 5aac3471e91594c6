/*
 * Runs the stages of an ASM Register operation on a background thread, passing state through
 * fields of the owning RegistrationTask. The order is 1 (request and authenticator), 2, 5 (build
 * the register command TLV), 3 (start local user verification in the activity), then 4 once the
 * verification result is delivered in a Bundle, 7 (parse the response), 8 (build RegisterOut) and
 * 9. Stage 9 stores the registration record inside transactions on two database helpers, updates
 * the finger state and returns a RegisterResponse as JSON in the activity result. Any failure
 * jumps to stage 9 with a non-zero status.
 */
package com.ellazo.android.exp.fido.asm.api.task;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.ellazo.android.exp.fido.asm.ASMActivity;
import com.ellazo.android.exp.fido.asm.RegisterCmdResponse;
import com.ellazo.android.exp.fido.asm.api.Extension;
import com.ellazo.android.exp.fido.asm.api.obj.RegisterOut;
import com.ellazo.android.exp.fido.asm.api.obj.RegisterResponse;
import com.ellazo.android.exp.fido.asm.db.RegisterInfo;
import com.ellazo.android.exp.fido.asm.util.AsmLogger;
import com.ellazo.android.exp.fido.authenticator.fingerprint.api.FingerSecurity;
import com.ellazo.android.exp.fido.uaf.auth.common.AuthException;
import com.ellazo.android.exp.fido.uaf.util.Base64URLHelper;

import java.util.ArrayList;

/**
 * One instance per stage: params[0] is the stage as an Integer and params[1] is the Bundle that is
 * passed on.
 */
final class RegistrationStepTask extends AsyncTask<Object, Object, Void> {

	private int stage = -1;
	private Bundle bundle = null;
	
	private RegistrationTask task = null;

	private RegistrationStepTask(RegistrationTask task) {
		super();
		this.task = task;
	}

	RegistrationStepTask(RegistrationTask task, byte marker) {
		this(task);
	}

	protected final Void doInBackground(Object... params) {
		stage = ((Integer) params[0]).intValue();
		bundle = ((Bundle) params[1]);
		
		switch (this.stage) {
		case 1:
			task.m_currentStage = 1;

			// A null request ends at stage 9 with status 1.
			task.m_request = task.createRegisterRequest();
			if (task.m_request == null) {
				AsmLogger.error("KICA_ASM", "ASM Register Request is null");
				
				task.m_statusCode = 1;
				task.executeTask(9, bundle);
				return null;
			}

			// The register arguments are kept on the task for stage 5, which reads the final
			// challenge from them.
			task.m_registerIn = task.m_request.getArgs();
			short authenticatorIndex = task.m_request.getAuthenticatorIndex();
			task.m_authenticator = task.m_asmDbHelper.getASMAuthenticator(authenticatorIndex);

			if (task.m_authenticator == null) {
				task.m_statusCode = 1;
				task.executeTask(9, bundle);
				return null;
			}

			task.executeTask(2, bundle);

			AsmLogger.info("KICA_ASM", "ASM Task Stage 1 [end]");
			break;

		case 2:
			task.m_currentStage = 2;

			// Stage 2 does no work itself and goes straight to command generation in stage 5.
			task.executeTask(5, bundle);
			break;

		case 3:
			task.m_currentStage = 3;

			// Verification is delegated to an activity with the command TLV from stage 5. No next
			// stage is queued here.
			task.m_activity.startLocalVerificationActivity(0, task.m_registerCmdTLV, task.isKFIDO);

			AsmLogger.info("KICA_ASM", "Verify user [End]");

			break;

		case 4:
			task.m_currentStage = 4;

			// Any non-zero verification status is used directly as the response status.
			short status = task.checkUserVerification(bundle);
			if (status != 0) {
				task.m_statusCode = status;
				task.executeTask(9, bundle);
				return null;
			}
			task.m_RegAuthName = bundle.getString("RegAuthName");

			// The authenticator's response TLV comes from the verification result bundle and is
			// parsed in stage 7.
			task.m_registerRespTLV = bundle.getByteArray("bundle_respTLV");

            task.executeTask(7, bundle);

            AsmLogger.info("KICA_ASM", "Check user verification [end]");
			break;

		case 5:
			task.m_currentStage = 5;

			// A null access token, challenge hash or command TLV each end the flow at stage 9 with
			// status 1.
			byte[] KHAccessToken = task.createKHAccessToken();
			if (KHAccessToken == null) {
				AsmLogger.error("KICA_ASM", "KHAccessToken is null");
				task.m_statusCode = 1;
				task.executeTask(9, bundle);
				return null;
			}

			String finalChallenge = task.m_registerIn.getFinalChallenge();
			byte[] finalChallengeHash = task.hashFinalChallenge(finalChallenge);
			if (finalChallengeHash == null) {
				task.m_statusCode = 1;
				task.executeTask(9, bundle);
				return null;
			}

            // The command is built from the hashed final challenge and the KHAccessToken.
            task.m_registerCmdTLV = task.createRegisterCmdTLV(finalChallengeHash, KHAccessToken);
			if (task.m_registerCmdTLV == null) {
				task.m_statusCode = 1;
				task.executeTask(9, bundle);
				return null;
			}
			task.executeTask(3, bundle);

			AsmLogger.info("KICA_ASM", "Generate register_cmd [end]");

			break;

		case 7:
			task.m_currentStage = 7;
			try {
				// A parse failure maps to status 1. A non-zero authenticator status is converted
				// through getASMErrorCode.
				task.m_registerResp = RegisterCmdResponse.parse(task.m_registerRespTLV);
			} catch(AuthException e) {
				AsmLogger.error("KICA_ASM", "RegisterCmdResponse.decode error: " + e.getMessage());

				task.m_statusCode = 1;
				task.executeTask(9, bundle);
				return null;
			}

			if (task.m_registerResp.getStatusCode().shortValue() != 0) {
				task.m_statusCode = task.getASMErrorCode(task.m_registerResp.getStatusCode());
				task.executeTask(9, bundle);
				return null;
			}
			task.executeTask(8, bundle);

			AsmLogger.info("KICA_ASM", "Check RegisterCMD_Response [end]");

			break;

		case 8:
			task.m_currentStage = 8;

			task.m_registerOut = new RegisterOut();
			// The assertion scheme comes from the authenticator record found in stage 1, and the
			// assertion is the Base64URL form of the registration assertion TLV.
			task.m_registerOut.setAssertionScheme(task.m_authenticator.getAssertionScheme());

			byte[] regAssertionTlv = task.m_registerResp.getRegAssertionTlv();
			
			task.m_registerOut.setAssertion(Base64URLHelper.encodeToString(regAssertionTlv));
			
			task.m_statusCode = 0;

			task.executeTask(9, bundle);

			AsmLogger.info("KICA_ASM", "Generate RegisterOut [end]");

			break;

		case 9:
			task.m_currentStage = 9;

			// Both helpers open a transaction on every visit to this stage, including error
			// visits, where no record is inserted.
			task.m_authDbHelper.beginTransaction();
			task.m_asmDbHelper.beginTransaction();

			RegisterResponse registerResponse = new RegisterResponse();
			registerResponse.setStatusCode(task.m_statusCode);

			if (task.m_statusCode == 0) {
				// Success only: response data, chosen extensions and the database record are
				// produced in this block.
				registerResponse.setResponseData(task.m_registerOut);

				/**
				 * RP SignData, K-FIDO SignData, K-FIDO SignCert 등
				 * 추가적인 KeyData 를 전달할 경우
				 */
				Extension[] exts = task.m_registerResp.getExtensions();
				String kSignCertData = null;
				String kKmCertData = null;
				if (exts != null) {
					// Signed-data and RP-signed-data extensions are forwarded in the response.
					// Sign-certificate and KM-certificate data go only into the stored record, and
					// other ids are dropped. With repeated ids, the last value is kept.
					ArrayList<Extension> extsList = new ArrayList<Extension>();
					
					for (int i=0; i<exts.length; i++) {
						if ( exts[i].getId().equalsIgnoreCase("ID_KFIDO_SIGNED_DATA")) {
							extsList.add(exts[i]);
							
							continue;
						}
						
						if ( exts[i].getId().equalsIgnoreCase("ID_KFIDO_SIGNCERT")) {
							kSignCertData = exts[i].getData();

							continue;
						}
						
						if ( exts[i].getId().equalsIgnoreCase("ID_KFIDO_KMCERT")) {
							kKmCertData = exts[i].getData();
							
							continue;
						}
						
						if ( exts[i].getId().equalsIgnoreCase("ID_KFIDO_RP_SIGNED_DATA")) {
							extsList.add(exts[i]);
							
							continue;
						}
					}
					
					// exts stays unset when no extension was kept.
					if (extsList.size() > 0) {
						Extension[] regExts = new Extension[extsList.size()];
						extsList.toArray(regExts);
						registerResponse.setExts(regExts);
					}
				}

				RegisterInfo registerInfo = task.createASMRegisterInfo(kSignCertData, kKmCertData);
				boolean isInsert = task.m_asmDbHelper.insertRegisterInfo(registerInfo);
				// On a failed insert the transactions opened above are ended without commit and
				// this stage is queued again with status 1.
				if (!isInsert) {
					task.m_authDbHelper.endTransaction();
					task.m_asmDbHelper.endTransaction();
					task.m_statusCode = 1;
					task.executeTask(9, bundle);
					return null;
				} else {
					// Both transactions are marked successful before the shared endTransaction
					// calls below.
					task.m_authDbHelper.setTransactionSuccessful();
					task.m_asmDbHelper.setTransactionSuccessful();

					/**
					 * Finger state update
					 */
					
					String updateFingerData = RegistrationTask.fingerAlias;
					// When no static finger alias is set, the application package name is used
					// instead.
					if( updateFingerData == null)
						updateFingerData = task.m_activity.getApplicationContext().getPackageName();
					
					FingerSecurity fingerSecurity = new FingerSecurity(task.m_activity.getApplicationContext());
					fingerSecurity.settingFingerState(updateFingerData);
				}
			}

			// Reached on success and on non-zero status. In the error case the transactions were
			// never marked successful.
			task.m_authDbHelper.endTransaction();
			task.m_asmDbHelper.endTransaction();
			
			String registerResponseStr = registerResponse.toJSON();
			AsmLogger.info("KICA_ASM", "Return Register Response: " + registerResponseStr);

			// A shared static state on ASMActivity is set, the JSON is returned in the "message"
			// extra, and the activity finishes without animation.
			ASMActivity.ACCESS_AUTH_STATE = 164;
			Intent returnIntent = new Intent();
			returnIntent.putExtra("message", registerResponseStr);
			task.m_activity.setResult(Activity.RESULT_OK, returnIntent);
			task.m_activity.finish();
			task.m_activity.overridePendingTransition(0, 0);
		}
		return null;
	}

	protected final void onPostExecute(Void rlt) {
		super.onPostExecute(rlt);
	}

	protected final void onPreExecute() {
		super.onPreExecute();
	}
}
