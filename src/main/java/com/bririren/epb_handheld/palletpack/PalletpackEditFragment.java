/*
 * Edits one pallet held in a PALLETMAS bill. Scanning a barcode either jumps to a line already on
 * the pallet or imports that line from the server. The user can page through lines, change the
 * current line's quantity, delete it, clear every line, open a detail view or complete the pallet.
 * UI handlers check input on the main thread, then hand network work to one AsyncTask subclass per
 * action; each posts JSON under the configured base URL and gets back an EpbReturnObject whose
 * status "S" means success. Modify, complete, delete and clear share the running flag so only one
 * runs at a time, and showInfo redraws the screen from the bill after every change.
 */
package com.bririren.epb_handheld.palletpack;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.epbapp.EpbApplication;
import com.bririren.epb_handheld.lov.StringFragment;

import java.math.BigDecimal;

import org.json.JSONObject;

/**
 * The fragment owns the bill and every task that changes it. Views are looked up through the host
 * activity once the layout is attached, so the tasks' onPostExecute methods need the fragment to
 * still be attached when a response arrives.
 */
public class PalletpackEditFragment extends Fragment implements View.OnClickListener {
    /**
     * Bundle key under which the whole bill is serialized in onSaveInstanceState and read back in
     * onCreate, so the pallet and its lines survive re-creation.
     */
    private static final String KEY_BILL = "BILL";
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * The pallet being edited. m_Line_List holds its lines and m_Line is the line on screen;
     * navigation, showInfo and every task read or change this one shared object.
     */
    private PALLETMAS bill;

    /**
     * The app code and type come from the factory and are re-read from the arguments in onCreate;
     * sAPP_CODE is sent with the complete request.
     */
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";

    /**
     * Busy flag for modify, complete, delete and clear. It is set when one of them starts and
     * cleared on every exit path: validation returns, the No button, dialog cancel, or the task's
     * finally block. A second press while it is true returns at once.
     */
    private boolean running = false;
    /**
     * One reference per task kind, so starting a new request of a kind first cancels the one still
     * pending; AsyncTask then skips onPostExecute for the cancelled one.
     */
    private FindML_BARCODEAsyncTask findML_BARCODEAsyncTask = null;
    private ModifyQtyAsyncTask modifyQtyAsyncTask = null;
    private CompleteAsyncTask completeAsyncTask = null;
    private DeleteAsyncTask deleteAsyncTask = null;
    private ClearAsyncTask clearAsyncTask = null;

    private String mParam1;
    private String mParam2;

    /**
     * Host activity cast in onAttach and released in onDetach.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Supplies the server base URL, charset and logged-in user for every request. It is set by
     * newInstance, or taken from the activity's Application in onCreate after re-creation.
     */
    private EpbApplication epbApplication;

