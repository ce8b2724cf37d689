/*
 * Shows one stock line read-only and lets the user enter a destination bin and a quantity to move
 * there. When the Transfer button, Enter in the quantity field or a paste is used, inputSTK_QTY_TO
 * checks the entries and starts BinTransferAsyncTask, which posts a JSON request to the server's
 * binTransfer endpoint. The task then shows the result in a dialog; after a success the user's OK
 * pops the back stack and calls commonlistener.onReturn(). The running flag and setEnablement
 * together stop a second submission until onPostExecute's finally block clears them.
 */
package com.bririren.epb_handheld.bintransfer;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ClipData;
import android.content.ClipboardManager;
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
import com.bririren.epb_handheld.common.AppUtil;
import com.bririren.epb_handheld.common.CommonInterface;
import com.bririren.epb_handheld.common.ControlUtil;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.MessageUtil;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbConstant;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.epbapp.EpbApplication;
import com.bririren.epb_handheld.lov.StringFragment;

import java.math.BigDecimal;

import org.json.JSONObject;

public class BinTransferEditFragment extends Fragment implements View.OnClickListener {

    /**
     * Bundle key under which onSaveInstanceState stores bill and onCreate reads it back.
     */
    private static final String KEY_BILL = "BILL";

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private String sHH_TYPE = "";
    private String sAPP_CODE = "";

    /**
     * The stock line being moved: it fills the read-only fields, supplies most request fields, and
     * its STK_QTY is the upper limit for the transfer quantity, so a transfer needs it set.
     */
    private BinTransferItem bill;

    /**
     * Host activity callback, set in onAttach and cleared in onDetach; only onButtonPressed uses
     * it.
     */
    private OnFragmentInteractionListener mListener;
    private EpbApplication epbApplication;

    /**
     * True from the start of inputSTK_QTY_TO until a check fails or the task's onPostExecute
     * finishes; while true, further submissions return at once.
     */
    private boolean running = false;
    /**
     * May be null; when set, it is told once the user confirms the success dialog.
     */
    private CommonInterface commonlistener = null;
    /**
     * Most recent request task; a new submission cancels it before starting another.
     */
    private BinTransferAsyncTask binTransferAsyncTask = null;

    public BinTransferEditFragment() {
    }


    /**
     * The values are stored directly on the fields and the arguments Bundle stays empty. Only bill
     * is written to the saved state, so after the system recreates the fragment the other fields
     * keep only their declared defaults, except epbApplication, which onCreate takes from the
     * activity.
     */
    public static BinTransferEditFragment newInstance(CommonInterface commonlistener,
                                                     String sAPP_CODE,
                                                     String sHH_TYPE,
                                                     EpbApplication epbApplication, BinTransferItem bill) {
        BinTransferEditFragment fragment = new BinTransferEditFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.commonlistener = commonlistener;
        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;
        fragment.epbApplication = epbApplication;
        fragment.bill = bill;
        return fragment;
    }

