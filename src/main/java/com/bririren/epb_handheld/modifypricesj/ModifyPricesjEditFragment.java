/*
 * Lets a handheld user step through and edit the lines of a price-change bill held in an
 * HH_SJ_MAS. A scanned or typed PLU is first searched in the bill. If it is not there, the server
 * is asked for its stock id and, when the bill has no line for that stock, for a new line. An
 * entered price is checked against the current line's retail minimum and maximum, then sent as the
 * SQL statement the bill builds. Every server call is an AsyncTask that posts JSON through
 * HttpClient and wraps the reply in an EpbReturnObject whose status "S" means success. On the UI
 * thread it updates the shared bill field, and showInfo then redraws the current line. The bill is
 * loaded once when the view is first built and is kept across recreation in the saved-state
 * bundle.
 */
package com.bririren.epb_handheld.modifypricesj;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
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
import com.bririren.epb_handheld.entity.HH_SJ_LINE;
import com.bririren.epb_handheld.entity.HH_SJ_MAS;
import com.bririren.epb_handheld.epbapp.EpbApplication;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so the navigation, delete, detail and back buttons all share one
 * dispatch in onClick.
 */
public class ModifyPricesjEditFragment extends Fragment implements View.OnClickListener {
    /**
     * Arguments key for the app code, so the code can be read back when the system recreates the
     * fragment.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Saved-state key under which the bill is stored in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String KEY_BILL = "BILL";

    private String mParam1;
    private String mParam2;

    /**
     * App code sent to sjGetBill. newInstance sets it directly, and onCreate sets it again from
     * the arguments; only the arguments copy survives recreation.
     */
    private String sAPP_CODE = "";

    /**
     * Set after the first bill request. A later onCreateView on the same instance, such as after
     * popping back from the detail fragment, then redraws the held bill instead of reloading it. A
     * recreated instance starts false again, so it reloads even when a bill was restored from
     * saved state.
     */
    private boolean bInit = false;

    /**
     * Host activity, set in onAttach and cleared in onDetach; null while detached.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Gives the tasks the server base url and the logged-in user's org, location and user ids.
     */
    private EpbApplication epbApplication;

    /**
     * Bill being edited. It owns the line list and the current line m_Line, which the navigation
     * methods move and showInfo draws. It stays null until GetBillAsyncTask succeeds, unless it
     * was restored from saved state.
     */
    private HH_SJ_MAS bill;

    /**
     * One reference per task kind. Each starter cancels the previous task of the same kind before
     * it runs a new one. A cancelled AsyncTask does not get onPostExecute, so an older reply
     * cannot overwrite the result of a newer request of that kind.
     */
    private FindPLUAsyncTask findPLUAsyncTask = null;
    private NewItemAsyncTask newItemAsyncTask = null;
    private ModifyNET_PRICEAsyncTask modifyNET_PRICEAsyncTask = null;
    private DeleteAsyncTask deleteAsyncTask = null;
    private GetBillAsyncTask getBillAsyncTask = null;

    /**
     * The system calls this no-argument constructor when it recreates the fragment, so state must
     * come from arguments or saved state, not from constructor parameters.
     */
    public ModifyPricesjEditFragment() {
        // Required empty public constructor
    }

