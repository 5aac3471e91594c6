package kr.co.zalvevik.eversafe;

/**
 *	This class manage session_id and Eversafe token from of server
 */

final class EversafeSession {

	/**
	 *	session_id for MP server
	 */
	private String sessionId = null;
	/**
	 * Holds the id received from the server until changeSessionId makes it current.
	 */
	private String deciedSessionId = null;
	/**
	 *	Eversafe token from MP server
	 */
	private EversafeToken eversafeToken = null;


	/**
	 * Applies the decided session id as the current session id.
	 * 
	 * @return	true if sessionId is difference with before, false is same wiht before 
	 */
	final boolean changeSessionId(){
		// Returns true whenever there was no current id, even if the decided id is also null.
		if(this.sessionId == null || !this.sessionId.equals(deciedSessionId)){
			this.sessionId = deciedSessionId;
			return true;
		}

		return false;
	}

	/**
	 * Drops the current id, the pending id and the token together.
	 */
	void clear(){
		this.sessionId = null;
		this.deciedSessionId = null;
		this.eversafeToken = null;
	}
	
	String getDeciedSessionId() {
		return deciedSessionId;
	}
	/**
	 * Get Evereafe token from MP server
	 * 
	 * @return	Eversafe Token from server
	 */
	
	final EversafeToken getEversafeToken() {
		return eversafeToken;
	}
	/**
	 * Get session id for mp server
	 * 
	 * @return	session_id
	 */

	final String getSessionId() {
		return sessionId;
	}

	final void setDeciedSessionId(String sessionId){
		this.deciedSessionId = sessionId;
	}

	final void setEversafeToken(EversafeToken eversafeToken) {
		this.eversafeToken = eversafeToken;
	}

	final void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
}
