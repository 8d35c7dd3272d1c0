/*
 * Drives the app's screens under Robolectric against a LabourServer that serves data read from
 * DATA and is reached by pointing the http proxy properties at its port. AsyncTask work runs
 * inline by default, so requests finish inside the triggering call; holdTasks queues them instead
 * so they can run after a screen is destroyed. Location comes from GPS updates simulated on the
 * LocationManager shadow, and camera frames are photo files pushed into the preview callback. Each
 * test checks the toasts, dialogs and started intents that follow.
 */
package com.privovia.workersign;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.privovia.workersign.activity.sign.NoMatchingActivity;
import com.privovia.workersign.activity.sign.NoProjectActivity;
import com.privovia.workersign.activity.silent.SilentLivenessActivity;
import com.privovia.workersign.fragment.SignFra;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import labourserver.LabourServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The jobs of shared/JOBS.md, driven from MainActivity with the stand-ins of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
	/**
	 * Holds the server's data file and the face photos fed in as camera frames.
	 */
	private static final Path DATA = Paths.get("stubs/labourserver");
	private final Application app = RuntimeEnvironment.getApplication();
	private LabourServer server;

	@Before
	public void setUp() throws IOException {
		// Runs each AsyncTask background step at once on the calling thread, so only a main-looper
		// idle is needed to deliver the result.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// locationcheck is static and would otherwise carry a grant over from an earlier test.
		MainActivity.locationcheck = null;
		startServer(DATA.resolve("data.txt"));
		// CameraInfo.facing defaults to 0, which is CAMERA_FACING_BACK, so index 0 is the back
		// camera and index 1 the front one.
		Camera.CameraInfo back = new Camera.CameraInfo();
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void startServer(Path data) throws IOException {
		server = new LabourServer(data);
		System.setProperty("http.proxyHost", "127.0.0.1");
		// The port returned by start(0) becomes the HTTP proxy port, so every plain-http request
		// goes to this server; later tests set port 1 to make requests fail.
		System.setProperty("http.proxyPort", "" + server.start(0));
	}

	private MainActivity launch(String... permissions) {
		// Permissions are granted before setup so MainActivity.onCreate sees them; with none it
		// requests location and the test must simulate the grant.
		shadowOf(app).grantPermissions(permissions);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private void fix(double longitude, double latitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLongitude(longitude);
		location.setLatitude(latitude);
		// LocationClient listens on the main looper, so idle delivers the simulated location and
		// runs what follows from it.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Holds the background tasks started from now on, to run them once the screen is gone. */
	private static List<Runnable> holdTasks() {
		List<Runnable> tasks = new ArrayList<>();
		// Replaces the inline executor for the rest of the test; held tasks run only when the test
		// calls them.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		return tasks;
	}

	private static AlertDialog dialog() {
		// The most recent AlertDialog shown by any screen.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String text(Object screen, int id) {
		// Resolves the id in either the dialog's views or the activity's, so one helper reads text
		// from both.
		TextView view = screen instanceof AlertDialog ? ((AlertDialog) screen).findViewById(id)
				: ((android.app.Activity) screen).findViewById(id);
		return view.getText().toString();
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** From the start to the face screen of the first project near the fix. */
	private SilentLivenessActivity faceScreen() {
		// All three permissions are granted up front, so picking a project does not stop for a
		// permission request.
		MainActivity main = launch(ACCESS_FINE_LOCATION, CAMERA, WRITE_EXTERNAL_STORAGE);
		fix(116.404, 39.915);
		// Item 0 is the first project near the coordinates, and the face screen is built from the
		// intent MainActivity then started.
		shadowOf(dialog()).clickOnItem(0);
		return Robolectric.buildActivity(SilentLivenessActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	private static void frame(SilentLivenessActivity face, String photo) throws IOException {
		// mCamera is private, so it is read by reflection; the bytes go through onPreviewFrame,
		// and SilentLivenessApi hands the first frame after a start to onDetectOver.
		Camera camera = ReflectionHelpers.getField(face, "mCamera");
		shadowOf(camera).invokePreviewCallback(Files.readAllBytes(DATA.resolve(photo)));
		idle();
	}

	@Test
	public void start() {
		// Launched with no permissions, so onCreate requests location and locationcheck stays null
		// until the simulated grant.
		MainActivity main = launch();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fra_sign) instanceof SignFra);
		// Without location the change-project control only shows a toast.
		main.findViewById(R.id.tv_changepro).performClick();
		assertEquals("权限未开启或定位失败", toast());
		int requestCode = shadowOf(main).getLastRequestedPermission().requestCode;
		main.onRequestPermissionsResult(requestCode, new String[]{ACCESS_FINE_LOCATION}, new int[]{PERMISSION_GRANTED});
		assertEquals(Boolean.TRUE, MainActivity.locationcheck);
	}

	@Test
	public void findProjectsNearMe() {
		launch(ACCESS_FINE_LOCATION);
		fix(116.404, 39.915);
		// Both projects near the coordinates are offered, in this order.
		assertArrayEquals(new CharSequence[]{"阳光花园三期", "滨河商务中心"}, shadowOf(dialog()).getItems());
		// A second screen receives a location and is destroyed, and only then are its held tasks
		// run; the test passes if that late completion throws nothing.
		List<Runnable> tasks = holdTasks();
		ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class).setup();
		fix(116.404, 39.915);
		left.pause().stop().destroy();
		tasks.forEach(Runnable::run);
		idle();
	}

	@Test
	public void noProjectNearOrNoAnswer() {
		MainActivity main = launch(ACCESS_FINE_LOCATION);
		// At 0,0 no project is near, so a toast reports none.
		fix(0, 0);
		assertEquals("该范围内没有您的工程", toast());
		// Port 1 makes every later request fail to connect, so both the project query and the
		// version check report failure.
		System.setProperty("http.proxyPort", "1");
		main.findViewById(R.id.tv_changepro).performClick();
		fix(116.404, 39.915);
		assertTrue(ShadowToast.showedToast("网络异常，请检查网络"));
		assertEquals("版本检查失败", toast());
	}

	@Test
	public void versionCheck() {
		MainActivity main = launch(ACCESS_FINE_LOCATION);
		fix(116.404, 39.915);
		assertNotNull(shadowOf(dialog()).getItems());
		// The installed versionName is lowered to 0.9.1, and the next query then shows the update
		// dialog with the server's description.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9.1";
		main.findViewById(R.id.tv_changepro).performClick();
		fix(116.404, 39.915);
		assertEquals("修复了签到的问题", shadowOf(dialog()).getMessage());
		// The positive button starts an ACTION_VIEW intent for the download address.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent download = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://labor-sign.example/download/workersign-1.0.0.apk", download.getDataString());
		// Held tasks run in two rounds: the first while the second screen is alive, then whatever
		// that round queued after the screen is destroyed.
		List<Runnable> tasks = holdTasks();
		ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class).setup();
		fix(116.404, 39.915);
		tasks.forEach(Runnable::run);
		tasks.clear();
		idle();
		left.pause().stop().destroy();
		tasks.forEach(Runnable::run);
		idle();
	}

	@Test
	public void noProjectOnServer() throws IOException {
		// The server is restarted on a data file holding only a tab-separated version line, so no
		// project exists at all.
		server.stop();
		Path data = Files.createTempFile("labour", ".txt");
		Files.write(data, "version\t1.0.0\thttp://x\tx".getBytes());
		startServer(data);
		MainActivity main = launch(ACCESS_FINE_LOCATION);
		fix(116.404, 39.915);
		// With no project, MainActivity starts NoProjectActivity and finishes itself.
		Intent noProject = shadowOf(main).getNextStartedActivity();
		assertEquals(NoProjectActivity.class.getName(), noProject.getComponent().getClassName());
		assertTrue(main.isFinishing());
		Robolectric.buildActivity(NoProjectActivity.class, noProject).setup();
	}

	@Test
	public void pickProjectOpensFaceScreen() {
		SilentLivenessActivity face = faceScreen();
		// The face screen shows the chosen project's name and carries its id as the projectId
		// extra.
		assertEquals("阳光花园三期", text(face, R.id.tv_title));
		assertEquals("P1001", face.getIntent().getStringExtra("projectId"));
	}

	@Test
	public void refusedPermissions() {
		MainActivity main = launch(ACCESS_FINE_LOCATION);
		fix(116.404, 39.915);
		// Only location was granted, so picking a project requests storage and camera.
		shadowOf(dialog()).clickOnItem(0);
		int requestCode = shadowOf(main).getLastRequestedPermission().requestCode;
		main.onRequestPermissionsResult(requestCode, new String[]{WRITE_EXTERNAL_STORAGE, CAMERA},
				new int[]{PERMISSION_DENIED, PERMISSION_DENIED});
		// Denying both gives the permission error toast.
		assertEquals(main.getString(R.string.txt_error_permission), toast());
		main = launch();
		fix(116.404, 39.915);
		shadowOf(dialog()).clickOnItem(0);
		requestCode = shadowOf(main).getLastRequestedPermission().requestCode;
		// Storage denied but camera granted leaves MainActivity running.
		main.onRequestPermissionsResult(requestCode, new String[]{WRITE_EXTERNAL_STORAGE, CAMERA},
				new int[]{PERMISSION_DENIED, PERMISSION_GRANTED});
		assertFalse(main.isFinishing());
	}

	@Test
	public void faceCheckIn() throws IOException {
		SilentLivenessActivity face = faceScreen();
		// A recognised face shows the worker dialog with name and project.
		frame(face, "wang-face.png");
		AlertDialog worker = dialog();
		assertEquals("王伟", text(worker, R.id.tv_show_worker_name));
		assertEquals("阳光花园三期", text(worker, R.id.tv_show_worker_projectname));
		// After three seconds the dialog closes by itself; a new dialog for the next frame shows
		// that scanning restarted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertFalse(worker.isShowing());
		frame(face, "wang-face.png");
		assertNotSame(worker, dialog());
		// A second screen sends a frame and is destroyed before its held upload runs; the test
		// passes if nothing throws.
		List<Runnable> tasks = holdTasks();
		ActivityController<SilentLivenessActivity> turned = Robolectric.buildActivity(SilentLivenessActivity.class, face.getIntent()).setup();
		frame(turned.get(), "wang-face.png");
		turned.pause().stop().destroy();
		tasks.forEach(Runnable::run);
		idle();
	}

	@Test
	public void faceUploadFailuresRestartScanning() throws IOException {
		// Built directly with an unknown projectId, so the server's error message becomes the
		// toast.
		SilentLivenessActivity face = Robolectric.buildActivity(SilentLivenessActivity.class,
				new Intent().putExtra("projectId", "P9")).setup().get();
		frame(face, "wang-face.png");
		assertEquals("工程不存在", toast());
		System.setProperty("http.proxyPort", "1");
		// Scanning restarts after three seconds, and with the proxy on port 1 the next upload
		// shows the network error toast.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		frame(face, "wang-face.png");
		assertEquals("网络异常，请检查网络", toast());
	}

	@Test
	public void changeProjectOnFaceScreen() throws IOException {
		SilentLivenessActivity face = faceScreen();
		face.findViewById(R.id.tv_changepro).performClick();
		fix(116.404, 39.915);
		AlertDialog picker = dialog();
		// Cancelling the picker leaves the control usable, since the second click opens a new
		// picker.
		picker.cancel();
		idle();
		face.findViewById(R.id.tv_changepro).performClick();
		fix(116.404, 39.915);
		picker = dialog();
		frame(face, "wang-face.png");
		// A frame that arrives while the picker is open does not replace it as the latest dialog.
		assertSame(picker, dialog());
		// Choosing the second project retitles the screen, and the same face then has no match
		// there, which opens NoMatchingActivity.
		shadowOf(picker).clickOnItem(1);
		assertEquals("滨河商务中心", text(face, R.id.tv_title));
		frame(face, "wang-face.png");
		assertEquals(NoMatchingActivity.class.getName(), shadowOf(face).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void switchCamera() {
		SilentLivenessActivity face = faceScreen();
		// The front camera at index 1 opens first; the switch button reopens index 0, the back
		// camera.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		face.findViewById(R.id.btn_photochange).performClick();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
	}

	@Test
	public void checkOutByIdCardNumber() throws IOException {
		SilentLivenessActivity face = faceScreen();
		// The check-out option is chosen before scanning a face the server does not match.
		face.findViewById(R.id.rb_attendOut).performClick();
		frame(face, "li-face.png");
		Intent noMatch = shadowOf(face).getNextStartedActivity();
		NoMatchingActivity screen = Robolectric.buildActivity(NoMatchingActivity.class, noMatch).setup().get();
		assertEquals("阳光花园三期", text(screen, R.id.tv_title));
		EditText idNumber = screen.findViewById(R.id.et_idnumber);
		// An empty field only shows a toast and sends no request.
		screen.findViewById(R.id.btn_submit).performClick();
		idle();
		assertEquals("请输入身份证号", toast());
		idNumber.setText("110101199202022345");
		screen.findViewById(R.id.btn_submit).performClick();
		idle();
		// An ID unknown on the project shows the server's message and keeps the screen open.
		assertEquals("该工程没有此身份证号的工人", toast());
		assertFalse(screen.isFinishing());
		idNumber.setText("110101199001011234");
		screen.findViewById(R.id.btn_submit).performClick();
		idle();
		assertEquals("王伟签出成功", toast());
		// A matching ID signs out, closes the screen and deletes the photo file whose path came in
		// the intent.
		assertTrue(screen.isFinishing());
		assertFalse(new File(noMatch.getStringExtra("photoImageUrl")).exists());
	}
}
