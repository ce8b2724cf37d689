/*
 * Runs the edit screen for one picking document: it shows the bill's current detail line and lets
 * the user scan codes, type a quantity, toggle the pick flag, step between lines, and complete or
 * undo the document. Every change is sent through its own AsyncTask. The task disables the
 * controls, posts JSON to a URL made from m_epbSetting.m_url plus an endpoint name, and turns the
 * reply into an EpbReturnObject. On status "S" it commits the change into bill and redraws through
 * showInfo. The bill object and its m_Line cursor are the state every method reads and changes.
 * Each task field holds the latest task, so starting a new one cancels the one before it.
 */
package com.bririren.epb_handheld.ecorderpicking;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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
import com.bririren.epb_handheld.entity.HH7_MAS;
import com.bririren.epb_handheld.epbapp.EpbApplication;
import com.bririren.epb_handheld.lov.LovFragment;
import com.bririren.epb_handheld.lov.LovInterface;
import com.bririren.epb_handheld.lov.StringFragment;

import java.math.BigDecimal;

import org.json.JSONObject;

public class EcorderPickingEditFragment
        extends Fragment
        implements
        View.OnClickListener,
        LovInterface
{
    /**
     * Bundle key used by onSaveInstanceState to store bill and by onCreate to read it back after
     * the fragment is recreated.
     */
    private static final String KEY_BILL = "BILL";

    /**
     * Set only in newInstance and never put into the bundle, so after a recreation through the
     * empty constructor it stays "". The tasks read the bill's own sHH_TYPE and sAPP_CODE instead.
     */
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    /**
     * The document being picked. m_Line is the detail line shown on screen, and m_Line_List holds
     * all lines. Navigation, display and every modify task go through this one object. When it is
     * null, navigation does nothing and showInfo leaves the fields blank.
     */
    private HH7_MAS bill;
    /**
     * Supplies the server URL, charset, user ids and the pickFlg setting. It is passed in by
     * newInstance, or taken from the activity in onCreate when the fragment was recreated.
     */
    private EpbApplication epbApplication;

    private String mParam1;
    private String mParam2;

    /**
     * Reset to "D" at the start of each complete() and overwritten by complete3 with the chosen
     * code. It is then copied into CompleteAsyncTask by complete4.
     */
    private String deliveryType = "D";
    /**
     * Empty unless the "A" branch of complete3 opened the employee list. In that case
     * onLovComplete passes the picked id into complete4, which stores it here.
     */
    private String empId = "";

    /**
     * Host activity callback, set in onAttach and cleared in onDetach so no reference to a
     * detached activity is kept.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Values are assigned straight to fields while the arguments bundle stays empty. Only bill
     * survives a system recreation, through onSaveInstanceState. epbApplication is then rebuilt
     * from the activity, and the two codes fall back to "".
     */
    public static EcorderPickingEditFragment newInstance(String sAPP_CODE,
                                               String sHH_TYPE,
                                               EpbApplication epbApplication,
                                               HH7_MAS bill
    ) {
        EcorderPickingEditFragment fragment = new EcorderPickingEditFragment();
        Bundle data = new Bundle();
        fragment.setArguments(data);

        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;
        fragment.epbApplication = epbApplication;
        fragment.bill = bill;

        return fragment;
    }

    /**
     * Used by the framework when it recreates the fragment. In that case none of the fields set by
     * newInstance are present, and onCreate fills in what it can.
     */
    public EcorderPickingEditFragment() {
        // Required empty public constructor
    }

    /**
     * Restores bill first and then makes sure epbApplication is set. onCreateView reads
     * epbApplication.m_epbSetting without a null check, so it must be non-null before the view is
     * built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            bill = (HH7_MAS) savedInstanceState.getSerializable(KEY_BILL);
        }
        if (epbApplication == null) {
            epbApplication = (EpbApplication) getActivity().getApplication();
        }
    }

    /**
     * Builds and wires the view. It passes the inflated view to showInfo because the layout is not
     * yet attached to the activity, and getActivity().findViewById could not find these widgets at
     * this point.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.ecorderpicking_fragment_edit,
                container,
                false);

        //txtInput
        final EditText txtInput = (EditText) view.findViewById(R.id.txtInput);
        // Selecting all on focus lets the next scan replace the previous code instead of being
        // appended to it.
        txtInput.setSelectAllOnFocus(true);
        txtInput.requestFocus();
        // Covers soft-keyboard actions (SEND, DONE) and Enter delivered as an editor action. The
        // event argument can be null for pure IME actions, which is why it is checked before use.
        txtInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (null != event && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())
                        ) {
                    // The "A()" and "B()" log tags show which of the two listeners started the
                    // lookup.
                    Log.e("A()", "findPLU()");
                    findPLU();
                    return true;
                }
                return false;
            }
        });
        // Catches the Enter key-up delivered as a key event rather than as an editor action, so
        // scanners that send a plain Enter also start findPLU.
        txtInput.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    Log.e("B()", "findPLU()");
                    findPLU();
                    return true;
                }
                return false;
            }
        });

        //txtSTK_ID
        EditText txtSTK_ID = (EditText) view.findViewById(R.id.txtSTK_ID);
        // Display-only field. Its text comes only from showInfo.
        ControlUtil.setEditTextEnable(txtSTK_ID, false);

        //txtNAME
        EditText txtNAME = (EditText) view.findViewById(R.id.txtNAME);
        ControlUtil.setEditTextEnable(txtNAME, false);
        txtNAME.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        //txtUOM_QTY
        final EditText txtUOM_QTY = (EditText) view.findViewById(R.id.txtUOM_QTY);
        txtUOM_QTY.setSelectAllOnFocus(true);
        // Pressing Enter or DONE in the quantity field commits the typed total through
        // modifyUOM_QTY. Select-all on focus lets a new number overwrite the old one.
        txtUOM_QTY.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (null != event && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())
                        ) {
                    modifyUOM_QTY();
                    return true;
                }
                return false;
            }
        });
        // Hardware Enter on the quantity field takes the same path as the editor action above.
        txtUOM_QTY.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    Log.e("B()", "modifyUOM_QTY()");
                    modifyUOM_QTY();
                    return true;
                }
                return false;
            }
        });

        //txtUOM
        EditText txtUOM = (EditText) view.findViewById(R.id.txtUOM);
        ControlUtil.setEditTextEnable(txtUOM, false);

        //txtSRC_STK_QTY
        EditText txtSRC_STK_QTY = (EditText) view.findViewById(R.id.txtSRC_STK_QTY);
        ControlUtil.setEditTextEnable(txtSRC_STK_QTY, false);

        //txtREMARK
        EditText txtREMARK = (EditText) view.findViewById(R.id.txtREMARK);
        ControlUtil.setEditTextEnable(txtREMARK, false);

        //btnFirst
        ((Button) view.findViewById(R.id.btnFirst)).setOnClickListener(this);

        //btnPrevious
        ((Button) view.findViewById(R.id.btnPrevious)).setOnClickListener(this);

        //btnNext
        ((Button) view.findViewById(R.id.btnNext)).setOnClickListener(this);

        //btnLast
        ((Button) view.findViewById(R.id.btnLast)).setOnClickListener(this);

        //btnComplete
        ((Button) view.findViewById(R.id.btnComplete)).setOnClickListener(this);

        //btnUndo
        Button btnUndo = (Button) view.findViewById(R.id.btnUndo);
        // Undo starts disabled, and setEnablement never lists this button, so toggling the other
        // controls leaves it as it is.
        btnUndo.setEnabled(false);

        //btnDetail
        ((Button) view.findViewById(R.id.btnDetail))
                .setOnClickListener(this);

        //btnBack
        ((Button) view.findViewById(R.id.btnBack))
                .setOnClickListener(this);

        //chkPICK_FLG
        CheckBox check = (CheckBox) view.findViewById(R.id.chkPICK_FLG);
        // The pick-flag checkbox is enabled only when the application setting pickFlg is true. Its
        // click handler reads the new checked state in onClick.
        check.setOnClickListener(this);
        check.setEnabled(epbApplication.m_epbSetting.pickFlg);

        //runningProgressBar
        ((ProgressBar) view.findViewById(R.id.runningProgressBar)).setVisibility(View.INVISIBLE);

        // Fills the new view from bill before it is returned, using the view directly because the
        // activity cannot see it yet.
        showInfo(view);

        return view;
    }

    /**
     * Stores bill as Serializable under KEY_BILL. onCreate casts it back to HH7_MAS, so whatever
     * is stored here must be that type.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(KEY_BILL, bill);
    }

    /**
     * Forwards a Uri to the host through the listener. Nothing happens when the fragment is
     * detached and mListener is null.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * The host activity must implement OnFragmentInteractionListener. Any other context makes
     * attach fail with a RuntimeException naming the context.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
        mListener = null;
    }

    /**
     * Routes every click registered with this fragment by view id. Ids that match no branch are
     * ignored.
     */
    @Override
    public void onClick(View view) {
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
            // The checkbox has already toggled by the time the click arrives, so checked is the
            // state the user wants. modifyPICK_FLG compares it with the stored flag.
            boolean checked = ((CheckBox) getActivity().findViewById(R.id.chkPICK_FLG)).isChecked();
            modifyPICK_FLG(checked);
        } else if (id == R.id.btnComplete) {
            complete();
        } else if (id == R.id.btnUndo) {
            undo();
        } else if (id == R.id.btnDetail) {
            detail();
        }
    }

    /**
     * Asks for confirmation before leaving. Yes pops the back stack and sends nothing to the
     * server, because every edit was already posted by its own task when it was made.
     */
    private void back() {
        String title = getString(R.string.string_information);
        String msg = getString(R.string.string_message_back);
        String yes = getString(R.string.string_yes);
        String no = getString(R.string.string_no);

        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(msg)
                .setIcon(R.drawable.question)
                .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().getFragmentManager().popBackStack();
                    }

                })
                .setNegativeButton(no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * Moves bill's cursor and redraws from whatever bill.m_Line now holds. showInfo(null) looks
     * the widgets up through the activity, since the view is attached by the time a button is
     * pressed.
     */
    private void first() {
        if (bill != null) {
            bill.fDetail_GetDtl_First();
            showInfo(null);
        }
    }

    /**
     * Same pattern as first(): the bill moves its cursor and showInfo redraws the result. It does
     * nothing when no bill is loaded.
     */
    private void previous() {
        if (bill != null) {
            bill.fDetail_GetDtl_Previous();
            showInfo(null);
        }
    }

    /**
     * Same pattern as first(), using the bill's next-line step.
     */
    private void next() {
        if (bill != null) {
            bill.fDetail_GetDtl_Next();
            showInfo(null);
        }
    }

    /**
     * Same pattern as first(), using the bill's last-line step.
     */
    private void last() {
        if (bill != null) {
            bill.fDetail_GetDtl_Last();
            showInfo(null);
        }
    }

    /**
     * Replaces the activity's container with the detail fragment and puts this transaction on the
     * back stack, so Back returns here. The same bill instance is handed over, so changes made
     * there are visible here.
     */
    private void detail() {
        EcorderPickingDetailFragment detailFragment = EcorderPickingDetailFragment.newInstance(epbApplication, bill);

        FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.ecorderpickingActivityRelativeLayout, detailFragment, "detailFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Redraws the screen from bill. When view is non-null (from onCreateView) the widgets are
     * found in that view; otherwise they are found through the activity. Every field is blanked
     * first, so a missing bill or line leaves an empty screen rather than stale values. The
     * document-level labels need only bill, and the line fields need bill.m_Line as well.
     */
    private void showInfo(View view) {
        TextView lblSRC_DOC_ID;
        TextView lblQTYINFO;
        TextView lblINDEX;
        EditText txtSTK_ID;
        EditText txtNAME;
        EditText txtUOM_QTY;
        EditText txtUOM;
        EditText txtSRC_STK_QTY;
        EditText txtREMARK;
        TextView txtMAS_REMARK;
        CheckBox chkPICK_FLG;

        if (view != null) {
            lblSRC_DOC_ID = (TextView) view.findViewById(R.id.lblSRC_DOC_ID);
            lblQTYINFO = (TextView) view.findViewById(R.id.lblQTYINFO);
            lblINDEX = (TextView) view.findViewById(R.id.lblINDEX);
            txtSTK_ID = (EditText) view.findViewById(R.id.txtSTK_ID);
            txtNAME = (EditText) view.findViewById(R.id.txtNAME);
            txtUOM_QTY = (EditText) view.findViewById(R.id.txtUOM_QTY);
            txtUOM = (EditText) view.findViewById(R.id.txtUOM);
            txtSRC_STK_QTY = (EditText) view.findViewById(R.id.txtSRC_STK_QTY);
            txtREMARK = (EditText) view.findViewById(R.id.txtREMARK);
            txtMAS_REMARK = (TextView) view.findViewById(R.id.txtMAS_REMARK);
            chkPICK_FLG = (CheckBox) view.findViewById(R.id.chkPICK_FLG);
        } else {
            lblSRC_DOC_ID = (TextView) getActivity().findViewById(R.id.lblSRC_DOC_ID);
            lblQTYINFO = (TextView) getActivity().findViewById(R.id.lblQTYINFO);
            lblINDEX = (TextView) getActivity().findViewById(R.id.lblINDEX);
            txtSTK_ID = (EditText) getActivity().findViewById(R.id.txtSTK_ID);
            txtNAME = (EditText) getActivity().findViewById(R.id.txtNAME);
            txtUOM_QTY = (EditText) getActivity().findViewById(R.id.txtUOM_QTY);
            txtUOM = (EditText) getActivity().findViewById(R.id.txtUOM);
            txtSRC_STK_QTY = (EditText) getActivity().findViewById(R.id.txtSRC_STK_QTY);
            txtREMARK = (EditText) getActivity().findViewById(R.id.txtREMARK);
            txtMAS_REMARK = (TextView) getActivity().findViewById(R.id.txtMAS_REMARK);
            chkPICK_FLG = (CheckBox) getActivity().findViewById(R.id.chkPICK_FLG);
        }

        // Immediate clear. The line values below are posted, so they arrive after this blanking
        // even though both run in the same call.
        lblSRC_DOC_ID.setText("");
        lblQTYINFO.setText("");
        lblINDEX.setText("");
        txtSTK_ID.setText("");
        txtNAME.setText("");
        txtUOM_QTY.setText("");
        txtUOM.setText("");
        txtSRC_STK_QTY.setText("");
        txtREMARK.setText("");
        chkPICK_FLG.setChecked(false);

        if (bill != null) {

            // Document-level labels depend only on bill and are filled even when no current line
            // exists.
            lblSRC_DOC_ID.setText(bill.sSRC_DOC_ID);

            // Shows picked total over source total. For example, 7 picked of 12 gives "7/12".
            lblQTYINFO.setText(bill.dPICK_STK_QTY_TOTAL + "/" + bill.dSRC_STK_QTY_TOTAL);

            // Shows the 1-based position of the current line, the line count and the bill's
            // iPICK_ITEM_TOTAL in brackets. For example, the third of 10 lines with 4 as the total
            // shows "3/10 [4]". If m_Line is not in the list, indexOf gives -1 and the position
            // shows as 0.
            lblINDEX.setText((bill.m_Line_List.indexOf(bill.m_Line) + 1) + "/" + bill.m_Line_List.size() + " [" + bill.iPICK_ITEM_TOTAL + "]");

            txtMAS_REMARK.setText(bill.sREMARK);
        }

        // Line details and the background colour need a current line. Without one the background
        // keeps its previous colour.
        if (bill != null && bill.m_Line != null) {

            final EditText txtSTK_ID2 = txtSTK_ID;
            // Each line value is set through post, so it runs on a later pass of the UI thread's
            // message queue, after the direct blanking above and after any work already queued.
            txtSTK_ID.post(new Runnable() {
                public void run() {
                    txtSTK_ID2.setText(bill.m_Line.sSTK_ID);
                }
            });

            final EditText txtNAME2 = txtNAME;
            txtNAME.post(new Runnable() {
                public void run() {
                    txtNAME2.setText(bill.m_Line.sNAME);
                }
            });

            final EditText txtUOM_QTY2 = txtUOM_QTY;
            txtUOM_QTY.post(new Runnable() {
                public void run() {
                    // dUOM_QTY and dSRC_STK_QTY are shown with BigDecimal.toString, so the scale
                    // the bill holds (for example 2.00) appears as is.
                    txtUOM_QTY2.setText(bill.m_Line.dUOM_QTY.toString());
                }
            });

            final EditText txtUOM2 = txtUOM;
            txtUOM.post(new Runnable() {
                public void run() {
                    txtUOM2.setText(bill.m_Line.sUOM);
                }
            });

            final EditText txtSRC_STK_QTY2 = txtSRC_STK_QTY;
            txtSRC_STK_QTY.post(new Runnable() {
                public void run() {
                    txtSRC_STK_QTY2.setText(bill.m_Line.dSRC_STK_QTY.toString());
                }
            });

            final EditText txtREMARK2 = txtREMARK;
            txtREMARK.post(new Runnable() {
                public void run() {
                    txtREMARK2.setText(bill.m_Line.sREMARK);
                }
            });

            //chkPICK_FLG

            if ("Y".equals(bill.m_Line.sPICK_FLG)) {
                final CheckBox chkPICK_FLG2 = chkPICK_FLG;
                chkPICK_FLG.post(new Runnable() {
                    public void run() {
                        chkPICK_FLG2.setChecked(true);
                    }
                });

                // compareTo ignores scale, so 5.0 and 5 count as equal. For example, 3 collected
                // against a source of 5 gives yellow, and 5 against 5 gives green.
                if (0 != bill.m_Line.dSTK_QTY.compareTo(bill.m_Line.dSRC_STK_QTY)) {//採集 與 來源 不相同
                    if (view != null) {
                        view.setBackgroundColor(Color.YELLOW);//黃
                    } else {
                        getActivity().findViewById(R.id.fragment_ecorderpicking_edit).setBackgroundColor(Color.YELLOW);//黃
                    }
                } else {
                    if (view != null) {
                        view.setBackgroundColor(Color.GREEN);//綠
                    } else {
                        getActivity().findViewById(R.id.fragment_ecorderpicking_edit).setBackgroundColor(Color.GREEN);//綠
                    }
                }
            } else {
                final CheckBox chkPICK_FLG2 = chkPICK_FLG;
                chkPICK_FLG.post(new Runnable() {
                    public void run() {
                        chkPICK_FLG2.setChecked(false);
                    }
                });

                if (view != null) {
                    view.setBackgroundColor(Color.WHITE);//白
                } else {
                    getActivity().findViewById(R.id.fragment_ecorderpicking_edit).setBackgroundColor(Color.WHITE);//白
                }
            }

        }

    }

    /**
     * Locks or unlocks the editable controls and buttons while a task runs, and shows the progress
     * bar only while they are locked. It returns quietly when the fragment is detached or the
     * layout is gone, because tasks call it from finally after the user may have left the screen.
     */
    private void setEnablement(boolean flag) {
        if (getActivity() == null) {
            return;
        }
        EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        if (txtInput == null) {
            return;
        }

        txtInput.setEnabled(flag);
        ((CheckBox) getActivity().findViewById(R.id.chkPICK_FLG)).setEnabled(flag);
        ((EditText) getActivity().findViewById(R.id.txtUOM_QTY)).setEnabled(flag);
        ((EditText) getActivity().findViewById(R.id.txtREMARK)).setEnabled(flag);
        ((Button) getActivity().findViewById(R.id.btnFirst)).setEnabled(flag);
        ((Button) getActivity().findViewById(R.id.btnPrevious)).setEnabled(flag);
        ((Button) getActivity().findViewById(R.id.btnNext)).setEnabled(flag);
        ((Button) getActivity().findViewById(R.id.btnLast)).setEnabled(flag);
        ((Button) getActivity().findViewById(R.id.btnComplete)).setEnabled(flag);
        ((Button) getActivity().findViewById(R.id.btnDetail)).setEnabled(flag);
        ((Button) getActivity().findViewById(R.id.btnBack)).setEnabled(flag);
        ((ProgressBar) getActivity().findViewById(R.id.runningProgressBar)).setVisibility(flag ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Handles a scan or typed code. Empty input only moves focus: to the quantity field when a
     * current line exists, otherwise back to the input. Input equal to the current line's sSTK_ID
     * adds one unit locally without asking the server. Any other code goes to FindPLUAsyncTask,
     * which matches it against the current line. Any exception raised here is shown as a toast,
     * and the input loses focus.
     */
    private void findPLU() {
        EditText txtInput = null;
        try {
            txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
            final EditText txtUOM_QTY = (EditText) getActivity().findViewById(R.id.txtUOM_QTY);

            String input = txtInput.getText().toString().trim();
            if ("".equals(input)) {
                if (bill.m_Line != null) {
                    ControlUtil.editTextGetFocus(txtUOM_QTY);
                } else {
                    ControlUtil.editTextGetFocus(txtInput);
                }
                return;
            }

            // A direct stock-id match skips the server lookup. For example, scanning the current
            // line's own id adds BigDecimal.ONE unit of measure through modifyUOM_QTY_PICK_FLG.
            if (bill.m_Line.sSTK_ID.equals(input)) {
                showInfo(null);
                BigDecimal dQTY = BigDecimal.ONE;
                modifyUOM_QTY_PICK_FLG(dQTY);
            } else {
                // Only the newest lookup should finish. cancel(true) makes AsyncTask skip
                // onPostExecute for the old task, so its result never reaches the screen.
                if (findPLUAsyncTask != null) {
                    findPLUAsyncTask.cancel(true);
                }

                findPLUAsyncTask = new FindPLUAsyncTask(input);
                findPLUAsyncTask.execute();
            }

        } catch (Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            ControlUtil.editTextLostFocus(txtInput);
        }
    }

    /**
     * Adds dQTY units of measure to the current line after checking the stock total against the
     * source quantity. The stock quantity grows by dQTY times dUOM_RATIO. For example, with
     * dUOM_QTY 2, dSTK_QTY 24, ratio 12 and source 36, one more unit gives 3 and 36. That is
     * allowed because 36 is not greater than 36. The next scan would give 48 and is refused. The
     * task receives the new unit total, not the increase.
     */
    private void modifyUOM_QTY_PICK_FLG(final BigDecimal dQTY) {
        final EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        EditText txtUOM_QTY = (EditText) getActivity().findViewById(R.id.txtUOM_QTY);

        // With no lines in the bill there is nothing to change, so the method only returns focus
        // to the input.
        if (bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        BigDecimal UOM_QTY_NEW = bill.m_Line.dUOM_QTY.add(dQTY);
        BigDecimal STK_QTY_NEW = bill.m_Line.dSTK_QTY.add(dQTY.multiply(bill.m_Line.dUOM_RATIO));
        // Only a result strictly above the source is refused. Reaching it exactly is allowed, and
        // the dialog shows the source quantity in brackets.
        if (STK_QTY_NEW.compareTo(bill.m_Line.dSRC_STK_QTY) > 0) {
            String title = getString(R.string.string_information);
            String ok = getString(R.string.string_ok);
            String msg = getString(R.string.string_message_over_qty) + " [" + bill.m_Line.dSRC_STK_QTY + "]";

            new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(msg)
                    .setIcon(R.drawable.info)
                    .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ControlUtil.editTextGetFocus(txtInput);
                        }
                    })
                    .create()
                    .show();

            // Focus is returned at once and again when OK is pressed, so the scanner input is
            // ready whichever way the dialog is closed.
            ControlUtil.editTextGetFocus(txtInput);
            return;
        } else {
            // A pending quantity change is cancelled before the new total is sent, so only the
            // latest total is applied through onPostExecute.
            if (modifyUOM_QTY_PICK_FLGAsyncTask != null) {
                modifyUOM_QTY_PICK_FLGAsyncTask.cancel(true);
            }

            modifyUOM_QTY_PICK_FLGAsyncTask = new ModifyUOM_QTY_PICK_FLGAsyncTask(UOM_QTY_NEW);
            modifyUOM_QTY_PICK_FLGAsyncTask.execute();
        }
    }

    /**
     * Reads the total typed into the quantity field and sends it when it differs from the stored
     * value. Blank or non-numeric text shows a toast and keeps focus on the field. Unlike the scan
     * path, no comparison with dSRC_STK_QTY is made before sending.
     */
    private void modifyUOM_QTY() {
        EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        EditText txtUOM_QTY = (EditText) getActivity().findViewById(R.id.txtUOM_QTY);

        if (bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        //dUOM_QTY_NEW
        String input = txtUOM_QTY.getText().toString().trim();
        if ("".equals(input)) {
            String msg = getString(R.string.string_message_input_qty);
            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
            ControlUtil.editTextGetFocus(txtUOM_QTY);
            return;
        }

        // For example, "abc" makes the BigDecimal constructor throw, and the catch shows the
        // correct-number message. "2.0" parses to a value equal to 2 under compareTo.
        BigDecimal UOM_QTY_NEW = BigDecimal.ZERO;
        try {
            UOM_QTY_NEW = new BigDecimal(input);
        } catch (Exception e) {
            String msg = getString(R.string.string_message_correct_number);
            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
            ControlUtil.editTextGetFocus(txtUOM_QTY);
            return;
        }

        // An unchanged total, such as 2.0 typed over 2, sends nothing and only moves focus back to
        // the scan input.
        if (0 == bill.m_Line.dUOM_QTY.compareTo(UOM_QTY_NEW)) {
            ControlUtil.editTextGetFocus(txtInput);
        } else {
            if (modifyQtyAsyncTask != null) {
                modifyQtyAsyncTask.cancel(true);
            }

            modifyQtyAsyncTask = new ModifyQtyAsyncTask(UOM_QTY_NEW);
            modifyQtyAsyncTask.execute();
        }
    }

    /**
     * Sends the new pick flag only when it differs from the stored one. "Y" with checked, or "N"
     * with unchecked, just clears the input and refocuses it. Any other stored value, including
     * null, always leads to a request.
     */
    private void modifyPICK_FLG(boolean checked) {
        EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        EditText txtUOM_QTY = (EditText) getActivity().findViewById(R.id.txtUOM_QTY);

        if (bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        if (("Y".equals(bill.m_Line.sPICK_FLG) && checked)
                || ("N".equals(bill.m_Line.sPICK_FLG) && !checked)
                ) {
            txtInput.setText("");
            ControlUtil.editTextGetFocus(txtInput);
        } else {
            if (modifyPICK_FLGAsyncTask != null) {
                modifyPICK_FLGAsyncTask.cancel(true);
            }

            modifyPICK_FLGAsyncTask = new ModifyPICK_FLGAsyncTask(checked);
            modifyPICK_FLGAsyncTask.execute();
        }
    }

    /**
     * Sends the remark text when it differs from the current line's sREMARK. The comparison uses
     * equals on the untrimmed text, so added spaces count as a change.
     */
    private void modifyREMARK() {
        EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        EditText txtREMARK = (EditText) getActivity().findViewById(R.id.txtREMARK);

        if (bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        String input = txtREMARK.getText().toString();
        if (input.equals(bill.m_Line.sREMARK)) {
            ControlUtil.editTextGetFocus(txtInput);
        } else {
            if (modifyRemarkAsyncTask != null) {
                modifyRemarkAsyncTask.cancel(true);
            }

            modifyRemarkAsyncTask = new ModifyRemarkAsyncTask(input);
            modifyRemarkAsyncTask.execute();
        }
    }

    /**
     * Builds a confirmation whose text depends on the code from bill.fCompleteCheck2. Codes 0 to 4
     * each pick their own string, and any other code falls back to the plain confirmation.
     * deliveryType is reset to "D" first, so a choice from an earlier, abandoned completion does
     * not carry over.
     */
    private void complete() {
        deliveryType = "D";

        String title = getString(R.string.string_information);
        String msg = "";

        int iCheck = bill.fCompleteCheck2();

        if (iCheck == 1) {
            msg = getString(R.string.string_message_all_no_pick_want_complete);
        } else if (iCheck == 0) {
            msg = getString(R.string.string_message_want_complete);
        } else if (iCheck == 2) {
            msg = getString(R.string.string_message_no_pick_want_complete);
        } else if (iCheck == 3) {
            msg = getString(R.string.string_message_no_match_want_complete);
        } else if (iCheck == 4) {
            msg = getString(R.string.string_message_no_pick_match_want_complete);
        } else {
            msg = getString(R.string.string_message_want_complete);
        }

        String yes = getString(R.string.string_yes);
        String no = getString(R.string.string_no);

        // Only Yes continues, through complete2. No closes the dialog and leaves the bill
        // untouched.
        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(msg)
                .setIcon(R.drawable.question)
                .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        complete2();
                    }

                })
                .setNegativeButton(no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * Asks for the delivery code in a custom dialog titled with the store names (two lines joined
     * by CRLF). Each choice button closes the dialog and passes its own code, "D", "A" or "B", to
     * complete3. The back button only closes it, so nothing is completed.
     */
    private void showDeliveryTypeDialog() {
        final EcorderPickingDialogDeliveryType dialog = new EcorderPickingDialogDeliveryType(getActivity(), (bill.sSTORE_NAME1 + "\r\n" + bill.sSTORE_NAME2));

        dialog.setTitle("配送方式");

        dialog.setBtnReserveOnclickListener(
                new EcorderPickingDialogDeliveryType.BtnReserveOnclickListener() {
                    @Override
                    public void onClick() {
                        dialog.dismiss();
                        complete3("D");
                    }
                }
        );

        dialog.setBtnShopDeliveryOnclickListener(
                new EcorderPickingDialogDeliveryType.BtnShopDeliveryOnclickListener() {
                    @Override
                    public void onClick() {
                        dialog.dismiss();
                        complete3("A");
                    }
                }
        );

        dialog.setBtnOtherDeliveryOnclickListener(
                new EcorderPickingDialogDeliveryType.BtnOtherDeliveryOnclickListener() {
                    @Override
                    public void onClick() {
                        dialog.dismiss();
                        complete3("B");
                    }
                }
        );

        dialog.setBtnBackOnclickListener(
                new EcorderPickingDialogDeliveryType.BtnBackOnclickListener() {
                    @Override
                    public void onClick() {
                        dialog.dismiss();
                    }
                }
        );

        dialog.show();
    }

    /**
     * A bill whose sSTORE_ID1 is exactly "C" skips the dialog and completes with code "C". Every
     * other store, null included, gets the delivery dialog.
     */
    private void complete2() {
        if ("C".equals(bill.sSTORE_ID1)) {
            complete3("C");
        } else {
            showDeliveryTypeDialog();
        }
    }

    /**
     * Result callback of the list fragment opened by showEmpLov, the only list opened from here.
     * The chosen id becomes the employee id, the other values are ignored, and completion
     * continues with the deliveryType set before the list was opened.
     */
    @Override
    public void onLovComplete(String source,
                              String type,
                              String id,
                              String name,
                              String ref1,
                              String ref2,
                              String ref3) {
        complete4(id);
    }

    /**
     * Opens the SHOPEMP list limited to the user's location and pushes it on the back stack.
     * Completion pauses until the list calls onLovComplete with a choice.
     */
    private void showEmpLov() {
        LovFragment lovFragment =
                LovFragment.newInstance(this,
                        epbApplication,
                        "SHOPEMP",
                        "SHOPEMP",
                        ""
                );
        lovFragment.shopId = this.epbApplication.m_epbInfo.m_epbUser.locId;

        FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.ecorderpickingActivityRelativeLayout, lovFragment, "lovFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Stores the chosen code before branching, because the "A" branch finishes later in
     * onLovComplete and complete4 reads deliveryType from the field. Every other code clears empId
     * and completes at once.
     */
    private void complete3(String slf) {
        this.deliveryType = slf;

        if ("A".equals(slf)) {
            showEmpLov();
        } else {
            empId = "";
            complete4("");
        }
    }

    /**
     * The task copies bill, deliveryType and empId when it is built, so later changes to the
     * fields do not alter a request already running.
     */
    private void complete4(String sEMP_ID) {
        this.empId = sEMP_ID;

        if (completeAsyncTask != null) {
            completeAsyncTask.cancel(true);
        }

        completeAsyncTask = new CompleteAsyncTask(bill, deliveryType, empId);
        completeAsyncTask.execute();
    }

    /**
     * Asks for confirmation, then posts the undo through UndoAsyncTask. A task still running from
     * an earlier undo is cancelled first.
     */
    private void undo() {
        String title = getString(R.string.string_information);
        String msg = getString(R.string.string_message_want_undo);
        String yes = getString(R.string.string_yes);
        String no = getString(R.string.string_no);

        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(msg)
                .setIcon(R.drawable.question)
                .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (undoAsyncTask != null) {
                            undoAsyncTask.cancel(true);
                        }

                        undoAsyncTask = new UndoAsyncTask(bill);
                        undoAsyncTask.execute();
                    }

                })
                .setNegativeButton(no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * Contract the host activity must meet, checked in onAttach.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    /**
     * Holds the latest lookup so findPLU can cancel it when a new code arrives.
     */
    private FindPLUAsyncTask findPLUAsyncTask = null;

    /**
     * Looks up a scanned code at the server endpoint "findPluWeighting" with the user's
     * organisation and location. onPostExecute then accepts the item only if it matches the
     * current line, and adds the returned STK_QTY to it.
     */
    private class FindPLUAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final String pluId;

        private FindPLUAsyncTask(String pluId) {
            this.pluId = pluId;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                //url
                String url = epbApplication.m_epbSetting.m_url;
                url += "findPluWeighting";

                //JSONObject request
                JSONObject request = new JSONObject();

                JSONObject data = new JSONObject();
                // Request shape is {"data":{...}}. The server reply is expected to hold "status"
                // and "message" at the top level and a "data" object used in onPostExecute.
                data.put("charset", epbApplication.charset);
                data.put("ORG_ID", epbApplication.m_epbInfo.m_epbUser.orgId);
                data.put("LOC_ID", epbApplication.m_epbInfo.m_epbUser.locId);
                data.put("PLU_ID", pluId);

                request.put("data", data);

                //json request to server
                String response = HttpClient.invoke(url, request.toString());

                // A null or empty reply becomes a failure object with the network message, so
                // onPostExecute always receives a status.
                if (null == response || "".equals(response)) {
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = "F";
                    returnObject.message = getString(R.string.string_message_no_return_network);
                    return returnObject;
                } else {
                    // getString throws when "status" or "message" is missing. The catch below
                    // turns that into a failure object as well.
                    JSONObject jsonObject = new JSONObject(response);
                    String status = EpbFunction.getString(jsonObject.getString("status"));
                    String message = EpbFunction.getString(jsonObject.getString("message"));

                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = status;
                    returnObject.message = message;
                    returnObject.object = jsonObject;
                    return returnObject;
                }
            } catch (Throwable throwable) {
                String message = throwable.getMessage();
                EpbReturnObject object = new EpbReturnObject();
                object.status = "F";
                object.message = message;
                return object;
            }
        }

        /**
         * Runs on the UI thread before the request, so the progress dialog and the locked controls
         * are in place while the request is sent.
         */
        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject object) {
            EditText txtInput = null;

            try {
                ProgressDialogUtil.dismissProgressDialog();
                // The fragment may have been detached while the request ran. The early return
                // skips all UI work, and finally still calls setEnablement(true), which itself
                // checks for a missing activity.
                if (getActivity() == null) {
                    return;
                }

                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                // Any status other than exactly "S" counts as failure. The server's message is
                // shown and focus returns to the input.
                if (!"S".equals(object.status)) {
                    //fail
                    Toast.makeText(getActivity(), object.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtInput);
                    return;
                }

                JSONObject jsonRoot = (JSONObject) object.object;
                JSONObject data = jsonRoot.getJSONObject("data");

                // A missing FIND_FLG is read as "N", so a reply without it counts as not found.
                if ("N".equals(data.optString("FIND_FLG", "N"))) {
                    //not found
                    String msg = getString(R.string.string_message_no_find_item);
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtInput);
                    return;
                }

                //found

                String STK_ID = data.getString("STK_ID");
                String STKATTR1 = data.optString("STKATTR1", "");
                String STKATTR2 = data.optString("STKATTR2", "");
                String STKATTR3 = data.optString("STKATTR3", "");
                String STKATTR4 = data.optString("STKATTR4", "");
                String STKATTR5 = data.optString("STKATTR5", "");
                // A found item without STK_QTY counts as one unit. The value is passed as a
                // unit-of-measure count, so it is multiplied by dUOM_RATIO in
                // modifyUOM_QTY_PICK_FLG. For example, "0.5" with ratio 1 adds 0.5.
                String sSTK_QTY = data.optString("STK_QTY", "1");

                BigDecimal STK_QTY = new BigDecimal(sSTK_QTY);

                // The found item must match the current line's stock id and all five attributes. A
                // code for a different line only shows the no-match message and does not move the
                // cursor there.
                if (STK_ID.equals(bill.m_Line.sSTK_ID)
                        && STKATTR1.equals(bill.m_Line.sSTKATTR1)
                        && STKATTR2.equals(bill.m_Line.sSTKATTR2)
                        && STKATTR3.equals(bill.m_Line.sSTKATTR3)
                        && STKATTR4.equals(bill.m_Line.sSTKATTR4)
                        && STKATTR5.equals(bill.m_Line.sSTKATTR5)
                        ) {
                    modifyUOM_QTY_PICK_FLG(STK_QTY);
                    // Focus returns to the input right after the quantity task starts. That task
                    // clears and refocuses the input again when it succeeds.
                    ControlUtil.editTextGetFocus(txtInput);
                } else {
                    String msg = getString(R.string.string_message_no_match_item);
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtInput);
                }

            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                if (txtInput != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                // Runs on every path, including the early returns, so the controls are never left
                // locked after a lookup.
                setEnablement(true);
            }
        }
    }


    ///////////////////////////////////////////////////////////////////////
    private ModifyQtyAsyncTask modifyQtyAsyncTask = null;

    /**
     * Posts the typed quantity total to the "execute" endpoint. The SQL comes from
     * bill.startModifyUOM_QTY_PICK_FLG with the same "Y" argument the scan path uses. After status
     * "S", completeModifyUOM_QTY_PICK_FLG must succeed before the line is redrawn. The bill is
     * asked to start the change before the request and to complete it after success, so those two
     * calls stay paired.
     */
    private class ModifyQtyAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final BigDecimal qty;

        private ModifyQtyAsyncTask(BigDecimal qty) {
            this.qty = qty;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                //url
                String url = epbApplication.m_epbSetting.m_url;
                // Unlike the lookup, this request carries a SQL string built by the bill instead
                // of named fields.
                url += "execute";

                //sql
                String sql = bill.startModifyUOM_QTY_PICK_FLG("Y", qty);

                //JSONObject request
                JSONObject request = new JSONObject();

                JSONObject data = new JSONObject();
                data.put("charset", epbApplication.charset);
                data.put("sql", sql);

                request.put("data", data);

                //json request to server
                String response = HttpClient.invoke(url, request.toString());

                if (null == response || "".equals(response)) {
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = "F";
                    returnObject.message = getString(R.string.string_message_no_return_network);
                    return returnObject;
                } else {
                    JSONObject jsonObject = new JSONObject(response);
                    String status = EpbFunction.getString(jsonObject.getString("status"));
                    String message = EpbFunction.getString(jsonObject.getString("message"));

                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = status;
                    returnObject.message = message;
                    returnObject.object = jsonObject;
                    return returnObject;
                }
            } catch (Throwable throwable) {
                String message = throwable.getMessage();
                EpbReturnObject object = new EpbReturnObject();
                object.status = "F";
                object.message = message;
                return object;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject object) {
            EditText txtUOM_QTY = null;

            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    return;
                }

                txtUOM_QTY = (EditText) getActivity().findViewById(R.id.txtUOM_QTY);

                // On failure the bill's complete step is not called, and focus stays on the
                // quantity field so the user can retype.
                if (!"S".equals(object.status)) {
                    //fail
                    Toast.makeText(getActivity(), object.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtUOM_QTY);
                } else {
                    //success

                    if (bill.completeModifyUOM_QTY_PICK_FLG()) {
                        showInfo(null);
                        ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtInput));
                    } else {
                        String msg = getString(R.string.string_message_save_failure);
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtUOM_QTY);
                    }
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                if (txtUOM_QTY != null) {
                    ControlUtil.editTextGetFocus(txtUOM_QTY);
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////
    private ModifyRemarkAsyncTask modifyRemarkAsyncTask = null;

    /**
     * Posts a remark change to "execute" with SQL from bill.startModifyREMARK, then commits it
     * with completeModifyREMARK on status "S". Any failure keeps focus in the remark field.
     */
    private class ModifyRemarkAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final String remark;

        private ModifyRemarkAsyncTask(String remark) {
            this.remark = remark;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                //url
                String url = epbApplication.m_epbSetting.m_url;
                url += "execute";

                //sql
                String sql = bill.startModifyREMARK(remark);

                //JSONObject request
                JSONObject request = new JSONObject();

                JSONObject data = new JSONObject();
                data.put("charset", epbApplication.charset);
                data.put("sql", sql);

                request.put("data", data);

                //json request to server
                String response = HttpClient.invoke(url, request.toString());

                if (null == response || "".equals(response)) {
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = "F";
                    returnObject.message = getString(R.string.string_message_no_return_network);
                    return returnObject;
                } else {
                    JSONObject jsonObject = new JSONObject(response);
                    String status = EpbFunction.getString(jsonObject.getString("status"));
                    String message = EpbFunction.getString(jsonObject.getString("message"));

                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = status;
                    returnObject.message = message;
                    returnObject.object = jsonObject;
                    return returnObject;
                }
            } catch (Throwable throwable) {
                String message = throwable.getMessage();
                EpbReturnObject object = new EpbReturnObject();
                object.status = "F";
                object.message = message;
                return object;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject object) {
            EditText txtREMARK = null;

            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    return;
                }

                txtREMARK = (EditText) getActivity().findViewById(R.id.txtREMARK);

                if (!"S".equals(object.status)) {
                    //fail
                    Toast.makeText(getActivity(), object.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtREMARK);
                } else {
                    //success

                    if (bill.completeModifyREMARK()) {
                        showInfo(null);
                        ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtInput));
                    } else {
                        String msg = getString(R.string.string_message_save_failure);
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtREMARK);
                    }
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                if (txtREMARK != null) {
                    ControlUtil.editTextGetFocus(txtREMARK);
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////
    private ModifyUOM_QTY_PICK_FLGAsyncTask modifyUOM_QTY_PICK_FLGAsyncTask = null;

    /**
     * Sends the same request as ModifyQtyAsyncTask and commits through the same bill call. It is
     * used by the scan path, so it reports problems in dialogs and clears the scan input after
     * success, ready for the next code.
     */
    private class ModifyUOM_QTY_PICK_FLGAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final BigDecimal qty;

        private ModifyUOM_QTY_PICK_FLGAsyncTask(BigDecimal qty) {
            this.qty = qty;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                //url
                String url = epbApplication.m_epbSetting.m_url;
                url += "execute";

                //sql
                String sql = bill.startModifyUOM_QTY_PICK_FLG("Y", qty);

                //JSONObject request
                JSONObject request = new JSONObject();

                JSONObject data = new JSONObject();
                data.put("charset", epbApplication.charset);
                data.put("sql", sql);

                request.put("data", data);

                //json request to server
                String response = HttpClient.invoke(url, request.toString());

                if (null == response || "".equals(response)) {
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = "F";
                    returnObject.message = getString(R.string.string_message_no_return_network);
                    return returnObject;
                } else {
                    JSONObject jsonObject = new JSONObject(response);
                    String status = EpbFunction.getString(jsonObject.getString("status"));
                    String message = EpbFunction.getString(jsonObject.getString("message"));

                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = status;
                    returnObject.message = message;
                    returnObject.object = jsonObject;
                    return returnObject;
                }
            } catch (Throwable throwable) {
                String message = throwable.getMessage();
                EpbReturnObject object = new EpbReturnObject();
                object.status = "F";
                object.message = message;
                return object;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject object) {
            EditText txtInput = null;

            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    return;
                }

                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                final EditText txtUOM_QTY = (EditText) getActivity().findViewById(R.id.txtUOM_QTY);

                // Server failure shows a dialog with the server's message. The bill's complete
                // step is skipped and the input keeps its text.
                if (!"S".equals(object.status)) {
                    //fail
                    String title = getString(R.string.string_information);
                    String msg = object.message;
                    String ok = getString(R.string.string_ok);

                    new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(msg)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                // The OK handler is empty; pressing OK only closes the dialog, and
                                // focus was already set below.
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .create()
                            .show();

                    ControlUtil.editTextGetFocus(txtInput);
                } else {
                    //success
                    if (bill.completeModifyUOM_QTY_PICK_FLG()) {
                        showInfo(null);
                        // Clearing the input after success means the next scan starts from an
                        // empty field.
                        txtInput.setText("");
                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        String title = getString(R.string.string_information);
                        String msg = getString(R.string.string_message_save_failure);
                        String ok = getString(R.string.string_ok);

                        new AlertDialog.Builder(getActivity())
                                .setTitle(title)
                                .setMessage(msg)
                                .setIcon(R.drawable.info)
                                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                })
                                .create()
                                .show();

                        ControlUtil.editTextGetFocus(txtInput);
                    }
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                if (txtInput != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////
    private ModifyPICK_FLGAsyncTask modifyPICK_FLGAsyncTask = null;

    /**
     * Sends a pick-flag change for the current line, mapping the checkbox state to "Y" or "N".
     * Both the start and complete calls take bill.m_Line. setEnablement(false) locks the
     * navigation buttons in between, so the line cannot be changed through them while the request
     * runs.
     */
    private class ModifyPICK_FLGAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final String sPICK_FLG;

        private ModifyPICK_FLGAsyncTask(boolean checked) {
            if (checked) {
                sPICK_FLG = "Y";
            } else {
                sPICK_FLG = "N";
            }
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                //url
                String url = epbApplication.m_epbSetting.m_url;
                url += "execute";

                //sql
                String sql = bill.startModifyPICK_FLG(bill.m_Line, sPICK_FLG);

                //JSONObject request
                JSONObject request = new JSONObject();

                JSONObject data = new JSONObject();
                data.put("charset", epbApplication.charset);
                data.put("sql", sql);

                request.put("data", data);

                //json request to server
                String response = HttpClient.invoke(url, request.toString());

                if (null == response || "".equals(response)) {
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = "F";
                    returnObject.message = getString(R.string.string_message_no_return_network);
                    return returnObject;
                } else {
                    JSONObject jsonObject = new JSONObject(response);
                    String status = EpbFunction.getString(jsonObject.getString("status"));
                    String message = EpbFunction.getString(jsonObject.getString("message"));

                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = status;
                    returnObject.message = message;
                    returnObject.object = jsonObject;
                    return returnObject;
                }
            } catch (Throwable throwable) {
                String message = throwable.getMessage();
                EpbReturnObject object = new EpbReturnObject();
                object.status = "F";
                object.message = message;
                return object;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject object) {
            EditText txtInput = null;

            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    return;
                }

                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                final EditText txtUOM_QTY = (EditText) getActivity().findViewById(R.id.txtUOM_QTY);

                if (!"S".equals(object.status)) {
                    //fail
                    Toast.makeText(getActivity(), object.message, Toast.LENGTH_LONG).show();
                    // Redrawing on failure puts the checkbox back to the stored flag, undoing the
                    // toggle the user made before the request.
                    showInfo(null);
                    ControlUtil.editTextGetFocus(txtInput);
                } else {
                    //success
                    boolean completed = bill.completeModifyPICK_FLG(bill.m_Line);
                    showInfo(null);
                    if (completed) {
                        txtInput.setText("");
                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        String title = getString(R.string.string_information);
                        String msg = getString(R.string.string_message_save_failure);
                        String ok = getString(R.string.string_ok);

                        new AlertDialog.Builder(getActivity())
                                .setTitle(title)
                                .setMessage(msg)
                                .setIcon(R.drawable.info)
                                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                })
                                .create()
                                .show();

                        ControlUtil.editTextGetFocus(txtInput);
                    }
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                if (txtInput != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                setEnablement(true);
            }
        }
    }


    ///////////////////////////////////////////////////////////////////////
    private CompleteAsyncTask completeAsyncTask = null;

    /**
     * Completes the document at "ecorderCompletePick", sending the bill's key and app code, the
     * delivery code, the employee id and the user id. On success it may print from the reply's
     * "print" object, then shows a success dialog whose OK leaves the screen.
     */
    private class CompleteAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final HH7_MAS hh7MasBill;
        private final String deliveryType;
        private final String empId;

        private CompleteAsyncTask(HH7_MAS hh7MasBill, String deliveryType, String empId) {
            this.hh7MasBill = hh7MasBill;
            this.deliveryType = deliveryType;
            this.empId = empId;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                //url
                String url = epbApplication.m_epbSetting.m_url;
                url += "ecorderCompletePick";

                //JSONObject request
                JSONObject request = new JSONObject();

                JSONObject data = new JSONObject();
                data.put("charset", epbApplication.charset);
                data.put("recKey", hh7MasBill.sREC_KEY);
                data.put("appCode", hh7MasBill.sAPP_CODE);
                data.put("deliveryType", deliveryType);
                data.put("empId", empId);
                data.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);

                request.put("data", data);

                //json request to server
                String response = HttpClient.invoke(url, request.toString());

                if (null == response || "".equals(response)) {
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = "F";
                    returnObject.message = getString(R.string.string_message_no_return_network);
                    return returnObject;
                } else {
                    JSONObject jsonObject = new JSONObject(response);
                    String status = EpbFunction.getString(jsonObject.getString("status"));
                    String message = EpbFunction.getString(jsonObject.getString("message"));

                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = status;
                    returnObject.message = message;
                    returnObject.object = jsonObject;
                    return returnObject;
                }
            } catch (Throwable throwable) {
                String message = throwable.getMessage();
                EpbReturnObject object = new EpbReturnObject();
                object.status = "F";
                object.message = message;
                return object;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject returnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    return;
                }

                final EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                String title = getString(R.string.string_information);
                String ok = getString(R.string.string_ok);

                // Failure shows the server's message in a dialog. Focus returns to the input only
                // when OK is pressed, and the user stays on the screen.
                if (!"S".equals(returnObject.status)) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(returnObject.message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    ControlUtil.editTextGetFocus(txtInput);
                                }
                            })
                            .create()
                            .show();
                } else {
                    JSONObject jsonRoot = (JSONObject) returnObject.object;

                    JSONObject data = jsonRoot.getJSONObject("data");
                    String docId = data.optString("docId", "");

                    //print
                    JSONObject jsonObjectPrint = data.getJSONObject("print");
                    // Printing runs for any PRINT_FLG other than exactly "N", a missing flag
                    // included.
                    if (!"N".equals(jsonObjectPrint.optString("PRINT_FLG", ""))) {
                        // Print errors are caught here, so a printer problem only shows a toast
                        // and the success dialog still follows.
                        try{
                            SharedPreferences settings = getActivity().getSharedPreferences("SETTING", Context.MODE_PRIVATE);
                            String printerAddress = settings.getString("PRINTER_ADDRESS", "");

                            // A blank printer address only warns. The print is still attempted
                            // with that address, and printPicking's false result leads to the
                            // print-failed toast.
                            if (printerAddress == null || "".equals(printerAddress)) {
                                String msg = getString(R.string.string_message_printer_setting);
                                Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                            }

                            EcorderPrint ecorderPrint = new EcorderPrint();
                            if (!ecorderPrint.printPicking(getActivity(), printerAddress, jsonObjectPrint)) {
                                Toast.makeText(getActivity(), "打印失败", Toast.LENGTH_LONG).show();
                            }
                        }catch (Exception exx)
                        {
                            String msg = "打印失败" +"\r\n"+ exx.toString();
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                        }
                    }

                    String msg = getString(R.string.string_success);

                    new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(msg)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                // OK pops this fragment off the back stack, returning to the
                                // screen before it.
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    getActivity().getFragmentManager().popBackStack();
                                }
                            })
                            .create()
                            .show();
                }

            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                if (txtInput != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////
    private UndoAsyncTask undoAsyncTask = null;

    /**
     * Posts an undo to "completeHH7" with type "UNDO_HH7MAS" and the bill's key, hhType and app
     * code. On success it shows a toast and leaves the screen; on failure it redraws and stays.
     */
    private class UndoAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final HH7_MAS hh7MasBill;

        private UndoAsyncTask(HH7_MAS hh7MasBill) {
            this.hh7MasBill = hh7MasBill;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                //url
                String url = epbApplication.m_epbSetting.m_url;
                url += "completeHH7";

                //JSONObject request
                JSONObject request = new JSONObject();

                JSONObject data = new JSONObject();
                data.put("charset", epbApplication.charset);
                data.put("type", "UNDO_HH7MAS");
                data.put("recKey", hh7MasBill.sREC_KEY);
                data.put("hhType", hh7MasBill.sHH_TYPE);
                data.put("appCode", hh7MasBill.sAPP_CODE);
                data.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);

                request.put("data", data);

                //json request to server
                String response = HttpClient.invoke(url, request.toString());

                if (null == response || "".equals(response)) {
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = "F";
                    returnObject.message = getString(R.string.string_message_no_return_network);
                    return returnObject;
                } else {
                    JSONObject jsonObject = new JSONObject(response);
                    String status = EpbFunction.getString(jsonObject.getString("status"));
                    String message = EpbFunction.getString(jsonObject.getString("message"));

                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = status;
                    returnObject.message = message;
                    returnObject.object = jsonObject;
                    return returnObject;
                }
            } catch (Throwable throwable) {
                String message = throwable.getMessage();
                EpbReturnObject object = new EpbReturnObject();
                object.status = "F";
                object.message = message;
                return object;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject returnObject) {
            EditText txtInput = null;

            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    return;
                }

                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                // Failure shows the server's message, redraws from bill and returns focus to the
                // input, so the user can retry or carry on picking.
                if (!"S".equals(returnObject.status)) {
                    //fail
                    Toast.makeText(getActivity(), returnObject.message, Toast.LENGTH_LONG).show();
                    showInfo(null);
                    ControlUtil.editTextGetFocus(txtInput);
                } else {
                    String msg = getString(R.string.string_success);
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                    // Success pops this fragment at once, without a dialog, after the toast.
                    getActivity().getFragmentManager().popBackStack();
                }
            } catch (Exception e) {
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                if (txtInput != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Pushes a fragment that shows the given text, on the same container and back stack as the
     * detail and list screens, so Back returns here.
     */
    private void showString(String value) {
        StringFragment stringFragment =
                StringFragment.newInstance(
                        epbApplication,
                        value
                );

        FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.ecorderpickingActivityRelativeLayout, stringFragment, "stringFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

}
