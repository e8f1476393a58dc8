/*
 * Shows the image at a URL in a full-screen popup over the given view, with a zoomable image, a
 * progress bar while loading and a close button. The popup is shown first, and then Glide loads
 * the link into the ZoomageView without disk caching. Its listener hides the progress bar whether
 * the load succeeds or fails, and on failure it shows an alert whose OK button also dismisses the
 * popup. Each call inflates a new layout and creates a new window; no state is kept between calls.
 */
package com.evmerix.customviews

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ProgressBar

import com.evmerix.R
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.jsibbold.zoomage.ZoomageView

import org.jetbrains.anko.sdk27.coroutines.onTouch

class ImageLinkPopup {

    @SuppressLint("SetJavaScriptEnabled")
    fun showPopupWindow(view: View, link: String, activity: Activity) {
        //Create a View object yourself through inflater
        val inflater = LayoutInflater.from(view.context);
        // A null root means the popup layout is not attached to a parent; the PopupWindow sizes it
        // through width and height instead.
        val popupView = inflater.inflate(R.layout.image_link_popup, null, false)

        //Specify the length and width through constants
        val width = LinearLayout.LayoutParams.MATCH_PARENT
        val height = LinearLayout.LayoutParams.MATCH_PARENT

        //Make Inactive Items Outside Of PopupWindow
        val focusable = true

        //Create a window with our parameters
        val popupWindow = PopupWindow(popupView, width, height, focusable)

        //Set the location of the window on the screen
        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0)
        // These views are looked up after showAtLocation, and each cast throws if the popup layout
        // lacks the id or holds a different view type.
        val progressBar = popupView.findViewById(R.id.progressBar) as ProgressBar
        progressBar.visibility = View.VISIBLE
        val imageView = popupView.findViewById(R.id.imageView) as ZoomageView
        progressBar.visibility = View.VISIBLE
        // with(activity) ties the request to the activity's lifecycle, and DiskCacheStrategy.NONE
        // means every opening fetches the link again instead of reading a disk copy.
        Glide.with(activity)
            .load(link)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .listener(object: RequestListener<Drawable> {
                // Returning false lets Glide go on with its own failure handling on the target. If
                // e is null, the dialog shows only its title.
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                    progressBar.visibility = View.GONE

                    val builder = AlertDialog.Builder(activity)
                    builder.setTitle("Error")
                    builder.setMessage(e?.localizedMessage)

                    builder.setPositiveButton(android.R.string.ok) { dialog, which ->
                        popupWindow.dismiss()
                    }
                    builder.show()
                    return false
                }

                // Returning false lets Glide place the drawable into the ZoomageView itself.
                override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    progressBar.visibility = View.GONE
                    return false
                }
            })
            .into(imageView)

        val closeButton = popupView.findViewById(R.id.closeButton) as ImageButton
        // onTouch fires on every touch event, not only on a completed click, so the popup closes
        // as soon as a finger goes down.
        closeButton.onTouch { _, _ ->
            popupWindow.dismiss()
        }
    }
}
