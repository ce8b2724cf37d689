/*
 * Lets an operator review and correct the lines of a putaway bill held in an HH_PUTAWAY_BUF. The
 * screen shows the bill's current line, steps through its lines, and takes scanned or typed input
 * that bill.findTO_BIN_ID uses to select a line. It can also change the line's quantity, delete
 * the line, or clear every line. Each server change has two steps: a bill.startX method builds an
 * SQL string, and a background task posts it to the configured "execute" endpoint. Only after an
 * "S" reply does the matching bill.completeX apply the change locally, after which showInfo
 * redraws the fields. A shared running flag allows only one delete, clear or quantity change at a
 * time: it is set before the dialog or task starts and cleared on every exit path.
 */
package com.bririren.epb_handheld.putaway;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.bririren.epb_handheld.epbapp.EpbApplication;
import com.bririren.epb_handheld.lov.StringFragment;

import java.math.BigDecimal;

import org.json.JSONObject;

public class PutawayEditFragment extends Fragment implements View.OnClickListener {

    /**
     * Bundle key under which onSaveInstanceState stores the serialized bill and onCreate reads it
     * back after recreation.
     */
    private static final String KEY_BILL = "BILL";
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private static final int DEFECT_QTY = 2;
    private static final int DAMAGE_QTY = 3;
    private static final int SHORTAGE_QTY = 4;
    private static final int EXCESS_QTY = 5;
    private static final int INVESTIGATION_QTY = 6;
    private static final int OTHER_QTY = 7;

    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    private EpbApplication epbApplication;
    private String mParam1;
    private String mParam2;
    public boolean bSCAN_FLG = false;
    public String sWH_ID = "";
    /**
     * The buffer that owns the line list (m_Line_List), the current line (m_Line) and the
     * item-level fields shown on screen. Navigation methods check it for null, but delete, clear,
     * findTO_BIN_ID and modify_QTY assume it is non-null.
     */
    private HH_PUTAWAY_BUF bill = null;
    /**
     * Busy flag shared by delete, clear and modify_QTY. Each sets it before showing a dialog or
     * starting a task, and each resets it on refusal, cancellation, validation failure or in the
     * task's finally block, so a second request is ignored while one is pending.
     */
    private boolean running = false;
    private boolean m_firstTime = true;

    /**
     * Latest task of each kind. Starting a new one cancels the previous reference before replacing
     * it, so each field holds only the newest task.
     */
    private ModifyQtyAsyncTask modifyQtyAsyncTask = null;
    private DeleteAsyncTask deleteAsyncTask = null;
    private ClearAsyncTask clearAsyncTask = null;

    private OnFragmentInteractionListener mListener;

    public PutawayEditFragment() {
    }

