/*
 * Stand-in for BasePopup (razerdp.basepopup), not served by any registry: a base for popups whose
 * subclass makes the content view (onCreateContentView, usually through createPopupById) and may
 * give a show and a dismiss animation (getDefaultAlphaAnimation gives a fade). It shows the
 * content in a PopupWindow, centred in the window or below an anchor view, plays the show
 * animation, and plays the dismiss animation before the popup goes. With fullScreen the popup
 * may also cover the status bar. Written from the callers: the four constructors,
 * onCreateContentView, onCreateShowAnimation, onCreateDismissAnimation, createPopupById and
 * getDefaultAlphaAnimation, with showPopupWindow and dismiss as the way to use it.
 */
package razerdp.basepopup;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

public abstract class BasePopupWindow {
    private final Context context;
    private final int width;
    private final int height;
    private final boolean fullScreen;
    private PopupWindow popupWindow;
    private View contentView;
    private boolean dismissing;

    public BasePopupWindow(Context context) {
        this(context, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
    }

    public BasePopupWindow(Context context, boolean fullScreen) {
        this(context, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, fullScreen);
    }

    public BasePopupWindow(Context context, int width, int height) {
        this(context, width, height, false);
    }

    public BasePopupWindow(Context context, int width, int height, boolean fullScreen) {
        this.context = context;
        this.width = width;
        this.height = height;
        this.fullScreen = fullScreen;
    }

    /** The popup's content; called once, when the popup is first needed. */
    public abstract View onCreateContentView();

    protected Animation onCreateShowAnimation() {
        return null;
    }

    protected Animation onCreateDismissAnimation() {
        return null;
    }

    public Context getContext() {
        return context;
    }

    /** Inflates the layout (its root keeps its own layout size). */
    public View createPopupById(int layoutId) {
        return LayoutInflater.from(context).inflate(layoutId, new FrameLayout(context), false);
    }

    /** A fade in (true) or out (false), 300 ms unless changed. */
    protected Animation getDefaultAlphaAnimation(boolean in) {
        AlphaAnimation animation = in ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f);
        animation.setDuration(300);
        animation.setFillAfter(true);
        return animation;
    }

    public View getContentView() {
        popup();
        return contentView;
    }

    private PopupWindow popup() {
        if (popupWindow == null) {
            // Made on first show or getContentView, unlike BasePopup, whose constructor calls
            // onCreateContentView, so here the subclass constructor's fields are already set when
            // it runs.
            contentView = onCreateContentView();
            popupWindow = new PopupWindow(contentView, width, height, true);
            // Transparent background with no dimming behind, unlike BasePopup, which darkens the
            // window by default.
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popupWindow.setOutsideTouchable(true);
            if (fullScreen) {
                popupWindow.setClippingEnabled(false);
            }
        }
        return popupWindow;
    }

    public boolean isShowing() {
        return popupWindow != null && popupWindow.isShowing();
    }

    /** Shows the popup in the middle of the activity's window. */
    public void showPopupWindow() {
        Activity activity = activity(context);
        if (activity == null) {
            throw new IllegalStateException("a popup needs an activity context");
        }
        show(activity.getWindow().getDecorView(), true);
    }

    /** Shows the popup below the anchor view. */
    public void showPopupWindow(View anchor) {
        show(anchor, false);
    }

    private void show(View anchor, boolean centred) {
        PopupWindow popup = popup();
        if (popup.isShowing()) {
            return;
        }
        dismissing = false;
        if (centred) {
            popup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
        } else {
            popup.showAsDropDown(anchor);
        }
        Animation animation = onCreateShowAnimation();
        if (animation != null) {
            contentView.startAnimation(animation);
        }
    }

    /** Plays the dismiss animation, then removes the popup. */
    public void dismiss() {
        if (!isShowing() || dismissing) {
            return;
        }
        Animation animation = onCreateDismissAnimation();
        if (animation == null) {
            popupWindow.dismiss();
            return;
        }
        dismissing = true;
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation a) {
            }

            @Override
            public void onAnimationEnd(Animation a) {
                contentView.post(() -> {
                    dismissing = false;
                    if (popupWindow.isShowing()) {
                        popupWindow.dismiss();
                    }
                    contentView.clearAnimation();
                });
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }
        });
        contentView.startAnimation(animation);
    }

    private static Activity activity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
