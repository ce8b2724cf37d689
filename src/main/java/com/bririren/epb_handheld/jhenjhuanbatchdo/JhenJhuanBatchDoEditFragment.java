/*
 * Drives the handheld edit screen for one HH7_MAS bill: the user steps through its lines, scans or
 * types a PLU code to find and pick a line, edits the picked quantity, remark and pick flag, and
 * then completes or undoes the whole bill on the server. Input arrives through editor and key
 * listeners or through onClick and is checked on the UI thread. Each server call runs as an
 * AsyncTask that posts JSON through HttpClient in the background. Edits take their SQL from the
 * bill's start methods and, after an "S" status, call the matching complete method on the UI
 * thread before showInfo redraws every field from bill.m_Line. The bill, the application object
 * and one task field per request kind are the state all these paths share. newInstance has to be
 * used, because onCreateView reads epbApplication and the edit paths read bill, and only
 * newInstance sets them on first creation.
 */
package com.bririren.epb_handheld.jhenjhuanbatchdo;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.AppUtil;
import com.bririren.epb_handheld.common.CommonInterface;
import com.bririren.epb_handheld.common.ControlUtil;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.MessageUtil;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbConstant;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.entity.HH7_LINE;
import com.bririren.epb_handheld.entity.HH7_MAS;
import com.bririren.epb_handheld.epbapp.EpbApplication;
import com.bririren.epb_handheld.lov.StringFragment;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link JhenJhuanBatchDoEditFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link JhenJhuanBatchDoEditFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class JhenJhuanBatchDoEditFragment extends Fragment implements View.OnClickListener, CommonInterface {
    /**
     * Bundle keys under which newInstance stores the app code and handheld type; onCreate reads
     * them back from getArguments only when the fragment is being recreated.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Key under which onSaveInstanceState stores the serializable bill and onCreate restores it,
     * so the edited bill survives a recreation of the fragment.
     */
    private static final String KEY_BILL = "BILL";

    private String mParam1;
    private String mParam2;

    private boolean running = false;
    /**
     * Read by modifyPICK_FLG and ModifyPICK_FLGAsyncTask to decide where focus goes after a pick.
     * When it is false and the pick came from a scan rather than a checkbox click, focus moves to
     * the quantity box; otherwise it returns to the scan input. This class only reads it, so it
     * stays false unless the code holding the fragment sets it.
     */
    public boolean bSCAN_FLG = false;

    /**
     * Host activity, cast in onAttach and cleared in onDetach; onButtonPressed forwards to it only
     * while it is non-null.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Supplies the server base URL, the logged-in user, settings such as pickFlg, and the charset.
     * It is set by newInstance, or from the activity's Application in onCreate after a recreation.
     */
    private EpbApplication epbApplication;
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    /**
     * Store and warehouse values that showBatch copies onto the batch fragment, because that
     * fragment's newInstance does not take them as parameters.
     */
    public String sSTORE_ID = "";
    public String sSTORE_NAME = "";
    public String sWH_ID = "";
    public String sWH_NAME = "";
    /**
     * The document under edit: m_Line is its current line and m_Line_List holds all its lines.
     * Navigation, showInfo, every validation and every task read this one object, and detail and
     * showBatch pass it on to the next fragment.
     */
    private HH7_MAS bill;
    /**
     * One field per kind of server request holds the last task started, so a new request of that
     * kind first cancels the previous one. A cancelled AsyncTask never reaches onPostExecute, so
     * its stale result is not applied to the bill or to the screen.
     */
    private FindPLUAsyncTask findPLUAsyncTask = null;
    private ModifyQtyAsyncTask modifyQtyAsyncTask = null;
    private ModifyRemarkAsyncTask modifyRemarkAsyncTask = null;
    private ModifyPICK_FLGAsyncTask modifyPICK_FLGAsyncTask = null;
    private CompleteAsyncTask completeAsyncTask = null;
    private UndoAsyncTask undoAsyncTask = null;

    /**
     * Used when the framework recreates the fragment. In that case the fields that newInstance
     * would have set directly are empty, and onCreate has to rebuild them from the bundles.
     */
    public JhenJhuanBatchDoEditFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param appCode        Application code.
     * @param sHH_TYPE       Handheld type.
     * @param epbApplication Application instance.
     * @param bill           Bill to edit.
     * @return A new instance of fragment JhenJhuanBatchDoEditFragment.
     */
    public static JhenJhuanBatchDoEditFragment newInstance(String appCode, String sHH_TYPE, EpbApplication epbApplication, HH7_MAS bill) {
        // Only the two strings go into the arguments Bundle. The application object and the bill
        // are assigned straight to fields, so after a recreation they come back only through
        // onCreate: the bill from the saved state and the application from the activity.
        JhenJhuanBatchDoEditFragment fragment = new JhenJhuanBatchDoEditFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, appCode);
        args.putString(ARG_PARAM2, sHH_TYPE);
        fragment.setArguments(args);

        // On first creation onCreate skips its restore branch, so these direct assignments are
        // what onCreateView and every handler rely on.
        fragment.sAPP_CODE = appCode;
        fragment.sHH_TYPE = sHH_TYPE;
        fragment.epbApplication = epbApplication;
        fragment.bill = bill;

        return fragment;
    }

    /**
     * Callback from CommonInterface; it leaves this screen the same way as the Back button, by
     * popping the fragment back stack.
     */
    @Override
    public void onReturn() {
        back();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only a recreated fragment has saved state. A null bundle here means newInstance has
        // already set the fields, and they must not be overwritten. Missing argument strings fall
        // back to an empty string.
        if (savedInstanceState != null) {
            this.bill = (HH7_MAS) savedInstanceState.getSerializable(KEY_BILL);
            if (getArguments() != null) {
                this.sAPP_CODE = getArguments().getString(ARG_PARAM1, "");
                this.sHH_TYPE = getArguments().getString(ARG_PARAM2, "");
            }
            // onCreate runs after onAttach, so getActivity() is available, and its Application
            // object is cast to EpbApplication.
            if (this.epbApplication == null) {
                this.epbApplication = (EpbApplication) getActivity().getApplication();
            }
        }
    }

    /**
     * Fragment has no key callback of its own, so this runs only when the host passes key events
     * in. F1 steps to the previous line and F2 to the next, and a null event is ignored.
     */
    public void onKeyDown(int keyCode, KeyEvent event) {
        if (event != null && (keyCode == KeyEvent.KEYCODE_F1)) {
            previous();
        }
        else if (event != null && (keyCode == KeyEvent.KEYCODE_F2)) {
            next();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.jhenjhuanbatchdo_fragment_edit, container, false);

        // The scan input. Selecting all on focus lets the next scan replace the previous code, and
        // both listeners below send the entered code to findPLU.
        EditText txtInput = view.findViewById(R.id.txtInput);
        txtInput.setSelectAllOnFocus(true);
        txtInput.requestFocus();
        txtInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int keyCode, KeyEvent event) {
                // IME send or done, or a hardware Enter key-up, starts the lookup; returning true
                // consumes the action so the editor does not handle it further.
                if (keyCode == EditorInfo.IME_ACTION_SEND || keyCode == EditorInfo.IME_ACTION_DONE
                        || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                        && KeyEvent.ACTION_UP == event.getAction())) {
                    findPLU();
                    return true;
                }
                return false;
            }
        });
        txtInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Only the key-up of Enter triggers the lookup; the key-down and all other keys
                // return false, so the EditText handles them normally.
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    findPLU();
                    return true;
                }
                else {
                    return false;
                }
            }
        });

        // PLU, stock id, name, unit and source quantity are display-only; showInfo fills them from
        // bill.m_Line.
        EditText txtPLU_ID = (EditText) view.findViewById(R.id.txtPLU_ID);
        ControlUtil.setEditTextEnable(txtPLU_ID, false);

        EditText txtSTK_ID = (EditText) view.findViewById(R.id.txtSTK_ID);
        ControlUtil.setEditTextEnable(txtSTK_ID, false);

        EditText txtNAME = (EditText) view.findViewById(R.id.txtNAME);
        ControlUtil.setEditTextEnable(txtNAME, false);
        txtNAME.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        // The picked quantity is editable; Enter or an IME send/done hands it to modifySTK_QTY for
        // validation and saving.
        EditText txtSTK_QTY = (EditText) view.findViewById(R.id.txtSTK_QTY);
        txtSTK_QTY.setSelectAllOnFocus(true);
        txtSTK_QTY.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int keyCode, KeyEvent event) {
                if (keyCode == EditorInfo.IME_ACTION_SEND || keyCode == EditorInfo.IME_ACTION_DONE
                        || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                        && KeyEvent.ACTION_UP == event.getAction())) {
                    modifySTK_QTY();
                    return true;
                }
                return false;
            }
        });
        txtSTK_QTY.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    modifySTK_QTY();
                    return true;
                }
                else {
                    return false;
                }
            }
        });

        EditText txtUOM_ID = (EditText) view.findViewById(R.id.txtUOM_ID);
        ControlUtil.setEditTextEnable(txtUOM_ID, false);

        EditText txtSRC_STK_QTY = view.findViewById(R.id.txtSRC_STK_QTY);
        ControlUtil.setEditTextEnable(txtSRC_STK_QTY, false);

        // The remark is editable the same way; Enter or an IME send/done hands the untrimmed text
        // to modifyREMARK.
        EditText txtREMARK = (EditText) view.findViewById(R.id.txtREMARK);
        txtREMARK.setSelectAllOnFocus(true);
        txtREMARK.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int keyCode, KeyEvent event) {
                if (keyCode == EditorInfo.IME_ACTION_SEND || keyCode == EditorInfo.IME_ACTION_DONE
                        || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                        && KeyEvent.ACTION_UP == event.getAction())) {
                    modifyREMARK();
                    return true;
                }
                return false;
            }
        });
        txtREMARK.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    modifyREMARK();
                    return true;
                }
                else {
                    return false;
                }
            }
        });

        // Every button, and the pick checkbox below, share this fragment as their click listener,
        // and onClick dispatches on the view id.
        Button btnFirst = (Button) view.findViewById(R.id.btnFirst);
        btnFirst.setOnClickListener(this);

        Button btnPrevious = (Button) view.findViewById(R.id.btnPrevious);
        btnPrevious.setOnClickListener(this);

        Button btnNext = (Button) view.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(this);

        Button btnLast = (Button) view.findViewById(R.id.btnLast);
        btnLast.setOnClickListener(this);

        Button btnComplete = (Button) view.findViewById(R.id.btnComplete);
        btnComplete.setOnClickListener(this);

        Button btnUndo = (Button) view.findViewById(R.id.btnUndo);
        btnUndo.setOnClickListener(this);

        Button btnDetail = (Button) view.findViewById(R.id.btnDetail);
        btnDetail.setOnClickListener(this);

        Button btnBack = (Button) view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        Button btnCalc = (Button) view.findViewById(R.id.btnCalc);
        btnCalc.setOnClickListener(this);

        Button btnBATCH = (Button) view.findViewById(R.id.btnBATCH);
        btnBATCH.setOnClickListener(this);

        CheckBox chkPICK_FLG = view.findViewById(R.id.chkPICK_FLG);
        chkPICK_FLG.setOnClickListener(this);
        // The pick checkbox can be toggled by hand only when the pickFlg setting is on. A scan
        // still sets the flag through findPLU either way.
        chkPICK_FLG.setEnabled(this.epbApplication.m_epbSetting.pickFlg);

        // The new view is not yet attached to the activity, so getActivity().findViewById could
        // not find its children; passing the view makes showInfo look them up inside it instead.
        showInfo(view);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the bill so onCreate can restore it when the fragment is rebuilt.
        outState.putSerializable(KEY_BILL, this.bill);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails here at attach time with a
        // RuntimeException, rather than later when onButtonPressed runs.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference after detach keeps onButtonPressed from reaching a host the
        // fragment no longer belongs to.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the id of the clicked view; ids not listed here are ignored.
        int id = view.getId();
        if (id == R.id.btnBack) {
            back();
        }
        else if (id == R.id.btnCalc) {
            calc();
        }
        else if (id == R.id.btnFirst) {
            first();
        }
        else if (id == R.id.btnPrevious) {
            previous();
        }
        else if (id == R.id.btnNext) {
            next();
        }
        else if (id == R.id.btnLast) {
            last();
        }
        else if (id == R.id.chkPICK_FLG) {
            // A CheckBox toggles itself before its click listener runs, so isChecked() already
            // holds the state the user asked for. Passing bClick as true makes focus return to the
            // scan input afterwards.
            CheckBox chkPICK_FLG = (CheckBox) getActivity().findViewById(R.id.chkPICK_FLG);
            modifyPICK_FLG(chkPICK_FLG.isChecked(), true);
        }
        else if (id == R.id.btnComplete) {
            complete();
        }
        else if (id == R.id.btnUndo) {
            undo();
        }
        else if (id == R.id.btnDetail) {
            detail();
        }
        else if (id == R.id.btnBATCH) {
            showBatch();
        }
    }

    /**
     * Pops the top back-stack entry, returning to the screen that added this fragment.
     */
    private void back() {
        FragmentManager fragmentManager = getActivity().getFragmentManager();
        fragmentManager.popBackStack();
    }

    private void calc() {
        AppUtil.openCalc(getActivity());
    }

    /**
     * first, previous, next and last each call the bill's matching fDetail_GetDtl_ method and then
     * redraw from bill.m_Line; a null bill makes each one a no-op. showInfo(null) finds the
     * widgets through the activity, since the view is attached by then.
     */
    private void first() {
        if (this.bill != null) {
            this.bill.fDetail_GetDtl_First();
            this.showInfo(null);
        }
    }

    private void previous() {
        if (this.bill != null) {
            this.bill.fDetail_GetDtl_Previous();
            this.showInfo(null);
        }
    }

    private void next() {
        if (this.bill != null) {
            this.bill.fDetail_GetDtl_Next();
            this.showInfo(null);
        }
    }

    private void last() {
        if (this.bill != null) {
            this.bill.fDetail_GetDtl_Last();
            this.showInfo(null);
        }
    }

    /**
     * Checks the bill before asking to complete it. The loop counts lines whose sPICK_FLG is "Y"
     * and stops at the first picked line whose quantity differs from its source quantity: it moves
     * the bill there with fDetail_GetDtl(i), redraws, warns and returns. compareTo ignores scale,
     * so 5 and 5.00 match, where equals would not. For the lines [picked 5/5, unpicked, picked
     * 3/4], the check stops at index 2.
     */
    private void complete() {
        String title = getString(R.string.string_information);

        String msg = null;
        String ok = getString(R.string.string_ok);

        int iPickTtl = 0;
        HH7_LINE line;
        int iSize = this.bill.m_Line_List.size();
        for (int i = 0; i < iSize; i++) {
            line = this.bill.m_Line_List.get(i);
            if ("Y".equals(line.sPICK_FLG)) {
                iPickTtl++;

                if (line.dSTK_QTY.compareTo(line.dSRC_STK_QTY) != 0) {
                    this.bill.fDetail_GetDtl(i);
                    this.showInfo(null);

                    msg = getString(R.string.string_message_qty_not_match);
                    new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(msg).setIcon(R.drawable.info)
                            .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtInput));
                                }
                            }).create().show();

                    return;
                }
            }
        }
        // When no line is picked at all, the bill is redrawn, the user is warned, and nothing is
        // sent.
        if (iPickTtl == 0) {
            this.showInfo(null);
            msg = getString(R.string.string_message_item_not_picked);
            new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(msg).setIcon(R.drawable.info)
                    .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtInput));
                        }
                    }).create().show();

            return;
        }

        // Only a bill whose picked lines all match, with at least one picked line, reaches this
        // confirmation. Yes cancels any earlier CompleteAsyncTask and starts a new one for this
        // bill; No just closes the dialog.
        msg = getString(R.string.string_message_want_complete);
        String yes = getString(R.string.string_yes);
        String no = getString(R.string.string_no);

        new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(msg).setIcon(R.drawable.question)
                .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (completeAsyncTask != null) {
                            completeAsyncTask.cancel(true);
                        }
                        completeAsyncTask = new CompleteAsyncTask(bill);
                        completeAsyncTask.execute();
                    }
                }).setNegativeButton(no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    private void detail() {
        // Replaces the activity's container with the detail fragment, passing it this fragment,
        // the application and the bill. The back-stack entry lets popBackStack return here, and
        // because replace destroyed this view, onCreateView then runs again and showInfo redraws
        // from the bill.
        JhenJhuanBatchDoDetailFragment controlFragment = JhenJhuanBatchDoDetailFragment.newInstance(this, this.epbApplication, this.bill);
        FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.replace(R.id.jhenjhuanbatchdoActivityRelativeLayout, controlFragment, "detailFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    private void showBatch() {
        // The batch fragment's newInstance takes the app code, handheld type, application and
        // bill; the store and warehouse values are public fields, so they are copied separately
        // afterwards.
        JhenJhuanBatchDoEditBatchFragment controlFragment = JhenJhuanBatchDoEditBatchFragment.newInstance(this.sAPP_CODE, this.sHH_TYPE, this.epbApplication, this.bill);
        controlFragment.sSTORE_ID = this.sSTORE_ID;
        controlFragment.sSTORE_NAME = this.sSTORE_NAME;
        controlFragment.sWH_ID = this.sWH_ID;
        controlFragment.sWH_NAME = this.sWH_NAME;

        // Same container and back-stack handling as detail, so Back from the batch screen returns
        // here and this view is rebuilt.
        FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.replace(R.id.jhenjhuanbatchdoActivityRelativeLayout, controlFragment, "batchFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Redraws the whole screen from the bill. view is the freshly inflated layout during
     * onCreateView and null later, when the widgets are found through the activity instead.
     */
    private void showInfo(View view) {
        TextView lblSRC_DOC_ID = null;
        TextView lblQTYINFO = null;
        TextView lblINDEX = null;
        EditText txtPLU_ID = null;
        EditText txtSTK_ID = null;
        EditText txtNAME = null;
        EditText txtSTK_QTY = null;
        EditText txtSRC_STK_QTY = null;
        EditText txtUOM_ID = null;
        EditText txtREMARK = null;
        CheckBox chkPICK_FLG = null;
        CheckBox chkBATCH_FLG = null;
        Button btnBATCH = null;

        if (view != null) {
            lblSRC_DOC_ID = (TextView) view.findViewById(R.id.lblSRC_DOC_ID);
            lblQTYINFO = (TextView) view.findViewById(R.id.lblQTYINFO);
            lblINDEX = (TextView) view.findViewById(R.id.lblINDEX);
            txtPLU_ID = (EditText) view.findViewById(R.id.txtPLU_ID);
            txtSTK_ID = (EditText) view.findViewById(R.id.txtSTK_ID);
            txtNAME = (EditText) view.findViewById(R.id.txtNAME);
            txtSTK_QTY = (EditText) view.findViewById(R.id.txtSTK_QTY);
            txtSRC_STK_QTY = (EditText) view.findViewById(R.id.txtSRC_STK_QTY);
            txtUOM_ID = (EditText) view.findViewById(R.id.txtUOM_ID);
            txtREMARK = (EditText) view.findViewById(R.id.txtREMARK);
            chkPICK_FLG = (CheckBox) view.findViewById(R.id.chkPICK_FLG);
            chkBATCH_FLG = (CheckBox) view.findViewById(R.id.chkBATCH_FLG);
            btnBATCH = view.findViewById(R.id.btnBATCH);
        }
        else {
            lblSRC_DOC_ID = (TextView) getActivity().findViewById(R.id.lblSRC_DOC_ID);
            lblQTYINFO = (TextView) getActivity().findViewById(R.id.lblQTYINFO);
            lblINDEX = (TextView) getActivity().findViewById(R.id.lblINDEX);
            txtPLU_ID = (EditText) getActivity().findViewById(R.id.txtPLU_ID);
            txtSTK_ID = (EditText) getActivity().findViewById(R.id.txtSTK_ID);
            txtNAME = (EditText) getActivity().findViewById(R.id.txtNAME);
            txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
            txtSRC_STK_QTY = (EditText) getActivity().findViewById(R.id.txtSRC_STK_QTY);
            txtUOM_ID = (EditText) getActivity().findViewById(R.id.txtUOM_ID);
            txtREMARK = (EditText) getActivity().findViewById(R.id.txtREMARK);
            chkPICK_FLG = (CheckBox) getActivity().findViewById(R.id.chkPICK_FLG);
            chkBATCH_FLG = (CheckBox) getActivity().findViewById(R.id.chkBATCH_FLG);
            btnBATCH = getActivity().findViewById(R.id.btnBATCH);
        }

        // Everything is cleared and the batch button disabled first, so that a line without batch
        // control, or no current line at all, leaves no values from the previous line on screen.
        btnBATCH.setEnabled(false);

        lblSRC_DOC_ID.setText("");
        lblQTYINFO.setText("");
        lblINDEX.setText("");
        txtPLU_ID.setText("");
        txtSTK_ID.setText("");
        txtNAME.setText("");
        txtSTK_QTY.setText("");      //数量清空
        ControlUtil.setEditTextEnable(txtSTK_QTY, true);
        txtSRC_STK_QTY.setText("");
        txtUOM_ID.setText("");
        txtREMARK.setText("");
        chkPICK_FLG.setChecked(false);
        chkBATCH_FLG.setChecked(false);

        if (this.bill != null) {
            lblSRC_DOC_ID.setText(this.bill.sSRC_DOC_ID);
            // The header shows the picked total over the source total, for example 7/10.
            lblQTYINFO.setText(this.bill.dPICK_STK_QTY_TOTAL + "/" + this.bill.dSRC_STK_QTY_TOTAL);
            // The position shows the current index, the picked item count and the line count: the
            // third of ten lines with four picked gives 3/4/10. If m_Line is not in the list,
            // indexOf returns -1 and the position shows 0.
            lblINDEX.setText((this.bill.m_Line_List.indexOf(this.bill.m_Line) + 1) + "/" + this.bill.iPICK_ITEM_TOTAL + "/" +
            	this.bill.m_Line_List.size());
        }

        // The line values are set in posted Runnables, which run later on the UI thread, after the
        // clears above. They read bill.m_Line when they run, not when they are posted, so if the
        // current line changes before then, they show the newer line.
        if (bill != null && bill.m_Line != null) {
            final EditText txtPLU_ID_ = txtPLU_ID;
            txtPLU_ID.post(new Runnable() {
                @Override
                public void run() {
                    txtPLU_ID_.setText(JhenJhuanBatchDoEditFragment.this.bill.m_Line.sPLU_ID);
                }
            });

            final EditText txtSTK_ID_ = txtSTK_ID;
            txtSTK_ID.post(new Runnable() {
                @Override
                public void run() {
                    txtSTK_ID_.setText(JhenJhuanBatchDoEditFragment.this.bill.m_Line.sSTK_ID);
                }
            });

            final EditText txtNAME_ = txtNAME;
            txtNAME.post(new Runnable() {
                @Override
                public void run() {
                    txtNAME_.setText(JhenJhuanBatchDoEditFragment.this.bill.m_Line.sNAME);
                }
            });

            final EditText txtSTK_QTY_ = txtSTK_QTY;
            txtSTK_QTY.post(new Runnable() {
                @Override
                public void run() {
                    // Both quantities are shown with BigDecimal.toString, so the stored scale is
                    // kept, for example 5.00 stays 5.00.
                    txtSTK_QTY_.setText(JhenJhuanBatchDoEditFragment.this.bill.m_Line.dSTK_QTY.toString());
                }
            });

            final EditText txtSRC_STK_QTY_ = txtSRC_STK_QTY;
            txtSRC_STK_QTY.post(new Runnable() {
                @Override
                public void run() {
                    txtSRC_STK_QTY_.setText(JhenJhuanBatchDoEditFragment.this.bill.m_Line.dSRC_STK_QTY.toString());
                }
            });

            final EditText txtUOM_ID_ = txtUOM_ID;
            txtUOM_ID.post(new Runnable() {
                @Override
                public void run() {
                    txtUOM_ID_.setText(JhenJhuanBatchDoEditFragment.this.bill.m_Line.sUOM_ID_NAME);
                }
            });

            final EditText txtREMARK_ = txtREMARK;
            txtREMARK.post(new Runnable() {
                @Override
                public void run() {
                    txtREMARK_.setText(JhenJhuanBatchDoEditFragment.this.bill.m_Line.sREMARK);
                }
            });

            // A picked line colours the whole fragment background according to whether the picked
            // and source quantities match. The root that gets the colour is the inflated view
            // during onCreateView, and otherwise the fragment_jhenjhuanbatchdo_edit layout found
            // through the activity.
            if ("Y".equals(this.bill.m_Line.sPICK_FLG)) {
                final CheckBox chkPICK_FLG_ = chkPICK_FLG;
                chkPICK_FLG.post(new Runnable() {
                    @Override
                    public void run() {
                        chkPICK_FLG_.setChecked(true);
                    }
                });

                if (bill.m_Line.dSTK_QTY.compareTo(this.bill.m_Line.dSRC_STK_QTY) != 0) {        //数量不一致，背景显示黄色
                    if (view != null) {
                        view.setBackgroundColor(Color.YELLOW);
                    }
                    else {
                        getActivity().findViewById(R.id.fragment_jhenjhuanbatchdo_edit).setBackgroundColor(Color.YELLOW);
                    }
                }
                else {        //数量一致，背景显示绿色
                    if (view != null) {
                        view.setBackgroundColor(Color.GREEN);
                    }
                    else {
                        getActivity().findViewById(R.id.fragment_jhenjhuanbatchdo_edit).setBackgroundColor(Color.GREEN);
                    }
                }
            }
            else {
                // An unpicked line unticks the box, after the clears have run, and resets the
                // background to white.
                final CheckBox chkPICK_FLG_ = chkPICK_FLG;
                chkPICK_FLG.post(new Runnable() {
                    @Override
                    public void run() {
                        chkPICK_FLG_.setChecked(false);
                    }
                });

                if (view != null) {
                    view.setBackgroundColor(Color.WHITE);
                }
                else {
                    getActivity().findViewById(R.id.fragment_jhenjhuanbatchdo_edit).setBackgroundColor(Color.WHITE);
                }
            }

            // Any of the four batch control flags or sSRN_CONT_FLG set to "Y" ticks the batch box
            // and enables btnBATCH, which is the only way into showBatch.
            if ("Y".equals(this.bill.m_Line.sBATCH1_CONT_FLG) ||
                    "Y".equals(this.bill.m_Line.sBATCH2_CONT_FLG) ||
                    "Y".equals(this.bill.m_Line.sBATCH3_CONT_FLG) ||
                    "Y".equals(this.bill.m_Line.sBATCH4_CONT_FLG) ||
                    "Y".equals(this.bill.m_Line.sSRN_CONT_FLG)) {
                final CheckBox chkBATCH_FLG_ = chkBATCH_FLG;
                chkBATCH_FLG.post(new Runnable() {
                    @Override
                    public void run() {
                        chkBATCH_FLG_.setChecked(true);
                    }
                });

                btnBATCH.setEnabled(true);
            }
        }
    }

    /**
     * Finds the line for the scanned code: first against the bill itself and then, if the bill has
     * no match, through a server lookup in FindPLUAsyncTask.
     */
    private void findPLU() {
        EditText txtInput = null;

        try {
            txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
            final EditText txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
            String sPLU_ID = txtInput.getText().toString().trim();
            // Enter on an empty input acts as a jump: to the quantity box when a current line
            // exists, otherwise back to the input.
            if ("".equals(sPLU_ID)) {
                if (bill.m_Line != null) {
                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                }
                else {
                    ControlUtil.editTextGetFocus(txtInput);
                }
                return;
            }
            // When bill.findPLU matches, the screen is redrawn from bill.m_Line and the line is
            // flagged as picked with bClick false, so focus can move on to the quantity box.
            if (bill.findPLU(sPLU_ID)) {
                showInfo(null);

                modifyPICK_FLG(true, false);
            }
            else {
                // With no local match, any lookup still running is cancelled, so only the reply to
                // the latest scan is acted on.
                if (findPLUAsyncTask != null) {
                    findPLUAsyncTask.cancel(true);
                }
                findPLUAsyncTask = new FindPLUAsyncTask(sPLU_ID);
                findPLUAsyncTask.execute();
            }
        }
        catch (Exception ex) {
            // Any exception, including one raised by a null bill, is shown as a toast and the
            // input loses focus.
            Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();

            ControlUtil.editTextLostFocus(txtInput);
        }
    }

    /**
     * Validates the typed quantity in order and stops at the first failure, each time showing a
     * message that returns focus to the quantity box.
     */
    private void modifySTK_QTY() {
        final EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        final EditText txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);

        // An empty bill has nothing to change, so focus just returns to the input.
        if (this.bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        final String sSTK_QTY = txtSTK_QTY.getText().toString().trim();

        if ("".equals(sSTK_QTY)) {
            String message = getString(R.string.string_message_input_qty);
            MessageUtil.showInfoMessage(getActivity(), message, txtSTK_QTY);
            return;
        }

        // Length is checked before parsing, so an overlong string never reaches BigDecimal; the
        // check counts characters, including any sign or decimal point.
        if (sSTK_QTY.length() >= EpbConstant.QTY_MAX_LENGTH) {
            String message = getString(R.string.string_message_number_too_large);
            MessageUtil.showInfoMessage(getActivity(), message, txtSTK_QTY);
            return;
        }

        BigDecimal dSTK_QTY = BigDecimal.ZERO;
        try {
            // new BigDecimal rejects text such as "1,5" or "abc" with an exception, which becomes
            // the correct-number message.
            dSTK_QTY = new BigDecimal(sSTK_QTY);
        }
        catch (Exception e) {
            String message = getString(R.string.string_message_correct_number);
            MessageUtil.showInfoMessage(getActivity(), message, txtSTK_QTY);
            return;
        }

        // Zero passes and only negatives are refused: "-1" is rejected while "0" is accepted.
        if (dSTK_QTY.compareTo(BigDecimal.ZERO) < 0) {
            String message = getString(R.string.string_message_qty_zero);
            MessageUtil.showInfoMessage(getActivity(), message, txtSTK_QTY);
            return;
        }

        if (dSTK_QTY.compareTo(EpbConstant.QTY_MAX_VALUE) > 0) {
            String message = getString(R.string.string_message_number_too_large);
            MessageUtil.showInfoMessage(getActivity(), message, txtSTK_QTY);
            return;
        }

        // An unchanged value sends nothing. compareTo ignores scale, so typing 4.0 over a stored 4
        // counts as unchanged.
        if (bill.m_Line.dSTK_QTY.compareTo(dSTK_QTY) == 0) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        // The quantity may not exceed the line's source quantity: with a source of 4, typing 5
        // shows the over-quantity message followed by [4].
        if (dSTK_QTY.compareTo(bill.m_Line.dSRC_STK_QTY) > 0) {
            final String message = getString(R.string.string_message_over_qty) + " [" + bill.m_Line.dSRC_STK_QTY + "]";
            MessageUtil.showInfoMessage(getActivity(), message, txtSTK_QTY);
            return;
        }

        // Only a value that passed every check reaches the server, and any earlier quantity task
        // is cancelled first.
        if (modifyQtyAsyncTask != null) {
            modifyQtyAsyncTask.cancel(true);
        }
        modifyQtyAsyncTask = new ModifyQtyAsyncTask(dSTK_QTY);
        modifyQtyAsyncTask.execute();
    }

    /**
     * Sets the current line's pick flag to match isCheck. bClick tells a checkbox click apart from
     * a scan, which decides where focus lands afterwards.
     */
    private void modifyPICK_FLG(boolean isCheck, boolean bClick) {
        final EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        final EditText txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);

        // With no lines there is nothing to flag, so nothing is sent.
        if (bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        // Flag already in the requested state: only move focus
        if (("Y".equals(bill.m_Line.sPICK_FLG) && isCheck) || ("N".equals(bill.m_Line.sPICK_FLG) && !isCheck)) {
            // The scanned code is cleared so the next scan starts from an empty input, even though
            // no request is needed.
            txtInput.setText("");

            // Focus goes to the quantity box only for a scan while bSCAN_FLG is off; a click, or
            // bSCAN_FLG on, keeps focus on the input for the next scan.
            if (!bSCAN_FLG && !bClick) {
                ControlUtil.editTextGetFocus(txtSTK_QTY);
            }
            else {
                ControlUtil.editTextGetFocus(txtInput);
            }
            return;
        }

        // Reached when the stored flag differs from the request, which includes a stored flag that
        // is neither "Y" nor "N"; any earlier pick task is cancelled first.
        if (modifyPICK_FLGAsyncTask != null) {
            modifyPICK_FLGAsyncTask.cancel(true);
        }
        modifyPICK_FLGAsyncTask = new ModifyPICK_FLGAsyncTask(isCheck, bClick);
        modifyPICK_FLGAsyncTask.execute();
    }

    /**
     * Saves the remark for the current line, but only when it changed.
     */
    private void modifyREMARK() {
        final EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        final EditText txtREMARK = (EditText) getActivity().findViewById(R.id.txtREMARK);

        if (bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        // The text is not trimmed, so adding only a trailing space counts as a change and is sent,
        // while an identical remark sends nothing.
        String REMARK = txtREMARK.getText().toString();
        if (REMARK.equals(bill.m_Line.sREMARK)) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        if (modifyRemarkAsyncTask != null) {
            modifyRemarkAsyncTask.cancel(true);
        }
        modifyRemarkAsyncTask = new ModifyRemarkAsyncTask(REMARK);
        modifyRemarkAsyncTask.execute();
    }

    /**
     * Asks for confirmation, then on Yes cancels any earlier undo task and starts UndoAsyncTask
     * for the whole bill.
     */
    private void undo() {
        String title = getString(R.string.string_information);

        String msg = getString(R.string.string_message_want_undo);
        String yes = getString(R.string.string_yes);
        String no = getString(R.string.string_no);

        new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(msg).setIcon(R.drawable.question)
                .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (undoAsyncTask != null) {
                            undoAsyncTask.cancel(true);
                        }
                        undoAsyncTask = new UndoAsyncTask(bill);
                        undoAsyncTask.execute();
                    }
                }).setNegativeButton(no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    private void showString(String title) {
        // Opens StringFragment with the given title in the same container, with a back-stack entry
        // so Back returns here.
        StringFragment controlFragment = StringFragment.newInstance(this.epbApplication, title);
        FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.replace(R.id.jhenjhuanbatchdoActivityRelativeLayout, controlFragment, "stringFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    private void setEnablement(boolean enabled) {
    }

    /**
     * Looks up a PLU on the server when the bill has no local match, then maps the returned row to
     * a bill line by its stock id and attributes.
     */
    private class FindPLUAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sPLU_ID;

        private FindPLUAsyncTask(String sPLU_ID) {
            this.sPLU_ID = sPLU_ID;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // The query is sent as text to the getData endpoint, and its result rows come back
                // under data.item.
                String url = epbApplication.m_epbSetting.m_url + "getData";

                // Selects rows of PLUMASALL that have the user's org id or no org, and the given
                // PLU id. Each single quote in both values is doubled so it stays inside the SQL
                // string literal: A'B becomes A''B.
                String sql = "select * from PLUMASALL where (ORG_ID = '"
                        + epbApplication.m_epbInfo.m_epbUser.orgId.replaceAll("'", "''") + "' or ORG_ID is null) "
                        + "and PLU_ID = '" + sPLU_ID.replaceAll("'", "''") + "'";

                JSONObject jsonObject = new JSONObject();
                JSONObject jsonObjectData = new JSONObject();
                jsonObjectData.put("sql", sql);
                jsonObject.put("data", jsonObjectData);

                String jsonString = jsonObject.toString();
                String message = HttpClient.invoke(url, jsonString);

                String status = null;

                // A null or empty reply becomes an "F" result carrying the network message, so
                // onPostExecute needs only one failure path.
                if (null == message || "".equals(message)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
                else {
                    // status and message are read through EpbFunction.getString, and the whole
                    // reply is kept in object for onPostExecute. A missing key makes
                    // JSONObject.getString throw, which the catch below turns into an "F" result.
                    JSONObject jsonObjectM = new JSONObject(message);
                    status = EpbFunction.getString(jsonObjectM.getString("status"));
                    message = EpbFunction.getString(jsonObjectM.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jsonObjectM;
                    return epbReturnObject;
                }
            }
            catch (Throwable ex) {
                // Any Throwable, including a JSON parse failure, ends as an "F" result carrying
                // the exception's message, which can be null.
                String message = ex.getMessage();

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            // A progress dialog covers the screen until onPostExecute dismisses it.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            EditText txtInput = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                // Only status "S" counts as success; any other status, including one produced by
                // the catch in doInBackground, is shown as a toast.
                if (!"S".equals(epbReturnObject.status)) {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtInput);
                }
                else {
                    JSONObject jsonObject = (JSONObject) epbReturnObject.object;
                    JSONObject jsonObjectData = jsonObject.getJSONObject("data");
                    JSONArray jsonArrayItem = jsonObjectData.getJSONArray("item");
                    // An empty item array means the server knows no PLU with that code.
                    if (jsonArrayItem.length() < 1) {
                        String message = getString(R.string.string_message_no_find_item);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtInput);
                        return;
                    }

                    // Only the first row is used. bill.findSTK matches a line on its STK_ID and
                    // STKATTR1 to STKATTR5, each of which defaults to an empty string when absent.
                    JSONObject jsonObjectItem = jsonArrayItem.getJSONObject(0);
                    String STK_ID = jsonObjectItem.optString("STK_ID", "");
                    String STKATTR1 = jsonObjectItem.optString("STKATTR1", "");
                    String STKATTR2 = jsonObjectItem.optString("STKATTR2", "");
                    String STKATTR3 = jsonObjectItem.optString("STKATTR3", "");
                    String STKATTR4 = jsonObjectItem.optString("STKATTR4", "");
                    String STKATTR5 = jsonObjectItem.optString("STKATTR5", "");

                    // A match redraws and flags the line as picked, exactly as a local match does
                    // in findPLU; otherwise the user is told that no line in this bill carries
                    // that item.
                    if (bill.findSTK(STK_ID, STKATTR1, STKATTR2, STKATTR3, STKATTR4, STKATTR5)) {
                        showInfo(null);

                        modifyPICK_FLG(true, false);
                    }
                    else {
                        String message = getString(R.string.string_message_no_match_item);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                }
            }
            catch (Exception ex) {
                // The progress dialog is dismissed here too, because the exception can occur
                // before the dismiss in the try block runs.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                if (txtInput != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            }
            finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Saves a new picked quantity for the current line through the executes endpoint, which takes
     * several statements in one request.
     */
    private class ModifyQtyAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final BigDecimal qty;

        private ModifyQtyAsyncTask(BigDecimal qty) {
            this.qty = qty;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "executes";

                // The bill builds the statements from the quantity before anything is sent; the
                // matching completeModifyBATCH1_STK_QTY runs only after the server answers "S".
                String[] sqls = bill.startModifyBATCH1_STK_QTY(this.qty);

                JSONObject jsonObject = new JSONObject();
                JSONObject jsonObjectData = new JSONObject();

                JSONObject jsonObjectSql = null;
                JSONArray jsonArraySql = new JSONArray();
                int iSize = sqls.length;
                // Each statement is wrapped with a 1-based index in array order, so three
                // statements get indexes 1, 2 and 3.
                for (int i = 0; i < iSize; i++) {
                    jsonObjectSql = new JSONObject();
                    jsonObjectSql.put("sql", sqls[i]);
                    jsonObjectSql.put("index", i + 1);
                    jsonArraySql.put(jsonObjectSql);
                }

                jsonObjectData.put("sqls", jsonArraySql);
                jsonObject.put("data", jsonObjectData);

                String jsonString = jsonObject.toString();
                String message = HttpClient.invoke(url, jsonString);

                String status = null;

                // Reply handling is the same as in FindPLUAsyncTask: an empty reply or any
                // Throwable becomes "F", and otherwise the server's status and message are passed
                // on.
                if (null == message || "".equals(message)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
                else {
                    JSONObject jsonObjectM = new JSONObject(message);
                    status = EpbFunction.getString(jsonObjectM.getString("status"));
                    message = EpbFunction.getString(jsonObjectM.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jsonObjectM;
                    return epbReturnObject;
                }
            }
            catch (Throwable ex) {
                String message = ex.getMessage();

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            EditText txtSTK_QTY = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
                // On failure the bill is not completed, and focus returns to the quantity box so
                // the value can be typed again.
                if (!"S".equals(epbReturnObject.status)) {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                    return;
                }

                // After the server succeeds, the bill applies the change. true redraws and returns
                // focus to the scan input; false shows the save-failure message and keeps focus on
                // the quantity box.
                if (bill.completeModifyBATCH1_STK_QTY()) {
                    showInfo(null);
                    ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtInput));
                    return;
                }
                else {
                    String message = getString(R.string.string_message_save_failure);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                    return;
                }
            }
            catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                if (txtSTK_QTY != null) {
                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                }
            }
            finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Saves the current line's remark through the execute endpoint, using one statement from
     * bill.startModifyREMARK and the same start, send and complete order as the quantity task.
     */
    private class ModifyRemarkAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String REMARK;

        private ModifyRemarkAsyncTask(String REMARK) {
            this.REMARK = REMARK;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "execute";

                String sql = bill.startModifyREMARK(this.REMARK);

                JSONObject jsonObject = new JSONObject();
                JSONObject jsonObjectData = new JSONObject();
                jsonObjectData.put("sql", sql);
                jsonObject.put("data", jsonObjectData);

                String jsonString = jsonObject.toString();
                String message = HttpClient.invoke(url, jsonString);

                String status = null;

                if (null == message || "".equals(message)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
                else {
                    JSONObject jsonObjectM = new JSONObject(message);
                    status = EpbFunction.getString(jsonObjectM.getString("status"));
                    message = EpbFunction.getString(jsonObjectM.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jsonObjectM;
                    return epbReturnObject;
                }
            }
            catch (Throwable ex) {
                String message = ex.getMessage();

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            EditText txtREMARK = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                txtREMARK = (EditText) getActivity().findViewById(R.id.txtREMARK);
                // On failure the remark box is focused again, with the typed text still in it.
                if (!"S".equals(epbReturnObject.status)) {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtREMARK);
                    return;
                }

                // completeModifyREMARK runs only after an "S" reply; true redraws and refocuses
                // the input, and false reports a save failure.
                if (bill.completeModifyREMARK()) {
                    showInfo(null);
                    ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtInput));
                    return;
                }
                else {
                    String message = getString(R.string.string_message_save_failure);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtREMARK);
                    return;
                }
            }
            catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                if (txtREMARK != null) {
                    ControlUtil.editTextGetFocus(txtREMARK);
                }
            }
            finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Sends the pick flag change for the current line; the constructor turns isCheck into "Y" or
     * "N".
     */
    private class ModifyPICK_FLGAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sPICK_FLG;
        private final boolean bClick;

        private ModifyPICK_FLGAsyncTask(boolean isCheck, boolean bClick) {
            if (isCheck) {
                this.sPICK_FLG = "Y";
            }
            else {
                this.sPICK_FLG = "N";
            }
            this.bClick = bClick;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "execute";

                // Both this call and completeModifyPICK_FLG in onPostExecute take bill.m_Line, so
                // each acts on whichever line is current at the moment it runs.
                String sql = bill.startModifyPICK_FLG(bill.m_Line, sPICK_FLG);

                JSONObject jsonObject = new JSONObject();
                JSONObject jsonObjectData = new JSONObject();
                jsonObjectData.put("sql", sql);
                jsonObject.put("data", jsonObjectData);

                String jsonString = jsonObject.toString();
                String message = HttpClient.invoke(url, jsonString);

                String status = null;

                if (null == message || "".equals(message)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
                else {
                    JSONObject jsonObjectM = new JSONObject(message);
                    status = EpbFunction.getString(jsonObjectM.getString("status"));
                    message = EpbFunction.getString(jsonObjectM.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jsonObjectM;
                    return epbReturnObject;
                }
            }
            catch (Throwable ex) {
                String message = ex.getMessage();

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            EditText txtInput = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                EditText txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
                // On failure the screen is redrawn, which puts a checkbox the user toggled back to
                // the flag the bill still holds.
                if (!"S".equals(epbReturnObject.status)) {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    showInfo(null);
                    ControlUtil.editTextGetFocus(txtInput);
                    return;
                }

                // After success the bill applies the flag. The redraw then recolours the
                // background, the input is cleared, and focus follows the same bSCAN_FLG and
                // bClick rule as modifyPICK_FLG.
                if (bill.completeModifyPICK_FLG(bill.m_Line)) {
                    showInfo(null);

                    txtInput.setText("");
                    if (!bSCAN_FLG && !bClick) {
                        ControlUtil.editTextGetFocus(txtSTK_QTY);
                    }
                    else {
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                }
                else {
                    // A false completion is also redrawn, so the screen matches the bill, and is
                    // then reported as a save failure.
                    showInfo(null);
                    String message = getString(R.string.string_message_save_failure);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtInput);
                }
            }
            catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                if (txtInput != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            }
            finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Completes the whole bill on the server through completeHH7B, after complete() has checked
     * the picked lines.
     */
    private class CompleteAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final HH7_MAS hh7MasBill;

        private CompleteAsyncTask(HH7_MAS hh7MasBill) {
            this.hh7MasBill = hh7MasBill;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "completeHH7B";

                JSONObject jsonObject = new JSONObject();
                JSONObject jsonObjectData = new JSONObject();
                // The request type is chosen from the fragment's sAPP_CODE: HADOJJ, HAFGRJJ and
                // HAJOBJJ each have their own type, and any other code, including an empty one,
                // falls through to COMPLETE_HH7MATIJJ. The appCode field sent below comes from the
                // bill, not from this field.
                if("HADOJJ".equals(sAPP_CODE)){
                    jsonObjectData.put("type", "COMPLETE_HH7DOJJ");
                }else if("HAFGRJJ".equals(sAPP_CODE)){
                    jsonObjectData.put("type", "COMPLETE_HH7FGRJJ");
                }else if("HAJOBJJ".equals(sAPP_CODE)){
                    jsonObjectData.put("type", "COMPLETE_HH7JOBJJ");
                }else{
                    jsonObjectData.put("type", "COMPLETE_HH7MATIJJ");
                }
                // The bill is identified by its sREC_KEY, and the logged-in user id is sent along
                // with it.
                jsonObjectData.put("recKey", this.hh7MasBill.sREC_KEY);
                jsonObjectData.put("appCode", this.hh7MasBill.sAPP_CODE);
                jsonObjectData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                jsonObject.put("data", jsonObjectData);

                String jsonString = jsonObject.toString();
                String message = HttpClient.invoke(url, jsonString);

                String status = null;

                if (null == message || "".equals(message)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    // Unlike the other tasks, the empty-reply message here is a fixed English
                    // string rather than a string resource.
                    epbReturnObject.message = "No get return value";
                    return epbReturnObject;
                }
                else {
                    JSONObject jsonObjectM = new JSONObject(message);
                    status = EpbFunction.getString(jsonObjectM.getString("status"));
                    message = EpbFunction.getString(jsonObjectM.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jsonObjectM;
                    return epbReturnObject;
                }
            }
            catch (Throwable ex) {
                String message = ex.getMessage();

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                final EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                // On failure the server message is shown in a dialog whose OK returns focus to the
                // input, and the bill stays on screen.
                if (!"S".equals(epbReturnObject.status)) {
                    String title = getString(R.string.string_information);
                    new AlertDialog.Builder(getActivity()).setTitle(title)
                            .setMessage(epbReturnObject.message).setIcon(R.drawable.info)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ControlUtil.editTextGetFocus(txtInput);
                                }
                            }).create().show();
                }
                else {
                    // On success a dialog is shown, and only its OK pops this screen off the back
                    // stack.
                    String msg = getString(R.string.string_success);
                    String title = getString(R.string.string_information);
                    new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(msg).setIcon(R.drawable.info)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    FragmentManager fragmentManager = getActivity().getFragmentManager();
                                    fragmentManager.popBackStack();
                                }
                            }).create().show();
                }
            }
            catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                // txtInput from the try block is out of scope here, so the input is looked up
                // again through the activity.
                EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                if (txtInput != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            }
            finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Undoes the bill on the server through completeHH7 with type UNDO_HH7MAS. Unlike completion,
     * it also sends the application's charset and needs no local check first.
     */
    private class UndoAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final HH7_MAS hh7MasBill;

        private UndoAsyncTask(HH7_MAS hh7MasBill) {
            this.hh7MasBill = hh7MasBill;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "completeHH7";

                JSONObject jsonObject = new JSONObject();
                JSONObject jsonObjectData = new JSONObject();
                jsonObjectData.put("type", "UNDO_HH7MAS");
                jsonObjectData.put("recKey", this.hh7MasBill.sREC_KEY);
                jsonObjectData.put("appCode", this.hh7MasBill.sAPP_CODE);
                jsonObjectData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                jsonObjectData.put("charset", epbApplication.charset);
                jsonObject.put("data", jsonObjectData);

                String jsonString = jsonObject.toString();
                String message = HttpClient.invoke(url, jsonString);

                String status = null;

                if (null == message || "".equals(message)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
                else {
                    JSONObject jsonObjectM = new JSONObject(message);
                    status = EpbFunction.getString(jsonObjectM.getString("status"));
                    message = EpbFunction.getString(jsonObjectM.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jsonObjectM;
                    return epbReturnObject;
                }
            }
            catch (Throwable ex) {
                String message = ex.getMessage();

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            EditText txtInput = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                // On failure the server message is shown as a toast and the unchanged bill is
                // redrawn.
                if (!"S".equals(epbReturnObject.status)) {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    showInfo(null);
                    ControlUtil.editTextGetFocus(txtInput);
                }
                else {
                    // On success the screen is left at once with a toast, with no dialog to
                    // acknowledge as completion has.
                    String message = getString(R.string.string_success);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    FragmentManager fragmentManager = getActivity().getFragmentManager();
                    fragmentManager.popBackStack();
                }
            }
            catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                if (txtInput != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            }
            finally {
                setEnablement(true);
            }
        }
    }
}
