/*
 * Preference fragment whose onCreatePreferences is empty, so no preference hierarchy is loaded or
 * set here.
 */
package com.mivorio.dev341420.app748147;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}
