/*
 * Wraps the main layout, a coordinator root holding a web view, in a typed holder created through
 * inflate or bind.
 */
package com.elveza.goldaccountcentermobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elveza.goldaccountcentermobile.R;

public final class ActivityMainBinding implements ViewBinding {

	private ActivityMainBinding(CoordinatorLayout rootView, WebView webView, CoordinatorLayout webviewLayout) {
		this.rootView = rootView;
		this.webView = webView;
		this.webviewLayout = webviewLayout;
	}

	@Override
	public CoordinatorLayout getRoot() {
		return this.rootView;
	}

	public final WebView webView;
	private final CoordinatorLayout rootView;
	public final CoordinatorLayout webviewLayout;

	public static ActivityMainBinding inflate(LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	/**
	 * Inflating with attachToRoot false and then calling addView returns the inflated root itself,
	 * while still letting the parent supply layout parameters.
	 */
	public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
		View root = inflater.inflate(R.layout.activity_main, parent, false);
		if(attachToParent) {
			parent.addView(root);
		}
		return bind(root);
	}

	public static ActivityMainBinding bind(View rootView) {
		int id;
missingId: {
		// Only web_view is looked up, so it is the one ID that can reach the exception below.
		id = R.id.web_view;
		WebView webView = ViewBindings.findChildViewById(rootView, id);
		if (webView == null) {
			break missingId;
		}

		// No search is done here: webviewLayout is the root itself, so it and rootView always
		// refer to the same object.
		CoordinatorLayout webviewLayout = (CoordinatorLayout) rootView;

		return new ActivityMainBinding((CoordinatorLayout) rootView, webView, webviewLayout);
}
		String missingId = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: ".concat(missingId));
	}
}
