/*
 * Shows one line of a bill at a time, lets the user step through the lines, scan or type a name to
 * find a line and mark it picked, toggle the pick flag, complete or undo the whole bill on the
 * server, and open detail screens. The bill object is the shared state: the navigation and search
 * methods move its current line, and showInfo repaints every widget from it. Server work runs in
 * AsyncTasks. Each task posts a JSON body of the form {"data":{...}} to the base URL from the
 * settings plus an endpoint name, and turns the reply into an EpbReturnObject whose status "S"
 * means success. Each task kind is kept in a field so that starting a new request cancels the
 * previous one, and a pick-flag change reaches the bill only after the server has accepted it.
 */
package com.bririren.epb_handheld.grposj;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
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
import android.widget.CheckBox;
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

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The host activity must implement OnFragmentInteractionListener, and all buttons and the pick
 * check box report to this class's onClick.
 */
public class GrposjEdit2Fragment extends Fragment implements View.OnClickListener
{
    /**
     * Bundle key under which the bill is written in onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_BILL = "BILL";

    /**
     * Bill being edited; the index label, the field values and the pick state all come from it and
     * its current line m_Line. The navigation methods and detailItem check it for null, while the
     * other handlers use it directly and rely on newInstance or saved state having set it.
     */
    private HH7_MAS bill;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Host activity, set in onAttach and cleared in onDetach, so it is non-null only while the
     * fragment is attached.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Holds the most recent task of each kind; a new request cancels the one stored here before
     * replacing it.
     */
    private ModifyPICK_FLGAsyncTask modifyPICK_FLGAsyncTask = null;
    private CompleteAsyncTask completeAsyncTask = null;
    private UndoAsyncTask undoAsyncTask = null;
    private QueryAsyncTask queryAsyncTask = null;

    /**
     * Supplies the server base URL, charset, pick setting and current user id that every request
     * and the check box state depend on.
     */
    private EpbApplication epbApplication;

    public GrposjEdit2Fragment()
    {
        // Required empty public constructor
    }

