/*
 * Drives the boot logo activity through Robolectric, checking its start-up dialogs, its menu,
 * picture picking and the bytes it writes to the partition path. Each test builds the activity,
 * clicks the latest dialog's buttons or menu items, then idles the main looper so posted work runs
 * before anything is asserted. Tests that need a device first create an empty file at PARTITION,
 * and the @After hook deletes it so every test begins without one. The flash helper waits for
 * flashing to end by polling for the toast it finishes with.
 */
package org.raldano.apps.bootlogo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.Menu;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Starts the activity under Robolectric; a plain file at the partition path stands in for the tablet. */
@RunWith(RobolectricTestRunner.class)
public class EosBootLogoChangerActivityTest {
	/**
	 * Tests create this path, or a directory in its place, to decide whether the activity finds a
	 * device; everything flashed is read back from it.
	 */
	private static final File PARTITION = new File("/dev/block/platform/sdhci-tegra.3/by-name/logo");

	@After
	public void removePartition() {
		// Also removes the empty directory made by flashFailingInTheShellToastsAnError; when
		// nothing exists it just returns false. Parent directories are left in place.
		PARTITION.delete();
	}

	private static void createPartition() throws Exception {
		// Parents come first because createNewFile throws when the directories above it are
		// missing.
		PARTITION.getParentFile().mkdirs();
		PARTITION.createNewFile();
	}

	private static AlertDialog clickLatestDialog(int button) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(button).performClick();
		// Runs what the click posted, such as finishing the activity, before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	/** Starts the activity on the stand-in device and accepts the agreement. */
	private static ActivityController<EosBootLogoChangerActivity> startAccepted() throws Exception {
		// Skipped when the path already exists, which lets a test put a directory there first.
		if (!PARTITION.exists())
			createPartition();
		ActivityController<EosBootLogoChangerActivity> controller = Robolectric
				.buildActivity(EosBootLogoChangerActivity.class).setup();
		// Positive button of the agreement dialog.
		clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
		return controller;
	}

