/*
 * Holds the header row of a RecyclerView list, looking up its search fields, switches, buttons and
 * progress bars once at construction so the adapter can bind them without repeated lookups. Both
 * clear buttons start hidden and, when tapped, empty their matching search field. configureTitle
 * sets four button labels from string resources through AppContext.mcontext, and setPreviewEnabled
 * shows or hides the preview switch and its title together. @JvmField exposes each view as a plain
 * public field, so Java callers read it without a getter.
 */
package com.evmerix.customviews

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.evmerix.R
import com.evmerix.core.AppContext
import com.evmerix.ds.ModelInterfaces.Document

class HeaderViewHolder(itemView: View) :
    RecyclerView.ViewHolder(itemView) {

    /**
     * Each cast throws during construction if the inflated layout lacks the id or holds a
     * different view type, so the item layout must match every type listed here.
     */
    @JvmField var name = itemView.findViewById(R.id.searchByNameView) as EditText
    @JvmField var image = itemView.findViewById(R.id.imageView) as ImageView
    @JvmField var searchByNameView = itemView.findViewById(R.id.searchByNameView) as EditText
    @JvmField var searchByContentView = itemView.findViewById(R.id.searchByContentView) as EditText
    @JvmField var switchView = itemView.findViewById(R.id.switchView) as Switch
    @JvmField var searchContentClear = itemView.findViewById(R.id.searchContentClear) as ImageButton
    @JvmField var searchNameClear =  itemView.findViewById(R.id.searchNameClear) as ImageButton
    @JvmField var previewSwitchView = itemView.findViewById(R.id.previewSwitchView) as Switch
    @JvmField var previewSwitchTitle = itemView.findViewById(R.id.previewSwitchTitle) as TextView
    @JvmField var generalInfoButton = itemView.findViewById(R.id.generalInfoButton) as Button
    @JvmField var powerviewButton = itemView.findViewById(R.id.powerviewButton) as Button
    @JvmField var wholeHouseButton = itemView.findViewById(R.id.wholehouseButton) as Button
    @JvmField var feedbackButton = itemView.findViewById(R.id.feedbackButton) as Button
    @JvmField var downloadAllButton = itemView.findViewById(R.id.downloadAllDocuments) as Button
    @JvmField var compoundPDFButton = itemView.findViewById(R.id.combinedPDF) as Button
    @JvmField var printButton = itemView.findViewById(R.id.printButton) as Button
    @JvmField var enLanguageButton = itemView.findViewById(R.id.enButton) as ImageButton
    @JvmField var frLanguageButton = itemView.findViewById(R.id.frButton) as Button
    @JvmField var helpButton = itemView.findViewById(R.id.helpButton) as TextView

    @JvmField var downloadAllProgressBar = itemView.findViewById(R.id.downloadAllProgress) as ProgressBar
    @JvmField var compoundPDFProgressBar = itemView.findViewById(R.id.conpoundPDFProgress) as ProgressBar

    /**
     * The clear buttons start hidden, and nothing in this class makes them visible again, so
     * whoever watches the search text must show them.
     */
    init {
        searchNameClear.visibility = View.GONE
        searchContentClear.visibility = View.GONE
        setupListeners()
    }

    private fun setupListeners() {
        // clear() empties the field's Editable in place, so any TextWatcher on the field sees the
        // change just as it would for typing.
        searchContentClear.setOnClickListener{ searchByContentView.text.clear() }
        searchNameClear.setOnClickListener{ searchByNameView.text.clear() }
    }

    /**
     * Labels are read from AppContext.mcontext rather than itemView.context, so they follow that
     * context's resources; calling this again re-reads all four strings.
     */
    fun configureTitle() {
        generalInfoButton.text = AppContext.mcontext.getText(R.string.home_header_general_info_button)
        powerviewButton.text = AppContext.mcontext.getText(R.string.home_header_powerview_button)
        wholeHouseButton.text = AppContext.mcontext.getText(R.string.home_header_wholehouse_button)
        feedbackButton.text = AppContext.mcontext.getText(R.string.home_button_feedback)
    }

    fun configureWith(document: Document) {
    }

    /**
     * GONE removes both views from layout instead of leaving blank space; for example, false
     * collapses the switch and its title together.
     */
    fun setPreviewEnabled(enabled: Boolean) {
        previewSwitchView.visibility = if (enabled) View.VISIBLE else View.GONE
        previewSwitchTitle.visibility = if (enabled) View.VISIBLE else View.GONE
    }
}
