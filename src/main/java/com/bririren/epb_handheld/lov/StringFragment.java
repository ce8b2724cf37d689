package com.bririren.epb_handheld.lov;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.epbapp.EpbApplication;

/**
 * Shows a text in full (a scanned or long value that its field cuts off); Back returns to the
 * screen that opened it.
 */
public class StringFragment extends Fragment implements View.OnClickListener {
    private String text = "";

    public static StringFragment newInstance(EpbApplication epbApplication, String text) {
        StringFragment fragment = new StringFragment();
        fragment.setArguments(new Bundle());
        fragment.text = text;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.lov_fragment_string, container, false);
        ((TextView) v.findViewById(R.id.txtString)).setText(text);
        ((Button) v.findViewById(R.id.btnBack)).setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnBack) {
            getActivity().getFragmentManager().popBackStack();
        }
    }
}
