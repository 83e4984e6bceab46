/*
 * Lets the user pick a picture cropped to 256x320, or choose a bundled stock image, and writes it
 * to the device's logo block partition through a root shell. onCreate gates the screen on that
 * partition existing and on a stored license acceptance, and restores the chosen bitmap and stock
 * flag that onSaveInstanceState saves across recreation. The picker result sets selectedImage and
 * the stock menu item sets flashStock. Save then runs combinedFlashImage, whose background task
 * calls createImage and then flashImage, and shows success or errorString in a toast.
 */
package org.raldano.apps.bootlogo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;

public class EosBootLogoChangerActivity extends Activity {
	/**
	 * Request code passed to startActivityForResult and checked again in onActivityResult.
	 */
	private static final int SELECT_PICTURE = 1;
	private static final String APP_TAG = "EosXoomBootSplash";
	ProgressDialog progressDialog;
	Bitmap selectedImage;
	/**
	 * Set by createImage or flashImage on the background thread when they return false, and read
	 * in onPostExecute for the failure toast.
	 */
	private String errorString;
	/**
	 * True once the stock menu item is chosen; a newly picked picture resets it to false, so the
	 * latest choice decides what is flashed.
	 */
	private boolean flashStock = false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// If this partition node is absent, the only dialog button finishes the activity, so
		// nothing else on the screen is reachable.
		File xoomBootLogoDevice = new File(
				"/dev/block/platform/sdhci-tegra.3/by-name/logo");

