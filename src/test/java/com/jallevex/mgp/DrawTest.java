/*
 * Robolectric tests of the engine's graphics and animation commands. Each test feeds script lines
 * through input, renders with screen(), and then checks pixels of the resulting bitmap or the
 * values the adapter passed back. The helpers build draw-box commands and compare colours loosely
 * where antialiasing keeps exact values from being drawn. Where a fill covers whole pixels,
 * colours are compared exactly.
 */
package com.jallevex.mgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.jallevex.mgp.member.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

public class DrawTest extends MgpCase {

	/**
	 * These are full ARGB values: getPixel returns alpha in the top byte, so exact comparisons
	 * need the 0xff.
	 */
	private static final int RED = 0xffff0000, GREEN = 0xff00ff00, BLUE = 0xff0000ff;

	/**
	 * True when the brightest pixel around (x, y) has the colour's hue: its channels at half its
	 * brightest channel or more are the ones that are high in rgb. Antialiased 1-pixel lines only
	 * part-cover a pixel, so their exact colour isn't drawn.
	 */
	private static boolean looks(Bitmap screen, int x, int y, int rgb) {
		// Starts at 0, whose channel sum is 0, so any brighter neighbour replaces it.
		int best = 0;
		for (int dy = -1; dy <= 1; dy++) {
			for (int dx = -1; dx <= 1; dx++) {
				// Reads the 3x3 block around (x, y), so callers must stay at least one pixel
				// inside the bitmap.
				int pixel = screen.getPixel(x + dx, y + dy);
				if (sum(pixel) > sum(best)) {
					best = pixel;
				}
			}
		}
		int high = Math.max(Color.red(best), Math.max(Color.green(best), Color.blue(best)));
		// The brightest pixel must reach 40 in its top channel. Then, for each channel, "at least
		// half of the top" must agree with whether the wanted colour has that channel at 128 or
		// more. For example, 0x60ff60 tested against GREEN has a top of 255; red gives
		// 96*2=192<255, which is false and matches GREEN's red of 0.
		return high >= 40 && (Color.red(best) * 2 >= high) == (Color.red(rgb) >= 128)
				&& (Color.green(best) * 2 >= high) == (Color.green(rgb) >= 128)
				&& (Color.blue(best) * 2 >= high) == (Color.blue(rgb) >= 128);
	}

	private static int sum(int pixel) {
		return Color.red(pixel) + Color.green(pixel) + Color.blue(pixel);
	}

	/**
	 * Counts the pixels exactly equal to color in the half-open box from left to right and from
	 * top to bottom.
	 */
	private static int count(Bitmap screen, int left, int top, int right, int bottom, int color) {
		int found = 0;
		for (int y = top; y < bottom; y++) {
			for (int x = left; x < right; x++) {
				found += screen.getPixel(x, y) == color ? 1 : 0;
			}
		}
		return found;
	}

	/**
	 * The draw commands in these tests take their place and size from the origin, width and height
	 * set just before them.
	 */
	private static String box(int x, int y, int width, int height) {
		return "graphics setDrawOrigin " + x + " " + y + "\ngraphics setDrawWidth " + width + "\ngraphics setDrawHeight " + height + "\n";
	}

