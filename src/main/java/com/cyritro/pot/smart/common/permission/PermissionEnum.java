/*
 * Keys for getPermissionDatas; NOT, STORAGE and PHONE give empty lists.
 */
package com.cyritro.pot.smart.common.permission;

public enum PermissionEnum {
    NOT,
    ALL,
    STORAGE,
    CONTACTS,
    PHONE,
    CAMERA,
    LOCATION
}