    /**
     * The values are assigned straight to fields and the arguments Bundle stays empty. After the
     * system recreates the fragment, only bill (from saved state) and epbApplication (from the
     * activity) are restored; sAPP_CODE, sHH_TYPE and sWH_ID fall back to their "" defaults.
     */
    public static PutawayEditFragment newInstance(String sAPP_CODE, String sHH_TYPE, EpbApplication epbApplication, String sWH_ID, HH_PUTAWAY_BUF bill) {
        PutawayEditFragment fragment = new PutawayEditFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;
        fragment.epbApplication = epbApplication;
        fragment.bill = bill;
        fragment.sWH_ID = sWH_ID;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only on recreation. It restores the serialized bill and takes the application
        // object by casting the activity's Application to EpbApplication, which must hold for the
        // cast to succeed.
        if (savedInstanceState != null) {
            bill = (HH_PUTAWAY_BUF) savedInstanceState.getSerializable(KEY_BILL);
            epbApplication = (EpbApplication) getActivity().getApplication();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The input field is the scan target. Both an editor-action listener (soft keyboard
        // Send/Done) and a key listener (hardware Enter) send confirmation to findTO_BIN_ID.
        View view = inflater.inflate(R.layout.putaway_fragment_edit, container, false);
        final EditText txtInput = (EditText) view.findViewById(R.id.txtInput);
        txtInput.setSelectAllOnFocus(true);
        txtInput.requestFocus();
        txtInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Key events are accepted only on ACTION_UP, so one Enter press runs the lookup
                // once instead of on both key down and key up.
                if (actionId == EditorInfo.IME_ACTION_SEND ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null
                                && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                                && KeyEvent.ACTION_UP == event.getAction())) {
                    findTO_BIN_ID();
                    return true;
                }
                return false;
            }

        });
        // Covers Enter delivered as a raw key event, which the editor-action path may not receive;
        // returning true consumes it so no newline reaches the field.
        txtInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View vv, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    findTO_BIN_ID();
                    return true;
                }
                return false;
            }
        });

        // These fields are display-only; showInfo is the only code that fills them.
        ControlUtil.setEditTextEnable((EditText) view.findViewById(R.id.txtPLU_ID), false);
        ControlUtil.setEditTextEnable((EditText) view.findViewById(R.id.txtSTK_ID), false);
        EditText txtNAME = (EditText) view.findViewById(R.id.txtNAME);
        ControlUtil.setEditTextEnable(txtNAME, false);
        txtNAME.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Quantity is the only editable detail field. Selecting all on focus lets a new count
        // overwrite the old one, and Enter or Done submits it through modify_QTY.
        EditText txtSTK_QTY = (EditText) view.findViewById(R.id.txtSTK_QTY);
        txtSTK_QTY.setSelectAllOnFocus(true);
        txtSTK_QTY.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null
                                && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                                && KeyEvent.ACTION_UP == event.getAction())) {
                    modify_QTY();
                    return true;
                }
                return false;
            }

        });
        txtSTK_QTY.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View vv, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    modify_QTY();
                    return true;
                }
                return false;
            }
        });

        // Target bin, default bin, source quantity and unit are likewise display-only.
        ControlUtil.setEditTextEnable((EditText) view.findViewById(R.id.txtTO_BIN_ID), false);
        ControlUtil.setEditTextEnable((EditText) view.findViewById(R.id.txtDEF_BIN_ID), false);
        ControlUtil.setEditTextEnable((EditText) view.findViewById(R.id.txtSRC_STK_QTY), false);
        ControlUtil.setEditTextEnable((EditText) view.findViewById(R.id.txtUOM_ID), false);

        // Every navigation and action button uses this fragment as its listener, and onClick
        // dispatches on the view id.
        Button btnFirst = (Button) view.findViewById(R.id.btnFirst);
        btnFirst.setOnClickListener(this);
        Button btnPrevious = (Button) view.findViewById(R.id.btnPrevious);
        btnPrevious.setOnClickListener(this);
        Button btnNext = (Button) view.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(this);
        Button btnLast = (Button) view.findViewById(R.id.btnLast);
        btnLast.setOnClickListener(this);
        Button btnClear = (Button) view.findViewById(R.id.btnClear);
        btnClear.setOnClickListener(this);
        Button btnDelete = (Button) view.findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(this);
        Button btnDetail = (Button) view.findViewById(R.id.btnDetail);
        btnDetail.setOnClickListener(this);
        Button btnBack = (Button) view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        // The freshly inflated view is passed in because it is not yet attached to the activity,
        // so an activity-wide findViewById would not find these fields yet.
        showInfo(view);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the bill is saved. putSerializable requires HH_PUTAWAY_BUF to be Serializable, and
        // onCreate casts it back on restore.
        outState.putSerializable(KEY_BILL, bill);
    }

    /**
     * Forwards a Uri to the host while attached; after onDetach mListener is null and the call
     * does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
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

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnFirst) {
            this.first();
        } else if (id == R.id.btnPrevious) {
            this.previous();
        } else if (id == R.id.btnNext) {
            this.next();
        } else if (id == R.id.btnLast) {
            this.last();
        } else if (id == R.id.btnDelete) {
            this.delete();
        } else if (id == R.id.btnClear) {
            this.clear();
        } else if (id == R.id.btnDetail) {
            this.detail();
        } else if (id == R.id.btnBack) {
            this.back();
        }
    }

    private void back() {
        // Pops the fragment back stack, returning to whatever screen added this fragment.
        getActivity().getFragmentManager().popBackStack();
    }

    /**
     * The four navigation methods move the bill's current line and then call showInfo(null), which
     * finds the fields through the activity because the view is already attached.
     */
    private void first() {
        if (this.bill != null) {
            this.bill.fDetail_GetDtl_First();
            this.showInfo(null);
        }
    }

    private void previous() {
        if (this.bill != null) {
            this.bill.fDetail_GetDtl_Previous();
            this.showInfo(null);
        }
    }

    private void next() {
        if (this.bill != null) {
            this.bill.fDetail_GetDtl_Next();
            this.showInfo(null);
        }
    }

    private void last() {
        if (this.bill != null) {
            this.bill.fDetail_GetDtl_Last();
            this.showInfo(null);
        }
    }

    private void delete() {
        // Delete acts only on a current line. If no line is selected the button does nothing and
        // running stays untouched.
        if (this.bill.m_Line == null) {
            return;
        }
        // Ignores the click while another dialog or task holds the flag. Pressing No or cancelling
        // the dialog resets it; Yes leaves it set until DeleteAsyncTask's onPostExecute clears it.
        if (this.running)
            return;
        this.running = true;
        String sTitle = this.getString(R.string.string_information);
        String sYes = this.getString(R.string.string_yes);
        String sNo = this.getString(R.string.string_no);
        String sMessage = this.getString(R.string.string_message_want_delete);
        new AlertDialog.Builder(this.getActivity())
                .setTitle(sTitle)
                .setMessage(sMessage)
                .setIcon(R.drawable.question)
                .setPositiveButton(sYes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // The confirmed delete runs off the UI thread; any earlier task reference
                        // is cancelled first.
                        if (PutawayEditFragment.this.deleteAsyncTask != null) {
                            PutawayEditFragment.this.deleteAsyncTask.cancel(true);
                        }
                        PutawayEditFragment.this.deleteAsyncTask = new DeleteAsyncTask();
                        PutawayEditFragment.this.deleteAsyncTask.execute();
                    }
                })
                .setNegativeButton(sNo, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                        PutawayEditFragment.this.running = false;
                    }

                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface arg0) {
                        PutawayEditFragment.this.running = false;
                    }

                }).create().show();
    }

    private void clear() {
        // Clear needs at least one line in the list. After that it follows the same confirm,
        // busy-flag and task pattern as delete, using ClearAsyncTask.
        if (this.bill.m_Line_List.size() <= 0) {
            return;
        }
        if (this.running)
            return;
        this.running = true;
        String sTitle = this.getString(R.string.string_information);
        String sYes = this.getString(R.string.string_yes);
        String sNo = this.getString(R.string.string_no);
        String sMessage = this.getString(R.string.string_message_want_clear);
        new AlertDialog.Builder(this.getActivity())
                .setTitle(sTitle)
                .setMessage(sMessage)
                .setIcon(R.drawable.question)
                .setPositiveButton(sYes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        if (PutawayEditFragment.this.clearAsyncTask != null) {
                            PutawayEditFragment.this.clearAsyncTask.cancel(true);
                        }
                        PutawayEditFragment.this.clearAsyncTask = new ClearAsyncTask();
                        PutawayEditFragment.this.clearAsyncTask.execute();
                    }
                })
                .setNegativeButton(sNo, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                        PutawayEditFragment.this.running = false;
                    }

                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface arg0) {
                        PutawayEditFragment.this.running = false;
                    }

                }).create().show();
    }

    private void detail() {
    }

    /**
     * Works in two passes. First it posts a blank setText for every field, then, if a current line
     * exists, it posts the real values. Runnables posted to one view run in order, so the values
     * override the blanks. Each runnable reads the bill when it runs rather than when it is
     * posted.
     */
    private void showInfo(View view) {
        TextView lblINDEX;
        EditText txtPLU_ID;
        EditText txtSTK_ID;
        EditText txtNAME;
        EditText txtSTK_QTY;
        EditText txtUOM_ID;
        EditText txtSRC_STK_QTY;
        EditText txtDEF_BIN_ID;
        EditText txtTO_BIN_ID;

        // A non-null view is passed only from onCreateView; every later call passes null and the
        // fields are found through the activity.
        if (view != null) {
            lblINDEX = (TextView) view.findViewById(R.id.lblINDEX);
            txtPLU_ID = (EditText) view.findViewById(R.id.txtPLU_ID);
            txtSTK_ID = (EditText) view.findViewById(R.id.txtSTK_ID);
            txtNAME = (EditText) view.findViewById(R.id.txtNAME);
            txtSTK_QTY = (EditText) view.findViewById(R.id.txtSTK_QTY);
            txtUOM_ID = (EditText) view.findViewById(R.id.txtUOM_ID);
            txtSRC_STK_QTY = (EditText) view.findViewById(R.id.txtSRC_STK_QTY);
            txtDEF_BIN_ID = (EditText) view.findViewById(R.id.txtDEF_BIN_ID);
            txtTO_BIN_ID = (EditText) view.findViewById(R.id.txtTO_BIN_ID);
        } else {
            lblINDEX = (TextView) this.getActivity().findViewById(R.id.lblINDEX);
            txtPLU_ID = (EditText) this.getActivity().findViewById(R.id.txtPLU_ID);
            txtSTK_ID = (EditText) this.getActivity().findViewById(R.id.txtSTK_ID);
            txtNAME = (EditText) this.getActivity().findViewById(R.id.txtNAME);
            txtSTK_QTY = (EditText) this.getActivity().findViewById(R.id.txtSTK_QTY);
            txtUOM_ID = (EditText) this.getActivity().findViewById(R.id.txtUOM_ID);
            txtSRC_STK_QTY = (EditText) this.getActivity().findViewById(R.id.txtSRC_STK_QTY);
            txtDEF_BIN_ID = (EditText) this.getActivity().findViewById(R.id.txtDEF_BIN_ID);
            txtTO_BIN_ID = (EditText) this.getActivity().findViewById(R.id.txtTO_BIN_ID);
        }
        // Returns quietly when the layout is no longer in the activity. Only txtSTK_ID is checked;
        // the other fields are assumed present whenever it is.
        if (txtSTK_ID == null) {
            return;
        }

        // The index label is set directly rather than posted, so it updates immediately.
        lblINDEX.setText("");
        final EditText txtPLU_ID_Input = txtPLU_ID;
        txtPLU_ID.post(new Runnable() {
            @Override
            public void run() {
                txtPLU_ID_Input.setText("");
            }
        });
        final EditText txtSTK_ID_Input = txtSTK_ID;
        txtSTK_ID.post(new Runnable() {
            @Override
            public void run() {
                txtSTK_ID_Input.setText("");
            }
        });
        final EditText txtNAME_Input = txtNAME;
        txtNAME.post(new Runnable() {
            @Override
            public void run() {
                txtNAME_Input.setText("");
            }
        });
        final EditText txtSTK_QTY_Input = txtSTK_QTY;
        txtSTK_QTY.post(new Runnable() {
            @Override
            public void run() {
                txtSTK_QTY_Input.setText("");
            }
        });
        final EditText txtUOM_ID_Input = txtUOM_ID;
        txtUOM_ID.post(new Runnable() {
            @Override
            public void run() {
                txtUOM_ID_Input.setText("");
            }
        });
        final EditText txtSRC_STK_QTY_Input = txtSRC_STK_QTY;
        txtSRC_STK_QTY.post(new Runnable() {
            @Override
            public void run() {
                txtSRC_STK_QTY_Input.setText("");
            }
        });
        final EditText txtDEF_BIN_ID_Input = txtDEF_BIN_ID;
        txtDEF_BIN_ID.post(new Runnable() {
            @Override
            public void run() {
                txtDEF_BIN_ID_Input.setText("");
            }
        });
        final EditText txtTO_BIN_ID_INPUT = txtTO_BIN_ID;
        txtTO_BIN_ID.post(new Runnable() {
            @Override
            public void run() {
                txtTO_BIN_ID_INPUT.setText("");
            }
        });

        // Shows position over count using indexOf plus one. For example, the third of five lines
        // shows "3/5". With no current line, indexOf returns -1 and the label reads "0/5".
        if (this.bill != null)
            lblINDEX.setText((this.bill.m_Line_List.indexOf(this.bill.m_Line) + 1)
                    + "/" + this.bill.m_Line_List.size());
        if (this.bill != null && this.bill.m_Line != null) {
            final EditText txtPLU_ID_FINAL = txtPLU_ID;
            txtPLU_ID.post(new Runnable() {
                @Override
                public void run() {
                    // PLU, stock id, name, unit, default bin and the source/left quantities come
                    // from item-level fields on the bill itself; only the quantity and target bin
                    // come from the current line.
                    txtPLU_ID_FINAL.setText(PutawayEditFragment.this.bill.sPLU_ID);
                }
            });
            final EditText txtSTK_ID_FINAL = txtSTK_ID;
            txtSTK_ID.post(new Runnable() {
                @Override
                public void run() {
                    txtSTK_ID_FINAL.setText(PutawayEditFragment.this.bill.sSTK_ID);
                }
            });
            final EditText txtNAME_FINAL = txtNAME;
            txtNAME.post(new Runnable() {
                @Override
                public void run() {
                    txtNAME_FINAL.setText(PutawayEditFragment.this.bill.sNAME);
                }
            });
            final EditText txtSTK_QTY_FINAL = txtSTK_QTY;
            txtSTK_QTY.post(new Runnable() {
                @Override
                public void run() {
                    // BigDecimal.toString keeps the scale, so a quantity stored as 2.50 shows as
                    // "2.50".
                    txtSTK_QTY_FINAL.setText(PutawayEditFragment.this.bill.m_Line.dSTK_QTY.toString());
                }
            });
            final EditText txtUOM_ID_FINAL = txtUOM_ID;
            txtUOM_ID.post(new Runnable() {
                @Override
                public void run() {
                    txtUOM_ID_FINAL.setText(PutawayEditFragment.this.bill.sUOM_ID);
                }
            });
            final EditText txtSRC_STK_QTY_FINAL = txtSRC_STK_QTY;
            txtSRC_STK_QTY.post(new Runnable() {
                @Override
                public void run() {
                    // Shown as left over source. For example, dLEFT_STK_QTY 3 and dSRC_STK_QTY 10
                    // display "3/10", and modify_QTY checks increases against the left figure.
                    txtSRC_STK_QTY_FINAL.setText(
                            PutawayEditFragment.this.bill.dLEFT_STK_QTY.toString() + "/" +
                                    PutawayEditFragment.this.bill.dSRC_STK_QTY.toString());
                }
            });
            final EditText txtDEF_BIN_ID_FINAL = txtDEF_BIN_ID;
            txtDEF_BIN_ID.post(new Runnable() {
                @Override
                public void run() {
                    txtDEF_BIN_ID_FINAL.setText(PutawayEditFragment.this.bill.sDEF_BIN_ID);
                }
            });
            final EditText txtTO_BIN_ID_FINAL = txtTO_BIN_ID;
            txtTO_BIN_ID.post(new Runnable() {
                @Override
                public void run() {
                    txtTO_BIN_ID_FINAL.setText(PutawayEditFragment.this.bill.m_Line.sTO_BIN_ID);
                }
            });
        }
    }

    /**
     * Handles a confirmed scan. Blank input only moves focus: to quantity if a line is selected,
     * otherwise back to input. Otherwise bill.findTO_BIN_ID tries to select a matching line; on a
     * match the input is cleared, the screen redrawn and focus moved to quantity for the next
     * count.
     */
    private void findTO_BIN_ID() {
        EditText txtInput = null;
        try {
            txtInput = (EditText) this.getActivity().findViewById(R.id.txtInput);
            EditText txtSTK_QTY = (EditText) this.getActivity().findViewById(R.id.txtSTK_QTY);
            String sInputText = txtInput.getText().toString().trim();
            // The input was trimmed, so whitespace-only input counts as blank and never reaches
            // the bill.
            if ("".equals(sInputText)) {
                if (this.bill != null && this.bill.m_Line != null) {
                    ControlUtil.editTextGetFocus(txtSTK_QTY);
                } else {
                    ControlUtil.editTextGetFocus(txtInput);
                }
                return;
            }
            boolean result = this.bill.findTO_BIN_ID(sInputText);
            // No match leaves the current line unchanged, shows a toast and keeps focus on input
            // for a rescan.
            if (!result) {
                String sMessage = this.getString(R.string.string_message_no_match_item);
                Toast.makeText(this.getActivity(), sMessage, Toast.LENGTH_LONG).show();
                ControlUtil.editTextGetFocus(txtInput);
                return;
            }
            txtInput.setText("");
            this.showInfo(null);
            ControlUtil.editTextGetFocus(txtSTK_QTY);
        } catch (Exception err) {
            Toast.makeText(this.getActivity(), err.getMessage(), Toast.LENGTH_LONG).show();
            ControlUtil.editTextLostFocus(txtInput);
            return;
        }
    }

    /**
     * Checks the entered quantity in order before sending it. The checks are: the list must be
     * non-empty, the field must not be blank, it must parse as a number above zero, and it must
     * differ from the current quantity. An increase must not exceed the left source quantity.
     * Every rejection resets running; on success running stays set until ModifyQtyAsyncTask
     * finishes.
     */
    private void modify_QTY() {
        if (this.running) {
            return;
        }
        this.running = true;
        EditText txtInput = (EditText) this.getActivity().findViewById(R.id.txtInput);
        EditText txtSTK_QTY = (EditText) this.getActivity().findViewById(R.id.txtSTK_QTY);
        // With no lines there is nothing to change, so focus returns to the scan input.
        if (this.bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            this.running = false;
            return;
        }
        String sQTY = txtSTK_QTY.getText().toString().trim();
        if ("".equals(sQTY)) {
            String sMessage = "Please input Qty";
            Toast.makeText(this.getActivity(), sMessage, Toast.LENGTH_LONG).show();
            ControlUtil.editTextGetFocus(txtSTK_QTY);
            this.running = false;
            return;
        }
        BigDecimal dQty = BigDecimal.ZERO;
        try {
            // Any text that BigDecimal cannot parse, such as "abc" or "1,5", is rejected with a
            // toast and focus stays on quantity.
            dQty = new BigDecimal(sQTY);
        } catch (Exception err) {
            String sMessage = "Input correct number";
            Toast.makeText(this.getActivity(), sMessage, Toast.LENGTH_LONG).show();
            ControlUtil.editTextGetFocus(txtSTK_QTY);
            this.running = false;
            return;
        }
        // ZERO.compareTo(dQty) >= 0 means dQty <= 0, so both zero and negative quantities are
        // refused.
        if (BigDecimal.ZERO.compareTo(dQty) >= 0) {
            String sMessage = "Qty more than zero";
            Toast.makeText(this.getActivity(), sMessage, Toast.LENGTH_LONG).show();
            ControlUtil.editTextGetFocus(txtSTK_QTY);
            this.running = false;
            return;
        }
        // compareTo ignores scale, so entering "5" against a stored 5.00 counts as unchanged and
        // sends nothing.
        if (this.bill.m_Line.dSTK_QTY.compareTo(dQty) == 0) {
            ControlUtil.editTextGetFocus(txtInput);
            this.running = false;
            return;
        }
        // Only increases are limited. For example, with current 4 and left 3, entering 8 asks for
        // 4 more than is left and is rejected, while 7 asks for exactly 3 and passes. Decreases go
        // through unchecked here.
        if (this.bill.m_Line.dSTK_QTY.compareTo(dQty) < 0) {
            if (this.bill.dLEFT_STK_QTY.compareTo(
                    dQty.subtract(this.bill.m_Line.dSTK_QTY)) < 0) {
                String sMessage = "Qty more than source";
                Toast.makeText(this.getActivity(), sMessage, Toast.LENGTH_LONG).show();
                ControlUtil.editTextGetFocus(txtSTK_QTY);
                this.running = false;
                return;
            }
        }

        // The validated value is handed to the task so the same number is both sent to the server
        // and applied locally afterwards.
        if (this.modifyQtyAsyncTask != null) {
            this.modifyQtyAsyncTask.cancel(true);
        }
        this.modifyQtyAsyncTask = new ModifyQtyAsyncTask(dQty);
        this.modifyQtyAsyncTask.execute();
    }

    /**
     * Replaces the putaway container with a StringFragment showing the text. The transaction is
     * added to the back stack, so Back returns to this screen.
     */
    private void showString(String sString) {
        StringFragment stringFragment = StringFragment.newInstance(this.epbApplication, sString);
        FragmentTransaction stringFragmentTransaction = this.getActivity()
                .getFragmentManager().beginTransaction();
        stringFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        stringFragmentTransaction.replace(R.id.putawayActivityRelativeLayout, stringFragment, "stringFragment");
        stringFragmentTransaction.addToBackStack(null);
        stringFragmentTransaction.commit();
    }

    private void setEnablement(boolean isScreen) {
    }

    /**
     * Sends the delete of the current line. bill.startDelete builds the SQL, which is posted as
     * {"data":{"sql":...}} to the settings base URL plus "execute". The reply's status and message
     * are copied into the result and the parsed JSON is kept in object.
     */
    private class DeleteAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            EpbReturnObject epbReturnObject = new EpbReturnObject();
            try {
                String sUrl = PutawayEditFragment.this.epbApplication.m_epbSetting.m_url + "execute";
                String sRequest = PutawayEditFragment.this.bill.startDelete();
                JSONObject jsonObjectInput = new JSONObject();
                JSONObject jsonObjectData = new JSONObject();
                jsonObjectData.put("sql", sRequest);
                jsonObjectInput.put("data", jsonObjectData);
                String sResult = HttpClient.invoke(sUrl, jsonObjectInput.toString());
                // A null or empty reply is reported as a network failure with status "F" and the
                // localized no-return message.
                if (sResult == null || "".equals(sResult)) {
                    epbReturnObject.status = "F";
                    epbReturnObject.message = PutawayEditFragment.this.getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                } else {
                    JSONObject jsonObjectOutput = new JSONObject(sResult);
                    // getString throws if the reply lacks "status" or "message"; the catch below
                    // turns that into a failure.
                    String status = EpbFunction.getString(jsonObjectOutput.getString("status"));
                    String message = EpbFunction.getString(jsonObjectOutput.getString("message"));
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jsonObjectOutput;
                    return epbReturnObject;
                }
            } catch (Throwable err) {
                String sMessage = err.getMessage();
                epbReturnObject.status = "F";
                epbReturnObject.message = sMessage;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request and shows the progress dialog while the
            // task is in flight.
            ProgressDialogUtil.showProgressDialog(PutawayEditFragment.this.getActivity());
            PutawayEditFragment.this.setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            try {
                EditText txtInput = null;
                try {
                    ProgressDialogUtil.dismissProgressDialog();
                    // If the fragment has lost its activity, nothing is shown; the finally block
                    // still resets running.
                    if (PutawayEditFragment.this.getActivity() == null) {
                        return;
                    }
                    txtInput = (EditText) PutawayEditFragment.this.getActivity().findViewById(R.id.txtInput);
                    // Only the exact status "S" counts as success. Any other status shows the
                    // server or network message and leaves the bill unchanged.
                    if (!"S".equals(result.status)) {
                        Toast.makeText(PutawayEditFragment.this.getActivity(), result.message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtInput);
                    } else if (PutawayEditFragment.this.bill.completeDelete()) {
                        PutawayEditFragment.this.showInfo(null);
                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        String sMessage = PutawayEditFragment.this.getString(R.string.string_message_delete_failure);
                        Toast.makeText(PutawayEditFragment.this.getActivity(), sMessage, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                } catch (Exception err) {
                    // Errors while handling the result still dismiss the dialog and report the
                    // message; focus is restored only if the input field was found.
                    ProgressDialogUtil.dismissProgressDialog();
                    Toast.makeText(PutawayEditFragment.this.getActivity(), err.getMessage(), Toast.LENGTH_LONG).show();
                    if (txtInput != null) {
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                }
            } finally {
                // The finally block runs on every path, including the early return, so the busy
                // flag never stays stuck after the task completes.
                PutawayEditFragment.this.setEnablement(true);
                PutawayEditFragment.this.running = false;
            }
        }
    }

    /**
     * Same request and result flow as DeleteAsyncTask, except that bill.startClear builds the SQL
     * and bill.completeClear empties the local list only after an "S" reply.
     */
    private class ClearAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            EpbReturnObject epbReturnObject = new EpbReturnObject();
            try {
                String sUrl = PutawayEditFragment.this.epbApplication.m_epbSetting.m_url + "execute";
                String sRequest = PutawayEditFragment.this.bill.startClear();
                JSONObject jsonObjectInput = new JSONObject();
                JSONObject jsonObjectData = new JSONObject();
                jsonObjectData.put("sql", sRequest);
                jsonObjectInput.put("data", jsonObjectData);
                String sResult = HttpClient.invoke(sUrl, jsonObjectInput.toString());
                // An empty reply is a network failure, as in the other tasks.
                if (sResult == null || "".equals(sResult)) {
                    epbReturnObject.status = "F";
                    epbReturnObject.message = PutawayEditFragment.this.getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                } else {
                    JSONObject jsonObjectOutput = new JSONObject(sResult);
                    String status = EpbFunction.getString(jsonObjectOutput.getString("status"));
                    String message = EpbFunction.getString(jsonObjectOutput.getString("message"));
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jsonObjectOutput;
                    return epbReturnObject;
                }
            } catch (Throwable err) {
                String sMessage = err.getMessage();
                epbReturnObject.status = "F";
                epbReturnObject.message = sMessage;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(PutawayEditFragment.this.getActivity());
            // Shows the progress dialog before the clear request leaves the device.
            PutawayEditFragment.this.setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            try {
                EditText txtInput = null;
                try {
                    ProgressDialogUtil.dismissProgressDialog();
                    if (PutawayEditFragment.this.getActivity() == null) {
                        return;
                    }
                    txtInput = (EditText) PutawayEditFragment.this.getActivity().findViewById(R.id.txtInput);
                    // A non-"S" status shows the returned message and keeps the local lines as
                    // they were.
                    if (!"S".equals(result.status)) {
                        Toast.makeText(PutawayEditFragment.this.getActivity(), result.message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtInput);
                    } else if (PutawayEditFragment.this.bill.completeClear()) {
                        PutawayEditFragment.this.showInfo(null);
                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        String sMessage = PutawayEditFragment.this.getString(R.string.string_message_clear_failure);
                        Toast.makeText(PutawayEditFragment.this.getActivity(), sMessage, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                } catch (Exception err) {
                    ProgressDialogUtil.dismissProgressDialog();
                    Toast.makeText(PutawayEditFragment.this.getActivity(), err.getMessage(), Toast.LENGTH_LONG).show();
                    if (txtInput != null) {
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                }
            } finally {
                // Resets the busy flag however the clear ended.
                PutawayEditFragment.this.setEnablement(true);
                PutawayEditFragment.this.running = false;
            }
        }
    }

    /**
     * Sends a quantity change for the current line. The SQL comes from
     * bill.startModifySTK_QTY(qty), and bill.completeModifySTK_QTY(qty) applies the same value
     * locally only after an "S" reply.
     */
    private class ModifyQtyAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        /**
         * Fixed at construction from the validated input, so later edits to the field cannot
         * change what this task sends or applies.
         */
        private final BigDecimal qty;

        private ModifyQtyAsyncTask(BigDecimal qty) {
            this.qty = qty;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            EpbReturnObject epbReturnObject = new EpbReturnObject();
            try {
                String sUrl = PutawayEditFragment.this.epbApplication.m_epbSetting.m_url + "execute";
                String sRequest = PutawayEditFragment.this.bill.startModifySTK_QTY(qty);
                JSONObject jsonObjectInput = new JSONObject();
                JSONObject jsonObjectData = new JSONObject();
                jsonObjectData.put("sql", sRequest);
                jsonObjectInput.put("data", jsonObjectData);
                // The request is posted the same way as for delete and clear; only the SQL text
                // differs.
                String sResult = HttpClient.invoke(sUrl, jsonObjectInput.toString());
                if (sResult == null || "".equals(sResult)) {
                    epbReturnObject.status = "F";
                    epbReturnObject.message = PutawayEditFragment.this.getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                } else {
                    JSONObject jsonObjectOutput = new JSONObject(sResult);
                    String status = EpbFunction.getString(jsonObjectOutput.getString("status"));
                    String message = EpbFunction.getString(jsonObjectOutput.getString("message"));
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jsonObjectOutput;
                    return epbReturnObject;
                }
            } catch (Throwable err) {
                String sMessage = err.getMessage();
                epbReturnObject.status = "F";
                epbReturnObject.message = sMessage;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            // Shows the progress dialog while the new quantity is being saved.
            ProgressDialogUtil.showProgressDialog(PutawayEditFragment.this.getActivity());
            PutawayEditFragment.this.setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            try {
                EditText txtSTK_QTY = null;
                try {
                    ProgressDialogUtil.dismissProgressDialog();
                    if (PutawayEditFragment.this.getActivity() == null) {
                        return;
                    }
                    txtSTK_QTY = (EditText) PutawayEditFragment.this.getActivity().findViewById(R.id.txtSTK_QTY);
                    // On failure, focus goes back to the quantity field so the operator can
                    // correct it and press Enter again.
                    if (!"S".equals(result.status)) {
                        Toast.makeText(PutawayEditFragment.this.getActivity(), result.message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtSTK_QTY);
                    } else if (PutawayEditFragment.this.bill.completeModifySTK_QTY(qty)) {
                        PutawayEditFragment.this.showInfo(null);
                        ControlUtil.editTextGetFocus((EditText) PutawayEditFragment.this.getActivity().findViewById(R.id.txtInput));
                    } else {
                        // A false return from the local apply shows the save-failure message and
                        // keeps focus on quantity.
                        String sMessage = PutawayEditFragment.this.getString(R.string.string_message_save_failure);
                        Toast.makeText(PutawayEditFragment.this.getActivity(), sMessage, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtSTK_QTY);
                    }
                } catch (Exception err) {
                    ProgressDialogUtil.dismissProgressDialog();
                    Toast.makeText(PutawayEditFragment.this.getActivity(), err.getMessage(), Toast.LENGTH_LONG).show();
                    if (txtSTK_QTY != null) {
                        ControlUtil.editTextGetFocus(txtSTK_QTY);
                    }
                }
            } finally {
                PutawayEditFragment.this.setEnablement(true);
                // Clears the busy flag whatever the outcome, allowing the next quantity change,
                // delete or clear.
                PutawayEditFragment.this.running = false;
            }
        }
    }

    /**
     * Host activities implement this to receive Uri callbacks from onButtonPressed; onAttach
     * enforces it.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
