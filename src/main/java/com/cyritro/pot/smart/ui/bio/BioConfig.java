/*
 * Supplies the bio-authentication service ID and service name, each chosen by whether Constants
 * reports the REAL connect mode; every other mode gets the development values.
 */
package com.cyritro.pot.smart.ui.bio;

import android.os.Build;

import com.cyritro.pot.smart.common.constant.Constants;

public class BioConfig {

    public static String getServiceId() {

        if (Build.MODEL.indexOf("SM-N930") != -1) {
            if(Constants.getCurrentConnectMode() != Constants.ConnectMode.REAL){
                return "DEV_SERVICE_ID"; // 발멸용, 개발, 스테이징
            }else{
                return "REAL_SERVICE_ID"; // 실서버용
            }
        } else {
            if(Constants.getCurrentConnectMode() != Constants.ConnectMode.REAL){
                return "DEV_SERVICE_ID"; // 발멸용, 개발, 스테이징
            }else{
                return "REAL_SERVICE_ID"; // 실서버용
            }
        }

    }

    /**
     * loadCertificates in KicaAuthHelper keeps a certificate only when its subject DN contains
     * this string, so it must match the subject wording of certificates issued for that mode.
     */
    public static String getServiceName() {

        if(Constants.getCurrentConnectMode() != Constants.ConnectMode.REAL){
            return "인증센터";
        }else{
            return "우리은행";
        }
    }
}
