/*
 * Feeds a document's pages to a ViewPager as DocumentFragments, one per page in portrait and one
 * per pair of pages in landscape. It remembers which fragment is currently shown, so callers can
 * reach it through getCurrentItem.
 */
package com.evmerix.adapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.evmerix.core.AppContext;
import com.evmerix.ds.realm.RLMDocument;
import com.evmerix.ds.realm.RLMPage;
import com.evmerix.fragments.DocumentFragment;

import io.realm.RealmList;

public class DocumentPagerAdapter extends FragmentStatePagerAdapter {
    private RealmList<RLMPage> mPages;
    private DocumentFragment mCurrentItem;
    private RLMDocument mDocument;

    public DocumentPagerAdapter(FragmentManager fm, RLMDocument doc) {
        super(fm, BEHAVIOR_SET_USER_VISIBLE_HINT);
        mDocument = doc;
        mPages = mDocument.getDetails().getPages();
    }

    /**
     * The orientation flag is read on each call. In landscape, integer division plus one gives 7
     * pages → 3 + 1 = 4 items, and 6 pages → 3 + 1 = 4 items.
     */
    @Override
    public int getCount() {

        // portrait
        if(AppContext.mIsPortrait) {
           return mPages.size();
        }

        // landscape
        return (mPages.size() / 2) + 1;
    }

    public DocumentFragment getCurrentItem() {
        return mCurrentItem;
    }

    @Override
    public Fragment getItem(int i) {
        // Each call builds a new fragment that gets the pager position and the whole document, not
        // a single page.
        DocumentFragment f = new DocumentFragment();
        f.setPosition(i);
        f.setDocument(mDocument);

        return f;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // Holds null until the pager first reports a primary item.
        mCurrentItem = (DocumentFragment) object;
    }
}
