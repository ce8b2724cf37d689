/*
 * Shows one sales bill's header figures and its detail lines in a list, and offers the bill's
 * actions: pick, transfer or print through a server call, or opening the POS screen or the
 * condition screen that generates a QUOT, SO or DO. The fragment holds the bill, a head-only copy
 * in destBill that gets the new status and is what the server receives, and a lazily created
 * adapter filled once from the bill's lines. A completing action runs complete, which checks and
 * confirms; complete_yes, which sets the copy's status; and CompleteAsyncTask, which posts the
 * request and, on success for pick or transfer, pops this screen and notifies the back listener.
 * After the system re-creates the fragment, onCreate restores the fields from the arguments Bundle
 * and the adapter contents from the saved state. The hosting context must implement
 * OnFragmentInteractionListener, or onAttach throws.
 */
package com.bririren.epb_handheld.sales;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.BackInterface;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.MessageUtil;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SalesDetailFragment extends Fragment
        implements View.OnClickListener,
        AdapterView.OnItemClickListener,
        BackInterface
{
    /**
     * Set in onAttach and cleared in onDetach, so it is null whenever the fragment is detached.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * With flag true the loading text and progress bar are shown and the no-data text is hidden;
     * with false it is the reverse. Each view may be absent from the layout, so a missing one is
     * skipped.
     */
    private void adjustEmptyView(View rootView, boolean flag)
    {
        View view = rootView.findViewById(R.id.noDataTextView);
        if (view != null)
        {
            view.setVisibility(flag ? View.GONE : View.VISIBLE);
        }
        view = rootView.findViewById(R.id.loadDataTextView);
        if (view != null)
        {
            view.setVisibility(flag ? View.VISIBLE : View.GONE);
        }
        view = rootView.findViewById(R.id.loadDataProcessBar);
        if (view != null)
        {
            view.setVisibility(flag ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Pops the top entry of the activity's back stack, which leaves this screen when it was added
     * with addToBackStack.
     */
    private void back()
    {
        this.getActivity().getFragmentManager().popBackStack();
    }

    /**
     * Print is allowed in any status, but pick and transfer need status "A", and all three need at
     * least one line; for example status "D" with PICK1 only shows the not-active message and no
     * dialog is opened. Any type other than PICK1 or TRFR1 gets the print wording.
     */
    private void complete(final String type)
    {
        if (!"PRINT".equals(type) &&
            !"A".equals(this.bill.sSTATUS))
        {
            MessageUtil.showInfoMessage(getActivity(), "This " + "document" + " is not active");
            return;
        }

        if (this.bill.m_Line_List.size() <= 0)
        {
            MessageUtil.showInfoMessage(getActivity(), "No item");
            return;
        }

        String caption  = this.getString(R.string.string_information);
        String okString = this.getString(R.string.string_ok);
        String yesString = this.getString(R.string.string_yes);
        String noString = this.getString(R.string.string_no);

        String message;
        if ("PICK1".equals(type))
        {
            message = "Do you want to pick it?";
        }
        else
        {
            if ("TRFR1".equals(type))
            {
                message = "Do you want to transfer it?";
            }
            else
            {
                message = "Do you want to print it?";
            }
        }

        // Nothing is sent until Yes is chosen; No only dismisses the dialog.
        new AlertDialog.Builder(this.getActivity())
                .setTitle(caption)
                .setMessage(message)
                .setIcon(R.drawable.question)
                .setPositiveButton(yesString, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        complete_yes(type);
                    }
                })
                .setNegativeButton(noString, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * The status change goes to destBill only, so the bill shown on screen keeps its status; PICK1
     * sets "D", TRFR1 sets "B", and PRINT leaves the status as it is. The status name is
     * recomputed from the new code so that the two fields agree.
     */
    private void complete_yes(final String type)
    {
        if ("PICK1".equals(type))
        {
            this.destBill.sSTATUS = "D";
            this.destBill.sSTATUS_NAME = HH_SALE_MAS.getStatusName(this.destBill.sSTATUS);
        }
        else
            if ("TRFR1".equals(type))
            {
                this.destBill.sSTATUS = "B";
                this.destBill.sSTATUS_NAME = HH_SALE_MAS.getStatusName(this.destBill.sSTATUS);
            }

        // A task still held from an earlier confirmation is cancelled first, so the field only
        // ever refers to the newest request; under the AsyncTask contract a cancelled task gets
        // onCancelled instead of onPostExecute.
        if (completeAsyncTask != null)
        {
            completeAsyncTask.cancel(true);
        }
        completeAsyncTask = new CompleteAsyncTask(type, this.destBill);
        completeAsyncTask.execute();
    }

    /**
     * Required empty constructor for system re-creation; state comes from newInstance or from the
     * restore in onCreate.
     */
    public SalesDetailFragment()
    {
    }

    /**
     * State goes into fields; the codes and the bill also go into the arguments Bundle and the
     * back listener is the target fragment, so a fragment re-created by the system has them again.
     */
    public static SalesDetailFragment newInstance(
        String app_code, String type, BackInterface backInterface, EpbApplication epbApplication, HH_SALE_MAS bill)
    {
        SalesDetailFragment fragment = new SalesDetailFragment();
        Bundle args = new Bundle();
        args.putString("APP_CODE", app_code);
        args.putString("HH_TYPE", type);
        args.putSerializable("BILL", bill);
        fragment.setArguments(args);
        fragment.setTargetFragment((Fragment) backInterface, 0);

        fragment.sAPP_CODE = app_code;
        fragment.sHH_TYPE = type;
        fragment.epbApplication = epbApplication;
        fragment.backInterface = backInterface;

        fragment.bill = bill;
        // destBill is built by cloneHead from the bill and is the object CompleteAsyncTask sends.
        fragment.destBill = HH_SALE_MAS.cloneHead(bill);
        // Holds the same list reference as the bill's lines and is used only to fill the adapter
        // the first time the view is created.
        fragment.EpbDataList = bill.m_Line_List;

        return fragment;
    }

    /**
     * Records the target code on the bill before handing the bill to the condition screen, which
     * gets this fragment as its back listener. Replacing with addToBackStack lets a back-stack pop
     * return here.
     */
    private void generate(String tarAppCode)
    {
        this.bill.sTAR_APP_CODE = tarAppCode;

        SalesConditionFragment fragment = SalesConditionFragment.newInstance(
            this.sHH_TYPE, this.sAPP_CODE, this, this.epbApplication, this.bill);
        FragmentTransaction tr = this.getActivity().getFragmentManager().beginTransaction();
        tr.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        tr.replace(R.id.salesActivityRelativeLayout, fragment, "salesConditionFragment");
        tr.addToBackStack(null);
        tr.commit();
    }

    /**
     * Opens the POS screen the same way as generate but does not set a target code.
     */
    private void pos()
    {
        SalesPosFragment fragment = SalesPosFragment.newInstance(
            this.sHH_TYPE, this.sAPP_CODE, this,  this.epbApplication, this.bill);
        FragmentTransaction tr = this.getActivity().getFragmentManager().beginTransaction();
        tr.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        tr.replace(R.id.salesActivityRelativeLayout, fragment, "posFragment");
        tr.addToBackStack(null);
        tr.commit();
    }

    /**
     * Restores only on re-creation. destBill is rebuilt from the restored bill, so a status set
     * before re-creation is not kept. The adapter is refilled from the saved list, and
     * blockInitialized is restored so that onCreateView does not refill it from EpbDataList, which
     * is not restored.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null)
        {
            epbApplication = (EpbApplication) getActivity().getApplication();
            backInterface = (BackInterface) getTargetFragment();
            sAPP_CODE = getArguments().getString("APP_CODE");
            sHH_TYPE = getArguments().getString("HH_TYPE");
            bill = (HH_SALE_MAS) getArguments().getSerializable("BILL");
            destBill = HH_SALE_MAS.cloneHead(bill);
            List<HH_SALE_DTL> list = (List<HH_SALE_DTL>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (list != null)
            {
                getAdapter().clear();
                getAdapter().addAll(list);
            }

            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Not attached here because the container adds the returned view itself.
        View rootView = inflater.inflate(R.layout.sales_fragment_detail, container, false);

        Button button;

        button = (Button) rootView.findViewById(R.id.btnPick);
        button.setOnClickListener(this);

        button = (Button) rootView.findViewById(R.id.btnTrfr);
        button.setOnClickListener(this);

        button = (Button) rootView.findViewById(R.id.btnPrint);
        button.setOnClickListener(this);

        button = (Button) rootView.findViewById(R.id.btnPOS);
        button.setOnClickListener(this);

        button = (Button) rootView.findViewById(R.id.btnQUOT);
        button.setOnClickListener(this);

        button = (Button) rootView.findViewById(R.id.btnSO);
        button.setOnClickListener(this);

        button = (Button) rootView.findViewById(R.id.btnDO);
        button.setOnClickListener(this);

        button = (Button) rootView.findViewById(R.id.btnBack);
        button.setOnClickListener(this);

        TextView view;
        view = (TextView) rootView.findViewById(R.id.lblDOC_ID);
        view.setText(this.bill.sDOC_ID);

        view = (TextView) rootView.findViewById(R.id.lblSTATUS_NAME);
        view.setText(this.bill.sSTATUS_NAME);

        view = (TextView) rootView.findViewById(R.id.lblQTYINFO);
        // The sale total is formatted to two decimals in the default locale, so 12.5 shows as
        // "12.50" before the slash; the stock quantity total is concatenated as it is.
        view.setText(String.format("%.2f", this.bill.dSALE_TOTAL) + "/" + this.bill.dSTK_QTY_TOTAL);

        view = (TextView) rootView.findViewById(R.id.lblINDEX);
        // Shows the number of lines on the bill.
        view.setText("" + this.bill.m_Line_List.size());

        ListView listView = (ListView) rootView.findViewById(R.id.dataFragmentListView);
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(this);
        // The list switches to this view whenever the adapter has no items.
        listView.setEmptyView(rootView.findViewById(R.id.dataFragmentListEmptyView));

        // The adapter is a field that outlives the view, so it is filled from the bill's lines
        // only on the first view creation; a view rebuilt on return from the back stack keeps its
        // current contents.
        if (!blockInitialized)
        {
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);

            blockInitialized = true;

            adjustEmptyView(rootView, false);
        }
        else
        {
            adjustEmptyView(rootView, false);
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        // Stores a copy of the adapter items as an ArrayList, so writing the Bundle out needs each
        // HH_SALE_DTL to be serializable.
        outState.putSerializable(KEY_EP_DATA_LIST, getAdapter().collectEpbDataList());
        outState.putBoolean(KEY_BLOCK_INITIALIZED, blockInitialized);
    }

    /**
     * Forwards the URI to the host only while attached.
     */
    public void onButtonPressed(Uri uri)
    {
        if (mListener != null)
        {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Any host that does not implement the interface makes the attach fail with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener)
        {
            mListener = (OnFragmentInteractionListener) context;
        }
        else
        {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View v)
    {
        // The three completing buttons pass the type that also goes to the server, and the three
        // generate buttons pass the target code; ids not listed are ignored.
        int id = v.getId();
        if (id == R.id.btnPick) {
            complete("PICK1");
        }
        else if (id == R.id.btnTrfr) {
            complete("TRFR1");
        }
        else if (id == R.id.btnPrint) {
            complete("PRINT");
        }
        else if (id == R.id.btnPOS) {
            pos();
        }
        else if (id == R.id.btnQUOT) {
            generate("QUOT");
        }
        else if (id == R.id.btnSO) {
            generate("SO");
        }
        else if (id == R.id.btnDO) {
            generate("DO");
        }
        else if (id == R.id.btnBack) {
            back();
        }
    }

    private void showBackgroundColor(LinearLayout linearLayout, HH_SALE_DTL item)
    {
    }

    /**
     * Hands the tapped line to the bill's fDetail_GetDtl and then leaves this screen.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        HH_SALE_DTL item = getAdapter().getItem(position);
        this.bill.fDetail_GetDtl(item);

        back();
    }

    /**
     * Pops this screen first and then forwards the back event, so the screen behind it can react
     * too.
     */
    @Override
    public void onBack()
    {
        this.back();

        if (this.backInterface != null)
        {
            this.backInterface.onBack();
        }
    }

    public interface OnFragmentInteractionListener
    {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * The base class fills txtSTK_ID with the item's toString text; getView then overwrites that
     * and the other fields from the item.
     */
    private class EpbDataAdapter extends ArrayAdapter<HH_SALE_DTL>
    {
        /**
         * Copies the items in adapter order into a new list, so later changes to the adapter do
         * not reach the saved copy.
         */
        public ArrayList<HH_SALE_DTL> collectEpbDataList()
        {
            ArrayList<HH_SALE_DTL> list = new ArrayList<HH_SALE_DTL>();

            for (int i=0; i<this.getCount(); i++)
            {
                list.add(this.getItem(i));
            }

            return list;
        }

        /**
         * Uses getActivity(), so it must be built while attached; getAdapter is first called from
         * onCreate or onCreateView.
         */
        public EpbDataAdapter()
        {
            super(getActivity(), R.layout.sales_fragment_detail_item, R.id.txtSTK_ID);
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Reuses convertView when one is given, so every field must be set on each call.
            View itemView = super.getView(position, convertView, parent);

            HH_SALE_DTL item = getItem(position);

            LinearLayout lineNearLayout;
            lineNearLayout = (LinearLayout) itemView.findViewById(R.id.linenear);
            showBackgroundColor(lineNearLayout, item);

            TextView txtPLU_ID;
            TextView txtSTK_ID;
            TextView txtSTKATTR1;
            TextView txtSTKATTR2;
            TextView txtNAME;
            TextView txtUOM_QTY;
            TextView txtUOM;

            txtPLU_ID    = (TextView) itemView.findViewById(R.id.txtPLU_ID);
            txtSTK_ID    = (TextView) itemView.findViewById(R.id.txtSTK_ID);
            txtSTKATTR1  = (TextView) itemView.findViewById(R.id.txtSTKATTR1);
            txtSTKATTR2  = (TextView) itemView.findViewById(R.id.txtSTKATTR2);
            txtNAME      = (TextView) itemView.findViewById(R.id.txtNAME);
            txtUOM_QTY   = (TextView) itemView.findViewById(R.id.txtUOM_QTY);
            txtUOM       = (TextView) itemView.findViewById(R.id.txtUOM);

            txtPLU_ID.setText(item.sPLU_ID);
            txtSTK_ID.setText(item.sSTK_ID);
            txtSTKATTR1.setText(item.sSTKATTR1);
            txtSTKATTR2.setText(item.sSTKATTR2);
            txtNAME.setText(item.sNAME);
            // dUOM_QTY is an object here and must be non-null, since toString is called on it.
            txtUOM_QTY.setText(item.dUOM_QTY.toString());
            txtUOM.setText(item.sUOM);

            return itemView;
        }
    }
    /**
     * Holds the completing type and the bill passed in; the bill's JSON is built only when
     * doInBackground runs.
     */
    private class CompleteAsyncTask extends AsyncTask<Void, Void, EpbReturnObject>
    {
        private final String type;
        private final HH_SALE_MAS bill;

        private CompleteAsyncTask(String strType, HH_SALE_MAS inBill)
        {
            this.type = strType;
            this.bill = inBill;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params)
        {
            try
            {
                // The endpoint name is appended directly to the configured base URL, so the base
                // must end where a path segment can follow.
                String url = epbApplication.m_epbSetting.m_url + "completeHHSALES";

                // The request body is {"data": {TYPE, APP_CODE, USER_ID, bill}}, serialized as one
                // JSON string.
                JSONObject dataObj = new JSONObject();
                dataObj.put("TYPE", this.type);
                dataObj.put("APP_CODE", sAPP_CODE);
                dataObj.put("USER_ID", epbApplication.m_epbInfo.m_epbUser.userId);
                dataObj.put("bill", HH_SALE_MAS.getBillJson(this.bill));

                JSONObject inputObject = new JSONObject();
                inputObject.put("data", dataObj);

                String result = HttpClient.invoke(url, inputObject.toString());
                // A null or empty response becomes status "F" with the no-network message.
                // Otherwise the JSON must have "status" and "message", and the whole object is
                // kept for onPostExecute.
                if (result != null && !"".equals(result))
                {
                    JSONObject object = new JSONObject(result);

                    String status  = EpbFunction.getString(object.getString("status"));
                    String message = EpbFunction.getString(object.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = object;

                    return epbReturnObject;
                }
                else
                {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);

                    return epbReturnObject;
                }
            }
            catch (Throwable t)
            {
                String message = t.getMessage();

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;

                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute()
        {
            // Runs on the UI thread before the request; the list is disabled so that item taps
            // cannot leave the screen while the request runs.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject)
        {
            try
            {
                // The progress dialog is dismissed before the activity check, and the result is
                // dropped if the fragment has lost its activity.
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null)
                {
                    return;
                }

                // Only "S" counts as success; any other value, including the locally set "F",
                // shows the returned message.
                if (!"S".equals(epbReturnObject.status))
                {
                    MessageUtil.showInfoMessage(getActivity(), epbReturnObject.message);
                }
                else
                {
                    JSONObject object = (JSONObject)epbReturnObject.object;
                    // An optional "print" text from the server is added on a new line; when it is
                    // absent or empty, only the success text is shown.
                    String print = object.optString("print", "");

                    String message = getString(R.string.string_success);
                    if (print != null && !"".equals(print))
                    {
                        message += "\r\n" + print;
                    }

                    String caption  = getString(R.string.string_information);
                    String okString = "OK";

                    new AlertDialog.Builder(getActivity())
                            .setTitle(caption)
                            .setMessage(message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(okString, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                    // After pick or transfer the screen is left and the listener
                                    // notified, as in onBack; after print the user stays on this
                                    // bill.
                                    if (!"PRINT".equals(type))
                                    {
                                        back();

                                        if (backInterface != null)
                                        {
                                            backInterface.onBack();
                                        }
                                    }
                                }
                            })
                            .create()
                            .show();
                }
            }
            catch (Exception e)
            {
                // An error while handling the result still dismisses the progress dialog and shows
                // the error as a toast.
                ProgressDialogUtil.dismissProgressDialog();

                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
            finally
            {
                // Re-enables the list on every path, including the early return when the activity
                // is gone, since setEnablement checks for that itself.
                setEnablement(true);
            }
        }
    }

    private void setEnablement(boolean enabled)
    {
        // Looks up the list through the activity rather than the fragment view; nothing to do
        // once the fragment is detached.
        if (getActivity() == null)
        {
            return;
        }
        ListView listView = (ListView)getActivity().findViewById(R.id.dataFragmentListView);
        listView.setEnabled(enabled);
    }

    /**
     * Creates the adapter on first use and returns the same instance afterwards, so its contents
     * carry over between view creations.
     */
    private EpbDataAdapter getAdapter()
    {
        if (adapter != null)
        {
            return adapter;
        }
        else
        {
            return adapter = new EpbDataAdapter();
        }
    }

    private EpbDataAdapter adapter;

    /**
     * The bill shown on screen; generate writes its target code and onItemClick passes lines back
     * to it.
     */
    private HH_SALE_MAS bill;
    /**
     * A head-only copy of the bill that receives the status change and is sent to the server.
     */
    private HH_SALE_MAS destBill;

    /**
     * Empty until newInstance sets them or onCreate restores them from the arguments.
     */
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";

    /**
     * Same list object as the bill's lines; read only for the first adapter fill.
     */
    private List<HH_SALE_DTL> EpbDataList;

    /**
     * Notified after this fragment pops itself, from onBack or after a successful pick or
     * transfer.
     */
    private BackInterface backInterface;

    private EpbApplication epbApplication;

    private String mParam1;
    private String mParam2;

    /**
     * True once the adapter has been filled; saved and restored so that a re-created fragment
     * keeps the saved list instead of reloading.
     */
    private boolean blockInitialized = false;
    private final static String KEY_BLOCK_INITIALIZED = "blockInitialized";

    private final static String KEY_EP_DATA_LIST = "epDataList";

    /**
     * The most recently started request; replaced on each confirmation.
     */
    private CompleteAsyncTask completeAsyncTask = null;
}
