/*
 * Runs the edit screen for one receiving document held in an HH7_MAS bill, where the user works
 * through its lines one at a time and records picked quantities, pick flags and remarks. A line is
 * found in one of two ways: from one scanned code of four parts split by '^' (findPLU), or from
 * four separate fields filled in order (findPLU2). Both paths check the new quantity against the
 * line's source quantity before anything is sent. Every change follows the same path: bill builds
 * an SQL statement, an AsyncTask posts it to the server's execute endpoint, and only when the
 * reply status is "S" is the change applied to bill and the screen redrawn by showInfo. While a
 * task runs, setEnablement turns the main controls off, and the task's finally block turns them
 * back on.
 */
package com.bririren.epb_handheld.autongrpo;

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
import android.text.InputType;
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
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.entity.HH7_MAS;
import com.bririren.epb_handheld.epbapp.EpbApplication;
import com.bririren.epb_handheld.lov.StringFragment;

import java.math.BigDecimal;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * Fragment that also serves as the click listener for its own buttons and for the pick-flag box;
 * onClick routes each view id to a handler. All handlers read or move the shared cursor
 * bill.m_Line. Most of them look up views through getActivity(), so they only work once the
 * fragment's view is attached to the activity.
 */
public class AutongrpoEditFragment extends Fragment implements
        View.OnClickListener {
    /**
     * Bundle key under which onSaveInstanceState stores bill and onCreate reads it back after
     * recreation.
     */
    private static final String KEY_BILL = "BILL";
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private OnFragmentInteractionListener mListener;

    private String mParam1;
    private String mParam2;
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    /**
     * The document being edited. Its m_Line is the current line that every handler, showInfo and
     * the async tasks read or change. Its m_Line_List holds all lines in display order, and
     * showInfo uses that list for the position label.
     */
    private HH7_MAS bill;
    /**
     * Supplies the server base URL, the pickFlg setting, the charset and the user id sent with
     * requests. newInstance sets it, and onCreate takes it from the activity when it is still
     * null.
     */
    private EpbApplication epbApplication;
    /**
     * Holds one field per kind of request. Each starter cancels the task still held in its field
     * before creating and running a new one, so the field always refers to the latest request of
     * that kind.
     */
    private ModifyQtyAsyncTask modifyQtyAsyncTask = null;
    private ModifyRemarkAsyncTask modifyRemarkAsyncTask = null;
    private ModifyPICK_FLGAsyncTask modifyPICK_FLGAsyncTask = null;
    private ModifyUOM_QTY_PICK_FLGAsyncTask modifyUOM_QTY_PICK_FLGAsyncTask = null;
    private CompleteAsyncTask completeAsyncTask = null;
    private UndoAsyncTask undoAsyncTask = null;

    /**
     * Hands the codes, application and bill to the fragment through fields; the argument Bundle is
     * set but left empty. Only bill is written to saved state. After the system recreates the
     * fragment, the two codes therefore hold their initial empty strings, and epbApplication is
     * looked up again in onCreate.
     */
    public static AutongrpoEditFragment newInstance(String sAPP_CODE, String sHH_TYPE,
                                                 EpbApplication epbApplication, HH7_MAS bill) {
        AutongrpoEditFragment fragment = new AutongrpoEditFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;
        fragment.epbApplication = epbApplication;
        fragment.bill = bill;
        return fragment;
    }

    /**
     * The system calls this no-argument constructor when it recreates the fragment; only what
     * onSaveInstanceState stored comes back in that case.
     */
    public AutongrpoEditFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the saved bill replaces the field. A fresh instance has no saved state and
        // keeps the bill that newInstance gave it.
        if (savedInstanceState != null) {
            bill = (HH7_MAS) savedInstanceState.getSerializable(KEY_BILL);
        }
        // The field is null when the fragment was recreated through the no-argument constructor or
        // was given null. The application object is then taken from the hosting activity, so this
        // needs getActivity() to be set, which it is from onAttach onward.
        if (epbApplication == null) {
            epbApplication = (EpbApplication) getActivity().getApplication();
        }
    }

    /**
     * Inflates the layout, wires the Enter handling of every input and the click handling of each
     * button, then fills all fields from bill before returning the view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.autongrpo_fragment_edit,
                container, false);

        // txtInput takes a whole scanned code of the form STK_ID^BATCH_ID1^BATCH_ID2^UOM_QTY.
        // Select-all on focus makes the next scan replace the previous text instead of appending
        // to it. The editTextGetFocus call gives this field the initial focus.
        EditText txtInput = (EditText) view.findViewById(R.id.txtInput);
        txtInput.setSelectAllOnFocus(true);
        ControlUtil.editTextGetFocus(txtInput);
        // TYPE_NULL stops the soft keyboard from opening for this field, so its text arrives as
        // key events.
        txtInput.setInputType(InputType.TYPE_NULL);
        txtInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // && binds tighter than ||, so the test reads: DONE, or SEND, or (event present
                // and Enter key and key-up). The null check is evaluated first, so getAction is
                // never called on a null event. A DONE or SEND action triggers the lookup with or
                // without an event.
                if((actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_SEND
                        || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode())
                        && KeyEvent.ACTION_UP == event.getAction())){
                    findPLU();
                    return true;
                }
                return false;
            }
        });
        // Enter is also handled here because a hardware Enter key comes through onKey. Acting only
        // on ACTION_UP means the key's down event does not start a lookup by itself.
        txtInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    findPLU();
                    return true;
                }
                return false;
            }
        });

        // First of the four manual-entry fields. Enter moves through them in order: stock id, then
        // batch 1, then batch 2, then quantity. Enter on the quantity runs findPLU2 with all four
        // values.
        EditText txtInputSTK_ID = (EditText) view.findViewById(R.id.txtInputSTK_ID);
        txtInputSTK_ID.setSelectAllOnFocus(true);
        txtInputSTK_ID.setInputType(InputType.TYPE_NULL);
        txtInputSTK_ID.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Same precedence as the scan field: DONE or SEND, or an Enter key-up event; any
                // of these moves on through inputSTK_ID.
                if ((actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_SEND
                        || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode())
                        && KeyEvent.ACTION_UP == event.getAction())) {
                    inputSTK_ID();
                    return true;
                }
                return false;
            }
        });
        txtInputSTK_ID.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    inputSTK_ID();
                    return true;
                }
                return false;
            }
        });

        // Enter here checks that batch 1 is non-empty and then moves focus to batch 2.
        EditText txtInputBATCH_ID1 = (EditText) view.findViewById(R.id.txtInputBATCH_ID1);
        txtInputBATCH_ID1.setSelectAllOnFocus(true);
        txtInputBATCH_ID1.setInputType(InputType.TYPE_NULL);
        txtInputBATCH_ID1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_SEND
                        || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode())
                        && KeyEvent.ACTION_UP == event.getAction())) {
                    inputBATCH_ID1();
                    return true;
                }
                return false;
            }
        });
        txtInputBATCH_ID1.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    inputBATCH_ID1();
                    return true;
                }
                return false;
            }
        });

        // Enter here checks that batch 2 is non-empty and then moves focus to the manual quantity
        // field.
        EditText txtInputBATCH_ID2 = (EditText) view.findViewById(R.id.txtInputBATCH_ID2);
        txtInputBATCH_ID2.setSelectAllOnFocus(true);
        txtInputBATCH_ID2.setInputType(InputType.TYPE_NULL);
        txtInputBATCH_ID2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_SEND
                        || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode())
                        && KeyEvent.ACTION_UP == event.getAction())) {
                    inputBATCH_ID2();
                    return true;
                }
                return false;
            }
        });
        txtInputBATCH_ID2.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    inputBATCH_ID2();
                    return true;
                }
                return false;
            }
        });

        // Last manual field. Its input type is not set to TYPE_NULL here, unlike the three fields
        // above. Enter runs the full lookup in findPLU2, which reads all four manual fields again.
        EditText txtInputUOM_QTY = (EditText) view.findViewById(R.id.txtInputUOM_QTY);
        txtInputUOM_QTY.setSelectAllOnFocus(true);
        txtInputUOM_QTY.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_SEND
                        || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode())
                        && KeyEvent.ACTION_UP == event.getAction())) {
                    findPLU2();
                    return true;
                }
                return false;
            }
        });
        txtInputUOM_QTY.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    findPLU2();
                    return true;
                }
                return false;
            }
        });


        // The fields describing the current line are read-only, except the quantity and the
        // remark. Those two save straight to the server when the user presses Enter in them.
        EditText txtSTK_ID = (EditText) view.findViewById(R.id.txtSTK_ID);
        ControlUtil.setEditTextEnable(txtSTK_ID, false);

        EditText txtNAME = (EditText) view.findViewById(R.id.txtNAME);
        ControlUtil.setEditTextEnable(txtNAME, false);

        txtNAME.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        EditText txtBATCH_ID1 = (EditText) view.findViewById(R.id.txtBATCH_ID1);
        ControlUtil.setEditTextEnable(txtBATCH_ID1, false);

        EditText txtBATCH_ID2 = (EditText) view.findViewById(R.id.txtBATCH_ID2);
        ControlUtil.setEditTextEnable(txtBATCH_ID2, false);

        // Editable quantity of the current line in units of measure. Enter sends it through
        // modifyUOM_QTY, which replaces the stored quantity instead of adding to it as the scan
        // paths do.
        EditText txtUOM_QTY = (EditText) view.findViewById(R.id.txtUOM_QTY);
        txtUOM_QTY.setSelectAllOnFocus(true);
        txtUOM_QTY.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if ((actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_SEND
                        || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode())
                        && KeyEvent.ACTION_UP == event.getAction())) {
                    modifyUOM_QTY();
                    return true;
                }
                return false;
            }
        });
        txtUOM_QTY.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    modifyUOM_QTY();
                    return true;
                }
                return false;
            }
        });

        EditText txtUOM = (EditText) view.findViewById(R.id.txtUOM);
        ControlUtil.setEditTextEnable(txtUOM, false);

        EditText txtSTK_QTY = (EditText) view.findViewById(R.id.txtSTK_QTY);
        ControlUtil.setEditTextEnable(txtSTK_QTY, false);

        EditText txtUOM_ID = (EditText) view.findViewById(R.id.txtUOM_ID);
        ControlUtil.setEditTextEnable(txtUOM_ID, false);

        EditText txtSRC_STK_QTY = (EditText) view.findViewById(R.id.txtSRC_STK_QTY);
        ControlUtil.setEditTextEnable(txtSRC_STK_QTY, false);

        // Enter saves the remark of the current line through modifyREMARK; unchanged text sends
        // nothing.
        EditText txtREMARK = (EditText) view.findViewById(R.id.txtREMARK);
        txtREMARK.setSelectAllOnFocus(true);
        txtREMARK.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_SEND
                        || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode())
                        && KeyEvent.ACTION_UP == event.getAction())) {
                    modifyREMARK();
                    return true;
                }
                return false;
            }
        });
        txtREMARK.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    modifyREMARK();
                    return true;
                }
                return false;
            }
        });

        // All buttons share this fragment's onClick, which tells them apart by view id.
        Button btnFirst = (Button) view.findViewById(R.id.btnFirst);
        btnFirst.setOnClickListener(this);

        Button btnPrevious = (Button) view.findViewById(R.id.btnPrevious);
        btnPrevious.setOnClickListener(this);

        Button btnNext = (Button) view.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(this);

        Button btnLast = (Button) view.findViewById(R.id.btnLast);
        btnLast.setOnClickListener(this);

        Button btnComplete = (Button) view.findViewById(R.id.btnComplete);
        btnComplete.setOnClickListener(this);

        Button btnUndo = (Button) view.findViewById(R.id.btnUndo);
        btnUndo.setOnClickListener(this);

        Button btnDetail = (Button) view.findViewById(R.id.btnDetail);
        btnDetail.setOnClickListener(this);

        Button btnBack = (Button) view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        // The box listens for clicks, not for check changes, so showInfo can set its state in code
        // without starting a server request. The pickFlg setting decides whether the user may
        // toggle it when the screen first opens.
        CheckBox chkPICK_FLG = (CheckBox) view.findViewById(R.id.chkPICK_FLG);
        chkPICK_FLG.setOnClickListener(this);
        chkPICK_FLG.setEnabled(epbApplication.m_epbSetting.pickFlg);

        // The view is not yet attached to the activity here, so a lookup through getActivity()
        // would not find its children. showInfo is therefore given the view directly; all later
        // calls pass null and search through the activity.
        showInfo(view);

        return view;
    }

    /**
     * Step one of manual entry. A non-empty stock id moves focus on to batch 1; an empty one shows
     * a toast and keeps focus on the stock id field. No lookup happens until findPLU2 runs.
     */
    private void inputSTK_ID() {
        EditText txtInputSTK_ID = (EditText) getActivity().findViewById(R.id.txtInputSTK_ID);
        EditText txtInputBATCH_ID1 = (EditText) getActivity().findViewById(R.id.txtInputBATCH_ID1);

        String inputSTK_ID = txtInputSTK_ID.getText().toString();
        if (inputSTK_ID != null && inputSTK_ID.length() >= 1) {
            txtInputBATCH_ID1.requestFocus();
        } else {
            String msg = getString(R.string.string_message_check_input);
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
            ControlUtil.editTextGetFocus(txtInputSTK_ID);
        }
    }

    /**
     * Same check for batch 1: an empty value shows a toast and keeps focus here, a filled one
     * moves focus to batch 2.
     */
    private void inputBATCH_ID1() {
        EditText txtInputBATCH_ID1 = (EditText) getActivity().findViewById(R.id.txtInputBATCH_ID1);
        EditText txtInputBATCH_ID2 = (EditText) getActivity().findViewById(R.id.txtInputBATCH_ID2);

        String inputId = txtInputBATCH_ID1.getText().toString();
        if (inputId == null || inputId.length() < 1) {
            String msg = getString(R.string.string_message_check_input);
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
            ControlUtil.editTextGetFocus(txtInputBATCH_ID1);
        } else {
            txtInputBATCH_ID2.requestFocus();
        }
    }

    /**
     * Same check for batch 2: a filled value moves focus to the quantity field, whose Enter
     * triggers findPLU2.
     */
    private void inputBATCH_ID2() {
        EditText txtInputUOM_QTY = (EditText) getActivity().findViewById(R.id.txtInputUOM_QTY);
        EditText txtInputBATCH_ID2 = (EditText) getActivity().findViewById(R.id.txtInputBATCH_ID2);

        String inputId = txtInputBATCH_ID2.getText().toString();
        if (inputId == null || inputId.length() < 1) {
            String msg = getString(R.string.string_message_check_input);
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
            ControlUtil.editTextGetFocus(txtInputBATCH_ID2);
        } else {
            txtInputUOM_QTY.requestFocus();
        }
    }

    /**
     * Stores bill so that onCreate can restore it after the fragment is recreated. The rest of the
     * screen needs no saving, since showInfo rebuilds every field from bill.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(KEY_BILL, bill);
    }

    /**
     * Forwards a Uri to the host through the listener; it does nothing once onDetach has cleared
     * the listener.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * The host activity must implement OnFragmentInteractionListener; attaching to any other
     * context throws a RuntimeException at once.
     */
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

    /**
     * Drops the reference to the host so that it is not held after detaching.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Dispatches by view id. For the pick box, isChecked already reflects the toggle made by the
     * click, and modifyPICK_FLG compares that new state with the stored flag.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.btnBack) {
            back();
        } else if (viewId == R.id.btnFirst) {
            first();
        } else if (viewId == R.id.btnPrevious) {
            previous();
        } else if (viewId == R.id.btnNext) {
            next();
        } else if (viewId == R.id.btnLast) {
            last();
        } else if (viewId == R.id.chkPICK_FLG) {
            CheckBox chkPICK_FLG = (CheckBox) getActivity().findViewById(R.id.chkPICK_FLG);
            modifyPICK_FLG(chkPICK_FLG.isChecked());
        } else if (viewId == R.id.btnComplete) {
            complete();
        } else if (viewId == R.id.btnUndo) {
            undo();
        } else if (viewId == R.id.btnDetail) {
            detail();
        }
    }

    /**
     * Leaves the screen by popping the back stack. Nothing is saved at this point, because every
     * change is sent to the server when it is made.
     */
    private void back() {
        FragmentManager mgr = getActivity().getFragmentManager();
        mgr.popBackStack();
    }

    /**
     * The four moves shift bill's current-line cursor and then redraw. With no bill they do
     * nothing.
     */
    private void first() {
        if (bill != null) {
            bill.fDetail_GetDtl_First();
            showInfo(null);
        }
    }

    private void previous() {
        if (bill != null) {
            bill.fDetail_GetDtl_Previous();
            showInfo(null);
        }
    }

    private void next() {
        if (bill != null) {
            bill.fDetail_GetDtl_Next();
            showInfo(null);
        }
    }

    private void last() {
        if (bill != null) {
            bill.fDetail_GetDtl_Last();
            showInfo(null);
        }
    }

    /**
     * Replaces the activity's container with the detail screen for the same bill and adds the step
     * to the back stack. Back then returns here, onCreateView runs again, and showInfo redraws
     * from bill.
     */
    private void detail() {
        AutongrpoDetailFragment autongrpoDetailFragment = AutongrpoDetailFragment.newInstance(
                epbApplication, bill);
        FragmentTransaction transaction = getActivity().getFragmentManager()
                .beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.autongrpoActivityRelativeLayout,
                autongrpoDetailFragment, "detailFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Redraws every field from bill. With a view given, as in the first call from onCreateView,
     * the fields are found inside that view; with null, they are found through the activity.
     */
    private void showInfo(View view) {
        TextView lblSRC_DOC_ID = null;
        TextView lblQTYINFO = null;
        TextView lblINDEX = null;
        EditText txtSTK_ID = null;
        EditText txtBATCH_ID1 = null;
        EditText txtBATCH_ID2 = null;
        EditText txtNAME = null;
        EditText txtUOM_QTY = null;
        EditText txtUOM = null;
        EditText txtSTK_QTY = null;
        EditText txtSRC_STK_QTY = null;
        EditText txtUOM_ID = null;
        EditText txtREMARK = null;
        CheckBox chkPICK_FLG = null;
        if (view != null) {
            lblSRC_DOC_ID = (TextView) view.findViewById(R.id.lblSRC_DOC_ID);
            lblQTYINFO = (TextView) view.findViewById(R.id.lblQTYINFO);
            lblINDEX = (TextView) view.findViewById(R.id.lblINDEX);
            txtSTK_ID = (EditText) view.findViewById(R.id.txtSTK_ID);
            txtBATCH_ID1 = (EditText) view.findViewById(R.id.txtBATCH_ID1);
            txtBATCH_ID2 = (EditText) view.findViewById(R.id.txtBATCH_ID2);
            txtNAME = (EditText) view.findViewById(R.id.txtNAME);
            txtUOM_QTY = (EditText) view.findViewById(R.id.txtUOM_QTY);
            txtUOM = (EditText) view.findViewById(R.id.txtUOM);
            txtSTK_QTY = (EditText) view.findViewById(R.id.txtSTK_QTY);
            txtSRC_STK_QTY = (EditText) view.findViewById(R.id.txtSRC_STK_QTY);
            txtUOM_ID = (EditText) view.findViewById(R.id.txtUOM_ID);
            txtREMARK = (EditText) view.findViewById(R.id.txtREMARK);
            chkPICK_FLG = (CheckBox) view.findViewById(R.id.chkPICK_FLG);
        } else {
            lblSRC_DOC_ID = (TextView) getActivity().findViewById(R.id.lblSRC_DOC_ID);
            lblQTYINFO = (TextView) getActivity().findViewById(R.id.lblQTYINFO);
            lblINDEX = (TextView) getActivity().findViewById(R.id.lblINDEX);
            txtSTK_ID = (EditText) getActivity().findViewById(R.id.txtSTK_ID);
            txtBATCH_ID1 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID1);
            txtBATCH_ID2 = (EditText) getActivity().findViewById(R.id.txtBATCH_ID2);
            txtNAME = (EditText) getActivity().findViewById(R.id.txtNAME);
            txtUOM_QTY = (EditText) getActivity().findViewById(R.id.txtUOM_QTY);
            txtUOM = (EditText) getActivity().findViewById(R.id.txtUOM);
            txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
            txtSRC_STK_QTY = (EditText) getActivity().findViewById(R.id.txtSRC_STK_QTY);
            txtUOM_ID = (EditText) getActivity().findViewById(R.id.txtUOM_ID);
            txtREMARK = (EditText) getActivity().findViewById(R.id.txtREMARK);
            chkPICK_FLG = (CheckBox) getActivity().findViewById(R.id.chkPICK_FLG);
        }

        // Everything is blanked first, so values from the previous line never remain. With a bill
        // but no current line, only the three header labels get filled; with no bill, the whole
        // screen stays empty.
        lblSRC_DOC_ID.setText("");
        lblQTYINFO.setText("");
        lblINDEX.setText("");
        txtSTK_ID.setText("");
        txtBATCH_ID1.setText("");
        txtBATCH_ID2.setText("");
        txtNAME.setText("");
        txtUOM_QTY.setText("");
        txtUOM.setText("");
        txtSTK_QTY.setText("");
        txtSRC_STK_QTY.setText("");
        txtUOM_ID.setText("");
        txtREMARK.setText("");
        chkPICK_FLG.setChecked(false);
        if (bill != null) {
            lblSRC_DOC_ID.setText(bill.sSRC_DOC_ID);
            // Header shows the picked total over the source total, for example "30/48".
            lblQTYINFO.setText(bill.dPICK_STK_QTY_TOTAL + "/" + bill.dSRC_STK_QTY_TOTAL);
            // indexOf is 0-based, hence the +1: on the third of ten lines with iPICK_ITEM_TOTAL of
            // 4, the label reads "3/10 [4]". With no current line, indexOf gives -1 and the label
            // starts with "0".
            lblINDEX.setText((bill.m_Line_List.indexOf(bill.m_Line) + 1) + "/" + bill.m_Line_List.size() + " [" + bill.iPICK_ITEM_TOTAL + "]");
        }
        if (bill != null && bill.m_Line != null) {
            txtSTK_ID.setText(bill.m_Line.sSTK_ID);
            txtBATCH_ID1.setText(bill.m_Line.sBATCH_ID1);
            txtBATCH_ID2.setText(bill.m_Line.sBATCH_ID2);
            txtNAME.setText(bill.m_Line.sNAME);
            // The line's three BigDecimal quantities are read here without a null check, so every
            // displayed line must carry all three.
            txtUOM_QTY.setText(bill.m_Line.dUOM_QTY.toString());
            txtUOM.setText(bill.m_Line.sUOM);
            txtSTK_QTY.setText(bill.m_Line.dSTK_QTY.toString());
            txtSRC_STK_QTY.setText(bill.m_Line.dSRC_STK_QTY.toString());
            txtUOM_ID.setText(bill.m_Line.sUOM_ID);
            txtREMARK.setText(bill.m_Line.sREMARK);
            // The box state is posted to the view's message queue, so it is applied after this
            // method returns rather than at once. Because the box only listens for clicks, neither
            // posted setChecked starts a request.
            if ("Y".equals(bill.m_Line.sPICK_FLG)) {
                final CheckBox chkInnerPICK_FLG = chkPICK_FLG;
                chkInnerPICK_FLG.post(new Runnable() {
                    @Override
                    public void run() {
                        chkInnerPICK_FLG.setChecked(true);
                    }
                });
                // The colour shows the picking state. A picked line whose stock quantity differs
                // from its source quantity turns yellow, a picked line that matches turns green,
                // and an unpicked line is white. compareTo ignores scale, so 48.0 and 48.00 count
                // as matching.
                if (bill.m_Line.dSTK_QTY.compareTo(bill.m_Line.dSRC_STK_QTY) != 0) {
                    if (view != null) {
                        view.setBackgroundColor(Color.YELLOW);
                    } else {
                        // After the first draw, the fragment's root is found by its layout id
                        // through the activity.
                        getActivity().findViewById(R.id.autongrpo_fragment_edit)
                                .setBackgroundColor(Color.YELLOW);
                    }
                } else {
                    if (view != null) {
                        view.setBackgroundColor(Color.GREEN);
                    } else {
                        getActivity().findViewById(R.id.autongrpo_fragment_edit)
                                .setBackgroundColor(Color.GREEN);
                    }
                }
            } else {
                final CheckBox chkInnerPICK_FLG = chkPICK_FLG;
                chkInnerPICK_FLG.post(new Runnable() {
                    @Override
                    public void run() {
                        chkInnerPICK_FLG.setChecked(false);
                    }
                });
                if (view != null) {
                    view.setBackgroundColor(Color.WHITE);
                } else {
                    getActivity().findViewById(R.id.autongrpo_fragment_edit)
                            .setBackgroundColor(Color.WHITE);
                }
            }
        }
    }

    /**
     * Turns the main controls off while a request is in flight and back on afterwards, so no
     * second change can start from these controls before the first result is applied to bill.
     * Every task calls this with false in onPreExecute and with true in its finally block. The
     * four manual-entry fields are not in this list.
     */
    private void setEnablement(boolean enablement) {
        ((EditText) getActivity().findViewById(R.id.txtInput)).setEnabled(enablement);
        ((CheckBox) getActivity().findViewById(R.id.chkPICK_FLG)).setEnabled(enablement);
        ((EditText) getActivity().findViewById(R.id.txtUOM_QTY)).setEnabled(enablement);
        ((EditText) getActivity().findViewById(R.id.txtREMARK)).setEnabled(enablement);
        ((Button) getActivity().findViewById(R.id.btnFirst)).setEnabled(enablement);
        ((Button) getActivity().findViewById(R.id.btnPrevious)).setEnabled(enablement);
        ((Button) getActivity().findViewById(R.id.btnNext)).setEnabled(enablement);
        ((Button) getActivity().findViewById(R.id.btnLast)).setEnabled(enablement);
        ((Button) getActivity().findViewById(R.id.btnComplete)).setEnabled(enablement);
        ((Button) getActivity().findViewById(R.id.btnUndo)).setEnabled(enablement);
        ((Button) getActivity().findViewById(R.id.btnDetail)).setEnabled(enablement);
        ((Button) getActivity().findViewById(R.id.btnBack)).setEnabled(enablement);
    }

    /**
     * Handles one scanned code from txtInput. It parses the code, asks bill to find the matching
     * line, checks the quantity limit, and starts the combined quantity and pick-flag update with
     * input type 1. Any exception thrown on the way ends in a long toast with its message.
     */
    private void findPLU() {
        EditText txtInput = null;
        try {
            txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
            EditText txtUOM_QTY = (EditText) getActivity().findViewById(R.id.txtUOM_QTY);

            final EditText innerTxtInput = txtInput;
            String input = txtInput.getText().toString().trim();
            // An empty Enter is not treated as an error. It moves the user to the current line's
            // quantity field, or keeps focus in txtInput when there is no current line.
            if ("".equals(input)) {
                if (bill.m_Line != null) {
                    ControlUtil.editTextGetFocus(txtUOM_QTY);
                } else {
                    ControlUtil.editTextGetFocus(txtInput);
                }
                return;
            }
            // Scanned code format: STK_ID^BATCH_ID1^BATCH_ID2^UOM_QTY
            String[] item = input.split("\\^");
            // '^' is a regex anchor, so it is escaped for split. split also drops trailing empty
            // parts: "A1^B1^B2^3" gives four parts, while "A1^B1^B2^" gives three and is rejected
            // here. Codes with five or more parts are rejected as well.
            if (item.length != 4 ) {
                String msgTitle = getString(R.string.string_information);
                String message = getString(R.string.string_message_check_input);
                String msgButton = getString(R.string.string_ok);
                final EditText innerTxtInput2 = (EditText) getActivity().findViewById(
                        R.id.txtInput);
                // The dialog's OK puts focus back in txtInput. Focus is also set right away below,
                // because show returns without waiting for the user.
                new AlertDialog.Builder(getActivity())
                        .setTitle(msgTitle).setMessage(message)
                        .setIcon(R.drawable.info)
                        .setPositiveButton(msgButton,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ControlUtil.editTextGetFocus(innerTxtInput2);
                                    }
                                }).create().show();
                ControlUtil.editTextGetFocus(innerTxtInput);
                return;
            }

            String sSTK_ID = item[0];
            String sBATCH_ID1 = item[1];
            String sBATCH_ID2 = item[2];
            String sUOM_QTY = item[3];

            // The quantity part must parse as a BigDecimal. "3", "2.5" and "-1" parse; "3pcs" does
            // not and brings up the same check-input dialog.
            BigDecimal dUOM_QTY = BigDecimal.ZERO;
            try {
                dUOM_QTY = new BigDecimal(sUOM_QTY);
            } catch (Exception ex) {
                String msgTitle = getString(R.string.string_information);
                String message = getString(R.string.string_message_check_input);
                String msgButton = getString(R.string.string_ok);
                final EditText innerTxtInput2 = (EditText) getActivity().findViewById(
                        R.id.txtInput);
                new AlertDialog.Builder(getActivity())
                        .setTitle(msgTitle).setMessage(message)
                        .setIcon(R.drawable.info)
                        .setPositiveButton(msgButton,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ControlUtil.editTextGetFocus(innerTxtInput2);
                                    }
                                }).create().show();
                ControlUtil.editTextGetFocus(innerTxtInput);
                return;
            }

            // A true result is taken to leave bill.m_Line on the matched line, because the redraw
            // and the limit check that follow both read it. The scanned quantity is added to the
            // quantity the line already holds.
            if (bill.findSTK_AUTON(sSTK_ID, sBATCH_ID1, sBATCH_ID2, dUOM_QTY)) {
                showInfo(null);
                BigDecimal dUOM_QTY_NEW = bill.m_Line.dUOM_QTY.add(dUOM_QTY);
                // The limit is checked in stock units: (held + scanned) × dUOM_RATIO + dCHANGE_QTY
                // must not exceed the source quantity. Example: held 2, scanned 3, ratio 12,
                // change 0 gives 5 × 12 = 60. That is over a source of 48, so the dialog shows and
                // nothing is sent; a source of 60 would pass, since only a greater value is
                // refused.
                BigDecimal dSTK_QTY = dUOM_QTY_NEW.multiply(bill.m_Line.dUOM_RATIO).add(bill.m_Line.dCHANGE_QTY);
                if (dSTK_QTY.compareTo(bill.m_Line.dSRC_STK_QTY) > 0) {
                    String msgTitle = getString(R.string.string_information);
                    String message = getString(R.string.string_message_over_qty);
                    String msgButton = getString(R.string.string_ok);
                    final EditText innerTxtInput2 = (EditText) getActivity().findViewById(
                            R.id.txtInput);
                    new AlertDialog.Builder(getActivity())
                            .setTitle(msgTitle).setMessage(message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(msgButton,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ControlUtil.editTextGetFocus(innerTxtInput2);
                                        }
                                    }).create().show();
                    ControlUtil.editTextGetFocus(innerTxtInput);
                    return;
                }
                // A task still running is cancelled before the new one starts. The task carries
                // the new total, not the scanned amount, so the server receives the full quantity.
                if (modifyUOM_QTY_PICK_FLGAsyncTask != null) {
                    modifyUOM_QTY_PICK_FLGAsyncTask.cancel(true);
                }
                modifyUOM_QTY_PICK_FLGAsyncTask = new ModifyUOM_QTY_PICK_FLGAsyncTask(1, dUOM_QTY_NEW);
                modifyUOM_QTY_PICK_FLGAsyncTask.execute();
            } else {
                // No line of the bill matched the scanned stock id, batches and quantity, so
                // nothing is sent and focus returns to the scan field.
                String msgTitle = getString(R.string.string_information);
                String message = getString(R.string.string_message_no_find_item);
                String msgButton = getString(R.string.string_ok);
                final EditText innerTxtInput2 = (EditText) getActivity().findViewById(
                        R.id.txtInput);
                new AlertDialog.Builder(getActivity())
                        .setTitle(msgTitle).setMessage(message)
                        .setIcon(R.drawable.info)
                        .setPositiveButton(msgButton,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ControlUtil.editTextGetFocus(innerTxtInput2);
                                    }
                                }).create().show();
                ControlUtil.editTextGetFocus(innerTxtInput);
            }
        } catch (Exception ex) {
            // Any exception from the code above ends here. Its message is toasted, and txtInput
            // loses focus instead of being refocused.
            Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            ControlUtil.editTextLostFocus(txtInput);
        }
    }

    /**
     * Manual counterpart of findPLU: the same lookup, limit check and update, with the four values
     * read from separate fields. The task is started with input type 2, so that afterwards it
     * clears and refocuses those fields instead of txtInput.
     */
    private void findPLU2() {
        EditText txtInputSTK_ID = null;
        try {
            txtInputSTK_ID = (EditText) getActivity().findViewById(R.id.txtInputSTK_ID);
            EditText txtInputUOM_QTY = (EditText) getActivity().findViewById(R.id.txtInputUOM_QTY);
            EditText txtInputBATCH_ID1 = (EditText) getActivity().findViewById(R.id.txtInputBATCH_ID1);
            EditText txtInputBATCH_ID2 = (EditText) getActivity().findViewById(R.id.txtInputBATCH_ID2);

            String sSTK_ID = txtInputSTK_ID.getText().toString().trim();
            String sBATCH_ID1 = txtInputBATCH_ID1.getText().toString().trim();
            String sBATCH_ID2 = txtInputBATCH_ID2.getText().toString().trim();
            String sUOM_QTY = txtInputUOM_QTY.getText().toString().trim();

            // The fields are checked in entry order, and the first empty one gets the focus. A
            // user who skipped batch 2 is therefore sent back to batch 2, not to the stock id.
            if (sSTK_ID == null || sSTK_ID.length() < 1) {
                String msg = getString(R.string.string_message_check_input);
                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                ControlUtil.editTextGetFocus(txtInputSTK_ID);
                return;
            }
            if (sBATCH_ID1 == null || sBATCH_ID1.length() < 1) {
                String msg = getString(R.string.string_message_check_input);
                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                ControlUtil.editTextGetFocus(txtInputBATCH_ID1);
                return;
            }
            if (sBATCH_ID2 == null || sBATCH_ID2.length() < 1) {
                String msg = getString(R.string.string_message_check_input);
                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                ControlUtil.editTextGetFocus(txtInputBATCH_ID2);
                return;
            }
            if (sUOM_QTY == null || sUOM_QTY.length() < 1) {
                String msg = getString(R.string.string_message_check_input);
                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                ControlUtil.editTextGetFocus(txtInputUOM_QTY);
                return;
            }

            BigDecimal dUOM_QTY = BigDecimal.ZERO;
            try {
                // A value that is not a number shows the check-input dialog, and focus goes back
                // to the stock id field, not to the quantity.
                dUOM_QTY = new BigDecimal(sUOM_QTY);
            } catch (Exception ex) {
                String msgTitle = getString(R.string.string_information);
                String message = getString(R.string.string_message_check_input);
                String msgButton = getString(R.string.string_ok);
                final EditText innerTxtInput2 = (EditText) getActivity().findViewById(
                        R.id.txtInputSTK_ID);
                new AlertDialog.Builder(getActivity())
                        .setTitle(msgTitle).setMessage(message)
                        .setIcon(R.drawable.info)
                        .setPositiveButton(msgButton,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ControlUtil.editTextGetFocus(innerTxtInput2);
                                    }
                                }).create().show();
                ControlUtil.editTextGetFocus(txtInputSTK_ID);
                return;
            }

            if (bill.findSTK_AUTON(sSTK_ID, sBATCH_ID1, sBATCH_ID2, dUOM_QTY)) {
                showInfo(null);
                // Same rule as findPLU: the typed quantity is added to the held quantity. Example:
                // held 1, typed 4, ratio 6, change 0 gives 5 × 6 = 30 stock units, which is
                // compared with the source quantity.
                BigDecimal dUOM_QTY_NEW = bill.m_Line.dUOM_QTY.add(dUOM_QTY);
                BigDecimal dSTK_QTY = dUOM_QTY_NEW.multiply(bill.m_Line.dUOM_RATIO).add(bill.m_Line.dCHANGE_QTY);
                if (dSTK_QTY.compareTo(bill.m_Line.dSRC_STK_QTY) > 0) {
                    String msgTitle = getString(R.string.string_information);
                    String message = getString(R.string.string_message_over_qty);
                    String msgButton = getString(R.string.string_ok);
                    final EditText innerTxtInput2 = (EditText) getActivity().findViewById(
                            R.id.txtInputUOM_QTY);
                    new AlertDialog.Builder(getActivity())
                            .setTitle(msgTitle).setMessage(message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(msgButton,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ControlUtil.editTextGetFocus(innerTxtInput2);
                                        }
                                    }).create().show();
                    ControlUtil.editTextGetFocus(txtInputUOM_QTY);
                    return;
                }
                if (modifyUOM_QTY_PICK_FLGAsyncTask != null) {
                    modifyUOM_QTY_PICK_FLGAsyncTask.cancel(true);
                }
                // Type 2 makes a successful task clear all four manual fields and return focus to
                // the stock id field.
                modifyUOM_QTY_PICK_FLGAsyncTask = new ModifyUOM_QTY_PICK_FLGAsyncTask(2, dUOM_QTY_NEW);
                modifyUOM_QTY_PICK_FLGAsyncTask.execute();
            } else {
                String msgTitle = getString(R.string.string_information);
                String message = getString(R.string.string_message_no_find_item);
                String msgButton = getString(R.string.string_ok);
                final EditText innerTxtInput2 = (EditText) getActivity().findViewById(
                        R.id.txtInputSTK_ID);
                new AlertDialog.Builder(getActivity())
                        .setTitle(msgTitle).setMessage(message)
                        .setIcon(R.drawable.info)
                        .setPositiveButton(msgButton,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ControlUtil.editTextGetFocus(innerTxtInput2);
                                    }
                                }).create().show();
                ControlUtil.editTextGetFocus(txtInputSTK_ID);
            }
        } catch (Exception ex) {
            Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            // txtInputSTK_ID is still null here only when the exception came from the very first
            // lookup, before the assignment.
            if (txtInputSTK_ID != null) {
                ControlUtil.editTextLostFocus(txtInputSTK_ID);
            }
        }
    }

    /**
     * Replaces the current line's quantity with the typed value, unlike the scan paths, which add
     * to it. It sends nothing when the bill has no lines or when the value equals the stored one,
     * and it refuses a value over the limit.
     */
    private void modifyUOM_QTY() {
        EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        EditText txtUOM_QTY = (EditText) getActivity().findViewById(R.id.txtUOM_QTY);

        // With no lines there is nothing to change, so focus simply returns to the scan field.
        if (bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        String value = txtUOM_QTY.getText().toString().trim();
        if ("".equals(value)) {
            String msg = getString(R.string.string_message_input_qty);
            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
            ControlUtil.editTextGetFocus(txtUOM_QTY);
            return;
        }

        BigDecimal dUOM_QTY = BigDecimal.ZERO;
        try {
            // A value that is not a number shows a correct-number toast and keeps focus in the
            // quantity field.
            dUOM_QTY = new BigDecimal(value);
        } catch (Exception ex) {
            String msg = getString(R.string.string_message_correct_number);
            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
            ControlUtil.editTextGetFocus(txtUOM_QTY);
            return;
        }

        // compareTo ignores scale, so typing "5.0" over a stored 5 counts as no change, and focus
        // moves back to the scan field.
        if (bill.m_Line.dUOM_QTY.compareTo(dUOM_QTY) == 0) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        // This limit uses the typed value alone. Typed 4 with ratio 12 and change 0 gives 48,
        // which a source of 48 allows and a source of 47 refuses.
        BigDecimal dSTK_QTY = dUOM_QTY.multiply(bill.m_Line.dUOM_RATIO).add(bill.m_Line.dCHANGE_QTY);
        if (dSTK_QTY.compareTo(bill.m_Line.dSRC_STK_QTY) > 0) {
            String msgTitle = getString(R.string.string_information);
            String message = getString(R.string.string_message_over_qty);
            String msgButton = getString(R.string.string_ok);
            final EditText innerTxtInput2 = txtUOM_QTY;
            new AlertDialog.Builder(getActivity())
                    .setTitle(msgTitle).setMessage(message)
                    .setIcon(R.drawable.info)
                    .setPositiveButton(msgButton,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ControlUtil.editTextGetFocus(innerTxtInput2);
                                }
                            }).create().show();
            ControlUtil.editTextGetFocus(txtUOM_QTY);
            return;
        }

        // The new quantity travels inside the task, which sends it and applies it to bill once the
        // server accepts.
        if (modifyQtyAsyncTask != null) {
            modifyQtyAsyncTask.cancel(true);
        }
        modifyQtyAsyncTask = new ModifyQtyAsyncTask(dUOM_QTY);
        modifyQtyAsyncTask.execute();
    }

    /**
     * Sends a pick-flag change only when the box state differs from the stored flag. Stored "Y"
     * with the box now checked, or "N" with it unchecked, only clears txtInput and moves focus to
     * the quantity field. A stored flag of any other value matches neither case, so either box
     * state is sent.
     */
    private void modifyPICK_FLG(boolean checked) {
        EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        EditText txtUOM_QTY = (EditText) getActivity().findViewById(R.id.txtUOM_QTY);

        if (bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }
        if ("Y".equals(bill.m_Line.sPICK_FLG) && checked == true
                || "N".equals(bill.m_Line.sPICK_FLG) && checked == false) {
            txtInput.setText("");
            ControlUtil.editTextGetFocus(txtUOM_QTY);
            return;
        }

        // The new task maps a checked box to "Y" and an unchecked box to "N".
        if (modifyPICK_FLGAsyncTask != null) {
            modifyPICK_FLGAsyncTask.cancel(true);
        }
        modifyPICK_FLGAsyncTask = new ModifyPICK_FLGAsyncTask(checked);
        modifyPICK_FLGAsyncTask.execute();
    }

    /**
     * Saves the remark exactly as typed, without trimming. Unchanged text returns focus to the
     * scan field without a request. A null stored remark never equals the text, so in that case
     * even an empty remark is sent.
     */
    private void modifyREMARK() {
        EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        EditText txtREMARK = (EditText) getActivity().findViewById(R.id.txtREMARK);

        if (bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }
        String remark = txtREMARK.getText().toString();
        if (remark.equals(bill.m_Line.sREMARK)) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        if (modifyRemarkAsyncTask != null) {
            modifyRemarkAsyncTask.cancel(true);
        }
        modifyRemarkAsyncTask = new ModifyRemarkAsyncTask(remark);
        modifyRemarkAsyncTask.execute();
    }

    /**
     * Asks bill which state the document is in before completing. Result 1 blocks completion with
     * a notice. Results 0, 2, 3 and 4 each choose their own confirmation text, and any other value
     * falls back to the plain one; result 3, for example, asks about a quantity mismatch. Yes
     * moves on to complete2, while No only closes the dialog.
     */
    private void complete() {
        String msgTitle = getString(R.string.string_information);
        String msgButton = getString(R.string.string_ok);
        int checkResult = bill.fCompleteCheck2();
        if (checkResult == 1) {
            String message = getString(R.string.string_message_no_item_picked);
            new AlertDialog.Builder(getActivity()).setTitle(msgTitle)
                    .setMessage(message).setIcon(R.drawable.info)
                    .setPositiveButton(msgButton, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create().show();
        } else {
            String message = (checkResult == 0 ? getString(R.string.string_message_want_complete)
                    : (checkResult == 2 ? getString(R.string.string_message_no_pick_want_complete)
                    : (checkResult == 3 ? getString(R.string.string_message_no_match_want_complete)
                    : (checkResult == 4 ? getString(R.string.string_message_no_pick_match_want_complete)
                    : getString(R.string.string_message_want_complete)))));
            String msgButtonYes = getString(R.string.string_yes);
            String msgButtonNo = getString(R.string.string_no);
            new AlertDialog.Builder(getActivity()).setTitle(msgTitle)
                    .setMessage(message)
                    .setIcon(R.drawable.question)
                    .setPositiveButton(msgButtonYes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            complete2();
                        }
                    }).setNegativeButton(msgButtonNo, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create().show();
        }
    }
    /**
     * Asks for a document date, defaulting to today, before starting the completion request.
     * Cancelling the picker sends nothing.
     */
    private void complete2() {
        Calendar cal = Calendar.getInstance();
        DatePickerDialog dpg = new DatePickerDialog(getActivity(),
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view,
                                          int year, int monthOfYear, int dayOfMonth) {
                        // DatePicker months are 0-based. Choosing March 5 gives monthOfYear 2, so
                        // getDateStr receives the year, 3 and 5.
                        String sDate = EpbFunction.getDateStr(year, monthOfYear + 1, dayOfMonth);
                        if (completeAsyncTask != null) {
                            completeAsyncTask.cancel(true);
                        }
                        // The task gets the current bill and the chosen date, which it sends as
                        // ref1.
                        completeAsyncTask = new CompleteAsyncTask(bill, sDate);
                        completeAsyncTask.execute();
                    }
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        dpg.show();
    }

    /**
     * Undo runs only after the user answers yes in the confirmation; a task still held in the
     * field is cancelled first.
     */
    private void undo() {
        String msgTitle = getString(R.string.string_information);
        String message = getString(R.string.string_message_want_undo);
        String msgButtonYes = getString(R.string.string_yes);
        String msgButtonNo = getString(R.string.string_no);
        new AlertDialog.Builder(getActivity()).setTitle(msgTitle)
                .setMessage(message).setIcon(R.drawable.question)
                .setPositiveButton(msgButtonYes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (undoAsyncTask != null) {
                            undoAsyncTask.cancel(true);
                        }
                        undoAsyncTask = new UndoAsyncTask(bill);
                        undoAsyncTask.execute();
                    }
                }).setNegativeButton(msgButtonNo, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }

    /**
     * Shows msg in a StringFragment in place of this screen, with Back returning here.
     */
    private void showString(String msg) {
        StringFragment stringFragment = StringFragment.newInstance(
                epbApplication, msg);
        FragmentTransaction transaction = getActivity().getFragmentManager()
                .beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.autongrpoActivityRelativeLayout,
                stringFragment, "stringFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Sends a replacement quantity for the current line. The SQL comes from
     * bill.startModifyUOM_QTY, and bill.completeModifyUOM_QTY is called only after the server
     * answers "S".
     */
    private class ModifyQtyAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final BigDecimal dUOM_QTY;

        private ModifyQtyAsyncTask(BigDecimal dUOM_QTY) {
            this.dUOM_QTY = dUOM_QTY;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... arg0) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "execute";
                String sql = bill.startModifyUOM_QTY(this.dUOM_QTY);

                JSONObject jsonRequest = new JSONObject();

                JSONObject jsonObject = new JSONObject();
                // The request body has the shape {"data":{"sql":...}} and is posted to the base
                // URL followed by "execute".
                jsonObject.put("sql", sql);
                jsonRequest.put("data", jsonObject);

                String responseC = HttpClient.invoke(url,
                        jsonRequest.toString());
                if (responseC == null || "".equals(responseC)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = "No get return value";
                    return epbReturnObject;
                }

                // getString throws when "status" or "message" is missing from the reply. The catch
                // below turns that into an "F" result carrying the exception's message.
                JSONObject executeResult = new JSONObject(responseC);
                String executeStatus = EpbFunction.getString(executeResult
                        .getString("status"));
                String executeMessage = EpbFunction.getString(executeResult
                        .getString("message"));
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = executeStatus;
                epbReturnObject.message = executeMessage;
                // The whole parsed reply is kept in object for callers that need more than the
                // status and message.
                epbReturnObject.object = executeResult;
                return epbReturnObject;
            } catch (Throwable e) {
                String msg = e.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = msg;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            // Shows the progress dialog and disables the controls before the request starts on the
            // worker thread.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            EditText txtUOM_QTY = null;
            try {
                // Back on the UI thread, the progress dialog is dismissed first so it closes on
                // every branch. Any status other than "S" is shown as a toast, and focus is left
                // in the quantity field for another try.
                ProgressDialogUtil.dismissProgressDialog();

                txtUOM_QTY = (EditText) getActivity().findViewById(R.id.txtUOM_QTY);

                String status = result.status;
                if (!"S".equals(status)) {
                    Toast.makeText(getActivity(), result.message,
                            Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtUOM_QTY);
                } else if (bill.completeModifyUOM_QTY()) {
                    showInfo(null);
                    ControlUtil.editTextGetFocus((EditText) getActivity()
                            .findViewById(R.id.txtInput));
                } else {
                    String message = "Change Qty error";
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG)
                            .show();
                    ControlUtil.editTextGetFocus(txtUOM_QTY);
                }
            } catch (Exception ex) {
                // The dismiss is repeated in case the exception came before the first one.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                if (txtUOM_QTY != null) {
                    ControlUtil.editTextGetFocus(txtUOM_QTY);
                }
            } finally {
                // Runs on every path, so the controls are never left disabled after this task
                // ends.
                setEnablement(true);
            }
        }
    }

    /**
     * Follows the same request pattern as ModifyQtyAsyncTask, but for the remark. The SQL comes
     * from bill.startModifyREMARK, and bill.completeModifyREMARK runs only on "S".
     */
    private class ModifyRemarkAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String remark;

        private ModifyRemarkAsyncTask(String remark) {
            this.remark = remark;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... arg0) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "execute";
                // The remark captured when the task was made is the text sent, even if the field
                // changes while the request runs.
                String sql = bill.startModifyREMARK(this.remark);

                JSONObject jsonRequest = new JSONObject();

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("sql", sql);
                jsonRequest.put("data", jsonObject);

                String responseC = HttpClient.invoke(url,
                        jsonRequest.toString());
                if (responseC == null || "".equals(responseC)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = "No get return value";
                    return epbReturnObject;
                }

                JSONObject executeResult = new JSONObject(responseC);
                String executeStatus = EpbFunction.getString(executeResult
                        .getString("status"));
                String executeMessage = EpbFunction.getString(executeResult
                        .getString("message"));
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = executeStatus;
                epbReturnObject.message = executeMessage;
                epbReturnObject.object = executeResult;
                return epbReturnObject;
            } catch (Throwable e) {
                String msg = e.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = msg;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            EditText txtREMARK = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();

                txtREMARK = (EditText) getActivity().findViewById(R.id.txtREMARK);

                String status = result.status;
                // On failure, focus stays in the remark field so that Enter can retry.
                if (!"S".equals(status)) {
                    Toast.makeText(getActivity(), result.message,
                            Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtREMARK);
                } else if (bill.completeModifyREMARK()) {
                    showInfo(null);
                    ControlUtil.editTextGetFocus((EditText) getActivity()
                            .findViewById(R.id.txtInput));
                } else {
                    String message = "Save Remark error";
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG)
                            .show();
                    ControlUtil.editTextGetFocus(txtREMARK);
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                if (txtREMARK != null) {
                    ControlUtil.editTextGetFocus(txtREMARK);
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Sends the pick flag of the current line as "Y" or "N" through bill.startModifyPICK_FLG, and
     * applies it with completeModifyPICK_FLG on "S".
     */
    private class ModifyPICK_FLGAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sPICK_FLG;

        private ModifyPICK_FLGAsyncTask(boolean checked) {
            if (checked) {
                sPICK_FLG = "Y";
            } else {
                sPICK_FLG = "N";
            }
        }

        @Override
        protected EpbReturnObject doInBackground(Void... arg0) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "execute";
                // bill.m_Line is read on the worker thread when the task runs, and the same m_Line
                // is passed again when the change is applied.
                String sql = bill.startModifyPICK_FLG(bill.m_Line, sPICK_FLG);

                JSONObject jsonRequest = new JSONObject();

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("sql", sql);
                jsonRequest.put("data", jsonObject);

                String responseC = HttpClient.invoke(url,
                        jsonRequest.toString());
                if (responseC == null || "".equals(responseC)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    // Here the empty-reply message is a resource string, unlike the fixed text
                    // used by the quantity and remark tasks.
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }

                JSONObject executeResult = new JSONObject(responseC);
                String executeStatus = EpbFunction.getString(executeResult
                        .getString("status"));
                String executeMessage = EpbFunction.getString(executeResult
                        .getString("message"));
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = executeStatus;
                epbReturnObject.message = executeMessage;
                epbReturnObject.object = executeResult;
                return epbReturnObject;
            } catch (Throwable e) {
                String msg = e.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = msg;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            EditText txtInput = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();

                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                String status = result.status;
                // The click has already toggled the box, so on failure showInfo sets it back to
                // the stored flag. A success also redraws, so the colour follows the new flag.
                if (!"S".equals(status)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    showInfo(null);
                    ControlUtil.editTextGetFocus(txtInput);
                } else {
                    boolean res = bill.completeModifyPICK_FLG(bill.m_Line);
                    showInfo(null);
                    // txtInput is cleared only when bill applied the change; otherwise a
                    // save-failure toast is shown.
                    if (res) {
                        txtInput.setText("");
                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        String message = getString(R.string.string_message_save_failure);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                if (txtInput != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Sends a new quantity for the current line together with pick flag "Y"; both lookup paths use
     * it. The request also carries the application's charset, which the other requests do not.
     */
    private class ModifyUOM_QTY_PICK_FLGAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final BigDecimal dUOM_QTY;
        // 1: scanned into txtInput, 2: typed into the separate input fields
        private final int inputType;

        private ModifyUOM_QTY_PICK_FLGAsyncTask(int inputType, BigDecimal dUOM_QTY) {
            this.dUOM_QTY = dUOM_QTY;
            this.inputType = inputType;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... arg0) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "execute";
                // The quantity passed in is the new total worked out by the caller, not the
                // scanned or typed amount.
                String sql = bill.startModifyUOM_QTY_PICK_FLG("Y", this.dUOM_QTY);

                JSONObject jsonRequest = new JSONObject();

                JSONObject jsonObject1 = new JSONObject();
                jsonObject1.put("charset", epbApplication.charset);
                jsonObject1.put("sql", sql);
                jsonRequest.put("data", jsonObject1);

                String responseC = HttpClient.invoke(url, jsonRequest.toString());
                if (responseC == null || "".equals(responseC)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }

                JSONObject executeResult = new JSONObject(responseC);
                String executeStatus = EpbFunction.getString(executeResult.getString("status"));
                String executeMessage = EpbFunction.getString(executeResult.getString("message"));
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = executeStatus;
                epbReturnObject.message = executeMessage;
                epbReturnObject.object = executeResult;
                return epbReturnObject;
            } catch (Throwable e) {
                String msg = e.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = msg;
                return epbReturnObject;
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

                EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                EditText txtInputSTK_ID = (EditText) getActivity().findViewById(R.id.txtInputSTK_ID);
                EditText txtInputBATCH_ID1 = (EditText) getActivity().findViewById(R.id.txtInputBATCH_ID1);
                EditText txtInputBATCH_ID2 = (EditText) getActivity().findViewById(R.id.txtInputBATCH_ID2);
                EditText txtInputUOM_QTY = (EditText) getActivity().findViewById(R.id.txtInputUOM_QTY);
                EditText txtUOM_QTY = (EditText) getActivity().findViewById(R.id.txtUOM_QTY);

                String status = result.status;
                // A success here needs both the server's "S" and bill accepting the change; only
                // then are the inputs cleared.
                if ("S".equals(status)) {
                    if (bill.completeModifyUOM_QTY_PICK_FLG()) {
                        showInfo(null);
                        // Type 1 clears the scan field. Type 2 clears all four manual fields and
                        // returns to the stock id field for the next item. The clears are posted,
                        // so they run after this method and after the focus call that follows.
                        if (inputType == 1) {
                            final EditText innerTxtInput = txtInput;
                            innerTxtInput.post(new Runnable() {
                                @Override
                                public void run() {
                                    innerTxtInput.setText("");
                                }
                            });
                            ControlUtil.editTextGetFocus(txtInput);
                        } else {
                            final EditText innerTxtInputSTK_ID = txtInputSTK_ID;
                            innerTxtInputSTK_ID.post(new Runnable() {
                                @Override
                                public void run() {
                                    innerTxtInputSTK_ID.setText("");
                                }
                            });
                            final EditText innerTxtInputBATCH_ID1 = txtInputBATCH_ID1;
                            innerTxtInputBATCH_ID1.post(new Runnable() {
                                @Override
                                public void run() {
                                    innerTxtInputBATCH_ID1.setText("");
                                }
                            });
                            final EditText innerTxtInputBATCH_ID2 = txtInputBATCH_ID2;
                            innerTxtInputBATCH_ID2.post(new Runnable() {
                                @Override
                                public void run() {
                                    innerTxtInputBATCH_ID2.setText("");
                                }
                            });
                            final EditText innerTxtInputUOM_QTY = txtInputUOM_QTY;
                            innerTxtInputUOM_QTY.post(new Runnable() {
                                @Override
                                public void run() {
                                    innerTxtInputUOM_QTY.setText("");
                                }
                            });
                            ControlUtil.editTextGetFocus(txtInputSTK_ID);
                        }
                    } else {
                        // The server accepted the change but bill did not apply it. The inputs
                        // keep their text, and focus returns to the field for this input type.
                        String msgTitle = getString(R.string.string_information);
                        String message = getString(R.string.string_message_save_failure);
                        String msgButton = getString(R.string.string_ok);
                        new AlertDialog.Builder(getActivity())
                                .setTitle(msgTitle).setMessage(message)
                                .setIcon(R.drawable.info)
                                .setPositiveButton(msgButton,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        }).create().show();
                        if (inputType == 1) {
                            ControlUtil.editTextGetFocus(txtInput);
                        } else {
                            ControlUtil.editTextGetFocus(txtInputSTK_ID);
                        }
                    }
                } else {
                    // The server refused the change or gave no reply. Its message is shown, and
                    // the inputs keep their text for another try.
                    String msgTitle = getString(R.string.string_information);
                    String message = result.message;
                    String msgButton = getString(R.string.string_ok);
                    new AlertDialog.Builder(getActivity())
                            .setTitle(msgTitle).setMessage(message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(msgButton,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    }).create().show();
                    if (inputType == 1) {
                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        ControlUtil.editTextGetFocus(txtInputSTK_ID);
                    }
                }
            } catch (Exception ex) {
                // The catch looks the field up again, because the locals declared inside the try
                // are out of scope here.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                if (inputType == 1) {
                    EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                    if (txtInput != null) {
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                } else {
                    EditText txtInputSTK_ID = (EditText) getActivity().findViewById(R.id.txtInputSTK_ID);
                    if (txtInputSTK_ID != null) {
                        ControlUtil.editTextGetFocus(txtInputSTK_ID);
                    }
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Completes the whole document on the server through the completeHH7B endpoint. It sends the
     * rec key, app code, user id and chosen date (as ref1) under the type COMPLETE_HH7GRPOAUTON.
     */
    private class CompleteAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final HH7_MAS hh7MasBill;
        private final String sDate;

        /**
         * The bill is taken in the constructor, so the request uses the document that was current
         * when the date was chosen.
         */
        private CompleteAsyncTask(HH7_MAS hh7MasBill, String sDate) {
            this.hh7MasBill = hh7MasBill;
            this.sDate = sDate;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... arg0) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "completeHH7B";

                JSONObject jsonRequest = new JSONObject();

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("type", "COMPLETE_HH7GRPOAUTON");
                jsonObject.put("recKey", hh7MasBill.sREC_KEY);
                jsonObject.put("appCode", hh7MasBill.sAPP_CODE);
                jsonObject.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                jsonObject.put("ref1", sDate);
                jsonRequest.put("data", jsonObject);

                String responseC = HttpClient.invoke(url,
                        jsonRequest.toString());
                if (responseC == null || "".equals(responseC)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = "No get return value";
                    return epbReturnObject;
                }

                JSONObject executeResult = new JSONObject(responseC);
                String executeStatus = EpbFunction.getString(executeResult
                        .getString("status"));
                String executeMessage = EpbFunction.getString(executeResult
                        .getString("message"));
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = executeStatus;
                epbReturnObject.message = executeMessage;
                epbReturnObject.object = executeResult;
                return epbReturnObject;
            } catch (Throwable e) {
                String msg = e.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = msg;
                return epbReturnObject;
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
                final EditText input = (EditText) getActivity().findViewById(
                        R.id.txtInput);

                String status = result.status;
                // On failure the server's message is shown and OK returns focus to the scan field;
                // the screen stays open.
                if (!"S".equals(status)) {
                    String msgTitle = getString(R.string.string_information);
                    String message = result.message;
                    new AlertDialog.Builder(getActivity())
                            .setTitle(msgTitle).setMessage(message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ControlUtil.editTextGetFocus(input);
                                        }
                                    }).create().show();
                } else {
                    // On success the reply must contain a "data" object; getJSONObject throws if
                    // it is missing, which lands in the catch below. docId is optional, and when
                    // present it is added to the success text.
                    JSONObject executeResult = (JSONObject) result.object;
                    JSONObject resultData = executeResult.getJSONObject("data");
                    String docId = resultData.optString("docId", "");
                    if (docId == null || "".equals(docId)) {
                        String msgTitle = getString(R.string.string_information);
                        String message = getString(R.string.string_success);
                        new AlertDialog.Builder(getActivity())
                                .setTitle(msgTitle).setMessage(message)
                                .setIcon(R.drawable.info)
                                .setPositiveButton("OK",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // OK pops the back stack, leaving this screen once
                                                // the document is complete.
                                                getActivity().getFragmentManager().popBackStack();
                                            }
                                        }).create().show();
                    } else {
                        String message = getString(R.string.string_success) + ","
                                + getString(R.string.string_doc_id) + ":" + docId;
                        String msgTitle = getString(R.string.string_information);
                        new AlertDialog.Builder(getActivity())
                                .setTitle(msgTitle).setMessage(message)
                                .setIcon(R.drawable.info)
                                .setPositiveButton("OK",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                getActivity().getFragmentManager().popBackStack();
                                            }
                                        }).create().show();
                    }
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                EditText input = (EditText) getActivity().findViewById(R.id.txtInput);
                if (input != null) {
                    ControlUtil.editTextGetFocus(input);
                }
            } finally {
                // Re-enables the controls on every path, including after a success that is about
                // to leave the screen.
                setEnablement(true);
            }
        }
    }

    /**
     * Reverses the document on the server through the completeHH7 endpoint with type UNDO_HH7MAS.
     * Unlike completion, it also sends the bill's HH type.
     */
    private class UndoAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final HH7_MAS hh7MasBill;

        private UndoAsyncTask(HH7_MAS hh7MasBill) {
            this.hh7MasBill = hh7MasBill;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... arg0) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "completeHH7";

                JSONObject jsonRequest = new JSONObject();

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("type", "UNDO_HH7MAS");
                jsonObject.put("recKey", hh7MasBill.sREC_KEY);
                jsonObject.put("hhType", hh7MasBill.sHH_TYPE);
                jsonObject.put("appCode", hh7MasBill.sAPP_CODE);
                jsonObject.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                jsonRequest.put("data", jsonObject);

                String responseC = HttpClient.invoke(url, jsonRequest.toString());
                if (responseC == null || "".equals(responseC)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = "No get return value";
                    return epbReturnObject;
                }

                JSONObject executeResult = new JSONObject(responseC);
                String executeStatus = EpbFunction.getString(executeResult.getString("status"));
                String executeMessage = EpbFunction.getString(executeResult.getString("message"));
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = executeStatus;
                epbReturnObject.message = executeMessage;
                epbReturnObject.object = executeResult;
                return epbReturnObject;
            } catch (Throwable e) {
                String msg = e.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = msg;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            EditText input = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();

                input = (EditText) getActivity().findViewById(R.id.txtInput);

                String status = result.status;
                // On failure the screen is redrawn from bill, and focus returns to the scan field.
                if (!"S".equals(status)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    showInfo(null);
                    ControlUtil.editTextGetFocus(input);
                } else {
                    // On success a toast is shown and the screen is left at once through the back
                    // stack.
                    Toast.makeText(getActivity(), "Success", Toast.LENGTH_LONG).show();
                    FragmentManager mgr = getActivity().getFragmentManager();
                    mgr.popBackStack();
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                if (input != null) {
                    ControlUtil.editTextGetFocus(input);
                }
            } finally {
                setEnablement(true);
            }
        }
    }


}
