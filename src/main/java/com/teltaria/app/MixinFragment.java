package com.teltaria.app;

import android.support.v4.app.Fragment;

/**
 * Base fragment of the app's screens.
 */
public class MixinFragment extends Fragment {
}
