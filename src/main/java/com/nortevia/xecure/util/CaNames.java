/*
 * Holds one public, mutable static string of certificate authority names separated by commas;
 * nothing here splits it, so a caller splitting on commas gets names that may contain spaces and
 * may repeat.
 */
package com.nortevia.xecure.util;

public class CaNames {
	public static String  knownCaNames =   
		 		"Root CA,XecurePKI51 ca,cn=CA131000010,pki50ca,CA131000002Test,"
				+ "CA131000002,CA131000010,Nortevia CA 3.0,NorteviaCA,yessignCA,"
				+ "yessignCA-OCSP,zenveTia CA,zenveTia CA4,SignKorea CA,CrossCertCA,"
				+ "CrossCertCA-Test2,3280TestCAServer,NCASignCA,TradeSignCA,yessignCA-TEST,"
				+ "yessignCA-Test Class 1,yessignCA-Test Class 2,yessignCA-Test Class 3,lotto test CA,NCATESTSign,"
				+ "ZenveTiaFTCA,SignKorea Test CA,TestTradeSignCA,Nortevia Demo CA,mma ca,"
				+ "병무청 인증기관,MND CA,zenveTia FTCA02,.ROOT.CA.KT.BCN.BU,CA974000001,"
				+ "setest CA,3280TestCAServer,yessignCA Class 1,yessignCA Class 2";

}
