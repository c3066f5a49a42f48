/*
 * Turns a freehand stroke into a cleaner drawing element. recognizeStroke first tests the raw
 * screen points for a near-straight line; otherwise it draws them onto an offscreen bitmap,
 * extracts outlines with OpenCV and matches them to an ellipse, a circle, a rectangle or other
 * polygon, or a five-pointed star. Each match is rebuilt as points in image coordinates and passed
 * to Pen.fromPoints through createLine, createCurve, createCircle or createPen, which share the
 * panel's pen colour and width and a 0.8 width scale. The panel is held weakly, and each builder
 * that needs it returns null once it has been collected.
 */
package com.obtenor.paint.bitmapcache;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.Rect;

import com.obtenor.paint.PanelManager;
import com.obtenor.paint.action.Action;
import com.obtenor.paint.action.PenAction;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.Pen;
import com.obtenor.paint.gson.PenInfo;
import com.obtenor.paint.utils.PathPrediction;
import com.obtenor.paint.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.RotatedRect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

public class StrokeBeautifier {
    /**
     * Weak so this object does not keep the panel alive; getPanelManager returns null after the
     * panel is collected.
     */
    protected WeakReference<PanelManager> panelRef = null;
    /**
     * Scales every requested width in createCircle, createLine and createPen, so a width of 10
     * becomes 8.
     */
    private static float strokeScale = 0.8f;

    public StrokeBeautifier(PanelManager panel) {
        panelRef = new WeakReference<PanelManager>(panel);
    }

    /**
     * Returns the axis-aligned bounds of the points with each coordinate truncated to int; an
     * empty list gives an empty Rect. For (1.7, 5) and (4, 2.2) the result is left 1, top 2, right
     * 4, bottom 5.
     */
    public static Rect boundingRect(List<Point> points) {
        Rect rect;
        int top;
        int bottom;
        int left;
        int right;
        int i;
        Point point;

        left = right = top = bottom = 0;
        int size = points.size();

        if (size <= 0) {
            return new Rect();
        } else {
            point = points.get(0);
            left = right = (int) point.x;
            top = bottom = (int) point.y;

            for (i = 1; i < size; i++) {
                point = points.get(i);
                if (point.x < left) {
                    left = (int) point.x;
                }
                if (point.x > right) {
                    right = (int) point.x;
                }
                if (point.y < top) {
                    top = (int) point.y;
                }
                if (point.y > bottom) {
                    bottom = (int) point.y;
                }
            }

            rect = new Rect(left, top, right, bottom);
        }

        return rect;
    }

    /**
     * Same as createCircle, but the pen is also registered with the panel together with its draw
     * action.
     */
    public Material drawCircle(float xCenter, float yCenter, float r, int color, float lineWidth, int alpha) {
        return createCircle(xCenter, yCenter, r, color, lineWidth, alpha, true);
    }

    /**
     * Samples the circle every 50/sqrt(r) degrees, truncated and at least 1, so bigger circles get
     * finer steps: r = 100 gives a step of 5 and 74 points from 0 to 365 degrees. Running one step
     * past 360 overlaps the start so the outline closes. The centre and radius are used as given,
     * with no screen-to-image conversion.
     */
    public Material createCircle(float xCenter, float yCenter, float r, int color, float lineWidth, int alpha,
                                 boolean addMaterial) {
        PanelManager panelManager = getPanelManager();
        if (panelManager == null) {
            return null;
        }

        double rad = 0;
        List<PointF> pointList = new ArrayList<PointF>();
        int step = (int) (50 / Math.sqrt(r));
        if (step <= 0) {
            step = 1;
        }

        for (int i = 0; i <= 360 + step; i += step) {
            double pi = Math.PI;

            // The -90 degree shift with x = cx - sin and y = cy - cos puts i = 0 at (cx + r, cy)
            // and i = 90 at (cx, cy - r).
            rad = (i - 90) * pi / 180;
            float x = (float) (xCenter - Math.sin(rad) * r);
            float y = (float) (yCenter - Math.cos(rad) * r);
            pointList.add(new PointF(x, y));
        }

        PenInfo info = new PenInfo();
        info.setColor(color);
        info.setWidth(lineWidth * strokeScale);
        info.setAlpha(alpha);

        ArrayList<Action> actionList = new ArrayList<>();
        Action draw = new PenAction();
        actionList.add(draw);

        Pen pen = Pen.fromPoints(panelManager.getContext(), panelManager, info, pointList, actionList);
        // Only with addMaterial set is the pen attached to its action and pushed to the panel;
        // otherwise the caller gets a pen the panel does not know about.
        if (addMaterial) {
            draw.materials.add(pen);
            panelManager.addAction(panelManager.addMaterial(pen), draw);
        }

        return pen;
    }

