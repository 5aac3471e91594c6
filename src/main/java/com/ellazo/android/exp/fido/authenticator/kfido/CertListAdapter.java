/*
 * Backs a list view with the caller's list of NPKICertificate objects, one row per entry, and uses
 * the list position as the row id. getView inflates the row layout only when no recycled view is
 * given. It looks up four TextViews by resource name through AsmHelper and fills them with the
 * subject name, issuer organization, policy text and reformatted end date.
 */
package com.ellazo.android.exp.fido.authenticator.kfido;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ellazo.android.exp.fido.asm.util.AsmHelper;
import com.ellazo.android.exp.fido.asm.util.AsmLogger;
import com.sg.welleza.api.key.impl.NPKICertificate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * "인증서 선택" 화면의 인증서 목록에 사용되는 Adapter 클래스이다.
 */

public class CertListAdapter extends BaseAdapter {

	public CertListAdapter(Context context, ArrayList<NPKICertificate> certificates) {
		CertListAdapter.class.getName();
		this.context = context;
		this.certificates = certificates;
	}
	
	public int getCount() {
		return certificates.size();
	}

	public Object getItem(int position) {
		return certificates.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View view, ViewGroup parent) {
		
		// A recycled row is reused as is. Only a null view causes the kica_auth_cert_info layout
		// to be inflated, so every row must share that layout.
		if(null == view) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(AsmHelper.getLayoutResId(context, "kica_auth_cert_info"), parent, false);
		}
		// These lookups run for every row, reused or new, and overwrite the shared fields, so the
		// fields only point at the last row drawn.
		certDNView = (TextView)view.findViewById(AsmHelper.getIdResId(context, "certDN"));
		certTypeView = (TextView)view.findViewById(AsmHelper.getIdResId(context, "certType"));
		issuerView = (TextView)view.findViewById(AsmHelper.getIdResId(context, "issuerDN"));
		expireDateView = (TextView)view.findViewById(AsmHelper.getIdResId(context, "expireDate"));
		
		NPKICertificate certificate = certificates.get(position);
		
		String subjectDN = certificate.getSubjectDN();
		// Takes the text after the three-character prefix up to the first comma. For example,
		// "cn=abc,ou=x" gives substring(3, 6) = "abc". A DN without a comma makes indexOf return
		// -1, and substring then throws.
		String certDN = subjectDN.substring(3, subjectDN.indexOf(","));
		
		String issuerDN = certificate.getIssuerDN();
		// The issuer CN is cut the same way, then mapped to an organization name through
		// CertNameTable.
		String issuerCN = issuerDN.substring(3, issuerDN.indexOf(","));
		String issuerName = CertNameTable.findCaOrganization(issuerCN);
		
		String policyDescription = CertNameTable.findPolicyDescription(certificate.getPolicyOid());
		
		String endDate = formatDate(certificate.getEndDate());

		AsmLogger.d("KICA_ASM", ">>> 주체 : " + certDN);
		AsmLogger.d("KICA_ASM", ">>> 발급자 : " + issuerName);
		AsmLogger.d("KICA_ASM", ">>> 종류 : " + policyDescription);
		AsmLogger.d("KICA_ASM", ">>> 만료이 : " + endDate);
		
		certDNView.setText(certDN);
		issuerView.setText("발급자 : " + issuerName);
		certTypeView.setText("종  류 : " + policyDescription);
		expireDateView.setText("만료일 : " + endDate);
		
		return view;
	}
	
	private static String formatDate(String date)  { 
		
		// Starts as the raw input, so a string that fails to parse is shown unchanged rather than
		// blank.
		String fDate = date;
        try { 
            SimpleDateFormat transFormat = new SimpleDateFormat("yyyyMMddHHmmss"); 
            Date to = transFormat.parse(date); 
            transFormat = new SimpleDateFormat("yyyy년 MM월 dd일"); 
            fDate = transFormat.format(to); 
        } catch (ParseException ex) {
        	ex.printStackTrace();
        } 
        
        return fDate;
    }
	
	// 클라이언트 애플리케이션이 전달한 context
	private Context context = null;
	// 디바이스에 저장된 인증서 목록이 저장될 리스트
	private ArrayList<NPKICertificate> certificates = null;
	
	// 인증서 정보를 출력할 TextView 객체에 대한 참조
	private TextView certDNView = null; 
	private TextView issuerView = null;
	private TextView certTypeView = null;
	private TextView expireDateView = null;
	
}
