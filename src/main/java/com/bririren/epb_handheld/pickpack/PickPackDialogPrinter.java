/*
 * Shows a modal list of printer names, each taken from the docId of a PickPackQueryDocumentItem
 * passed to the constructor. The dialog is centered, two thirds of the screen wide, and cannot be
 * cancelled, so it closes through a row choice or through a view wired to clickListener. The
 * chosen name is written to the host activity's private preferences under "PICKPACK_PRINTER" and
 * to PickPackActivity.printerName, and then the dialog dismisses. The row layout follows the
 * application's padFlg setting.
 */
package com.bririren.epb_handheld.pickpack;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import java.util.ArrayList;
import java.util.List;

public class PickPackDialogPrinter extends Dialog
        implements AdapterView.OnItemClickListener{

    /**
     * Used as the adapter's context and, through a cast to Activity, for the preferences.
     */
    private Context context;
    private EpbApplication epbApplication;

    private EpbDataAdapter adapter;

    private List<PickPackQueryDocumentItem> EpbDataList;

    /**
     * Any view given this listener closes the dialog without changing the stored printer.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PickPackDialogPrinter.this.dismiss();
        }
    };

    /**
     * The list is kept by reference and read in onCreate. It must be non-null then, because the
     * adapter's addAll iterates it.
     */
    public PickPackDialogPrinter(Context context, EpbApplication epbApplication
            ,List<PickPackQueryDocumentItem> EpbDataList){
        super(context);
        this.context = context;
        this.epbApplication = epbApplication;
        this.EpbDataList = EpbDataList;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pickpack_dialog_printer);

        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displaymetrics);
        // Dividing before multiplying drops the remainder. For example, a 1080-pixel-wide screen
        // gives 1080/3=360, then 720; a 1000-pixel screen gives 333, then 666.
        int screenWidth = displaymetrics.widthPixels / 3 * 2;
        int screenHeight = displaymetrics.heightPixels / 3;
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width= (int) (screenWidth*1.0);
        lp.gravity = Gravity.CENTER;
        getWindow().setAttributes(lp);

        setTitle("Printer");
        // With cancelling off, the back key and touches outside the dialog do not close it.
        setCancelable(false);

        ListView listView = ((ListView) findViewById(R.id.dataFragmentListView));
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(this);
        listView.setEmptyView(PickPackDialogPrinter.this.findViewById(R.id.dataFragmentListEmptyView));

        /* initialize block data */
        getAdapter().clear();
        // clear followed by addAll makes the list match EpbDataList, even if rows were already
        // present.
        getAdapter().addAll(EpbDataList);
    }

    @Override // AdapterView.OnItemClickListener
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

        PickPackQueryDocumentItem item = getAdapter().getItem(position);

        // context must be an Activity, or the cast throws. getPreferences(Context.MODE_PRIVATE) opens that activity
        // class's private preferences, so only the same activity class reads this value back.
        SharedPreferences pref = ((Activity)context).getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // The docId is stored as the printer name. commit writes synchronously, and its success
        // result is ignored.
        editor.putString("PICKPACK_PRINTER", item.docId);
        editor.commit();

        // The static field lets PickPackActivity code read the choice without opening the
        // preferences.
        PickPackActivity.printerName = item.docId;
        PickPackDialogPrinter.this.dismiss();
    }

    /**
     * Builds the adapter once, using the constructor's context and a row layout chosen by padFlg.
     * epbApplication must be non-null here.
     */
    private EpbDataAdapter getAdapter() {
        if (adapter != null)
            return adapter;

        if(epbApplication.m_epbSetting.padFlg){
            adapter = new EpbDataAdapter(context, R.layout.pickpack_dialog_printer_item_pad);
        }else {
            adapter = new EpbDataAdapter(context, R.layout.pickpack_dialog_printer_item);
        }

        return adapter;
    }

    /**
     * The base getView writes item.toString() into txtPRINTER, and this getView then replaces it
     * with docId.
     */
    private class EpbDataAdapter extends ArrayAdapter<PickPackQueryDocumentItem> {
        @Override // ArrayAdapter
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            PickPackQueryDocumentItem item = getItem(position);

            LinearLayout layout = (LinearLayout) view.findViewById(R.id.linenear);

            TextView PRINTERTextView = (TextView) view.findViewById(R.id.txtPRINTER);

            PRINTERTextView.setText(item.docId);

            return view;
        }

        public EpbDataAdapter(Context context, int layoutId) {
            super(context, layoutId, R.id.txtPRINTER);
        }

        /**
         * Copies the rows in display order into a new list; with zero rows it returns an empty
         * list.
         */
        public ArrayList<PickPackQueryDocumentItem> collectEpbDataList() {
            ArrayList<PickPackQueryDocumentItem> results = new ArrayList<>();
            for (int i = 0; i < getCount(); i++)
                results.add(getItem(i));
            return results;
        }
    }
}
