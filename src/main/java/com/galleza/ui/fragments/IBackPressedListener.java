package com.galleza.ui.fragments;

/**
 * Gets the back press first; returns true when it consumed it.
 */
public interface IBackPressedListener {
    boolean onBackPressed();
}
