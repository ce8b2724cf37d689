/*
 * Runs a handheld screen for editing one replenishment bill (HH_SJ_MAS) held on a server. On the
 * first onCreateView it fetches the bill for the current app code, user, organisation and
 * location, then shows the bill's current line in a form where most fields are read-only. A
 * scanned or typed PLU is first matched against the bill's own lines; on a miss FindPLUAsyncTask
 * asks the server for the stock ID, and if that stock is still absent it hands off to
 * NewItemAsyncTask to create a line. Quantity edits and deletes use a two-step pattern: the bill
 * produces statement text for the execute endpoint, and its matching complete method is called
 * only after the server reports status "S". The bill field is state shared by every task and
 * handler. Each task returns an EpbReturnObject whose status "F" carries a message.
 */
package com.bririren.epb_handheld.replenishmentsj;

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
import com.bririren.epb_handheld.entity.HH_SJ_LINE;
import com.bririren.epb_handheld.entity.HH_SJ_MAS;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener itself, so every button wired in onCreateView goes through the
 * single onClick switch on view ID.
 */
public class ReplenishmentsjEditFragment extends Fragment implements View.OnClickListener{
    /**
     * Bundle key under which newInstance stores the app code; onCreate reads it back after the
     * system re-creates the fragment.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Key for saving the bill in onSaveInstanceState and restoring it in onCreate.
     */
    private static final String KEY_BILL = "BILL";

    private String mParam1;
    private String mParam2;

    private EpbApplication epbApplication;

    /**
     * App code sent to sjGetBill. newInstance sets it directly, and onCreate sets it again from
     * the arguments, so the value survives re-creation through the Bundle.
     */
    private String sAPP_CODE = "";
    /**
     * The bill being edited, with its line list and current line. It is null until
     * GetBillAsyncTask succeeds or saved state restores it. Most handlers read it without their
     * own null check.
     */
    private HH_SJ_MAS bill;

    /**
     * Guards the initial fetch so it runs only on the first onCreateView of this instance.
     * Rebuilding the view after the detail fragment is popped off the back stack reuses the bill
     * already in memory. A brand-new instance, as after re-creation, fetches again and replaces
     * any restored bill.
     */
    private boolean bInit = false;

    private OnFragmentInteractionListener mListener;

    /**
     * Each running task is kept in a field so a new request of the same kind can cancel the
     * previous one before starting.
     */
    private FindPLUAsyncTask findPLUAsyncTask = null;
    private NewItemAsyncTask newItemAsyncTask = null;
    private ModifyUOM_QTYAsyncTask modifyUOM_QTYAsyncTask = null;
    private DeleteAsyncTask deleteAsyncTask = null;
    private GetBillAsyncTask getBillAsyncTask = null;