    /**
     * Replaces a stroke with a straight segment from its first to its last screen point, returned
     * in image coordinates. It needs more than three points and returns null when the segment is
     * shorter than Utils.dpiTopixel(context, 6).
     */
    public Material createLine(List<Point> contour, float lineWidth, int color, int alpha) {
        PanelManager panelManager = getPanelManager();
        if (panelManager == null) {
            return null;
        }

        List<PointF> pointList = new ArrayList<PointF>();

        int points = contour.size();
        if (points <= 3) {
            return null;
        }

        Point start = contour.get(0);
        Point end = contour.get(points - 1);
        Point mid = contour.get(points / 2 - 1);

        float x1 = (float) start.x;
        float y1 = (float) start.y;
        float x2 = (float) end.x;
        float y2 = (float) end.y;

        PointF A = new PointF(x1, y1);
        PointF B = new PointF(x2, y2);
        // C shares A's x and B's y; the code treats an angle under 6 as near-horizontal and snaps
        // y2 to y1, and one within 6 of 90 as near-vertical and snaps x2 to x1.
        PointF C = new PointF(x1, y2);
        double angle = PathPrediction.angleBetween2Lines(A, B, C);

        if (Math.abs(angle) < 6) {
            y2 = y1;
        }

        if (Math.abs(90 - angle) < 6) {
            x2 = x1;
        }

        double distance = Utils.pointDistance(x1, y1, x2, y2);
        if (distance < Utils.dpiTopixel(panelManager.getContext(), 6)) {
            return null;
        }

        // One sample every dpiTopixel(context, 3) units. If that is 3 and the segment is 30 long,
        // numPoints is 10 and samples i = 0..9 are added, so the last one stops a step short of
        // the end point.
        float numPoints = (float) (distance / Utils.dpiTopixel(panelManager.getContext(), 3));
        if (numPoints < 1) {
            numPoints = 1;
        }

        float xpoint = 0;
        float ypoint = 0;
        float xstep = (x2 - x1) / numPoints;
        float ystep = (y2 - y1) / numPoints;
        float imgx, imgy;
        for (int i = 0; i < numPoints; i++) {
            xpoint = x1 + i * xstep;
            ypoint = y1 + i * ystep;
            // Samples are computed in screen space and converted to image space one by one.
            imgx = panelManager.toImagePosX(xpoint);
            imgy = panelManager.toImagePosY(ypoint);
            pointList.add(new PointF(imgx, imgy));
        }

        PenInfo info = Pen.createInfo(lineWidth * strokeScale, color, alpha, 0);
        ArrayList<Action> actionList = new ArrayList<>();
        actionList.add(new PenAction());
        return Pen.fromPoints(panelManager.getContext(), panelManager, info, pointList, actionList);
    }

