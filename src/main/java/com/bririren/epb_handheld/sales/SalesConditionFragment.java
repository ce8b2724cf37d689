/*
 * Edits the header of a sales bill and submits it to the server, either saving it or generating a
 * target document from it. All edits go to destBill, a head copy built from srcBill by
 * HH_SALE_MAS.cloneHead. The picker buttons swap in a LovFragment, and the selection comes back
 * through onLovComplete. Picking a customer runs CustInfoAsyncTask, which fills in the delivery
 * address and payment term. Save and OK check the bill, ask for confirmation and send destBill
 * through CompleteAsyncTask. A successful save copies the header back into srcBill, and a
 * successful OK pops this screen and calls backInterface.onBack.
 */
package com.bririren.epb_handheld.sales;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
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
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.BackInterface;
import com.bririren.epb_handheld.common.ControlUtil;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.MessageUtil;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.epbapp.EpbApplication;
import com.bririren.epb_handheld.haemail.HaEmailActivity;
import com.bririren.epb_handheld.lov.LovFragment;
import com.bririren.epb_handheld.lov.LovInterface;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own click and editor listener, and as the LovInterface receiver for every
 * LovFragment it opens. The view is rebuilt from destBill each time it returns from the back
 * stack, so destBill, not the widgets, holds the current state.
 */
