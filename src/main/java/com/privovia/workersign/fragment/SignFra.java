/*
 * Gets the user's current position from the Baidu location SDK, asks the server which projects lie
 * near it, and lets the user pick one before starting face-liveness sign-in. Control runs from
 * initBaiduLocation through the location callback to queryScopeProject, then to showContractorList
 * and preToNext. Once storage and camera permissions are held, startLivenessActivity passes the
 * chosen project, the whole list and the coordinates to the next activity and finishes the host.
 * Each project query also starts a version check, and MainActivity shows its update prompt, so the
 * host activity must be a MainActivity.
 */
package com.privovia.workersign.fragment;

import android.Manifest;
import android.accounts.NetworkErrorException;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.privovia.workersign.MainActivity;
import com.privovia.workersign.R;
import com.privovia.workersign.activity.sign.NoProjectActivity;
import com.privovia.workersign.activity.silent.SilentLivenessActivity;
import com.privovia.workersign.base.BaseFragment;
import com.privovia.workersign.domain.ProjectInfo;
import com.privovia.workersign.global.ConfigureContants;
import com.privovia.workersign.global.GlobalContants;
import com.privovia.workersign.utils.AppUtils;
import com.privovia.workersign.utils.JsonUtils;
import com.privovia.workersign.utils.NetUtils;
import com.privovia.workersign.utils.WebUtil;
import com.privovia.workersign.utils.baiduUtils.LocationUtil;
import com.privovia.workersign.view.MyLoadingDialog;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description:主页
 */
public class SignFra extends BaseFragment implements View.OnClickListener{
	private static int REQUESTPERMISSION = 110;
	private View rootView;

	private String apkUrl = "";

	private Intent updataService;

	public static boolean isneedsearchprojct = false;

	@SuppressWarnings("unused")
	private int mTrackConfig = 0;
	/**
	 * Each project query clears this list and then refills it. The dialog's row positions index
	 * straight into it, so its order must not change between showing the dialog and a tap.
	 */
	private List<ProjectInfo> proList;
	private String projectId;// 某个工程的id
	private String projectName;// 某个工程的名称
	private TextView tv_changepro;
	private LocationUtil locationUtils;
	/**
	 * Coordinates from the last fix, kept as decimal strings (e.g. 39.9 becomes "39.9") and passed
	 * unchanged to the liveness screen.
	 */
	private String baiduLatitude;
	private String baiduLongitude;
	private String projectCoordinate;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is cached across view recreation, so initView and its click listener
		// setup run only once per fragment instance.
		if (rootView == null){
			rootView = inflater.inflate(R.layout.fra_sign, null);
			initView(rootView);
		}

