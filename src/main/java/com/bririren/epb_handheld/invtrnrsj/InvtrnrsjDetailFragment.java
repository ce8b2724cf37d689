/*
 * Shows the lines of one HH7_MAS bill in a list, with a header of picked-versus-source totals, and
 * lets the user reorder or filter those lines and change their sPICK_FLG on a server. Two copies
 * of the bill are kept. billOri is the source from which every sorted line list is taken. bill is
 * a clone that holds the list currently shown, and its totals feed the header. Each server change
 * runs as an AsyncTask. The task gets an SQL string from bill, posts it to the configured
 * "execute" endpoint, and on status "S" applies the change locally through bill's matching
 * complete method, then recalculates billOri. The receive-all path first asks for confirmation,
 * then requires an employee login through LoginEmpFragment, which calls back into
 * onLoginEmpResult.
 */
package com.bririren.epb_handheld.invtrnrsj;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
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
import com.bririren.epb_handheld.entity.HH7_LINE;
import com.bririren.epb_handheld.entity.HH7_MAS;
import com.bririren.epb_handheld.epbapp.EpbApplication;
import com.bririren.epb_handheld.login.LoginEmpFragment;
import com.bririren.epb_handheld.login.LoginEmpInterface;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Also acts as the LoginEmpInterface callback, so the login screen it opens can hand the result
 * back to this fragment.
 */
