/*
 * Drives SdImagePicker the way the game and the system picker would: start it, answer the request
 * with a result code and an optional picked URI, poll state until it leaves PENDING, then read the
 * outcome. takePath hands the saved path over once, and after that the state is IDLE again. The
 * tests cover scaling down, EXIF rotation, flattening transparency, a cancelled pick and an
 * undecodable file.
 */
package com.zalladex.picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.ZallaDex.ZallaDex.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/** The game picks a picture through the system picker. */
@RunWith(RobolectricTestRunner.class)
public class SdImagePickerTest {
	/**
	 * JUnit makes a new test instance for each method, so each test gets a fresh activity whose
	 * files and cache folders hold its inputs and results.
	 */
	private final Activity game = Robolectric.buildActivity(GameActivity.class).setup().get();

	/** A picture as the picker's app hands it over: a file the test writes. */
	private Uri picture(String name, int width, int height, Bitmap.CompressFormat format, int color) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		File file = new File(game.getFilesDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// The format argument decides the encoding, not the file name; the quality of 90
			// affects only JPEG.
			bitmap.compress(format, 90, out);
		}
		return Uri.fromFile(file);
	}

	/** Starts a pick as the game does, answers it as the picker does, and polls until it ends. */
	private int pick(int resultCode, Uri picked) throws Exception {
		assertTrue(SdImagePicker.start(game));
		// Runs any work that start left on the main thread, so the started request can be read.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult request = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_PICK_IMAGES, request.intent.getAction());
		// A cancel hands back no Intent at all, as the picker does.
		shadowOf(game).receiveResult(request.intent, resultCode, picked == null ? null : new Intent().setData(picked));
		// Waits at most 500 × 20 ms = 10 s; a state still PENDING after that makes the caller's
		// assertEquals fail.
		for (int i = 0; i < 500 && SdImagePicker.state() == SdImagePicker.PENDING; i++) {
			Thread.sleep(20);
		}
		return SdImagePicker.state();
	}

	private static Bitmap decode(String path, BitmapFactory.Options options) throws Exception {
		try (FileInputStream in = new FileInputStream(path)) {
			return BitmapFactory.decodeStream(in, null, options);
		}
	}

	@Test
	public void largePictureIsSavedAsAJpegOfAtMost2048() throws Exception {
		assertEquals(SdImagePicker.DONE, pick(Activity.RESULT_OK, picture("large.jpg", 5000, 3000, Bitmap.CompressFormat.JPEG, Color.BLUE)));
		String path = SdImagePicker.takePath();
		assertEquals(SdImagePicker.IDLE, SdImagePicker.state());

		// The result goes into the cache folder, not beside the picked file.
		assertEquals(game.getCacheDir(), new File(path).getParentFile());
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		decode(path, bounds);
		assertEquals("image/jpeg", bounds.outMimeType);
		// The long side is capped at 2048 and the ratio is kept: 3000 × 2048 / 5000 = 1228.8,
		// which rounds to 1229.
		assertEquals(2048, bounds.outWidth);
		assertEquals(1229, bounds.outHeight);
	}

	@Test
	public void exifOrientationIsAppliedAndTransparencyBecomesWhite() throws Exception {
		Uri turned = picture("turned.jpg", 300, 200, Bitmap.CompressFormat.JPEG, Color.BLUE);
		ExifInterface exif = new ExifInterface(turned.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		assertEquals(SdImagePicker.DONE, pick(Activity.RESULT_OK, turned));
		Bitmap upright = decode(SdImagePicker.takePath(), null);
		// ROTATE_90 swaps the sides, so the 300 × 200 picture comes back as 200 × 300.
		assertEquals(200, upright.getWidth());
		assertEquals(300, upright.getHeight());

		assertEquals(SdImagePicker.DONE, pick(Activity.RESULT_OK, picture("clear.png", 40, 40, Bitmap.CompressFormat.PNG, Color.TRANSPARENT)));
		int pixel = decode(SdImagePicker.takePath(), null).getPixel(20, 20);
		// A fully clear pixel must come out near white rather than black; the threshold of 250
		// leaves room for lossy encoding.
		assertTrue(Color.red(pixel) > 250 && Color.green(pixel) > 250 && Color.blue(pixel) > 250);
	}

	@Test
	public void cancelledOrUnreadablePicksGiveNoPath() throws Exception {
		assertEquals(SdImagePicker.CANCELLED, pick(Activity.RESULT_CANCELED, null));
		assertNull(SdImagePicker.takePath());

		File notAPicture = new File(game.getFilesDir(), "notes.txt");
		try (FileOutputStream out = new FileOutputStream(notAPicture)) {
			out.write("not a picture".getBytes());
		}
		// Text bytes under a readable URI can't be decoded, so the pick gives FAILED rather than
		// CANCELLED.
		assertEquals(SdImagePicker.FAILED, pick(Activity.RESULT_OK, Uri.fromFile(notAPicture)));
		assertNull(SdImagePicker.takePath());
		assertEquals(SdImagePicker.IDLE, SdImagePicker.state());
	}
}
