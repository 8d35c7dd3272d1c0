package com.privovia.workersign.base;

import android.widget.Toast;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {


	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * 简写版 可以少写一个可有可没有的参数
	 * @param msg 弹出土司的消息
	 */
	protected void showToastMsgShort(String msg){
		Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * 简写版 可以少写一个可有可没有的参数
	 * @param msg 弹出土司的消息
	 */
	protected void showToastMsgLong(int msg){
		Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * 简写版 可以少写一个可有可没有的参数
	 * @param msg 弹出土司的消息
	 */
	protected void showToastMsgShort(int msg){
		Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * 简写版 可以少写一个可有可没有的参数
	 * @param msg 弹出土司的消息
	 */
	protected void showToastMsgLong(String msg){
		Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
	}
}
