/*
 * Draws one pager item from Realm. onCreate finds the document by the id in its arguments.
 * showPages rebuilds the row of page frames when the layout changes size, when the item becomes
 * visible, or when a download or link callback arrives. Each frame shows the best stored image
 * and, once links are stored, clickable spots for links and videos. Missing images and links are
 * asked from DocumentViewerActivity. setPosition and setDocument must run before onCreate, because
 * onCreate and pages() read only the arguments.
 */
package com.evmerix.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.evmerix.activities.DocumentViewerActivity;
import com.evmerix.activities.FullScreenYoutubePlayer;
import com.evmerix.core.AppContext;
import com.evmerix.core.Enum.DownloadStatus;
import com.evmerix.customviews.ImageLinkPopup;
import com.evmerix.ds.Size;
import com.evmerix.ds.realm.RLMDocument;
import com.evmerix.ds.realm.RLMLink;
import com.evmerix.ds.realm.RLMPage;
import com.evmerix.ds.realm.RLMVideoLink;
import com.evmerix.utils.BitmapUtils;

import io.realm.Realm;
import io.realm.RealmList;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One pager item: a page, or in landscape a pair of pages (item 0 alone), with the links and
 * videos of each page as hot spots over it. Its position and document id live in its arguments,
 * so the pager and the activity can re-create it.
 */
public class DocumentFragment extends Fragment {

    /**
     * Null when no stored document has the argument id; showPages then draws nothing.
     */
    private RLMDocument mDocument;

    /**
     * Opened in onCreate and closed in onDestroy. mDocument and its pages are live objects of this
     * instance, so they must not be touched after onDestroy.
     */
    private Realm mRealm;

    /**
     * Set only between onCreateView and onDestroyView; showPages checks it, so late callbacks do
     * nothing.
     */
    private LinearLayout mPagesLayout;

    // Pages asked for once per fragment, so a failed download is not asked for again and again.
    private Set<String> mAskedImages = new HashSet<>();
    private Set<String> mAskedLinks = new HashSet<>();

    /**
     * Creates the bundle on first use, so the setters work before the fragment is attached and
     * onCreate still finds their values.
     */
    private Bundle arguments() {
        if (getArguments() == null) {
            setArguments(new Bundle());
        }
        return getArguments();
    }

    public void setPosition(int position) {
        arguments().putInt("position", position);
    }

    public void setDocument(RLMDocument document) {
        arguments().putString("document_id", document.getDocID());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRealm = Realm.getDefaultInstance();
        mDocument = mRealm.where(RLMDocument.class).equalTo("mDocID", arguments().getString("document_id")).findFirst();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mPagesLayout = new LinearLayout(getContext());
        mPagesLayout.setGravity(Gravity.CENTER);
        // Size is 0 before the first layout pass, so pages are first drawn here and redrawn after
        // rotation or resize. Posting moves the rebuild out of the layout pass. Ignoring calls
        // with an unchanged size keeps the views added by showPages from looping back here.
        mPagesLayout.addOnLayoutChangeListener((v, l, t, r, b, oldL, oldT, oldR, oldB) -> {
            if (r - l != oldR - oldL || b - t != oldB - oldT) {
                v.post(this::showPages);
            }
        });
        return mPagesLayout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mPagesLayout = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mRealm.close();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The pager calls this for the current item, so downloads that finished while it was off
        // screen appear. Before the view exists showPages returns at once.
        if (isVisibleToUser) {
            showPages();
        }
    }

    /**
     * The pages of this item, paired as the activity's getCurrentPage describes: in landscape item
     * n shows pages 2n-1 and 2n.
     */
    private List<RLMPage> pages() {
        List<RLMPage> shown = new ArrayList<>();
        RealmList<RLMPage> pages = mDocument.getDetails().getPages();
        int position = arguments().getInt("position");
        // Example: landscape position 2 gives first 3 and last 4; portrait position 2 gives page 2
        // only.
        boolean single = AppContext.mIsPortrait || position == 0;
        int first = single ? position : position * 2 - 1;
        int last = single ? position : position * 2;
        // The size check drops a missing right page. With 4 pages in landscape, item 2 shows only
        // page 3.
        for (int i = first; i <= last && i < pages.size(); i++) {
            shown.add(pages.get(i));
        }
        return shown;
    }

