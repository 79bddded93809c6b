package tv.wizzard.android.corelib;

/**
 * Listener told when the Facebook login state changes.
 */
interface facebookEvent {
	/**
	 * Called when the user has logged in to Facebook.
	 */
    public void loggedIn();

    /**
     * Called when the user has logged out.
     */
    public void loggedOut();
}
