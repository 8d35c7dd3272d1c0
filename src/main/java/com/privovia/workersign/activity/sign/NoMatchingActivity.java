/*
 * Lets a worker whose face was not matched sign in or out by typing an ID number. onCreate reads
 * the project, location, photo path and machine type from the launching Intent, and the submit
 * click posts them with that same photo from a background task. The server reply is shown as a
 * toast, and a success code deletes the photo and closes the screen.
 */
package com.privovia.workersign.activity.sign;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.privovia.workersign.R;
import com.privovia.workersign.global.GlobalContants;
import com.privovia.workersign.utils.SDCardUtils;
import com.privovia.workersign.utils.WebUtil;
import com.privovia.workersign.view.MyLoadingDialog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description:人脸未匹配, 用同一张照片和身份证号签到
 */
public class NoMatchingActivity extends Activity implements View.OnClickListener {
	private EditText et_idnumber;
	/**
	 * All six values come from Intent extras and are sent as they are; a missing extra stays null.
	 */
	private String projectId;
	private String photoImageUrl;
	private String latitude;
	private String longitude;
	private String projectCoordinate;
	private String machineType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_no_matching);
		Intent intent = getIntent();
		projectId = intent.getStringExtra("projectId");
		photoImageUrl = intent.getStringExtra("photoImageUrl");
		latitude = intent.getStringExtra("latitude");
		longitude = intent.getStringExtra("longitude");
		projectCoordinate = intent.getStringExtra("projectCoordinate");
		machineType = intent.getStringExtra("machineType");
		((TextView) findViewById(R.id.tv_title)).setText(intent.getStringExtra("projectName"));
		et_idnumber = findViewById(R.id.et_idnumber);
		findViewById(R.id.btn_submit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Trimmed, so input of only spaces counts as empty and nothing is sent.
		String idNumber = et_idnumber.getText().toString().trim();
		if (idNumber.isEmpty()) {
			Toast.makeText(this, "请输入身份证号", Toast.LENGTH_SHORT).show();
			return;
		}
		upDataSignByIdNumber(idNumber);
	}

	/**
	 * 身份证号签入签出
	 */
	private void upDataSignByIdNumber(final String idNumber) {
		// The loading dialog is created on the main thread in onPreExecute and dismissed in
		// onPostExecute, bracketing the upload.
		new AsyncTask<Void, Void, String>() {
			MyLoadingDialog mDialog;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				mDialog = new MyLoadingDialog(NoMatchingActivity.this);
				mDialog.setTitle("请稍等");
				mDialog.setMessage("请稍后");
				mDialog.show();
			}

			@Override
			protected String doInBackground(Void... params) {
				Map<String, String> map = new HashMap<String, String>();
				Map<String, String> fileParams = new HashMap<String, String>();
				// The photo is sent as the multipart file part named file; the other values become
				// plain form fields.
				fileParams.put("file", photoImageUrl);
				map.put("projectId", projectId);
				map.put("longitude", longitude);
				map.put("latitude", latitude);
				map.put("machineType", machineType);
				map.put("projectCoordinate", projectCoordinate);
				map.put("idNumber", idNumber);
				try {
					return WebUtil.doPostWithImage(NoMatchingActivity.this, GlobalContants.QUERY_WORKER_BYIDNUMBER, map,
							fileParams);
				} catch (IOException e) {
					e.printStackTrace();
				}
				// A null result covers an IOException here and also a non-200 reply from WebUtil,
				// and both lead to the network toast.
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// The dialog is not touched once the activity is destroyed; a screen that is only
				// finishing still dismisses it but shows no result.
				if (isDestroyed()) {
					return;
				}
				mDialog.dismiss();
				if (isFinishing()) {
					return;
				}
				if (result == null) {
					Toast.makeText(NoMatchingActivity.this, "网络异常，请检查网络", Toast.LENGTH_SHORT).show();
					return;
				}
				try {
					JSONObject jsonObject = new JSONObject(result);
					// respMsg is read from the nested entry object before respCode, so if either
					// is missing the JSONException skips the rest and the screen stays open.
					String msg = jsonObject.getJSONObject("entry").getString("respMsg");
					Toast.makeText(NoMatchingActivity.this, msg, Toast.LENGTH_SHORT).show();
					// Any other code keeps the screen open, so the number can be corrected and
					// submitted again.
					if (jsonObject.getInt("respCode") == 998) {
						// 签到成功, 删除照片, 回到人脸页重新扫描
						SDCardUtils.deleteFile(photoImageUrl);
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.execute();
	}
}
