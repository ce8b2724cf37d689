package com.bririren.epb_handheld.common;

import android.app.Fragment;

// Base of the login package's fragments.
public class BaseFragment extends Fragment {
}
