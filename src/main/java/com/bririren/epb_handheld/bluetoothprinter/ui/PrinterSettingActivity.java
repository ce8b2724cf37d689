package com.bririren.epb_handheld.bluetoothprinter.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.bluetoothdevice.BluetoothDeviceItem;
import com.bririren.epb_handheld.common.MessageUtil;

/**
 * Chooses the Bluetooth printer that the print jobs use: the paired devices are listed, and a
 * tapped one is stored as "PRINTER_ADDRESS" in the "SETTING" preferences, where the jobs read it.
 */
public class PrinterSettingActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
    private EpbDataAdapter adapter;
    private String printerAddress = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printersetting);

        printerAddress = getSharedPreferences("SETTING", Context.MODE_PRIVATE).getString("PRINTER_ADDRESS", "");
        ((TextView) findViewById(R.id.lblPRINTER_ADDRESS)).setText(printerAddress);
        ((Button) findViewById(R.id.btnBack)).setOnClickListener(this);

        adapter = new EpbDataAdapter();
        ListView listView = (ListView) findViewById(R.id.printersettingListView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setEmptyView(findViewById(R.id.printersettingListEmptyView));

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            return;
        }
        try {
            for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
                BluetoothDeviceItem item = new BluetoothDeviceItem();
                String name = device.getName();
                item.sNAME = name == null ? "" : name;
                item.sADDRESS = device.getAddress();
                adapter.add(item);
            }
        } catch (SecurityException e) {
            MessageUtil.showErrorMessage(this, e.getMessage());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BluetoothDeviceItem item = adapter.getItem(position);
        SharedPreferences.Editor editor = getSharedPreferences("SETTING", Context.MODE_PRIVATE).edit();
        editor.putString("PRINTER_ADDRESS", item.sADDRESS);
        editor.commit();
        printerAddress = item.sADDRESS;
        ((TextView) findViewById(R.id.lblPRINTER_ADDRESS)).setText(printerAddress);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnBack) {
            finish();
        }
    }

    private class EpbDataAdapter extends ArrayAdapter<BluetoothDeviceItem> {
        public EpbDataAdapter() {
            super(PrinterSettingActivity.this, R.layout.printersetting_line_item, R.id.txtNAME);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            BluetoothDeviceItem item = getItem(position);
            ((TextView) view.findViewById(R.id.txtNAME)).setText(item.sNAME);
            ((TextView) view.findViewById(R.id.txtADDRESS)).setText(item.sADDRESS);
            // The chosen printer is shown green.
            view.setBackgroundColor(item.sADDRESS.equals(printerAddress) ? Color.GREEN : Color.WHITE);
            return view;
        }
    }
}
