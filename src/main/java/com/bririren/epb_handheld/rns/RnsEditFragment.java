/*
 * Edits one document held as an HH7_MAS with its list of HH7_LINE rows. The user enters a code in
 * txtInput, steps through lines with first, previous, next and last, and changes the current
 * line's quantity or remark, or deletes, clears, completes or undoes the document. Every change
 * runs through an AsyncTask inner class that posts JSON to a URL built from
 * epbApplication.m_epbSetting.m_url. On status S, the task asks bill to apply the change locally
 * and redraws with showInfo. The shared running flag lets only one such action proceed at a time,
 * and each task's onPostExecute releases it in its finally block.
 */
package com.bririren.epb_handheld.rns;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.TextView;
import android.widget.Toast;

import com.bririren.epb_handheld.R;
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
import com.bririren.epb_handheld.stockenquiry.StockEnquiryActivity;

import java.math.BigDecimal;

import org.json.JSONObject;

/**
 * The fragment is also the click listener for every button in its layout, and onClick chooses the
 * action by view id. Dialogs and tasks are built inline and capture bill through the enclosing
 * instance, so they always act on the bill held at the moment they run.
 */
public class RnsEditFragment extends Fragment implements View.OnClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Bundle key under which onSaveInstanceState stores bill and onCreate reads it back.
     */
    private static final String KEY_BILL = "BILL";

    private String sHH_TYPE = "";
    /**
     * Picks the completion type sent by CompleteAsyncTask. It is also put in the arguments bundle,
     * so it survives re-creation, unlike the other fields set in newInstance.
     */
    private String sAPP_CODE = "";
    private String mParam1;
    private String mParam2;
    private HH7_MAS bill;
    private OnFragmentInteractionListener mListener;
    private EpbApplication epbApplication;

    /**
     * Guard shared by quantity, remark, complete, undo, delete and clear. It is set true when one
     * of them starts. It is reset on every early return, on a No answer or cancelled dialog, and
     * in the finally block of the matching task's onPostExecute. While it is true, new requests of
     * these kinds return without doing anything.
     */
    private boolean running = false;
    /**
     * One handle per task kind. Before a new task of a kind starts, any previous one of that kind
     * is cancelled with cancel(true), and AsyncTask then calls onCancelled instead of
     * onPostExecute for it.
     */
    private FindPLUAsyncTask findPLUAsyncTask = null;
    private NewItemAsyncTask newItemAsyncTask = null;
    private ModifyQtyAsyncTask modifyQtyAsyncTask = null;
    private ModifyRemarkAsyncTask modifyRemarkAsyncTask = null;
    private CompleteAsyncTask completeAsyncTask = null;
    private UndoAsyncTask undoAsyncTask = null;
    private DeleteAsyncTask deleteAsyncTask = null;
    private ClearAsyncTask clearAsyncTask = null;
    private ModifySTK_QTY_PICK_FLGAsyncTask modifySTK_QTY_PICK_FLGAsyncTask = null;

    public RnsEditFragment() {
        // Required empty public constructor
    }

    /**
     * Only sAPP_CODE goes into the arguments bundle; sHH_TYPE, epbApplication and bill are set
     * straight on the fields. After the system re-creates the fragment, bill therefore comes from
     * saved state and epbApplication from the activity, both in onCreate.
     */
    public static RnsEditFragment newInstance(String sAPP_CODE,
                                              String sHH_TYPE,
                                              EpbApplication epbApplication,
                                              HH7_MAS bill) {
        RnsEditFragment fragment = new RnsEditFragment();
        Bundle args = new Bundle();
        args.putString("sAPP_CODE", sAPP_CODE);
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
        // A saved bill replaces whatever newInstance set, because a re-created fragment starts
        // from the empty constructor with bill null.
        if (savedInstanceState != null) {
            bill = (HH7_MAS) savedInstanceState.getSerializable(KEY_BILL);
        }
        // The default argument keeps the current field value if the key is missing from the
        // arguments.
        sAPP_CODE = getArguments().getString("sAPP_CODE", sAPP_CODE);
        // Fetched from the activity every time, since a value set by newInstance is not carried
        // over when the fragment is re-created.
        epbApplication = (EpbApplication) getActivity().getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rns_fragment_edit,
                container, false);

        // txtInput is the entry field for item codes. It takes focus when the screen opens and
        // selects all its text on focus, so the next entry replaces the previous one instead of
        // appending to it.
        final EditText txtInput = view.findViewById(R.id.txtInput);
        txtInput.setSelectAllOnFocus(true);
        ControlUtil.editTextGetFocus(txtInput);
        // Two listeners lead to findPLU. The editor action listener handles Send or Done from the
        // soft keyboard, and an Enter key-up that arrives with a KeyEvent. The key listener
        // handles a hardware Enter key-up. Acting only on ACTION_UP keeps one press from
        // triggering on both down and up.
        txtInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // event can be null for soft keyboard actions, so the actionId checks come first
                // and the KeyEvent is read only when it is present.
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || ( event != null
                        && (KeyEvent.KEYCODE_ENTER == event.getKeyCode())
                        && (KeyEvent.ACTION_UP == event.getAction())
                )
                        ) {
                    Log.e("A()", "findPLU()");
                    findPLU();
                    return true;
                }
                return false;
            }
        });
        txtInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((KeyEvent.KEYCODE_ENTER == keyCode)
                        && (KeyEvent.ACTION_UP == event.getAction())) {
                    Log.e("B()", "findPLU()");
                    findPLU();
                    return true;
                }
                return false;
            }
        });

        // PLU id, stock id, name and UOM only display the current line and are made non-editable.
        // Quantity and remark are the only editable line fields.
        EditText txtPLU_ID = view.findViewById(R.id.txtPLU_ID);
        ControlUtil.setEditTextEnable(txtPLU_ID, false);

        EditText txtSTK_ID = view.findViewById(R.id.txtSTK_ID);
        ControlUtil.setEditTextEnable(txtSTK_ID, false);

        EditText txtNAME = view.findViewById(R.id.txtNAME);
        ControlUtil.setEditTextEnable(txtNAME, false);
        txtNAME.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // txtSTK_QTY uses the same Send, Done or Enter key-up handling as txtInput, but it calls
        // modifySTK_QTY to save the typed quantity as the current line's new value.
        EditText txtSTK_QTY = view.findViewById(R.id.txtSTK_QTY);
        txtSTK_QTY.setSelectAllOnFocus(true);
        txtSTK_QTY.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || ( event != null
                        && (KeyEvent.KEYCODE_ENTER == event.getKeyCode())
                        && (KeyEvent.ACTION_UP == event.getAction())
                )
                        ) {
                    Log.e("A()", "modifySTK_QTY()");
                    modifySTK_QTY();
                    return true;
                }
                return false;
            }
        });
        txtSTK_QTY.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((KeyEvent.KEYCODE_ENTER == keyCode)
                        && (KeyEvent.ACTION_UP == event.getAction())) {
                    Log.e("B()", "modifySTK_QTY()");
                    modifySTK_QTY();
                    return true;
                }
                return false;
            }
        });

        EditText txtUOM_ID = view.findViewById(R.id.txtUOM_ID);
        ControlUtil.setEditTextEnable(txtUOM_ID, false);

        // txtREMARK uses the same key handling again and calls modifyREMARK to save the typed
        // text.
        EditText txtREMARK = view.findViewById(R.id.txtREMARK);
        txtREMARK.setSelectAllOnFocus(true);
        txtREMARK.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || ( event != null
                        && (KeyEvent.KEYCODE_ENTER == event.getKeyCode())
                        && (KeyEvent.ACTION_UP == event.getAction())
                )
                        ) {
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
                if ((KeyEvent.KEYCODE_ENTER == keyCode)
                        && (KeyEvent.ACTION_UP == event.getAction())) {
                    Log.e("B()", "modifyREMARK()");
                    modifyREMARK();
                    return true;
                }
                return false;
            }
        });

        // Every button is routed to this fragment's onClick, which tells them apart by id.
        Button btnFirst = view.findViewById(R.id.btnFirst);
        btnFirst.setOnClickListener(this);
        Button btnPrevious = view.findViewById(R.id.btnPrevious);
        btnPrevious.setOnClickListener(this);
        Button btnNext = view.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(this);
        Button btnLast = view.findViewById(R.id.btnLast);
        btnLast.setOnClickListener(this);
        Button btnComplete = view.findViewById(R.id.btnComplete);
        btnComplete.setOnClickListener(this);

        Button btnUndo = view.findViewById(R.id.btnUndo);
        btnUndo.setOnClickListener(this);
        Button btnDelete = view.findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(this);
        Button btnClear = view.findViewById(R.id.btnClear);
        btnClear.setOnClickListener(this);

        Button btnDetail = view.findViewById(R.id.btnDetail);
        btnDetail.setOnClickListener(this);
        Button btnBack = view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        Button btnStockEnquiry = view.findViewById(R.id.btnStockEnquiry);
        btnStockEnquiry.setOnClickListener(this);

        // The freshly inflated view is passed in because it is not yet attached to the activity,
        // so getActivity().findViewById could not find these widgets at this point.
        showInfo(view);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Serialises bill so onCreate can restore it, including the current line and all edits
        // already applied locally.
        outState.putSerializable(KEY_BILL, bill);
    }

    /**
     * Forwards a Uri to the host activity, and does nothing while mListener is null after
     * onDetach.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener. Otherwise attaching
        // fails at once with a RuntimeException that names the context.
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
        // Cleared so the fragment holds no reference to a detached activity.
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        // Ids that match no branch are ignored.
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
        } else if (id == R.id.btnStockEnquiry) {
            // Stock enquiry opens only when there is a bill, its line list is not empty and the
            // current line's sPLU_ID is not the empty string. That id is passed to
            // StockEnquiryActivity as the PLU_ID_INPUT extra.
            if (null != bill) {
                if ((0 < bill.m_Line_List.size()) && (!"".equals(bill.m_Line.sPLU_ID))) {
                    Intent intent = new Intent(getActivity().getBaseContext(),
                            StockEnquiryActivity.class);

                    intent.putExtra("PLU_ID_INPUT", bill.m_Line.sPLU_ID);
                    getActivity().startActivity(intent);
                }
            }
        }
    }

    /**
     * Asks before leaving. Yes pops the fragment back stack and No only closes the dialog. running
     * is neither checked nor changed here, so Back works even while another action is pending.
     */
    private void back() {
        String title = getString(R.string.string_information);
        String message = getString(R.string.string_message_back);
        String response_yes = getString(R.string.string_yes);
        String response_no = getString(R.string.string_no);

        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setIcon(R.drawable.question)
                .setPositiveButton(response_yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        getActivity().getFragmentManager().popBackStack();
                    }
                })
                .setNegativeButton(response_no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    /**
     * Each navigation helper moves bill's current line through its fDetail_GetDtl_* method and
     * then redraws. A null bill is ignored. Behaviour at either end of the list is decided by the
     * bill methods.
     */
    private void first() {
        if (bill != null) {
            bill.fDetail_GetDtl_First();
            showInfo(null);
        }
    }

    /**
     * Moves one line back, then redraws with views looked up through the activity.
     */
    private void previous() {
        if (bill != null) {
            bill.fDetail_GetDtl_Previous();
            showInfo(null);
        }
    }

    /**
     * Moves one line forward, then redraws.
     */
    private void next() {
        if (bill != null) {
            bill.fDetail_GetDtl_Next();
            showInfo(null);
        }
    }

    /**
     * Jumps to the last line, then redraws.
     */
    private void last() {
        if (bill != null) {
            bill.fDetail_GetDtl_Last();
            showInfo(null);
        }
    }

    /**
     * Replaces this fragment in rnsActivityRelativeLayout with a RnsDetailFragment for the same
     * bill object. Adding to the back stack means Back returns here, and this fragment then
     * redraws from the bill the detail screen may have changed.
     */
    private void detail() {
        RnsDetailFragment detailFragment
                = RnsDetailFragment.newInstance(epbApplication, bill);

        FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.replace(R.id.rnsActivityRelativeLayout, detailFragment, "detailFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Redraws every label and line field from bill. All of them are blanked first, so nothing from
     * a previous line stays on screen when bill or its current line is null.
     */
    private void showInfo(View view) {
        TextView lblSTORE;
        TextView lblQTYINFO;
        TextView lblINDEX;
        EditText txtPLU_ID;
        EditText txtSTK_ID;
        EditText txtNAME;
        EditText txtSTK_QTY;
        EditText txtUOM_ID;
        EditText txtREMARK;

        // The non-null path is taken only from onCreateView. Every later call passes null and
        // finds the widgets through the activity, which needs the fragment's view to be attached.
        if (view != null) {
            lblSTORE = view.findViewById(R.id.lblSTORE);
            lblQTYINFO = view.findViewById(R.id.lblQTYINFO);
            lblINDEX = view.findViewById(R.id.lblINDEX);
            txtPLU_ID = view.findViewById(R.id.txtPLU_ID);
            txtSTK_ID = view.findViewById(R.id.txtSTK_ID);
            txtNAME = view.findViewById(R.id.txtNAME);
            txtSTK_QTY = view.findViewById(R.id.txtSTK_QTY);
            txtUOM_ID = view.findViewById(R.id.txtUOM_ID);
            txtREMARK = view.findViewById(R.id.txtREMARK);
        } else {
            lblSTORE = getActivity().findViewById(R.id.lblSTORE);
            lblQTYINFO = getActivity().findViewById(R.id.lblQTYINFO);
            lblINDEX = getActivity().findViewById(R.id.lblINDEX);
            txtPLU_ID = getActivity().findViewById(R.id.txtPLU_ID);
            txtSTK_ID = getActivity().findViewById(R.id.txtSTK_ID);
            txtNAME = getActivity().findViewById(R.id.txtNAME);
            txtSTK_QTY = getActivity().findViewById(R.id.txtSTK_QTY);
            txtUOM_ID = getActivity().findViewById(R.id.txtUOM_ID);
            txtREMARK = getActivity().findViewById(R.id.txtREMARK);
        }

        lblSTORE.setText("");
        lblQTYINFO.setText("");
        lblINDEX.setText("");
        txtPLU_ID.setText("");
        txtSTK_ID.setText("");
        txtNAME.setText("");
        txtSTK_QTY.setText("");
        txtUOM_ID.setText("");
        txtREMARK.setText("");

        if (null != bill) {
            // Shows the store as sSTORE_ID1 and sSTORE_NAME1 joined by a slash. The empty string
            // prefix turns each operand into text.
            lblSTORE.setText("" + bill.sSTORE_ID1 + "/" + bill.sSTORE_NAME1);
            lblQTYINFO.setText("" + bill.dSTK_QTY_TOTAL);
            // The index label is the 1-based position of m_Line over the list size, so the third
            // of five lines shows 3/5. When m_Line is not in the list, indexOf returns -1 and the
            // label shows 0/5.
            lblINDEX.setText(""
                    + (bill.m_Line_List.indexOf(bill.m_Line) + 1)
                    + "/" + bill.m_Line_List.size());
        }

        if ((null != bill) && (null != bill.m_Line)) {
            txtPLU_ID.setText(bill.m_Line.sPLU_ID);
            txtSTK_ID.setText(bill.m_Line.sSTK_ID);
            txtNAME.setText(bill.m_Line.sNAME);
            // dSTK_QTY is printed with BigDecimal.toString, so its scale shows as stored: a value
            // of 2.50 shows 2.50, not 2.5.
            txtSTK_QTY.setText(bill.m_Line.dSTK_QTY.toString());
            txtUOM_ID.setText(bill.m_Line.sUOM_ID);
            txtREMARK.setText(bill.m_Line.sREMARK);
        }
    }

    /**
     * Handles an entry in txtInput. An empty entry only moves focus: to txtSTK_QTY when there is a
     * current line, otherwise back to txtInput. A non-empty entry is first matched against the
     * lines already in the bill. A local match selects that line and adds one to its quantity.
     * With no local match, the server is asked through FindPLUAsyncTask.
     */
    private void findPLU() {
        EditText txtInput = null;

        try {
            txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
            EditText txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
            String pluId = txtInput.getText().toString().trim();

            if ("".equals(pluId)) {
                if (bill.m_Line != null) {
                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                } else {
                    ControlUtil.editTextGetFocus(txtInput);
                }

                return;
            }

            boolean bFlag = false;

            // Compares the entry with each line's sSTK_ID. The loop does not stop at the first
            // hit, so if several lines match, the last matching index is the one left selected.
            for (int index = 0, limit = bill.m_Line_List.size(); index < limit; index++) {
                if (bill.m_Line_List.get(index).sSTK_ID.equals(pluId)) {
                    bill.fDetail_GetDtl(index);
                    bFlag = true;
                }
            }

            if (bFlag) {
                showInfo(null);
                // Adds exactly one to the matched line. The quantity from a server lookup is not
                // used on this path.
                modifySTK_QTY_PICK_FLG(BigDecimal.ONE);
            } else {
                // Cancels a lookup still in flight, so only the result for the latest entry is
                // handled.
                if (findPLUAsyncTask != null) {
                    findPLUAsyncTask.cancel(true);
                }

                // bill.sSTORE_ID1 is sent as the lookup's SUPP_ID value.
                findPLUAsyncTask = new FindPLUAsyncTask(pluId, bill.sSTORE_ID1);
                findPLUAsyncTask.execute();
            }
        } catch (Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            ControlUtil.editTextLostFocus(txtInput);
        }
    }

    /**
     * Adds _qty to the current line's quantity and saves the new total with the pick flag. For
     * example, a stored dSTK_QTY of 2 and a _qty of 1 send 3. It returns at once while another
     * action is running. With an empty line list it only refocuses txtInput and releases running.
     * Otherwise running stays true until the task's onPostExecute finishes.
     */
    private void modifySTK_QTY_PICK_FLG(BigDecimal _qty) {
        if (running) {
            return;
        }
        running = true;

        final BigDecimal qty = _qty;
        final EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        EditText txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);

        if (bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            running = false;
            return;
        }

        // The sum is computed here on the UI thread, and the task receives the total, not the
        // increment.
        BigDecimal qty0 = bill.m_Line.dSTK_QTY.add(qty);

        if (modifySTK_QTY_PICK_FLGAsyncTask != null) {
            modifySTK_QTY_PICK_FLGAsyncTask.cancel(true);
        }
        modifySTK_QTY_PICK_FLGAsyncTask = new ModifySTK_QTY_PICK_FLGAsyncTask(qty0);
        modifySTK_QTY_PICK_FLGAsyncTask.execute();
    }

    /**
     * Validates the typed quantity and saves it as the current line's new value, replacing the old
     * one rather than adding to it. Each rejection shows a message tied to txtSTK_QTY and resets
     * running, so the user can correct the entry and try again.
     */
    private void modifySTK_QTY() {
        if (running) {
            return;
        }
        running = true;

        EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        EditText txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);

        if (bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            running = false;
            return;
        }

        String stk_qty = txtSTK_QTY.getText().toString().trim();

        if ("".equals(stk_qty)) {
            String info = getString(R.string.string_message_input_qty);
            MessageUtil.showInfoMessage(getActivity(), info, txtSTK_QTY);
            running = false;
            return;
        }

        // The length test runs on the raw text before parsing, so signs and the decimal point
        // count toward EpbConstant.QTY_MAX_LENGTH and over-long text never reaches BigDecimal.
        if (stk_qty.length() >= EpbConstant.QTY_MAX_LENGTH) {
            String info = getString(R.string.string_message_number_too_large);
            MessageUtil.showInfoMessage(getActivity(), info, txtSTK_QTY);
            running = false;
            return;
        }

        // new BigDecimal throws NumberFormatException for text such as abc or 1,5, which leads to
        // the correct-number message.
        BigDecimal qty = BigDecimal.ZERO;
        try {
            qty = new BigDecimal(stk_qty);
        } catch (Exception ex) {
            String info = getString(R.string.string_message_correct_number);
            MessageUtil.showInfoMessage(getActivity(), info, txtSTK_QTY);
            running = false;
            return;
        }

        // Only negative values are refused here, so zero is accepted as a quantity.
        if (qty.compareTo(BigDecimal.ZERO) < 0) {
            String info = getString(R.string.string_message_qty_zero);
            MessageUtil.showInfoMessage(getActivity(), info, txtSTK_QTY);
            running = false;
            return;
        }

        // check qty > QTY_MAX
        if (qty.compareTo(EpbConstant.QTY_MAX_VALUE) > 0) {
            String info = getString(R.string.string_message_number_too_large);
            MessageUtil.showInfoMessage(getActivity(), info, txtSTK_QTY);
            running = false;
            return;
        }

        // compareTo ignores scale, so typing 2.00 over a stored 2 counts as no change: focus
        // returns to txtInput and no request is sent.
        if (bill.m_Line.dSTK_QTY.compareTo(qty) == 0) {
            ControlUtil.editTextGetFocus(txtInput);
            running = false;
            return;
        }

        if (modifyQtyAsyncTask != null) {
            modifyQtyAsyncTask.cancel(true);
        }

        modifyQtyAsyncTask = new ModifyQtyAsyncTask(qty);
        modifyQtyAsyncTask.execute();
    }

    /**
     * Saves the remark text exactly as typed, without trimming. An unchanged remark, compared with
     * String.equals, only returns focus to txtInput and sends nothing. If the stored sREMARK is
     * null, any typed text, even an empty one, counts as a change.
     */
    private void modifyREMARK() {
        if (running) {
            return;
        }
        running = true;

        EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        EditText txtREMARK = (EditText) getActivity().findViewById(R.id.txtREMARK);

        if (bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            running = false;
            return;
        }

        String sREMARK = txtREMARK.getText().toString();

        if (sREMARK.equals(bill.m_Line.sREMARK)) {
            ControlUtil.editTextGetFocus(txtInput);
            running = false;
            return;
        }

        if (modifyRemarkAsyncTask != null) {
            modifyRemarkAsyncTask.cancel(true);
        }

        modifyRemarkAsyncTask = new ModifyRemarkAsyncTask(sREMARK);
        modifyRemarkAsyncTask.execute();
    }

    /**
     * Checks the bill, then asks for confirmation before CompleteAsyncTask runs. When
     * fCompleteCheck1 returns 1, the no-item message is shown and running is released at once.
     * While the question dialog is open running stays true. No or a cancelled dialog resets it,
     * and Yes leaves the reset to the task's onPostExecute.
     */
    private void complete() {
        if (running) {
            return;
        }
        running = true;

        String title = getString(R.string.string_information);
        String okText = getString(R.string.string_ok);

        if (bill.fCompleteCheck1() == 1) {
            String message = getString(R.string.string_message_no_item);

            new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(message)
                    .setIcon(R.drawable.info)
                    .setPositiveButton(okText, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    }).create().show();

            running = false;
            return;
        }

        String message = getString(R.string.string_message_want_complete);
        String response_yes = getString(R.string.string_yes);
        String response_no = getString(R.string.string_no);

        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setIcon(R.drawable.question)
                .setPositiveButton(response_yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                        if (completeAsyncTask != null) {
                            completeAsyncTask.cancel(true);
                        }

                        // The task receives the bill object as it is when Yes is pressed.
                        completeAsyncTask = new CompleteAsyncTask(bill);
                        completeAsyncTask.execute();
                    }
                })
                .setNegativeButton(response_no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        running = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        running = false;
                    }
                }).create().show();
    }

    /**
     * Undo has no local check and goes straight to a confirm dialog. running follows the same
     * rules as in complete: it is released on No or cancel, and by UndoAsyncTask after Yes.
     */
    private void undo() {
        if (running) {
            return;
        }
        running = true;

        String title = getString(R.string.string_information);
        String message = getString(R.string.string_message_want_undo);
        String response_yes = getString(R.string.string_yes);
        String response_no = getString(R.string.string_no);

        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setIcon(R.drawable.question)
                .setPositiveButton(response_yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                        if (undoAsyncTask != null) {
                            undoAsyncTask.cancel(true);
                        }

                        // Receives the same bill instance the screen is editing.
                        undoAsyncTask = new UndoAsyncTask(bill);
                        undoAsyncTask.execute();
                    }
                })
                .setNegativeButton(response_no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        running = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        running = false;
                    }
                }).create().show();
    }

    /**
     * With no current line this returns silently. The check comes before running is set, so it
     * never leaves the guard taken.
     */
    private void delete() {
        if (null == bill.m_Line) {
            return;
        }

        if (running) {
            return;
        }
        running = true;

        String title = getString(R.string.string_information);
        String message = getString(R.string.string_message_want_delete);
        String response_yes = getString(R.string.string_yes);
        String response_no = getString(R.string.string_no);

        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setIcon(R.drawable.question)
                .setPositiveButton(response_yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                        if (deleteAsyncTask != null) {
                            deleteAsyncTask.cancel(true);
                        }

                        // DeleteAsyncTask reads bill's current line itself when it runs, so the
                        // line deleted is whichever one is current at that moment.
                        deleteAsyncTask = new DeleteAsyncTask();
                        deleteAsyncTask.execute();
                    }
                })
                .setNegativeButton(response_no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        running = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        running = false;
                    }
                }).create().show();
    }

    /**
     * An empty line list returns silently, before running is touched, so no dialog appears.
     */
    private void clear() {
        if (bill.m_Line_List.size() <= 0) {
            return;
        }

        if (running) {
            return;
        }
        running = true;

        String title = getString(R.string.string_information);
        String message = getString(R.string.string_message_want_clear);
        String response_yes = getString(R.string.string_yes);
        String response_no = getString(R.string.string_no);

        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setIcon(R.drawable.question)
                .setPositiveButton(response_yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                        if (clearAsyncTask != null) {
                            clearAsyncTask.cancel(true);
                        }

                        // ClearAsyncTask builds its request from bill when it runs in the
                        // background.
                        clearAsyncTask = new ClearAsyncTask();
                        clearAsyncTask.execute();
                    }
                })
                .setNegativeButton(response_no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        running = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        running = false;
                    }
                }).create().show();
    }

    private void setEnablement(boolean tag) {
    }

    private void showString(String mString) {
        StringFragment stringFragment
                = StringFragment.newInstance(epbApplication, mString);

        FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.replace(R.id.rnsActivityRelativeLayout, stringFragment,
                "stringFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Saves a new line built by FindPLUAsyncTask through the newItemHH7 endpoint. Only after the
     * server answers S is the returned REC_KEY stored in the line and the line added to bill. It
     * is started only from FindPLUAsyncTask.onPostExecute.
     */
    private class NewItemAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final HH7_LINE line;

        private NewItemAsyncTask(HH7_LINE line) {
            this.line = line;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... arg0) {
            try {
                String uri = epbApplication.m_epbSetting.m_url + "newItemHH7";

                JSONObject lineJson = HH7_LINE.getItemJson(line);

                JSONObject json = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("line", lineJson);
                json.put("data", data);

                String s = HttpClient.invoke(uri, json.toString());

                if ((s != null) && (!"".equals(s))) {
                    JSONObject jObj = new JSONObject(s);
                    // JSONObject.getString throws when status or message is missing. The catch
                    // below turns that into status F carrying the exception's message.
                    String status = EpbFunction.getString(jObj.getString("status"));
                    String message = EpbFunction.getString(jObj.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jObj;

                    return epbReturnObject;
                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();

                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);

                    return epbReturnObject;
                }
            } catch (Throwable e) {
                String message = e.getMessage();

                EpbReturnObject epbReturnObject = new EpbReturnObject();

                epbReturnObject.status = "F";
                epbReturnObject.message = message;

                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            // Shows the shared progress dialog on the UI thread before the request starts. Each
            // onPostExecute dismisses it before doing anything else.
            ProgressDialogUtil.showProgressDialog(getActivity());

            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            EditText txtInput = null;

            try {
                ProgressDialogUtil.dismissProgressDialog();
                // If the fragment has been detached, the remaining UI work is skipped, but the
                // finally block still runs.
                if (getActivity() == null) return;
                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                if (!"S".equals(result.status)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    // On failure the screen is redrawn from the unchanged bill, because the line
                    // was never added.
                    showInfo(null);
                    ControlUtil.editTextGetFocus(txtInput);
                } else {
                    // REC_KEY is read from the reply's data object. If data or REC_KEY is missing,
                    // getJSONObject or getString throws, the catch block runs, and the line is not
                    // added.
                    String REC_KEY = EpbFunction.getString(
                            ((JSONObject) result.object).getJSONObject("data").getString("REC_KEY"));

                    line.sREC_KEY = REC_KEY;

                    // The line is added only after the server returned S and its REC_KEY is set,
                    // so later updates and deletes of this line carry that key.
                    bill.fDetail_AddToList(line);
                    showInfo(null);

                    // Clearing txtInput readies it for the next entry.
                    txtInput.setText("");
                    ControlUtil.editTextGetFocus(txtInput);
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

    /**
     * Looks up the entered code through findPluSupp, sending charset, the user's ORG_ID and
     * LOC_ID, the code and a supplier id. Its onPostExecute either raises the quantity of a
     * matching line already in the bill or builds a new HH7_LINE and hands it to NewItemAsyncTask.
     */
    private class FindPLUAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final String pluId;
        private final String suppId;

        private FindPLUAsyncTask(String pluId, String suppId) {
            this.pluId = pluId;
            this.suppId = suppId;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... args) {

            try {
                String uri = epbApplication.m_epbSetting.m_url + "findPluSupp";

                JSONObject json = new JSONObject();
                JSONObject data = new JSONObject();

                data.put("charset", epbApplication.charset);
                data.put("ORG_ID", epbApplication.m_epbInfo.m_epbUser.orgId);
                data.put("LOC_ID", epbApplication.m_epbInfo.m_epbUser.locId);
                data.put("PLU_ID", pluId);
                data.put("SUPP_ID", suppId);

                json.put("data", data);

                String s = HttpClient.invoke(uri, json.toString());

                if ((s != null) && (!"".equals(s))) {
                    JSONObject jObj = new JSONObject(s);
                    String status = EpbFunction.getString(jObj.getString("status"));
                    String message = EpbFunction.getString(jObj.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jObj;

                    return epbReturnObject;
                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();

                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);

                    return epbReturnObject;
                }
            } catch (Throwable e) {
                String message = e.getMessage();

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
        protected void onPostExecute(EpbReturnObject result) {
            EditText txtInput = null;

            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) return;

                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                if (!"S".equals(result.status)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtInput);
                } else {
                    JSONObject data = ((JSONObject) result.object).getJSONObject("data");

                    // FIND_FLG defaults to N when it is absent, so a reply without the flag is
                    // treated as not found.
                    String FIND_FLG = data.optString("FIND_FLG", "N");

                    if ("N".equals(FIND_FLG)) {
                        String info = getString(R.string.string_message_no_find_item);
                        Toast.makeText(getActivity(), info, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtInput);
                        return;
                    }

                    // FIND_SUPP_FLG is checked only after FIND_FLG passes. It also defaults to N
                    // and leads to its own message.
                    String FIND_SUPP_FLG = data.optString("FIND_SUPP_FLG", "N");

                    if ("N".equals(FIND_SUPP_FLG)) {
                        String info = getString(R.string.string_message_no_find_supp_item);
                        Toast.makeText(getActivity(), info, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtInput);
                        return;
                    }

                    // STK_ID, NAME, LINE_TYPE, MODEL and UOM_ID are required: getString throws if
                    // any is missing and the catch shows the error. The attribute values and their
                    // ids are optional and default to empty.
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

                    // STK_QTY defaults to 1. It is both the amount added to a matching line and
                    // the starting quantity of a new one. A non-numeric value throws
                    // NumberFormatException, which the catch block reports.
                    String stk_qty = data.optString("STK_QTY", "1");

                    BigDecimal qty = new BigDecimal(stk_qty);

                    // findSTK matches on STK_ID plus all five attribute values. When it returns
                    // true, the screen is redrawn and qty is added to the current line through
                    // modifySTK_QTY_PICK_FLG, and no new line is created.
                    if (bill.findSTK(STK_ID, STKATTR1, STKATTR2, STKATTR3, STKATTR4, STKATTR5)) {
                        showInfo(null);

                        modifySTK_QTY_PICK_FLG(qty);
                        ControlUtil.editTextGetFocus(txtInput);
                        return;
                    }

                    // Otherwise a new line is built and tied to bill by putting bill.sREC_KEY in
                    // both sMAIN_REC_KEY and sMAS_REC_KEY.
                    HH7_LINE line = new HH7_LINE();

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

                    // The UOM ratio is 1, so the stock quantity and the UOM quantity are the same
                    // value. The later assignments overwrite these with qty and UOM_ID.
                    line.dUOM_RATIO = BigDecimal.ONE;
                    line.dUOM_QTY = BigDecimal.ONE;

                    line.sUOM = line.sUOM_ID = UOM_ID;

                    line.dUOM_RATIO = BigDecimal.ONE;
                    line.dUOM_QTY = line.dSTK_QTY = qty;

                    line.sUOM_ID = UOM_ID;

                    if (newItemAsyncTask != null) {
                        newItemAsyncTask.cancel(true);
                    }

                    // Started from onPostExecute, which runs on the UI thread, as
                    // AsyncTask.execute requires.
                    newItemAsyncTask = new NewItemAsyncTask(line);
                    newItemAsyncTask.execute();
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                if (txtInput != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                // Runs on every path, including the early returns after a failed lookup.
                setEnablement(true);
            }
        }
    }

    /**
     * Saves a new quantity in two phases. bill.startModifySTK_QTY returns an SQL string that is
     * posted to the execute endpoint. Only after status S does bill.completeModifySTK_QTY apply
     * the change locally, so a failed request leaves the bill unchanged.
     */
    private class ModifyQtyAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final BigDecimal qty;

        private ModifyQtyAsyncTask(BigDecimal qty) {
            this.qty = qty;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... arg0) {
            try {
                String uri = epbApplication.m_epbSetting.m_url + "execute";

                // startModifySTK_QTY is called inside the try block, so any exception it throws is
                // reported the same way as a network failure, with status F.
                String getSql = bill.startModifySTK_QTY(qty);

                JSONObject json = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("sql", getSql);
                json.put("data", data);

                String s = HttpClient.invoke(uri, json.toString());

                if ((s != null) && (!"".equals(s))) {
                    JSONObject jObj = new JSONObject(s);

                    String status = EpbFunction.getString(jObj.getString("status"));
                    String message = EpbFunction.getString(jObj.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jObj;

                    return epbReturnObject;
                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();

                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);

                    return epbReturnObject;
                }
            } catch (Throwable e) {
                String message = e.getMessage();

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
        protected void onPostExecute(EpbReturnObject result) {
            EditText txtInput = null;

            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) return;

                // Here txtInput holds txtSTK_QTY, so a failure puts focus back on the quantity
                // field for correction, while success moves focus to the real txtInput.
                txtInput = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);

                if (!"S".equals(result.status)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtInput);
                } else {
                    // A false result means the local apply failed even though the server answered
                    // S. The save-failure toast is then shown and the screen is not redrawn.
                    boolean ok = bill.completeModifySTK_QTY();

                    if (ok) {
                        showInfo(null);
                        ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtInput));
                    } else {
                        String info = getString(R.string.string_message_save_failure);
                        Toast.makeText(getActivity(), info, Toast.LENGTH_LONG).show();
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
                // Releases the guard taken in modifySTK_QTY on every path, including the early
                // return when the fragment is detached.
                running = false;
            }
        }
    }

    /**
     * Saves a remark in the same two phases as the quantity: startModifyREMARK builds the SQL and
     * completeModifyREMARK applies the change locally after status S.
     */
    private class ModifyRemarkAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final String remark;

        private ModifyRemarkAsyncTask(String remark) {
            this.remark = remark;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... arg0) {
            try {
                String uri = epbApplication.m_epbSetting.m_url + "execute";

                String getSql = bill.startModifyREMARK(remark);

                JSONObject json = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("sql", getSql);
                json.put("data", data);

                String s = HttpClient.invoke(uri, json.toString());

                if ((s != null) && (!"".equals(s))) {
                    JSONObject jObj = new JSONObject(s);

                    String status = EpbFunction.getString(jObj.getString("status"));
                    String message = EpbFunction.getString(jObj.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jObj;

                    return epbReturnObject;
                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();

                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);

                    return epbReturnObject;
                }
            } catch (Throwable e) {
                String message = e.getMessage();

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
        protected void onPostExecute(EpbReturnObject result) {
            EditText txtInput = null;

            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) return;

                // txtInput holds txtREMARK here, so failures return focus to the remark field.
                txtInput = (EditText) getActivity().findViewById(R.id.txtREMARK);

                if (!"S".equals(result.status)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtInput);
                } else {
                    boolean ok = bill.completeModifyREMARK();

                    if (ok) {
                        showInfo(null);
                        ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtInput));
                    } else {
                        String info = getString(R.string.string_message_save_failure);
                        Toast.makeText(getActivity(), info, Toast.LENGTH_LONG).show();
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
                // Releases the guard taken in modifyREMARK.
                running = false;
            }
        }
    }

    /**
     * Asks completeHH7 to complete hh7MasBill. The request carries the bill's record key and app
     * code and the user id from epbApplication.
     */
    private class CompleteAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final HH7_MAS hh7MasBill;

        private CompleteAsyncTask(HH7_MAS hh7MasBill) {
            this.hh7MasBill = hh7MasBill;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... arg0) {
            try {
                String uri = epbApplication.m_epbSetting.m_url + "completeHH7";

                JSONObject json = new JSONObject();
                JSONObject data = new JSONObject();
                // The type is COMPLETE_HH7RNS when sAPP_CODE is HARNS and COMPLETE_HH7GRSJ when it
                // is HAGRSJ. For any other code no type key is sent.
                if ("HARNS".equals(sAPP_CODE)) {
                    data.put("type", "COMPLETE_HH7RNS");
                } else if ("HAGRSJ".equals(sAPP_CODE)) {
                    data.put("type", "COMPLETE_HH7GRSJ");
                }
                data.put("recKey", hh7MasBill.sREC_KEY);
                // appCode comes from the bill, while the type above comes from the fragment's own
                // sAPP_CODE.
                data.put("appCode", hh7MasBill.sAPP_CODE);
                data.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                json.put("data", data);

                String s = HttpClient.invoke(uri, json.toString());

                if ((s != null) && (!"".equals(s))) {
                    JSONObject jObj = new JSONObject(s);

                    String status = EpbFunction.getString(jObj.getString("status"));
                    String message = EpbFunction.getString(jObj.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jObj;

                    return epbReturnObject;
                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();

                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);

                    return epbReturnObject;
                }
            } catch (Throwable e) {
                String message = e.getMessage();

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
        protected void onPostExecute(EpbReturnObject result) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) return;

                final EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                String title = getString(R.string.string_information);
                String okText = getString(R.string.string_ok);

                if (!"S".equals(result.status)) {
                    String message = result.message;

                    new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(okText, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    ControlUtil.editTextGetFocus(txtInput);
                                }
                            }).create().show();

                    // Focus is set now and again when OK is pressed, so txtInput is focused both
                    // behind and after the dialog.
                    ControlUtil.editTextGetFocus(txtInput);
                } else {
                    JSONObject data = ((JSONObject) result.object).getJSONObject("data");

                    String docId = data.optString("docId", "");

                    String message = getString(R.string.string_message_success_doc_id) + docId;

                    new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(okText, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    getActivity().getFragmentManager().popBackStack();
                                }
                            }).create().show();
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();

                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();

                // Looked up again because the local from the try block is not in scope inside
                // catch.
                EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                if (txtInput != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                setEnablement(true);
                // Releases the guard that complete left set after Yes was pressed.
                running = false;
            }
        }
    }

    /**
     * Uses the same completeHH7 endpoint as completion, but with type UNDO_HH7MAS. On success a
     * toast is shown and the back stack is popped, leaving this screen. On failure the screen is
     * redrawn and the user stays.
     */
    private class UndoAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final HH7_MAS hh7MasBill;

        private UndoAsyncTask(HH7_MAS hh7MasBill) {
            this.hh7MasBill = hh7MasBill;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... arg0) {
            try {
                String uri = epbApplication.m_epbSetting.m_url + "completeHH7";

                JSONObject json = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("type", "UNDO_HH7MAS");
                data.put("recKey", hh7MasBill.sREC_KEY);
                data.put("appCode", hh7MasBill.sAPP_CODE);
                data.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                json.put("data", data);

                String s = HttpClient.invoke(uri, json.toString());

                if ((s != null) && (!"".equals(s))) {
                    JSONObject jObj = new JSONObject(s);

                    String status = EpbFunction.getString(jObj.getString("status"));
                    String message = EpbFunction.getString(jObj.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jObj;

                    return epbReturnObject;
                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();

                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);

                    return epbReturnObject;
                }
            } catch (Throwable e) {
                String message = e.getMessage();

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
        protected void onPostExecute(EpbReturnObject result) {
            EditText txtInput = null;

            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) return;
                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                if (!"S".equals(result.status)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();

                    showInfo(null);
                    ControlUtil.editTextGetFocus(txtInput);
                } else {
                    String success = getString(R.string.string_success);
                    Toast.makeText(getActivity(), success, Toast.LENGTH_LONG).show();
                    getActivity().getFragmentManager().popBackStack();
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();

                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();

                if (txtInput != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                setEnablement(true);
                // Releases the guard that undo left set after Yes was pressed.
                running = false;
            }
        }
    }

    /**
     * Deletes the current line in two phases. bill.startDelete builds the SQL that is posted to
     * execute. After status S, bill.completeDelete removes the line locally, and showInfo then
     * shows whichever line the bill makes current.
     */
    private class DeleteAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        @Override
        protected EpbReturnObject doInBackground(Void... arg0) {
            try {
                String uri = epbApplication.m_epbSetting.m_url + "execute";

                String getSql = bill.startDelete();

                JSONObject json = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("sql", getSql);
                json.put("data", data);

                String s = HttpClient.invoke(uri, json.toString());

                if ((s != null) && (!"".equals(s))) {
                    JSONObject jObj = new JSONObject(s);

                    String status = EpbFunction.getString(jObj.getString("status"));
                    String message = EpbFunction.getString(jObj.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jObj;

                    return epbReturnObject;
                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();

                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);

                    return epbReturnObject;
                }
            } catch (Throwable e) {
                String message = e.getMessage();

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
        protected void onPostExecute(EpbReturnObject result) {
            EditText txtInput = null;

            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) return;
                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                if (!"S".equals(result.status)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtInput);
                } else {
                    // A false result shows the delete-failure toast and leaves the screen as it
                    // was.
                    boolean ok = bill.completeDelete();
                    if (ok) {
                        showInfo(null);
                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        String error = getString(R.string.string_message_delete_failure);
                        Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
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
                // Releases the guard that delete left set after Yes was pressed.
                running = false;
            }
        }
    }

    /**
     * Clears all lines in two phases: startClear builds the SQL and completeClear empties the bill
     * locally after status S. After a successful clear, showInfo blanks the line fields and the
     * index label shows the new count.
     */
    private class ClearAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        @Override
        protected EpbReturnObject doInBackground(Void... arg0) {
            try {
                String uri = epbApplication.m_epbSetting.m_url + "execute";

                String getSql = bill.startClear();

                JSONObject json = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("sql", getSql);
                json.put("data", data);

                String s = HttpClient.invoke(uri, json.toString());

                if ((s != null) && (!"".equals(s))) {
                    JSONObject jObj = new JSONObject(s);

                    String status = EpbFunction.getString(jObj.getString("status"));
                    String message = EpbFunction.getString(jObj.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jObj;

                    return epbReturnObject;
                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();

                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);

                    return epbReturnObject;
                }
            } catch (Throwable e) {
                String message = e.getMessage();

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
        protected void onPostExecute(EpbReturnObject result) {
            EditText txtInput = null;

            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) return;
                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                if (!"S".equals(result.status)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtInput);
                } else {
                    boolean ok = bill.completeClear();
                    if (ok) {
                        showInfo(null);
                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        String error = getString(R.string.string_message_clear_failure);
                        Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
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
                // Releases the guard that clear left set after Yes was pressed.
                running = false;
            }
        }
    }

    /**
     * Saves a quantity together with the pick flag Y. qty is the new total already computed by
     * modifySTK_QTY_PICK_FLG, not the amount to add. charset is sent along with the SQL.
     */
    private class ModifySTK_QTY_PICK_FLGAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final BigDecimal qty;

        private ModifySTK_QTY_PICK_FLGAsyncTask(BigDecimal qty) {
            this.qty = qty;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... arg0) {
            try {
                String uri = epbApplication.m_epbSetting.m_url + "execute";

                // The flag value Y and the total go to bill.startModifySTK_QTY_PICK_FLG, which
                // returns the SQL to post. The local change is applied only later, through
                // completeModifySTK_QTY_PICK_FLG.
                String getSql = bill.startModifySTK_QTY_PICK_FLG("Y", this.qty);

                JSONObject json = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("charset", epbApplication.charset);
                data.put("sql", getSql);
                json.put("data", data);

                String s = HttpClient.invoke(uri, json.toString());

                if ((s != null) && (!"".equals(s))) {
                    JSONObject jObj = new JSONObject(s);

                    String status = EpbFunction.getString(jObj.getString("status"));
                    String message = EpbFunction.getString(jObj.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jObj;

                    return epbReturnObject;
                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();

                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);

                    return epbReturnObject;
                }
            } catch (Throwable e) {
                String message = e.getMessage();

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
        protected void onPostExecute(EpbReturnObject result) {
            EditText txtInput = null;

            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) return;

                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                EditText txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);

                // Failures here are shown in an OK dialog rather than a toast, so the message
                // stays until the user dismisses it.
                if (!"S".equals(result.status)) {
                    String title = getString(R.string.string_information);
                    String message = result.message;
                    String okText = getString(R.string.string_ok);

                    new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(okText, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {

                                }
                            }).create().show();

                    ControlUtil.editTextGetFocus(txtInput);
                } else {
                    boolean ok = bill.completeModifySTK_QTY_PICK_FLG();

                    if (ok) {
                        showInfo(null);
                        // On success txtInput is emptied and focused, ready for the next entry.
                        txtInput.setText("");
                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        String title = getString(R.string.string_information);
                        String message = getString(R.string.string_message_save_failure);
                        String okText = getString(R.string.string_ok);

                        new AlertDialog.Builder(getActivity())
                                .setTitle(title)
                                .setMessage(message)
                                .setIcon(R.drawable.info)
                                .setPositiveButton(okText, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                    }
                                }).create().show();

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
                // Releases the guard taken in modifySTK_QTY_PICK_FLG, whether that call came from
                // a local match in findPLU or from a server lookup.
                running = false;
            }
        }
    }
}
