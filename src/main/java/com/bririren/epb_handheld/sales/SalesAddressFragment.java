/*
 * Lets the user edit the delivery address of a sales bill, working on a copy and writing it back
 * to the caller's bill only on OK. newInstance keeps the caller's bill as srcBill and a head copy
 * as destBill, and stores both in the argument bundle so onCreate can reload them. The views show
 * destBill; the free-text fields write back to it when they lose focus. The name fields change
 * only through the address button, whose picker returns a SalesAddressItem to onLovComplete. OK
 * copies every delivery field from destBill into srcBill and pops the back stack; Back pops
 * without copying.
 */
package com.bririren.epb_handheld.sales;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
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
import android.widget.TextView;
import android.widget.Toast;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.ControlUtil;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import org.json.JSONArray;
import org.json.JSONObject;

public class SalesAddressFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener, SalesAddressInterface {

    /**
     * Both values are only passed on unchanged to SalesAddressSelectFragment.newInstance in
     * address().
     */
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    /**
     * The caller's bill; the only place in this class that writes to it is ok(), so Back leaves it
     * as it was passed in.
     */
    private HH_SALE_MAS srcBill = null;
    /**
     * Working copy that all edits, typed or picked, go to before OK copies them into srcBill.
     */
    private HH_SALE_MAS destBill = null;
    private EpbApplication epbApplication;
    private OnFragmentInteractionListener mListener;
    /**
     * The latest customer lookup, kept so that findCustName can cancel it before starting another.
     */
    private FindAsyncTask findCustAsyncTask = null;

    public SalesAddressFragment() {
        // Required empty public constructor
    }

