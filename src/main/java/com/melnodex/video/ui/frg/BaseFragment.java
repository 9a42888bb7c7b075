package com.melnodex.video.ui.frg;

import android.app.Fragment;

/**
 * The video library's fragments, over android.app.Fragment.
 */
public abstract class BaseFragment extends Fragment {
}
