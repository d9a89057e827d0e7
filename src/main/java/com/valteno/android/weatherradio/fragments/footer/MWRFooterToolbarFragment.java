/*
 * Fragment that shows the footer toolbar either as one row or as a row split into left and right
 * button groups, as chosen by the list's mode. showButtons slides both layouts down by 100. When
 * the chosen layout's slide ends, its buttons are rebuilt from the list, it slides back to 0, and
 * the other layout's buttons are cleared. onCreateView must run before showButtons, because it
 * looks up the view groups that showButtons uses.
 */
package com.valteno.android.weatherradio.fragments.footer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;

import com.valteno.android.strike.R;

public class MWRFooterToolbarFragment extends Fragment
{

	/**
	 * Set in onCreateView and null before it, so showButtons cannot be called earlier.
	 */
	ViewGroup leftRightToolbar;
	ViewGroup singleToolbar;
	ViewGroup leftButtons;
	ViewGroup rightButtons;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The inflated view is not attached here; the fragment framework attaches the returned
		// view to the container.
		View view = inflater.inflate(R.layout.fragment_footer, container, false);
		leftRightToolbar = (ViewGroup)view.findViewById(R.id.toolbarWithLeftRightButtonLayout);

		// Both button groups live inside the left/right toolbar, so they are looked up from it
		// rather than from the root view.
		leftButtons = (ViewGroup)leftRightToolbar.findViewById(R.id.leftToolbarButtons);
		rightButtons = (ViewGroup)leftRightToolbar.findViewById(R.id.rightToolbarButtons);

		singleToolbar = (ViewGroup)view.findViewById(R.id.toolbarWithOneLayout);

		return view;
	}

	public void showButtons(final ToolbarButtonList toolbarButtons)
	{
        // Captured as final for the listener; used as the weight sum so each button, with weight 1
        // from createView, gets an equal share. For example, 3 buttons give a weight sum of 3 and
        // a third of the row each.
        final int count = toolbarButtons.size();
		if (toolbarButtons.mode == ToolbarButtonList.Mode.SINGLE)
		{
			// Clears any end listener an earlier call left on this animator, so that layout is not
			// rebuilt when its slide finishes.
			leftRightToolbar.animate()
					.setInterpolator(new OvershootInterpolator())
					.translationY(100)
					.setListener(null);

			singleToolbar.animate()
					.setInterpolator(new OvershootInterpolator())
					.translationY(100)
					.setListener(new AnimatorListenerAdapter()
					{
						@Override
						public void onAnimationEnd(Animator animation)
						{
							super.onAnimationEnd(animation);
							// The rebuild happens only after the slide-out ends, so the swap of
							// buttons is not seen.
							singleToolbar.removeAllViews();
                            ((LinearLayout)singleToolbar).setWeightSum(count);
							for (ToolbarButton tb : toolbarButtons)
							{
		                        View v = tb.createView();
	    	                    singleToolbar.addView(v);
							}
							// The listener is cleared before sliding back up; otherwise this
							// handler would run again when the return slide ends and rebuild the
							// buttons a second time.
							singleToolbar.animate()
									.setListener(null)
									.translationY(0);
							// Empties the other layout so only one set of button views stays
							// alive.
							leftButtons.removeAllViews();
                            rightButtons.removeAllViews();
						}
					});
		}
		else
		{
			singleToolbar.animate()
					.setInterpolator(new OvershootInterpolator())
					.translationY(100).setListener(null);

			leftRightToolbar.animate()
					.setInterpolator(new OvershootInterpolator())
					.translationY(100)
					.setListener(new AnimatorListenerAdapter()
					{
						@Override
						public void onAnimationEnd(Animator animation)
						{
							super.onAnimationEnd(animation);
							leftButtons.removeAllViews();
							rightButtons.removeAllViews();

                            int leftCount = 0;
                            int rightCount = 0;

                            for(ToolbarButton tb : toolbarButtons)
                            {
                                // Any side other than LEFT, including NA, counts toward and is
                                // placed in the right group.
                                if (tb.side == ToolbarButton.Side.LEFT)
                                    leftCount++;
                                else
                                    rightCount++;
                            }

                            ((LinearLayout)leftButtons).setWeightSum(leftCount);
                            ((LinearLayout)rightButtons).setWeightSum(rightCount);

							for (ToolbarButton tb : toolbarButtons)
							{
		                        View v = tb.createView();
	    	                    if (tb.side == ToolbarButton.Side.LEFT)
	        	                	leftButtons.addView(v);
	            	            else
	                	        	rightButtons.addView(v);
							}
							// The listener is cleared for the same reason as in the single-row
							// branch, so the return slide does not trigger another rebuild.
							leftRightToolbar.animate()
									.setListener(null)
									.translationY(0);

							singleToolbar.removeAllViews();
						}
					});
		}
	}
}
