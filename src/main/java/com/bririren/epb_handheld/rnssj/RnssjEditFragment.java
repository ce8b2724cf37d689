/*
 * Edits the lines of one HH7_MAS bill on a handheld screen. A code typed or scanned into txtInput
 * is matched against the bill's lines, or else looked up on the server. Quantity, remark, delete
 * and clear edits are sent as SQL that the bill itself builds. Complete and undo post the whole
 * bill to the server. Every server call is an inner AsyncTask that disables the controls, posts
 * JSON through HttpClient and wraps the reply in an EpbReturnObject; only after status "S" does it
 * apply the change to the shared bill and redraw through showInfo. The bill's start…/complete…
 * pairs must run in that order: the SQL is built before the request and committed locally after
 * success.
 */
package com.bririren.epb_handheld.rnssj;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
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
import com.bririren.epb_handheld.lov.StringFragment;

import java.math.BigDecimal;

import org.json.JSONObject;

public class RnssjEditFragment extends Fragment implements View.OnClickListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Host callback set in onAttach and cleared in onDetach; within this class only
     * onButtonPressed reads it.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Set only by newInstance and not written to the saved state, so after the fragment is
     * recreated this and sAPP_CODE fall back to "".
     */
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    /**
     * Supplies the server base URL, the charset and the logged-in user for every request.
     * newInstance passes it in; onCreate takes it from the activity's Application after
     * recreation.
     */
    private EpbApplication epbApplication;

    /**
     * The one mutable model all methods and tasks share: m_Line is the line on screen and
     * m_Line_List holds every line of the bill. It is written into the saved state so that it
     * survives recreation.
     */
    private HH7_MAS bill;

    /**
     * Bundle key that onSaveInstanceState writes the bill under and onCreate reads it back from.
     */
    private static final String KEY_BILL = "BILL";

    /**
     * Each task field keeps the latest task of its kind. Starting a new one first calls
     * cancel(true) on the previous one, so at most one task per kind is current. Tasks of
     * different kinds are kept apart only by setEnablement disabling the controls while one runs.
     */
    private FindPLUAsyncTask findPLUAsyncTask = null;
    private NewItemAsyncTask newItemAsyncTask = null;
    private ModifyQtyAsyncTask modifyQtyAsyncTask = null;
    private ModifyRemarkAsyncTask modifyRemarkAsyncTask = null;
    private CompleteAsyncTask completeAsyncTask = null;
    private UndoAsyncTask undoAsyncTask = null;
    private DeleteAsyncTask deleteAsyncTask = null;
    private ClearAsyncTask clearAsyncTask = null;
    private ModifyUOM_QTY_PICK_FLGAsyncTask modifyUOM_QTY_PICK_FLGAsyncTask = null;

    public RnssjEditFragment() {
        // Required empty public constructor
    }

    private String mParam1;
    private String mParam2;

    /**
     * Use this factory method to create a new instance of this fragment using the provided
     * parameters.
     *
     * @param sAPP_CODE Application code.
     * @param sHH_TYPE Handheld type.
     * @return A new instance of fragment RnssjEditFragment.
     */
    public static RnssjEditFragment newInstance(String sAPP_CODE, String sHH_TYPE,
                                                EpbApplication epbApplication, HH7_MAS bill) {
        // The Bundle stays empty; the values go straight into fields, so they live only as long as
        // this instance. Only bill is restored later, through onSaveInstanceState.
        RnssjEditFragment fragment = new RnssjEditFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;
        fragment.epbApplication = epbApplication;
        fragment.bill = bill;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-null state means the framework rebuilt the fragment without newInstance, so the
        // fields it set are empty. epbApplication is recovered by casting the activity's
        // Application, and bill from the bundle.
        if (savedInstanceState != null) {
            epbApplication = (EpbApplication) getActivity().getApplication();
            bill = (HH7_MAS) savedInstanceState.getSerializable(KEY_BILL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.rnssj_fragment_edit, container, false);

        // Select-all on focus lets the next scan overwrite the previous code instead of being
        // appended to it. Focus starts here, so the first scan lands in this field.
        EditText txtInput = (EditText) view.findViewById(R.id.txtInput);
        txtInput.setSelectAllOnFocus(true);
        ControlUtil.editTextGetFocus(txtInput);
        // Soft-keyboard Send or Done, or a hardware Enter on key-up, starts the lookup. Checking
        // ACTION_UP keeps a key-down from firing it as well.
        txtInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((EditorInfo.IME_ACTION_SEND == actionId)
                        || (EditorInfo.IME_ACTION_DONE == actionId)
                        || ((event != null) && (KeyEvent.KEYCODE_ENTER == event.getKeyCode()) && (KeyEvent.ACTION_UP == event.getAction()))) {
                    // The "A()" and "B()" log tags show which of the two listeners triggered the
                    // call.
                    Log.e("A()", "findPLU()");
                    findPLU();
                    return true;
                }

                return false;
            }
        });
        // Key listener for Enter on key-up, for keys that reach the view as raw key events rather
        // than as editor actions.
        txtInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((KeyEvent.KEYCODE_ENTER == keyCode) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    Log.e("B()", "findPLU()");
                    findPLU();
                    return true;
                } else {
                    return false;
                }
            }
        });

        // Stock id, name and UOM are display-only; only showInfo fills them.
        EditText txtSTK_ID = (EditText) view.findViewById(R.id.txtSTK_ID);
        ControlUtil.setEditTextEnable(txtSTK_ID, false);
        EditText txtName = (EditText) view.findViewById(R.id.txtNAME);
        ControlUtil.setEditTextEnable(txtName, false);
        txtName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Same Enter handling as txtInput, but it submits the typed quantity through
        // modifyUOM_QTY.
        EditText txtUOM_QTY = (EditText) view.findViewById(R.id.txtUOM_QTY);
        txtUOM_QTY.setSelectAllOnFocus(true);
        txtUOM_QTY.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((EditorInfo.IME_ACTION_SEND == actionId)
                        || (EditorInfo.IME_ACTION_DONE == actionId)
                        || ((event != null) && (KeyEvent.KEYCODE_ENTER == event.getKeyCode()) && (KeyEvent.ACTION_UP == event.getAction()))) {
                    Log.e("A()", "modifyUOM_QTY()");
                    modifyUOM_QTY();
                    return true;
                }

                return false;
            }
        });
        txtUOM_QTY.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((KeyEvent.KEYCODE_ENTER == keyCode) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    Log.e("B()", "modifyUOM_QTY()");
                    modifyUOM_QTY();
                    return true;
                } else {
                    return false;
                }
            }
        });

        EditText txtUOM = (EditText) view.findViewById(R.id.txtUOM);
        ControlUtil.setEditTextEnable(txtUOM, false);

        // Same Enter handling again; it submits the remark text through modifyREMARK.
        EditText txtREMARK = (EditText) view.findViewById(R.id.txtREMARK);
        txtREMARK.setSelectAllOnFocus(true);
        txtREMARK.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((EditorInfo.IME_ACTION_SEND == actionId)
                        || (EditorInfo.IME_ACTION_DONE == actionId)
                        || ((event != null) && (KeyEvent.KEYCODE_ENTER == event.getKeyCode()) && (KeyEvent.ACTION_UP == event.getAction()))) {
                    Log.e("A()", "modifyREMARK()");
                    modifyREMARK();
                    return true;
                }

                return false;
            }
        });
        txtREMARK.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((KeyEvent.KEYCODE_ENTER == keyCode) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    Log.e("B()", "modifyREMARK()");
                    modifyREMARK();
                    return true;
                } else {
                    return false;
                }
            }
        });

        // Every button routes to this fragment's onClick, which dispatches on the view id.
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

        Button btnDelete = (Button) view.findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(this);
        Button btnClear = (Button) view.findViewById(R.id.btnClear);
        btnClear.setOnClickListener(this);

        Button btnDetail = (Button) view.findViewById(R.id.btnDetail);
        btnDetail.setOnClickListener(this);
        Button btnBack = (Button) view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        // Hidden at rest; setEnablement shows it while a request runs.
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.runningProgressBar);
        progressBar.setVisibility(View.INVISIBLE);

        // The inflated view is passed in because it is not yet attached to the activity, so
        // looking the widgets up through getActivity() would not find them yet.
        showInfo(view);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the bill, HH7_MAS being Serializable as putSerializable requires, so that
        // onCreate can restore the lines and the current position.
        outState.putSerializable(KEY_BILL, bill);
    }

    /**
     * Forwards a Uri to the host activity when one is attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; any other host makes attaching fail with
        // a RuntimeException.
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

    @Override
    public void onClick(View v) {
        int id = v.getId();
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
        } else if (id == R.id.btnComplete) {
            complete();
        } else if (id == R.id.btnUndo) {
            undo();
        } else if (id == R.id.btnDelete) {
            delete();
        } else if (id == R.id.btnClear) {
            clear();
        } else if (id == R.id.btnDetail) {
            detail();
        }
    }

    /**
     * Asks for confirmation, then pops the back stack. Nothing is sent here, because each edit was
     * already sent to the server when it was made.
     */
    private void back() {
        final String TITLE = getString(R.string.string_information);
        final String MESSAGE = getString(R.string.string_message_back);
        final String BTN_OK_TEXT = getString(R.string.string_yes);
        final String BTN_CANCEL_TEXT = getString(R.string.string_no);

        new AlertDialog.Builder(getActivity())
                .setTitle(TITLE)
                .setMessage(MESSAGE)
                .setIcon(R.drawable.question)
                .setPositiveButton(BTN_OK_TEXT, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().getFragmentManager().popBackStack();
                    }
                })
                .setNegativeButton(BTN_CANCEL_TEXT, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * Navigation only moves bill.m_Line in memory and redraws, with no server call. A null bill
     * makes this and the other three navigation methods do nothing.
     */
    private void first() {
        if (bill == null) {
            return;
        }

        bill.fDetail_GetDtl_First();
        showInfo(null);
    }

    private void previous() {
        if (bill == null) {
            return;
        }

        bill.fDetail_GetDtl_Previous();
        showInfo(null);
    }

    private void next() {
        if (bill == null) {
            return;
        }

        bill.fDetail_GetDtl_Next();
        showInfo(null);
    }

    private void last() {
        if (bill == null) {
            return;
        }

        bill.fDetail_GetDtl_Last();
        showInfo(null);
    }

    /**
     * Shows RnssjDetailFragment with the same bill reference in the activity's container. The back
     * stack entry lets Back return to this screen.
     */
    private void detail() {
        RnssjDetailFragment newFragment = RnssjDetailFragment.newInstance(
                epbApplication, bill);
        FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();

        // Replace whatever is in the fragment_container view with this fragment,
        // and add the transaction to the back stack so the user can navigate back
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.rnssjActivityRelativeLayout, newFragment, "detailFragment");
        transaction.addToBackStack(null);

        // Commit the transaction
        transaction.commit();
    }

    /**
     * Redraws the header and the current line from bill. With a view, it looks widgets up inside
     * that view, as it does during onCreateView; with null, it uses the activity's hierarchy after
     * attachment.
     */
    private void showInfo(View view) {
        TextView lblSTORE = null;
        TextView lblQTYINFO = null;
        TextView lblINDEX = null;

        EditText txtSTK_ID = null;
        EditText txtNAME = null;
        EditText txtUOM_QTY = null;
        EditText txtUOM = null;
        EditText txtREMARK = null;

        if (view != null) {
            lblSTORE = (TextView) view.findViewById(R.id.lblSTORE);
            lblQTYINFO = (TextView) view.findViewById(R.id.lblQTYINFO);
            lblINDEX = (TextView) view.findViewById(R.id.lblINDEX);

            txtSTK_ID = (EditText) view.findViewById(R.id.txtSTK_ID);
            txtNAME = (EditText) view.findViewById(R.id.txtNAME);
            txtUOM_QTY = (EditText) view.findViewById(R.id.txtUOM_QTY);
            txtUOM = (EditText) view.findViewById(R.id.txtUOM);
            txtREMARK = (EditText) view.findViewById(R.id.txtREMARK);
        } else {
            lblSTORE = (TextView) getActivity().findViewById(R.id.lblSTORE);
            lblQTYINFO = (TextView) getActivity().findViewById(R.id.lblQTYINFO);
            lblINDEX = (TextView) getActivity().findViewById(R.id.lblINDEX);

            txtSTK_ID = (EditText) getActivity().findViewById(R.id.txtSTK_ID);
            txtNAME = (EditText) getActivity().findViewById(R.id.txtNAME);
            txtUOM_QTY = (EditText) getActivity().findViewById(R.id.txtUOM_QTY);
            txtUOM = (EditText) getActivity().findViewById(R.id.txtUOM);
            txtREMARK = (EditText) getActivity().findViewById(R.id.txtREMARK);
        }

        // Clearing everything first means a null bill or a null current line leaves blank fields
        // rather than the values of the previous line.
        lblSTORE.setText("");
        lblQTYINFO.setText("");
        lblINDEX.setText("");

        txtSTK_ID.setText("");
        txtNAME.setText("");
        txtUOM_QTY.setText("");
        txtUOM.setText("");
        txtREMARK.setText("");

        if (bill != null) {
            lblSTORE.setText(bill.sSTORE_ID1 + "/" + bill.sSTORE_NAME1);
            lblQTYINFO.setText("" + bill.dSTK_QTY_TOTAL);
            // Position is the 1-based index of m_Line over the list size. Example: the third of
            // five lines gives "3/5". A null m_Line gives indexOf -1, shown as "0/5", and an empty
            // list shows "0/0".
            lblINDEX.setText((bill.m_Line_List.indexOf(bill.m_Line) + 1) + "/" + bill.m_Line_List.size());
        }

        // Line fields are filled only when a current line exists. dUOM_QTY must be non-null,
        // because it is converted with toString().
        if (bill != null && bill.m_Line != null) {
            txtSTK_ID.setText(bill.m_Line.sSTK_ID);
            txtNAME.setText(bill.m_Line.sNAME);
            txtUOM_QTY.setText(bill.m_Line.dUOM_QTY.toString());
            txtUOM.setText(bill.m_Line.sUOM);
            txtREMARK.setText(bill.m_Line.sREMARK);
        }
    }

    /**
     * Locks or unlocks every editable field and button, Back included, and shows the progress bar
     * while locked. Each task calls it with false in onPreExecute and with true in its finally
     * block. It returns early once the fragment has no activity, so a late finally does not touch
     * views.
     */
    private void setEnablement(boolean enable) {
        if (getActivity() == null) {
            return;
        }
        EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        txtInput.setEnabled(enable);

        EditText txtUOM_QTY = (EditText) getActivity().findViewById(R.id.txtUOM_QTY);
        txtUOM_QTY.setEnabled(enable);
        EditText txtREMARK = (EditText) getActivity().findViewById(R.id.txtREMARK);
        txtREMARK.setEnabled(enable);

        Button btnFirst = (Button) getActivity().findViewById(R.id.btnFirst);
        btnFirst.setEnabled(enable);
        Button btnPrevious = (Button) getActivity().findViewById(R.id.btnPrevious);
        btnPrevious.setEnabled(enable);
        Button btnNext = (Button) getActivity().findViewById(R.id.btnNext);
        btnNext.setEnabled(enable);
        Button btnLast = (Button) getActivity().findViewById(R.id.btnLast);
        btnLast.setEnabled(enable);

        Button btnComplete = (Button) getActivity().findViewById(R.id.btnComplete);
        btnComplete.setEnabled(enable);
        Button btnUndo = (Button) getActivity().findViewById(R.id.btnUndo);
        btnUndo.setEnabled(enable);

        Button btnDelete = (Button) getActivity().findViewById(R.id.btnDelete);
        btnDelete.setEnabled(enable);
        Button btnClear = (Button) getActivity().findViewById(R.id.btnClear);
        btnClear.setEnabled(enable);

        Button btnDetail = (Button) getActivity().findViewById(R.id.btnDetail);
        btnDetail.setEnabled(enable);
        Button btnBack = (Button) getActivity().findViewById(R.id.btnBack);
        btnBack.setEnabled(enable);

        ProgressBar progressBar = (ProgressBar) getActivity().findViewById(R.id.runningProgressBar);
        progressBar.setVisibility(enable ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Handles one scanned code. Empty input only moves focus: to the quantity field when a line is
     * current, otherwise back to the input. A code matching a line's stock id adds one to that
     * line on the server. Any other code goes to FindPLUAsyncTask. An exception, for example from
     * a null bill, is shown as a toast and focus is taken off the input.
     */
    private void findPLU() {
        EditText txtInput = null;
        try {
            txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
            EditText txtUOM_QTY = (EditText) getActivity().findViewById(R.id.txtUOM_QTY);

            String pluId = txtInput.getText().toString().trim();
            if ("".equals(pluId)) {
                if (bill.m_Line != null) {
                    ControlUtil.editTextGetFocus(txtUOM_QTY);
                } else {
                    ControlUtil.editTextGetFocus(txtInput);
                }
                return;
            }

            int size = bill.m_Line_List.size();
            boolean flag = false;
            // Exact, case-sensitive match on sSTK_ID. The loop does not stop at a hit, so when
            // several lines share an id the last one becomes current. Example: ids A, B, A and
            // scan "A" selects index 2.
            for (int i = 0; i < size; i++) {
                // A line with a null sSTK_ID throws here; the catch below turns that into a toast.
                if (bill.m_Line_List.get(i).sSTK_ID.equals(pluId)) {
                    bill.fDetail_GetDtl(i);
                    flag = true;
                }
            }

            if (flag) {
                showInfo(null);

                // A local hit skips the server lookup and adds one unit through the pick-flag
                // update, which also clears the input after success.
                modifyUOM_QTY_PICK_FLG(BigDecimal.ONE);
            } else {
                if (findPLUAsyncTask != null) {
                    findPLUAsyncTask.cancel(true);
                }
                // The bill's sSTORE_ID1 is passed as the task's suppId and sent as SUPP_ID.
                findPLUAsyncTask = new FindPLUAsyncTask(pluId, bill.sSTORE_ID1);
                findPLUAsyncTask.execute();
            }
        } catch (Exception ex) {
            Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            ControlUtil.editTextLostFocus(txtInput);
        }
    }

    /**
     * Adds qty to the current line's quantity and sends the new absolute total, not the increment.
     * Example: a line at 3 with qty ONE sends 4. An empty list only refocuses the input. A
     * non-empty list needs a non-null m_Line.
     */
    private void modifyUOM_QTY_PICK_FLG(BigDecimal qty) {
        EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        EditText txtUOM_QTY = (EditText) getActivity().findViewById(R.id.txtUOM_QTY);

        if (bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        BigDecimal UOM_QTY = bill.m_Line.dUOM_QTY.add(qty);
        if (modifyUOM_QTY_PICK_FLGAsyncTask != null) {
            modifyUOM_QTY_PICK_FLGAsyncTask.cancel(true);
        }
        modifyUOM_QTY_PICK_FLGAsyncTask = new ModifyUOM_QTY_PICK_FLGAsyncTask(UOM_QTY);
        modifyUOM_QTY_PICK_FLGAsyncTask.execute();
    }

    /**
     * Sends the quantity typed in txtUOM_QTY after validating it. Blank text and unparsable text
     * each show a toast and keep focus on the field. A value numerically equal to the current one
     * is not sent.
     */
    private void modifyUOM_QTY() {
        EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        EditText txtUOM_QTY = (EditText) getActivity().findViewById(R.id.txtUOM_QTY);

        if (bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        // Trimmed, so " 5 " parses as 5. No range check is made here: any value BigDecimal
        // accepts, including zero or a negative number, is sent.
        String UOM_QTY = txtUOM_QTY.getText().toString().trim();
        if ("".equals(UOM_QTY)) {
            String STRING_MESSAGE_INPUT_QTY = getString(R.string.string_message_input_qty);
            Toast.makeText(getActivity(), STRING_MESSAGE_INPUT_QTY, Toast.LENGTH_LONG).show();
            ControlUtil.editTextGetFocus(txtUOM_QTY);
            return;
        }

        BigDecimal dQTY = BigDecimal.ZERO;
        try {
            dQTY = new BigDecimal(UOM_QTY);
        } catch (Exception ex) {
            String STRING_MESSAGE_CORRECT_NUMBER = getString(R.string.string_message_correct_number);
            Toast.makeText(getActivity(), STRING_MESSAGE_CORRECT_NUMBER, Toast.LENGTH_LONG).show();
            ControlUtil.editTextGetFocus(txtUOM_QTY);
            return;
        }

        // compareTo ignores scale, so typing "2.00" for a line at 2 counts as unchanged and only
        // returns focus to txtInput. equals would treat them as different.
        if (bill.m_Line.dUOM_QTY.compareTo(dQTY) == 0) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        if (modifyQtyAsyncTask != null) {
            modifyQtyAsyncTask.cancel(true);
        }
        modifyQtyAsyncTask = new ModifyQtyAsyncTask(dQTY);
        modifyQtyAsyncTask.execute();
    }

    /**
     * Sends the remark text when it differs from the current line's remark. The text is not
     * trimmed, so trailing spaces count as a change.
     */
    private void modifyREMARK() {
        EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        EditText txtREMARK = (EditText) getActivity().findViewById(R.id.txtREMARK);

        if (bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        String REMARK = txtREMARK.getText().toString();
        // If the line's sREMARK is null, equals is false, and even an empty field is sent.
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
     * Refuses to complete when bill.fCompleteCheck1() returns 1, showing the no-item message. Any
     * other result asks for confirmation before CompleteAsyncTask posts the bill.
     */
    private void complete() {
        final String TITLE = getString(R.string.string_information);
        final String BTN_OK = getString(R.string.string_ok);

        if (bill.fCompleteCheck1() == 1) {
            final String MESSAGE = getString(R.string.string_message_no_item);

            new AlertDialog.Builder(getActivity())
                    .setTitle(TITLE)
                    .setMessage(MESSAGE)
                    .setIcon(R.drawable.info)
                    .setPositiveButton(BTN_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing
                        }
                    })
                    .create()
                    .show();
            // Returning here leaves only the information dialog on screen; no request is made.
            return;
        }
        final String MESSAGE = getString(R.string.string_message_want_complete);
        final String BTN_OK_TEXT = getString(R.string.string_yes);
        final String BTN_CANCEL_TEXT = getString(R.string.string_no);

        new AlertDialog.Builder(getActivity())
                .setTitle(TITLE)
                .setMessage(MESSAGE)
                .setIcon(R.drawable.question)
                .setPositiveButton(BTN_OK_TEXT, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (completeAsyncTask != null) {
                            completeAsyncTask.cancel(true);
                        }
                        // The task keeps its own reference to the bill and reads its rec key and
                        // app code in the background.
                        completeAsyncTask = new CompleteAsyncTask(bill);
                        completeAsyncTask.execute();
                    }
                })
                .setNegativeButton(BTN_CANCEL_TEXT, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * Asks for confirmation, then posts an undo request for the whole bill. No local check is made
     * on the bill first.
     */
    private void undo() {
        final String TITLE = getString(R.string.string_information);
        final String MESSAGE = getString(R.string.string_message_want_undo);
        final String BTN_OK_TEXT = getString(R.string.string_yes);
        final String BTN_CANCEL_TEXT = getString(R.string.string_no);

        new AlertDialog.Builder(getActivity())
                .setTitle(TITLE)
                .setMessage(MESSAGE)
                .setIcon(R.drawable.question)
                .setPositiveButton(BTN_OK_TEXT, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (undoAsyncTask != null) {
                            undoAsyncTask.cancel(true);
                        }
                        undoAsyncTask = new UndoAsyncTask(bill);
                        undoAsyncTask.execute();
                    }
                })
                .setNegativeButton(BTN_CANCEL_TEXT, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * Needs a current line, since startDelete and completeDelete act on the bill's selected line;
     * otherwise the button does nothing.
     */
    private void delete() {
        if (bill.m_Line == null) {
            return;
        }

        final String TITLE = getString(R.string.string_information);
        final String MESSAGE = getString(R.string.string_message_want_delete);
        final String BTN_OK_TEXT = getString(R.string.string_yes);
        final String BTN_CANCEL_TEXT = getString(R.string.string_no);

        new AlertDialog.Builder(getActivity())
                .setTitle(TITLE)
                .setMessage(MESSAGE)
                .setIcon(R.drawable.question)
                .setPositiveButton(BTN_OK_TEXT, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (deleteAsyncTask != null) {
                            deleteAsyncTask.cancel(true);
                        }
                        deleteAsyncTask = new DeleteAsyncTask();
                        deleteAsyncTask.execute();
                    }
                })
                .setNegativeButton(BTN_CANCEL_TEXT, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * Does nothing on an empty bill; otherwise it asks before sending the clear SQL the bill
     * builds.
     */
    private void clear() {
        if (bill.m_Line_List.size() <= 0) {
            return;
        }

        final String TITLE = getString(R.string.string_information);
        final String MESSAGE = getString(R.string.string_message_want_clear);
        final String BTN_OK_TEXT = getString(R.string.string_yes);
        final String BTN_CANCEL_TEXT = getString(R.string.string_no);

        new AlertDialog.Builder(getActivity())
                .setTitle(TITLE)
                .setMessage(MESSAGE)
                .setIcon(R.drawable.question)
                .setPositiveButton(BTN_OK_TEXT, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (clearAsyncTask != null) {
                            clearAsyncTask.cancel(true);
                        }
                        clearAsyncTask = new ClearAsyncTask();
                        clearAsyncTask.execute();
                    }
                })
                .setNegativeButton(BTN_CANCEL_TEXT, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * Pushes a StringFragment showing sString into the same container, with a back stack entry so
     * that Back returns here.
     */
    private void showString(String sString) {
        StringFragment newFragment = StringFragment.newInstance(
                epbApplication, sString);
        FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();

        // Replace whatever is in the fragment_container view with this fragment,
        // and add the transaction to the back stack so the user can navigate back
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.rnssjActivityRelativeLayout, newFragment, "stringFragment");
        transaction.addToBackStack(null);

        // Commit the transaction
        transaction.commit();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p/>
     * See the Android Training lesson <a href=
     * "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Called by onButtonPressed with whatever Uri the fragment passes to it.
         */
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Posts a line that is new to the bill to newItemHH7. The line joins bill.m_Line_List only
     * after the server returns status "S" and a REC_KEY, so a failure leaves the bill unchanged.
     */
    private class NewItemAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final HH7_LINE line;

        private NewItemAsyncTask(HH7_LINE line) {
            this.line = line;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "newItemHH7";
                JSONObject jsonLine = HH7_LINE.getItemJson(line);

                JSONObject jsonRequest = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("line", jsonLine);
                jsonRequest.put("data", jsonData);

                String response = HttpClient.invoke(url, jsonRequest.toString());
                if (response != null && !"".equals(response)) {
                    JSONObject jsonObjectResponse = new JSONObject(response);
                    // getString throws when "status" or "message" is missing; the Throwable catch
                    // turns that into status "F" carrying the exception's message.
                    String status = EpbFunction.getString(jsonObjectResponse.getString("status"));
                    String message = EpbFunction.getString(jsonObjectResponse.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jsonObjectResponse;

                    return epbReturnObject;
                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);

                    return epbReturnObject;
                }
            } catch (Throwable ex) {
                String message = ex.getMessage();

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;

                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog and the locked controls stay until onPostExecute dismisses and
            // unlocks them.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            EditText txtInput = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // The fragment was detached while the request ran, so no view is touched; the
                // finally block still runs and setEnablement returns on the null activity.
                if (getActivity() == null) {
                    return;
                }

                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                String status = epbReturnObject.status;
                String message = epbReturnObject.message;

                // Only "S" counts as success. Any other status shows the server or local message,
                // redraws, and returns focus for another scan.
                if (!"S".equals(status)) {
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    showInfo(null);
                    ControlUtil.editTextGetFocus(txtInput);
                    return;
                }

                JSONObject jsonObjectResponse = (JSONObject) epbReturnObject.object;
                JSONObject data = jsonObjectResponse.getJSONObject("data");
                String REC_KEY = EpbFunction.getString(data.getString("REC_KEY"));

                // The server-assigned key is stored before the line is added, so later SQL built
                // by the bill can address this line.
                line.sREC_KEY = REC_KEY;

                bill.fDetail_AddToList(line);
                showInfo(null);

                // Cleared after success so that the next scan starts from an empty field.
                txtInput.setText("");

                ControlUtil.editTextGetFocus(txtInput);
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
     * Looks up a code the bill does not hold as a stock id. The reply either adds to an existing
     * line, through bill.findSTK, or creates a new one, through NewItemAsyncTask.
     */
    private class FindPLUAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String pluId;
        private final String suppId;

        private FindPLUAsyncTask(String pluId, String suppId) {
            this.pluId = pluId;
            this.suppId = suppId;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "findPluSupp";

                JSONObject jsonRequest = new JSONObject();
                JSONObject jsonData = new JSONObject();

                // The request carries the charset, the user's org and location ids, the scanned
                // code and the id passed in as suppId.
                jsonData.put("charset", epbApplication.charset);
                jsonData.put("ORG_ID", epbApplication.m_epbInfo.m_epbUser.orgId);
                jsonData.put("LOC_ID", epbApplication.m_epbInfo.m_epbUser.locId);
                jsonData.put("PLU_ID", pluId);
                jsonData.put("SUPP_ID", suppId);

                jsonRequest.put("data", jsonData);

                String response = HttpClient.invoke(url, jsonRequest.toString());
                if (response != null && !"".equals(response)) {
                    JSONObject jsonObjectResponse = new JSONObject(response);
                    String status = EpbFunction.getString(jsonObjectResponse.getString("status"));
                    String message = EpbFunction.getString(jsonObjectResponse.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jsonObjectResponse;

                    return epbReturnObject;
                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);

                    return epbReturnObject;
                }
            } catch (Throwable ex) {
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
                if (getActivity() == null) {
                    return;
                }

                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                String status = epbReturnObject.status;
                String message = epbReturnObject.message;

                if (!"S".equals(status)) {
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtInput);
                    return;
                }

                JSONObject jsonObjectResponse = (JSONObject) epbReturnObject.object;
                JSONObject data = jsonObjectResponse.getJSONObject("data");

                // A missing flag defaults to "N", so a reply without FIND_FLG is treated as item
                // not found.
                String FIND_FLG = data.optString("FIND_FLG", "N");
                if ("N".equals(FIND_FLG)) {
                    String STRING_MESSAGE_NO_FIND_ITEM = getString(R.string.string_message_no_find_item);
                    Toast.makeText(getActivity(), STRING_MESSAGE_NO_FIND_ITEM, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtInput);
                    return;
                }

                // Second check: the item exists but FIND_SUPP_FLG is not "Y"-like; any value other
                // than "N", including a missing key that defaults to "N", decides here, and "N"
                // shows the no-supplier-item message.
                String FIND_SUPP_FLG = data.optString("FIND_SUPP_FLG", "N");
                if ("N".equals(FIND_SUPP_FLG)) {
                    String STRING_MESSAGE_NO_FIND_SUPP_ITEM = getString(R.string.string_message_no_find_supp_item);
                    Toast.makeText(getActivity(), STRING_MESSAGE_NO_FIND_SUPP_ITEM, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtInput);
                    return;
                }

                // These four keys are required; a missing one throws and ends in the catch toast.
                // The attributes default to "".
                String STK_ID = data.getString("STK_ID");
                String NAME = data.getString("NAME");
                String LINE_TYPE = data.getString("LINE_TYPE");
                String MODEL = data.getString("MODEL");
                String UOM_ID = data.getString("UOM_ID");
                String STKATTR1 = data.optString("STKATTR1", "");
                String STKATTR2 = data.optString("STKATTR2", "");
                String STKATTR3 = data.optString("STKATTR3", "");
                String STKATTR4 = data.optString("STKATTR4", "");
                String STKATTR5 = data.optString("STKATTR5", "");
                String STKATTR1_ID = data.optString("STKATTR1_ID", "");
                String STKATTR2_ID = data.optString("STKATTR2_ID", "");
                String STKATTR3_ID = data.optString("STKATTR3_ID", "");
                String STKATTR4_ID = data.optString("STKATTR4_ID", "");
                String STKATTR5_ID = data.optString("STKATTR5_ID", "");
                // A reply without STK_QTY counts as one unit. Example: STK_QTY "6" adds 6 to a
                // found line, or creates a new line with quantity 6.
                String STK_QTY = data.optString("STK_QTY", "1");

                BigDecimal UOM_QTY = new BigDecimal(STK_QTY);

                // Matches on stock id plus the five attribute values. On a match, the following
                // showInfo and modifyUOM_QTY_PICK_FLG act on bill.m_Line.
                boolean findSTK = bill.findSTK(STK_ID, STKATTR1, STKATTR2, STKATTR3, STKATTR4,
                        STKATTR5);
                if (findSTK) {
                    showInfo(null);
                    modifyUOM_QTY_PICK_FLG(UOM_QTY);
                    ControlUtil.editTextGetFocus(txtInput);
                } else {
                    HH7_LINE line = new HH7_LINE();
                    // Both parent keys take the bill's rec key. sPLU_ID keeps the scanned code
                    // while sSTK_ID comes from the server, so later local lookups in findPLU match
                    // by the stock id.
                    line.sMAIN_REC_KEY = bill.sREC_KEY;
                    line.sMAS_REC_KEY = bill.sREC_KEY;
                    line.sPLU_ID = pluId;
                    line.sSTK_ID = STK_ID;
                    line.sNAME = NAME;
                    line.sLINE_TYPE = LINE_TYPE;
                    line.sMODEL = MODEL;
                    line.sSTKATTR1_ID = STKATTR1_ID;
                    line.sSTKATTR1 = STKATTR1;
                    line.sSTKATTR2_ID = STKATTR2_ID;
                    line.sSTKATTR2 = STKATTR2;
                    line.sSTKATTR3_ID = STKATTR3_ID;
                    line.sSTKATTR3 = STKATTR3;
                    line.sSTKATTR4_ID = STKATTR4_ID;
                    line.sSTKATTR4 = STKATTR4;
                    line.sSTKATTR5_ID = STKATTR5_ID;
                    line.sSTKATTR5 = STKATTR5;
                    line.sUOM = UOM_ID;
                    // With a ratio of one, the stock quantity equals the UOM quantity.
                    line.dUOM_RATIO = BigDecimal.ONE;
                    line.dUOM_QTY = UOM_QTY;
                    line.dSTK_QTY = UOM_QTY;
                    line.sUOM_ID = UOM_ID;

                    // The new-item task starts from this task's onPostExecute; its onPreExecute
                    // locks the controls again.
                    if (newItemAsyncTask != null) {
                        newItemAsyncTask.cancel(true);
                    }
                    newItemAsyncTask = new NewItemAsyncTask(line);
                    newItemAsyncTask.execute();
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
     * Sends an absolute quantity for the current line. startModifyUOM_QTY builds the SQL in the
     * background, and completeModifyUOM_QTY commits the change in memory only after status "S".
     */
    private class ModifyQtyAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final BigDecimal qty;

        private ModifyQtyAsyncTask(BigDecimal qty) {
            this.qty = qty;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "execute";
                // startModifyUOM_QTY is called on the background thread, before the request, and
                // must precede completeModifyUOM_QTY in onPostExecute.
                String sql = bill.startModifyUOM_QTY(qty);

                JSONObject jsonRequest = new JSONObject();
                JSONObject jsonData = new JSONObject();

                jsonData.put("sql", sql);

                jsonRequest.put("data", jsonData);

                String response = HttpClient.invoke(url, jsonRequest.toString());
                if (response != null && !"".equals(response)) {
                    JSONObject jsonObjectResponse = new JSONObject(response);
                    String status = EpbFunction.getString(jsonObjectResponse.getString("status"));
                    String message = EpbFunction.getString(jsonObjectResponse.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jsonObjectResponse;

                    return epbReturnObject;
                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);

                    return epbReturnObject;
                }
            } catch (Throwable ex) {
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
            EditText txtUOM_QTY = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    return;
                }

                txtUOM_QTY = (EditText) getActivity().findViewById(R.id.txtUOM_QTY);

                String status = epbReturnObject.status;
                String message = epbReturnObject.message;

                // On failure the bill is not committed, and focus stays on the quantity field so
                // the value can be retyped.
                if (!"S".equals(status)) {
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtUOM_QTY);
                    return;
                }

                // A false result from the local commit, after the server succeeded, is reported as
                // a save failure.
                boolean success = bill.completeModifyUOM_QTY();
                if (success) {
                    showInfo(null);

                    // On success focus goes back to txtInput, ready for the next scan.
                    ControlUtil.editTextGetFocus(
                            (EditText) getActivity().findViewById(R.id.txtInput));
                } else {
                    String STRING_MESSAGE_SAVE_FAILURE = getString(R.string.string_message_save_failure);
                    Toast.makeText(getActivity(), STRING_MESSAGE_SAVE_FAILURE,
                            Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtUOM_QTY);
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
     * Same start/complete sequence as the quantity task, for the current line's remark.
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

                JSONObject jsonRequest = new JSONObject();
                JSONObject jsonData = new JSONObject();

                jsonData.put("sql", sql);

                jsonRequest.put("data", jsonData);

                String response = HttpClient.invoke(url, jsonRequest.toString());
                if (response != null && !"".equals(response)) {
                    JSONObject jsonObjectResponse = new JSONObject(response);
                    String status = EpbFunction.getString(jsonObjectResponse.getString("status"));
                    String message = EpbFunction.getString(jsonObjectResponse.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jsonObjectResponse;

                    return epbReturnObject;
                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);

                    return epbReturnObject;
                }
            } catch (Throwable ex) {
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
                if (getActivity() == null) {
                    return;
                }

                txtREMARK = (EditText) getActivity().findViewById(R.id.txtREMARK);

                String status = epbReturnObject.status;
                String message = epbReturnObject.message;

                // On failure the typed remark stays in the field and focus returns to it for
                // another try.
                if (!"S".equals(status)) {
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtREMARK);
                    return;
                }

                // The local remark changes only here, after the server succeeded. A false result
                // is shown as a save failure.
                boolean success = bill.completeModifyREMARK();
                if (success) {
                    showInfo(null);

                    ControlUtil.editTextGetFocus(
                            (EditText) getActivity().findViewById(R.id.txtInput));
                } else {
                    String STRING_MESSAGE_SAVE_FAILURE = getString(R.string.string_message_save_failure);
                    Toast.makeText(getActivity(), STRING_MESSAGE_SAVE_FAILURE,
                            Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtREMARK);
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

    /**
     * Posts the bill to completeHH7 with type COMPLETE_HH7RNSSJ. The rec key and app code are read
     * from the bill passed in, not from the fragment's sAPP_CODE.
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

                JSONObject jsonRequest = new JSONObject();
                JSONObject jsonData = new JSONObject();

                jsonData.put("type", "COMPLETE_HH7RNSSJ");
                jsonData.put("recKey", hh7MasBill.sREC_KEY);
                jsonData.put("appCode", hh7MasBill.sAPP_CODE);
                jsonData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);

                jsonRequest.put("data", jsonData);

                String response = HttpClient.invoke(url, jsonRequest.toString());
                if (response != null && !"".equals(response)) {
                    JSONObject jsonObjectResponse = new JSONObject(response);
                    String status = EpbFunction.getString(jsonObjectResponse.getString("status"));
                    String message = EpbFunction.getString(jsonObjectResponse.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jsonObjectResponse;

                    return epbReturnObject;
                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);

                    return epbReturnObject;
                }
            } catch (Throwable ex) {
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
                if (getActivity() == null) {
                    return;
                }

                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                String STRING_INFORMATION = getString(R.string.string_information);
                String STRING_OK = getString(R.string.string_ok);

                final EditText finalTxtInput = txtInput;
                String status = epbReturnObject.status;
                // A failure is shown in a dialog that leaves this screen open, with focus returned
                // to txtInput both now and when OK is pressed.
                if (!"S".equals(status)) {
                    String message = epbReturnObject.message;

                    new AlertDialog.Builder(getActivity())
                            .setTitle(STRING_INFORMATION)
                            .setMessage(message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(STRING_OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ControlUtil.editTextGetFocus(finalTxtInput);
                                }
                            })
                            .create()
                            .show();

                    ControlUtil.editTextGetFocus(txtInput);
                } else {
                    JSONObject jsonObjectResponse = (JSONObject) epbReturnObject.object;
                    JSONObject jsonObjectData = jsonObjectResponse.getJSONObject("data");
                    // A missing docId leaves the success message without a number after its text.
                    String docId = jsonObjectData.optString("docId", "");
                    String STRING_MESSAGE_SUCCESS_DOC_ID = getString(R.string.string_message_success_doc_id);
                    String message = STRING_MESSAGE_SUCCESS_DOC_ID + docId;

                    new AlertDialog.Builder(getActivity())
                            .setTitle(STRING_INFORMATION)
                            .setMessage(message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(STRING_OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The fragment is popped only when OK is pressed, so the
                                    // document id stays visible until then.
                                    getActivity().getFragmentManager().popBackStack();
                                }
                            })
                            .create()
                            .show();
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();

                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                // txtInput is looked up again because the exception may have come before its first
                // assignment.
                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                if (txtInput != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Posts to the same completeHH7 endpoint as CompleteAsyncTask, with type UNDO_HH7MAS. On
     * success it leaves the screen without changing the local bill.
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

                JSONObject jsonRequest = new JSONObject();
                JSONObject jsonData = new JSONObject();

                jsonData.put("type", "UNDO_HH7MAS");
                jsonData.put("recKey", hh7MasBill.sREC_KEY);
                jsonData.put("appCode", hh7MasBill.sAPP_CODE);
                jsonData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);

                jsonRequest.put("data", jsonData);

                String response = HttpClient.invoke(url, jsonRequest.toString());
                if (response != null && !"".equals(response)) {
                    JSONObject jsonObjectResponse = new JSONObject(response);
                    String status = EpbFunction.getString(jsonObjectResponse.getString("status"));
                    String message = EpbFunction.getString(jsonObjectResponse.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jsonObjectResponse;

                    return epbReturnObject;
                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);

                    return epbReturnObject;
                }
            } catch (Throwable ex) {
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
                if (getActivity() == null) {
                    return;
                }

                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                String status = epbReturnObject.status;
                if (!"S".equals(status)) {
                    String message = epbReturnObject.message;
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    // A failure keeps the screen and redraws the bill unchanged.
                    showInfo(null);
                    ControlUtil.editTextGetFocus(txtInput);
                } else {
                    String STRING_SUCCESS = getString(R.string.string_success);
                    Toast.makeText(getActivity(), STRING_SUCCESS, Toast.LENGTH_LONG).show();
                    // Success pops the back stack right after the toast, so this screen closes.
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
     * Deletes the current line. startDelete builds the SQL in the background, and completeDelete
     * removes the line locally only after status "S".
     */
    private class DeleteAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private DeleteAsyncTask() {
            // Do nothing
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "execute";
                String sql = bill.startDelete();

                JSONObject jsonRequest = new JSONObject();
                JSONObject jsonData = new JSONObject();

                jsonData.put("sql", sql);

                jsonRequest.put("data", jsonData);

                String response = HttpClient.invoke(url, jsonRequest.toString());
                if (response != null && !"".equals(response)) {
                    JSONObject jsonObjectResponse = new JSONObject(response);
                    String status = EpbFunction.getString(jsonObjectResponse.getString("status"));
                    String message = EpbFunction.getString(jsonObjectResponse.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jsonObjectResponse;

                    return epbReturnObject;
                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);

                    return epbReturnObject;
                }
            } catch (Throwable ex) {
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
                if (getActivity() == null) {
                    return;
                }

                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                String status = epbReturnObject.status;
                if (!"S".equals(status)) {
                    String message = epbReturnObject.message;
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtInput);
                } else {
                    // The line leaves the bill only here. showInfo then shows whichever line the
                    // bill has made current, or blanks when none is left.
                    boolean success = bill.completeDelete();
                    if (success) {
                        showInfo(null);

                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        String STRING_MESSAGE_DELETE_FAILURE = getString(R.string.string_message_delete_failure);
                        Toast.makeText(getActivity(), STRING_MESSAGE_DELETE_FAILURE,
                                Toast.LENGTH_LONG).show();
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
     * Clears every line of the bill with the same start/complete sequence: the SQL is built first
     * and committed locally after success.
     */
    private class ClearAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private ClearAsyncTask() {
            // Do nothing
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "execute";
                String sql = bill.startClear();

                JSONObject jsonRequest = new JSONObject();
                JSONObject jsonData = new JSONObject();

                jsonData.put("sql", sql);

                jsonRequest.put("data", jsonData);

                String response = HttpClient.invoke(url, jsonRequest.toString());
                if (response != null && !"".equals(response)) {
                    JSONObject jsonObjectResponse = new JSONObject(response);
                    String status = EpbFunction.getString(jsonObjectResponse.getString("status"));
                    String message = EpbFunction.getString(jsonObjectResponse.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jsonObjectResponse;

                    return epbReturnObject;
                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);

                    return epbReturnObject;
                }
            } catch (Throwable ex) {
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
                if (getActivity() == null) {
                    return;
                }

                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                String status = epbReturnObject.status;
                if (!"S".equals(status)) {
                    String message = epbReturnObject.message;
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtInput);
                } else {
                    // Once completeClear succeeds, showInfo shows an empty bill.
                    boolean success = bill.completeClear();
                    if (success) {
                        showInfo(null);

                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        String STRING_MESSAGE_CLEAR_FAILURE = getString(R.string.string_message_clear_failure);
                        Toast.makeText(getActivity(), STRING_MESSAGE_CLEAR_FAILURE,
                                Toast.LENGTH_LONG).show();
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
     * Sets the current line's quantity to qty, an absolute total already computed by
     * modifyUOM_QTY_PICK_FLG, and passes "Y" as the flag value to the SQL the bill builds. Unlike
     * the other execute tasks, it also sends the charset.
     */
    private class ModifyUOM_QTY_PICK_FLGAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final BigDecimal qty;

        private ModifyUOM_QTY_PICK_FLGAsyncTask(BigDecimal qty) {
            this.qty = qty;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "execute";
                // startModifyUOM_QTY_PICK_FLG must run before completeModifyUOM_QTY_PICK_FLG in
                // onPostExecute, which commits the change locally.
                String sql = bill.startModifyUOM_QTY_PICK_FLG("Y", qty);

                JSONObject jsonRequest = new JSONObject();
                JSONObject jsonData = new JSONObject();

                jsonData.put("charset", epbApplication.charset);
                jsonData.put("sql", sql);

                jsonRequest.put("data", jsonData);

                String response = HttpClient.invoke(url, jsonRequest.toString());
                if (response != null && !"".equals(response)) {
                    JSONObject jsonObjectResponse = new JSONObject(response);
                    String status = EpbFunction.getString(jsonObjectResponse.getString("status"));
                    String message = EpbFunction.getString(jsonObjectResponse.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jsonObjectResponse;

                    return epbReturnObject;
                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);

                    return epbReturnObject;
                }
            } catch (Throwable ex) {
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
                if (getActivity() == null) {
                    return;
                }

                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                EditText txtUOM_QTY = (EditText) getActivity().findViewById(R.id.txtUOM_QTY);

                String status = epbReturnObject.status;
                String message = epbReturnObject.message;

                // Failures are shown in a dialog rather than a toast; OK only dismisses it, and
                // focus returns to the input.
                if (!"S".equals(status)) {
                    String STRING_INFORMATION = getString(R.string.string_information);
                    final String STRING_MESSAGE = message;
                    String STRING_OK = getString(R.string.string_ok);

                    new AlertDialog.Builder(getActivity())
                            .setTitle(STRING_INFORMATION)
                            .setMessage(STRING_MESSAGE)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(STRING_OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .create()
                            .show();

                    ControlUtil.editTextGetFocus(txtInput);
                    return;
                }

                // The bill is updated only on this local commit after the server succeeded.
                // Success clears the input for the next scan.
                boolean completeOK = bill.completeModifyUOM_QTY_PICK_FLG();
                if (completeOK) {
                    showInfo(null);
                    txtInput.setText("");

                    ControlUtil.editTextGetFocus(txtInput);
                } else {
                    // The server accepted the SQL but the local commit returned false. The user
                    // sees the save-failure dialog and the screen is not redrawn.
                    String STRING_INFORMATION = getString(R.string.string_information);
                    String STRING_MESSAGE_SAVE_FAILURE = getString(R.string.string_message_save_failure);
                    String STRING_OK = getString(R.string.string_ok);

                    new AlertDialog.Builder(getActivity())
                            .setTitle(STRING_INFORMATION)
                            .setMessage(STRING_MESSAGE_SAVE_FAILURE)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(STRING_OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .create()
                            .show();

                    ControlUtil.editTextGetFocus(txtInput);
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
}
