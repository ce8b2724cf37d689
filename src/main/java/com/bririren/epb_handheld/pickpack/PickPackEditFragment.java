/*
 * Drives the handheld screen where the lines of one pick-pack bill (an HH7_MAS) are packed into
 * cartons. The fragment keeps a single bill object whose current line (m_Line), current carton
 * (m_Carton_Mas) and lists are read by showInfo and changed in place after each server reply, so
 * every redraw goes through showInfo. Each user action is checked on the UI thread and then handed
 * to an AsyncTask that posts JSON to an endpoint under the configured base URL; only when the
 * reply status is "S" is the change copied into the bill. A shared running flag stops a second
 * pack, carton, undo or complete action from starting while one is pending, and every path that
 * sets it must clear it on every exit.
 */
package com.bririren.epb_handheld.pickpack;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.bririren.epb_handheld.entity.HH7_CARTON_LINE;
import com.bririren.epb_handheld.entity.HH7_CARTON_MAS;
import com.bririren.epb_handheld.entity.HH7_LINE;
import com.bririren.epb_handheld.entity.HH7_MAS;
import com.bririren.epb_handheld.epbapp.EpbApplication;
import com.bririren.epb_handheld.lov.StringFragment;
import com.bririren.epb_handheld.stockenquiry.StockEnquiryActivity;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements CommonInterface so that the child screens it opens with itself as the callback
 * (detail and pack detail) can report back through onReturn. The hosting activity must implement
 * OnFragmentInteractionListener, otherwise onAttach throws and the fragment never shows.
 */
public class PickPackEditFragment extends Fragment implements View.OnClickListener, CommonInterface {
    /**
     * Shared constant for blank-checks on text fields and server strings, and for clearing the
     * display fields in showInfo.
     */
    private static final String EMPTY = "";

    /**
     * Set in onAttach and cleared in onDetach, so onButtonPressed does nothing while the fragment
     * is detached.
     */
    private OnFragmentInteractionListener mListener;
    private EpbApplication epbApplication;
    /**
     * The bill being packed. The same reference is passed to every child fragment this screen
     * opens, and the async tasks write their results straight into it. It is restored from the
     * saved-state bundle when the fragment is recreated.
     */
    private HH7_MAS bill;

    /**
     * Not stored in the arguments bundle, so after the system recreates the fragment it keeps this
     * empty default; it is only forwarded to the child fragments' newInstance calls.
     */
    private String sHH_TYPE = EMPTY;
    /**
     * Seeded by newInstance and re-read from the "APP_CODE" argument in onCreate, so it survives
     * recreation, unlike sHH_TYPE.
     */
    private String sAPP_CODE = EMPTY;
    /**
     * Chooses which navigation methods of the bill the first/previous/next/last buttons call: the
     * _Pack variants while true, the plain ones while false. It starts true to match the
     * checkbox's initial state and is updated from the checkbox in onClick.
     */
    private boolean bNext = true;
    /**
     * Re-entry guard shared by complete, undo, cartonNew, cartonNewPack and cartonPack. It is set
     * before any dialog or task starts and cleared either by the dialog's No/cancel handler, by a
     * failed precheck, or in the finally block of the task's onPostExecute.
     */
    private boolean running = false;

    /**
     * Caller to notify when this screen returns. newInstance sets it directly; after recreation
     * onCreate recovers it from the target fragment if the caller was a Fragment.
     */
    private CommonInterface m_commonInterface = null;
    /**
     * Bundle key under which onSaveInstanceState stores the bill and onCreate reads it back.
     */
    private static final String KEY_BILL = "BILL";

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Each task field holds the last task started of its kind. Starting a new one first calls
     * cancel(true) on the old one; a cancelled AsyncTask gets onCancelled instead of
     * onPostExecute, so an old result is never applied to the bill.
     */
    private FindPLUAsyncTask findPLUAsyncTask = null;                               //查找商品資料非同步執行緒
    private UndoAsyncTask undoAsyncTask = null;
    private CartonCreatePackAsyncTask cartonCreatePackAsyncTask = null;
    private CartonCreateAsyncTask cartonCreateAsyncTask = null;
    private CartonPackCreateAsyncTask cartonPackCreateAsyncTask = null;
    private CartonPackModifyAsyncTask cartonPackModifyAsyncTask = null;             //更新非同步執行緒
    private CompleteAsyncTask completeAsyncTask = null;         //完成非同步執行緒


    /**
     * Public no-argument constructor the framework needs to re-create the fragment; real setup
     * goes through newInstance.
     */
    public PickPackEditFragment() {
    }

    /**
     * Only APP_CODE goes into the arguments bundle; the other values are stored directly in
     * fields. After the system recreates the fragment, onCreate re-reads epbApplication from the
     * activity, bill from saved state and the callback from the target fragment, while sHH_TYPE
     * keeps its empty default.
     */
    public static PickPackEditFragment newInstance(String sAPP_CODE, String sHH_TYPE, CommonInterface m_commonInterface, EpbApplication epbApplication, HH7_MAS bill) {
        PickPackEditFragment fragment = new PickPackEditFragment();
        Bundle args = new Bundle();
        args.putString("APP_CODE", sAPP_CODE);
        fragment.setArguments(args);
        // Registering the caller as target fragment lets onCreate find the callback again after
        // recreation, because the plain field is not kept across it.
        if (m_commonInterface instanceof Fragment) {
            fragment.setTargetFragment((Fragment) m_commonInterface, 0);
        }
        fragment.m_commonInterface = m_commonInterface;
        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;
        fragment.epbApplication = epbApplication;
        fragment.bill = bill;
        return fragment;
    }

    /**
     * Called by a child screen opened with this fragment as callback. It first pops the back stack
     * and then forwards the call to this screen's own caller, so the return moves up the chain of
     * screens.
     */
    @Override
    public void onReturn() {
        this.back();
        if (m_commonInterface != null) {
            m_commonInterface.onReturn();
        }
    }

