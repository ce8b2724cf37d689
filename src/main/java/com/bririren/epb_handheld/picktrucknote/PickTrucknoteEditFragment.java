/*
 * Drives the screen that scans pallets onto a pick truck note bill and sends each change to the
 * server. A scan typed or read into the input field is first matched against the bill's lines;
 * only an unmatched code is posted as a new line. Buttons step the bill's current line, open
 * detail and line-lookup screens, or run complete, undo, delete and clear after a yes/no dialog.
 * Each server call runs in an AsyncTask whose onPostExecute updates the shared bill and redraws
 * through showInfo. One running flag admits a single scan, complete, undo, delete or clear at a
 * time, from its start until the dialog is refused or the task ends.
 */
package com.bririren.epb_handheld.picktrucknote;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.ControlUtil;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.entity.HH7_LINE;
import com.bririren.epb_handheld.entity.HH7_MAS;
import com.bririren.epb_handheld.epbapp.EpbApplication;
import com.bririren.epb_handheld.lov.StringFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PickTrucknoteEditFragment extends Fragment implements View.OnClickListener {

    /**
     * Bundle keys for the app code and HH type, so both survive re-creation of the fragment.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Key under which the bill is kept in the saved-state bundle, read back in onCreate.
     */
    private static final String KEY_BILL = "BILL";

    private String mParam1;
    private String mParam2;

    /**
     * App code and HH type, empty until newInstance or the arguments set them; only
     * NewItemAsyncTask sends them.
     */
    private String sAPP_CODE = "";
    private String sHH_TYPE = "";
    /**
     * The bill being picked, shared by every action: m_Line is the current line and m_Line_List
     * all lines, and each task reads or changes it.
     */
    private HH7_MAS bill;
    /**
     * Gives the server base URL, the pad flag and the logged-in user's ids used in every request.
     */
    private EpbApplication epbApplication;

    /**
     * The attached activity as a listener; set in onAttach, cleared in onDetach.
     */
    private OnFragmentInteractionListener mListener;

    public PickTrucknoteEditFragment() {
        // Required empty public constructor
    }

    /**
     * Builds the fragment, putting the two strings in the arguments bundle and handing the
     * application and bill straight to the new object's fields.
     */
    public static PickTrucknoteEditFragment newInstance(final String sAPP_CODE, final String sHH_TYPE, final EpbApplication epbApplication, HH7_MAS bill) {
        final PickTrucknoteEditFragment fragment = new PickTrucknoteEditFragment();
        final Bundle args = new Bundle();
        args.putString(ARG_PARAM1, sAPP_CODE);
        args.putString(ARG_PARAM2, sHH_TYPE);
        fragment.setArguments(args);

        // Fields are also set directly because the application and bill are not put in the bundle;
        // they hold only for this instance, and onCreate recovers them another way after
        // re-creation.
        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;
        fragment.epbApplication = epbApplication;
        fragment.bill = bill;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The field value is the default, so a bundle without the key leaves what newInstance set.
        sAPP_CODE = getArguments().getString(ARG_PARAM1, sAPP_CODE);
        sHH_TYPE = getArguments().getString(ARG_PARAM2, sHH_TYPE);
        // After the system re-creates the fragment, the field set by newInstance is gone, so the
        // application is taken from the activity instead.
        if (epbApplication == null) {
            epbApplication = (EpbApplication) getActivity().getApplication();
        }
        // Only on re-creation is a saved bundle present; on first creation the bill from
        // newInstance is kept.
        if (savedInstanceState != null) {
            bill = (HH7_MAS) savedInstanceState.getSerializable(KEY_BILL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = null;
        // padFlg picks the pad layout; both layouts must hold every view id looked up below.
        if (epbApplication.m_epbSetting.padFlg) {
            view = inflater.inflate(R.layout.picktrucknote_fragment_edit_pad, container, false);
        } else {
            view = inflater.inflate(R.layout.picktrucknote_fragment_edit, container, false);
        }

        EditText editText;

        //txtInput
        editText = (EditText) view.findViewById(R.id.txtInput);
        // Selecting all on focus lets a new scan replace the previous text instead of appending to
        // it.
        editText.setSelectAllOnFocus(true);

        //focus
        ControlUtil.editTextGetFocus(editText);

        //editor
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Send, Done, or a released Enter key all count as submitting the scan.
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE
                        || (null != event && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {

                    // One Enter press may reach both this listener and the key listener below;
                    // findPallet's running flag drops the second call while the first is busy.
                    findPallet();
                    return true;
                }

                return false;
            }
        });

        //key
        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-up event triggers, so the down and up of one press do not both
                // scan.
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    findPallet();
                    return true;
                }
                return false;
            }
        });

        //txtPLU_ID
        ControlUtil.setEditTextEnable((EditText) view.findViewById(R.id.txtPLU_ID), false);

        //btnFirst
        ((Button) view.findViewById(R.id.btnFirst)).setOnClickListener(this);

        //btnPrevious
        ((Button) view.findViewById(R.id.btnPrevious)).setOnClickListener(this);

        //btnNext
        ((Button) view.findViewById(R.id.btnNext)).setOnClickListener(this);

        //btnLast
        ((Button) view.findViewById(R.id.btnLast)).setOnClickListener(this);

        //btnComplete
        ((Button) view.findViewById(R.id.btnComplete)).setOnClickListener(this);

        //btnUndo
        ((Button) view.findViewById(R.id.btnUndo)).setOnClickListener(this);

        //btnDelete
        ((Button) view.findViewById(R.id.btnDelete)).setOnClickListener(this);

        //btnClear
        ((Button) view.findViewById(R.id.btnClear)).setOnClickListener(this);

        //btnDetail
        ((Button) view.findViewById(R.id.btnDetail)).setOnClickListener(this);

        //btnBack
        ((Button) view.findViewById(R.id.btnBack)).setOnClickListener(this);

        //btnHelpAll
        ((Button) view.findViewById(R.id.btnHelpAll)).setOnClickListener(this);

        //btnHelpPallet
        ((Button) view.findViewById(R.id.btnHelpPallet)).setOnClickListener(this);

        //info
        showInfo(view);

        // showInfo has already filled the labels from this view, before it is attached to the
        // activity.
        return view;
    }

    /**
     * 保存状态
     *
     * @param outState
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The bill is stored whole; HH7_MAS must therefore be Serializable, and onCreate reads it
        // back under the same key.
        outState.putSerializable(KEY_BILL, bill);
    }

    /**
     * Forwards a URI to the attached activity if one is attached; nothing is sent after onDetach.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to an activity that does not implement OnFragmentInteractionListener fails at
        // once with a RuntimeException.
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
        // Dropped so the fragment keeps no reference to a detached activity.
        mListener = null;
    }

    @Override
    public void onClick(View v) {

        // Dispatches each button by view id; every button was registered with this fragment as
        // listener in onCreateView.
        final int id = v.getId();
        if (id == R.id.btnBack) {

            back();

        }else if (id == R.id.btnFirst) {

            first();

        } else if (id == R.id.btnPrevious) {

            previous();

        } else if (id == R.id.btnNext) {

            next();

        } else if (id == R.id.btnLast) {

            last();

        } else if (id == R.id.btnComplete) {

            complete();

        } else if (id == R.id.btnUndo) {

            undo();

        } else if (id == R.id.btnDelete) {

            delete();

        } else if (id == R.id.btnClear) {

            clear();

        } else if (id == R.id.btnDetail) {

            detail();

        } else if (id == R.id.btnHelpPallet) {

            // Looks up trucknote lines for the current line's PLU_ID only; with no lines on the
            // bill the button does nothing.
            if (bill.m_Line_List.size() > 0) {
                query(bill.m_Line.sPLU_ID);
            }

        } else if (id == R.id.btnHelpAll) {

            // An empty code tells QueryAsyncTask to skip the pallet filter and fetch every line of
            // the source document.
            if (bill.m_Line_List.size() > 0) {
                query("");
            }

        }
    }

    private void back() {
        // Popping the back stack returns to the screen that pushed this one.
        getActivity().getFragmentManager().popBackStack();
    }

    /**
     * Moves the bill's current line to the first and redraws; showInfo(null) finds the views
     * through the activity because the view is already attached.
     */
    private void first() {
        if (bill != null) {
            bill.fDetail_GetDtl_First();
            showInfo(null);
        }
    }

    /**
     * Steps the current line back one and redraws the labels and PLU field.
     */
    private void previous() {
        if (bill != null) {
            bill.fDetail_GetDtl_Previous();
            showInfo(null);
        }
    }

    /**
     * Steps the current line forward one and redraws.
     */
    private void next() {
        if (bill != null) {
            bill.fDetail_GetDtl_Next();
            showInfo(null);
        }
    }

    /**
     * Moves to the last line and redraws.
     */
    private void last() {
        if (bill != null) {
            bill.fDetail_GetDtl_Last();
            showInfo(null);
        }
    }

    private void detail() {
        // The detail fragment gets the same bill object, so changes it makes are seen here; adding
        // to the back stack lets Back return to this screen.
        PickTrucknoteDetailFragment pickTrucknoteDetailFragment = PickTrucknoteDetailFragment.newInstance(epbApplication, bill);
        FragmentManager fragmentManager = getActivity().getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.picktrucknoteActivityRelativeLayout, pickTrucknoteDetailFragment, "detailFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Busy flag shared by findPallet, complete, undo, delete and clear. Each sets it first and
     * returns at once if it is already set; it is cleared when a dialog is refused or cancelled,
     * or in the finally block of the task that was started. QueryAsyncTask never touches it.
     */
    private boolean running = false;

    /**
     * Redraws the header labels, the position index and the current PLU from the bill. Pass the
     * fragment's root view while it is being built, since it is not yet in the activity's tree;
     * pass null afterwards to look the views up through the activity.
     */
    private void showInfo(View view) {

        TextView lblDOC_ID;
        TextView lblTruck;
        TextView lblDriver;
        TextView lblINDEX;
        EditText txtPLU_ID;

        if (view != null) {

            lblDOC_ID = (TextView) view.findViewById(R.id.lblDOC_ID);
            lblTruck = (TextView) view.findViewById(R.id.lblTruck);
            lblDriver = (TextView) view.findViewById(R.id.lblDriver);
            lblINDEX = (TextView) view.findViewById(R.id.lblINDEX);

            txtPLU_ID = (EditText) view.findViewById(R.id.txtPLU_ID);

        } else {

            lblDOC_ID = (TextView) getActivity().findViewById(R.id.lblDOC_ID);
            lblTruck = (TextView) getActivity().findViewById(R.id.lblTruck);
            lblDriver = (TextView) getActivity().findViewById(R.id.lblDriver);
            lblINDEX = (TextView) getActivity().findViewById(R.id.lblINDEX);

            txtPLU_ID = (EditText) getActivity().findViewById(R.id.txtPLU_ID);

        }

        // Truck, index and PLU are blanked first so they show nothing when there is no bill or no
        // current line.
        lblTruck.setText("");
        lblINDEX.setText("");

        txtPLU_ID.setText("");

        if (bill != null) {

            lblDOC_ID.setText(bill.sSRC_DOC_ID);
            lblTruck.setText(bill.sSTORE_ID1 + "/" + bill.sSTORE_NAME1);
            lblDriver.setText(bill.sSTORE_ID2 + "/" + bill.sSTORE_NAME2);
            // Position is the current line's index plus one over the count: the third of five
            // lines shows "3/5". With m_Line absent from the list, indexOf gives -1 and the label
            // reads "0/5".
            lblINDEX.setText((bill.m_Line_List.indexOf(bill.m_Line) + 1) + "/" + bill.m_Line_List.size());

        }

        if (bill != null && bill.m_Line != null) {

            final EditText txtPLU_ID_GLOBAL = txtPLU_ID;
            // The PLU text is set in a Runnable queued on the field's message queue, so it is
            // written on a later pass of the UI thread than the clearing above; bill.m_Line is
            // read when the Runnable runs, not now.
            txtPLU_ID.post(new Runnable() {
                @Override
                public void run() {

                    txtPLU_ID_GLOBAL.setText(bill.m_Line.sPLU_ID);

                }
            });

        }

    }

    /**
     * Last query started; kept so a new query can cancel one still running.
     */
    private QueryAsyncTask queryAsyncTask;

    /**
     * Starts a line lookup for the given pallet code, or for all lines when the code is empty.
     */
    private void query(final String sPALLET_CODE) {

        // A cancelled AsyncTask does not get onPostExecute, so only the newest query can push the
        // line list screen.
        if (queryAsyncTask != null) {
            queryAsyncTask.cancel(true);
        }

        queryAsyncTask = new QueryAsyncTask(sPALLET_CODE);
        queryAsyncTask.execute();

    }

    /**
     * Last new-line task; kept so a fresh scan can cancel one still in flight.
     */
    private NewItemAsyncTask newItemAsyncTask = null;

    /**
     * Handles one scanned code: blank input is ignored, a code already on the bill is handled
     * locally, and anything else is posted to the server as a new line. On the posting path
     * running stays set until NewItemAsyncTask's finally block clears it.
     */
    private void findPallet() {

        // Drops a scan while any other guarded action or scan is still in progress.
        if (running) {
            return;
        }
        running = true;

        EditText editText = null;

        try {

            editText = (EditText) getActivity().findViewById(R.id.txtInput);

            String sPalletCode = editText.getText().toString().trim();
            // Input is trimmed first, so a scan of only spaces counts as empty; running is cleared
            // because no task will clear it.
            if ("".equals(sPalletCode)) {
                ControlUtil.editTextGetFocus(editText);
                running = false;
                return;
            }

            // When findPLU returns true, no request is sent: the display is redrawn, the input
            // cleared and refocused for the next scan.
            if (bill.findPLU(sPalletCode)) {
                showInfo(null);
                editText.setText("");
                ControlUtil.editTextGetFocus(editText);
                running = false;
                return;
            }

            // Both parent keys of the new line are the bill's REC_KEY; the line gets its own
            // REC_KEY only from the server reply in NewItemAsyncTask.
            HH7_LINE line = new HH7_LINE();
            line.sMAIN_REC_KEY = bill.sREC_KEY;
            line.sMAS_REC_KEY = bill.sREC_KEY;
            line.sPLU_ID = sPalletCode;

            // An earlier task cancelled here never reaches onPostExecute, so its line is not added
            // to the bill.
            if (newItemAsyncTask != null) {
                newItemAsyncTask.cancel(true);
            }

            newItemAsyncTask = new NewItemAsyncTask(line);
            newItemAsyncTask.execute();

        } catch (Exception e) {
            // Any failure before the task starts is shown as a toast; running is cleared so the
            // next scan is accepted.
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            ControlUtil.editTextLostFocus(editText);
            running = false;
        }

    }

    /**
     * Last complete task, cancelled if complete_yes runs again.
     */
    private CompleteAsyncTask completeAsyncTask = null;

    /**
     * Checks the bill locally, then asks for confirmation before completing it on the server.
     * running stays set while the dialog is open and, after Yes, until CompleteAsyncTask finishes.
     */
    private void complete() {

        if (running) {
            return;
        }
        running = true;

        AlertDialog.Builder alertDialogBuilder = null;

        String sTitle = getString(R.string.string_information);
        String sMessage = "";
        String sButtonOK = getString(R.string.string_ok);
        String sButtonYes = getString(R.string.string_yes);
        String sButtonNo = getString(R.string.string_no);

        // Result 1 from fCompleteCheck1 means there is nothing to complete and no request is made;
        // every other value leads to the same confirmation.
        int iResultCode = bill.fCompleteCheck1();
        if (iResultCode == 1) {

            sMessage = getString(R.string.string_message_no_item);
            alertDialogBuilder = new AlertDialog.Builder(getActivity())
                    .setTitle(sTitle)
                    .setMessage(sMessage)
                    .setIcon(R.drawable.info)
                    .setPositiveButton(sButtonOK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            // The information dialog ends the attempt, so running is cleared here rather than by a
            // task.
            alertDialogBuilder.create().show();
            running = false;
            return;

        } else if (iResultCode == 0) {

            sMessage = getString(R.string.string_message_want_complete);

        } else {
            sMessage = getString(R.string.string_message_want_complete);
        }

        // Yes leaves running set for CompleteAsyncTask to clear; No and cancelling the dialog
        // clear it themselves, otherwise every guarded action would stay blocked.
        alertDialogBuilder = new AlertDialog.Builder(getActivity())
                .setTitle(sTitle)
                .setMessage(sMessage)
                .setIcon(R.drawable.question)
                .setPositiveButton(sButtonYes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Starts the server call; the dialog closes itself after a button click.
                        complete_yes();

                    }
                })
                .setNegativeButton(sButtonNo, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Refusing ends the action, so the busy flag is released.
                        dialog.dismiss();
                        running = false;

                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Back key or touch outside the dialog also ends the action and releases
                        // the flag.
                        running = false;
                    }
                });
        alertDialogBuilder.create().show();

    }

    /**
     * Runs the complete request for the current bill after the user said Yes, replacing any
     * earlier complete task.
     */
    private void complete_yes() {

        if (completeAsyncTask != null) {
            completeAsyncTask.cancel(true);
        }

        completeAsyncTask = new CompleteAsyncTask(bill);
        completeAsyncTask.execute();

    }

    /**
     * Last undo task, cancelled if another undo is confirmed.
     */
    private UndoAsyncTask undoAsyncTask = null;

    /**
     * Asks for confirmation, then asks the server to undo the whole bill; running stays set until
     * the dialog is refused or UndoAsyncTask ends.
     */
    private void undo() {

        if (running) {
            return;
        }
        running = true;

        AlertDialog.Builder alertDialogBuilder = null;

        String sTitle = getString(R.string.string_information);
        String sMessage = getString(R.string.string_message_want_undo);
        String sButtonYes = getString(R.string.string_yes);
        String sButtonNo = getString(R.string.string_no);

        alertDialogBuilder = new AlertDialog.Builder(getActivity())
                .setTitle(sTitle)
                .setMessage(sMessage)
                .setIcon(R.drawable.question)
                .setPositiveButton(sButtonYes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The task gets the bill at this moment; on success it leaves the screen.
                        if (undoAsyncTask != null) {
                            undoAsyncTask.cancel(true);
                        }

                        undoAsyncTask = new UndoAsyncTask(bill);
                        undoAsyncTask.execute();

                    }
                })
                .setNegativeButton(sButtonNo, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                        // No, like cancelling, ends the undo and frees the busy flag.
                        running = false;

                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        running = false;
                    }
                });
        alertDialogBuilder.create().show();

    }

    /**
     * Last delete task, cancelled if another delete is confirmed.
     */
    private DeleteAsyncTask deleteAsyncTask = null;

    /**
     * Deletes the current line after confirmation.
     */
    private void delete() {

        // With no current line there is nothing to delete; this returns before running is touched,
        // so it is never left set.
        if (bill.m_Line == null) {
            return;
        }

        // A scan, dialog or task already in progress blocks a second action.
        if (running) {
            return;
        }
        running = true;

        AlertDialog.Builder alertDialogBuilder = null;

        String sTitle = getString(R.string.string_information);
        String sMessage = getString(R.string.string_message_want_delete);

        String sButtonYes = getString(R.string.string_yes);
        String sButtonNo = getString(R.string.string_no);

        alertDialogBuilder = new AlertDialog.Builder(getActivity())
                .setTitle(sTitle)
                .setMessage(sMessage)
                .setIcon(R.drawable.question)
                .setPositiveButton(sButtonYes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // DeleteAsyncTask reads bill.m_Line when it runs, so the line sent is the
                        // one current at that time.
                        if (deleteAsyncTask != null) {
                            deleteAsyncTask.cancel(true);
                        }

                        deleteAsyncTask = new DeleteAsyncTask();
                        deleteAsyncTask.execute();

                    }
                })
                .setNegativeButton(sButtonNo, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                        running = false;

                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        running = false;
                    }
                });
        alertDialogBuilder.create().show();

    }

    /**
     * Last clear task, cancelled if another clear is confirmed.
     */
    private ClearAsyncTask clearAsyncTask = null;

    /**
     * Removes every line of the bill on the server after confirmation.
     */
    private void clear() {

        // An empty bill has nothing to clear; this returns before the busy flag is set.
        if (bill.m_Line_List.size() <= 0) {
            return;
        }

        if (running) {
            return;
        }
        running = true;

        AlertDialog.Builder alertDialogBuilder = null;

        String sTitle = getString(R.string.string_information);
        String sMessage = getString(R.string.string_message_want_clear);

        String sButtonYes = getString(R.string.string_yes);
        String sButtonNo = getString(R.string.string_no);

        alertDialogBuilder = new AlertDialog.Builder(getActivity())
                .setTitle(sTitle)
                .setMessage(sMessage)
                .setIcon(R.drawable.question)
                .setPositiveButton(sButtonYes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (clearAsyncTask != null) {
                            clearAsyncTask.cancel(true);
                        }

                        clearAsyncTask = new ClearAsyncTask();
                        clearAsyncTask.execute();

                    }
                })
                .setNegativeButton(sButtonNo, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                        running = false;

                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        running = false;
                    }
                });
        alertDialogBuilder.create().show();

    }

    private void setEnablement(boolean isEnabled) {

    }

    /*
 getData
  */
    private class QueryAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        /**
         * Pallet code to filter by; an empty string means all lines.
         */
        private final String sPALLET_CODE;

        private QueryAsyncTask(final String sPALLET_CODE) {
            this.sPALLET_CODE = sPALLET_CODE;
        }

        /**
         * Builds an SQL query for the source document's trucknote lines and posts it to the
         * server's getData endpoint; always returns a result object, never throws.
         */
        @Override
        protected EpbReturnObject doInBackground(Void... params) {

            try {

                String url = "";
                String sql = "";

                // Endpoint names are appended to the base URL from the settings, the same way in
                // every task here.
                url = epbApplication.m_epbSetting.m_url + "getData";

                sql = "";
                // Columns read by PickTrucknoteTrucknoteLineItem.getItem from each returned item.
                sql += "select " +
                        "LINE_NO," +
                        "SRC_DOC_ID," +
                        "CARTON," +
                        "DADDR_NAME," +
                        "DADDRESS1," +
                        "DADDRESS2," +
                        "DADDRESS3," +
                        "DADDRESS4," +
                        "DPOSTALCODE," +
                        "DPHONE," +
                        "DATTN_TO," +
                        "PALLET_CODE";

                sql += " from TRUCKNOTELINE";
                // Lines are selected through the bill's source record key, not its own REC_KEY.
                sql += " where MAS_REC_KEY = " + bill.sSRC_REC_KEY;
                // With a code given, single quotes are doubled before quoting: a code A'1 becomes
                // 'A''1' in the SQL text.
                if (!"".equals(sPALLET_CODE)) {
                    sql += " and PALLET_CODE = '" + sPALLET_CODE.replace("'", "''") + "'";
                }
                sql += " order by LINE_NO";

                // Request body shape is {"data":{"sql": "..."}}.
                JSONObject postData = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("sql", sql);

                postData.put("data", data);
                String json = postData.toString();

                // Runs on the background thread; an empty or null reply is treated as a network
                // failure below.
                String returnJsonString = HttpClient.invoke(url, json);

                // Status "F" with the no-reply message marks a missing response; onPostExecute
                // only treats "S" as success.
                if (returnJsonString == null || "".equals(returnJsonString)) {

                    EpbReturnObject result = new EpbReturnObject();
                    result.status = "F";
                    result.message = getString(R.string.string_message_no_return_network);
                    return result;

                } else {

                    // status and message must be present in the reply; a missing key throws and is
                    // turned into an "F" result by the catch.
                    JSONObject jsonReturn = new JSONObject(returnJsonString);
                    String status = EpbFunction.getString(jsonReturn.getString("status"));
                    String message = EpbFunction.getString(jsonReturn.getString("message"));


                    EpbReturnObject result = new EpbReturnObject();
                    result.status = status;
                    result.message = message;
                    result.object = jsonReturn;
                    return result;

                }

            } catch (Throwable t) {

                // Any throwable, including a JSON error, becomes status "F" carrying its message,
                // so onPostExecute always gets a result.
                String message = t.getMessage();
                EpbReturnObject result = new EpbReturnObject();
                result.status = "F";
                result.message = message;
                return result;

            }

        }

        @Override
        protected void onPreExecute() {
            // Shows the shared progress dialog on the UI thread before the request starts.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {

            try {

                // Dismissed first, so the dialog closes even when the fragment is detached.
                ProgressDialogUtil.dismissProgressDialog();

                // A detached fragment has no activity; only a log line is written and no screen
                // change is tried.
                Context context = getActivity();
                if (context == null) {
                    String className = getClass().getName();
                    Log.d(className, "context has been destroyed");
                    return;
                }

                // Only "S" is success; any other status, including "F" from this task, is shown as
                // a toast.
                if ("S".equals(result.status)) {

                    JSONObject jsonReturn = (JSONObject) result.object;
                    JSONObject o_data = jsonReturn.getJSONObject("data");

                    // Each entry in data.item becomes one line item, in the order the server
                    // returns them, which is by LINE_NO.
                    JSONArray jsonArray = o_data.getJSONArray("item");

                    List<PickTrucknoteTrucknoteLineItem> list = new ArrayList<PickTrucknoteTrucknoteLineItem>();
                    int count = jsonArray.length();
                    for (int i = 0 ; i < count; i++) {

                        JSONObject item = jsonArray.getJSONObject(i);
                        PickTrucknoteTrucknoteLineItem pickTrucknoteTrucknoteLineItem = PickTrucknoteTrucknoteLineItem.getItem(item);
                        list.add(pickTrucknoteTrucknoteLineItem);

                    }

                    // The line list screen replaces this one in the same container and goes on the
                    // back stack, so Back returns here.
                    PickTrucknoteTrucknoteLineFragment pickTrucknoteTrucknoteLineFragment = PickTrucknoteTrucknoteLineFragment.newInstance(epbApplication, list);
                    FragmentManager fragmentManager = getActivity().getFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    transaction.replace(R.id.picktrucknoteActivityRelativeLayout, pickTrucknoteTrucknoteLineFragment, "pickTrucknoteTrucknoteLineFragment");
                    transaction.addToBackStack(null);
                    transaction.commit();

                } else {
                    // Server or network message is shown as it is.
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                }

            } catch (Exception e) {

                // A malformed success reply lands here; the dialog is dismissed again and the
                // error shown.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();

            } finally {

                // Runs on every path, including the early return for a detached fragment.
                setEnablement(true);

            }

        }

    }

    /*
    pickTruckLineClear
     */
    private class ClearAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        /**
         * Tells the server to remove every line of the bill; startClear runs on the bill before
         * the request, and completeClear decides the outcome in onPostExecute.
         */
        @Override
        protected EpbReturnObject doInBackground(Void... params) {

            try {

                String url = "";

                url = epbApplication.m_epbSetting.m_url + "pickTruckLineClear";

                // Called on the background thread before the request is sent, so it runs even when
                // the request later fails.
                bill.startClear();

                JSONObject postData = new JSONObject();
                JSONObject data = new JSONObject();

                // The body sends the user id and the bill's REC_KEY inside "data".
                data.put("USER_ID", epbApplication.m_epbInfo.m_epbUser.userId);
                data.put("HH7MAS_REC_KEY", bill.sREC_KEY);
                postData.put("data", data);
                String json = postData.toString();

                String returnJsonString = HttpClient.invoke(url, json);

                if (returnJsonString == null || "".equals(returnJsonString)) {

                    EpbReturnObject result = new EpbReturnObject();
                    result.status = "F";
                    result.message = getString(R.string.string_message_no_return_network);
                    return result;

                } else {

                    JSONObject jsonReturn = new JSONObject(returnJsonString);
                    String status = EpbFunction.getString(jsonReturn.getString("status"));
                    String message = EpbFunction.getString(jsonReturn.getString("message"));


                    EpbReturnObject result = new EpbReturnObject();
                    result.status = status;
                    result.message = message;
                    result.object = jsonReturn;
                    return result;

                }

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
            // Shows the progress dialog while the clear request is in flight.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {

            // Declared outside the try so the catch can refocus it if it was found.
            EditText editText = null;

            try {

                ProgressDialogUtil.dismissProgressDialog();
                // Leaving here still runs the finally block, so running is cleared even when the
                // fragment is detached.
                if (getActivity() == null) {
                    return;
                }

                editText = (EditText) getActivity().findViewById(R.id.txtInput);

                if ("S".equals(result.status)) {
                    // Server success alone is not enough: completeClear on the bill must also
                    // return true before the screen is redrawn.
                    if (bill.completeClear()) {

                        showInfo(null);
                        ControlUtil.editTextGetFocus(editText);

                    } else {

                        // The server accepted the clear but the bill did not finish it; the
                        // failure message is shown and the input refocused.
                        String sContinueMessage = getString(R.string.string_message_clear_failure);
                        Toast.makeText(getActivity(), sContinueMessage, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(editText);

                    }
                } else {

                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(editText);

                }

            } catch (Exception e) {

                // Errors in handling the reply are shown; the input is refocused only if it had
                // been found.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();

                if (editText != null) {
                    ControlUtil.editTextGetFocus(editText);
                }

            } finally {

                // running is released here, on every path, ending the clear started in clear().
                setEnablement(true);
                running = false;

            }

        }

    }

    /*
        pickTruckLineDelete
     */
    private class DeleteAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        /**
         * Asks the server to delete the bill's current line; completeDelete updates the bill when
         * the server agrees.
         */
        @Override
        protected EpbReturnObject doInBackground(Void... params) {

            try {

                String url = "";

                url = epbApplication.m_epbSetting.m_url + "pickTruckLineDelete";

                JSONObject postData = new JSONObject();
                JSONObject data = new JSONObject();

                data.put("USER_ID", epbApplication.m_epbInfo.m_epbUser.userId);
                data.put("HH7MAS_REC_KEY", bill.sREC_KEY);
                // Read on the background thread when the task runs; delete() already required a
                // current line.
                data.put("HH7LINE_REC_KEY", bill.m_Line.sREC_KEY);
                postData.put("data", data);
                String json = postData.toString();

                String returnJsonString = HttpClient.invoke(url, json);

                if (returnJsonString == null || "".equals(returnJsonString)) {

                    EpbReturnObject result = new EpbReturnObject();
                    result.status = "F";
                    result.message = getString(R.string.string_message_no_return_network);
                    return result;

                } else {

                    JSONObject jsonReturn = new JSONObject(returnJsonString);
                    String status = EpbFunction.getString(jsonReturn.getString("status"));
                    String message = EpbFunction.getString(jsonReturn.getString("message"));

                    EpbReturnObject result = new EpbReturnObject();
                    result.status = status;
                    result.message = message;
                    result.object = jsonReturn;
                    return result;

                }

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
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            EditText editText = null;

            try {

                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    return;
                }

                editText = (EditText) getActivity().findViewById(R.id.txtInput);

                if ("S".equals(result.status)) {

                    // Server success is followed by completeDelete on the bill; only a true result
                    // redraws, otherwise the delete-failure message is shown.
                    if (bill.completeDelete()) {

                        showInfo(null);
                        ControlUtil.editTextGetFocus(editText);

                    } else {

                        String sContinueMessage = getString(R.string.string_message_delete_failure);
                        Toast.makeText(getActivity(), sContinueMessage, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(editText);

                    }

                } else {

                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(editText);

                }

            } catch (Exception e) {

                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();

                if (editText != null) {
                    ControlUtil.editTextGetFocus(editText);
                }

            } finally {

                // Ends the delete started in delete() on every path.
                setEnablement(true);
                running = false;

            }

        }

    }

    /*
    completeHH7 (UNDO_HH7MAS)
    * */
    private class UndoAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        /**
         * The bill captured when Yes was pressed; its REC_KEY and APP_CODE fill the request.
         */
        private final HH7_MAS hh7MasBill;

        private UndoAsyncTask(final HH7_MAS hh7MasBill) {
            this.hh7MasBill = hh7MasBill;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {

            try {

                String url = "";

                // The undo goes to the completeHH7 endpoint with type UNDO_HH7MAS.
                url = epbApplication.m_epbSetting.m_url + "completeHH7";

                JSONObject postData = new JSONObject();
                JSONObject data = new JSONObject();

                data.put("type", "UNDO_HH7MAS");
                data.put("recKey", hh7MasBill.sREC_KEY);
                // The bill's own app code is sent here, not the fragment's sAPP_CODE field.
                data.put("appCode", this.hh7MasBill.sAPP_CODE);
                data.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                postData.put("data", data);
                String json = postData.toString();

                String returnJsonString = HttpClient.invoke(url, json);

                if (returnJsonString == null || "".equals(returnJsonString)) {

                    EpbReturnObject result = new EpbReturnObject();
                    result.status = "F";
                    result.message = getString(R.string.string_message_no_return_network);
                    return result;

                } else {

                    JSONObject jsonReturn = new JSONObject(returnJsonString);
                    String status = EpbFunction.getString(jsonReturn.getString("status"));
                    String message = EpbFunction.getString(jsonReturn.getString("message"));


                    EpbReturnObject result = new EpbReturnObject();
                    result.status = status;
                    result.message = message;
                    result.object = jsonReturn;
                    return result;

                }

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
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {

            EditText editText = null;

            try {

                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    return;
                }

                editText = (EditText) getActivity().findViewById(R.id.txtInput);

                if ("S".equals(result.status)) {

                    String sContinueMessage = getString(R.string.string_success);
                    Toast.makeText(getActivity(), sContinueMessage, Toast.LENGTH_LONG).show();

                    // A successful undo leaves this screen by popping the back stack.
                    getActivity().getFragmentManager().popBackStack();

                } else {

                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();

                    // On failure the screen stays and is redrawn from the bill, with focus back on
                    // the input.
                    showInfo(null);
                    ControlUtil.editTextGetFocus(editText);

                }

            } catch (Exception e) {

                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();

                if (editText != null) {
                    ControlUtil.editTextGetFocus(editText);
                }

            } finally {

                setEnablement(true);
                // Releases the busy flag set by undo() on every path.
                running = false;

            }

        }

    }

    /*
    completeHH7B
    * */
    private class CompleteAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        /**
         * The bill captured when complete_yes ran; its REC_KEY and APP_CODE are sent.
         */
        private final HH7_MAS hh7MasBill;

        private CompleteAsyncTask(final HH7_MAS hh7MasBill) {
            this.hh7MasBill = hh7MasBill;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {

            try {

                String url = "";

                url = epbApplication.m_epbSetting.m_url + "completeHH7B";

                JSONObject postData = new JSONObject();
                JSONObject data = new JSONObject();


                // Completion goes to completeHH7B with type COMPLETE_HH7PICKTRUCK.
                data.put("type", "COMPLETE_HH7PICKTRUCK");
                data.put("recKey", this.hh7MasBill.sREC_KEY);
                data.put("appCode", this.hh7MasBill.sAPP_CODE);
                data.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                postData.put("data", data);
                String json = postData.toString();

                String returnJsonString = HttpClient.invoke(url, json);

                if (returnJsonString == null || "".equals(returnJsonString)) {

                    EpbReturnObject result = new EpbReturnObject();
                    result.status = "F";
                    result.message = getString(R.string.string_message_no_return_network);
                    return result;

                } else {

                    JSONObject jsonReturn = new JSONObject(returnJsonString);
                    String status = EpbFunction.getString(jsonReturn.getString("status"));
                    String message = EpbFunction.getString(jsonReturn.getString("message"));


                    EpbReturnObject result = new EpbReturnObject();
                    result.status = status;
                    result.message = message;
                    result.object = jsonReturn;
                    return result;

                }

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
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {

            try {

                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    return;
                }

                final EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                if ("S".equals(result.status)) {

                    JSONObject jsonReturn = (JSONObject) result.object;
                    JSONObject o_data = jsonReturn.getJSONObject("data");

                    // data.docId is optional; a missing key gives an empty string and the message
                    // is plain success.
                    String sDocNo = o_data.optString("docId", "");

                    String sContinueMessage = getString(R.string.string_success);
                    // With a docId of D1 the message becomes the success text, a comma, the
                    // document-id label, a colon and D1.
                    if (sDocNo != null && !"".equals(sDocNo)) {
                        sContinueMessage += "," + getString(R.string.string_doc_id) + ":" + sDocNo;
                    }

                    String sTitle = getString(R.string.string_information);
                    String sButtonOK = "OK";
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity())
                            .setTitle(sTitle)
                            .setMessage(sContinueMessage)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(sButtonOK, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // Leaves this screen only after the user closes the result
                                    // dialog.
                                    getActivity().getFragmentManager().popBackStack();

                                }
                            });
                    alertDialogBuilder.create().show();

                } else {

                    String sMessage = result.message;
                    String sTitle = getString(R.string.string_information);
                    String sButtonOK = "OK";
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity())
                            .setTitle(sTitle)
                            .setMessage(sMessage)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(sButtonOK, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    // On failure the screen stays; closing the dialog puts focus
                                    // back on the input for another try.
                                    if (txtInput != null) {
                                        ControlUtil.editTextGetFocus(txtInput);
                                    }

                                }
                            });
                    alertDialogBuilder.create().show();

                }

            } catch (Exception e) {

                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();

                // Looks the input up again because the one found in the try is out of scope here.
                EditText editText = (EditText) getActivity().findViewById(R.id.txtInput);
                if (editText != null) {
                    ControlUtil.editTextGetFocus(editText);
                }

            } finally {

                setEnablement(true);
                // Ends the complete started in complete() on every path.
                running = false;

            }

        }

    }

    /*
    newItemHH7
     */
    private class NewItemAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        /**
         * The new line built by findPallet; its REC_KEY is filled from the server reply.
         */
        private final HH7_LINE line;

        private NewItemAsyncTask(final HH7_LINE line) {
            this.line = line;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {

            try {

                String url = "";

                url = epbApplication.m_epbSetting.m_url + "newItemHH7";

                // The line is serialized by HH7_LINE.getItemJson and sent under "line".
                JSONObject item = HH7_LINE.getItemJson(line);

                JSONObject postData = new JSONObject();
                JSONObject data = new JSONObject();

                // The fragment's HH type and app code go with the user's user, org and location
                // ids.
                data.put("HH_TYPE", sHH_TYPE);
                data.put("APP_CODE", sAPP_CODE);
                data.put("USER_ID", epbApplication.m_epbInfo.m_epbUser.userId);
                data.put("ORG_ID", epbApplication.m_epbInfo.m_epbUser.orgId);
                data.put("LOC_ID", epbApplication.m_epbInfo.m_epbUser.locId);
                data.put("line", item);
                postData.put("data", data);

                String json = postData.toString();

                String returnJsonString = HttpClient.invoke(url, json);

                if (returnJsonString == null || "".equals(returnJsonString)) {

                    EpbReturnObject result = new EpbReturnObject();
                    result.status = "F";
                    result.message = getString(R.string.string_message_no_return_network);
                    return result;

                } else {

                    JSONObject jsonReturn = new JSONObject(returnJsonString);
                    String status = EpbFunction.getString(jsonReturn.getString("status"));
                    String message = EpbFunction.getString(jsonReturn.getString("message"));

                    EpbReturnObject result = new EpbReturnObject();
                    result.status = status;
                    result.message = message;
                    result.object = jsonReturn;
                    return result;

                }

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
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            EditText editText = null;

            try {

                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    return;
                }

                editText = (EditText) getActivity().findViewById(R.id.txtInput);

                if ("S".equals(result.status)) {

                    JSONObject jsonReturn = (JSONObject) result.object;
                    JSONObject o_data = jsonReturn.getJSONObject("data");

                    // data.REC_KEY must be in a success reply; without it getString throws and the
                    // line is not added.
                    String sREC_KEY = EpbFunction.getString(o_data.getString("REC_KEY"));
                    line.sREC_KEY = sREC_KEY;

                    // Added to the bill only after the server gives it a key.
                    bill.fDetail_AddToList(line);

                    showInfo(null);
                    // The input is cleared only on success; on failure the scanned code stays in
                    // the field.
                    editText.setText("");
                    ControlUtil.editTextGetFocus(editText);

                } else {

                    // A refused scan is reported and the screen redrawn with the bill unchanged.
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    showInfo(null);
                    ControlUtil.editTextGetFocus(editText);

                }

            } catch (Exception e) {

                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();

                if (editText != null) {
                    ControlUtil.editTextGetFocus(editText);
                }

            } finally {

                // Frees the busy flag set in findPallet, letting the next scan through.
                setEnablement(true);
                running = false;

            }

        }

    }

    /**
     * Pushes a StringFragment with the given title into the same container, on the back stack so
     * Back returns here.
     */
    private void showString(String title) {

        StringFragment stringFragment = StringFragment.newInstance(epbApplication, title);
        android.app.FragmentManager fragmentManager = getActivity().getFragmentManager();
        android.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.picktrucknoteActivityRelativeLayout, stringFragment, "stringFragment");
        transaction.addToBackStack(null);
        transaction.commit();

    }

    /**
     * Must be implemented by the hosting activity; onAttach enforces it.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
