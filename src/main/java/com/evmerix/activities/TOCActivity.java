/*
 * Shows a document's table of contents as a vertical list. The document ID comes from the
 * "documentID" intent extra and is loaded through TOCViewModel. Each document the view model emits
 * rebuilds the list from its TOC items. Tapping an item returns RESULT_OK with a "page_no" extra
 * and closes the screen.
 */
package com.evmerix.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evmerix.R;
import com.evmerix.adapter.TOCRecyclerAdapter;
import com.evmerix.core.AppConstants;
import com.evmerix.ds.realm.RLMDocument;
import com.evmerix.ds.realm.RLMTOCItem;
import com.evmerix.viewModels.TOCViewModel;

import io.realm.RealmList;

public class TOCActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private TOCViewModel viewModel;
    private TOCRecyclerAdapter adapter;
    private TOCRecyclerAdapter recyclerDataAdapter;
    private TextView screenTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toc);
        // Views are looked up right after setContentView, before the observer can deliver a
        // document that needs recyclerView.
        setupViews();
        String documentId=getIntent().getStringExtra("documentID");
        viewModel = new ViewModelProvider(this).get(TOCViewModel.class);
        // The observer is registered before loading, so the document that loadDocumentWithID
        // publishes is delivered to it.
        setupObservable();
        viewModel.loadDocumentWithID(documentId);
    }

    /**
     * Leaves the screen title blank and labels the back control "Back". A tap goes through
     * onBackPressed, so the activity closes without setting a result.
     */
    private void setToolbar() {
        ImageView backButton = findViewById(R.id.iv_back);
        TextView backLabel = findViewById(R.id.tv_title);
        screenTitle = findViewById(R.id.screen_title);
        screenTitle.setText("");
        screenTitle.setVisibility(View.VISIBLE);
        backLabel.setText("Back");
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void setupObservable() {
        viewModel.document().observe(this, new Observer<RLMDocument>() {
            @Override
            public void onChanged(@Nullable RLMDocument document) {
                // Skips a null document and a null TOC list, so the list already shown stays in
                // place.
                if(document!=null&&document.getDetails().getTOCItems()!=null) {
                    reloadWithTocItems(document.getDetails().getTOCItems());
                }
            }
        });
    }

    /**
     * Each call builds a fresh adapter and replaces the previous one. Item taps are handled in the
     * listener passed to it.
     */
    private void reloadWithTocItems(RealmList<RLMTOCItem> tocItems) {

        recyclerDataAdapter = new TOCRecyclerAdapter(tocItems, new TOCRecyclerAdapter.TocItemListener(){
            @Override
            protected void onTocItemClicked(RLMTOCItem tocItem) {
                AppConstants.longInfo("onTocItemPressed" + tocItem.getLabel());
                Intent intent = new Intent();
                // Returns the stored page number plus one; a TOC entry stored with page 4 sends
                // page_no 5.
                intent.putExtra("page_no", tocItem.getPageNumber()+1);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(recyclerDataAdapter);
        // Tells the RecyclerView that item changes do not change its own size.
        recyclerView.setHasFixedSize(true);
    }


    /**
     * Requires setContentView to have run, because it looks up views from the inflated layout.
     */
    private void setupViews() {
        recyclerView = findViewById(R.id.recyclerView);
        setTitleView();
        setToolbar();
    }
    private RealmList<RLMTOCItem> test(){
        RealmList<RLMTOCItem> list=new RealmList<>();

        RLMTOCItem tocItem1=new RLMTOCItem();
        tocItem1.setLabel("Header1");
        tocItem1.setPageNumber(4);
        tocItem1.setChildren(new RealmList<RLMTOCItem>());
        list.add(tocItem1);

        RLMTOCItem tocItem2=new RLMTOCItem();
        tocItem2.setLabel("Header2");
        tocItem2.setPageNumber(2);
        tocItem2.setChildren(new RealmList<RLMTOCItem>());

        RLMTOCItem tocItem3=new RLMTOCItem();
        tocItem3.setLabel("Chield1");
        tocItem3.setPageNumber(2);

        RLMTOCItem tocItem4=new RLMTOCItem();
        tocItem4.setLabel("chield2");
        tocItem4.setPageNumber(2);

        RealmList<RLMTOCItem> children=new RealmList<>();
        children.add(tocItem3);
        children.add(tocItem4);
        tocItem2.setChildren(children);
        list.add(tocItem2);
        return list;

    }
}
