package com.zalladex.picker;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * One-shot system image picker.
 *
 * <p>On API 33+ the system photo picker is used; otherwise, or if it cannot
 * be launched, the document picker is used. The picked image is re-encoded
 * as JPEG into the app cache dir and its absolute path is returned.</p>
 *
 * <p>Usage, from any thread:</p>
 * <pre>
 *     if (!SdImagePicker.start(activity)) { ...immediate failure... }
 * </pre>
 * <p>Poll {@link #state()}; once it leaves PENDING, claim the local
 * path with {@link #takePath()} (non-null on success, {@code null} on
 * cancel/failure).</p>
 */
public final class SdImagePicker {
	private static final String TAG = "SdImagePicker";

	/** No request running (initial state / after a result has been claimed). */
	public static final int IDLE = 0;
	/** A picker is open or its result is being processed. */
	public static final int PENDING = 1;
	/** A picture was picked and saved; call {@link #takePath()}. */
	public static final int DONE = 2;
	/** Cancelled by the user; call {@link #takePath()} (returns null). */
	public static final int CANCELLED = 3;
	/** Picker failed / result unreadable; call {@link #takePath()} (null). */
	public static final int FAILED = 4;

	private static final String FRAGMENT_TAG = "SdImagePickerFragment";
	/**
	 * onActivityResult ignores results that carry any other request code.
	 */
	private static final int REQUEST_CODE = 23831;
	private static final String OUTPUT_NAME = "sd_picked_image.jpg";

	/** Long-side cap for the saved image. */
	static final int MAX_SIDE = 2048;
	private static final int JPG_QUALITY = 92;

	/**
	 * Written on the UI thread or the save worker and read by the poller, hence volatile.
	 */
	private static volatile int s_state = IDLE;
	private static volatile String s_path;

	private SdImagePicker() {}

	/**
	 * Open the system image picker. Safe to call from any thread.
	 *
	 * @return {@code false} if it could not start (null activity);
	 *         no result will follow.
	 */
	public static boolean start(final Activity activity) {
		if (activity == null)
			return false;

		// The path is cleared before PENDING is set, so a poller never sees PENDING with a stale
		// path.
		s_path = null;
		s_state = PENDING;

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					FragmentManager fm = activity.getFragmentManager();
					// Drop any fragment left over from a lost request so the
					// tag is free for a fresh one.
					Fragment old = fm.findFragmentByTag(FRAGMENT_TAG);
					if (old != null) {
						fm.beginTransaction().remove(old).commitAllowingStateLoss();
					}
					PickFragment f = new PickFragment();
					fm.beginTransaction().add(f, FRAGMENT_TAG).commitAllowingStateLoss();
				} catch (Throwable t) {
					Log.e(TAG, "cannot open the picker", t);
					finish(FAILED, null);
				}
			}
		});
		// Returns before the picker opens. Later failures arrive as FAILED through state().
		return true;
	}

	/** Current request state (one of the constants above). */
	public static int state() {
		return s_state;
	}

	/**
	 * Consume the result of a request and reset to {@link #IDLE}.
	 * Returns the persisted local file path, or {@code null} for
	 * CANCELLED / FAILED.
	 */
	public static String takePath() {
		String p = s_path;
		s_path = null;
		s_state = IDLE;
		return p;
	}

	private static void finish(int newState, String path) {
		// The path is written before the state. A poller that reads a terminal state therefore
		// also sees the matching path.
		s_path = path;
		s_state = newState;
	}

	/**
	 * Decode, downscale and re-encode the picked image into the cache dir.
	 * Returns the saved file's path, or {@code null} if it could not be decoded
	 * or written.
	 */
	private static String save(Context ctx, Uri uri) throws Exception {
		// First pass: bounds only -> powers-of-two inSampleSize so the full
		// resolution frame is never materialised.
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		InputStream in0 = ctx.getContentResolver().openInputStream(uri);
		try {
			BitmapFactory.decodeStream(in0, null, bounds);
		} finally {
			close(in0);
		}
		// Unreadable or non-image input leaves the bounds at zero or negative, and the request
		// ends FAILED.
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
			return null;

		int sample = 1;
		int longSide = Math.max(bounds.outWidth, bounds.outHeight);
		// Only powers of two are used, while the long side stays at least MAX_SIDE. Example: 8000
		// gives a sample of 2 (about 4000 decoded). The next step would give 2000, which is under
		// the cap.
		while (longSide / (sample * 2) >= MAX_SIDE)
			sample *= 2;

		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

		InputStream in1 = ctx.getContentResolver().openInputStream(uri);
		Bitmap src;
		try {
			src = BitmapFactory.decodeStream(in1, null, opts);
		} finally {
			close(in1);
		}
		if (src == null)
			return null;

		// Exact second-pass scale to <= MAX_SIDE on the long side, with the
		// EXIF orientation applied so the result is upright.
		Matrix m = new Matrix();
		// Never above 1, so small images are not enlarged. For 4000 the scale is 2048 / 4000 =
		// 0.512. The scale is uniform, so its order relative to the rotation does not change the
		// result.
		float scale = Math.min(1f, MAX_SIDE / (float) Math.max(src.getWidth(), src.getHeight()));
		if (scale < 1f)
			m.postScale(scale, scale);
		applyOrientation(m, readOrientation(ctx, uri));

		Bitmap bmp = src;
		if (!m.isIdentity()) {
			Bitmap r = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
			// createBitmap can return the source itself, and recycling it then would free the
			// result.
			if (r != src)
				src.recycle();
			bmp = r;
		}

		// Flatten transparency onto opaque white before JPEG encoding.
		if (bmp.hasAlpha()) {
			Bitmap flat = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(flat);
			c.drawColor(Color.WHITE);
			c.drawBitmap(bmp, 0f, 0f, null);
			bmp.recycle();
			bmp = flat;
		}

		// The fixed name is overwritten on every request, so an earlier path now points to the
		// newest image.
		File out = new File(ctx.getCacheDir(), OUTPUT_NAME);
		FileOutputStream fos = new FileOutputStream(out, false);
		boolean ok;
		try {
			ok = bmp.compress(Bitmap.CompressFormat.JPEG, JPG_QUALITY, fos);
		} finally {
			close(fos);
			bmp.recycle();
		}
		return ok ? out.getAbsolutePath() : null;
	}

	/**
	 * Any read error falls back to NORMAL, so the image is saved unrotated instead of failing.
	 */
	private static int readOrientation(Context ctx, Uri uri) {
		InputStream in = null;
		try {
			in = ctx.getContentResolver().openInputStream(uri);
			if (in == null)
				return ExifInterface.ORIENTATION_NORMAL;
			return new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
		} catch (Throwable ignored) {
			return ExifInterface.ORIENTATION_NORMAL;
		} finally {
			close(in);
		}
	}

	private static void applyOrientation(Matrix m, int orientation) {
		switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				m.postRotate(90f);
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				m.postRotate(180f);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				m.postRotate(270f);
				break;
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
				m.postScale(-1f, 1f);
				break;
			case ExifInterface.ORIENTATION_FLIP_VERTICAL:
				m.postScale(1f, -1f);
				break;
			// Rotate first, then mirror. Swapping the two steps gives the other diagonal.
			case ExifInterface.ORIENTATION_TRANSPOSE:
				m.postRotate(90f);
				m.postScale(-1f, 1f);
				break;
			case ExifInterface.ORIENTATION_TRANSVERSE:
				m.postRotate(270f);
				m.postScale(-1f, 1f);
				break;
			default:
				break;
		}
	}

	private static void close(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (Exception ignored) {
		}
	}

	/**
	 * Single-shot headless fragment: owns the launch and the onActivityResult
	 * callback.
	 */
	public static final class PickFragment extends Fragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// A restored fragment does not launch again, so no second picker opens after
			// recreation.
			if (savedInstanceState != null)
				return;

			boolean launched = false;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				// System photo picker.
				Intent pick = new Intent(MediaStore.ACTION_PICK_IMAGES)
						.setType("image/*");
				launched = launch(pick);
			}
			if (!launched) {
				Intent get = new Intent(Intent.ACTION_GET_CONTENT);
				get.setType("image/*");
				get.addCategory(Intent.CATEGORY_OPENABLE);
				launched = launch(Intent.createChooser(get, null));
			}
			// Neither picker could start. The fragment is removed and FAILED is published, so the
			// poller does not wait forever.
			if (!launched) {
				done();
				finish(FAILED, null);
			}
		}

		private boolean launch(Intent intent) {
			try {
				startActivityForResult(intent, REQUEST_CODE);
				return true;
			} catch (ActivityNotFoundException | SecurityException e) {
				return false;
			}
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			if (requestCode != REQUEST_CODE)
				return;
			final Activity a = getActivity();
			done();
			// A missing URI or a detached activity counts as CANCELLED, not FAILED.
			final Uri uri = (resultCode == Activity.RESULT_OK && data != null) ? data.getData() : null;
			if (uri == null || a == null) {
				finish(CANCELLED, null);
				return;
			}

			// Decode off the UI thread; finish() publishes the terminal state
			// even on failure so a poller never stalls.
			final Context ctx = a.getApplicationContext();
			new Thread(new Runnable() {
				@Override
				public void run() {
					String path = null;
					try {
						path = save(ctx, uri);
					} catch (Throwable t) {
						Log.e(TAG, "cannot read the picked picture", t);
					}
					finish(path != null ? DONE : FAILED, path);
				}
			}, TAG).start();
		}

		private void done() {
			try {
				// Allowing state loss lets the removal happen after the activity has saved its
				// state.
				getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
			} catch (Throwable t) {
				Log.w(TAG, "cannot remove the picker fragment", t);
			}
		}
	}
}
