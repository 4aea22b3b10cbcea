/*
 * Shows one photo, optionally inside a decorative frame and border, and lets touch gestures move,
 * scale and rotate it. MultiTouchController turns touch events into calls to this view's
 * MultiTouchObjectCanvas methods, which hand the photo's placement to the inner Img class and take
 * it back. When a frame file is given, init fits the frame to half the screen and picks a border
 * drawable by the frame's aspect ratio. The photo only appears after loadImages, because Img.draw
 * skips an image whose drawable is null. Every accepted placement also updates the outer values
 * (offset from the frame center in frame pixels, scale percent and degrees), and up to five recent
 * placements are kept as history.
 */
package org.lorlatix.multitouch.photosortr;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.bellania.WeddingFrames.R;
import com.bellania.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

import org.lorlatix.multitouch.controller.MultiTouchController;
import org.lorlatix.multitouch.controller.MultiTouchController.MultiTouchObjectCanvas;
import org.lorlatix.multitouch.controller.MultiTouchController.PointInfo;
import org.lorlatix.multitouch.controller.MultiTouchController.PositionAndScale;

public class PhotoSortrView extends View implements MultiTouchObjectCanvas<PhotoSortrView.Img> {

    private static final String LOG_TAG = "PhotoSortrView";
    /**
     * Used with MAX_LENGTH_FOR_SMALLER_SIDE on first load to cap the photo's smaller side at 170
     * percent of its own length, but never above 800 px.
     */
    private final int MAX_ZOOM_PERCENT = 170;
    private final int MAX_LENGTH_FOR_SMALLER_SIDE = 800;
    private static final int MIN_IMG_SIDE = 100;
    /**
     * Static, so every instance shares it; it holds 4000 only until the first load sets it, and
     * selectObject clamps the photo's smaller side to it when a drag ends.
     */
    private static int maxImgSide = 4000;
    /**
     * In dp; convertDpToPixel turns it into screen pixels, so 20 dp becomes 60 px at 480 dpi.
     */
    private static final int BORDER = 20;
    /**
     * Pixel heights kept free for buttons: the result-screen value trims the fitting space when
     * there is no frame, the rotate-screen value when a frame is fitted.
     */
    private static final int BUTTONS_HEIGHT_RESULT_SCREEN = 125 + 20;
    private static final int BUTTONS_HEIGHT_ROTATE_SCREEN = 60 + 20;
    /**
     * Fitted scales are multiplied by this, which leaves about one percent of the target space
     * unused.
     */
    private static final double FREE_SPACE_AROUND_FRAME = 0.99;
    /**
     * The shown code only ever puts one image in this list, so index 0 is always the image being
     * dragged.
     */
    private ArrayList<Img> mImages = new ArrayList<Img>();
    private MultiTouchController<Img> multiTouchController = new MultiTouchController<Img>(
            this);
    /**
     * Copy of the latest touch state, kept only for the debug marks.
     */
    private PointInfo currTouchPoint = new PointInfo();
    private boolean mShowDebugInfo = false;
    private int mUIMode = UI_MODE_ROTATE;
    private Rect rect;
    /**
     * Bit flags read in getPositionAndScale and Img.setPos: bit 1 turns on rotation, bit 2 turns
     * on separate X and Y scaling.
     */
    private static final int UI_MODE_ROTATE = 1, UI_MODE_ANISOTROPIC_SCALE = 2;
    private Paint mLinePaintTouchPointCircle = new Paint();
    private File picFile;
    private File frameFile;
    /**
     * Screen point that the frame and photo are centered on; init and the first load replace these
     * defaults with half the display size.
     */
    public float coordinateCenterX = 900;
    public float coordinateCenterY = 600;
    /**
     * Photo center offset from the frame center in unscaled frame pixels, with y positive upward;
     * setPositionAndScale shows how it is derived.
     */
    private int dxOuter;
    private int dyOuter;
    Drawable drawableBorder;
    /**
     * Stays 0 when no frame file is given, which keeps Img.load from creating a border.
     */
    int drawableBorderId;
    Drawable drawableFrame;
    /**
     * Screen bounds of the scaled frame, set in init and used by onDraw for the border, the clip
     * and the frame.
     */
    float MinYFrame, MaxYFrame, MinXFrame, MaxXFrame;
    private Resources res = null;
    /**
     * Converts frame pixels to screen pixels and stays 1 without a frame; image sizes are
     * multiplied by it and outer offsets divided by it.
     */
    private float scaleGlobal = 1f;
    /**
     * Photo scale as an integer percent, so a scale of 0.35 is stored as 35.
     */
    private int scaleOuter = 100;
    private int angleOuter; // in degrees
    private Rect rectBorder;
    /**
     * Recent placements, oldest first and at most five; a new entry is added only when the
     * placement differs enough from the last one.
     */
    private LinkedList<ImageData> imgChangeHistory = new LinkedList<ImageData>();
    private Context context;

