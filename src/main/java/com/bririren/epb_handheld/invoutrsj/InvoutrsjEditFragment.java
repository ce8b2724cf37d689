/*
 * Drives a handheld packing screen for one HH7_MAS bill: the user steps through its lines and
 * scans codes, each scan adding one unit to the matching line, and can also edit quantities,
 * remark and pick flag before completing or undoing the bill on a server. Every edit follows one
 * path. It is checked first against the current line on the UI thread. A background task then asks
 * the bill for an SQL statement and posts it as JSON to the configured server URL, and only a
 * status S reply leads to the bill's matching complete call and a redraw through showInfo. The
 * bill and its current line m_Line are shared by every handler and task, and the navigation
 * buttons move that line. While a task runs, setEnablement(false) locks the controls and a
 * progress dialog shows, and each task unlocks them again when it ends.
 */
package com.bririren.epb_handheld.invoutrsj;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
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
import com.bririren.epb_handheld.login.LoginEmpInterface;
import com.bririren.epb_handheld.lov.LovInterface;
import com.bririren.epb_handheld.lov.StringFragment;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every handler looks its widgets up again through getActivity().findViewById instead of keeping
 * view references. It therefore relies on this fragment's layout being the one on screen when the
 * handler runs. All buttons and the pick checkbox share the onClick method below, which dispatches
 * on the view id.
 */
public class InvoutrsjEditFragment extends Fragment implements View.OnClickListener, LoginEmpInterface, LovInterface {

    /**
     * Bundle key used by onSaveInstanceState to store the bill and by onCreate to read it back.
     * Both must use the same key or the bill is lost when the fragment is recreated.
     */
    private static final String KEY_BILL = "BILL";

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Set by newInstance at first creation and read again from the host activity in onCreate. It
     * is therefore valid again after the system recreates the fragment.
     */
    private EpbApplication epbApplication;
    /**
     * Receives onBeginPackResult after a successful completion. onCreate reloads it from
     * getTargetFragment, which newInstance set to this same object, so it survives recreation.
     */
    private InvoutrsjBeginPackInterface invoutrsjBeginPackInterface;
    /**
     * The bill being edited. Its m_Line is the current line that navigation, scanning and every
     * modify action work on, and m_Line_List holds all of its lines. UI handlers and task
     * callbacks both read and change this one object, and it is restored from the saved-state
     * bundle after recreation.
     */
    private HH7_MAS bill;

    private String mParam1;
    private String mParam2;

    /**
     * Each task field holds the latest task started of its kind. Starting a new one first cancels
     * the previous one. AsyncTask then calls onCancelled instead of onPostExecute for the old
     * task, so a superseded reply is never applied to the screen, although its request may already
     * have reached the server.
     */
    private FindPLUAsyncTask findPLUAsyncTask = null;
    private ModifyUOM_QTYAsyncTask modifyUOM_QTYAsyncTask = null;
    private ModifyCHANGE_QTYAsyncTask modifyCHANGE_QTYAsyncTask = null;
    private ModifyUOM_QTY_PICK_FLGAsyncTask modifyUOM_QTY_PICK_FLGAsyncTask = null;
    private ModifyRemarkAsyncTask modifyRemarkAsyncTask = null;
    private ModifyPICK_FLGAsyncTask modifyPICK_FLGAsyncTask = null;
    private CompleteAsyncTask completeAsyncTask = null;
    private UndoAsyncTask undoAsyncTask = null;
    private FindAsyncTask findProjAsyncTask = null;

    /**
     * Host activity callback, set in onAttach and cleared in onDetach. onButtonPressed checks it
     * for null because it is absent while the fragment is detached.
     */
    private OnFragmentInteractionListener mListener;

    public InvoutrsjEditFragment() {
        // Required empty public constructor
    }

    /**
     * Creates a new instance of this fragment for the given bill.
     *
     * @param epbApplication the application holding settings and user info.
     * @param bill the bill to edit.
     * @param invoutrsjBeginPackInterface callback notified after the bill is completed.
     * @return A new instance of fragment InvoutrsjEditFragment.
     */
    public static InvoutrsjEditFragment newInstance(EpbApplication epbApplication, HH7_MAS bill
        , InvoutrsjBeginPackInterface invoutrsjBeginPackInterface) {
        InvoutrsjEditFragment fragment = new InvoutrsjEditFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        // These values are set directly on the instance, and the arguments bundle stays empty.
        // They last only until the system recreates the fragment. After that, onCreate rebuilds
        // the application and interface references and the bill comes from the saved bundle.
        fragment.epbApplication = epbApplication;
        fragment.bill = bill;
        fragment.invoutrsjBeginPackInterface = invoutrsjBeginPackInterface;
        // setTargetFragment needs invoutrsjBeginPackInterface to be a Fragment; any other
        // implementation makes this cast throw ClassCastException. Storing it as the target is
        // what lets onCreate recover it through getTargetFragment.
        fragment.setTargetFragment((Fragment) invoutrsjBeginPackInterface, 0);

        return fragment;
    }

    @Override
    public void onLoginEmpResult(String type, boolean success, boolean value1, boolean value2, String value3, String value4) {

    }

