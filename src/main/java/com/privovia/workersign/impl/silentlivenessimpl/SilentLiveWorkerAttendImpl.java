/*
 * Runs worker attendance for a silent liveness face screen: when detection ends, the captured
 * photo is uploaded together with the project, coordinates and an in/out flag, and the server's
 * reply decides what the screen does next. init reads the project and coordinates from the
 * launching intent, wires the buttons, and lets the radio buttons set machineType, which the next
 * upload sends. Changing project takes a fresh location fix, fetches the projects near it and
 * shows a picker; the choice replaces projectId, projectCoordinate and projectName for later
 * uploads. The worker popup and most failure paths post message 17 with a 3 s delay, and its
 * handler calls reStartScan with the popup dialog; contextDestroy removes pending messages.
 */
package com.privovia.workersign.impl.silentlivenessimpl;

import android.accounts.NetworkErrorException;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.bumptech.glide.Glide;
import com.sensetime.senseid.sdk.liveness.silent.SilentLivenessApi;
import com.privovia.workersign.R;
import com.privovia.workersign.activity.sign.NoMatchingActivity;
import com.privovia.workersign.activity.sign.NoProjectActivity;
import com.privovia.workersign.activity.silent.SilentLivenessActivity;
import com.privovia.workersign.domain.ProjectInfo;
import com.privovia.workersign.global.GlobalContants;
import com.privovia.workersign.utils.JsonUtils;
import com.privovia.workersign.utils.SDCardUtils;
import com.privovia.workersign.utils.WebUtil;
import com.privovia.workersign.utils.baiduUtils.LocationUtil;
import com.privovia.workersign.view.MyLoadingDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SilentLiveWorkerAttendImpl implements ISilentLiveNessImpl {
	/**
	 * Holds the monitor created by the latest locate call so contextDestroy can stop it; each call
	 * to either locate method replaces it.
	 */
	private LocationUtil locationUtils;
	/**
	 * Coordinates are kept as strings; they come first from the intent, are overwritten by each
	 * non-null fix, and are sent with every upload.
	 */
	private String baiduLongitude;
	private String baiduLatitude;

	/**
	 * The latest worker popup, handed to reStartScan by message 17; it stays null until a reply
	 * carries a worker.
	 */
	private AlertDialog workerInfoDialog;

	private SilentLivenessActivity mContext;
	private String projectName;
	private String projectId;
	private TextView tv_title;
	private String projectCoordinate;
	/**
	 * The attendance direction sent as machineType: "2" for sign-in, "3" for sign-out. It starts
	 * at "2", so init checks the sign-in button.
	 */
	private String machineType = "2";

	/**
	 * Filled by queryScopeProject; the picker reads entries back by the index of the tapped item.
	 */
	private List<ProjectInfo> proList = new ArrayList<ProjectInfo>();

	public SilentLiveWorkerAttendImpl(SilentLivenessActivity mContext) {
		this.mContext = mContext;
	}

	/**
	 * Gets one location fix, then queries the projects in range. Null locations are ignored and
	 * monitoring keeps running until the first non-null fix, which also stops this monitor.
	 */
	public void initBaiduLocation() {
		// The final local lets the callback stop this exact monitor even after a later call has
		// replaced the field.
		final LocationUtil monitor = new LocationUtil(mContext);
		locationUtils = monitor;
		locationUtils.setmBaiduLocationCallBack(new LocationUtil.BaiduLocationCallBack() {

			@Override
			public void doBaiduLocation(BDLocation location) {
				if (location == null) {
					return;
				}
				// String concatenation stores the doubles in the form the upload sends, while the
				// project query gets the raw doubles.
				baiduLongitude = "" + location.getLongitude();
				baiduLatitude = "" + location.getLatitude();
				queryScopeProject(location.getLongitude(), location.getLatitude());
				monitor.stopMonitor();
			}
		});
		locationUtils.startMonitor();
	}

	/**
	 * Takes a single fix like initBaiduLocation but only refreshes the stored coordinates; it
	 * queries no projects.
	 */
	public void initBaiduLocationPOI() {
		final LocationUtil monitor = new LocationUtil(mContext);
		locationUtils = monitor;
		locationUtils.setmBaiduLocationCallBack(new LocationUtil.BaiduLocationCallBack() {

			@Override
			public void doBaiduLocation(BDLocation location) {
				if (location == null) {
					return;
				}
				baiduLongitude = "" + location.getLongitude();
				baiduLatitude = "" + location.getLatitude();
				monitor.stopMonitor();
			}
		});
		locationUtils.startMonitor();
	}

	@Override
	public void init() {
		// Any extra that is missing stays null until a location fix or a picker choice sets it.
		Intent intent = mContext.getIntent();
		projectId = intent.getStringExtra("projectId");
		projectName = intent.getStringExtra("projectName");
		baiduLongitude = intent.getStringExtra("baiduLongitude");
		baiduLatitude = intent.getStringExtra("baiduLatitude");
		projectCoordinate = intent.getStringExtra("projectCoordinate");
		tv_title = mContext.findViewById(R.id.tv_title);
		tv_title.setText(projectName);

		mContext.findViewById(R.id.btn_photochange).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mContext.changeCamera();
			}
		});

		mContext.findViewById(R.id.tv_changepro).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 先重新定位,然后查询范围内的项目
				initBaiduLocation();
			}
		});

		RadioButton rb_attendIn = mContext.findViewById(R.id.rb_attendIn);
		RadioButton rb_attendOut = mContext.findViewById(R.id.rb_attendOut);

		// Syncs the radio buttons with machineType; only "3" selects sign-out.
		if (machineType.equals("3")) {
			rb_attendOut.setChecked(true);
		} else {
			rb_attendIn.setChecked(true);
		}

		rb_attendIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				machineType = "2";// 签入
			}
		});

		rb_attendOut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				machineType = "3"; // 签出
			}
		});

	}

	@Override
	public void onDetectOver(String photoImageUrl) {
		// The fix arrives asynchronously, so the upload that starts right after this call may send
		// the coordinates held before it.
		initBaiduLocationPOI();
		upDataSignPhotoBitmap(photoImageUrl, projectId);
	}

	/**
	 * 进行签入签出.
	 * 
	 * @param photoImageUrl
	 *            照片URL
	 */
	public void upDataSignPhotoBitmap(final String photoImageUrl, final String projectId) {
		// 进行网络通讯,签入,签出
		new AsyncTask<Void, Void, String>() {
			// Created in onPreExecute on the UI thread and dismissed in onPostExecute, unless the
			// activity is already destroyed.
			MyLoadingDialog mDialog;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				mDialog = new MyLoadingDialog(mContext);
				mDialog.setTitle("请稍等");
				mDialog.setMessage("请稍后");
				mDialog.show();
			}

			@Override
			protected String doInBackground(Void... params) {
				// The form fields read the shared fields from the background thread at the moment
				// it runs, so they reflect the latest picker choice or fix.
				Map<String, String> map = new HashMap<String, String>();
				Map<String, String> fileParams = new HashMap<String, String>();
				// "filenotfound999" is a sentinel that onPostExecute tells apart from a server
				// reply and from null, which means the post threw.
				if (SDCardUtils.isFileExists(photoImageUrl)) {
					fileParams.put("file", photoImageUrl);
					map.put("projectId", projectId);
					map.put("longitude", baiduLongitude);
					map.put("latitude", baiduLatitude);
					map.put("machineType", machineType);
					map.put("projectCoordinate", projectCoordinate);
					try {
						// Sends the fields, plus the photo as the "file" part, to QUERY_FACEID and
						// returns the raw response body for parsing on the UI thread.
						return WebUtil.doPostWithImage(mContext, GlobalContants.QUERY_FACEID, map,
								fileParams);
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					return "filenotfound999";
				}
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// Returns without touching UI once the activity is destroyed; a finishing activity
				// only gets its loading dialog dismissed.
				if (mContext == null) {
					return;
				}
				if (mContext.isDestroyed()) {
					return;
				}
				if (mDialog != null) {
					mDialog.dismiss();
				}			
				if (mContext.isFinishing()) {
					return;
				}
				// Every outcome except code 104020 posts message 17, so scanning restarts 3 s
				// after the toast or popup.
				if (result == null) {
					handlertime.sendEmptyMessageDelayed(17, 3000);
					mContext.showToastMsgShort("网络异常，请检查网络");
				} else if ("filenotfound999".equals(result)) {
					handlertime.sendEmptyMessageDelayed(17, 3000);
					mContext.showToastMsgShort("未能找到拍照照片，请确认是否拍照");
				} else {
					try {
						// The reply must hold an integer respCode and an entry object with
						// respMsg; a missing key throws JSONException and falls to the catch, even
						// for code 998.
						JSONObject jsonObject = new JSONObject(result);
						int code = jsonObject.getInt("respCode");
						JSONObject jsonEntry = jsonObject.getJSONObject("entry");
						String msg = jsonEntry.getString("respMsg");
						// 998 is the match case; with a worker object the popup shows its name,
						// time and idImage. The photo is deleted whether or not a worker is
						// present.
						if (code == 998) {
							if (!jsonEntry.isNull("worker")) {
								JSONObject jsonWorker = jsonEntry.getJSONObject("worker");
								String name = JsonUtils.getJsonValue(jsonWorker, "name", null);
								String time = JsonUtils.getJsonValue(jsonWorker, "time", null);
								String idImage = JsonUtils.getJsonValue(jsonWorker, "idImage", null);
								showWorkerInfo(name, time,idImage);
							} else {
								handlertime.sendEmptyMessageDelayed(17, 3000);
							}
							// 删除照片
							SDCardUtils.deleteFile(photoImageUrl);
						}
						else if (code == 104020){
							// For 104020 the photo path and all current upload fields go to
							// NoMatchingActivity; the photo is kept for that screen and no restart
							// is posted here.
							Intent intent = new Intent(mContext, NoMatchingActivity.class);
							intent.putExtra("projectId", projectId);
							intent.putExtra("photoImageUrl", photoImageUrl);
							intent.putExtra("projectName", projectName);
							intent.putExtra("latitude", baiduLatitude);
							intent.putExtra("longitude", baiduLongitude);
							intent.putExtra("projectCoordinate", projectCoordinate);
							intent.putExtra("machineType", machineType);
							mContext.startActivity(intent);						
						} else {
							// Any other code shows the server's respMsg and deletes the photo.
							handlertime.sendEmptyMessageDelayed(17, 3000);
							Toast.makeText(mContext, msg,Toast.LENGTH_SHORT).show();
							// 删除照片
							SDCardUtils.deleteFile(photoImageUrl);
						}
					} catch (JSONException e) {
						// A parse failure logs and restarts scanning like the other failures.
						e.printStackTrace();
						handlertime.sendEmptyMessageDelayed(17, 3000);
					}
				}
			}
		}.execute();
	}

	/**
	 * 查询范围内项目
	 * 
	 * @param baiduLongitude
	 * @param baiduLatitude
	 */
	private void queryScopeProject(final double baiduLongitude, final double baiduLatitude) {
		// Sends a GET to QUERY_SCOPE_PROJECT with the fix as strings; null means the request
		// threw.
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected String doInBackground(Void... params) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("baiduLongitude", "" + baiduLongitude);
				map.put("baiduLatitude", "" + baiduLatitude);
				try {
					return WebUtil.doGet(GlobalContants.QUERY_SCOPE_PROJECT, map);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (NetworkErrorException e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				System.out.println("工程" + result);
				if (mContext.isDestroyed()) {
					return;
				}
				// The list is cleared before the result is checked, so a network or parse failure
				// leaves it empty.
				proList.clear();

				if (result == null) {
					Toast.makeText(mContext, "网络异常，请检查网络", Toast.LENGTH_SHORT).show();
				} else {
					try {
						JSONObject jsonObject = new JSONObject(result);
						String code = jsonObject.getString("respCode");
						JSONObject jsonEntry = jsonObject.getJSONObject("entry");
						// Here respCode is read as a string: "1" fills proList, "2000" opens
						// NoProjectActivity and finishes this screen, and any other code toasts
						// respMsg.
						if ("1".equals(code)) {
							JSONArray jsonArray = jsonEntry.getJSONArray("result");
							int size = jsonArray.length();
							// Each array element becomes one ProjectInfo, with null passed to
							// JsonUtils.getJsonValue as the fallback for every field.
							for (int i = 0; i < size; i++) {
								JSONObject jsonProObject = jsonArray.getJSONObject(i);
								ProjectInfo projectInfo = new ProjectInfo();
								projectInfo.setProjectName(JsonUtils.getJsonValue(jsonProObject, "projectName", null));
								projectInfo.setProjectId(JsonUtils.getJsonValue(jsonProObject, "projectId", null));
								projectInfo.setProjectCoordinate(JsonUtils.getJsonValue(jsonProObject, "projectCoordinate", null));
								proList.add(projectInfo);
							}
							// This also runs for an empty array, which then gets the no-project
							// toast.
							showContractorList();
						} else if ("2000".equals(code)) {
							Intent intent = new Intent(mContext, NoProjectActivity.class);
							mContext.startActivity(intent);
							// 没有项目,就跳到没有项目的界面
							mContext.finish();
						} else {
							Toast.makeText(mContext, jsonEntry.getString("respMsg"), Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}.execute();
	}

	private void showContractorList() {
		// With no projects only a toast appears; detection is neither stopped nor restarted.
		if (proList.size() == 0) {
			Toast.makeText(mContext, "该范围内没有您的工程", Toast.LENGTH_SHORT).show();
		} else {
			// Detection is paused while the picker is open; both a choice and a cancel resume it
			// through reBegin(null).
			SilentLivenessApi.stop();
			final String[] proNameArray = new String[proList.size()];
			// The names are copied in list order so the dialog's which index maps back to the same
			// entry; for example, tapping the second of three names gives which = 1 and reads
			// proList.get(1).
			for (int i = 0, j = proList.size(); i < j; i++) {
				proNameArray[i] = proList.get(i).getProjectName();
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle("请选择签到项目");
			builder.setItems(proNameArray, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 选择工程操作
					projectId = proList.get(which).getProjectId();
					projectCoordinate = proList.get(which).getProjectCoordinate();
					projectName = proNameArray[which];
					tv_title.setText(projectName);

					// 继续签到
					mContext.reBegin(null);
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					mContext.reBegin(null);
				}
			});
			builder.show();
		}
	}

	/**
	 * Fills the popup from the server's worker fields and the currently selected projectName.
	 */
	private void showWorkerInfo(String name, String time,String idImage) {
		View workerInfoView=	LayoutInflater.from(mContext).inflate(R.layout.toast_show_workerinfo_view, null);
		ImageView iv_worker = workerInfoView.findViewById(R.id.iv_worker_face);
		TextView tv_name = workerInfoView.findViewById(R.id.tv_show_worker_name);
		TextView tv_time = workerInfoView.findViewById(R.id.tv_show_worker_time);
		TextView tv_projectname = workerInfoView.findViewById(R.id.tv_show_worker_projectname);
		// A null or empty idImage falls back to the bundled portrait; otherwise Glide loads
		// idImage appended to a fixed host path.
		if (idImage==null||"".equals(idImage)) {
			iv_worker.setImageResource(R.mipmap.portrait_big);
		}else{
			Glide.with(mContext).load("http://images.example/"+idImage).into(iv_worker);
		}
		tv_name.setText(name);
		tv_time.setText(time);
		tv_projectname.setText(projectName);
		
		// Each call builds a new dialog and replaces the field, so message 17 always hands the
		// latest one to reStartScan.
		workerInfoDialog = new AlertDialog.Builder(mContext,AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
		
		workerInfoDialog.setView(workerInfoView);
		// A ColorDrawable with no color is transparent, so only the inflated view shows.
		workerInfoDialog.getWindow().setBackgroundDrawable(new ColorDrawable());
		workerInfoDialog.show();
		
		// Scanning restarts 3 s after the popup appears.
		handlertime.sendEmptyMessageDelayed(17, 3000);
	}
	
	// 消息 17: 重新开始扫描
	Handler handlertime = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// The no-argument Handler binds to the looper of the thread that builds this object;
			// only message 17 is handled and any other is ignored.
			if (msg.what == 17) {
				mContext.reStartScan(workerInfoDialog);
			}
		};
	};

	/**
	 * 销毁handle
	 */
	@Override
	public void contextDestroy() {
		// Drops every pending message 17 so no restart fires after the activity is destroyed, and
		// stops the location monitor that still waits for a fix.
		if (locationUtils != null) {
			locationUtils.stopMonitor();
		}
		if (handlertime!=null) {
			handlertime.removeCallbacksAndMessages(null);
			handlertime = null;
		}
	}

	/**
	 * Finish, activity result and resume need no work in this flow.
	 */
	@Override
	public void contextFinish() {
		
	}

	@Override
	public void handlerStartActivityForResult(int requestCode, int resultCode, Intent data) {
	
		
	}

	@Override
	public void contextResume() {
		
		
	}

}
