/*
 * Builds a typed holder for the error-screen layout, either by inflating that layout or by
 * wrapping an existing view tree. Both inflate overloads end in bind, which looks up each required
 * child and throws with the resource name of the first one that is missing.
 */
package com.elveza.goldaccountcentermobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elveza.goldaccountcentermobile.R;

public final class ActivityErrorScreenBinding implements ViewBinding {

	/**
	 * Private, so every instance comes from bind, after all five children have been found.
	 */
	private ActivityErrorScreenBinding(ConstraintLayout rootView, Guideline bottomGuide, TextView fatalErrorText,
			Guideline horizontalGuideline, Guideline rightGuide, Guideline vertGuideline) {
		this.rootView = rootView;
		this.bottomGuide = bottomGuide;
		this.fatalErrorText = fatalErrorText;
		this.horizontalGuideline = horizontalGuideline;
		this.rightGuide = rightGuide;
		this.vertGuideline = vertGuideline;
	}

	@Override
	public ConstraintLayout getRoot() {
		return this.rootView;
	}

	public final Guideline bottomGuide;
	public final TextView fatalErrorText;
	public final Guideline horizontalGuideline;
	public final Guideline rightGuide;
	private final ConstraintLayout rootView;
	public final Guideline vertGuideline;

	public static ActivityErrorScreenBinding inflate(LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	/**
	 * The inflater gets attachToRoot false, so the parent only supplies layout parameters. Adding
	 * the view by hand afterwards keeps the return value as the inflated root rather than the
	 * parent.
	 */
	public static ActivityErrorScreenBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
		View root = inflater.inflate(R.layout.activity_error_screen, parent, false);
		if(attachToParent) {
			parent.addView(root);
		}
		return bind(root);
	}

	public static ActivityErrorScreenBinding bind(View rootView) {
		int id;
// id is written before each search, so a break leaves it naming the first child not found. The
// checks run in the order bottom_guide, fatal_error_text, horizontal_guideline, right_guide,
// vert_guideline.
missingId: {
		id = R.id.bottom_guide;
		Guideline bottomGuide = ViewBindings.findChildViewById(rootView, id);
		if (bottomGuide == null) {
			break missingId;
		}

		id = R.id.fatal_error_text;
		TextView fatalErrorText = ViewBindings.findChildViewById(rootView, id);
		if (fatalErrorText == null) {
			break missingId;
		}

		id = R.id.horizontal_guideline;
		Guideline horizontalGuideline = ViewBindings.findChildViewById(rootView, id);
		if (horizontalGuideline == null) {
			break missingId;
		}

		id = R.id.right_guide;
		Guideline rightGuide = ViewBindings.findChildViewById(rootView, id);
		if (rightGuide == null) {
			break missingId;
		}

		id = R.id.vert_guideline;
		Guideline vertGuideline = ViewBindings.findChildViewById(rootView, id);
		if (vertGuideline == null) {
			break missingId;
		}

		// A root that is not a ConstraintLayout fails this cast with a ClassCastException.
		return new ActivityErrorScreenBinding((ConstraintLayout) rootView, bottomGuide, fatalErrorText,
				horizontalGuideline, rightGuide, vertGuideline);
}
		// Reached only by a break; the numeric ID is turned into its resource name so the message
		// names the missing view.
		String missingId = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: ".concat(missingId));
	}
}
