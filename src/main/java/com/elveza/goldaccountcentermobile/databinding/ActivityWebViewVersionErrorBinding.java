/*
 * Wraps the layout holding the too-old text and four guidelines in a typed holder. Both inflate
 * overloads end in bind, which checks each required child and builds the holder only when all are
 * present.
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

public final class ActivityWebViewVersionErrorBinding implements ViewBinding {

	private ActivityWebViewVersionErrorBinding(ConstraintLayout rootView, Guideline bottom, Guideline left,
			Guideline right, TextView tooOldError, Guideline top) {
		this.rootView = rootView;
		this.bottom = bottom;
		this.left = left;
		this.right = right;
		this.tooOldError = tooOldError;
		this.top = top;
	}

	@Override
	public ConstraintLayout getRoot() {
		return this.rootView;
	}

	public final Guideline bottom;
	public final Guideline left;
	private final ConstraintLayout rootView;
	public final Guideline right;
	public final TextView tooOldError;
	public final Guideline top;

	public static ActivityWebViewVersionErrorBinding inflate(LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	/**
	 * Inflating with attachToRoot false, then calling addView when asked, returns the inflated
	 * root rather than the parent while the parent still supplies layout parameters.
	 */
	public static ActivityWebViewVersionErrorBinding inflate(LayoutInflater inflater, ViewGroup parent,
			boolean attachToParent) {
		View root = inflater.inflate(R.layout.activity_web_view_version_error, parent, false);
		if(attachToParent) {
			parent.addView(root);
		}
		return bind(root);
	}

	public static ActivityWebViewVersionErrorBinding bind(View rootView) {
		int id;
// id is set before each search, so a break leaves it holding the first missing child's ID. The
// checks go bottom, left, right, too_old_error, top.
missingId: {
		id = R.id.bottom;
		Guideline bottom = ViewBindings.findChildViewById(rootView, id);
		if (bottom == null) {
			break missingId;
		}

		id = R.id.left;
		Guideline left = ViewBindings.findChildViewById(rootView, id);
		if (left == null) {
			break missingId;
		}

		id = R.id.right;
		Guideline right = ViewBindings.findChildViewById(rootView, id);
		if (right == null) {
			break missingId;
		}

		id = R.id.too_old_error;
		TextView tooOldError = ViewBindings.findChildViewById(rootView, id);
		if (tooOldError == null) {
			break missingId;
		}

		id = R.id.top;
		Guideline top = ViewBindings.findChildViewById(rootView, id);
		if (top == null) {
			break missingId;
		}

		// A root that is not a ConstraintLayout fails this cast with a ClassCastException.
		return new ActivityWebViewVersionErrorBinding((ConstraintLayout) rootView, bottom, left, right, tooOldError,
				top);
}
		// Only reachable by a break; getResourceName turns the numeric ID into a readable name for
		// the message.
		String missingId = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: ".concat(missingId));
	}
}
