// Stand-in for the Tencent open SDK (not available here): sign-in result callbacks.
package com.tencent.tauth;

import org.json.JSONObject;

public interface IUiListener {
	void onComplete(JSONObject response);

	void onError(UiError e);

	void onCancel();
}
