package com.iflytek.tracking;

import android.content.Context;

/**
 * Stand-in for the iFlytek MSC speech SDK's session registry: keeps no sessions.
 */
public class SessionManager {
	private static final SessionManager instance = new SessionManager();

	public static SessionManager getInstance() {
		return instance;
	}

	public void removeSession(Context context) {
	}
}
