/*
 * Predicts where a stylus stroke will be next so a drawing panel can draw a little ahead of the
 * pen. The constructor decides between two predictors. If HwStrokeEstimate reports the feature as
 * enabled, onTouch feeds each event's historical samples into an HwMotionEventQueue and rescales
 * the library's estimate by recent step lengths and time gap. Otherwise it extrapolates
 * geometrically from a window of recent points, weighted by curvature, step size and refresh rate.
 * Each onTouch first clears the flags, then leaves the result in mTargetX/mTargetY, hasPrediction
 * and canPrediction for the getters, while recent event copies are kept for calAgain and
 * clearPoints resets everything between strokes.
 */
package com.obtenor.paint.utils;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.huawei.stylus.penengine.estimate.HwMotionEventInfo;
import com.huawei.stylus.penengine.estimate.HwMotionEventQueue;
import com.huawei.stylus.penengine.estimate.HwStrokeEstimate;
import com.obtenor.paint.PanelManager;

import java.util.ArrayList;
import java.util.List;

public class PathPrediction {

    /**
     * Size of the point window kept in mHisPoints, the minimum window needed before onTouch2
     * predicts, and the event count calAgain needs before it replays.
     */
    public static final int MIN_POINTS = 7;

    /**
     * Static, so one refresh rate is shared by every instance; quickRefresh reads it to switch all
     * the thresholds below.
     */
    private static float refreshRate = 60f;

    /**
     * Sliding window of recent stroke points, oldest first; onTouch2 trims it to the last
     * MIN_POINTS entries.
     */
    private List<PointF> mHisPoints;
    /**
     * Private copy of the previous event taken with MotionEvent.obtain, so later recycling of the
     * caller's event does not change it.
     */
    private MotionEvent mLastEvent = null;

    private float mLastX = 0, mLastY = 0;

    /**
     * Length of the most recent step, kept across calls so onTouch2 can compare this step with the
     * previous one.
     */
    private float mLastDelta = 0;

    private float mTargetX = 0, mTargetY = 0;
    private float mAngle = 0;
    /**
     * hasPrediction says a target was computed; canPrediction is what onTouch2 or onTouch3 finally
     * reports as usable.
     */
    private boolean hasPrediction = false;
    private boolean canPrediction = false;

    /**
     * Stays null when the stroke-estimate feature is disabled, and that null decides which
     * prediction path onTouch takes.
     */
    private HwMotionEventQueue mEventQueue;
    /**
     * Reused buffer: first holds the samples passed to the queue, then is cleared and filled with
     * the estimated events.
     */
    private List<HwMotionEventInfo> mLstEvents = new ArrayList<>();

    /**
     * Copies of the most recent events, at most MIN_POINTS + 1 of them, replayed by calAgain.
     */
    private List<MotionEvent> motionEventStack = new ArrayList<>();

    /**
     * First historical step length from the previous onTouch3 call, used to detect a sudden
     * speed-up.
     */
    private double mLastDistance = 0;

    /**
     * construct method，initialize parameter
     */
    public PathPrediction() {
        this.mHisPoints = new ArrayList<>();
        // The feature check happens once here, so enabling it later has no effect on an existing
        // instance.
        if (HwStrokeEstimate.isFeatureEnable()) {
            mEventQueue = new HwMotionEventQueue();
        }
    }

    /**
     * get angle rad
     *
     * @param line1Point1 line1Point1
     * @param line1Point2 line1Point2
     * @param line2Point1 line2Point1
     * @param line2Point2 line2Point2
     * @return angle rad
     */
    public static double angleBetween2Lines(PointF line1Point1, PointF line1Point2,
        PointF line2Point1, PointF line2Point2) {
        // Each atan2 gives a line's direction from point2 to point1; the result is their
        // difference in radians, not normalised, so it lies in (-2π, 2π). For (1,0)-(0,0) against
        // (0,1)-(0,0) it gives 0 - π/2 = -π/2.
        double angle1 = Math.atan2(line1Point1.y - line1Point2.y, line1Point1.x - line1Point2.x);
        double angle2 = Math.atan2(line2Point1.y - line2Point2.y, line2Point1.x - line2Point2.x);
        return angle1 - angle2;
    }