    /**
     * Puts the app code in the arguments bundle and also in the field, so it can be used before
     * onCreate runs.
     */
    public static ModifyPricesjEditFragment newInstance(String sAPP_CODE) {
        ModifyPricesjEditFragment fragment = new ModifyPricesjEditFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, sAPP_CODE);
        fragment.setArguments(args);
        fragment.sAPP_CODE = sAPP_CODE;
        return fragment;
    }

    /**
     * Runs before onCreateView. It caches the application object, takes the app code from the
     * arguments, and restores the bill if the fragment is being recreated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        epbApplication = (EpbApplication) getActivity().getApplication();
        // If there are no arguments or no code in them, sAPP_CODE keeps whatever it already holds,
        // which is the empty default for a recreated instance.
        if (getArguments() != null && getArguments().getString(ARG_PARAM1) != null) {
            sAPP_CODE = getArguments().getString(ARG_PARAM1);
        }

        // A restored bill is drawn by showInfo(view) in onCreateView, and then replaced when
        // GetBillAsyncTask finishes, because bInit is false on a new instance.
        if (savedInstanceState != null) {
            bill = (HH_SJ_MAS) savedInstanceState.getSerializable(KEY_BILL);
        }
    }

    /**
     * Builds the view, wires the two input fields and the buttons, locks the display-only fields,
     * draws the held bill, and starts the first bill load.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.modifypricesj_fragment_edit, container, false);

        // PLU entry field. Selecting all text on focus lets a fresh scan replace the previous code
        // without clearing it first.
        EditText txtInput = (EditText) view.findViewById(R.id.txtInput);
        txtInput.setSelectAllOnFocus(true);
        txtInput.requestFocus();
        // Covers soft-keyboard send or done actions, and enter events that reach the editor action
        // path.
        txtInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // For a raw enter event only the key-up counts, so the key-down of the same press
                // does not start a second lookup.
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null
                        && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                        && KeyEvent.ACTION_UP == event.getAction())) {
                    findPLU();
                    return true;
                }
                return false;
            }
        });
        // Catches hardware enter key-ups delivered straight to the view. Returning true consumes
        // the event.
        txtInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                //当按了回车键
                if (KeyEvent.KEYCODE_ENTER == keyCode
                        && event.getAction() == KeyEvent.ACTION_UP) {
                    findPLU();
                    return true;
                }
                return false;
            }
        });

        // The fields filled from the current line are made non-editable through ControlUtil. Only
        // txtInput and txtNET_PRICE take typed input.
        EditText txtPLU_ID = (EditText) view.findViewById(R.id.txtPLU_ID);
        ControlUtil.setEditTextEnable(txtPLU_ID, false);

        EditText txtSTK_ID = (EditText) view.findViewById(R.id.txtSTK_ID);
        ControlUtil.setEditTextEnable(txtSTK_ID, false);

        EditText txtNAME = (EditText) view.findViewById(R.id.txtNAME);
        ControlUtil.setEditTextEnable(txtNAME, false);
        txtNAME.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // Price entry for the current line. Select-all on focus lets a new price replace the shown
        // one in a single entry.
        EditText txtNET_PRICE = (EditText) view.findViewById(R.id.txtNET_PRICE);
        txtNET_PRICE.setSelectAllOnFocus(true);
        // Send, done or an enter key-up submits the typed value through modifyNET_PRICE, which
        // validates it before any server call.
        txtNET_PRICE.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null
                        && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                        && KeyEvent.ACTION_UP == event.getAction())) {
                    modifyNET_PRICE();
                    return true;
                }
                return false;
            }
        });
        txtNET_PRICE.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                //当按了回车键
                if (KeyEvent.KEYCODE_ENTER == keyCode
                        && event.getAction() == KeyEvent.ACTION_UP) {
                    modifyNET_PRICE();
                    return true;
                }
                return false;
            }
        });

        EditText txtUOM_ID = (EditText) view.findViewById(R.id.txtUOM_ID);
        ControlUtil.setEditTextEnable(txtUOM_ID, false);

        EditText txtORI_PRICE = (EditText) view.findViewById(R.id.txtORI_PRICE);
        ControlUtil.setEditTextEnable(txtORI_PRICE, false);

        EditText txtPUR_PRICE = (EditText) view.findViewById(R.id.txtPUR_PRICE);
        ControlUtil.setEditTextEnable(txtPUR_PRICE, false);

        EditText txtRETAIL_MIN_PRICE = (EditText) view.findViewById(R.id.txtRETAIL_MIN_PRICE);
        ControlUtil.setEditTextEnable(txtRETAIL_MIN_PRICE, false);

        EditText txtRETAIL_MAX_PRICE = (EditText) view.findViewById(R.id.txtRETAIL_MAX_PRICE);
        ControlUtil.setEditTextEnable(txtRETAIL_MAX_PRICE, false);

        EditText txtRETAIL_NET_PRICE = (EditText) view.findViewById(R.id.txtRETAIL_NET_PRICE);
        ControlUtil.setEditTextEnable(txtRETAIL_NET_PRICE, false);

        EditText txtRATE = (EditText) view.findViewById(R.id.txtRATE);
        ControlUtil.setEditTextEnable(txtRATE, false);

        EditText txtONHAND_QTY = (EditText) view.findViewById(R.id.txtONHAND_QTY);
        ControlUtil.setEditTextEnable(txtONHAND_QTY, false);

        EditText txtTODAY_SOLD_QTY = (EditText) view.findViewById(R.id.txtTODAY_SOLD_QTY);
        ControlUtil.setEditTextEnable(txtTODAY_SOLD_QTY, false);

        EditText txtPO_QTY = (EditText) view.findViewById(R.id.txtPO_QTY);
        ControlUtil.setEditTextEnable(txtPO_QTY, false);

        EditText txtYESTERDAY_SOLD_QTY = (EditText) view.findViewById(R.id.txtYESTERDAY_SOLD_QTY);
        ControlUtil.setEditTextEnable(txtYESTERDAY_SOLD_QTY, false);

        // Every button registered here is handled by this fragment's onClick, keyed on the view
        // id.
        Button btnPrevious = (Button) view.findViewById(R.id.btnPrevious);
        btnPrevious.setOnClickListener(this);

        Button btnNext = (Button) view.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(this);

        Button btnDelete = (Button) view.findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(this);

        Button btnDetail = (Button) view.findViewById(R.id.btnDetail);
        btnDetail.setOnClickListener(this);

        Button btnBack = (Button) view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        // The new view is passed instead of null because it is not yet attached to the activity,
        // so getActivity().findViewById could not find these fields yet.
        showInfo(view);

        // Only the first view built by this instance starts the load. Later rebuilds keep the bill
        // already in memory.
        if (!bInit) {
            // Cancels any earlier bill load still running so that its result cannot replace the
            // one requested now.
            if (null != getBillAsyncTask) {
                getBillAsyncTask.cancel(true);
            }

            getBillAsyncTask = new GetBillAsyncTask();
            getBillAsyncTask.execute();
            bInit = true;
        }

        return view;
    }

    /**
     * Stores the bill as a Serializable so that onCreate can restore it after the fragment is
     * recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(KEY_BILL, bill);
    }

    /**
     * Forwards a uri to the host activity, but only while one is attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * The host activity must implement OnFragmentInteractionListener. Any other host makes this
     * throw a RuntimeException at attach time.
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

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Picks the action from the clicked view's id. An id that matches no branch does nothing.
     */
    @Override
    public void onClick(View view) {
        final int viewId = view.getId();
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
        } else if (viewId == R.id.btnDelete) {
            delete();
        } else if (viewId == R.id.btnDetail) {
            detail();
        }
    }

    /**
     * Expects a loaded bill. With at least one line it asks for confirmation before finishing the
     * activity; with an empty line list it finishes at once.
     */
    private void back() {
        if (bill.m_Line_List.size() > 0) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("提示")
                    .setMessage("你要退出吗？")
                    .setIcon(R.drawable.question)
                    .setPositiveButton("是", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            getActivity().finish();
                        }
                    })
                    .setNegativeButton("否", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .create()
                    .show();
        } else {
            getActivity().finish();
        }
    }

    /**
     * Each navigation method moves the bill's current line and then redraws through the activity's
     * views. Without a loaded bill they do nothing.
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
     * Replaces the activity's container with a detail fragment for the same bill object and adds
     * the change to the back stack. Back then returns here, and this fragment rebuilds its view
     * while bInit keeps the bill from being reloaded.
     */
    private void detail() {
        ModifyPricesjDetailFragment fragment = ModifyPricesjDetailFragment.newInstance(epbApplication, bill);
        FragmentManager fm = getActivity().getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.replace(R.id.modifypricesjActivityRelativeLayout, fragment, "detailFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Redraws the current line. With a view it finds the fields in that view, which is needed
     * during onCreateView. With null it finds them through the activity, which needs this
     * fragment's view to be attached. Every field is first cleared and then, if a current line
     * exists, filled.
     */
    private void showInfo(View view) {
        final TextView lblINDEX;
        final EditText txtPLU_ID;
        final EditText txtSTK_ID;
        final EditText txtNAME;
        final EditText txtNET_PRICE;
        final EditText txtUOM_ID;
        final EditText txtORI_PRICE;
        final EditText txtPUR_PRICE;
        final EditText txtRETAIL_MIN_PRICE;
        final EditText txtRETAIL_MAX_PRICE;
        final EditText txtRETAIL_NET_PRICE;
        final EditText txtRATE;
        final EditText txtONHAND_QTY;
        final EditText txtTODAY_SOLD_QTY;
        final EditText txtPO_QTY;
        final EditText txtYESTERDAY_SOLD_QTY;

        if (view != null) {
            lblINDEX = (TextView) view.findViewById(R.id.lblINDEX);
            txtPLU_ID = (EditText) view.findViewById(R.id.txtPLU_ID);
            txtSTK_ID = (EditText) view.findViewById(R.id.txtSTK_ID);
            txtNAME = (EditText) view.findViewById(R.id.txtNAME);
            txtNET_PRICE = (EditText) view.findViewById(R.id.txtNET_PRICE);
            txtUOM_ID = (EditText) view.findViewById(R.id.txtUOM_ID);
            txtORI_PRICE = (EditText) view.findViewById(R.id.txtORI_PRICE);
            txtPUR_PRICE = (EditText) view.findViewById(R.id.txtPUR_PRICE);
            txtRETAIL_MIN_PRICE = (EditText) view.findViewById(R.id.txtRETAIL_MIN_PRICE);
            txtRETAIL_MAX_PRICE = (EditText) view.findViewById(R.id.txtRETAIL_MAX_PRICE);
            txtRETAIL_NET_PRICE = (EditText) view.findViewById(R.id.txtRETAIL_NET_PRICE);
            txtRATE = (EditText) view.findViewById(R.id.txtRATE);
            txtONHAND_QTY = (EditText) view.findViewById(R.id.txtONHAND_QTY);
            txtTODAY_SOLD_QTY = (EditText) view.findViewById(R.id.txtTODAY_SOLD_QTY);
            txtPO_QTY = (EditText) view.findViewById(R.id.txtPO_QTY);
            txtYESTERDAY_SOLD_QTY = (EditText) view.findViewById(R.id.txtYESTERDAY_SOLD_QTY);
        } else {
            lblINDEX = (TextView) getActivity().findViewById(R.id.lblINDEX);
            txtPLU_ID = (EditText) getActivity().findViewById(R.id.txtPLU_ID);
            txtSTK_ID = (EditText) getActivity().findViewById(R.id.txtSTK_ID);
            txtNAME = (EditText) getActivity().findViewById(R.id.txtNAME);
            txtNET_PRICE = (EditText) getActivity().findViewById(R.id.txtNET_PRICE);
            txtUOM_ID = (EditText) getActivity().findViewById(R.id.txtUOM_ID);
            txtORI_PRICE = (EditText) getActivity().findViewById(R.id.txtORI_PRICE);
            txtPUR_PRICE = (EditText) getActivity().findViewById(R.id.txtPUR_PRICE);
            txtRETAIL_MIN_PRICE = (EditText) getActivity().findViewById(R.id.txtRETAIL_MIN_PRICE);
            txtRETAIL_MAX_PRICE = (EditText) getActivity().findViewById(R.id.txtRETAIL_MAX_PRICE);
            txtRETAIL_NET_PRICE = (EditText) getActivity().findViewById(R.id.txtRETAIL_NET_PRICE);
            txtRATE = (EditText) getActivity().findViewById(R.id.txtRATE);
            txtONHAND_QTY = (EditText) getActivity().findViewById(R.id.txtONHAND_QTY);
            txtTODAY_SOLD_QTY = (EditText) getActivity().findViewById(R.id.txtTODAY_SOLD_QTY);
            txtPO_QTY = (EditText) getActivity().findViewById(R.id.txtPO_QTY);
            txtYESTERDAY_SOLD_QTY = (EditText) getActivity().findViewById(R.id.txtYESTERDAY_SOLD_QTY);
        }

        // The index label is set right away, unlike the other fields, whose updates are posted.
        lblINDEX.setText("");
        // Clears are posted to each field's message queue. The fills below are posted later to the
        // same queue, so they run after the clears and are never wiped by them.
        txtPLU_ID.post(new Runnable() {
            @Override
            public void run() {
                txtPLU_ID.setText("");
            }
        });
        txtSTK_ID.post(new Runnable() {
            @Override
            public void run() {
                txtSTK_ID.setText("");
            }
        });
        txtNAME.post(new Runnable() {
            @Override
            public void run() {
                txtNAME.setText("");
            }
        });
        txtNET_PRICE.post(new Runnable() {
            @Override
            public void run() {
                txtNET_PRICE.setText("");
            }
        });
        txtUOM_ID.post(new Runnable() {
            @Override
            public void run() {
                txtUOM_ID.setText("");
            }
        });
        txtORI_PRICE.post(new Runnable() {
            @Override
            public void run() {
                txtORI_PRICE.setText("");
            }
        });
        txtPUR_PRICE.post(new Runnable() {
            @Override
            public void run() {
                txtPUR_PRICE.setText("");
            }
        });
        txtRETAIL_MIN_PRICE.post(new Runnable() {
            @Override
            public void run() {
                txtRETAIL_MIN_PRICE.setText("");
            }
        });
        txtRETAIL_MAX_PRICE.post(new Runnable() {
            @Override
            public void run() {
                txtRETAIL_MAX_PRICE.setText("");
            }
        });
        txtRETAIL_NET_PRICE.post(new Runnable() {
            @Override
            public void run() {
                txtRETAIL_NET_PRICE.setText("");
            }
        });
        txtRATE.post(new Runnable() {
            @Override
            public void run() {
                txtRATE.setText("");
            }
        });
        txtONHAND_QTY.post(new Runnable() {
            @Override
            public void run() {
                txtONHAND_QTY.setText("");
            }
        });
        txtTODAY_SOLD_QTY.post(new Runnable() {
            @Override
            public void run() {
                txtTODAY_SOLD_QTY.setText("");
            }
        });
        txtPO_QTY.post(new Runnable() {
            @Override
            public void run() {
                txtPO_QTY.setText("");
            }
        });
        txtYESTERDAY_SOLD_QTY.post(new Runnable() {
            @Override
            public void run() {
                txtYESTERDAY_SOLD_QTY.setText("");
            }
        });

        // Shows a 1-based position over the list size. If the current line is at index 2 of 5
        // lines, it shows 3/5. If m_Line is null or not in the list, indexOf gives -1 and the
        // label shows 0/5.
        if (bill != null) {
            lblINDEX.setText((bill.m_Line_List.indexOf(bill.m_Line) + 1) + "/" + bill.m_Line_List.size());
        }

        // When there is no current line the fields stay cleared, which is the state after the last
        // line is deleted or before any line is chosen.
        if (bill != null && bill.m_Line != null) {
            // Each runnable reads bill.m_Line when it runs, not when it is posted. If the current
            // line changes before the queue drains, the newer line's values appear.
            txtPLU_ID.post(new Runnable() {
                @Override
                public void run() {
                    txtPLU_ID.setText(bill.m_Line.sPLU_ID);
                }
            });
            txtSTK_ID.post(new Runnable() {
                @Override
                public void run() {
                    txtSTK_ID.setText(bill.m_Line.sSTK_ID);
                }
            });
            txtNAME.post(new Runnable() {
                @Override
                public void run() {
                    txtNAME.setText(bill.m_Line.sNAME);
                }
            });
            txtNET_PRICE.post(new Runnable() {
                @Override
                public void run() {
                    // Prices show two decimals in the default locale's format. A stored 12.5 shows
                    // as 12.50.
                    txtNET_PRICE.setText(String.format("%.2f", bill.m_Line.dNET_PRICE));
                }
            });
            txtUOM_ID.post(new Runnable() {
                @Override
                public void run() {
                    txtUOM_ID.setText(bill.m_Line.sUOM_ID);
                }
            });
            txtORI_PRICE.post(new Runnable() {
                @Override
                public void run() {
                    txtORI_PRICE.setText(String.format("%.2f", bill.m_Line.dORI_PRICE));
                }
            });
            txtPUR_PRICE.post(new Runnable() {
                @Override
                public void run() {
                    txtPUR_PRICE.setText(String.format("%.2f", bill.m_Line.dPUR_PRICE));
                }
            });
            txtRETAIL_MIN_PRICE.post(new Runnable() {
                @Override
                public void run() {
                    txtRETAIL_MIN_PRICE.setText(String.format("%.2f", bill.m_Line.dRETAIL_MIN_PRICE));
                }
            });
            txtRETAIL_MAX_PRICE.post(new Runnable() {
                @Override
                public void run() {
                    txtRETAIL_MAX_PRICE.setText(String.format("%.2f", bill.m_Line.dRETAIL_MAX_PRICE));
                }
            });
            txtRETAIL_NET_PRICE.post(new Runnable() {
                @Override
                public void run() {
                    txtRETAIL_NET_PRICE.setText(String.format("%.2f", bill.m_Line.dRETAIL_NET_PRICE));
                }
            });
            txtRATE.post(new Runnable() {
                @Override
                public void run() {
                    // The rate is shown as the text held on the line, with no formatting.
                    txtRATE.setText(bill.m_Line.sRATE);
                }
            });
            txtONHAND_QTY.post(new Runnable() {
                @Override
                public void run() {
                    // Quantities use BigDecimal.toString, so the stored scale is kept. A value of
                    // 3.000 shows as 3.000, not 3.
                    txtONHAND_QTY.setText(bill.m_Line.dONHAND_QTY.toString());
                }
            });
            txtTODAY_SOLD_QTY.post(new Runnable() {
                @Override
                public void run() {
                    txtTODAY_SOLD_QTY.setText(bill.m_Line.dTODAY_SOLD_QTY.toString());
                }
            });
            txtPO_QTY.post(new Runnable() {
                @Override
                public void run() {
                    txtPO_QTY.setText(bill.m_Line.dPO_QTY.toString());
                }
            });
            txtYESTERDAY_SOLD_QTY.post(new Runnable() {
                @Override
                public void run() {
                    txtYESTERDAY_SOLD_QTY.setText(bill.m_Line.dYESTERDAY_SOLD_QTY.toString());
                }
            });
        }
    }

    /**
     * Turns the typed code into a current line in up to three steps. An empty entry only moves
     * focus. A PLU already in the bill becomes current without a server call. Otherwise
     * FindPLUAsyncTask asks the server. Any exception raised here is shown as a toast.
     */
    private void findPLU() {
        EditText txtInput = null;
        final String pluId;
        final EditText txtNET_PRICE;

        try {
            txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
            txtNET_PRICE = (EditText) getActivity().findViewById(R.id.txtNET_PRICE);

            pluId = txtInput.getText().toString().trim();
            // With nothing typed, enter moves focus to the price field if a line is current, and
            // otherwise keeps it on the input.
            if ("".equals(pluId)) {
                if (bill.m_Line != null) {
                    ControlUtil.editTextGetFocus(txtNET_PRICE);
                } else {
                    ControlUtil.editTextGetFocus(txtInput);
                }
                return;
            }
            // A true result is followed by a redraw and a move to the price field, so the matched
            // line is expected to be current after the call.
            if (bill.findPLU(pluId)) {
                txtInput.setText("");
                showInfo(null);
                ControlUtil.editTextGetFocus(txtNET_PRICE);
                return;
            }

            // Cancels a lookup still running for an earlier code, so only the newest code's reply
            // is handled.
            if (null != findPLUAsyncTask) {
                findPLUAsyncTask.cancel(true);
            }

            findPLUAsyncTask = new FindPLUAsyncTask(pluId);
            findPLUAsyncTask.execute();
        } catch (Exception ex) {
            Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            ControlUtil.editTextLostFocus(txtInput);
        }
    }

    /**
     * Checks the entered price before any server call. The list must not be empty and the text
     * must not be blank. It must parse as a decimal, differ from the stored price, and lie within
     * the line's retail minimum and maximum. Each rejected case shows a dialog whose OK puts focus
     * back on the price field.
     */
    private void modifyNET_PRICE() {
        final EditText txtInput;
        final EditText txtNET_PRICE;
        String sNET_PRICE;
        String sTitle;

        txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        txtNET_PRICE = (EditText) getActivity().findViewById(R.id.txtNET_PRICE);

        // With no lines there is nothing to price, so focus goes back to the PLU input.
        if (bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }
        sNET_PRICE = txtNET_PRICE.getText().toString().trim();
        if ("".equals(sNET_PRICE)) {
            sTitle = getString(R.string.string_information);
            new AlertDialog.Builder(getActivity())
                    .setTitle(sTitle)
                    .setMessage("请输入价格")
                    .setIcon(R.drawable.info)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int i) {
                            ControlUtil.editTextGetFocus(txtNET_PRICE);
                        }
                    }).create().show();
            return;
        }

        final BigDecimal dNET_PRICE;
        try {
            // BigDecimal rejects text such as "12a" or "1,50". It accepts forms such as "1e1",
            // which equals 10.
            dNET_PRICE = new BigDecimal(sNET_PRICE);
        } catch (Exception ex) {
            sTitle = getString(R.string.string_information);
            new AlertDialog.Builder(getActivity())
                    .setTitle(sTitle)
                    .setMessage("请输入数字")
                    .setIcon(R.drawable.info)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int i) {
                            ControlUtil.editTextGetFocus(txtNET_PRICE);
                        }
                    }).create().show();
            return;
        }
        // compareTo ignores scale. Pressing enter on a shown 12.50 against a stored 12.5 counts as
        // no change: no update is sent and focus goes to the input for the next scan.
        if (bill.m_Line.dNET_PRICE.compareTo(dNET_PRICE) == 0) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }
        // 1.检查是否大于等于下限
        if (dNET_PRICE.compareTo(bill.m_Line.dRETAIL_MIN_PRICE) < 0) {
            sTitle = getString(R.string.string_information);
            new AlertDialog.Builder(getActivity())
                    .setTitle(sTitle)
                    .setMessage("输入价格小于下限")
                    .setIcon(R.drawable.info)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int i) {
                            ControlUtil.editTextGetFocus(txtNET_PRICE);
                        }
                    }).create().show();
            return;
        }
        // 2.检查是否小于等于上限
        if (dNET_PRICE.compareTo(bill.m_Line.dRETAIL_MAX_PRICE) > 0) {
            sTitle = getString(R.string.string_information);
            new AlertDialog.Builder(getActivity())
                    .setTitle(sTitle)
                    .setMessage("输入价格大于上限")
                    .setIcon(R.drawable.info)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int i) {
                            ControlUtil.editTextGetFocus(txtNET_PRICE);
                        }
                    }).create().show();
            return;
        }

        // Cancels an update still running from an earlier entry before it sends this price.
        if (null != modifyNET_PRICEAsyncTask) {
            modifyNET_PRICEAsyncTask.cancel(true);
        }

        modifyNET_PRICEAsyncTask = new ModifyNET_PRICEAsyncTask(dNET_PRICE);
        modifyNET_PRICEAsyncTask.execute();
    }

    /**
     * Expects a loaded bill and does nothing without a current line. Otherwise it asks for
     * confirmation and, on yes, runs DeleteAsyncTask. The task builds its statement from whichever
     * line is current when it runs.
     */
    private void delete() {
        if (bill.m_Line == null) {
            return;
        }
        new AlertDialog.Builder(getActivity())
                .setTitle("信息")
                .setMessage("你要删除这个条目吗?")
                .setIcon(R.drawable.question)
                .setPositiveButton("是", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (null != deleteAsyncTask) {
                            deleteAsyncTask.cancel(true);
                        }

                        deleteAsyncTask = new DeleteAsyncTask();
                        deleteAsyncTask.execute();
                    }
                })
                .setNegativeButton("否", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int i) {
                        di.dismiss();
                    }
                })
                .create()
                .show();
    }

    private void setEnablement(final boolean bEnabled) {
    }

    /**
     * Loads the bill for this app code and the user's organisation, location and user id from the
     * sjGetBill service. On success the reply's data.bill object becomes the bill field and is
     * drawn. On any failure a toast is shown and the activity finishes.
     */
    private class GetBillAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            String sUrl;

            try {
                // The service name is appended to m_url with no separator added between them.
                sUrl = epbApplication.m_epbSetting.m_url + "sjGetBill";
                // Request body has the form {"data": {APP_CODE, ORG_ID, LOC_ID, USER_ID}}. The
                // other tasks use the same outer "data" wrapper.
                JSONObject root = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("APP_CODE", sAPP_CODE);
                data.put("ORG_ID", epbApplication.m_epbInfo.m_epbUser.orgId);
                data.put("LOC_ID", epbApplication.m_epbInfo.m_epbUser.locId);
                data.put("USER_ID", epbApplication.m_epbInfo.m_epbUser.userId);
                root.put("data", data);

                // The request runs on the background thread. A null or empty body is turned into
                // an F result with the no-network message instead of being parsed.
                String sResponse = HttpClient.invoke(sUrl, root.toString());
                if (sResponse == null || "".equals(sResponse)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                } else {
                    // JSONObject.getString throws when status or message is missing. That
                    // exception reaches the Throwable catch and becomes an F result carrying the
                    // exception's message.
                    JSONObject response = new JSONObject(sResponse);
                    String status = EpbFunction.getString(response.getString("status"));
                    String message = EpbFunction.getString(response.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    // The full parsed reply is kept, so onPostExecute can read its data section.
                    epbReturnObject.object = response;

                    return epbReturnObject;
                }
            } catch (Throwable e) {
                String sMessage = e.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = sMessage;

                return epbReturnObject;
            }
        }

        /**
         * Runs on the UI thread before doInBackground and shows the progress dialog for the whole
         * request.
         */
        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            EditText txtInput;

            try {
                // The dialog is dismissed before anything else, so it also closes when a later
                // step throws.
                ProgressDialogUtil.dismissProgressDialog();

                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                // Only the exact status "S" counts as success. Any other value, including a blank
                // status, takes the failure branch.
                if ("S".equals(epbReturnObject.status)) {
                    JSONObject data = ((JSONObject) epbReturnObject.object).getJSONObject("data");
                    JSONObject jsonBill = data.getJSONObject("bill");

                    // The new bill replaces any bill restored from saved state and is drawn
                    // through the activity's views.
                    bill = HH_SJ_MAS.getBill(jsonBill);
                    showInfo(null);
                } else {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    getActivity().finish();
                    return;
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                getActivity().finish();
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Looks up the stock id for a PLU by sending a select on PLUMASALL to the generic getData
     * service. A row matches when its ORG_ID is the user's organisation or is null.
     */
    private class FindPLUAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String pluId;

        private FindPLUAsyncTask(String pluId) {
            this.pluId = pluId;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            String sUrl;
            String sSql;

            try {
                sUrl = epbApplication.m_epbSetting.m_url + "getData";
                // Single quotes in the organisation id and the PLU are doubled before they go
                // inside the string literals. A PLU typed as AB'1 is sent as 'AB''1'.
                sSql = "select STK_ID from PLUMASALL"
                        + " where (ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replaceAll("'", "''") + "' or ORG_ID is null)"
                        + " and PLU_ID = '" + pluId.replaceAll("'", "''") + "'";

                JSONObject root = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("sql", sSql);
                root.put("data", data);

                String sResponse = HttpClient.invoke(sUrl, root.toString());
                if (sResponse == null || "".equals(sResponse)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                } else {
                    JSONObject response = new JSONObject(sResponse);
                    String status = EpbFunction.getString(response.getString("status"));
                    String message = EpbFunction.getString(response.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = response;

                    return epbReturnObject;
                }
            } catch (Throwable e) {
                String sMessage = e.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = sMessage;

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
                ProgressDialogUtil.dismissProgressDialog();

                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                // On success the rows are expected under data.item as an array of objects.
                if ("S".equals(epbReturnObject.status)) {
                    JSONObject data = ((JSONObject) epbReturnObject.object).getJSONObject("data");
                    JSONArray items = data.getJSONArray("item");
                    // An empty item array means the PLU is unknown. A toast is shown and focus
                    // returns to the input with the code still in it.
                    if (items.length() < 1) {
                        String sMessage = getString(R.string.string_message_no_find_item);
                        Toast.makeText(getActivity(), sMessage, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtInput);
                        return;
                    }

                    // Only the first row's STK_ID is used. If that column is missing the id is
                    // empty.
                    String sStkId = items.getJSONObject(0).optString("STK_ID", "");
                    // A stock already in the bill is shown and made ready for pricing instead of
                    // being added again.
                    if (bill.findSTK(sStkId)) {
                        showInfo(null);
                        txtInput.setText("");
                        ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtNET_PRICE));
                        return;
                    }

                    // The progress dialog was dismissed above, and NewItemAsyncTask shows its own
                    // while it adds the line.
                    if (null != newItemAsyncTask) {
                        newItemAsyncTask.cancel(true);
                    }

                    newItemAsyncTask = new NewItemAsyncTask(pluId, sStkId);
                    newItemAsyncTask.execute();
                } else {
                    // Server failures keep the typed code, so the user can retry with enter.
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                // txtInput is still null if the activity lookup itself threw, so the focus call is
                // guarded.
                if (null != txtInput) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Asks sjNewItem to add a line for this PLU and stock to the bill, identified by its REC_KEY,
     * app code, organisation and location. It then builds the matching HH_SJ_LINE from the reply
     * and appends it to the bill.
     */
    private class NewItemAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sPLU_ID;
        private final String sSTK_ID;

        private NewItemAsyncTask(String sPLU_ID, String sSTK_ID) {
            this.sPLU_ID = sPLU_ID;
            this.sSTK_ID = sSTK_ID;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            String sUrl;
            try {
                sUrl = epbApplication.m_epbSetting.m_url + "sjNewItem";
                JSONObject root = new JSONObject();
                JSONObject data = new JSONObject();
                // These keys come from the loaded bill, not from the user settings, so they must
                // exist before this task runs; a null bill ends in the Throwable catch.
                data.put("REC_KEY", bill.sREC_KEY);
                data.put("APP_CODE", bill.sAPP_CODE);
                data.put("ORG_ID", bill.sORG_ID);
                data.put("LOC_ID", bill.sLOC_ID);
                data.put("PLU_ID", sPLU_ID);
                data.put("STK_ID", sSTK_ID);
                root.put("data", data);

                String sResponse = HttpClient.invoke(sUrl, root.toString());
                if (sResponse == null || "".equals(sResponse)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                } else {
                    JSONObject response = new JSONObject(sResponse);
                    String status = EpbFunction.getString(response.getString("status"));
                    String message = EpbFunction.getString(response.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = response;

                    return epbReturnObject;
                }
            } catch (Throwable e) {
                String sMessage = e.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = sMessage;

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
            EditText txtNET_PRICE;
            try {
                ProgressDialogUtil.dismissProgressDialog();

                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                txtNET_PRICE = (EditText) getActivity().findViewById(R.id.txtNET_PRICE);

                if ("S".equals(epbReturnObject.status)) {
                    JSONObject data = ((JSONObject) epbReturnObject.object).getJSONObject("data");

                    // If the reply omits a text value it becomes empty, and an omitted number
                    // becomes 0. A value that is present but not numeric makes the BigDecimal
                    // constructor throw; the catch then shows a toast and no line is added.
                    HH_SJ_LINE line = new HH_SJ_LINE();
                    line.sPLU_ID = sPLU_ID;
                    line.sSTK_ID = sSTK_ID;
                    line.sREC_KEY = EpbFunction.getString(data.optString("REC_KEY", ""));
                    line.sUOM_ID = EpbFunction.getString(data.optString("UOM_ID", ""));
                    line.sNAME = EpbFunction.getString(data.optString("NAME", ""));
                    line.dONHAND_QTY = new BigDecimal(data.optString("ONHAND_QTY", "0"));
                    line.dPO_QTY = new BigDecimal(data.optString("PO_QTY", "0"));
                    line.dORI_PRICE = new BigDecimal(data.optString("ORI_PRICE", "0"));
                    line.dPUR_PRICE = new BigDecimal(data.optString("PUR_PRICE", "0"));
                    line.dRETAIL_MAX_PRICE = new BigDecimal(data.optString("RETAIL_MAX_PRICE", "0"));
                    line.dRETAIL_MIN_PRICE = new BigDecimal(data.optString("RETAIL_MIN_PRICE", "0"));
                    line.dRETAIL_NET_PRICE = new BigDecimal(data.optString("RETAIL_NET_PRICE", "0"));
                    line.dTODAY_SOLD_QTY = new BigDecimal(data.optString("TODAY_SOLD_QTY", "0"));
                    line.dYESTERDAY_SOLD_QTY = new BigDecimal(data.optString("YESTERDAY_SOLD_QTY", "0"));

                    // After the line is appended it is drawn, the input is cleared, and focus
                    // moves to the price field so the new line can be priced straight away.
                    bill.fDetail_AddToList(line);

                    showInfo(null);
                    txtInput.setText("");
                    ControlUtil.editTextGetFocus(txtNET_PRICE);
                } else {
                    // On failure the current line is redrawn unchanged and focus returns to the
                    // input with the code still there.
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    showInfo(null);
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                if (null != txtInput) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Changes the current line's price in two phases. The bill builds the update SQL before the
     * call through startModifyNET_PRICE. Only after the server reports success does it record the
     * change through completeModifyNET_PRICE.
     */
    private class ModifyNET_PRICEAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final BigDecimal dNET_PRICE;

        private ModifyNET_PRICEAsyncTask(BigDecimal dNET_PRICE) {
            this.dNET_PRICE = dNET_PRICE;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            String sUrl;
            String sSql;

            try {
                // Sends the SQL to the generic execute service, which returns a status and a
                // message.
                sUrl = epbApplication.m_epbSetting.m_url + "execute";
                // The bill builds the statement on the background thread from the line that is
                // current at that moment.
                sSql = bill.startModifyNET_PRICE(dNET_PRICE);

                JSONObject root = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("sql", sSql);
                root.put("data", data);

                String sResponse = HttpClient.invoke(sUrl, root.toString());
                if (sResponse == null || "".equals(sResponse)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                } else {
                    JSONObject response = new JSONObject(sResponse);
                    String status = EpbFunction.getString(response.getString("status"));
                    String message = EpbFunction.getString(response.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = response;

                    return epbReturnObject;
                }
            } catch (Throwable e) {
                String sMessage = e.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = sMessage;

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
                ProgressDialogUtil.dismissProgressDialog();

                txtNET_PRICE = (EditText) getActivity().findViewById(R.id.txtNET_PRICE);

                if ("S".equals(epbReturnObject.status)) {
                    // caculateRate runs whether or not completeModifyNET_PRICE reports success. On
                    // true, the line is redrawn and focus goes to the input for the next scan. On
                    // false, a save-failure toast is shown and focus stays on the price field.
                    boolean bCompleted = bill.completeModifyNET_PRICE(dNET_PRICE);
                    bill.caculateRate();
                    if (bCompleted) {
                        showInfo(null);
                        ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtInput));
                    } else {
                        String sMessage = getString(R.string.string_message_save_failure);
                        Toast.makeText(getActivity(), sMessage, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtNET_PRICE);
                    }
                } else {
                    // On a server-side failure the bill is not updated and focus stays on the
                    // price field so the user can retry.
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtNET_PRICE);
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                // txtNET_PRICE is still null if the activity lookup threw, so the focus call is
                // guarded.
                if (null != txtNET_PRICE) {
                    ControlUtil.editTextGetFocus(txtNET_PRICE);
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Deletes the current line in two phases. startDelete builds the SQL before the call, and
     * completeDelete applies the change to the bill only after the server reports success.
     */
    private class DeleteAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            String sUrl;
            String sSql;

            try {
                sUrl = epbApplication.m_epbSetting.m_url + "execute";
                sSql = bill.startDelete();

                JSONObject root = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("sql", sSql);
                root.put("data", data);

                String sResponse = HttpClient.invoke(sUrl, root.toString());
                if (sResponse == null || "".equals(sResponse)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                } else {
                    JSONObject response = new JSONObject(sResponse);
                    String status = EpbFunction.getString(response.getString("status"));
                    String message = EpbFunction.getString(response.getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = response;

                    return epbReturnObject;
                }
            } catch (Throwable e) {
                String sMessage = e.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = sMessage;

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
                ProgressDialogUtil.dismissProgressDialog();

                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                if ("S".equals(epbReturnObject.status)) {
                    // A false result from completeDelete shows a delete-failure toast. In every
                    // case focus returns to the PLU input.
                    if (bill.completeDelete()) {
                        showInfo(null);
                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        String sMessage = getString(R.string.string_message_delete_failure);
                        Toast.makeText(getActivity(), sMessage, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                } else {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                if (null != txtInput) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the uri that onButtonPressed forwards from this fragment.
         */
        void onFragmentInteraction(Uri uri);
    }
}
