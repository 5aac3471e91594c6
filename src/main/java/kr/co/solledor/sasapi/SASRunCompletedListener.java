/*
 * Callback interface; an implementation gets the job id and the whole result as one JSON string.
 */
package kr.co.solledor.sasapi;

/**
 * Receives the JSON result ({"Output":{"ErrorCode":...}}) of SASManager.run for the job id given.
 */
public interface SASRunCompletedListener {
	void onSASRunCompleted(int id, String jsonResult);
}