	@Test
	public void shapesAndTextShowInTheirColours() {
		// As the assertions read it, the first argument of setColor picks a slot: 0 for fills, 1
		// for outlines and lines, 2 for text, and 3 for the second colour of gradual fills and
		// lines.
		input("graphics clearScreen 0\n"
				+ "graphics setColor 0 0xff0000\n" + box(10, 10, 50, 30) + "graphics drawRectangle 1 0\n"
				+ "graphics setColor 0 0x0000ff\ngraphics setColor 3 0x00ff00\n" + box(70, 10, 50, 40) + "graphics drawRectangle 1 1\n"
				+ "graphics setColor 1 0xffff00\n" + box(130, 10, 40, 30) + "graphics drawRectangle 0 0\n"
				+ "graphics setColor 1 0x80ffff00\n" + box(180, 10, 40, 30) + "graphics drawRectangle 0 0\n"
				+ "graphics setColor 0 0xff00ff\n" + box(10, 60, 50, 40) + "graphics drawRound 1 5\n"
				+ "graphics setColor 1 0x00ffff\n" + box(10, 120, 100, 1) + "graphics drawHorizontalLine 0\n"
				+ "graphics setColor 1 0xff0000\ngraphics setColor 3 0x0000ff\n" + box(10, 130, 100, 1) + "graphics drawHorizontalLine 1\n"
				+ "graphics setColor 1 0x00ff00\n" + box(10, 140, 100, 1) + "graphics drawHorizontalLine 2\n"
				+ "graphics setColor 1 0xffffff\n" + box(240, 10, 1, 60) + "graphics drawVerticalLine\n"
				+ "graphics setColor 0 0x0080ff\n" + box(200, 100, 60, 60) + "graphics drawTriangle 2\n"
				+ "graphics setColor 0 0xffff00\ngraphics setColor 2 0x0000ff\n" + box(100, 200, 80, 80) + "graphics drawCircle 1 0 W\n"
				+ "graphics setFont 8 1\ngraphics setColor 2 0xffffff\n" + box(10, 300, 0, 0) + "graphics drawText MGP 0\n"
				+ "graphics setFont 0 0\ngraphics getTextHeight\ngraphics getCharacterWidth 77\n"
				+ "graphics setFont 8 0\ngraphics getTextHeight\ngraphics getCharacterWidth 77\n");
		Bitmap screen = screen();
		assertEquals(RED, screen.getPixel(35, 25));
		assertTrue(looks(screen, 95, 12, GREEN)); // the gradual fill starts at the gradual colour
		assertTrue(looks(screen, 95, 47, BLUE)); // and ends near the brush
		assertTrue(looks(screen, 130, 25, 0xffffff00)); // outline
		// The inside of the outline-only rectangle is not filled, so the cleared black shows
		// through.
		assertEquals(Color.BLACK, screen.getPixel(150, 25));
		assertTrue(looks(screen, 180, 25, 0xffffff00)); // half transparent
		// Half alpha over black leaves red well below the full 255.
		assertTrue(Color.red(screen.getPixel(180, 25)) < 200);
		assertEquals(0xffff00ff, screen.getPixel(35, 80));
		assertTrue(looks(screen, 60, 120, 0xff00ffff));
		assertTrue(looks(screen, 60, 130, RED)); // the gradual line: the pen in the middle
		assertTrue(looks(screen, 11, 130, BLUE)); // the gradual colour at its ends
		assertTrue(looks(screen, 12, 140, GREEN)); // a dash
		assertFalse(looks(screen, 17, 140, GREEN)); // and the gap after it
		assertTrue(looks(screen, 240, 40, Color.WHITE));
		assertEquals(0xff0080ff, screen.getPixel(230, 150));
		// The box corner near the top stays black, so the triangle does not fill its whole box.
		assertEquals(Color.BLACK, screen.getPixel(205, 105)); // beside the triangle's point
		assertEquals(0xffffff00, screen.getPixel(108, 240));
		assertEquals(Color.BLACK, screen.getPixel(102, 202)); // outside the circle
		// The circle's "W" is drawn with slot 2 set to blue, somewhere in the middle 30x30 of the
		// circle.
		assertTrue(count(screen, 125, 225, 155, 255, BLUE) > 0); // its text
		// The font-size-8 "MGP" must leave more than 10 white pixels.
		assertTrue(count(screen, 10, 300, 80, 330, Color.WHITE) > 10);

		List<ShadowMgpAdapter.Call> heights = calls("graphics.getTextHeight ->");
		List<ShadowMgpAdapter.Call> widths = calls("graphics.getCharacterWidth ->");
		// Character 77 is 'M'. Font size 8 measures both taller and wider than size 0.
		assertTrue((Integer) heights.get(0).args[0] < (Integer) heights.get(1).args[0]);
		assertTrue((Integer) widths.get(0).args[0] < (Integer) widths.get(1).args[0]);
	}

