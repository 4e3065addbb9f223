// Stand-in for the MoPub SDK initialisation listener.
package com.mopub.common;

public interface SdkInitializationListener {
	void onInitializationFinished();
}
