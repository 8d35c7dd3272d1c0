/*
 * A ProgressDialog subclass that adds nothing; callers set the title and message.
 */
package com.privovia.workersign.view;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 加载中对话框, 带标题和消息
 */
public class MyLoadingDialog extends ProgressDialog {

	public MyLoadingDialog(Context context) {
		super(context);
	}
}