    /**
     * is quick refresh.
     *
     * @return quick refresh.
     */
    public static boolean quickRefresh() {
        // For example, 120 counts as quick and 90 does not; quick mode changes radii, levels and
        // scales throughout.
        return refreshRate > 110;
    }

    public static void setRefreshRate(float refreshRate) {
        PathPrediction.refreshRate = refreshRate;
    }

    public void addPoint(float x, float y) {
        // Drops the oldest point before appending, so a non-empty window keeps its size; only an
        // empty list grows, to one point.
        if (!this.mHisPoints.isEmpty()) {
            this.mHisPoints.remove(0);
        }
        this.mHisPoints.add(new PointF(x, y));
    }

    public boolean calAgain(final PanelManager pm) {
        // Each stored event is fed to onTouch2 in order; a stored ACTION_DOWN clears the point
        // history again, as it would live.
        if (this.motionEventStack.size() >= MIN_POINTS) { // cal touch event prediction again, when full
            for (MotionEvent event : motionEventStack) {
                onTouch2(pm, event);
            }
            return true;
        }
        return false;
    }

    public boolean canPrediction() {
        return canPrediction;
    }

    /**
     * Also needed between strokes so stale queue samples and replay events do not leak into the
     * next stroke.
     */
    public void clearPoints() {
        if (this.mEventQueue != null) {
            this.mEventQueue.clear();
        }
        this.mHisPoints.clear();
        this.motionEventStack.clear();
    }

    public float getAngle() {
        return mAngle;
    }

    public float getTargetX() {
        return mTargetX;
    }

    public float getTargetY() {
        return mTargetY;
    }

    public boolean isHasPrediction() {
        return hasPrediction;
    }

