/*
 * Shows the bill's line attachments as photos one at a time, with buttons to step backward and
 * forward and a button to leave. The bill travels in the fragment arguments, so onCreateView
 * reloads it and the application from there, which keeps the fragment working after the system
 * recreates it through the empty constructor. Each move first calls a positioning method on
 * bill.m_Line and only then reads m_Line_Attach.sLOCAL_FILE_NAME, so that call order must stay.
 */
package com.bririren.epb_handheld.photo;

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
import com.bririren.epb_handheld.epbapp.EpbApplication;

import java.io.File;

public class PhotoShowFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener {
    private EpbApplication epbApplication;
    private HH7_MAS bill;

    public PhotoShowFragment() {
        // Required empty public constructor
    }

    /**
     * The fields are filled directly as well as through the arguments, but onCreateView overwrites
     * both from the arguments and the activity's application, so the Bundle copy is the one that
     * counts.
     */
    public static PhotoShowFragment newInstance(EpbApplication epbApplication, HH7_MAS bill) {
        PhotoShowFragment fragment = new PhotoShowFragment();
        Bundle args = new Bundle();
        args.putSerializable("bill", bill);
        fragment.setArguments(args);
        fragment.epbApplication = epbApplication;
        fragment.bill = bill;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.epbApplication = (EpbApplication) this.getActivity().getApplication();
        this.bill = (HH7_MAS) this.getArguments().getSerializable("bill");

        View view = inflater.inflate(R.layout.photo_fragment_show, container, false);

        Button btnPrevious = (Button) view.findViewById(R.id.btnPrevious);
        btnPrevious.setOnClickListener(this);

        Button btnNext = (Button) view.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(this);

        Button btnBack = (Button) view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        ImageView imageview = (ImageView) view.findViewById(R.id.imageviewPhoto);
        imageview.setOnClickListener(this);

        //显示当前图片
        this.bill.m_Line.fDetail_GetAttach_Last();
        // fDetail_GetAttach_Last runs just before this line, so the first photo shown is whichever
        // attachment that call leaves in m_Line_Attach.
        Uri uri = Uri.fromFile(new File(this.bill.m_Line.m_Line_Attach.sLOCAL_FILE_NAME));
        imageview.setImageURI(uri);

        return view;
    }

    @Override
    public void onClick(View view) {
        // Clicks on the image view also arrive here but match no branch, so they do nothing.
        int id = view.getId();
        if (id == R.id.btnPrevious) {
            this.previousPhoto();
        } else if (id == R.id.btnNext) {
            this.nextPhoto();
        } else if (id == R.id.btnBack) {
            this.back();
        }
    }

    private void previousPhoto() {
        // The image is looked up through the activity's view tree, so this relies on the
        // fragment's view being attached to the activity.
        ImageView imageview = (ImageView) this.getActivity().findViewById(R.id.imageviewPhoto);

        this.bill.m_Line.fDetail_GetAttach_Previous();
        Uri uri = Uri.fromFile(new File(this.bill.m_Line.m_Line_Attach.sLOCAL_FILE_NAME));
        imageview.setImageURI(uri);
    }

    private void nextPhoto() {
        ImageView imageview = (ImageView) this.getActivity().findViewById(R.id.imageviewPhoto);

        this.bill.m_Line.fDetail_GetAttach_Next();
        Uri uri = Uri.fromFile(new File(this.bill.m_Line.m_Line_Attach.sLOCAL_FILE_NAME));
        imageview.setImageURI(uri);
    }

    private void back() {
        this.getActivity().getFragmentManager().popBackStack();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Done action is reported as consumed; any other action returns false, so the
        // default handling still runs.
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            handled = true;
        }
        return handled;
    }

}
