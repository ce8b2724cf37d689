/*
 * Shows the photos attached to a bill's current line one at a time in a single ImageView. The bill
 * comes from the arguments, and its m_Line object keeps the position. Each navigation call on
 * m_Line is followed by reading m_Line_Attach, whose sLOCAL_FILE_NAME is loaded as a file URI. The
 * view opens on the attachment chosen by fDetail_GetAttach_Last, and Previous and Next step from
 * there; Back pops the fragment.
 */
package com.bririren.epb_handheld.invtrnrsj;

import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.entity.HH7_MAS;
import com.bririren.epb_handheld.entity.HH7_LINE_ATTACH;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import java.io.File;

public class InvtrnrsjPhotoFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener {

    private EpbApplication epbApplication;
    private HH7_MAS bill;

    /**
     * The bill also goes in the arguments, so a re-created fragment has it. epbApplication is
     * reassigned from the activity in onCreateView anyway.
     */
    public static InvtrnrsjPhotoFragment newInstance(EpbApplication epbApplication, HH7_MAS bill) {
        InvtrnrsjPhotoFragment fragment = new InvtrnrsjPhotoFragment();
        Bundle args = new Bundle();
        args.putSerializable("BILL", bill);
        fragment.setArguments(args);
        fragment.epbApplication = epbApplication;
        fragment.bill = bill;
        return fragment;
    }

    public InvtrnrsjPhotoFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both are re-read on every view creation, so an instance restored by the system, which
        // skips newInstance, still finds its application and bill.
        epbApplication = (EpbApplication) getActivity().getApplication();
        bill = (HH7_MAS) getArguments().getSerializable("BILL");
        View view = inflater.inflate(R.layout.invtrnrsj_fragment_photo, container, false);

        Button btnPrevious = (Button) view.findViewById(R.id.btnPrevious);
        btnPrevious.setOnClickListener(this);
        Button btnNext = (Button) view.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(this);
        Button btnBack = (Button) view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        ImageView imageviewPhoto = (ImageView) view.findViewById(R.id.imageviewPhoto);
        // The image has this fragment as its click listener, but onClick has no branch for its id,
        // so tapping the image does nothing.
        imageviewPhoto.setOnClickListener(this);

        HH7_LINE_ATTACH att;

        // m_Line_Attach is read only after the navigation call, in the same order here and in
        // previousPhoto and nextPhoto, so the shown file matches the position the call chose.
        bill.m_Line.fDetail_GetAttach_Last();
        att = bill.m_Line.m_Line_Attach;
        imageviewPhoto.setImageURI(Uri.fromFile(new File(att.sLOCAL_FILE_NAME)));

        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.btnPrevious) {
            previousPhoto();
        } else if (id == R.id.btnNext) {
            nextPhoto();
        } else if (id == R.id.btnBack) {
            back();
        }
    }

    private void previousPhoto() {
        // The ImageView is found through the activity rather than through the inflated view, so
        // this relies on the fragment's layout being attached to the activity.
        ImageView imageviewPhoto = (ImageView) getActivity().findViewById(R.id.imageviewPhoto);

        HH7_LINE_ATTACH att;

        //Load previous attachment
        bill.m_Line.fDetail_GetAttach_Previous();
        att = bill.m_Line.m_Line_Attach;
        imageviewPhoto.setImageURI(Uri.fromFile(new File(att.sLOCAL_FILE_NAME)));
    }

    private void nextPhoto() {
        ImageView imageviewPhoto = (ImageView) getActivity().findViewById(R.id.imageviewPhoto);

        HH7_LINE_ATTACH att;

        bill.m_Line.fDetail_GetAttach_Next();
        att = bill.m_Line.m_Line_Attach;
        imageviewPhoto.setImageURI(Uri.fromFile(new File(att.sLOCAL_FILE_NAME)));
    }

    private void back() {
        // Pops the top entry of the activity's fragment back stack.
        getActivity().getFragmentManager().popBackStack();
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
