/*
 * Shows one e-commerce order for delivery on a handheld. The user enters a document number, and
 * the fragment posts it to the server's ecorderFind endpoint; when the order is found and posted,
 * it fills the header fields and the line list. The start and complete buttons then act on the
 * loaded order (bill). Start asks for confirmation, opens an employee picker, and posts recKey and
 * empId to ecorderStartDelivery once the picker calls onLovComplete; complete confirms and posts
 * recKey to ecorderCompleteDelivery. The three AsyncTask classes follow one pattern: show a
 * progress dialog and disable the list, send a JSON body wrapped under "data", and turn any reply
 * or error into an EpbReturnObject whose status "S" means success. The loaded order, its lines and
 * the init flag survive recreation through the saved-instance Bundle.
 */
package com.bririren.epb_handheld.ecorderdelivery;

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
import com.bririren.epb_handheld.entity.ECORDERLINE;
import com.bririren.epb_handheld.entity.ECORDERMAS;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.epbapp.EpbApplication;
import com.bririren.epb_handheld.lov.LovFragment;
import com.bririren.epb_handheld.lov.LovInterface;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as its own button, list-item and picker callback, so clicks and LovFragment results all
 * route back into this instance. The host activity must implement OnFragmentInteractionListener or
 * onAttach throws.
 */
public class EcorderDeliveryEditFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, LovInterface {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;


    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. Renaming one side
     * without the other silently loses state, because the getters fall back to null or false.
     */
    private static final String KEY_EP_DATA_LIST = "epDataList";
    private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";//保存列表是否已经初始化
    private static final String KEY_BILL = "BILL";

    /**
     * Copied into the adapter only on the first onCreateView; the lines of a looked-up order go
     * into the adapter from bill.m_Line_List, not into this list.
     */
    private List<ECORDERLINE> EpbDataList = new ArrayList<ECORDERLINE>();

    private EpbDataAdapter adapter;

    /**
     * Order currently shown; it stays null until a lookup returns STATUS_FLG "E", and each such
     * lookup replaces it wholesale. startDelivery and completeDelivery refuse to act while it is
     * null or has an empty REC_KEY.
     */
    private ECORDERMAS bill;

    /**
     * Carried across recreation so that a rebuilt view keeps the adapter items restored in
     * onCreate instead of refilling from EpbDataList.
     */
    private boolean blockInitialized = false;

    private EpbApplication epbApplication;

    /**
     * Latest task of each kind. Starting a new request of the same kind cancels the previous one
     * first, and a cancelled AsyncTask does not run onPostExecute, so its result cannot overwrite
     * the newer one.
     */
    private FindDocAsyncTask findDocAsyncTask = null;
    private StartDeliveryAsyncTask startDeliveryAsyncTask = null;
    private CompleteDeliveryAsyncTask completeDeliveryAsyncTask = null;

    public EcorderDeliveryEditFragment() {
        // Required empty public constructor
    }

