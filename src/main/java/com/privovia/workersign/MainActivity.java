/*
 * Hosts the sign-in fragment and settles location permission at start: if it is already granted,
 * locationcheck is set at once, otherwise the permission is requested and set in the result
 * callback. Updata shows the new-version dialog, whose positive button opens apkUrl in a viewer.
 */
package com.privovia.workersign;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * @Description:主界面, 装着签到页 SignFra
 */
public class MainActivity extends FragmentActivity {
	private static final int REQUEST_LOCATION = 1;

	// 定位权限已获得时不为null
	public static Boolean locationcheck;

	/**
	 * The update button reads this field, not the updateFileUrl argument, so this must hold the
	 * address before the button is pressed.
	 */
	public String apkUrl = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// locationcheck is never set to false: on refusal it stays null, and being static it keeps
		// its value across instances.
		if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			locationcheck = true;
		} else {
			requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only a grant for REQUEST_LOCATION counts; an empty grantResults from a cancelled request
		// leaves locationcheck unchanged.
		if (requestCode == REQUEST_LOCATION && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			locationcheck = true;
		}
	}

	/**
	 * @Description:版本更新提示弹窗
	 */
	public void Updata(String updateFileUrl, String describe) {
		new AlertDialog.Builder(this).setTitle("发现新版本").setMessage(describe)
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)));
					}
				}).setNegativeButton("以后再说", null).show();
	}
}
