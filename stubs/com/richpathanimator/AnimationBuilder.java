/*
 * Stand-in for the RichPath animator (com.richpathanimator), not served by any registry: says
 * which properties of its RichPaths to animate (rotation, scale) to which values, for how long,
 * with which interpolator and how often repeated; start() runs them. A single value animates
 * from the path's current value to it. Written from the callers: rotation, scale, duration,
 * interpolator, repeatCount, repeatMode, start.
 */
package com.richpathanimator;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.animation.Interpolator;

import com.richpath.RichPath;

import java.util.ArrayList;
import java.util.List;

/**
 * Only rotation and scale can be animated here, unlike the RichPath library's builder, which also
 * animates fill and stroke colours, trim paths and path data, and chains steps with andAnimate and
 * thenAnimate.
 */
public class AnimationBuilder {

    private interface Getter {
        float get(RichPath path);
    }

    private interface Setter {
        void set(RichPath path, float value);
    }

    private static final class Property {
        final float[] values;
        final Getter getter;
        final Setter setter;

        Property(float[] values, Getter getter, Setter setter) {
            this.values = values;
            this.getter = getter;
            this.setter = setter;
        }
    }

    private final RichPathAnimator richPathAnimator;
    private final RichPath[] paths;
    private final List<Property> properties = new ArrayList<>();
    private long duration = 300;
    private Interpolator interpolator;
    private int repeatCount;
    private int repeatMode = RichPathAnimator.RESTART;

    AnimationBuilder(RichPathAnimator richPathAnimator, RichPath[] paths) {
        this.richPathAnimator = richPathAnimator;
        this.paths = paths == null ? new RichPath[0] : paths;
    }

    public AnimationBuilder duration(long duration) {
        this.duration = duration;
        return this;
    }

    public AnimationBuilder interpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
        return this;
    }

    /** How often to repeat after the first run; RichPathAnimator.INFINITE for ever. */
    public AnimationBuilder repeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
        return this;
    }

    /** RichPathAnimator.RESTART or RichPathAnimator.REVERSE. */
    public AnimationBuilder repeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
        return this;
    }

    /** Degrees about the path's pivot. */
    public AnimationBuilder rotation(float... values) {
        properties.add(new Property(values, RichPath::getRotation, RichPath::setRotation));
        return this;
    }

    /** Scales both ways about the path's pivot. */
    public AnimationBuilder scale(float... values) {
        properties.add(new Property(values, RichPath::getScaleX, RichPath::setScaleX));
        properties.add(new Property(values, RichPath::getScaleY, RichPath::setScaleY));
        return this;
    }

    public RichPathAnimator start() {
        return richPathAnimator.start();
    }

    List<Animator> createAnimators() {
        List<Animator> animators = new ArrayList<>();
        for (final RichPath path : paths) {
            if (path == null) {
                continue;
            }
            for (final Property property : properties) {
                if (property.values == null || property.values.length == 0) {
                    continue;
                }
                float[] values = property.values.length == 1
                        ? new float[]{property.getter.get(path), property.values[0]}
                        : property.values;
                ValueAnimator animator = ValueAnimator.ofFloat(values);
                animator.setDuration(duration);
                if (interpolator != null) {
                    animator.setInterpolator(interpolator);
                }
                animator.setRepeatCount(repeatCount);
                animator.setRepeatMode(repeatMode);
                animator.addUpdateListener(a -> property.setter.set(path, (Float) a.getAnimatedValue()));
                animators.add(animator);
            }
        }
        return animators;
    }
}
