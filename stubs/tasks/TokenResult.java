// Stand-in for the finished token task of Firebase Cloud Messaging (FirebaseMessaging.getToken()):
// its listener is called at once with the result.
package tasks;

public class TokenResult {
    private final String token;

    public TokenResult(String token) {
        this.token = token;
    }

    public boolean hasToken() {
        return token != null;
    }

    public String getToken() {
        return token;
    }

    public void addCompleteListener(OnCompleteListener listener) {
        listener.onComplete(this);
    }

    public interface OnCompleteListener {
        void onComplete(TokenResult result);
    }
}
