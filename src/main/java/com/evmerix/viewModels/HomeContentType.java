package com.evmerix.viewModels;

/**
 * What the home list shows.
 */
public enum HomeContentType {
    DOCUMENTS,
    MARKETING,
    PREVIEWS
}
