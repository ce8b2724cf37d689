package com.bririren.epb_handheld.stockenquiry;

import android.app.Fragment;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.component.EpbImageView;
import com.bririren.epb_handheld.epbapp.EpbApplication;

/**
 * Shows the picture of one stock item, fetched from the picture address that getSetting gives
 * (m_picture_url) followed by the item's STK_ID. Back returns to the enquiry.
 */
public class StockEnquiryFragmentPicture extends Fragment implements View.OnClickListener {
    private EpbApplication epbApplication;
    private String sSTK_ID = "";
    private OnFragmentInteractionListener mListener;

    public static StockEnquiryFragmentPicture newInstance(StockEnquiryInterface listener, EpbApplication epbApplication, String pSTK_ID) {
        StockEnquiryFragmentPicture fragment = new StockEnquiryFragmentPicture();
        Bundle args = new Bundle();
        args.putString("STK_ID", pSTK_ID);
        fragment.setArguments(args);
        fragment.epbApplication = epbApplication;
        fragment.sSTK_ID = pSTK_ID;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        epbApplication = (EpbApplication) getActivity().getApplication();
        sSTK_ID = getArguments().getString("STK_ID", sSTK_ID);
        View v = inflater.inflate(R.layout.stock_enquiry_fragment_picture, container, false);
        ((TextView) v.findViewById(R.id.txtSTK_ID)).setText(sSTK_ID);
        ((Button) v.findViewById(R.id.btnBack)).setOnClickListener(this);
        ((EpbImageView) v.findViewById(R.id.imgPicture)).setImageURL(epbApplication.m_epbSetting.m_picture_url + Uri.encode(sSTK_ID));
        return v;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnBack) {
            getActivity().getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