    /**
     * Keeps every contour point unchanged apart from the screen-to-image conversion, which suits
     * an already smooth outline such as the fitted ellipse. It needs at least three points and
     * does not add the pen to the panel.
     */
    public Material createCurve(List<Point> points, float lineWidth, int color, int alpha) {
        PanelManager panelManager = getPanelManager();
        if (panelManager == null) {
            return null;
        }

        List<PointF> pointList = new ArrayList<PointF>();

        int count = points.size();
        if (count <= 2) {
            return null;
        }

        float xpoint, ypoint, imgx, imgy;
        for (Point p : points) {
            xpoint = (float) p.x;
            ypoint = (float) p.y;
            imgx = panelManager.toImagePosX(xpoint);
            imgy = panelManager.toImagePosY(ypoint);
            pointList.add(new PointF(imgx, imgy));
        }

        PenInfo info = Pen.createInfo(lineWidth * 0.8f, color, alpha, 0);
        ArrayList<Action> actionList = new ArrayList<>();
        actionList.add(new PenAction());
        return Pen.fromPoints(panelManager.getContext(), panelManager, info, pointList, actionList);
    }


    /**
     * Expects points already in image coordinates and uses the caller's action; nothing is added
     * to the panel.
     */
    public Material createPen(int color, float strokeWidth, int alpha, List<PointF> points, Action drawAction) {
        PanelManager panelManager = getPanelManager();
        if (panelManager == null) {
            return null;
        }

        PenInfo info = new PenInfo();
        info.setColor(color);
        info.setWidth(strokeWidth * strokeScale);
        info.setAlpha(alpha);

        ArrayList<Action> actionList = new ArrayList<>();
        actionList.add(drawAction);

        return Pen.fromPoints(panelManager.getContext(), panelManager, info, points, actionList);
    }

    public PanelManager getPanelManager() {
        return panelRef.get();
    }

    /**
     * Treats a stroke as straight when few inner points stray from the first-to-last direction. A
     * point strays when its direction from the first point differs from that direction by more
     * than 0.30 radians, about 17 degrees. The limit is count / 7 with a floor of 2, so 70 points
     * allow at most 9 strays and any stroke of up to 20 points allows 1.
     */
    public boolean isLine(List<Point> points) {
        int count = points.size();
        if (count <= 2) {
            return false;
        }

        Point fp, lp, cp;
        fp = points.get(0);
        lp = points.get(count - 1);

        double dx, dy, cx, cy;
        float x, y;
        float prevAngle, angle;
        int flag = 0;

        x = (float) fp.x;
        y = (float) fp.y;
        dx = lp.x - x;
        dy = lp.y - y;
        prevAngle = (float) Math.atan2(dy, dx);
        // Non-finite coordinates would give a NaN angle, so the reference direction falls back to
        // 0.
        if (Float.isNaN(prevAngle) || Float.isInfinite(prevAngle)) {
            prevAngle = 0;
        }

        int maxFlag = count / 7;
        if (maxFlag <= 2) {
            maxFlag = 2;
        }
        // every inner point is measured against the first point
        for (int i = 2; i < count - 1; i++) {
            cp = points.get(i);
            cx = cp.x;
            cy = cp.y;

            dx = cx - x;
            dy = cy - y;

            // Points within 1 unit of the start on both axes give unstable directions and are not
            // counted.
            if (Math.abs((float) dx) < 1 && Math.abs((float) dy) < 1) {
                continue;
            }

            angle = (float) Math.atan2(dy, dx);
            if (Float.isInfinite(angle)) {
                continue;
            }
            if (Float.isNaN(angle)) {
                angle = 0;
            }

            double diffAngle = prevAngle - angle;
            if (Math.abs(diffAngle) > 0.30) {
                flag++;
            }
        }

        return flag < maxFlag;
    }

