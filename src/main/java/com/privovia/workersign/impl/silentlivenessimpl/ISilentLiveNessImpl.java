/*
 * Hooks the liveness screen calls: init at creation, contextResume on each resume, onDetectOver
 * with the saved photo path, plus the finish, destroy and activity-result callbacks.
 */
package com.privovia.workersign.impl.silentlivenessimpl;

import android.content.Intent;

/**
 * 静默活体页的业务, SilentLivenessActivity 在各生命周期调用
 */
public interface ISilentLiveNessImpl {
	void init();

	void onDetectOver(String photoImageUrl);

	void contextDestroy();

	void contextFinish();

	void handlerStartActivityForResult(int requestCode, int resultCode, Intent data);

	void contextResume();
}