public class InvtrnrsjDetailFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, LoginEmpInterface
 {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only while the fragment is
     * attached to a host that implements the interface.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Bundle key for the adapter's rows, written in onSaveInstanceState and read back in onCreate.
     */
    private final static String KEY_EP_DATA_LIST = "epDataList";
    /**
     * Bundle key for blockInitialized, saved with the rows so that onCreateView does not overwrite
     * the restored list.
     */
    private final static String KEY_BLOCK_INITIALIZED = "blockInitialized";

    /**
     * Each of these holds the most recently started task of its kind. Starting a new task of the
     * same kind cancels the held one first, so at most one tracked task per kind is in flight.
     */
    private ModifyPICK_FLGAsyncTask modifyPICK_FLGAsyncTask;
    private ModifyAllPICK_FLGAsyncTask modifyAllPICK_FLGAsyncTask;
    private ModifyAllReceiveAsyncTask modifyAllReceiveAsyncTask;

    /**
     * Created lazily by getAdapter. Its constructor needs getActivity(), so it must not be touched
     * before the fragment is attached.
     */
    private EpbDataAdapter adapter;
    private EpbApplication epbApplication;
    /**
     * Once true, onCreateView leaves the adapter's contents alone instead of reloading them from
     * EpbDataList.
     */
    private boolean blockInitialized = false;
    /**
     * The list currently handed to the adapter. The same list is assigned to bill.m_Line_List, so
     * the header figures and the rows describe one list.
     */
    private ArrayList<HH7_LINE> EpbDataList;
    /**
     * Working clone of billOri. Its line list is swapped on every sort, and its start and complete
     * methods build and apply the server changes.
     */
    private HH7_MAS bill;
    /**
     * The bill as passed in. Every sort and filter derives its list from this object, and it is
     * recalculated after each successful server change.
     */
    private HH7_MAS billOri;

    public InvtrnrsjDetailFragment() {
        this.modifyPICK_FLGAsyncTask = null;
        this.modifyAllPICK_FLGAsyncTask = null;
        this.modifyAllReceiveAsyncTask = null;
    }

    /**
     * Builds the fragment and stores the bill in the arguments as well as in fields. The fields
     * are lost if the system re-creates the fragment, and onCreate then rebuilds them from the
     * "BILL" argument. The initial list is sorted by HH7_MAS.SORT_NO, and bill's totals are
     * computed once before any view exists.
     */
    public static InvtrnrsjDetailFragment newInstance(EpbApplication app_, HH7_MAS hh7Mas) {
        InvtrnrsjDetailFragment fragment = new InvtrnrsjDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("BILL", hh7Mas);
        fragment.setArguments(args);
        fragment.epbApplication = app_;
        fragment.billOri = hh7Mas;
        fragment.bill = hh7Mas.clone();
        fragment.EpbDataList = fragment.billOri.getSortLineList(HH7_MAS.SORT_NO);
        fragment.bill.m_Line_List = fragment.EpbDataList;
        fragment.bill.fCalulate();
        return fragment;
    }

    /**
     * Rebuilds the bill state only when billOri is null, which is the case after a system
     * re-creation through the no-argument constructor. In that case the application comes from the
     * activity and the bill comes from the arguments. Rows saved before re-creation replace the
     * adapter contents. Restoring blockInitialized then keeps onCreateView from reloading the
     * default list over them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (billOri == null) {
            epbApplication = (EpbApplication) getActivity().getApplication();
            billOri = (HH7_MAS) getArguments().getSerializable("BILL");
            bill = billOri.clone();
            EpbDataList = billOri.getSortLineList(HH7_MAS.SORT_NO);
            bill.m_Line_List = EpbDataList;
            bill.fCalulate();
        }
        if (savedInstanceState != null) {
            final List<HH7_LINE> savedEpbDataList = (List<HH7_LINE>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if (savedEpbDataList != null) {
                getAdapter().clear();
                getAdapter().addAll(savedEpbDataList);
            }
            blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
        }
    }

    /**
     * Wires every button to this fragment's onClick, fills the header, and binds the list to the
     * shared adapter. The adapter is filled from EpbDataList only on the first creation, so a view
     * re-created later keeps whatever sort or filter the adapter already holds.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.invtrnrsj_fragment_detail, container, false);

        Button btnSortOri = (Button) view.findViewById(R.id.btnSortOri);
        btnSortOri.setOnClickListener(this);

        Button btnSortAll = (Button) view.findViewById(R.id.btnSortAll);
        btnSortAll.setOnClickListener(this);

        Button btnSortNoPick = (Button) view.findViewById(R.id.btnSortNoPick);
        btnSortNoPick.setOnClickListener(this);

        Button btnSortPick = (Button) view.findViewById(R.id.btnSortPick);
        btnSortPick.setOnClickListener(this);

        Button btnSortPickQty = (Button) view.findViewById(R.id.btnSortPickQty);
        btnSortPickQty.setOnClickListener(this);

        Button btnReceiveAll = (Button) view.findViewById(R.id.btnReceiveAll);
        btnReceiveAll.setOnClickListener(this);

        Button btnUnReceiveAll = (Button) view.findViewById(R.id.btnUnReceiveAll);
        btnUnReceiveAll.setOnClickListener(this);

        Button btnBack = (Button) view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        // Both receive buttons follow the pickFlg setting, the same setting that enables each
        // row's checkbox in the adapter.
        btnReceiveAll.setEnabled(this.epbApplication.m_epbSetting.pickFlg);
        btnUnReceiveAll.setEnabled(this.epbApplication.m_epbSetting.pickFlg);

        showInfo(view);

        ListView listView = (ListView) view.findViewById(R.id.dataFragmentListView);
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(this);
        listView.setEmptyView(view.findViewById(R.id.dataFragmentListEmptyView));

        if (!blockInitialized) {
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);
            blockInitialized = true;
            // The literal false shows the no-data text and hides the loading text and progress bar
            // whenever the list is empty. Both branches pass the same value.
            adjustEmptyView(view, false /* false: 確認搜尋結果; true: 載入明細中 */);
        } else {
            adjustEmptyView(view, false /* false: 確認搜尋結果; true: 載入明細中 */);
        }

        return view;
    }

    /**
     * Writes two ratios into the header: picked quantity over source quantity, and picked item
     * count over the size of bill's current line list. For example, totals of 3 and 10 with 2
     * picked items out of 5 lines show "3/10" and "2/5". A null view means the call came after a
     * sort or a task, and the labels are then looked up through the activity. That lookup needs
     * the fragment's view to still be on screen.
     */
    private void showInfo(View view) {
        if (view != null) {
            TextView lblQTYINFO = (TextView) view.findViewById(R.id.lblQTYINFO);
            TextView lblINDEX = (TextView) view.findViewById(R.id.lblINDEX);

            lblQTYINFO.setText(this.bill.dPICK_STK_QTY_TOTAL + "/" + this.bill.dSRC_STK_QTY_TOTAL);
            lblINDEX.setText(this.bill.iPICK_ITEM_TOTAL + "/" + this.bill.m_Line_List.size());
        } else {
            TextView lblQTYINFO = (TextView) getActivity().findViewById(R.id.lblQTYINFO);
            TextView lblINDEX = (TextView) getActivity().findViewById(R.id.lblINDEX);

            lblQTYINFO.setText(this.bill.dPICK_STK_QTY_TOTAL + "/" + this.bill.dSRC_STK_QTY_TOTAL);
            lblINDEX.setText(this.bill.iPICK_ITEM_TOTAL + "/" + this.bill.m_Line_List.size());
        }
    }

    /**
     * Saves a snapshot of the adapter's rows, not EpbDataList. That way a filtered or sorted view
     * survives re-creation in the order the user sees.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(KEY_EP_DATA_LIST, getAdapter().collectEpbDataList());
        outState.putBoolean(KEY_BLOCK_INITIALIZED, blockInitialized);
    }

    public void onButtonPressed(Uri uri) {
        if (this.mListener != null) {
            this.mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Fails fast with a RuntimeException if the host context does not implement
     * OnFragmentInteractionListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if ((context instanceof OnFragmentInteractionListener)) {
            this.mListener = ((OnFragmentInteractionListener) context);
            return;
        }
        throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.mListener = null;
    }

    /**
     * Row taps do nothing. Rows are changed only through each row's own checkbox.
     */
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    }

    /**
     * The five sort buttons share one pattern. Each rebuilds EpbDataList from billOri with its own
     * sort constant and points bill at the new list. It then recomputes bill's totals, reloads the
     * adapter and refreshes the header. The order matters: fCalulate must run after m_Line_List is
     * swapped, otherwise showInfo would pair old totals with the new list size.
     */
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnBack) {
            back();
        } else if (id == R.id.btnSortOri) {
            this.EpbDataList = this.billOri.getSortLineList(HH7_MAS.SORT_NO);
            this.bill.m_Line_List = this.EpbDataList;
            this.bill.fCalulate();
            this.getAdapter().clear();
            this.getAdapter().addAll(this.EpbDataList);
            showInfo(null);
        } else if (id == R.id.btnSortAll) {
            this.EpbDataList = this.billOri.getSortLineList(HH7_MAS.SORT_ALL);
            this.bill.m_Line_List = this.EpbDataList;
            this.bill.fCalulate();
            this.getAdapter().clear();
            this.getAdapter().addAll(this.EpbDataList);
            showInfo(null);
        } else if (id == R.id.btnSortNoPick) {
            this.EpbDataList = this.billOri.getSortLineList(HH7_MAS.SORT_PICK_NO);
            this.bill.m_Line_List = this.EpbDataList;
            this.bill.fCalulate();
            this.getAdapter().clear();
            this.getAdapter().addAll(this.EpbDataList);
            showInfo(null);
        } else if (id == R.id.btnSortPick) {
            this.EpbDataList = this.billOri.getSortLineList(HH7_MAS.SORT_PICK_YES);
            this.bill.m_Line_List = this.EpbDataList;
            this.bill.fCalulate();
            this.getAdapter().clear();
            this.getAdapter().addAll(this.EpbDataList);
            showInfo(null);
        } else if (id == R.id.btnSortPickQty) {
            this.EpbDataList = this.billOri.getSortLineList(HH7_MAS.SORT_PICK_YES_QTY);
            this.bill.m_Line_List = this.EpbDataList;
            this.bill.fCalulate();
            this.getAdapter().clear();
            this.getAdapter().addAll(this.EpbDataList);
            showInfo(null);
        } else if (id == R.id.btnReceiveAll) {
            this.modifyAllReceive(true);
        } else if (id == R.id.btnUnReceiveAll) {
            this.modifyAllReceive(false);
        }

    }

     /**
      * Pops the top entry of the activity's back stack, which returns to whatever screen added
      * this fragment.
      */
     private void back() {
         getActivity().getFragmentManager().popBackStack();
     }

    /**
     * Asks for confirmation and then sends one server change that sets sPICK_FLG to Y or N on
     * every line through ModifyAllPICK_FLGAsyncTask. Choosing No only dismisses the dialog.
     * Choosing Yes cancels any earlier task of this kind before starting the new one.
     */
    private void modifyAllPICK_FLG(final boolean bPICK_FLG) {
        String message;
        if (bPICK_FLG)
            message = getString(R.string.string_message_want_check_all);
        else
            message = getString(R.string.string_message_want_uncheck_all);

        String title = getString(R.string.string_information);
        String yes = getString(R.string.string_yes);
        String no = getString(R.string.string_no);

        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setIcon(R.drawable.question)
                .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (InvtrnrsjDetailFragment.this.modifyAllPICK_FLGAsyncTask != null)
                        {
                            InvtrnrsjDetailFragment.this.modifyAllPICK_FLGAsyncTask.cancel(true);
                        }

                        InvtrnrsjDetailFragment.this.modifyAllPICK_FLGAsyncTask =
                                new InvtrnrsjDetailFragment.ModifyAllPICK_FLGAsyncTask(bPICK_FLG);

                        InvtrnrsjDetailFragment.this.modifyAllPICK_FLGAsyncTask.execute();
                    }
                })
                .setNegativeButton(no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                    }
                }).create();
        alertDialog.show();
    }

    /**
     * First step of the receive-all flow. The dialog text depends on the direction. Yes moves on
     * to the employee login with the same boolean, and No just closes the dialog.
     */
    private void modifyAllReceive(final boolean pickFlg) {
        String message;
        if(pickFlg)
            message = getString(R.string.string_message_want_receive_all);
        else
            message = getString(R.string.string_message_want_unreceive_all);

        String title = getString(R.string.string_information);
        String yes = getString(R.string.string_yes);
        String no = getString(R.string.string_no);

        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setIcon(R.drawable.question)
                .setPositiveButton(yes, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        InvtrnrsjDetailFragment.this.showEmpLogin(pickFlg);
                    }
                })
                .setNegativeButton(no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        alertDialog.show();
    }

     /**
      * Replaces the activity's container with LoginEmpFragment and adds the transaction to the
      * back stack, so the login screen covers this list until it is popped. The action tag
      * "RECEIVE_ALL" and pickFlg travel through the login fragment and come back unchanged in
      * onLoginEmpResult. The QR content and scan format are passed as empty strings.
      */
     private void showEmpLogin(Boolean pickFlg) {
         String action = "RECEIVE_ALL";
         String qrCodeContent = "";
         String scanFormat = "";

         LoginEmpFragment loginEmpFragment = LoginEmpFragment.newInstance(this, this.epbApplication, action, pickFlg, false, qrCodeContent, scanFormat);
         FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
         transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
         transaction.replace(R.id.invtrnrsjActivityRelativeLayout, loginEmpFragment, "loginEmpFragment");
         transaction.addToBackStack(null);
         transaction.commit();
     }

     /**
      * Continues only for a successful login whose action is "RECEIVE_ALL". Any other result,
      * including a failed login, ends the flow with no server call.
      */
     @Override
     public void onLoginEmpResult(String action, boolean success, boolean pickFlg, boolean empLoginContinue, String qrCodeContent, String scanFormat) {
         if (success && "RECEIVE_ALL".equals(action)) {
             this.modifyAllReceiveContinue(pickFlg);
         }
     }

     /**
      * An AsyncTask that is cancelled does not get onPostExecute. A superseded receive-all task
      * therefore never applies its local completion, and only the newest task updates bill.
      */
     private void modifyAllReceiveContinue(boolean pickFlg)
     {
         if (this.modifyAllReceiveAsyncTask != null)
         {
             this.modifyAllReceiveAsyncTask.cancel(true);
         }

         this.modifyAllReceiveAsyncTask = new InvtrnrsjDetailFragment.ModifyAllReceiveAsyncTask(pickFlg);
         this.modifyAllReceiveAsyncTask.execute();
     }

    /**
     * Creates the adapter on first use and returns the same instance afterwards. onCreate,
     * onCreateView, onClick and onSaveInstanceState all depend on sharing this one instance.
     */
    private EpbDataAdapter getAdapter() {
        EpbDataAdapter dataAdapter;
        if (this.adapter != null) {
            dataAdapter = this.adapter;
        } else {
            this.adapter = new EpbDataAdapter();
            dataAdapter = this.adapter;
        }
        return dataAdapter;
    }

    /**
     * Toggles up to three optional views. With loading true the no-data text is hidden and the
     * loading text and progress bar are shown; with false it is the reverse. Views missing from
     * the layout are skipped.
     */
    private void adjustEmptyView(View v, boolean loading) {
        View noDataView = v.findViewById(R.id.noDataTextView);
        int visibility;
        if (noDataView != null) {
            if (loading) {
                visibility = View.GONE;
            } else {
                visibility = View.VISIBLE;
            }
            noDataView.setVisibility(visibility);
        }
        View loadDataView = v.findViewById(R.id.loadDataTextView);
        if (loadDataView != null) {
            if (loading) {
                visibility = View.VISIBLE;
            } else {
                visibility = View.GONE;
            }
            loadDataView.setVisibility(visibility);
        }
        View progressView = v.findViewById(R.id.loadDataProcessBar);
        if (progressView != null) {
            if (loading) {
                visibility = View.VISIBLE;
            } else {
                visibility = View.GONE;
            }
            progressView.setVisibility(visibility);
        }
    }

    /**
     * Enables or disables the list through the activity. This is a no-op when the fragment is
     * detached or the list is not in the activity's layout, so tasks can finish after the user has
     * left.
     */
    private void setEnablement(boolean enablement) {
        if (getActivity() == null) return;
        ListView listView = (ListView) getActivity().findViewById(R.id.dataFragmentListView);
        if (listView == null) {
            return;
        }
        listView.setEnabled(enablement);
    }

    /**
     * Colors a row by its state. sPICK_FLG "N" gives white. Otherwise a line whose dSTK_QTY
     * compares unequal to dSRC_STK_QTY gives yellow, and equal quantities give green. For example,
     * sPICK_FLG "Y" with 4 against 5 gives yellow, and 5 against 5 gives green. A null or other
     * sPICK_FLG value is not white; it falls through to the quantity comparison.
     */
    private void showBackgroundColor(LinearLayout linearLayout, HH7_LINE line) {
        if ("N".equals(line.sPICK_FLG)) {
            linearLayout.setBackgroundColor(Color.WHITE);
        } else if (line.dSTK_QTY.compareTo(line.dSRC_STK_QTY) != 0) {
            linearLayout.setBackgroundColor(Color.YELLOW);
        } else {
            linearLayout.setBackgroundColor(Color.GREEN);
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Uses the row layout with txtSTK_ID as the text target. super.getView therefore fills that
     * view from the item's toString, and the value is then overwritten with sSTK_ID.
     */
    private class EpbDataAdapter extends ArrayAdapter<HH7_LINE> {
        public View getView(int position, View convertView, ViewGroup parent) {
            final View view = super.getView(position, convertView, parent);
            final HH7_LINE line = getItem(position);

            final LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.linenear);

            InvtrnrsjDetailFragment.this.showBackgroundColor(linearLayout, line);

            TextView txtSTK_ID = (TextView) view.findViewById(R.id.txtSTK_ID);
            TextView txtSTORE_NAME = (TextView) view.findViewById(R.id.txtSTORE_NAME);
            TextView txtNAME = (TextView) view.findViewById(R.id.txtNAME);

            final CheckBox chkPICK_FLG = (CheckBox) view.findViewById(R.id.chkPICK_FLG);
            chkPICK_FLG.setEnabled(InvtrnrsjDetailFragment.this.epbApplication.m_epbSetting.pickFlg);

            // A click listener is set on every getView call because rows are recycled. Each call
            // binds the listener to this position's line and row layout. By the time onClick runs
            // the checkbox has already toggled, so isChecked gives the new requested state.
            chkPICK_FLG.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean bPICK_FLG = chkPICK_FLG.isChecked();

                    if (InvtrnrsjDetailFragment.this.modifyPICK_FLGAsyncTask != null) {
                        InvtrnrsjDetailFragment.this.modifyPICK_FLGAsyncTask.cancel(true);
                    }

                    InvtrnrsjDetailFragment.this.modifyPICK_FLGAsyncTask =
                            new ModifyPICK_FLGAsyncTask(linearLayout, line, bPICK_FLG);

                    InvtrnrsjDetailFragment.this.modifyPICK_FLGAsyncTask.execute();
                }
            });

            TextView txtUOM_QTY = (TextView) view.findViewById(R.id.txtUOM_QTY);
            TextView txtCHANGE_QTY = (TextView) view.findViewById(R.id.txtCHANGE_QTY);
            TextView txtUOM = (TextView) view.findViewById(R.id.txtUOM);
            TextView txtSTK_QTY = (TextView) view.findViewById(R.id.txtSTK_QTY);
            TextView txtUOM_ID = (TextView) view.findViewById(R.id.txtUOM_ID);
            TextView txtSRC_STK_QTY = (TextView) view.findViewById(R.id.txtSRC_STK_QTY);

            txtSTK_ID.setText(line.sSTK_ID);
            txtSTORE_NAME.setText(line.sSTORE_NAME);
            txtNAME.setText(line.sNAME);

            // setChecked does not fire the OnClickListener above, so restoring a recycled checkbox
            // to the line's state sends no server change.
            if ("Y".equals(line.sPICK_FLG)) {
                chkPICK_FLG.setChecked(true);
            } else {
                chkPICK_FLG.setChecked(false);
            }

            txtUOM_QTY.setText(line.dUOM_QTY.toString());
            txtCHANGE_QTY.setText(line.dCHANGE_QTY.toString());
            txtUOM.setText("件");
            txtSTK_QTY.setText(line.dSTK_QTY.toString());
            txtUOM_ID.setText(line.sUOM_ID);
            txtSRC_STK_QTY.setText(line.dSRC_STK_QTY.toString());

            return view;
        }

        /**
         * Copies the adapter's current items in display order into a new list, for saving into the
         * instance state bundle.
         */
        public ArrayList<HH7_LINE> collectEpbDataList() {
            ArrayList<HH7_LINE> epbDataList = new ArrayList<HH7_LINE>();
            for (int i = 0; i < this.getCount(); i++) {
                epbDataList.add(this.getItem(i));
            }
            return epbDataList;
        }

        /**
         * The super call uses getActivity(), which is why getAdapter is first reached from
         * onCreate or later and never before attachment.
         */
        public EpbDataAdapter() {
            super(InvtrnrsjDetailFragment.this.getActivity(), R.layout.invtrnrsj_detail_line_item, R.id.txtSTK_ID);
        }
    }

    /**
     * Changes one line's sPICK_FLG on the server. On status "S" the change is applied to bill and
     * the row color and header are refreshed. The row layout is captured at click time. If that
     * row view has since been recycled for another position, the recolor uses the captured line's
     * state.
     */
    private class ModifyPICK_FLGAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sPICK_FLG;
        private final HH7_LINE line;
        private final LinearLayout linearLayout;

        private ModifyPICK_FLGAsyncTask(LinearLayout linearLayout, HH7_LINE line, boolean pickFlg) {
            if (pickFlg)
                sPICK_FLG = "Y";
            else
                sPICK_FLG = "N";

            this.line = line;
            this.linearLayout = linearLayout;
        }

        /**
         * Runs off the main thread. The request body is {"data":{"charset":..,"sql":..}}, with the
         * SQL taken from bill.startModifyPICK_FLG. A null or empty response becomes status "F"
         * with the no-network message. Any Throwable, including JSON parse errors or a missing
         * "status" or "message" key, becomes "F" with the exception's message, which may be null.
         */
        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try
            {
                EpbReturnObject returnObject1 = null;

                String url = epbApplication.m_epbSetting.m_url + "execute";

                String sSQL = bill.startModifyPICK_FLG(line, this.sPICK_FLG);

                JSONObject data = new JSONObject();
                JSONObject json = new JSONObject();

                data.put("charset", epbApplication.charset);
                data.put("sql", sSQL);

                json.put("data", data);

                String response = HttpClient.invoke(url, json.toString());

                if ((response != null) && (!"".equals(response)))
                {
                    JSONObject jObj = new JSONObject(response);

                    String status = EpbFunction.getString(jObj.getString("status"));
                    String message = EpbFunction.getString(jObj.getString("message"));

                    EpbReturnObject returnObject2 = new EpbReturnObject();

                    returnObject2.status = status;
                    returnObject2.message = message;
                    returnObject2.object = jObj;

                    returnObject1 = returnObject2;
                }
                else
                {
                    EpbReturnObject returnObject2 = new EpbReturnObject();

                    returnObject2.status = "F";
                    returnObject2.message = getString(R.string.string_message_no_return_network);

                    returnObject1 = returnObject2;
                }

                return returnObject1;
            }
            catch (Throwable e) {
                String message = e.getMessage();
                EpbReturnObject returnObject3 = new EpbReturnObject();

                returnObject3.status = "F";
                returnObject3.message = message;

                return returnObject3;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        /**
         * If the fragment has lost its activity, a successful result is still applied to bill and
         * billOri so the data stays in step, but no UI is touched. If isComplete is false, the
         * server accepted the change but the local completion did not, and only a save-failure
         * toast is shown. The finally block re-enables the list on every path.
         */
        @Override
        protected void onPostExecute(EpbReturnObject returnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    if ("S".equals(returnObject.status)) {
                        bill.completeModifyPICK_FLG(line);
                        billOri.fCalulate();
                    }
                    return;
                }

                if (!"S".equals(returnObject.status)) {
                    Toast.makeText(getActivity(), returnObject.message, Toast.LENGTH_LONG).show();
                } else {
                    boolean isComplete = bill.completeModifyPICK_FLG(line);
                    billOri.fCalulate();

                    if (isComplete) {
                        showBackgroundColor(linearLayout, line);
                        showInfo(null);
                    } else {
                        String message = getString(R.string.string_message_save_failure);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    }
                }
            }
            catch (Exception e) {
                String errorMessage = e.getMessage();
                ProgressDialogUtil.dismissProgressDialog();

                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Sends the receive-all change in one request, with sPICK_FLG Y or N for every line. It is
     * started only after confirmation and a successful employee login. Results are reported in
     * dialogs rather than toasts.
     */
    private class ModifyAllReceiveAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sPICK_FLG;

        private ModifyAllReceiveAsyncTask(boolean pickFlg) {
            if (pickFlg)
                sPICK_FLG = "Y";
            else
                sPICK_FLG = "N";
        }

        /**
         * Same request and error shape as the single-line task. Only the SQL source differs: it
         * comes from bill.startModifyAllReceive.
         */
        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try
            {
                EpbReturnObject returnObject1 = null;

                String url = epbApplication.m_epbSetting.m_url + "execute";

                String sSQL = bill.startModifyAllReceive(sPICK_FLG);

                JSONObject data = new JSONObject();
                JSONObject json = new JSONObject();

                data.put("charset", epbApplication.charset);
                data.put("sql", sSQL);

                json.put("data", data);

                String response = HttpClient.invoke(url, json.toString());

                if ((response != null) && (!"".equals(response)))
                {
                    JSONObject jObj = new JSONObject(response);

                    String status = EpbFunction.getString(jObj.getString("status"));
                    String message = EpbFunction.getString(jObj.getString("message"));

                    EpbReturnObject returnObject2 = new EpbReturnObject();

                    returnObject2.status = status;
                    returnObject2.message = message;
                    returnObject2.object = jObj;

                    returnObject1 = returnObject2;
                }
                else
                {
                    EpbReturnObject returnObject2 = new EpbReturnObject();

                    returnObject2.status = "F";
                    returnObject2.message = getString(R.string.string_message_no_return_network);

                    returnObject1 = returnObject2;
                }

                return returnObject1;
            }
            catch (Throwable e) {
                String message = e.getMessage();
                EpbReturnObject returnObject3 = new EpbReturnObject();

                returnObject3.status = "F";
                returnObject3.message = message;

                return returnObject3;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        /**
         * A detached fragment applies a successful result to the data only. When attached, a
         * success refreshes every visible row through notifyDataSetChanged and updates the header.
         * A failure shows the server's message in a dialog. A true server status with a false
         * local completion shows the save-failure dialog.
         */
        @Override
        protected void onPostExecute(EpbReturnObject returnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    if ("S".equals(returnObject.status)) {
                        bill.completeModifyAllReceive(sPICK_FLG);
                        billOri.fCalulate();
                    }
                    return;
                }

                if (!"S".equals(returnObject.status)) {
                    String info = getString(R.string.string_information);
                    String message = returnObject.message;
                    String ok = getString(R.string.string_ok);

                    new AlertDialog.Builder(getActivity())
                            .setTitle(info)
                            .setMessage(message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(ok, new DialogInterface.OnClickListener(){
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .create()
                            .show();

                } else {
                    boolean isConplete = InvtrnrsjDetailFragment.this.bill.completeModifyAllReceive(this.sPICK_FLG);
                    billOri.fCalulate();

                    if (isConplete) {
                        InvtrnrsjDetailFragment.this.adapter.notifyDataSetChanged();
                        showInfo(null);

                        String message = getString(R.string.string_success);
                        String info = getString(R.string.string_information);
                        String ok = getString(R.string.string_ok);

                        new AlertDialog.Builder(getActivity())
                                .setTitle(info)
                                .setMessage(message)
                                .setIcon(R.drawable.info)
                                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).create()
                                .show();
                    } else {
                        String message = getString(R.string.string_message_save_failure);
                        String info = getString(R.string.string_information);
                        String ok = getString(R.string.string_ok);

                        new AlertDialog.Builder(getActivity())
                                .setTitle(info)
                                .setMessage(message)
                                .setIcon(R.drawable.info)
                                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).create()
                                .show();
                    }

                }

            } catch (Exception e) {
                String errorMessage = e.getMessage();
                ProgressDialogUtil.dismissProgressDialog();

                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Bulk sPICK_FLG change, started from the modifyAllPICK_FLG confirmation dialog.
     */
    private class ModifyAllPICK_FLGAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sPICK_FLG;

        private ModifyAllPICK_FLGAsyncTask(boolean bPICK_FLG) {
            if (bPICK_FLG)
                sPICK_FLG = "Y";
            else
                sPICK_FLG = "N";
        }

        /**
         * Identical request flow to the other tasks, with the SQL taken from
         * bill.startModifyAllPICK_FLG.
         */
        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try
            {
                EpbReturnObject returnObject1 = null;

                String url = epbApplication.m_epbSetting.m_url + "execute";

                String sSQL = bill.startModifyAllPICK_FLG(sPICK_FLG);

                JSONObject data = new JSONObject();
                JSONObject json = new JSONObject();

                data.put("charset", epbApplication.charset);
                data.put("sql", sSQL);

                json.put("data", data);

                String response = HttpClient.invoke(url, json.toString());

                if ((response != null) && (!"".equals(response)))
                {
                    JSONObject jObj = new JSONObject(response);

                    String status = EpbFunction.getString(jObj.getString("status"));
                    String message = EpbFunction.getString(jObj.getString("message"));

                    EpbReturnObject returnObject2 = new EpbReturnObject();

                    returnObject2.status = status;
                    returnObject2.message = message;
                    returnObject2.object = jObj;

                    returnObject1 = returnObject2;
                }
                else
                {
                    EpbReturnObject returnObject2 = new EpbReturnObject();

                    returnObject2.status = "F";
                    returnObject2.message = getString(R.string.string_message_no_return_network);

                    returnObject1 = returnObject2;
                }

                return returnObject1;
            }
            catch (Throwable e) {
                String message = e.getMessage();
                EpbReturnObject returnObject3 = new EpbReturnObject();

                returnObject3.status = "F";
                returnObject3.message = message;

                return returnObject3;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        /**
         * Unlike the other two tasks, this one has no detached-fragment branch. It builds dialogs
         * with getActivity() directly, and anything those calls throw lands in the catch block.
         * The finally block still re-enables the list whenever the activity is available.
         */
        @Override
        protected void onPostExecute(EpbReturnObject returnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();

                if (!"S".equals(returnObject.status)) {
                    String info = getString(R.string.string_information);
                    String message = returnObject.message;
                    String ok = getString(R.string.string_ok);

                    new AlertDialog.Builder(getActivity())
                            .setTitle(info)
                            .setMessage(message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(ok, new DialogInterface.OnClickListener(){
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .create()
                            .show();

                } else {
                    boolean isConplete = InvtrnrsjDetailFragment.this.bill.completeModifyAllPICK_FLG(this.sPICK_FLG);
                    billOri.fCalulate();

                    if (isConplete) {
                        InvtrnrsjDetailFragment.this.adapter.notifyDataSetChanged();
                        showInfo(null);

                        String message = getString(R.string.string_success);
                        String info = getString(R.string.string_information);
                        String ok = getString(R.string.string_ok);

                        new AlertDialog.Builder(getActivity())
                                .setTitle(info)
                                .setMessage(message)
                                .setIcon(R.drawable.info)
                                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).create()
                                .show();
                    } else {
                        String message = getString(R.string.string_message_save_failure);
                        String info = getString(R.string.string_information);
                        String ok = getString(R.string.string_ok);

                        new AlertDialog.Builder(getActivity())
                                .setTitle(info)
                                .setMessage(message)
                                .setIcon(R.drawable.info)
                                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).create()
                                .show();
                    }

                }

            } catch (Exception e) {
                String errorMessage = e.getMessage();
                ProgressDialogUtil.dismissProgressDialog();

                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
            } finally {
                setEnablement(true);
            }
        }
    }

}
