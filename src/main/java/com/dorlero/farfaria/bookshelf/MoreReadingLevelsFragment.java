/*
 * Inflates the reading-levels menu page and opens a FazGuidePopup when its guide button is tapped;
 * all other clicks are ignored.
 */
package com.dorlero.farfaria.bookshelf;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorlero.farfaria.R;

public class MoreReadingLevelsFragment extends MenuFragment {

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.button_faz_guide) {
            new FazGuidePopup(getActivity()).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ViewGroup view = (ViewGroup) inflater.inflate(
                R.layout.fragment_more_reading_levels, container, false);

        setUpLayout(view);
        // The guide button is the only view wired to onClick.
        setClickListenerById(view, R.id.button_faz_guide);
        return view;
    }
}
