package com.bririren.epb_handheld.bluetoothdevice;

import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.MessageUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the Bluetooth devices: the paired ones on start, and those that a scan (discovery) finds.
 * Tapping one that is not paired pairs it.
 */
public class BluetoothDeviceMainFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String KEY_EP_DATA_LIST = "epDataList";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;
    private EpbDataAdapter adapter;
    private boolean receiverRegistered = false;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) {
                    addDevice(device);
                }
            }
        }
    };

    public BluetoothDeviceMainFragment() {
    }

    public static BluetoothDeviceMainFragment newInstance(String param1, String param2) {
        BluetoothDeviceMainFragment fragment = new BluetoothDeviceMainFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bluetoothdevice_fragment_main, container, false);

        ((Button) view.findViewById(R.id.btnScan)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btnBack)).setOnClickListener(this);

        ListView listView = (ListView) view.findViewById(R.id.bluetoothdeviceMainFragmentListView);
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(this);
        listView.setEmptyView(view.findViewById(R.id.bluetoothdeviceMainFragmentListEmptyView));

        getAdapter().clear();
        List<BluetoothDeviceItem> saved = savedInstanceState == null ? null
                : (List<BluetoothDeviceItem>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
        if (saved != null) {
            getAdapter().addAll(saved);
        } else {
            loadPairedDevices();
        }

        getActivity().registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        receiverRegistered = true;
        return view;
    }

    @Override
    public void onDestroyView() {
        if (receiverRegistered) {
            getActivity().unregisterReceiver(receiver);
            receiverRegistered = false;
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ArrayList<BluetoothDeviceItem> list = new ArrayList<BluetoothDeviceItem>();
        for (int i = 0; i < getAdapter().getCount(); i++) {
            list.add(getAdapter().getItem(i));
        }
        outState.putSerializable(KEY_EP_DATA_LIST, list);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnScan) {
            scan();
        } else if (id == R.id.btnBack) {
            getActivity().finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(getAdapter().getItem(position).sADDRESS);
        try {
            if (device.getBondState() != BluetoothDevice.BOND_BONDED && !device.createBond()) {
                MessageUtil.showErrorMessage(getActivity(), "Pairing refused");
            }
        } catch (SecurityException e) {
            MessageUtil.showErrorMessage(getActivity(), e.getMessage());
        }
    }

    private void loadPairedDevices() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            return;
        }
        try {
            for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
                addDevice(device);
            }
        } catch (SecurityException e) {
            MessageUtil.showErrorMessage(getActivity(), e.getMessage());
        }
    }

    private void scan() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            MessageUtil.showErrorMessage(getActivity(), "Bluetooth is off");
            return;
        }
        try {
            if (bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }
            bluetoothAdapter.startDiscovery();
        } catch (SecurityException e) {
            MessageUtil.showErrorMessage(getActivity(), e.getMessage());
        }
    }

    /**
     * Adds the device unless its address is listed already.
     */
    private void addDevice(BluetoothDevice device) {
        String address = device.getAddress();
        for (int i = 0; i < getAdapter().getCount(); i++) {
            if (getAdapter().getItem(i).sADDRESS.equals(address)) {
                return;
            }
        }
        BluetoothDeviceItem item = new BluetoothDeviceItem();
        String name = device.getName();
        item.sNAME = name == null ? "" : name;
        item.sADDRESS = address;
        getAdapter().add(item);
    }

    private EpbDataAdapter getAdapter() {
        if (adapter == null) {
            adapter = new EpbDataAdapter();
        }
        return adapter;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    private class EpbDataAdapter extends ArrayAdapter<BluetoothDeviceItem> {
        public EpbDataAdapter() {
            super(getActivity(), R.layout.bluetoothdevice_fragment_main_line_item, R.id.txtNAME);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            BluetoothDeviceItem item = getItem(position);
            ((TextView) view.findViewById(R.id.txtNAME)).setText(item.sNAME);
            ((TextView) view.findViewById(R.id.txtADDRESS)).setText(item.sADDRESS);
            return view;
        }
    }
}