    /**
     * The EpbApplication passed to newInstance is replaced here by the activity's application
     * object. getString with a default keeps the value newInstance set when the argument is
     * absent. The bill is only overwritten when saved state exists, so a fresh start keeps the
     * bill from newInstance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        epbApplication = (EpbApplication) getActivity().getApplication();
        sAPP_CODE = getArguments().getString("APP_CODE", sAPP_CODE);
        // Only fills the callback when newInstance did not set it, which is the case after the
        // fragment has been recreated.
        if (m_commonInterface == null && getTargetFragment() instanceof CommonInterface) {
            m_commonInterface = (CommonInterface) getTargetFragment();
        }
        if (savedInstanceState != null) {
            bill = (HH7_MAS) savedInstanceState.getSerializable(KEY_BILL);
        }
    }

    /**
     * Inflates the pad or handheld layout depending on the padFlg setting; both layouts must
     * provide every id looked up below, or the casts and listener calls fail. Ends with
     * showInfo(view) because the new view is not yet attached, so the activity-wide findViewById
     * used by later redraws would not find its children.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view;
        if (epbApplication.m_epbSetting.padFlg) {
            view = inflater.inflate(R.layout.pickpack_fragment_edit_pad, container, false);
        } else {
            view = inflater.inflate(R.layout.pickpack_fragment_edit, container, false);
        }

        CheckBox chkNext = (CheckBox) view.findViewById(R.id.chkNext);
        chkNext.setOnClickListener(this);
        chkNext.setChecked(bNext);

        EditText txtInput = (EditText) view.findViewById(R.id.txtInput);
        txtInput.setSelectAllOnFocus(true);
        txtInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Soft keyboards report Done or Send as an action id; a hardware Enter key arrives
                // as a KeyEvent instead. Checking ACTION_UP means one key press triggers the
                // search once rather than on both down and up.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEND ||
                        (event != null &&
                                KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                                && KeyEvent.ACTION_UP == event.getAction())) {
                    findPLU();
                    return true;
                }
                return false;
            }
        });
        // Key listener for Enter keys that reach the field without going through the editor
        // action, for example from a hardware keyboard or a scanner that ends with Enter.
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

        // The carton code field is display-only; its text is written by showInfo from
        // bill.m_Carton_Mas, and cartonPack reads it back to check that a carton is selected.
        ControlUtil.setEditTextEnable((EditText) view.findViewById(R.id.txtCARTON_CODE), false);
        EditText txtPackQty = (EditText) view.findViewById(R.id.txtPACK_QTY);
        txtPackQty.setSelectAllOnFocus(true);
        // Focus starts in the pack quantity field so the first typed or scanned value lands there.
        txtPackQty.requestFocus();
        txtPackQty.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Same trigger rule as the input field, but Enter here submits the quantity
                // through cartonPack.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEND ||
                        (event != null &&
                                KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                                && KeyEvent.ACTION_UP == event.getAction())) {
                    cartonPack();
                    return true;
                }
                return false;
            }
        });
        txtPackQty.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    cartonPack();
                    return true;
                }
                return false;
            }
        });
        // The stock, zone, bin, name, quantity, unit and model fields are read-only; they only
        // show the current line and are filled by showInfo.
        ControlUtil.setEditTextEnable((EditText) view.findViewById(R.id.txtSTK_ID), false);
        ControlUtil.setEditTextEnable((EditText) view.findViewById(R.id.txtWHZONE_ID), false);
        ControlUtil.setEditTextEnable((EditText) view.findViewById(R.id.txtBIN_ID), false);
        EditText txtName = (EditText) view.findViewById(R.id.txtNAME);
        ControlUtil.setEditTextEnable(txtName, false);
        txtName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        ControlUtil.setEditTextEnable((EditText) view.findViewById(R.id.txtSTK_QTY), false);
        ControlUtil.setEditTextEnable((EditText) view.findViewById(R.id.txtUOM_ID), false);
        ControlUtil.setEditTextEnable((EditText) view.findViewById(R.id.txtSRC_STK_QTY), false);
        ControlUtil.setEditTextEnable((EditText) view.findViewById(R.id.txtMODEL), false);

        ((Button) view.findViewById(R.id.btnFirst)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btnPrevious)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btnNext)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btnLast)).setOnClickListener(this);

        ((Button) view.findViewById(R.id.btnComplete)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btnUndo)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btnDetail)).setOnClickListener(this);

        ((Button) view.findViewById(R.id.btnBack)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btnCalc)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btnPaste)).setOnClickListener(this);

        ((Button) view.findViewById(R.id.btnStockEnquiry)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btnCartonNew)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btnCartonPackOne)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btnCartonPackAll)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btnCartonMasHelp)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btnCartonPack)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btnCartonLineHelp)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btnCartonPackDetail)).setOnClickListener(this);

        // Passes the new view because its children are not yet reachable through
        // getActivity().findViewById at this point.
        showInfo(view);
        return view;
    }

    /**
     * Stores the whole bill so lines, cartons and packed quantities survive recreation; HH7_MAS
     * must be Serializable, since onCreate casts the value read back with getSerializable.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(KEY_BILL, bill);
    }

    /**
     * Forwards a URI to the host activity; does nothing when no listener is attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Fails fast with a RuntimeException when the host context does not implement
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

    /**
     * Routes every button and the checkbox by view id; the if/else chain compares against the R.id
     * values at run time.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.btnBack) {
            back();
        } else if (viewId == R.id.btnCalc) {
            calc();
        } else if (viewId == R.id.btnPaste) {
            paste();
        } else if (viewId == R.id.btnFirst) {
            first();
        } else if (viewId == R.id.btnPrevious) {
            previous();
        } else if (viewId == R.id.btnNext) {
            next();
        } else if (viewId == R.id.btnLast) {
            last();
        } else if (viewId == R.id.btnComplete) {
            complete();
        } else if (viewId == R.id.btnUndo) {
            undo();
        } else if (viewId == R.id.btnDetail) {
            detail();
        } else if (viewId == R.id.btnStockEnquiry) {
            // Stock enquiry needs a bill with at least one line and a current line whose PLU id is
            // not empty; the PLU id goes to StockEnquiryActivity as the "PLU_ID_INPUT" extra.
            if (bill != null && bill.m_Line_List.size() > 0 && !EMPTY.equals(bill.m_Line.sPLU_ID)) {
                Intent intent = new Intent(getActivity().getBaseContext(), StockEnquiryActivity.class);
                intent.putExtra("PLU_ID_INPUT", bill.m_Line.sPLU_ID);
                getActivity().startActivity(intent);
            }
        } else if (viewId == R.id.btnCartonNew) {
            cartonNew();
        } else if (viewId == R.id.btnCartonPackOne) {
            cartonNewPackOne();
        } else if (viewId == R.id.btnCartonPackAll) {
            cartonNewPackAll();
        } else if (viewId == R.id.btnCartonMasHelp) {
            cartonMasHelp();
        } else if (viewId == R.id.btnCartonPack) {
            cartonPack();
        } else if (viewId == R.id.btnCartonPackDetail) {
            cartonPackDetail();
        } else if (viewId == R.id.btnCartonLineHelp) {
            cartonLineHelp();
        } else if (viewId == R.id.chkNext) {
            // Reads the checkbox through the activity's view tree and caches its state, so later
            // navigation uses the new mode.
            bNext = ((CheckBox) getActivity().findViewById(R.id.chkNext)).isChecked();
        }
    }

    /**
     * Pops the top back-stack entry, which removes this screen and shows the one below it.
     */
    private void back() {
        getActivity().getFragmentManager().popBackStack();
    }

    private void calc() {
        AppUtil.openCalc(getActivity());
    }

    /**
     * Puts clipboard text into the pack quantity field, not the scan input. Every failure case (no
     * clipboard service, no clip, first item without text, empty text) shows the same cannot-paste
     * toast. Only the first item of a multi-item clip is used.
     */
    private void paste() {
        ClipboardManager mClipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        if (mClipboardManager == null) {
            Toast.makeText(getActivity(), getString(R.string.string_message_cannot_paste), Toast.LENGTH_SHORT).show();
            return;
        }
        ClipData clip = mClipboardManager.getPrimaryClip();
        if (clip == null) {
            Toast.makeText(getActivity(), getString(R.string.string_message_cannot_paste), Toast.LENGTH_SHORT).show();
            return;
        }
        ClipData.Item item = clip.getItemAt(0);
        // non-text clips (e.g. URI or intent) carry no text
        if (item == null || item.getText() == null) {
            Toast.makeText(getActivity(), getString(R.string.string_message_cannot_paste), Toast.LENGTH_SHORT).show();
            return;
        }
        CharSequence csText = item.getText();
        String sText = csText.toString();
        if (sText == null || EMPTY.equals(sText)) {
            Toast.makeText(getActivity(), getString(R.string.string_message_cannot_paste), Toast.LENGTH_SHORT).show();
            return;
        }
        // The pasted value is not validated here; cartonPack checks it when the user submits.
        EditText ControlEditText = (EditText) getActivity().findViewById(R.id.txtPACK_QTY);
        ControlEditText.setText(sText);
        ControlUtil.editTextGetFocus(ControlEditText);
    }

    /**
     * Moves to the first line and redraws through the activity view tree. With bNext set the
     * bill's _Pack variant is used instead of the plain one; previous, next and last follow the
     * same pattern.
     */
    private void first() {
        if (bill != null) {
            if (bNext) {
                bill.fDetail_GetDtl_First_Pack();
            } else {
                bill.fDetail_GetDtl_First();
            }
            this.showInfo(null);
        }
    }

    private void previous() {
        if (bill != null) {
            if (bNext) {
                bill.fDetail_GetDtl_Previous_Pack();
            } else {
                bill.fDetail_GetDtl_Previous();
            }
            this.showInfo(null);
        }
    }

    private void next() {
        if (bill != null) {
            if (bNext) {
                bill.fDetail_GetDtl_Next_Pack();
            } else {
                bill.fDetail_GetDtl_Next();
            }
            this.showInfo(null);
        }
    }

    private void last() {
        if (bill != null) {
            if (bNext) {
                bill.fDetail_GetDtl_Last_Pack();
            } else {
                bill.fDetail_GetDtl_Last();
            }
            this.showInfo(null);
        }
    }

