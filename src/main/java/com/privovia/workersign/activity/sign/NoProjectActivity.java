/*
 * Shows a fixed layout saying no project lies within range; it holds no other logic.
 */
package com.privovia.workersign.activity.sign;

import android.app.Activity;
import android.os.Bundle;

import com.privovia.workersign.R;

/**
 * @Description:范围内没有工程
 */
public class NoProjectActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_no_project);
	}
}