    private void showPages() {
        // Callbacks can arrive before the view is built, after it is destroyed, or once the
        // activity is gone.
        if (mPagesLayout == null || mDocument == null || getActivity() == null) {
            return;
        }
        // Starts from empty, so each call replaces the earlier frames and spots instead of adding
        // to them.
        mPagesLayout.removeAllViews();
        List<RLMPage> pages = pages();
        int width = mPagesLayout.getWidth();
        int height = mPagesLayout.getHeight();
        if (pages.isEmpty() || width == 0 || height == 0) {
            return;
        }
        for (RLMPage page : pages) {
            // Pages without a size fill their share of the item.
            int pageWidth = page.getWidth() > 0 ? page.getWidth() : width / pages.size();
            int pageHeight = page.getHeight() > 0 ? page.getHeight() : height;
            // Each page fits inside its equal share of the width and the full height and keeps its
            // aspect ratio. Example: a 1000×800 layout with two 600×800 pages gives scale
            // min(500/600, 800/800) ≈ 0.833 and 500×667 frames.
            float scale = Math.min((float) width / pages.size() / pageWidth, (float) height / pageHeight);
            int frameWidth = Math.round(pageWidth * scale);
            int frameHeight = Math.round(pageHeight * scale);

            FrameLayout frame = new FrameLayout(getContext());
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            // FIT_XY stretches any bitmap, thumbnail included, to the frame, which already has the
            // page's aspect ratio.
            frame.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mPagesLayout.addView(frame, new LinearLayout.LayoutParams(frameWidth, frameHeight));

            // The image and the spots share one scale, so link rectangles given in page
            // coordinates line up with the drawn page.
            showImage(page, imageView, new Size(frameWidth, frameHeight));
            showLinks(page, frame, scale);
        }
    }

    /**
     * Shows the thumbnail as a placeholder while the full image is asked for. That request is made
     * once per page id for this fragment, and the image is saved to the full-image path that the
     * next showPages checks.
     */
    private void showImage(RLMPage page, ImageView imageView, Size size) {
        if (new File(page.getFullImagePath()).exists()) {
            imageView.setImageBitmap(BitmapUtils.decodeFile(page.getFullImagePath(), size, false));
            return;
        }
        if (new File(page.getThumbImagePath()).exists()) {
            imageView.setImageBitmap(BitmapUtils.decodeFile(page.getThumbImagePath(), size, false));
        }
        if (mAskedImages.add(page.getPageID())) {
            ((DocumentViewerActivity) getActivity()).downloadImage(page,
                    mDocument.getBaseURL() + "/" + page.getHiResImageName(),
                    page.getFullImagePath(),
                    false);
        }
    }

    private void showLinks(RLMPage page, FrameLayout frame, float scale) {
        // A page counts as stored once it is marked downloaded or holds any links or videos. A
        // downloaded page with no links draws no spots and is not fetched again.
        boolean stored = page.getLinkStatus() == DownloadStatus.downloaded
                || !page.getLinks().isEmpty() || !page.getVideos().isEmpty();
        if (!stored) {
            // Spots appear on a later redraw, such as downloadLinkSuccess or updateLinks.
            if (mAskedLinks.add(page.getPageID())) {
                ((DocumentViewerActivity) getActivity()).downloadLink(page);
            }
            return;
        }
        for (RLMLink link : page.getLinks()) {
            // A null color leaves only a clickable area. setAlpha below fades the whole spot view.
            int color = link.getColor() != null ? Color.parseColor(link.getColor()) : Color.TRANSPARENT;
            View spot = addSpot(frame, scale, link.getStartX(), link.getStartY(), link.getWidth(), link.getHeight(), color);
            spot.setAlpha((float) link.getOpacity());
            String url = link.getURL();
            spot.setOnClickListener(v -> {
                // The test uses the lowercased URL, so "A.JPG" opens a popup. A query string after
                // the extension sends the URL to gotoLink.
                if (url.toLowerCase().matches(".*\\.(jpg|jpeg|png|gif)$")) {
                    new ImageLinkPopup().showPopupWindow(v, url, getActivity());
                } else {
                    ((DocumentViewerActivity) getActivity()).gotoLink(url);
                }
            });
        }
        for (RLMVideoLink video : page.getVideos()) {
            // Video spots get a fixed translucent black (alpha 0x4D of 0xFF, about 30%).
            View spot = addSpot(frame, scale, video.getStartX(), video.getStartY(), video.getWidth(), video.getHeight(), 0x4D000000);
            String videoID = video.getVideoID();
            spot.setOnClickListener(v -> {
                Intent intent = new Intent(getActivity(), FullScreenYoutubePlayer.class);
                intent.putExtra("videoID", videoID);
                startActivity(intent);
            });
        }
    }

    /**
     * Example: scale 0.5, x 200, y 100 and a 300×80 rectangle give margins 100 and 50 and a 150×40
     * view.
     */
    private View addSpot(FrameLayout frame, float scale, int x, int y, int width, int height, int color) {
        View spot = new View(getContext());
        spot.setBackgroundColor(color);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Math.round(width * scale), Math.round(height * scale));
        params.leftMargin = Math.round(x * scale);
        params.topMargin = Math.round(y * scale);
        frame.addView(spot, params);
        return spot;
    }

    /**
     * These callbacks only redraw. showPages reads the current state from Realm and disk, so the
     * page and the flags are not needed.
     */
    public void downloadImageSuccess(RLMPage page, boolean thumb) {
        showPages();
    }

    public void downloadImageFailure(RLMPage page, boolean thumb) {
        showPages();
    }

    public void updateLinks() {
        showPages();
    }

    public void downloadLinkSuccess(RLMPage page, int pageNumber) {
        showPages();
    }
}
