/*
 * Callback that receives the list position of a bookmark row whose cancel icon was tapped.
 */
package com.evmerix.adapter;

public interface BookmarksDeleteButtonListener {
    void onClick(int position);
}
