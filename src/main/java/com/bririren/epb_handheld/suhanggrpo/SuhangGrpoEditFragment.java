/*
 * Drives the line-by-line editing screen for one HH7_MAS document. It shows the current line, lets
 * the user step through lines, and lets them scan or type a code to find a line and mark it
 * picked. It also edits the line's quantity, net price, remark and the date kept in sBIN_ID. Each
 * edit is checked on the UI thread; an AsyncTask then asks the bill for a SQL statement, posts it
 * to the server's execute endpoint, and only on status "S" tells the bill to apply the change
 * before showInfo redraws. Completing or undoing the whole document posts its record key to a
 * separate endpoint and then pops this screen off the back stack. All methods share the bill and
 * its current line m_Line.
 */
package com.bririren.epb_handheld.suhanggrpo;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.ControlUtil;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.NumberUtil;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.common.StringUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.entity.HH7_LINE;
import com.bririren.epb_handheld.entity.HH7_MAS;
import com.bririren.epb_handheld.epbapp.EpbApplication;
import com.bririren.epb_handheld.lov.StringFragment;

import java.math.BigDecimal;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class SuhangGrpoEditFragment extends Fragment implements View.OnClickListener {
    /**
     * Bundle key under which onSaveInstanceState stores the bill and from which onCreate reads it
     * back; both sides must use the same key or a re-created screen loses its document.
     */
    private static final String KEY_BILL = "BILL";

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    private OnFragmentInteractionListener mListener;

    /**
     * When true, a successful pick-flag change sends focus back to the scan field instead of the
     * quantity field, so scans can follow one another. It is public, is kept across re-creation
     * through the saved-state bundle, and is never set to true inside this class.
     */
    public boolean bSCAN_FLG = false;
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    /**
     * The document being edited. Its current line m_Line is the line that every edit, every
     * navigation button and showInfo work on. It is set by newInstance or restored in onCreate,
     * and most methods use it without a null check.
     */
    private HH7_MAS bill;

    /**
     * Supplies the server base URL (m_epbSetting.m_url), the charset, the pickFlg setting and the
     * current user's org and id. The request tasks read it on their worker threads.
     */
    private EpbApplication epbApplication;

    private boolean running=false;
    /**
     * Each of these fields holds the latest task of its kind. Starting a new request of that kind
     * first calls cancel(true) on the old one, and AsyncTask then skips the old task's
     * onPostExecute, so an older result cannot overwrite the screen. Its request may already have
     * reached the server.
     */
    private FindPLUAsyncTask findPLUAsyncTask = null;
    private ModifyQtyAsyncTask modifyQtyAsyncTask = null;
    private ModifyNET_PRICEAsyncTask modifyNET_PRICEAsyncTask = null;
    private ModifyRemarkAsyncTask modifyRemarkAsyncTask = null;
    private ModifyPICK_FLGAsyncTask modifyPICK_FLGAsyncTask = null;
    private CompleteAsyncTask completeAsyncTask = null;
    private UndoAsyncTask undoAsyncTask = null;
    private ModifyBIN_IDAsyncTask modifyBIN_IDAsyncTask = null;

    /**
     * Creates the fragment and hands over its inputs by assigning fields directly. The arguments
     * Bundle stays empty, so after the system re-creates the fragment, only what onCreate restores
     * from saved state is available.
     */
    public static SuhangGrpoEditFragment newInstance(String sAPP_CODE, String sHH_TYPE,
                                               EpbApplication epbApplication,
                                               HH7_MAS bill) {
        SuhangGrpoEditFragment fragment = new SuhangGrpoEditFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);

        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;

        fragment.epbApplication = epbApplication;

        fragment.bill = bill;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only on re-creation. The application object is fetched again from the activity, and
        // bill and bSCAN_FLG are read from the bundle written by onSaveInstanceState. A missing
        // flag keeps the field's current value, which is false for a fresh instance.
        if (savedInstanceState != null) {
            this.epbApplication = (EpbApplication) getActivity().getApplication();
            this.bSCAN_FLG = savedInstanceState.getBoolean("bSCAN_FLG", this.bSCAN_FLG);
            this.bill = (HH7_MAS) savedInstanceState
                    .getSerializable(KEY_BILL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.suhanggrpo_fragment_edit, container, false);

        // The scan/search field. Both listeners below call findPLU: the editor-action listener
        // covers the soft keyboard's Done or Send action and Enter events passed through the
        // editor, and the key listener covers a hardware Enter. Both react only when Enter is
        // released.
        EditText txtInput = (EditText) view
                .findViewById(R.id.txtInput);
        // Selecting all text on focus lets the next scan or typed value replace the previous one
        // instead of being appended to it.
        txtInput.setSelectAllOnFocus(true);
        txtInput.requestFocus();
        txtInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // A Done or Send action, or a released Enter key, counts as submitting. The event
                // is null-checked because editor actions can arrive without a key event.
                if (EditorInfo.IME_ACTION_DONE == actionId
                        || EditorInfo.IME_ACTION_SEND == actionId
                        || ((event != null && KeyEvent.KEYCODE_ENTER == event
                        .getKeyCode()) && KeyEvent.ACTION_UP == event
                        .getAction())) {
                    findPLU();
                    return true;
                }
                return false;
            }
        });
        txtInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode
                        && event.getAction() == KeyEvent.ACTION_UP) {
                    findPLU();
                    return true;
                }

                return false;
            }
        });

        // Stock code, name, unit, stock quantity, unit id and source quantity are display-only.
        // showInfo fills them from the current line, and setEditTextEnable(…, false) keeps the
        // user from typing in them.
        EditText txtSTK_ID = (EditText) view
                .findViewById(R.id.txtSTK_ID);
        ControlUtil.setEditTextEnable(txtSTK_ID, false);

        EditText txtNAME = (EditText) view
                .findViewById(R.id.txtNAME);
        ControlUtil.setEditTextEnable(txtNAME, false);
        txtNAME.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });


        // Quantity field: Enter, soft or hardware, calls modifyUOM_QTY, which saves the quantity
        // and then moves focus on to the date field.
        EditText txtUOM_QTY = (EditText) view
                .findViewById(R.id.txtUOM_QTY);
        txtUOM_QTY.setSelectAllOnFocus(true);
        txtUOM_QTY.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (EditorInfo.IME_ACTION_DONE == actionId
                        || EditorInfo.IME_ACTION_SEND == actionId
                        || ((event != null && KeyEvent.KEYCODE_ENTER == event
                        .getKeyCode()) && KeyEvent.ACTION_UP == event
                        .getAction())) {
                    modifyUOM_QTY();
                    return true;
                }
                return false;
            }
        });
        txtUOM_QTY.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode
                        && event.getAction() == KeyEvent.ACTION_UP) {
                    modifyUOM_QTY();
                    return true;
                }

                return false;
            }
        });

        EditText txtUOM = (EditText) view
                .findViewById(R.id.txtUOM);
        ControlUtil.setEditTextEnable(txtUOM, false);

        // Net price field: Enter calls modifyNET_PRICE, which checks the value against the line
        // before saving it.
        EditText txtNET_PRICE = (EditText) view
                .findViewById(R.id.txtNET_PRICE);
        txtNET_PRICE.setSelectAllOnFocus(true);
        txtNET_PRICE.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (EditorInfo.IME_ACTION_DONE == actionId
                        || EditorInfo.IME_ACTION_SEND == actionId
                        || ((event != null && KeyEvent.KEYCODE_ENTER == event
                        .getKeyCode()) && KeyEvent.ACTION_UP == event
                        .getAction())) {
                    modifyNET_PRICE();
                    return true;
                }
                return false;
            }
        });
        txtNET_PRICE.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode
                        && event.getAction() == KeyEvent.ACTION_UP) {
                    modifyNET_PRICE();
                    return true;
                }

                return false;
            }
        });

        EditText txtSTK_QTY = (EditText) view
                .findViewById(R.id.txtSTK_QTY);
        ControlUtil.setEditTextEnable(txtSTK_QTY, false);

        EditText txtUOM_ID = (EditText) view
                .findViewById(R.id.txtUOM_ID);
        ControlUtil.setEditTextEnable(txtUOM_ID, false);

        EditText txtSRC_STK_QTY = (EditText) view
                .findViewById(R.id.txtSRC_STK_QTY);
        ControlUtil.setEditTextEnable(txtSRC_STK_QTY, false);

        // Remark field: Enter calls modifyREMARK, and the remark is saved exactly as typed,
        // without trimming.
        EditText txtREMARK = (EditText) view
                .findViewById(R.id.txtREMARK);
        txtREMARK.setSelectAllOnFocus(true);
        txtREMARK.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (EditorInfo.IME_ACTION_DONE == actionId
                        || EditorInfo.IME_ACTION_SEND == actionId
                        || ((event != null && KeyEvent.KEYCODE_ENTER == event
                        .getKeyCode()) && KeyEvent.ACTION_UP == event
                        .getAction())) {
                    modifyREMARK();
                    return true;
                }
                return false;
            }
        });
        txtREMARK.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode
                        && event.getAction() == KeyEvent.ACTION_UP) {
                    modifyREMARK();
                    return true;
                }

                return false;
            }
        });

        // The date field shows and edits the line's sBIN_ID. Enter here goes through the
        // no-argument modifyBIN_ID, which first checks the text against yyMMdd; the date-picker
        // button calls the one-argument overload directly.
        EditText txtPRODUCTION_DATE = (EditText) view
                .findViewById(R.id.txtPRODUCTION_DATE);
        txtPRODUCTION_DATE.setSelectAllOnFocus(true);
        txtPRODUCTION_DATE.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (EditorInfo.IME_ACTION_DONE == actionId
                        || EditorInfo.IME_ACTION_SEND == actionId
                        || ((event != null && KeyEvent.KEYCODE_ENTER == event
                        .getKeyCode()) && KeyEvent.ACTION_UP == event
                        .getAction())) {
                    modifyBIN_ID();
                    return true;
                }
                return false;
            }
        });
        txtPRODUCTION_DATE.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode
                        && event.getAction() == KeyEvent.ACTION_UP) {
                    modifyBIN_ID();
                    return true;
                }

                return false;
            }
        });

        // The navigation, complete, undo, detail and back buttons, the pick checkbox and the
        // date-picker button all route through onClick, which dispatches on the view id.
        Button btnFirst = (Button) view
                .findViewById(R.id.btnFirst);
        btnFirst.setOnClickListener(this);

        Button btnPrevious = (Button) view
                .findViewById(R.id.btnPrevious);
        btnPrevious.setOnClickListener(this);

        Button btnNext = (Button) view
                .findViewById(R.id.btnNext);
        btnNext.setOnClickListener(this);

        Button btnLast = (Button) view
                .findViewById(R.id.btnLast);
        btnLast.setOnClickListener(this);

        Button btnComplete = (Button) view
                .findViewById(R.id.btnComplete);
        btnComplete.setOnClickListener(this);

        Button btnUndo = (Button) view
                .findViewById(R.id.btnUndo);
        btnUndo.setOnClickListener(this);

        Button btnDetail = (Button) view
                .findViewById(R.id.btnDetail);
        btnDetail.setOnClickListener(this);

        Button btnBack = (Button) view
                .findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        CheckBox chkPICK_FLG = (CheckBox) view
                .findViewById(R.id.chkPICK_FLG);
        chkPICK_FLG.setOnClickListener(this);
        // The checkbox can be toggled by hand only when the pickFlg setting allows it; marking a
        // line by scanning in findPLU works either way.
        chkPICK_FLG.setEnabled(epbApplication.m_epbSetting.pickFlg);

        Button btnPRODUCTION_DATE = (Button) view
                .findViewById(R.id.btnPRODUCTION_DATE);
        btnPRODUCTION_DATE.setOnClickListener(this);

        // The freshly inflated view is passed in because it is not attached to the activity yet,
        // so the activity-level lookups that showInfo otherwise uses would not find these widgets.
        showInfo(view);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the bill, which must therefore be Serializable, and the scan flag, so that
        // onCreate can rebuild the screen after the activity is re-created.
        outState.putSerializable(KEY_BILL, this.bill);
        outState.putBoolean("bSCAN_FLG", this.bSCAN_FLG);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener; any other host fails at
        // attach time with a RuntimeException.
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
        // Cleared so the detached fragment keeps no reference to the activity.
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (vId == R.id.btnBack) {
            back();
        } else if (vId == R.id.btnFirst) {
            first();
        } else if (vId == R.id.btnPrevious) {
            previous();
        } else if (vId == R.id.btnNext) {
            next();
        } else if (vId == R.id.btnLast) {
            last();
        } else if (vId == R.id.btnPRODUCTION_DATE) {
            PRODUCTION_DATE();
        } else if (vId == R.id.chkPICK_FLG) {
            // A CheckBox has already toggled by the time its click listener runs, so isChecked is
            // the state the user asked for. byCheckBox=true makes focus return to the scan field
            // afterwards.
            boolean pickFlg = ((CheckBox)getActivity().findViewById(R.id.chkPICK_FLG)).isChecked();
            modifyPICK_FLG(pickFlg, true);
        } else if (vId == R.id.btnComplete) {
            complete();
        } else if (vId == R.id.btnUndo) {
            undo();
        } else if (vId == R.id.btnDetail) {
            detail();
        }
    }

    private void back() {
        // Returns to the previous screen by popping the activity's fragment back stack.
        getActivity().getFragmentManager().popBackStack();
    }

    /**
     * Each navigation method moves the bill's current line and then redraws through
     * showInfo(null), which looks the widgets up on the activity. With no bill they do nothing.
     */
    private void first() {
        if (this.bill != null) {
            this.bill.fDetail_GetDtl_First();
            showInfo(null);
        }
    }

    private void previous() {
        if (this.bill != null) {
            this.bill.fDetail_GetDtl_Previous();
            showInfo(null);
        }
    }

    private void next() {
        if (this.bill != null) {
            this.bill.fDetail_GetDtl_Next();
            showInfo(null);
        }
    }

    private void last() {
        if (this.bill != null) {
            this.bill.fDetail_GetDtl_Last();
            showInfo(null);
        }
    }

    /**
     * Opens the detail list for the same bill in place of this screen. The transaction goes on the
     * back stack, so Back brings this screen back; onCreateView then runs again and showInfo
     * redraws from the bill.
     */
    private void detail() {
        Fragment suhanggrpoFragment1 = SuhangGrpoDetailFragment.newInstance(epbApplication, bill);
        FragmentManager fragmentManager1 = getActivity().getFragmentManager();
        FragmentTransaction fragmentTransaction1 = fragmentManager1.beginTransaction();
        fragmentTransaction1.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction1.replace(R.id.suhanggrpoActivityRelativeLayout, suhanggrpoFragment1, "grDetailFragment");
        fragmentTransaction1.addToBackStack(null);
        fragmentTransaction1.commit();
    }

    /**
     * Redraws every widget from the bill. With a non-null view the widgets come from that view,
     * which is used while inflating; otherwise they come from the activity. All fields are cleared
     * at once and the header labels are filled directly. The current line's values are set through
     * Runnables posted to each widget, so they appear on a later pass of the UI message queue and
     * read bill.m_Line when they run, not when they were posted.
     */
    private void showInfo(View view) {
        Button btnPRODUCTION_DATE;
        TextView lblSRC_DOC_ID;
        TextView lblQTYINFO;
        TextView lblINDEX;
        EditText txtSTK_ID;
        EditText txtNAME;
        EditText txtUOM_QTY;
        EditText txtUOM;
        EditText txtPACK_QTY;
        EditText txtNET_PRICE;
        EditText txtSTK_QTY;
        EditText txtSRC_STK_QTY;
        EditText txtUOM_ID;
        EditText txtPRODUCTION_DATE;
        EditText txtREMARK;
        CheckBox chkPICK_FLG;

        // The anonymous Runnables below capture these final copies of the widget references.
        final EditText txtREMARK2;
        final CheckBox chkPICK_FLG2;
        final EditText txtSTK_ID2;
        final EditText txtNAME2;
        final EditText txtUOM_QTY2;
        final EditText txtUOM2;
        final EditText txtPACK_QTY2;
        final EditText txtNET_PRICE2;
        final EditText txtSTK_QTY2;
        final EditText txtSRC_STK_QTY2;
        final EditText txtUOM_ID2;
        final EditText txtPRODUCTION_DATE2;

        if (view != null) {
            btnPRODUCTION_DATE =
                    (Button) view.findViewById(R.id.btnPRODUCTION_DATE);
            lblSRC_DOC_ID =
                    (TextView) view.findViewById(R.id.lblSRC_DOC_ID);
            lblQTYINFO =
                    (TextView) view.findViewById(R.id.lblQTYINFO);
            lblINDEX =
                    (TextView) view.findViewById(R.id.lblINDEX);
            txtSTK_ID =
                    (EditText) view.findViewById(R.id.txtSTK_ID);
            txtNAME =
                    (EditText) view.findViewById(R.id.txtNAME);
            txtUOM_QTY =
                    (EditText) view.findViewById(R.id.txtUOM_QTY);
            txtUOM =
                    (EditText) view.findViewById(R.id.txtUOM);
            txtPACK_QTY =
                    (EditText) view.findViewById(R.id.txtPACK_QTY);
            txtNET_PRICE =
                    (EditText) view.findViewById(R.id.txtNET_PRICE);
            txtSTK_QTY =
                    (EditText) view.findViewById(R.id.txtSTK_QTY);
            txtSRC_STK_QTY =
                    (EditText) view.findViewById(R.id.txtSRC_STK_QTY);
            txtUOM_ID =
                    (EditText) view.findViewById(R.id.txtUOM_ID);
            txtPRODUCTION_DATE =
                    (EditText) view.findViewById(R.id.txtPRODUCTION_DATE);
            txtREMARK =
                    (EditText) view.findViewById(R.id.txtREMARK);
            chkPICK_FLG =
                    (CheckBox) view.findViewById(R.id.chkPICK_FLG);
        } else {
            btnPRODUCTION_DATE =
                    (Button) getActivity().findViewById(R.id.btnPRODUCTION_DATE);
            lblSRC_DOC_ID =
                    (TextView) getActivity().findViewById(R.id.lblSRC_DOC_ID);
            lblQTYINFO =
                    (TextView) getActivity().findViewById(R.id.lblQTYINFO);
            lblINDEX =
                    (TextView) getActivity().findViewById(R.id.lblINDEX);
            txtSTK_ID =
                    (EditText) getActivity().findViewById(R.id.txtSTK_ID);
            txtNAME =
                    (EditText) getActivity().findViewById(R.id.txtNAME);
            txtUOM_QTY =
                    (EditText) getActivity().findViewById(R.id.txtUOM_QTY);
            txtUOM =
                    (EditText) getActivity().findViewById(R.id.txtUOM);
            txtPACK_QTY =
                    (EditText) getActivity().findViewById(R.id.txtPACK_QTY);
            txtNET_PRICE =
                    (EditText) getActivity().findViewById(R.id.txtNET_PRICE);
            txtSTK_QTY =
                    (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
            txtSRC_STK_QTY =
                    (EditText) getActivity().findViewById(R.id.txtSRC_STK_QTY);
            txtUOM_ID =
                    (EditText) getActivity().findViewById(R.id.txtUOM_ID);
            txtPRODUCTION_DATE =
                    (EditText) getActivity().findViewById(R.id.txtPRODUCTION_DATE);
            txtREMARK =
                    (EditText) getActivity().findViewById(R.id.txtREMARK);
            chkPICK_FLG =
                    (CheckBox) getActivity().findViewById(R.id.chkPICK_FLG);
        }
        // Everything is reset first, so with no bill or no current line the screen shows blanks
        // and an unchecked box rather than the previous line's values.
        btnPRODUCTION_DATE.setBackgroundColor(Color.BLUE);
        lblSRC_DOC_ID.setText("");
        lblQTYINFO.setText("");
        lblINDEX.setText("");
        txtSTK_ID.setText("");
        txtNAME.setText("");
        txtUOM_QTY.setText("");
        txtUOM.setText("");
        txtPACK_QTY.setText("");
        txtNET_PRICE.setText("");
        txtSTK_QTY.setText("");
        txtSRC_STK_QTY.setText("");
        txtUOM_ID.setText("");
        txtPRODUCTION_DATE.setText("");
        txtREMARK.setText("");
        chkPICK_FLG.setChecked(false);

        if (this.bill != null) {
            lblSRC_DOC_ID.setText(this.bill.sSRC_DOC_ID);
            // Shows the picked total over the source total, both taken from the bill's running
            // totals.
            lblQTYINFO.setText(this.bill.dPICK_STK_QTY_TOTAL + "/" + this.bill.dSRC_STK_QTY_TOTAL);
            // The label reads position/picked-items/line-count. indexOf(...)+1 is added as an int
            // before the string join, so the third of ten lines with four picked reads "3/4/10".
            // If the current line is not in the list, indexOf gives -1 and the position shows 0.
            lblINDEX.setText(this.bill.m_Line_List.indexOf(this.bill.m_Line)+1 + "/" + this.bill.iPICK_ITEM_TOTAL + "/" + this.bill.m_Line_List.size());
        }

        if (this.bill != null && this.bill.m_Line != null) {
            txtSTK_ID2 = txtSTK_ID;
            txtSTK_ID2.post(new Runnable() {
                @Override
                public void run() {
                    txtSTK_ID2.setText(bill.m_Line.sPLU_ID);
                }
            });

            txtNAME2 = txtNAME;
            txtNAME2.post(new Runnable() {
                @Override
                public void run() {
                    txtNAME2.setText(bill.m_Line.sNAME);
                }
            });

            txtUOM_QTY2 = txtUOM_QTY;
            txtUOM_QTY2.post(new Runnable() {
                @Override
                public void run() {
                    txtUOM_QTY2.setText(bill.m_Line.dUOM_QTY.toString());
                }
            });

            txtUOM2 = txtUOM;
            txtUOM2.post(new Runnable() {
                @Override
                public void run() {
                    txtUOM2.setText(bill.m_Line.sUOM_NAME);
                }
            });

            txtPACK_QTY2 = txtPACK_QTY;
            txtPACK_QTY2.post(new Runnable() {
                @Override
                public void run() {
                    txtPACK_QTY2.setText(bill.m_Line.dPACK_QTY.toString());
                }
            });

            txtNET_PRICE2=txtNET_PRICE;
            txtNET_PRICE2.post(new Runnable() {
                @Override
                public void run() {
                    // The net price is shown with two decimals, so a stored 12.5 appears as 12.50.
                    txtNET_PRICE2.setText(String.format("%.2f", bill.m_Line.dNET_PRICE));
                }
            });

            txtSTK_QTY2=txtSTK_QTY;
            txtSTK_QTY2.post(new Runnable() {
                @Override
                public void run() {
                    // Passes dSTK_QTY, dPACK_QTY and a scale argument of 2 to NumberUtil.divide1
                    // and formats the result with two decimals. The quantity field above shows
                    // dUOM_QTY unformatted.
                    BigDecimal dSTK_QTY = NumberUtil.divide1(bill.m_Line.dSTK_QTY, bill.m_Line.dPACK_QTY, 2);
                    txtSTK_QTY2.setText(String.format("%.2f", dSTK_QTY));
                }
            });

            txtSRC_STK_QTY2=txtSRC_STK_QTY;
            txtSRC_STK_QTY2.post(new Runnable() {
                @Override
                public void run() {
                    txtSRC_STK_QTY2.setText(bill.m_Line.dSRC_STK_QTY.toString());
                }
            });

            txtUOM_ID2=txtUOM_ID;
            txtUOM_ID2.post(new Runnable() {
                @Override
                public void run() {
                    // The unit-id field always shows this fixed literal rather than a value from
                    // the line.
                    txtUOM_ID2.setText("件");
                }
            });

            txtPRODUCTION_DATE2=txtPRODUCTION_DATE;
            txtPRODUCTION_DATE2.post(new Runnable() {
                @Override
                public void run() {
                    // The date field is filled from sBIN_ID, the same value that modifyBIN_ID
                    // saves.
                    txtPRODUCTION_DATE2.setText(bill.m_Line.sBIN_ID);
                }
            });

            txtREMARK2 = txtREMARK;
            txtREMARK2.post(new Runnable() {
                @Override
                public void run() {
                    txtREMARK2.setText(bill.m_Line.sREMARK);
                }
            });

            // A picked line ("Y") ticks the box and tints the background: yellow when dSTK_QTY
            // differs from dSRC_STK_QTY, green when they match. The quantities are compared with
            // compareTo, so 5.00 and 5 count as equal. Any other flag, including null, clears the
            // box and paints the background white.
            if ("Y".equals(this.bill.m_Line.sPICK_FLG)) {
                chkPICK_FLG2 = chkPICK_FLG;
                chkPICK_FLG2.post(new Runnable() {
                    @Override
                    public void run() {
                        chkPICK_FLG2.setChecked(true);
                    }
                });
                if (bill.m_Line.dSTK_QTY.compareTo(bill.m_Line.dSRC_STK_QTY) != 0) {
                    // The whole fragment root is tinted: the inflated view during creation,
                    // otherwise the root that the activity finds by id.
                    if (view != null) {
                        view.setBackgroundColor(Color.YELLOW);
                    } else {
                        getActivity().findViewById(R.id.fragment_suhanggrpo_edit).setBackgroundColor(Color.YELLOW);
                    }
                } else {
                    if (view != null) {
                        view.setBackgroundColor(Color.GREEN);
                    } else {
                        getActivity().findViewById(R.id.fragment_suhanggrpo_edit).setBackgroundColor(Color.GREEN);
                    }
                }
            }
            else {
                chkPICK_FLG2 = chkPICK_FLG;
                chkPICK_FLG2.post(new Runnable() {
                    @Override
                    public void run() {
                        chkPICK_FLG2.setChecked(false);
                    }
                });
                if (view != null) {
                    view.setBackgroundColor(Color.WHITE);
                } else {
                    getActivity().findViewById(R.id.fragment_suhanggrpo_edit).setBackgroundColor(Color.WHITE);
                }
            }
        }

    }

    /**
     * Opens a date picker seeded with today's date. The chosen date goes straight to
     * modifyBIN_ID(String), skipping the yyMMdd text check that typed input gets.
     */
    private void PRODUCTION_DATE() {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dpd = new DatePickerDialog(getActivity(),  new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // DatePicker months are zero-based, so one is added before formatting: choosing
                // March arrives as 2 and is passed on as 3.
                String strPRODUCTION_DATE = EpbFunction.getDateStrShort(year, monthOfYear + 1, dayOfMonth);
                modifyBIN_ID(strPRODUCTION_DATE);
            }
        }, year, month, day);
        dpd.show();
    }

    /**
     * Handles a date typed into the date field. With no lines it only returns focus to the scan
     * field. Text that does not parse as yyMMdd brings up a dialog and keeps focus in the date
     * field. Otherwise the text goes on to the saving overload.
     */
    private void modifyBIN_ID() {
        EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        EditText txtPRODUCTION_DATE = (EditText) getActivity().findViewById(
                R.id.txtPRODUCTION_DATE);

        //判断序次单身是否为空
        if (this.bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        String sBIN_ID = txtPRODUCTION_DATE.getText().toString();

        //判断格式是否正确
        if (!StringUtil.isValidDate("yyMMdd", sBIN_ID)) {
            String title = getString(R.string.string_information);
            String ok = getString(R.string.string_ok);
            new AlertDialog.Builder(getActivity()).setTitle(title).setMessage("请输入正确的日期格式(年年月月日日/yyMMdd)").setIcon(R.drawable.info)
                    .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create().show();
            ControlUtil.editTextGetFocus(txtPRODUCTION_DATE);
            return;
        }

        modifyBIN_ID(sBIN_ID);
    }

    /**
     * Starts saving a new sBIN_ID for the current line. It stops early when the bill has no lines
     * or the value equals the stored one, so Enter on an unchanged date sends nothing and only
     * moves focus to the scan field.
     */
    private void modifyBIN_ID(String sBIN_ID) {
        EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

        //判断序次单身是否为空
        if (this.bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }
        // Unchanged value: nothing to save
        if (sBIN_ID.equals(this.bill.m_Line.sBIN_ID)) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        if (this.modifyBIN_IDAsyncTask != null) {
            this.modifyBIN_IDAsyncTask.cancel(true);
        }
        this.modifyBIN_IDAsyncTask = new ModifyBIN_IDAsyncTask(sBIN_ID);
        this.modifyBIN_IDAsyncTask.execute();
    }

    /**
     * Handles a scanned or typed code. An empty entry moves focus to the quantity field when a
     * current line exists, and otherwise back to the scan field. The bill is asked first with
     * findPLU. Only when that misses is the code looked up on the server by FindPLUAsyncTask,
     * which then matches by stock id and attributes instead.
     */
    private void findPLU() {
        EditText txtInput = null;
        try {
            txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
            EditText txtUOM_QTY = (EditText) getActivity().findViewById(R.id.txtUOM_QTY);

            String plu_id = txtInput.getText().toString().trim();
            if ("".equals(plu_id)) {
                if (this.bill.m_Line != null) {
                    ControlUtil.editTextGetFocus(txtUOM_QTY);
                    return;
                }
                ControlUtil.editTextGetFocus(txtInput);
                return;
            }

            // A local hit needs no lookup. modifyPICK_FLG still saves the "Y" flag remotely,
            // unless the line is already picked.
            if (this.bill.findPLU(plu_id)) {
                showInfo(null);
                modifyPICK_FLG(true, false);
                return;
            }

            if (this.findPLUAsyncTask != null) {
                this.findPLUAsyncTask.cancel(true);
            }
            this.findPLUAsyncTask = new FindPLUAsyncTask(plu_id);
            this.findPLUAsyncTask.execute();
        } catch (Exception ex) {
            Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            ControlUtil.editTextLostFocus(txtInput);
        }
    }

    /**
     * Checks and saves the quantity typed for the current line. Empty text and text that
     * BigDecimal cannot parse both keep focus on the quantity field, with a toast. The parse
     * accepts forms such as "3", "3.50" or "1e2".
     */
    private void modifyUOM_QTY() {
        EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        EditText txtPRODUCTION_DATE = (EditText) getActivity().findViewById(R.id.txtPRODUCTION_DATE);
        EditText txtUOM_QTY = (EditText) getActivity().findViewById(R.id.txtUOM_QTY);

        if (this.bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        String sUOM_QTY = txtUOM_QTY.getText().toString().trim();
        if ("".equals(sUOM_QTY)) {
            String message = getString(R.string.string_message_input_qty);
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            ControlUtil.editTextGetFocus(txtUOM_QTY);
            return;
        }

        BigDecimal dUOM_QTY = BigDecimal.ZERO;
        try {
            dUOM_QTY = new BigDecimal(sUOM_QTY);
        } catch (Exception ex) {
            String message = getString(R.string.string_message_correct_number);
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            ControlUtil.editTextGetFocus(txtUOM_QTY);
            return;
        }

        //数量没有变化
        if (this.bill.m_Line.dUOM_QTY.compareTo(dUOM_QTY) == 0) {
            // compareTo ignores scale, so typing 5.00 over a stored 5 counts as unchanged. It only
            // advances focus to the date field, the same place a successful save leaves it.
            ControlUtil.editTextGetFocus(txtPRODUCTION_DATE);
            return;
        }

        if (this.modifyQtyAsyncTask != null) {
            this.modifyQtyAsyncTask.cancel(true);
        }
        this.modifyQtyAsyncTask = new ModifyQtyAsyncTask(dUOM_QTY);
        this.modifyQtyAsyncTask.execute();
    }

    private void modifyNET_PRICE() {
        EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        EditText txtNET_PRICE = (EditText) getActivity().findViewById(R.id.txtNET_PRICE);

        if (this.bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        // The net price is checked like the quantity: empty or unparsable text keeps focus here,
        // with a toast.
        String sNET_PRICE = txtNET_PRICE.getText().toString().trim();
        if ("".equals(sNET_PRICE)) {
            String message = getString(R.string.string_message_input_net_price);
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            ControlUtil.editTextGetFocus(txtNET_PRICE);
            return;
        }

        BigDecimal dNET_PRICE = BigDecimal.ZERO;
        try {
            dNET_PRICE = new BigDecimal(sNET_PRICE);
        } catch (Exception ex) {
            String message = getString(R.string.string_message_correct_number);
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            ControlUtil.editTextGetFocus(txtNET_PRICE);
            return;
        }

        //未稅單價沒有變化
        if (this.bill.m_Line.dNET_PRICE.compareTo(dNET_PRICE) == 0) {
            // An unchanged price, compared with compareTo, sends focus back to the scan field
            // without a request.
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        // A price above the line's dEXCESS_QTY is refused with a short toast. With dEXCESS_QTY at
        // 10, entering 12 is rejected, while 10 or 9.5 go on to be saved.
        if (this.bill.m_Line.dEXCESS_QTY.compareTo(dNET_PRICE) < 0) {
            String message = "价格不可以超过原价格";
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            ControlUtil.editTextGetFocus(txtNET_PRICE);
            return;
        }

        if (this.modifyNET_PRICEAsyncTask != null) {
            this.modifyNET_PRICEAsyncTask.cancel(true);
        }
        this.modifyNET_PRICEAsyncTask = new ModifyNET_PRICEAsyncTask(dNET_PRICE);
        this.modifyNET_PRICEAsyncTask.execute();
    }

    /**
     * Sets the current line's pick flag to "Y" or "N". If the line already holds the requested
     * flag, nothing is sent and the scan field is cleared. Focus then goes to the scan field when
     * bSCAN_FLG is set or the change came from the checkbox, and otherwise to the quantity field.
     * A flag that is neither "Y" nor "N" always leads to a save.
     */
    private void modifyPICK_FLG(boolean isChecked, boolean byCheckBox) {
        EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        EditText txtUOM_QTY = (EditText) getActivity().findViewById(R.id.txtUOM_QTY);

        if (this.bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        if (("Y".equals(this.bill.m_Line.sPICK_FLG) && isChecked)
                || ("N".equals(this.bill.m_Line.sPICK_FLG) && !isChecked)) {
            txtInput.setText("");
            if (this.bSCAN_FLG || byCheckBox) {
                ControlUtil.editTextGetFocus(txtInput);
            } else {
                ControlUtil.editTextGetFocus(txtUOM_QTY);
            }
            return;
        }

        if (this.modifyPICK_FLGAsyncTask != null) {
            this.modifyPICK_FLGAsyncTask.cancel(true);
        }
        this.modifyPICK_FLGAsyncTask = new ModifyPICK_FLGAsyncTask(isChecked, byCheckBox);
        this.modifyPICK_FLGAsyncTask.execute();
    }

    /**
     * Saves the remark text exactly as typed. An empty bill or an unchanged remark only sends
     * focus back to the scan field.
     */
    private void modifyREMARK() {
        EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        EditText txtREMARK = (EditText) getActivity().findViewById(R.id.txtREMARK);

        //判断序次单身是否为空
        if (this.bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        String sREMARK = txtREMARK.getText().toString();
        if (sREMARK.equals(this.bill.m_Line.sREMARK)) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        if (this.modifyRemarkAsyncTask != null) {
            this.modifyRemarkAsyncTask.cancel(true);
        }
        this.modifyRemarkAsyncTask = new ModifyRemarkAsyncTask(sREMARK);
        this.modifyRemarkAsyncTask.execute();
    }

    /**
     * Every line is checked before the server is asked to complete. The first line that is picked,
     * has a positive dSTK_QTY and an empty-string sBIN_ID becomes the current line and is redrawn,
     * a dialog asks for the date, and completion stops there. A null sBIN_ID does not count as
     * empty in this test.
     */
    private void complete() {
        String title = getString(R.string.string_information);
        String ok = getString(R.string.string_ok);

        for (int i = 0; i < this.bill.m_Line_List.size(); i++) {
            HH7_LINE line = this.bill.m_Line_List.get(i);//取出单身一条记录
            if ("Y".equals(line.sPICK_FLG) && line.dSTK_QTY.compareTo(BigDecimal.ZERO) > 0 && "".equals(line.sBIN_ID)) {
                this.bill.fDetail_GetDtl(i);
                showInfo(null);
                new AlertDialog.Builder(getActivity()).setTitle(title).setMessage("请输入保质期").setIcon(R.drawable.info)
                        .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create().show();
                return;
            }
        }

        // The result of fCompleteCheck2 selects the confirmation. 1 blocks completion outright; 0,
        // 2, 3 and 4 each choose their own text; any other value falls back to the plain
        // confirmation. Only the Yes button starts CompleteAsyncTask, and it cancels any earlier
        // one first.
        int result = this.bill.fCompleteCheck2();
        if (result == 1) {
            String message = getString(R.string.string_message_no_item_picked);
            new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message).setIcon(R.drawable.info)
                    .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create().show();
            return;
        }

        String message;
        if (result == 0) {
            message = getString(R.string.string_message_want_complete);
        } else if (result == 2) {
            message = getString(R.string.string_message_no_pick_want_complete);
        } else if (result == 3) {
            message = getString(R.string.string_message_no_match_want_complete);
        } else if (result == 4) {
            message = getString(R.string.string_message_no_pick_match_want_complete);
        } else {
            message = getString(R.string.string_message_want_complete);
        }

        String yes = getString(R.string.string_yes);
        String no = getString(R.string.string_no);
        new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message).setIcon(R.drawable.question)
                .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (SuhangGrpoEditFragment.this.completeAsyncTask != null) {
                            SuhangGrpoEditFragment.this.completeAsyncTask.cancel(true);
                        }
                        SuhangGrpoEditFragment.this.completeAsyncTask = new CompleteAsyncTask(SuhangGrpoEditFragment.this.bill);
                        SuhangGrpoEditFragment.this.completeAsyncTask.execute();
                    }
                }).setNegativeButton(no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }

    /**
     * Asks for confirmation. Yes starts UndoAsyncTask for the bill, and No only dismisses the
     * dialog.
     */
    private void undo() {
        String title = getString(R.string.string_information);
        String message = getString(R.string.string_message_want_undo);
        String yes = getString(R.string.string_yes);
        String no = getString(R.string.string_no);

        new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message).setIcon(R.drawable.question)
                .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (SuhangGrpoEditFragment.this.undoAsyncTask != null) {
                            SuhangGrpoEditFragment.this.undoAsyncTask.cancel(true);
                        }
                        SuhangGrpoEditFragment.this.undoAsyncTask = new UndoAsyncTask(SuhangGrpoEditFragment.this.bill);
                        SuhangGrpoEditFragment.this.undoAsyncTask.execute();
                    }
                }).setNegativeButton(no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }

    private void showString(String sText) {
        Fragment stringFragment1 = StringFragment.newInstance(epbApplication, sText);
        FragmentManager fragmentManager1 = getActivity().getFragmentManager();
        FragmentTransaction fragmentTransaction1 = fragmentManager1.beginTransaction();
        fragmentTransaction1.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction1.replace(R.id.suhanggrpoActivityRelativeLayout, stringFragment1, "stringFragment");
        fragmentTransaction1.addToBackStack(null);
        fragmentTransaction1.commit();
    }

    private void setEnablement(boolean enabled) {
    }

    /**
     * Callback the host activity must implement; onButtonPressed forwards a Uri through it.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Saves a new sBIN_ID in two phases. On the worker thread, bill.startModifyLINE_BIN_ID builds
     * the SQL that is posted to the execute endpoint. On the UI thread, completeModifyLINE_BIN_ID
     * applies the value to the bill only after the server answers "S". The other line-edit tasks
     * follow the same pattern with their own start/complete pair.
     */
    private class ModifyBIN_IDAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sBIN_ID;
        private ModifyBIN_IDAsyncTask(String sBIN_ID) {
            this.sBIN_ID = sBIN_ID;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                final String url = epbApplication.m_epbSetting.m_url + "execute";
                final String sql = bill.startModifyLINE_BIN_ID(this.sBIN_ID);

                // The request body is {"data":{"charset":…,"sql":…}}. Of the tasks here, only this
                // one also sends the application's charset.
                JSONObject obj = new JSONObject();
                JSONObject objData = new JSONObject();
                objData.put("charset", epbApplication.charset);
                objData.put("sql", sql);
                obj.put("data",objData);

                final String response = HttpClient.invoke(url, obj.toString());
                // A null or empty reply becomes a failure carrying the no-network message, so
                // onPostExecute always receives the same kind of result.
                if (response == null || "".equals(response)) {
                    EpbReturnObject epbReturnObject=new EpbReturnObject();
                    epbReturnObject.status="F";
                    epbReturnObject.message =getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }

                final JSONObject jobj = new JSONObject(response);
                // getString throws when status or message is missing. That error, like a network
                // or JSON failure, lands in the catch below and becomes status "F" with the
                // exception's message.
                final String status = EpbFunction.getString(jobj.getString("status"));
                final String message = EpbFunction.getString(jobj.getString("message"));

                EpbReturnObject epbReturnObject=new EpbReturnObject();
                epbReturnObject.status=status;
                epbReturnObject.message =message;
                epbReturnObject.object=jobj;

                return epbReturnObject;
            } catch (final Throwable ex) {
                final String message = ex.getMessage();

                EpbReturnObject epbReturnObject=new EpbReturnObject();
                epbReturnObject.status="F";
                epbReturnObject.message =message;

                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            // Shows a progress dialog for the length of the request; every exit from onPostExecute
            // dismisses it.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            // Declared outside the try so the catch can refocus the field only if it had already
            // been looked up.
            EditText txtInput = null;
            try {
                try {
                    ProgressDialogUtil.dismissProgressDialog();
                    // If the fragment was detached while the request ran, there is no activity to
                    // update, so the result is dropped once the dialog is closed. The finally
                    // block still runs.
                    if (getActivity() == null) {
                        return;
                    }
                    txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                    // Any status other than "S" leaves the bill untouched and shows the server's
                    // message.
                    if (!"S".equals(epbReturnObject.status)) {
                        Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtInput);
                        return;
                    }

                    // If the bill returns false after a successful server call, it is reported as
                    // a save failure and focus goes back to the scan field.
                    if (bill.completeModifyLINE_BIN_ID(this.sBIN_ID)) {
                        showInfo(null);
                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        String message = getString(R.string.string_message_save_failure);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                } catch (Exception ex) {
                    ProgressDialogUtil.dismissProgressDialog();
                    Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                    if (txtInput != null) {
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                    return;
                }
            }finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Posts an UNDO_HH7MAS request with the bill's record key, application code and the current
     * user id to the completeHH7 endpoint. On "S" it shows a success toast and leaves this screen;
     * otherwise it shows the message in a toast and redraws the current line.
     */
    private class UndoAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final HH7_MAS hh7MasBill;
        private UndoAsyncTask(HH7_MAS hh7MasBill) {
            this.hh7MasBill = hh7MasBill;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                final String url = epbApplication.m_epbSetting.m_url + "completeHH7";

                JSONObject obj = new JSONObject();
                JSONObject objData = new JSONObject();
                objData.put("type","UNDO_HH7MAS");
                objData.put("recKey",this.hh7MasBill.sREC_KEY);
                objData.put("appCode",this.hh7MasBill.sAPP_CODE);
                objData.put("userId",epbApplication.m_epbInfo.m_epbUser.userId);
                obj.put("data",objData);

                final String response = HttpClient.invoke(url, obj.toString());
                if (response == null || "".equals(response)) {
                    EpbReturnObject epbReturnObject=new EpbReturnObject();
                    epbReturnObject.status="F";
                    epbReturnObject.message =getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }

                final JSONObject jobj = new JSONObject(response);
                final String status = EpbFunction.getString(jobj.getString("status"));
                final String message = EpbFunction.getString(jobj.getString("message"));

                EpbReturnObject epbReturnObject=new EpbReturnObject();
                epbReturnObject.status=status;
                epbReturnObject.message =message;
                epbReturnObject.object=jobj;

                return epbReturnObject;
            } catch (final Throwable ex) {
                final String message = ex.getMessage();

                EpbReturnObject epbReturnObject=new EpbReturnObject();
                epbReturnObject.status="F";
                epbReturnObject.message =message;

                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            EditText txtInput = null;
            try {
                try {
                    ProgressDialogUtil.dismissProgressDialog();
                    if (getActivity() == null) {
                        return;
                    }
                    txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                    if (!"S".equals(epbReturnObject.status)) {
                        Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                        // On failure the screen is redrawn from the bill, which this task never
                        // changes.
                        showInfo(null);
                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        String message = getString(R.string.string_success);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        // Once the document is undone, popping the back stack returns to the
                        // previous screen.
                        getActivity().getFragmentManager().popBackStack();
                    }
                } catch (Exception ex) {
                    ProgressDialogUtil.dismissProgressDialog();
                    Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                    if (txtInput != null) {
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                    return;
                }
            }finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Posts a COMPLETE_HH7GRPOSUHANG request with the record key, application code and user id to
     * the completeHH7B endpoint. Results are shown in dialogs rather than toasts: after a failure,
     * OK focuses the scan field, and a success shows the id the server returns.
     */
    private class CompleteAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final HH7_MAS hh7MasBill;

        private CompleteAsyncTask(HH7_MAS hh7MasBill) {
            this.hh7MasBill = hh7MasBill;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                final String url = epbApplication.m_epbSetting.m_url + "completeHH7B";

                JSONObject obj = new JSONObject();
                JSONObject objData = new JSONObject();
                objData.put("type","COMPLETE_HH7GRPOSUHANG");
                objData.put("recKey",this.hh7MasBill.sREC_KEY);
                objData.put("appCode",this.hh7MasBill.sAPP_CODE);
                objData.put("userId",epbApplication.m_epbInfo.m_epbUser.userId);
                obj.put("data",objData);

                final String response = HttpClient.invoke(url, obj.toString());
                if (response == null || "".equals(response)) {
                    EpbReturnObject epbReturnObject=new EpbReturnObject();
                    epbReturnObject.status="F";
                    epbReturnObject.message =getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }

                final JSONObject jobj = new JSONObject(response);
                final String status = EpbFunction.getString(jobj.getString("status"));
                final String message = EpbFunction.getString(jobj.getString("message"));

                EpbReturnObject epbReturnObject=new EpbReturnObject();
                epbReturnObject.status=status;
                epbReturnObject.message =message;
                epbReturnObject.object=jobj;

                return epbReturnObject;
            } catch (final Throwable ex) {
                final String message = ex.getMessage();

                EpbReturnObject epbReturnObject=new EpbReturnObject();
                epbReturnObject.status="F";
                epbReturnObject.message =message;

                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    return;
                }
                final EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                String title = getString(R.string.string_information);
                String ok = getString(R.string.string_ok);
                if (!"S".equals(epbReturnObject.status)) {
                    new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(epbReturnObject.message).setIcon(R.drawable.info)
                            .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ControlUtil.editTextGetFocus(txtInput);
                                }
                            }).create().show();
                } else {
                    // On success, the server's data.docId is appended to the success text. A
                    // missing docId appends nothing, while a missing data object throws into the
                    // catch below.
                    JSONObject data = ((JSONObject) epbReturnObject.object).getJSONObject("data");
                    String sDOC_ID = data.optString("docId", "");
                    String message = getString(R.string.string_message_success_doc_id);
                    new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message + sDOC_ID).setIcon(R.drawable.info)
                            .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The screen is left only when the user confirms the dialog,
                                    // so the document id stays visible until then.
                                    getActivity().getFragmentManager().popBackStack();
                                }
                            }).create().show();
                }
            } catch (Exception ex) {
                // Errors here, such as a reply without a data object, are shown as a toast and
                // focus goes to the scan field.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                final EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                if (txtInput != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
                return;
            }finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Saves the pick flag of bill.m_Line. The boolean becomes "Y" or "N" once, in the constructor,
     * and byCheckBox is kept to choose where focus goes afterwards.
     */
    private class ModifyPICK_FLGAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sPICK_FLG;
        private final boolean byCheckBox;
        private ModifyPICK_FLGAsyncTask(boolean isChecked, boolean byCheckBox) {
            if(isChecked) {
                this.sPICK_FLG="Y";
            } else {
                this.sPICK_FLG="N";
            }
            this.byCheckBox=byCheckBox;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                final String url = epbApplication.m_epbSetting.m_url + "execute";
                // bill.m_Line is read here on the worker thread, and it is read again on the UI
                // thread when completeModifyPICK_FLG is called.
                final String sql = bill.startModifyPICK_FLG(bill.m_Line, this.sPICK_FLG);

                JSONObject obj = new JSONObject();
                JSONObject objData = new JSONObject();
                objData.put("sql", sql);
                obj.put("data",objData);

                final String response = HttpClient.invoke(url, obj.toString());
                if (response == null || "".equals(response)) {
                    EpbReturnObject epbReturnObject=new EpbReturnObject();
                    epbReturnObject.status="F";
                    epbReturnObject.message =getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }

                final JSONObject jobj = new JSONObject(response);
                final String status = EpbFunction.getString(jobj.getString("status"));
                final String message = EpbFunction.getString(jobj.getString("message"));

                EpbReturnObject epbReturnObject=new EpbReturnObject();
                epbReturnObject.status=status;
                epbReturnObject.message =message;
                epbReturnObject.object=jobj;

                return epbReturnObject;
            } catch (final Throwable ex) {
                final String message = ex.getMessage();

                EpbReturnObject epbReturnObject=new EpbReturnObject();
                epbReturnObject.status="F";
                epbReturnObject.message =message;

                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            EditText txtInput = null;
            try {
                try {
                    ProgressDialogUtil.dismissProgressDialog();
                    if (getActivity() == null) {
                        return;
                    }
                    txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                    EditText txtUOM_QTY = (EditText) getActivity().findViewById(R.id.txtUOM_QTY);

                    // On failure, showInfo redraws from the unchanged bill, which resets the
                    // checkbox the user may already have toggled.
                    if (!"S".equals(epbReturnObject.status)) {
                        Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                        showInfo(null);
                        ControlUtil.editTextGetFocus(txtInput);
                        return;
                    }

                    // The screen is redrawn whether or not the bill accepted the change, so the
                    // checkbox and background always match the bill. Only on success is the scan
                    // field cleared and focus chosen as in modifyPICK_FLG.
                    boolean saved = bill.completeModifyPICK_FLG(bill.m_Line);
                    showInfo(null);
                    if (saved) {
                        txtInput.setText("");
                        if (bSCAN_FLG || byCheckBox) {
                            ControlUtil.editTextGetFocus(txtInput);
                        } else {
                            ControlUtil.editTextGetFocus(txtUOM_QTY);
                        }
                    } else {
                        String message = getString(R.string.string_message_save_failure);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                } catch (Exception ex) {
                    ProgressDialogUtil.dismissProgressDialog();
                    Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                    if (txtInput != null) {
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                    return;
                }
            }finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Saves the remark through startModifyREMARK and completeModifyREMARK. Errors keep focus in
     * the remark field so it can be edited again; success returns focus to the scan field.
     */
    private class ModifyRemarkAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sREMARK;

        private ModifyRemarkAsyncTask(String sREMARK) {
            this.sREMARK = sREMARK;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                final String url = epbApplication.m_epbSetting.m_url + "execute";
                final String sql = bill.startModifyREMARK(sREMARK);

                JSONObject obj = new JSONObject();
                JSONObject objData = new JSONObject();
                objData.put("sql", sql);
                obj.put("data",objData);

                final String response = HttpClient.invoke(url, obj.toString());
                if (response == null || "".equals(response)) {
                    EpbReturnObject epbReturnObject=new EpbReturnObject();
                    epbReturnObject.status="F";
                    epbReturnObject.message =getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }

                final JSONObject jobj = new JSONObject(response);
                final String status = EpbFunction.getString(jobj.getString("status"));
                final String message = EpbFunction.getString(jobj.getString("message"));

                EpbReturnObject epbReturnObject=new EpbReturnObject();
                epbReturnObject.status=status;
                epbReturnObject.message =message;
                epbReturnObject.object=jobj;

                return epbReturnObject;
            } catch (final Throwable ex) {
                final String message = ex.getMessage();

                EpbReturnObject epbReturnObject=new EpbReturnObject();
                epbReturnObject.status="F";
                epbReturnObject.message =message;

                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            EditText txtREMARK = null;
            try {
                try {
                    ProgressDialogUtil.dismissProgressDialog();
                    if (getActivity() == null) {
                        return;
                    }
                    txtREMARK = (EditText) getActivity().findViewById(R.id.txtREMARK);

                    if (!"S".equals(epbReturnObject.status)) {
                        Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtREMARK);
                        return;
                    }

                    if (bill.completeModifyREMARK()) {
                        showInfo(null);
                        ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtInput));
                    } else {
                        String message = getString(R.string.string_message_save_failure);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtREMARK);
                    }
                } catch (Exception ex) {
                    ProgressDialogUtil.dismissProgressDialog();
                    Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                    if (txtREMARK != null) {
                        ControlUtil.editTextGetFocus(txtREMARK);
                    }
                    return;
                }
            }finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Saves the price through startModifyNET_PRICE and completeModifyNET_PRICE. Failures put focus
     * back in the price field; success redraws and returns focus to the scan field.
     */
    private class ModifyNET_PRICEAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final BigDecimal dNET_PRICE;

        private ModifyNET_PRICEAsyncTask(BigDecimal dNET_PRICE) {
            this.dNET_PRICE = dNET_PRICE;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                final String url = epbApplication.m_epbSetting.m_url + "execute";
                final String sql = bill.startModifyNET_PRICE(dNET_PRICE);

                JSONObject obj = new JSONObject();
                JSONObject objData = new JSONObject();
                objData.put("sql", sql);
                obj.put("data",objData);

                final String response = HttpClient.invoke(url, obj.toString());
                if (response == null || "".equals(response)) {
                    EpbReturnObject epbReturnObject=new EpbReturnObject();
                    epbReturnObject.status="F";
                    epbReturnObject.message =getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }

                final JSONObject jobj = new JSONObject(response);
                final String status = EpbFunction.getString(jobj.getString("status"));
                final String message = EpbFunction.getString(jobj.getString("message"));

                EpbReturnObject epbReturnObject=new EpbReturnObject();
                epbReturnObject.status=status;
                epbReturnObject.message =message;
                epbReturnObject.object=jobj;

                return epbReturnObject;
            } catch (final Throwable ex) {
                final String message = ex.getMessage();

                EpbReturnObject epbReturnObject=new EpbReturnObject();
                epbReturnObject.status="F";
                epbReturnObject.message =message;

                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            EditText txtNET_PRICE = null;
            try {
                try {
                    ProgressDialogUtil.dismissProgressDialog();
                    if (getActivity() == null) {
                        return;
                    }
                    txtNET_PRICE = (EditText) getActivity().findViewById(R.id.txtNET_PRICE);

                    if (!"S".equals(epbReturnObject.status)) {
                        Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtNET_PRICE);
                        return;
                    }

                    if (bill.completeModifyNET_PRICE()) {
                        showInfo(null);
                        ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtInput));
                    } else {
                        String message = getString(R.string.string_message_save_failure);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtNET_PRICE);
                    }
                } catch (Exception ex) {
                    ProgressDialogUtil.dismissProgressDialog();
                    Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                    if (txtNET_PRICE != null) {
                        ControlUtil.editTextGetFocus(txtNET_PRICE);
                    }
                    return;
                }
            }finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Saves the quantity through startModifyUOM_QTY and completeModifyUOM_QTY. After a success,
     * focus moves to the date field, the next step in entering a line; failures keep focus on the
     * quantity.
     */
    private class ModifyQtyAsyncTask extends AsyncTask<Void, Void, EpbReturnObject>{
        private final BigDecimal qty;
        private ModifyQtyAsyncTask(BigDecimal qty) {
            this.qty = qty;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                final String url = epbApplication.m_epbSetting.m_url + "execute";
                final String sql = bill.startModifyUOM_QTY(this.qty);

                JSONObject obj = new JSONObject();
                JSONObject objData = new JSONObject();
                objData.put("sql", sql);
                obj.put("data",objData);

                final String response = HttpClient.invoke(url, obj.toString());
                if (response == null || "".equals(response)) {
                    EpbReturnObject epbReturnObject=new EpbReturnObject();
                    epbReturnObject.status="F";
                    epbReturnObject.message =getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }

                final JSONObject jobj = new JSONObject(response);
                final String status = EpbFunction.getString(jobj.getString("status"));
                final String message = EpbFunction.getString(jobj.getString("message"));

                EpbReturnObject epbReturnObject=new EpbReturnObject();
                epbReturnObject.status=status;
                epbReturnObject.message =message;
                epbReturnObject.object=jobj;

                return epbReturnObject;
            } catch (final Throwable ex) {
                final String message = ex.getMessage();

                EpbReturnObject epbReturnObject=new EpbReturnObject();
                epbReturnObject.status="F";
                epbReturnObject.message =message;

                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            EditText txtUOM_QTY = null;
            try {
                try {
                    ProgressDialogUtil.dismissProgressDialog();
                    if (getActivity() == null) {
                        return;
                    }
                    txtUOM_QTY = (EditText) getActivity().findViewById(R.id.txtUOM_QTY);

                    if (!"S".equals(epbReturnObject.status)) {
                        Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtUOM_QTY);
                        return;
                    }

                    if (bill.completeModifyUOM_QTY()) {
                        showInfo(null);
                        EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                        ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtPRODUCTION_DATE));
                    } else {
                        String message = getString(R.string.string_message_save_failure);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtUOM_QTY);
                    }
                } catch (Exception ex) {
                    ProgressDialogUtil.dismissProgressDialog();
                    Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                    if (txtUOM_QTY != null) {
                        ControlUtil.editTextGetFocus(txtUOM_QTY);
                    }
                    return;
                }
            }finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Server-side lookup used when the bill has no line for the scanned code. It reads the code's
     * row from PLUMASALL through the getData endpoint and then matches the bill by stock id and
     * five attributes.
     */
    private class FindPLUAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String plu_id;
        private FindPLUAsyncTask(String plu_id) {
            this.plu_id = plu_id;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                final String url = epbApplication.m_epbSetting.m_url + "getData";
                // Rows match when they carry the user's org or no org at all. Single quotes in
                // both values are doubled so each value stays inside its SQL string literal; for
                // example, a code A'B is sent as 'A''B'.
                final String sql = "select * from PLUMASALL where (ORG_ID = '"
                        + epbApplication.m_epbInfo.m_epbUser.orgId.replaceAll("'", "''")
                        + "' or ORG_ID is null) and PLU_ID = '" + this.plu_id.replaceAll("'", "''") + "'";

                JSONObject obj = new JSONObject();
                JSONObject objData = new JSONObject();
                objData.put("sql", sql);
                obj.put("data",objData);

                final String response = HttpClient.invoke(url, obj.toString());
                if (response == null || "".equals(response)) {
                    EpbReturnObject epbReturnObject=new EpbReturnObject();
                    epbReturnObject.status="F";
                    epbReturnObject.message =getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }

                final JSONObject jobj = new JSONObject(response);
                final String status = EpbFunction.getString(jobj.getString("status"));
                final String message = EpbFunction.getString(jobj.getString("message"));

                EpbReturnObject epbReturnObject=new EpbReturnObject();
                epbReturnObject.status=status;
                epbReturnObject.message =message;
                epbReturnObject.object=jobj;

                return epbReturnObject;
            } catch (final Throwable ex) {
                final String message = ex.getMessage();

                EpbReturnObject epbReturnObject=new EpbReturnObject();
                epbReturnObject.status="F";
                epbReturnObject.message =message;

                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            EditText txtInput = null;
            try {
                try {
                    ProgressDialogUtil.dismissProgressDialog();
                    if (getActivity() == null) {
                        return;
                    }
                    txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                    if (!"S".equals(epbReturnObject.status)) {
                        Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtInput);
                        return;
                    }

                    // Rows arrive under data.item. An empty array means the code is unknown and is
                    // reported with the no-item message.
                    JSONArray jarr = ((JSONObject) epbReturnObject.object).getJSONObject("data").getJSONArray("item");
                    if (jarr.length() < 1) {
                        String message = getString(R.string.string_message_no_find_item);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtInput);
                        return;
                    }

                    // Only the first row is used, even when several rows match; missing attribute
                    // columns become empty strings.
                    JSONObject jobj = jarr.getJSONObject(0);
                    String sSTK_ID = jobj.optString("STK_ID", "");
                    String sSTKATTR1 = jobj.optString("STKATTR1", "");
                    String sSTKATTR2 = jobj.optString("STKATTR2", "");
                    String sSTKATTR3 = jobj.optString("STKATTR3", "");
                    String sSTKATTR4 = jobj.optString("STKATTR4", "");
                    String sSTKATTR5 = jobj.optString("STKATTR5", "");
                    // A match makes that line current, redraws it and marks it picked, just as a
                    // local hit does in findPLU. A code that exists but is not on this document
                    // gets the no-match message.
                    if (bill.findSTK(sSTK_ID, sSTKATTR1, sSTKATTR2, sSTKATTR3, sSTKATTR4, sSTKATTR5)) {
                        showInfo(null);
                        modifyPICK_FLG(true, false);
                    } else {
                        String message = getString(R.string.string_message_no_match_item);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                } catch (Exception ex) {
                    ProgressDialogUtil.dismissProgressDialog();
                    Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                    if (txtInput != null) {
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                    return;
                }
            }finally {
                setEnablement(true);
            }
        }
    }


}
