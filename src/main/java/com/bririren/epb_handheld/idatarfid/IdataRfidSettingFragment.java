/*
 * Lets the user choose RFID reader power, frequency, session and inventory mode, and stores them
 * as strings in the "IDATA_RFID" shared preferences. onCreate builds the fixed option lists and
 * loads the saved values, falling back to defaults. onCreateView binds one spinner to each list
 * and preselects the loaded value. The Save button reads the spinners' current items and commits
 * them. It then shows a success message, calls SettingInterface.onSettingSaveComplete on the
 * target fragment and pops the back stack. The host activity must implement
 * OnFragmentInteractionListener, or onAttach throws.
 */
package com.bririren.epb_handheld.idatarfid;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.MessageUtil;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import java.util.ArrayList;
import java.util.List;

public class IdataRfidSettingFragment extends Fragment implements View.OnClickListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Taken from the target fragment in onCreate, so it is null when no target was set.
     */
    private SettingInterface settingInterface;

    private EpbApplication epbApplication;

    List<SettingEntity> powerList;
    List<SettingEntity> sessionList;
    List<SettingEntity> frequencyList;
    List<SettingEntity> inventoryModelList;

    /**
     * Loaded values used only to preselect the spinners; save() reads the spinners, not these
     * fields.
     */
    private int power = 33;
    private int session = 1;
    private int frequency = 3;
    private int inventoryModel = 0;



    private OnFragmentInteractionListener mListener;

    public IdataRfidSettingFragment() {
        // Required empty public constructor
    }

    /**
     * The callback is kept in a field and, for a fragment recreated by the system, as the target
     * fragment.
     */
    public static IdataRfidSettingFragment newInstance(SettingInterface settingInterface) {
        IdataRfidSettingFragment fragment = new IdataRfidSettingFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.settingInterface = settingInterface;
        // The cast needs settingInterface to be a Fragment; any other implementation throws
        // ClassCastException here.
        fragment.setTargetFragment((Fragment) settingInterface, 0);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the field set in newInstance; after the system recreates the fragment only the
        // target fragment survives, so this restores the callback.
        settingInterface = (SettingInterface) getTargetFragment();

        powerList = new ArrayList<SettingEntity>();
        // Values 5..33 give 29 entries, so an entry's index is its value minus 5; onCreateView
        // relies on this.
        for (int i = 5; i <= 33; i++) {
            powerList.add(new SettingEntity(i, ""));
        }

        sessionList = new ArrayList<SettingEntity>();
        sessionList.add(new SettingEntity(0, "S0"));
        sessionList.add(new SettingEntity(1, "S1"));
        sessionList.add(new SettingEntity(2, "S2"));
        sessionList.add(new SettingEntity(3, "S3"));

        frequencyList = new ArrayList<SettingEntity>();
        frequencyList.add(new SettingEntity(0, "CN(840-845MHz)"));
        frequencyList.add(new SettingEntity(1, "CN(920-925MHz)"));
        frequencyList.add(new SettingEntity(2, "EU(865-868MHz)"));
        frequencyList.add(new SettingEntity(3, "US(902-928MHz)"));

        inventoryModelList = new ArrayList<SettingEntity>();
        inventoryModelList.add(new SettingEntity(0, "MultiLabelMode"));
        inventoryModelList.add(new SettingEntity(1, "FastReadMode"));
        inventoryModelList.add(new SettingEntity(2, "UltraLowPowerMode"));
        inventoryModelList.add(new SettingEntity(3, "TestMode"));
        inventoryModelList.add(new SettingEntity(4, "AutoPowerSavingMode"));

        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("IDATA_RFID", Context.MODE_PRIVATE);
        String itemPower = sharedPreferences.getString("IDATA_POWER", "33");
        // A stored string that does not parse falls back to the same default used when the key is
        // missing.
        try {power = Integer.parseInt(itemPower);}catch (Exception ex){power = 33;}
        String itemSession = sharedPreferences.getString("IDATA_SESSION", "1");
        try {session = Integer.parseInt(itemSession);}catch (Exception ex){session = 1;}
        String itemFrequency = sharedPreferences.getString("IDATA_FREQUENCY", "3");
        try {frequency = Integer.parseInt(itemFrequency);}catch (Exception ex){frequency = 3;}
        String itemInventoryModel = sharedPreferences.getString("IDATA_INVENTORY_MODEL", "0");
        try {inventoryModel = Integer.parseInt(itemInventoryModel);}catch (Exception ex){inventoryModel = 0;}
    }

    /**
     * Returns the position of the first entry with this value, or -1 when no entry matches.
     */
    private int getIndex(int value, List<SettingEntity> list){
        int size = list.size();
        for(int i = 0; i < size; i++) {
            if(list.get(i).getValue() == value) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.idatarfid_fragment_setting, container, false);

        Spinner spinnerPower = (Spinner) rootView.findViewById(R.id.spinnerPower);
        spinnerPower.setAdapter(new MyAdapter(getActivity(), powerList));
        // The selection listeners apply nothing as choices change; the chosen items are read only
        // when Save is pressed.
        spinnerPower.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Uses value - 5 instead of getIndex. Example: a saved power of 30 selects index 25.
        spinnerPower.setSelection(power - 5);

        Spinner spinnerFrequency = (Spinner) rootView.findViewById(R.id.spinnerFrequency);
        spinnerFrequency.setAdapter(new MyAdapter(getActivity(), frequencyList));
        spinnerFrequency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SettingEntity entity = (SettingEntity) parent.getItemAtPosition(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // A saved frequency that is not 0..3 makes getIndex return -1, which is passed on as is.
        spinnerFrequency.setSelection(getIndex(frequency, frequencyList));

        Spinner spinnerSession = (Spinner) rootView.findViewById(R.id.spinnerSession);
        spinnerSession.setAdapter(new MyAdapter(getActivity(), sessionList));
        spinnerSession.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SettingEntity entity = (SettingEntity) parent.getItemAtPosition(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spinnerSession.setSelection(getIndex(session, sessionList));

        Spinner spinnerInventoryMode = (Spinner) rootView.findViewById(R.id.spinnerInventoryMode);
        spinnerInventoryMode.setAdapter(new MyAdapter(getActivity(), inventoryModelList));
        spinnerInventoryMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SettingEntity entity = (SettingEntity) parent.getItemAtPosition(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spinnerInventoryMode.setSelection(getIndex(inventoryModel, inventoryModelList));

        Button btnSave = (Button) rootView.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(this);

        Button btnBack = (Button) rootView.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);


        return rootView;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast is checked here so later calls through mListener cannot fail with
        // ClassCastException.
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
        // Cleared so the fragment holds no reference to a detached activity; onButtonPressed skips
        // the callback while it is null.
        mListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btnBack) {
            back();
        } else if(id == R.id.btnSave) {
            save();
        }
    }

    private void back(){
        // Pops the top back-stack entry of the activity's FragmentManager. If that stack is empty,
        // nothing changes.
        this.getActivity().getFragmentManager().popBackStack();
    }

    private void save(){
        // The spinner is looked up through the activity, so this fragment's view must be attached
        // when Save is pressed.
        SettingEntity entityPower = (SettingEntity)((Spinner)this.getActivity().findViewById(R.id.spinnerPower)).getSelectedItem();
        // An empty selection or a value outside 5..33 is stored as 33.
        int iPower = (entityPower != null ? entityPower.getValue() : 33);
        if(iPower < 5 || iPower > 33) {
            iPower = 33;
        }

        SettingEntity entityFrequency = (SettingEntity)((Spinner)this.getActivity().findViewById(R.id.spinnerFrequency)).getSelectedItem();
        // The defaults 3, 1 and 0 below match the fallbacks used when loading in onCreate.
        int iFrequency = (entityFrequency != null ? entityFrequency.getValue() : 3);

        SettingEntity entitySession = (SettingEntity)((Spinner)this.getActivity().findViewById(R.id.spinnerSession)).getSelectedItem();
        int iSession = (entitySession != null ? entitySession.getValue() : 1);

        SettingEntity entityInventoryModel = (SettingEntity)((Spinner)this.getActivity().findViewById(R.id.spinnerInventoryMode)).getSelectedItem();
        int iInventoryModel = (entityInventoryModel != null ? entityInventoryModel.getValue() : 0);


        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("IDATA_RFID", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("IDATA_POWER", "" + iPower);
        editor.putString("IDATA_FREQUENCY", "" + iFrequency);
        editor.putString("IDATA_SESSION", "" + iSession);
        editor.putString("IDATA_INVENTORY_MODEL", "" + iInventoryModel);
        // commit() writes synchronously, so the values are stored before the callback below runs.
        editor.commit();

        MessageUtil.showInfoMessage(getActivity(), getString(R.string.string_success));

        // The callback runs after the commit, so its implementation can read the new values from
        // the "IDATA_RFID" preferences.
        if(settingInterface != null) {
            settingInterface.onSettingSaveComplete();
        }

        back();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /*
    适配器 - convertView是会被复用的，所以在应用实例化的时候，系统会首先检查一下convertView是否有值，没有值的话再动态加载控件，否则就用原有控件、省去了动态加载的过程。从而提高效率
     */
    public class MyAdapter extends BaseAdapter {
        private List<SettingEntity> list = null;
        private Context context;

        /**
         * Keeps a reference to the given list, not a copy, so later changes to that list are seen
         * by the adapter.
         */
        public MyAdapter(Context mContext, List<SettingEntity> list) {
            this.list = list;
            context = mContext;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the position itself as the id, since entries carry no separate key.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = LayoutInflater.from(context);

            ListItemView listItemView = null;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.spinner_src_item, null);
                listItemView = new ListItemView();
                listItemView.txtNAME = (TextView) convertView.findViewById(R.id.txtNAME);
                convertView.setTag(listItemView);
            } else {
                listItemView = (ListItemView) convertView.getTag();
            }

            SettingEntity entity = list.get(position);
            // Rows show the value, plus " - name" when the name is non-empty. Example: power 30
            // shows "30", and frequency 3 shows "3 - US(902-928MHz)".
            String name = "" + entity.getValue();
            if(entity.getName() != null && !"".equals(entity.getName())) {
                name+= (" - " + list.get(position).getName());
            }
            listItemView.txtNAME.setText(name);

            return convertView;
        }

        public final class ListItemView {
            public TextView txtNAME;
        }
    }
}
