package kr.ixtevio.lib.zoneplayer.network;

/**
 * Reply of the concurrent-use check started by NetworkManager.startAuth. Called on the timer
 * thread.
 */
public interface AuthorizationListener {
    void onAuthorization(String reply);
}
