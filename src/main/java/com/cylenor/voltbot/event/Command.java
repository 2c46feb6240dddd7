/*
 * Plain event holding a fragment reference; the field is public and can be changed after
 * construction.
 */
package com.cylenor.voltbot.event;

import android.app.Fragment;

/**
 * Asks the visible container to show the fragment it carries.
 */
public class Command {
    public Fragment fragment;

    public Command(Fragment fragment) {
        this.fragment = fragment;
    }
}