    /**
     * Constructors that receive no picture file skip init, so the view starts with no image and no
     * frame.
     */
    public PhotoSortrView(Context context) {
        this(context, null, 0);
    }

    public PhotoSortrView(Context context, File picFile) {
        this(context, null, picFile, null);
    }

    public PhotoSortrView(Context context, File picFile, File frameFile) {
        this(context, null, picFile, frameFile);
    }

    public PhotoSortrView(Context context, AttributeSet attrs, File picFile, File frameFile) {
        this(context, attrs, 0, picFile, frameFile);
    }

    public PhotoSortrView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public PhotoSortrView(Context context, AttributeSet attrs, int defStyle, File picFile,
                          File frameFile) {
        super(context, attrs, defStyle);
        this.context = context;
        this.picFile = picFile;
        this.frameFile = frameFile;
        init(context);
    }

    public float getScaleGlobal() {
        return scaleGlobal;
    }

    /**
     * Creates the single image for picFile and sets up the debug paint and layout. Only when a
     * frame file exists does it go on to fit the frame to the screen, pick a border by the frame's
     * aspect ratio and compute the frame and border boxes.
     */
    private void init(Context context) {
        Resources res = context.getResources();
        // Add the image from the picture file
        for (int i = 0; i < 1; i++) {
            mImages.add(new Img(picFile, res));
        }
        mLinePaintTouchPointCircle.setColor(Color.YELLOW);
        mLinePaintTouchPointCircle.setStrokeWidth(5);
        mLinePaintTouchPointCircle.setStyle(Paint.Style.STROKE);
        mLinePaintTouchPointCircle.setAntiAlias(true);
        // An alpha of 00 makes the background fully transparent.
        setBackgroundColor(Color.parseColor("#00CDCDA7"));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        this.setLayoutParams(lp);
        if (frameFile != null) {
            DisplayMetrics metrics = res.getDisplayMetrics();
            int displayWidth, displayHeight;
            // Width is the longer side in landscape and the shorter one in portrait, whatever
            // order the metrics report them in.
            if (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                displayWidth = Math.max(metrics.widthPixels, metrics.heightPixels);
            } else {
                displayWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
            }
            if (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                displayHeight = Math.min(metrics.widthPixels, metrics.heightPixels);
            } else {
                displayHeight = Math.max(metrics.widthPixels, metrics.heightPixels);
            }
            // Integer halves, so a 1080x1920 portrait display centers at 540, 960.
            coordinateCenterX = displayWidth / 2;
            coordinateCenterY = displayHeight / 2;
            drawableFrame = Drawable.createFromPath(frameFile.getPath());


            // Set BORDER-XML resource for the current frame with width:height ratio
            int width = drawableFrame.getIntrinsicWidth();
            int height = drawableFrame.getIntrinsicHeight();
            double ratioWidthToHeight = (double) width / (double) height;
            // The bands are tested in order and some overlap. The bor2_3 band ends halfway to 3:4
            // (0.708), so 3:4 frames get bor3_4, and 1.4–1.433 match bor3_2 before bor4_3.
            // Reordering changes which border is picked.
            if (ratioWidthToHeight <= 1.1 && ratioWidthToHeight >= 0.9) {


                drawableBorderId = R.drawable.bor1_1;
            } else if (ratioWidthToHeight <= 0.7083333333333333 && ratioWidthToHeight >= 0.5666666666666667) {


                drawableBorderId = R.drawable.bor2_3;
            } else if (ratioWidthToHeight <= 1.6 && ratioWidthToHeight >= 1.4) {


                drawableBorderId = R.drawable.bor3_2;
            } else if (ratioWidthToHeight <= 0.85 && ratioWidthToHeight >= 0.65) {


                drawableBorderId = R.drawable.bor3_4;
            } else if (ratioWidthToHeight <= 1.4333333333333333 && ratioWidthToHeight >= 1.2333333333333332) {

                drawableBorderId = R.drawable.bor4_3;
            } else {
                // A ratio outside every band, such as 2:1, logs an error and falls back to the
                // square border.
                Logger.error(context, LOG_TAG, "No suitable border!");
                drawableBorderId = R.drawable.bor1_1;
            }
            drawableBorder = res.getDrawable(drawableBorderId);


            int targetHeight, targetWidth;
            // Portrait takes the button strip from the height and landscape from the width. The
            // target is half the display because the fit below doubles it.
            if (displayWidth < displayHeight) {


                targetHeight = (displayHeight / 2) - BUTTONS_HEIGHT_ROTATE_SCREEN;

                targetWidth = displayWidth / 2;
            } else {


                targetWidth = (displayWidth / 2) - BUTTONS_HEIGHT_ROTATE_SCREEN;
                targetHeight = displayHeight / 2;
            }

            // border size taken into account when fitting the frame
            int borderForCurrentDpi = (int) PhotoSortrView.convertDpToPixel(BORDER, getContext());

            float scale;
            // Compares the bordered frame's height:width with the target's and fits whichever side
            // is tighter. Example: portrait 1080x1920 at 480 dpi gives a target of 540x880 and a 60 px
            // border. A 1000x1500 frame (ratio about 1.45 < 1.63) is fitted by width:
            // (540 - 60) * 2 / 1000 * 0.99 ≈ 0.95.
            if ((float) (borderForCurrentDpi * 2 + height) / (borderForCurrentDpi * 2 + width) >= ((float) targetHeight / targetWidth)) {
                scale = (float) ((float) ((targetHeight - borderForCurrentDpi) * 2) / height * FREE_SPACE_AROUND_FRAME);
            } else {
                scale = (float) ((float) ((targetWidth - borderForCurrentDpi) * 2) / width * FREE_SPACE_AROUND_FRAME);
            }
            scaleGlobal = scale; // for frames

            // The side is halved as an integer before scaling, so an odd side loses half a pixel.
            float halfienWidth = (width / 2) * scaleGlobal; // 1/2 ширины изображения с учётом нового масштаба
            float halfienHeight = (height / 2) * scaleGlobal; // 1/2 высоты изображения с учётом нового масштаба

            this.MinXFrame = coordinateCenterX - halfienWidth;
            this.MinYFrame = coordinateCenterY - halfienHeight;
            this.MaxXFrame = coordinateCenterX + halfienWidth;
            this.MaxYFrame = coordinateCenterY + halfienHeight;
            // rect clips the photo to the frame box, and rectBorder grows that box by the border
            // on every side.
            rect = new Rect((int) this.MinXFrame, (int) this.MinYFrame, (int) this.MaxXFrame, (int) this.MaxYFrame); // "Rect" - to clip canvas for images
            rectBorder = new Rect((int) this.MinXFrame - borderForCurrentDpi, (int) this.MinYFrame - borderForCurrentDpi, (int) this.MaxXFrame + borderForCurrentDpi, (int) this.MaxYFrame + borderForCurrentDpi);
        }
    }

