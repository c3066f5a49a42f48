package com.obtenor.paint;

import android.content.Context;

/**
 * The signed-in account of the app, as the engine sees it: whether someone is signed in and
 * whether the account is Pro. Signing in and the account server's answers come with the account
 * screens (UserService); until they report a sign-in, nobody is signed in and Pro stays off.
 */
public class PanelUserManager {
    private static PanelUserManager instance;

    private final Context context;
    private String token;
    private boolean pro;

    private PanelUserManager(Context context) {
        this.context = context == null ? null : context.getApplicationContext();
    }

    public static synchronized PanelUserManager getInstance(Context context) {
        if (instance == null) {
            instance = new PanelUserManager(context);
        }
        return instance;
    }

    /** The account server accepted a sign-in: its session token and whether the account is Pro. */
    void onSignedIn(String token, boolean pro) {
        this.token = token;
        this.pro = token != null && pro;
    }

    public boolean isLogin() {
        return token != null;
    }

    public boolean isPro() {
        return isLogin() && pro;
    }
}
