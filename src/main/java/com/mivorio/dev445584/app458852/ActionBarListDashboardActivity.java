/*
 * An abstract dashboard activity base that is also a list item click listener, adding no members.
 */
package com.mivorio.dev445584.app458852;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity
	implements AdapterView.OnItemClickListener
{
	
}
