package com.baidu.sapi2;

/**
 * Stand-in for the host's sign-in service. It starts signed in (DEFAULT_BDUSS, not a social
 * account); runs and tests change that with signIn and signOut.
 */
public class SapiAccountManager {
	public static final String DEFAULT_BDUSS = "STANDIN_BDUSS_0001";

	private static final SapiAccountManager INSTANCE = new SapiAccountManager();

	public static class Session {
		public final String bduss;
		private final boolean socialAccount;

		Session(String bduss, boolean socialAccount) {
			this.bduss = bduss;
			this.socialAccount = socialAccount;
		}

		/** Signed in through a third-party (social) account rather than a phone number. */
		public boolean isSocialAccount() {
			return socialAccount;
		}
	}

	private Session session = new Session(DEFAULT_BDUSS, false);

	public static SapiAccountManager getInstance() {
		return INSTANCE;
	}

	/** The signed-in session, null when signed out. */
	public synchronized Session getSession() {
		return session;
	}

	public synchronized Session signIn(String bduss, boolean socialAccount) {
		session = new Session(bduss, socialAccount);
		return session;
	}

	public synchronized void signOut() {
		session = null;
	}
}
