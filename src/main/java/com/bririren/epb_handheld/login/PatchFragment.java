package com.bririren.epb_handheld.login;

import android.app.Fragment;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.entity.EpbSetting;
import com.bririren.epb_handheld.epbapp.EpbApplication;

/**
 * The app-update screen, shown when the server's version (m_ver_num) is newer than this client's:
 * Update fetches the new package from the server (m_url + "downloadApk") with AppInnerDownLoder,
 * which checks it and hands it to the installer; Exit closes the app.
 */
public class PatchFragment extends Fragment implements View.OnClickListener {
    public int m_ver_num = 0;
    public String m_ver_str = "";
    private EpbApplication epbApplication;
    private OnFragmentInteractionListener mListener;

    public static PatchFragment newInstance(EpbApplication epbApplication) {
        PatchFragment fragment = new PatchFragment();
        fragment.setArguments(new Bundle());
        fragment.epbApplication = epbApplication;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        epbApplication = (EpbApplication) getActivity().getApplication();
        m_ver_num = getArguments().getInt("m_ver_num", m_ver_num);
        m_ver_str = getArguments().getString("m_ver_str", m_ver_str);
        getArguments().putInt("m_ver_num", m_ver_num);
        getArguments().putString("m_ver_str", m_ver_str);
        View v = inflater.inflate(R.layout.login_fragment_patch, container, false);
        ((TextView) v.findViewById(R.id.txtClientVersion)).setText(getString(R.string.string_client_version) + ":  " + EpbSetting.m_ver_str);
        ((TextView) v.findViewById(R.id.txtServerVersion)).setText(getString(R.string.string_server_version) + ":  " + m_ver_str);
        ((Button) v.findViewById(R.id.btnUpdate)).setOnClickListener(this);
        ((Button) v.findViewById(R.id.btnExit)).setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnUpdate) {
            try {
                AppInnerDownLoder.downLoadApk(getActivity(), epbApplication.m_epbSetting.m_url + "downloadApk", "epb_handheld_" + m_ver_num);
            } catch (Exception e) {
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        } else if (v.getId() == R.id.btnExit) {
            getActivity().finish();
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