    public PalletpackEditFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment PalletpackEditFragment.
     */
    public static PalletpackEditFragment newInstance(String APP_CODE, final String HH_TYPE, EpbApplication epbApplication, PALLETMAS inputBill) {
        // Only the Bundle arguments survive when the system re-creates the fragment through the
        // empty constructor. The fields set directly here are lost, which is why onCreate re-reads
        // the arguments, falls back for epbApplication and restores the bill from saved state.
        PalletpackEditFragment fragment = new PalletpackEditFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, APP_CODE);
        args.putString(ARG_PARAM2, HH_TYPE);
        fragment.setArguments(args);
        fragment.sAPP_CODE = APP_CODE;
        fragment.sHH_TYPE = HH_TYPE;
        fragment.epbApplication = epbApplication;
        fragment.bill = inputBill;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Re-reading the arguments overwrites the values newInstance set, so both paths end with
        // the same strings.
        sAPP_CODE = getArguments().getString(ARG_PARAM1);
        sHH_TYPE = getArguments().getString(ARG_PARAM2);
        // After re-creation this field is null, and the Application is cast to EpbApplication, so
        // the host app must use that class.
        if (epbApplication == null) {
            epbApplication = (EpbApplication) getActivity().getApplication();
        }
        // A non-null savedInstanceState means the bill passed to newInstance was lost; the
        // serialized copy replaces it.
        if (savedInstanceState != null) {
            bill = (PALLETMAS) savedInstanceState.getSerializable(KEY_BILL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is inflated detached from the container (false), and the host attaches it
        // after this method returns.
        View view = inflater.inflate(R.layout.palletpack_fragment_edit, container, false);

        EditText txtInput = (EditText) view.findViewById(R.id.txtInput);
        // With select-all on focus, the next scan overwrites the previous barcode instead of
        // appending to it.
        txtInput.setSelectAllOnFocus(true);
        txtInput.requestFocus();
        txtInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Soft-keyboard Send or Done, or a hardware Enter on key-up, submits the scanned
                // barcode. Acting only on ACTION_UP keeps the key-down from also firing.
                if ((actionId == EditorInfo.IME_ACTION_SEND)
                        || (actionId == EditorInfo.IME_ACTION_DONE)
                        || ((event != null)
                        && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                        && (KeyEvent.ACTION_UP == event.getAction()))) {

                    PalletpackEditFragment.this.findPLU();
                    return true;
                }
                return false;
            }
        });
        // This catches a raw Enter key-up, for input that raises no editor action, and routes it
        // to the same lookup.
        txtInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((KeyEvent.KEYCODE_ENTER == keyCode)
                        && (event.getAction() == KeyEvent.ACTION_UP)) {
                    PalletpackEditFragment.this.findPLU();
                    return true;
                }
                return false;
            }
        });

        // Stock id, name, UOM and barcode are shown only; the quantity field is the one editable
        // value on a line.
        ControlUtil.setEditTextEnable((EditText)view.findViewById(R.id.txtSTK_ID), false);
        EditText txtName = (EditText)view.findViewById(R.id.txtNAME);
        ControlUtil.setEditTextEnable(txtName, false);
        txtName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Confirming the quantity runs modifyUOM_QTY, which sends the new value to the server only
        // when it differs from the stored one.
        EditText txtUomQty = (EditText) view.findViewById(R.id.txtUOM_QTY);
        txtUomQty.setSelectAllOnFocus(true);
        txtUomQty.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((actionId == EditorInfo.IME_ACTION_SEND)
                        || (actionId == EditorInfo.IME_ACTION_DONE)
                        || ((event != null)
                        && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                        && (KeyEvent.ACTION_UP == event.getAction()))) {

                    PalletpackEditFragment.this.modifyUOM_QTY();
                    return true;
                }
                return false;
            }
        });
        txtUomQty.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((KeyEvent.KEYCODE_ENTER == keyCode)
                        && (event.getAction() == KeyEvent.ACTION_UP)) {
                    PalletpackEditFragment.this.modifyUOM_QTY();
                    return true;
                }
                return false;
            }
        });

        ControlUtil.setEditTextEnable((EditText)view.findViewById(R.id.txtUOM), false);
        ControlUtil.setEditTextEnable((EditText)view.findViewById(R.id.txtML_BARCODE), false);

        // Every button routes to this fragment's onClick, which dispatches on the view id.
        Button btnFirst = (Button)view.findViewById(R.id.btnFirst);
        btnFirst.setOnClickListener(this);
        Button btnPrevious = (Button)view.findViewById(R.id.btnPrevious);
        btnPrevious.setOnClickListener(this);
        Button btnNext = (Button)view.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(this);
        Button btnLast = (Button)view.findViewById(R.id.btnLast);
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

        // The inflated view is not attached to the activity yet, so getActivity().findViewById
        // would not find these widgets. Passing the view lets showInfo search it directly.
        showInfo(view);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        // Saves the whole bill, lines included, under KEY_BILL for onCreate to restore.
        outState.putSerializable(KEY_BILL, bill);
    }


    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener. Any other context makes
        // attaching fail with a RuntimeException naming that context.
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
        // Drops the activity reference so a detached fragment does not hold on to it.
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        // Maps each button id to its handler; an id that matches nothing is ignored.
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
        } else if (id == R.id.btnDelete) {
            delete();
        } else if (id == R.id.btnClear) {
            clear();
        } else if (id == R.id.btnDetail){
            detail();
        }
    }

    private void back() {
        String sTitle = this.getString(R.string.string_information);
        String sMsg = this.getString(R.string.string_message_back);
        String sYes = this.getString(R.string.string_yes);
        String sNo = this.getString(R.string.string_no);

        // Asks before leaving. Yes pops the back stack, which returns to whatever fragment was
        // shown before this one; No just closes the dialog.
        new AlertDialog.Builder(this.getActivity())
                .setTitle(sTitle)
                .setMessage(sMsg)
                .setIcon(R.drawable.question)
                .setPositiveButton(sYes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        PalletpackEditFragment.this.getActivity().getFragmentManager().popBackStack();
                    }
                })
                .setNegativeButton(sNo, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    private void first() {
        // Each navigation call asks the bill to change its current line, then showInfo(null)
        // redraws from the activity's views using whatever m_Line now holds. A null bill makes the
        // button do nothing.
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

    private void detail(){
        // Hands the same bill object to the detail fragment, so changes made there are seen here
        // after returning.
        PalletpackDetailFragment newFragment = PalletpackDetailFragment.newInstance(this.epbApplication, this.bill);
        FragmentTransaction transaction =  this.getActivity().getFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.palletpackActivityRelativeLayout, newFragment, "detailFragment");
        // Adding the transaction to the back stack lets Back restore this edit screen instead of
        // leaving the activity.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Redraws the header and current-line fields from the bill. Pass the inflated view while it is
     * not yet attached, or null to look the widgets up through the activity.
     */
    private void showInfo(View view) {
        TextView lblStore;
        TextView lblQtyInfo;
        TextView lblIndex;
        EditText txtStkId;
        EditText txtName;
        EditText txtUomQty;
        EditText txtUom;
        EditText txtMlBarcode;

        if (view != null) {
            lblStore = (TextView) view.findViewById(R.id.lblSTORE);
            lblQtyInfo = (TextView) view.findViewById(R.id.lblQTYINFO);
            lblIndex = (TextView) view.findViewById(R.id.lblINDEX);
            txtStkId = (EditText) view.findViewById(R.id.txtSTK_ID);
            txtName = (EditText) view.findViewById(R.id.txtNAME);
            txtUomQty = (EditText) view.findViewById(R.id.txtUOM_QTY);
            txtUom = (EditText) view.findViewById(R.id.txtUOM);
            txtMlBarcode = (EditText) view.findViewById(R.id.txtML_BARCODE);
        } else {
            lblStore = (TextView) this.getActivity().findViewById(R.id.lblSTORE);
            lblQtyInfo = (TextView) this.getActivity().findViewById(R.id.lblQTYINFO);
            lblIndex = (TextView) this.getActivity().findViewById(R.id.lblINDEX);
            txtStkId = (EditText) this.getActivity().findViewById(R.id.txtSTK_ID);
            txtName = (EditText) this.getActivity().findViewById(R.id.txtNAME);
            txtUomQty = (EditText) this.getActivity().findViewById(R.id.txtUOM_QTY);
            txtUom = (EditText) this.getActivity().findViewById(R.id.txtUOM);
            txtMlBarcode = (EditText) this.getActivity().findViewById(R.id.txtML_BARCODE);
        }

        // Every widget is blanked first, so a null bill or null current line leaves an empty
        // screen instead of the previous line's values.
        lblStore.setText("");
        lblQtyInfo.setText("");
        lblIndex.setText("");
        txtStkId.setText("");
        txtName.setText("");
        txtUomQty.setText("");
        txtUom.setText("");
        txtMlBarcode.setText("");

        if (this.bill != null) {
            // With an empty sMLD_DOC_ID only the marking shows. With sMLD_DOC_ID "D1" and marking
            // "M" the label reads "D1/M".
            if ("".equals(this.bill.sMLD_DOC_ID)) {
                lblStore.setText(this.bill.sMARKING);
            } else {
                lblStore.setText(this.bill.sMLD_DOC_ID + "/" + this.bill.sMARKING);
            }
            lblQtyInfo.setText(this.bill.sPALLET_NO);
            // Position is the zero-based index of m_Line plus one, over the list size: the line at
            // index 2 of a five-line list reads "3/5".
            lblIndex.setText(
                    (this.bill.m_Line_List.indexOf(this.bill.m_Line) + 1)
                            + "/" + this.bill.m_Line_List.size());
        }
        // The line fields need a current line; dUOM_QTY must then be non-null, since toString is
        // called on it.
        if ((this.bill != null)
                && (this.bill.m_Line != null)) {
            txtStkId.setText(this.bill.m_Line.sSTK_ID);
            txtName.setText(this.bill.m_Line.sNAME);
            txtUomQty.setText(this.bill.m_Line.dUOM_QTY.toString());
            txtUom.setText(this.bill.m_Line.sUOM);
            txtMlBarcode.setText(this.bill.m_Line.sML_BARCODE);
        }
    }

    /**
     * Handles a scanned barcode. Empty input only moves focus. A barcode the bill already holds is
     * just shown. Anything else starts FindML_BARCODEAsyncTask to import the line from the server.
     * Any exception here, a null bill included, becomes a toast from the catch below.
     */
    private void findPLU() {
        EditText txtInput = null;

        try {
            txtInput = (EditText) this.getActivity().findViewById(R.id.txtInput);
            EditText txtUomQty = (EditText) this.getActivity().findViewById(R.id.txtUOM_QTY);

            // With nothing typed, focus goes to the quantity field when a line is on screen, so
            // Enter on an empty scan moves to editing. With no line it stays on the scan field.
            String barCode = txtInput.getText().toString().trim();
            if ("".equals(barCode)) {
                if (this.bill.m_Line == null) {
                    ControlUtil.editTextGetFocus(txtInput);
                } else {
                    ControlUtil.editTextGetFocus(txtUomQty);
                }
                return;
            }

            // barcode already on the pallet: just show it, otherwise import the line from the server
            if (this.bill.findML_BARCODE(barCode)) {
                this.showInfo(null);

            } else {
                // A second scan before the first lookup returns cancels the first, so only the
                // newest barcode's result is added to the bill.
                if (this.findML_BARCODEAsyncTask != null)
                    this.findML_BARCODEAsyncTask.cancel(true);
                this.findML_BARCODEAsyncTask = new FindML_BARCODEAsyncTask(barCode);
                this.findML_BARCODEAsyncTask.execute();
            }
        } catch (Exception ex) {
            // txtInput may still be null here if the lookup itself threw; the focus helper gets it
            // as is.
            Toast.makeText(this.getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            ControlUtil.editTextLostFocus(txtInput);
        }
    }

    /**
     * Checks the typed quantity and sends it to the server for the current line. Each early return
     * clears running and sets focus, so the user can retry; otherwise running stays set until
     * ModifyQtyAsyncTask's finally.
     */
    private void modifyUOM_QTY() {
        if (this.running) {
            return;
        } else {
            this.running = true;
        }

        EditText txtInput = (EditText) this.getActivity().findViewById(R.id.txtInput);
        EditText txtUomQty = (EditText) this.getActivity().findViewById(R.id.txtUOM_QTY);

        // check pallet有無line
        if (this.bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            this.running = false;
            return;
        }

        // Blank input is refused with a prompt, and focus stays on the quantity field.
        String str = txtUomQty.getText().toString().trim();
        if ("".equals(str)) {
            String sMsg = this.getString(R.string.string_message_input_qty);
            Toast.makeText(this.getActivity(), sMsg, Toast.LENGTH_LONG).show();

            ControlUtil.editTextGetFocus(txtUomQty);
            this.running = false;
            return;
        }
        // new BigDecimal rejects text such as "abc" or "1,5" with an exception, which becomes the
        // correct-number toast.
        BigDecimal qty = BigDecimal.ZERO;
        try {
            qty = new BigDecimal(str);
        } catch (Exception ex) {
            String sMsg = this.getString(R.string.string_message_correct_number);
            Toast.makeText(this.getActivity(), sMsg, Toast.LENGTH_LONG).show();

            ControlUtil.editTextGetFocus(txtUomQty);
            this.running = false;
            return;
        }
        // 數量相同不用存檔
        if (this.bill.m_Line.dUOM_QTY.compareTo(qty) == 0) {
            // compareTo ignores scale, so typing 2.00 over a stored 2 ends here with nothing sent
            // and focus back on the scan field.
            ControlUtil.editTextGetFocus(txtInput);
            this.running = false;
            return;
        }

        // running is still true at this point; ModifyQtyAsyncTask clears it in its finally block.
        if (this.modifyQtyAsyncTask != null) {
            this.modifyQtyAsyncTask.cancel(true);
        }
        this.modifyQtyAsyncTask = new ModifyQtyAsyncTask(qty);
        this.modifyQtyAsyncTask.execute();
    }

    /**
     * Completes the pallet after a check and a confirmation. running is set first and stays set
     * through the dialog and the request, so repeated presses cannot send a second complete.
     */
    private void complete() {
        if (this.running) {
            return;
        } else {
            this.running = true;
        }

        final String sTitle = this.getString(R.string.string_information);
        final String sOk = this.getString(R.string.string_ok);

        // A check result of 1 shows the no-item message and stops before any confirmation or
        // request.
        if (this.bill.fCompleteCheck1() == 1) {
            String sMsg = this.getString(R.string.string_message_no_item);
            new AlertDialog.Builder(this.getActivity())
                    .setTitle(sTitle)
                    .setMessage(sMsg)
                    .setIcon(R.drawable.info)
                    .setPositiveButton(sOk, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ;
                        }
                    })
                    .create()
                    .show();

            // The no-item dialog is only informational, so the busy flag is cleared right away
            // instead of in its OK handler.
            this.running = false;

            return;
        }

        String sMsg = this.getString(R.string.string_message_want_complete);
        String sYes = this.getString(R.string.string_yes);
        String sNo = this.getString(R.string.string_no);

        // Yes starts CompleteAsyncTask, which clears running when it finishes. No clears running
        // directly, and dismissing the dialog with Back or an outside touch clears it through the
        // cancel listener.
        new AlertDialog.Builder(this.getActivity())
                .setTitle(sTitle)
                .setMessage(sMsg)
                .setIcon(R.drawable.question)
                .setPositiveButton(sYes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (PalletpackEditFragment.this.completeAsyncTask != null) {
                            PalletpackEditFragment.this.completeAsyncTask.cancel(true);
                        }
                        PalletpackEditFragment.this.completeAsyncTask = new CompleteAsyncTask(PalletpackEditFragment.this.bill);
                        PalletpackEditFragment.this.completeAsyncTask.execute();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Without this, closing the dialog without a button would leave running set
                    // and block every later action.
                    public void onCancel(DialogInterface dialog) {
                        PalletpackEditFragment.this.running = false;
                    }
                })
                .setNegativeButton(sNo, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        PalletpackEditFragment.this.running = false;
                    }
                })
                .create()
                .show();
    }

    /**
     * Deletes the current line after confirmation. With no current line it returns before running
     * is touched; otherwise running is held until DeleteAsyncTask's finally or a No or cancel in
     * the dialog.
     */
    private void delete() {
        if (this.bill.m_Line == null) {
            return;
        } else if (this.running) {
            return;
        } else {
            this.running = true;
        }

        final String sTitle = this.getString(R.string.string_information);
        final String sMsg = this.getString(R.string.string_message_want_delete);
        final String sYes = this.getString(R.string.string_yes);
        final String sNo = this.getString(R.string.string_no);

        // The confirmation has the same shape as complete's: Yes starts the task, while No or
        // cancel release the busy flag.
        new AlertDialog.Builder(this.getActivity())
                .setTitle(sTitle)
                .setMessage(sMsg)
                .setIcon(R.drawable.question)
                .setPositiveButton(sYes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (PalletpackEditFragment.this.deleteAsyncTask != null) {
                            PalletpackEditFragment.this.deleteAsyncTask.cancel(true);
                        }
                        PalletpackEditFragment.this.deleteAsyncTask = new DeleteAsyncTask();
                        PalletpackEditFragment.this.deleteAsyncTask.execute();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        PalletpackEditFragment.this.running = false;
                    }
                })
                .setNegativeButton(sNo, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        PalletpackEditFragment.this.running = false;
                    }
                })
                .create()
                .show();
    }

    /**
     * Clears every line after confirmation. An empty list returns at once without setting running;
     * otherwise the flag is released by ClearAsyncTask or by No or cancel in the dialog.
     */
    private void clear() {
        if (this.bill.m_Line_List.size() <= 0) {
            return;
        } else if (this.running) {
            return;
        } else {
            this.running = true;
        }

        String sTitle = this.getString(R.string.string_information);
        String sMsg = this.getString(R.string.string_message_want_clear);
        String sYes = this.getString(R.string.string_yes);
        String sNo = this.getString(R.string.string_no);

        // Yes cancels any pending clear before starting a new one; No and cancel only release the
        // flag.
        new AlertDialog.Builder(this.getActivity())
                .setTitle(sTitle)
                .setMessage(sMsg)
                .setIcon(R.drawable.question)
                .setPositiveButton(sYes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (PalletpackEditFragment.this.clearAsyncTask != null) {
                            PalletpackEditFragment.this.clearAsyncTask.cancel(true);
                        }
                        PalletpackEditFragment.this.clearAsyncTask = new ClearAsyncTask();
                        PalletpackEditFragment.this.clearAsyncTask.execute();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        PalletpackEditFragment.this.running = false;
                    }
                })
                .setNegativeButton(sNo, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        PalletpackEditFragment.this.running = false;
                    }
                })
                .create()
                .show();
    }

    private void showString(String message) {
        StringFragment newFragment = StringFragment.newInstance(this.epbApplication, message);
        FragmentTransaction transaction =  this.getActivity().getFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.rnsActivityRelativeLayout, newFragment, "stringFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void setEnablement(boolean bEnabled) {

    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Passes a Uri from this fragment to the host activity.
         */
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Imports one line by barcode. doInBackground posts the bill key, barcode and user details to
     * importPalletLine. On status "S", onPostExecute builds a PALLETLINE from data.line and adds
     * it to the bill. This task never reads or writes running.
     */
    private class FindML_BARCODEAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sML_BARCODE;

        private FindML_BARCODEAsyncTask(String sML_BARCODE) {
            this.sML_BARCODE = sML_BARCODE;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // Each endpoint name is appended directly to the base URL, so that setting must
                // end with whatever separator the server expects.
                String requestUrl = PalletpackEditFragment.this.epbApplication.m_epbSetting.m_url + "importPalletLine";
                JSONObject json = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("charset", PalletpackEditFragment.this.epbApplication.charset);
                jsonData.put("ORG_ID", PalletpackEditFragment.this.epbApplication.m_epbInfo.m_epbUser.orgId);
                jsonData.put("LOC_ID", PalletpackEditFragment.this.epbApplication.m_epbInfo.m_epbUser.locId);
                jsonData.put("USER_ID", PalletpackEditFragment.this.epbApplication.m_epbInfo.m_epbUser.userId);
                jsonData.put("USER_NAME", PalletpackEditFragment.this.epbApplication.m_epbInfo.m_epbUser.userName);
                // The pallet is identified by the bill's sREC_KEY and the line to import by the
                // scanned barcode; the server decides whether that barcode is allowed onto this
                // pallet.
                jsonData.put("MAS_REC_KEY", PalletpackEditFragment.this.bill.sREC_KEY);
                jsonData.put("ML_BARCODE", this.sML_BARCODE);
                json.put("data", jsonData);

                String requestData = json.toString();

                // A null or empty reply becomes status "F" with the no-network message, so
                // onPostExecute never has to parse an empty body.
                String returnString = HttpClient.invoke(requestUrl, requestData);
                if ((returnString == null) || "".equals(returnString)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = PalletpackEditFragment.this.getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
                // getString throws if "status" or "message" is missing, which the Throwable catch
                // turns into a failure result carrying the exception text.
                JSONObject returnJson = new JSONObject(returnString);
                String sStatus = EpbFunction.getString(returnJson.getString("status"));
                String sMessage = EpbFunction.getString(returnJson.getString("message"));

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = sStatus;
                epbReturnObject.message = sMessage;
                epbReturnObject.object = returnJson;

                return epbReturnObject;
            } catch (Throwable tr) {
                String message = tr.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog opens on the UI thread before the request; every onPostExecute
            // path dismisses it, including the catch.
            ProgressDialogUtil.showProgressDialog(PalletpackEditFragment.this.getActivity());

            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            EditText txtInput = null;

            try {
                ProgressDialogUtil.dismissProgressDialog();

                txtInput = (EditText) PalletpackEditFragment.this.getActivity().findViewById(R.id.txtInput);

                // Any status other than "S" shows the server or exception message and returns
                // focus to the scan field, so the user can rescan.
                if (!"S".equals(epbReturnObject.status)) {
                    Toast.makeText(PalletpackEditFragment.this.getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtInput);
                } else {
                    // On success the reply must contain data.line; if either object is missing
                    // getJSONObject throws, and the catch shows the error.
                    JSONObject returnJsonObject = (JSONObject) epbReturnObject.object;
                    JSONObject data = returnJsonObject.getJSONObject("data");
                    JSONObject line = data.getJSONObject("line");

                    String sREC_KEY;
                    String sSTK_ID;
                    String sNAME;
                    BigDecimal dUOM_QTY;
                    String sUOM;
                    BigDecimal dUOM_RATIO;
                    String sUOM_ID;
                    BigDecimal dSTK_QTY;
                    String sML_BARCODE;

                    // Missing keys take defaults: optString without a fallback gives "", and the
                    // three numeric fields default to "1". A reply with no UOM_QTY therefore adds
                    // a line of quantity 1. A key that is present but empty makes new
                    // BigDecimal("") throw, and the catch reports it.
                    sREC_KEY = line.optString("REC_KEY");
                    sSTK_ID = line.optString("STK_ID", "");
                    sNAME = line.optString("NAME", "");
                    dUOM_QTY = new BigDecimal(line.optString("UOM_QTY", "1"));
                    sUOM = line.optString("UOM");
                    dUOM_RATIO = new BigDecimal(line.optString("UOM_RATIO", "1"));
                    sUOM_ID = line.optString("UOM_ID");
                    dSTK_QTY = new BigDecimal(line.optString("STK_QTY", "1"));
                    sML_BARCODE = line.optString("ML_BARCODE", "");

                    // Both sMAIN_REC_KEY and sMAS_REC_KEY are set to the bill's own key, linking
                    // the new line to this pallet.
                    PALLETLINE newLine = new PALLETLINE();
                    newLine.sMAIN_REC_KEY = PalletpackEditFragment.this.bill.sREC_KEY;
                    newLine.sMAS_REC_KEY = PalletpackEditFragment.this.bill.sREC_KEY;
                    newLine.sREC_KEY = sREC_KEY;
                    newLine.sSTK_ID = sSTK_ID;
                    newLine.sNAME = sNAME;
                    newLine.dUOM_QTY = dUOM_QTY;
                    newLine.sUOM = sUOM;
                    newLine.dUOM_RATIO = dUOM_RATIO;
                    newLine.dSTK_QTY = dSTK_QTY;
                    newLine.sUOM_ID = sUOM_ID;
                    newLine.sML_BARCODE = sML_BARCODE;

                    // After the line is added and shown, the scan field is emptied and focused,
                    // ready for the next barcode.
                    PalletpackEditFragment.this.bill.fDetail_AddToList(newLine);
                    PalletpackEditFragment.this.showInfo(null);
                    txtInput.setText("");
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                // If the fragment was detached while the request ran, getActivity() is null, the
                // view lookup above throws, and this return stops a toast with no context.
                if (PalletpackEditFragment.this.getActivity() == null) {
                    return;
                }
                Toast.makeText(PalletpackEditFragment.this.getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                if (txtInput != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Sends a new quantity for the current line to modifyPalletQty. The bill's startModifyUOM_QTY
     * runs before the request and completeModifyUOM_QTY only after status "S"; whatever the
     * outcome, the finally block clears running.
     */
    private class ModifyQtyAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final BigDecimal qty;

        private ModifyQtyAsyncTask(BigDecimal qty) {
            this.qty = qty;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String requestUrl = PalletpackEditFragment.this.epbApplication.m_epbSetting.m_url + "modifyPalletQty";
                // startModifyUOM_QTY runs on the background thread before anything is sent, and it
                // runs even when the request later fails.
                PalletpackEditFragment.this.bill.startModifyUOM_QTY(this.qty);

                JSONObject json = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("charset", PalletpackEditFragment.this.epbApplication.charset);
                jsonData.put("ORG_ID", PalletpackEditFragment.this.epbApplication.m_epbInfo.m_epbUser.orgId);
                jsonData.put("LOC_ID", PalletpackEditFragment.this.epbApplication.m_epbInfo.m_epbUser.locId);
                jsonData.put("USER_ID", PalletpackEditFragment.this.epbApplication.m_epbInfo.m_epbUser.userId);
                jsonData.put("MAS_REC_KEY", PalletpackEditFragment.this.bill.sREC_KEY);
                // REC_KEY comes from m_Line at send time, so the line the user moves to before
                // this runs is the one updated.
                jsonData.put("REC_KEY", PalletpackEditFragment.this.bill.m_Line.sREC_KEY);
                jsonData.put("QTY", this.qty);
                json.put("data", jsonData);

                String requestData = json.toString();

                String returnString = HttpClient.invoke(requestUrl, requestData);
                if ((returnString == null) || "".equals(returnString)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = PalletpackEditFragment.this.getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
                JSONObject returnJson = new JSONObject(returnString);
                String sStatus = EpbFunction.getString(returnJson.getString("status"));
                String sMessage = EpbFunction.getString(returnJson.getString("message"));

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = sStatus;
                epbReturnObject.message = sMessage;
                epbReturnObject.object = returnJson;

                return epbReturnObject;
            } catch (Throwable tr) {
                String message = tr.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(PalletpackEditFragment.this.getActivity());

            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            EditText txtUomQty = null;

            try {
                ProgressDialogUtil.dismissProgressDialog();

                txtUomQty = (EditText) PalletpackEditFragment.this.getActivity().findViewById(R.id.txtUOM_QTY);

                if (!"S".equals(epbReturnObject.status)) {
                    Toast.makeText(PalletpackEditFragment.this.getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtUomQty);
                } else {
                    // A false result from completeModifyUOM_QTY after server success is shown as a
                    // save failure, and focus stays on the quantity.
                    if (PalletpackEditFragment.this.bill.completeModifyUOM_QTY()) {
                        PalletpackEditFragment.this.showInfo(null);
                        // After a saved change focus returns to the scan field, so the next scan
                        // follows without touching the screen.
                        ControlUtil.editTextGetFocus((EditText) PalletpackEditFragment.this.getActivity().findViewById(R.id.txtInput));
                    } else {
                        String sMsg = PalletpackEditFragment.this.getString(R.string.string_message_save_failure);
                        Toast.makeText(PalletpackEditFragment.this.getActivity(), sMsg, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtUomQty);
                    }
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                if (PalletpackEditFragment.this.getActivity() == null) {
                    return;
                }
                Toast.makeText(PalletpackEditFragment.this.getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                if (txtUomQty != null) {
                    ControlUtil.editTextGetFocus(txtUomQty);
                }
            } finally {
                setEnablement(true);

                // Clearing the busy flag in finally releases it on success, on failure and on
                // exceptions alike.
                PalletpackEditFragment.this.running = false;
            }
        }
    }

    /**
     * Completes the pallet through completeHH7. The bill is captured when the task is built.
     * Success shows a message whose OK button leaves this screen; failure shows the server message
     * and keeps the user here.
     */
    private class CompleteAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final PALLETMAS palletMasBill;

        private CompleteAsyncTask(PALLETMAS input) {
            this.palletMasBill = input;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String requestUrl = PalletpackEditFragment.this.epbApplication.m_epbSetting.m_url + "completeHH7";
                JSONObject json = new JSONObject();
                JSONObject jsonData = new JSONObject();
                // The request names the operation type, the pallet's record key, the app code from
                // the arguments and the current user id.
                jsonData.put("type", "COMPLETE_PALLET");
                jsonData.put("recKey", this.palletMasBill.sREC_KEY);
                jsonData.put("appCode", PalletpackEditFragment.this.sAPP_CODE);
                jsonData.put("userId", PalletpackEditFragment.this.epbApplication.m_epbInfo.m_epbUser.userId);
                json.put("data", jsonData);

                String requestData = json.toString();

                String returnString = HttpClient.invoke(requestUrl, requestData);
                if ((returnString == null) || "".equals(returnString)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = PalletpackEditFragment.this.getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
                JSONObject returnJson = new JSONObject(returnString);
                String sStatus = EpbFunction.getString(returnJson.getString("status"));
                String sMessage = EpbFunction.getString(returnJson.getString("message"));

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = sStatus;
                epbReturnObject.message = sMessage;
                epbReturnObject.object = returnJson;

                return epbReturnObject;
            } catch (Throwable tr) {
                String message = tr.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(PalletpackEditFragment.this.getActivity());

            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();

                final EditText txtInput = (EditText) PalletpackEditFragment.this.getActivity().findViewById(R.id.txtInput);
                final String sTitle = PalletpackEditFragment.this.getString(R.string.string_information);
                final String sOk = PalletpackEditFragment.this.getString(R.string.string_ok);
                // On failure an info dialog carries the message, and focus goes to the scan field
                // both now and when OK is pressed.
                if (!"S".equals(epbReturnObject.status)) {
                    final String sMsg = epbReturnObject.message;
                    new AlertDialog.Builder(PalletpackEditFragment.this.getActivity())
                            .setTitle(sTitle)
                            .setMessage(sMsg)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(sOk, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ControlUtil.editTextGetFocus(txtInput);
                                }
                            })
                            .create()
                            .show();
                    ControlUtil.editTextGetFocus(txtInput);
                } else {
                    // A success reply must still hold a data object; if it is missing the
                    // JSONException falls to the catch, and the user sees an error instead of the
                    // success dialog.
                    JSONObject data = ((JSONObject) epbReturnObject.object).getJSONObject("data");

                    final String sMsg = PalletpackEditFragment.this.getString(R.string.string_success);
                    new AlertDialog.Builder(PalletpackEditFragment.this.getActivity())
                            .setTitle(sTitle)
                            .setMessage(sMsg)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(sOk, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Leaving the screen waits for OK, so the success message is
                                    // read before the back stack is popped.
                                    PalletpackEditFragment.this.getActivity().getFragmentManager().popBackStack();
                                }
                            })
                            .create()
                            .show();
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                if (PalletpackEditFragment.this.getActivity() == null) {
                    return;
                }
                Toast.makeText(PalletpackEditFragment.this.getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                EditText txtInput = (EditText) PalletpackEditFragment.this.getActivity().findViewById(R.id.txtInput);
                if (txtInput != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                setEnablement(true);

                // running was set back in complete() and stayed set through the confirmation
                // dialog; this releases it.
                PalletpackEditFragment.this.running = false;
            }
        }
    }

    /**
     * Deletes the current line. doInBackground gets SQL text from bill.startDelete() and posts it
     * to the execute endpoint; onPostExecute calls completeDelete only after status "S" and then
     * redraws.
     */
    private class DeleteAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private DeleteAsyncTask() {
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String requestUrl = PalletpackEditFragment.this.epbApplication.m_epbSetting.m_url + "execute";

                // startDelete runs on the background thread and its returned text is the whole
                // payload, so the server's result depends entirely on what the bill builds.
                String sql = PalletpackEditFragment.this.bill.startDelete();

                JSONObject json = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("sql", sql);
                json.put("data", jsonData);

                String requestData = json.toString();

                String returnString = HttpClient.invoke(requestUrl, requestData);
                if ((returnString == null) || "".equals(returnString)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = PalletpackEditFragment.this.getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
                JSONObject returnJson = new JSONObject(returnString);
                String sStatus = EpbFunction.getString(returnJson.getString("status"));
                String sMessage = EpbFunction.getString(returnJson.getString("message"));

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = sStatus;
                epbReturnObject.message = sMessage;
                epbReturnObject.object = returnJson;

                return epbReturnObject;
            } catch (Throwable tr) {
                String message = tr.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(PalletpackEditFragment.this.getActivity());

            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            EditText txtInput = null;

            try {
                ProgressDialogUtil.dismissProgressDialog();

                txtInput = (EditText) PalletpackEditFragment.this.getActivity().findViewById(R.id.txtInput);

                if (!"S".equals(epbReturnObject.status)) {
                    Toast.makeText(PalletpackEditFragment.this.getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtInput);
                } else {
                    // Only when the server reports success and completeDelete returns true is the
                    // screen redrawn; otherwise the delete-failure toast shows.
                    if (PalletpackEditFragment.this.bill.completeDelete()) {
                        PalletpackEditFragment.this.showInfo(null);
                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        String sMsg = PalletpackEditFragment.this.getString(R.string.string_message_delete_failure);
                        Toast.makeText(PalletpackEditFragment.this.getActivity(), sMsg, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                if (PalletpackEditFragment.this.getActivity() == null) {
                    return;
                }
                Toast.makeText(PalletpackEditFragment.this.getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                if (txtInput != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                setEnablement(true);

                // The busy flag set in delete() is released here on every path through
                // onPostExecute.
                PalletpackEditFragment.this.running = false;
            }
        }
    }

    /**
     * Removes every line from the pallet. The flow matches DeleteAsyncTask: startClear builds the
     * SQL posted to execute, and completeClear runs only after status "S".
     */
    private class ClearAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private ClearAsyncTask() {
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String requestUrl = PalletpackEditFragment.this.epbApplication.m_epbSetting.m_url + "execute";

                // As with delete, the SQL comes from the bill in the background before the request
                // is sent.
                String sql = PalletpackEditFragment.this.bill.startClear();

                JSONObject json = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("sql", sql);
                json.put("data", jsonData);

                String requestData = json.toString();

                String returnString = HttpClient.invoke(requestUrl, requestData);
                if ((returnString == null) || "".equals(returnString)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = PalletpackEditFragment.this.getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
                JSONObject returnJson = new JSONObject(returnString);
                String sStatus = EpbFunction.getString(returnJson.getString("status"));
                String sMessage = EpbFunction.getString(returnJson.getString("message"));

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = sStatus;
                epbReturnObject.message = sMessage;
                epbReturnObject.object = returnJson;

                return epbReturnObject;
            } catch (Throwable tr) {
                String message = tr.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(PalletpackEditFragment.this.getActivity());

            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            EditText txtInput = null;

            try {
                ProgressDialogUtil.dismissProgressDialog();

                txtInput = (EditText) PalletpackEditFragment.this.getActivity().findViewById(R.id.txtInput);

                if (!"S".equals(epbReturnObject.status)) {
                    Toast.makeText(PalletpackEditFragment.this.getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtInput);
                } else {
                    // A true result from completeClear redraws the screen from the bill; false
                    // shows the clear-failure toast, and focus returns to the scan field either
                    // way.
                    if (PalletpackEditFragment.this.bill.completeClear()) {
                        PalletpackEditFragment.this.showInfo(null);
                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        String sMsg = PalletpackEditFragment.this.getString(R.string.string_message_clear_failure);
                        Toast.makeText(PalletpackEditFragment.this.getActivity(), sMsg, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                if (PalletpackEditFragment.this.getActivity() == null) {
                    return;
                }
                Toast.makeText(PalletpackEditFragment.this.getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                if (txtInput != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                setEnablement(true);

                // Releases the busy flag taken in clear(), so the other actions work again.
                PalletpackEditFragment.this.running = false;
            }
        }
    }
}
