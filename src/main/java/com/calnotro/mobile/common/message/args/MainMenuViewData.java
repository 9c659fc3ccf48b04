/*
 * Groups a menu entry's container view, text view and badge view with its title.
 */
package com.calnotro.mobile.common.message.args;

import android.view.View;
import android.widget.TextView;

public class MainMenuViewData {
	public View containerView;
	public TextView textView;
	public TextView badgeView;
	public String title;
}