    /**
     * The arguments Bundle is attached empty; nothing is read from it in onCreate.
     */
    public static EcorderDeliveryEditFragment newInstance() {
        EcorderDeliveryEditFragment fragment = new EcorderDeliveryEditFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs only on recreation. It restores the order before the view exists, so the showInfo
        // call in onCreateView can refill the header fields. getAdapter() may be created here for
        // the first time, which works because the activity is already attached during onCreate.
        if (savedInstanceState != null) {
            // 这个数据必须恢复
            bill = (ECORDERMAS) savedInstanceState.getSerializable(KEY_BILL);

            // The list was saved as an ArrayList by collectEpbDataList, and this unchecked cast
            // relies on that.
            List<ECORDERLINE> dataList = (List<ECORDERLINE>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);

            if (dataList != null) {
                getAdapter().clear();
                getAdapter().addAll(dataList);
            }

            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.ecorderdelivery_fragment_edit, container, false);

        // Cached for the async tasks, which read the server base URL, the charset and the user's
        // org, location and user ids from it.
        epbApplication = (EpbApplication) getActivity().getApplication();

        final EditText txtInput = (EditText) view.findViewById(R.id.txtInput);

        // Selecting all on focus lets a newly typed or scanned number replace the previous one
        // without clearing the field by hand.
        txtInput.setSelectAllOnFocus(true);
        ControlUtil.editTextGetFocus(txtInput);

        // Enter can arrive as an IME action or as a raw key event, so both listeners route to
        // findDoc, and only on key release (ACTION_UP). If both fire for one press, the second
        // findDoc call cancels the first lookup before starting its own.
        txtInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event
                                .getAction() == KeyEvent.ACTION_UP))) {
                    findDoc();
                    return true;
                }
                return false;
            }
        });

        txtInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((KeyEvent.KEYCODE_ENTER == keyCode)
                        && (event.getAction() == KeyEvent.ACTION_UP)) {
                    findDoc();
                    return true;
                }
                return false;
            }
        });

        final Button btnStartDelivery = (Button) view.findViewById(R.id.btnStartDelivery);
        btnStartDelivery.setOnClickListener(this);

        final Button btnCompleteDelivery = (Button) view.findViewById(R.id.btnCompleteDelivery);
        btnCompleteDelivery.setOnClickListener(this);

        final Button btnBack = (Button) view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        // Fills the header from a restored bill, or leaves every field blank when no order has
        // been loaded yet.
        showInfo(view);

        final ListView listView = (ListView) view.findViewById(R.id.dataFragmentListView);

        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(this);

        // 设置没有数据显示的view
        listView.setEmptyView(view.findViewById(R.id.dataFragmentListEmptyView));

        // On first creation the adapter is filled from EpbDataList. On later creations, such as
        // after a configuration change, it already holds the items restored in onCreate and is
        // left alone. Both branches pass isLoading=false, which shows the no-data text and hides
        // the loading indicators; the ListView itself decides whether the empty view is visible.
        if (!blockInitialized) {
            // 第一次初始化
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);
            blockInitialized = true;
            adjustEmptyView(view, false);
        } else {
            adjustEmptyView(view, false);
        }

        return view;
    }

    /**
     * With a view, fields are looked up in that freshly inflated layout, as onCreateView does
     * before the view is attached. With null, they are looked up in the activity, which is how
     * FindDocAsyncTask refreshes the header after a lookup. Every field is blanked first, so no
     * value from a previous order lingers.
     */
    private void showInfo(View view) {
        EditText txtDOC_ID;
        EditText txtDOC_DATE;
        EditText txtDADDR_NAME;
        EditText txtDPHONE;
        EditText txtDADDRESS1;
        EditText txtREMARK;
        EditText txtEMP_NAME;
        EditText txtEND_DISPATCH_DATE;
        EditText txtSTATUS;
        EditText txtDELIVERY_TYPE;

        if (view != null) {
            txtDOC_ID = (EditText) view.findViewById(R.id.txtDOC_ID);
            txtDOC_DATE = (EditText) view.findViewById(R.id.txtDOC_DATE);
            txtDADDR_NAME = (EditText) view.findViewById(R.id.txtDADDR_NAME);
            txtDPHONE = (EditText) view.findViewById(R.id.txtDPHONE);
            txtDADDRESS1 = (EditText) view.findViewById(R.id.txtDADDRESS1);
            txtREMARK = (EditText) view.findViewById(R.id.txtREMARK);
            txtEMP_NAME = (EditText) view.findViewById(R.id.txtEMP_NAME);
            txtEND_DISPATCH_DATE = (EditText) view.findViewById(R.id.txtEND_DISPATCH_DATE);
            txtSTATUS = (EditText) view.findViewById(R.id.txtSTATUS);
            txtDELIVERY_TYPE = (EditText) view.findViewById(R.id.txtDELIVERY_TYPE);
        } else {
            txtDOC_ID = (EditText) getActivity().findViewById(R.id.txtDOC_ID);
            txtDOC_DATE = (EditText) getActivity().findViewById(R.id.txtDOC_DATE);
            txtDADDR_NAME = (EditText) getActivity().findViewById(R.id.txtDADDR_NAME);
            txtDPHONE = (EditText) getActivity().findViewById(R.id.txtDPHONE);
            txtDADDRESS1 = (EditText) getActivity().findViewById(R.id.txtDADDRESS1);
            txtREMARK = (EditText) getActivity().findViewById(R.id.txtREMARK);
            txtEMP_NAME = (EditText) getActivity().findViewById(R.id.txtEMP_NAME);
            txtEND_DISPATCH_DATE = (EditText) getActivity().findViewById(R.id.txtEND_DISPATCH_DATE);
            txtSTATUS = (EditText) getActivity().findViewById(R.id.txtSTATUS);
            txtDELIVERY_TYPE = (EditText) getActivity().findViewById(R.id.txtDELIVERY_TYPE);
        }

        txtDOC_ID.setText("");
        txtDOC_DATE.setText("");
        txtDADDR_NAME.setText("");
        txtDPHONE.setText("");
        txtDADDRESS1.setText("");
        txtREMARK.setText("");
        txtEMP_NAME.setText("");
        txtEND_DISPATCH_DATE.setText("");
        txtSTATUS.setText("");
        txtDELIVERY_TYPE.setText("");

        if (bill != null) {
            txtDOC_ID.setText(bill.DOC_ID);
            txtDOC_DATE.setText(bill.DOC_DATE);
            txtDADDR_NAME.setText(bill.DADDR_NAME);
            txtDPHONE.setText(bill.DPHONE);
            txtDADDRESS1.setText(bill.DADDRESS1);
            txtREMARK.setText(bill.REMARK);
            txtEMP_NAME.setText(bill.EMP_NAME);
            txtEND_DISPATCH_DATE.setText(bill.END_DISPATCH_DATE);

            // Status is decided in order. Any END_DISPATCH_DATE other than the empty string, null
            // included, shows complete (完成). Otherwise an empty EMP_ID shows not dispatched (未配送).
            // Otherwise END_DISPATCH_DATE is known to be empty, so the third test always matches
            // and shows not complete (未完成). Example: EMP_ID "E01" with END_DISPATCH_DATE "" gives
            // 未完成.
            if (! "".equals(bill.END_DISPATCH_DATE)) {
                txtSTATUS.setText("完成");
            } else if ("".equals(bill.EMP_NAME)) {
                txtSTATUS.setText("未配送");
            } else if ("".equals(bill.END_DISPATCH_DATE)) {
                txtSTATUS.setText("未完成");
            }

            // DELIVERY_TYPE codes map A to store delivery (门店配送), B to third party (第三方) and C to
            // self pickup (自提). Any other value, null included, shows unknown (未知).
            if ("A".equals(bill.DELIVERY_TYPE)) {
                txtDELIVERY_TYPE.setText("门店配送");
            } else if ("B".equals(bill.DELIVERY_TYPE)) {
                txtDELIVERY_TYPE.setText("第三方");
            } else if ("C".equals(bill.DELIVERY_TYPE)) {
                txtDELIVERY_TYPE.setText("自提");
            } else {
                txtDELIVERY_TYPE.setText("未知");
            }
        }

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    }

    /**
     * Saves the loaded order, the current lines and the init flag.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(KEY_BILL, bill);
        // collectEpbDataList copies the adapter items into an ArrayList, which is Serializable and
        // can therefore go into the Bundle.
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
        // Fails at attach time when the host does not implement the listener, so mListener is set
        // for the whole span from attach to detach.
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
        // Dropped on detach so the fragment keeps no reference to the activity; onButtonPressed
        // checks for null.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }


    /**
     * Called by LovFragment after an employee is picked from the SHOPEMP list. Only id is used, as
     * the empId of the start-delivery request. bill was already checked in startDelivery before
     * the picker opened.
     */
    @Override
    public void onLovComplete(String source, String type, String id, String name, String ref1, String ref2, String ref3) {
        startDelivery2(id);
    }

    @Override
    public void onClick(View view) {
        final int viewId = view.getId();

        if (viewId == R.id.btnBack) {
            back();
        } else if(viewId == R.id.btnStartDelivery) {
            startDelivery();
        } else if(viewId == R.id.btnCompleteDelivery) {
            completeDelivery();
        }
    }

    /**
     * Closes the whole host activity rather than popping this fragment.
     */
    private void back() {
        getActivity().finish();
    }

    /**
     * Reads the number from the activity's txtInput and rejects a blank one with a toast and
     * refocus. It then replaces any running lookup with a new FindDocAsyncTask. Any exception
     * raised while reading the field or starting the task is shown as a toast.
     */
    private void findDoc() {
        EditText txtInput = null;

        try {
            txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

            final String docId = txtInput.getText().toString().trim();
            if ("".equals(docId)) {
                Toast.makeText(getActivity(), "请输入单号", Toast.LENGTH_SHORT).show();
                ControlUtil.editTextGetFocus(txtInput);
                return;
            }

            if (findDocAsyncTask != null) {
                findDocAsyncTask.cancel(true);
            }

            findDocAsyncTask = new FindDocAsyncTask(docId);

            findDocAsyncTask.execute();

        } catch (Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            ControlUtil.editTextLostFocus(txtInput);
        }
    }

    /**
     * Requires a loaded order with a non-empty REC_KEY. Confirming does not send anything yet: it
     * opens the employee picker, and the request goes out later from onLovComplete through
     * startDelivery2.
     */
    private void startDelivery() {
        final EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

        if (bill == null || bill.REC_KEY == null || "".equals(bill.REC_KEY)) {
            Toast.makeText(getActivity(), "请输入单号", Toast.LENGTH_SHORT).show();
            if (txtInput != null) {
                ControlUtil.editTextGetFocus(txtInput);
            }
            return;
        }

        final String title = getString(R.string.string_information);
        final String yesText = getString(R.string.string_yes);
        final String noText = getString(R.string.string_no);

        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage("你要开始送货吗？")
                .setIcon(R.drawable.question)
                .setPositiveButton(yesText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showEmpLov();
                    }
                })
                .setNegativeButton(noText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();

                        if (txtInput != null) {
                            ControlUtil.editTextGetFocus(txtInput);

                        }
                    }
                })
                .create()
                .show();
    }

    /**
     * Opens the picker only when bill.EMP_ID is not the empty string; a null EMP_ID also passes
     * this test. LovFragment replaces the content of the activity container and is put on the back
     * stack, so Back undoes the replacement.
     */
    private void showEmpLov() {
        if (!"".equals(bill.EMP_ID)) {
            LovFragment lovFragment = LovFragment.newInstance(EcorderDeliveryEditFragment.this,epbApplication, "SHOPEMP", "SHOPEMP", "");

            // Hands the logged-in user's location id to the picker as shopId.
            lovFragment.shopId = epbApplication.m_epbInfo.m_epbUser.locId;

            FragmentTransaction fragmentTransaction = (getActivity()).getFragmentManager().beginTransaction();

            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

            fragmentTransaction.replace(R.id.ecorderdeliveryActivityRelativeLayout, lovFragment, "lovFragment");

            fragmentTransaction.addToBackStack(null);

            fragmentTransaction.commit();
        }
    }

    /**
     * Reads bill.REC_KEY at call time, so bill must still be non-null when the picker returns.
     */
    private void startDelivery2(final String empId) {
        if (startDeliveryAsyncTask != null) {
            startDeliveryAsyncTask.cancel(true);
        }

        startDeliveryAsyncTask = new StartDeliveryAsyncTask(bill.REC_KEY, empId);
        startDeliveryAsyncTask.execute();
    }

    /**
     * Uses the same guard as startDelivery. After confirmation the request is sent directly with
     * the current REC_KEY, since no employee is needed.
     */
    private void completeDelivery() {
        final EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

        if (bill == null || bill.REC_KEY == null || "".equals(bill.REC_KEY)) {
            Toast.makeText(getActivity(), "请输入单号", Toast.LENGTH_SHORT).show();
            if (txtInput != null) {
                ControlUtil.editTextGetFocus(txtInput);
            }
            return;
        }

        final String title = getString(R.string.string_information);
        final String yesText = getString(R.string.string_yes);
        final String noText = getString(R.string.string_no);

        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage("你要完成送货吗？")
                .setIcon(R.drawable.question)
                .setPositiveButton(yesText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (completeDeliveryAsyncTask != null) {
                            completeDeliveryAsyncTask.cancel(true);
                        }

                        completeDeliveryAsyncTask = new CompleteDeliveryAsyncTask(bill.REC_KEY);
                        completeDeliveryAsyncTask.execute();
                    }
                })
                .setNegativeButton(noText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();

                        if (txtInput != null) {
                            ControlUtil.editTextGetFocus(txtInput);

                        }
                    }
                })
                .create()
                .show();
    }

    /**
     * Created lazily and kept for the fragment's lifetime, so onCreate and onCreateView share one
     * adapter. The first call must happen while getActivity() is non-null, because the constructor
     * uses it as context.
     */
    private EpbDataAdapter getAdapter() {
        if (adapter != null) {
            return adapter;
        }
        adapter = new EpbDataAdapter();
        return adapter;
    }

    /**
     * isLoading=true shows the loading text and progress bar and hides the no-data text; false
     * does the reverse. Views missing from the layout are skipped.
     */
    private void adjustEmptyView(View root, boolean isLoading) {
        View view = root.findViewById(R.id.noDataTextView);
        if (view != null) {
            view.setVisibility(isLoading ? View.GONE : View.VISIBLE);
        }

        view = root.findViewById(R.id.loadDataTextView);
        if (view != null) {
            view.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        }

        view = root.findViewById(R.id.loadDataProcessBar);
        if (view != null) {
            view.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Disables the line list while a request runs; each task re-enables it in its finally block.
     * It does nothing if the list cannot be found in the activity.
     */
    private void setEnablement(boolean enabled) {
        final ListView listView = (ListView) getActivity().findViewById(R.id.dataFragmentListView);

        if (listView == null) {
            return;
        }
        listView.setEnabled(enabled);
    }

    /**
     * Row binding: ArrayAdapter inflates ecorderdelivery_edit_line_item and writes the item's
     * toString() into txtSTK_ID, the textViewResourceId given in the constructor. getView then
     * overwrites that with STK_ID and fills the name, pick quantity and UOM id.
     */
    private class EpbDataAdapter extends ArrayAdapter<ECORDERLINE> {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View view = super.getView(position, convertView, parent);

            final ECORDERLINE epbData = getItem(position);

            final LinearLayout linenear = (LinearLayout) view.findViewById(R.id.linenear);

            final TextView txtSTK_ID = (TextView) view.findViewById(R.id.txtSTK_ID);
            final TextView txtNAME = (TextView) view.findViewById(R.id.txtNAME);
            final TextView txtPICK_QTY = (TextView) view.findViewById(R.id.txtPICK_QTY);
            final TextView txtUOM = (TextView) view.findViewById(R.id.txtUOM);
            final TextView txtUOM_ID = (TextView) view.findViewById(R.id.txtUOM_ID);

            txtSTK_ID.setText(epbData.STK_ID);
            txtNAME.setText(epbData.NAME);
            txtPICK_QTY.setText(epbData.PICK_QTY);
            txtUOM_ID.setText(epbData.UOM_ID);

            return view;
        }

        /**
         * Returns a new ArrayList of the items in display order; changing it does not change the
         * adapter.
         */
        public ArrayList<ECORDERLINE> collectEpbDataList() {
            final ArrayList<ECORDERLINE> list = new ArrayList<ECORDERLINE>();

            for (int i = 0; i < getCount(); ++i) {
                list.add(getItem(i));
            }
            return list;
        }

        public EpbDataAdapter() {

            super(getActivity(), R.layout.ecorderdelivery_edit_line_item, R.id.txtSTK_ID);

        }

    }

    /**
     * Looks up one document by number. docId is fixed at construction, so later edits to txtInput
     * do not affect a request already running.
     */
    private class FindDocAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String docId;

        private FindDocAsyncTask(final String docId) {
            this.docId = docId;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // The endpoint is m_url concatenated directly with "ecorderFind"; no separator is
                // added here.
                final String url = epbApplication.m_epbSetting.m_url + "ecorderFind";
                final JSONObject jsData = new JSONObject();
                final JSONObject jsObject = new JSONObject();

                jsData.put("charset", epbApplication.charset);
                jsData.put("orgId", epbApplication.m_epbInfo.m_epbUser.orgId);
                jsData.put("locId", epbApplication.m_epbInfo.m_epbUser.locId);
                jsData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);

                jsData.put("docId", docId);

                jsObject.put("data", jsData);

                // Body shape: {"data": {charset, orgId, locId, userId, docId}}. A null or empty
                // reply becomes status F with the no-network message instead of a JSON parse
                // error.
                final String sReturn = HttpClient.invoke(url, jsObject.toString());

                if (sReturn == null || "".equals(sReturn)) {
                    final EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);

                    return epbReturnObject;
                }

                final JSONObject js = new JSONObject(sReturn);

                // getString throws when status or message is absent, and the catch below turns
                // that into status F. The whole reply is kept in object so onPostExecute can read
                // its "data" part.
                final String status = EpbFunction.getString(js.getString("status"));
                final String message = EpbFunction.getString(js.getString("message"));

                final EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = js;

                return epbReturnObject;

            } catch (Throwable throwable) {
                final EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = throwable.getMessage();

                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request starts; onPostExecute later dismisses the
            // dialog and re-enables the list.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(final EpbReturnObject result) {
            // The fragment may have been detached while the request ran; in that case nothing is
            // touched.
            if (getActivity() == null) {
                return;
            }
            final EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

            try {
                ProgressDialogUtil.dismissProgressDialog();

                // Any status other than S, including the locally built F results, is shown as a
                // toast with its message.
                if (!"S".equals(result.status)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();

                    if (txtInput != null) {
                        ControlUtil.editTextGetFocus(txtInput);
                    }

                    return;
                }

                final JSONObject jsonObject = ((JSONObject) result.object).getJSONObject("data");

                // A missing FIND_FLG counts as N, meaning not found.
                final String FIND_FLG = jsonObject.optString("FIND_FLG", "N");
                if ("N".equals(FIND_FLG)) {
                    Toast.makeText(getActivity(), "找不到这个单据", Toast.LENGTH_LONG).show();

                    if (txtInput != null) {
                        ControlUtil.editTextGetFocus(txtInput);
                    }

                    return;
                }

                // Only STATUS_FLG "E" loads the order. Any other value, or none, keeps the current
                // bill and reports that the document is not in posted state (这个单据不是过账状态).
                final String status_flg = jsonObject.optString("STATUS_FLG", "");
                if ("E".equals(status_flg)) {
                    // Replaces bill and the adapter contents from the ECORDER object and its line
                    // list, then refreshes the header from the activity view through
                    // showInfo(null).
                    ECORDERMAS ECORDER = ECORDERMAS.getECORDERMAS(jsonObject.getJSONObject("ECORDER"));
                    bill = ECORDER;

                    getAdapter().clear();
                    getAdapter().addAll(bill.m_Line_List);

                    showInfo(null);

                    if (txtInput != null) {
                        // Clearing is queued on the field's message queue so it runs after this
                        // callback. The field is left focused for the next number.
                        txtInput.post(new Runnable() {
                            @Override
                            public void run() {
                                txtInput.setText("");
                            }
                        });

                        ControlUtil.editTextGetFocus(txtInput);
                    }

                } else {
                    Toast.makeText(getActivity(), "这个单据不是过账状态", Toast.LENGTH_LONG).show();
                    if (txtInput != null) {
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                }

            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();

                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();

                if (txtInput != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                }

            } finally {
                // Runs after the activity check on success, failure and early return alike, so the
                // list is re-enabled whichever path was taken.
                setEnablement(true);
            }
        }
    }

    /**
     * Sends the start-delivery request for one order with the employee chosen in the picker.
     * Nothing in the reply beyond status and message is read.
     */
    private class StartDeliveryAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sREC_KEY;
        private final String empId;

        private StartDeliveryAsyncTask(final String sREC_KEY, final String empId) {
            this.sREC_KEY = sREC_KEY;
            this.empId = empId;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                final String url = epbApplication.m_epbSetting.m_url + "ecorderStartDelivery";
                final JSONObject jsData = new JSONObject();
                final JSONObject jsObject = new JSONObject();

                jsData.put("charset", epbApplication.charset);
                // Body: {"data": {charset, recKey, orgId, locId, userId, empId}}, posted to
                // ecorderStartDelivery. Empty-reply and exception handling is the same as in
                // FindDocAsyncTask.
                jsData.put("recKey", sREC_KEY);
                jsData.put("orgId", epbApplication.m_epbInfo.m_epbUser.orgId);
                jsData.put("locId", epbApplication.m_epbInfo.m_epbUser.locId);
                jsData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                jsData.put("empId", empId);

                jsObject.put("data", jsData);

                final String sReturn = HttpClient.invoke(url, jsObject.toString());

                if (sReturn == null || "".equals(sReturn)) {
                    final EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);

                    return epbReturnObject;
                }

                final JSONObject js = new JSONObject(sReturn);

                final String status = EpbFunction.getString(js.getString("status"));
                final String message = EpbFunction.getString(js.getString("message"));

                final EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = js;

                return epbReturnObject;

            } catch (Throwable throwable) {
                final EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = throwable.getMessage();

                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(final EpbReturnObject result) {
            if (getActivity() == null) {
                return;
            }
            final EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

            try {
                ProgressDialogUtil.dismissProgressDialog();

                // A non-S status, local or from the server, ends in a toast and refocus; no dialog
                // is shown.
                if (!"S".equals(result.status)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();

                    if (txtInput != null) {
                        ControlUtil.editTextGetFocus(txtInput);
                    }

                    return;
                }

                // 提示框
                final String title = getString(R.string.string_information);
                final String ok = getString(R.string.string_ok);
                final String success = getString(R.string.string_success);

                // On success a dialog confirms and the input regains focus. The displayed order is
                // not reloaded, so header fields such as EMP_NAME and the derived status stay as
                // they were until the next lookup.
                new AlertDialog.Builder(getActivity())
                        .setTitle(title)
                        .setMessage(success)
                        .setIcon(R.drawable.info)
                        .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (txtInput != null) {
                                    ControlUtil.editTextGetFocus(txtInput);
                                }
                            }
                        })
                        .create()
                        .show();

                if (txtInput != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();

                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();

                if (txtInput != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Sends the complete-delivery request for one order. Unlike start, the body carries only
     * charset, recKey and userId, with no employee, org or location.
     */
    private class CompleteDeliveryAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sREC_KEY;

        private CompleteDeliveryAsyncTask(final String sREC_KEY) {
            this.sREC_KEY = sREC_KEY;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                final String url = epbApplication.m_epbSetting.m_url + "ecorderCompleteDelivery";
                final JSONObject jsData = new JSONObject();
                final JSONObject jsObject = new JSONObject();

                jsData.put("charset", epbApplication.charset);
                jsData.put("recKey", sREC_KEY);
                jsData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);

                jsObject.put("data", jsData);

                final String sReturn = HttpClient.invoke(url, jsObject.toString());

                if (sReturn == null || "".equals(sReturn)) {
                    final EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);

                    return epbReturnObject;
                }

                final JSONObject js = new JSONObject(sReturn);

                final String status = EpbFunction.getString(js.getString("status"));
                final String message = EpbFunction.getString(js.getString("message"));

                final EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = js;

                return epbReturnObject;

            } catch (Throwable throwable) {
                final EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = throwable.getMessage();

                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(final EpbReturnObject result) {
            if (getActivity() == null) {
                return;
            }
            final EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

            try {
                ProgressDialogUtil.dismissProgressDialog();

                // Same failure path as the other tasks: the status message, local or from the
                // server, is shown verbatim.
                if (!"S".equals(result.status)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();

                    if (txtInput != null) {
                        ControlUtil.editTextGetFocus(txtInput);

                    }
                    return;
                }

                // 提示框
                final String title = getString(R.string.string_information);
                final String ok = getString(R.string.string_ok);
                final String success = getString(R.string.string_success);

                // Same success handling as start: a confirm dialog and focus back to txtInput,
                // with no refresh of the displayed order or its status.
                new AlertDialog.Builder(getActivity())
                        .setTitle(title)
                        .setMessage(success)
                        .setIcon(R.drawable.info)
                        .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (txtInput != null) {
                                    ControlUtil.editTextGetFocus(txtInput);
                                }
                            }
                        })
                        .create()
                        .show();

                if (txtInput != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();

                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();

                if (txtInput != null) {
                    ControlUtil.editTextGetFocus(txtInput);

                }
            } finally {
                setEnablement(true);
            }
        }
    }
}
