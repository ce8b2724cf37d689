/*
 * Lists the cartons of a pick/pack bill, and lets the user make one the bill's current carton,
 * open its lines in a carton-line fragment, or delete the last carton through a server call.
 * newInstance passes the bill, the application object and two codes through fields. The list
 * adapter is filled from the bill's carton list on the first view creation, or refilled from saved
 * state after the fragment is recreated. A delete runs from a confirmation dialog to an AsyncTask
 * that posts JSON to the server; on status "S" it removes the carton from the bill and reloads the
 * adapter. A shared running flag blocks a new delete while a confirmation is open or a request is
 * in flight.
 */
package com.bririren.epb_handheld.pickpack;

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
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.MessageUtil;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.entity.HH7_CARTON_MAS;
import com.bririren.epb_handheld.entity.HH7_MAS;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass. Activities that contain this fragment
 * must implement the {@link OnFragmentInteractionListener} interface to handle
 * interaction events. Use the {@link PickPackEditCartonMasFragment#newInstance}
 * factory method to create an instance of this fragment.
 *
 */
public class PickPackEditCartonMasFragment extends Fragment implements
        View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Set in onAttach from the host activity and cleared in onDetach; onButtonPressed forwards to
     * it only while it is non-null.
     */
    private OnFragmentInteractionListener mListener;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Bundle keys under which onSaveInstanceState stores the adapter contents and the initialized
     * flag for onCreate to read back.
     */
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";

    private String mParam1;
    private String mParam2;

    /**
     * Passed on to the carton-line fragment; they keep these empty defaults when the fragment is
     * built by the system rather than by newInstance.
     */
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";

    private EpbApplication epbApplication;
    private EpbDataAdapter adapter;
    /**
     * True once the adapter has been filled, so a later onCreateView (for example on return from
     * the back stack) does not reload it from EpbDataList.
     */
    private boolean blockInitialized = false;
    /**
     * Shares the bill's carton list; the adapter keeps its own copy of the items, so changing this
     * list does not change the screen until the adapter is refilled.
     */
    private List<HH7_CARTON_MAS> EpbDataList;

    /**
     * Kept so that starting a new delete can cancel a previous task before replacing it.
     */
    private CartonMasDeleteAsyncTask cartonMasDeleteAsyncTask;
    /**
     * Set when a delete begins and cleared on No, on dialog cancel, on the "not last carton"
     * refusal and in onPostExecute's finally block.
     */
    private boolean running = false;
    private HH7_MAS bill;

    public PickPackEditCartonMasFragment() {
        cartonMasDeleteAsyncTask = null;
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment PickPackEditCartonMasFragment.
     */
    public static PickPackEditCartonMasFragment newInstance(String sAPP_CODE, String sHH_TYPE,
                                                            EpbApplication epbApplication,
                                                            HH7_MAS bill) {
        PickPackEditCartonMasFragment fragment = new PickPackEditCartonMasFragment();
        Bundle args = new Bundle();
        args.putSerializable("BILL", bill);
        fragment.setArguments(args);
        // These fields are not in the arguments Bundle, so a fragment rebuilt by the system starts
        // without them; onCreate sets the application and bill again itself.
        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;
        fragment.epbApplication = epbApplication;
        fragment.bill = bill;
        // EpbDataList is the same list object as the bill's carton list, not a copy. State is
        // passed through fields; the bill also through the arguments Bundle, for a recreation.
        fragment.EpbDataList = bill.m_Carton_Mas_List;
        return fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the adapter, which may hold restored copies instead of the bill's
        // own list objects.
        HH7_CARTON_MAS cartonMasBill = getAdapter().getItem(position);
        selectCartonMas(this.bill, cartonMasBill);
    }

    private void cartonLineHelp(HH7_CARTON_MAS _HeaderBill) {

        // A carton with no lines shows a short toast and stays on this screen instead of opening
        // an empty line list.
        int iLineCount = _HeaderBill.m_Carton_Line_List.size();

        if (iLineCount <= 0) {

            Toast.makeText(getActivity(), "No carton line"
                    , Toast.LENGTH_SHORT).show();

            return;
        }

        // The line fragment gets the same bill and the chosen carton, replaces this one in the
        // activity container, and goes on the back stack, so Back returns here.
        PickPackEditCartonLineFragment _newFragment =
                PickPackEditCartonLineFragment.newInstance(sAPP_CODE, sHH_TYPE,
                        epbApplication, this.bill, _HeaderBill);

        FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.replace(R.id.pickpackActivityRelativeLayout, _newFragment
                , "pickPackEditCartonLineFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    public void onClick(View view) {
        // Only the Back button is wired to this listener; list row buttons get their own listeners
        // in the adapter.
        switch (view.getId()) {
            case R.id.btnBack:
                back();
                break;


        }
    }

    private void back() {
        // Pops the top back-stack entry, which returns to the fragment that opened this list.
        getActivity().getFragmentManager().popBackStack();
    }

    private void setEnablement(boolean enablement) {
    }

    private void selectCartonMas(HH7_MAS _Bill, HH7_CARTON_MAS cartonMas) {

        // Hands the chosen carton to the bill, then leaves the list at once, so selecting is one
        // tap with no confirmation.
        _Bill.fCartonMas_GetCartonMas(cartonMas);

        this.back();

    }

    private void deleteCartonMas(HH7_MAS _Bill, HH7_CARTON_MAS _Carton_Mas) {

        // A second delete tap while a dialog is open or a request is running returns without doing
        // anything.
        if (this.running) {
            return;
        }

        this.running = true;

        // Only the last element passes the check: with 3 cartons, index 2 gives 3 == 2 + 1, while
        // index 1 gives 3 != 2 and shows the info message.
        int iIndex = _Bill.m_Carton_Mas_List.indexOf(_Carton_Mas);

        if (_Bill.m_Carton_Mas_List.size() != iIndex + 1) {

            String message = "Only last carton can be deleted";

            MessageUtil.showInfoMessage(getActivity()
                    , message);

            // Cleared here because no dialog or task will run to clear it.
            this.running = false;

            return;
        }


        String InformationTitle = getString(R.string.string_information);
        String strOK = getString(R.string.string_ok);
        String strYes = getString(R.string.string_yes);
        String strNo = getString(R.string.string_no);


        String message = "Do you want delete this carton?";
        // Yes starts the server delete and leaves running set until onPostExecute; No and
        // cancelling the dialog (Back or outside touch) clear the flag at once.
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).
                setTitle(InformationTitle).
                setMessage(message).
                setIcon(R.drawable.question).
                setPositiveButton(strYes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Cancels any earlier task so only the newest one is referenced.
                        if (cartonMasDeleteAsyncTask != null) {
                            cartonMasDeleteAsyncTask.cancel(true);
                        }

                        cartonMasDeleteAsyncTask = new CartonMasDeleteAsyncTask(_Bill, _Carton_Mas);

                        cartonMasDeleteAsyncTask.execute();
                    }

                }).
                setNegativeButton(strNo, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        running = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        running = false;
                    }
                }).create();

        alertDialog.show();


    }

    private void showBackgroundColor(LinearLayout ln, HH7_CARTON_MAS _carton_mas) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application and the bill are read again from the activity and the arguments, so they
        // are set even when newInstance did not run; getAdapter below needs epbApplication already
        // set.
        epbApplication = (EpbApplication) getActivity().getApplication();
        bill = (HH7_MAS) getArguments().getSerializable("BILL");

        // After recreation the adapter is refilled from the saved copy, and the restored flag
        // stops onCreateView from loading EpbDataList, which newInstance alone sets.
        if (savedInstanceState != null) {

            @SuppressWarnings("unchecked")
            List<HH7_CARTON_MAS> epDataList = (List<HH7_CARTON_MAS>) savedInstanceState
                    .getSerializable(KEY_EP_DATA_LIST);

            if (epDataList != null) {
                getAdapter().clear();
                getAdapter().addAll(epDataList);
            }

            this.blockInitialized = savedInstanceState
                    .getBoolean(KEY_BLOCK_INITIALIZED, false);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view;

        // The same padFlg setting also picks the row layout in getAdapter, so the screen and row
        // layouts always match.
        if (epbApplication.m_epbSetting.padFlg) {
            view = inflater.inflate(R.layout.pickpack_fragment_edit_carton_mas_pad,
                    container, false);
        } else {
            view = inflater.inflate(R.layout.pickpack_fragment_edit_carton_mas,
                    container, false);
        }

        Button buttonBack = (Button) view.findViewById(R.id.btnBack);
        buttonBack.setOnClickListener(this);

        ListView listView = (ListView) view
                .findViewById(R.id.dataFragmentListView);
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(this);
        // The list shows this view whenever the adapter holds no cartons, for example after the
        // last one is deleted.
        listView.setEmptyView(view.findViewById(R.id.dataFragmentListEmptyView));

        // First display only: copies the bill's cartons into the adapter and marks it filled.
        if (!blockInitialized) {
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);
            blockInitialized = true;
        }

        // Hides the no-data, loading and progress-bar views whatever the second argument is,
        // leaving the empty view's other content visible.
        adjustEmptyView(view, true);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Saves the adapter's current items as an ArrayList, which can be stored as a Serializable
        // value.
        outState.putSerializable(KEY_EP_DATA_LIST,
                getAdapter().collectEpbDataList());
        outState.putBoolean(KEY_BLOCK_INITIALIZED, blockInitialized);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host activity that does not implement the listener causes a RuntimeException at attach
        // time.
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
     * Created on first use and reused afterward; it needs epbApplication set first, because padFlg
     * chooses the row layout.
     */
    private EpbDataAdapter getAdapter() {

        if (adapter != null) {
            return adapter;
        }

        if (epbApplication.m_epbSetting.padFlg) {
            return (adapter = new EpbDataAdapter(
                    R.layout.pickpack_fragment_edit_carton_mas_pad_item));
        } else {
            return (adapter = new EpbDataAdapter(
                    R.layout.pickpack_fragment_edit_carton_mas_item));
        }
    }

    private void adjustEmptyView(View view, boolean showElseNoResult) {

        View noResultView = view.findViewById(R.id.noDataTextView);
        if (noResultView != null) {
            noResultView.setVisibility(View.GONE);
        }

        View loadingDataView = view.findViewById(R.id.loadDataTextView);
        if (loadingDataView != null) {
            loadingDataView.setVisibility(View.GONE);
        }

        View processBar = view.findViewById(R.id.loadDataProcessBar);
        if (processBar != null) {
            processBar.setVisibility(View.GONE);
        }
    }

    private class EpbDataAdapter extends
            ArrayAdapter<HH7_CARTON_MAS> {

        public EpbDataAdapter(int resource) {
            // The text view id lets ArrayAdapter bind a row view; getView then sets that text to
            // the carton code.
            super(getActivity(), resource, R.id.txtCARTON_CODE);
        }

        /**
         * Copies the items in display order into a new list, so changes made after saving do not
         * alter it.
         */
        public ArrayList<HH7_CARTON_MAS> collectEpbDataList() {

            ArrayList<HH7_CARTON_MAS> epDataList = new ArrayList<HH7_CARTON_MAS>();

            int size = this.getCount();

            for (int index = 0; index < size; index++) {
                epDataList.add(this.getItem(index));
            }

            return epDataList;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The base class inflates or reuses the row view; the button listeners are set again
            // on each call, so a reused row always acts on the item it shows now.
            View view = super.getView(position, convertView, parent);

            final HH7_CARTON_MAS documentItem = this.getItem(position);

            LinearLayout linearLayout = (LinearLayout) view
                    .findViewById(R.id.linenear);
            showBackgroundColor(linearLayout, documentItem);

            TextView txtCARTON_CODE = (TextView) view.findViewById(R.id.txtCARTON_CODE);
            txtCARTON_CODE.setText(documentItem.sCARTON_CODE);

            Button btnCartonLine = (Button) view.findViewById(R.id.btnCartonLine);

            btnCartonLine.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    cartonLineHelp(documentItem);
                }
            });


            Button btndel = (Button) view.findViewById(R.id.btnCartonMasDelete);

            btndel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    deleteCartonMas(bill, documentItem);
                }
            });



            return view;

        }

    }

    /**
     * Runs one carton delete on the server, with fixed bill and carton, and updates the bill and
     * list only if the server returns status "S".
     */
    private class CartonMasDeleteAsyncTask extends
            AsyncTask<Void, Void, EpbReturnObject> {

        private final HH7_MAS hh7MasBill;
        private final HH7_CARTON_MAS hh7_carton_mas;

        private CartonMasDeleteAsyncTask(HH7_MAS _Bill,
                                         HH7_CARTON_MAS _Carton_Mas) {

            this.hh7MasBill = _Bill;
            this.hh7_carton_mas = _Carton_Mas;

        }

        @Override
        protected EpbReturnObject doInBackground(Void... param) {

            try {
                // The endpoint name is added directly to the configured base URL, with no
                // separator added in between.
                String url = epbApplication.m_epbSetting.m_url;
                final String url_sent = url
                        + "cartonMasDelete";

                // Request body has the form {"data": {"userId", "HH7MAS_REC_KEY",
                // "HH7CARTONMAS_REC_KEY"}}.
                JSONObject outer = new JSONObject();

                JSONObject data = new JSONObject();
                data.put("userId",
                        epbApplication.m_epbInfo.m_epbUser.userId);

                data.put("HH7MAS_REC_KEY", hh7MasBill.sREC_KEY);

                data.put("HH7CARTONMAS_REC_KEY", this.hh7_carton_mas.sREC_KEY);

                outer.put("data", data);

                String returnJSON = HttpClient.invoke(url_sent, outer.toString());

                // An empty or null reply becomes a failure "F" with the no-network message, so
                // onPostExecute always gets a result.
                if (null == returnJSON || "".equals(returnJSON)) {
                    EpbReturnObject result = new EpbReturnObject();

                    result.status = "F";
                    result.message = getString(R.string.string_message_no_return_network);

                    return result;
                }

                JSONObject json = new JSONObject(returnJSON);

                // json.getString throws when the key is missing; the catch below turns that into a
                // failure result.
                String status = EpbFunction.getString(json
                        .getString("status"));

                String message = EpbFunction.getString(json
                        .getString("message"));

                EpbReturnObject result = new EpbReturnObject();

                result.status = status;
                result.message = message;
                result.object = json;

                return result;
            } catch (Throwable t) {
                String message = t.getMessage();
                EpbReturnObject result = new EpbReturnObject();
                result.status = "F";
                result.message = message;
                return result;
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the progress dialog covers the whole
            // request.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(final EpbReturnObject result) {

            try {
                ProgressDialogUtil.dismissProgressDialog();
                // If the fragment is no longer attached to an activity, a successful delete is
                // still applied to the bill so the model matches the server, but the screen is not
                // updated.
                if (getActivity() == null) {
                    if ("S".equals(result.status))
                        hh7MasBill.fCartonMas_Delete(this.hh7_carton_mas);
                    return;
                }

                if ("S".equals(result.status)) {

                    // The carton is removed from the bill first, then the adapter is cleared and
                    // refilled from the bill's list so the list shows the change.
                    hh7MasBill.fCartonMas_Delete(this.hh7_carton_mas);

                    EpbDataList = this.hh7MasBill.m_Carton_Mas_List;

                    getAdapter().clear();

                    getAdapter().addAll(EpbDataList);

                } else {

                    // On failure the carton stays in the bill and the server or error message is
                    // shown.
                    Toast.makeText(getActivity(), result.message,
                            Toast.LENGTH_LONG).show();

                }

            } catch (Exception ex) {
                // Dismisses the progress dialog in case the error happened before the first
                // dismiss.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(),
                        Toast.LENGTH_LONG).show();
            } finally {
                // Runs on every path, including the early return when detached, so a later delete
                // can start.
                setEnablement(true);
                running = false;
            }
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated to
     * the activity and potentially other fragments contained in that activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Called by onButtonPressed with the given Uri.
         */
        void onFragmentInteraction(Uri uri);
    }

}
