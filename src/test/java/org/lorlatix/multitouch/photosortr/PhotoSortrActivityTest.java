/*
 * Drives PhotoSortrActivity with built touch events and its bar buttons, then reads the placement
 * back from its PhotoSortrView. Each test writes a blank photo and a blank PNG frame to the cache
 * directory and starts the editor through start, which passes both files and id "1" in the intent.
 * startAndDrag is the shared first step: it moves the photo off the screen centre and checks the
 * outer offsets. Placement is read as integer outer dx and dy, a radian image angle and the image
 * scale, and the screen-turn test checks that Done hands these on to EffectResultActivity.
 */
package org.lorlatix.multitouch.photosortr;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bellania.EffectResultActivity;
import com.bellania.WeddingFrames.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The editor: a 400x300 photo in a 300x300 frame, 320x470 mdpi screen (1 outer unit = 0.891 px). */
@RunWith(RobolectricTestRunner.class)
public class PhotoSortrActivityTest {

    /**
     * Radians per degree: img().getAngle() is in radians, while getAngleOuter reports whole
     * degrees.
     */
    private static final float DEG = (float) (Math.PI / 180);
    private File picFile;
    private ActivityController<PhotoSortrActivity> controller;
    private PhotoSortrActivity activity;

    /**
     * Writes a blank w x h bitmap in the given format at quality 90; a second call with the same
     * name overwrites the file.
     */
    private static File image(String name, int w, int h, Bitmap.CompressFormat format) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(format, 90, out);
        }
        return f;
    }

    /** Starts the editor on picFile in a w x h frame. */
    private void start(int w, int h) throws Exception {
        // frame.png is rewritten on each call, so calling start again gives a new editor on a
        // frame of the new size.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoSortrActivity.class)
                .putExtra("picFile", picFile)
                .putExtra("frameFile", image("frame.png", w, h, Bitmap.CompressFormat.PNG))
                .putExtra("id", "1");
        // setup runs the editor through create, start, resume and visible before any touch is
        // sent.
        controller = Robolectric.buildActivity(PhotoSortrActivity.class, intent).setup();
        activity = controller.get();
    }

    /** Starts the editor and drags the photo 30 px right and 20 px down from the centre. */
    private void startAndDrag() throws Exception {
        picFile = image("pic.jpg", 400, 300, Bitmap.CompressFormat.JPEG);
        start(300, 300);
        assertPlace(0, 0, 0);
        // 160 is half the 320 px screen width, where the photo starts centred.
        assertEquals(160, img().getCenterX(), 0.01f);
        // (160, 235) is the photo's centre, 235 being half the 470 px height; moving 30 px right
        // and 20 px down puts the centre at x 190.
        touch(ACTION_DOWN, 160, 235);
        touch(ACTION_MOVE, 190, 255);
        touch(ACTION_UP, 190, 255);
        assertEquals(190, img().getCenterX(), 0.01f);
        // 30 px / 0.891 ≈ 33.7 and 20 px / 0.891 ≈ 22.4 become the outer offsets 33 and -22.
        assertPlace(33, -22, 0); // outer dy points up
    }

    private PhotoSortrView.Img img() {
        return activity.photoSorter.getmImages().get(0);
    }

    /** An event with one pointer per (x, y) pair; pointer actions act on the last one. */
    public static MotionEvent event(int action, float... xy) {
        // Values are read in pairs; with an odd count the last value is ignored.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Each pointer's id equals its index, so pointer 1 keeps its id across events.
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
        }
        if (action == ACTION_POINTER_DOWN || action == ACTION_POINTER_UP) {
            // The shift is 8, so with two pointers POINTER_DOWN becomes 5 | 1 << 8 = 0x105,
            // marking pointer 1 as the one going down or up.
            action |= (n - 1) << ACTION_POINTER_INDEX_SHIFT;
        }
        // Down and event times are 0 and precision is 1; the meta, button, device, edge, source
        // and flag fields are all 0.
        return obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private void touch(int action, float... xy) {
        activity.photoSorter.dispatchTouchEvent(event(action, xy));
    }

    /** Clicks the bar button with this text, through its layout-bound onClick. */
    private void click(int textId) {
        // Searches the multitouch_scale bar for the button with exactly this text, and after the
        // click idles the looper so that work posted by the click finishes.
        Button b = find(activity.findViewById(R.id.multitouch_scale), activity.getString(textId));
        b.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Button find(View v, String text) {
        // Depth-first: checks the view itself, then each child in order, and returns null when no
        // button carries the text.
        if (v instanceof Button && text.contentEquals(((Button) v).getText())) return (Button) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            Button b = find(((ViewGroup) v).getChildAt(i), text);
            if (b != null) return b;
        }
        return null;
    }

    private void assertPlace(int dx, int dy, float angle) {
        // Outer offsets are compared as exact integers and the angle in radians within 1e-4.
        assertEquals(dx, activity.photoSorter.getDxOuter());
        assertEquals(dy, activity.photoSorter.getDyOuter());
        assertEquals(angle, img().getAngle(), 1e-4f);
    }

    @Test
    public void touchesAndButtonsEditThePhoto() throws Exception {
        startAndDrag();
        // The starting scale, which the pinch multiplies.
        float fit = img().getScaleX();
        // pinch from 100 to 150 px apart about (190, 255), then a quarter turn
        touch(ACTION_DOWN, 140, 255);
        // The second finger goes down 100 px from the first, with their midpoint (190, 255) at the
        // photo centre.
        touch(ACTION_POINTER_DOWN, 140, 255, 240, 255);
        touch(ACTION_MOVE, 115, 255, 265, 255);
        // Spreading the fingers to 150 px apart about the same midpoint scales the photo by 150 /
        // 100 = 1.5.
        assertEquals(fit * 1.5f, img().getScaleX(), 1e-4f);
        // Turning the pair upright keeps the 150 px spacing and the midpoint, so the scale stays
        // 1.5, the angle becomes 90° and the offsets do not move.
        touch(ACTION_MOVE, 190, 180, 190, 330);
        touch(ACTION_UP, 190, 330);
        assertEquals(fit * 1.5f, img().getScaleY(), 1e-4f);
        assertPlace(33, -22, 90 * DEG);
        assertEquals(90, activity.photoSorter.getAngleOuter());

        // Each rotate button turns by one degree: clockwise gives 91°, then two counterclockwise
        // taps give 89°.
        click(R.string.rotate_button_clockwise);
        assertPlace(33, -22, 91 * DEG);
        click(R.string.rotate_button_counterclockwise);
        click(R.string.rotate_button_counterclockwise);
        assertPlace(33, -22, 89 * DEG);

        click(R.string.undo_button); // drops the pinch-and-turn step
        // One undo brings the angle from 89° back to 0 and restores the starting scale, while the
        // drag offsets stay at 33, -22.
        assertEquals(fit, img().getScaleX(), 1e-4f);
        assertPlace(33, -22, 0);

        // Reset returns the photo to the screen centre with no offset or turn.
        click(R.string.reset_button);
        assertEquals(160, img().getCenterX(), 0.01f);
        assertPlace(0, 0, 0);

        click(R.string.help_button);
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpDialog.class.getName(), help.getComponent().getClassName());
        HelpDialog dialog = Robolectric.buildActivity(HelpDialog.class, help).setup().get();
        // A single touch down at (5, 5) on the help window must finish it.
        dialog.getWindow().getDecorView().dispatchTouchEvent(obtain(0, 0, ACTION_DOWN, 5, 5, 0));
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void aThreeToFourFrameGetsItsBorderAndATwoToThreeOneKeepsIts() throws Exception {
        picFile = image("pic.jpg", 400, 300, Bitmap.CompressFormat.JPEG);
        // A 300x400 frame is 3:4 and gets bor3_4; the second start builds a fresh editor on a
        // 200x300 frame, which is 2:3.
        start(300, 400);
        assertEquals(R.drawable.bor3_4, activity.photoSorter.drawableBorderId);
        start(200, 300);
        assertEquals(R.drawable.bor2_3, activity.photoSorter.drawableBorderId);
    }

    @Test
    public void aPictureThatCannotBeDecodedLeavesTheFrameDrawable() throws Exception {
        picFile = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pic.jpg");
        // Text bytes under a .jpg name cannot be decoded as an image.
        Files.write(picFile.toPath(), "not an image".getBytes());
        start(300, 300);
        // With no image there is no history entry, and drawing on a 320x470 canvas must still
        // return without throwing.
        assertTrue(activity.photoSorter.getImgChangeHistory().isEmpty());
        activity.photoSorter.draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void turningTheScreenKeepsPlacementAndDoneHandsItOn() throws Exception {
        startAndDrag();
        // One clockwise step gives an angle of 1°, which must survive the turn.
        click(R.string.rotate_button_clockwise);
        float scale = img().getScaleX();

        // Switches to landscape and applies the new configuration; activity is read again from the
        // controller because the change can replace it.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // 235 is half of the 470 px landscape width, the new centre of the editor's coordinates.
        assertEquals(235, activity.photoSorter.coordinateCenterX, 0.01f);
        assertPlace(33, -22, DEG);
        // Offsets, angle and scale carry over unchanged.
        assertEquals(scale, img().getScaleX(), 1e-4f);

        // Done must start EffectResultActivity with the same photo file and an itemData map, then
        // finish the editor.
        click(R.string.done_button);
        Intent done = shadowOf(activity).getNextStartedActivity();
        assertEquals(EffectResultActivity.class.getName(), done.getComponent().getClassName());
        assertEquals(picFile, done.getSerializableExtra("selectedPhoto"));
        // itemData holds id "1", dx 33.0, dy 22.0, the scale as whole hundredths of the image
        // scale, and the angle 1 in degrees.
        Map<?, ?> data = (Map<?, ?>) done.getSerializableExtra("itemData");
        // mdpi: 1 dp = 1 px; dy goes out with its sign flipped
        assertEquals("1|33.0|22.0|" + (int) (scale * 100) + "|1", data.get("id") + "|" + data.get("dx")
                + "|" + data.get("dy") + "|" + data.get("scale") + "|" + data.get("angle"));
        assertTrue(activity.isFinishing());
    }
}