    @Override
    public void onLovComplete(String source, String type, String id, String name, String ref1, String ref2, String ref3) {
        boolean isProj = false;
        if ("PROJ".equals(type)) {
            isProj = true;
        }

        if (!isProj) {
            return;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These are read again on every onCreate because the fields set by newInstance do not
        // survive recreation. The casts require the application to be an EpbApplication and the
        // target fragment to implement InvoutrsjBeginPackInterface.
        epbApplication = (EpbApplication) getActivity().getApplication();
        invoutrsjBeginPackInterface = (InvoutrsjBeginPackInterface) getTargetFragment();

        // A saved bill exists only on recreation. On first creation, bill keeps the value
        // newInstance gave it. The cast requires that a HH7_MAS was stored under KEY_BILL as a
        // Serializable.
        if (savedInstanceState != null) {
            bill = (HH7_MAS)savedInstanceState.getSerializable(KEY_BILL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.invoutrsj_fragment_edit, container, false);

        // The scan field selects all its text on focus, so the next scanned code replaces the
        // previous one instead of being appended to it.
        EditText txtInput = (EditText) rootView.findViewById(R.id.txtInput);
        txtInput.setSelectAllOnFocus(true);
        ControlUtil.editTextGetFocus(txtInput);
        // soft keyboard ENTER
        txtInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Triggers findPLU for the IME send or done action, and for an ENTER key event
                // only on its release. One key press therefore starts one lookup instead of one on
                // key down and another on key up.
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                    && KeyEvent.ACTION_UP == event.getAction())) {
                    findPLU();

                    return true;
                }

                return false;
            }
        });
        // hard keyboard ENTER
        txtInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Hardware scanners and keyboards deliver ENTER as raw key events, which this
                // listener catches. Only ACTION_UP is acted on, and returning true marks the event
                // as consumed so no later handler processes it.
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    findPLU();

                    return true;
                }

                return false;
            }
        });

        // Item identity fields are display only. showInfo fills them from the current line.
        ControlUtil.setEditTextEnable((EditText)rootView.findViewById(R.id.txtSTK_ID), false);

        final EditText txtNAME = (EditText)rootView.findViewById(R.id.txtNAME);
        ControlUtil.setEditTextEnable(txtNAME, false);
        txtNAME.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // The unit quantity field commits on send, done or ENTER through modifyUOM_QTY, which
        // validates the number before any server request. Selecting all on focus lets a new number
        // overwrite the old one.
        EditText txtUOM_QTY = (EditText)rootView.findViewById(R.id.txtUOM_QTY);
        txtUOM_QTY.setSelectAllOnFocus(true);
        txtUOM_QTY.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                        && KeyEvent.ACTION_UP == event.getAction())) {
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

        ((Button)rootView.findViewById(R.id.btnFirst)).setOnClickListener(this);

        ((Button)rootView.findViewById(R.id.btnPrevious)).setOnClickListener(this);

        ((Button)rootView.findViewById(R.id.btnNext)).setOnClickListener(this);

        ((Button)rootView.findViewById(R.id.btnLast)).setOnClickListener(this);

        ((Button)rootView.findViewById(R.id.btnComplete)).setOnClickListener(this);

        ((Button)rootView.findViewById(R.id.btnUndo)).setOnClickListener(this);

        ((Button)rootView.findViewById(R.id.btnDetail)).setOnClickListener(this);

        ((Button)rootView.findViewById(R.id.btnBack)).setOnClickListener(this);

        // The pick checkbox goes through the shared onClick. It is enabled only when the pickFlg
        // setting is on, and setEnablement applies the same rule whenever it unlocks controls
        // after a task.
        CheckBox chkPICK_FLG = (CheckBox)rootView.findViewById(R.id.chkPICK_FLG);
        chkPICK_FLG.setOnClickListener(this);
        chkPICK_FLG.setEnabled(epbApplication.m_epbSetting.pickFlg);

        // The change quantity commits through modifyCHANGE_QTY in the same way, whether from the
        // soft keyboard action or a hardware ENTER release.
        EditText txtCHANGE_QTY = (EditText)rootView.findViewById(R.id.txtCHANGE_QTY);
        txtCHANGE_QTY.setSelectAllOnFocus(true);
        txtCHANGE_QTY.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                        && KeyEvent.ACTION_UP == event.getAction())) {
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

        // Unit, stock quantity, unit id and source quantity are shown from the current line but
        // are never typed into.
        ControlUtil.setEditTextEnable((EditText)rootView.findViewById(R.id.txtUOM), false);

        ControlUtil.setEditTextEnable((EditText)rootView.findViewById(R.id.txtSTK_QTY), false);

        ControlUtil.setEditTextEnable((EditText)rootView.findViewById(R.id.txtUOM_ID), false);

        ControlUtil.setEditTextEnable((EditText)rootView.findViewById(R.id.txtSRC_STK_QTY), false);

        EditText txtREMARK = (EditText)rootView.findViewById(R.id.txtREMARK);
        // The remark field starts disabled here. Its send, done or ENTER handlers commit the text
        // through modifyREMARK.
        ControlUtil.setEditTextEnable(txtREMARK, false);
        txtREMARK.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE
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
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    modifyREMARK();

                    return true;
                }

                return false;
            }
        });

        ((ProgressBar)rootView.findViewById(R.id.runningProgressBar)).setVisibility(View.INVISIBLE);

        // rootView is passed because the freshly inflated layout is not yet attached to the
        // activity, so getActivity().findViewById would not find these widgets during
        // onCreateView. Later redraws pass null and search the activity instead.
        showInfo(rootView);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The whole bill, including its current line, is saved so that onCreate can restore it
        // after recreation.
        outState.putSerializable(KEY_BILL, bill);
    }

    /**
     * Forwards a Uri to the host activity, and only while the fragment is attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to an activity that does not implement OnFragmentInteractionListener fails at
        // once with a RuntimeException naming that context.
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
        // Cleared so that the detached fragment keeps no reference to the activity.
        mListener = null;
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id. For the checkbox, isChecked already gives the new state, because
        // CompoundButton toggles before the click listener is called; modifyPICK_FLG compares that
        // new state with the stored flag.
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
        } else if (id == R.id.chkPICK_FLG) {
            CheckBox chkPICK_FLG = (CheckBox)getActivity().findViewById(R.id.chkPICK_FLG);
            modifyPICK_FLG(chkPICK_FLG.isChecked());
        } else if (id == R.id.btnComplete) {
            complete();
        } else if (id == R.id.btnUndo) {
            undo();
        } else if (id == R.id.btnDetail) {
            detail();
        }
    }

    private void back() {
        // Asks before leaving. The dialog cannot be dismissed by touching outside it or by the
        // back key, so the user must choose. Yes pops this fragment from the back stack and sends
        // nothing to the server. No closes the dialog and returns focus to the scan field.
        final EditText txtInput = (EditText)getActivity().findViewById(R.id.txtInput);

        final String title = getString(R.string.string_information);
        final String message = getString(R.string.string_message_back);
        final String okText = getString(R.string.string_yes);
        String cancelText = getString(R.string.string_no);
        AlertDialog alert = new AlertDialog.Builder(getActivity()).setCancelable(false).setTitle(title)
                .setMessage(message).setIcon(R.drawable.question).setPositiveButton(okText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().getFragmentManager().popBackStack();
                    }
                }).setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                }).create();
        alert.show();
    }

    /**
     * Makes the first line current and redraws. With no bill nothing moves, but focus still goes
     * back to the scan field so the next scan lands there.
     */
    private void first() {
        EditText txtInput = (EditText)getActivity().findViewById(R.id.txtInput);

        if (bill != null) {
            bill.fDetail_GetDtl_First();
            showInfo(null);
        }

        ControlUtil.editTextGetFocus(txtInput);
    }

    /**
     * Same pattern as first, stepping the current line back by one. What happens at the first line
     * is left to fDetail_GetDtl_Previous.
     */
    private void previous() {
        EditText txtInput = (EditText)getActivity().findViewById(R.id.txtInput);

        if (bill != null) {
            bill.fDetail_GetDtl_Previous();
            showInfo(null);
        }

        ControlUtil.editTextGetFocus(txtInput);
    }

    /**
     * Same pattern, stepping the current line forward by one. The behaviour at the last line is
     * left to fDetail_GetDtl_Next.
     */
    private void next() {
        EditText txtInput = (EditText)getActivity().findViewById(R.id.txtInput);

        if (bill != null) {
            bill.fDetail_GetDtl_Next();
            showInfo(null);
        }

        ControlUtil.editTextGetFocus(txtInput);
    }

    /**
     * Makes the last line current, redraws and refocuses the scan field, as first does.
     */
    private void last() {
        EditText txtInput = (EditText)getActivity().findViewById(R.id.txtInput);

        if (bill != null) {
            bill.fDetail_GetDtl_Last();
            showInfo(null);
        }

        ControlUtil.editTextGetFocus(txtInput);
    }

    private void detail() {
        // Opens the detail fragment on the same bill object, replacing this one in the activity
        // container. Adding the transaction to the back stack lets the back key return here with
        // the bill still held in memory.
        InvoutrsjDetailFragment invoutrsjDetailFragment = InvoutrsjDetailFragment.newInstance(epbApplication
                , bill);
        FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.replace(R.id.invoutrsjActivityRelativeLayout, invoutrsjDetailFragment, "detailFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Redraws every field from bill and bill.m_Line. view is the root to search, or null to search
     * the activity's hierarchy. Every field is blanked and the checkbox unchecked first, so a null
     * bill or a null current line leaves an empty form instead of stale values from the previous
     * line.
     */
    private void showInfo(View view) {
        TextView lblSRC_DOC_ID;
        TextView lblQTYINFO;
        TextView lblINDEX;
        EditText txtSTK_ID;
        EditText txtMODEL;
        EditText txtNAME;
        EditText txtUOM_QTY;
        EditText txtCHANGE_QTY;
        EditText txtUOM;
        EditText txtSTK_QTY;
        EditText txtSRC_STK_QTY;
        EditText txtUOM_ID;
        EditText txtREMARK;
        CheckBox chkPICK_FLG;

        // Both branches must look up the same set of ids. A widget missing from the layout gives a
        // null here, and the clearing below would then throw.
        if (view != null) {
            lblSRC_DOC_ID = (TextView)view.findViewById(R.id.lblSRC_DOC_ID);
            lblQTYINFO = (TextView)view.findViewById(R.id.lblQTYINFO);
            lblINDEX = (TextView)view.findViewById(R.id.lblINDEX);
            txtSTK_ID = (EditText)view.findViewById(R.id.txtSTK_ID);
            txtMODEL = (EditText)view.findViewById(R.id.txtMODEL);
            txtNAME = (EditText)view.findViewById(R.id.txtNAME);
            txtUOM_QTY = (EditText)view.findViewById(R.id.txtUOM_QTY);
            txtCHANGE_QTY = (EditText)view.findViewById(R.id.txtCHANGE_QTY);
            txtUOM = (EditText)view.findViewById(R.id.txtUOM);
            txtSTK_QTY = (EditText)view.findViewById(R.id.txtSTK_QTY);
            txtSRC_STK_QTY = (EditText)view.findViewById(R.id.txtSRC_STK_QTY);
            txtUOM_ID = (EditText)view.findViewById(R.id.txtUOM_ID);
            txtREMARK = (EditText)view.findViewById(R.id.txtREMARK);
            chkPICK_FLG = (CheckBox)view.findViewById(R.id.chkPICK_FLG);
        } else {
            lblSRC_DOC_ID = (TextView)getActivity().findViewById(R.id.lblSRC_DOC_ID);
            lblQTYINFO = (TextView)getActivity().findViewById(R.id.lblQTYINFO);
            lblINDEX = (TextView)getActivity().findViewById(R.id.lblINDEX);
            txtSTK_ID = (EditText)getActivity().findViewById(R.id.txtSTK_ID);
            txtMODEL = (EditText)getActivity().findViewById(R.id.txtMODEL);
            txtNAME = (EditText)getActivity().findViewById(R.id.txtNAME);
            txtUOM_QTY = (EditText)getActivity().findViewById(R.id.txtUOM_QTY);
            txtCHANGE_QTY = (EditText)getActivity().findViewById(R.id.txtCHANGE_QTY);
            txtUOM = (EditText)getActivity().findViewById(R.id.txtUOM);
            txtSTK_QTY = (EditText)getActivity().findViewById(R.id.txtSTK_QTY);
            txtSRC_STK_QTY = (EditText)getActivity().findViewById(R.id.txtSRC_STK_QTY);
            txtUOM_ID = (EditText)getActivity().findViewById(R.id.txtUOM_ID);
            txtREMARK = (EditText)getActivity().findViewById(R.id.txtREMARK);
            chkPICK_FLG = (CheckBox)getActivity().findViewById(R.id.chkPICK_FLG);
        }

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
        txtREMARK.setText("");
        chkPICK_FLG.setChecked(false);

        if (bill != null) {
            // The header shows sREF2 when it is neither null nor empty, and sSRC_DOC_ID otherwise.
            if (bill.sREF2 != null && !"".equals(bill.sREF2)) {
                lblSRC_DOC_ID.setText(bill.sREF2);
            } else {
                lblSRC_DOC_ID.setText(bill.sSRC_DOC_ID);
            }
            // Shows the picked total over the source total. For example, 8 of 20 stock units
            // picked reads 8/20.
            lblQTYINFO.setText(bill.dPICK_STK_QTY_TOTAL + "/" + bill.dSRC_STK_QTY_TOTAL);
            // Shows the 1-based position of the current line, the number of lines, and
            // iPICK_ITEM_TOTAL in brackets. The second of five lines with a total of 3 reads 2/5
            // [3].
            lblINDEX.setText((bill.m_Line_List.indexOf(bill.m_Line) + 1) + "/" + bill.m_Line_List.size()
                    + " [" + bill.iPICK_ITEM_TOTAL + "]");
        }

        if (bill != null && bill.m_Line != null) {
            final EditText txtSTK_ID1 = txtSTK_ID;
            // Each value is written through post, so it is set only when the view's message queue
            // runs, after the clears above. Each runnable reads bill.m_Line when it runs, not when
            // it was posted, so if the current line changes in between, the newer line is shown.
            txtSTK_ID.post(new Runnable() {
                @Override
                public void run() {
                    txtSTK_ID1.setText(bill.m_Line.sSTK_ID);
                }
            });

            final EditText txtMODEL1 = txtMODEL;
            txtMODEL.post(new Runnable() {
                @Override
                public void run() {
                    // Model and unit ratio share one field. A line with sMODEL A100 and ratio 12
                    // shows A100/12.
                    txtMODEL1.setText(bill.m_Line.sMODEL + "/" + bill.m_Line.dUOM_RATIO);
                }
            });

            final EditText txtNAME1 = txtNAME;
            txtNAME.post(new Runnable() {
                @Override
                public void run() {
                    txtNAME1.setText(bill.m_Line.sNAME);
                }
            });

            final EditText txtUOM_QTY1 = txtUOM_QTY;
            txtUOM_QTY.post(new Runnable() {
                @Override
                public void run() {
                    // dUOM_QTY, dCHANGE_QTY, dSTK_QTY and dSRC_STK_QTY are shown with
                    // BigDecimal.toString. A value such as 2.50 therefore keeps its scale and
                    // appears as 2.50.
                    txtUOM_QTY1.setText(bill.m_Line.dUOM_QTY.toString());
                }
            });

            final EditText txtUOM1 = txtUOM;
            txtUOM.post(new Runnable() {
                @Override
                public void run() {
                    // The unit label is a fixed text set here and is not read from the line.
                    txtUOM1.setText("件");
                }
            });

            final EditText txtCHANGE_QTY1 = txtCHANGE_QTY;
            txtCHANGE_QTY.post(new Runnable() {
                @Override
                public void run() {
                    txtCHANGE_QTY1.setText(bill.m_Line.dCHANGE_QTY.toString());
                }
            });

            final EditText txtSTK_QTY1 = txtSTK_QTY;
            txtSTK_QTY.post(new Runnable() {
                @Override
                public void run() {
                    txtSTK_QTY1.setText(bill.m_Line.dSTK_QTY.toString());
                }
            });

            final EditText txtSRC_STK_QTY1 = txtSRC_STK_QTY;
            txtSRC_STK_QTY.post(new Runnable() {
                @Override
                public void run() {
                    txtSRC_STK_QTY1.setText(bill.m_Line.dSRC_STK_QTY.toString());
                }
            });

            final EditText txtUOM_ID1 = txtUOM_ID;
            txtUOM_ID.post(new Runnable() {
                @Override
                public void run() {
                    txtUOM_ID1.setText(bill.m_Line.sUOM_ID);
                }
            });

            final EditText txtREMARK1 = txtREMARK;
            txtREMARK.post(new Runnable() {
                @Override
                public void run() {
                    txtREMARK1.setText(bill.m_Line.sREMARK);
                }
            });

            // Only the exact value Y counts as picked. Any other value, null included, takes the
            // unpicked branch.
            if ("Y".equals(bill.m_Line.sPICK_FLG)) {
                final CheckBox chkPICK_FLG1 = chkPICK_FLG;
                chkPICK_FLG.post(new Runnable() {
                    @Override
                    public void run() {
                        chkPICK_FLG1.setChecked(true);
                    }
                });

                // For a picked line the background reports progress. It is yellow while dSTK_QTY
                // differs from dSRC_STK_QTY, for example 12 against 15. It is green when they are
                // equal under compareTo, which ignores scale, so 15 against 15.00 is green.
                if (bill.m_Line.dSTK_QTY.compareTo(bill.m_Line.dSRC_STK_QTY) != 0) {
                    if (view != null) {
                        view.setBackgroundColor(Color.YELLOW);
                    } else {
                        getActivity().findViewById(R.id.fragment_invoutrsj_edit).setBackgroundColor(Color.YELLOW);
                    }
                } else {
                    if (view != null) {
                        view.setBackgroundColor(Color.GREEN);
                    } else {
                        getActivity().findViewById(R.id.fragment_invoutrsj_edit).setBackgroundColor(Color.GREEN);
                    }
                }
            } else {
                // Unpicked lines get a white background. With no current line, no colour is set at
                // all, so the previous colour stays.
                final CheckBox chkPICK_FLG1 = chkPICK_FLG;
                chkPICK_FLG.post(new Runnable() {
                    @Override
                    public void run() {
                        chkPICK_FLG1.setChecked(false);
                    }
                });

                if (view != null) {
                    view.setBackgroundColor(Color.WHITE);
                } else {
                    getActivity().findViewById(R.id.fragment_invoutrsj_edit).setBackgroundColor(Color.WHITE);
                }
            }
        }
    }

    /**
     * Locks or unlocks the scan field, the editable fields, the checkbox and all buttons, and
     * shows the inline progress bar while locked. When unlocking, the checkbox is enabled only if
     * pickFlg is on. It returns early when the scan field cannot be found, which happens once this
     * layout is no longer in the activity, for example after another fragment has replaced it.
     */
    private void setEnablement(boolean enablement) {
        EditText txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
        if (txtInput == null) {
            return;
        }

        txtInput.setEnabled(enablement);
        ((CheckBox)getActivity().findViewById(R.id.chkPICK_FLG)).setEnabled(enablement && epbApplication.m_epbSetting.pickFlg);
        ((EditText)getActivity().findViewById(R.id.txtUOM_QTY)).setEnabled(enablement);
        ((EditText)getActivity().findViewById(R.id.txtCHANGE_QTY)).setEnabled(enablement);
        ((EditText)getActivity().findViewById(R.id.txtREMARK)).setEnabled(enablement);
        ((Button)getActivity().findViewById(R.id.btnFirst)).setEnabled(enablement);
        ((Button)getActivity().findViewById(R.id.btnPrevious)).setEnabled(enablement);
        ((Button)getActivity().findViewById(R.id.btnNext)).setEnabled(enablement);
        ((Button)getActivity().findViewById(R.id.btnLast)).setEnabled(enablement);
        ((Button)getActivity().findViewById(R.id.btnComplete)).setEnabled(enablement);
        ((Button)getActivity().findViewById(R.id.btnUndo)).setEnabled(enablement);
        ((Button)getActivity().findViewById(R.id.btnDetail)).setEnabled(enablement);
        ((Button)getActivity().findViewById(R.id.btnBack)).setEnabled(enablement);
        ((ProgressBar)getActivity().findViewById(R.id.runningProgressBar)).setVisibility(enablement ? View.INVISIBLE : View.VISIBLE);
    }

    private void findPLU() {
        EditText txtInput = null;

        try {
            txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
            EditText txtUOM_QTY = (EditText)getActivity().findViewById(R.id.txtUOM_QTY);

            String input = txtInput.getText().toString().trim();
            // A blank scan sends nothing and only moves focus: to the unit quantity when there is
            // a current line to edit, otherwise back to the scan field.
            if ("".equals(input)) {
                if (bill.m_Line != null) {
                    ControlUtil.editTextGetFocus(txtUOM_QTY);
                } else {
                    ControlUtil.editTextGetFocus(txtInput);
                }

                return;
            }

            // The bill is tried first through findPLU. If it matches the code, that line is
            // redrawn and gets one more unit with no lookup. Otherwise the code goes to the server
            // through FindPLUAsyncTask.
            if (bill.findPLU(input)) {
                showInfo(null);
                modifyUOM_QTY_PICK_FLG();
            } else {
                if (findPLUAsyncTask != null) {
                    findPLUAsyncTask.cancel(true);
                }
                findPLUAsyncTask = new FindPLUAsyncTask(input);
                findPLUAsyncTask.execute();
            }
        } catch (Exception ex) {
            Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            ControlUtil.editTextLostFocus(txtInput);
        }
    }

    /**
     * Adds one unit to the current line after a scan. The new unit quantity is dUOM_QTY plus one,
     * but the limit is checked in stock units: dSTK_QTY plus one dUOM_RATIO must not exceed
     * dSRC_STK_QTY. With ratio 6, 12 already counted and 15 on the source, 12 plus 6 is 18, which
     * is more than 15, so a dialog refuses and nothing is sent.
     */
    private void modifyUOM_QTY_PICK_FLG() {
        final EditText txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
        EditText txtUOM_QTY = (EditText)getActivity().findViewById(R.id.txtUOM_QTY);

        // An empty bill has no current line to change, so focus simply goes back to the scan
        // field.
        if (bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);

            return;
        }

        // Example: dUOM_QTY 2 gives uomQty 3. The check below, however, looks at dSTK_QTY plus
        // dUOM_RATIO, not at uomQty times the ratio.
        BigDecimal uomQty = bill.m_Line.dUOM_QTY.add(BigDecimal.ONE);
        if ((bill.m_Line.dSTK_QTY.add(bill.m_Line.dUOM_RATIO)).compareTo(bill.m_Line.dSRC_STK_QTY) > 0) {
            String title = getString(R.string.string_information);
            String message = getString(R.string.string_message_over_qty);
            AlertDialog alert = new AlertDialog.Builder(getActivity()).setCancelable(false).setTitle(title)
                    .setMessage(message).setIcon(R.drawable.info).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ControlUtil.editTextGetFocus(txtInput);
                        }
                    }).create();
            alert.show();

            // Focus is set both now and in the dialog's OK handler, so the scan field is ready
            // again once the dialog closes.
            ControlUtil.editTextGetFocus(txtInput);

            return;
        }

        if (modifyUOM_QTY_PICK_FLGAsyncTask != null) {
            modifyUOM_QTY_PICK_FLGAsyncTask.cancel(true);
        }
        // The task carries the quantity computed above. The limit was checked on the UI thread
        // before it starts, so the task itself does no range check.
        modifyUOM_QTY_PICK_FLGAsyncTask = new ModifyUOM_QTY_PICK_FLGAsyncTask(uomQty);
        modifyUOM_QTY_PICK_FLGAsyncTask.execute();
    }

    /**
     * Validates a typed unit quantity and sends it. Blank text, or text that BigDecimal cannot
     * parse such as 1,5 or 2x, shows a toast and keeps focus in the field. The constructor does
     * accept forms such as 2.5 or 1E2.
     */
    private void modifyUOM_QTY() {
        EditText txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
        final EditText txtUOM_QTY = (EditText)getActivity().findViewById(R.id.txtUOM_QTY);

        if (bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);

            return;
        }

        String sUOM_QTY = txtUOM_QTY.getText().toString().trim();
        if ("".equals(sUOM_QTY)) {
            String message = getString(R.string.string_message_input_qty);
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            ControlUtil.editTextGetFocus(txtUOM_QTY);

            return;
        }

        BigDecimal uomQty = BigDecimal.ZERO;
        try {
            uomQty = new BigDecimal(sUOM_QTY);
        } catch (Exception ex) {
            String message = getString(R.string.string_message_correct_number);
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            ControlUtil.editTextGetFocus(txtUOM_QTY);

            return;
        }

        // compareTo ignores scale, so typing 2.0 when the line holds 2 counts as unchanged and
        // sends nothing.
        if (bill.m_Line.dUOM_QTY.compareTo(uomQty) == 0) {
            ControlUtil.editTextGetFocus(txtInput);

            return;
        }

        // The total in stock units is uomQty times dUOM_RATIO plus dCHANGE_QTY, and it must not
        // exceed dSRC_STK_QTY. With a source of 40, 3 units at ratio 12 plus 5 gives 41 and is
        // refused, while plus 4 gives exactly 40 and is accepted.
        if (uomQty.multiply(bill.m_Line.dUOM_RATIO).add(bill.m_Line.dCHANGE_QTY).compareTo(bill.m_Line.dSRC_STK_QTY) > 0) {
            String title = getString(R.string.string_information);
            String message = getString(R.string.string_message_over_qty);
            String okText = getString(R.string.string_ok);
            AlertDialog alert = new AlertDialog.Builder(getActivity()).setCancelable(false).setTitle(title)
                    .setMessage(message).setIcon(R.drawable.info).setPositiveButton(okText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ControlUtil.editTextGetFocus(txtUOM_QTY);
                        }
                    }).create();
            alert.show();

            ControlUtil.editTextGetFocus(txtUOM_QTY);

            return;
        }

        if (modifyUOM_QTYAsyncTask != null) {
            modifyUOM_QTYAsyncTask.cancel(true);
        }
        modifyUOM_QTYAsyncTask = new ModifyUOM_QTYAsyncTask(uomQty);
        modifyUOM_QTYAsyncTask.execute();
    }

    /**
     * Mirror of modifyUOM_QTY for the change quantity. It applies the same blank, number and
     * unchanged checks, with the typed value as the loose part of the total.
     */
    private void modifyCHANGE_QTY() {
        EditText txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
        final EditText txtCHANGE_QTY = (EditText)getActivity().findViewById(R.id.txtCHANGE_QTY);

        if (bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);

            return;
        }

        String sCHANGE_QTY = txtCHANGE_QTY.getText().toString().trim();
        if ("".equals(sCHANGE_QTY)) {
            String message = getString(R.string.string_message_input_qty);
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            ControlUtil.editTextGetFocus(txtCHANGE_QTY);

            return;
        }

        BigDecimal changeQty = BigDecimal.ZERO;
        try {
            changeQty = new BigDecimal(sCHANGE_QTY);
        } catch (Exception ex) {
            String message = getString(R.string.string_message_correct_number);
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            ControlUtil.editTextGetFocus(txtCHANGE_QTY);

            return;
        }

        // As with the unit quantity, compareTo treats 5 and 5.00 as the same value, so no request
        // is made.
        if (bill.m_Line.dCHANGE_QTY.compareTo(changeQty) == 0) {
            ControlUtil.editTextGetFocus(txtInput);

            return;
        }

        // Applies the same stock-unit limit: dUOM_QTY times dUOM_RATIO plus changeQty must not
        // exceed dSRC_STK_QTY. With 2 units at ratio 10 and a source of 25, the change quantity
        // can be at most 5.
        if (bill.m_Line.dUOM_QTY.multiply(bill.m_Line.dUOM_RATIO).add(changeQty).compareTo(bill.m_Line.dSRC_STK_QTY) > 0) {
            String title = getString(R.string.string_information);
            String message = getString(R.string.string_message_over_qty);
            String okText = getString(R.string.string_ok);
            AlertDialog alert = new AlertDialog.Builder(getActivity()).setCancelable(false).setTitle(title)
                    .setMessage(message).setIcon(R.drawable.info).setPositiveButton(okText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ControlUtil.editTextGetFocus(txtCHANGE_QTY);
                        }
                    }).create();
            alert.show();

            ControlUtil.editTextGetFocus(txtCHANGE_QTY);

            return;
        }

        if (modifyCHANGE_QTYAsyncTask != null) {
            modifyCHANGE_QTYAsyncTask.cancel(true);
        }
        modifyCHANGE_QTYAsyncTask = new ModifyCHANGE_QTYAsyncTask(changeQty);
        modifyCHANGE_QTYAsyncTask.execute();
    }

    /**
     * Sends the checkbox's new state for the current line through ModifyPICK_FLGAsyncTask, after
     * the same empty-bill check as the other edits.
     */
    private void modifyPICK_FLG(boolean checked) {
        EditText txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
        EditText txtUOM_QTY = (EditText)getActivity().findViewById(R.id.txtUOM_QTY);

        if (bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);

            return;
        }

        // If the stored flag already matches the box (Y and checked, or N and unchecked), the scan
        // field is cleared and nothing is sent. Any other stored value, such as null, always leads
        // to a request.
        if (("Y".equals(bill.m_Line.sPICK_FLG) && checked)
                || ("N".equals(bill.m_Line.sPICK_FLG) && !checked)) {
            txtInput.setText("");
            ControlUtil.editTextGetFocus(txtInput);

            return;
        }

        if (modifyPICK_FLGAsyncTask != null) {
            modifyPICK_FLGAsyncTask.cancel(true);
        }
        modifyPICK_FLGAsyncTask = new ModifyPICK_FLGAsyncTask(checked);
        modifyPICK_FLGAsyncTask.execute();
    }

    /**
     * Sends the remark text untrimmed, and only when it differs from the stored remark under
     * String.equals. Adding a trailing space therefore counts as a change, and a null stored
     * remark always differs.
     */
    private void modifyREMARK() {
        EditText txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
        EditText txtREMARK = (EditText)getActivity().findViewById(R.id.txtREMARK);

        if (bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);

            return;
        }

        String sREMARK = txtREMARK.getText().toString();

        if (sREMARK.equals(bill.m_Line.sREMARK)) {
            ControlUtil.editTextGetFocus(txtInput);

            return;
        }

        if (modifyRemarkAsyncTask != null) {
            modifyRemarkAsyncTask.cancel(true);
        }
        modifyRemarkAsyncTask = new ModifyRemarkAsyncTask(sREMARK);
        modifyRemarkAsyncTask.execute();
    }

    private void complete() {
        final EditText txtInput = (EditText)getActivity().findViewById(R.id.txtInput);

        String title = getString(R.string.string_information);
        // The bill is checked locally before anything is sent. A result of 1 from
        // fCompleteCheckPackBox shows the no-item-picked dialog, redraws and stops. Any other
        // value goes on to the confirmation dialog.
        int result = bill.fCompleteCheckPackBox();
        if (result == 1) {
            String message = getString(R.string.string_message_no_item_picked);
            String okText = getString(R.string.string_ok);
            AlertDialog alert = new AlertDialog.Builder(getActivity()).setCancelable(false).setTitle(title)
                    .setMessage(message).setIcon(R.drawable.info).setPositiveButton(okText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ControlUtil.editTextGetFocus(txtInput);
                        }
                    }).create();
            alert.show();

            showInfo(null);

            ControlUtil.editTextGetFocus(txtInput);

            return;
        }

        String message = getString(R.string.string_message_want_complete);
        String okText = getString(R.string.string_yes);
        String cancelText = getString(R.string.string_no);
        AlertDialog alert = new AlertDialog.Builder(getActivity()).setCancelable(false).setTitle(title)
                .setMessage(message).setIcon(R.drawable.question).setPositiveButton(okText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (completeAsyncTask != null) {
                            completeAsyncTask.cancel(true);
                        }
                        // The task is given the bill at the moment of confirmation. It reads that
                        // bill's sREC_KEY and sAPP_CODE on the background thread.
                        completeAsyncTask = new CompleteAsyncTask(bill);
                        completeAsyncTask.execute();
                    }
                }).setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                }).create();
        alert.show();
    }

    /**
     * Asks for confirmation and then starts UndoAsyncTask for the bill. No only closes the dialog
     * and refocuses the scan field.
     */
    private void undo() {
        final EditText txtInput = (EditText)getActivity().findViewById(R.id.txtInput);

        String title = getString(R.string.string_information);
        String message = getString(R.string.string_message_want_undo);
        String okText = getString(R.string.string_yes);
        String cancelText = getString(R.string.string_no);
        AlertDialog alert = new AlertDialog.Builder(getActivity()).setCancelable(false).setTitle(title)
                .setMessage(message).setIcon(R.drawable.question).setPositiveButton(okText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (undoAsyncTask != null) {
                            undoAsyncTask.cancel(true);
                        }
                        undoAsyncTask = new UndoAsyncTask(bill);
                        undoAsyncTask.execute();
                    }
                }).setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                }).create();
        alert.show();
    }

    private void showString(String message) {
        StringFragment stringFragment = StringFragment.newInstance(epbApplication, message);

        FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.replace(R.id.invoutrsjActivityRelativeLayout, stringFragment, "stringFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Looks a scanned code up in PLUMASALL on the server. On the UI thread it maps the first
     * returned row to a bill line and adds one unit through modifyUOM_QTY_PICK_FLG.
     */
    private class FindPLUAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String pluId;

        private FindPLUAsyncTask(String pluId) {
            this.pluId = pluId;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "getData";

                // Rows match the user's orgId or a null ORG_ID. Single quotes in the orgId and in
                // the scanned code are doubled before they go into the literals, so a code O'K is
                // sent as 'O''K'.
                String sql = "select * from PLUMASALL where (ORG_ID = '"
                        + epbApplication.m_epbInfo.m_epbUser.orgId.replaceAll("'", "''") + "' or ORG_ID is null) and PLU_ID = '"
                        + pluId.replaceAll("'", "''") + "'";

                // The request body is a JSON object whose data member holds the sql text, posted
                // to the getData endpoint. HttpClient.invoke receives the URL and that JSON text,
                // and its reply text is parsed below.
                JSONObject jsonData = new JSONObject();
                JSONObject restData = new JSONObject();

                restData.put("sql", sql);

                jsonData.put("data", restData);

                String result = HttpClient.invoke(url, jsonData.toString());

                // A null or empty reply becomes status F with the no-network message. Otherwise
                // status and message are read from the reply, and the whole reply object is kept
                // for onPostExecute. A reply without status or message makes getString throw
                // JSONException, which the catch turns into status F.
                if (result != null && !"".equals(result)) {
                    JSONObject object = new JSONObject(result);
                    String status = EpbFunction.getString(object.getString("status"));
                    String message = EpbFunction.getString(object.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = object;

                    return epbReturnObject;
                }

                EpbReturnObject epbReturnObject2 = new EpbReturnObject();
                epbReturnObject2.status = "F";
                epbReturnObject2.message = getString(R.string.string_message_no_return_network);

                return epbReturnObject2;
            } catch (Throwable e) {
                String message = e.getMessage();

                EpbReturnObject epbReturnObject2 = new EpbReturnObject();
                epbReturnObject2.status = "F";
                epbReturnObject2.message = message;

                return epbReturnObject2;
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request. It shows the progress dialog and locks the
            // controls so no second action can start while this one is open.
            ProgressDialogUtil.showProgressDialog(getActivity());

            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            EditText txtInput = null;

            try {
                ProgressDialogUtil.dismissProgressDialog();

                txtInput = (EditText)getActivity().findViewById(R.id.txtInput);

                // Only status S counts as success. Any other status shows the server or exception
                // message and returns focus to the scan field.
                if (!"S".equals(epbReturnObject.status)) {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtInput);

                    return;
                }

                // A successful reply carries its rows in data.item, and an empty array means the
                // code is unknown.
                JSONObject object = ((JSONObject)epbReturnObject.object).getJSONObject("data");
                JSONArray items = object.getJSONArray("item");

                if (items.length() < 1) {
                    String message = getString(R.string.string_message_no_find_item);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtInput);

                    return;
                }

                JSONObject jsonObject = items.getJSONObject(0);
                // optString with an empty default turns a missing column into empty text, so
                // findSTK always receives six non-null strings. Only the first row is used even if
                // several match.
                String sSTK_ID = jsonObject.optString("STK_ID", "");
                String sSTKATTR1 = jsonObject.optString("STKATTR1", "");
                String sSTKATTR2 = jsonObject.optString("STKATTR2", "");
                String sSTKATTR3 = jsonObject.optString("STKATTR3", "");
                String sSTKATTR4 = jsonObject.optString("STKATTR4", "");
                String sSTKATTR5 = jsonObject.optString("STKATTR5", "");

                // When findSTK finds the line matching the stock id and the five attributes, that
                // line becomes current and is shown before the bin check runs.
                if (bill.findSTK(sSTK_ID, sSTKATTR1, sSTKATTR2, sSTKATTR3, sSTKATTR4, sSTKATTR5)) {
                    showInfo(null);

                    if (!"XJTH".equals(bill.sSTORE_ID1)) {
                        String sBIN_ID = bill.m_Line.sBIN_ID;
                        if (!"".equals(sBIN_ID)) {
                            HH7_LINE hh7Line;
                            int nCount = bill.m_Line_List.size();
                            for (int i = 0; i < nCount; i++) {
                                // Each line is read by index through fDetail_GetDtl2, from 0 up to
                                // the size of m_Line_List.
                                hh7Line = bill.fDetail_GetDtl2(i);
                                if ("Y".equals(hh7Line.sPICK_FLG) && !"".equals(hh7Line.sBIN_ID)
                                        && !sBIN_ID.equals(hh7Line.sBIN_ID)) {
                                    String message = "当前商品属于另外一个供应商，不可以装在同一个箱子 [" + hh7Line.sBIN_ID + "]";
                                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                                    ControlUtil.editTextGetFocus(txtInput);

                                    return;
                                }
                            }
                        }
                    }

                    // Once the checks pass, the scan becomes one more unit on the line that is now
                    // current.
                    modifyUOM_QTY_PICK_FLG();
                } else {
                    String message = getString(R.string.string_message_no_match_item);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                if (txtInput != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                // Unlocks the controls on every path, including the early returns and the
                // exception branch.
                setEnablement(true);
            }
        }
    }

    /**
     * Sends a typed unit quantity. It builds its statement with startModifyUOM_QTY_PICK_FLG and
     * flag Y, the same call the scan path uses. It differs from ModifyUOM_QTY_PICK_FLGAsyncTask
     * only in how results are shown and where focus goes.
     */
    private class ModifyUOM_QTYAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final BigDecimal dUOM_QTY;

        private ModifyUOM_QTYAsyncTask(BigDecimal dUOM_QTY) {
            this.dUOM_QTY = dUOM_QTY;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "execute";

                // The start call runs on the background thread. Its counterpart,
                // completeModifyUOM_QTY_PICK_FLG, runs in onPostExecute only after a status S
                // reply, so the two always happen in that order on the same bill.
                String sql = bill.startModifyUOM_QTY_PICK_FLG("Y", dUOM_QTY);

                JSONObject jsonData = new JSONObject();
                JSONObject restData = new JSONObject();

                // Write requests also carry the application's charset and go to the execute
                // endpoint instead of getData.
                restData.put("charset", epbApplication.charset);
                restData.put("sql", sql);

                jsonData.put("data", restData);

                String result = HttpClient.invoke(url, jsonData.toString());

                if (result != null && !"".equals(result)) {
                    JSONObject object = new JSONObject(result);
                    String status = EpbFunction.getString(object.getString("status"));
                    String message = EpbFunction.getString(object.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = object;

                    return epbReturnObject;
                }

                EpbReturnObject epbReturnObject2 = new EpbReturnObject();
                epbReturnObject2.status = "F";
                epbReturnObject2.message = getString(R.string.string_message_no_return_network);

                return epbReturnObject2;
            } catch (Throwable e) {
                String message = e.getMessage();

                EpbReturnObject epbReturnObject2 = new EpbReturnObject();
                epbReturnObject2.status = "F";
                epbReturnObject2.message = message;

                return epbReturnObject2;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());

            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            EditText txtUOM_QTY = null;

            try {
                ProgressDialogUtil.dismissProgressDialog();

                EditText txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
                txtUOM_QTY = (EditText)getActivity().findViewById(R.id.txtUOM_QTY);

                // On failure, focus stays in the quantity field for correction. On success, the
                // screen is redrawn and focus returns to the scan field. A false from the bill's
                // complete call after a good reply shows the save-failure toast instead.
                if (!"S".equals(epbReturnObject.status)) {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtUOM_QTY);
                } else {
                    if (bill.completeModifyUOM_QTY_PICK_FLG()) {
                        showInfo(null);
                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        String message = getString(R.string.string_message_save_failure);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtUOM_QTY);
                    }
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                if (txtUOM_QTY != null) {
                    ControlUtil.editTextGetFocus(txtUOM_QTY);
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Same flow as ModifyUOM_QTYAsyncTask for the change quantity. It pairs
     * startModifyCHANGE_QTY_PICK_FLG in the background with completeModifyCHANGE_QTY_PICK_FLG
     * after a status S reply.
     */
    private class ModifyCHANGE_QTYAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final BigDecimal dCHANGE_QTY;

        private ModifyCHANGE_QTYAsyncTask(BigDecimal dCHANGE_QTY) {
            this.dCHANGE_QTY = dCHANGE_QTY;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "execute";

                String sql = bill.startModifyCHANGE_QTY_PICK_FLG("Y", dCHANGE_QTY);

                JSONObject jsonData = new JSONObject();
                JSONObject restData = new JSONObject();

                restData.put("charset", epbApplication.charset);
                restData.put("sql", sql);

                jsonData.put("data", restData);

                String result = HttpClient.invoke(url, jsonData.toString());

                if (result != null && !"".equals(result)) {
                    JSONObject object = new JSONObject(result);
                    String status = EpbFunction.getString(object.getString("status"));
                    String message = EpbFunction.getString(object.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = object;

                    return epbReturnObject;
                }

                EpbReturnObject epbReturnObject2 = new EpbReturnObject();
                epbReturnObject2.status = "F";
                epbReturnObject2.message = getString(R.string.string_message_no_return_network);

                return epbReturnObject2;
            } catch (Throwable e) {
                String message = e.getMessage();

                EpbReturnObject epbReturnObject2 = new EpbReturnObject();
                epbReturnObject2.status = "F";
                epbReturnObject2.message = message;

                return epbReturnObject2;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());

            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            EditText txtCHANGE_QTY = null;

            try {
                ProgressDialogUtil.dismissProgressDialog();

                EditText txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
                txtCHANGE_QTY = (EditText)getActivity().findViewById(R.id.txtCHANGE_QTY);

                // Errors keep focus on the change quantity field so the user can retype it.
                // Success returns focus to the scan field.
                if (!"S".equals(epbReturnObject.status)) {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtCHANGE_QTY);
                } else {
                    if (bill.completeModifyCHANGE_QTY_PICK_FLG()) {
                        showInfo(null);
                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        String message = getString(R.string.string_message_save_failure);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtCHANGE_QTY);
                    }
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                if (txtCHANGE_QTY != null) {
                    ControlUtil.editTextGetFocus(txtCHANGE_QTY);
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Sends the add-one quantity that modifyUOM_QTY_PICK_FLG computed after a scan, again through
     * startModifyUOM_QTY_PICK_FLG with flag Y.
     */
    private class ModifyUOM_QTY_PICK_FLGAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final BigDecimal dUOM_QTY;

        private ModifyUOM_QTY_PICK_FLGAsyncTask(BigDecimal dUOM_QTY) {
            this.dUOM_QTY = dUOM_QTY;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "execute";

                String sql = bill.startModifyUOM_QTY_PICK_FLG("Y", dUOM_QTY);

                JSONObject jsonData = new JSONObject();
                JSONObject restData = new JSONObject();

                restData.put("charset", epbApplication.charset);
                restData.put("sql", sql);

                jsonData.put("data", restData);

                String result = HttpClient.invoke(url, jsonData.toString());

                if (result != null && !"".equals(result)) {
                    JSONObject object = new JSONObject(result);
                    String status = EpbFunction.getString(object.getString("status"));
                    String message = EpbFunction.getString(object.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = object;

                    return epbReturnObject;
                }

                EpbReturnObject epbReturnObject2 = new EpbReturnObject();
                epbReturnObject2.status = "F";
                epbReturnObject2.message = getString(R.string.string_message_no_return_network);

                return epbReturnObject2;
            } catch (Throwable e) {
                String message = e.getMessage();

                EpbReturnObject epbReturnObject2 = new EpbReturnObject();
                epbReturnObject2.status = "F";
                epbReturnObject2.message = message;

                return epbReturnObject2;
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

                txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
                EditText txtUOM_QTY = (EditText)getActivity().findViewById(R.id.txtUOM_QTY);

                // Failures here show a dialog that must be acknowledged instead of a short toast,
                // since the user is scanning and may not be watching the screen. Its OK button
                // only closes it, and focus goes to the scan field.
                if (!"S".equals(epbReturnObject.status)) {
                    String title = getString(R.string.string_information);
                    String message = epbReturnObject.message;
                    String okText = getString(R.string.string_ok);
                    AlertDialog alert = new AlertDialog.Builder(getActivity()).setCancelable(false).setTitle(title)
                            .setMessage(message).setIcon(R.drawable.info).setPositiveButton(okText, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).create();
                    alert.show();

                    ControlUtil.editTextGetFocus(txtInput);
                } else {
                    if (bill.completeModifyUOM_QTY_PICK_FLG()) {
                        showInfo(null);
                        // Clearing the scan field after success makes it ready for the next
                        // barcode.
                        txtInput.setText("");
                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        String title = getString(R.string.string_information);
                        String message = getString(R.string.string_message_save_failure);
                        String okText = getString(R.string.string_ok);
                        AlertDialog alert = new AlertDialog.Builder(getActivity()).setCancelable(false).setTitle(title)
                                .setMessage(message).setIcon(R.drawable.info).setPositiveButton(okText, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).create();
                        alert.show();

                        ControlUtil.editTextGetFocus(txtInput);
                    }
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                if (txtInput != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Sends a remark through startModifyREMARK and applies it with completeModifyREMARK after a
     * status S reply. The text is captured when the task is created.
     */
    private class ModifyRemarkAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String remark;

        private ModifyRemarkAsyncTask(String remark) {
            this.remark = remark;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "execute";

                String sql = bill.startModifyREMARK(remark);

                JSONObject jsonData = new JSONObject();
                JSONObject restData = new JSONObject();

                restData.put("charset", epbApplication.charset);
                restData.put("sql", sql);

                jsonData.put("data", restData);

                String result = HttpClient.invoke(url, jsonData.toString());

                if (result != null && !"".equals(result)) {
                    JSONObject object = new JSONObject(result);
                    String status = EpbFunction.getString(object.getString("status"));
                    String message = EpbFunction.getString(object.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = object;

                    return epbReturnObject;
                }

                EpbReturnObject epbReturnObject2 = new EpbReturnObject();
                epbReturnObject2.status = "F";
                epbReturnObject2.message = getString(R.string.string_message_no_return_network);

                return epbReturnObject2;
            } catch (Throwable e) {
                String message = e.getMessage();

                EpbReturnObject epbReturnObject2 = new EpbReturnObject();
                epbReturnObject2.status = "F";
                epbReturnObject2.message = message;

                return epbReturnObject2;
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

                txtREMARK = (EditText)getActivity().findViewById(R.id.txtREMARK);

                // Errors return focus to the remark field, and success returns it to the scan
                // field.
                if (!"S".equals(epbReturnObject.status)) {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtREMARK);
                } else {
                    if (bill.completeModifyREMARK()) {
                        showInfo(null);
                        ControlUtil.editTextGetFocus((EditText)getActivity().findViewById(R.id.txtInput));
                    } else {
                        String message = getString(R.string.string_message_save_failure);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtREMARK);
                    }
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                if (txtREMARK != null) {
                    ControlUtil.editTextGetFocus(txtREMARK);
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    private class ModifyPICK_FLGAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sPICK_FLG;

        /**
         * Maps the checkbox state to the flag text: checked gives Y and unchecked gives N.
         */
        private ModifyPICK_FLGAsyncTask(boolean checked) {
            if (checked) {
                sPICK_FLG = "Y";
            } else {
                sPICK_FLG = "N";
            }
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "execute";

                // bill.m_Line is read when the background work runs, and onPostExecute completes
                // against bill.m_Line again. Both refer to the same line only while the current
                // line stays put, and setEnablement(false) in onPreExecute keeps the navigation
                // buttons locked meanwhile.
                String sql = bill.startModifyPICK_FLG(bill.m_Line, sPICK_FLG);

                JSONObject jsonData = new JSONObject();
                JSONObject restData = new JSONObject();

                restData.put("charset", epbApplication.charset);
                restData.put("sql", sql);

                jsonData.put("data", restData);

                String result = HttpClient.invoke(url, jsonData.toString());

                if (result != null && !"".equals(result)) {
                    JSONObject object = new JSONObject(result);
                    String status = EpbFunction.getString(object.getString("status"));
                    String message = EpbFunction.getString(object.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = object;

                    return epbReturnObject;
                }

                EpbReturnObject epbReturnObject2 = new EpbReturnObject();
                epbReturnObject2.status = "F";
                epbReturnObject2.message = getString(R.string.string_message_no_return_network);

                return epbReturnObject2;
            } catch (Throwable e) {
                String message = e.getMessage();

                EpbReturnObject epbReturnObject2 = new EpbReturnObject();
                epbReturnObject2.status = "F";
                epbReturnObject2.message = message;

                return epbReturnObject2;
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

                txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
                EditText txtUOM_QTY = (EditText)getActivity().findViewById(R.id.txtUOM_QTY);

                // On failure, showInfo redraws from the flag the bill still holds, which sets the
                // checkbox back and undoes the click's toggle on screen.
                if (!"S".equals(epbReturnObject.status)) {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    showInfo(null);
                    ControlUtil.editTextGetFocus(txtInput);
                } else {
                    // showInfo runs whether or not completeModifyPICK_FLG succeeded, so the screen
                    // always shows the flag the bill ends up holding.
                    boolean completed = bill.completeModifyPICK_FLG(bill.m_Line);
                    showInfo(null);
                    if (completed) {
                        txtInput.setText("");
                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        String message = getString(R.string.string_message_save_failure);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                if (txtInput != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Posts the completion request to the completeHH7 endpoint with type
     * COMPLETE_HH7INVOUTRPACKSJ, the bill's sREC_KEY and sAPP_CODE, and the user id. No SQL is
     * sent for this action.
     */
    private class CompleteAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final HH7_MAS hh7MasBill;

        private CompleteAsyncTask(HH7_MAS hh7MasBill) {
            this.hh7MasBill = hh7MasBill;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "completeHH7";

                JSONObject jsonData = new JSONObject();
                JSONObject restData = new JSONObject();

                restData.put("charset", epbApplication.charset);
                restData.put("type", "COMPLETE_HH7INVOUTRPACKSJ");
                restData.put("recKey", hh7MasBill.sREC_KEY);
                restData.put("appCode", hh7MasBill.sAPP_CODE);
                restData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);

                jsonData.put("data", restData);

                String result = HttpClient.invoke(url, jsonData.toString());

                if (result != null && !"".equals(result)) {
                    JSONObject object = new JSONObject(result);
                    String status = EpbFunction.getString(object.getString("status"));
                    String message = EpbFunction.getString(object.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = object;

                    return epbReturnObject;
                }

                EpbReturnObject epbReturnObject2 = new EpbReturnObject();
                epbReturnObject2.status = "F";
                epbReturnObject2.message = getString(R.string.string_message_no_return_network);

                return epbReturnObject2;
            } catch (Throwable e) {
                String message = e.getMessage();

                EpbReturnObject epbReturnObject2 = new EpbReturnObject();
                epbReturnObject2.status = "F";
                epbReturnObject2.message = message;

                return epbReturnObject2;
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

                String title = getString(R.string.string_information);
                String okText = getString(R.string.string_ok);
                final EditText txtInput = (EditText)getActivity().findViewById(R.id.txtInput);

                // A failure shows the server message in a dialog and leaves the bill open on this
                // screen, with focus back on the scan field after OK.
                if (!"S".equals(epbReturnObject.status)) {
                    AlertDialog alert = new AlertDialog.Builder(getActivity()).setCancelable(false).setTitle(title)
                            .setMessage(epbReturnObject.message).setIcon(R.drawable.info).setPositiveButton(okText
                                    , new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ControlUtil.editTextGetFocus(txtInput);
                                }
                            }).create();
                    alert.show();
                } else {
                    JSONObject object = (JSONObject)epbReturnObject.object;
                    object = object.getJSONObject("data");
                    // On success, the reply's data.docId is appended to the success text when it
                    // is present and non-empty; otherwise a plain success message is shown.
                    String docId = object.optString("docId", "");

                    String alertMessage;
                    if (docId != null && !"".equals(docId)) {
                        alertMessage = getString(R.string.string_message_success_doc_id) + docId;
                    } else {
                        alertMessage = getString(R.string.string_success);
                    }
                    AlertDialog alert = new AlertDialog.Builder(getActivity()).setCancelable(false).setTitle(title)
                            .setMessage(alertMessage).setIcon(R.drawable.info).setPositiveButton(okText
                                    , new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // OK schedules popping this fragment from the back stack and
                                    // then calls onBeginPackResult on the target fragment given to
                                    // newInstance.
                                    getActivity().getFragmentManager().popBackStack();

                                    invoutrsjBeginPackInterface.onBeginPackResult();
                                }
                            }).create();
                    alert.show();
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                EditText txtInput = (EditText)getActivity().findViewById(R.id.txtInput);
                if (txtInput != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Sends the same kind of request as CompleteAsyncTask to the same endpoint, but with type
     * UNDO_HH7MAS.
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

                JSONObject jsonData = new JSONObject();
                JSONObject restData = new JSONObject();

                restData.put("charset", epbApplication.charset);
                restData.put("type", "UNDO_HH7MAS");
                restData.put("recKey", hh7MasBill.sREC_KEY);
                restData.put("appCode", hh7MasBill.sAPP_CODE);
                restData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);

                jsonData.put("data", restData);

                String result = HttpClient.invoke(url, jsonData.toString());

                if (result != null && !"".equals(result)) {
                    JSONObject object = new JSONObject(result);
                    String status = EpbFunction.getString(object.getString("status"));
                    String message = EpbFunction.getString(object.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = object;

                    return epbReturnObject;
                }

                EpbReturnObject epbReturnObject2 = new EpbReturnObject();
                epbReturnObject2.status = "F";
                epbReturnObject2.message = getString(R.string.string_message_no_return_network);

                return epbReturnObject2;
            } catch (Throwable e) {
                String message = e.getMessage();

                EpbReturnObject epbReturnObject2 = new EpbReturnObject();
                epbReturnObject2.status = "F";
                epbReturnObject2.message = message;

                return epbReturnObject2;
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

                txtInput = (EditText)getActivity().findViewById(R.id.txtInput);

                // On failure, the form is redrawn and the scan field focused. On success, a toast
                // confirms and this fragment is popped; unlike completion, the target fragment is
                // not notified.
                if (!"S".equals(epbReturnObject.status)) {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    showInfo(null);
                    ControlUtil.editTextGetFocus(txtInput);
                } else {
                    String message = getString(R.string.string_success);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();

                    getActivity().getFragmentManager().popBackStack();
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                if (txtInput != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Looks up a project name by id in PROJMAS, matching the user's orgId or a null ORG_ID. Only
     * type PROJ builds a query, so any other type sends a null sql.
     */
    private class FindAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String value;
        private final String type;

        private FindAsyncTask(String value, String type) {
            this.value = value;
            this.type = type;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "getData";

                String sql = null;
                if ("PROJ".equals(type)) {
                    sql = "select NAME from PROJMAS where (ORG_ID is null or ORG_ID = '"
                            + epbApplication.m_epbInfo.m_epbUser.orgId.replace("'", "''") + "') "
                            + "and PROJ_ID = '" + value.replace("'", "''") + "'";
                }

                JSONObject jsonData = new JSONObject();
                JSONObject restData = new JSONObject();

                restData.put("charset", epbApplication.charset);
                restData.put("sql", sql);

                jsonData.put("data", restData);

                String result = HttpClient.invoke(url, jsonData.toString());

                // The reply is parsed with no null or empty check first. A failed parse is caught
                // as Throwable and reported as status F with the exception message.
                JSONObject object = new JSONObject(result);
                String status = EpbFunction.getString(object.getString("status"));
                String message = EpbFunction.getString(object.getString("message"));

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = object;

                return epbReturnObject;
            } catch (Throwable e) {
                String message = e.getMessage();

                EpbReturnObject epbReturnObject2 = new EpbReturnObject();
                epbReturnObject2.status = "F";
                epbReturnObject2.message = message;

                return epbReturnObject2;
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

                // Once the fragment is detached, getActivity() is null, so the method logs and
                // stops before touching any view.
                if (getActivity() == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                    return;
                }

                String title = getString(R.string.string_information);
                String okText = getString(R.string.string_ok);
                // For PROJ, both an error status and an empty item array show a dialog whose OK
                // button focuses txtSupp.
                if ("PROJ".equals(type)) {
                    final EditText txtSupp = (EditText)getActivity().findViewById(R.id.txtSupp);

                    if (!"S".equals(epbReturnObject.status)) {
                        AlertDialog alert = new AlertDialog.Builder(getActivity()).setCancelable(false).setTitle(title)
                                .setMessage(epbReturnObject.message).setIcon(R.drawable.info).setPositiveButton(okText, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ControlUtil.editTextGetFocus(txtSupp);
                                    }
                                }).create();
                        alert.show();
                    } else {
                        JSONObject object = (JSONObject)epbReturnObject.object;
                        object = object.getJSONObject("data");

                        JSONArray items = object.getJSONArray("item");
                        if (items.length() < 1) {
                            String message = getString(R.string.string_message_find_no_project);
                            AlertDialog alert = new AlertDialog.Builder(getActivity()).setCancelable(false)
                                    .setTitle(title).setMessage(message).setIcon(R.drawable.info).setPositiveButton(okText, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ControlUtil.editTextGetFocus(txtSupp);
                                        }
                                    }).create();
                            alert.show();
                        } else {
                            object = items.getJSONObject(0);
                            object.optString("NAME", "");
                        }
                    }
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                setEnablement(true);
            }
        }
    }
}
