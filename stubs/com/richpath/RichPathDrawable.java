/*
 * Stand-in for RichPath (com.richpath), not served by any registry: a Drawable made from a
 * <vector> drawable resource. It reads the XML through the Resources' XmlResourceParser (vector
 * size and viewport, <group> transforms, and each <path>'s name, pathData, fill and stroke), builds
 * one RichPath per <path> (path data parsed by androidx.core.graphics.PathParser), and draws them
 * with the viewport scaled onto its bounds. Redraws itself when a path changes.
 */
package com.richpath;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

public class RichPathDrawable extends Drawable {
    private static final ColorFilter PRESSED = new PorterDuffColorFilter(0x40000000, PorterDuff.Mode.SRC_ATOP);

    private static final int[] VECTOR_ATTRS = sorted(android.R.attr.width, android.R.attr.height,
            android.R.attr.viewportWidth, android.R.attr.viewportHeight);
    private static final int[] GROUP_ATTRS = sorted(android.R.attr.rotation, android.R.attr.pivotX,
            android.R.attr.pivotY, android.R.attr.scaleX, android.R.attr.scaleY,
            android.R.attr.translateX, android.R.attr.translateY);
    /**
     * No trimPath attributes are listed, so a path's trimPathStart, trimPathEnd and trimPathOffset
     * in the XML are ignored here, while RichPath reads them.
     */
    private static final int[] PATH_ATTRS = sorted(android.R.attr.name, android.R.attr.pathData,
            android.R.attr.fillColor, android.R.attr.strokeColor, android.R.attr.strokeWidth,
            android.R.attr.fillAlpha, android.R.attr.strokeAlpha, android.R.attr.strokeLineCap,
            android.R.attr.strokeLineJoin, android.R.attr.strokeMiterLimit, android.R.attr.fillType);

    private final List<RichPath> paths = new ArrayList<>();
    private float width;
    private float height;
    private float viewportWidth;
    private float viewportHeight;
    private int alpha = 255;
    private ColorFilter colorFilter;
    private boolean pressed;

    /** Reads the <vector> resource; throws Resources.NotFoundException when it cannot be read. */
    public RichPathDrawable(Context context, int vectorRes) {
        // Takes a resource id and parses the XML itself, where RichPath's own drawable is built
        // from an already parsed vector and a scale type.
        try (XmlResourceParser parser = context.getResources().getXml(vectorRes)) {
            parse(context, parser);
        } catch (XmlPullParserException | IOException e) {
            Resources.NotFoundException nf =
                    new Resources.NotFoundException("cannot read vector resource " + vectorRes);
            nf.initCause(e);
            throw nf;
        }
        for (RichPath path : paths) {
            path.setOnRichPathUpdatedListener(this::invalidateSelf);
        }
    }

    private static int[] sorted(int... ids) {
        int[] copy = ids.clone();
        Arrays.sort(copy); // obtainStyledAttributes wants ascending attribute ids
        return copy;
    }

    private static int at(int[] attrs, int id) {
        return Arrays.binarySearch(attrs, id);
    }