    /**
     * touch event
     *
     * @param pm pm
     * @param e  e
     * @return is use prediction/estimate, depend on using Estimate
     */
    public boolean onTouch(final PanelManager pm, MotionEvent e) {
        // Flags are reset first so a rejected event never leaves an older prediction visible to
        // the getters.
        canPrediction = false;
        hasPrediction = false;
        if (e.getToolType(0) != MotionEvent.TOOL_TYPE_STYLUS) {
            return false;
        }
        // Events with this edge-flag bit set are ignored here and in onTouch3.
        if ((e.getEdgeFlags() & 0x800) != 0) {
            return false;
        }

        // Removing before adding when the size is above MIN_POINTS keeps at most MIN_POINTS + 1
        // copies: with 8 stored, one is dropped and one added, leaving 8.
        if (this.motionEventStack.size() > MIN_POINTS) {
            this.motionEventStack.remove(0);
        }
        MotionEvent event = MotionEvent.obtain(e);
        this.motionEventStack.add(event); // add MotionEvent to Stack depend on framework, used to cal again.
        // With the estimate queue present only onTouch3 runs, and its return value is passed
        // straight through.
        if (mEventQueue != null) {
            boolean b = onTouch3(pm, e);
            return b; // use hw framework estimate
        } else { // use the cal program implemented
            // On pen-up only the geometric prediction runs.
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                return onTouch2(pm, e);
            } else { // first cal then draw
                // onTouch3 runs first; any target it marks as usable is saved and restored after
                // onTouch2, so onTouch2 then mainly updates history, last event and flags.
                onTouch3(pm, e);
                float predictX = 0;
                float predictY = 0;
                boolean hasPre = false;
                if (hasPrediction && canPrediction) {
                    hasPre = true;
                    predictX = getTargetX();
                    predictY = getTargetY();
                }
                onTouch2(pm, e);
                if (hasPre) {
                    mTargetY = predictY;
                    mTargetX = predictX;
                }
            }
            return true;
        }
    }

    /**
     * custom touch event
     *
     * @param pm pm
     * @param e  e
     * @return is use prediction/estimate, depend on using Estimate
     */
    public boolean onTouch2(final PanelManager pm, MotionEvent e) {
        if (pm == null) {
            return false;
        }

        if (e.getToolType(0) != MotionEvent.TOOL_TYPE_STYLUS) {
            return false;
        }

        final int action = e.getActionMasked();
        final float x = e.getX(), y = e.getY();

        // A new stroke clears the window and anchors the last position to the down point so the
        // first step is measured from there.
        if (action == MotionEvent.ACTION_DOWN) {
            this.mHisPoints.clear();
            mLastDelta = 0;
            mLastY = mLastX = 0;
            mLastX = x;
            mLastY = y;
            this.mLastEvent = MotionEvent.obtain(e);
        }
        dbg("history: " + e.getHistorySize());
        int historySize = e.getHistorySize();
        // Historical samples are filtered by distance: each is measured from the event's current
        // position (x, y) to the last accepted point, and skipped while that is under 3, so dense
        // samples near the pen do not fill the window.
        if (e.getHistorySize() > 0) {
            for (int i = 0; i < e.getHistorySize(); i++) {
                final float historicalX = e.getHistoricalX(i);
                final float historicalY = e.getHistoricalY(i);
                if (action == MotionEvent.ACTION_DOWN && i == 0) {
                    this.mHisPoints.add(new PointF(historicalX, historicalY));
                } else {
                    mLastDelta = (float) Utils.pointDistance(x, y, mLastX, mLastY);
                    if (mLastDelta < 3) {
                        continue;
                    }
                    mLastX = historicalX;
                    mLastY = historicalY;
                    this.mHisPoints.add(new PointF(historicalX, historicalY));
                }
            }
            // The event's own position is always appended after any historical samples.
            this.mHisPoints.add(new PointF(e.getX(), e.getY()));
        } else {
            this.mHisPoints.add(new PointF(e.getX(), e.getY()));
        }

        int count = this.mHisPoints.size();
        boolean predicted = false;
        // Keeps only the newest MIN_POINTS points; for example 10 points lose the oldest 3,
        // leaving 7.
        if (count >= MIN_POINTS) {
            for (int i = (count - MIN_POINTS); i > 0; i--) {
                this.mHisPoints.remove(0);
            }
        }
        dbg("COUNT = " + this.mHisPoints.size());

        // use last pre event to calculate.
        if (this.mLastEvent != null && this.mHisPoints.size() >= MIN_POINTS) {
            // Prediction needs the previous event and a full window of at least MIN_POINTS points.
            hasPrediction = true;
            float dx = e.getX() - this.mLastEvent.getX();
            float dy = e.getY() - this.mLastEvent.getY();

            int curCount = this.mHisPoints.size();
            // Angle in degrees at the second-newest point, between the newest and the
            // fourth-newest points; a straight run gives 180.
            final float angleP2 = (float) angleBetween2Lines(
                    this.mHisPoints.get(this.mHisPoints.size() - 1),
                    this.mHisPoints.get(this.mHisPoints.size() - 2),
                    this.mHisPoints.get(this.mHisPoints.size() - 4));

            // Turns the vertex angle into a bend measure: 0 for a straight run, growing as the
            // stroke curves; NaN when two points coincide.
            float angle = Math.abs(180 - angleP2);

            // Step-size thresholds, converted through Utils.dpiTopixel with the panel's context.
            float circleR1Size = Utils.dpiTopixel(pm.getContext(), 8);
            float circleR2Size = Utils.dpiTopixel(pm.getContext(), 15);
            float circleR3Size = Utils.dpiTopixel(pm.getContext(), 23);
            float circleR4Size = Utils.dpiTopixel(pm.getContext(), 34);

            // At high refresh rates steps per frame are shorter, so the first three radii are
            // halved.
            if (quickRefresh()) {
                circleR1Size /= 2;
                circleR2Size /= 2;
                circleR3Size /= 2;
            }
            // tDelta keeps the previous step length, and mLastDelta becomes the distance from the
            // previous event to this one, so the two can be compared below.
            double tDelta = mLastDelta;
            mLastDelta = (float) Utils.pointDistance(x, y, this.mLastEvent.getX(), this.mLastEvent.getY());
            dbg("angle: %.2f, delta=%.2f  @@@ %.2f  <> %.2f (%.2f, %.2f @ %.2f, %.2f)", angle, mLastDelta,
                    circleR2Size, circleR3Size, x, y, this.mLastEvent.getX(), this.mLastEvent.getY());

            boolean isUseStylusStart = false;
            if (e.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) {
                isUseStylusStart = true;
            }

            float factor = 0;
            if (mLastDelta < circleR1Size) {
                factor = -1;
            } else if (mLastDelta == circleR1Size) {
                factor = 0;
            } else {
                factor = 1;
            }

            // firstLevel is the extrapolation strength: higher on straight strokes and mid-sized
            // steps, lower on tight curves. At 60 Hz a straight stylus stroke with a step between
            // R1 and R2 gets 2 + 3 + 2 = 7.
            float firstLevel = 1f;
            if (Float.isNaN(angle) || angle < 2) {
                // line
                firstLevel = 2;
                if (quickRefresh()) {
                    firstLevel = 3;
                }
                if (mLastDelta > circleR1Size && mLastDelta < circleR2Size) {
                    firstLevel += 3;
                    if (quickRefresh()) {
                        firstLevel += 1f;
                    }
                    if (isUseStylusStart) {
                        firstLevel += 2;
                    }
                }
            } else if (angle < 4) {
                firstLevel = 2;
                if (quickRefresh()) {
                    firstLevel += 1f;
                }
                if (mLastDelta > circleR1Size && mLastDelta < circleR2Size) {
                    firstLevel += 2f;
                }
            } else if (angle < 8) {
                // curve
                if (mLastDelta > circleR1Size && mLastDelta < circleR2Size) {
                    firstLevel = 3;
                } else {
                    firstLevel = 1;
                }
            } else if (angle < 12) {
                // circle
                firstLevel = 1;
            } else {
                // small circle
                firstLevel = 0.4F;
            }
            // Below quick refresh, any step longer than R3 drops the level to 0.5.
            if (!quickRefresh()) {
                if (mLastDelta > circleR3Size) {
                    firstLevel = 0.5F;
                } else if (mLastDelta > circleR4Size) {
                    firstLevel = 0.08F;
                }
            }

            // Ratio of previous to current step. If the step shrank by more than 1.5×, the level
            // drops by 4 (3 when quick) and falls back to 0.5 if negative; 7 becomes 3, while 2
            // becomes -2 and then 0.5.
            double d = Math.abs(tDelta) / Math.abs(mLastDelta);
            boolean isFast = false;
            if (d > 1.5 && this.mLastDelta < tDelta) {
                firstLevel -= quickRefresh() ? 3 : 4;
                if (firstLevel < 0) {
                    firstLevel = 0.5F;
                }
            } else if (Math.abs(tDelta) / Math.abs(mLastDelta) > 2 && this.mLastDelta < tDelta) { // fast
                isFast = true;
                firstLevel -= 1;
                if (firstLevel >= 1) {
                    firstLevel = 1;
                }
            } else if (Math.abs(mLastDelta) / Math.abs(tDelta) > 1.5 && this.mLastDelta > tDelta) { // slow
                // Step grew by more than 1.5×. When tDelta is 0 and the pen moved, the ratio is
                // infinite, so this branch adds 3.
                firstLevel += 3;
            } else if ((mLastDelta - tDelta) < -2) { // slower
                firstLevel = firstLevel / 2;
            }

            // Events with few historical samples cap the level at 1 so sparse data cannot push the
            // target far ahead.
            if (historySize < 4 && action != MotionEvent.ACTION_UP && firstLevel > 1) {
                firstLevel = 1f;
            }

            // On pen-up the prediction is kept short.
            if (action == MotionEvent.ACTION_UP) {
                firstLevel = 0.5F;
            }

            // Skipped when the pen moved no more than 0.1 in both x and y since the previous
            // event.
            if (this.mLastEvent != null && (Math.abs(dx) > 0.1 || Math.abs(dy) > 0.1)) {
                final float angle1 = (float) angleBetween2Lines(
                        new PointF(x, y),
                        this.mHisPoints.get(this.mHisPoints.size() / 2 - 1),
                        this.mHisPoints.get(0));
                dbg("................................... %.2f, %.2f", angle1, firstLevel);
                // Bend of the whole window: vertex at index size/2 - 1 (index 2 of 7), between the
                // current point and the oldest point; near 0 when the window is straight.
                float stdAngle = Math.abs(180 - angle1);
                // secondLevel chooses how far back the reference point sits; a straight window,
                // without the fast case, uses 2.
                int secondLevel = 1;
                if (quickRefresh()) {
                    secondLevel = 3;
                }
                if (e.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER) {
                    firstLevel /= 3;
                } else {
                    if (!isFast && stdAngle < 2) {
                        secondLevel = 2;
                    }
                }

                dbg("dx: %.2f, firstLevel=%.2f", dx, firstLevel);
                // Target = last + (last - reference) × firstLevel / 4. With last (100,50),
                // reference (96,50) and firstLevel 2, the target is (102,50).
                PointF lastPoint = this.mHisPoints.get(curCount - 1);
                PointF nextPoint = this.mHisPoints.get(curCount - secondLevel);
                // On an up event, if the two points are under 1 apart the point one step older is
                // used, so the extrapolation still has a direction.
                if (PanelManager.isUpEvent(e.getActionMasked()) && Utils.pointDistance(lastPoint, nextPoint) < 1) {
                    nextPoint = this.mHisPoints.get(curCount - secondLevel - 1);
                }
                float fakeX = lastPoint.x + (lastPoint.x - nextPoint.x) * firstLevel / 4;
                float fakeY = lastPoint.y + (lastPoint.y - nextPoint.y) * firstLevel / 4;
                dbg("fake: " + true);
                mAngle = angle;
                hasPrediction = true;
                mTargetX = fakeX;
                mTargetY = fakeY;
                // The stored angle ends up as the raw vertex angle in degrees, not the bend value
                // computed earlier.
                mAngle = (float) angleBetween2Lines(
                        this.mHisPoints.get(this.mHisPoints.size() - 1),
                        this.mHisPoints.get(this.mHisPoints.size() - 2),
                        this.mHisPoints.get(this.mHisPoints.size() - 4));
                predicted = true;
            }
        }
        this.mLastDelta = (float) Utils.pointDistance(x, y, e.getX(), e.getY());
        // A fresh copy is taken each call so the next call measures its step from this event.
        this.mLastEvent = MotionEvent.obtain(e);
        this.mLastY = y;
        this.mLastX = x;
        // Fewer than 2 historical samples outside pen-up cancels any prediction made above.
        if (historySize < 2 && action != MotionEvent.ACTION_UP) {
            hasPrediction = false;
            predicted = false;
        }

        // canPrediction and the return value always agree after this call.
        canPrediction = predicted;
        return predicted;
    }

    /**
     * new touch event
     *
     * @param pm pm
     * @param e  e
     * @return is use prediction/estimate, depend on using Estimate
     */
    public boolean onTouch3(final PanelManager pm, MotionEvent e) {
        // Only works with the stroke-estimate queue; without it, returns false and leaves the
        // target untouched.
        if (mEventQueue == null) {
            return false;
        }

        if ((e.getEdgeFlags() & 0x800) != 0) {
            return false;
        }

        final int action = e.getActionMasked();
        final float x = e.getX(), y = e.getY();

        // A new stroke forgets the previous first-step length, so the speed-up test starts from 0.
        if (action == MotionEvent.ACTION_DOWN) {
            mLastDistance = 0;
        }
        long predictTime = 0;
        long timeSpace = 0;
        long startTime = 0;
        boolean isFast = false;
        long time1 = 0, time2 = 0;
        time1 = System.nanoTime();
        int historySize = e.getHistorySize();
        this.hasPrediction = false;
        // Events without historical samples produce no new estimate; the target is only rescaled
        // below.
        if (historySize > 0) {
            this.mLstEvents.clear();
            double firstDistance = 0;
            double distance3 = 0;
            double distance2 = 0;
            double min = 0;
            for (int i = 0; i < historySize; i++) {  //check time
                startTime = e.getHistoricalEventTime(i);
                // firstDistance is the step between samples 0 and 1; for i > 1 each step is added
                // to distance2, the path length from sample 1 to the last sample.
                if (i == 1) {
                    firstDistance = Utils.pointDistance(e.getHistoricalX(i - 1), e.getHistoricalY(i - 1),
                            e.getHistoricalX(i), e.getHistoricalY(i));
                } else if (historySize > 2 && i == 2) {
                    min = Utils.pointDistance(e.getHistoricalX(i - 1), e.getHistoricalY(i - 1),
                            e.getHistoricalX(i), e.getHistoricalY(i));
                }
                if (i > 1) {
                    distance3 = Utils.pointDistance(e.getHistoricalX(i - 1), e.getHistoricalY(i - 1),
                            e.getHistoricalX(i), e.getHistoricalY(i));
                    if (distance3 < min) {
                        min = distance3;
                    }
                    distance2 += distance3;
                }
                // Each historical sample is passed to the estimator with position, pressure, tilt
                // and time; startTime ends as the last sample's time.
                HwMotionEventInfo event = new HwMotionEventInfo(
                        e.getHistoricalX(i),
                        e.getHistoricalY(i),
                        e.getHistoricalPressure(i),
                        e.getHistoricalAxisValue(MotionEvent.AXIS_TILT, i),
                        e.getHistoricalEventTime(i));
                this.mLstEvents.add(event);
                startTime = e.getHistoricalEventTime(i);
            }

            if (mEventQueue == null) {
                dbg("mEventQueue is null");
                return true;
            }
            // The samples are handed to the queue, then the same list is cleared to receive the
            // estimator's output.
            mEventQueue.fill(this.mLstEvents);
            this.mLstEvents.clear();
            time1 = System.nanoTime();
            int estimateStatus = HwStrokeEstimate.getEstimateEvent(this.mEventQueue.getQueue(), this.mLstEvents);
            time2 = System.nanoTime();

            // Status 0 with at least one output event counts as success; the newest estimated
            // event is the raw target.
            if (estimateStatus == 0 && this.mLstEvents.size() > 0) {
                final HwMotionEventInfo evt = this.mLstEvents.get(this.mLstEvents.size() - 1);
                float predictX = evt.getX();
                float predictY = evt.getY();
                // Negative when the first step grew since the previous call; below -0.8 it is
                // treated as a speed-up.
                double ratio = mLastDistance - firstDistance;
                mLastDistance = firstDistance;
                if (this.mLstEvents.size() >= 1) {
                    // Short paths or a speed-up pull the target back toward the pen: param 0.6,
                    // 0.4 under 10, 0.2 under 5. For the pen at (100,100), an estimate of
                    // (110,100) and distance2 8, the target is (104,100).
                    if (distance2 < 20 || ratio < -0.8) {
                        float param = 0.6F;
                        if (distance2 < 5) {
                            param = 0.2F;
                        } else if (distance2 < 10) {
                            param = 0.4F;
                        }
                        predictX = e.getX() + (this.mLstEvents.get(this.mLstEvents.size() - 1).getX() - e.getX()) * param;
                        predictY = e.getY() + (this.mLstEvents.get(this.mLstEvents.size() - 1).getY() - e.getY()) * param;
                        isFast = true;
                    } else if (distance2 > 23) {
                        // Long paths push the target further: ×1.2, or ×1.5 above 28; between 20
                        // and 23 the estimate is used as is.
                        float param = 1.2F;
                        if (distance2 > 28) {
                            param = 1.5F;
                        }
                        predictX = e.getX() + (this.mLstEvents.get(this.mLstEvents.size() - 1).getX() - e.getX()) * param;
                        predictY = e.getY() + (this.mLstEvents.get(this.mLstEvents.size() - 1).getY() - e.getY()) * param;
                    }
                }
                mTargetX = predictX;
                mTargetY = predictY;
                hasPrediction = true;
                canPrediction = true;
                predictTime = evt.getEventTime();
                dbg("predictX: " + predictX + ", predictY: " + predictY + ", predictTime: " + predictTime);
            }
        }

        time2 = System.nanoTime();
        // Gap between the estimate's time and the last historical sample, in the same time base as
        // the event times passed to the estimator; 0 when nothing was estimated.
        if (predictTime > 0) {
            timeSpace = predictTime - startTime;
        } else {
            timeSpace = 0;
        }
        // Longer gaps stretch the target away from the pen, and the fast case stretches less. A
        // gap over 15 gives 1.8, so a target 5 ahead moves to 9 ahead.
        float scale0 = 1F;
        if (timeSpace > 15) {
            scale0 = 1.8F;
            if (isFast) {
                scale0 = 1.4F;
            }
        } else if (timeSpace > 3.8) {
            scale0 = 1.4F;
            if (isFast) {
                scale0 = 1.2F;
            }
        } else if (timeSpace <= 3.8) {
            if (isFast) {
                scale0 = 0.8F;
            }
        } else if (timeSpace < 2.5) {
            scale0 = 0.6F;
            if (isFast) {
                scale0 = 0.2F;
            }
        }
        // With scale 1, as when no estimate was made, the previous target is kept unchanged.
        mTargetX = e.getX() + (mTargetX - e.getX()) * scale0;
        mTargetY = e.getY() + (mTargetY - e.getY()) * scale0;
        dbg("#predica: " + timeSpace + ", " + e.getHistorySize());
        // Returns true whenever the guards pass, even if nothing was estimated; callers must read
        // the prediction flags.
        return true;
    }


    /**
     * get the angle at the vertex, in degrees
     *
     * @param point1      point1
     * @param angleCenter vertex of the angle
     * @param point2      point2
     * @return angle in degrees.
     */
    public static double angleBetween2Lines(PointF point1, PointF angleCenter, PointF point2) {
        double y1 = point1.y - angleCenter.y;
        double x1 = point1.x - angleCenter.x;
        double y2 = point2.y - angleCenter.y;
        double x2 = point2.x - angleCenter.x;
        double l1 = Math.sqrt(y1 * y1 + x1 * x1);
        double l2 = Math.sqrt(y2 * y2 + x2 * x2);
        // Cosine from the dot product over the product of lengths. A zero-length side gives 0/0,
        // NaN, which onTouch2 treats as a straight line.
        double cosA = (x1 * x2 + y1 * y2) / (l1 * l2);
        // Result is in degrees from 0 to 180; (2,0), (1,0), (0,0) gives 180.
        return Math.toDegrees(Math.acos(cosA));
    }

    /**
     * Empty body, so debug messages are discarded.
     */
    private void dbg(String str, Object... args) {
    }

    /**
     * least-squares polynomial fit
     */
    public static class LeastSquare {
        /**
         * Normal-equation matrix: entry [j][k] holds the sum of x^(j+k) over all points.
         */
        private double[][] matrixA;    // coefficient matrix
        private double[] arrayB;    // value on the right side of equation
        private double[] factors;    // factors to be solved
        private int order;        // order of the polynomial

        /**
         * calculate the y value in formula.
         *
         * @param x x value.
         * @return value.
         */
        public double calculate(double x) {
            // Gives NaN until generateFormula has succeeded.
            if (factors == null) {
                return Double.NaN;
            }
            // Evaluates factors[0] + Σ factors[i]·x^i.
            double y = factors[0];
            for (int i = 1; i <= order; i++) {
                y += factors[i] * Math.pow(x, i);
            }
            return y;
        }

        /**
         * generate formula.
         *
         * @param pairX  pairX
         * @param pairY  pairY
         * @param order1 order1
         * @return true if solve success, otherwise false
         */
        public boolean generateFormula(double[] pairX, double[] pairY, int order1) {
            // Mismatched lengths fail before any state changes; later failures still overwrite
            // order.
            if (pairX.length != pairY.length) {
                return false;
            }

            order = order1;
            int count = pairX.length;
            int rank = order1 + 1;
            // The system has order + 1 unknowns, one per coefficient from x^0 up to x^order.
            matrixA = new double[rank][rank];
            arrayB = new double[rank];

            // For powers 0..order, fills every [j][k] with j + k = i and accumulates B[i] = Σ
            // x^i·y; Math.pow(0, 0) is 1, so x = 0 points count.
            for (int i = 0; i < rank; i++) {
                double v = 0;
                for (int j = 0; j < count; j++) {
                    double x = Math.pow(pairX[j], i);
                    v += x;
                    arrayB[i] += x * pairY[j];
                }

                for (int j = 0; j <= i; j++) {
                    matrixA[j][i - j] = v;
                }
            }
            // Powers order+1..2·order fill the remaining cells with j + k = i, completing the
            // lower-right half.
            for (int i = rank; i <= order1 * 2; i++) {
                double x = 0;
                for (int j = 0; j < count; j++) {
                    x += Math.pow(pairX[j], i);
                }

                for (int j = i - order1; j < rank; j++) {
                    matrixA[i - j][j] = x;
                }
            }

            // For points (0,1) and (1,3) at order 1: A = [[2,1],[1,1]], B = [4,3], factors [1,2],
            // giving y = 1 + 2x. An empty input gives an all-zero matrix, which the solver
            // rejects, so this returns false.
            factors = new PolynomialSoluter().getResult(matrixA, arrayB);
            return factors != null;
        }
    }

    /**
     * Solve polynomial equation
     */
    public static class PolynomialSoluter {
        private int order;    //Number of unknowns (dimension of the coefficient matrix)
        private double[][] matrix;    //Coefficient matrix
        private double[] result;    //Constant vector, holds the result after solving

        /**
         * The matrix and vector are stored by reference, so solving rewrites the caller's arrays
         * in place.
         */
        private boolean init(double[][] factor_matrix, double[] result_vector) {
            order = result_vector.length;    //The order is a constant vector dimension
            if (factor_matrix.length != order) {
                return false;
            }    //Factor matrix vector should be equal dimension constant
            for (double[] aFactor_matrix : factor_matrix) {
                if (aFactor_matrix.length != order) {
                    return false;    //Factor matrix dimension to be square
                }
            }
            // Both arrays are kept only when the matrix is square and matches the vector length.
            this.matrix = factor_matrix;
            this.result = result_vector;
            return true;
        }

        private void switchRows(int src, int dst) {
            //Swap two rows
            double[] temp = matrix[src];
            matrix[src] = matrix[dst];
            matrix[dst] = temp;
            //Also Results constant vector to swap location
            double temp1 = result[src];
            result[src] = result[dst];
            result[dst] = temp1;
        }

        //Determine whether there is a diagonal element 0, while processing
        private boolean swithIfZero(int param) {
            // A pivot is replaced only when it is exactly zero, using the first lower row with a
            // non-zero entry in that column.
            if (matrix[param][param] == 0) {
                for (int i = param + 1; i < order; i++) {
                    if (matrix[i][param] != 0) {
                        switchRows(param, i);
                        return true;    //Find non-zero row, and exchanges
                    }
                }
                return false;    //Not find non-zero rows, can directly return false
            } else {
                return true;    //There is no zero element, then returns true
            }
        }

        /**
         * Gaussian elimination followed by back substitution; returns null when the shapes do not
         * fit or a column has no non-zero pivot.
         */
        public double[] getResult(double[][] factor_matrix, double[] result_vector) {
            if (!init(factor_matrix, result_vector)) {
                return null;
            }
            //Consistent matrix triangle
            for (int i = 0; i < order; i++) {
                // A column with no usable pivot means the system is singular, so no solution is
                // returned.
                if (!swithIfZero(i)) {
                    return null;
                }
                for (int j = i + 1; j < order; j++) {
                    if (matrix[j][i] == 0) {
                        continue;    //To determine whether the xx is 0, 0 is not the next operation.
                    }
                    // Row j minus r times pivot row i clears column i below the diagonal; the
                    // constant vector gets the same operation.
                    double r = matrix[j][i] / matrix[i][i];
                    for (int k = i; k < order; k++) {
                        matrix[j][k] -= matrix[i][k] * r;
                    }
                    result[j] -= result[i] * r;
                }
            }
            //Backward Solving
            for (int i = order - 1; i >= 0; i--) {
                // For [[2,1],[1,1]], [4,3]: elimination leaves [[2,1],[0,0.5]], [4,1]. Back
                // substitution gives x1 = 2, then (4 - 2) / 2 = 1 for x0.
                result[i] /= matrix[i][i];
                for (int j = i - 1; j > -1; j--) {
                    //Substitute the solved x[i] into the rows above
                    result[j] -= result[i] * matrix[j][i];
                }
            }
            // Returns a copy, so the returned array is separate from the caller's constant vector,
            // which holds the same values after solving.
            return result.clone();
        }

    }
}
