/*
 * Lists RFID devices so the user can pick one. The adapter holds ZebraRfidDevice items, and each
 * row shows the device name, turning green when it equals deviceName. A tap stores the chosen name
 * in the "RFID" SharedPreferences, passes it to the response handler and pops the fragment back
 * stack. The item list is copied into the adapter once, at the first view creation, and after that
 * survives recreation through onSaveInstanceState and onCreate. The host activity must implement
 * OnFragmentInteractionListener, or onAttach throws.
 */
package com.bririren.epb_handheld.zebrarfid;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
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

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import java.util.ArrayList;
import java.util.List;

public class ZebraRfidSettingFragment extends Fragment implements View.OnClickListener , AdapterView.OnItemClickListener{

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Bundle keys for the adapter contents and the load flag, written in onSaveInstanceState and
     * read back in onCreate.
     */
    private static final String KEY_EP_DATA_LIST ="epDataList";
    private static final String KEY_BLOCK_INITIALIZED ="blockInitialized";

    private String mParam1;
    private String mParam2;
    /**
     * Name of the selected device. It is shown in the header label and compared with each row to
     * pick the row color, and newInstance turns null into an empty string.
     */
    private String deviceName;

    private OnFragmentInteractionListener mListener;
    private EpbApplication epbApplication;
    /**
     * Device list handed to newInstance; it is read only by the first onCreateView, while
     * blockInitialized is still false.
     */
    private List<ZebraRfidDevice> EpbDataList;

    /**
     * Set once the adapter has been filled. Later onCreateView calls, for example on returning
     * from the back stack, then keep the current rows instead of copying EpbDataList again.
     */
    private boolean blockInitialized=false;
    private EpbDataAdapter adapter;
    private ZebraRFIDHandler.ResponseHandlerInterface responseHandlerInterface;

    public ZebraRfidSettingFragment() {
    }