    public ReplenishmentsjEditFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the app code both in the arguments Bundle and in the field. Only the Bundle copy
     * survives when the system rebuilds the fragment with the empty constructor.
     */
    public static ReplenishmentsjEditFragment newInstance(String ssAPP_CODE) {
        ReplenishmentsjEditFragment fragment = new ReplenishmentsjEditFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, ssAPP_CODE);
        fragment.setArguments(args);
        fragment.sAPP_CODE = ssAPP_CODE;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast assumes the host's application object is EpbApplication. It supplies the server
        // base URL and the logged-in user's organisation, location and user IDs.
        epbApplication = (EpbApplication) getActivity().getApplication();
        if (getArguments() != null) {
            // If the key is absent, the value already in the field is kept.
            sAPP_CODE = getArguments().getString(ARG_PARAM1, sAPP_CODE);
        }
        if (savedInstanceState != null) {
            // Restores the bill saved earlier, so onCreateView can draw the current line at once
            // without waiting for the network.
            bill = (HH_SJ_MAS) savedInstanceState.getSerializable(KEY_BILL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.replenishmentsj_fragment_edit, container, false);

        EditText txtInput = (EditText) rootView.findViewById(R.id.txtInput);
        // Selecting all text on focus lets the next scan overwrite the previous code instead of
        // appending to it.
        txtInput.setSelectAllOnFocus(true);
        ControlUtil.editTextGetFocus(txtInput);
        // Two listeners feed findPLU. The editor-action listener covers the soft keyboard's Send
        // and Done as well as an Enter key-up passed as an event. The key listener below covers
        // hardware Enter key-ups. Returning true consumes the event, so the key does not also
        // insert a newline.
        txtInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Send/Done action or Enter key released
                if (actionId == EditorInfo.IME_ACTION_SEND ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {

                    findPLU();
                    return true;
                }
                return false;
            }
        });
        txtInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((KeyEvent.KEYCODE_ENTER == keyCode) && event.getAction() == KeyEvent.ACTION_UP) {

                    findPLU();
                    return true;
                }
                return false;
            }
        });

        EditText txtPLU_ID = (EditText) rootView.findViewById(R.id.txtPLU_ID);
        // Display-only fields are disabled through ControlUtil. Only txtInput and txtUOM_QTY take
        // user input.
        ControlUtil.setEditTextEnable(txtPLU_ID, false);

        EditText txtSTK_ID = (EditText) rootView.findViewById(R.id.txtSTK_ID);
        ControlUtil.setEditTextEnable(txtSTK_ID, false);

        EditText txtNAME = (EditText) rootView.findViewById(R.id.txtNAME);
        ControlUtil.setEditTextEnable(txtNAME, false);
        txtNAME.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        EditText txtUOM_QTY = (EditText) rootView.findViewById(R.id.txtUOM_QTY);
        // The unit quantity is the one editable value of a line. Send, Done or Enter here submits
        // it through modifyUOM_QTY, using the same pair of listeners as the input box.
        txtUOM_QTY.setSelectAllOnFocus(true);
        txtUOM_QTY.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Send/Done action or Enter key released
                if (actionId == EditorInfo.IME_ACTION_SEND ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {

                    modifyUOM_QTY();
                    return true;
                }
                return false;
            }
        });
        txtUOM_QTY.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((KeyEvent.KEYCODE_ENTER == keyCode) && event.getAction() == KeyEvent.ACTION_UP) {

                    modifyUOM_QTY();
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

        EditText txtONHAND_QTY = (EditText) rootView.findViewById(R.id.txtONHAND_QTY);
        ControlUtil.setEditTextEnable(txtONHAND_QTY, false);

        EditText txtPO_QTY = (EditText) rootView.findViewById(R.id.txtPO_QTY);
        ControlUtil.setEditTextEnable(txtPO_QTY, false);

        EditText txtMOQ = (EditText) rootView.findViewById(R.id.txtMOQ);
        ControlUtil.setEditTextEnable(txtMOQ, false);

        EditText txtINIT_QTY = (EditText) rootView.findViewById(R.id.txtINIT_QTY);
        ControlUtil.setEditTextEnable(txtINIT_QTY, false);

        EditText txtDISPLAY_QTY = (EditText) rootView.findViewById(R.id.txtDISPLAY_QTY);
        ControlUtil.setEditTextEnable(txtDISPLAY_QTY, false);

        EditText txtTODAY_REP_QTY = (EditText) rootView.findViewById(R.id.txtTODAY_REP_QTY);
        ControlUtil.setEditTextEnable(txtTODAY_REP_QTY, false);

        EditText txtAVG_SOLDQTY_PERDAY = (EditText) rootView.findViewById(R.id.txtAVG_SOLDQTY_PERDAY);
        ControlUtil.setEditTextEnable(txtAVG_SOLDQTY_PERDAY, false);

        EditText txtDAY_TO_CLEAR = (EditText) rootView.findViewById(R.id.txtDAY_TO_CLEAR);
        ControlUtil.setEditTextEnable(txtDAY_TO_CLEAR, false);
        EditText txtLOGISTICS_QTY = (EditText) rootView.findViewById(R.id.txtLOGISTICS_QTY);
        ControlUtil.setEditTextEnable(txtLOGISTICS_QTY, false);
        EditText txtLOGISTICS_TYPE = (EditText) rootView.findViewById(R.id.txtLOGISTICS_TYPE);
        ControlUtil.setEditTextEnable(txtLOGISTICS_TYPE, false);
        EditText txtYESTERDAY_SOLD_QTY = (EditText) rootView.findViewById(R.id.txtYESTERDAY_SOLD_QTY);
        ControlUtil.setEditTextEnable(txtYESTERDAY_SOLD_QTY, false);
        EditText txtYESTERDAY_REP_PACK_QTY = (EditText) rootView.findViewById(R.id.txtYESTERDAY_REP_PACK_QTY);
        ControlUtil.setEditTextEnable(txtYESTERDAY_REP_PACK_QTY, false);

        EditText txtPROMO = (EditText) rootView.findViewById(R.id.txtPROMO);
        ControlUtil.setEditTextEnable(txtPROMO, false);
        EditText txtREMARK = (EditText) rootView.findViewById(R.id.txtREMARK);
        ControlUtil.setEditTextEnable(txtREMARK, false);

        // The five buttons looked up here all use this fragment as their listener and are told
        // apart in onClick.
        Button btnPrevious = (Button) rootView.findViewById(R.id.btnPrevious);
        Button btnNext = (Button) rootView.findViewById(R.id.btnNext);
        Button btnDelete = (Button) rootView.findViewById(R.id.btnDelete);
        Button btnDetail = (Button) rootView.findViewById(R.id.btnDetail);
        Button btnBack = (Button) rootView.findViewById(R.id.btnBack);

        btnPrevious.setOnClickListener(this);
        btnNext.setOnClickListener(this);
        btnDelete.setOnClickListener(this);
        btnDetail.setOnClickListener(this);
        btnBack.setOnClickListener(this);

        // The fresh root is passed because the inflated layout is not yet attached to the
        // activity, so getActivity().findViewById would not find these views yet.
        showInfo(rootView);
        if(!bInit) {
            // Cancels an earlier fetch before starting a new one. bInit is set as soon as the task
            // starts, not on success. A failed fetch finishes the activity anyway, so nothing
            // needs a retry from here.
            if (getBillAsyncTask != null) getBillAsyncTask.cancel(true);
            getBillAsyncTask = new GetBillAsyncTask();
            getBillAsyncTask.execute();

            bInit = true;
        }
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the bill so the onCreate of a re-created fragment can restore it. putSerializable
        // needs the bill to be Serializable.
        outState.putSerializable(KEY_BILL, bill);
    }

    /**
     * Forwards a URI to the host activity only while attached; mListener is cleared in onDetach.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener. Any other context fails at attach time
        // with a RuntimeException that names it.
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
        // Releases the activity reference so the detached fragment does not keep it.
        mListener = null;
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's ID. Unknown IDs fall to the default branch and do
        // nothing.
        switch (view.getId()) {
            case R.id.btnBack:
                back();
                break;

            case R.id.btnFirst:
                first();
                break;

            case R.id.btnPrevious:
                previous();
                break;

            case R.id.btnNext:
                next();
                break;

            case R.id.btnLast:
                last();
                break;

            case R.id.btnDelete:
                delete();
                break;

            case R.id.btnDetail:
                detail();
                break;

            default:
                break;
        }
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
     * Loads the bill from the sjGetBill endpoint. doInBackground runs off the UI thread and turns
     * every failure into a status-F result instead of throwing. onPreExecute and onPostExecute run
     * on the UI thread, around the request.
     */
    private class GetBillAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "sjGetBill";

                JSONObject postParam = new JSONObject();

                JSONObject data = new JSONObject();
                // The request body has the shape {data: {APP_CODE, ORG_ID, LOC_ID, USER_ID}}. The
                // three IDs come from the logged-in user in the application object.
                data.put("APP_CODE", sAPP_CODE);
                data.put("ORG_ID", epbApplication.m_epbInfo.m_epbUser.orgId);
                data.put("LOC_ID", epbApplication.m_epbInfo.m_epbUser.locId);
                data.put("USER_ID", epbApplication.m_epbInfo.m_epbUser.userId);

                postParam.put("data", data);

                String str = HttpClient.invoke(url, postParam.toString());

                // A null or empty reply is reported as a network failure with a localized message,
                // rather than being parsed as JSON.
                if (str == null || "".equals(str)) {
                    EpbReturnObject r = new EpbReturnObject();
                    r.status = "F";
                    r.message = getString(R.string.string_message_no_return_network);
                    return r;
                }

                JSONObject jso = new JSONObject(str);
                // JSONObject.getString throws if status or message is missing. That lands in the
                // catch below as a status-F result carrying the JSON exception's message.
                String STATUS = EpbFunction.getString(jso.getString("status"));
                String MESSAGE = EpbFunction.getString(jso.getString("message"));

                EpbReturnObject r = new EpbReturnObject();
                r.status = STATUS;
                r.message = MESSAGE;
                // The whole parsed reply is kept so onPostExecute can read its data member.
                r.object = jso;

                return r;
            } catch (Throwable ex) {
                String s = ex.getMessage();
                EpbReturnObject r = new EpbReturnObject();
                r.status = "F";
                r.message = s;

                return r;
            }
        }

        @Override
        protected void onPreExecute() {
            // Shows the progress dialog before the request starts. Each outcome of onPostExecute
            // dismisses it.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            EditText txtInput;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // The fragment may have been detached while the request ran. In that case there is
                // no activity to update, and the finally block still runs.
                if (getActivity() == null) {
                    return;
                }

                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                // Any status other than "S" closes the whole activity, because the screen has
                // nothing to edit without a bill.
                if (!"S".equals(result.status)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    getActivity().finish();
                    return;
                }

                // Expected reply shape is {status, message, data: {bill: {...}}}.
                // HH_SJ_MAS.getBill turns the bill object into the bill that every later handler
                // uses.
                JSONObject data = ((JSONObject) result.object).getJSONObject("data");
                JSONObject jsonBill = data.getJSONObject("bill");
                bill = HH_SJ_MAS.getBill(jsonBill);
                // Passes null because the layout is attached by now, so showInfo can find the
                // views through the activity.
                showInfo(null);
            } catch (Exception ex) {
                // Parse errors and lookup errors also show their message and finish the activity.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                getActivity().finish();
            } finally {
                // The finally block runs even after the early returns above, so enablement is
                // restored on every path.
                setEnablement(true);
            }
        }
    }

    private void back() {
        // A confirmation dialog appears only when the bill has at least one line. With no lines,
        // the activity finishes at once. Yes finishes the activity, and No just closes the dialog.
        if (bill.m_Line_List.size() > 0) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("提示")
                    .setMessage("你要退出吗？")
                    .setIcon(R.drawable.question)
                    .setPositiveButton("是", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().finish();
                        }
                    })
                    .setNegativeButton("否", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create().show();
        } else {
            getActivity().finish();
        }
    }

    /**
     * Each navigation method asks the bill to move its current line and then redraws the form. All
     * four do nothing while bill is null. What happens at the ends of the list is decided inside
     * the bill.
     */
    private void first() {
        if (bill != null) {
            bill.fDetail_GetDtl_First();
            showInfo(null);
        }
    }

    private void previous() {
        if (bill != null) {
            // Moves the current line back one and redraws, including the index label.
            bill.fDetail_GetDtl_Previous();
            showInfo(null);
        }
    }

    private void next() {
        if (bill != null) {
            // Moves the current line forward one and redraws.
            bill.fDetail_GetDtl_Next();
            showInfo(null);
        }
    }

    private void last() {
        if (bill != null) {
            bill.fDetail_GetDtl_Last();
            showInfo(null);
        }
    }

    private void detail() {
        // Replaces the activity's container with a detail fragment built from the application and
        // the current bill, using a fade. The transaction goes on the back stack, so Back returns
        // here. This fragment's onCreateView then runs again with bInit already true, so it
        // redraws without refetching.
        ReplenishmentsjDetailFragment replenishmentsjDetailFragment
                = ReplenishmentsjDetailFragment.newInstance(epbApplication, bill);
        android.app.FragmentManager fragmentManager = getActivity().getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.replace(R.id.replenishmentsjActivityRelativeLayout, replenishmentsjDetailFragment, "detailFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Redraws the form from bill.m_Line. The view argument is the root during onCreateView, or
     * null afterwards, when views are found through the activity. Every field is first cleared and
     * then refilled if a current line exists. Both steps are queued with post(), so they run in
     * order on the UI thread, and each clear runs before the fill posted after it.
     */
    private void showInfo(View view) {
        final TextView lblINDEX;
        final EditText txtPLU_ID;
        final EditText txtSTK_ID;
        final EditText txtNAME;
        final EditText txtUOM_QTY;
        final EditText txtUOM;
        final EditText txtSTK_QTY;
        final EditText txtUOM_ID;
        final EditText txtPO_QTY;
        final EditText txtONHAND_QTY;
        final EditText txtDAY_TO_CLEAR;
        final EditText txtINIT_QTY;
        final EditText txtLOGISTICS_TYPE;
        final EditText txtMOQ;
        final EditText txtTODAY_REP_QTY;
        final EditText txtYESTERDAY_REP_PACK_QTY;
        final EditText txtYESTERDAY_SOLD_QTY;
        final EditText txtLOGISTICS_QTY;
        final EditText txtDISPLAY_QTY;
        final EditText txtAVG_SOLDQTY_PERDAY;

        final EditText txtPROMO;
        final EditText txtREMARK;

        // While onCreateView is running, the layout is not attached, so lookups must start from
        // the root view rather than the activity.
        if (view != null) {
            lblINDEX = (TextView) view.findViewById(R.id.lblINDEX);

            txtPLU_ID = (EditText) view.findViewById(R.id.txtPLU_ID);
            txtSTK_ID = (EditText) view.findViewById(R.id.txtSTK_ID);
            txtNAME = (EditText) view.findViewById(R.id.txtNAME);
            txtUOM_QTY = (EditText) view.findViewById(R.id.txtUOM_QTY);

            txtUOM = (EditText) view.findViewById(R.id.txtUOM);

            txtSTK_QTY = (EditText) view.findViewById(R.id.txtSTK_QTY);
            txtUOM_ID = (EditText) view.findViewById(R.id.txtUOM_ID);
            txtPO_QTY = (EditText) view.findViewById(R.id.txtPO_QTY);
            txtONHAND_QTY = (EditText) view.findViewById(R.id.txtONHAND_QTY);
            txtDAY_TO_CLEAR = (EditText) view.findViewById(R.id.txtDAY_TO_CLEAR);
            txtINIT_QTY = (EditText) view.findViewById(R.id.txtINIT_QTY);
            txtLOGISTICS_TYPE = (EditText) view.findViewById(R.id.txtLOGISTICS_TYPE);
            txtMOQ = (EditText) view.findViewById(R.id.txtMOQ);
            txtTODAY_REP_QTY = (EditText) view.findViewById(R.id.txtTODAY_REP_QTY);
            txtYESTERDAY_REP_PACK_QTY = (EditText) view.findViewById(R.id.txtYESTERDAY_REP_PACK_QTY);
            txtYESTERDAY_SOLD_QTY = (EditText) view.findViewById(R.id.txtYESTERDAY_SOLD_QTY);
            txtLOGISTICS_QTY = (EditText) view.findViewById(R.id.txtLOGISTICS_QTY);
            txtDISPLAY_QTY = (EditText) view.findViewById(R.id.txtDISPLAY_QTY);
            txtAVG_SOLDQTY_PERDAY = (EditText) view.findViewById(R.id.txtAVG_SOLDQTY_PERDAY);
            txtPROMO = (EditText) view.findViewById(R.id.txtPROMO);
            txtREMARK = (EditText) view.findViewById(R.id.txtREMARK);
        } else {
            lblINDEX = (TextView) getActivity().findViewById(R.id.lblINDEX);

            txtPLU_ID = (EditText) getActivity().findViewById(R.id.txtPLU_ID);
            txtSTK_ID = (EditText) getActivity().findViewById(R.id.txtSTK_ID);
            txtNAME = (EditText) getActivity().findViewById(R.id.txtNAME);
            txtUOM_QTY = (EditText) getActivity().findViewById(R.id.txtUOM_QTY);

            txtUOM = (EditText) getActivity().findViewById(R.id.txtUOM);

            txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
            txtUOM_ID = (EditText) getActivity().findViewById(R.id.txtUOM_ID);
            txtONHAND_QTY = (EditText) getActivity().findViewById(R.id.txtONHAND_QTY);
            txtPO_QTY = (EditText) getActivity().findViewById(R.id.txtPO_QTY);
            txtDAY_TO_CLEAR = (EditText) getActivity().findViewById(R.id.txtDAY_TO_CLEAR);
            txtINIT_QTY = (EditText) getActivity().findViewById(R.id.txtINIT_QTY);
            txtLOGISTICS_TYPE = (EditText) getActivity().findViewById(R.id.txtLOGISTICS_TYPE);
            txtMOQ = (EditText) getActivity().findViewById(R.id.txtMOQ);
            txtTODAY_REP_QTY = (EditText) getActivity().findViewById(R.id.txtTODAY_REP_QTY);
            txtYESTERDAY_REP_PACK_QTY = (EditText) getActivity().findViewById(R.id.txtYESTERDAY_REP_PACK_QTY);
            txtYESTERDAY_SOLD_QTY = (EditText) getActivity().findViewById(R.id.txtYESTERDAY_SOLD_QTY);
            txtLOGISTICS_QTY = (EditText) getActivity().findViewById(R.id.txtLOGISTICS_QTY);
            txtDISPLAY_QTY = (EditText) getActivity().findViewById(R.id.txtDISPLAY_QTY);
            txtAVG_SOLDQTY_PERDAY = (EditText) getActivity().findViewById(R.id.txtAVG_SOLDQTY_PERDAY);
            txtPROMO = (EditText) getActivity().findViewById(R.id.txtPROMO);
            txtREMARK = (EditText) getActivity().findViewById(R.id.txtREMARK);
        }
        // The index label is set directly rather than posted, so it holds its final text as soon
        // as this method returns.
        lblINDEX.setText("");

        // Clearing is posted as well, so it runs before the fill runnables queued below. A field
        // from an earlier line therefore never survives when the current line is null.
        txtPLU_ID.post(new Runnable() {
            @Override
            public void run() {
                txtPLU_ID.setText("");
            }
        });
        txtSTK_ID.post(new Runnable() {
            @Override
            public void run() {
                txtSTK_ID.setText("");
            }
        });
        txtNAME.post(new Runnable() {
            @Override
            public void run() {
                txtNAME.setText("");
            }
        });
        txtUOM_QTY.post(new Runnable() {
            @Override
            public void run() {
                txtUOM_QTY.setText("");
            }
        });
        txtUOM.post(new Runnable() {
            @Override
            public void run() {
                txtUOM.setText("");
            }
        });
        txtSTK_QTY.post(new Runnable() {
            @Override
            public void run() {
                txtSTK_QTY.setText("");
            }
        });
        txtUOM_ID.post(new Runnable() {
            @Override
            public void run() {
                txtUOM_ID.setText("");
            }
        });
        txtONHAND_QTY.post(new Runnable() {
            @Override
            public void run() {
                txtONHAND_QTY.setText("");
            }
        });
        txtPO_QTY.post(new Runnable() {
            @Override
            public void run() {
                txtPO_QTY.setText("");
            }
        });
        txtDAY_TO_CLEAR.post(new Runnable() {
            @Override
            public void run() {
                txtDAY_TO_CLEAR.setText("");
            }
        });
        txtINIT_QTY.post(new Runnable() {
            @Override
            public void run() {
                txtINIT_QTY.setText("");
            }
        });
        txtLOGISTICS_TYPE.post(new Runnable() {
            @Override
            public void run() {
                txtLOGISTICS_TYPE.setText("");
            }
        });
        txtMOQ.post(new Runnable() {
            @Override
            public void run() {
                txtMOQ.setText("");
            }
        });
        txtTODAY_REP_QTY.post(new Runnable() {
            @Override
            public void run() {
                txtTODAY_REP_QTY.setText("");
            }
        });
        txtYESTERDAY_REP_PACK_QTY.post(new Runnable() {
            @Override
            public void run() {
                txtYESTERDAY_REP_PACK_QTY.setText("");
            }
        });
        txtYESTERDAY_SOLD_QTY.post(new Runnable() {
            @Override
            public void run() {
                txtYESTERDAY_SOLD_QTY.setText("");
            }
        });
        txtLOGISTICS_QTY.post(new Runnable() {
            @Override
            public void run() {
                txtLOGISTICS_QTY.setText("");
            }
        });
        txtDISPLAY_QTY.post(new Runnable() {
            @Override
            public void run() {
                txtDISPLAY_QTY.setText("");
            }
        });
        txtAVG_SOLDQTY_PERDAY.post(new Runnable() {
            @Override
            public void run() {
                txtAVG_SOLDQTY_PERDAY.setText("");
            }
        });
        txtPROMO.post(new Runnable() {
            @Override
            public void run() {
                txtPROMO.setText("");
            }
        });

        txtREMARK.post(new Runnable() {
            @Override
            public void run() {
                txtREMARK.setText("");
            }
        });


        // Shows the position as a 1-based index over the line count: the third of five lines reads
        // 3/5. If the current line is not in the list, indexOf gives -1, and the label reads 0/5.
        if (bill != null) {
            final ArrayList<HH_SJ_LINE> lineList = bill.m_Line_List;
            lblINDEX.setText((lineList.indexOf(bill.m_Line) + 1) + "/" + bill.m_Line_List.size());
        }

        if (bill != null && bill.m_Line != null) {
            // The line is captured in a final local, so every runnable shows the same line even if
            // bill.m_Line changes before the posts run.
            final HH_SJ_LINE line = bill.m_Line;

            txtPLU_ID.post(new Runnable() {
                @Override
                public void run() {
                    txtPLU_ID.setText(line.sPLU_ID);
                }
            });

            txtSTK_ID.post(new Runnable() {
                @Override
                public void run() {
                    txtSTK_ID.setText(line.sSTK_ID);
                }
            });

            txtNAME.post(new Runnable() {
                @Override
                public void run() {
                    txtNAME.setText(line.sNAME);
                }
            });

            txtUOM_QTY.post(new Runnable() {
                @Override
                public void run() {
                    // Numbers are shown with BigDecimal.toString, which keeps the line's scale:
                    // 2.50 is shown as 2.50, not 2.5.
                    txtUOM_QTY.setText(line.dUOM_QTY.toString());
                }
            });

            txtUOM.post(new Runnable() {
                @Override
                public void run() {
                    txtUOM.setText(line.sUOM);
                }
            });
            txtSTK_QTY.post(new Runnable() {
                @Override
                public void run() {
                    txtSTK_QTY.setText(line.dSTK_QTY.toString());
                }
            });


            txtUOM_ID.post(new Runnable() {
                @Override
                public void run() {
                    txtUOM_ID.setText(line.sUOM_ID);
                }
            });

            txtONHAND_QTY.post(new Runnable() {
                @Override
                public void run() {
                    txtONHAND_QTY.setText(line.dONHAND_QTY.toString());
                }
            });
            txtPO_QTY.post(new Runnable() {
                @Override
                public void run() {
                    txtPO_QTY.setText(line.dPO_QTY.toString());
                }
            });
            txtDAY_TO_CLEAR.post(new Runnable() {
                @Override
                public void run() {

                    txtDAY_TO_CLEAR.setText(line.dDAY_TO_CLEAR.toString());
                }
            });
            txtINIT_QTY.post(new Runnable() {
                @Override
                public void run() {

                    txtINIT_QTY.setText(line.dINIT_QTY.toString());
                }
            });
            txtLOGISTICS_TYPE.post(new Runnable() {
                @Override
                public void run() {

                    // Text fields such as the logistics type, promotion and remark are shown as
                    // stored on the line.
                    txtLOGISTICS_TYPE.setText(line.sLOGISTICS_TYPE.toString());
                }
            });
            txtMOQ.post(new Runnable() {
                @Override
                public void run() {

                    txtMOQ.setText(line.dMOQ.toString());
                }
            });
            txtTODAY_REP_QTY.post(new Runnable() {
                @Override
                public void run() {

                    txtTODAY_REP_QTY.setText(line.dTODAY_REP_QTY.toString());
                }
            });
            txtYESTERDAY_REP_PACK_QTY.post(new Runnable() {
                @Override
                public void run() {

                    txtYESTERDAY_REP_PACK_QTY.setText(line.dYESTERDAY_REP_PACK_QTY.toString());
                }
            });
            txtYESTERDAY_SOLD_QTY.post(new Runnable() {
                @Override
                public void run() {

                    txtYESTERDAY_SOLD_QTY.setText(line.dYESTERDAY_SOLD_QTY.toString());
                }
            });
            txtLOGISTICS_QTY.post(new Runnable() {
                @Override
                public void run() {

                    txtLOGISTICS_QTY.setText(line.dLOGISTICS_QTY.toString());
                }
            });
            txtDISPLAY_QTY.post(new Runnable() {
                @Override
                public void run() {

                    txtDISPLAY_QTY.setText(line.dDISPLAY_QTY.toString());
                }
            });
            txtAVG_SOLDQTY_PERDAY.post(new Runnable() {
                @Override
                public void run() {

                    txtAVG_SOLDQTY_PERDAY.setText(line.dAVG_SOLDQTY_PERDAY.toString());
                }
            });
            txtPROMO.post(new Runnable() {
                @Override
                public void run() {

                    txtPROMO.setText(line.sPROMO.toString());
                }
            });
            txtREMARK.post(new Runnable() {
                @Override
                public void run() {

                    txtREMARK.setText(line.sREMARK.toString());
                }
            });

        }

    }

    /**
     * Handles a scan. Empty input only moves focus: to the quantity field when a line is current,
     * otherwise back to the input. A code that matches the bill's own lines is shown at once. Only
     * a miss goes to the server through FindPLUAsyncTask.
     */
    private void findPLU() {
        EditText txtInput = null;
        try {
            txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
            EditText txtUOM_QTY = (EditText) getActivity().findViewById(R.id.txtUOM_QTY);
            // Trimming means input made only of spaces is treated as empty.
            String pluId = txtInput.getText().toString().trim();

            if ("".equals(pluId)) {
                if (bill.m_Line != null) {
                    ControlUtil.editTextGetFocus(txtUOM_QTY);
                } else {
                    ControlUtil.editTextGetFocus(txtInput);
                }

                return;
            }

            //在头表的明细中找到商品,刷新画面
            if (bill.findPLU(pluId)) {
                // The input is cleared only on a local hit. On a server lookup the code stays in
                // the box until a later task succeeds.
                txtInput.setText("");
                showInfo(null);

                ControlUtil.editTextGetFocus(txtUOM_QTY);
            } else {
                //在总表中根据plu找商品
                if (findPLUAsyncTask != null) findPLUAsyncTask.cancel(true);
                // Cancels any earlier lookup first, so only the latest scan's result is acted on.
                findPLUAsyncTask = new FindPLUAsyncTask(pluId);
                findPLUAsyncTask.execute();
            }
        } catch (Exception ex) {
            // Any exception here is shown as a toast, and focus is taken off the input.
            Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();

            ControlUtil.editTextLostFocus(txtInput);
        }
    }

    /**
     * Resolves a PLU code to a stock ID with a query sent to the getData endpoint. It then either
     * selects the bill's existing line for that stock or starts NewItemAsyncTask to add one.
     */
    private class FindPLUAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final String pluId;

        private FindPLUAsyncTask(String pluId) {
            this.pluId = pluId;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "getData";

                // Single quotes in the organisation ID and PLU are doubled before they are placed
                // in the query text. Input ab'c becomes PLU_ID = 'ab''c'. Rows whose ORG_ID is
                // null also match, so codes not tied to an organisation are found.
                String sql = "select STK_ID from PLUMASALL where (ORG_ID = '"
                        + epbApplication.m_epbInfo.m_epbUser.orgId.replaceAll("'", "''") + "' or ORG_ID is null)"
                        + " and PLU_ID = '" + pluId.replaceAll("'", "''") + "'";

                JSONObject postParam = new JSONObject();

                JSONObject data = new JSONObject();
                data.put("sql", sql);

                postParam.put("data", data);

                String str = HttpClient.invoke(url, postParam.toString());

                if (str == null || "".equals(str)) {
                    EpbReturnObject r = new EpbReturnObject();
                    r.status = "F";
                    r.message = getString(R.string.string_message_no_return_network);
                    return r;
                }

                JSONObject jso = new JSONObject(str);
                String STATUS = EpbFunction.getString(jso.getString("status"));
                String MESSAGE = EpbFunction.getString(jso.getString("message"));

                EpbReturnObject r = new EpbReturnObject();
                r.status = STATUS;
                r.message = MESSAGE;
                r.object = jso;

                return r;
            } catch (Throwable ex) {
                String s = ex.getMessage();
                EpbReturnObject r = new EpbReturnObject();
                r.status = "F";
                r.message = s;

                return r;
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
                if (getActivity() == null) {
                    return;
                }

                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                // On failure focus returns to the input so the user can scan again. The typed code
                // is left in place.
                if (!"S".equals(result.status)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();

                    ControlUtil.editTextGetFocus(txtInput);

                    return;
                }

                JSONObject data = ((JSONObject) result.object).getJSONObject("data");

                JSONArray jsonItem = data.getJSONArray("item");

                // An empty item array means the code is unknown to the server.
                if (jsonItem.length() < 1) {
                    String message = getString(R.string.string_message_no_find_item);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();

                    ControlUtil.editTextGetFocus(txtInput);

                } else {
                    // Only the first row is used when several match. A row without STK_ID gives an
                    // empty string, which is then looked up like any other stock ID.
                    String sSTK = jsonItem.getJSONObject(0).optString("STK_ID", "");

                    // A second local search by stock ID can find a line that was added under a
                    // different PLU of the same stock, so no duplicate line is requested.
                    if (bill.findSTK(sSTK)) {
                        //在头表的明细中找到商品,刷新画面
                        showInfo(null);

                        txtInput.setText("");

                        ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtUOM_QTY));
                    } else {
                        //在头表中找不到商品,就添加一行
                        if (newItemAsyncTask != null) newItemAsyncTask.cancel(true);
                        // Chains into the next task from onPostExecute, which runs on the UI
                        // thread as AsyncTask.execute requires. The PLU and stock ID travel with
                        // it into the new line.
                        newItemAsyncTask = new NewItemAsyncTask(pluId, sSTK);
                        newItemAsyncTask.execute();
                    }
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();

                // txtInput may still be null if the exception came before it was looked up.
                if (txtInput != null) ControlUtil.editTextGetFocus(txtInput);
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Asks the sjNewItem endpoint to add a line for this stock to the bill. It then builds the
     * matching HH_SJ_LINE from the returned data and adds it to the in-memory bill.
     */
    private class NewItemAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final String sPLU_ID;
        private final String sSTK_ID;

        private NewItemAsyncTask(String sPLU_ID, String sSTK_ID) {
            this.sPLU_ID = sPLU_ID;
            this.sSTK_ID = sSTK_ID;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "sjNewItem";

                JSONObject postParam = new JSONObject();

                JSONObject data = new JSONObject();
                // The bill's own record key, app code, organisation and location identify which
                // bill on the server receives the new line.
                data.put("REC_KEY", bill.sREC_KEY);
                data.put("APP_CODE", bill.sAPP_CODE);
                data.put("ORG_ID", bill.sORG_ID);
                data.put("LOC_ID", bill.sLOC_ID);
                data.put("PLU_ID", sPLU_ID);
                data.put("STK_ID", sSTK_ID);

                postParam.put("data", data);

                String str = HttpClient.invoke(url, postParam.toString());

                if (str == null || "".equals(str)) {
                    EpbReturnObject r = new EpbReturnObject();
                    r.status = "F";
                    r.message = getString(R.string.string_message_no_return_network);
                    return r;
                }

                JSONObject jso = new JSONObject(str);
                String STATUS = EpbFunction.getString(jso.getString("status"));
                String MESSAGE = EpbFunction.getString(jso.getString("message"));

                EpbReturnObject r = new EpbReturnObject();
                r.status = STATUS;
                r.message = MESSAGE;
                r.object = jso;

                return r;
            } catch (Throwable ex) {
                String s = ex.getMessage();
                EpbReturnObject r = new EpbReturnObject();

                r.status = "F";
                r.message = s;

                return r;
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
                if (getActivity() == null) {
                    return;
                }

                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                EditText txtUOM_QTY = (EditText) getActivity().findViewById(R.id.txtUOM_QTY);
                // On failure the form is redrawn from the unchanged current line, and focus goes
                // back to the input, which still holds the scanned code.
                if (!"S".equals(result.status)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    showInfo(null);

                    ControlUtil.editTextGetFocus(txtInput);
                } else {
                    // data holds the new line's values. optString defaults turn missing quantities
                    // into 0, except MOQ, which defaults to 1. A non-numeric value makes new
                    // BigDecimal throw NumberFormatException, which the catch below reports.
                    JSONObject data = ((JSONObject) result.object).getJSONObject("data");

                    HH_SJ_LINE line = new HH_SJ_LINE();
                    line.sPLU_ID = sPLU_ID;
                    line.sSTK_ID = sSTK_ID;
                    line.sREC_KEY = EpbFunction.getString(data.optString("REC_KEY", ""));
                    line.sUOM_ID = EpbFunction.getString(data.optString("UOM_ID", ""));
                    line.sUOM = EpbFunction.getString(data.optString("UOM", ""));
                    line.sNAME = EpbFunction.getString(data.optString("NAME", ""));
                    line.dONHAND_QTY = new BigDecimal(data.optString("ONHAND_QTY", "0"));
                    line.dPO_QTY = new BigDecimal(data.optString("PO_QTY", "0"));
                    line.dMOQ = new BigDecimal(data.optString("MOQ", "1"));
                    // The unit ratio is copied from MOQ, so a reply with MOQ 12 gives a ratio of
                    // 12, and a reply without MOQ gives 1.
                    line.dUOM_RATIO = line.dMOQ;
                    // Both the unit quantity and the stock quantity start at zero until the user
                    // enters a quantity in txtUOM_QTY.
                    line.dUOM_QTY = BigDecimal.ZERO;
                    line.dSTK_QTY = BigDecimal.ZERO;
                    line.dINIT_QTY = new BigDecimal(data.optString("INIT_QTY", "0"));
                    line.dDISPLAY_QTY = new BigDecimal(data.optString("DISPLAY_QTY", "0"));
                    line.dTODAY_REP_QTY = new BigDecimal(data.optString("TODAY_REP_QTY", "0"));

                    line.dAVG_SOLDQTY_PERDAY = new BigDecimal(data.optString("AVG_SOLDQTY_PERDAY", "0"));

                    line.dDAY_TO_CLEAR = new BigDecimal(data.optString("DAY_TO_CLEAR", "0"));
                    line.dLOGISTICS_QTY = new BigDecimal(data.optString("LOGISTICS_QTY", "0"));
                    line.sLOGISTICS_TYPE = data.optString("LOGISTICS_TYPE", "");
                    line.dYESTERDAY_SOLD_QTY = new BigDecimal(data.optString("YESTERDAY_SOLD_QTY", "0"));
                    line.dYESTERDAY_REP_PACK_QTY = new BigDecimal(data.optString("YESTERDAY_REP_PACK_QTY", "0"));
                    line.sPROMO = data.optString("PROMO", "");
                    line.sREMARK = data.optString("REMARK", "");

                    // Adds the line to the bill. showInfo then draws whichever line the bill marks
                    // as current, and the index label reflects the new count.
                    bill.fDetail_AddToList(line);

                    showInfo(null);

                    txtInput.setText("");

                    // Focus moves to the quantity so the next entry is for the new line.
                    ControlUtil.editTextGetFocus(txtUOM_QTY);
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();

                if (txtInput != null) ControlUtil.editTextGetFocus(txtInput);
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Validates the quantity text for the current line and sends it only when it parses and
     * differs from the stored value. Empty or non-numeric text opens an information dialog
     * instead, and its OK button returns focus to the quantity field.
     */
    private void modifyUOM_QTY() {
        EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        final EditText txtUOM_QTY = (EditText) getActivity().findViewById(R.id.txtUOM_QTY);
        // With no lines there is nothing to edit, so focus goes back to the input.
        if (bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        String sText = txtUOM_QTY.getText().toString().trim();

        // Empty text is rejected with a dialog rather than being read as zero.
        if ("".equals(sText)) {
            String title = getString(R.string.string_information);

            new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage("请输入价格")
                    .setIcon(R.drawable.info)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ControlUtil.editTextGetFocus(txtUOM_QTY);
                        }
                    })
                    .create().show();
            return;
        }

        BigDecimal dUOM_QTY = BigDecimal.ZERO;
        try {
            // BigDecimal accepts forms such as 3, -2, 1.5 or 1.5E1. Anything else goes to the
            // catch and shows a second dialog.
            dUOM_QTY = new BigDecimal(sText);
        } catch (Exception ex) {
            String title = getString(R.string.string_information);

            new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage("请输入数字")
                    .setIcon(R.drawable.info)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ControlUtil.editTextGetFocus(txtUOM_QTY);
                        }
                    })
                    .create().show();

            return;
        }

        // Unchanged quantity: nothing to save
        if (bill.m_Line.dUOM_QTY.compareTo(dUOM_QTY) == 0) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        if (modifyUOM_QTYAsyncTask != null) modifyUOM_QTYAsyncTask.cancel(true);
        // Cancels an earlier save that may still be running before starting this one.
        modifyUOM_QTYAsyncTask = new ModifyUOM_QTYAsyncTask(dUOM_QTY);
        modifyUOM_QTYAsyncTask.execute();
    }

    /**
     * Saves a new unit quantity in two steps. bill.startModifyUOM_QTY supplies the statement text
     * for the execute endpoint. bill.completeModifyUOM_QTY is called only after an "S" reply, and
     * a false result from it is reported as a save failure.
     */
    private class ModifyUOM_QTYAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        private final BigDecimal dUOM_QTY;

        private ModifyUOM_QTYAsyncTask(BigDecimal dUOM_QTY) {
            this.dUOM_QTY = dUOM_QTY;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "execute";

                // startModifyUOM_QTY is called inside doInBackground, so this part of the bill is
                // used off the UI thread.
                String sql = bill.startModifyUOM_QTY(dUOM_QTY);

                JSONObject postParam = new JSONObject();

                JSONObject data = new JSONObject();
                data.put("sql", sql);

                postParam.put("data", data);

                String str = HttpClient.invoke(url, postParam.toString());

                if (str == null || "".equals(str)) {
                    EpbReturnObject r = new EpbReturnObject();
                    r.status = "F";
                    r.message = getString(R.string.string_message_no_return_network);
                    return r;
                }

                JSONObject jso = new JSONObject(str);
                String STATUS = EpbFunction.getString(jso.getString("status"));
                String MESSAGE = EpbFunction.getString(jso.getString("message"));

                EpbReturnObject r = new EpbReturnObject();
                r.status = STATUS;
                r.message = MESSAGE;
                r.object = jso;

                return r;
            } catch (Throwable ex) {
                String s = ex.getMessage();
                EpbReturnObject r = new EpbReturnObject();
                r.status = "F";
                r.message = s;

                return r;
            }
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
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    return;
                }

                txtUOM_QTY = (EditText) getActivity().findViewById(R.id.txtUOM_QTY);
                // A server failure keeps focus on the quantity field so the value can be corrected
                // and sent again.
                if (!"S".equals(result.status)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();

                    ControlUtil.editTextGetFocus(txtUOM_QTY);
                } else {
                    // On success focus goes back to the input, ready for the next scan.
                    if (bill.completeModifyUOM_QTY()) {
                        showInfo(null);

                        ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtInput));
                    } else {
                        String message = getString(R.string.string_message_save_failure);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();

                        ControlUtil.editTextGetFocus(txtUOM_QTY);
                    }
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();

                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();

                if (txtUOM_QTY != null) ControlUtil.editTextGetFocus(txtUOM_QTY);
            } finally {
                setEnablement(true);
            }
        }
    }

    private void delete() {
        // Does nothing without a current line. Otherwise a yes/no dialog confirms the delete, and
        // only Yes starts DeleteAsyncTask.
        if (bill.m_Line == null) return;
        new AlertDialog.Builder(getActivity())
                .setTitle("信息")
                .setMessage("你要删除这个条目吗?")
                .setIcon(R.drawable.question)
                .setPositiveButton("是", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancels an earlier delete still in flight before starting a new one.
                        if (deleteAsyncTask != null) deleteAsyncTask.cancel(true);
                        deleteAsyncTask = new DeleteAsyncTask();
                        deleteAsyncTask.execute();
                    }
                })
                .setNegativeButton("否", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    /**
     * Deletes the current line with the same two-step pattern as the quantity save.
     * bill.startDelete supplies the statement, and bill.completeDelete runs only after the server
     * replies "S".
     */
    private class DeleteAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "execute";

                String sql = bill.startDelete();

                JSONObject postParam = new JSONObject();

                JSONObject data = new JSONObject();
                data.put("sql", sql);

                postParam.put("data", data);

                String str = HttpClient.invoke(url, postParam.toString());

                if (str == null || "".equals(str)) {
                    EpbReturnObject r = new EpbReturnObject();
                    r.status = "F";
                    r.message = getString(R.string.string_message_no_return_network);
                    return r;
                }

                JSONObject jso = new JSONObject(str);
                String STATUS = EpbFunction.getString(jso.getString("status"));
                String MESSAGE = EpbFunction.getString(jso.getString("message"));

                EpbReturnObject r = new EpbReturnObject();
                r.status = STATUS;
                r.message = MESSAGE;
                r.object = jso;

                return r;
            } catch (Throwable ex) {
                String s = ex.getMessage();
                EpbReturnObject r = new EpbReturnObject();
                r.status = "F";
                r.message = s;

                return r;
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
                // The inner try handles errors, while the outer finally restores enablement on
                // every path, including the early return when the fragment is detached.
                try {
                    ProgressDialogUtil.dismissProgressDialog();
                    if (getActivity() == null) {
                        return;
                    }

                    txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                    if (!"S".equals(result.status)) {
                        Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();

                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        // After completeDelete, the redraw shows whichever line the bill now marks
                        // as current, and the index label shows the reduced count. A false result
                        // is reported as a delete failure.
                        if (bill.completeDelete()) {
                            showInfo(null);

                            ControlUtil.editTextGetFocus(txtInput);
                        } else {
                            String message = getString(R.string.string_message_delete_failure);
                            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();

                            ControlUtil.editTextGetFocus(txtInput);
                        }
                    }
                } catch (Exception ex) {
                    ProgressDialogUtil.dismissProgressDialog();
                    Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();

                    if (txtInput != null) ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Called with false in each task's onPreExecute and with true in the finally block of each
     * onPostExecute.
     */
    private void setEnablement(boolean bEnabled) {
    }
}
