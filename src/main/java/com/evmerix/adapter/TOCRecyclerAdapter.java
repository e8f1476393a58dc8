/*
 * Shows table-of-contents sections from a Realm list in a RecyclerView. Each row has a parent
 * label, a page number and a container of child rows. The holder constructor pre-inflates that
 * container to the largest child count of any section, so one holder can be rebound to any section
 * without adding views. onBindViewHolder fills and shows as many child rows as the section has
 * children, hides the rest, and wires the row click. A section without children reports itself
 * through TocItemListener, while a section with children expands or collapses its container
 * through the holder's onClick.
 */
package com.evmerix.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evmerix.R;
import com.evmerix.ds.realm.RLMTOCItem;

import io.realm.RealmList;

public class TOCRecyclerAdapter extends RecyclerView.Adapter<TOCRecyclerAdapter.MyViewHolder> {

    /**
     * The constructor replaces this empty list with the caller's list, which is then read directly
     * on every bind.
     */
    private RealmList<RLMTOCItem> tocParentItems = new RealmList<RLMTOCItem>();
    private TocItemListener listener;


    /**
     * Clicks reach the caller only through a subclass of this, called from the row and child click
     * handlers.
     */
    public abstract static class TocItemListener {
        protected abstract void onTocItemClicked(RLMTOCItem rlmtocItem);
    }

    public TOCRecyclerAdapter(RealmList<RLMTOCItem> tocParentItems, TocItemListener listener) {
        this.tocParentItems = tocParentItems;
        this.listener = listener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemLayoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.toc_section_layout, parent, false);
        return new MyViewHolder(itemLayoutView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        final RLMTOCItem item = tocParentItems.get(position);
        holder.textView_parentName.setText(item.getLabel());
        holder.pageNumberText.setText("Page " + item.getPageNumber());
        int noOfChildTextViews = holder.linearLayout_childItems.getChildCount();

        // A recycled holder may have child rows hidden from an earlier section, so all are made
        // visible before this section decides which to hide.
        for (int index = 0; index < noOfChildTextViews; index++) {
            holder.linearLayout_childItems.getChildAt(index).setVisibility(View.VISIBLE);
        }

        // With a null child list, every pre-inflated child row is hidden.
        if (item.getChildren() == null) {
            for (int index = 0; index < noOfChildTextViews; index++) {
                holder.linearLayout_childItems.getChildAt(index).setVisibility(View.GONE);
            }
        } else {

            int noOfChild = item.getChildren().size();
            // Stored so the holder's own onClick can tell whether this section has children.
            holder.numberOfChildren = noOfChild;
            holder.tocItem = item;

            // Section without children: a click on the row reports the item itself, and no child
            // rows are shown.
            if (noOfChild == 0) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onTocItemClicked(item);
                    }
                });
                for (int index = 0; index < noOfChildTextViews; index++) {
                    holder.linearLayout_childItems.getChildAt(index).setVisibility(View.GONE);
                }
            } else {
                // Section with children: a click on the row goes to the holder's onClick, which
                // toggles the child container.
                holder.itemView.setOnClickListener(holder);
                Log.e("noOfChild", "=====" + noOfChild);
                Log.e("noOfChildTextViews", "=====" + noOfChildTextViews);
                // For example, with 5 pre-inflated rows and 2 children, rows 2 to 4 are hidden
                // here and rows 0 and 1 are filled below.
                if (noOfChild < noOfChildTextViews) {
                    for (int index = noOfChild; index < noOfChildTextViews; index++) {
                        holder.linearLayout_childItems.getChildAt(index).setVisibility(View.GONE);
                    }
                }

                // Each visible child row gets its label and its own listener that reports that
                // child.
                for (int index = 0; index < noOfChild; index++) {
                    View view = holder.linearLayout_childItems.getChildAt(index);
                    TextView txtTitle = (TextView) view.findViewById(R.id.titleTextView);
                    txtTitle.setText(item.getChildren().get(index).getLabel());
                    // Kept in a final local so the anonymous listener captures this child and not
                    // the loop index.
                    final RLMTOCItem rlmtocItem = item.getChildren().get(index);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onTocItemClicked(rlmtocItem);
                        }
                    });

                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return tocParentItems.size();
    }

    /**
     * Holds one section row and acts as its click handler for expanding and collapsing the child
     * container.
     */
    class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView textView_parentName;
        private LinearLayout linearLayout_childItems;
        private int numberOfChildren;
        RLMTOCItem tocItem;
        private ImageView collapseImageView;
        private Context context;
        private TextView pageNumberText;

        MyViewHolder(final View itemView) {
            super(itemView);
            context = itemView.getContext();
            textView_parentName = (TextView) itemView.findViewById(R.id.parent_toc);
            linearLayout_childItems = (LinearLayout) itemView.findViewById(R.id.ll_child_items);
            collapseImageView = (ImageView) itemView.findViewById(R.id.collapse_image);
            pageNumberText = (TextView) itemView.findViewById(R.id.page_number);
            // Every new holder starts expanded, with the collapse icon showing.
            linearLayout_childItems.setVisibility(View.VISIBLE);
            collapseImageView.setImageResource(R.drawable.toc_collapse_icon);
            // Takes the largest child count over all sections; for example, sections with 0, 3 and
            // 2 children give 3 child rows per holder.
            int maxItems = 0;
            for (int index = 0; index < tocParentItems.size(); index++) {
                int noOfItems = tocParentItems.get(index).getChildren() == null ? 0 : tocParentItems.get(index).getChildren().size();
                if (noOfItems > maxItems) {
                    maxItems = noOfItems;
                }
            }

            for (int i = 0; i < maxItems; i++) {
                itemView.setOnClickListener(this);
                // Inflated with a null parent, so the layout parameters from the row's XML root
                // are not applied before it is added.
                View childView = LayoutInflater.from(context).inflate(R.layout.toc_row_item, null);
                linearLayout_childItems.addView(childView);
            }
        }

        @Override
        public void onClick(View v) {
            // A click reports the section when it has no children; the toggle below runs in either
            // case.
            if (numberOfChildren == 0){
                // when this section doesn't have any child section.
                listener.onTocItemClicked(tocItem);
            }
            // Each click swaps the container's visibility and switches the icon to match.
            if (linearLayout_childItems.getVisibility() == View.VISIBLE) {
                linearLayout_childItems.setVisibility(View.GONE);
                collapseImageView.setImageResource(R.drawable.toc_expand_icon);
            } else {
                linearLayout_childItems.setVisibility(View.VISIBLE);
                collapseImageView.setImageResource(R.drawable.toc_collapse_icon);
            }
        }
    }
}
