/*
 * Shows a bill's shelf line items as a checkable list, lets the user check or uncheck all of them,
 * and on confirmation posts every item's key and check flag to the server's sJShelfCheck2
 * endpoint. EpbDataList and the adapter hold the same item objects, so checkbox taps, the
 * check-all dialog and the upload all see the same bCHECK values. newInstance fills the fields
 * directly, while onCreate falls back to the arguments and saved state when the fragment is
 * rebuilt. A successful upload calls the bill's fDetail_Delete and then pops the back stack.
 */
package com.bririren.epb_handheld.sjshelf;

import android.app.AlertDialog;
import android.app.Fragment;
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
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SjShelfEdit2Fragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Bundle keys for the adapter's item list and the fill flag, saved in onSaveInstanceState and
     * read back in onCreate.
     */
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
    /**
     * The bill is stored under this key so that onCreate can read it back when the bill field is
     * empty.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Becomes true once onCreateView has filled the adapter, so later view rebuilds keep the
     * adapter's current rows and checks instead of refilling it from EpbDataList.
     */
    private boolean blockInitialized = false;
    /**
     * Items shown and uploaded. Once the adapter is filled with addAll, both hold the same
     * objects, so changing an item's bCHECK here also changes what the list draws.
     */
    private List<HH_SJ_SHELF_LINE_ITEM> EpbDataList = new ArrayList();
    private String mParam1;
    private String mParam2;
    private EpbApplication epbApplication;
    private EpbDataAdapter adapter;
    /**
     * The most recent upload task, kept so a new confirmation can cancel it before starting
     * another.
     */
    private CompleteAsyncTask completeAsyncTask = null;
    private OnFragmentInteractionListener mListener;
    private HH_SJ_SHELF_MAS bill;
    public SjShelfEdit2Fragment() {
        // Required empty public constructor
    }
    /**
     * Only the bill goes into the arguments. The application and list are set on fields, so after
     * the system rebuilds the fragment, the list comes back only from saved state.
     */
    public static SjShelfEdit2Fragment newInstance(EpbApplication epbApplication, HH_SJ_SHELF_MAS bill, List<HH_SJ_SHELF_LINE_ITEM> SJ_SHELF_list) {
        SjShelfEdit2Fragment fragment = new SjShelfEdit2Fragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PARAM1, bill);
        fragment.setArguments(args);
        fragment.epbApplication = epbApplication;
        fragment.bill = bill;
        fragment.EpbDataList = SJ_SHELF_list;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // bill is null when newInstance did not set it, for example after the system rebuilds the
        // fragment. The application and bill are then taken from the activity and the arguments.
        if (bill == null) {
            epbApplication = (EpbApplication) getActivity().getApplication();
            bill = (HH_SJ_SHELF_MAS) getArguments().getSerializable(ARG_PARAM1);
        }
        // A saved list replaces the current items in both the adapter and EpbDataList. The saved
        // flag keeps onCreateView from overwriting them.
        if (savedInstanceState != null) {
            List<HH_SJ_SHELF_LINE_ITEM> epbDataList = (List<HH_SJ_SHELF_LINE_ITEM>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (epbDataList != null) {
                // getAdapter creates the adapter here on first use. Its constructor needs
                // getActivity(), which is available by onCreate.
                getAdapter().clear();
                getAdapter().addAll(epbDataList);
                EpbDataList = epbDataList;
            }
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.sjshelf_fragment_edit2, container, false);
        ((Button) view.findViewById(R.id.btnComplete)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btnCheckAll)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btnUnCheckAll)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btnBack)).setOnClickListener(this);
        ListView dataFragmentListView = (ListView) view.findViewById(R.id.dataFragmentListView);
        dataFragmentListView.setAdapter(getAdapter());
        dataFragmentListView.setOnItemClickListener(this);
        // The ListView shows this empty view on its own whenever the adapter has no rows.
        dataFragmentListView.setEmptyView(view.findViewById(R.id.dataFragmentListEmptyView));
        // The adapter is filled only once. Coming back from the back stack rebuilds the view but
        // keeps the rows and checks already in the adapter.
        if (!blockInitialized) {
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);
            blockInitialized = true;
            // false shows the no-data text and hides the loading text and progress bar.
            adjustEmptyView(view, false);
        } else {
            adjustEmptyView(view, false);
        }
        return view;

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the adapter's current items, check flags included, as a serializable ArrayList.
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
        // The host activity must implement the listener. Otherwise attaching throws at once.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btnBack) {
            back();
        } else if (id == R.id.btnCheckAll) {
            modifyAllPICK_FLG(true);
        } else if (id == R.id.btnUnCheckAll) {
            modifyAllPICK_FLG(false);
        } else if (id == R.id.btnComplete) {
            complete();
        }
    }

    /**
     * After the user confirms, every item's bCHECK is set to the given value, and the list is
     * redrawn so each row's checkbox shows it.
     */
    private void modifyAllPICK_FLG(final boolean bPICK_FLG) {
        String sBODY = bPICK_FLG ? "你要全选中吗?" : "你要全部不选中吗?";
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage(sBODY).setIcon(R.drawable.question).setPositiveButton("是", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                for (HH_SJ_SHELF_LINE_ITEM item : EpbDataList) {
                    item.bCHECK = bPICK_FLG;
                }
                // Uses the adapter field directly. It is already set, because onCreateView called
                // getAdapter before any button could be clicked.
                adapter.notifyDataSetChanged();
            }
        }).setNegativeButton("否", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create();
        dialog.show();
    }

    private void complete() {
        // With no items, an info dialog is shown and nothing is sent to the server.
        if (EpbDataList.size() <= 0) {
            //list为空
            {
                String message = getString(R.string.string_message_no_item);
                String title = getString(R.string.string_information);
                AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message).setIcon(R.drawable.info).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();
                dialog.show();
            }
            return;
        }
        {
            String message = getString(R.string.string_message_want_complete);
            AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle("信息").setMessage(message).setIcon(R.drawable.question).setPositiveButton("是", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // An upload still running is cancelled first, so only the newest task's result
                    // is acted on.
                    if (completeAsyncTask != null) {
                        completeAsyncTask.cancel(true);
                    }
                    // Hands over the live list, so the check flags are read as they stand when the
                    // task runs.
                    completeAsyncTask = new CompleteAsyncTask(EpbDataList);
                    completeAsyncTask.execute();
                }
            }).setNegativeButton("否", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create();
            dialog.show();
        }
    }

    private void back() {
        // Pops this fragment off the activity's back stack, returning to the previous page.
        getActivity().getFragmentManager().popBackStack();//回上一页
    }


    /**
     * Creates the adapter on first call and returns the same instance afterwards.
     */
    private EpbDataAdapter getAdapter() {
        if (adapter != null) {
            return adapter;
        }
        adapter = new EpbDataAdapter();
        return adapter;
    }

    /**
     * true shows the loading text and progress bar and hides the no-data text. false does the
     * reverse. Each view is changed only if the layout contains it.
     */
    private void adjustEmptyView(View view, boolean bListingData) {
        View emptyView = view.findViewById(R.id.noDataTextView);
        int viewVisibility = View.GONE;
        if (emptyView != null) {
            if (bListingData) {
                viewVisibility = View.GONE;
            } else {
                viewVisibility = View.VISIBLE;
            }
            emptyView.setVisibility(viewVisibility);
        }
        emptyView = view.findViewById(R.id.loadDataTextView);
        if (emptyView != null) {
            if (bListingData) {
                viewVisibility = View.VISIBLE;
            } else {
                viewVisibility = View.GONE;
            }
            emptyView.setVisibility(viewVisibility);
        }

        emptyView = view.findViewById(R.id.loadDataProcessBar);
        if (emptyView != null) {
            if (bListingData) {
                viewVisibility = View.VISIBLE;
            } else {
                viewVisibility = View.GONE;
            }
            emptyView.setVisibility(viewVisibility);
        }
    }

    private void setEnablement(boolean bEnable) {
    }

    private void showBackgroundColor(LinearLayout linear, HH_SJ_SHELF_LINE_ITEM line_item) {
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {
    }
    /**
     * Runs the upload off the UI thread and shows the result in a dialog. It works on the list
     * given to it, not on the adapter.
     */
    private class CompleteAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final List<HH_SJ_SHELF_LINE_ITEM> list;

        private CompleteAsyncTask(List<HH_SJ_SHELF_LINE_ITEM> list) {
            this.list = list;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            EpbReturnObject returnObject = new EpbReturnObject();
            try {
                // Request body is {"data":{"userId":…,"list":[{"recKey":…,"check":"Y"|"N"},…]}}.
                // For example, two items with only the first checked give check values "Y" then
                // "N".
                String urlString = epbApplication.m_epbSetting.m_url + "sjShelfCheck2";
                JSONObject criteriaJSONObject = new JSONObject();
                JSONObject dataJsonObiect = new JSONObject();
                dataJsonObiect.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                JSONArray jsonArray = new JSONArray();
                dataJsonObiect.put("list", jsonArray);

                for (HH_SJ_SHELF_LINE_ITEM line_item : list) {
                    JSONObject item_json = new JSONObject();
                    item_json.put("recKey", line_item.sREC_KEY);
                    if (line_item.bCHECK) {
                        item_json.put("check", "Y");
                    } else {
                        item_json.put("check", "N");
                    }
                    jsonArray.put(item_json);
                }

                criteriaJSONObject.put("data", dataJsonObiect);
                String httpResultString = HttpClient.invoke(urlString, criteriaJSONObject.toString());
                // A null or empty reply counts as a failure, with status "F" and the no-network
                // message.
                if (httpResultString == null || "".equals(httpResultString)) {
                    returnObject.status = "F";
                    returnObject.message = getString(R.string.string_message_no_return_network);
                } else {
                    JSONObject jObject = new JSONObject(httpResultString);
                    // The reply must contain both "status" and "message". If either is missing,
                    // getString throws and the catch below turns that into status "F".
                    String status = EpbFunction.getString(jObject.getString("status"));
                    String message = EpbFunction.getString(jObject.getString("message"));
                    returnObject.status = status;
                    returnObject.message = message;
                    returnObject.object = jObject;
                }
            } catch (Throwable throwable) {
                String message = throwable.getMessage();
                returnObject.status = "F";
                returnObject.message = message;
            }
            return returnObject;
        }

        @Override
        protected void onPreExecute() {
            // Shows the progress dialog on the UI thread before doInBackground starts.
            // onPostExecute dismisses it.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // If the fragment is no longer attached, there is no activity to show a dialog in,
                // so the result is dropped.
                if (getActivity() == null) {
                    return;
                }
                // Only status "S" counts as success. The bill's fDetail_Delete runs, and pressing
                // OK on the success dialog leaves the page.
                if ("S".equals(epbReturnObject.status)) {
                    bill.fDetail_Delete();
                    String message = getString(R.string.string_success);
                    String title = getString(R.string.string_information);
                    AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message).setIcon(R.drawable.info).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            back();
                        }
                    }).create();
                    dialog.show();
                } else {
                    String title = getString(R.string.string_information);
                    AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(epbReturnObject.message).setIcon(R.drawable.info).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create();
                    dialog.show();
                }
            } catch (Exception exception) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                setEnablement(true);
            }
        }

    }

    /**
     * Rows use sjshelf_edit_line_item. Passing txtPRODUCTION_DATE lets ArrayAdapter inflate or
     * reuse the row and write item.toString() there; getView then replaces that text.
     */
    private class EpbDataAdapter extends ArrayAdapter<HH_SJ_SHELF_LINE_ITEM> {
        public EpbDataAdapter() {
            super(getActivity(), R.layout.sjshelf_edit_line_item, R.id.txtPRODUCTION_DATE);
       }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            final HH_SJ_SHELF_LINE_ITEM line_item = getItem(position);
            LinearLayout txtLinear = (LinearLayout)view.findViewById(R.id.linenear);
            TextView txtINDEX = (TextView) view.findViewById(R.id.txtINDEX);//顺序编号
            TextView txtPRODUCTION_DATE = (TextView) view.findViewById(R.id.txtPRODUCTION_DATE);//生产日期
            TextView txtSRC_QTY = (TextView) view.findViewById(R.id.txtSRC_QTY);//源数量
            TextView txtEXPIRE_DATE = (TextView) view.findViewById(R.id.txtEXPIRE_DATE);//过期日
            TextView txtDAYS_TO_EXPIRE = (TextView) view.findViewById(R.id.txtDAYS_TO_EXPIRE);//距离现在天数
            // Row numbers start at 1, so position 0 shows "1".
            txtINDEX.setText("" + (position + 1));
            txtPRODUCTION_DATE.setText(line_item.sPRODUCTION_DATE);
            txtSRC_QTY.setText(line_item.sSRC_QTY);
            txtEXPIRE_DATE.setText(line_item.sEXPIRE_DATE);
            txtDAYS_TO_EXPIRE.setText(line_item.sDAYS_TO_EXPIRE);
            final CheckBox chkCHECK = (CheckBox) view.findViewById(R.id.chkCHECK);
            // The checkbox is set from the item every time, because a reused row still shows the
            // last item it held.
            chkCHECK.setChecked(line_item.bCHECK);
            // A click listener fires only when the user taps, not when setChecked is called above.
            // Setting it again on each call ties a reused row to its current item.
            chkCHECK.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    line_item.bCHECK = chkCHECK.isChecked();
                }
            });
            return view;
        }

        /**
         * Copies the adapter's rows into a new ArrayList so they can be stored in a Bundle. An
         * empty adapter gives an empty list.
         */
        public ArrayList<HH_SJ_SHELF_LINE_ITEM> collectEpbDataList() {
            ArrayList<HH_SJ_SHELF_LINE_ITEM> list = new ArrayList<>();
            for (int i = 0; i < getCount(); i++) {
                list.add(getItem(i));
            }
            return list;
        }
    }

    /**
     * Callback that the host activity must implement. onButtonPressed passes a Uri through it.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