	@Test
	public void imagesComeFromTheResourceTheCacheOrContentAndStayCachedUntilTidied() throws Exception {
		// The commands below name these cached files as "_blue.png" and "@red.png", and both draw
		// in the file's colour.
		cacheFile("blue.png", MgpTestImages.png(10, 10, BLUE));
		cacheFile("red.png", MgpTestImages.png(10, 10, RED));
		// In the third image, 12 gives the rounded corner, and 4 with 0xffff00 gives the yellow
		// border that the assertions check.
		input("graphics clearScreen 0\n" + box(10, 10, 40, 40) + "graphics drawImage 0000000000000081 0 - 0 0 0\n"
				+ box(60, 10, 40, 40) + "graphics drawImage _blue.png 0 - 0 0 0\n"
				+ box(110, 10, 60, 60) + "graphics drawImage red 0 @red.png 12 4 0xffff00\n"
				+ box(180, 10, 0, 40) + "graphics drawImage flat 0 @red.png 12 0 0\n"); // no rounded copy: drawn as it is
		Bitmap screen = screen();
		// The resource image is known here only by this pixel's colour.
		assertEquals(0xff20c040, screen.getPixel(30, 30));
		assertEquals(BLUE, screen.getPixel(80, 30));
		assertEquals(RED, screen.getPixel(140, 40));
		assertEquals(Color.BLACK, screen.getPixel(110, 10)); // a rounded corner
		assertTrue(looks(screen, 140, 12, 0xffffff00)); // the border

		// With the file deleted, the second render must come from the bitmap cache, where the
		// "_blue.png" image is kept under "blue.png_000".
		new File(m_activity.getFilesDir(), "cache/blue.png").delete();
		assertEquals(BLUE, screen().getPixel(80, 30)); // drawn again from the cache
		MgpCanvas canvas = m_activity.m_engine.m_graphics.m_canvas;
		assertTrue(canvas.getCacheBitmap("blue.png_000") != null);
		// removeImage drops just this key, while the resource image stays cached.
		input("graphics removeImage blue.png_000");
		screen();
		assertNull(canvas.getCacheBitmap("blue.png_000"));
		assertTrue(canvas.getCacheBitmap("0000000000000081") != null);
		// cleanupImage empties the cache completely.
		input("graphics cleanupImage");
		screen();
		assertNull(canvas.getCacheBitmap("0000000000000081"));

		input("graphics clearScreen 0\n" + box(10, 10, 40, 40) + "graphics drawImage 0000000000000081 0 - 0 0 0");
		screen();
		// Launching tidy also empties the cache, and it does so without another render.
		input("facility launch tidy -");
		assertNull(canvas.getCacheBitmap("0000000000000081"));

		Bitmap slice = m_activity.m_engine.m_graphics.getResourceImage("000000810000006c");
		assertEquals(24, slice.getWidth());
		assertEquals(0xff3050e0, slice.getPixel(12, 12));
	}