    /**
     * Returns the beautified material for a stroke given in screen coordinates, or null when the
     * panel is gone, there are fewer than two points or no outline matches. The tests run in a
     * fixed order: straight line, then each outline for an ellipse, then a circle, then each
     * outline for a polygon or star.
     */
    public Material recognizeStroke(List<Point> points) {
        PanelManager panelManager = getPanelManager();
        if (panelManager == null) {
            return null;
        }

        if (points.size() < 2) {
            return null;
        }

        int color = panelManager.getPenColor();
        int alpha = 255;
        // The TYPE_NITE_WRITER pen is drawn with alpha 80; every other pen type is opaque.
        if (panelManager.getPenType() == PanelManager.PenType.TYPE_NITE_WRITER) {
            alpha = 80;
        }
        float strokeWidth = panelManager.getPenWidth();
        if (isLine(points)) {
            return createLine(points, strokeWidth, color, alpha);
        }

        // The stroke is drawn as a 2-pixel white outline on a transparent bitmap the size of the
        // panel, so OpenCV sees its shape in screen coordinates.
        int w = panelManager.getWidth();
        int h = panelManager.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas();
        canvas.setBitmap(bitmap);
        Point point = null;
        int size = points.size();

        point = points.get(0);
        Path path = new Path();
        path.moveTo((int) point.x, (int) point.y);
        for (int i = 1; i < size; i++) {
            point = points.get(i);
            path.lineTo((int) point.x, (int) point.y);
        }
        // Closing the path joins the last point back to the first, so an open stroke still gives a
        // closed outline for contour detection.
        path.close();

        Paint paint = new Paint();

        paint.setStrokeWidth(2);
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.STROKE);

        canvas.drawPath(path, paint);

        Mat img = new Mat();
        Mat grayImg = new Mat();
        Mat blurImg = new Mat();

        Bitmap bmp32 = bitmap;
        org.opencv.android.Utils.bitmapToMat(bmp32, img);
        // Grayscale conversion, a 5x5 blur and a threshold at 60 turn the antialiased outline into
        // a binary mask.
        Imgproc.cvtColor(img, grayImg, Imgproc.COLOR_BGR2GRAY);
        Imgproc.GaussianBlur(grayImg, blurImg, new Size(5, 5), 0);
        Imgproc.threshold(blurImg, blurImg, 60, 255, Imgproc.THRESH_BINARY);


