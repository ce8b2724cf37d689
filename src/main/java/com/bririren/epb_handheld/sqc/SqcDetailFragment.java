/*
 * Shows the lines of one SQC_MAS bill in a list that the text field filters by PLU, stock id or
 * name, with each row coloured by its put-away flag. Tapping a row passes that line to the bill's
 * fDetail_GetDtl and pops the back stack. Post requires bill.checkPutAwayFlg() to return true and
 * then a yes in a confirmation dialog. It then runs PostAsyncTask, which sends an SQC_POST
 * request; on status "S" and OK it pops the back stack and calls onPostResult on the SqcInterface.
 * All these paths share the bill, the current line list and one lazily built adapter, and the host
 * activity must implement OnFragmentInteractionListener.
 */
package com.bririren.epb_handheld.sqc;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.ControlUtil;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Handles both button clicks and list-row clicks itself; onClick tells the two buttons apart by
 * view id.
 */
public class SqcDetailFragment extends Fragment implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    /**
     * Bundle key for the adapter's current rows, which may be a filtered subset of the bill's
     * lines.
     */
    private static final String KEY_EP_DATA_LIST = "epDataList";
    /**
     * Bundle key under which blockInitialized survives recreation.
     */
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";

    /**
     * Becomes true once onCreateView has filled the adapter from EpbDataList. When it is restored
     * as true, the rows that onCreate put back from the saved bundle are kept instead of being
     * replaced.
     */
    private boolean blockInitialized = false;

    /**
     * Created on first use by getAdapter, so every caller shares one instance; read it through
     * getAdapter rather than directly.
     */
    private EpbDataAdapter adapter = null;

    /**
     * Most recent post task; confirming another post cancels it before a new task starts.
     */
    private PostAsyncTask postAsyncTask = null;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private EpbApplication epbApplication;
    private SQC_MAS bill;
    /**
     * Starts as the same list object as bill.m_Line_List and is replaced by a new list on every
     * filter call.
     */
    private List<SQC_LINE> EpbDataList;
    /**
     * Told through onPostResult after a post succeeds and its dialog is confirmed.
     */
    private SqcInterface sqcInterface;

    /**
     * Set in onAttach and cleared in onDetach, so it is null while the fragment is detached.
     */
    private OnFragmentInteractionListener mListener;


    public SqcDetailFragment() {
    }

    /**
     * The bill is also an argument and the caller a target fragment, so a restored instance has
     * them again.
     */
    public static SqcDetailFragment newInstance(SqcInterface sqcInterface, EpbApplication epbApplication, SQC_MAS bill) {
        SqcDetailFragment fragment = new SqcDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("bill", bill);
        fragment.setArguments(args);
        if (sqcInterface instanceof Fragment) {
            fragment.setTargetFragment((Fragment) sqcInterface, 0);
        }
        // These fields are set directly only on first creation; after recreation onCreate rebuilds
        // bill, sqcInterface and epbApplication from the arguments, the target fragment and the
        // activity.
        fragment.sqcInterface = sqcInterface;
        fragment.epbApplication = epbApplication;
        fragment.bill = bill;
        // Assigns the reference, so until the first filter the fragment and the bill share one
        // list.
        fragment.EpbDataList = bill.m_Line_List;

        return fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the adapter, which may hold a filtered list, so the line is taken
        // from the adapter rather than from the bill.
        SQC_LINE data = getAdapter().getItem(position);
        bill.fDetail_GetDtl(data);
        back();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only on recreation. The adapter is filled from the saved rows here, before any view
        // exists, which is why onCreateView must not refill it when blockInitialized is true.
        if (savedInstanceState != null) {
            epbApplication = (EpbApplication) getActivity().getApplication();
            bill = (SQC_MAS) getArguments().getSerializable("bill");
            sqcInterface = (SqcInterface) getTargetFragment();
            List<SQC_LINE> dataList = (List<SQC_LINE>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (dataList != null) {
                getAdapter().clear();
                getAdapter().addAll(dataList);
            }
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sqc_fragment_detail, container, false);
        final EditText input = (EditText) view.findViewById(R.id.txtInput);
        // Focusing the field selects its text, so the next input replaces the old keyword instead
        // of being appended to it.
        input.setSelectAllOnFocus(true);
        ControlUtil.editTextGetFocus(input);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the field also calls filter, so the full list is shown again.
                if (s.length() != 0 || before != 0) {
                    filter();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        ((Button) view.findViewById(R.id.btnPost)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btnBack)).setOnClickListener(this);

        showInfo(view);

        ListView lv = (ListView) view.findViewById(R.id.dataFragmentListView);
        lv.setAdapter(getAdapter());
        lv.setOnItemClickListener(this);
        lv.setEmptyView(view.findViewById(R.id.dataFragmentListEmptyView));

        // On first creation the adapter takes every line in EpbDataList; after a restore it
        // already holds the saved rows.
        if (!blockInitialized) {
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);
            blockInitialized = true;

            // Passing false shows noDataTextView and hides loadDataTextView; both branches do the
            // same.
            adjustEmptyView(view, false);
        } else {
            adjustEmptyView(view, false);
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves what the adapter shows, so a filtered view comes back filtered rather than as the
        // bill's full list.
        outState.putSerializable(KEY_EP_DATA_LIST, getAdapter().collectEpbDataList());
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
        // The host activity must implement the listener; any other context fails here with a
        // RuntimeException while attaching.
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
        switch (v.getId()) {
            case R.id.btnPost:
                post();
                break;
            case R.id.btnBack:
                back();
                break;
            default:

                break;
        }
    }

    /**
     * Pops the top entry of the activity's fragment back stack; used by the Back button, after a
     * row is picked and after a confirmed post.
     */
    private void back() {
        getActivity().getFragmentManager().popBackStack();
    }

    private void filter() {
        // Reads the keyword through the activity's view hierarchy, so this works only while this
        // fragment's layout is attached; surrounding spaces are trimmed.
        String keyword = ((EditText) getActivity().findViewById(R.id.txtInput)).getText().toString().trim();

        // Always scans the bill's full line list rather than the last result, so shortening the
        // keyword brings lines back.
        int size = bill.m_Line_List.size();
        List<SQC_LINE> list = new ArrayList<SQC_LINE>();

        // Keep lines whose PLU, stock id or name contains the keyword
        for (int i = 0; i < size; i++) {
            SQC_LINE sqc_line = bill.fDetail_GetDtl2(i);
            // Matching is a case-sensitive substring test, so the keyword "12" keeps a line whose
            // sPLU_ID is "A123". An empty keyword keeps every line because indexOf("") is 0.
            if ((sqc_line.sPLU_ID.indexOf(keyword) >= 0)
                    || (sqc_line.sSTK_ID.indexOf(keyword) >= 0)
                    || (sqc_line.sNAME.indexOf(keyword) >= 0))
                list.add(sqc_line);
        }

        // From here EpbDataList no longer refers to the bill's list, so changes to it do not touch
        // the bill.
        EpbDataList = list;

        getAdapter().clear();
        getAdapter().addAll(EpbDataList);
    }

    private void post() {
        final String title = getString(R.string.string_information);
        String yes = getString(R.string.string_yes);
        String no = getString(R.string.string_no);

        // When the bill reports false, only an information dialog is shown and nothing is sent.
        boolean check = bill.checkPutAwayFlg();
        if (check == false) {
            new AlertDialog.Builder(getActivity()).setCancelable(false)
                    .setTitle(title)
                    .setMessage("Some item do not confirm")
                    .setIcon(R.drawable.info)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create().show();

            return;
        } else {
            String message = getString(R.string.string_message_want_post);

            new AlertDialog.Builder(getActivity()).setCancelable(false)
                    .setTitle(title)
                    .setMessage(message)
                    .setIcon(R.drawable.question)
                    .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A cancelled AsyncTask does not reach onPostExecute, so only the
                            // newest task shows a result dialog.
                            if (postAsyncTask != null) {
                                postAsyncTask.cancel(true);
                            }

                            postAsyncTask = new PostAsyncTask();
                            postAsyncTask.execute();
                        }
                    })
                    .setNegativeButton(no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
        }

    }

    private void showInfo(View view) {

    }

    /**
     * Builds the adapter on the first call with getActivity() as its context, so that call must
     * come after the fragment is attached; onCreate and onCreateView both satisfy this.
     */
    private EpbDataAdapter getAdapter() {
        if (this.adapter != null) {
            return this.adapter;
        } else {
            this.adapter = new EpbDataAdapter();
            return this.adapter;
        }
    }

    /**
     * Passing true shows the loading text and hides the no-data text, and false does the reverse;
     * a view missing from the layout is skipped.
     */
    private void adjustEmptyView(View view, boolean load) {
        View ve = view.findViewById(R.id.noDataTextView);
        if (ve != null) {
            ve.setVisibility(load ? View.GONE : View.VISIBLE);
        }

        ve = view.findViewById(R.id.loadDataTextView);
        if (ve != null) {
            ve.setVisibility(load ? View.VISIBLE : View.GONE);
        }
    }

    private void setEnablement(boolean enable) {

    }

    // Colours the row according to its put-away flag
    private void showBackgroundColor(LinearLayout linearLayout, SQC_LINE epbData) {
        String putAwayFlg = epbData.sPUTAWAY_FLG;

        // Comparing from the literal means a null flag matches no branch.
        if ("N".equals(putAwayFlg)) {
            linearLayout.setBackgroundColor(Color.WHITE);
        } else if ("Y".equals(putAwayFlg)) {
            linearLayout.setBackgroundColor(Color.GREEN);
        } else if ("C".equals(putAwayFlg)) {
            linearLayout.setBackgroundColor(Color.YELLOW);
        }
    }

    /**
     * ArrayAdapter over SQC_LINE that inflates sqc_detail_line_item with txtSTK_ID as its default
     * text view; getView then overwrites every field of the row.
     */
    private class EpbDataAdapter extends ArrayAdapter<SQC_LINE> {

        public EpbDataAdapter() {
            super(SqcDetailFragment.this.getActivity(), R.layout.sqc_detail_line_item, R.id.txtSTK_ID);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The base call inflates or reuses the row and writes the item's toString into
            // txtSTK_ID, which is replaced below with sSTK_ID.
            View view = super.getView(position, convertView, parent);
            SQC_LINE epbData = getItem(position);

            LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.linenear);
            showBackgroundColor(linearLayout, epbData);

            TextView txtPLU_ID = (TextView) view.findViewById(R.id.txtPLU_ID);
            TextView txtSTK_ID = (TextView) view.findViewById(R.id.txtSTK_ID);
            TextView txtNAME = (TextView) view.findViewById(R.id.txtNAME);
            TextView txtSTK_QTY = (TextView) view.findViewById(R.id.txtSTK_QTY);
            TextView txtUOM_ID = (TextView) view.findViewById(R.id.txtUOM_ID);

            TextView txtGOOD_QTY = (TextView) view.findViewById(R.id.txtGOOD_QTY);
            TextView txtDEFECT_QTY = (TextView) view.findViewById(R.id.txtDEFECT_QTY);
            TextView txtDAMAGE_QTY = (TextView) view.findViewById(R.id.txtDAMAGE_QTY);
            TextView txtSHORTAGE_QTY = (TextView) view.findViewById(R.id.txtSHORTAGE_QTY);
            TextView txtEXCESS_QTY = (TextView) view.findViewById(R.id.txtEXCESS_QTY);
            TextView txtINVESTIGATION_QTY = (TextView) view.findViewById(R.id.txtINVESTIGATION_QTY);
            TextView txtOTHER_QTY = (TextView) view.findViewById(R.id.txtOTHER_QTY);

            txtPLU_ID.setText(epbData.sPLU_ID);
            txtSTK_ID.setText(epbData.sSTK_ID);
            txtNAME.setText(epbData.sNAME);
            // Quantities are shown through their own toString, so their format follows that type.
            txtSTK_QTY.setText(epbData.dSTK_QTY.toString());
            txtUOM_ID.setText(epbData.sUOM_ID);
            txtGOOD_QTY.setText(epbData.dGOOD_QTY.toString());
            txtDEFECT_QTY.setText(epbData.dDEFECT_QTY.toString());
            txtDAMAGE_QTY.setText(epbData.dDAMAGE_QTY.toString());
            txtSHORTAGE_QTY.setText(epbData.dSHORTAGE_QTY.toString());
            txtEXCESS_QTY.setText(epbData.dEXCESS_QTY.toString());
            txtINVESTIGATION_QTY.setText(epbData.dINVESTIGATION_QTY.toString());
            txtOTHER_QTY.setText(epbData.dOTHER_QTY.toString());

            return view;
        }

        /**
         * Copies the adapter's rows in display order into a new ArrayList, a Serializable type
         * that the Bundle accepts.
         */
        public ArrayList<SQC_LINE> collectEpbDataList() {
            ArrayList<SQC_LINE> epbDataList = new ArrayList<SQC_LINE>();
            for (int i = 0; i < getCount(); i++) {
                epbDataList.add(this.getItem(i));
            }
            return epbDataList;
        }

    }

    /**
     * Posts the bill on a background thread and always yields an EpbReturnObject; status "F" marks
     * local failures, and onPostExecute counts only "S" as success.
     */
    private class PostAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                // The body
                // {"data":{"method":"SQC_POST","userId":…,"locId":…,"v_rec_key":bill.sREC_KEY}}
                // goes to the base URL followed by normalMethod.
                String urlString = epbApplication.m_epbSetting.m_url + "normalMethod";
                JSONObject sendData = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("method", "SQC_POST");
                data.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                data.put("locId", epbApplication.m_epbInfo.m_epbUser.locId);
                data.put("v_rec_key", bill.sREC_KEY);
                sendData.put("data", data);

                String result = HttpClient.invoke(urlString, sendData.toString());
                // A null or empty reply becomes status "F" with the no-network message instead of
                // a parse error.
                if (result != null && !"".equals(result)) {
                    EpbReturnObject retInfo;

                    JSONObject resultJSON = new JSONObject(result);

                    // getString throws when "status" or "message" is missing, and the catch below
                    // turns that into status "F".
                    String status = EpbFunction.getString(resultJSON.getString("status"));
                    String message = EpbFunction.getString(resultJSON.getString("message"));

                    retInfo = new EpbReturnObject();
                    retInfo.status = status;
                    retInfo.message = message;
                    retInfo.object = resultJSON;

                    return retInfo;
                } else {
                    EpbReturnObject retInfo;
                    String message = SqcDetailFragment.this.getString(R.string.string_message_no_return_network);
                    retInfo = new EpbReturnObject();
                    retInfo.status = "F";
                    retInfo.message = message;

                    return retInfo;
                }
            } catch (Throwable e) {
                String message = e.getMessage();
                EpbReturnObject retInfo = null;

                retInfo = new EpbReturnObject();
                retInfo.status = "F";
                retInfo.message = message;

                return retInfo;
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the progress dialog is up for the
            // whole request.
            ProgressDialogUtil.showProgressDialog(SqcDetailFragment.this.getActivity());
            SqcDetailFragment.this.setEnablement(false);
        }

        @Override
        protected void onPostExecute(final EpbReturnObject result) {
            try {
                // The progress dialog is dismissed first so it never outlives the task; if the
                // fragment has lost its activity, no result dialog is shown.
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    return;
                }

                final EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                // Any status other than "S" shows the returned message, and OK puts focus back on
                // the input field.
                if (!"S".equals(result.status)) {
                    String title = SqcDetailFragment.this.getString(R.string.string_information);
                    new AlertDialog.Builder(SqcDetailFragment.this.getActivity()).setCancelable(false)
                            .setTitle(title)
                            .setMessage(result.message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ControlUtil.editTextGetFocus(txtInput);
                                }
                            }).create().show();
                } else {
                    JSONObject resultOBJ = (JSONObject) result.object;

                    String success = SqcDetailFragment.this.getString(R.string.string_success);
                    final String title = SqcDetailFragment.this.getString(R.string.string_information);

                    new AlertDialog.Builder(SqcDetailFragment.this.getActivity()).setCancelable(false)
                            .setTitle(title)
                            .setMessage(success)
                            .setIcon(R.drawable.info)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Pops this screen first and only then tells sqcInterface, so
                                    // the caller reacts after the detail fragment is gone.
                                    getActivity().getFragmentManager().popBackStack();
                                    sqcInterface.onPostResult();
                                }
                            }).create().show();
                }

            } catch (Exception e) {
                // Building a dialog failed, so the error is shown as a toast, and focus returns to
                // the input field when it can be found.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                EditText input = (EditText) getActivity().findViewById(R.id.txtInput);
                if (input != null) {
                    ControlUtil.editTextGetFocus(input);
                }
            } finally {
                SqcDetailFragment.this.setEnablement(true);
            }
        }
    }

    /**
     * Hosts of this fragment implement this; onButtonPressed forwards a Uri to it while the
     * fragment is attached.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

}
