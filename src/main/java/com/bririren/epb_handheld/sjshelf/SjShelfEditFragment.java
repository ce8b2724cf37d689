/*
 * Loads the shelf-life task list for the user's location from a server, shows one task line at a
 * time, and lets the user step through the lines or jump to one by scanning a PLU code.
 * onCreateView wires the controls and starts GetBillAsyncTask once. Its result becomes `bill`,
 * which the navigation methods, showInfo, findPLU and check all read, so most actions do nothing
 * until it arrives. Each of the three AsyncTasks posts a SQL string as {"data":{"sql":...}} to the
 * server's getData endpoint, wraps the reply in an EpbReturnObject in the background, and then
 * acts on the UI thread. A scanned code is first matched against `bill` locally and goes to the
 * server only if that fails. check() fetches the check rows for the current line and hands them to
 * SjShelfEdit2Fragment.
 */
package com.bririren.epb_handheld.sjshelf;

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

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SjShelfEditFragment extends Fragment implements View.OnClickListener {
    /**
     * Set directly by newInstance rather than through the arguments bundle, so a fragment the
     * framework recreates from its arguments starts with the empty default.
     */
    private String sAPP_CODE="";
    private EpbApplication epbApplication;
    /**
     * Bundle key under which `bill` is saved in onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_BILL = "BILL";
    /**
     * Null until GetBillAsyncTask succeeds or saved state restores it. m_Line is the line on
     * screen and m_Line_List holds all lines. Every screen action reads this shared state.
     */
    private HH_SJ_SHELF_MAS bill;
    /**
     * Stays true for the life of the fragment instance, so a view rebuilt after returning from the
     * back stack (after detail or check) does not load the bill again.
     */
    private boolean bInit = false;

    /**
     * Each task kind keeps one reference so that a new request cancels the running one. A
     * cancelled AsyncTask skips onPostExecute, so a stale reply never overwrites a newer one.
     */
    private FindPLUAsyncTask findPLUAsyncTask = null;
    private GetBillAsyncTask getBillAsyncTask = null;
    private GetBillItemAsyncTask getBillItemAsyncTask = null;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    /**
     * Creates the fragment with an empty arguments bundle and keeps the app code in a plain field.
     */
    public static SjShelfEditFragment newInstance(String sAPP_CODE) {
        SjShelfEditFragment fragment = new SjShelfEditFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        fragment.sAPP_CODE=sAPP_CODE;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application object supplies the server base URL (m_epbSetting.m_url) and the user's
        // locId and orgId, which every query needs.
        epbApplication=(EpbApplication)getActivity().getApplication();

        // Restores the bill after the fragment is recreated, so the lines need not be fetched
        // again.
        if (savedInstanceState != null) {
            bill=(HH_SJ_SHELF_MAS)savedInstanceState.getSerializable(KEY_BILL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sjshelf_fragment_edit, container, false);

        EditText txtInput = (EditText) view.findViewById(R.id.txtInput);
        // Select-all on focus makes the next scan replace the previous code instead of being
        // appended to it.
        txtInput.setSelectAllOnFocus(true);

        ControlUtil.editTextGetFocus(txtInput);

        txtInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Send or Done IME action, or an Enter key-up event passed along with the
                // editor action, starts a lookup. Returning true consumes the event so the field
                // keeps its text for findPLU to read.
                if ((actionId == EditorInfo.IME_ACTION_SEND)
                        || (actionId == EditorInfo.IME_ACTION_DONE)
                        || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {
                    findPLU();
                    return true;
                }
                return false;
            }
        });

        // Covers Enter key events that reach the view directly rather than as an editor action.
        // Only ACTION_UP triggers, so one key press gives one lookup rather than one on down and
        // one on up.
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

        // The detail fields are display-only. showInfo fills them from the current line.
        EditText txtSTK_ID = (EditText) view.findViewById(R.id.txtSTK_ID);
        ControlUtil.setEditTextEnable(txtSTK_ID, false);

        EditText txtNAME = (EditText) view.findViewById(R.id.txtNAME);
        ControlUtil.setEditTextEnable(txtNAME, false);
        txtNAME.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        EditText txtUOM_ID = (EditText) view.findViewById(R.id.txtUOM_ID);
        ControlUtil.setEditTextEnable(txtUOM_ID, false);

        EditText txtPOSITION = (EditText) view.findViewById(R.id.txtPOSITION);
        ControlUtil.setEditTextEnable(txtPOSITION, false);

        EditText txtWARRANTY_DURATION = (EditText) view.findViewById(R.id.txtWARRANTY_DURATION);
        ControlUtil.setEditTextEnable(txtWARRANTY_DURATION, false);

        EditText txtDAYS_TO_EXPIRE = (EditText) view.findViewById(R.id.txtDAYS_TO_EXPIRE);
        ControlUtil.setEditTextEnable(txtDAYS_TO_EXPIRE, false);

        EditText txtDAYS_NO_ACTION = (EditText) view.findViewById(R.id.txtDAYS_NO_ACTION);
        ControlUtil.setEditTextEnable(txtDAYS_NO_ACTION, false);

        EditText txtINSPECTION_DATE = (EditText) view.findViewById(R.id.txtINSPECTION_DATE);
        ControlUtil.setEditTextEnable(txtINSPECTION_DATE, false);

        Button btnPrevious = (Button) view.findViewById(R.id.btnPrevious);
        btnPrevious.setOnClickListener(this);

        Button btnNext = (Button) view.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(this);

        Button btnDetail = (Button) view.findViewById(R.id.btnDetail);
        btnDetail.setOnClickListener(this);

        Button btnBack = (Button) view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        Button btnCheck = (Button) view.findViewById(R.id.btnCheck);
        btnCheck.setOnClickListener(this);

        // Passes the freshly inflated view because it is not yet attached to the activity, so
        // getActivity().findViewById would not find these fields here.
        showInfo(view);

        // Starts the bill load only on the first view creation. Any earlier task of the same kind
        // is cancelled first.
        if (!bInit) {
            if (null != getBillAsyncTask) {
                getBillAsyncTask.cancel(true);
            }
            getBillAsyncTask = new GetBillAsyncTask();
            getBillAsyncTask.execute();
            bInit = true;
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the current bill and line position so a recreated fragment can skip the server
        // round trip.
        outState.putSerializable(KEY_BILL, bill);
    }

    /**
     * Forwards the URI to the host activity, but only while it is attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener, otherwise attaching
        // fails at once with a RuntimeException.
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
        // Dropped on detach so the fragment never calls back into an activity it no longer belongs
        // to.
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        // Routes clicks by view id. Only the buttons registered in onCreateView send clicks here.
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
        } else if (viewId == R.id.btnDetail) {
            detail();
        } else if (viewId == R.id.btnCheck) {
            check();
        }
    }

    private void setEnablement(boolean enable) {

    }

    /**
     * Requires `bill` to be loaded, because its line list is read directly. With lines present,
     * the user confirms in a dialog: "是" (yes) finishes the activity and "否" (no) only closes the
     * dialog. With an empty list the activity finishes at once.
     */
    private void back() {
        if (bill.m_Line_List.size() > 0)
        {
            new AlertDialog.Builder(getActivity())
                    .setTitle("提示") //AlertDialog Title
                    .setMessage("你要退出吗？")//Setting the content of the dialog
                    .setIcon(R.drawable.question)//Setting the Icon of the dialog
                    .setPositiveButton("是",new DialogInterface.OnClickListener() {//Adding button
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().finish();
                        }
                    } )
                    .setNegativeButton("否", new DialogInterface.OnClickListener() {//AlertDialog dismiss
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //Dismiss the Dialog
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();
        }
        else
        {
            getActivity().finish();
        }
    }

    /**
     * The four navigation methods let `bill` move m_Line and then redraw with showInfo(null),
     * looking the fields up through the activity since the view is attached by then. They do
     * nothing while `bill` is still null.
     */
    private void first() {
        if (null != bill) {
            bill.fDetail_GetDtl_First();
            showInfo(null);
        }
    }

    private void previous() {
        if (null != bill) {
            bill.fDetail_GetDtl_Previous();
            showInfo(null);
        }
    }

    private void next() {
        if (null != bill) {
            bill.fDetail_GetDtl_Next();
            showInfo(null);
        }
    }

    private void last() {
        if (null != bill) {
            bill.fDetail_GetDtl_Last();
            showInfo(null);
        }
    }

    /**
     * Swaps this fragment for the detail screen of the same bill in the activity container. The
     * back stack entry makes Back return here, and bInit keeps the rebuilt view from reloading.
     */
    private void detail() {
        SjShelfDetailFragment fragment = SjShelfDetailFragment.newInstance(epbApplication,bill);
        FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        int containerId = R.id.sjshelfActivityRelativeLayout;
        String tag = "detailFragment";
        transaction.replace(containerId, fragment, tag);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Takes a non-null view only while it is being created; passing null finds the fields through
     * the activity. It clears every field first and then fills them from the current line, if
     * there is one.
     */
    private void showInfo(View view) {
        TextView lblINDEX;
        EditText txtSTK_ID;
        EditText txtNAME;
        EditText txtUOM_ID;
        EditText txtWARRANTY_DURATION;
        EditText txtDAYS_TO_EXPIRE;
        EditText txtDAYS_NO_ACTION;
        EditText txtINSPECTION_DATE;
        EditText txtPOSITION;

        if (null != view) {
            lblINDEX = (TextView) view.findViewById(R.id.lblINDEX);
            txtSTK_ID = (EditText) view.findViewById(R.id.txtSTK_ID);
            txtNAME = (EditText) view.findViewById(R.id.txtNAME);
            txtUOM_ID = (EditText) view.findViewById(R.id.txtUOM_ID);
            txtWARRANTY_DURATION= (EditText) view.findViewById(R.id.txtWARRANTY_DURATION);
            txtDAYS_TO_EXPIRE= (EditText) view.findViewById(R.id.txtDAYS_TO_EXPIRE);
            txtDAYS_NO_ACTION= (EditText) view.findViewById(R.id.txtDAYS_NO_ACTION);
            txtINSPECTION_DATE= (EditText) view.findViewById(R.id.txtINSPECTION_DATE);
            txtPOSITION= (EditText) view.findViewById(R.id.txtPOSITION);
        } else {
            lblINDEX = (TextView) getActivity().findViewById(R.id.lblINDEX);
            txtSTK_ID = (EditText) getActivity().findViewById(R.id.txtSTK_ID);
            txtNAME = (EditText) getActivity().findViewById(R.id.txtNAME);
            txtUOM_ID = (EditText) getActivity().findViewById(R.id.txtUOM_ID);
            txtWARRANTY_DURATION= (EditText) getActivity().findViewById(R.id.txtWARRANTY_DURATION);
            txtDAYS_TO_EXPIRE= (EditText) getActivity().findViewById(R.id.txtDAYS_TO_EXPIRE);
            txtDAYS_NO_ACTION= (EditText) getActivity().findViewById(R.id.txtDAYS_NO_ACTION);
            txtINSPECTION_DATE= (EditText) getActivity().findViewById(R.id.txtINSPECTION_DATE);
            txtPOSITION= (EditText) getActivity().findViewById(R.id.txtPOSITION);
        }

        // Clearing first leaves all fields blank when there is no bill or no current line.
        lblINDEX.setText("");

        // Text is set through post, so it changes after the current UI message. Posts to the same
        // looper run in order, so each clear runs before the fill queued below it and the fill
        // wins.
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

        txtUOM_ID.post(new Runnable() {
            @Override
            public void run() {
                txtUOM_ID.setText("");
            }
        });

        txtWARRANTY_DURATION.post(new Runnable() {
            @Override
            public void run() {
                txtWARRANTY_DURATION.setText("");
            }
        });

        txtDAYS_TO_EXPIRE.post(new Runnable() {
            @Override
            public void run() {
                txtDAYS_TO_EXPIRE.setText("");
            }
        });
        txtDAYS_NO_ACTION.post(new Runnable() {
            @Override
            public void run() {
                txtDAYS_NO_ACTION.setText("");
            }
        });
        txtINSPECTION_DATE.post(new Runnable() {
            @Override
            public void run() {
                txtINSPECTION_DATE.setText("");
            }
        });
        txtPOSITION.post(new Runnable() {
            @Override
            public void run() {
                txtPOSITION.setText("");
            }
        });

        // Shows the 1-based position over the total. For example, the third of ten lines shows
        // "3/10". When m_Line is null or not in the list, indexOf returns -1 and the label reads
        // "0/10".
        if (null != bill) {
            lblINDEX.setText((bill.m_Line_List.indexOf(bill.m_Line) + 1) + "/" + bill.m_Line_List.size());
        }

        // The posted runnables read bill.m_Line when they run, not when they are queued, so a
        // navigation step in between shows its newer line.
        if (null != bill && null != bill.m_Line) {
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

            txtUOM_ID.post(new Runnable() {
                @Override
                public void run() {
                    txtUOM_ID.setText(bill.m_Line.sUOM_ID);
                }
            });

            txtWARRANTY_DURATION.post(new Runnable() {
                @Override
                public void run() {
                    txtWARRANTY_DURATION.setText(bill.m_Line.sWARRANTY_DURATION);
                }
            });

            txtDAYS_TO_EXPIRE.post(new Runnable() {
                @Override
                public void run() {
                    txtDAYS_TO_EXPIRE.setText(bill.m_Line.sDAYS_TO_EXPIRE);
                }
            });
            txtDAYS_NO_ACTION.post(new Runnable() {
                @Override
                public void run() {
                    txtDAYS_NO_ACTION.setText(bill.m_Line.sDAYS_NO_ACTION);
                }
            });
            txtINSPECTION_DATE.post(new Runnable() {
                @Override
                public void run() {
                    txtINSPECTION_DATE.setText(bill.m_Line.sINSPECTION_DATE);
                }
            });
            txtPOSITION.post(new Runnable() {
                @Override
                public void run() {
                    txtPOSITION.setText(bill.m_Line.sPOSITION);
                }
            });
        }
    }

    /**
     * Resolves the scanned code to a line, on the device if possible and otherwise through
     * FindPLUAsyncTask.
     */
    private void findPLU() {
        EditText txtInput = null;
        try {
            txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
            EditText txtNET_PRICE = (EditText) getActivity().findViewById(R.id.txtNET_PRICE);
            String pluId = txtInput.getText().toString().trim();

            // An empty entry does not search. Focus moves to txtNET_PRICE if a line is already
            // selected, otherwise it stays on the input so the user can scan.
            if ("".equals(pluId)) {
                if (bill.m_Line != null )
                {
                    ControlUtil.editTextGetFocus(txtNET_PRICE);
                    return;
                }

                ControlUtil.editTextGetFocus(txtInput);
                return;
            }

            // A local match clears the input, redraws, and moves focus to the price field. Without
            // one, the server is asked which STK_ID the PLU belongs to, and any lookup still
            // running is cancelled first.
            if (bill.findPLU(pluId)) {
                    txtInput.setText("");
                    showInfo(null);
                    ControlUtil.editTextGetFocus(txtNET_PRICE);
            } else {
                if (null != findPLUAsyncTask) {
                    findPLUAsyncTask.cancel(true);
                }
                findPLUAsyncTask = new FindPLUAsyncTask(pluId);
                findPLUAsyncTask.execute();
            }
        } catch (Exception ex) {
            Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            ControlUtil.editTextLostFocus(txtInput);
        }
    }

    /**
     * Does nothing while the bill has no lines. Otherwise it fetches the check rows for the line
     * now on screen, cancelling any earlier fetch first.
     */
    private void check() {
        if (bill.m_Line_List.size() <= 0)
        {
            return;
        }

        if (null != getBillItemAsyncTask) {
            getBillItemAsyncTask.cancel(true);
        }

        getBillItemAsyncTask = new GetBillItemAsyncTask(bill.m_Line);
        getBillItemAsyncTask.execute();
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Fetches the check-task rows for one line's stock item and, on success, opens
     * SjShelfEdit2Fragment with them.
     */
    private class GetBillItemAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        /**
         * The line is captured when the task is built, so moving to another line during the
         * request does not change which item is queried.
         */
        private HH_SJ_SHELF_LINE line;

        private GetBillItemAsyncTask(HH_SJ_SHELF_LINE line) {
            this.line = line;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // Every request goes to the same getData endpoint under the configured base URL.
                // Only the SQL differs.
                String url = epbApplication.m_epbSetting.m_url + "getData";

                // Doubles single quotes in the location and stock ids so each one stays inside its
                // string literal: a value A'B becomes 'A''B'. Dates come back as YYYY-MM-DD text,
                // and rows are sorted by expiry, then inspection date with nulls first.
                String sql = "select REC_KEY,to_char(PRODUCTION_DATE,'YYYY-MM-DD') as PRODUCTION_DATE" +
                        ",to_char(EXPIRE_DATE,'YYYY-MM-DD') as EXPIRE_DATE,SRC_QTY,DAYS_TO_EXPIRE,DAYS_NO_ACTION" +
                        " from SHELF_LIFE_CHECK_TASK where LOC_ID = '" + epbApplication.m_epbInfo.m_epbUser.locId.replaceAll("'", "''") + "'" +
                        " and STK_ID = '" +  line.sSTK_ID.replaceAll("'", "''") + "'" +
                        " order by EXPIRE_DATE,INSPECTION_DATE nulls first,STK_ID";

                // The request body has the shape {"data":{"sql":"..."}}.
                JSONObject jsonObject = new JSONObject();
                JSONObject dataJsonObject = new JSONObject();
                dataJsonObject.put("sql", sql);
                jsonObject.put("data", dataJsonObject);

                String jsonResult = HttpClient.invoke(url, jsonObject.toString());
                // A null or empty reply becomes status "F" with the no-network message. Otherwise
                // the server's status and message are copied and the whole reply JSON is kept for
                // onPostExecute.
                if (null != jsonResult && !"".equals(jsonResult)) {
                    JSONObject resultJsonObject = new JSONObject(jsonResult);
                    String status = EpbFunction.getString(resultJsonObject.getString("status"));
                    String message = EpbFunction.getString(resultJsonObject.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = resultJsonObject;
                    return epbReturnObject;
                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = SjShelfEditFragment.this.getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
            } catch (Throwable ex) {
                String m_Msg = ex.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = m_Msg;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog opens before the request and is dismissed first thing in
            // onPostExecute, and again in its catch block.
            ProgressDialogUtil.showProgressDialog(SjShelfEditFragment.this.getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            EditText txtInput = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                // Only status "S" counts as success. The reply's data object is turned into line
                // items for the captured line.
                if ("S".equals(epbReturnObject.status)) {
                    JSONObject data = ((JSONObject)epbReturnObject.object).getJSONObject("data");

                    List<HH_SJ_SHELF_LINE_ITEM> lineItems = HH_SJ_SHELF_MAS.getBillItem(line, data);

                    // No rows shows the toast "没有数据，请退出刷新" (no data, please exit and refresh) and
                    // leaves the user on this screen with focus on the input.
                    if (lineItems.size() <=0)
                    {
                        Toast.makeText(getActivity(), "没有数据，请退出刷新", Toast.LENGTH_SHORT).show();
                        ControlUtil.editTextGetFocus(txtInput);
                        return;
                    }

                    // Opens the second edit screen with the shared bill and the fetched items. The
                    // back stack entry returns here on Back.
                    SjShelfEdit2Fragment fragment = SjShelfEdit2Fragment.newInstance(epbApplication,bill,lineItems);

                    FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    int containerId = R.id.sjshelfActivityRelativeLayout;
                    String tag = "edit2Fragment";
                    transaction.replace(containerId, fragment, tag);
                    transaction.addToBackStack(null);
                    transaction.commit();
                } else {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } catch (Exception ex) {
                // Covers failures such as the activity having gone away during the request. The
                // null checks keep the error handler itself from throwing.
                ProgressDialogUtil.dismissProgressDialog();
                if (null != getActivity()) {
                    Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                }
                if (null != txtInput) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Loads every shelf-life task for the user's location and makes the result the fragment's
     * `bill`.
     */
    private class GetBillAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "getData";

                // Same quote doubling and ordering as the per-item query, but it reads
                // SHELF_LIFE_TASK_VIEW and returns the descriptive columns showInfo displays.
                String sql = "select STK_ID,NAME,UOM_ID,WARRANTY_DURATION,to_char(EXPIRE_DATE,'YYYY-MM-DD') as EXPIRE_DATE" +
                        ",DAYS_TO_EXPIRE,DAYS_NO_ACTION,to_char(INSPECTION_DATE,'YYYY-MM-DD') as INSPECTION_DATE" +
                        " from SHELF_LIFE_TASK_VIEW where LOC_ID = '" + epbApplication.m_epbInfo.m_epbUser.locId.replaceAll("'", "''") + "'" +
                        " order by EXPIRE_DATE,INSPECTION_DATE nulls first,STK_ID";

                JSONObject jsonObject = new JSONObject();
                JSONObject dataJsonObject = new JSONObject();


                dataJsonObject.put("sql", sql);

                jsonObject.put("data", dataJsonObject);

                String jsonResult = HttpClient.invoke(url, jsonObject.toString());
                if (null != jsonResult && !"".equals(jsonResult)) {
                    JSONObject resultJsonObject = new JSONObject(jsonResult);
                    String status = EpbFunction.getString(resultJsonObject.getString("status"));
                    String message = EpbFunction.getString(resultJsonObject.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = resultJsonObject;
                    return epbReturnObject;
                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = SjShelfEditFragment.this.getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
            } catch (Throwable ex) {
                String m_Msg = ex.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = m_Msg;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(SjShelfEditFragment.this.getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            EditText txtInput = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                if ("S".equals(epbReturnObject.status)) {
                    JSONObject data = ((JSONObject)epbReturnObject.object).getJSONObject("data");

                    // Replaces the whole bill. The view is attached by this point because the task
                    // started in onCreateView and this runs later on the UI thread, so
                    // showInfo(null) can find the fields.
                    bill = HH_SJ_SHELF_MAS.getBill(data);

                    showInfo(null);
                } else {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    getActivity().finish();
                }
            } catch (Exception ex) {
                // A parse or lookup failure also closes the activity, but only while one is still
                // attached.
                ProgressDialogUtil.dismissProgressDialog();
                if (null != getActivity()) {
                    Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                    getActivity().finish();
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Asks the server which STK_ID a scanned PLU belongs to, then selects the matching line in
     * `bill`.
     */
    private class FindPLUAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String pluId;

        private FindPLUAsyncTask(String pluId) {
            this.pluId = pluId;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "getData";

                // Matches PLU rows for the user's organisation or with no organisation at all. The
                // org and PLU ids have their quotes doubled.
                String sql = "select STK_ID from PLUMASALL where (ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replaceAll("'", "''") + "'"
                        + " or ORG_ID is null) and PLU_ID = '" + pluId.replaceAll("'", "''") + "'";

                JSONObject jsonObject = new JSONObject();
                JSONObject dataJsonObject = new JSONObject();
                dataJsonObject.put("sql", sql);
                jsonObject.put("data", dataJsonObject);

                String jsonResult = HttpClient.invoke(url, jsonObject.toString());
                if (null != jsonResult && !"".equals(jsonResult)) {
                    JSONObject resultJsonObject = new JSONObject(jsonResult);
                    String status = EpbFunction.getString(resultJsonObject.getString("status"));
                    String message = EpbFunction.getString(resultJsonObject.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = resultJsonObject;
                    return epbReturnObject;
                } else {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = SjShelfEditFragment.this.getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
            } catch (Throwable ex) {
                String m_Msg = ex.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = m_Msg;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(SjShelfEditFragment.this.getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            EditText txtInput = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                if ("S".equals(epbReturnObject.status)) {
                    JSONObject data = ((JSONObject)epbReturnObject.object).getJSONObject("data");

                    // The rows are under data.item. An empty array means the code is unknown, so
                    // the not-found message is shown and focus returns to the input.
                    JSONArray jsonArray = data.getJSONArray("item");
                    if (jsonArray.length() < 1) {
                        String errorMessage = SjShelfEditFragment.this.getString(R.string.string_message_no_find_item);
                        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        // Only the first row's STK_ID is used, even if several rows match. A
                        // missing column gives "", which is then looked up like any other id.
                        String stkId = jsonArray.getJSONObject(0).optString("STK_ID", "");
                        // A match redraws, clears the input and keeps focus there for the next
                        // scan, whereas a local match in findPLU moves focus to the price field. A
                        // stock id with no line in the bill shows the same not-found message.
                        if (bill.findSTK(stkId)) {
                                showInfo(null);

                            txtInput.setText("");
                            ControlUtil.editTextGetFocus(txtInput);
                        } else {
                            String errorMessage = SjShelfEditFragment.this.getString(R.string.string_message_no_find_item);
                            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                            ControlUtil.editTextGetFocus(txtInput);
                        }
                    }
                } else {
                    // A server-reported failure shows the server's message and returns focus to
                    // the input for a retry.
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } catch (Exception ex) {
                // Any exception while handling the reply, such as missing JSON keys, is shown as a
                // toast, and focus goes back to the input if it was found.
                ProgressDialogUtil.dismissProgressDialog();
                if (null != getActivity()) {
                    Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                }
                if (null != txtInput) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                setEnablement(true);
            }
        }
    }

}
