/*
 * Lets the user choose what to do with one listed document through three buttons: Start Pick,
 * Start Scan and Back. The document and the listener passed to newInstance are also kept in the
 * arguments and as the target fragment, so a re-created instance still has them. Pick and Scan pop
 * this screen and then pass option 1 or 2, with the document, to the listener.
 */
package com.bririren.epb_handheld.invtrnrsj;

import android.app.Fragment;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.epbapp.EpbApplication;

public class InvtrnrsjEditOptionFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener {

    private EpbApplication epbApplication;
    private PickOptionInterface listener;
    private InvtrnrsjDocumentItem documentItem;

    /**
     * The listener is recorded as the target fragment, so it must be a Fragment for the cast to
     * work, as InvtrnrsjQueryListFragment is. The item goes into the arguments under ITEM.
     */
    public static InvtrnrsjEditOptionFragment newInstance(PickOptionInterface listener, InvtrnrsjDocumentItem documentItem) {
        InvtrnrsjEditOptionFragment fragment = new InvtrnrsjEditOptionFragment();
        fragment.listener = listener;
        fragment.documentItem = documentItem;
        fragment.setTargetFragment((Fragment) listener, 0);
        Bundle args = new Bundle();
        args.putSerializable("ITEM", documentItem);
        fragment.setArguments(args);
        return fragment;
    }

    public InvtrnrsjEditOptionFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        epbApplication = (EpbApplication) getActivity().getApplication();
        // Both values are re-read on every view creation, so an instance rebuilt without
        // newInstance still has them. The target must implement PickOptionInterface or the cast
        // throws.
        listener = (PickOptionInterface) getTargetFragment();
        documentItem = (InvtrnrsjDocumentItem) getArguments().getSerializable("ITEM");
        View view = inflater.inflate(R.layout.invtrnrsj_fragment_edit_option, container, false);

        Button btnStartPick = (Button) view.findViewById(R.id.btnStartPick);
        btnStartPick.setOnClickListener(this);
        Button btnStartScan = (Button) view.findViewById(R.id.btnStartScan);
        btnStartScan.setOnClickListener(this);
        Button btnBack = (Button) view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // A tap on btnStartPick passes this test and then fails both tests of the next chain, so
        // each tap runs at most one action.
        if (id == R.id.btnStartPick) {
            startPick();
        }
        if(id == R.id.btnStartScan) {
            startScan();
        } else if (id == R.id.btnBack) {
            back();
        }
    }

    /**
     * Pops this screen, which reverses the transaction the list added, and then reports option 1,
     * which the list maps to its edit request. startScan does the same with option 2.
     */
    private void startPick() {
        getActivity().getFragmentManager().popBackStack();
        listener.onPickOptionSelect(1, documentItem);
    }

    private void startScan() {
        getActivity().getFragmentManager().popBackStack();
        listener.onPickOptionSelect(2, documentItem);
    }

    private void back() {
        getActivity().getFragmentManager().popBackStack();
    }

    private void setEnablement(boolean enablement) {
        Button btnStartPick = (Button) getActivity().findViewById(R.id.btnStartPick);
        btnStartPick.setEnabled(enablement);
        Button btnStartScan = (Button) getActivity().findViewById(R.id.btnStartScan);
        btnStartScan.setEnabled(enablement);
        Button btnBack = (Button) getActivity().findViewById(R.id.btnBack);
        btnBack.setEnabled(enablement);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Consumes the IME Done action by returning true. Any other action returns false, so the
        // default handling runs.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            return true;
        }

        return false;
    }

}
