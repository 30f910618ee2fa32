/*
 * Each page is made through newInstance, which puts all its data into the arguments Bundle.
 * onCreateView reads the arguments back, starts the asynchronous photo load and fills in the
 * texts. The captions flag also lives in the arguments, so it survives recreation. captionPanel
 * exists only between onCreateView and onDestroyView, so setCaptionsVisible may be called at any
 * time; without a view it just records the flag.
 */
package com.mivorio.dev728754.app796829;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.github.chrisbanes.photoview.PhotoView;

/**
 * One gallery page: the asset photo with its title and caption, which can be hidden. The photo is
 * registered for the activity's context menu.
 */
public class PhotoViewerFragment extends Fragment {
    private static final String ARG_ASSET_PATH = "asset_path";
    private static final String ARG_TITLE = "title";
    private static final String ARG_CAPTION = "caption";
    private static final String ARG_CAPTIONS_VISIBLE = "captions_visible";

    private View captionPanel;

    /**
     * Everything goes into the arguments rather than fields, so a fragment the framework recreates
     * from its Bundle shows the same page.
     */
    public static PhotoViewerFragment newInstance(String assetPath, String title, String caption,
                                                  boolean captionsVisible, AppSettings settings) {
        Bundle args = new Bundle();
        args.putString(ARG_ASSET_PATH, assetPath);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_CAPTION, caption);
        args.putBoolean(ARG_CAPTIONS_VISIBLE, captionsVisible);
        PhotoViewerFragment fragment = new PhotoViewerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.photo_viewer, container, false);
        Bundle args = getArguments();
        String assetPath = args.getString(ARG_ASSET_PATH);
        PhotoView photo = root.findViewById(R.id.photo);
        photo.setTag(assetPath);
        ImageLoader.load(inflater.getContext(), assetPath, new TaggedPhotoTarget(photo, assetPath));
        // A long press on the photo opens the hosting activity's context menu.
        getActivity().registerForContextMenu(photo);
        ((TextView) root.findViewById(R.id.photo_title)).setText(args.getString(ARG_TITLE));
        ((TextView) root.findViewById(R.id.photo_caption)).setText(args.getString(ARG_CAPTION));
        captionPanel = root.findViewById(R.id.caption_panel);
        // The first state is applied without animation, so a page never fades in or out on
        // creation.
        setCaptionsVisible(args.getBoolean(ARG_CAPTIONS_VISIBLE), false);
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Once the reference is dropped, later setCaptionsVisible calls only update the arguments
        // and leave views alone.
        captionPanel = null;
    }

    /** Shows or hides the title and caption; the state is kept in the arguments for recreation. */
    public void setCaptionsVisible(boolean visible, boolean animate) {
        // The flag is written before the view check, so it is kept even when no view exists.
        getArguments().putBoolean(ARG_CAPTIONS_VISIBLE, visible);
        // Acts only when the shown state differs. For example, visible=true on a GONE panel fades
        // it in and shows it, while visible=true on a VISIBLE panel does nothing, so repeated
        // calls never replay the fade.
        if (captionPanel != null && (captionPanel.getVisibility() == View.VISIBLE) != visible) {
            if (animate) {
                captionPanel.startAnimation(AnimationUtils.loadAnimation(captionPanel.getContext(),
                        visible ? android.R.anim.fade_in : android.R.anim.fade_out));
            }
            // GONE rather than INVISIBLE also frees the panel's space.
            captionPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