	private static Bitmap pickPicture(Activity activity, int color) {
		// 128 by 160 is half the 256 by 320 size the pick intent asks for, so a test can see the
		// activity scale it up.
		Bitmap picture = Bitmap.createBitmap(128, 160, Bitmap.Config.ARGB_8888);
		picture.eraseColor(color);
		// getNext removes the recorded start request, so each pick consumes it; the bitmap returns
		// in the "data" extra that the pick intent requested with return-data.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
				Activity.RESULT_OK, new Intent().putExtra("data", picture));
		return picture;
	}

	/** Flashes and waits, at most 30 s, for the toast that ends it; returns its text. */
	private static String flash(Activity activity) throws Exception {
		shadowOf(activity).clickMenuItem(R.id.menu_save);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		assertEquals(activity.getString(R.string.flash_title), shadowOf((AlertDialog) progress).getTitle());
		// Stops on the first toast of any kind, so a caller must clear an earlier toast first;
		// 30000 ms in 50 ms steps is about 600 polls, each idling the looper.
		for (long end = System.currentTimeMillis() + 30000; ShadowToast.getLatestToast() == null
				&& System.currentTimeMillis() < end;) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The progress dialog must be dismissed by the time the finishing toast shows.
		assertFalse(progress.isShowing());
		return ShadowToast.getTextOfLatestToast();
	}

	private static byte[] asset(Activity activity, String name) throws Exception {
		return IOUtils.toByteArray(activity.getAssets().open(name));
	}

	@Test
	public void withoutPartitionOnlyAnErrorDialogThatCloses() {
		// Holds because @After removed whatever an earlier test created.
		assertFalse(PARTITION.exists());
		Activity activity = Robolectric.buildActivity(EosBootLogoChangerActivity.class).setup().get();
		AlertDialog dialog = clickLatestDialog(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(activity.getString(R.string.error), shadowOf(dialog).getTitle());
		assertEquals(activity.getString(R.string.error_notxoom), shadowOf(dialog).getMessage());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void agreementIsAskedUntilAccepted() throws Exception {
		createPartition();
		Activity cancelled = Robolectric.buildActivity(EosBootLogoChangerActivity.class).setup().get();
		AlertDialog dialog = clickLatestDialog(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(cancelled.getString(R.string.eula_title), shadowOf(dialog).getTitle());
		assertEquals(cancelled.getString(R.string.eula_text), shadowOf(dialog).getMessage());
		assertTrue(cancelled.isFinishing());

		Activity accepted = startAccepted().get();
		assertFalse(accepted.isFinishing());
		// Accepting stores acceptedEULA in the "eos" preferences.
		assertTrue(accepted.getSharedPreferences("eos", Activity.MODE_PRIVATE).getBoolean("acceptedEULA", false));
		Dialog last = ShadowDialog.getLatestDialog();
		Robolectric.buildActivity(EosBootLogoChangerActivity.class).setup();
		// A third start reads that flag and shows no new dialog, so the latest dialog is
		// unchanged.
		assertSame(last, ShadowDialog.getLatestDialog());
	}

	@Test
	public void menuHoldsTheThreeItems() throws Exception {
		Activity activity = startAccepted().get();
		Menu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertEquals(3, menu.size());
		assertEquals(activity.getString(R.string.menu_restoreToStock), menu.getItem(0).getTitle().toString());
		assertEquals(activity.getString(R.string.menu_openPicture), menu.getItem(1).getTitle().toString());
		assertEquals(activity.getString(R.string.menu_save), menu.getItem(2).getTitle().toString());
	}

	@Test
	public void openPictureKeepsItScaledAndShowsIt() throws Exception {
		EosBootLogoChangerActivity activity = startAccepted().get();
		shadowOf(activity).clickMenuItem(R.id.menu_open);
		// peek leaves the request recorded so pickPicture can still take it.
		Intent chooser = shadowOf(activity).peekNextStartedActivityForResult().intent;
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals("image/*", pick.getType());
		assertEquals(256, pick.getIntExtra("outputX", 0));
		assertEquals(320, pick.getIntExtra("outputY", 0));
		assertTrue(pick.getBooleanExtra("return-data", false));

		Bitmap picture = pickPicture(activity, 0xFF00FF00);
		// The 128 by 160 picture is kept doubled on each side.
		assertEquals(256, activity.selectedImage.getWidth());
		assertEquals(320, activity.selectedImage.getHeight());
		ImageView image = activity.findViewById(R.id.image);
		// The view shows the picked bitmap itself, not the scaled copy.
		assertSame(picture, ((BitmapDrawable) image.getDrawable()).getBitmap());
	}

	@Test
	public void stockShowsTheStockLogo() throws Exception {
		Activity activity = startAccepted().get();
		shadowOf(activity).clickMenuItem(R.id.menu_stock);
		ImageView image = activity.findViewById(R.id.image);
		assertEquals(R.drawable.motostock, shadowOf(image.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void flashWithNothingChosenOnlyToasts() throws Exception {
		Activity activity = startAccepted().get();
		Dialog last = ShadowDialog.getLatestDialog();
		shadowOf(activity).clickMenuItem(R.id.menu_save);
		assertEquals(activity.getString(R.string.error_select_image), ShadowToast.getTextOfLatestToast());
		// No progress dialog opens and nothing is started when no image has been chosen.
		assertSame(last, ShadowDialog.getLatestDialog());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void pictureAndStockSurviveRecreation() throws Exception {
		ActivityController<EosBootLogoChangerActivity> controller = startAccepted();
		shadowOf(controller.get()).clickMenuItem(R.id.menu_open);
		pickPicture(controller.get(), 0xFF0000FF);
		assertEquals(controller.get().getString(R.string.successful), flash(controller.recreate().get()));

		shadowOf(controller.get()).clickMenuItem(R.id.menu_stock);
		// Without this, the earlier "successful" toast would end the wait in flash at once.
		ShadowToast.reset();
		assertEquals(controller.get().getString(R.string.successful), flash(controller.recreate().get()));
		// The stock choice made before the second recreate is what reaches the partition.
		assertArrayEquals(asset(controller.get(), "stocklogo.img"), Files.readAllBytes(PARTITION.toPath()));
	}

	@Test
	public void flashWritesHeaderAndPictureAsRgba() throws Exception {
		Activity activity = startAccepted().get();
		shadowOf(activity).clickMenuItem(R.id.menu_open);
		pickPicture(activity, 0x80FF0000);
		assertEquals(activity.getString(R.string.successful), flash(activity));
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		expected.write(asset(activity, "header.bin"));
		// For 0x80FF0000 (alpha 0x80, red 0xFF) each pixel is expected as FF 00 00 80, that is
		// red, green, blue, then alpha; 256 × 320 = 81920 pixels make 327680 bytes after the
		// header.
		for (int i = 0; i < 256 * 320; i++)
			expected.write(new byte[] { (byte) 0xFF, 0, 0, (byte) 0x80 });
		assertArrayEquals(expected.toByteArray(), Files.readAllBytes(PARTITION.toPath()));
	}

	@Test
	public void flashStockWinsOverPickedPicture() throws Exception {
		Activity activity = startAccepted().get();
		shadowOf(activity).clickMenuItem(R.id.menu_open);
		pickPicture(activity, 0xFF00FF00);
		shadowOf(activity).clickMenuItem(R.id.menu_stock);
		assertEquals(activity.getString(R.string.successful), flash(activity));
		// Choosing stock after a pick replaces the picture, so the stock image is written.
		assertArrayEquals(asset(activity, "stocklogo.img"), Files.readAllBytes(PARTITION.toPath()));
	}

	@Test
	public void flashFailingInTheShellToastsAnError() throws Exception {
		// A directory makes exists() true, so startAccepted skips createPartition, but the flash
		// cannot write to it and ends with error_encountered.
		PARTITION.mkdirs();
		Activity activity = startAccepted().get();
		shadowOf(activity).clickMenuItem(R.id.menu_stock);
		assertEquals(activity.getString(R.string.error_encountered), flash(activity));
	}
}
