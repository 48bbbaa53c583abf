// Stand-in for the VK Android SDK's share dialog: it shows the text, the link's title and the
// image it was given; posting to VK is the service's part and is not done.
package com.vk.sdk.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vk.sdk.api.photo.VKUploadImage;

public class VKShareDialog extends DialogFragment {
    private VKUploadImage[] mImages;
    private CharSequence mText;
    private String mLinkTitle;
    private VKShareDialogListener mListener;

    public interface VKShareDialogListener {
        void onVkShareComplete(int postId);

        void onVkShareCancel();
    }

    public VKShareDialog setAttachmentImages(VKUploadImage[] images) {
        mImages = images;
        return this;
    }

    public VKShareDialog setText(CharSequence text) {
        mText = text;
        return this;
    }

    /**
     * Only the title is kept; the link itself is dropped and never shown.
     */
    public VKShareDialog setAttachmentLink(String title, String link) {
        mLinkTitle = title;
        return this;
    }

    public VKShareDialog setShareDialogListener(VKShareDialogListener listener) {
        mListener = listener;
        return this;
    }

    /**
     * With no share button, onVkShareComplete is never called, whereas the SDK's dialog posts and
     * reports the post id; only cancels reach the listener.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout content = new LinearLayout(getActivity());
        content.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(getActivity());
        text.setText(mText);
        content.addView(text);
        TextView title = new TextView(getActivity());
        title.setText(mLinkTitle);
        content.addView(title);
        if (mImages != null) {
            for (VKUploadImage image : mImages) {
                ImageView view = new ImageView(getActivity());
                view.setImageBitmap(image.mImageData);
                content.addView(view);
            }
        }
        return new AlertDialog.Builder(getActivity()).setView(content).create();
    }

    @Override
    public void onCancel(android.content.DialogInterface dialog) {
        super.onCancel(dialog);
        if (mListener != null) {
            mListener.onVkShareCancel();
        }
    }
}
