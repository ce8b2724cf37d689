/*
 * Drives one screen for working through the lines of an HH7_MAS bill. Scanning a PLU picks a
 * matching line and adds one unit to it. Typed quantities, a remark, a pick checkbox and a date
 * chosen in a picker each update the current line. Every edit follows the same path: a local
 * check, then an AsyncTask whose background step gets SQL from a bill.startX method and posts it
 * as JSON, then bill.completeX and showInfo to redraw, but only on status "S". The bill's current
 * line, m_Line, is the shared state that the navigation buttons move and every edit acts on, while
 * complete and undo send the whole bill to the server and leave the screen when it succeeds.
 */
package com.bririren.epb_handheld.grposj;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.ControlUtil;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.entity.HH7_LINE;
import com.bririren.epb_handheld.entity.HH7_MAS;
import com.bririren.epb_handheld.epbapp.EpbApplication;
import com.bririren.epb_handheld.lov.StringFragment;

import java.math.BigDecimal;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the bill and its shelf-life flag in fields that newInstance sets directly rather than in
 * the arguments bundle, so after recreation they come back only through onSaveInstanceState and
 * onCreate. Each kind of server action keeps its own task field, so a new request of one kind
 * cancels the one of that kind still in flight. Tasks of different kinds never cancel each other.
 */
