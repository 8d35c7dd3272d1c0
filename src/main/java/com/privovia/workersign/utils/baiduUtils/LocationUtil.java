/*
 * Wraps a LocationClient built on the application context and forwards every location it receives
 * to the callback set through setmBaiduLocationCallBack. startMonitor begins delivery and
 * stopMonitor ends it.
 */
package com.privovia.workersign.utils.baiduUtils;

import android.content.Context;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;

/**
 * 百度定位工具类: 每次定位结果交给 BaiduLocationCallBack
 */
public class LocationUtil {
	private final LocationClient mLocationClient;
	private BaiduLocationCallBack mBaiduLocationCallBack;

	public LocationUtil(Context context) {
		// The application context is used so the client does not keep an activity alive.
		mLocationClient = new LocationClient(context.getApplicationContext());
		mLocationClient.registerLocationListener(new BDAbstractLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				// Results that arrive before a callback is set, or after it is set to null, are
				// dropped.
				if (mBaiduLocationCallBack != null) {
					mBaiduLocationCallBack.doBaiduLocation(location);
				}
			}
		});
	}

	public void setmBaiduLocationCallBack(BaiduLocationCallBack callBack) {
		this.mBaiduLocationCallBack = callBack;
	}

	public void startMonitor() {
		mLocationClient.start();
	}

	public void stopMonitor() {
		mLocationClient.stop();
	}

	public interface BaiduLocationCallBack {
		void doBaiduLocation(BDLocation location);
	}
}