    /**
     * Called by the address picker with the chosen row, and replaces all nineteen delivery fields
     * of destBill, including any lines the user typed. The picker replaced this fragment on the
     * back stack, so when it is popped onCreateView runs again and its posted setText calls show
     * these new values.
     */
    @Override
    public void onLovComplete(SalesAddressItem addressItem) {
        destBill.sDADDR_REC_KEY = addressItem.REC_KEY;
        destBill.sDADDR_ID = addressItem.ADDR_ID;
        destBill.sDADDR_NAME = addressItem.ADDR_NAME;

        destBill.sDADDRESS1 = addressItem.ADDRESS1;
        destBill.sDADDRESS2 = addressItem.ADDRESS2;
        destBill.sDADDRESS3 = addressItem.ADDRESS3;
        destBill.sDADDRESS4 = addressItem.ADDRESS4;

        destBill.sDCITY_ID = addressItem.CITY_ID;
        destBill.sDCITY_NAME = addressItem.CITY_NAME;
        destBill.sDSTATE_ID = addressItem.STATE_ID;
        destBill.sDSTATE_NAME = addressItem.STATE_NAME;
        destBill.sDCOUNTRY_ID = addressItem.COUNTRY_ID;
        destBill.sDCOUNTRY_NAME = addressItem.COUNTRY_NAME;
        destBill.sDZONE_ID = addressItem.ZONE_ID;
        destBill.sDZONE_NAME = addressItem.ZONE_NAME;

        destBill.sDPOSTALCODE = addressItem.POSTALCODE;
        destBill.sDPHONE = addressItem.PHONE;
        destBill.sDFAX = addressItem.FAX;
        destBill.sDATTN_TO = addressItem.ATTN_TO;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment SalesAddressFragment.
     */
    public static SalesAddressFragment newInstance(String sAPP_CODE, String sHH_TYPE, EpbApplication epbApplication, HH_SALE_MAS hhSaleMas) {
        // The bundle is filled after setArguments; the fragment holds this same Bundle object, so
        // the later puts still reach getArguments() in onCreate.
        SalesAddressFragment fragment = new SalesAddressFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;
        fragment.srcBill = hhSaleMas;
        // Edits go to destBill, so pressing Back discards them without touching srcBill.
        fragment.destBill = HH_SALE_MAS.cloneHead(hhSaleMas);
        args.putSerializable("SRC_BILL", hhSaleMas);
        args.putSerializable("DEST_BILL", fragment.destBill);
        fragment.epbApplication = epbApplication;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment rebuilt through the empty constructor has none of the fields newInstance set,
        // so the bills are reloaded from the arguments and the application is taken from the host
        // activity. This replaces the values newInstance assigned.
        epbApplication = (EpbApplication) getActivity().getApplication();
        srcBill = (HH_SALE_MAS) getArguments().getSerializable("SRC_BILL");
        destBill = (HH_SALE_MAS) getArguments().getSerializable("DEST_BILL");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Read again here because onCreateView can run for a view rebuilt after the back stack is
        // popped.
        epbApplication = (EpbApplication)getActivity().getApplication();

        View view = inflater.inflate(R.layout.sales_fragment_address, container, false);

        // The address name is read-only; it changes only through onLovComplete.
        EditText txtADDR_NAME = (EditText) view.findViewById(R.id.txtADDR_NAME);
        ControlUtil.setEditTextEnable(txtADDR_NAME, false);
        // Each setText is posted, so it runs on the UI thread after onCreateView returns and reads
        // destBill at that later moment rather than now.
        txtADDR_NAME.post(new Runnable() {
            @Override
            public void run() {
                txtADDR_NAME.setText(destBill.sDADDR_NAME);
            }
        });

         final EditText txtADDRESS1 = (EditText)view.findViewById(R.id.txtADDRESS1);
         txtADDRESS1.setSelectAllOnFocus(true);
         // The typed text is saved to destBill only when the field loses focus; ok() reads every
         // field again, so a field that is still focused when OK is pressed is not lost. The same
         // pattern repeats for the other editable fields below.
         txtADDRESS1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        destBill.sDADDRESS1 = txtADDRESS1.getText().toString();
                    }
                }
         });

         txtADDRESS1.post(new Runnable() {
             @Override
             public void run() {
                 txtADDRESS1.setText(destBill.sDADDRESS1);
             }
         });


        final EditText txtADDRESS2 = (EditText)view.findViewById(R.id.txtADDRESS2);
        txtADDRESS2.setSelectAllOnFocus(true);
        txtADDRESS2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    destBill.sDADDRESS2 = txtADDRESS2.getText().toString();
                }
            }
        });
        txtADDRESS2.post(new Runnable() {
            @Override
            public void run() {
                txtADDRESS2.setText(destBill.sDADDRESS2);
            }
        });


        final EditText txtADDRESS3 = (EditText)view.findViewById(R.id.txtADDRESS3);
        txtADDRESS3.setSelectAllOnFocus(true);
        txtADDRESS3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    destBill.sDADDRESS3 = txtADDRESS3.getText().toString();
                }
            }
        });

        txtADDRESS3.post(new Runnable() {
            @Override
            public void run() {
                txtADDRESS3.setText(destBill.sDADDRESS3);
            }
        });


        final EditText txtADDRESS4 = (EditText)view.findViewById(R.id.txtADDRESS4);
        txtADDRESS4.setSelectAllOnFocus(true);
        txtADDRESS4.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    destBill.sDADDRESS4 = txtADDRESS4.getText().toString();
                }
            }
        });

        txtADDRESS4.post(new Runnable() {
            @Override
            public void run() {
                txtADDRESS4.setText(destBill.sDADDRESS4);
            }
        });

        final EditText txtPOSTALCODE = (EditText)view.findViewById(R.id.txtPOSTALCODE);
        txtPOSTALCODE.setSelectAllOnFocus(true);
        txtPOSTALCODE.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    destBill.sDPOSTALCODE = txtPOSTALCODE.getText().toString();
                }
            }
        });

        txtPOSTALCODE.post(new Runnable() {
            @Override
            public void run() {
                txtPOSTALCODE.setText(destBill.sDPOSTALCODE);
            }
        });


        final EditText txtPHONE = (EditText)view.findViewById(R.id.txtPHONE);
        txtPHONE.setSelectAllOnFocus(true);
        txtPHONE.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    destBill.sDPHONE = txtPHONE.getText().toString();
                }
            }
        });

        txtPHONE.post(new Runnable() {
            @Override
            public void run() {
                txtPHONE.setText(destBill.sDPHONE);
            }
        });

        final EditText txtFAX = (EditText)view.findViewById(R.id.txtFAX);
        txtFAX.setSelectAllOnFocus(true);
        txtFAX.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    destBill.sDFAX = txtFAX.getText().toString();
                }
            }
        });

        txtFAX.post(new Runnable() {
            @Override
            public void run() {
                txtFAX.setText(destBill.sDFAX);
            }
        });

        final EditText txtATTN_TO = (EditText)view.findViewById(R.id.txtATTN_TO);
        txtATTN_TO.setSelectAllOnFocus(true);
        txtATTN_TO.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    destBill.sDATTN_TO = txtATTN_TO.getText().toString();
                }
            }
        });

        txtATTN_TO.post(new Runnable() {
            @Override
            public void run() {
                txtATTN_TO.setText(destBill.sDATTN_TO);
            }
        });

        // City, state, country and zone are shown read-only, like the address name, and are set
        // only by onLovComplete.
        EditText txtCITY_NAME = (EditText)view.findViewById(R.id.txtCITY_NAME);
        ControlUtil.setEditTextEnable(txtCITY_NAME, false);
        txtCITY_NAME.post(new Runnable() {
            @Override
            public void run() {
                txtCITY_NAME.setText(destBill.sDCITY_NAME);
            }
        });

        EditText txtSTATE_NAME = (EditText)view.findViewById(R.id.txtSTATE_NAME);
        ControlUtil.setEditTextEnable(txtSTATE_NAME, false);
        txtSTATE_NAME.post(new Runnable() {
            @Override
            public void run() {
                txtSTATE_NAME.setText(destBill.sDSTATE_NAME);
            }
        });

        EditText txtCOUNTRY_NAME = (EditText)view.findViewById(R.id.txtCOUNTRY_NAME);
        ControlUtil.setEditTextEnable(txtCOUNTRY_NAME, false);
        txtCOUNTRY_NAME.post(new Runnable() {
            @Override
            public void run() {
                txtCOUNTRY_NAME.setText(destBill.sDCOUNTRY_NAME);
            }
        });

        EditText txtZONE_NAME = (EditText)view.findViewById(R.id.txtZONE_NAME);
        ControlUtil.setEditTextEnable(txtZONE_NAME, false);
        txtZONE_NAME.post(new Runnable() {
            @Override
            public void run() {
                txtZONE_NAME.setText(destBill.sDZONE_NAME);
            }
        });


        // All three buttons share this fragment as their listener, and onClick dispatches on the
        // view id.
        Button button = (Button)view.findViewById(R.id.btnADDR);
        button.setOnClickListener(this);

        button = (Button)view.findViewById(R.id.btnOK);
        button.setOnClickListener(this);

        button = (Button)view.findViewById(R.id.btnBack);
        button.setOnClickListener(this);

        return view;
    }

    private void setEnablement(boolean b) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btnOK: {
                ok();
                break;
            }

            case R.id.btnBack: {
                back();
                break;
            }

            case R.id.btnADDR: {
                address();
                break;
            }
        }
    }

     private void address() {
         // Opens the address picker for destBill.sCUST_ID and passes this fragment as the object
         // that receives onLovComplete.
         SalesAddressSelectFragment fragment = SalesAddressSelectFragment.newInstance(sAPP_CODE, sHH_TYPE, epbApplication,
                 SalesAddressFragment.this, destBill.sCUST_ID);

         FragmentManager fm = getActivity().getFragmentManager();
         FragmentTransaction transaction = fm.beginTransaction();
         transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
         transaction.replace(R.id.salesActivityRelativeLayout, fragment, "salesAddressSelectFragment");
         // The picker is added to the back stack, so popping it brings this fragment back with its
         // view rebuilt from destBill.
         transaction.addToBackStack(null);
         transaction.commit();
     }

     private void back() {
         // Pops the most recent back-stack transaction; whatever is in destBill stays there and
         // srcBill is unchanged.
         getActivity().getFragmentManager().popBackStack();
     }

     private void ok() {
         EditText editText = null;

         // Reads the eight editable fields from the activity's view tree, because a field that
         // still has focus has not yet written its text through its focus listener. A missing id
         // would make editText null and throw here.
         editText = (EditText)getActivity().findViewById(R.id.txtADDRESS1);
         destBill.sDADDRESS1 = editText.getText().toString();
         editText = (EditText)getActivity().findViewById(R.id.txtADDRESS2);
         destBill.sDADDRESS2 = editText.getText().toString();
         editText = (EditText)getActivity().findViewById(R.id.txtADDRESS3);
         destBill.sDADDRESS3 = editText.getText().toString();
         editText = (EditText)getActivity().findViewById(R.id.txtADDRESS4);
         destBill.sDADDRESS4 = editText.getText().toString();
         editText = (EditText)getActivity().findViewById(R.id.txtPOSTALCODE);
         destBill.sDPOSTALCODE = editText.getText().toString();
         editText = (EditText)getActivity().findViewById(R.id.txtPHONE);
         destBill.sDPHONE = editText.getText().toString();
         editText = (EditText)getActivity().findViewById(R.id.txtFAX);
         destBill.sDFAX = editText.getText().toString();
         editText = (EditText)getActivity().findViewById(R.id.txtATTN_TO);
         destBill.sDATTN_TO = editText.getText().toString();

         // Copies all nineteen delivery fields, including the ids and names set only by
         // onLovComplete, so srcBill ends up matching destBill field for field.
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
         // Leaves only after the copy, so the screen underneath sees the updated srcBill.
         back();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener; any other context makes
        // attachment fail with a RuntimeException.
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
        // Dropped on detach so the fragment holds no reference to an activity it has left.
        mListener = null;
    }


    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Consumes the Done action, so the editor does not go on to its default handling; every
        // other action returns false and is handled as usual.
        if (actionId == EditorInfo.IME_ACTION_DONE){
            return true;
        }
        return false;
    }

    private void findCustName(final String custId) {

        // Cancels any earlier lookup first; a cancelled AsyncTask does not run onPostExecute, so
        // only the result for the latest customer id is shown.
        if(findCustAsyncTask != null) {
            findCustAsyncTask.cancel(true);
        }

        findCustAsyncTask = new FindAsyncTask(custId, "CUST");
        findCustAsyncTask.execute();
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
     * Looks up one value on the server through the getData service. doInBackground builds the
     * request and turns any failure into a result with status "F"; onPostExecute then fills the
     * screen or shows the message. Only the type "CUST" is handled.
     */
    private class FindAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String value;
        private final String type;

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // The service address is the configured base URL with "getData" appended.
                String serviceUrl = epbApplication.m_epbSetting.m_url + "getData";

                String sql = null;

                // Single quotes in the organisation id and the customer id are doubled, so each
                // value stays inside its quoted SQL literal. For example, O'K becomes O''K. For
                // any type other than "CUST", sql stays null.
                if ("CUST".equals(type)) {
                    sql = "select NAME from CUSTOMER" +
                            " where ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replaceAll("'", "''") +
                            "' and STATUS_FLG = 'A'" +
                            " and CUST_ID = '" + value.replaceAll("'", "''") + "'";
                }

                // The request body has the shape {"data":{"sql":"..."}}.
                JSONObject data = new JSONObject();
                data.put("sql", sql);
                JSONObject jsonRequest = new JSONObject();
                jsonRequest.put("data", data);

                String result = HttpClient.invoke(serviceUrl, jsonRequest.toString());

                // getString throws if "status" or "message" is missing, and the catch below turns
                // that into a failed result. The whole response is kept in object for
                // onPostExecute.
                JSONObject jsonObject = new JSONObject(result);
                String status = EpbFunction.getString(jsonObject.getString("status"));
                String message = EpbFunction.getString(jsonObject.getString("message"));

                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = status;
                returnObject.message = message;
                returnObject.object = jsonObject;

                return returnObject;

            } catch (Throwable e) {
                // Any failure, whether network, JSON or missing key, becomes status "F" with the
                // exception's message, so onPostExecute always receives a result.
                String message = e.getMessage();

                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = "F";
                returnObject.message = message;
                return returnObject;
            }
        }


        private FindAsyncTask(String value, String type) {
            this.value = value;
            this.type = type;
        }

        @Override
        protected void onPreExecute() {
            // Shows the progress dialog on the UI thread before the request starts; onPostExecute
            // dismisses it on every path.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject returnObject) {
            try {

                // Dismissed before the detach check, so the dialog is closed even when the
                // fragment has left its activity.
                ProgressDialogUtil.dismissProgressDialog();

                // A null activity means the fragment is detached, so there are no views to update
                // and getString would fail.
                if(getActivity() == null) { // already destroy
                    Log.d(this.getClass().getName(), "context has been destroyed");
                    return;
                }

                if ("CUST".equals(type)) {
                    final EditText txtCUST_ID = (EditText)getActivity().findViewById(R.id.txtCUST_ID);

                    // Any status other than "S" counts as failure, and the server's message or the
                    // exception text is shown in a dialog.
                    if(!"S".equals(returnObject.status)) {
                        final String title = getString(R.string.string_information);
                        final String ok_lable = getString(R.string.string_ok);
                        AlertDialog cfmDialog = new AlertDialog.Builder(getActivity())
                                .setTitle(title)
                                .setMessage(returnObject.message)
                                .setIcon(R.drawable.info)
                                .setPositiveButton(ok_lable, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int int_btn) {
                                        // After the dialog is confirmed, focus returns to the
                                        // customer id field so the user can correct it.
                                        ControlUtil.editTextGetFocus(txtCUST_ID);
                                    }
                                })
                                .create();
                        cfmDialog.show();
                    } else {
                        // Expects a response such as
                        // {"status":"S","data":{"item":[{"NAME":"X"}]}}; a missing data or item
                        // key throws and ends in the toast below.
                        JSONObject jsonObject = (JSONObject)returnObject.object;
                        JSONObject data = jsonObject.getJSONObject("data");
                        JSONArray item = data.getJSONArray("item");

                        // Only the first row is used; in the example above txtCUST_NAME becomes
                        // "X". A row without NAME gives an empty string.
                        if (item.length() >= 1) {
                            JSONObject arrayItem1 = item.getJSONObject(0);
                            String SEName = arrayItem1.optString("NAME", "");

                            final EditText txtCUST_NAME = (EditText)getActivity().findViewById(R.id.txtCUST_NAME);
                            txtCUST_NAME.setText(SEName);

                            EditText txtATTN_TO = (EditText)getActivity().findViewById(R.id.txtATTN_TO);
                            // After a successful lookup, focus moves on to the attention field.
                            ControlUtil.editTextGetFocus(txtATTN_TO);

                        } else {
                            // A successful call that returns no rows means the customer id does
                            // not exist, and is reported in the same kind of dialog as a failure.
                            final String title = getString(R.string.string_information);
                            final String ok_lable = getString(R.string.string_ok);
                            AlertDialog cfmDialog = new AlertDialog.Builder(getActivity())
                                    .setTitle(title)
                                    .setMessage("Can not find this Cust Id")
                                    .setIcon(R.drawable.info)
                                    .setPositiveButton(ok_lable, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int int_btn) {
                                            ControlUtil.editTextGetFocus(txtCUST_ID);
                                        }
                                    })
                                    .create();
                            cfmDialog.show();
                        }
                    }
                }

            } catch (Exception e) {
                // Parsing or view errors are shown as a long toast with the exception message;
                // dismissing the progress dialog again is harmless.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            }  finally {
                setEnablement(true);
            }
        }

    }


}
