/*
 * Pairs a title with its fragment so a subscriber can tell which fragment it came from.
 */
package com.cylenor.voltbot.event;

import android.app.Fragment;

/**
 * A fragment's title for the top label.
 */
public class FragmentTitleEvent {
    public Fragment fragment;
    public String title;

    public FragmentTitleEvent(Fragment fragment, String title) {
        this.fragment = fragment;
        this.title = title;
    }
}