    /**
     * Loads each image with its default placement: centered and fitted on the first load,
     * otherwise restored from its stored center and scale.
     */
    public void loadImages(Context context) {
        Resources res = context.getResources();
        int n = mImages.size();
        for (int i = 0; i < n; i++) {
            PhotoSortrView.Img img = mImages.get(i);
            img.load(res);
        }
    }

    /**
     * Restores a saved placement: it loads each image, then applies the given offsets, scale,
     * angle and history. dx and dy are outer offsets in frame pixels, in the form getDxOuter and
     * getDyOuter report them.
     */
    public void loadImages(Context context, int dx, int dy, float scaleX, float scaleY, float angle,
            File picFile, LinkedList<ImageData> ll) {
        Resources res = context.getResources();
        int n = mImages.size();
        for (int i = 0; i < n; i++) {
            PhotoSortrView.Img img = mImages.get(i);
            img.load(res, dx, dy, scaleX, scaleY, angle, picFile, ll);
        }
    }

    /**
     * Drops the photo, border and frame drawables; Img.draw then skips the photo until loadImages
     * runs again.
     */
    public void unloadImages() {
        int n = mImages.size();
        for (int i = 0; i < n; i++) {
            PhotoSortrView.Img img = mImages.get(i);
            img.unload();
        }
    }

    /**
     * Replaces the image with a fresh one for the same file, so the load below takes the
     * first-load path and centers and fits it again. The offsets and angle are zeroed, and the
     * history is kept.
     */
    public void resetImage(Context context) {
        Resources res = context.getResources();
        mImages.clear();
        mImages.add(new Img(picFile, res));
        dxOuter = 0;
        dyOuter = 0;
        angleOuter = 0;
        mImages.get(0).load(res);
        invalidate();
    }

    /**
     * Called to draw the current state of the canvas.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw the images
        if (rect != null) {
            int borderForCurrentDpi = (int) PhotoSortrView.convertDpToPixel(BORDER, getContext());
            drawableBorder.setBounds((int) (this.MinXFrame - borderForCurrentDpi), (int) (this.MinYFrame - borderForCurrentDpi), (int) (this.MaxXFrame + borderForCurrentDpi), (int) (this.MaxYFrame + borderForCurrentDpi));
            drawableBorder.draw(canvas);
            canvas.clipRect(rect); // images won't be visible behind the frame after move outside of the frame.
        }
        int n = mImages.size();
        for (int i = 0; i < n; i++) {
            PhotoSortrView.Img img = mImages.get(i);
            img.draw(canvas);
        }

        if (frameFile != null) {
            drawableFrame.setBounds((int) this.MinXFrame, (int) this.MinYFrame, (int) this.MaxXFrame, (int) this.MaxYFrame);
            drawableFrame.draw(canvas);
        }

        // The debug marks are drawn after the clip, so with a frame they show only inside it.
        if (mShowDebugInfo)
            drawMultitouchDebugMarks(canvas);

    }

    /**
     * Cycles the mode 1, 2, 0, 1. Mode 0 offers the controller neither rotation nor separate X and
     * Y scaling.
     */
    public void trackballClicked() {
        mUIMode = (mUIMode + 1) % (UI_MODE_ANISOTROPIC_SCALE + 1);
        invalidate();
    }