	@Test
	public void texturesStretchOrRepeatTheirParts() throws Exception {
		cacheFile("h.png", MgpTestImages.bands(40, 20, true, new int[] { 16, 24, 40 }, RED, GREEN, BLUE));
		cacheFile("v.png", MgpTestImages.bands(20, 40, false, new int[] { 16, 24, 40 }, RED, GREEN, BLUE));
		cacheFile("b.png", MgpTestImages.bands(40, 40, false, new int[] { 26, 30, 40 }, RED, GREEN, RED));
		cacheFile("hc.png", MgpTestImages.bands(20, 10, true, new int[] { 10, 20 }, RED, BLUE));
		cacheFile("vc.png", MgpTestImages.bands(10, 20, false, new int[] { 10, 20 }, RED, BLUE));
		cacheFile("bg.png", MgpTestImages.bands(100, 100, false, new int[] { 50, 100 }, RED, BLUE));
		input("graphics clearScreen 0\n"
				+ box(0, 0, 200, 20) + "graphics drawTexture 0 0 h @h.png\n"
				+ box(220, 0, 20, 200) + "graphics drawTexture 1 0 v @v.png\n"
				+ box(0, 40, 120, 120) + "graphics drawTexture 2 0 b @b.png\n"
				+ box(0, 180, 100, 20) + "graphics drawTexture 3 0 hc @hc.png\n"
				+ box(260, 0, 20, 100) + "graphics drawTexture 4 0 vc @vc.png\n"
				+ box(0, 220, 200, 100) + "graphics drawTexture 5 0 bg @bg.png\n"
				+ box(0, 200, 100, 0) + "graphics drawTexture 3 0 hc @hc.png\n" // no room: the copies still end
				+ box(300, 0, 0, 100) + "graphics drawTexture 4 0 vc @vc.png\n");
		Bitmap screen = screen();
		// horizontal: the caps at the ends, the middle stretched
		assertEquals(RED, screen.getPixel(5, 10));
		// Each cap is 16 pixels wide, so the 8-pixel green middle stretches over the 168 pixels
		// between x=16 and x=184.
		assertEquals(GREEN, screen.getPixel(100, 10));
		assertEquals(BLUE, screen.getPixel(195, 10));
		// vertical
		assertEquals(RED, screen.getPixel(230, 5));
		assertEquals(GREEN, screen.getPixel(230, 100));
		assertEquals(BLUE, screen.getPixel(230, 195));
		// block: corners kept, the 4-pixel strip stretched over the middle
		assertEquals(RED, screen.getPixel(5, 45));
		// y=100 is 60 rows into the box, past the 26-pixel top and before the 10-pixel bottom, so
		// it lands in the stretched strip.
		assertEquals(GREEN, screen.getPixel(60, 100));
		// horizontal copies 40 wide, the last one cut
		assertEquals(RED, screen.getPixel(5, 190));
		// hc.png is 20x10 and the box is 20 high, so each copy scales to 40x20 (red 0 to 20, blue
		// 20 to 40). The third copy starts at 80 and is cut at 100, showing only red.
		assertEquals(BLUE, screen.getPixel(35, 190));
		assertEquals(RED, screen.getPixel(45, 190));
		assertEquals(RED, screen.getPixel(85, 190));
		// vertical copies 40 high
		assertEquals(RED, screen.getPixel(270, 5));
		assertEquals(BLUE, screen.getPixel(270, 35));
		// vc.png is 10x20 in a 20-wide box, so each copy becomes 20x40.
		assertEquals(RED, screen.getPixel(270, 45));
		// background: the bottom rows that fit, so the top band is cut away
		assertEquals(BLUE, screen.getPixel(100, 225));
		assertEquals(BLUE, screen.getPixel(100, 315));
	}

	@Test
	public void theBackgroundIsSetKeptAndCleared() throws Exception {
		cacheFile("bg.png", MgpTestImages.png(8, 8, GREEN));
		input("graphics setBackground bg @bg.png");
		screen();
		// The background goes on the view itself as a BitmapDrawable.
		Drawable background = m_activity.m_view.getBackground();
		assertEquals(GREEN, ((BitmapDrawable) background).getBitmap().getPixel(4, 4));
		screen();
		// A render with no new background command keeps the same Drawable object.
		assertSame(background, m_activity.m_view.getBackground());
		StringBuilder images = new StringBuilder(box(0, 0, 8, 8));
		for (int i = 0; i < 100; i++) {
			images.append("graphics drawImage i" + i + " 0 @bg.png 0 0 0\n");
		}
		input(images.toString()); // the cache empties itself at 100 entries
		screen();
		// The background still shows after the cache has emptied itself, so it does not depend on
		// a cache entry.
		assertEquals(GREEN, ((BitmapDrawable) m_activity.m_view.getBackground()).getBitmap().getPixel(4, 4));
		input("graphics setBackground bad bad"); // data that doesn't decode
		screen();
		input("graphics setBackground other @bg.png\ngraphics cleanupImage");
		screen();
		// A new id gives a new Drawable object even when the file is the same.
		assertNotSame(background, m_activity.m_view.getBackground());
		input("graphics clearBackground");
		screen();
		assertNull(m_activity.m_view.getBackground());
	}