    /**
     * Sets the application and bill straight into fields while the arguments bundle stays empty.
     * After the system recreates the fragment these fields are not refilled by the framework, so
     * onCreate recovers them from the activity and the saved state.
     */
    public static GrposjEdit2Fragment newInstance(EpbApplication epbApplication,HH7_MAS bill) {
        GrposjEdit2Fragment fragment = new GrposjEdit2Fragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        fragment.epbApplication = epbApplication;
        fragment.bill = bill;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the empty constructor runs instead of newInstance, so the application
        // object is taken from the host activity.
        if(epbApplication == null)
        {
            epbApplication = (EpbApplication) getActivity().getApplication();
        }
        // On first creation savedInstanceState is null and the bill passed to newInstance is kept;
        // after recreation the serialized copy replaces it.
        if(savedInstanceState != null)
        {
            bill = (HH7_MAS)savedInstanceState.getSerializable(KEY_BILL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        View view = inflater.inflate(R.layout.grposj_fragment_edit2, container, false);

        EditText txtInput = (EditText) view.findViewById(R.id.txtInput);
        // Selecting all text on focus lets the next scan overwrite the previous code instead of
        // appending to it.
        txtInput.setSelectAllOnFocus(true);
        ControlUtil.editTextGetFocus(txtInput);

        txtInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Accepts the Send and Done editor actions, and an Enter key release delivered as
                // an editor action, as the signal to search for the entered name.
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE
                        || (null != event
                        && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                        && KeyEvent.ACTION_UP == event.getAction()))
                {
                    findPLU();
                    return true;
                }
                return false;
            }
        });

        // Also handles a raw Enter key release sent to the view itself rather than through an
        // editor action; returning true consumes the event.
        txtInput.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                if(KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP)
                {
                    findPLU();
                    return true;
                }

                return false;
            }
        });

        final EditText txtNAME = (EditText) view.findViewById(R.id.txtNAME);
        // The quantity and name fields are display only and get their text from showInfo.
        ControlUtil.setEditTextEnable(txtNAME,false);

        // Clicks on the name field are consumed without action
        txtNAME.setOnClickListener((new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            }
        }));

        EditText txtUOM_QTY = (EditText) view.findViewById(R.id.txtUOM_QTY);
        ControlUtil.setEditTextEnable(txtUOM_QTY,false);

        EditText txtSTK_QTY = (EditText) view.findViewById(R.id.txtSTK_QTY);
        ControlUtil.setEditTextEnable(txtSTK_QTY,false);

        EditText txtSRC_STK_QTY = (EditText) view.findViewById(R.id.txtSRC_STK_QTY);
        ControlUtil.setEditTextEnable(txtSRC_STK_QTY,false);

        Button btnFirst = (Button) view.findViewById(R.id.btnFirst);
        btnFirst.setOnClickListener(this);

        Button btnPrevious = (Button) view.findViewById(R.id.btnPrevious);
        btnPrevious.setOnClickListener(this);

        Button btnNext = (Button) view.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(this);

        Button btnLast = (Button) view.findViewById(R.id.btnLast);
        btnLast.setOnClickListener(this);

        CheckBox chkPICK_FLG = (CheckBox) view.findViewById(R.id.chkPICK_FLG);
        // A click listener is used instead of a checked-change listener, so showInfo's setChecked
        // calls do not send a server update; only a user click does.
        chkPICK_FLG.setOnClickListener(this);

        Button btnComplete = (Button) view.findViewById(R.id.btnComplete);
        btnComplete.setOnClickListener(this);

        Button btnUndo = (Button) view.findViewById(R.id.btnUndo);
        btnUndo.setOnClickListener(this);

        Button btnDetail = (Button) view.findViewById(R.id.btnDetail);
        btnDetail.setOnClickListener(this);

        Button btnDetailItem = (Button) view.findViewById(R.id.btnDetailItem);
        btnDetailItem.setOnClickListener(this);

        Button btnBack = (Button) view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        // The check box can be toggled only when the pick setting is on, but findPLU still sets
        // the flag through modifyPICK_FLG whatever this setting is.
        chkPICK_FLG.setEnabled(epbApplication.m_epbSetting.pickFlg);

        // The inflated view is passed because it is not yet attached to the activity, so a lookup
        // through getActivity() could not find these widgets here.
        showInfo(view);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the bill as Serializable so onCreate can restore the same editing state after
        // recreation.
        outState.putSerializable(KEY_BILL,bill);
    }

    /**
     * Forwards a Uri to the host activity when one is attached; with no listener the call does
     * nothing.
     */
    public void onButtonPressed(Uri uri)
    {
        if (mListener != null)
        {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Fails at attach time with a RuntimeException if the host cannot receive interaction
        // callbacks.
        if (context instanceof OnFragmentInteractionListener)
        {
            mListener = (OnFragmentInteractionListener) context;
        }
        else
        {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Drops the activity reference so the detached fragment does not keep it.
        mListener = null;
    }

    @Override
    public void onClick(View v)
    {
        int vId = v.getId();
        if(vId == R.id.btnBack)
        {
            back();
        }
        else if(vId == R.id.btnFirst)
        {
            first();
        }
        else if(vId == R.id.btnPrevious)
        {
            previous();
        }
        else if(vId == R.id.btnNext)
        {
            next();
        }
        else if(vId == R.id.btnLast)
        {
            last();
        }
        else if(vId == R.id.chkPICK_FLG)
        {
            // For a CheckBox the click listener runs after the box has toggled, so isChecked() is
            // already the new value the user asked for.
            CheckBox chkPICK_FLG = (CheckBox)getActivity().findViewById(R.id.chkPICK_FLG);
            modifyPICK_FLG(chkPICK_FLG.isChecked());
        }
        else if(vId == R.id.btnComplete)
        {
            complete();
        }
        else if(vId == R.id.btnUndo)
        {
            undo();
        }
        else if(vId == R.id.btnDetail)
        {
            detail();
        }
        else if(vId == R.id.btnDetailItem)
        {
            detailItem();
        }
    }

    /**
     * Asks for confirmation before leaving. Yes pops the back stack back to the previous screen,
     * and No just closes the dialog.
     */
    private void back()
    {
        String title = getString(R.string.string_information);
        String message = getString(R.string.string_message_back);

        String strYes = getString(R.string.string_yes);
        String strNo = getString(R.string.string_no);

        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setIcon(R.drawable.question)
                .setPositiveButton(strYes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        getActivity().getFragmentManager().popBackStack();
                    }
                }).setNegativeButton(strNo, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                dialog.dismiss();
            }
        }).create().show();
    }

    /**
     * The navigation methods move the bill's current line and then repaint with showInfo(null),
     * which finds the widgets through the activity because the view is attached by then. A null
     * bill leaves the screen as it is.
     */
    private void first()
    {
        if(bill != null)
        {
            bill.fDetail_GetDtl_First();
            showInfo(null);
        }
    }

    private void previous()
    {
        if(bill != null)
        {
            bill.fDetail_GetDtl_Previous();
            showInfo(null);
        }
    }

    private void next()
    {
        if(bill != null)
        {
            bill.fDetail_GetDtl_Next();
            showInfo(null);
        }
    }

    private void last()
    {
        if(bill != null)
        {
            bill.fDetail_GetDtl_Last();
            showInfo(null);
        }
    }

    /**
     * Opens the detail screen for the same bill in the activity's container and adds it to the
     * back stack so Back returns here.
     */
    private void detail()
    {
        GrposjDetail2Fragment grposjDetail2Fragment = GrposjDetail2Fragment.newInstance(epbApplication,bill);
        FragmentManager fragmentManager= getActivity().getFragmentManager();
        FragmentTransaction fragmentTransaction=fragmentManager.beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.replace(R.id.grposjActivityRelativeLayout, grposjDetail2Fragment, "detailFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Needs a current line. A running query is cancelled before a new one fetches the source
     * document's lines for the pallet screen.
     */
    private void detailItem()
    {
        if(bill == null || bill.m_Line == null)
        {
            return;
        }

        if(queryAsyncTask != null)
        {
            queryAsyncTask.cancel(true);
        }
        queryAsyncTask = new QueryAsyncTask();
        queryAsyncTask.execute();
    }

    /**
     * Clears every field and the check box first, so a null bill or a missing current line leaves
     * a blank screen instead of stale values. It then fills the header from the bill and, when
     * there is a current line, the line fields, check box and background colour.
     */
    private void showInfo(View view)
    {
        TextView lblSRC_DOC_ID;
        TextView lblINDEX;

        EditText txtNAME;
        EditText txtUOM_QTY;
        EditText txtSTK_QTY;
        EditText txtSRC_STK_QTY;

        CheckBox chkPICK_FLG;

        // The view is non-null only during onCreateView; every later caller passes null and the
        // widgets are looked up through the activity.
        if(view != null)
        {
            lblSRC_DOC_ID = (TextView)view.findViewById(R.id.lblSRC_DOC_ID);
            lblINDEX = (TextView)view.findViewById(R.id.lblINDEX);

            txtNAME = (EditText) view.findViewById(R.id.txtNAME);
            txtUOM_QTY = (EditText) view.findViewById(R.id.txtUOM_QTY);
            txtSTK_QTY = (EditText) view.findViewById(R.id.txtSTK_QTY);
            txtSRC_STK_QTY = (EditText) view.findViewById(R.id.txtSRC_STK_QTY);

            chkPICK_FLG = (CheckBox) view.findViewById(R.id.chkPICK_FLG);
        }
        else
        {
            lblSRC_DOC_ID = (TextView)getActivity().findViewById(R.id.lblSRC_DOC_ID);
            lblINDEX = (TextView)getActivity().findViewById(R.id.lblINDEX);

            txtNAME = (EditText) getActivity().findViewById(R.id.txtNAME);
            txtUOM_QTY = (EditText) getActivity().findViewById(R.id.txtUOM_QTY);
            txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
            txtSRC_STK_QTY = (EditText) getActivity().findViewById(R.id.txtSRC_STK_QTY);

            chkPICK_FLG = (CheckBox) getActivity().findViewById(R.id.chkPICK_FLG);
        }

        lblSRC_DOC_ID.setText("");
        lblINDEX.setText("");

        txtNAME.setText("");
        txtUOM_QTY.setText("");
        txtSTK_QTY.setText("");
        txtSRC_STK_QTY.setText("");

        chkPICK_FLG.setChecked(false);

        if(bill != null)
        {
            // The reference sREF2 is shown as the document label when it is non-empty; otherwise
            // the label falls back to sSRC_DOC_ID.
            if(bill.sREF2 != null && !"".equals(bill.sREF2))
            {
                lblSRC_DOC_ID.setText(bill.sREF2);
            }
            else
            {
                lblSRC_DOC_ID.setText(bill.sSRC_DOC_ID);
            }

            // Position is the 1-based index of the current line in the list, then the list size,
            // then iPICK_ITEM_TOTAL in brackets. For example the third of ten lines with a total
            // of 4 reads "3/10 [4]", and a current line not in the list gives indexOf -1 and so
            // "0/10".
            lblINDEX.setText((bill.m_Line_List.indexOf(bill.m_Line) + 1) + "/" + bill.m_Line_List.size()
                    + " [" + bill.iPICK_ITEM_TOTAL + "]");
        }

        if(bill != null && bill.m_Line != null)
        {
            final EditText txtNAMEFinal = txtNAME;
            // The posted runnables read bill.m_Line when they run, not when they are posted, so if
            // the current line changes in between they show the newer line's values.
            txtNAME.post(new Runnable()
            {
                @Override
                public void run()
                {
                    txtNAMEFinal.setText(bill.m_Line.sNAME);
                }
            });

            final EditText txtUOM_QTYFinal = txtUOM_QTY;
            txtUOM_QTY.post(new Runnable()
            {
                @Override
                public void run()
                {
                    txtUOM_QTYFinal.setText(bill.m_Line.dUOM_QTY.toString());
                }
            });

            final EditText txtSTK_QTYFinal = txtSTK_QTY;
            txtSTK_QTY.post(new Runnable()
            {
                @Override
                public void run()
                {
                    txtSTK_QTYFinal.setText(bill.m_Line.dSTK_QTY.toString());
                }
            });

            final EditText txtSRC_STK_QTYFinal = txtSRC_STK_QTY;
            txtSRC_STK_QTY.post(new Runnable()
            {
                @Override
                public void run()
                {
                    txtSRC_STK_QTYFinal.setText(bill.m_Line.dSRC_STK_QTY.toString());
                }
            });

            // Only "Y" counts as picked and turns the background green with the box checked; any
            // other value, including null, gives white and unchecked.
            if("Y".equals(bill.m_Line.sPICK_FLG))
            {
                final CheckBox chkPICK_FLGFinal = chkPICK_FLG;
                chkPICK_FLG.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        chkPICK_FLGFinal.setChecked(true);
                    }
                });

                if(view != null)
                {
                    view.setBackgroundColor(Color.GREEN);
                }
                else
                {
                    getActivity().findViewById(R.id.fragment_grsj_edit2)
                            .setBackgroundColor(Color.GREEN);
                }
            }
            else
            {
                final CheckBox chkPICK_FLGFinal = chkPICK_FLG;
                chkPICK_FLG.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        chkPICK_FLGFinal.setChecked(false);
                    }
                });

                if(view != null)
                {
                    view.setBackgroundColor(Color.WHITE);
                }
                else
                {
                    getActivity().findViewById(R.id.fragment_grsj_edit2)
                            .setBackgroundColor(Color.WHITE);
                }
            }
        }
    }

    /**
     * Searches the bill for the trimmed input. Empty input only returns focus to the field. A
     * match repaints the screen and flags the matched line as picked, no match shows a toast and
     * removes focus from the input, and any exception is shown as a toast.
     */
    private void findPLU()
    {
        EditText txtInput = null;
        try
        {
            txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
            String selectPCS = txtInput.getText().toString().trim();

            if("".equals(selectPCS))
            {
                if(bill.m_Line != null)
                {
                    ControlUtil.editTextGetFocus(txtInput);
                }
                else
                {
                    ControlUtil.editTextGetFocus(txtInput);
                }

                return;
            }

            // The repaint and flag update that follow act on bill.m_Line, so they affect whichever
            // line is current after findName returns.
            boolean bFindPLU = bill.findName(selectPCS);

            if(bFindPLU)
            {
                showInfo(null);

                modifyPICK_FLG(true);
            }
            else
            {
                String strFind = getString(R.string.string_message_no_find_item);
                Toast.makeText(getActivity(),strFind, Toast.LENGTH_LONG).show();

                ControlUtil.editTextLostFocus(txtInput);
            }
        }
        catch (Exception e)
        {
            Toast.makeText(getActivity(),e.getMessage(), Toast.LENGTH_LONG).show();

            ControlUtil.editTextLostFocus(txtInput);
        }
    }

    /**
     * Sends a pick-flag change for the current line only when it would change something. For
     * example a line with "N" and pickFlag true starts a request, while "Y" with true just clears
     * the input and moves focus to the quantity field.
     */
    private void modifyPICK_FLG(boolean pickFlag)
    {
        EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        EditText txtUOM_QTY = (EditText) getActivity().findViewById(R.id.txtUOM_QTY);

        // With no lines there is nothing to flag, so focus goes back to the input.
        if(bill.m_Line_List.size() <= 0)
        {
            ControlUtil.editTextGetFocus(txtInput);

            return;
        }

        // Only "Y" and "N" are treated as already matching; any other stored value always leads to
        // a request.
        if(("Y".equals(bill.m_Line.sPICK_FLG) && pickFlag)
        || ("N".equals(bill.m_Line.sPICK_FLG) && !pickFlag))
        {
            txtInput.setText("");
            ControlUtil.editTextGetFocus(txtUOM_QTY);
            return;
        }

        // Cancelling the earlier task and starting a fresh one means only the latest flag request
        // is tracked in the field.
        if(modifyPICK_FLGAsyncTask != null)
        {
            modifyPICK_FLGAsyncTask.cancel(true);
        }
        modifyPICK_FLGAsyncTask = new ModifyPICK_FLGAsyncTask(pickFlag);
        modifyPICK_FLGAsyncTask.execute();
    }

    /**
     * fCompleteCheck3 returning 0 selects the plain confirmation message; any other value selects
     * the message saying picking does not match. In both cases the user may still confirm, and Yes
     * starts the complete task for the current bill.
     */
    private void complete()
    {
        String message;

        if(bill.fCompleteCheck3() == 0)
        {
            message = getString(R.string.string_message_want_complete);
        }
        else
        {
            message = getString(R.string.string_message_no_pick_match_want_complete);
        }

        String title = getString(R.string.string_information);
        String strYes = getString(R.string.string_yes);
        String strNo = getString(R.string.string_no);

        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setIcon(R.drawable.question)
                .setPositiveButton(strYes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        if(completeAsyncTask != null)
                        {
                            completeAsyncTask.cancel(true);
                        }
                        completeAsyncTask = new CompleteAsyncTask(bill);
                        completeAsyncTask.execute();
                    }
                }).setNegativeButton(strNo, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                dialog.dismiss();
            }
        }).create().show();
    }

    /**
     * Confirms with the user, then starts the undo task for the current bill after cancelling any
     * undo already running.
     */
    private void undo()
    {
        String title = getString(R.string.string_information);
        String message = getString(R.string.string_message_want_undo);

        String strYes = getString(R.string.string_yes);
        String strNo = getString(R.string.string_no);

        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setIcon(R.drawable.question)
                .setPositiveButton(strYes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        if(undoAsyncTask != null)
                        {
                            undoAsyncTask.cancel(true);
                        }
                        undoAsyncTask = new UndoAsyncTask(bill);
                        undoAsyncTask.execute();
                    }
                }).setNegativeButton(strNo, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                dialog.dismiss();
            }
        }).create().show();
    }

    /**
     * Shows a StringFragment with the given title in the activity's container, added to the back
     * stack.
     */
    private void showString(String strTitle)
    {
        StringFragment stringFragment = StringFragment.newInstance(epbApplication,strTitle);
        FragmentManager fragmentManager= getActivity().getFragmentManager();
        FragmentTransaction fragmentTransaction=fragmentManager.beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.replace(R.id.grposjActivityRelativeLayout, stringFragment, "stringFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Called with false in each task's onPreExecute and with true in each onPostExecute finally
     * block, so it brackets every server request.
     */
    private void setEnablement(boolean isEnabled)
    {
    }

    /**
     * Asks the completeHH7 endpoint to undo the bill using request type UNDO_HH7MAS, then leaves
     * this screen on success.
     */
    private class UndoAsyncTask extends AsyncTask<Void, Void, EpbReturnObject>
    {
        /**
         * The bill is fixed when the task is built, so the request uses the record that was
         * current when the user confirmed.
         */
        private final HH7_MAS hh7MasBill;

        private UndoAsyncTask(HH7_MAS hh7MasBill)
        {
            this.hh7MasBill = hh7MasBill;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params)
        {
            try
            {
                // The endpoint name is appended directly to the base URL with no separator added.
                String url = epbApplication.m_epbSetting.m_url + "completeHH7";

                // Request body is {"data":{charset,type,recKey,appCode,userId}}; the record key
                // and application code come from the captured bill and the user id from the
                // logged-in user.
                JSONObject parm = new JSONObject();

                JSONObject data = new JSONObject();
                data.put("charset",epbApplication.charset);
                data.put("type","UNDO_HH7MAS");
                data.put("recKey",hh7MasBill.sREC_KEY);
                data.put("appCode",hh7MasBill.sAPP_CODE);
                data.put("userId",epbApplication.m_epbInfo.m_epbUser.userId);

                parm.put("data",data);

                String jsonString = HttpClient.invoke(url, parm.toString());
                // A null or empty reply is turned into status "F" with the network message,
                // without trying to parse it.
                if(jsonString == null || "".equals(jsonString))
                {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }

                // getString throws if status or message is missing from the reply; that exception
                // falls into the catch below and becomes status "F".
                JSONObject jonData = new JSONObject(jsonString);
                String status = EpbFunction.getString(jonData.getString("status"));
                String message = EpbFunction.getString(jonData.getString("message"));

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = jonData;

                return epbReturnObject;
            }
            catch (Throwable e)
            {
                // Any Throwable is turned into status "F" with its message, so onPostExecute
                // always gets a result object.
                String message = e.getMessage();

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute()
        {
            // Runs on the UI thread before the request; every onPostExecute path, including the
            // catch, dismisses this dialog.
            ProgressDialogUtil.showProgressDialog(GrposjEdit2Fragment.this.getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result)
        {
            EditText txtInput = null;
            try
            {
                ProgressDialogUtil.dismissProgressDialog();

                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                // Any status other than "S" is a failure: the message is shown, the screen is
                // repainted and focus returns to the input. On success the fragment pops itself
                // off the back stack.
                if(!"S".equals(result.status))
                {
                    Toast.makeText(getActivity(),result.message, Toast.LENGTH_LONG).show();

                    showInfo(null);

                    ControlUtil.editTextGetFocus(txtInput);
                }
                else
                {
                    String strSuccess = getString(R.string.string_success);
                    Toast.makeText(getActivity(),strSuccess, Toast.LENGTH_LONG).show();

                    getActivity().getFragmentManager().popBackStack();
                }
            }
            catch (Exception e)
            {
                // Errors while handling the result still close the progress dialog and report the
                // exception message.
                ProgressDialogUtil.dismissProgressDialog();

                Toast.makeText(getActivity(),e.getMessage(), Toast.LENGTH_LONG).show();

                if(txtInput != null)
                {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            }
            finally
            {
                setEnablement(true);
            }
        }
    }

    /**
     * Same request shape as the undo task but with type COMPLETE_HH7GRPOSJ. Failures are shown in
     * a dialog, and success shows the returned document id before leaving.
     */
    private class CompleteAsyncTask extends AsyncTask<Void, Void, EpbReturnObject>
    {
        private final HH7_MAS hh7MasBill;

        private CompleteAsyncTask(HH7_MAS hh7MasBill)
        {
            this.hh7MasBill = hh7MasBill;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params)
        {
            try
            {
                String url = epbApplication.m_epbSetting.m_url + "completeHH7";

                JSONObject parm = new JSONObject();

                JSONObject data = new JSONObject();
                data.put("charset",epbApplication.charset);
                data.put("type","COMPLETE_HH7GRPOSJ");
                data.put("recKey",hh7MasBill.sREC_KEY);
                data.put("appCode",hh7MasBill.sAPP_CODE);
                data.put("userId",epbApplication.m_epbInfo.m_epbUser.userId);

                parm.put("data",data);

                String jsonString = HttpClient.invoke(url, parm.toString());
                if(jsonString == null || "".equals(jsonString))
                {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }

                JSONObject jonData = new JSONObject(jsonString);
                String status = EpbFunction.getString(jonData.getString("status"));
                String message = EpbFunction.getString(jonData.getString("message"));

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = jonData;

                return epbReturnObject;
            }
            catch (Throwable e)
            {
                String message = e.getMessage();

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute()
        {
            ProgressDialogUtil.showProgressDialog(GrposjEdit2Fragment.this.getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result)
        {
            try
            {
                ProgressDialogUtil.dismissProgressDialog();

                // Declared final so the failure dialog's button handler can return focus to it.
                final EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                // A failure message is shown in a modal dialog instead of a toast; OK returns
                // focus to the input and the screen stays open.
                if(!"S".equals(result.status))
                {
                    String title = getString(R.string.string_information);
                    String ok = getString(R.string.string_ok);

                    new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(result.message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(ok, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                    ControlUtil.editTextGetFocus(txtInput);
                                }
                            }).create().show();
                }
                else
                {
                    // The new document id is read from data.docId; a missing docId gives "", while
                    // a missing data object throws and is handled by the catch.
                    String docId = ((JSONObject)result.object).getJSONObject("data").optString("docId","");
                    String title = getString(R.string.string_information);
                    String message = getString(R.string.string_message_success_doc_id);
                    String ok = getString(R.string.string_ok);

                    new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(message + " " + docId)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(ok, new DialogInterface.OnClickListener()
                            {
                                // The fragment is popped only when the user confirms the success
                                // dialog.
                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                    getActivity().getFragmentManager().popBackStack();
                                }
                            }).create().show();
                }
            }
            catch (Exception e)
            {
                ProgressDialogUtil.dismissProgressDialog();

                Toast.makeText(getActivity(),e.getMessage(), Toast.LENGTH_LONG).show();

                EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                if(txtInput != null)
                {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            }
            finally
            {
                setEnablement(true);
            }
        }
    }

    /**
     * Changes the current line's pick flag in two steps. The background step gets SQL from
     * bill.startModifyPICK_FLG and sends it to the execute endpoint, and completeModifyPICK_FLG
     * updates the local line only after the server reports "S". Both steps read bill.m_Line when
     * they run, so they refer to the same line only while the current line is not changed in
     * between.
     */
    private class ModifyPICK_FLGAsyncTask extends AsyncTask<Void, Void, EpbReturnObject>
    {
        private final String sPICK_FLG;

        /**
         * Maps the requested state to the stored flag values: true to "Y", false to "N".
         */
        private ModifyPICK_FLGAsyncTask(boolean pickFlag)
        {
            if(pickFlag)
            {
                this.sPICK_FLG = "Y";
            }
            else
            {
                this.sPICK_FLG = "N";
            }
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params)
        {
            try
            {
                String url = epbApplication.m_epbSetting.m_url + "execute";
                // startModifyPICK_FLG runs on the background thread before the request; the local
                // line is not marked updated until onPostExecute.
                String sql = bill.startModifyPICK_FLG(bill.m_Line,sPICK_FLG);

                JSONObject parm = new JSONObject();

                JSONObject data = new JSONObject();
                data.put("charset",epbApplication.charset);
                data.put("sql",sql);

                parm.put("data",data);

                String jsonString = HttpClient.invoke(url, parm.toString());
                if(jsonString == null || "".equals(jsonString))
                {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }

                JSONObject jonData = new JSONObject(jsonString);
                String status = EpbFunction.getString(jonData.getString("status"));
                String message = EpbFunction.getString(jonData.getString("message"));

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = jonData;

                return epbReturnObject;
            }
            catch (Throwable e)
            {
                String message = e.getMessage();

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute()
        {
            ProgressDialogUtil.showProgressDialog(GrposjEdit2Fragment.this.getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result)
        {
            EditText txtInput = null;
            try
            {
                ProgressDialogUtil.dismissProgressDialog();

                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                // On failure the line is left unchanged. The repaint restores the check box to its
                // stored state, and the return still passes through the finally block.
                if(!"S".equals(result.status))
                {
                    Toast.makeText(getActivity(),result.message, Toast.LENGTH_LONG).show();

                    showInfo(null);

                    ControlUtil.editTextGetFocus(txtInput);

                    return;
                }

                // The local line is updated only after the server accepted the SQL; a false result
                // shows the save-failure toast.
                boolean success = bill.completeModifyPICK_FLG(bill.m_Line);

                // Repaints after the local update so the check box, background and pick total
                // match the new flag.
                showInfo(null);

                if(success)
                {
                    // Clearing the input readies it for the next scan.
                    txtInput.setText("");
                    ControlUtil.editTextGetFocus(txtInput);
                }
                else
                {
                    String strFail = getString(R.string.string_message_save_failure);
                    Toast.makeText(getActivity(),strFail, Toast.LENGTH_LONG).show();

                    ControlUtil.editTextGetFocus(txtInput);
                }
            }
            catch (Exception e)
            {
                ProgressDialogUtil.dismissProgressDialog();

                Toast.makeText(getActivity(),e.getMessage(), Toast.LENGTH_LONG).show();

                if(txtInput != null)
                {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            }
            finally
            {
                setEnablement(true);
            }
        }
    }

    /**
     * Fetches the purchase order lines of the bill's source document from the getData endpoint,
     * turns them into HH7_LINE objects and opens the pallet screen with them.
     */
    private class QueryAsyncTask extends AsyncTask<Void, Void, EpbReturnObject>
    {
        @Override
        protected EpbReturnObject doInBackground(Void... params)
        {
            try
            {
                String url = epbApplication.m_epbSetting.m_url + "getData";
                // Selects the lines whose MAS_REC_KEY equals the bill's sSRC_REC_KEY, ordered by
                // LINE_REF and then LINE_NO, so lines with the same reference stay together.
                String sql = "select LINE_REF,STK_ID,NAME,UOM_QTY,UOM,STK_QTY,UOM_ID from POLINE"
                        + " where MAS_REC_KEY = " + bill.sSRC_REC_KEY
                        + " order by LINE_REF,LINE_NO";

                JSONObject parm = new JSONObject();

                JSONObject data = new JSONObject();
                data.put("charset",epbApplication.charset);
                data.put("sql",sql);

                parm.put("data",data);

                String jsonString = HttpClient.invoke(url, parm.toString());
                if(jsonString == null || "".equals(jsonString))
                {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }

                JSONObject jonData = new JSONObject(jsonString);
                String status = EpbFunction.getString(jonData.getString("status"));
                String message = EpbFunction.getString(jonData.getString("message"));

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = jonData;

                return epbReturnObject;
            }
            catch (Throwable e)
            {
                String message = e.getMessage();

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute()
        {
            ProgressDialogUtil.showProgressDialog(GrposjEdit2Fragment.this.getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result)
        {
            try
            {
                ProgressDialogUtil.dismissProgressDialog();

                // The reply can arrive after the activity is gone; in that case it is only logged
                // and no UI is touched.
                if(GrposjEdit2Fragment.this.getActivity() == null)
                {
                    Log.d(getClass().getName(),"context has been destroyed");
                }
                else if(!"S".equals(result.status))
                {
                    Toast.makeText(GrposjEdit2Fragment.this.getActivity(),
                            result.message, Toast.LENGTH_LONG).show();
                }
                else
                {
                    // Rows are expected under data.item in the reply.
                    JSONArray jsonArray = ((JSONObject)result.object).getJSONObject("data").getJSONArray("item");
                    if(jsonArray.length() >= 1)
                    {
                        List<HH7_LINE> m_Line_List = new ArrayList<HH7_LINE>();

                        int length = jsonArray.length();
                        for (int i = 0; i < length; i++)
                        {
                            JSONObject item = jsonArray.getJSONObject(i);

                            HH7_LINE temp = new HH7_LINE();
                            // LINE_REF is stored in sBIN_ID. Missing text columns become "" and
                            // missing quantities default to "0" for BigDecimal, while a
                            // non-numeric quantity throws and is reported by the catch.
                            temp.sBIN_ID = item.optString("LINE_REF","");
                            temp.sSTK_ID = item.optString("STK_ID","");
                            temp.sNAME = item.optString("NAME","");
                            temp.dUOM_QTY = new BigDecimal(item.optString("UOM_QTY","0"));
                            temp.sUOM = item.optString("UOM","");
                            temp.dSTK_QTY = new BigDecimal(item.optString("STK_QTY","0"));
                            temp.sUOM_ID = item.optString("UOM_ID","");

                            m_Line_List.add(temp);
                        }

                        // The built list goes to the pallet fragment, which replaces this screen
                        // in the container and is added to the back stack so Back returns here.
                        GrposjDetail2PalletFragment grposjDetail2PalletFragment = GrposjDetail2PalletFragment.newInstance(epbApplication,m_Line_List);
                        FragmentManager fragmentManager= getActivity().getFragmentManager();
                        FragmentTransaction fragmentTransaction=fragmentManager.beginTransaction();
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        fragmentTransaction.replace(R.id.grposjActivityRelativeLayout, grposjDetail2PalletFragment, "grposjDetail2PalletFragment");
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                    }
                    else
                    {
                        // An empty item array means no lines were found for the source document,
                        // so only a toast is shown.
                        String noFind = getString(R.string.string_message_no_ducument);
                        Toast.makeText(GrposjEdit2Fragment.this.getActivity(),noFind, Toast.LENGTH_LONG).show();
                    }
                }
            }
            catch (Exception e)
            {
                ProgressDialogUtil.dismissProgressDialog();

                Toast.makeText(GrposjEdit2Fragment.this.getActivity(),e.getMessage(), Toast.LENGTH_LONG).show();
            }
            finally
            {
                setEnablement(true);
            }
        }
    }

    /**
     * Must be implemented by activities that contain this fragment.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the Uri passed to onButtonPressed.
         */
        void onFragmentInteraction(Uri uri);
    }
}
