/*
 * Stand-in for the RichPath animator (com.richpathanimator), not served by any registry: runs the
 * animations described by its AnimationBuilder on RichPaths together, as ValueAnimators in one
 * AnimatorSet. animate(paths) gives the builder; the builder's start() (re)starts this animator;
 * cancel() stops it where it is.
 */
package com.richpathanimator;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;

import com.richpath.RichPath;

import java.util.ArrayList;
import java.util.List;

public class RichPathAnimator {
    public static final int INFINITE = ValueAnimator.INFINITE;
    public static final int RESTART = ValueAnimator.RESTART;
    public static final int REVERSE = ValueAnimator.REVERSE;

    private final List<AnimationBuilder> animationBuilders = new ArrayList<>();
    private AnimatorSet animatorSet;

    private RichPathAnimator() {
    }

    public static AnimationBuilder animate(RichPath... paths) {
        RichPathAnimator animator = new RichPathAnimator();
        AnimationBuilder builder = new AnimationBuilder(animator, paths);
        animator.animationBuilders.add(builder);
        return builder;
    }

    /** Starts every animation of the builders anew, from the paths' values of now. */
    RichPathAnimator start() {
        cancel();
        List<Animator> animators = new ArrayList<>();
        for (AnimationBuilder builder : animationBuilders) {
            animators.addAll(builder.createAnimators());
        }
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animators);
        animatorSet = set;
        set.start();
        return this;
    }

    public void cancel() {
        if (animatorSet != null) {
            animatorSet.cancel();
            animatorSet = null;
        }
    }
}