    /**
     * A saved bill replaces the one given to newInstance, because the system recreates the
     * fragment through the empty constructor.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            bill = (BinTransferItem) savedInstanceState.getSerializable(KEY_BILL);
        }
        // On recreation newInstance is not called, so the application object is taken from the
        // activity and must be an EpbApplication.
        if (epbApplication == null) {
            epbApplication = (EpbApplication) getActivity().getApplication();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only the destination bin and quantity fields stay editable; every other field is
        // disabled and filled by showInfo.
        final View view = inflater.inflate(R.layout.bintransfer_fragment_edit, container, false);

        EditText txtBIN_ID_TO = (EditText) view.findViewById(R.id.txtBIN_ID_TO);
        txtBIN_ID_TO.setSelectAllOnFocus(true);
        txtBIN_ID_TO.requestFocus();
        // Send, Done or a hardware Enter key-up all count as confirming the bin; returning true
        // consumes the event.
        txtBIN_ID_TO.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (EditorInfo.IME_ACTION_SEND == actionId
                        || EditorInfo.IME_ACTION_DONE == actionId
                        || (event != null
                        && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                        && KeyEvent.ACTION_UP == event.getAction())) {
                    inputBIN_ID_TO();
                    return true;
                }
                return false;
            }
        });
        // Also catches Enter from a hardware keyboard; inputBIN_ID_TO only validates and moves
        // focus, so running it twice for one key press changes nothing.
        txtBIN_ID_TO.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    inputBIN_ID_TO();
                    return true;
                }
                return false;
            }
        });

        EditText txtWH_ID = (EditText) view.findViewById(R.id.txtWH_ID);
        ControlUtil.setEditTextEnable(txtWH_ID, false);
        EditText txtPLU_ID = (EditText) view.findViewById(R.id.txtPLU_ID);
        ControlUtil.setEditTextEnable(txtPLU_ID, false);
        EditText txtSTK_ID = (EditText) view.findViewById(R.id.txtSTK_ID);
        ControlUtil.setEditTextEnable(txtSTK_ID, false);
        EditText txtSTKATTR1 = (EditText) view.findViewById(R.id.txtSTKATTR1);
        ControlUtil.setEditTextEnable(txtSTKATTR1, false);
        EditText txtSTKATTR2 = (EditText) view.findViewById(R.id.txtSTKATTR2);
        ControlUtil.setEditTextEnable(txtSTKATTR2, false);
        EditText txtNAME = (EditText) view.findViewById(R.id.txtNAME);
        ControlUtil.setEditTextEnable(txtNAME, false);
        txtNAME.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        EditText txtBIN_ID_FROM = (EditText) view.findViewById(R.id.txtBIN_ID_FROM);
        ControlUtil.setEditTextEnable(txtBIN_ID_FROM, false);
        EditText txtSTK_QTY = (EditText) view.findViewById(R.id.txtSTK_QTY);
        ControlUtil.setEditTextEnable(txtSTK_QTY, false);
        EditText txtUOM_ID = (EditText) view.findViewById(R.id.txtUOM_ID);
        ControlUtil.setEditTextEnable(txtUOM_ID, false);
        EditText txtSTK_QTY_TO = (EditText) view.findViewById(R.id.txtSTK_QTY_TO);
        txtSTK_QTY_TO.setSelectAllOnFocus(true);
        // Confirming the quantity submits the transfer; while a request is in flight the running
        // flag makes repeated calls return at once.
        txtSTK_QTY_TO.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (EditorInfo.IME_ACTION_SEND == actionId
                        || EditorInfo.IME_ACTION_DONE == actionId
                        || (event != null
                        && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                        && KeyEvent.ACTION_UP == event.getAction())) {
                    inputSTK_QTY_TO();
                    return true;
                }
                return false;
            }
        });
        txtSTK_QTY_TO.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    inputSTK_QTY_TO();
                    return true;
                }
                return false;
            }
        });
        EditText txtBATCH_ID1 = (EditText) view.findViewById(R.id.txtBATCH_ID1);
        ControlUtil.setEditTextEnable(txtBATCH_ID1, false);
        EditText txtBATCH_ID2 = (EditText) view.findViewById(R.id.txtBATCH_ID2);
        ControlUtil.setEditTextEnable(txtBATCH_ID2, false);
        EditText txtCAT1_NAME = (EditText) view.findViewById(R.id.txtCAT1_NAME);
        ControlUtil.setEditTextEnable(txtCAT1_NAME, false);
        EditText txtWARRANTY_DURATION = (EditText) view.findViewById(R.id.txtWARRANTY_DURATION);
        ControlUtil.setEditTextEnable(txtWARRANTY_DURATION, false);
        EditText txtORI_IN_DATE = (EditText) view.findViewById(R.id.txtORI_IN_DATE);
        ControlUtil.setEditTextEnable(txtORI_IN_DATE, false);

        // All four buttons share this fragment's onClick, which dispatches by view id.
        Button btnTransfer = (Button) view.findViewById(R.id.btnTransfer);
        btnTransfer.setOnClickListener(this);
        Button btnBack = (Button) view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        Button btnCalc = (Button) view.findViewById(R.id.btnCalc);
        btnCalc.setOnClickListener(this);
        Button btnPaste = (Button) view.findViewById(R.id.btnPaste);
        btnPaste.setOnClickListener(this);


        // The new view is passed because it is not yet attached to the activity, so looking the
        // fields up through the activity would not find them.
        showInfo(view);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only bill is persisted, which is why BinTransferItem must be Serializable for the cast
        // in onCreate to work.
        outState.putSerializable(KEY_BILL, bill);
    }

    /**
     * Forwards the uri to the host activity when it is attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Fails fast with a RuntimeException if the host activity does not implement
     * OnFragmentInteractionListener.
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

    @Override
    public void onClick(View v) {
        // Transfer uses the same validation path as Enter in the quantity field.
        final int id = v.getId();
        if (id == R.id.btnBack) {
            back();
        } else if (id == R.id.btnCalc) {
            calc();
        } else if (id == R.id.btnPaste) {
            paste();
        } else if (id == R.id.btnTransfer) {
            inputSTK_QTY_TO();
        }

    }

    /**
     * Leaves without sending anything by popping the activity's back stack.
     */
    private void back() {
        getActivity().getFragmentManager().popBackStack();
    }