	@Test
	public void theWaiterSpinsThenShowsProgressUntilDismissed() throws Exception {
		// The waiter dialog appears only after a render and a step of the main looper.
		input("graphics drawWaiter 1 0");
		screen();
		step(0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		MgpProgressHUD hud = (MgpProgressHUD) dialog.findViewById(R.id.hud);
		// m_currentIdx is private; it is read so the spinner frame can be compared after 250 ms.
		int frame = ReflectionHelpers.getField(hud, "m_currentIdx");
		step(250);
		assertTrue(frame != (Integer) ReflectionHelpers.getField(hud, "m_currentIdx"));

		// As the assertions show, a value of 100 puts the HUD in indeterminate mode and 50 puts it
		// in determinate mode.
		input("graphics drawWaiter 2 100");
		screen();
		step(0);
		assertEquals(MgpProgressHUD.ProgressHUDModeIndeterminate, hud.m_mode);
		input("graphics drawWaiter 2 50");
		screen();
		step(0);
		assertEquals(MgpProgressHUD.ProgressHUDModeDeterminate, hud.m_mode);
		// Draws the HUD into an offscreen bitmap and samples 6 pixels in from each side at
		// mid-height.
		Bitmap drawn = Bitmap.createBitmap(hud.getWidth(), hud.getHeight(), Bitmap.Config.ARGB_8888);
		hud.draw(new Canvas(drawn));
		assertEquals(Color.WHITE, drawn.getPixel(hud.getWidth() - 6, hud.getHeight() / 2)); // the arc's half
		assertEquals(0xff808080, drawn.getPixel(6, hud.getHeight() / 2)); // the ring left

		// Mode 0 dismisses the dialog.
		input("graphics drawWaiter 0 0");
		screen();
		step(0);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void aGifAnimationPlaysItsFramesAndLoops() throws Exception {
		// In these frames red and blue alternate. old.gif differs only in its header, and not.gif
		// is a PNG under a .gif name; startAnimation refuses both.
		cacheFile("anim.gif", MgpTestImages.gif("GIF89a", 40, 0, 1));
		cacheFile("old.gif", MgpTestImages.gif("GIF87a", 40, 0, 1));
		cacheFile("not.gif", MgpTestImages.png(40, 40, RED));
		// A start answers 1. With 2 here, the frames play through twice, as the expected sequence
		// below shows.
		input("graphics clearScreen 0\nfacility startAnimation 0 0 2 50 @anim.gif");
		assertEquals("facility.startAnimation -> 1", lines("facility.startAnimation ->").get(0));
		int[] expected = { RED, BLUE, RED, BLUE, Color.BLACK };
		for (int color : expected) {
			// Each 150 ms step moves one frame on. After the fourth frame the cleared black shows
			// at (160, 240).
			assertEquals(color, screen().getPixel(160, 240));
			step(150);
		}
		step(150);
		assertEquals("onPlayFinish 2", lines("onPlayFinish").get(0));
		assertNull(m_activity.m_engine.m_facility.m_animation);

		// stopPlay ends the animation at once without an onPlayFinish, so the count stays at 1
		// even after 200 ms.
		input("facility startAnimation 0 0 0 50 @anim.gif\nfacility stopPlay 2");
		assertNull(m_activity.m_engine.m_facility.m_animation);
		step(200);
		assertEquals(1, lines("onPlayFinish").size());

		input("facility startAnimation 0 0 1 50 @old.gif\nfacility startAnimation 0 0 1 50 @not.gif");
		// Entries 0 and 1 belong to the earlier starts; both refused starts answer 0.
		assertEquals("facility.startAnimation -> 0", lines("facility.startAnimation ->").get(2));
		assertEquals("facility.startAnimation -> 0", lines("facility.startAnimation ->").get(3));
	}
}
