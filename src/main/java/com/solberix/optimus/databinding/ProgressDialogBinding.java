/*
 * Binds the progress_dialog layout: a LinearLayout root with two TextViews, progress_message and
 * progress_title, exposed as final fields for a caller to set text on. Every inflate path ends in
 * bind, which resolves both children in order and builds the binding only when both exist.
 */
package com.solberix.optimus.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.solberix.optimus.R;

public final class ProgressDialogBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView progressMessage;

    @NonNull
    public final TextView progressTitle;

    /**
     * Private, so instances come only from bind, after both children have been found non-null.
     */
    private ProgressDialogBinding(@NonNull LinearLayout rootView,
                                  @NonNull TextView progressMessage, @NonNull TextView progressTitle) {
        this.rootView = rootView;
        this.progressMessage = progressMessage;
        this.progressTitle = progressTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ProgressDialogBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ProgressDialogBinding inflate(@NonNull LayoutInflater inflater,
                                                @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false here keeps the returned View as the layout root, not the parent, so bind
        // searches the right tree.
        View root = inflater.inflate(R.layout.progress_dialog, parent, false);
        if (attachToParent) {
            // Requires a non-null parent whenever attachToParent is true.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ProgressDialogBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        // This is done to optimize the compiled bytecode for size and performance.
        int id;
        missingId: {
            id = R.id.progress_message;
            TextView progressMessage = ViewBindings.findChildViewById(rootView, id);
            if (progressMessage == null) {
                break missingId;
            }

            // id is overwritten before each lookup, so if this one fails the error names
            // progress_title, not progress_message.
            id = R.id.progress_title;
            TextView progressTitle = ViewBindings.findChildViewById(rootView, id);
            if (progressTitle == null) {
                break missingId;
            }

            return new ProgressDialogBinding((LinearLayout) rootView, progressMessage, progressTitle);
        }
        // Turns the numeric id into its resource name, in the package:type/entry form, for the
        // exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
