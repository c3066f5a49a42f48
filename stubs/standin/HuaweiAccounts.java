// Stand-in for the HMS account service behind the account kit stand-in (com.huawei.hms.support.hwid):
// no HMS runs on this host, so an account is signed in only by a test's own call to signIn, which
// gives the sign-in result Intent with a fresh access token. The drive stand-in accepts only tokens
// given here (kept in memory, so a token saved by an earlier run is refused and sign-in starts again).
package standin;

import android.content.Intent;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class HuaweiAccounts {

    public static final String EXTRA_UNION_ID = "unionId";
    public static final String EXTRA_ACCESS_TOKEN = "accessToken";

    /** access token -> union id */
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

    private HuaweiAccounts() {
    }

    /** Signs the account in: the result Intent a sign-in activity would hand back. */
    public static Intent signIn(String unionId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        TOKENS.put(token, unionId);
        return new Intent()
                .putExtra(EXTRA_UNION_ID, unionId)
                .putExtra(EXTRA_ACCESS_TOKEN, token);
    }

    /** Ends every session of the account: its tokens are refused from now on. */
    public static void signOut(String unionId) {
        TOKENS.values().removeIf(unionId::equals);
    }

    /**
     * A token given here stays valid until signOut, with no expiry time, unlike HMS access tokens,
     * which expire after a set lifetime.
     */
    public static boolean isValid(String unionId, String accessToken) {
        return unionId != null && accessToken != null && unionId.equals(TOKENS.get(accessToken));
    }
}
