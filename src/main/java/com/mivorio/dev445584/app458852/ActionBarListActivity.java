/*
 * An abstract activity base that is also a list item click listener, adding no members of its own.
 */
package com.mivorio.dev445584.app458852;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends MivorioActivity implements AdapterView.OnItemClickListener {
	
}