    /**
     * The dependencies go into fields, not into the arguments bundle. After the system recreates
     * this fragment through the empty constructor they are null. The handler comes back as the
     * target fragment, the device list and blockInitialized through saved state.
     */
    public static ZebraRfidSettingFragment newInstance(EpbApplication epbApplication,ZebraRFIDHandler.ResponseHandlerInterface responseHandlerInterface,String deviceName,List<ZebraRfidDevice> EpbDataList) {
        ZebraRfidSettingFragment fragment = new ZebraRfidSettingFragment();
        // An empty arguments bundle is attached so getArguments returns non-null.
        fragment.setArguments(new Bundle());
        fragment.epbApplication=epbApplication;
        if (deviceName != null) {
            fragment.deviceName = deviceName;
        } else{
            fragment.deviceName="";
        }
        fragment.EpbDataList=EpbDataList;
        fragment.responseHandlerInterface=responseHandlerInterface;
        // The cast requires the handler to be a Fragment and throws ClassCastException otherwise;
        // onCreate reads this target reference to get the handler back.
        fragment.setTargetFragment((Fragment) responseHandlerInterface, 0);
        return fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        ZebraRfidDevice Rfid = getAdapter().getItem (position);
        SharedPreferences sharedPref = getActivity ( ).getSharedPreferences("RFID", Context.MODE_PRIVATE);
        deviceName = sharedPref.getString("DEVICE_NAME", null);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("DEVICE_NAME", Rfid.DEVICE_NAME);
        // commit writes synchronously, so the new name is stored before the handler hears of it
        // and the fragment leaves the back stack.
        editor.commit();
        responseHandlerInterface.returnDeviceName(Rfid.DEVICE_NAME);
        back();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken from the target fragment on every creation, so it is null when no target was set.
        responseHandlerInterface = (ZebraRFIDHandler.ResponseHandlerInterface) getTargetFragment();
        if (savedInstanceState != null) {
            // Restore the saved device list and initialization state.
            List<ZebraRfidDevice> EpbDataList = (List<ZebraRfidDevice>)savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
            if(EpbDataList!=null) {
                getAdapter().clear();
                getAdapter().addAll(EpbDataList);
            }
            // Restoring the flag as well makes onCreateView skip the copy from EpbDataList after
            // recreation.
            blockInitialized=savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED,false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view= inflater.inflate(R.layout.zebrarfid_fragment_setting, container, false);
        Button btnBack = (Button) view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        TextView txtSelectedDEVICE_NAME= (TextView) view.findViewById(R.id.lblDEVICE_NAME);
        txtSelectedDEVICE_NAME.setText(deviceName);

        ListView listView= (ListView) view.findViewById(R.id.dataFragmentListView);
        listView.setAdapter(this.getAdapter());
        listView.setOnItemClickListener(this);
        //设定当列表数据为空时的视图。而不是系统自带的以有文本“无数据” 显示
        View emptyView = view.findViewById(R.id.dataFragmentListEmptyView);
        listView.setEmptyView(emptyView);
        //资料初始载入
        if(!blockInitialized) {
            getAdapter().clear();
            getAdapter().addAll(EpbDataList);
            blockInitialized = true;
            // Both branches hide the no-data text, the loading text and the progress bar, each
            // only if the layout contains it.
            adjustEmptyView(view, false);
        } else {
            adjustEmptyView(view, false);
        }
        return view;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The ArrayList snapshot goes into the bundle as a Serializable, so each device object
        // must be serializable when state is written.
        ArrayList<ZebraRfidDevice> EpbDataList =getAdapter().collectEpbDataList();
        outState.putSerializable(KEY_EP_DATA_LIST,EpbDataList);
        outState.putBoolean(KEY_BLOCK_INITIALIZED,blockInitialized);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching fails with a RuntimeException unless the host context implements the listener.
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
        switch (v.getId()){
            case R.id.btnBack:
                back();
                break;
        }
    }

    private void back(){
        getActivity().getFragmentManager().popBackStack();
    }

    private EpbDataAdapter getAdapter(){
        if(null!=adapter)
            return adapter;
        adapter= new EpbDataAdapter ( );
        return adapter;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Each view is looked up under the given root and hidden only when found, so layouts that lack
     * some of these ids still work.
     */
    private void adjustEmptyView(View v, boolean inProgress) {
        View noData = v.findViewById(R.id.noDataTextView);
        if(noData != null) {
            noData.setVisibility(View.GONE);
        }
        View loadData = v.findViewById(R.id.loadDataTextView);
        if(loadData != null) {
            loadData.setVisibility(View.GONE);
        }
        View loadDataProcessBar = v.findViewById(R.id.loadDataProcessBar);
        if(loadDataProcessBar != null) {
            loadDataProcessBar.setVisibility(View.GONE);
        }
    }
    private class EpbDataAdapter extends ArrayAdapter<ZebraRfidDevice>{

        public EpbDataAdapter() {
            // The base adapter inflates or recycles the row layout and fills txtDEVICE_NAME with
            // each item's toString(); getView then overwrites that text with the DEVICE_NAME
            // field.
            super(getActivity(), R.layout.zebrarfid_fragment_setting_line_item,R.id.txtDEVICE_NAME );
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            ZebraRfidDevice Rfid = getItem(position);

            LinearLayout line=(LinearLayout)view.findViewById(R.id.linenear);
            // Rows are recycled, so the color is set on every bind. Every branch sets a color, so
            // a row that was green for the selected device turns white when reused for another
            // device.
            showBackgroundColor(line,Rfid);

            TextView DEVICE_NAME = (TextView) view.findViewById(R.id.txtDEVICE_NAME);
            DEVICE_NAME.setText(Rfid.DEVICE_NAME);
            return view;
        }
        /**
         * Copies the items in adapter order into a new list, the form that onSaveInstanceState
         * stores.
         */
        public ArrayList<ZebraRfidDevice> collectEpbDataList() {
            ArrayList<ZebraRfidDevice> EpbDataList = new ArrayList<ZebraRfidDevice>();
            for(int i=0; i<getCount(); i++){
                EpbDataList.add(getItem(i));
            }
            return EpbDataList;
        }
    }
    private void setEnablement(boolean enable) {
        // The lookup goes through the activity, so it finds the list only once this fragment's
        // view is in the activity's hierarchy.
        ListView listView = (ListView)getActivity().findViewById(R.id.dataFragmentListView);
        listView.setEnabled(enable);
    }
    private void showBackgroundColor(LinearLayout line,ZebraRfidDevice device) {
        //已选设备-显示颜色
        if (deviceName!=null) {
            // The match is exact and case-sensitive. With deviceName "Reader1", a row named
            // "reader1" stays white, and the empty default from newInstance highlights only a
            // device whose name is empty.
            if (deviceName.equals(device.DEVICE_NAME)) {
                line.setBackgroundColor(Color.GREEN);
            } else {
                line.setBackgroundColor(Color.WHITE);
            }
        } else {
            line.setBackgroundColor(Color.WHITE);
        }
    }
}