    private void calc() {
        AppUtil.openCalc(getActivity());
    }

    /**
     * Puts the clipboard text into the quantity field and submits at once, so a pasted value
     * passes the same checks as a typed one. No clipboard service, no clip, no first item and a
     * clip with empty text all show the same toast.
     */
    private void paste() {
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        String sCannotPasteMsg = getString(R.string.string_message_cannot_paste);

        if (clipboard == null) {
            Toast.makeText(getActivity(), sCannotPasteMsg, Toast.LENGTH_SHORT).show();
            return;
        }

        ClipData clipData = clipboard.getPrimaryClip();
        if (clipData == null) {
            Toast.makeText(getActivity(), sCannotPasteMsg, Toast.LENGTH_SHORT).show();
            return;
        }

        // Only the first item of the clip is used.
        ClipData.Item item = clipData.getItemAt(0);

        if (item == null) {
            Toast.makeText(getActivity(), sCannotPasteMsg, Toast.LENGTH_SHORT).show();
            return;
        }

        // clips holding only a URI or intent have no text
        CharSequence pasteText = item.getText();
        String sPasteText = pasteText == null ? null : pasteText.toString();
        if (sPasteText == null || "".equals(sPasteText)) {
            Toast.makeText(getActivity(), sCannotPasteMsg, Toast.LENGTH_SHORT).show();
            return;
        }

        // The field is looked up through the activity, which works here because paste runs only
        // from a button on the attached view.
        EditText txtSTK_QTY_TO = (EditText) getActivity().findViewById(R.id.txtSTK_QTY_TO);
        txtSTK_QTY_TO.setText(sPasteText);
        ControlUtil.editTextGetFocus(txtSTK_QTY_TO);
        inputSTK_QTY_TO();
    }