    private void drawMultitouchDebugMarks(Canvas canvas) {
        if (currTouchPoint.isDown()) {
            float[] xs = currTouchPoint.getXs();
            float[] ys = currTouchPoint.getYs();
            float[] pressures = currTouchPoint.getPressures();
            // At most two touch points are marked. Each circle's radius starts at 50 px and grows
            // by 80 px per unit of pressure, and two points are joined by a line.
            int numPoints = Math.min(currTouchPoint.getNumTouchPoints(), 2);
            for (int i = 0; i < numPoints; i++)
                canvas.drawCircle(xs[i], ys[i], 50 + pressures[i] * 80,
                        mLinePaintTouchPointCircle);
            if (numPoints == 2)
                canvas.drawLine(xs[0], ys[0], xs[1], ys[1],
                        mLinePaintTouchPointCircle);

        }
    }

    /**
     * Pass touch events to the MT controller
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return multiTouchController.onTouchEvent(event);
    }

    /**
     * Get the image that is under the single-touch point, or return null
     * (canceling the drag op) if none
     */
    @Override
    public Img getDraggableObjectAtPoint(PointInfo touchPoint) {
        float x = touchPoint.getX(), y = touchPoint.getY();
        int n = mImages.size();
        for (int i = n - 1; i >= 0; i--) { // Front-most image draws last, so it gets priority
            PhotoSortrView.Img im = mImages.get(i);
            if (im.containsPoint(x, y)) {
                return im;
            }
        }
        return null;
    }

    /**
     * Select an object for dragging. Called whenever an object is found to be
     * under the point (non-null is returned by getDraggableObjectAtPoint()) and
     * a drag operation is starting. Called with null when drag op ends.
     */
    @Override
    public void selectObject(Img img, PointInfo touchPoint) {
        currTouchPoint.set(touchPoint);
        if (img != null) {
            // Move image to the top of the stack when selected
            mImages.remove(img);
            mImages.add(img);
        } else {
            // Called with img == null when drag stops.

            // Check sizes and auto-fix them if needed
            Img imgTmp = mImages.get(0);
            // The limits apply to the photo's own pixels times scaleX. A 3000x2000 photo at scale
            // 0.5 has a smaller side of 1000 px, above a limit of 800, so the scale becomes 800 /
            // 2000 = 0.4. At scale 0.03 its larger side is 90 px, under 100, so the scale becomes
            // 100 / 3000 ≈ 0.033.
            int minSide = Math.min(imgTmp.getHeight(), imgTmp.getWidth());
            int maxSide = Math.max(imgTmp.getHeight(), imgTmp.getWidth());
            float scale = imgTmp.getScaleX();
            float scaleY = imgTmp.getScaleY();
            if (scale != scaleY) {
                Log.e(LOG_TAG,
                        "PhotoSortView$selectObject/  ScaleX and ScaleY are different! debug IT");
            }
            if (minSide * scale > maxImgSide) {
                scale = (float) ((double) maxImgSide / (double) (minSide));
                imgTmp.setScale(scale);
                scaleOuter = (int) (scale * 100f);
                Logger.debug(context, LOG_TAG, "fixed ScaleX = " + ((double) maxImgSide / (double) minSide));
            } else if (maxSide * scale < MIN_IMG_SIDE) {
                scale = (float) ((double) MIN_IMG_SIDE / (double) (maxSide));
                imgTmp.setScale(scale);
                scaleOuter = (int) (scale * 100f);
                Logger.debug(context, LOG_TAG, "fixed ScaleX = " + ((double) MIN_IMG_SIDE / (double) maxSide));
            }

            // A new entry is recorded only if the center moved 20 px or more on either axis, or if
            // the scale or angle differs at all from the last entry.
            ImageData id = imgChangeHistory.getLast();
            if (!(id.cx - 20f < mImages.get(0).getCenterX() && id.cx + 20f > mImages.get(0).getCenterX()
                    && id.cy - 20f < mImages.get(0).getCenterY() && id.cy + 20f > mImages
                    .get(0).getCenterY() && id.scale == mImages.get(0).getScaleX() && id.angle == mImages.get(0).getAngle())) {
                imgChangeHistory.add(new ImageData(mImages.get(0).getCenterX(), mImages.get(0).getCenterY(),
                        mImages.get(0).getScaleX(), mImages.get(0).getAngle()));
                if (imgChangeHistory.size() > 5) { // save only last 5
                    imgChangeHistory.removeFirst();
                }
            }
        }
        invalidate();
    }

