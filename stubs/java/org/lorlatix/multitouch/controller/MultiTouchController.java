// Stand-in for the multitouch controller library, written from PhotoSortrView's calls only.
package org.lorlatix.multitouch.controller;

import android.view.MotionEvent;

/**
 * Drags, pinch-scales and turns one object of a {@link MultiTouchObjectCanvas}. Each gesture is
 * measured from an anchor: the object's placement and the fingers' positions when the gesture
 * (re)started. The anchor is reset when the number of fingers changes or the canvas rejects a
 * placement.
 */
public class MultiTouchController<T> {

    private final MultiTouchObjectCanvas<T> canvas;
    private final PointInfo point = new PointInfo();
    private final PositionAndScale start = new PositionAndScale();
    private final PositionAndScale next = new PositionAndScale();
    private T selected;
    private int anchorPoints;
    private float startMidX, startMidY, startDist, startSpanX, startSpanY, startAngle;

    public MultiTouchController(MultiTouchObjectCanvas<T> canvas) {
        this.canvas = canvas;
    }

    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        boolean up = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
        // A lifted secondary finger is still in its event; leave it out of the points.
        point.setFrom(event, action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1, !up);
        if (action == MotionEvent.ACTION_DOWN) {
            selected = canvas.getDraggableObjectAtPoint(point);
            if (selected != null) {
                canvas.selectObject(selected, point);
                anchor();
            }
            return selected != null;
        }
        if (selected == null) {
            return false;
        }
        if (up) {
            selected = null;
            canvas.selectObject(null, point);
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE && point.numPoints == anchorPoints) {
            move();
        } else {
            anchor();
        }
        return true;
    }

    /** Takes the object's current placement and the current fingers as the gesture's start. */
    private void anchor() {
        canvas.getPositionAndScale(selected, start);
        anchorPoints = point.numPoints;
        startMidX = point.midX();
        startMidY = point.midY();
        if (point.numPoints >= 2) {
            startSpanX = point.spanX();
            startSpanY = point.spanY();
            startDist = (float) Math.hypot(startSpanX, startSpanY);
            startAngle = point.angle();
        }
    }

    private void move() {
        float scale = start.scale, scaleX = start.scaleX, scaleY = start.scaleY, angle = start.angle;
        if (point.numPoints >= 2) {
            float spanX = point.spanX(), spanY = point.spanY();
            if (start.updateScale && startDist > 0) {
                scale *= (float) Math.hypot(spanX, spanY) / startDist;
            }
            if (start.updateScaleXY) {
                if (startSpanX > 0) scaleX *= spanX / startSpanX;
                if (startSpanY > 0) scaleY *= spanY / startSpanY;
            }
            if (start.updateAngle) {
                float turn = point.angle() - startAngle;
                // Keep the turn within half a circle when the fingers cross the -x axis.
                turn -= (float) (2 * Math.PI * Math.round(turn / (2 * Math.PI)));
                angle += turn;
            }
        }
        next.set(start.xOff + point.midX() - startMidX, start.yOff + point.midY() - startMidY,
                start.updateScale, scale, start.updateScaleXY, scaleX, scaleY,
                start.updateAngle, angle);
        if (!canvas.setPositionAndScale(selected, next, point)) {
            anchor();
        }
    }

    /** The canvas that owns the draggable objects. */
    public interface MultiTouchObjectCanvas<T> {
        /** Returns the object under the first finger, or null to ignore the gesture. */
        T getDraggableObjectAtPoint(PointInfo touchPoint);

        /** Called with the object when a drag starts and with null when the last finger lifts. */
        void selectObject(T obj, PointInfo touchPoint);

        /** Writes the object's current placement, and what may change, into objPosAndScaleOut. */
        void getPositionAndScale(T obj, PositionAndScale objPosAndScaleOut);

        /** Applies a new placement; false makes the controller restart from the object's place. */
        boolean setPositionAndScale(T obj, PositionAndScale newObjPosAndScale,
                PointInfo touchPoint);
    }

    /** The fingers on the screen at one event. */
    public static class PointInfo {
        private static final int MAX_POINTS = 20;
        private final float[] xs = new float[MAX_POINTS];
        private final float[] ys = new float[MAX_POINTS];
        private final float[] pressures = new float[MAX_POINTS];
        private int numPoints;
        private boolean down;

        private void setFrom(MotionEvent event, int skipIndex, boolean down) {
            this.down = down;
            numPoints = 0;
            for (int i = 0; i < event.getPointerCount() && numPoints < MAX_POINTS; i++) {
                if (i == skipIndex) continue;
                xs[numPoints] = event.getX(i);
                ys[numPoints] = event.getY(i);
                pressures[numPoints++] = event.getPressure(i);
            }
        }

        public void set(PointInfo other) {
            System.arraycopy(other.xs, 0, xs, 0, MAX_POINTS);
            System.arraycopy(other.ys, 0, ys, 0, MAX_POINTS);
            System.arraycopy(other.pressures, 0, pressures, 0, MAX_POINTS);
            numPoints = other.numPoints;
            down = other.down;
        }

        private float midX() { return numPoints >= 2 ? (xs[0] + xs[1]) / 2 : xs[0]; }
        private float midY() { return numPoints >= 2 ? (ys[0] + ys[1]) / 2 : ys[0]; }
        private float spanX() { return Math.abs(xs[1] - xs[0]); }
        private float spanY() { return Math.abs(ys[1] - ys[0]); }
        private float angle() { return (float) Math.atan2(ys[1] - ys[0], xs[1] - xs[0]); }

        public boolean isDown() { return down; }
        public float getX() { return xs[0]; }
        public float getY() { return ys[0]; }
        public float[] getXs() { return xs; }
        public float[] getYs() { return ys; }
        public float[] getPressures() { return pressures; }
        public int getNumTouchPoints() { return numPoints; }
    }

    /** An object's centre, scale and angle (radians), with flags for what a gesture may change. */
    public static class PositionAndScale {
        private float xOff, yOff, scale, scaleX, scaleY, angle;
        private boolean updateScale, updateScaleXY, updateAngle;

        public void set(float xOff, float yOff, boolean updateScale, float scale,
                boolean updateScaleXY, float scaleX, float scaleY, boolean updateAngle,
                float angle) {
            this.xOff = xOff;
            this.yOff = yOff;
            this.updateScale = updateScale;
            this.scale = scale;
            this.updateScaleXY = updateScaleXY;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.updateAngle = updateAngle;
            this.angle = angle;
        }

        public float getXOff() { return xOff; }
        public float getYOff() { return yOff; }
        public float getScale() { return scale; }
        public float getScaleX() { return scaleX; }
        public float getScaleY() { return scaleY; }
        public float getAngle() { return angle; }
    }
}
