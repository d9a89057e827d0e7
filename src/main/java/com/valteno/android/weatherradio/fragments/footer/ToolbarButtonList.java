/*
 * List of toolbar buttons plus the mode that selects the footer layout showing them.
 */
package com.valteno.android.weatherradio.fragments.footer;

import java.util.ArrayList;

public class ToolbarButtonList extends ArrayList<ToolbarButton>
{
	public static enum Mode
	{
		SINGLE, LEFTRIGHT
	}
	public Mode mode;

	public ToolbarButtonList(Mode mode)
	{
		this.mode = mode;
	}
}