    /**
     * Get the current position and scale of the selected image. Called whenever
     * a drag starts or is reset.
     */
    @Override
    public void getPositionAndScale(Img img,
                                    PositionAndScale objPosAndScaleOut) {
        // Mode 1 gives uniform scale with rotation, mode 2 separate X and Y scales without
        // rotation, and mode 0 uniform scale only; the uniform scale is the average of the two
        // axes.
        objPosAndScaleOut.set(img.getCenterX(), img.getCenterY(),
                (mUIMode & UI_MODE_ANISOTROPIC_SCALE) == 0,
                (img.getScaleX() + img.getScaleY()) / 2,
                (mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0, img.getScaleX(),
                img.getScaleY(), (mUIMode & UI_MODE_ROTATE) != 0,
                img.getAngle());
    }

    /**
     * Set the position and scale of the dragged/pinched image. Should return
     * true if the image was set to the exact position and size requested, or
     * false if not. If any image call returns false, the entire multi-touch
     * gesture is reset.
     */
    @Override
    public boolean setPositionAndScale(Img img,
                                       PositionAndScale newImgPosAndScale, PointInfo touchPoint) {
        currTouchPoint.set(touchPoint);
        // When setPos rejects the placement nothing is stored, and returning false makes the
        // controller reset the gesture.
        boolean ok = img.setPos(newImgPosAndScale);
        if (ok) {
            invalidate();

            // saving center coordinates near PivotX point and scale image in outer coordinates
            dxOuter = (int) ((newImgPosAndScale.getXOff() - coordinateCenterX) / scaleGlobal);
            dyOuter = ((int) ((newImgPosAndScale.getYOff() - coordinateCenterY) / scaleGlobal)) * -1;
            scaleOuter = (int) (newImgPosAndScale.getScale() * 100f);
            angleOuter = (int) (((newImgPosAndScale.getAngle() * 180f) / (float) Math.PI));
        }
        return ok;
    }

    /**
     * Returns the live list, so changes made by the caller affect drawing and hit testing.
     */
    public ArrayList<Img> getmImages() {
        return mImages;
    }

    /**
     * View-specific class to store and manage an image.
     */
    class Img {
        private Drawable drawable;

        /**
         * Center in screen pixels, scale relative to scaleGlobal, and angle in radians.
         */
        private float centerX, centerY, scaleX, scaleY, angle;

        /**
         * Unrotated screen bounding box, used by containsPoint and draw.
         */
        private float minX, maxX, minY, maxY;

        private int width, height;
        private int displayWidth, displayHeight;
        private File picFile;
        /**
         * True until load first runs its first-load branch without an exception.
         */
        private boolean firstLoad;

        /**
         * Minimum distance in screen pixels by which the image must stay
         * inside the screen, so that it cannot go entirely off-screen and
         * get "lost".
         */
        private static final float SCREEN_MARGIN = 100;

        /**
         * Constructor: remember the picture file and read the display metrics
         */
        public Img(File picFile, Resources res) {
            this.picFile = picFile;
            firstLoad = true;
            getMetrics(res);
        }

        /**
         * Uses the same landscape and portrait rule as init; load reads it again on every call.
         */
        public void getMetrics (Resources res) {
            DisplayMetrics metrics = res.getDisplayMetrics();
            displayWidth = (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? Math.max(metrics.widthPixels, metrics.heightPixels) : Math.min(metrics.widthPixels, metrics.heightPixels);
            displayHeight = (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? Math.min(metrics.widthPixels, metrics.heightPixels) : Math.max(metrics.widthPixels, metrics.heightPixels);
        }

        public void load(Resources res, int dx, int dy, float scaleX, float scaleY,
                         float angle, File picFile, LinkedList<ImageData> ll) {
            load(res);
            // dy is positive upward, so it is subtracted from the screen y.
            centerX += dx * scaleGlobal;
            centerY -= dy * scaleGlobal;

            // Converts the given history entries in place from outer units to screen pixels, by
            // scaling and adding half the display, then adopts that same list as the history.
            for (int i=0; i<ll.size(); i++) {
                ll.get(i).cx = ll.get(i).cx * scaleGlobal + displayWidth / 2;
                ll.get(i).cy = ll.get(i).cy * scaleGlobal + displayHeight / 2;
            }

            imgChangeHistory = ll;
            dxOuter = dx;
            dyOuter = dy;
            angleOuter = (int) (((angle * 180f) / (float) Math.PI));
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.angle = angle;
        }

        /**
         * Creates any missing drawables and reads the photo size. On the first load it sets the
         * size limit and a centered, fitted scale; on later loads it restores the stored
         * placement. It then applies the placement with setPos and records a history entry if
         * needed.
         */
        public void load(Resources res) {
            float cx = 0, cy = 0, sx = 1, sy = 1;
            try {
                getMetrics(res);

                // Also keeps the resources on the view. Creating the drawables only when they are
                // null lets load rebuild what unload cleared.
                PhotoSortrView.this.res = res;
                if (drawable == null) {
                    drawable = Drawable.createFromPath(picFile.getPath());
                }

                if (PhotoSortrView.this.drawableFrame == null && frameFile != null) {
                    PhotoSortrView.this.drawableFrame = Drawable.createFromPath(frameFile.getPath());
                }

                // Set BORDER-XML resource for the current frame with width:height ratio
                if (PhotoSortrView.this.drawableBorder == null && drawableBorderId != 0) {
                    PhotoSortrView.this.drawableBorder = res.getDrawable(drawableBorderId);
                }
                width = drawable.getIntrinsicWidth();
                height = drawable.getIntrinsicHeight();

                if (firstLoad) { // По умолчания центрироуем изображение и по принципу - становимся в рамку. Если масштабирование нужно - сразу масштабируем.
                    // A 3000x2000 photo gives min(2000 * 170 / 100, 800) = 800; without a frame
                    // the limit is 1500 whatever the photo size.
                    if (width > height) {
                        maxImgSide = Math.min((height * MAX_ZOOM_PERCENT) / (100), MAX_LENGTH_FOR_SMALLER_SIDE);
                    } else {
                        maxImgSide = Math.min((width * MAX_ZOOM_PERCENT) / (100), MAX_LENGTH_FOR_SMALLER_SIDE);
                    }
                    if (frameFile == null) {
                        maxImgSide = 1500;
                    }
                    Logger.debug(context, LOG_TAG, "Photo: " + width + "x" + height + " . Smaller side max length: " + maxImgSide);

                    cx = displayWidth / 2; // Центрируем изначально
                    cy = displayHeight / 2;
                    coordinateCenterX = cx;
                    coordinateCenterY = cy;
                    float scale = 1;
                    float tmpScale = 1;

                    // Without a frame, the space is half the display width by half the display
                    // height minus the result-screen buttons, and the photo is fitted to twice
                    // that on the tighter side. On a 1080x1920 portrait display that is 540 by
                    // 815, and a 3000x2000 photo (ratio 0.67 < 1.51) fits by width: 2 * 540 / 3000
                    // * 0.99 ≈ 0.356. The center is then raised by 60 px.
                    if (frameFile == null) {
                        float xFreeSpace = coordinateCenterX * 2;
                        float yFreeSpace = ((coordinateCenterY * 2)/2 - BUTTONS_HEIGHT_RESULT_SCREEN);
                        xFreeSpace = xFreeSpace/2; // for resize image in case frameFile == null
                        if ((float) height / (float) width >= (float) yFreeSpace/(float) xFreeSpace) {
                            tmpScale = (float) (2 * (float) yFreeSpace / (float) height * FREE_SPACE_AROUND_FRAME);
                        } else {
                            tmpScale = (float) (2 * (float) xFreeSpace / (float) width * FREE_SPACE_AROUND_FRAME);
                        }
                        cy -= 60;
                    }

                    // With a frame, tmpScale is still 1 here. If the photo at scaleGlobal would
                    // exceed the display, the scale is replaced by a fit to the whole display on
                    // the side that overflows more. A 4000x3000 photo at 0.95 is 3800x2850, and
                    // 3800 / 540 ≈ 7.04 beats 2850 / 960 ≈ 2.97, so the scale is 1080 / 3800 *
                    // 0.99 ≈ 0.281. This check also runs without a frame and then overrides the
                    // fit above.
                    int newPicHeight = (int) (height * scaleGlobal);
                    int newPicWidth = (int) (width * scaleGlobal); // Проверяем, влезет ли выбранное изображение полностью в рабочее окно для выбора позиции. Если нет - на сколько надо уменьшить.
                    if (newPicHeight > coordinateCenterY * 2 || newPicWidth > coordinateCenterX * 2) {
                        if (newPicHeight / coordinateCenterY > newPicWidth / coordinateCenterX) {
                            tmpScale = (float) ((coordinateCenterY * 2) / (float) (newPicHeight) * FREE_SPACE_AROUND_FRAME);
                        } else {
                            tmpScale = (float) ((coordinateCenterX * 2) / (float) (newPicWidth) * FREE_SPACE_AROUND_FRAME);
                        }
                    }
                    scale = tmpScale;
                    // Масштабирование задано.
                    sx = scale;
                    sy = scale;
                    firstLoad = false;
                } else {
                    // Restores the stored placement. If its box lies wholly past a screen margin
                    // on some side, the center is pulled to that margin, so a box ending at x 60
                    // gets its center moved to x 100.
                    cx = centerX;
                    cy = centerY;
                    sx = scaleX;
                    sy = scaleY;
                    float newAngle = angle;


                    float halfienWidth = (width / 2) * sx * scaleGlobal; // 1/2 ширины изображения с учётом нового масштаба
                    float halfienHeight = (height / 2) * sy * scaleGlobal; // 1/2 высоты изображения с учётом нового масштаба


                    float newMinX = cx - halfienWidth;
                    float newMinY = cy - halfienHeight;
                    float newMaxX = cx + halfienWidth;
                    float newMaxY = cy + halfienHeight;


                    minX = newMinX;
                    minY = newMinY;
                    maxX = newMaxX;
                    maxY = newMaxY;
                    if (maxX < SCREEN_MARGIN) {
                        cx = SCREEN_MARGIN;
                    } else if (minX > displayWidth - SCREEN_MARGIN) {
                        cx = displayWidth - SCREEN_MARGIN;
                    }
                    if (maxY < SCREEN_MARGIN) {
                        cy = SCREEN_MARGIN;
                    } else if (minY > displayHeight - SCREEN_MARGIN) {
                        cy = displayHeight - SCREEN_MARGIN;
                    }
                    Logger.debug(context, LOG_TAG, "loaded with: cx " + cx + ". cy " + cy + ". sx " + sx + ". sy " + sy + ". angle " + newAngle);
                    // The outer offsets are recomputed from the restored center.
                    dxOuter = (int) ((cx - coordinateCenterX) / (scaleGlobal));
                    dyOuter = ((int) ((cy - coordinateCenterY) / (scaleGlobal))) * -1;
                }
            } catch (Exception e) {
                Logger.error(context, LOG_TAG, "Something went wrong in multi resize", e);
                // e.g. a picture that can't be decoded: no placement and no history for it
                return;
            }
            // setPos can still reject this placement, and then the fields keep their previous
            // values.
            setPos(cx, cy, sx, sy, angle);
            scaleOuter = (int) (scaleX * 100f);
            // saving center coordinates near PivotX point
            if (imgChangeHistory.isEmpty()) {
                imgChangeHistory.add(new ImageData(mImages.get(0).getCenterX(), mImages.get(0).getCenterY(),
                        mImages.get(0).getScaleX(), mImages.get(0).getAngle()));
            } else {
                ImageData id = imgChangeHistory.getLast();
                float dif = 4f;
                if (!(id.cx - dif < centerX && id.cx + dif > centerX && id.cy - dif < centerY && id.cy + dif > centerY &&
                        id.scale == scaleX && id.angle == angle)) {
                    imgChangeHistory.add(new ImageData(mImages.get(0).getCenterX(), mImages.get(0).getCenterY(),
                            mImages.get(0).getScaleX(), mImages.get(0).getAngle()));
                    if (imgChangeHistory.size() > 5) { // save only last 5
                                                       // centers
                        imgChangeHistory.removeFirst();
                    }
                }
            }
        }

        /**
         * Only clears references. A later load creates all three again, the border only if init
         * chose one.
         */
        public void unload() {
            drawable = null;
            PhotoSortrView.this.drawableBorder = null;
            PhotoSortrView.this.drawableFrame = null;
        }

        /**
         * Set the position and scale of an image in screen coordinates
         */
        public boolean setPos(PositionAndScale newImgPosAndScale) {
            // In anisotropic mode the per-axis scales are used; otherwise the uniform scale is
            // used for both axes.
            return setPos(newImgPosAndScale.getXOff(),
                    newImgPosAndScale.getYOff(),
                    (mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0 ? newImgPosAndScale
                            .getScaleX() : newImgPosAndScale.getScale(),
                    (mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0 ? newImgPosAndScale
                            .getScaleY() : newImgPosAndScale.getScale(),
                    newImgPosAndScale.getAngle());
        }

        /**
         * Set this image's scale in both X and Y (a convenience method)
         */
        public void setScale(float scale) {
            // Only enlarging also moves the center away from the display middle in proportion:
            // going from scale 2 to 4 with the center 100 px right of the middle moves it to 200
            // px right. Shrinking keeps the center where it is.
            if (scale > 1) {
                centerX = (scale / (scaleX)) * (centerX - displayWidth / 2) + displayWidth / 2;
                centerY = (scale / (scaleY)) * (centerY - displayHeight / 2) + displayHeight / 2;
                dxOuter = (int) ((centerX - coordinateCenterX) / (scaleGlobal));
                dyOuter = ((int) ((centerY - coordinateCenterY) / (scaleGlobal))) * -1;
            }
            setPos(centerX, centerY, scale, scale, angle);
        }

        /**
         * Set the position and scale of an image in screen coordinates
         *
         * @return true if the position and scale were within range so the
         * requested position and scale were used, otherwise false
         */
        private boolean setPos(float centerX, float centerY, float scaleX,
                               float scaleY, float angle) {
            float newMinX, newMinY, newMaxX, newMaxY;

            // Rejects any placement whose box lies wholly past the 100 px margin on some side. On
            // a 1080 px wide display that is a left edge beyond 980 or a right edge below 100.
            // Only the unrotated box is checked.
            float halfienWidth = (width / 2) * scaleX * scaleGlobal; // 1/2 ширины изображения с учётом нового масштаба
            float halfienHeight = (height / 2) * scaleY * scaleGlobal; // 1/2 высоты изображения с учётом нового масштаба
            newMinX = centerX - halfienWidth;
            newMinY = centerY - halfienHeight;
            newMaxX = centerX + halfienWidth;
            newMaxY = centerY + halfienHeight;

            if (newMinX > (displayWidth - SCREEN_MARGIN)
                    || newMaxX < SCREEN_MARGIN
                    || newMinY > (displayHeight - SCREEN_MARGIN)
                    || newMaxY < SCREEN_MARGIN) {


                return false;
            }
            this.centerX = centerX;
            this.centerY = centerY;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.angle = angle;
            this.minX = newMinX;
            this.minY = newMinY;
            this.maxX = newMaxX;
            this.maxY = newMaxY;
            return true;
        }

        /**
         * @return true if this image contains the point (x, y) in screen
         * coordinates
         */
        public boolean containsPoint(float scrnX, float scrnY) {
            // Hit testing uses the unrotated bounding box, even when the photo is drawn rotated.
            return scrnX >= minX && scrnX <= maxX && scrnY >= minY
                    && scrnY <= maxY;
        }

        /**
         * Draw the image to the screen via its Drawable
         */
        public void draw(Canvas canvas) {
            if (drawable == null) {
                return;
            }
            // save and restore keep the rotation from affecting later drawing; the clip set in
            // onDraw before save stays in effect.
            canvas.save();
            float centerXX = (maxX + minX) / 2;
            float centerYY = (maxY + minY) / 2;
            drawable.setBounds((int) minX, (int) minY, (int) maxX, (int) maxY);
            if (frameFile != null) { // the image is rotated only when a frame is shown
                // Rotates about the box center: move the origin there, rotate by the angle in
                // degrees, then move it back.
                canvas.translate(centerXX, centerYY);
                canvas.rotate(((angle * 180f) / (float) Math.PI));
                canvas.translate(-centerXX, -centerYY);
            }
            drawable.draw(canvas);
            canvas.restore();
        }

        /**
         * Applies a uniform scale and an angle, then refreshes the outer values from the fields.
         * If setPos rejects the placement, those values describe the previous one.
         */
        public void setNewImageData(float cx, float cy, float scale, float angle) {
            setPos(cx, cy, scale, scale, angle);
            PhotoSortrView.this.invalidate();

            // saving center coordinates near PivotX point and scale image in outer coordinates
            dxOuter = (int) ((centerX - coordinateCenterX) / (scaleGlobal));
            dyOuter = ((int) ((centerY - coordinateCenterY) / (scaleGlobal))) * -1;
            scaleOuter = (int) (scaleX * 100f);
            angleOuter = (int) (((angle * 180f) / (float) Math.PI));
        }

        public Drawable getDrawable() {
            return drawable;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public float getCenterX() {
            return centerX;
        }

        public float getCenterY() {
            return centerY;
        }

        public float getScaleX() {
            return scaleX;
        }

        public float getScaleY() {
            return scaleY;
        }

        public float getAngle() {
            return angle;
        }

        /**
         * Changes only the angle and its degree value; the bounding box stays as it is, since it
         * ignores rotation.
         */
        public void setAngle(float angle) {
            angleOuter = (int) (((angle * 180f) / (float) Math.PI));
            this.angle = angle;
            PhotoSortrView.this.invalidate();
        }

        public float getMinX() {
            return minX;
        }

        public float getMaxX() {
            return maxX;
        }

        public float getMinY() {
            return minY;
        }

        public float getMaxY() {
            return maxY;
        }

        public File getPicFile() {
            return picFile;
        }
    }

    /**
     * Pixels are dp times densityDpi / 160, so 20 dp at 480 dpi is 60 px.
     */
    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    /**
     * Reverses convertDpToPixel: 60 px at 480 dpi is 20 dp.
     */
    public static float convertPixelsToDp(float px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    /**
     * The offsets are in frame pixels with y positive upward, scaleOuter is a percentage and
     * angleOuter is in whole degrees.
     */
    public int getDxOuter() {
        return dxOuter;
    }

    public int getDyOuter() {
        return dyOuter;
    }

    public int getScaleOuter() {
        return scaleOuter;
    }

    public int getAngleOuter() {
        return angleOuter;
    }

    /**
     * Returns the live list, which the view keeps changing as placements are recorded.
     */
    public LinkedList<ImageData> getImgChangeHistory() {
        return imgChangeHistory;
    }
}
