package com.LanriTra.Fragments;

import android.app.Fragment;

/**
 * The referral entry of the drawer. The referral programme has no screen yet.
 */
public class FragmentReferalNet extends Fragment {
}