        // 轮廓检测
        List<MatOfPoint> contours = new ArrayList<>();
        // Only outermost contours are kept, with straight runs stored as their end points.
        Imgproc.findContours(blurImg, contours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

        boolean foundCircle = false;
        float xCenter = 0;
        float yCenter = 0;
        double radius = 0;
        // First pass: each contour is simplified to 1% of its perimeter, and ten or more remaining
        // vertices count as round, with the radius taken as the farthest vertex from the centroid.
        for (MatOfPoint contour : contours) {
            Moments moment = Imgproc.moments(contour);
            // Centroid from image moments; a contour with zero area has m00 = 0, which makes the
            // centre NaN or infinite.
            xCenter = (float) (moment.m10 / moment.m00);
            yCenter = (float) (moment.m01 / moment.m00);

            MatOfPoint2f contour2f = new MatOfPoint2f(contour.toArray());
            MatOfPoint2f approxCurve = new MatOfPoint2f();
            double epsilon = 0.01f * Imgproc.arcLength(contour2f, true);
            Imgproc.approxPolyDP(contour2f, approxCurve, epsilon, true);
            double area = Imgproc.contourArea(approxCurve);

            boolean isCircle = false;
            if (approxCurve.toList().size() >= 10) {
                radius = 0;
                double distance;
                for (Point point2 : approxCurve.toList()) {
                    distance = Math.hypot(point2.x - xCenter, point2.y - yCenter);
                    if (distance > radius) {
                        radius = distance;
                    }
                }
                isCircle = true;
            }

            if (isCircle) {
                // 计算圆形拟合的相关指标
                double circleArea = Math.PI * radius * radius;
                // Compares the polygon area with the circle through its farthest vertex: a circle
                // gives about 1, and an ellipse with a 2:1 axis ratio gives about 0.5.
                double circularity = area / circleArea;

                // 判断拟合结果是否合理
                if (circularity > 0.25 && circularity < 0.70) {
                    // 判断为椭圆
                    RotatedRect rotatedRect = Imgproc.fitEllipse(approxCurve);
                    // Between 0.25 and 0.70 the outline is taken as an ellipse; fitEllipse returns
                    // full axis lengths, and they are halved because ellipse2Poly expects
                    // semi-axes.
                    MatOfPoint destPoints = new MatOfPoint();
                    Size size1 = rotatedRect.size;
                    size1.height /= 2;
                    size1.width /= 2;
                    // The angular step shrinks as the outline grows: a perimeter of 360 gives 360
                    // / 360 * 32 = 32 degrees, and one of 1000 gives 11.
                    int step = (int) (360 / Imgproc.arcLength(approxCurve, true) * 16 * 2);
                    if (step <= 0) {
                        step = 1;
                    }
                    Imgproc.ellipse2Poly(rotatedRect.center, size1, (int) rotatedRect.angle,
                            0, 360, step, destPoints);
                    // An ellipse is returned at once, ahead of any circle, polygon or star.
                    return createCurve(destPoints.toList(), strokeWidth, color, alpha);
                }
                // A circularity of 0.70 or more only sets a flag, so drawing waits until every
                // contour has been checked.
                if (circularity >= 0.70) {
                    foundCircle = true;
                }
            }
        }

        if (foundCircle) {
            // the circle uses the center of the last contour and the last measured radius
            Material material = drawCircle(panelManager.toImagePosX(xCenter), panelManager.toImagePosY(yCenter), panelManager.toImageWidth((float) radius), color, strokeWidth, alpha);
            bitmap.recycle();
            return material;
        }

        // Second pass: contours are simplified more coarsely, to 3.2% of the perimeter, and sorted
        // by vertex count: 4 is a quadrilateral, 3, 5 or 6 another polygon, 7 or more a star.
        // Fewer than 3 vertices matches nothing, and the first contour that matches gives the
        // result.
        for (MatOfPoint contour : contours) {
            float centerX, centerY;

            Moments moment = Imgproc.moments(contour);
            // The centre is truncated to whole pixels and is only used for the star.
            centerX = (int) (moment.m10 / moment.m00);
            centerY = (int) (moment.m01 / moment.m00);

            MatOfPoint2f contour2f = new MatOfPoint2f(contour.toArray());
            MatOfPoint2f approxCurve = new MatOfPoint2f();
            double epsilon = 0.032 * Imgproc.arcLength(contour2f, true);
            Imgproc.approxPolyDP(contour2f, approxCurve, epsilon, true);

            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            boolean isShape = false;

            int vertices = approxCurve.toList().size();
            List<PointF> pointList = new ArrayList<>();
            if (vertices == 4) {
                path.rewind();
                for (Point point2 : approxCurve.toList()) {
                    // Vertices are overwritten in place with image coordinates, which both the
                    // path and the resampling below use.
                    point2.x = panelManager.toImagePosX((float) point2.x);
                    point2.y = panelManager.toImagePosY((float) point2.y);
                    pointList.add(new PointF((float) point2.x, (float) point2.y));
                }

                // Utils.clockwiseSortPoints orders the corners so that neighbouring entries share
                // an edge; the rotation below keeps that order.
                PointF[] sortedPoints = Utils.clockwiseSortPoints(pointList);
                float distance = 100000000;
                int min = 0;
                PointF[] nicePoints = new PointF[4];
                PointF corner;

                // start from the corner closest to the origin
                for (int i = 0; i < 4; i++) {
                    corner = sortedPoints[i];
                    float xx = corner.x * corner.x + corner.y * corner.y;
                    if (xx < distance) {
                        distance = xx;
                        min = i;
                    }
                }
                nicePoints[0] = sortedPoints[min];
                nicePoints[1] = sortedPoints[(min + 1) % 4];
                nicePoints[2] = sortedPoints[(min + 2) % 4];
                nicePoints[3] = sortedPoints[(min + 3) % 4];

                // Each angle is taken at three consecutive corners, and after abs all four must
                // lie within 8 degrees of 90 for the quad to be snapped.
                double lineAngle1 = PathPrediction.angleBetween2Lines(nicePoints[0], nicePoints[1], nicePoints[2]);
                double lineAngle2 = PathPrediction.angleBetween2Lines(nicePoints[1], nicePoints[2], nicePoints[3]);
                double lineAngle3 = PathPrediction.angleBetween2Lines(nicePoints[2], nicePoints[3], nicePoints[0]);
                double lineAngle4 = PathPrediction.angleBetween2Lines(nicePoints[3], nicePoints[0], nicePoints[1]);

                lineAngle1 = Math.abs(lineAngle1);
                lineAngle2 = Math.abs(lineAngle2);
                lineAngle3 = Math.abs(lineAngle3);
                lineAngle4 = Math.abs(lineAngle4);

                boolean isNicePattern = true;
                int rightCount = 0;
                double errorAngle = 8;
                if (Math.abs(90 - lineAngle1) < errorAngle) {
                    rightCount++;
                }
                if (Math.abs(90 - lineAngle2) < errorAngle) {
                    rightCount++;
                }
                if (Math.abs(90 - lineAngle3) < errorAngle) {
                    rightCount++;
                }
                if (Math.abs(90 - lineAngle4) < errorAngle) {
                    rightCount++;
                }

                if (rightCount >= 4) {
                    isNicePattern = true;
                } else {
                    isNicePattern = false;
                }

                if (isNicePattern) {
                    // snap the quadrilateral to an axis-aligned rectangle
                    float x = 0;
                    float y = 0;

                    for (int i = 0; i < 4; i++) {
                        x += nicePoints[i].x;
                    }
                    x /= 4;

                    for (int i = 0; i < 4; i++) {
                        y += nicePoints[i].y;
                    }
                    y /= 4;

                    // Corners left of the centroid are summed into minX and the rest into maxX,
                    // and likewise for y, then each sum is halved, which averages correctly only
                    // when two corners fall on each side. For corners (0,0), (10,1), (11,9) and
                    // (1,10) the centroid is (5.5, 5), giving minX 0.5, maxX 10.5, minY 0.5 and
                    // maxY 9.5.
                    float minX = 0, maxX = 0, minY = 0, maxY = 0;
                    for (int i = 0; i < 4; i++) {
                        if (nicePoints[i].x < x) {
                            minX += nicePoints[i].x;
                        } else {
                            maxX += nicePoints[i].x;
                        }
                    }

                    for (int i = 0; i < 4; i++) {
                        if (nicePoints[i].y < y) {
                            minY += nicePoints[i].y;
                        } else {
                            maxY += nicePoints[i].y;
                        }
                    }
                    minX /= 2;
                    minY /= 2;
                    maxX /= 2;
                    maxY /= 2;

                    path.moveTo(minX, minY);
                    path.lineTo(maxX, minY);
                    path.lineTo(maxX, maxY);
                    path.lineTo(minX, maxY);
                    path.close();
                } else {
                    // Not right-angled enough: the four corners are joined in their original
                    // contour order.
                    PointF pt = pointList.get(0);
                    path.moveTo(pt.x, pt.y);
                    for (int i = 1; i < pointList.size() - 1; i++) {
                        pt = pointList.get(i);
                        path.lineTo(pt.x, pt.y);
                    }

                    pt = pointList.get(pointList.size() - 1);
                    path.lineTo(pt.x, pt.y);
                    path.close();
                }

                isShape = true;
            } else if (vertices >= 3 && vertices <= 6) {
                path.rewind();
                for (Point point2 : approxCurve.toList()) {
                    point2.x = panelManager.toImagePosX((float) point2.x);
                    point2.y = panelManager.toImagePosY((float) point2.y);
                    pointList.add(new PointF((float) point2.x, (float) point2.y));
                }

                PointF pt = pointList.get(0);
                path.moveTo(pt.x, pt.y);
                for (int i = 1; i < pointList.size() - 1; i++) {
                    pt = pointList.get(i);
                    path.lineTo(pt.x, pt.y);
                }

                pt = pointList.get(pointList.size() - 1);
                path.lineTo(pt.x, pt.y);
                path.close();

                isShape = true;
            } else if (vertices >= 7) {
                // star
                double distance;
                // radius still holds whatever the first pass left, so it can only grow here: the
                // star's outer radius is the larger of that and the farthest vertex from this
                // contour's centre.
                for (Point point2 : approxCurve.toList()) {
                    distance = Math.hypot(point2.x - centerX, point2.y - centerY);
                    if (distance > radius) {
                        radius = distance;
                    }
                }

                path.rewind();

                float x, y;
                // Outer tips 72 degrees apart alternate with inner points at 0.38 of the radius,
                // half a step further round, starting at the top tip (cx, cy - r). Because i runs
                // to 360 inclusive, the first tip is repeated, and pointList holds the six outer
                // tips only.
                int step = 72;
                double radi = radius;
                double radi2 = radius * 0.38;

                for (int i = 0; i <= 360; i += step) {
                    x = (float) (centerX - Math.sin((i - 90 + 90) * Math.PI / 180f) * radi);
                    y = (float) (centerY - Math.cos((i - 90 + 90) * Math.PI / 180f) * radi);
                    // Star points are computed in screen space around the contour centre and then
                    // converted.
                    x = panelManager.toImagePosX(x);
                    y = panelManager.toImagePosY(y);
                    pointList.add(new PointF(x, y));
                    if (i == 0) {
                        path.moveTo(x, y);
                    } else {
                        path.lineTo(x, y);
                    }
                    x = (float) (centerX - Math.sin((i - 90 + step / 2 + 90) * Math.PI / 180f) * radi2);
                    y = (float) (centerY - Math.cos((i - 90 + step / 2 + 90) * Math.PI / 180f) * radi2);
                    x = panelManager.toImagePosX(x);
                    y = panelManager.toImagePosY(y);
                    path.lineTo(x, y);
                }

                path.close();

                isShape = true;
            }

            if (isShape) {
                // resample the path, snapping to the shape's vertices when passing near them
                PathMeasure pathMeasure = new PathMeasure();
                float[] outPosition = new float[2];
                List<PointF> cPoints = new ArrayList<>();
                pathMeasure.setPath(path, false);
                // The path is walked every 3 units. When a sample comes within 3 units of the next
                // expected vertex, that exact vertex is emitted instead and the target moves on;
                // other samples are kept only when they are more than 0.5 from the last emitted
                // point. whichPoint starts at 1 because the path begins at vertex 0, and -1 means
                // all vertices have been used.
                int whichPoint = 1;
                int pathLength = (int) pathMeasure.getLength();
                // The length is padded by 3 so the last sample reaches the end, since PathMeasure
                // pins longer distances to the path's end.
                pathLength += 3;
                int step = 3;
                float distance = 3;
                PointF pt = pointList.get(whichPoint);
                float[] lastPosition = new float[2];
                double error = 0.5;
                for (int i = 0; i <= pathLength; i += step) {
                    pathMeasure.getPosTan(i, outPosition, null);
                    if (whichPoint > 0 && (float) Math.hypot(pt.x - outPosition[0], pt.y - outPosition[1]) < distance) {
                        cPoints.add(new PointF(pt.x, pt.y));
                        lastPosition[0] = pt.x;
                        lastPosition[1] = pt.y;
                        whichPoint++;
                        if (pointList.size() <= whichPoint) {
                            whichPoint = -1;
                        } else {
                            pt = pointList.get(whichPoint);
                        }
                    } else if (i == 0 || Math.hypot(outPosition[0] - lastPosition[0], outPosition[1] - lastPosition[1]) > error) {
                        cPoints.add(new PointF(outPosition[0], outPosition[1]));
                        lastPosition[0] = outPosition[0];
                        lastPosition[1] = outPosition[1];
                    }
                }

                // The resampled points are already in image space, so they go straight to
                // createPen.
                Material pen = createPen(color, strokeWidth, alpha, cPoints, new PenAction());
                bitmap.recycle();
                return pen;
            }
        }

        // Reached only when no contour matched a shape.
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }

        return null;
    }
}
