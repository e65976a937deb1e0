package co.com.GarviRia;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.BLUETOOTH;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CheckPermisosActivityTest {

	static final String REQUEST = "android.content.pm.action.REQUEST_PERMISSIONS";
	static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
	static final int G = PackageManager.PERMISSION_GRANTED, D = PackageManager.PERMISSION_DENIED;

	final Application app = RuntimeEnvironment.getApplication();

	CheckPermisosActivity start(String... granted) {
		shadowOf(app).grantPermissions(granted);
		return Robolectric.buildActivity(CheckPermisosActivity.class).setup().get();
	}

	/** Takes the next permission request off the started activities; null when there is none. */
	static Intent request(Activity activity) {
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertTrue(next == null || REQUEST.equals(next.getAction()));
		return next;
	}

	/** Answers the request the way the framework does. */
	static void answer(Activity activity, Intent request, int... results) {
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
				.putExtra(NAMES, request.getStringArrayExtra(NAMES))
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
	}

	static void assertOpensMainForm(Activity activity) {
		assertEquals(FormPrincipalActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void launcherWithAllGrantedOpensMainForm() throws Exception {
		shadowOf(app).grantPermissions(BLUETOOTH, WRITE_EXTERNAL_STORAGE, ACCESS_COARSE_LOCATION);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity splash = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		Intent next = shadowOf(splash).peekNextStartedActivity();
		assertOpensMainForm(splash);

		Activity main = Robolectric.buildActivity(FormPrincipalActivity.class, next).setup().get();
		Button button = main.findViewById(R.id.buttonPrinters);
		System.out.println("Started " + splash.getLocalClassName() + ", which opened "
				+ main.getLocalClassName() + " showing the button \"" + button.getText() + "\"");
	}

	@Test
	public void asksOnceForTheMissingPermissionsAlone() {
		ActivityController<CheckPermisosActivity> controller = Robolectric.buildActivity(CheckPermisosActivity.class);
		shadowOf(app).grantPermissions(BLUETOOTH);
		CheckPermisosActivity splash = controller.setup().get();
		assertEquals(100, shadowOf(splash).getLastRequestedPermission().requestCode);
		assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE, ACCESS_COARSE_LOCATION},
				request(splash).getStringArrayExtra(NAMES));

		controller.pause().resume();
		assertNull(request(splash));
		assertFalse(splash.isFinishing());

		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
		assertNotNull(request(start()));
	}

	@Test
	public void allGrantedAnswerOpensMainForm() {
		CheckPermisosActivity splash = start();
		answer(splash, request(splash), G, G, G);
		assertOpensMainForm(splash);
	}

	@Test
	public void denialShowsDialogWhoseOkAsksAgainAndDenialForGoodOpensSettings() {
		ActivityController<CheckPermisosActivity> controller = Robolectric.buildActivity(CheckPermisosActivity.class);
		CheckPermisosActivity splash = controller.setup().get();
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
		answer(splash, request(splash), G, D, G);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Permissions Required", shadowOf(dialog).getTitle());
		assertFalse(shadowOf(dialog).isCancelable());
		assertNull(shadowOf(splash).getNextStartedActivity());

		shadowOf(app).grantPermissions(BLUETOOTH, ACCESS_COARSE_LOCATION);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent again = request(splash);
		assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, again.getStringArrayExtra(NAMES));

		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, false);
		answer(splash, again, D);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(splash).getNextStartedActivity().getAction());
		shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		controller.pause().resume();
		assertOpensMainForm(splash);
	}

	@Test
	public void otherRequestCodesAreIgnored() {
		CheckPermisosActivity splash = start(BLUETOOTH, WRITE_EXTERNAL_STORAGE, ACCESS_COARSE_LOCATION);
		shadowOf(splash).clearNextStartedActivities();
		splash.onRequestPermissionsResult(7, new String[]{BLUETOOTH}, new int[]{D});
		splash.onRequestPermissionsResult(7, new String[]{BLUETOOTH}, new int[]{G});
		assertNull(shadowOf(splash).getNextStartedActivity());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void grantedPermissionsOfThePackageKeepManifestOrder() {
		CheckPermisosActivity splash = start();
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		info.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED, 0,
				PackageInfo.REQUESTED_PERMISSION_GRANTED, 0};
		assertArrayEquals(new String[]{BLUETOOTH, null, WRITE_EXTERNAL_STORAGE, null},
				splash.getPermissionsByPackageName());

		shadowOf(app.getPackageManager()).removePackage(app.getPackageName());
		assertNull(splash.getPermissionsByPackageName());
	}

	@Test
	public void allPermissionsIncludeEachGroupsPermissions() {
		PermissionGroupInfo group = new PermissionGroupInfo();
		group.name = "co.com.GarviRia.group";
		PermissionInfo permission = new PermissionInfo();
		permission.name = "co.com.GarviRia.permission";
		permission.group = group.name;
		shadowOf(app.getPackageManager()).addPermissionGroupInfo(group);
		shadowOf(app.getPackageManager()).addPermissionInfo(permission);

		boolean found = false;
		for (PermissionInfo info : CheckPermisosActivity.getAllPermissions(app)) {
			found |= permission.name.equals(info.name);
		}
		assertTrue(found);
	}
}