		// 缓存的rootView需要判断是否已经被加过parent
		// 如果有parent需要从parent删除，否则发生这个rootView已经有parent的错误
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null){
			parent.removeView(rootView);
		}

		// A fresh location request starts every time the view is created, so returning to this
		// fragment repeats the project search.
		initBaiduLocation();
		return rootView;
	}

	/**
	 * 切换fragment会调用到
	 * @param isVisibleToUser
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		System.out.println("主页可见"+isVisibleToUser);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops location updates so that no callback can start a project query after the fragment
		// is destroyed.
		if (locationUtils != null) {
			locationUtils.stopMonitor();
		}
	}

	// 获得所有的控件
	private void initView(View view) {
		mTrackConfig = 1114624;

		proList = new ArrayList<>();
		tv_changepro= view.findViewById(R.id.tv_changepro);
		tv_changepro.setOnClickListener(this);

	}


	/**
	 *
	 * @Description:修改工程按钮
	 * @param v
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tv_changepro) {
			initBaiduLocation();
			// This reads MainActivity's state straight after the request is started, not after
			// this request's own result.
			if (MainActivity.locationcheck==null){
				showToastMsgShort("权限未开启或定位失败");
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

		/**
         * 定位工具类
		 */
	public void initBaiduLocation() {
		// Any earlier monitor is stopped before it is replaced, so repeated taps on the change
		// button do not leave two monitors running.
		if (locationUtils != null) {
			locationUtils.stopMonitor();
		}
		locationUtils = new LocationUtil(getActivity());
		/**
		 * 设置回调接口
		 */
		locationUtils.setmBaiduLocationCallBack(
				new LocationUtil.BaiduLocationCallBack() {
					@Override
					public void doBaiduLocation(BDLocation location) {
						// A null fix is ignored and the monitor is left running, waiting for a
						// later one.
						if(location==null)
							return;
						baiduLongitude=location.getLongitude()+"";//经度
						baiduLatitude=location.getLatitude()+"";//纬度
						queryScopeProject(location.getLongitude(),location.getLatitude());
						// Stopping after the first usable fix means each location request leads to
						// a single project query.
						locationUtils.stopMonitor();
					}
				});
		locationUtils.startMonitor();
	}

	/**
	 * @param baiduLongitude
	 *            百度经度
	 * @param baiduLatitude
	 *            百度维度
	 */
	private void queryScopeProject(double baiduLongitude, double baiduLatitude) {
		new AsyncTask<Void, Void, String>() {
			private MyLoadingDialog mDialog;
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				mDialog=new MyLoadingDialog(getActivity());
				mDialog.setTitle("请稍等");
				mDialog.setMessage("搜索工程");
				mDialog.show();
			}

			@Override
			protected String doInBackground(Void... params) {

				// Both coordinates are sent as decimal strings to the relative project-query path.
				Map<String, String> map = new HashMap<>();
				map.put("baiduLongitude", baiduLongitude+"");// 经度
				map.put("baiduLatitude", baiduLatitude+"");// 纬度
				try {
					return WebUtil.doGet(GlobalContants.QUERY_SCOPE_PROJECT, map);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (NetworkErrorException e) {
					e.printStackTrace();
				}

				// Every network failure yields null, which onPostExecute reports as a network
				// error.
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				System.out.println("工程"+result);
				// Returns early when the fragment is no longer attached, because every later step
				// needs the activity.
				if (getActivity() == null) {
					return;
				}
				mDialog.dismiss();
				// The version check runs after every project query, whatever its result.
				CheckVersion();

				// Clearing first means a failed or rejected query leaves no projects from an
				// earlier search.
				proList.clear();
				if (result == null) {
					Toast.makeText(getActivity(), "网络异常，请检查网络", Toast.LENGTH_SHORT).show();
				}else {
					try {
						JSONObject jobj = new JSONObject(result);
						String respCode = jobj.getString("respCode");
						// The entry object is read before respCode is tested, so a response
						// without it lands in the JSONException branch and shows the network error
						// toast, whatever its code.
						JSONObject jobjEntry = jobj.getJSONObject("entry");
						if ("1".equals(respCode)) {
							JSONArray jsonArray = jobjEntry.getJSONArray("result");
							for (int i = 0, len = jsonArray.length(); i < len; i++) {
								JSONObject obj = jsonArray.getJSONObject(i);
								ProjectInfo projectInfo = new ProjectInfo();
								String remoteProjectName = JsonUtils.getJsonValue(obj, "projectName",
										null);
								String remoteProjectId = JsonUtils.getJsonValue(obj, "projectId", null);
								String remoteprojectCoordinate = JsonUtils.getJsonValue(obj, "projectCoordinate", null);
								projectInfo.setProjectName(remoteProjectName);
								projectInfo.setProjectId(remoteProjectId);
								projectInfo.setProjectCoordinate(remoteprojectCoordinate);
								proList.add(projectInfo);
							}
							showContractorList();
						} else if("2000".equals(respCode)){
							// Code 2000 opens NoProjectActivity in place of the sign-in flow and
							// closes the host.
							startActivity(new Intent(getActivity(), NoProjectActivity.class));
							getActivity().finish();
						} else {
							Toast.makeText(getActivity(), jobjEntry.getString("respMsg"),
									Toast.LENGTH_SHORT).show();
						}

					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(getActivity(), "网络异常，请检查网络", Toast.LENGTH_SHORT).show();
					}
				}
			};
		}.execute();
	}



	// 弹出工程对话框
	private void showContractorList() {
		// An empty list, such as a successful query with no results, gives a toast instead of a
		// dialog.
		if (proList.size() != 0) {
			final String[] proNameArray = new String[proList.size()];
			for (int i = 0, len = proList.size(); i < len; i++) {
				proNameArray[i] = proList.get(i).getProjectName();
			}
			new AlertDialog.Builder(getActivity()).setItems(proNameArray,new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog,int which) {
					// which is the tapped row; names were copied in list order, so row 2 maps to
					// proList.get(2).
					projectId = proList.get(which).getProjectId();
					projectCoordinate = proList.get(which).getProjectCoordinate();
					projectName = proNameArray[which];
					preToNext();
				}
			}).show();
		} else {
			showToastMsgShort("该范围内没有您的工程");
		}
	}



	@TargetApi(Build.VERSION_CODES.M)
	private void preToNext(){
		// Runtime permission checks exist only from API 23; older versions grant permissions at
		// install and go straight on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// 检查缺少的存储和相机权限
			List<String> lackedPermission = null;
			int writePer = getActivity().checkSelfPermission(
					Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (writePer != PackageManager.PERMISSION_GRANTED) {
				lackedPermission = new ArrayList<>();
				lackedPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			int camPer = getActivity().checkSelfPermission(Manifest.permission.CAMERA);
			if (camPer != PackageManager.PERMISSION_GRANTED) {
				if(lackedPermission == null){
					lackedPermission = new ArrayList<>();
				}
				lackedPermission.add(Manifest.permission.CAMERA);
			}

			// A null list here means both permissions are already held. Otherwise only the missing
			// ones are requested, and the flow resumes in onRequestPermissionsResult under request
			// code 0.
			if (lackedPermission == null) {
				startLivenessActivity();
			} else {
				String[] permissions = new String[lackedPermission.size()];
				lackedPermission.toArray(permissions);
				requestPermissions(permissions, 0);
			}
		} else {
			startLivenessActivity();
		}
	}

	/****************************** 6.0方法 *****************************/

	/**
	 * 权限请求结果
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		if (requestCode == 0) {
			// This starts true only when results exist, since an interrupted request returns an
			// empty array; after that every entry must be granted, e.g. [granted, denied] gives
			// false.
			boolean granted = grantResults.length > 0;
			for (int grantResult : grantResults) {
				granted &= grantResult == PackageManager.PERMISSION_GRANTED;
			}
			if (granted) {
				startLivenessActivity();
			}else {
				showToastMsgShort(R.string.txt_error_permission);
			}
		}
	}

	private void startLivenessActivity(){
		Intent i = new Intent(getActivity(), SilentLivenessActivity.class);
		i.putExtra("projectId", projectId);
		i.putExtra("projectName", projectName);
		// proList is created as an ArrayList in initView, which is what this Serializable cast
		// relies on.
		i.putExtra("proList", (Serializable) proList);
		i.putExtra("projectCoordinate", projectCoordinate);
		i.putExtra("baiduLongitude", baiduLongitude);
		i.putExtra("baiduLatitude", baiduLatitude);
		SignFra.this.getActivity().startActivity(i);

		// Finishing the host means back navigation from the liveness screen does not return here.
		SignFra.this.getActivity().finish();

	}

	/**
	 * @Description: 版本检查
	 */
	private void CheckVersion() {
		// With no connection, the check is skipped and a toast is shown instead of sending the
		// request.
		if (!NetUtils.isConnection(getActivity())) {
			showToastMsgShort("您还没有联网");
			return;
		}
		new AsyncTask<Void, Void, String>() {
			// This is read when the task object is built on the calling thread, before
			// doInBackground runs.
			String version = AppUtils.getVersionName(getActivity());

			@Override
			protected void onPreExecute() {}

			@Override
			protected String doInBackground(Void... params) {
				try {
					Map<String, String> param = new HashMap<>();
					param.put("sourcetype", ConfigureContants.VERSION_CHECK_SOURCE_TYPE);
					param.put("versionParam", version);
					return WebUtil.doPost(GlobalContants.VERSION_CHECK, param);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (getActivity() == null) {
					return;
				}
				if (result == null) {
					showToastMsgShort("版本检查失败");
				} else {
					try {
						JSONObject obj = new JSONObject (result);
						String respCode = obj.getString("respCode");
						JSONObject entry = obj.getJSONObject("entry");
						String respMsg = entry.getString("respMsg");
						// Code 90001 leads to no action. Code 90002 carries an update: its URL is
						// stored on MainActivity before MainActivity shows the update dialog. Any
						// other code shows respMsg.
						if (respCode.equals("90001")) {
						} else if (respCode.equals("90002")) {
							JSONObject version = entry.getJSONObject("version");
							String updateFileUrl = version.getString("updateFileUrl");
							((MainActivity)getActivity()).apkUrl = updateFileUrl;
							String describe = version.getString("describe");
							Updata(updateFileUrl,describe);
						} else {
							showToastMsgShort(respMsg);
						}
					} catch (JSONException e) {
						// A malformed reply is only logged, and the user sees nothing.
						e.printStackTrace();
					}
				}
			}
		}.execute();
	}


	/**
	 * @Description:版本更新提示弹窗更新
	 */
	private void Updata(String updateFileUrl,String describe) {
		((MainActivity)getActivity()).Updata(updateFileUrl,describe);
	}
}
