package com.ellazo.android.exp.fido.uaf.application;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

import java.lang.reflect.Modifier;

/**
 * Gson 객체 생성하는 클래스
 */
public class GJson {
		/**
		 * Gson excludes static fields by default. Replacing that default with FINAL and TRANSIENT
		 * leaves static fields serializable in classes that use this instance.
		 */
		@Expose
		public static final Gson gson = new GsonBuilder()									// final, transient 필드는 직렬화에서 제외 
										 .excludeFieldsWithModifiers(
												 Modifier.FINAL, Modifier.TRANSIENT).create();
}