    private void parse(Context context, XmlResourceParser parser) throws XmlPullParserException, IOException {
        AttributeSet set = Xml.asAttributeSet(parser);
        Deque<Matrix> groups = new ArrayDeque<>();
        groups.push(new Matrix());
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                switch (parser.getName()) {
                    case "vector":
                        readVector(context, set);
                        break;
                    case "group":
                        groups.push(readGroup(context, set, groups.peek()));
                        break;
                    case "path":
                        RichPath path = readPath(context, set, groups.peek());
                        if (path != null) {
                            paths.add(path);
                        }
                        break;
                    default:
                        break;
                }
            } else if (event == XmlPullParser.END_TAG && "group".equals(parser.getName()) && groups.size() > 1) {
                groups.pop();
            }
        }
    }

    private void readVector(Context context, AttributeSet set) {
        TypedArray a = context.obtainStyledAttributes(set, VECTOR_ATTRS);
        try {
            width = a.getDimension(at(VECTOR_ATTRS, android.R.attr.width), 0f);
            height = a.getDimension(at(VECTOR_ATTRS, android.R.attr.height), 0f);
            viewportWidth = a.getFloat(at(VECTOR_ATTRS, android.R.attr.viewportWidth), width);
            viewportHeight = a.getFloat(at(VECTOR_ATTRS, android.R.attr.viewportHeight), height);
        } finally {
            a.recycle();
        }
    }

    /** The group's transform (as a VectorDrawable applies it) after its parents' transforms. */
    private static Matrix readGroup(Context context, AttributeSet set, Matrix parent) {
        TypedArray a = context.obtainStyledAttributes(set, GROUP_ATTRS);
        try {
            float px = a.getFloat(at(GROUP_ATTRS, android.R.attr.pivotX), 0f);
            float py = a.getFloat(at(GROUP_ATTRS, android.R.attr.pivotY), 0f);
            Matrix local = new Matrix();
            local.postTranslate(-px, -py);
            local.postScale(a.getFloat(at(GROUP_ATTRS, android.R.attr.scaleX), 1f),
                    a.getFloat(at(GROUP_ATTRS, android.R.attr.scaleY), 1f));
            local.postRotate(a.getFloat(at(GROUP_ATTRS, android.R.attr.rotation), 0f));
            local.postTranslate(a.getFloat(at(GROUP_ATTRS, android.R.attr.translateX), 0f) + px,
                    a.getFloat(at(GROUP_ATTRS, android.R.attr.translateY), 0f) + py);
            Matrix stacked = new Matrix(parent);
            stacked.preConcat(local);
            return stacked;
        } finally {
            a.recycle();
        }
    }

    private static RichPath readPath(Context context, AttributeSet set, Matrix group) {
        TypedArray a = context.obtainStyledAttributes(set, PATH_ATTRS);
        try {
            String data = a.getString(at(PATH_ATTRS, android.R.attr.pathData));
            if (data == null) {
                return null;
            }
            RichPath path = new RichPath(data);
            if (!group.isIdentity()) {
                path.transform(group);
            }
            path.setName(a.getString(at(PATH_ATTRS, android.R.attr.name)));
            path.setFillColor(color(a, at(PATH_ATTRS, android.R.attr.fillColor)));
            path.setStrokeColor(color(a, at(PATH_ATTRS, android.R.attr.strokeColor)));
            path.setStrokeWidth(a.getFloat(at(PATH_ATTRS, android.R.attr.strokeWidth), 0f));
            path.setFillAlpha(a.getFloat(at(PATH_ATTRS, android.R.attr.fillAlpha), 1f));
            path.setStrokeAlpha(a.getFloat(at(PATH_ATTRS, android.R.attr.strokeAlpha), 1f));
            Paint.Cap[] caps = {Paint.Cap.BUTT, Paint.Cap.ROUND, Paint.Cap.SQUARE};
            Paint.Join[] joins = {Paint.Join.MITER, Paint.Join.ROUND, Paint.Join.BEVEL};
            int cap = a.getInt(at(PATH_ATTRS, android.R.attr.strokeLineCap), 0);
            int join = a.getInt(at(PATH_ATTRS, android.R.attr.strokeLineJoin), 0);
            path.setStrokeStyle(caps[Math.max(0, Math.min(2, cap))], joins[Math.max(0, Math.min(2, join))],
                    a.getFloat(at(PATH_ATTRS, android.R.attr.strokeMiterLimit), 4f));
            if (a.getInt(at(PATH_ATTRS, android.R.attr.fillType), 0) == 1) {
                path.setFillType(Path.FillType.EVEN_ODD);
            }
            return path;
        } finally {
            a.recycle();
        }
    }

    /** A plain colour or colour reference; a gradient or missing value gives transparent. */
    private static int color(TypedArray a, int index) {
        try {
            return a.getColor(index, Color.TRANSPARENT);
        } catch (RuntimeException notAColor) {
            return Color.TRANSPARENT;
        }
    }

    public RichPath findRichPathByName(String name) {
        for (RichPath path : paths) {
            if (name != null && name.equals(path.getName())) {
                return path;
            }
        }
        return null;
    }

    public RichPath[] findAllRichPaths() {
        return paths.toArray(new RichPath[0]);
    }

    public RichPath findFirstRichPath() {
        return paths.isEmpty() ? null : paths.get(0);
    }

    void setPressed(boolean pressed) {
        if (this.pressed != pressed) {
            this.pressed = pressed;
            invalidateSelf();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        if (b.isEmpty() || viewportWidth <= 0f || viewportHeight <= 0f) {
            return;
        }
        ColorFilter filter = colorFilter != null ? colorFilter : pressed ? PRESSED : null;
        int save = canvas.save();
        canvas.translate(b.left, b.top);
        // The viewport is stretched onto the bounds on each axis separately, with no scale type to
        // choose the fit as RichPath's drawable has, so bounds of another aspect ratio distort the
        // paths.
        canvas.scale(b.width() / viewportWidth, b.height() / viewportHeight);
        for (RichPath path : paths) {
            path.draw(canvas, filter, alpha);
        }
        canvas.restoreToCount(save);
    }

    @Override
    public int getIntrinsicWidth() {
        return width > 0f ? Math.round(width) : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return height > 0f ? Math.round(height) : -1;
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public int getAlpha() {
        return alpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        this.colorFilter = colorFilter;
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
