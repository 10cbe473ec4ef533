package com.galleza.ui.fragments;

/**
 * An activity that hands its back press to the listeners its fragments register.
 */
public interface IBackPressDelegate {
    void addBackPressListener(IBackPressedListener listener);

    void removeBackPressListener(IBackPressedListener listener);
}