public class SalesConditionFragment extends Fragment implements
        View.OnClickListener, TextView.OnEditorActionListener, LovInterface {

    /**
     * Set in onAttach from the host activity and cleared in onDetach.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * sAPP_CODE is sent as APP_CODE in the complete request, and both values are forwarded to
     * SalesAddressFragment.
     */
    private String sHH_TYPE = "", sAPP_CODE = "";
    private BackInterface backInterface;
    private EpbApplication epbApplication;
    /**
     * Each task handle is kept so that starting a new request of the same kind first cancels the
     * one still running. A cancelled AsyncTask does not deliver onPostExecute, so a stale result
     * never overwrites a newer one.
     */
    private FindAsyncTask findCustAsyncTask = null;
    private CompleteAsyncTask completeAsyncTask = null;
    private CustInfoAsyncTask custInfoAsyncTask = null;
    /**
     * srcBill is the caller's bill. It is read for validation and written only after a successful
     * SAVE2. destBill is the working copy that every control and request uses.
     */
    private HH_SALE_MAS srcBill, destBill;

    /**
     * An empty public constructor lets the framework re-create the fragment; the state then comes
     * back from the arguments in onCreate.
     */
    public SalesConditionFragment() {
    }

    /**
     * The only way to build a usable instance. It assigns the fields directly and also stores the
     * same values in the argument bundle, so onCreate can restore them. backInterface must be a
     * Fragment, because the cast to Fragment for setTargetFragment throws ClassCastException
     * otherwise.
     */
    public static SalesConditionFragment newInstance(String APP_CODE, String HH_TYPE,
                                                     BackInterface backInterface, EpbApplication epbApplication,
                                                     HH_SALE_MAS srcBill) {
        SalesConditionFragment fragment = new SalesConditionFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        // The target fragment is how onCreate gets backInterface back, since an interface
        // reference cannot go into the bundle.
        fragment.setTargetFragment((Fragment) backInterface, 0);
        fragment.sAPP_CODE = APP_CODE;
        fragment.sHH_TYPE = HH_TYPE;
        fragment.backInterface = backInterface;
        fragment.srcBill = srcBill;
        fragment.epbApplication = epbApplication;
        // destBill is derived once, here, so the edits made while this screen is open never touch
        // srcBill until a save succeeds.
        fragment.destBill = HH_SALE_MAS.cloneHead(srcBill);
        // The keys written here must match the getString and getSerializable keys read in
        // onCreate.
        args.putString("APP_CODE", APP_CODE);
        args.putString("HH_TYPE", HH_TYPE);
        args.putSerializable("SRC_BILL", srcBill);
        args.putSerializable("DEST_BILL", fragment.destBill);
        return fragment;
    }

    /**
     * Restores every field from the arguments and the target fragment, overwriting the direct
     * assignments made in newInstance. This way both a fresh instance and a re-created one read
     * the same source.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        epbApplication = (EpbApplication) getActivity().getApplication();
        // Null when no target fragment was set, and the OK handler in CompleteAsyncTask checks for
        // that before calling onBack.
        backInterface = (BackInterface) getTargetFragment();
        sAPP_CODE = getArguments().getString("APP_CODE");
        sHH_TYPE = getArguments().getString("HH_TYPE");
        srcBill = (HH_SALE_MAS) getArguments().getSerializable("SRC_BILL");
        destBill = (HH_SALE_MAS) getArguments().getSerializable("DEST_BILL");
    }

    /**
     * Runs again each time this fragment comes back from the back stack after a LovFragment or
     * SalesAddressFragment. Every field is therefore re-read from destBill, and that is how picker
     * selections, which only update destBill, become visible.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        epbApplication = (EpbApplication) getActivity().getApplication();

        String sDLY_DATE;
        View rootView = inflater.inflate(R.layout.sales_fragment_condition,
                container, false);
        //Target Location
        final EditText txtTAR_LOC_ID = (EditText) rootView.findViewById(R.id.txtTAR_LOC_ID);
        // The ID and name boxes are passed to setEditTextEnable with false, and their text comes
        // only from destBill. Their values change through the picker buttons and onLovComplete,
        // not by typing.
        ControlUtil.setEditTextEnable(txtTAR_LOC_ID, false);
        // setText is posted, so it runs on the UI thread after onCreateView has returned and the
        // view is in place. It reads destBill at that moment, not at inflation time.
        txtTAR_LOC_ID.post(new Runnable() {
            public void run() {
                txtTAR_LOC_ID.setText(destBill.sTAR_LOC_ID);
            }
        });
        final EditText txtTAR_LOC_NAME = (EditText) rootView.findViewById(R.id.txtTAR_LOC_NAME);
        ControlUtil.setEditTextEnable(txtTAR_LOC_NAME, false);
        txtTAR_LOC_NAME.post(new Runnable() {
            public void run() {
                txtTAR_LOC_NAME.setText(destBill.sTAR_LOC_NAME);
            }
        });
        // Opens the USER_LOC picker, whose selection lands in destBill.sTAR_LOC_ID and
        // sTAR_LOC_NAME.
        Button btnTAR_LOC = (Button) rootView.findViewById(R.id.btnTAR_LOC);
        btnTAR_LOC.setOnClickListener(this);
        //Employee
        final EditText txtEMP_ID2 = (EditText) rootView.findViewById(R.id.txtEMP_ID2);
        ControlUtil.setEditTextEnable(txtEMP_ID2, false);
        txtEMP_ID2.post(new Runnable() {
            public void run() {
                txtEMP_ID2.setText(destBill.sEMP_ID2);
            }
        });
        final EditText txtEMP_NAME2 = (EditText) rootView.findViewById(R.id.txtEMP_NAME2);
        ControlUtil.setEditTextEnable(txtEMP_NAME2, false);
        txtEMP_NAME2.post(new Runnable() {
            public void run() {
                txtEMP_NAME2.setText(destBill.sEMP_NAME2);
            }
        });
        // Opens the EMP picker for destBill.sEMP_ID2 and sEMP_NAME2.
        Button btnEMP2 = (Button) rootView.findViewById(R.id.btnEMP2);
        btnEMP2.setOnClickListener(this);
        //Sale Type
        final EditText txtSALETYPE_ID = (EditText) rootView.findViewById(R.id.txtSALETYPE_ID);
        ControlUtil.setEditTextEnable(txtSALETYPE_ID, false);
        txtSALETYPE_ID.post(new Runnable() {
            public void run() {
                txtSALETYPE_ID.setText(destBill.sSALETYPE_ID);
            }
        });
        final EditText txtSALETYPE_NAME = (EditText) rootView.findViewById(R.id.txtSALETYPE_NAME);
        ControlUtil.setEditTextEnable(txtSALETYPE_NAME, false);
        txtSALETYPE_NAME.post(new Runnable() {
            public void run() {
                txtSALETYPE_NAME.setText(destBill.sSALETYPE_NAME);
            }
        });
        // Opens the SALETYPE picker for destBill.sSALETYPE_ID and sSALETYPE_NAME.
        Button btnSALETYPE = (Button) rootView.findViewById(R.id.btnSALETYPE);
        btnSALETYPE.setOnClickListener(this);
        //Customer
        final EditText txtCUST_ID = (EditText) rootView.findViewById(R.id.txtCUST_ID);
        ControlUtil.setEditTextEnable(txtCUST_ID, false);
        txtCUST_ID.post(new Runnable() {
            public void run() {
                txtCUST_ID.setText(destBill.sCUST_ID);
            }
        });
        final EditText txtCUST_NAME = (EditText) rootView.findViewById(R.id.txtCUST_NAME);
        ControlUtil.setEditTextEnable(txtCUST_NAME, false);
        txtCUST_NAME.post(new Runnable() {
            public void run() {
                txtCUST_NAME.setText(destBill.sCUST_NAME);
            }
        });
        // Opens the CUST picker. The customer ID and name are committed to destBill only after
        // CustInfoAsyncTask succeeds.
        Button btnCUST = (Button) rootView.findViewById(R.id.btnCUST);
        btnCUST.setOnClickListener(this);
        final EditText txtTERM_ID = (EditText) rootView.findViewById(R.id.txtTERM_ID);//Payment Term
        ControlUtil.setEditTextEnable(txtTERM_ID, false);
        final EditText txtTERM_NAME = (EditText) rootView.findViewById(R.id.txtTERM_NAME);
        ControlUtil.setEditTextEnable(txtTERM_NAME, false);
        //Delivery Date
        final EditText txtDLY_DATE = (EditText) rootView.findViewById(R.id.txtDLY_DATE);
        ControlUtil.setEditTextEnable(txtDLY_DATE, false);
        // An empty delivery date gets a default. When the target app code is "DO" it is today's
        // date string from EpbFunction.getCurrentDateStr, otherwise the value of
        // getNextDateStr(1). For example, an empty date with sTAR_APP_CODE "SO" takes the
        // getNextDateStr(1) value. A non-empty date is kept as it is.
        sDLY_DATE = "".equals(destBill.sDLY_DATE) ? ("DO".equals(destBill.sTAR_APP_CODE) ?
                EpbFunction.getCurrentDateStr() : EpbFunction.getNextDateStr(1)) : destBill.sDLY_DATE;
        // The default is written back into destBill, so it is sent even if the user never opens
        // the date picker.
        destBill.sDLY_DATE = sDLY_DATE;
        // A final copy is needed because the anonymous Runnable can only capture final locals.
        final String sDLY_DATE_constant = sDLY_DATE;
        txtDLY_DATE.post(new Runnable() {
            public void run() {
                txtDLY_DATE.setText(sDLY_DATE_constant);
            }
        });
        Button btnDLY_DATE = (Button) rootView.findViewById(R.id.btnDLY_DATE);
        btnDLY_DATE.setOnClickListener(this);
        //Ext Ref No.
        final EditText txtREF1 = (EditText) rootView.findViewById(R.id.txtREF1);
        // Selecting all on focus lets a new reference replace the old one in a single entry.
        txtREF1.setSelectAllOnFocus(true);
        // Losing focus copies the text into destBill. complete() copies it once more, because
        // pressing a button does not always take focus away from the field.
        txtREF1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    destBill.sREF1 = txtREF1.getText().toString();
                }
            }
        });
        txtREF1.post(new Runnable() {
            public void run() {
                txtREF1.setText(destBill.sREF1);
            }
        });
        //Remark
        final EditText txtREMARK = (EditText) rootView.findViewById(R.id.txtREMARK);
        txtREMARK.setSelectAllOnFocus(true);
        txtREMARK.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    destBill.sREMARK = txtREMARK.getText().toString();
                }
            }
        });
        txtREMARK.post(new Runnable() {
            public void run() {
                txtREMARK.setText(destBill.sREMARK);
            }
        });
        //Post Flag
        CheckBox chkPOST_FLG = (CheckBox) rootView.findViewById(R.id.chkPOST_FLG);
        chkPOST_FLG.setOnClickListener(this);
        // Only "Y" shows as checked; any other value, including empty, shows unchecked. The click
        // handler writes back only "Y" or "N".
        if ("Y".equals(destBill.sPOST_FLG)) {
            chkPOST_FLG.setChecked(true);
        } else {
            chkPOST_FLG.setChecked(false);
        }
        // Opens the delivery address screen, but only once a customer is set.
        Button btnDLY_ADDR = (Button) rootView.findViewById(R.id.btnDLY_ADDR);
        btnDLY_ADDR.setOnClickListener(this);

        //email
        Button btnEMAIL = (Button) rootView.findViewById(R.id.btnEMAIL);
        btnEMAIL.setOnClickListener(this);

        //action
        Button btnSAVE = (Button) rootView.findViewById(R.id.btnSAVE);
        btnSAVE.setOnClickListener(this);
        Button btnOK = (Button) rootView.findViewById(R.id.btnOK);
        btnOK.setOnClickListener(this);
        Button btnBack = (Button) rootView.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        return rootView;
    }

    /**
     * Dispatches on the view ID. The four picker buttons share one pattern, btnDLY_DATE and
     * btnDLY_ADDR open their own editors, and the last three buttons save, complete or go back.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.btnTAR_LOC) {
            // The picker replaces this fragment in salesActivityRelativeLayout and is added to the
            // back stack, so popping it rebuilds this view from destBill. The LOV code passed here
            // must match the sLovCode branch in onLovComplete.
            final LovFragment lovFragment = LovFragment.newInstance(this,
                    epbApplication,
                    "USER_LOC", "USER_LOC", "");
            FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.replace(R.id.salesActivityRelativeLayout, lovFragment, "lovFragment");
            ft.addToBackStack(null);
            ft.commit();
        } else if (v.getId() == R.id.btnEMP2) {
            final LovFragment lovFragment = LovFragment.newInstance(this,
                    epbApplication,
                    "EMP", "EMP", "");
            FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.replace(R.id.salesActivityRelativeLayout, lovFragment, "lovFragment");
            ft.addToBackStack(null);
            ft.commit();
        } else if (v.getId() == R.id.btnSALETYPE) {
            final LovFragment lovFragment = LovFragment.newInstance(this,
                    epbApplication,
                    "SALETYPE", "SALETYPE", "");
            FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.replace(R.id.salesActivityRelativeLayout, lovFragment, "lovFragment");
            ft.addToBackStack(null);
            ft.commit();
        } else if (v.getId() == R.id.btnCUST) {
            final LovFragment lovFragment = LovFragment.newInstance(this,
                    epbApplication,
                    "CUST", "CUST", "");
            FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.replace(R.id.salesActivityRelativeLayout, lovFragment, "lovFragment");
            ft.addToBackStack(null);
            ft.commit();
        } else if (v.getId() == R.id.btnDLY_DATE) {
            setDlyDate();
        } else if (v.getId() == R.id.btnDLY_ADDR) {
            // An empty customer ID blocks the address screen, because the address belongs to the
            // chosen customer.
            if ("".equals(destBill.sCUST_ID)) {
                MessageUtil.showInfoMessage(getActivity(), "Please input customer");
            } else {
                // SalesAddressFragment receives destBill. Whatever it edits is carried in the next
                // submit.
                final SalesAddressFragment salesAddressFragment = SalesAddressFragment.newInstance(sAPP_CODE, sHH_TYPE,
                        epbApplication, destBill);
                FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.replace(R.id.salesActivityRelativeLayout, salesAddressFragment, "salesAddressFragment");
                ft.addToBackStack(null);
                ft.commit();
            }
        } else if (v.getId() == R.id.chkPOST_FLG) {
            // The checkbox state is read after the click has toggled it, so the stored flag
            // matches what the user now sees.
            if (((CheckBox) getActivity().findViewById(R.id.chkPOST_FLG)).isChecked()) {
                destBill.sPOST_FLG = "Y";
            } else {
                destBill.sPOST_FLG = "N";
            }
        } else if (v.getId() == R.id.btnEMAIL) {
            email();
        } else if (v.getId() == R.id.btnOK) {
            complete("DOC");
        } else if (v.getId() == R.id.btnSAVE) {
            complete("SAVE2");
        } else if (v.getId() == R.id.btnBack) {
            back();
        }
    }

    /**
     * Fails fast with a RuntimeException when the host activity does not implement
     * OnFragmentInteractionListener.
     */
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * The picker always opens on today's date from Calendar, not on the date already in destBill.
     * The chosen date updates both the text box and destBill.sDLY_DATE.
     */
    private void setDlyDate() {
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dialog = new DatePickerDialog(
                getActivity(),
                new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        // DatePicker months are zero-based, so one is added. For example, choosing
                        // 5 March gives monthOfYear 2, and the call becomes getDateStr(year, 3,
                        // 5).
                        String sDateStr = EpbFunction.getDateStr(year, monthOfYear + 1, dayOfMonth);
                        EditText txtDlyDate = (EditText) getActivity().findViewById(R.id.txtDLY_DATE);
                        txtDlyDate.setText(sDateStr);
                        destBill.sDLY_DATE = sDateStr;
                    }
                }, year, month, day);
        dialog.show();
    }

    /**
     * Builds a short summary body and opens HaEmailActivity in NEW mode. TO, CC and SUBJECT are
     * empty, so the user fills them in there.
     */
    private void email() {
        // The item count comes from destBill.m_Line_List. With three lines the body starts "ePalm
        // No: <doc id>\nTotal Items: 3".
        String sBODY = "ePalm No: " + destBill.sDOC_ID + "\n" + "Total Items: " + destBill.m_Line_List.size();
        // The Doc Id line is added only when sTAR_DOC_ID is non-empty.
        if (!"".equals(destBill.sTAR_DOC_ID)) {
            sBODY += "\n" + "Doc Id: " + destBill.sTAR_DOC_ID;
        }
        sBODY += "\r\n" + "From: " + epbApplication.m_epbInfo.m_epbUser.userName;

        final Intent intent = new Intent(this.getActivity().getBaseContext(), HaEmailActivity.class);
        intent.putExtra("HH_TYPE", "HAEMAIL");
        intent.putExtra("APP_CODE", "HAEMAIL");
        intent.putExtra("APP_NAME", "Email");
        intent.putExtra("OPERATE", "NEW");
        intent.putExtra("TO", "");
        intent.putExtra("CC", "");
        intent.putExtra("SUBJECT", "");
        intent.putExtra("MESSAGE", sBODY);
        getActivity().startActivity(intent);
    }

    /**
     * Pops the top back-stack entry, returning to whatever fragment was shown before this one.
     */
    private void back() {
        getActivity().getFragmentManager().popBackStack();
    }

    /**
     * Runs three checks in order and shows the first one that fails; only when all pass does it
     * ask for confirmation. The status and line checks use srcBill, while the customer check uses
     * the edited destBill.
     */
    private void complete(final String sACTION) {
        // Only srcBill statuses "A", "B" or "D" may continue. Any other value, including empty,
        // shows the info message and stops here.
        if (!"A".equals(srcBill.sSTATUS) &&
                !"B".equals(srcBill.sSTATUS) &&
                !"D".equals(srcBill.sSTATUS)) {
            MessageUtil.showInfoMessage(getActivity(), "This document is not Active Picked Transfer");
        } else if (srcBill.m_Line_List.size() <= 0) {
            MessageUtil.showInfoMessage(getActivity(), "No item");
        } else if ("".equals(destBill.sCUST_ID) || "".equals(destBill.sCUST_NAME)) {
            MessageUtil.showInfoMessage(getActivity(), "Please input customer");
        } else {
            // Reads the two free-text fields directly, so text typed just before pressing the
            // button is included even if no focus change happened.
            EditText txtREF1 = (EditText) getActivity().findViewById(R.id.txtREF1);
            destBill.sREF1 = txtREF1.getText().toString();
            EditText txtREMARK = (EditText) getActivity().findViewById(R.id.txtREMARK);
            destBill.sREMARK = txtREMARK.getText().toString();
            String title, msg = "", positive, negative;
            title = getString(R.string.string_information);
            positive = getString(R.string.string_yes);
            negative = getString(R.string.string_no);
            // The prompt depends only on whether the action is "SAVE2". The Yes button passes the
            // same action on to complete_yes.
            if ("SAVE2".equals(sACTION)) {
                msg = "Do you want to save it?";
            } else {
                msg = "Do you want to continue?";
            }
            new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(msg)
                    .setIcon(R.drawable.question)
                    .setPositiveButton(positive,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    complete_yes(sACTION);
                                }
                            })
                    .setNegativeButton(negative,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            }).create().show();
        }
    }

    /**
     * Turns the button action into the request TYPE and starts CompleteAsyncTask on destBill.
     */
    private void complete_yes(String sACTION) {
        // For anything except "SAVE2", destBill's status is set to "P" before the request is sent,
        // and it stays set whatever the server answers.
        if (!"SAVE2".equals(sACTION)) {
            destBill.sSTATUS = "P";
            destBill.sSTATUS_NAME = HH_SALE_MAS.getStatusName(destBill.sSTATUS);
            // The target app code picks the generate action: "QUOT" gives GEN_QUOT, "SO" gives
            // GEN_SO and "DO" gives GEN_DN. Any other code keeps "DOC" as the TYPE.
            if ("QUOT".equals(destBill.sTAR_APP_CODE)) {
                sACTION = "GEN_QUOT";
            } else if ("SO".equals(destBill.sTAR_APP_CODE)) {
                sACTION = "GEN_SO";
            } else if ("DO".equals(destBill.sTAR_APP_CODE)) {
                sACTION = "GEN_DN";
            }
        }
        // Any request still running is cancelled first, so only the newest result is shown.
        if (completeAsyncTask != null) {
            completeAsyncTask.cancel(true);
        }
        completeAsyncTask = new CompleteAsyncTask(sACTION, destBill);
        completeAsyncTask.execute((Void) null);
    }

    /**
     * Reports IME_ACTION_DONE as handled, which consumes the keyboard's Done action. Every other
     * action returns false and keeps its default behaviour.
     */
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            handled = true;
        }
        return handled;
    }

    /**
     * Cancels any pending lookup and starts a FindAsyncTask of type "CUST" for the given ID.
     */
    private void findCustName(String CUST_ID) {
        if (findCustAsyncTask != null) {
            findCustAsyncTask.cancel(true);
        }
        findCustAsyncTask = new FindAsyncTask(CUST_ID, "CUST");
        findCustAsyncTask.execute((Void) null);
    }

    /**
     * Looks up a single value by key on the server. Only the "CUST" type builds a query, and the
     * result fills txtCUST_NAME.
     */
    private class FindAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final String value;
        private final String type;

        private FindAsyncTask(String value, String type) {
            this.value = value;
            this.type = type;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... param) {
            EpbReturnObject epbReturnObject = null;
            String result = null;
            try {
                String url = epbApplication.m_epbSetting.m_url
                        + "getData";
                String sqlStr = null;
                if ("CUST".equals(type)) {
                    // Single quotes are doubled inside both literals. For example, an ID A'B is
                    // sent as A''B, so the quote stays part of the value.
                    sqlStr = "select NAME from CUSTOMER where ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replaceAll("'", "''") + "' and STATUS_FLG = 'A' and CUST_ID = '" + value.replaceAll("'", "''") + "'";
                }
                JSONObject jsonRequest = new JSONObject();
                JSONObject jsonRequestData = new JSONObject();
                jsonRequestData.put("sql", sqlStr);
                jsonRequest.put("data", jsonRequestData);
                // The server gets {"data":{"sql":...}} and returns a JSON object whose status and
                // message are copied into the return object. The full response is kept for
                // onPostExecute.
                result = HttpClient.invoke(url, jsonRequest.toString());
                JSONObject jsonResponse = new JSONObject(result);
                String status = EpbFunction.getString(jsonResponse.getString("status"));
                String message = EpbFunction.getString(jsonResponse.getString("message"));
                epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = jsonResponse;
            } catch (Throwable e) {
                String message = e.getMessage();
                epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
            }
            return epbReturnObject;
        }

        /**
         * Shows the progress dialog and calls setEnablement(false) before the request starts;
         * onPostExecute reverses both.
         */
        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        /**
         * Runs on the UI thread. Each exit path dismisses the progress dialog, and because of the
         * finally block each one ends with setEnablement(true).
         */
        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // The early return still runs the finally block, so setEnablement(true) is called
                // even when no activity is attached.
                if (getActivity() == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                    return;
                }
                if ("CUST".equals(type)) {
                    final EditText txtCUST_ID = (EditText) getActivity().findViewById(R.id.txtCUST_ID);
                    // Anything other than "S" is shown in a dialog, and its OK button puts focus
                    // back on the customer ID box.
                    if (!"S".equals(epbReturnObject.status)) {
                        String title = getString(R.string.string_information);
                        String positive = getString(R.string.string_ok);
                        new AlertDialog.Builder(getActivity())
                                .setTitle(title)
                                .setMessage(epbReturnObject.message)
                                .setIcon(R.drawable.info)
                                .setPositiveButton(positive,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                ControlUtil.editTextGetFocus(txtCUST_ID);
                                            }
                                        }).create().show();
                    } else {
                        JSONObject jsonResult = (JSONObject) epbReturnObject.object;
                        JSONObject jsonObj = jsonResult.getJSONObject("data");
                        JSONArray rows = jsonObj.getJSONArray("item");
                        // Only the first row is used, and its NAME defaults to empty when the
                        // column is missing. With no rows, a "not found" dialog refocuses the ID
                        // box.
                        if (rows.length() >= 1) {
                            JSONObject json = rows.getJSONObject(0);
                            String NAME = json.optString("NAME", "");
                            EditText txtCUST_NAME = (EditText) getActivity().findViewById(R.id.txtCUST_NAME);
                            txtCUST_NAME.setText(NAME);
                            ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtATTN_TO));
                        } else {
                            String title = getString(R.string.string_information);
                            String positive = getString(R.string.string_ok);
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(title)
                                    .setMessage("Can not find this Cust Id")
                                    .setIcon(R.drawable.info)
                                    .setPositiveButton(positive,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    ControlUtil.editTextGetFocus(txtCUST_ID);
                                                }
                                            }).create().show();
                        }
                    }
                }
            } catch (Exception ex) {
                // Missing "data" or "item" keys land here. The dialog is dismissed again and the
                // error is shown as a toast.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Sends the whole bill to completeHHSALES with the TYPE chosen in complete_yes. On success it
     * shows the returned document ID and any print text.
     */
    private class CompleteAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final String type;
        private final HH_SALE_MAS salesBill;

        private CompleteAsyncTask(String type, HH_SALE_MAS salesBill) {
            this.type = type;
            this.salesBill = salesBill;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... param) {
            EpbReturnObject epbReturnObject = null;
            String result = null;
            try {
                String url = epbApplication.m_epbSetting.m_url
                        + "completeHHSALES";
                JSONObject jsonRequest = new JSONObject();
                JSONObject jsonRequestData = new JSONObject();
                // The request carries the TYPE, the fragment's APP_CODE, the current user ID and
                // the bill as converted by HH_SALE_MAS.getBillJson.
                jsonRequestData.put("TYPE", type);
                jsonRequestData.put("APP_CODE", sAPP_CODE);
                jsonRequestData.put("USER_ID", epbApplication.m_epbInfo.m_epbUser.userId);
                jsonRequestData.put("bill", HH_SALE_MAS.getBillJson(salesBill));
                jsonRequest.put("data", jsonRequestData);
                result = HttpClient.invoke(url, jsonRequest.toString());
                // A null or empty reply is turned into status "F" with the no-network message
                // instead of being parsed.
                if (result == null || "".equals(result)) {
                    epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                } else {
                    JSONObject jsonResponse = new JSONObject(result);
                    String status = EpbFunction.getString(jsonResponse.getString("status"));
                    String message = EpbFunction.getString(jsonResponse.getString("message"));
                    epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jsonResponse;
                }
            } catch (Throwable e) {
                String message = e.getMessage();
                epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
            }
            return epbReturnObject;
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
                if (getActivity() == null) {
                    return;
                }
                // A status other than "S" only shows the server message and leaves srcBill
                // untouched.
                if (!"S".equals(epbReturnObject.status)) {
                    MessageUtil.showInfoMessage(getActivity(), epbReturnObject.message);
                } else {
                    JSONObject jsonResult = (JSONObject) epbReturnObject.object;
                    // DOC_ID and print are read from the top level of the response and default to
                    // empty.
                    String DOC_ID = jsonResult.optString("DOC_ID", "");

                    // Only a successful save writes the edited header fields, including delivery
                    // address, term, flag and remark, back into srcBill. The generate actions
                    // leave srcBill unchanged because the screen closes afterwards.
                    if ("SAVE2".equals(type)) {
                        srcBill.sSTATUS = destBill.sSTATUS;
                        srcBill.sTAR_LOC_ID = destBill.sTAR_LOC_ID;
                        srcBill.sTAR_LOC_NAME = destBill.sTAR_LOC_NAME;
                        srcBill.sTAR_APP_CODE = destBill.sTAR_APP_CODE;
                        srcBill.sCUST_ID = destBill.sCUST_ID;
                        srcBill.sCUST_NAME = destBill.sCUST_NAME;
                        srcBill.sEMP_ID2 = destBill.sEMP_ID2;
                        srcBill.sEMP_NAME2 = destBill.sEMP_NAME2;
                        srcBill.sSALETYPE_ID = destBill.sSALETYPE_ID;
                        srcBill.sSALETYPE_NAME = destBill.sSALETYPE_NAME;
                        srcBill.sDLY_DATE = destBill.sDLY_DATE;
                        srcBill.sDADDR_REC_KEY = destBill.sDADDR_REC_KEY;
                        srcBill.sDADDR_ID = destBill.sDADDR_ID;
                        srcBill.sDADDR_NAME = destBill.sDADDR_NAME;
                        srcBill.sDADDRESS1 = destBill.sDADDRESS1;
                        srcBill.sDADDRESS2 = destBill.sDADDRESS2;
                        srcBill.sDADDRESS3 = destBill.sDADDRESS3;
                        srcBill.sDADDRESS4 = destBill.sDADDRESS4;
                        srcBill.sDCITY_ID = destBill.sDCITY_ID;
                        srcBill.sDCITY_NAME = destBill.sDCITY_NAME;
                        srcBill.sDSTATE_ID = destBill.sDSTATE_ID;
                        srcBill.sDSTATE_NAME = destBill.sDSTATE_NAME;
                        srcBill.sDCOUNTRY_ID = destBill.sDCOUNTRY_ID;
                        srcBill.sDCOUNTRY_NAME = destBill.sDCOUNTRY_NAME;
                        srcBill.sDZONE_ID = destBill.sDZONE_ID;
                        srcBill.sDZONE_NAME = destBill.sDZONE_NAME;
                        srcBill.sDPOSTALCODE = destBill.sDPOSTALCODE;
                        srcBill.sDPHONE = destBill.sDPHONE;
                        srcBill.sDFAX = destBill.sDFAX;
                        srcBill.sDATTN_TO = destBill.sDATTN_TO;
                        srcBill.sREF1 = destBill.sREF1;
                        srcBill.sTERM_ID = destBill.sTERM_ID;
                        srcBill.sTERM_NAME = destBill.sTERM_NAME;
                        srcBill.sPOST_FLG = destBill.sPOST_FLG;
                        srcBill.sREMARK = destBill.sREMARK;
                    }

                    // Optional parts are appended. With DOC_ID "X1" and no print text, the message
                    // is the success string, then a comma, the doc-id label, a colon and X1.
                    String msg = getString(R.string.string_success);
                    if (DOC_ID != null && !"".equals(DOC_ID)) {
                        msg += "," + getString(R.string.string_doc_id) + ":" + DOC_ID;
                    }
                    String print = jsonResult.optString("print", "");
                    if (print != null && !"".equals(print)) {
                        msg += "\r\n" + print;
                    }

                    String title = getString(R.string.string_information);
                    new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(msg)
                            .setIcon(R.drawable.info)
                            .setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // After a save the screen stays open. For the generate
                                            // actions OK pops this fragment and then calls
                                            // backInterface.onBack, and both steps need a non-null
                                            // backInterface.
                                            if (!"SAVE2".equals(type)) {
                                                if (backInterface != null) {
                                                    back();
                                                    if (backInterface != null) {
                                                        backInterface.onBack();
                                                    }
                                                }
                                            }
                                        }
                                    }).create().show();
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Fetches the chosen customer's address and current payment term. Only when that succeeds are
     * the customer ID and name committed to destBill.
     */
    private class CustInfoAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final String sCUST_ID;
        private final String sCUST_NAME;

        private CustInfoAsyncTask(String sCUST_ID, String sCUST_NAME) {
            this.sCUST_ID = sCUST_ID;
            this.sCUST_NAME = sCUST_NAME;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... param) {
            EpbReturnObject epbReturnObject = null;
            String result = null;
            try {
                String url = epbApplication.m_epbSetting.m_url
                        + "getData";
                // The (+) outer joins keep the customer row even when its city, state, country or
                // zone has no match, so those names come back empty. The term is computed for
                // today's date in YYYY-MM-DD form, and a subquery fetches its name.
                String sqlStr = "select A.ATTN_TO,A.ADDRESS1,A.ADDRESS2,A.ADDRESS3,A.ADDRESS4,A.CITY_ID,B.NAME as CITY_NAME,A.STATE_ID,"
                        + "C.NAME as STATE_NAME,A.COUNTRY_ID,D.NAME as COUNTRY_NAME,A.ZONE_ID,E.NAME as ZONE_NAME,A.POSTALCODE, A.PHONE, A.FAX,"
                        + "ep_misc.get_customer_term(A.ORG_ID,A.CUST_ID,to_char(SYSDATE,'YYYY-MM-DD')) as TERM_ID,"
                        + "(select name from ep_term where ORG_ID = A.ORG_ID and TERM_ID = ep_misc.get_customer_term("
                        + " A.ORG_ID,A.CUST_ID,to_char(SYSDATE,'YYYY-MM-DD'))) as TERM_NAME from CUSTOMER A,EP_CITY B,EP_STATE C,"
                        + "EP_COUNTRY D,EP_ZONE E where A.CITY_ID = B.CITY_ID(+) and A.STATE_ID = C.STATE_ID(+) and "
                        + "A.COUNTRY_ID = D.COUNTRY_ID(+) and A.ZONE_ID = E.ZONE_ID(+) and A.ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replace("'", "''")
                        + "' and A.CUST_ID =  '" + sCUST_ID.replace("'", "''") + "'";
                JSONObject jsonRequest = new JSONObject();
                JSONObject jsonRequestData = new JSONObject();
                jsonRequestData.put("sql", sqlStr);
                jsonRequest.put("data", jsonRequestData);
                result = HttpClient.invoke(url, jsonRequest.toString());
                // As in CompleteAsyncTask, an empty reply becomes status "F" with the no-network
                // message.
                if (result == null || "".equals(result)) {
                    epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                } else {
                    JSONObject jsonResponse = new JSONObject(result);
                    String status = EpbFunction.getString(jsonResponse.getString("status"));
                    String message = EpbFunction.getString(jsonResponse.getString("message"));
                    epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jsonResponse;
                }
            } catch (Throwable e) {
                String message = e.getMessage();
                epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
            }
            return epbReturnObject;
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        /**
         * Runs when the LOV selection returns, often while this fragment's view is being rebuilt.
         * That is why destBill is always updated, but the text boxes only when a view exists.
         */
        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                } else {
                    // On failure only a toast is shown, and destBill keeps its earlier customer,
                    // so complete() still sees the old value or an empty one.
                    if (!"S".equals(epbReturnObject.status)) {
                        Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    } else {
                        JSONObject jsonResult = (JSONObject) epbReturnObject.object;
                        JSONObject jsonObj = jsonResult.getJSONObject("data");
                        JSONArray rows = jsonObj.getJSONArray("item");
                        // Each row overwrites the same destBill fields, so with several rows the
                        // last one wins. With no rows the address and term fields keep their
                        // earlier values.
                        for (int i = 0, iSize = rows.length(); i < iSize; i++) {
                            JSONObject json = rows.getJSONObject(i);
                            destBill.sDATTN_TO = json.optString("ATTN_TO", "");
                            destBill.sDADDRESS1 = json.optString("ADDRESS1", "");
                            destBill.sDADDRESS2 = json.optString("ADDRESS2", "");
                            destBill.sDADDRESS3 = json.optString("ADDRESS3", "");
                            destBill.sDADDRESS4 = json.optString("ADDRESS4", "");
                            destBill.sDCITY_ID = json.optString("CITY_ID", "");
                            destBill.sDCITY_NAME = json.optString("CITY_NAME", "");
                            destBill.sDSTATE_ID = json.optString("STATE_ID", "");
                            destBill.sDSTATE_NAME = json.optString("STATE_NAME", "");
                            destBill.sDCOUNTRY_ID = json.optString("COUNTRY_ID", "");
                            destBill.sDCOUNTRY_NAME = json.optString("COUNTRY_NAME", "");
                            destBill.sDZONE_ID = json.optString("ZONE_ID", "");
                            destBill.sDZONE_NAME = json.optString("ZONE_NAME", "");
                            destBill.sDPOSTALCODE = json.optString("POSTALCODE", "");
                            destBill.sDPHONE = json.optString("PHONE", "");
                            destBill.sDFAX = json.optString("FAX", "");
                            destBill.sTERM_ID = json.optString("TERM_ID", "");
                            destBill.sTERM_NAME = json.optString("TERM_NAME", "");
                        }
                        // The ID and name come from the picker selection, not from the query, and
                        // they are set even when the query returned no rows.
                        destBill.sCUST_ID = sCUST_ID;
                        destBill.sCUST_NAME = sCUST_NAME;
                        // getView is null while the picker is still on top, and onCreateView will
                        // then show these values from destBill.
                        if (getView() != null) {
                            ((EditText) getView().findViewById(R.id.txtCUST_ID)).setText(sCUST_ID);
                            ((EditText) getView().findViewById(R.id.txtCUST_NAME)).setText(sCUST_NAME);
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

    /**
     * Receives the picker result. key1 is the code and value1 the display name. The first three
     * types only update destBill, and their boxes refresh when onCreateView runs after the picker
     * is popped. Unknown LOV codes are ignored.
     */
    public void onLovComplete(String TAG, String sLovCode, String key1, String value1,
                              String key2, String value2, String key3) {
        if ("USER_LOC".equals(sLovCode)) {
            destBill.sTAR_LOC_ID = key1;
            destBill.sTAR_LOC_NAME = value1;
        } else if ("EMP".equals(sLovCode)) {
            destBill.sEMP_ID2 = key1;
            destBill.sEMP_NAME2 = value1;
        } else if ("SALETYPE".equals(sLovCode)) {
            destBill.sSALETYPE_ID = key1;
            destBill.sSALETYPE_NAME = value1;
        } else if ("CUST".equals(sLovCode)) {
            if (this.custInfoAsyncTask != null) {
                this.custInfoAsyncTask.cancel(true);
            }
            this.custInfoAsyncTask = new CustInfoAsyncTask(key1, value1);
            this.custInfoAsyncTask.execute((Void) null);
        }
    }

    /**
     * The host activity must implement this, as enforced in onAttach.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    /**
     * Called with false from every task's onPreExecute and with true from every onPostExecute
     * finally block, so the calls always come in pairs around a request.
     */
    private void setEnablement(boolean enablement) {

    }
}