    /**
     * Starts the complete flow. The running guard is set at once and stays set until the user
     * answers No, cancels a dialog, a check in completeContinue fails, or CompleteAsyncTask
     * finishes.
     */
    private void complete() {
        if (running) {
            return;
        }
        running = true;

        String sTitle = getString(R.string.string_information);
        String sMessage = getString(R.string.string_message_want_undo);
        String sYes = getString(R.string.string_yes);
        String sNo = getString(R.string.string_no);

        // Looks for any line whose packed quantity differs from its source quantity; for example a
        // line with 3 of 5 packed makes the user confirm before going on.
        boolean exist = false;
        for (int i = 0, size = bill.m_Line_List.size(); i < size; i++) {
            HH7_LINE line = bill.fDetail_GetDtl2(i);
            // compareTo rather than equals, so a packed 5 and a source 5.00 count as equal even
            // though their BigDecimal scales differ.
            if (line.dSTK_QTY.compareTo(line.dSRC_STK_QTY) != 0) {
                exist = true;
                break;
            }
        }
        if (exist) {
            // The Yes handler leaves running set, because completeContinue either clears it on a
            // failed check or hands it to the task. No and cancel (back key or outside touch) both
            // clear it.
            new AlertDialog.Builder(getActivity())
                    .setTitle(sTitle)
                    .setMessage("Some item not packed,do you want to continue?")
                    .setIcon(R.drawable.question)
                    .setPositiveButton(sYes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            completeContinue();
                        }
                    })
                    .setNegativeButton(sNo, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            running = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            running = false;
                        }
                    })
                    .create()
                    .show();
        } else {
            completeContinue();
        }
    }

    /**
     * Second stage of completion; expects running to be already set by complete. The bill needs at
     * least one carton and every carton needs at least one line; each failed check clears running
     * and returns. Only then does the final confirmation start CompleteAsyncTask.
     */
    private void completeContinue() {
        String sTitle = getString(R.string.string_information);
        String sOK = getString(R.string.string_ok);

        int size = bill.m_Carton_Mas_List.size();
        if (size <= 0) {
            MessageUtil.showInfoMessage(getActivity(), "No carton");
            running = false;
            return;
        }
        // Walks every carton; the first empty one stops the flow, so for cartons with 2, 0 and 5
        // lines the check fails on the second.
        for (int i = 0; i < size; i++) {
            if (bill.m_Carton_Mas_List.get(i).m_Carton_Line_List.size() <= 0) {
                MessageUtil.showInfoMessage(getActivity(), "Some carton empty");
                running = false;
                return;
            }
        }
        String sMessage = getString(R.string.string_message_want_complete);
        String sYes = getString(R.string.string_yes);
        String sNo = getString(R.string.string_no);

        new AlertDialog.Builder(getActivity())
                .setTitle(sTitle)
                .setMessage(sMessage)
                .setIcon(R.drawable.question)
                .setPositiveButton(sYes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Any earlier complete task is cancelled before the new one starts, so
                        // only the latest result reaches onPostExecute.
                        if (completeAsyncTask != null) {
                            completeAsyncTask.cancel(true);
                        }
                        completeAsyncTask = new CompleteAsyncTask(bill);
                        completeAsyncTask.execute();
                    }
                })
                .setNegativeButton(sNo, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        running = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        running = false;
                    }
                })
                .create()
                .show();
    }

    /**
     * Posts a COMPLETE_HH7PICKPACK request for the bill to the completeHH7B endpoint. On success
     * it sets the bill status, shows the success text plus any print message, and on OK swaps this
     * screen for the pallet screen.
     */
    private class CompleteAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final HH7_MAS hh7MasBill;

        private CompleteAsyncTask(HH7_MAS hh7MasBill) {
            this.hh7MasBill = hh7MasBill;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                String sURL = epbApplication.m_epbSetting.m_url + "completeHH7B";
                JSONObject root = new JSONObject();

                JSONObject data = new JSONObject();

                // The request carries the bill's record key and app code, the logged-in user, org
                // and location, and asks the server to print.
                data.put("type", "COMPLETE_HH7PICKPACK");

                data.put("recKey", hh7MasBill.sREC_KEY);
                data.put("appCode", hh7MasBill.sAPP_CODE);

                data.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                data.put("orgId", epbApplication.m_epbInfo.m_epbUser.orgId);
                data.put("locId", epbApplication.m_epbInfo.m_epbUser.locId);

                data.put("printFlg", "Y");
                // The printer name comes from a static field of PickPackActivity and is only sent
                // when it is set and not empty.
                if (PickPackActivity.printerName != null && !EMPTY.equals(PickPackActivity.printerName)) {
                    data.put("printerName", PickPackActivity.printerName);
                }

                root.put("data", data);

                String stringResult = HttpClient.invoke(sURL, root.toString());

                if (stringResult != null && !EMPTY.equals(stringResult)) {
                    JSONObject jsonResult = new JSONObject(stringResult);
                    // status and message use getString, so a reply without either key throws and
                    // is turned into "F" by the catch below; printMessage uses optString and may
                    // be absent.
                    String status = EpbFunction.getString(jsonResult.getString("status"));
                    String message = EpbFunction.getString(jsonResult.getString("message"));
                    String printMessage = EpbFunction.getString(jsonResult.optString("printMessage"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.printMessage = printMessage;
                    epbReturnObject.object = jsonResult;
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

        /**
         * Runs on the UI thread before the request: shows the progress dialog and calls
         * setEnablement(false).
         */
        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            // The progress dialog is dismissed first so it never outlives the task. Returning when
            // the fragment is detached still runs the finally block, so running is cleared even
            // then.
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) return;

                String sTitle = getString(R.string.string_information);
                String sOK = getString(R.string.string_ok);

                // Any status other than "S", including the "F" built in doInBackground, only shows
                // the message; the bill is left unchanged.
                if (!"S".equals(epbReturnObject.status)) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(sTitle)
                            .setMessage(epbReturnObject.message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(sOK, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {
                                }
                            })
                            .create()
                            .show();
                } else {
                    // Marks the shared bill with status "P", so the pallet screen that receives
                    // the bill sees it as completed.
                    bill.sSTATUS = "P";
                    String msgSuccess = getString(R.string.string_success);
                    // The print message is appended on a new line only when the server sent a
                    // non-empty one, giving for example the success text followed by the printer's
                    // reply.
                    if (!EMPTY.equals(epbReturnObject.printMessage)) {
                        msgSuccess += "\r\n" + epbReturnObject.printMessage;
                    }
                    new AlertDialog.Builder(getActivity())
                            .setTitle(sTitle)
                            .setMessage(msgSuccess)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(sOK, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {
                                    // Pops this screen first and then replaces the container with
                                    // the pallet screen on the back stack, so going back from the
                                    // pallet screen does not return to this edit screen.
                                    getActivity().getFragmentManager().popBackStack();
                                    PickPackEditPalletFragment pickPackEditPalletFragment = PickPackEditPalletFragment.newInstance(sAPP_CODE, sHH_TYPE, m_commonInterface, epbApplication, bill);
                                    FragmentTransaction transaction = getActivity()
                                            .getFragmentManager()
                                            .beginTransaction();
                                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                                    transaction.replace(R.id.pickpackActivityRelativeLayout, pickPackEditPalletFragment, "pickPackEditPalletFragment");
                                    transaction.addToBackStack(null);
                                    transaction.commit();
                                }
                            })
                            .create()
                            .show();
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                setEnablement(true);
                running = false;
            }
        }
    }

    /**
     * Opens the detail list for the same bill with this fragment as the callback, so a return from
     * it runs this onReturn, which pops this screen and notifies the caller as well.
     */
    private void detail() {
        PickPackDetailFragment pickPackDetailFragment = PickPackDetailFragment.newInstance(sAPP_CODE, sHH_TYPE, this, epbApplication, bill);
        FragmentTransaction transaction = getActivity()
                .getFragmentManager()
                .beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.replace(R.id.pickpackActivityRelativeLayout, pickPackDetailFragment, "detailFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Redraws every field from the bill. It is called with the new view from onCreateView and with
     * null afterwards, when views are looked up through the activity. All fields are first cleared
     * at once; the bill values are then set through View.post, so they appear on a later pass of
     * the UI loop and read the bill as it is when the runnable runs. The pack quantity field is
     * looked up but never cleared here, so a typed quantity survives navigation.
     */
    private void showInfo(View view) {
        TextView lblCartonQty;
        TextView lblSrcDocId;
        TextView lblQtyInfo;
        TextView lblIndex;

        EditText txtStkId;
        EditText txtWhzoneId;
        EditText txtBinId;

        EditText txtName;
        EditText txtModel;

        EditText txtStkQty;
        EditText txtSrcStkQty;

        EditText txtUomId;
        EditText txtCartonCode;
        EditText txtPackQty;

        if (view != null) {
            lblCartonQty = (TextView) view.findViewById(R.id.lblCARTON_QTY);
            lblSrcDocId = (TextView) view.findViewById(R.id.lblSRC_DOC_ID);
            lblQtyInfo = (TextView) view.findViewById(R.id.lblQTYINFO);
            lblIndex = (TextView) view.findViewById(R.id.lblINDEX);
            txtStkId = (EditText) view.findViewById(R.id.txtSTK_ID);
            txtWhzoneId = (EditText) view.findViewById(R.id.txtWHZONE_ID);
            txtBinId = (EditText) view.findViewById(R.id.txtBIN_ID);

            txtName = (EditText) view.findViewById(R.id.txtNAME);
            txtModel = (EditText) view.findViewById(R.id.txtMODEL);
            txtStkQty = (EditText) view.findViewById(R.id.txtSTK_QTY);
            txtSrcStkQty = (EditText) view.findViewById(R.id.txtSRC_STK_QTY);
            txtUomId = (EditText) view.findViewById(R.id.txtUOM_ID);
            txtCartonCode = (EditText) view.findViewById(R.id.txtCARTON_CODE);
            txtPackQty = (EditText) view.findViewById(R.id.txtPACK_QTY);
        } else {
            lblCartonQty = (TextView) getActivity().findViewById(R.id.lblCARTON_QTY);
            lblSrcDocId = (TextView) getActivity().findViewById(R.id.lblSRC_DOC_ID);
            lblQtyInfo = (TextView) getActivity().findViewById(R.id.lblQTYINFO);
            lblIndex = (TextView) getActivity().findViewById(R.id.lblINDEX);
            txtStkId = (EditText) getActivity().findViewById(R.id.txtSTK_ID);
            txtWhzoneId = (EditText) getActivity().findViewById(R.id.txtWHZONE_ID);
            txtBinId = (EditText) getActivity().findViewById(R.id.txtBIN_ID);

            txtName = (EditText) getActivity().findViewById(R.id.txtNAME);
            txtModel = (EditText) getActivity().findViewById(R.id.txtMODEL);
            txtStkQty = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
            txtSrcStkQty = (EditText) getActivity().findViewById(R.id.txtSRC_STK_QTY);
            txtUomId = (EditText) getActivity().findViewById(R.id.txtUOM_ID);
            txtCartonCode = (EditText) getActivity().findViewById(R.id.txtCARTON_CODE);
            txtPackQty = (EditText) getActivity().findViewById(R.id.txtPACK_QTY);
        }

        lblCartonQty.setText(EMPTY);
        lblSrcDocId.setText(EMPTY);
        lblQtyInfo.setText(EMPTY);
        lblIndex.setText(EMPTY);
        txtStkId.setText(EMPTY);
        txtWhzoneId.setText(EMPTY);
        txtBinId.setText(EMPTY);
        txtModel.setText(EMPTY);
        txtName.setText(EMPTY);
        txtStkQty.setText(EMPTY);
        txtSrcStkQty.setText(EMPTY);
        txtUomId.setText(EMPTY);
        txtCartonCode.setText(EMPTY);

        if (bill != null) {
            // The header shows the carton count, the source document id and the picked/total
            // quantity pair taken from the bill's totals, which fCalulate keeps up to date after
            // each pack.
            lblCartonQty.setText("" + bill.m_Carton_Mas_List.size());
            lblSrcDocId.setText(bill.sSRC_DOC_ID);
            lblQtyInfo.setText(bill.dPICK_STK_QTY_TOTAL + "/" + bill.dSRC_STK_QTY_TOTAL);
            // indexOf gives a 0-based position, so the second of five lines shows "2/5"; a current
            // line that is not in the list gives -1 and shows "0/5".
            lblIndex.setText((bill.m_Line_List.indexOf(bill.m_Line) + 1) + "/" + bill.m_Line_List.size());
            // The carton code comes from the bill's current carton; with no current carton the
            // field is cleared again by a posted runnable.
            if (bill.m_Carton_Mas != null) {
                final EditText m_CartonControl = txtCartonCode;
                txtCartonCode.post(new Runnable() {
                    @Override
                    public void run() {
                        m_CartonControl.setText(bill.m_Carton_Mas.sCARTON_CODE);
                    }
                });
            } else {
                final EditText m_CartonControl = txtCartonCode;
                txtCartonCode.post(new Runnable() {
                    @Override
                    public void run() {
                        m_CartonControl.setText(EMPTY);
                    }
                });
            }
        }

        // Line fields are filled only when there is a current line; otherwise they stay blank from
        // the clearing above.
        if (bill != null && bill.m_Line != null) {
            final EditText m_StkIdControl = txtStkId;
            txtStkId.post(new Runnable() {
                @Override
                public void run() {
                    m_StkIdControl.setText(bill.m_Line.sSTK_ID);
                }
            });
            final EditText m_WhzoneIdControl = txtWhzoneId;
            txtWhzoneId.post(new Runnable() {
                @Override
                public void run() {
                    // The zone field shows the line's sPOSITION value.
                    m_WhzoneIdControl.setText(bill.m_Line.sPOSITION);
                }
            });
            final EditText m_BinIdControl = txtBinId;
            txtBinId.post(new Runnable() {
                @Override
                public void run() {
                    m_BinIdControl.setText(bill.m_Line.sBIN_ID);
                }
            });

            final EditText m_NameControl = txtName;
            txtName.post(new Runnable() {
                @Override
                public void run() {
                    m_NameControl.setText(bill.m_Line.sNAME);
                }
            });
            final EditText m_ModelControl = txtModel;
            txtModel.post(new Runnable() {
                @Override
                public void run() {
                    m_ModelControl.setText(bill.m_Line.sMODEL);
                }
            });
            final EditText m_StkQtyControl = txtStkQty;
            txtStkQty.post(new Runnable() {
                @Override
                public void run() {
                    m_StkQtyControl.setText(bill.m_Line.dSTK_QTY.toString());
                }
            });
            final EditText m_SrcStkQtyControl = txtSrcStkQty;
            txtSrcStkQty.post(new Runnable() {
                @Override
                public void run() {
                    m_SrcStkQtyControl.setText(bill.m_Line.dSRC_STK_QTY.toString());
                }
            });
            final EditText m_UomIdControl = txtUomId;
            txtUomId.post(new Runnable() {
                @Override
                public void run() {
                    m_UomIdControl.setText(bill.m_Line.sUOM_ID_NAME);
                }
            });

            // A green background marks the current line as fully packed (packed equals source,
            // compared with compareTo) and white marks it as not yet full. Without a current line
            // the background keeps its previous colour.
            if (bill.m_Line.dSTK_QTY.compareTo(bill.m_Line.dSRC_STK_QTY) == 0) {
                if (view != null) {
                    view.setBackgroundColor(Color.GREEN);
                } else {
                    getActivity().findViewById(R.id.fragment_pickpack_edit).setBackgroundColor(Color.GREEN);
                }
            } else {
                if (view != null) {
                    view.setBackgroundColor(Color.WHITE);
                } else {
                    getActivity().findViewById(R.id.fragment_pickpack_edit).setBackgroundColor(Color.WHITE);
                }
            }
        }
    }

    /**
     * Finds a line by the scanned or typed PLU. An empty entry only refocuses the field, and a
     * bill with no lines clears the entry. The bill's own findPLU is tried first; only when it
     * finds nothing is the server asked for the PLU record, and FindPLUAsyncTask then matches by
     * stock id and attributes.
     */
    private void findPLU() {
        EditText txtInput = null;
        try {
            txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
            String sPLU_ID = txtInput.getText().toString().trim();
            if (EMPTY.equals(sPLU_ID)) {
                if (bill.m_Line != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                } else {
                    ControlUtil.editTextGetFocus(txtInput);
                }
                return;
            } else {
                if (bill.m_Line_List.size() <= 0) {
                    txtInput.setText(EMPTY);
                    ControlUtil.editTextGetFocus(txtInput);
                    return;
                }
                // A local match redraws at once, with no network call and no progress dialog.
                if (bill.findPLU(sPLU_ID)) {
                    showInfo(null);
                } else {
                    if (findPLUAsyncTask != null) {
                        findPLUAsyncTask.cancel(true);
                    }
                    findPLUAsyncTask = new FindPLUAsyncTask(sPLU_ID);
                    findPLUAsyncTask.execute();
                }
            }
        } catch (Exception e) {
            // A failure here, for example a missing input view, is shown as a toast and focus
            // leaves the input field.
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            ControlUtil.editTextLostFocus(txtInput);
        }
    }

    /**
     * Looks up a PLU record through the generic getData endpoint and then selects the bill line
     * with the same stock id and five attributes. It does not use the running flag, so it can
     * overlap with other actions.
     */
    private class FindPLUAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final String pluId;

        private FindPLUAsyncTask(String pluId) {
            this.pluId = pluId;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                String sURL = epbApplication.m_epbSetting.m_url + "getData";
                String query = "select * from PLUMASALL";
                // The query accepts rows for the user's org or with no org. Single quotes in the
                // org id and PLU id are doubled so they stay inside the SQL string literal, for
                // example O'B is sent as 'O''B'.
                String sSQL = query + " where (ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replaceAll("'", "''") + "'" +
                        " or ORG_ID is null)" +
                        " and PLU_ID = '" + pluId.replaceAll("'", "''") + "'";
                JSONObject root = new JSONObject();

                JSONObject data = new JSONObject();
                data.put("sql", sSQL);

                root.put("data", data);

                String stringResult = HttpClient.invoke(sURL, root.toString());

                if (stringResult != null && !EMPTY.equals(stringResult)) {
                    JSONObject jsonResult = new JSONObject(stringResult);
                    String status = EpbFunction.getString(jsonResult.getString("status"));
                    String message = EpbFunction.getString(jsonResult.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jsonResult;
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
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            EditText txtInput = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) return;
                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                if (!"S".equals(epbReturnObject.status)) {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG)
                            .show();
                    ControlUtil.editTextGetFocus(txtInput);
                } else {
                    // The reply is expected to carry data.item as an array; a missing data or item
                    // key throws and is handled by the catch below. Only the first row is used
                    // when several match.
                    JSONArray itemArray = ((JSONObject) epbReturnObject.object).getJSONObject("data").getJSONArray("item");
                    if (itemArray.length() < 1) {
                        String sMessage = getString(R.string.string_message_no_find_item);
                        Toast.makeText(getActivity(), sMessage, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        JSONObject item = itemArray.getJSONObject(0);
                        // optString returns "" for absent columns, so a record without attributes
                        // is matched against empty attribute values.
                        String sSTK_ID = item.optString("STK_ID", EMPTY);

                        String sSTKATTR1 = item.optString("STKATTR1", EMPTY);
                        String sSTKATTR2 = item.optString("STKATTR2", EMPTY);
                        String sSTKATTR3 = item.optString("STKATTR3", EMPTY);
                        String sSTKATTR4 = item.optString("STKATTR4", EMPTY);
                        String sSTKATTR5 = item.optString("STKATTR5", EMPTY);

                        // findSTK on the bill decides the match; when it returns false the user
                        // gets the no-match message and the current line stays as it was.
                        if (bill.findSTK(sSTK_ID, sSTKATTR1, sSTKATTR2, sSTKATTR3, sSTKATTR4, sSTKATTR5)) {
                            showInfo(null);
                        } else {
                            String sMessage = getString(R.string.string_message_no_match_item);
                            Toast.makeText(getActivity(), sMessage, Toast.LENGTH_LONG).show();
                            ControlUtil.editTextGetFocus(txtInput);
                        }
                    }
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                if (txtInput != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                // Re-enables the screen but leaves running alone, because findPLU never sets it.
                setEnablement(true);
            }
        }
    }

    /**
     * Creates an empty carton for the bill. It refuses while the newest carton has no lines or
     * every line is already fully packed. On success running stays set until CartonCreateAsyncTask
     * clears it.
     */
    private void cartonNew() {
        EditText txtPackQty = null;
        try {
            if (running) {
                return;
            }
            running = true;

            txtPackQty = (EditText) getActivity()
                    .findViewById(R.id.txtPACK_QTY);

            int size;
            if (bill != null) {
                size = bill.m_Carton_Mas_List.size();
                if (size > 0) {
                    // The newest carton is the last in the list; with three cartons the one at
                    // index 2 is checked.
                    HH7_CARTON_MAS mas = bill.m_Carton_Mas_List.get(size - 1);
                    if (mas.m_Carton_Line_List.size() <= 0) {
                        MessageUtil.showInfoMessage(getActivity(), "Last carton empty", txtPackQty);
                        running = false;
                        return;
                    }
                }

                // all starts true, so a bill with no lines also counts as fully packed and no
                // carton is created.
                boolean all = true;
                for (int i = 0, msize = bill.m_Line_List.size(); i < msize; i++) {
                    HH7_LINE line = bill.m_Line_List.get(i);
                    if (line.dSTK_QTY.compareTo(line.dSRC_STK_QTY) != 0) {
                        all = false;
                        break;
                    }
                }
                if (all) {
                    MessageUtil.showInfoMessage(getActivity(), "All item packed", txtPackQty);
                    running = false;
                    return;
                }
            }

            if (cartonCreateAsyncTask != null) {
                cartonCreateAsyncTask.cancel(true);
            }
            cartonCreateAsyncTask = new CartonCreateAsyncTask(bill);
            cartonCreateAsyncTask.execute();
        } catch (Exception e) {
            // Any exception here clears running, since no task was started to clear it later.
            MessageUtil.showInfoMessage(getActivity(), e.getMessage(), txtPackQty);
            running = false;
        }
    }

    /**
     * Asks the cartonCreate endpoint for a new carton. The bill's sREF1, sREF2 and sREF3 are sent
     * as PICKMAS_REC_KEY, SRC_CODE and SRC_LOC_ID. On success the reply's carton code and key
     * become a new HH7_CARTON_MAS that is added to the bill.
     */
    private class CartonCreateAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final HH7_MAS hh7MasBill;

        private CartonCreateAsyncTask(HH7_MAS hh7MasBill) {
            this.hh7MasBill = hh7MasBill;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                String sURL = epbApplication.m_epbSetting.m_url + "cartonCreate";
                JSONObject root = new JSONObject();

                JSONObject data = new JSONObject();
                data.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                data.put("HH7MAS_REC_KEY", hh7MasBill.sREC_KEY);
                data.put("PICKMAS_REC_KEY", hh7MasBill.sREF1);
                data.put("SRC_CODE", hh7MasBill.sREF2);
                data.put("SRC_LOC_ID", hh7MasBill.sREF3);
                data.put("SRC_REC_KEY", hh7MasBill.sSRC_REC_KEY);
                data.put("SRC_DOC_ID", hh7MasBill.sSRC_DOC_ID);
                root.put("data", data);

                String stringResult = HttpClient.invoke(sURL, root.toString());

                if (stringResult != null && !EMPTY.equals(stringResult)) {
                    JSONObject jsonResult = new JSONObject(stringResult);
                    String status = EpbFunction.getString(jsonResult.getString("status"));
                    String message = EpbFunction.getString(jsonResult.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jsonResult;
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
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            EditText txtPackQty = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) return;

                txtPackQty = (EditText) getActivity().findViewById(R.id.txtPACK_QTY);
                EditText txtCartonCode = (EditText) getActivity().findViewById(R.id.txtCARTON_CODE);

                if (!"S".equals(epbReturnObject.status)) {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG)
                            .show();
                    // On failure the screen is still redrawn so it shows the bill's unchanged
                    // state.
                    showInfo(null);
                    ControlUtil.editTextGetFocus(txtPackQty);
                } else {
                    JSONObject jsonObject = ((JSONObject) epbReturnObject.object).getJSONObject("data");
                    String sCARTON_CODE = jsonObject.optString("CARTON_CODE", EMPTY);
                    String sCARTON_REC_KEY = jsonObject.optString("CARTON_REC_KEY", EMPTY);
                    HH7_CARTON_MAS m_Carton_Mas = new HH7_CARTON_MAS();
                    // Both sREC_KEY and sCARTON_REC_KEY take the reply's CARTON_REC_KEY; a missing
                    // key leaves both as "".
                    m_Carton_Mas.sREC_KEY = sCARTON_REC_KEY;
                    m_Carton_Mas.sCARTON_CODE = sCARTON_CODE;
                    m_Carton_Mas.sCARTON_REC_KEY = sCARTON_REC_KEY;
                    m_Carton_Mas.sPICKMAS_REC_KEY = hh7MasBill.sREF1;
                    m_Carton_Mas.sSRC_CODE = hh7MasBill.sREF2;
                    m_Carton_Mas.sSRC_LOC_ID = hh7MasBill.sREF3;
                    m_Carton_Mas.sSRC_REC_KEY = hh7MasBill.sSRC_REC_KEY;
                    m_Carton_Mas.sSRC_DOC_ID = hh7MasBill.sSRC_DOC_ID;
                    // fCartonMas_AddToList on the bill adds the carton; showInfo then shows the
                    // new carton count and whatever carton is current.
                    bill.fCartonMas_AddToList(m_Carton_Mas);

                    showInfo(null);
                    ControlUtil.editTextGetFocus(txtPackQty);
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                if (txtPackQty != null) {
                    ControlUtil.editTextGetFocus(txtPackQty);
                }
            } finally {
                // Always clears running and re-enables, including the early return when the
                // fragment is detached.
                running = false;
                setEnablement(true);
            }
        }
    }

    /**
     * Opens the carton list for the bill when at least one carton exists. It does not check or set
     * running.
     */
    private void cartonMasHelp() {
        if (bill.m_Carton_Mas_List.size() <= 0) {
            Toast.makeText(getActivity(), "No carton", Toast.LENGTH_SHORT).show();
            return;
        }
        PickPackEditCartonMasFragment pickPackEditCartonMasFragment = PickPackEditCartonMasFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, bill);
        FragmentTransaction transaction = getActivity()
                .getFragmentManager()
                .beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.replace(R.id.pickpackActivityRelativeLayout, pickPackEditCartonMasFragment, "pickPackEditCartonMasFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Opens the lines of the bill's current carton. It needs at least one carton and a current
     * carton that holds lines, and passes both the bill and that carton to the child screen.
     */
    private void cartonLineHelp() {
        if (bill.m_Carton_Mas_List.size() <= 0) {
            Toast.makeText(getActivity(), "No carton", Toast.LENGTH_SHORT).show();
            return;
        }
        if (bill.m_Carton_Mas.m_Carton_Line_List.size() <= 0) {
            Toast.makeText(getActivity(), "No carton line", Toast.LENGTH_SHORT).show();
            return;
        }

        PickPackEditCartonLineFragment pickPackEditCartonLineFragment = PickPackEditCartonLineFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication, bill, bill.m_Carton_Mas);
        FragmentTransaction transaction = getActivity()
                .getFragmentManager()
                .beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.replace(R.id.pickpackActivityRelativeLayout, pickPackEditCartonLineFragment, "pickPackEditCartonLineFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Packs the typed quantity of the current line into the current carton. Every failed check
     * clears running and returns. If the current carton already holds a line for this item, that
     * line's quantity is increased; otherwise a new carton line is created. running is then
     * cleared by the task.
     */
    private void cartonPack() {
        if (running) {
            return;
        }
        running = true;

        EditText txtPackQty = (EditText) getActivity().findViewById(R.id.txtPACK_QTY);
        EditText txtCartonCode = null;

        HH7_CARTON_LINE hh7_carton_line = null;

        // With no lines there is nothing to pack; the method only refocuses the quantity field.
        if (bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtPackQty);
            running = false;
            return;
        }

        txtCartonCode = (EditText) getActivity().findViewById(R.id.txtCARTON_CODE);
        // The carton code shown on screen is used as the sign that a carton is selected; the
        // request itself uses bill.m_Carton_Mas.
        String sCartonCode = txtCartonCode.getText().toString();
        if (EMPTY.equals(sCartonCode)) {
            String sMessage = getString(R.string.string_message_no_carton);
            MessageUtil.showInfoMessage(getActivity(), sMessage, txtPackQty);
            ControlUtil.editTextGetFocus(txtPackQty);
            running = false;
            return;
        }

        String sPackQty = txtPackQty.getText().toString().trim();
        if (EMPTY.equals(sPackQty)) {
            String sMessage = getString(R.string.string_message_input_qty);
            MessageUtil.showInfoMessage(getActivity(), sMessage, txtPackQty);
            running = false;
            return;
        }
        // Input at or beyond EpbConstant.QTY_MAX_LENGTH characters is rejected before parsing,
        // which keeps very long strings away from the BigDecimal parser.
        if (sPackQty.length() >= EpbConstant.QTY_MAX_LENGTH) {
            String sMessage = getString(R.string.string_message_number_too_large);
            MessageUtil.showInfoMessage(getActivity(), sMessage, txtPackQty);
            running = false;
            return;
        }
        BigDecimal STK_QTY = BigDecimal.ZERO;
        try {
            // BigDecimal accepts forms such as "2.5" or "1e3" (1000) but rejects "1,5" or letters,
            // which give the correct-number message.
            STK_QTY = new BigDecimal(sPackQty);
        } catch (Exception e) {
            String sMessage = getString(R.string.string_message_correct_number);
            MessageUtil.showInfoMessage(getActivity(), sMessage, txtPackQty);
            running = false;
            return;
        }

        // Only negative values are rejected, so a quantity of 0 passes and is sent to the server.
        if (STK_QTY.compareTo(BigDecimal.ZERO) < 0) {
            String sMessage = getString(R.string.string_message_qty_zero);
            MessageUtil.showInfoMessage(getActivity(), sMessage, txtPackQty);
            running = false;
            return;
        }
        if (STK_QTY.compareTo(EpbConstant.QTY_MAX_VALUE) > 0) {
            String sMessage = getString(R.string.string_message_number_too_large);
            MessageUtil.showInfoMessage(getActivity(), sMessage, txtPackQty);
            running = false;
            return;
        }

        // Packed plus new must not exceed the source quantity: with 10 ordered and 7 packed, 3 is
        // accepted (sum 10) and 4 is rejected with the message ending " [10]".
        BigDecimal SUM_STK_QTY = STK_QTY.add(bill.m_Line.dSTK_QTY);
        if (SUM_STK_QTY.compareTo(bill.m_Line.dSRC_STK_QTY) > 0) {
            String sMessage = getString(R.string.string_message_over_qty) + " [" + bill.m_Line.dSRC_STK_QTY + "]";
            MessageUtil.showInfoMessage(getActivity(), sMessage, txtPackQty);
            running = false;
            return;
        }

        // an existing carton line for the current item is updated instead of creating a new one
        boolean updateFlg = false;
        // Searches the current carton's lines for one whose sHH7LINE_REC_KEY equals the current
        // line's record key; the first match is the one updated.
        int size = bill.m_Carton_Mas.m_Carton_Line_List.size();
        for (int i = 0; i < size; i++) {
            HH7_CARTON_LINE temp = (HH7_CARTON_LINE) bill.m_Carton_Mas.m_Carton_Line_List.get(i);
            if (temp.sHH7LINE_REC_KEY.equals(bill.m_Line.sREC_KEY)) {
                updateFlg = true;
                hh7_carton_line = temp;
                break;
            }
        }

        // Starting either task cancels an earlier one of the same kind; running stays set until
        // the started task finishes.
        if (updateFlg) {
            if (cartonPackModifyAsyncTask != null) {
                cartonPackModifyAsyncTask.cancel(true);
            }
            cartonPackModifyAsyncTask = new CartonPackModifyAsyncTask(bill, hh7_carton_line, STK_QTY);
            cartonPackModifyAsyncTask.execute();
        } else {
            if (cartonPackCreateAsyncTask != null) {
                cartonPackCreateAsyncTask.cancel(true);
            }
            cartonPackCreateAsyncTask = new CartonPackCreateAsyncTask(bill, STK_QTY);
            cartonPackCreateAsyncTask.execute();
        }
    }

    /**
     * Creates a new carton line through the cartonPack endpoint, linking the current line (MAIN,
     * HH7LINE and PICKLINE keys) to the current carton's record key. On success it adds the line
     * locally and raises the line's packed quantity.
     */
    private class CartonPackCreateAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final HH7_MAS hh7MasBill;
        private final BigDecimal packQty;

        private CartonPackCreateAsyncTask(HH7_MAS hh7MasBill, BigDecimal packQty) {
            this.hh7MasBill = hh7MasBill;
            this.packQty = packQty;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                String sURL = epbApplication.m_epbSetting.m_url + "cartonPack";
                JSONObject root = new JSONObject();
                JSONObject data = new JSONObject();

                data.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);

                data.put("MAIN_REC_KEY", hh7MasBill.m_Line.sMAIN_REC_KEY);
                // MAS_REC_KEY is the current carton's sREC_KEY, which CartonCreateAsyncTask filled
                // from CARTON_REC_KEY.
                data.put("MAS_REC_KEY", hh7MasBill.m_Carton_Mas.sREC_KEY);

                data.put("HH7LINE_REC_KEY", hh7MasBill.m_Line.sREC_KEY);
                data.put("PICKLINE_REC_KEY", hh7MasBill.m_Line.sSRC_REC_KEY);
                data.put("PLU_ID", hh7MasBill.m_Line.sPLU_ID);
                data.put("STK_ID", hh7MasBill.m_Line.sSTK_ID);
                data.put("NAME", hh7MasBill.m_Line.sNAME);
                data.put("MODEL", hh7MasBill.m_Line.sMODEL);
                data.put("STK_QTY", packQty);
                data.put("UOM_ID", hh7MasBill.m_Line.sUOM_ID);
                data.put("UOM_ID_NAME", hh7MasBill.m_Line.sUOM_ID_NAME);
                data.put("STKATTR1", hh7MasBill.m_Line.sSTKATTR1);
                data.put("STKATTR2", hh7MasBill.m_Line.sSTKATTR2);
                data.put("STKATTR3", hh7MasBill.m_Line.sSTKATTR3);
                data.put("STKATTR4", hh7MasBill.m_Line.sSTKATTR4);
                data.put("STKATTR5", hh7MasBill.m_Line.sSTKATTR5);
                root.put("data", data);

                String stringResult = HttpClient.invoke(sURL, root.toString());

                if (stringResult != null && !EMPTY.equals(stringResult)) {
                    JSONObject jsonResult = new JSONObject(stringResult);
                    String status = EpbFunction.getString(jsonResult.getString("status"));
                    String message = EpbFunction.getString(jsonResult.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jsonResult;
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
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            EditText txtPackQty = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) return;

                txtPackQty = (EditText) getActivity().findViewById(R.id.txtPACK_QTY);
                EditText txtCartonCode = (EditText) getActivity().findViewById(R.id.txtCARTON_CODE);

                if (!"S".equals(epbReturnObject.status)) {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG)
                            .show();
                    showInfo(null);
                    ControlUtil.editTextGetFocus(txtPackQty);
                } else {
                    JSONObject jsonObject = ((JSONObject) epbReturnObject.object).getJSONObject("data");
                    // The new carton line's record key comes from the reply's data.REC_KEY; the
                    // other fields are copied from the current line, so the local copy matches
                    // what was sent.
                    String sREC_KEY = jsonObject.optString("REC_KEY", EMPTY);

                    HH7_CARTON_LINE m_Carton_Line = new HH7_CARTON_LINE();
                    m_Carton_Line.sREC_KEY = sREC_KEY;
                    m_Carton_Line.sPICKLINE_REC_KEY = hh7MasBill.m_Line.sSRC_REC_KEY;
                    m_Carton_Line.sHH7LINE_REC_KEY = hh7MasBill.m_Line.sREC_KEY;
                    m_Carton_Line.sPLU_ID = hh7MasBill.m_Line.sPLU_ID;
                    m_Carton_Line.sSTK_ID = hh7MasBill.m_Line.sSTK_ID;
                    m_Carton_Line.sNAME = hh7MasBill.m_Line.sNAME;
                    m_Carton_Line.sMODEL = hh7MasBill.m_Line.sMODEL;

                    m_Carton_Line.dSTK_QTY = packQty;

                    m_Carton_Line.sUOM_ID = hh7MasBill.m_Line.sUOM_ID;
                    m_Carton_Line.sUOM_ID_NAME = hh7MasBill.m_Line.sUOM_ID_NAME;
                    m_Carton_Line.sSTKATTR1 = hh7MasBill.m_Line.sSTKATTR1;
                    m_Carton_Line.sSTKATTR2 = hh7MasBill.m_Line.sSTKATTR2;
                    m_Carton_Line.sSTKATTR3 = hh7MasBill.m_Line.sSTKATTR3;
                    m_Carton_Line.sSTKATTR4 = hh7MasBill.m_Line.sSTKATTR4;
                    m_Carton_Line.sSTKATTR5 = hh7MasBill.m_Line.sSTKATTR5;
                    bill.m_Carton_Mas.fCartonLine_AddToList(m_Carton_Line);
                    // Raises the line's packed quantity before fCalulate so the bill totals
                    // include it; with 7 packed and 3 added the line reaches 10 of 10 and the
                    // redraw turns the background green.
                    bill.m_Line.dSTK_QTY = bill.m_Line.dSTK_QTY.add(packQty);
                    bill.fCalulate();
                    showInfo(null);
                    // The quantity field is cleared only after a successful pack, so after a
                    // failure the user can resubmit the same value.
                    txtPackQty.setText(EMPTY);
                    ControlUtil.editTextGetFocus(txtPackQty);
                    running = false;
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                if (txtPackQty != null) {
                    ControlUtil.editTextGetFocus(txtPackQty);
                }
                running = false;
            } finally {
                setEnablement(true);
                running = false;
            }
        }
    }

    /**
     * Adds packQty to an existing carton line through the generic executes endpoint, which runs
     * two update statements: one on the HH7_LINE row of the current line and one on the matched
     * HH7_CARTON_LINE row. On success the same addition is made to the local line and carton line.
     */
    private class CartonPackModifyAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final HH7_MAS hh7MasBill;
        private final HH7_CARTON_LINE hh7_carton_line;
        private final BigDecimal packQty;

        private CartonPackModifyAsyncTask(HH7_MAS hh7MasBill, HH7_CARTON_LINE hh7_carton_line, BigDecimal packQty) {
            this.hh7MasBill = hh7MasBill;
            this.hh7_carton_line = hh7_carton_line;
            this.packQty = packQty;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                String sURL = epbApplication.m_epbSetting.m_url + "executes";

                String[] arrString = new String[2];
                // Both updates add rather than set, so a packed 4 plus 2 becomes 6 in both tables;
                // the record keys are appended as they are, without quotes.
                arrString[0] = "update HH7_LINE set STK_QTY = STK_QTY + " + packQty.toString() + " where REC_KEY = " + hh7MasBill.m_Line.sREC_KEY;
                arrString[1] = "update HH7_CARTON_LINE set STK_QTY = STK_QTY + " + packQty.toString() + " where REC_KEY = " + hh7_carton_line.sREC_KEY;

                JSONObject root = new JSONObject();

                JSONObject data = new JSONObject();

                JSONArray sqls = new JSONArray();
                // Each statement is sent with its 1-based position as "index", so the two updates
                // go as entries 1 and 2.
                for (int i = 0, length = 2; i < length; i++) {
                    JSONObject object = new JSONObject();
                    object.put("sql", arrString[i]);
                    object.put("index", i + 1);
                    sqls.put(object);
                }
                data.put("sqls", sqls);
                root.put("data", data);

                String stringResult = HttpClient.invoke(sURL, root.toString());

                if (stringResult != null && !EMPTY.equals(stringResult)) {
                    JSONObject jsonResult = new JSONObject(stringResult);
                    String status = EpbFunction.getString(jsonResult.getString("status"));
                    String message = EpbFunction.getString(jsonResult.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jsonResult;
                    return epbReturnObject;
                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = "No get return value";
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
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            // The outer try/finally re-enables the screen and clears running even on the early
            // return when the fragment is detached; the inner catch turns any error into a toast.
            try {
                EditText txtPackQty = null;
                try {
                    ProgressDialogUtil.dismissProgressDialog();
                    if (getActivity() == null) return;
                    txtPackQty = (EditText) getActivity().findViewById(R.id.txtPACK_QTY);
                    if (!"S".equals(epbReturnObject.status)) {
                        Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG)
                                .show();
                        showInfo(null);
                        ControlUtil.editTextGetFocus(txtPackQty);
                        running = false;
                    } else {
                        // Mirrors the two server updates locally: with line and carton line both
                        // at 4 and a pack of 2, both become 6 before fCalulate recomputes the bill
                        // totals.
                        hh7MasBill.m_Line.dSTK_QTY = hh7MasBill.m_Line.dSTK_QTY.add(packQty);
                        hh7_carton_line.dSTK_QTY = hh7_carton_line.dSTK_QTY.add(packQty);
                        bill.fCalulate();
                        showInfo(null);
                        txtPackQty.setText(EMPTY);
                        ControlUtil.editTextGetFocus(txtPackQty);
                        running = false;
                    }
                } catch (Exception e) {
                    ProgressDialogUtil.dismissProgressDialog();
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                    if (txtPackQty != null) {
                        ControlUtil.editTextGetFocus(txtPackQty);
                    }
                    running = false;
                }
            } finally {
                setEnablement(true);
                running = false;
            }
        }
    }

    /**
     * Opens the packed-detail screen with this fragment as callback, but first refuses while the
     * newest carton has no lines.
     */
    private void cartonPackDetail() {
        EditText txtPackQty = (EditText) getActivity().findViewById(R.id.txtPACK_QTY);
        int size = bill.m_Carton_Mas_List.size();
        if (size > 0) {
            HH7_CARTON_MAS mas = bill.m_Carton_Mas_List.get(size - 1);
            if (mas.m_Carton_Line_List.size() <= 0) {
                MessageUtil.showInfoMessage(getActivity(), "Last carton empty", txtPackQty);
                running = false;
                return;
            }
        }
        PickPackEditDetailFragment pickPackEditDetailFragment = PickPackEditDetailFragment.newInstance(sAPP_CODE, sHH_TYPE, this, epbApplication, bill);
        FragmentTransaction transaction = getActivity()
                .getFragmentManager()
                .beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.replace(R.id.pickpackActivityRelativeLayout, pickPackEditDetailFragment, "packDetailFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Asks for confirmation before packing the whole remaining quantity into new cartons; Yes
     * calls cartonNewPack(true), which applies the running guard itself, and No only closes the
     * dialog.
     */
    private void cartonNewPackAll() {
        String sTitle = getString(R.string.string_information);
        String sMessage = getString(R.string.string_message_want_packall);
        String sYes = getString(R.string.string_yes);
        String sNo = getString(R.string.string_no);

        new AlertDialog.Builder(getActivity())
                .setTitle(sTitle)
                .setMessage(sMessage)
                .setIcon(R.drawable.question)
                .setPositiveButton(sYes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        cartonNewPack(true);
                    }
                })
                .setNegativeButton(sNo, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }


    /**
     * Packs the typed quantity into a new carton without a confirmation dialog.
     */
    private void cartonNewPackOne() {
        cartonNewPack(false);
    }

    /**
     * Combines carton creation and packing. It runs the same checks as cartonNew (newest carton
     * not empty, not all packed) and then the quantity checks from cartonPack, including the
     * over-quantity check on the typed value even in pack-all mode. The request carries both the
     * typed quantity and the total to pack; the server's reply decides how many cartons are made
     * and what each holds.
     */
    private void cartonNewPack(boolean packAll) {
        EditText txtPackQty = null;
        try {
            if (running) {
                return;
            }
            running = true;

            txtPackQty = (EditText) getActivity()
                    .findViewById(R.id.txtPACK_QTY);

            int size;
            if (bill != null) {
                size = bill.m_Carton_Mas_List.size();
                if (size > 0) {
                    HH7_CARTON_MAS mas = bill.m_Carton_Mas_List.get(size - 1);
                    if (mas.m_Carton_Line_List.size() <= 0) {
                        MessageUtil.showInfoMessage(getActivity(), "Last carton empty", txtPackQty);
                        running = false;
                        return;
                    }
                }

                boolean all = true;
                for (int i = 0, msize = bill.m_Line_List.size(); i < msize; i++) {
                    HH7_LINE line = bill.m_Line_List.get(i);
                    if (line.dSTK_QTY.compareTo(line.dSRC_STK_QTY) != 0) {
                        all = false;
                        break;
                    }
                }
                if (all) {
                    MessageUtil.showInfoMessage(getActivity(), "All item packed", txtPackQty);
                    running = false;
                    return;
                }
            }

            String sPackQty = txtPackQty.getText().toString().trim();
            if (EMPTY.equals(sPackQty)) {
                String sMessage = getString(R.string.string_message_input_qty);
                MessageUtil.showInfoMessage(getActivity(), sMessage, txtPackQty);
                running = false;
                return;
            }
            if (sPackQty.length() >= EpbConstant.QTY_MAX_LENGTH) {
                String sMessage = getString(R.string.string_message_number_too_large);
                MessageUtil.showInfoMessage(getActivity(), sMessage, txtPackQty);
                running = false;
                return;
            }
            BigDecimal STK_QTY = BigDecimal.ZERO;
            try {
                STK_QTY = new BigDecimal(sPackQty);
            } catch (Exception e) {
                String sMessage = getString(R.string.string_message_correct_number);
                MessageUtil.showInfoMessage(getActivity(), sMessage, txtPackQty);
                running = false;
                return;
            }

            if (STK_QTY.compareTo(BigDecimal.ZERO) < 0) {
                String sMessage = getString(R.string.string_message_qty_zero);
                MessageUtil.showInfoMessage(getActivity(), sMessage, txtPackQty);
                running = false;
                return;
            }
            if (STK_QTY.compareTo(EpbConstant.QTY_MAX_VALUE) > 0) {
                String sMessage = getString(R.string.string_message_number_too_large);
                MessageUtil.showInfoMessage(getActivity(), sMessage, txtPackQty);
                running = false;
                return;
            }

            BigDecimal SUM_STK_QTY = STK_QTY.add(bill.m_Line.dSTK_QTY);
            if (SUM_STK_QTY.compareTo(bill.m_Line.dSRC_STK_QTY) > 0) {
                String sMessage = getString(R.string.string_message_over_qty) + " [" + bill.m_Line.dSRC_STK_QTY + "]";
                MessageUtil.showInfoMessage(getActivity(), sMessage, txtPackQty);
                running = false;
                return;
            }

            // packing all takes the whole remaining quantity of the line
            BigDecimal STK_QTY_TOTAL = packAll ? bill.m_Line.dSRC_STK_QTY.subtract(bill.m_Line.dSTK_QTY) : STK_QTY;

            if (cartonCreatePackAsyncTask != null) {
                cartonCreatePackAsyncTask.cancel(true);
            }
            cartonCreatePackAsyncTask = new CartonCreatePackAsyncTask(bill, STK_QTY_TOTAL, STK_QTY);
            cartonCreatePackAsyncTask.execute();
        } catch (Exception e) {
            // An exception before the task starts clears running here; once the task starts, its
            // finally block clears it.
            MessageUtil.showInfoMessage(getActivity(), e.getMessage(), txtPackQty);
            running = false;
        }
    }

    /**
     * Calls cartonCreatePack with the bill's keys and the current line's fields. The reply's
     * data.CARTONS array lists each new carton with its code and key and the record key and
     * quantity of the carton line created in it; each one is added to the bill in turn.
     */
    private class CartonCreatePackAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final HH7_MAS hh7MasBill;
        private final BigDecimal STK_QTY;
        private final BigDecimal STK_QTY_TOTAL;

        private CartonCreatePackAsyncTask(HH7_MAS hh7MasBill, BigDecimal STK_QTY_TOTAL, BigDecimal STK_QTY) {
            this.hh7MasBill = hh7MasBill;
            this.STK_QTY = STK_QTY;
            this.STK_QTY_TOTAL = STK_QTY_TOTAL;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                String sURL = epbApplication.m_epbSetting.m_url + "cartonCreatePack";
                JSONObject root = new JSONObject();
                JSONObject data = new JSONObject();

                data.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);

                data.put("HH7MAS_REC_KEY", hh7MasBill.sREC_KEY);
                data.put("PICKMAS_REC_KEY", hh7MasBill.sREF1);
                data.put("SRC_CODE", hh7MasBill.sREF2);
                data.put("SRC_LOC_ID", hh7MasBill.sREF3);
                data.put("SRC_REC_KEY", hh7MasBill.sSRC_REC_KEY);
                data.put("SRC_DOC_ID", hh7MasBill.sSRC_DOC_ID);

                data.put("MAIN_REC_KEY", hh7MasBill.m_Line.sMAIN_REC_KEY);

                data.put("HH7LINE_REC_KEY", hh7MasBill.m_Line.sREC_KEY);
                data.put("PICKLINE_REC_KEY", hh7MasBill.m_Line.sSRC_REC_KEY);
                data.put("PLU_ID", hh7MasBill.m_Line.sPLU_ID);
                data.put("STK_ID", hh7MasBill.m_Line.sSTK_ID);
                data.put("NAME", hh7MasBill.m_Line.sNAME);
                data.put("MODEL", hh7MasBill.m_Line.sMODEL);
                data.put("STK_QTY_TOTAL", STK_QTY_TOTAL);
                data.put("STK_QTY", STK_QTY);
                data.put("UOM_ID", hh7MasBill.m_Line.sUOM_ID);
                data.put("UOM_ID_NAME", hh7MasBill.m_Line.sUOM_ID_NAME);
                data.put("STKATTR1", hh7MasBill.m_Line.sSTKATTR1);
                data.put("STKATTR2", hh7MasBill.m_Line.sSTKATTR2);
                data.put("STKATTR3", hh7MasBill.m_Line.sSTKATTR3);
                data.put("STKATTR4", hh7MasBill.m_Line.sSTKATTR4);
                data.put("STKATTR5", hh7MasBill.m_Line.sSTKATTR5);
                root.put("data", data);

                String stringResult = HttpClient.invoke(sURL, root.toString());

                if (stringResult != null && !EMPTY.equals(stringResult)) {
                    JSONObject jsonResult = new JSONObject(stringResult);
                    String status = EpbFunction.getString(jsonResult.getString("status"));
                    String message = EpbFunction.getString(jsonResult.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jsonResult;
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
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            EditText txtPackQty = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) return;
                txtPackQty = (EditText) getActivity().findViewById(R.id.txtPACK_QTY);
                EditText txtCartonCode = (EditText) getActivity().findViewById(R.id.txtCARTON_CODE);
                if (!"S".equals(epbReturnObject.status)) {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG)
                            .show();
                    showInfo(null);
                    ControlUtil.editTextGetFocus(txtPackQty);
                } else {
                    JSONObject jsonResult = ((JSONObject) epbReturnObject.object).getJSONObject("data");

                    JSONArray CartonsArray = jsonResult.getJSONArray("CARTONS");
                    for (int cartonIndex = 0, cartonCount = CartonsArray.length(); cartonIndex < cartonCount; cartonIndex++) {
                        JSONObject jsonObject = CartonsArray.getJSONObject(cartonIndex);
                        String sCARTON_CODE = jsonObject.optString("CARTON_CODE", EMPTY);
                        String sCARTON_REC_KEY = jsonObject.optString("CARTON_REC_KEY", EMPTY);
                        HH7_CARTON_MAS m_Carton_Mas = new HH7_CARTON_MAS();
                        m_Carton_Mas.sREC_KEY = sCARTON_REC_KEY;
                        m_Carton_Mas.sCARTON_CODE = sCARTON_CODE;
                        m_Carton_Mas.sCARTON_REC_KEY = sCARTON_REC_KEY;
                        m_Carton_Mas.sPICKMAS_REC_KEY = hh7MasBill.sREF1;
                        m_Carton_Mas.sSRC_CODE = hh7MasBill.sREF2;
                        m_Carton_Mas.sSRC_LOC_ID = hh7MasBill.sREF3;
                        m_Carton_Mas.sSRC_REC_KEY = hh7MasBill.sSRC_REC_KEY;
                        m_Carton_Mas.sSRC_DOC_ID = hh7MasBill.sSRC_DOC_ID;
                        // Each carton is added to the bill before its line, and the line is then
                        // appended to whatever bill.m_Carton_Mas is after that add.
                        bill.fCartonMas_AddToList(m_Carton_Mas);

                        String sREC_KEY = jsonObject.optString("REC_KEY", EMPTY);
                        String sSTK_QTY = jsonObject.optString("STK_QTY", EMPTY);
                        // The quantity is taken from the reply, not from the request; a missing or
                        // non-numeric STK_QTY throws here and the catch below shows the message,
                        // while cartons handled in earlier loop passes stay in the bill.
                        BigDecimal STK_QTY = new BigDecimal(sSTK_QTY);

                        HH7_CARTON_LINE m_Carton_Line = new HH7_CARTON_LINE();
                        m_Carton_Line.sREC_KEY = sREC_KEY;
                        m_Carton_Line.sPICKLINE_REC_KEY = hh7MasBill.m_Line.sSRC_REC_KEY;
                        m_Carton_Line.sHH7LINE_REC_KEY = hh7MasBill.m_Line.sREC_KEY;
                        m_Carton_Line.sPLU_ID = hh7MasBill.m_Line.sPLU_ID;
                        m_Carton_Line.sSTK_ID = hh7MasBill.m_Line.sSTK_ID;
                        m_Carton_Line.sNAME = hh7MasBill.m_Line.sNAME;
                        m_Carton_Line.sMODEL = hh7MasBill.m_Line.sMODEL;

                        m_Carton_Line.dSTK_QTY = STK_QTY;

                        m_Carton_Line.sUOM_ID = hh7MasBill.m_Line.sUOM_ID;
                        m_Carton_Line.sUOM_ID_NAME = hh7MasBill.m_Line.sUOM_ID_NAME;
                        m_Carton_Line.sSTKATTR1 = hh7MasBill.m_Line.sSTKATTR1;
                        m_Carton_Line.sSTKATTR2 = hh7MasBill.m_Line.sSTKATTR2;
                        m_Carton_Line.sSTKATTR3 = hh7MasBill.m_Line.sSTKATTR3;
                        m_Carton_Line.sSTKATTR4 = hh7MasBill.m_Line.sSTKATTR4;
                        m_Carton_Line.sSTKATTR5 = hh7MasBill.m_Line.sSTKATTR5;
                        bill.m_Carton_Mas.fCartonLine_AddToList(m_Carton_Line);
                        // Packed quantity builds up across the loop: two cartons holding 4 and 2
                        // raise the current line by 6.
                        bill.m_Line.dSTK_QTY = bill.m_Line.dSTK_QTY.add(m_Carton_Line.dSTK_QTY);
                    }

                    // Totals are recomputed once after all cartons are applied, then the quantity
                    // field is cleared for the next entry.
                    bill.fCalulate();
                    showInfo(null);
                    txtPackQty.setText(EMPTY);
                    ControlUtil.editTextGetFocus(txtPackQty);
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                if (txtPackQty != null) {
                    ControlUtil.editTextGetFocus(txtPackQty);
                }
            } finally {
                running = false;
                setEnablement(true);
            }
        }
    }

    /**
     * Asks to undo the bill's packing; the running guard works as in complete, cleared by No,
     * cancel, or UndoAsyncTask's finally block.
     */
    private void undo() {
        if (running) {
            return;
        }
        running = true;

        String sTitle = getString(R.string.string_information);
        String sMessage = getString(R.string.string_message_want_undo);
        String sYes = getString(R.string.string_yes);
        String sNo = getString(R.string.string_no);

        new AlertDialog.Builder(getActivity())
                .setTitle(sTitle)
                .setMessage(sMessage)
                .setIcon(R.drawable.question)
                .setPositiveButton(sYes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        if (undoAsyncTask != null) {
                            undoAsyncTask.cancel(true);
                        }
                        // Any earlier undo task is cancelled so only the latest reply is handled.
                        undoAsyncTask = new UndoAsyncTask(bill);
                        undoAsyncTask.execute();
                    }
                })
                .setNegativeButton(sNo, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        running = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        running = false;
                    }
                })
                .create()
                .show();
    }

    /**
     * Sends an UNDO_HH7PICKPACK request for the bill to the same completeHH7B endpoint used by
     * completion, with only record key, app code and user. On success it leaves this screen; the
     * local bill is not changed here.
     */
    private class UndoAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final HH7_MAS hh7MasBill;

        private UndoAsyncTask(HH7_MAS hh7MasBill) {
            this.hh7MasBill = hh7MasBill;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                String sURL = epbApplication.m_epbSetting.m_url + "completeHH7B";
                JSONObject root = new JSONObject();

                JSONObject data = new JSONObject();

                data.put("type", "UNDO_HH7PICKPACK");

                data.put("recKey", hh7MasBill.sREC_KEY);
                data.put("appCode", hh7MasBill.sAPP_CODE);

                data.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                root.put("data", data);

                String stringResult = HttpClient.invoke(sURL, root.toString());

                if (stringResult != null && !EMPTY.equals(stringResult)) {
                    JSONObject jsonResult = new JSONObject(stringResult);
                    String status = EpbFunction.getString(jsonResult.getString("status"));
                    String message = EpbFunction.getString(jsonResult.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jsonResult;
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
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            EditText txtInput = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) return;
                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                if (!"S".equals(epbReturnObject.status)) {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    showInfo(null);
                    ControlUtil.editTextGetFocus(txtInput);
                } else {
                    String sMessage = getString(R.string.string_success);
                    Toast.makeText(getActivity(), sMessage, Toast.LENGTH_LONG).show();
                    // Pops this screen after a successful undo, so the screen below it is shown
                    // next.
                    getActivity().getFragmentManager().popBackStack();
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                if (txtInput != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                // Clears running in all cases, including the early return when the fragment is
                // detached.
                setEnablement(true);
                running = false;
            }
        }
    }

    /**
     * Public entry point for key events passed in from outside, since a Fragment does not receive
     * onKeyDown itself. F1 moves to the previous line and F2 to the next; other keys and null
     * events are ignored.
     */
    public void onKeyDown(int keyCode, KeyEvent event) {
        if (event != null && keyCode == KeyEvent.KEYCODE_F1) {
            previous();
        } else if (event != null && keyCode == KeyEvent.KEYCODE_F2) {
            next();
        }
    }

    /**
     * Replaces the screen with a StringFragment showing the given text and adds it to the back
     * stack, so Back returns here.
     */
    private void showString(String sString) {
        StringFragment stringFragment = StringFragment.newInstance(epbApplication, sString);
        FragmentTransaction transaction = getActivity()
                .getFragmentManager()
                .beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.replace(R.id.pickpackActivityRelativeLayout, stringFragment, "stringFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void setEnablement(boolean enabled) {
    }

    /**
     * Contract the hosting activity must implement; onAttach checks it and onButtonPressed calls
     * it.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
