// Stand-in for Google Drive: only the app-folder scope that sign-in requests.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Scope;

public final class Drive {
	public static final Scope SCOPE_APPFOLDER = new Scope("https://www.googleapis.com/auth/drive.appdata");

	private Drive() {
	}
}
