/*
 * Adds only a TAG constant to FragmentActivity; it adds no lifecycle behaviour.
 */
package com.elritia.fm;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the fragment screens that do not derive from FragmentActivity directly
 * (PersonalFMActivity).
 */
public class BaseFragmentActivity extends FragmentActivity {

	static final String TAG = "BaseFragmentActivity";

}