    /**
     * Clears all sixteen fields, then fills the descriptive ones from bill. With a null view the
     * fields are found through the activity. The destination bin and quantity are left blank for
     * the user.
     */
    private void showInfo(View view) {
        EditText txtWH_ID, txtPLU_ID, txtSTK_ID, txtNAME, txtBIN_ID_FROM, txtSTK_QTY, txtUOM_ID, txtBIN_ID_TO, txtSTK_QTY_TO;
        EditText txtSTKATTR1, txtSTKATTR2, txtBATCH_ID1, txtBATCH_ID2, txtCAT1_NAME, txtWARRANTY_DURATION, txtORI_IN_DATE;

        if (view != null) {
            txtWH_ID = (EditText) view.findViewById(R.id.txtWH_ID);
            txtPLU_ID = (EditText) view.findViewById(R.id.txtPLU_ID);
            txtSTK_ID = (EditText) view.findViewById(R.id.txtSTK_ID);
            txtSTKATTR1 = (EditText) view.findViewById(R.id.txtSTKATTR1);
            txtSTKATTR2 = (EditText) view.findViewById(R.id.txtSTKATTR2);
            txtNAME = (EditText) view.findViewById(R.id.txtNAME);
            txtBIN_ID_FROM = (EditText) view.findViewById(R.id.txtBIN_ID_FROM);
            txtSTK_QTY = (EditText) view.findViewById(R.id.txtSTK_QTY);
            txtUOM_ID = (EditText) view.findViewById(R.id.txtUOM_ID);
            txtBIN_ID_TO = (EditText) view.findViewById(R.id.txtBIN_ID_TO);
            txtSTK_QTY_TO = (EditText) view.findViewById(R.id.txtSTK_QTY_TO);
            txtBATCH_ID1 = (EditText) view.findViewById(R.id.txtBATCH_ID1);
            txtBATCH_ID2 = (EditText) view.findViewById(R.id.txtBATCH_ID2);
            txtCAT1_NAME = (EditText) view.findViewById(R.id.txtCAT1_NAME);
            txtWARRANTY_DURATION = (EditText) view.findViewById(R.id.txtWARRANTY_DURATION);
            txtORI_IN_DATE = (EditText) view.findViewById(R.id.txtORI_IN_DATE);
        } else {
            txtWH_ID = (EditText) getActivity().findViewById(R.id.txtWH_ID);
            txtPLU_ID = (EditText) getActivity().findViewById(R.id.txtPLU_ID);
            txtSTK_ID = (EditText) getActivity().findViewById(R.id.txtSTK_ID);
            txtSTKATTR1 = (EditText) getActivity().findViewById(R.id.txtSTKATTR1);
            txtSTKATTR2 = (EditText) getActivity().findViewById(R.id.txtSTKATTR2);
            txtNAME = (EditText) getActivity().findViewById(R.id.txtNAME);
            txtBIN_ID_FROM = (EditText) getActivity().findViewById(R.id.txtBIN_ID_FROM);
            txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
            txtUOM_ID = (EditText) getActivity().findViewById(R.id.txtUOM_ID);
            txtBIN_ID_TO = (EditText) getActivity().findViewById(R.id.txtBIN_ID_TO);
            txtSTK_QTY_TO = (EditText) getActivity().findViewById(R.id.txtSTK_QTY_TO);
            txtBATCH_ID1 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID1);
            txtBATCH_ID2 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID2);
            txtCAT1_NAME = (EditText) getActivity().findViewById(R.id.txtCAT1_NAME);
            txtWARRANTY_DURATION = (EditText) getActivity().findViewById(R.id.txtWARRANTY_DURATION);
            txtORI_IN_DATE = (EditText) getActivity().findViewById(R.id.txtORI_IN_DATE);
        }

        // Clearing first means a null bill leaves every field empty rather than showing older
        // values.
        txtWH_ID.setText("");
        txtPLU_ID.setText("");
        txtSTK_ID.setText("");
        txtSTKATTR1.setText("");
        txtSTKATTR2.setText("");
        txtNAME.setText("");
        txtBIN_ID_FROM.setText("");
        txtSTK_QTY.setText("");
        txtUOM_ID.setText("");
        txtBIN_ID_TO.setText("");
        txtSTK_QTY_TO.setText("");
        txtBATCH_ID1.setText("");
        txtBATCH_ID2.setText("");
        txtCAT1_NAME.setText("");
        txtWARRANTY_DURATION.setText("");
        txtORI_IN_DATE.setText("");

        // Each value is set through post, so it is applied on a later pass of the UI thread's
        // message queue, after this method and the caller have returned.
        if (null != bill) {
            final EditText finalTxtWH_ID = txtWH_ID;
            txtWH_ID.post(new Runnable() {
                @Override
                public void run() {
                    finalTxtWH_ID.setText(bill.WH_ID);
                }
            });

            final EditText finalTxtPLU_ID = txtPLU_ID;
            txtPLU_ID.post(new Runnable() {
                @Override
                public void run() {
                    finalTxtPLU_ID.setText(bill.PLU_ID);
                }
            });

            final EditText finalTxtSTK_ID = txtSTK_ID;
            txtSTK_ID.post(new Runnable() {
                @Override
                public void run() {
                    finalTxtSTK_ID.setText(bill.STK_ID);
                }
            });

            final EditText finalTxtSTKATTR1 = txtSTKATTR1;
            txtSTKATTR1.post(new Runnable() {
                @Override
                public void run() {
                    finalTxtSTKATTR1.setText(bill.STKATTR1);
                }
            });

            final EditText finalTxtSTKATTR2 = txtSTKATTR2;
            txtSTKATTR2.post(new Runnable() {
                @Override
                public void run() {
                    finalTxtSTKATTR2.setText(bill.STKATTR2);
                }
            });

            final EditText finalTxtNAME = txtNAME;
            txtNAME.post(new Runnable() {
                @Override
                public void run() {
                    finalTxtNAME.setText(bill.NAME);
                }
            });

            final EditText finalTxtBIN_ID_FROM = txtBIN_ID_FROM;
            txtBIN_ID_FROM.post(new Runnable() {
                @Override
                public void run() {
                    // The source bin shows WHBIN_ID, the same value the task sends as BIN_ID_FROM.
                    finalTxtBIN_ID_FROM.setText(bill.WHBIN_ID);
                }
            });

            final EditText finalTxtSTK_QTY = txtSTK_QTY;
            txtSTK_QTY.post(new Runnable() {
                @Override
                public void run() {
                    // STK_QTY is a BigDecimal, so toString keeps its scale; a value of 5.00 is
                    // shown as "5.00".
                    finalTxtSTK_QTY.setText(bill.STK_QTY.toString());
                }
            });

            final EditText finalTxtUOM_ID = txtUOM_ID;
            txtUOM_ID.post(new Runnable() {
                @Override
                public void run() {
                    // The unit field shows UOM_ID_NAME rather than a bare unit id.
                    finalTxtUOM_ID.setText(bill.UOM_ID_NAME);
                }
            });

            final EditText finalTxtBATCH_ID1 = txtBATCH_ID1;
            txtBATCH_ID1.post(new Runnable() {
                @Override
                public void run() {
                    finalTxtBATCH_ID1.setText(bill.BATCH_ID1);
                }
            });

            final EditText finalTxtBATCH_ID2 = txtBATCH_ID2;
            txtBATCH_ID2.post(new Runnable() {
                @Override
                public void run() {
                    finalTxtBATCH_ID2.setText(bill.BATCH_ID2);
                }
            });

            final EditText finalTxtCAT1_NAME = txtCAT1_NAME;
            txtCAT1_NAME.post(new Runnable() {
                @Override
                public void run() {
                    finalTxtCAT1_NAME.setText(bill.CAT1_NAME);
                }
            });

            final EditText finalTxtWARRANTY_DURATION = txtWARRANTY_DURATION;
            txtWARRANTY_DURATION.post(new Runnable() {
                @Override
                public void run() {
                    finalTxtWARRANTY_DURATION.setText(bill.WARRANTY_DURATION);
                }
            });

            final EditText finalTxtORI_IN_DATE = txtORI_IN_DATE;
            txtORI_IN_DATE.post(new Runnable() {
                @Override
                public void run() {
                    finalTxtORI_IN_DATE.setText(bill.ORI_IN_DATE);
                }
            });

        }

    }

    /**
     * Toggles only the two editable fields and the Transfer and Back buttons; Calc and Paste stay
     * usable. It does nothing once the fragment has left its activity, which can happen before
     * onPostExecute's finally block runs.
     */
    private void setEnablement(boolean enable) {
        if (getActivity() == null) return;
        ((EditText) getActivity().findViewById(R.id.txtBIN_ID_TO)).setEnabled(enable);
        ((EditText) getActivity().findViewById(R.id.txtSTK_QTY_TO)).setEnabled(enable);
        ((Button) getActivity().findViewById(R.id.btnTransfer)).setEnabled(enable);
        ((Button) getActivity().findViewById(R.id.btnBack)).setEnabled(enable);
    }

    /**
     * Checks only that the trimmed destination bin is not blank, then moves focus to the quantity;
     * no server lookup is made here.
     */
    private void inputBIN_ID_TO() {
        EditText txtBIN_ID_TO = null;
        try {
            txtBIN_ID_TO = (EditText) getActivity().findViewById(R.id.txtBIN_ID_TO);
            EditText txtSTK_QTY_TO = (EditText) getActivity().findViewById(R.id.txtSTK_QTY_TO);

            //检查BIN_ID是否为空
            String sBIN_ID_TO = txtBIN_ID_TO.getText().toString().trim();
            if ("".equals(sBIN_ID_TO)) {
                String sMessage = getString(R.string.string_message_input_bin_id);
                Toast.makeText(getActivity(), sMessage, Toast.LENGTH_SHORT).show();
                ControlUtil.editTextGetFocus(txtBIN_ID_TO);
                return;
            }
            ControlUtil.editTextGetFocus(txtSTK_QTY_TO);
        } catch (Exception e) {
            // Any exception is shown as a toast and focus returns to the bin field.
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
            ControlUtil.editTextGetFocus(txtBIN_ID_TO);
        }
    }

    /**
     * Validation runs in a fixed order: bin present, quantity present, length, parse, not
     * negative, not above the maximum, not above stock. Each failure shows a message, focuses the
     * field at fault and clears running so the user can retry.
     */
    private void inputSTK_QTY_TO() {
        //若线程已启动，退出
        if (running) {
            return;
        } else {
            running = true;
        }

        EditText txtBIN_ID_TO = (EditText) getActivity().findViewById(R.id.txtBIN_ID_TO);
        EditText txtSTK_QTY_TO = (EditText) getActivity().findViewById(R.id.txtSTK_QTY_TO);

        // The bin text is used untrimmed both for this check and in the request.
        String sBIN_ID_TO = txtBIN_ID_TO.getText().toString();
        //检查BIN_ID是否为空
        if ("".equals(sBIN_ID_TO)) {
            String sMessage = getString(R.string.string_message_input_bin_id);
            MessageUtil.showInfoMessage(getActivity(), sMessage, txtBIN_ID_TO);
            running = false;
            return;
        }
        //检查STK_QTY_TO是否为空
        String sSTK_QTY_TO = txtSTK_QTY_TO.getText().toString().trim();
        if ("".equals(sSTK_QTY_TO)) {
            String sMessage = getString(R.string.string_message_input_qty);
            MessageUtil.showInfoMessage(getActivity(), sMessage, txtSTK_QTY_TO);
            running = false;
            return;
        }

        // Counts every character, including sign and decimal point, so over-long input is rejected
        // before BigDecimal parses it.
        if (sSTK_QTY_TO.length() >= EpbConstant.QTY_MAX_LENGTH) {
            String sMessage = getString(R.string.string_message_number_too_large);
            MessageUtil.showInfoMessage(getActivity(), sMessage, txtSTK_QTY_TO);
            running = false;
            return;
        }

        BigDecimal bdSTK_QTY_TO = BigDecimal.ZERO;

        try {
            // BigDecimal accepts forms such as "1.5", "-2" and "1E3" (which is 1000); text such as
            // "abc" or "1,000" throws and is reported as an invalid number.
            bdSTK_QTY_TO = new BigDecimal(sSTK_QTY_TO);
        } catch (Exception e) {
            String sMessage = getString(R.string.string_message_correct_number);
            MessageUtil.showInfoMessage(getActivity(), sMessage, txtSTK_QTY_TO);
            running = false;
            return;
        }

        //检查欲转数量是否为负数
        if (bdSTK_QTY_TO.compareTo(BigDecimal.ZERO) < 0) {
            String sMessage = getString(R.string.string_message_qty_zero);
            MessageUtil.showInfoMessage(getActivity(), sMessage, txtSTK_QTY_TO);
            running = false;
            return;
        }

        // Upper bound from EpbConstant, checked after parsing so an exponent form cannot slip past
        // the length check.
        if (bdSTK_QTY_TO.compareTo(EpbConstant.QTY_MAX_VALUE) > 0) {
            String sMessage = getString(R.string.string_message_number_too_large);
            MessageUtil.showInfoMessage(getActivity(), sMessage, txtSTK_QTY_TO);
            running = false;
            return;
        }

        //检查欲转库存是否大于现有库存
        if (bdSTK_QTY_TO.compareTo(bill.STK_QTY) > 0) {
            String sMessage = getString(R.string.string_message_over_qty);
            MessageUtil.showInfoMessage(getActivity(), sMessage, txtSTK_QTY_TO);
            running = false;
            return;
        }

        // 设置控件失效
        setEnablement(false);

        // WebService
        if (binTransferAsyncTask != null) {
            binTransferAsyncTask.cancel(true);
        }
        // The quantity is sent as the trimmed text, not the parsed value, so "1E3" reaches the
        // server as "1E3".
        binTransferAsyncTask = new BinTransferAsyncTask(bill, sBIN_ID_TO, sSTK_QTY_TO);
        binTransferAsyncTask.execute();
    }

    /**
     * Replaces the content of the activity's binTransferActivityRelativeLayout with a
     * StringFragment showing the text; adding it to the back stack lets Back return here.
     */
    private void showString(String sString) {
        StringFragment stringFragment = StringFragment.newInstance(epbApplication, sString);
        FragmentManager fragmentManager = getActivity().getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.replace(R.id.binTransferActivityRelativeLayout, stringFragment, "stringFragment");
        fragmentTransaction.addToBackStack(null);// for backstack history
        fragmentTransaction.commit();
    }

    /**
     * Must be implemented by activities that contain this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Captures bill, bin and quantity when the submission is made, so later edits to the fields do
     * not change the request; it reads the server and user settings from the outer epbApplication.
     */
    private class BinTransferAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final BinTransferItem transferItem;
        private final String sBIN_ID_TO;
        private final String sSTK_QTY_TO;

        private BinTransferAsyncTask(BinTransferItem bill, String sBIN_ID_TO, String sSTK_QTY_TO) {
            this.transferItem = bill;
            this.sBIN_ID_TO = sBIN_ID_TO;
            this.sSTK_QTY_TO = sSTK_QTY_TO;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // Endpoint is the configured base URL with "binTransfer" appended directly.
                String urlString = epbApplication.m_epbSetting.m_url + "binTransfer";
                // Body shape is {"data": {...}}: user, organisation and location come from the
                // logged-in user, the stock key fields from the item, plus the destination bin and
                // quantity.
                JSONObject requestData = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("USER_ID", epbApplication.m_epbInfo.m_epbUser.userId);
                data.put("ORG_ID", epbApplication.m_epbInfo.m_epbUser.orgId);
                data.put("LOC_ID", epbApplication.m_epbInfo.m_epbUser.locId);
                data.put("WH_ID", this.transferItem.WH_ID);
                data.put("BIN_ID_FROM", this.transferItem.WHBIN_ID);
                data.put("STK_ID", this.transferItem.STK_ID);
                data.put("STKATTR1", this.transferItem.STKATTR1);
                data.put("STKATTR2", this.transferItem.STKATTR2);
                data.put("STKATTR3", this.transferItem.STKATTR3);
                data.put("STKATTR4", this.transferItem.STKATTR4);
                data.put("STKATTR5", this.transferItem.STKATTR5);
                data.put("BATCH_ID1", this.transferItem.BATCH_ID1);
                data.put("BATCH_ID2", this.transferItem.BATCH_ID2);
                data.put("BATCH_ID3", this.transferItem.BATCH_ID3);
                data.put("BATCH_ID4", this.transferItem.BATCH_ID4);
                data.put("SRN_ID", this.transferItem.SRN_ID);
                data.put("BIN_ID_TO", this.sBIN_ID_TO);
                data.put("STK_QTY", this.sSTK_QTY_TO);
                requestData.put("data", data);

                // Blocking call on the worker thread; a null or empty reply becomes status "F"
                // with the no-network message.
                String sReturn = HttpClient.invoke(urlString, requestData.toString());
                if (sReturn == null || "".equals(sReturn)) {
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = "F";
                    returnObject.message = getString(R.string.string_message_no_return_network);
                    return returnObject;
                }
                // The reply must hold "status" and "message"; getString throws JSONException if
                // either is missing, and the catch below turns that into status "F". The whole
                // parsed reply is kept for onPostExecute.
                JSONObject result = new JSONObject(sReturn);
                String status = EpbFunction.getString(result.getString("status"));
                String message = EpbFunction.getString(result.getString("message"));
                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = status;
                returnObject.message = message;
                returnObject.object = result;
                return returnObject;
            } catch (Throwable e) {
                String message = e.getMessage();
                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = "F";
                returnObject.message = message;
                return returnObject;
            }
        }

        /**
         * Runs on the UI thread before doInBackground, disabling input and showing the progress
         * dialog.
         */
        @Override
        protected void onPreExecute() {
            setEnablement(false);
            ProgressDialogUtil.showProgressDialog(getActivity());
        }

        @Override
        protected void onPostExecute(final EpbReturnObject returnObject) {
            try {
                // The progress dialog is dismissed first so it never stays up behind the result
                // dialog or after an early return.
                ProgressDialogUtil.dismissProgressDialog();
                // If the fragment has left its activity, nothing is shown; the finally block still
                // clears running.
                if (getActivity() == null) return;
                final EditText txtBIN_ID_TO = (EditText) getActivity().findViewById(R.id.txtBIN_ID_TO);

                // Any status other than "S" counts as failure; the server's message is shown and
                // OK puts focus back on the destination bin.
                if (!"S".equals(returnObject.status)) {
                    String sInformation = getString(R.string.string_information);
                    String sOk = getString(R.string.string_ok);
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    alertDialog.setCancelable(false).setTitle(sInformation).setMessage(returnObject.message).setIcon(R.drawable.info)
                            .setPositiveButton(sOk, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    ControlUtil.editTextGetFocus(txtBIN_ID_TO);
                                }
                            }).create().show();
                    return;
                }

                // the response must carry a "data" object
                JSONObject result = (JSONObject) returnObject.object;
                // The returned object is discarded; the call only requires a "data" object, and
                // throws into the catch below if it is absent.
                result.getJSONObject("data");
                String sSuccess = getString(R.string.string_success);
                String sInformation = getString(R.string.string_information);
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                // The dialog cannot be cancelled, so leaving after a success always goes through
                // OK, which pops the back stack and notifies commonlistener.
                alertDialog.setCancelable(false).setTitle(sInformation).setMessage(sSuccess).setIcon(R.drawable.info)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                getActivity().getFragmentManager().popBackStack();
                                if (commonlistener != null) {
                                    commonlistener.onReturn();
                                }
                            }
                        }).create().show();
            } catch (Exception e) {
                // Shows the exception message, such as a missing "data" object, and puts focus
                // back on the destination bin.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                EditText txtBIN_ID_TO = (EditText) getActivity().findViewById(R.id.txtBIN_ID_TO);
                if (txtBIN_ID_TO != null) {
                    ControlUtil.editTextGetFocus(txtBIN_ID_TO);
                }
            } finally {
                // Runs on every path, including the early returns, so the inputs come back and a
                // new submission is allowed even after a failure.
                setEnablement(true);
                running = false;
            }
        }
    }
}
