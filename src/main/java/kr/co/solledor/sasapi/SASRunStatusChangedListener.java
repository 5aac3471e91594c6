/*
 * Callback interface that reports a job's status code under its job id.
 */
package kr.co.solledor.sasapi;

/**
 * Receives the progress of SASManager.run for the job id given.
 */
public interface SASRunStatusChangedListener {
	void onSASRunStatusChanged(int id, int statusCode);
}
