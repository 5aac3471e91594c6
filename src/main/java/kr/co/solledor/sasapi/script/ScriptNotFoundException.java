/*
 * SASException subtype with an error code, so that code can go into the job's output.
 */
package kr.co.solledor.sasapi.script;

import kr.co.solledor.sasapi.common.SASException;

/**
 * The script server has no such script, or it is empty.
 */
public class ScriptNotFoundException extends SASException {
	public ScriptNotFoundException(String code, String message) {
		super(code, message);
	}
}
