/*
 * Lifecycle callbacks that a component forwards from its host activity or view.
 */
package com.obteria.cercalia.maps.interfaces;

import android.os.Bundle;

public interface LifeCycle {
	public void onCreate(Bundle savedInstanceState);
	public void onDestroy();
	public void onResume();
	public void onPause();
	public void onLowMemory();
}