		if (!xoomBootLogoDevice.exists()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setMessage(R.string.error_notxoom)
					.setTitle(R.string.error)
					.setCancelable(false)
					.setNegativeButton(R.string.eula_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									EosBootLogoChangerActivity.this.finish();
								}
							});
			AlertDialog dialog = builder.create();
			dialog.show();
		} else {
			final SharedPreferences settings = getSharedPreferences("eos", MODE_PRIVATE);
			boolean accepted = settings.getBoolean("acceptedEULA", false);
			// The license dialog appears on every launch until accepted; acceptance is persisted
			// with commit so later launches skip it.
			if (!accepted) {

				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setMessage(R.string.eula_text)
						.setTitle(R.string.eula_title)
						.setCancelable(false)
						.setPositiveButton(R.string.eula_accept,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										SharedPreferences.Editor editor = settings
												.edit();
										editor.putBoolean("acceptedEULA", true);
										editor.commit();
										dialog.dismiss();
									}
								}).setNegativeButton(R.string.eula_cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										EosBootLogoChangerActivity.this
												.finish();
									}
								});
				AlertDialog dialog = builder.create();
				dialog.show();
			}
			// Restores state written by onSaveInstanceState so a picture chosen before a rotation
			// can still be flashed.
			if (savedInstanceState != null
					&& savedInstanceState.containsKey("bitmap"))
				selectedImage = savedInstanceState.getParcelable("bitmap");
			if (savedInstanceState != null
					&& savedInstanceState.containsKey("flashStock"))
				flashStock = savedInstanceState.getBoolean("flashStock");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putParcelable("bitmap", selectedImage);
		bundle.putBoolean("flashStock", flashStock);

	}

	/**
	 * Verifies and copies the bundled dd binary into the app's private files directory, then
	 * writes output.img there. The image is either header.bin followed by raw pixels or a verified
	 * copy of the stock image. Returns false with errorString set on any checksum mismatch or IO
	 * error.
	 */
	private boolean createImage(boolean stockImage) {
		try {
			InputStream ddFile = getResources().getAssets().open("dd");

			// Hashing reads the stream to its end, so the asset is reopened afterwards to copy it
			// from the start.
			byte[] fileMd5 = DigestUtils.md5(ddFile);
			String fileMd5String = new String(Hex.encodeHex(fileMd5));
			if (!fileMd5String.equals("caf7f0461a68aadd0a2676cb6a146ad6")) {
				errorString = "MD5 Sum Doesn't match - please reinstall the application";
				Log.d(APP_TAG, "MD5 Sums don't match");
				return false;
			}
			ddFile.close();
			ddFile = getResources().getAssets().open("dd");

			FileOutputStream ddos = openFileOutput("dd", MODE_PRIVATE);
			IOUtils.copy(ddFile, ddos);

			ddFile.close();
			ddos.close();
		} catch (IOException e) {
			errorString = getResources().getString(R.string.error_encountered);
			Log.d(APP_TAG, e.toString());
			return false;
		}
		if (!stockImage) {

			/* Get pixels array from source. */
			int[] pixels = new int[256 * 320];
			// Stride 256 with a 256x320 region reads the whole bitmap row by row, which relies on
			// onActivityResult having scaled selectedImage to exactly that size.
			selectedImage.getPixels(pixels, 0, 256, 0, 0, 256, 320);

			try {
				InputStream headerFile = getResources().getAssets().open("header.bin");
				byte[] fileMd5 = DigestUtils.md5(headerFile);
				String fileMd5String = new String(Hex.encodeHex(fileMd5));
				if (!fileMd5String.equals("bf619eac0cdf3f68d496ea9344137e8b")) {
					errorString = "MD5 Sum Doesn't match - please reinstall the application";
					Log.d(APP_TAG, "MD5 Sums don't match");
					return false;
				}
				headerFile.close();
				headerFile = getResources().getAssets().open("header.bin");

				int total = 0;
				FileOutputStream fos = openFileOutput("output.img", MODE_PRIVATE);
				int bytesRead;
				byte[] bytesReadArray = new byte[100];
				// Copies the header in 100-byte chunks and counts its bytes into total so the size
				// check below covers header plus pixels.
				while (-1 < (bytesRead = headerFile.read(bytesReadArray))) {
					fos.write(bytesReadArray, 0, bytesRead);
					total += bytesRead;
				}
				headerFile.close();

				// Each ARGB pixel is written as four bytes in R, G, B, A order; for example
				// 0xFF102030 becomes 0x10, 0x20, 0x30, 0xFF.
				for (int i = 0; i < pixels.length; i++) {
					int a = (pixels[i] >> 24) & 0xff;
					int r = (pixels[i] >> 16) & 0xff;
					int g = (pixels[i] >> 8) & 0xff;
					int b = pixels[i] & 0xff;
					fos.write(new byte[] { (byte) r, (byte) g, (byte) b,
							(byte) a });
					total += 4;
				}
				fos.close();
				// The 0x400000 (4,194,304 byte) limit equals the 4096 blocks of 1024 bytes that
				// flashImage's dd writes. The pixels alone take 256*320*4 = 327,680 bytes, leaving
				// 3,866,624 for the header.
				if (total > 0x400000) {
					errorString = getResources().getString(
							R.string.error_encountered);
					Log.w(APP_TAG, "Output file was too big");
					return false;
				}
			} catch (IOException e) {
				errorString = getResources().getString(
						R.string.error_encountered);
				Log.d(APP_TAG, e.toString());
				return false;

			}
		} else {
			try {
				InputStream stockFile = getResources().getAssets()
						.open("stocklogo.img");
				FileOutputStream fos = openFileOutput("output.img", MODE_PRIVATE);
				byte[] fileMd5 = DigestUtils.md5(stockFile);
				String fileMd5String = new String(Hex.encodeHex(fileMd5));
				if (!fileMd5String.equals("f1ecee067f8bca48753f2fa6931b18dc")) {
					errorString = "MD5 Sum Doesn't match - please reinstall the application";
					Log.d(APP_TAG, "MD5 Sums don't match");
					return false;
				}
				stockFile.close();
				stockFile = getResources().getAssets().open("stocklogo.img");
				IOUtils.copy(stockFile, fos);

				stockFile.close();
				fos.close();

			} catch (IOException e) {
				errorString = getResources().getString(
						R.string.error_encountered);
				Log.d(APP_TAG, e.toString());
				return false;
			}

		}
		return true;
	}

	/**
	 * Starts a su shell and sends one command line: make the copied dd executable, then run it to
	 * write output.img onto the logo partition with bs=1024 count=4096. The chained && steps run
	 * only while each earlier step succeeds. Returns true only when the shell exits with 0.
	 */
	private boolean flashImage(boolean stockImage) {
		boolean retval = false;
		try {
			Process p = Runtime.getRuntime().exec("su");
			DataOutputStream os = new DataOutputStream(p.getOutputStream());

			os.writeBytes("chmod 777 "
					+ getApplicationContext().getFilesDir().toString()
					+ "/dd && "
					+ getApplicationContext().getFilesDir().toString() + "/dd"
					+ " if="
					+ getApplicationContext().getFilesDir().toString()
					+ "/output.img of=/dev/block/platform/sdhci-tegra.3/by-name/logo bs=1024 count=4096 && exit \n");

			os.flush();
			// Ending the shell's input lets it exit with the failed step's status when "exit" is not reached.
			os.close();
			// Blocks the calling background thread until the shell ends, so exitValue below is
			// available.
			p.waitFor();
			// Exit status 255 is reported as missing root; any other nonzero status is reported as
			// a general error, with the shell's stderr logged.
			if (p.exitValue() == 255) {
				errorString = getResources().getString(R.string.no_root);
				Log.d(APP_TAG, "No Root access");
			} else if (p.exitValue() != 0) {
				errorString = getResources().getString(
						R.string.error_encountered);
				Log.d(APP_TAG, IOUtils.toString(p.getErrorStream()));
			} else {
				retval = true;
			}
			p.destroy();
		} catch (IOException e) {
			// An IOException here, for example exec failing to start su, is reported as missing
			// root.
			errorString = getResources().getString(R.string.no_root);
			Log.d(APP_TAG, e.toString());
		} catch (InterruptedException e) {
			errorString = getResources().getString(R.string.error_encountered);
			Log.d(APP_TAG, e.toString());
		}
		return retval;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful picker result with this request code is handled; the picture comes
		// back inline as the data extra requested by return-data.
		if (resultCode == RESULT_OK) {
			if (requestCode == SELECT_PICTURE) {
				Bundle extras = data.getExtras();
				if (extras != null && extras.containsKey("data")) {
					Bitmap bitmap = (Bitmap) extras.get("data");
					// The scaled 256x320 copy is what createImage flashes, while the view shows
					// the returned bitmap as is.
					selectedImage = Bitmap.createScaledBitmap(bitmap, 256, 320,
							true);
					flashStock = false;
					((ImageView) findViewById(R.id.image))
							.setImageBitmap(bitmap);
				} else {
					Log.d(APP_TAG, data.toString());
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.action_bar, menu);
		return true;
	}

	/**
	 * Shows a progress dialog on the UI thread, builds and flashes the image on a background
	 * thread, then dismisses the dialog and reports the result. flashImage is skipped when
	 * createImage fails, so errorString then holds createImage's message.
	 */
	private void combinedFlashImage(final boolean stockImage) {
		final Activity activity = this;
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected void onPreExecute() {
				progressDialog = ProgressDialog.show(activity, activity
						.getResources().getString(R.string.flash_title),
						activity.getResources().getString(R.string.flash_text));
			}

			// Executed in background thread, cannot change UI.
			@Override
			protected Boolean doInBackground(Void... params) {
				if (!createImage(stockImage))
					return false;

				if (!flashImage(stockImage))
					return false;
				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				progressDialog.dismiss();
				if (result) {
					Toast toast = Toast.makeText(activity,
							R.string.successful, Toast.LENGTH_LONG);
					toast.show();
				} else {
					Toast toast = Toast.makeText(activity, errorString,
							Toast.LENGTH_LONG);
					toast.show();
				}
			}
		}.execute(null, null, null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = true;
		switch (item.getItemId()) {
		case R.id.menu_stock:
			flashStock = true;
			((ImageView) findViewById(R.id.image))
					.setImageResource(R.drawable.motostock);
			break;
		case R.id.menu_open:
			Intent intent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent.setType("image/*");
			// These extras ask the picker for a 256x320 crop returned inline, matching the size
			// createImage reads.
			intent.putExtra("crop", "true");
			intent.putExtra("scale", true);
			intent.putExtra("outputX", 256);
			intent.putExtra("outputY", 320);
			intent.putExtra("aspectX", 256);
			intent.putExtra("aspectY", 320);
			intent.putExtra("return-data", true);
			startActivityForResult(
					Intent.createChooser(intent, "Select Picture"),
					SELECT_PICTURE);
			break;
		case R.id.menu_save:
			// Saving needs either a picked picture or the stock choice; otherwise it warns and
			// consumes the event without starting the flash.
			if (selectedImage == null && !flashStock) {
				Toast toast = Toast.makeText(this,
						R.string.error_select_image, Toast.LENGTH_SHORT);
				toast.show();
				return true;
			}
			combinedFlashImage(flashStock);
			break;

		default:
			// Items not handled here fall through to the Activity default, whose result is
			// returned.
			retval = super.onOptionsItemSelected(item);
		}
		return retval;
	}
}