public class GrposjEditFragment extends Fragment implements View.OnClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Bundle keys under which onSaveInstanceState stores the bill and the shelf-life flag, and
     * under which onCreate reads them back.
     */
    private static final String KEY_BILL = "BILL";
    private static final String KEY_SHELFLIFE = "SHELFLIFE";

    private String mParam1;
    private String mParam2;

    /**
     * The host activity, set in onAttach and cleared in onDetach; it is null while detached, which
     * onButtonPressed checks before forwarding.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Supplies the server base URL, the charset sent with every request, the pick-flag setting and
     * the logged-in user. onCreate takes it from the activity's application when newInstance did
     * not set it.
     */
    private EpbApplication epbApplication;
    /**
     * The bill being edited. Its m_Line is the current line that showInfo displays and every
     * modify method changes, and m_Line_List holds the lines that the navigation buttons walk
     * through.
     */
    private HH7_MAS bill;
    /**
     * When true, lines of type "S" whose default bin id is neither empty nor "0" need a date. For
     * such lines the warranty button turns red and opens the date picker, and complete refuses to
     * go on while any of them has an empty sBIN_ID.
     */
    private boolean bSHELFLIFE = false;

    /**
     * One field per request kind. Before starting a task of a kind, the calling method cancels the
     * stored one with cancel(true), and AsyncTask then calls onCancelled instead of onPostExecute
     * for it, so only the latest result of that kind reaches the screen.
     */
    private FindPLUAsyncTask findPLUAsyncTask = null;
    private ModifyUOM_QTYAsyncTask modifyUOM_QTYAsyncTask = null;
    private ModifyCHANGE_QTYAsyncTask modifyCHANGE_QTYAsyncTask = null;
    private ModifyUOM_QTY_PICK_FLGAsyncTask modifyUOM_QTY_PICK_FLGAsyncTask = null;
    private ModifyBIN_IDAsyncTask modifyBIN_IDAsyncTask = null;
    private ModifyRemarkAsyncTask modifyRemarkAsyncTask = null;
    private ModifyPICK_FLGAsyncTask modifyPICK_FLGAsyncTask = null;
    private CompleteAsyncTask completeAsyncTask = null;
    private UndoAsyncTask undoAsyncTask = null;

    public GrposjEditFragment() {
    }

    /**
     * The arguments bundle stays empty and the three values go straight into fields. A fragment
     * rebuilt by the system through the no-argument constructor does not get them back, which is
     * why onSaveInstanceState and onCreate save and restore the bill and the flag.
     */
    public static GrposjEditFragment newInstance(EpbApplication epbApplication, HH7_MAS bill, boolean bSHELFLIFE) {
        GrposjEditFragment fragment = new GrposjEditFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.epbApplication = epbApplication;
        fragment.bill = bill;
        fragment.bSHELFLIFE = bSHELFLIFE;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only a recreated fragment receives saved state. The flag is read with the current field
        // value as the fallback, so a bundle without that key leaves the field unchanged.
        if (savedInstanceState != null) {
            this.bill = (HH7_MAS) savedInstanceState.getSerializable(KEY_BILL);
            this.bSHELFLIFE = savedInstanceState.getBoolean(KEY_SHELFLIFE, this.bSHELFLIFE);
        }
        // newInstance sets this field directly, so it is null only when the system rebuilt the
        // fragment with the no-argument constructor; the application object is then looked up from
        // the host activity.
        if (null == this.epbApplication) {
            this.epbApplication = (EpbApplication) getActivity().getApplication();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.grposj_fragment_edit, container, false);

        // This is the scan field. Select-all on focus lets the next scan replace the previous code
        // instead of appending to it, and the field takes focus at once so input goes there first.
        EditText txtInput = (EditText) rootView.findViewById(R.id.txtInput);
        txtInput.setSelectAllOnFocus(true);
        ControlUtil.editTextGetFocus(txtInput);
        txtInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Runs the lookup for the soft keyboard's send or done action, or for an Enter key
                // release delivered with the action. Returning true marks the event as handled so
                // no other default handling follows.
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE || (null != event && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {
                    findPLU();
                    return true;
                }
                return false;
            }
        });
        // Catches Enter that arrives as a plain key event rather than as an editor action. Acting
        // only on ACTION_UP ignores the matching key-down, so one press starts one lookup from
        // this listener.
        txtInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    findPLU();
                    return true;
                }
                return false;
            }
        });

        // Read-only display fields; showInfo fills them from the current line each time it runs.
        EditText txtSTK_ID = (EditText) rootView.findViewById(R.id.txtSTK_ID);
        ControlUtil.setEditTextEnable(txtSTK_ID, false);

        EditText txtMODEL = (EditText) rootView.findViewById(R.id.txtMODEL);
        ControlUtil.setEditTextEnable(txtMODEL, false);

        EditText txtNAME = (EditText) rootView.findViewById(R.id.txtNAME);
        ControlUtil.setEditTextEnable(txtNAME, false);
        txtNAME.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });

        // A unit quantity typed here is sent through modifyUOM_QTY on Enter or done. That method
        // checks the value against the line's allowed total before any request is made.
        EditText txtUOM_QTY = (EditText) rootView.findViewById(R.id.txtUOM_QTY);
        txtUOM_QTY.setSelectAllOnFocus(true);
        txtUOM_QTY.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE || (null != event && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {
                    modifyUOM_QTY();
                    return true;
                }
                return false;
            }
        });
        txtUOM_QTY.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    modifyUOM_QTY();
                    return true;
                }
                return false;
            }
        });

        // Same wiring as the unit quantity, but for the loose quantity that modifyCHANGE_QTY adds
        // on top of units times the unit ratio.
        EditText txtCHANGE_QTY = (EditText) rootView.findViewById(R.id.txtCHANGE_QTY);
        txtCHANGE_QTY.setSelectAllOnFocus(true);
        txtCHANGE_QTY.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE || (null != event && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {
                    modifyCHANGE_QTY();
                    return true;
                }
                return false;
            }
        });
        txtCHANGE_QTY.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    modifyCHANGE_QTY();
                    return true;
                }
                return false;
            }
        });

        EditText txtUOM = (EditText) rootView.findViewById(R.id.txtUOM);
        ControlUtil.setEditTextEnable(txtUOM, false);

        EditText txtSTK_QTY = (EditText) rootView.findViewById(R.id.txtSTK_QTY);
        ControlUtil.setEditTextEnable(txtSTK_QTY, false);

        EditText txtUOM_ID = (EditText) rootView.findViewById(R.id.txtUOM_ID);
        ControlUtil.setEditTextEnable(txtUOM_ID, false);

        EditText txtSRC_STK_QTY = (EditText) rootView.findViewById(R.id.txtSRC_STK_QTY);
        ControlUtil.setEditTextEnable(txtSRC_STK_QTY, false);

        EditText txtWARRANTY = (EditText) rootView.findViewById(R.id.txtWARRANTY);
        ControlUtil.setEditTextEnable(txtWARRANTY, false);

        // The remark field is disabled here. Its Enter and editor-action handlers route to
        // modifyREMARK whenever the field does take input.
        EditText txtREMARK = (EditText) rootView.findViewById(R.id.txtREMARK);
        ControlUtil.setEditTextEnable(txtREMARK, false);
        txtREMARK.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE || (null != event && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {
                    modifyREMARK();
                    return true;
                }
                return false;
            }
        });
        txtREMARK.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    modifyREMARK();
                    return true;
                }
                return false;
            }
        });

        // All buttons and the pick checkbox share this fragment's onClick, which dispatches on the
        // view id.
        Button btnFirst = (Button) rootView.findViewById(R.id.btnFirst);
        btnFirst.setOnClickListener(this);

        Button btnPrevious = (Button) rootView.findViewById(R.id.btnPrevious);
        btnPrevious.setOnClickListener(this);

        Button btnNext = (Button) rootView.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(this);

        Button btnLast = (Button) rootView.findViewById(R.id.btnLast);
        btnLast.setOnClickListener(this);

        Button btnComplete = (Button) rootView.findViewById(R.id.btnComplete);
        btnComplete.setOnClickListener(this);

        Button btnUndo = (Button) rootView.findViewById(R.id.btnUndo);
        btnUndo.setOnClickListener(this);

        Button btnDetail = (Button) rootView.findViewById(R.id.btnDetail);
        btnDetail.setOnClickListener(this);

        Button btnBack = (Button) rootView.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        Button btnWARRANTY = (Button)rootView.findViewById(R.id.btnWARRANTY);
        btnWARRANTY.setOnClickListener(this);

        CheckBox chkPICK_FLG = (CheckBox) rootView.findViewById(R.id.chkPICK_FLG);
        chkPICK_FLG.setOnClickListener(this);
        // The pick checkbox can be toggled by hand only when the pick-flag setting allows it;
        // otherwise it only reflects the stored flag.
        chkPICK_FLG.setEnabled(epbApplication.m_epbSetting.pickFlg);

        // Passes rootView because the freshly inflated views are not yet part of the activity, so
        // the activity-wide lookup that later showInfo(null) calls use would not find them at this
        // point.
        showInfo(rootView);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Keeps the bill and the flag across recreation, since they were never put into the
        // arguments. For putSerializable to work, HH7_MAS must be Serializable.
        savedInstanceState.putSerializable(KEY_BILL, this.bill);
        savedInstanceState.putBoolean(KEY_SHELFLIFE, this.bSHELFLIFE);
    }

    /**
     * Forwards a URI to the host activity while attached; while detached it does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity has to implement the listener. Any other host fails here with a
        // RuntimeException at attach time rather than later.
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
        // Cleared so that onButtonPressed stops forwarding once the fragment leaves its activity.
        mListener = null;
    }

    /**
     * The contract the host activity must fulfil; onButtonPressed is the only caller shown here.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id. A CheckBox has already flipped its checked state by the time its
        // click listener runs, so isChecked gives the state the user just asked for.
        int id = view.getId();
        if (id == R.id.btnBack) {
            back();
        } else if (id == R.id.btnFirst) {
            first();
        } else if (id == R.id.btnPrevious) {
            previous();
        } else if (id == R.id.btnNext) {
            next();
        } else if (id == R.id.btnLast) {
            last();
        } else if (id == R.id.btnWARRANTY) {
            warranty();
        } else if (id == R.id.chkPICK_FLG) {
            // The checkbox is found in the activity rather than taken from the view parameter;
            // both refer to the widget with the same id.
            CheckBox chkPICK_FLG = (CheckBox) getActivity().findViewById(R.id.chkPICK_FLG);
            modifyPICK_FLG(chkPICK_FLG.isChecked());
        } else if (id == R.id.btnComplete) {
            complete();
        } else if (id == R.id.btnUndo) {
            undo();
        } else if (id == R.id.btnDetail) {
            detail();
        }
    }

    /**
     * Asks for confirmation before leaving. Yes pops the back stack and No only dismisses the
     * dialog; because the dialog is not cancelable, touching outside it or pressing back does not
     * close it.
     */
    private void back() {
        String title = getString(R.string.string_information);
        String message = getString(R.string.string_message_back);
        String btnYesString = getString(R.string.string_yes);
        String btnNoString = getString(R.string.string_no);
        new AlertDialog.Builder(getActivity()).setCancelable(false).setTitle(title).setMessage(message).setIcon(R.drawable.question).setPositiveButton(btnYesString, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Pops the top of the activity's back stack, returning to the screen that was
                // shown before this one was added.
                getActivity().getFragmentManager().popBackStack();
            }
        }).setNegativeButton(btnNoString, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }

    /**
     * first, previous, next and last each move the bill's current line through the matching
     * HH7_MAS method and then redraw from the activity's views. With no bill they do nothing, and
     * where the cursor stops at either end is decided by those methods.
     */
    private void first() {
        if (null == bill) {
            return;
        }
        bill.fDetail_GetDtl_First();
        showInfo(null);
    }

    private void previous() {
        if (null == bill) {
            return;
        }
        bill.fDetail_GetDtl_Previous();
        showInfo(null);
    }

    private void next() {
        if (null == bill) {
            return;
        }
        bill.fDetail_GetDtl_Next();
        showInfo(null);
    }

    private void last() {
        if (null == bill) {
            return;
        }
        bill.fDetail_GetDtl_Last();
        showInfo(null);
    }

    /**
     * Replaces the activity's container with the detail fragment for the same bill, tagged
     * "detailFragment". Because the transaction is on the back stack, back returns here; this
     * fragment's view is then rebuilt and onCreateView calls showInfo again, so the display shows
     * the current line.
     */
    private void detail() {
        GrposjDetailFragment fragment = GrposjDetailFragment.newInstance(epbApplication, bill);
        FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.replace(R.id.grposjActivityRelativeLayout, fragment, "detailFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Redraws everything from bill in two phases. Every field is first cleared synchronously. The
     * current line's values are then set in Runnables posted to each view, which run on a later
     * pass of the UI message queue and read bill.m_Line at that moment, not when they were posted.
     * With rootView null the views come from the activity, so the fragment must be attached with
     * its view in place.
     */
    private void showInfo(View rootView) {
        final Button btnWARRANTY;
        final TextView lblSRC_DOC_ID;
        final TextView lblQTYINFO;
        final TextView lblINDEX;
        final EditText txtSTK_ID;
        final EditText txtMODEL;
        final EditText txtNAME;
        final EditText txtUOM_QTY;
        final EditText txtCHANGE_QTY;
        final EditText txtUOM;
        final EditText txtSTK_QTY;
        final EditText txtSRC_STK_QTY;
        final EditText txtUOM_ID;
        final EditText txtREMARK;
        final EditText txtWARRANTY;
        final CheckBox chkPICK_FLG;

        // During onCreateView the views exist only under rootView. Every later call passes null
        // and finds the views in the activity instead.
        if (null != rootView) {
            btnWARRANTY = (Button)rootView.findViewById(R.id.btnWARRANTY);
            lblSRC_DOC_ID = (TextView) rootView.findViewById(R.id.lblSRC_DOC_ID);
            lblQTYINFO = (TextView) rootView.findViewById(R.id.lblQTYINFO);
            lblINDEX = (TextView) rootView.findViewById(R.id.lblINDEX);
            txtSTK_ID = (EditText) rootView.findViewById(R.id.txtSTK_ID);
            txtMODEL = (EditText) rootView.findViewById(R.id.txtMODEL);
            txtNAME = (EditText) rootView.findViewById(R.id.txtNAME);
            txtUOM_QTY = (EditText) rootView.findViewById(R.id.txtUOM_QTY);
            txtCHANGE_QTY = (EditText) rootView.findViewById(R.id.txtCHANGE_QTY);
            txtUOM = (EditText) rootView.findViewById(R.id.txtUOM);
            txtSTK_QTY = (EditText) rootView.findViewById(R.id.txtSTK_QTY);
            txtSRC_STK_QTY = (EditText) rootView.findViewById(R.id.txtSRC_STK_QTY);
            txtUOM_ID = (EditText) rootView.findViewById(R.id.txtUOM_ID);
            txtREMARK = (EditText) rootView.findViewById(R.id.txtREMARK);
            txtWARRANTY = (EditText) rootView.findViewById(R.id.txtWARRANTY);
            chkPICK_FLG = (CheckBox) rootView.findViewById(R.id.chkPICK_FLG);
        } else {
            btnWARRANTY = (Button) getActivity().findViewById(R.id.btnWARRANTY);
            lblSRC_DOC_ID = (TextView) getActivity().findViewById(R.id.lblSRC_DOC_ID);
            lblQTYINFO = (TextView) getActivity().findViewById(R.id.lblQTYINFO);
            lblINDEX = (TextView) getActivity().findViewById(R.id.lblINDEX);
            txtSTK_ID = (EditText) getActivity().findViewById(R.id.txtSTK_ID);
            txtMODEL = (EditText) getActivity().findViewById(R.id.txtMODEL);
            txtNAME = (EditText) getActivity().findViewById(R.id.txtNAME);
            txtUOM_QTY = (EditText) getActivity().findViewById(R.id.txtUOM_QTY);
            txtCHANGE_QTY = (EditText) getActivity().findViewById(R.id.txtCHANGE_QTY);
            txtUOM = (EditText) getActivity().findViewById(R.id.txtUOM);
            txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
            txtSRC_STK_QTY = (EditText) getActivity().findViewById(R.id.txtSRC_STK_QTY);
            txtUOM_ID = (EditText) getActivity().findViewById(R.id.txtUOM_ID);
            txtREMARK = (EditText) getActivity().findViewById(R.id.txtREMARK);
            txtWARRANTY = (EditText) getActivity().findViewById(R.id.txtWARRANTY);
            chkPICK_FLG = (CheckBox) getActivity().findViewById(R.id.chkPICK_FLG);
        }

        // Resets to the neutral state first, so a line without the shelf-life condition, or no
        // line at all, never keeps the red of a line shown before it.
        btnWARRANTY.setBackgroundColor(Color.BLUE);
        lblSRC_DOC_ID.setText("");
        lblQTYINFO.setText("");
        lblINDEX.setText("");
        txtSTK_ID.setText("");
        txtMODEL.setText("");
        txtNAME.setText("");
        txtUOM_QTY.setText("");
        txtCHANGE_QTY.setText("");
        txtUOM.setText("");
        txtSTK_QTY.setText("");
        txtSRC_STK_QTY.setText("");
        txtUOM_ID.setText("");
        txtWARRANTY.setText("");
        txtREMARK.setText("");
        chkPICK_FLG.setChecked(false);

        if (null != bill) {
            // A non-empty sREF2 is shown in place of the source document id; a null or empty one
            // falls back to sSRC_DOC_ID.
            if (null != bill.sREF2 && !"".equals(bill.sREF2)) {
                lblSRC_DOC_ID.setText(bill.sREF2);
            } else {
                lblSRC_DOC_ID.setText(bill.sSRC_DOC_ID);
            }
            // Picked total over source total for the whole bill; for example, 7 picked of 12 shows
            // "7/12".
            lblQTYINFO.setText(bill.dPICK_STK_QTY_TOTAL + "/" + bill.dSRC_STK_QTY_TOTAL);
            // Shows position, line count and picked items. indexOf is zero-based, hence the + 1:
            // with the current line third of five lines and two items picked, the label reads "3/5
            // [2]".
            lblINDEX.setText(bill.m_Line_List.indexOf(bill.m_Line) + 1 + "/" + bill.m_Line_List.size() + " [" + bill.iPICK_ITEM_TOTAL + "]");
        }
        if (null != bill && null != bill.m_Line) {
            // Red marks a line that needs a date: shelf-life mode is on, the line type is "S", and
            // the default bin id is neither empty nor "0". warranty and complete test the same
            // condition, so the three must change together.
            if (bSHELFLIFE && "S".equals(bill.m_Line.sLINE_TYPE) && !"".equals(bill.m_Line.sDEF_BIN_ID) && !"0".equals(bill.m_Line.sDEF_BIN_ID)) {
                btnWARRANTY.setBackgroundColor(Color.RED);
            }

            final EditText txtSTK_ID1 = txtSTK_ID;
            // Values are set through post, so they land on a later UI pass than the synchronous
            // clears above. Each Runnable reads bill.m_Line when it runs, so if the cursor moves
            // before then, the newer line's value is the one shown.
            txtSTK_ID1.post(new Runnable() {
                @Override
                public void run() {
                    txtSTK_ID1.setText(bill.m_Line.sSTK_ID);
                }
            });

            final EditText txtMODEL1 = txtMODEL;
            txtMODEL1.post(new Runnable() {
                @Override
                public void run() {
                    // Shows the model and the unit ratio in one field; model M with ratio 6 reads
                    // "M/6".
                    txtMODEL1.setText(bill.m_Line.sMODEL + "/" + bill.m_Line.dUOM_RATIO);
                }
            });

            final EditText txtNAME1 = txtNAME;
            txtNAME1.post(new Runnable() {
                @Override
                public void run() {
                    txtNAME1.setText(bill.m_Line.sNAME);
                }
            });

            final EditText txtUOM_QTY1 = txtUOM_QTY;
            txtUOM_QTY1.post(new Runnable() {
                @Override
                public void run() {
                    txtUOM_QTY1.setText(bill.m_Line.dUOM_QTY.toString());
                }
            });

            final EditText txtUOM1 = txtUOM;
            txtUOM1.post(new Runnable() {
                @Override
                public void run() {
                    // The unit label is a fixed literal and is not taken from the line; the line's
                    // own unit id goes into txtUOM_ID below.
                    txtUOM1.setText("件");
                }
            });

            final EditText txtCHANGE_QTY1 = txtCHANGE_QTY;
            txtCHANGE_QTY1.post(new Runnable() {
                @Override
                public void run() {
                    txtCHANGE_QTY1.setText(bill.m_Line.dCHANGE_QTY.toString());
                }
            });

            final EditText txtSTK_QTY1 = txtSTK_QTY;
            txtSTK_QTY1.post(new Runnable() {
                @Override
                public void run() {
                    txtSTK_QTY1.setText(bill.m_Line.dSTK_QTY.toString());
                }
            });

            final EditText txtSRC_STK_QTY1 = txtSRC_STK_QTY;
            txtSRC_STK_QTY1.post(new Runnable() {
                @Override
                public void run() {
                    txtSRC_STK_QTY1.setText(bill.m_Line.dSRC_STK_QTY.toString());
                }
            });

            final EditText txtUOM_ID1 = txtUOM_ID;
            txtUOM_ID1.post(new Runnable() {
                @Override
                public void run() {
                    txtUOM_ID1.setText(bill.m_Line.sUOM_ID);
                }
            });

            final EditText txtWARRANTY1 = txtWARRANTY;
            txtWARRANTY1.post(new Runnable() {
                @Override
                public void run() {
                    // The warranty field shows sBIN_ID, the same line field that modifyBIN_ID
                    // writes the picked date into.
                    txtWARRANTY1.setText(bill.m_Line.sBIN_ID);
                }
            });

            final EditText txtREMARK1 = txtREMARK;
            txtREMARK1.post(new Runnable() {
                @Override
                public void run() {
                    txtREMARK1.setText(bill.m_Line.sREMARK);
                }
            });

            // Background: yellow when picked with a quantity differing from the source, green when picked and matching, white when not picked
            if ("Y".equals(bill.m_Line.sPICK_FLG)) {
                // The checkbox state is also set from sPICK_FLG, so after a user toggle that the
                // server rejected, a redraw puts the box back to the stored flag.
                final CheckBox chkPICK_FLG1 = chkPICK_FLG;
                chkPICK_FLG1.post(new Runnable() {
                    @Override
                    public void run() {
                        chkPICK_FLG1.setChecked(true);
                    }
                });
                // compareTo ignores scale, so 10 and 10.00 count as matching. For example, picked
                // 8 against source 10 gives yellow, and picked 10 against source 10.0 gives green.
                if (bill.m_Line.dSTK_QTY.compareTo(bill.m_Line.dSRC_STK_QTY) != 0) {
                    if (null != rootView) {
                        rootView.setBackgroundColor(Color.YELLOW);
                    } else {
                        // Without rootView, the fragment's root is found in the activity by its
                        // layout id so that its background can be recoloured.
                        getActivity().findViewById(R.id.fragment_grsj_edit).setBackgroundColor(Color.YELLOW);
                    }
                } else {
                    if (null != rootView) {
                        rootView.setBackgroundColor(Color.GREEN);
                    } else {
                        getActivity().findViewById(R.id.fragment_grsj_edit).setBackgroundColor(Color.GREEN);
                    }
                }
            } else {
                final CheckBox chkPICK_FLG1 = chkPICK_FLG;
                chkPICK_FLG1.post(new Runnable() {
                    @Override
                    public void run() {
                        chkPICK_FLG1.setChecked(false);
                    }
                });
                if (null != rootView) {
                    rootView.setBackgroundColor(Color.WHITE);
                } else {
                    getActivity().findViewById(R.id.fragment_grsj_edit).setBackgroundColor(Color.WHITE);
                }
            }
        }
    }

    /**
     * Handles a scan. An empty scan only moves focus. A code that the bill can match locally is
     * shown and gets one unit added at once. Any other code goes to the server to learn which
     * stock item it stands for, and the match is retried with that result. Any exception shows its
     * message and takes focus off the input.
     */
    private void findPLU() {
        EditText txtInput = null;
        try {
            txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
            EditText txtUOM_QTY = (EditText) getActivity().findViewById(R.id.txtUOM_QTY);

            String plu_id = txtInput.getText().toString().trim();
            if ("".equals(plu_id)) {
                // Empty input with a current line jumps to the quantity field so a count can be
                // typed; with no current line, focus stays on the scan field.
                if (null != bill.m_Line) {
                    ControlUtil.editTextGetFocus(txtUOM_QTY);
                } else {
                    ControlUtil.editTextGetFocus(txtInput);
                }
                return;
            }

            // A local hit is shown and gets one unit added straight away; only a miss costs a
            // server round trip.
            if (bill.findPLU(plu_id)) {
                showInfo(null);
                modifyUOM_QTY_PICK_FLG();
            } else {
                if (null != findPLUAsyncTask) {
                    findPLUAsyncTask.cancel(true);
                }
                findPLUAsyncTask = new FindPLUAsyncTask(plu_id);
                findPLUAsyncTask.execute();
            }
        } catch (Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            ControlUtil.editTextLostFocus(txtInput);
        }
    }

    /**
     * Looks the scanned code up on the server in the background. On the main thread it retries the
     * match on the bill with the returned stock id and its five attributes, then adds one unit as
     * for a local hit.
     */
    private class FindPLUAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String pluId;

        private FindPLUAsyncTask(String pluId) {
            this.pluId = pluId;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            EpbReturnObject retValue = new EpbReturnObject();
            try {
                // The getData endpoint returns rows. The request body has the form
                // {"data":{"charset":...,"sql":...}}, the same shape the execute tasks below send.
                String urlAddr = epbApplication.m_epbSetting.m_url + "getData";
                // Rows match the user's organisation or have no organisation. Single quotes in
                // both values are doubled, which is how SQL writes a quote inside a quoted
                // literal.
                String sql = "select * from PLUMASALL where (ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replaceAll("'", "''") + "' or ORG_ID is null) and PLU_ID = '" + pluId.replaceAll("'", "''") + "'";

                JSONObject jsonObject1 = new JSONObject();
                JSONObject jsonObject2 = new JSONObject();
                jsonObject2.put("charset", epbApplication.charset);
                jsonObject2.put("sql", sql);
                jsonObject1.put("data", jsonObject2);

                String jsonString = jsonObject1.toString();
                // A null or empty reply is reported as status "F" with the no-network message. Any
                // Throwable, including a JSON parse error on the reply, also becomes "F" with its
                // message, so onPostExecute always receives a result object.
                String reJsonString = HttpClient.invoke(urlAddr, jsonString);
                if (null != reJsonString && !"".equals(reJsonString)) {
                    JSONObject reJsonObject = new JSONObject(reJsonString);

                    // status and message must both be present; getString throws if either key is
                    // missing, and that lands in the catch below as a failure.
                    String status = EpbFunction.getString(reJsonObject.getString("status"));
                    String message = EpbFunction.getString(reJsonObject.getString("message"));
                    retValue.status = status;
                    retValue.message = message;
                    retValue.object = reJsonObject;
                } else {
                    retValue.status = "F";
                    retValue.message = getString(R.string.string_message_no_return_network);
                }
            } catch (Throwable t) {
                String message = t.getMessage();
                retValue.status = "F";
                retValue.message = message;
            }

            return retValue;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the request starts. The progress dialog shown here is
            // dismissed on every path through onPostExecute.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            EditText txtInput = null;
            try {
                // The inner catch handles failures while reading the reply and returns early. The
                // outer finally still runs setEnablement(true) on that path, as on every other
                // path.
                try {
                    ProgressDialogUtil.dismissProgressDialog();
                    txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                    // Anything other than "S" is a failure, and the message from the server or
                    // from doInBackground is shown as it is.
                    if (!"S".equals(result.status)) {
                        Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        JSONObject reJsonObject = (JSONObject) result.object;
                        JSONObject data = reJsonObject.getJSONObject("data");
                        JSONArray item = data.getJSONArray("item");

                        // An empty item array means the server does not know the code at all.
                        if (item.length() < 1) {
                            String string = getString(R.string.string_message_no_find_item);
                            Toast.makeText(getActivity(), string, Toast.LENGTH_LONG).show();
                            ControlUtil.editTextGetFocus(txtInput);
                        } else {
                            // Only the first row is used, and missing columns read as empty
                            // strings before they are passed to findSTK.
                            JSONObject row = item.getJSONObject(0);
                            String STK_ID = row.optString("STK_ID", "");
                            String STKATTR1 = row.optString("STKATTR1", "");
                            String STKATTR2 = row.optString("STKATTR2", "");
                            String STKATTR3 = row.optString("STKATTR3", "");
                            String STKATTR4 = row.optString("STKATTR4", "");
                            String STKATTR5 = row.optString("STKATTR5", "");

                            // The bill must hold a line for that item and those attributes. A code
                            // the server knows, but whose item is not on this bill, gets the
                            // no-match message instead.
                            if (bill.findSTK(STK_ID, STKATTR1, STKATTR2, STKATTR3, STKATTR4, STKATTR5)) {
                                showInfo(null);
                                modifyUOM_QTY_PICK_FLG();
                            } else {
                                String string = getString(R.string.string_message_no_match_item);
                                Toast.makeText(getActivity(), string, Toast.LENGTH_LONG).show();
                                ControlUtil.editTextGetFocus(txtInput);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Dismissing again covers an exception thrown before, or by, the first dismiss
                    // above.
                    ProgressDialogUtil.dismissProgressDialog();
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                    if (null != txtInput) {
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                    return;
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Adds one unit to the current line after a scan by requesting the new unit quantity dUOM_QTY
     * + 1 with pick flag "Y". It refuses when one more unit would push the stock quantity past
     * dOTHER_QTY. For example, with dSTK_QTY 10, ratio 6 and dOTHER_QTY 12, 10 + 6 = 16 > 12, so
     * the over-quantity dialog appears and no request is sent.
     */
    private void modifyUOM_QTY_PICK_FLG() {
        final EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        final EditText txtUOM_QTY = (EditText) getActivity().findViewById(R.id.txtUOM_QTY);

        // With no lines there is nothing to change. This method and every other modify method
        // check this before reading m_Line.
        if (0 >= bill.m_Line_List.size()) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        // Computed now from the line as it stands, so the task carries a fixed target value rather
        // than adding one itself.
        BigDecimal newValue = bill.m_Line.dUOM_QTY.add(BigDecimal.ONE);

        if (bill.m_Line.dSTK_QTY.add(bill.m_Line.dUOM_RATIO).compareTo(bill.m_Line.dOTHER_QTY) > 0) {
            final String title = getString(R.string.string_information);
            final String message = getString(R.string.string_message_over_qty) + " [" + bill.m_Line.dOTHER_QTY + "]";
            new AlertDialog.Builder(getActivity()).setCancelable(false).setTitle(title).setMessage(message).setIcon(R.drawable.info).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            }).create().show();
            ControlUtil.editTextGetFocus(txtInput);
        } else {
            if (null != modifyUOM_QTY_PICK_FLGAsyncTask) {
                modifyUOM_QTY_PICK_FLGAsyncTask.cancel(true);
            }
            modifyUOM_QTY_PICK_FLGAsyncTask = new ModifyUOM_QTY_PICK_FLGAsyncTask(newValue);
            modifyUOM_QTY_PICK_FLGAsyncTask.execute();
        }
    }

    /**
     * Sends the SQL from bill.startModifyUOM_QTY_PICK_FLG to the execute endpoint and calls
     * bill.completeModifyUOM_QTY_PICK_FLG only on status "S". The start call runs on the
     * background thread before the request and the complete call runs on the main thread after it,
     * so the two must stay paired.
     */
    private class ModifyUOM_QTY_PICK_FLGAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final BigDecimal qty;

        private ModifyUOM_QTY_PICK_FLGAsyncTask(BigDecimal qty) {
            this.qty = qty;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            EpbReturnObject retValue = new EpbReturnObject();
            try {
                String urlAddr = epbApplication.m_epbSetting.m_url + "execute";

                // The flag is always "Y": a scan both counts the unit and marks the line as
                // picked.
                String sql = bill.startModifyUOM_QTY_PICK_FLG("Y", qty);

                JSONObject jsonObject1 = new JSONObject();
                JSONObject jsonObject2 = new JSONObject();
                jsonObject2.put("charset", epbApplication.charset);
                jsonObject2.put("sql", sql);
                jsonObject1.put("data", jsonObject2);

                String jsonString = jsonObject1.toString();
                String reJsonString = HttpClient.invoke(urlAddr, jsonString);
                if (null != reJsonString && !"".equals(reJsonString)) {
                    JSONObject reJsonObject = new JSONObject(reJsonString);

                    String status = EpbFunction.getString(reJsonObject.getString("status"));
                    String message = EpbFunction.getString(reJsonObject.getString("message"));
                    retValue.status = status;
                    retValue.message = message;
                    retValue.object = reJsonObject;
                } else {
                    retValue.status = "F";
                    retValue.message = getString(R.string.string_message_no_return_network);
                }
            } catch (Throwable t) {
                String message = t.getMessage();
                retValue.status = "F";
                retValue.message = message;
            }

            return retValue;
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            EditText txtInput = null;
            try {
                try {
                    ProgressDialogUtil.dismissProgressDialog();
                    txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                    EditText txtUOM_QTY = (EditText) getActivity().findViewById(R.id.txtUOM_QTY);

                    // Failures show a dialog that must be acknowledged rather than a short toast,
                    // and focus then returns to the scan field for the next scan.
                    if (!"S".equals(result.status)) {
                        final String title = getString(R.string.string_information);
                        final String message = result.message;
                        final String btnOkString = getString(R.string.string_ok);
                        new AlertDialog.Builder(getActivity()).setCancelable(false).setTitle(title).setMessage(message).setIcon(R.drawable.info).setPositiveButton(btnOkString, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create().show();
                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        // Success clears the scan field so the next code starts fresh. A false
                        // return from the bill gives the save-failure dialog even though the
                        // server reported success.
                        if (bill.completeModifyUOM_QTY_PICK_FLG()) {
                            showInfo(null);
                            txtInput.setText("");
                            ControlUtil.editTextGetFocus(txtInput);
                        } else {
                            final String title = getString(R.string.string_information);
                            final String message = getString(R.string.string_message_save_failure);
                            final String btnOkString = getString(R.string.string_ok);
                            new AlertDialog.Builder(getActivity()).setCancelable(false).setTitle(title).setMessage(message).setIcon(R.drawable.info).setPositiveButton(btnOkString, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).create().show();
                            ControlUtil.editTextGetFocus(txtInput);
                        }
                    }
                } catch (Exception e) {
                    ProgressDialogUtil.dismissProgressDialog();
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                    if (null != txtInput) {
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                    return;
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Sets the unit quantity to a typed value. The value must parse as a BigDecimal, differ from
     * the current one, and keep newValue × dUOM_RATIO + dCHANGE_QTY at or below dOTHER_QTY. With
     * ratio 4, change quantity 2 and dOTHER_QTY 12, typing 3 gives 14 and is refused, while typing
     * 2 gives 10 and is sent.
     */
    private void modifyUOM_QTY() {
        final EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        final EditText txtUOM_QTY = (EditText) getActivity().findViewById(R.id.txtUOM_QTY);

        if (0 >= bill.m_Line_List.size()) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        // The text is trimmed, so spaces alone count as empty and bring up the input-quantity
        // message.
        String uomQty = txtUOM_QTY.getText().toString().trim();
        if ("".equals(uomQty)) {
            String message = getString(R.string.string_message_input_qty);
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            ControlUtil.editTextGetFocus(txtUOM_QTY);
            return;
        }

        BigDecimal newValue = BigDecimal.ZERO;
        try {
            // Any text that BigDecimal cannot parse, such as "1,5" or "abc", gives the
            // correct-number message and keeps focus in the field.
            newValue = new BigDecimal(uomQty);
        } catch (Exception e) {
            String message = getString(R.string.string_message_correct_number);
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            ControlUtil.editTextGetFocus(txtUOM_QTY);
            return;
        }
        // compareTo treats 2 and 2.00 as equal, so retyping the same amount sends nothing and only
        // returns focus to the scan field.
        if (bill.m_Line.dUOM_QTY.compareTo(newValue) == 0) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }
        if (newValue.multiply(bill.m_Line.dUOM_RATIO).add(bill.m_Line.dCHANGE_QTY).compareTo(bill.m_Line.dOTHER_QTY) > 0) {
            final String title = getString(R.string.string_information);
            final String message = getString(R.string.string_message_over_qty) + " [" + bill.m_Line.dOTHER_QTY + "]";
            final String btnOkString = getString(R.string.string_ok);
            new AlertDialog.Builder(getActivity()).setCancelable(false).setTitle(title).setMessage(message).setIcon(R.drawable.info).setPositiveButton(btnOkString, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ControlUtil.editTextGetFocus(txtUOM_QTY);
                }
            }).create().show();
            ControlUtil.editTextGetFocus(txtUOM_QTY);
            return;
        }

        if (null != modifyUOM_QTYAsyncTask) {
            modifyUOM_QTYAsyncTask.cancel(true);
        }
        modifyUOM_QTYAsyncTask = new ModifyUOM_QTYAsyncTask(newValue);
        modifyUOM_QTYAsyncTask.execute();
    }

    /**
     * Sends the typed unit quantity through the same startModifyUOM_QTY_PICK_FLG and
     * completeModifyUOM_QTY_PICK_FLG pair as the scan path, also with flag "Y", so typing a
     * quantity marks the line as picked too. Unlike the scan path it reports through toasts and,
     * on failure, puts focus back in the quantity field.
     */
    private class ModifyUOM_QTYAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final BigDecimal qty;

        private ModifyUOM_QTYAsyncTask(BigDecimal qty) {
            this.qty = qty;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            EpbReturnObject retValue = new EpbReturnObject();
            try {
                String urlAddr = epbApplication.m_epbSetting.m_url + "execute";

                String sql = bill.startModifyUOM_QTY_PICK_FLG("Y", qty);

                JSONObject jsonObject1 = new JSONObject();
                JSONObject jsonObject2 = new JSONObject();
                jsonObject2.put("charset", epbApplication.charset);
                jsonObject2.put("sql", sql);
                jsonObject1.put("data", jsonObject2);

                String jsonString = jsonObject1.toString();
                String reJsonString = HttpClient.invoke(urlAddr, jsonString);
                if (null != reJsonString && !"".equals(reJsonString)) {
                    JSONObject reJsonObject = new JSONObject(reJsonString);

                    String status = EpbFunction.getString(reJsonObject.getString("status"));
                    String message = EpbFunction.getString(reJsonObject.getString("message"));
                    retValue.status = status;
                    retValue.message = message;
                    retValue.object = reJsonObject;
                } else {
                    retValue.status = "F";
                    retValue.message = getString(R.string.string_message_no_return_network);
                }
            } catch (Throwable t) {
                String message = t.getMessage();
                retValue.status = "F";
                retValue.message = message;
            }

            return retValue;
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            EditText txtUOM_QTY = null;
            try {
                try {
                    ProgressDialogUtil.dismissProgressDialog();
                    EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                    txtUOM_QTY = (EditText) getActivity().findViewById(R.id.txtUOM_QTY);

                    // A rejected quantity leaves the line unchanged and focus in the quantity
                    // field; the typed text stays there so it can be corrected.
                    if (!"S".equals(result.status)) {
                        Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtUOM_QTY);
                    } else {
                        // On success, showInfo replaces the typed text with the value the bill now
                        // holds, and focus goes back to scanning.
                        if (bill.completeModifyUOM_QTY_PICK_FLG()) {
                            showInfo(null);
                            ControlUtil.editTextGetFocus(txtInput);
                        } else {
                            String string = getString(R.string.string_message_save_failure);
                            Toast.makeText(getActivity(), string, Toast.LENGTH_LONG).show();
                            ControlUtil.editTextGetFocus(txtUOM_QTY);
                        }
                    }
                } catch (Exception e) {
                    ProgressDialogUtil.dismissProgressDialog();
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                    if (null != txtUOM_QTY) {
                        ControlUtil.editTextGetFocus(txtUOM_QTY);
                    }
                    return;
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Sets the loose quantity with the same checks as modifyUOM_QTY, this time with the typed
     * value as the added part: dUOM_QTY × dUOM_RATIO + newValue must not exceed dOTHER_QTY. With 2
     * units of ratio 4 and dOTHER_QTY 12, a change quantity of 4 gives 12 and is sent, while 5
     * gives 13 and is refused.
     */
    private void modifyCHANGE_QTY() {
        final EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        final EditText txtCHANGE_QTY = (EditText) getActivity().findViewById(R.id.txtCHANGE_QTY);

        if (0 >= bill.m_Line_List.size()) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        String changeQty = txtCHANGE_QTY.getText().toString().trim();
        if ("".equals(changeQty)) {
            String message = getString(R.string.string_message_input_qty);
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            ControlUtil.editTextGetFocus(txtCHANGE_QTY);
            return;
        }

        BigDecimal newValue = BigDecimal.ZERO;
        try {
            newValue = new BigDecimal(changeQty);
        } catch (Exception e) {
            String message = getString(R.string.string_message_correct_number);
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            ControlUtil.editTextGetFocus(txtCHANGE_QTY);
            return;
        }
        // Same unchanged-value check as for unit quantities; compareTo ignores scale, so 3 and 3.0
        // send nothing.
        if (bill.m_Line.dCHANGE_QTY.compareTo(newValue) == 0) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }
        if (bill.m_Line.dUOM_QTY.multiply(bill.m_Line.dUOM_RATIO).add(newValue).compareTo(bill.m_Line.dOTHER_QTY) > 0) {
            final String title = getString(R.string.string_information);
            final String message = getString(R.string.string_message_over_qty) + " [" + bill.m_Line.dOTHER_QTY + "]";
            final String btnOkString = getString(R.string.string_ok);
            new AlertDialog.Builder(getActivity()).setCancelable(false).setTitle(title).setMessage(message).setIcon(R.drawable.info).setPositiveButton(btnOkString, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ControlUtil.editTextGetFocus(txtCHANGE_QTY);
                }
            }).create().show();
            ControlUtil.editTextGetFocus(txtCHANGE_QTY);
            return;
        }

        if (null != modifyCHANGE_QTYAsyncTask) {
            modifyCHANGE_QTYAsyncTask.cancel(true);
        }
        modifyCHANGE_QTYAsyncTask = new ModifyCHANGE_QTYAsyncTask(newValue);
        modifyCHANGE_QTYAsyncTask.execute();
    }

    /**
     * Pairs bill.startModifyCHANGE_QTY_PICK_FLG in the background with
     * bill.completeModifyCHANGE_QTY_PICK_FLG after a status of "S". The flag is "Y", as it is for
     * unit quantities, so changing the loose quantity also marks the line as picked.
     */
    private class ModifyCHANGE_QTYAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final BigDecimal qty;

        private ModifyCHANGE_QTYAsyncTask(BigDecimal qty) {
            this.qty = qty;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            EpbReturnObject retValue = new EpbReturnObject();
            try {
                String urlAddr = epbApplication.m_epbSetting.m_url + "execute";

                String sql = bill.startModifyCHANGE_QTY_PICK_FLG("Y", qty);

                JSONObject jsonObject1 = new JSONObject();
                JSONObject jsonObject2 = new JSONObject();
                jsonObject2.put("charset", epbApplication.charset);
                jsonObject2.put("sql", sql);
                jsonObject1.put("data", jsonObject2);

                String jsonString = jsonObject1.toString();
                String reJsonString = HttpClient.invoke(urlAddr, jsonString);
                if (null != reJsonString && !"".equals(reJsonString)) {
                    JSONObject reJsonObject = new JSONObject(reJsonString);

                    String status = EpbFunction.getString(reJsonObject.getString("status"));
                    String message = EpbFunction.getString(reJsonObject.getString("message"));
                    retValue.status = status;
                    retValue.message = message;
                    retValue.object = reJsonObject;
                } else {
                    retValue.status = "F";
                    retValue.message = getString(R.string.string_message_no_return_network);
                }
            } catch (Throwable t) {
                String message = t.getMessage();
                retValue.status = "F";
                retValue.message = message;
            }

            return retValue;
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            EditText txtCHANGE_QTY = null;
            try {
                try {
                    ProgressDialogUtil.dismissProgressDialog();
                    EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                    txtCHANGE_QTY = (EditText) getActivity().findViewById(R.id.txtCHANGE_QTY);

                    // On failure the typed loose quantity stays in its field with focus; on
                    // success the redraw shows the stored value and focus returns to the scan
                    // field.
                    if (!"S".equals(result.status)) {
                        Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtCHANGE_QTY);
                    } else {
                        if (bill.completeModifyCHANGE_QTY_PICK_FLG()) {
                            showInfo(null);
                            ControlUtil.editTextGetFocus(txtInput);
                        } else {
                            String string = getString(R.string.string_message_save_failure);
                            Toast.makeText(getActivity(), string, Toast.LENGTH_LONG).show();
                            ControlUtil.editTextGetFocus(txtCHANGE_QTY);
                        }
                    }
                } catch (Exception e) {
                    ProgressDialogUtil.dismissProgressDialog();
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                    if (null != txtCHANGE_QTY) {
                        ControlUtil.editTextGetFocus(txtCHANGE_QTY);
                    }
                    return;
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Receives the checkbox's new state. When the stored flag already equals that state, only the
     * scan field is cleared. Otherwise the flag is sent as "Y" or "N". A stored flag that is
     * neither "Y" nor "N" always goes to the server.
     */
    private void modifyPICK_FLG(boolean checkState) {
        final EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        final EditText txtUOM_QTY = (EditText) getActivity().findViewById(R.id.txtUOM_QTY);

        if (0 >= bill.m_Line_List.size()) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        // For example, a stored "Y" with checkState true, or a stored "N" with false, leaves
        // nothing to send.
        if (("Y".equals(bill.m_Line.sPICK_FLG) && checkState) || ("N".equals(bill.m_Line.sPICK_FLG) && !checkState)) {
            txtInput.setText("");
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        if (null != modifyPICK_FLGAsyncTask) {
            modifyPICK_FLGAsyncTask.cancel(true);
        }
        modifyPICK_FLGAsyncTask = new ModifyPICK_FLGAsyncTask(checkState);
        modifyPICK_FLGAsyncTask.execute();
    }

    /**
     * Maps the checkbox state to "Y" or "N" in its constructor and hands bill.m_Line to both
     * startModifyPICK_FLG, in the background, and completeModifyPICK_FLG, after a reply of "S".
     */
    private class ModifyPICK_FLGAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sPICK_FLG;

        private ModifyPICK_FLGAsyncTask(boolean checkState) {
            if (checkState) {
                sPICK_FLG = "Y";
            } else {
                sPICK_FLG = "N";
            }
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            EpbReturnObject retValue = new EpbReturnObject();
            try {
                String urlAddr = epbApplication.m_epbSetting.m_url + "execute";

                String sql = bill.startModifyPICK_FLG(bill.m_Line, sPICK_FLG);

                JSONObject jsonObject1 = new JSONObject();
                JSONObject jsonObject2 = new JSONObject();
                jsonObject2.put("charset", epbApplication.charset);
                jsonObject2.put("sql", sql);
                jsonObject1.put("data", jsonObject2);

                String jsonString = jsonObject1.toString();
                String reJsonString = HttpClient.invoke(urlAddr, jsonString);
                if (null != reJsonString && !"".equals(reJsonString)) {
                    JSONObject reJsonObject = new JSONObject(reJsonString);

                    String status = EpbFunction.getString(reJsonObject.getString("status"));
                    String message = EpbFunction.getString(reJsonObject.getString("message"));
                    retValue.status = status;
                    retValue.message = message;
                    retValue.object = reJsonObject;
                } else {
                    retValue.status = "F";
                    retValue.message = getString(R.string.string_message_no_return_network);
                }
            } catch (Throwable t) {
                String message = t.getMessage();
                retValue.status = "F";
                retValue.message = message;
            }

            return retValue;
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            EditText txtInput = null;
            try {
                try {
                    ProgressDialogUtil.dismissProgressDialog();
                    txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                    EditText txtUOM_QTY = (EditText) getActivity().findViewById(R.id.txtUOM_QTY);

                    // On failure, showInfo redraws from the stored flag. This turns the checkbox
                    // back, since the box had already flipped on the click but the server did not
                    // accept the change.
                    if (!"S".equals(result.status)) {
                        Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                        showInfo(null);
                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        if (bill.completeModifyPICK_FLG(bill.m_Line)) {
                            showInfo(null);
                            txtInput.setText("");
                            ControlUtil.editTextGetFocus(txtInput);
                        } else {
                            // Redrawn before the message so that the checkbox again shows the flag
                            // the bill actually holds.
                            showInfo(null);
                            String string = getString(R.string.string_message_save_failure);
                            Toast.makeText(getActivity(), string, Toast.LENGTH_LONG).show();
                            ControlUtil.editTextGetFocus(txtInput);
                        }
                    }
                } catch (Exception e) {
                    ProgressDialogUtil.dismissProgressDialog();
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                    if (null != txtInput) {
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                    return;
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Shows a string in a StringFragment in the same container, tagged "stringFragment" and placed
     * on the back stack in the same way as detail.
     */
    private void showString(String s) {
        StringFragment fragment = StringFragment.newInstance(epbApplication, s);
        FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.replace(R.id.grposjActivityRelativeLayout, fragment, "stringFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Opens a date picker only for a line that needs a shelf-life date, using the same test that
     * turns the button red. For other lines, or when the bill has no lines, the button does
     * nothing. The line-count check comes before any read of m_Line.
     */
    private void warranty() {
        if (bSHELFLIFE && 0 < bill.m_Line_List.size() && "S".equals(bill.m_Line.sLINE_TYPE) && !"".equals(bill.m_Line.sDEF_BIN_ID) && !"0".equals(bill.m_Line.sDEF_BIN_ID)) {
            // The picker opens on the device's current date.
            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    // Calendar and DatePicker months both run from 0 to 11, so one is added before
                    // formatting; picking the first month passes 1. The formatted date becomes the
                    // line's new bin id.
                    String value = EpbFunction.getDateStr(year, monthOfYear + 1, dayOfMonth);
                    modifyBIN_ID(value);
                }
            }, year, month, day).show();
        }
    }

    /**
     * Sends the picked date only when it differs from the current sBIN_ID. Picking the date that
     * is already stored just returns focus to the scan field.
     */
    private void modifyBIN_ID(final String bizDate) {
        final EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

        if (0 >= bill.m_Line_List.size()) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        // The strings are compared exactly, so the stored value must use the same format that
        // EpbFunction.getDateStr produces to count as unchanged.
        if (bizDate.equals(bill.m_Line.sBIN_ID)) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        if (null != modifyBIN_IDAsyncTask) {
            modifyBIN_IDAsyncTask.cancel(true);
        }
        modifyBIN_IDAsyncTask = new ModifyBIN_IDAsyncTask(bizDate);
        modifyBIN_IDAsyncTask.execute();
    }

    /**
     * Unlike the quantity tasks, this task passes its value to completeModifyLINE_BIN_ID as well
     * as to startModifyLINE_BIN_ID.
     */
    private class ModifyBIN_IDAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sBIN_ID;

        private ModifyBIN_IDAsyncTask(String sBIN_ID) {
            this.sBIN_ID = sBIN_ID;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            EpbReturnObject retValue = new EpbReturnObject();
            try {
                String urlAddr = epbApplication.m_epbSetting.m_url + "execute";

                String sql = bill.startModifyLINE_BIN_ID(sBIN_ID);

                JSONObject jsonObject1 = new JSONObject();
                JSONObject jsonObject2 = new JSONObject();
                jsonObject2.put("charset", epbApplication.charset);
                jsonObject2.put("sql", sql);
                jsonObject1.put("data", jsonObject2);

                String jsonString = jsonObject1.toString();
                String reJsonString = HttpClient.invoke(urlAddr, jsonString);
                if (null != reJsonString && !"".equals(reJsonString)) {
                    JSONObject reJsonObject = new JSONObject(reJsonString);

                    String status = EpbFunction.getString(reJsonObject.getString("status"));
                    String message = EpbFunction.getString(reJsonObject.getString("message"));
                    retValue.status = status;
                    retValue.message = message;
                    retValue.object = reJsonObject;
                } else {
                    retValue.status = "F";
                    retValue.message = getString(R.string.string_message_no_return_network);
                }
            } catch (Throwable t) {
                String message = t.getMessage();
                retValue.status = "F";
                retValue.message = message;
            }

            return retValue;
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            EditText txtInput = null;
            try {
                try {
                    ProgressDialogUtil.dismissProgressDialog();
                    txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                    // After a failed date update the old bin id stays on screen, and the picker
                    // has to be opened again to retry.
                    if (!"S".equals(result.status)) {
                        Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        if (bill.completeModifyLINE_BIN_ID(sBIN_ID)) {
                            showInfo(null);
                            ControlUtil.editTextGetFocus(txtInput);
                        } else {
                            String string = getString(R.string.string_message_save_failure);
                            Toast.makeText(getActivity(), string, Toast.LENGTH_LONG).show();
                            ControlUtil.editTextGetFocus(txtInput);
                        }
                    }
                } catch (Exception e) {
                    ProgressDialogUtil.dismissProgressDialog();
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                    if (null != txtInput) {
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                    return;
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * The remark is not trimmed, so adding or removing spaces counts as a change and is sent;
     * identical text sends nothing.
     */
    private void modifyREMARK() {
        final EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        final EditText txtREMARK = (EditText) getActivity().findViewById(R.id.txtREMARK);

        if (0 >= bill.m_Line_List.size()) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        String remark = txtREMARK.getText().toString();
        if (remark.equals(bill.m_Line.sREMARK)) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        if (null != modifyRemarkAsyncTask) {
            modifyRemarkAsyncTask.cancel(true);
        }
        modifyRemarkAsyncTask = new ModifyRemarkAsyncTask(remark);
        modifyRemarkAsyncTask.execute();
    }

    /**
     * Pairs startModifyREMARK with completeModifyREMARK. Success returns focus to the scan field,
     * while failure leaves focus in the remark field so it can be corrected.
     */
    private class ModifyRemarkAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String remark;

        private ModifyRemarkAsyncTask(String remark) {
            this.remark = remark;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            EpbReturnObject retValue = new EpbReturnObject();
            try {
                String urlAddr = epbApplication.m_epbSetting.m_url + "execute";

                String sql = bill.startModifyREMARK(remark);

                JSONObject jsonObject1 = new JSONObject();
                JSONObject jsonObject2 = new JSONObject();
                jsonObject2.put("charset", epbApplication.charset);
                jsonObject2.put("sql", sql);
                jsonObject1.put("data", jsonObject2);

                String jsonString = jsonObject1.toString();
                String reJsonString = HttpClient.invoke(urlAddr, jsonString);
                if (null != reJsonString && !"".equals(reJsonString)) {
                    JSONObject reJsonObject = new JSONObject(reJsonString);

                    String status = EpbFunction.getString(reJsonObject.getString("status"));
                    String message = EpbFunction.getString(reJsonObject.getString("message"));
                    retValue.status = status;
                    retValue.message = message;
                    retValue.object = reJsonObject;
                } else {
                    retValue.status = "F";
                    retValue.message = getString(R.string.string_message_no_return_network);
                }
            } catch (Throwable t) {
                String message = t.getMessage();
                retValue.status = "F";
                retValue.message = message;
            }

            return retValue;
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            EditText txtREMARK = null;
            try {
                try {
                    ProgressDialogUtil.dismissProgressDialog();
                    txtREMARK = (EditText) getActivity().findViewById(R.id.txtREMARK);

                    if (!"S".equals(result.status)) {
                        Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtREMARK);
                    } else {
                        if (bill.completeModifyREMARK()) {
                            showInfo(null);
                            ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtInput));
                        } else {
                            String string = getString(R.string.string_message_save_failure);
                            Toast.makeText(getActivity(), string, Toast.LENGTH_LONG).show();
                            ControlUtil.editTextGetFocus(txtREMARK);
                        }
                    }
                } catch (Exception e) {
                    ProgressDialogUtil.dismissProgressDialog();
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                    if (null != txtREMARK) {
                        ControlUtil.editTextGetFocus(txtREMARK);
                    }
                    return;
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Checks the bill before asking to finish it. In shelf-life mode, the first line that needs a
     * date but has an empty sBIN_ID becomes the current line, is shown, and stops the flow behind
     * an info dialog. fCompleteCheck2 then decides: 1 blocks with the nothing-picked message, 0,
     * 2, 3 and 4 choose the wording of the confirmation, and any other code uses the plain
     * confirmation. Only Yes starts CompleteAsyncTask.
     */
    private void complete() {
        final String title = getString(R.string.string_information);
        final String okString = getString(R.string.string_ok);
        if (bSHELFLIFE) {
            for (HH7_LINE line : bill.m_Line_List) {
                // Uses the same date-needed test as the red warranty button, plus an empty bin id.
                // The loop stops at the first matching line, so lines further on are reported one
                // at a time.
                if ("S".equals(line.sLINE_TYPE) && "".equals(line.sBIN_ID) && !"".equals(line.sDEF_BIN_ID) && !"0".equals(line.sDEF_BIN_ID)) {
                    new AlertDialog.Builder(getActivity()).setCancelable(false).setTitle(title).setMessage("请输入保质期").setIcon(R.drawable.info).setPositiveButton(okString, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create().show();
                    // The cursor moves before showInfo, so the operator lands on the line that
                    // needs the date and can open the picker straight away.
                    bill.fDetail_GetDtl(line);
                    showInfo(null);
                    return;
                }
            }
        }

        // Codes 2 to 4 only change the question, and completing is still allowed; code 1 alone
        // ends the flow here.
        int code = bill.fCompleteCheck2();
        if (code == 1) {
            String string = getString(R.string.string_message_no_item_picked);
            new AlertDialog.Builder(getActivity()).setCancelable(false).setTitle(title).setMessage(string).setIcon(R.drawable.info).setPositiveButton(okString, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).create().show();
            return;
        }

        String message;
        if (code == 0) {
            message = getString(R.string.string_message_want_complete);
        } else if (code == 2) {
            message = getString(R.string.string_message_no_pick_want_complete);
        } else if (code == 3) {
            message = getString(R.string.string_message_no_match_want_complete);
        } else if (code == 4) {
            message = getString(R.string.string_message_no_pick_match_want_complete);
        } else {
            message = getString(R.string.string_message_want_complete);
        }
        String btnYesString = getString(R.string.string_yes);
        String btnNoString = getString(R.string.string_no);
        new AlertDialog.Builder(getActivity()).setCancelable(false).setTitle(title).setMessage(message).setIcon(R.drawable.question).setPositiveButton(btnYesString, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A completion still running from an earlier confirmation is cancelled first, so
                // only the latest one updates the screen.
                if (null != completeAsyncTask) {
                    completeAsyncTask.cancel(true);
                }
                // The bill is captured when Yes is tapped, and that object is the one whose keys
                // the task sends.
                completeAsyncTask = new CompleteAsyncTask(bill);
                completeAsyncTask.execute();
            }
        }).setNegativeButton(btnNoString, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }

    /**
     * Posts no SQL. The completeHH7 endpoint receives a request of type "COMPLETE_HH7GRPOSJ" with
     * the bill's record key, its app code and the user id, and on success replies with the new
     * document id under data.
     */
    private class CompleteAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final HH7_MAS hh7MasBill;

        private CompleteAsyncTask(HH7_MAS hh7MasBill) {
            this.hh7MasBill = hh7MasBill;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            EpbReturnObject retValue = new EpbReturnObject();
            try {
                String urlAddr = epbApplication.m_epbSetting.m_url + "completeHH7";

                JSONObject jsonObject1 = new JSONObject();
                JSONObject jsonObject2 = new JSONObject();
                jsonObject2.put("charset", epbApplication.charset);
                jsonObject2.put("type", "COMPLETE_HH7GRPOSJ");
                jsonObject2.put("recKey", hh7MasBill.sREC_KEY);
                jsonObject2.put("appCode", hh7MasBill.sAPP_CODE);
                jsonObject2.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                jsonObject1.put("data", jsonObject2);

                String jsonString = jsonObject1.toString();
                String reJsonString = HttpClient.invoke(urlAddr, jsonString);
                if (null != reJsonString && !"".equals(reJsonString)) {
                    JSONObject reJsonObject = new JSONObject(reJsonString);

                    String status = EpbFunction.getString(reJsonObject.getString("status"));
                    String message = EpbFunction.getString(reJsonObject.getString("message"));
                    retValue.status = status;
                    retValue.message = message;
                    retValue.object = reJsonObject;
                } else {
                    retValue.status = "F";
                    retValue.message = getString(R.string.string_message_no_return_network);
                }
            } catch (Throwable t) {
                String message = t.getMessage();
                retValue.status = "F";
                retValue.message = message;
            }

            return retValue;
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            try {
                try {
                    ProgressDialogUtil.dismissProgressDialog();
                    final EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                    // A failed completion keeps this screen and the bill as they are; focus
                    // returns to the scan field once OK is tapped.
                    if (!"S".equals(result.status)) {
                        final String title = getString(R.string.string_information);
                        final String message = result.message;
                        final String btnOkString = getString(R.string.string_ok);
                        new AlertDialog.Builder(getActivity()).setCancelable(false).setTitle(title).setMessage(message).setIcon(R.drawable.info).setPositiveButton(btnOkString, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ControlUtil.editTextGetFocus(txtInput);
                            }
                        }).create().show();
                    } else {
                        JSONObject reJsonObject = (JSONObject) result.object;
                        JSONObject data = reJsonObject.getJSONObject("data");
                        // A reply without docId shows the success text with nothing after it.
                        final String docId = data.optString("docId", "");
                        final String title = getString(R.string.string_information);
                        final String successString = getString(R.string.string_message_success_doc_id);
                        new AlertDialog.Builder(getActivity()).setCancelable(false).setTitle(title).setMessage(successString + docId).setIcon(R.drawable.info).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The screen is left only once OK is tapped, so the document id
                                // stays visible until it has been acknowledged.
                                getActivity().getFragmentManager().popBackStack();
                            }
                        }).create().show();
                    }
                } catch (Exception e) {
                    ProgressDialogUtil.dismissProgressDialog();
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                    EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                    if (null != txtInput) {
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                    return;
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Confirms first, then sends the bill to the same completeHH7 endpoint with type
     * "UNDO_HH7MAS". A confirmed undo cancels an earlier undo that is still running.
     */
    private void undo() {
        final String title = getString(R.string.string_information);
        final String message = getString(R.string.string_message_want_undo);
        final String btnYesString = getString(R.string.string_yes);
        final String btnNoString = getString(R.string.string_no);
        new AlertDialog.Builder(getActivity()).setCancelable(false).setTitle(title).setMessage(message).setIcon(R.drawable.question).setPositiveButton(btnYesString, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (null != undoAsyncTask) {
                    undoAsyncTask.cancel(true);
                }
                undoAsyncTask = new UndoAsyncTask(bill);
                undoAsyncTask.execute();
            }
        }).setNegativeButton(btnNoString, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }

    /**
     * Uses the same request shape as CompleteAsyncTask. Success shows a toast and leaves the
     * screen at once, while failure redraws the bill and stays.
     */
    private class UndoAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final HH7_MAS hh7MasBill;

        private UndoAsyncTask(HH7_MAS hh7MasBill) {
            this.hh7MasBill = hh7MasBill;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            EpbReturnObject retValue = new EpbReturnObject();
            try {
                String urlAddr = epbApplication.m_epbSetting.m_url + "completeHH7";

                JSONObject jsonObject1 = new JSONObject();
                JSONObject jsonObject2 = new JSONObject();
                jsonObject2.put("charset", epbApplication.charset);
                jsonObject2.put("type", "UNDO_HH7MAS");
                jsonObject2.put("recKey", hh7MasBill.sREC_KEY);
                jsonObject2.put("appCode", hh7MasBill.sAPP_CODE);
                jsonObject2.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                jsonObject1.put("data", jsonObject2);

                String jsonString = jsonObject1.toString();
                String reJsonString = HttpClient.invoke(urlAddr, jsonString);
                if (null != reJsonString && !"".equals(reJsonString)) {
                    JSONObject reJsonObject = new JSONObject(reJsonString);

                    String status = EpbFunction.getString(reJsonObject.getString("status"));
                    String message = EpbFunction.getString(reJsonObject.getString("message"));
                    retValue.status = status;
                    retValue.message = message;
                    retValue.object = reJsonObject;
                } else {
                    retValue.status = "F";
                    retValue.message = getString(R.string.string_message_no_return_network);
                }
            } catch (Throwable t) {
                String message = t.getMessage();
                retValue.status = "F";
                retValue.message = message;
            }

            return retValue;
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            EditText txtInput = null;
            try {
                try {
                    ProgressDialogUtil.dismissProgressDialog();
                    txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                    if (!"S".equals(result.status)) {
                        Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                        // The redraw after a failed undo shows the bill exactly as it is held
                        // locally, since nothing was changed on it.
                        showInfo(null);
                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        String string = getString(R.string.string_success);
                        Toast.makeText(getActivity(), string, Toast.LENGTH_LONG).show();
                        // Unlike complete, no acknowledgement is needed before leaving; the toast
                        // remains visible over the previous screen.
                        getActivity().getFragmentManager().popBackStack();
                    }
                } catch (Exception e) {
                    ProgressDialogUtil.dismissProgressDialog();
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                    if (null != txtInput) {
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                    return;
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    // No controls are toggled while a task runs
    private void setEnablement(boolean enable) {

    }
}
