/*
 * Callback that receives a permission request's code and the grant result for each requested
 * permission.
 */
package com.quameto.android.solitaires;

interface PermissionResultListener {
	void onPermissionResult(int requestCode, int[] grantResults);
}
