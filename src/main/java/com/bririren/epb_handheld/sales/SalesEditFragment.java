/*
 * Drives the screen for editing the lines of one sales document held in a shared HH_SALE_MAS
 * object. The user scans or types a PLU, steps through the lines, and changes quantity, UOM,
 * discount, net price or pick flag. Each edit takes the same round trip: a UI handler checks the
 * input and claims the running flag, then an AsyncTask asks the bill for SQL through a start...
 * method and posts it as JSON to a web-service endpoint under m_url. On status "S" the task calls
 * the matching complete... method, and showInfo redraws every field. The bill is shared by
 * reference with the detail, function, PLU and UOM fragments this screen pushes onto the back
 * stack; they report back through the LovInterface, SalesInterface and BackInterface callbacks.
 */
package com.bririren.epb_handheld.sales;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.bririren.epb_handheld.common.BackInterface;
import com.bririren.epb_handheld.common.ControlUtil;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.MessageUtil;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbConstant;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.epbapp.EpbApplication;
import com.bririren.epb_handheld.lov.LovInterface;
import com.bririren.epb_handheld.lov.StringFragment;
import com.bririren.epb_handheld.stockenquiry.StockEnquiryActivity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link SalesEditFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link SalesEditFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SalesEditFragment extends Fragment implements View.OnClickListener,
        LovInterface, BackInterface, SalesInterface {
    /**
     * Bundle keys for the app code and HH type. newInstance writes them and onCreate reads them
     * back, so these two values survive the fragment being recreated from its arguments.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Bundle key for the bill. onSaveInstanceState writes it and onCreate reads it. After
     * recreation the fragment works on the deserialized copy of the bill, not on the object the
     * caller first passed to newInstance.
     */
    private static final String KEY_BILL = "BILL";

    /**
     * Passed unchanged to SalesDetailFragment and SalesFunctionFragment, and restored from the
     * argument bundle when the fragment is recreated.
     */
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    /**
     * Parent fragment told about a back navigation after this screen has popped itself. On
     * recreation it is taken from the target fragment that newInstance set.
     */
    private BackInterface backInterface;
    private EpbApplication epbApplication;

    /**
     * One-at-a-time guard for edits. Each editing handler sets it before validating and clears it
     * on every early return, on a dialog's No or cancel, or in the finally of its task's
     * onPostExecute. While it is true, further Enter presses on quantity, price or discount, pick
     * clicks, undo, delete and clear are ignored. findPLU, NewItemAsyncTask and the UOM change
     * never touch it.
     */
    private boolean running = false;
    /**
     * Store sent with each ATP request. It is kept in the argument bundle under "STORE_ID" so it
     * survives recreation.
     */
    private String sSTORE_ID = "";

    /**
     * Document being edited. m_Line is the selected line and m_Line_List holds all lines. Most
     * handlers read bill.sSTATUS or bill.m_Line_List without a null check, so they need a bill to
     * have been supplied. The navigation buttons and showInfo do tolerate null.
     */
    private HH_SALE_MAS bill;

    private String mParam1;
    private String mParam2;

    /**
     * One reference per kind of request. Starting a new request first cancels the previous one of
     * the same kind. With AsyncTask a cancelled task gets onCancelled instead of onPostExecute, so
     * only the replacement's result is ever applied to the bill.
     */
    private FindPLUAsyncTask findPLUAsyncTask = null;
    private NewItemAsyncTask newItemAsyncTask = null;
    private ModifyQtyAsyncTask modifyQtyAsyncTask = null;
    private ModifyDISC_NUMAsyncTask modifyDISC_NUMAsyncTask = null;
    private ModifyUOMAsyncTask modifyUOMAsyncTask = null;
    private ModifyNET_PRICEAsyncTask modifyNET_PRICEAsyncTask = null;
    private ModifyPICK_FLGAsyncTask modifyPICK_FLGAsyncTask = null;
    private UndoAsyncTask undoAsyncTask = null;
    private DeleteAsyncTask deleteAsyncTask = null;
    private ClearAsyncTask clearAsyncTask = null;
    private UomAsyncTask uomAsyncTask = null;
    private GetAtpAsyncTask getAtpAsyncTask = null;

    private OnFragmentInteractionListener mListener;

    public SalesEditFragment() {
        // Required empty public constructor
    }

    /**
     * Pops this screen off the back stack first and only then notifies the parent. The parent
     * therefore runs its own back handling once this fragment is already gone.
     */
    @Override
    public void onBack() {
        back();
        if (backInterface != null) {
            backInterface.onBack();
        }
    }

    /**
     * List-of-values results are not used on this screen, so the callback is empty.
     */
    @Override
    public void onLovComplete(String source, String type, String id, String name, String ref1,String ref2,String ref3) {

    }

    /**
     * A PLU picked in SalesEditFragmentPlu takes the same path as a typed or scanned one. Because
     * the value is non-empty, findPLU uses it directly instead of reading the input box.
     */
    @Override
    public void onPluComplete(String plu) {
        findPLU(plu);
    }

    /**
     * Called by the UOM picker with the chosen unit and its ratio. It replaces any UOM change
     * still in flight. It neither checks nor sets running, so it can overlap a quantity or price
     * edit.
     */
    @Override
    public void onUomComplete(SalesEditFragmentUomItem record) {
        if (modifyUOMAsyncTask != null) {
            modifyUOMAsyncTask.cancel(true);
        }
        modifyUOMAsyncTask = new ModifyUOMAsyncTask(record.UOM, record.UOM_RATIO);
        modifyUOMAsyncTask.execute();
    }

    /**
     * A child screen hands back the bill it worked on. Replacing the reference means the next
     * showInfo displays that object's current line and totals.
     */
    @Override
    public void onComplete(HH_SALE_MAS bill) {
        this.bill = bill;
    }

    /**
     * Stores each value twice: directly in fields for this first creation, and in the argument
     * bundle for recreation. The target fragment keeps the back callback, so backI must be a
     * Fragment or the cast throws ClassCastException. The application and bill are not in the
     * bundle; onCreate gets them from getApplication and from saved state.
     */
    public static SalesEditFragment newInstance(String appCode, String hhType, BackInterface backI,
                                                EpbApplication app, HH_SALE_MAS sBill, String storeId) {
        SalesEditFragment fragment = new SalesEditFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, appCode);
        args.putString(ARG_PARAM2, hhType);
        args.putString("STORE_ID", storeId);
        fragment.setArguments(args);
        fragment.setTargetFragment((Fragment) backI, 0);
        fragment.sAPP_CODE = appCode;
        fragment.sHH_TYPE = hhType;
        fragment.backInterface = backI;
        fragment.epbApplication = app;
        fragment.bill = sBill;
        fragment.sSTORE_ID = storeId;
        return fragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only when the system recreates the fragment. A fresh instance already has its
        // fields from newInstance. The application object must be an EpbApplication or the cast
        // fails.
        if (savedInstanceState != null) {
            bill = (HH_SALE_MAS) savedInstanceState.getSerializable(KEY_BILL);
            epbApplication = (EpbApplication) getActivity().getApplication();
            backInterface = (BackInterface) getTargetFragment();
            sAPP_CODE = getArguments().getString(ARG_PARAM1);
            sHH_TYPE = getArguments().getString(ARG_PARAM2);
            sSTORE_ID = getArguments().getString("STORE_ID");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.sales_fragment_edit, container, false);

        // 輸入框
        EditText txtInput = (EditText) view.findViewById(R.id.txtInput);
        // 全選文字
        txtInput.setSelectAllOnFocus(true);
        // The input box takes focus first, so a scan made as soon as the screen opens lands there.
        ControlUtil.editTextGetFocus(txtInput);
        // Soft-keyboard Done or Send, or an Enter KeyEvent on key-up, runs a lookup. Passing an
        // empty string tells findPLU to read the text from this box. Returning true consumes the
        // action so the box keeps its text until findPLU clears it.
        txtInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null
                        && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                        && KeyEvent.ACTION_UP == event.getAction())) {
                    findPLU("");
                    return true;
                }
                return false;
            }
        });
        // Catches Enter delivered as a raw key event, for example from a hardware keyboard or
        // scanner. Only ACTION_UP reacts, so a press with its down and up events triggers once
        // from this listener.
        txtInput.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode
                        && event.getAction() == KeyEvent.ACTION_UP) {
                    findPLU("");
                    return true;
                }
                return false;
            }
        });

        // 商品代號
        EditText txtPLU_ID = (EditText) view.findViewById(R.id.txtPLU_ID);
        // Product code, stock id, name, UOM, ATP, list price and total are shown read-only. Only
        // quantity, discount and net price can be typed into, and showInfo fills all of them.
        ControlUtil.setEditTextEnable(txtPLU_ID, false);
        // 商品貨號
        EditText txtSTK_ID = (EditText) view.findViewById(R.id.txtSTK_ID);
        ControlUtil.setEditTextEnable(txtSTK_ID, false);
        // 品名
        EditText txtNAME = (EditText) view.findViewById(R.id.txtNAME);
        ControlUtil.setEditTextEnable(txtNAME, false);
        txtNAME.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            }
        });
        // 計價數量
        EditText txtUOM_QTY = (EditText) view.findViewById(R.id.txtUOM_QTY);
        // 全選文字
        txtUOM_QTY.setSelectAllOnFocus(true);
        // Enter or Done in the quantity box submits the new quantity through modifyUOM_QTY, which
        // does all validation and the server update.
        txtUOM_QTY.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null
                        && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                        && KeyEvent.ACTION_UP == event.getAction())) {
                    modifyUOM_QTY();
                    return true;
                }
                return false;
            }
        });
        txtUOM_QTY.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode
                        && event.getAction() == KeyEvent.ACTION_UP) {
                    modifyUOM_QTY();
                    return true;
                }
                return false;
            }
        });
        // 單位
        EditText txtUOM = (EditText) view.findViewById(R.id.txtUOM);
        ControlUtil.setEditTextEnable(txtUOM, false);
        // ATP
        EditText txtATP = (EditText) view.findViewById(R.id.txtATP);
        ControlUtil.setEditTextEnable(txtATP, false);
        // 原售價
        EditText txtLIST_PRICE = (EditText) view.findViewById(R.id.txtLIST_PRICE);
        ControlUtil.setEditTextEnable(txtLIST_PRICE, false);
        // 折扣
        EditText txtDISC_NUM = (EditText) view.findViewById(R.id.txtDISC_NUM);
        // 全選文字
        txtDISC_NUM.setSelectAllOnFocus(true);
        // Enter or Done in the discount box submits through modifyDISC_NUM. That method accepts
        // only values from 0 to 100.
        txtDISC_NUM.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null
                        && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                        && KeyEvent.ACTION_UP == event.getAction())) {
                    modifyDISC_NUM();
                    return true;
                }
                return false;
            }
        });
        txtDISC_NUM.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode
                        && event.getAction() == KeyEvent.ACTION_UP) {
                    modifyDISC_NUM();
                    return true;
                }
                return false;
            }
        });
        // 淨售價
        EditText txtNET_PRICE = (EditText) view.findViewById(R.id.txtNET_PRICE);
        // 全選文字
        txtNET_PRICE.setSelectAllOnFocus(true);
        // Enter or Done in the net-price box submits through modifyNET_PRICE.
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
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode
                        && event.getAction() == KeyEvent.ACTION_UP) {
                    modifyNET_PRICE();
                    return true;
                }
                return false;
            }
        });
        // 合計
        EditText txtTOTAL = (EditText) view.findViewById(R.id.txtTOTAL);
        ControlUtil.setEditTextEnable(txtTOTAL, false);

        // 首筆按鈕
        Button btnFirst = (Button) view.findViewById(R.id.btnFirst);
        // Every button and the pick checkbox use this fragment as their click listener, and
        // onClick tells them apart by view id.
        btnFirst.setOnClickListener(this);

        // 前一筆按鈕
        Button btnPrevious = (Button) view.findViewById(R.id.btnPrevious);
        btnPrevious.setOnClickListener(this);

        // 下一筆按鈕
        Button btnNext = (Button) view.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(this);

        // 末筆按鈕
        Button btnLast = (Button) view.findViewById(R.id.btnLast);
        btnLast.setOnClickListener(this);

        // 完成按鈕
        Button btnComplete = (Button) view.findViewById(R.id.btnComplete);
        btnComplete.setOnClickListener(this);

        // 復原按鈕
        Button btnUndo = (Button) view.findViewById(R.id.btnUndo);
        btnUndo.setOnClickListener(this);

        // 刪除按鈕
        Button btnDelete = (Button) view.findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(this);

        // 清除按鈕
        Button btnClear = (Button) view.findViewById(R.id.btnClear);
        btnClear.setOnClickListener(this);

        // 離開按鈕
        Button btnBack = (Button) view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        // 搜尋庫存按鈕
        Button btnStockEnquiry = (Button) view.findViewById(R.id.btnStockEnquiry);
        btnStockEnquiry.setOnClickListener(this);

        // 功能按鈕
        Button btnFunction = (Button) view.findViewById(R.id.btnFunction);
        btnFunction.setOnClickListener(this);

        // 揀貨按鈕
        CheckBox chkPICK_FLG = (CheckBox) view.findViewById(R.id.chkPICK_FLG);
        // The checkbox is routed through onClick as well. By the time onClick runs its checked
        // state already reflects the click, and that new state is what gets sent.
        chkPICK_FLG.setOnClickListener(this);
        // PLU按鈕
        Button btnPLU = (Button) view.findViewById(R.id.btnPLU);
        btnPLU.setOnClickListener(this);
        // UOM按鈕
        Button btnUOM = (Button) view.findViewById(R.id.btnUOM);
        btnUOM.setOnClickListener(this);
        // ATP按鈕
        Button btnATP = (Button) view.findViewById(R.id.btnATP);
        btnATP.setOnClickListener(this);


        // Passes the inflated view because it is not yet attached, so getActivity().findViewById
        // could not find these widgets at this point.
        showInfo(view);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The bill is stored as a Serializable, so HH_SALE_MAS and everything it holds must be
        // serializable for this to succeed.
        outState.putSerializable(KEY_BILL, bill);
    }

    /**
     * Forwards a URI to the host activity if one is attached. Otherwise it does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener. If it does not,
        // attaching throws and the fragment never shows.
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
        // Dropped on detach so onButtonPressed cannot call into an activity that is gone.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Single callback the host activity receives from onButtonPressed.
         */
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the id of the clicked view. An id that matches no branch is ignored.
        int viewId = view.getId();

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
            // The checkbox is looked up through the activity rather than taken from the view
            // argument. Either way its checked state is the one after the click.
            CheckBox checkBox = (CheckBox) getActivity().findViewById(R.id.chkPICK_FLG);
            modifyPICK_FLG(checkBox.isChecked());
        } else if (viewId == R.id.btnComplete) {
            complete();
        } else if (viewId == R.id.btnUndo) {
            undo();
        } else if (viewId == R.id.btnDelete) {
            delete();
        } else if (viewId == R.id.btnClear) {
            clear();
        } else if (viewId == R.id.btnFunction) {
            funHelp();
        } else if (viewId == R.id.btnPLU) {
            pluHelp();
        } else if (viewId == R.id.btnUOM) {
            uomHelp();
        } else if (viewId == R.id.btnATP) {
            atpHelp();
        } else if (viewId == R.id.btnStockEnquiry) {
            // 檢查是否有選取項目
            if (bill != null
                    && bill.m_Line_List.size() > 0
                    && !"".equals(bill.m_Line.sPLU_ID)) {
                // Stock enquiry opens only when a line is selected and has a non-empty PLU id.
                // That PLU is handed over under "PLU_ID_INPUT".
                Activity activity = getActivity();

                Intent intent = new Intent(activity.getBaseContext(), StockEnquiryActivity.class);
                intent.putExtra("PLU_ID_INPUT", bill.m_Line.sPLU_ID);
                activity.startActivity(intent);
            }
        }
    }

    // 返回上一頁
    private void back() {
        // Pops the top entry of the activity's back stack. That is this screen, because it is
        // shown with addToBackStack.
        getActivity().getFragmentManager().popBackStack();
    }

    // 首筆
    private void first() {
        // The four navigation methods move the bill's current line and redraw with showInfo(null).
        // The view is attached by then, so widgets are found through the activity. With no bill
        // they do nothing.
        if (bill != null) {
            // 取得第一筆明細
            bill.fDetail_GetDtl_First();
            // 顯示資料
            showInfo(null);
        }
    }

    // 上一筆
    private void previous() {
        if (bill != null) {
            // 取得上一筆明細
            bill.fDetail_GetDtl_Previous();
            // 顯示資料
            showInfo(null);
        }
    }

    // 下一筆
    private void next() {
        if (bill != null) {
            // 取得下一筆明細
            bill.fDetail_GetDtl_Next();
            // 顯示資料
            showInfo(null);
        }
    }

    // 末筆
    private void last() {
        if (bill != null) {
            // 取得末筆明細
            bill.fDetail_GetDtl_Last();
            // 顯示資料
            showInfo(null);
        }
    }

    // 進入明細
    private void detail() {
        // 載入Detail fragment
        SalesDetailFragment salesDetailFragment = SalesDetailFragment.newInstance(sAPP_CODE, sHH_TYPE, this, epbApplication, bill);
        // Replaces the shared container with the detail screen, which shares the same bill and
        // uses this fragment as its callback. Adding it to the back stack means Back returns here
        // rather than leaving the activity.
        FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.salesActivityRelativeLayout, salesDetailFragment, "detailFragment");

        // 加入歷史堆疊
        transaction.addToBackStack(null);

        // Commit the transaction
        transaction.commit();
    }

    // 進入功能
    private void funHelp() {
        // 載入SalesFunctionFragment fragment
        SalesFunctionFragment salesFunctionFragment = SalesFunctionFragment.newInstance(sAPP_CODE, sHH_TYPE, this, epbApplication, bill);
        // Opens the function screen the same way, with the same bill and this fragment as
        // callback, pushed on the back stack.
        FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.salesActivityRelativeLayout, salesFunctionFragment, "salesFunctionFragment");

        // 加入歷史堆疊
        transaction.addToBackStack(null);

        // Commit the transaction
        transaction.commit();
    }

    // PLU
    private void pluHelp() {
        // PLU picking is allowed only while the document status is "A". Any other status,
        // including null, shows a message and returns focus to the input box.
        if (!"A".equals(bill.sSTATUS)) {
            // 輸入框
            EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
            MessageUtil.showInfoMessage(getActivity(), "This document is not active", txtInput);
            return;
        }
        // 進入代號Fragment
        SalesEditFragmentPlu salesEditFragmentPlu = SalesEditFragmentPlu.newInstance(this, epbApplication);
        // The PLU picker reports its choice through onPluComplete. That call arrives after this
        // screen is back on top of the stack.
        FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.salesActivityRelativeLayout, salesEditFragmentPlu, "salesEditFragmentPlu");

        // 加入歷史堆疊
        transaction.addToBackStack(null);

        // Commit the transaction
        transaction.commit();
    }

    // UOM
    private void uomHelp() {
        // Changing the unit needs an active document and at least one line. The unit list is then
        // fetched for the current line's stock id, and the choice comes back through
        // onUomComplete.
        if (!"A".equals(bill.sSTATUS)) {
            // 輸入框
            EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
            MessageUtil.showInfoMessage(getActivity(), "This document is not active", txtInput);
            return;
        }

        if (bill.m_Line_List.size() <= 0) {
            // 輸入框
            EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
            MessageUtil.showInfoMessage(getActivity(), "No Item", txtInput);
            return;
        }

        // A pending UOM-list request is dropped so only the last tap opens a picker.
        if (uomAsyncTask != null) {
            uomAsyncTask.cancel(true);
        }
        uomAsyncTask = new UomAsyncTask(this, bill.m_Line.sSTK_ID);
        uomAsyncTask.execute();
    }

    // ATP
    private void atpHelp() {
        // Stock-level enquiry needs only a current line; it does not check the document status.
        // The line's stock id, not its PLU id, is sent as the search input.
        if (bill.m_Line_List.size() <= 0) {
            // 輸入框
            EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
            MessageUtil.showInfoMessage(getActivity(), "No Item", txtInput);
            return;
        }

        // 取得Activity
        Activity activity = getActivity();

        // 建立intent
        Intent intent = new Intent(activity.getBaseContext(), StockEnquiryActivity.class);
        // Fixed HH_TYPE and APP_CODE values are sent to the enquiry screen in place of this
        // screen's own sHH_TYPE and sAPP_CODE.
        intent.putExtra("HH_TYPE", "HABINTRANS");
        intent.putExtra("APP_CODE", "HABINTRANS");
        intent.putExtra("PLU_ID_INPUT", bill.m_Line.sSTK_ID);

        // 進入庫存列表
        activity.startActivity(intent);

    }

    // 顯示資料
    private void showInfo(View v) {
        // 單號
        TextView lblDOC_ID;
        // 狀態
        TextView lblSTATUS_NAME;
        // 數量資訊
        TextView lblQTYINFO;
        // 索引
        TextView lblINDEX;
        // 商品代號
        EditText txtPLU_ID;
        // 商品貨號
        EditText txtSTK_ID;
        // 品名
        EditText txtNAME;
        // 計價數量
        EditText txtUOM_QTY;
        // 單位
        EditText txtUOM;
        // ATP
        EditText txtATP;
        // 原售價
        EditText txtLIST_PRICE;
        // 折扣
        EditText txtDISC_NUM;
        // 淨售價
        EditText txtNET_PRICE;
        // 合計
        EditText txtTOTAL;
        // 揀貨
        CheckBox chkPICK_FLG;

        // When v is non-null the call comes from onCreateView and widgets are found inside the
        // unattached view. When it is null they are found through the activity. All fields are
        // blanked first so a missing bill or line leaves an empty form, not stale values.
        if (v != null) {
            // 單號
            lblDOC_ID = (TextView) v.findViewById(R.id.lblDOC_ID);
            // 狀態
            lblSTATUS_NAME = (TextView) v.findViewById(R.id.lblSTATUS_NAME);
            // 數量資訊
            lblQTYINFO = (TextView) v.findViewById(R.id.lblQTYINFO);
            // 索引
            lblINDEX = (TextView) v.findViewById(R.id.lblINDEX);
            // 商品代號
            txtPLU_ID = (EditText) v.findViewById(R.id.txtPLU_ID);
            // 商品貨號
            txtSTK_ID = (EditText) v.findViewById(R.id.txtSTK_ID);
            // 品名
            txtNAME = (EditText) v.findViewById(R.id.txtNAME);
            // 計價數量
            txtUOM_QTY = (EditText) v.findViewById(R.id.txtUOM_QTY);
            // 單位
            txtUOM = (EditText) v.findViewById(R.id.txtUOM);
            // ATP
            txtATP = (EditText) v.findViewById(R.id.txtATP);
            // 原售價
            txtLIST_PRICE = (EditText) v.findViewById(R.id.txtLIST_PRICE);
            // 折扣
            txtDISC_NUM = (EditText) v.findViewById(R.id.txtDISC_NUM);
            // 淨售價
            txtNET_PRICE = (EditText) v.findViewById(R.id.txtNET_PRICE);
            // 合計
            txtTOTAL = (EditText) v.findViewById(R.id.txtTOTAL);
            // 揀貨
            chkPICK_FLG = (CheckBox) v.findViewById(R.id.chkPICK_FLG);
        } else {
            // 單號
            lblDOC_ID = (TextView) getActivity().findViewById(R.id.lblDOC_ID);
            // 狀態
            lblSTATUS_NAME = (TextView) getActivity().findViewById(R.id.lblSTATUS_NAME);
            // 數量資訊
            lblQTYINFO = (TextView) getActivity().findViewById(R.id.lblQTYINFO);
            // 索引
            lblINDEX = (TextView) getActivity().findViewById(R.id.lblINDEX);
            // 商品代號
            txtPLU_ID = (EditText) getActivity().findViewById(R.id.txtPLU_ID);
            // 商品貨號
            txtSTK_ID = (EditText) getActivity().findViewById(R.id.txtSTK_ID);
            // 品名
            txtNAME = (EditText) getActivity().findViewById(R.id.txtNAME);
            // 計價數量
            txtUOM_QTY = (EditText) getActivity().findViewById(R.id.txtUOM_QTY);
            // 單位
            txtUOM = (EditText) getActivity().findViewById(R.id.txtUOM);
            // ATP
            txtATP = (EditText) getActivity().findViewById(R.id.txtATP);
            // 原售價
            txtLIST_PRICE = (EditText) getActivity().findViewById(R.id.txtLIST_PRICE);
            // 折扣
            txtDISC_NUM = (EditText) getActivity().findViewById(R.id.txtDISC_NUM);
            // 淨售價
            txtNET_PRICE = (EditText) getActivity().findViewById(R.id.txtNET_PRICE);
            // 合計
            txtTOTAL = (EditText) getActivity().findViewById(R.id.txtTOTAL);
            // 揀貨
            chkPICK_FLG = (CheckBox) getActivity().findViewById(R.id.chkPICK_FLG);
        }

        // 單號
        lblDOC_ID.setText("");
        // 狀態
        lblSTATUS_NAME.setText("");
        // 數量資訊
        lblQTYINFO.setText("");
        // 索引
        lblINDEX.setText("");
        // 商品代號
        txtPLU_ID.setText("");
        // 商品貨號
        txtSTK_ID.setText("");
        // 品名
        txtNAME.setText("");
        // 計價數量
        txtUOM_QTY.setText("");
        // 單位
        txtUOM.setText("");
        // ATP
        txtATP.setText("");
        // 原售價
        txtLIST_PRICE.setText("");
        // 折扣
        txtDISC_NUM.setText("");
        // 淨售價
        txtNET_PRICE.setText("");
        // 合計
        txtTOTAL.setText("");
        // 揀貨
        chkPICK_FLG.setChecked(false);

        // Header labels come from the bill. For example, a sales total of 12.5 with a stock
        // quantity total of 3 shows "12.50/3". The index is the position of m_Line in the list
        // plus one, so the second of five lines shows "2/5". A current line missing from the list
        // shows "0/5".
        if (bill != null) {
            // 單號
            lblDOC_ID.setText(bill.sDOC_ID);
            // 狀態
            lblSTATUS_NAME.setText(bill.sSTATUS_NAME);
            // 數量資訊
            lblQTYINFO.setText(String.format("%.2f", bill.dSALE_TOTAL) + "/" + bill.dSTK_QTY_TOTAL);
            // 索引
            lblINDEX.setText((bill.m_Line_List.indexOf(bill.m_Line) + 1) + "/" + bill.m_Line_List.size());
        }

        // Line values are set through post, so they are applied later on the UI queue, after work
        // already queued there such as focus changes. Each runnable reads bill.m_Line when it
        // runs, not now, so it shows whichever line is current at that moment.
        if (bill != null
                && bill.m_Line != null) {
            // 商品代號
            final EditText pluIdView = txtPLU_ID;
            txtPLU_ID.post(new Runnable() {
                @Override
                public void run() {
                    pluIdView.setText(bill.m_Line.sPLU_ID);
                }
            });
            // 商品貨號
            final EditText stkIdView = txtSTK_ID;
            txtSTK_ID.post(new Runnable() {
                @Override
                public void run() {
                    stkIdView.setText(bill.m_Line.sSTK_ID);
                }
            });
            // 品名
            final EditText nameView = txtNAME;
            txtNAME.post(new Runnable() {
                @Override
                public void run() {
                    nameView.setText(bill.m_Line.sNAME);
                }
            });
            // 計價數量
            final EditText uomQtyView = txtUOM_QTY;
            txtUOM_QTY.post(new Runnable() {
                @Override
                public void run() {
                    // Quantities use BigDecimal.toString, which keeps the stored scale: 2.00
                    // displays as "2.00" and 2 as "2". Prices and totals are instead formatted to
                    // exactly two decimals.
                    uomQtyView.setText(bill.m_Line.dUOM_QTY.toString());
                }
            });
            // 單位
            final EditText uomView = txtUOM;
            txtUOM.post(new Runnable() {
                @Override
                public void run() {
                    uomView.setText(bill.m_Line.sUOM);
                }
            });
            // ATP
            final EditText atpView = txtATP;
            txtATP.post(new Runnable() {
                @Override
                public void run() {
                    atpView.setText(bill.m_Line.dATP_QTY.toString());
                }
            });
            // 原售價
            final EditText listPriceView = txtLIST_PRICE;
            txtLIST_PRICE.post(new Runnable() {
                @Override
                public void run() {
                    // %.2f on a BigDecimal rounds half-up, so 9.995 displays as "10.00". The
                    // decimal separator follows the device's default locale.
                    listPriceView.setText(String.format("%.2f", bill.m_Line.dLIST_PRICE));
                }
            });
            // 折扣
            final EditText discNumView = txtDISC_NUM;
            txtDISC_NUM.post(new Runnable() {
                @Override
                public void run() {
                    discNumView.setText(bill.m_Line.dDISC_NUM.toString());
                }
            });
            // 淨售價
            final EditText netPriceView = txtNET_PRICE;
            txtNET_PRICE.post(new Runnable() {
                @Override
                public void run() {
                    netPriceView.setText(String.format("%.2f", bill.m_Line.dNET_PRICE));
                }
            });
            // 合計
            final EditText totalView = txtTOTAL;
            txtTOTAL.post(new Runnable() {
                @Override
                public void run() {
                    totalView.setText(String.format("%.2f", bill.m_Line.dLINE_TOTAL_NET));
                }
            });

            // 揀貨
            if ("Y".equals(bill.m_Line.sPICK_FLG)) {
                final CheckBox checkBoxView = chkPICK_FLG;
                chkPICK_FLG.post(new Runnable() {
                    @Override
                    public void run() {
                        checkBoxView.setChecked(true);
                    }
                });
                if (v != null) {
                    // During onCreateView the root view is coloured directly. Afterwards the root
                    // is found by its layout id fragment_sales_edit.
                    v.setBackgroundColor(Color.GREEN);
                } else {
                    getActivity().findViewById(R.id.fragment_sales_edit).setBackgroundColor(Color.GREEN);
                }
            } else {
                final CheckBox checkBoxView = chkPICK_FLG;
                chkPICK_FLG.post(new Runnable() {
                    @Override
                    public void run() {
                        checkBoxView.setChecked(false);
                    }
                });
                if (v != null) {
                    v.setBackgroundColor(Color.WHITE);
                } else {
                    getActivity().findViewById(R.id.fragment_sales_edit).setBackgroundColor(Color.WHITE);
                }
            }
            // Every redraw of a line also asks the server for its ATP and cancels the previous
            // request, so fast paging only fills the box for the last line shown. Until the reply
            // arrives, the box shows the ATP stored on the line.
            if (getAtpAsyncTask != null) {
                getAtpAsyncTask.cancel(true);
            }
            getAtpAsyncTask = new GetAtpAsyncTask(bill.m_Line.sSTK_ID,
                    bill.m_Line.sSTKATTR1, bill.m_Line.sSTKATTR2, bill.m_Line.sSTKATTR3,
                    bill.m_Line.sSTKATTR4, bill.m_Line.sSTKATTR5);
            getAtpAsyncTask.execute();
        }
    }

    // findPLU
    private void findPLU(String sInput) {
        // An empty sInput means the typed text is used. The PLU is trimmed, then matched against
        // the bill's own lines before any server call. This path is not guarded by running, and
        // any exception becomes a toast instead of a crash.
        EditText txtInput = null;
        try {
            // 輸入框
            txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
            // 計價數量
            EditText txtUOM_QTY = (EditText) getActivity().findViewById(R.id.txtUOM_QTY);
            // On an inactive document, scanning is ignored silently: there is no message, only
            // focus back to the input box.
            if (!"A".equals(bill.sSTATUS)) {
                if (txtInput != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
                return;
            }

            String sPLU_ID;
            if ("".equals(sInput)) {
                sPLU_ID = txtInput.getText().toString();
            } else {
                sPLU_ID = sInput;
            }

            sPLU_ID = sPLU_ID.trim();
            // Pressing Enter on a blank box is a navigation shortcut. With a current line, focus
            // jumps to the quantity box; for example, scan an item, then press Enter again to
            // start typing its quantity. With no line, focus stays put.
            if ("".equals(sPLU_ID)) {
                if (bill.m_Line != null) {
                    if (txtUOM_QTY != null) {
                        ControlUtil.editTextGetFocus(txtUOM_QTY);
                    }
                } else {
                    if (txtInput != null) {
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                }
                return;
            }

            // A PLU already in the bill becomes the current line locally and no request is sent.
            // Otherwise the server is asked to resolve the PLU.
            if (bill.findPLU(sPLU_ID)) {
                // 清空輸入框
                if (txtInput != null) {
                    txtInput.setText("");
                }
                // 計價數量
                if (txtUOM_QTY != null) {
                    ControlUtil.editTextGetFocus(txtUOM_QTY);
                }
                // The redraw happens only when the input box was found, which also shows the
                // activity's view is present.
                if (txtInput != null) {
                    // 顯示資料
                    showInfo(null);
                }
            } else {
                // 尋找商品
                if (findPLUAsyncTask != null) {
                    // A still-running lookup for an earlier scan is dropped, so fast consecutive
                    // scans resolve only the last one.
                    findPLUAsyncTask.cancel(true);
                }
                findPLUAsyncTask = new FindPLUAsyncTask(sPLU_ID);
                findPLUAsyncTask.execute();
            }
        } catch (Exception ex) {
            // A failure, for example a null bill, shows the exception message, and focus leaves
            // the input box instead of being set back on it.
            String message = ex.getMessage();
            // 顯示訊息
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            if (txtInput != null) {
                ControlUtil.editTextLostFocus(txtInput);
            }
        }
    }

    // 修改計價數量
    private void modifyUOM_QTY() {
        // 執行中
        if (running) {
            // 離開
            return;
        }
        // 設定執行中
        running = true;

        // Checks run in this order: active document, at least one line, non-empty text, length,
        // parses as a number, not negative, not above QTY_MAX_VALUE, and different from the
        // current value. Each rejection must reset running itself, because only the task's finally
        // clears it otherwise.
        if (!"A".equals(bill.sSTATUS)) {
            // 輸入框
            EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
            MessageUtil.showInfoMessage(getActivity(), "This document is not active", txtInput);

            // 設定執行結束
            running = false;
            // 離開
            return;
        }

        // 輸入框
        EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        // 計價數量
        EditText txtUOM_QTY = (EditText) getActivity().findViewById(R.id.txtUOM_QTY);

        // With no lines there is nothing to change, so focus returns to the input box quietly.
        if (bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);

            // 設定執行結束
            running = false;
            // 離開
            return;
        }

        String sUOM_QTY = txtUOM_QTY.getText().toString().trim();
        // Blank quantity text shows a prompt, and focus stays on the quantity box for retyping.
        if ("".equals(sUOM_QTY)) {
            String message = getString(R.string.string_message_input_qty);
            MessageUtil.showInfoMessage(getActivity(), message, txtUOM_QTY);

            // 設定執行結束
            running = false;
            // 離開
            return;
        }

        // 長度是否大於等於7位
        if (sUOM_QTY.length() >= EpbConstant.QTY_MAX_LENGTH) {
            // Length counts every character, including a minus sign or a decimal point, so the
            // limit applies to the typed text rather than to the number's size.
            String message = getString(R.string.string_message_number_too_large);
            MessageUtil.showInfoMessage(getActivity(), message, txtUOM_QTY);

            // 設定執行結束
            running = false;
            // 離開
            return;
        }

        // BigDecimal parsing accepts forms like "+5" or "1E2" and rejects grouped digits like
        // "1,000". A rejected string gets the correct-number message.
        BigDecimal dUOM_QTY = BigDecimal.ZERO;
        try {
            dUOM_QTY = new BigDecimal(sUOM_QTY);
        } catch (Exception ex) {
            String message = getString(R.string.string_message_correct_number);
            MessageUtil.showInfoMessage(getActivity(), message, txtUOM_QTY);

            // 設定執行結束
            running = false;
            // 離開
            return;
        }

        // Only negative quantities are refused. A quantity of 0 passes this check and is sent to
        // the server.
        if (dUOM_QTY.compareTo(BigDecimal.ZERO) < 0) {
            String message = getString(R.string.string_message_qty_zero);
            MessageUtil.showInfoMessage(getActivity(), message, txtUOM_QTY);

            // 設定執行結束
            running = false;
            // 離開
            return;
        }

        // The upper bound is checked by value after the length check, so both limits apply: a
        // short string can still exceed the maximum value.
        if (dUOM_QTY.compareTo(EpbConstant.QTY_MAX_VALUE) > 0) {
            String message = getString(R.string.string_message_number_too_large);
            MessageUtil.showInfoMessage(getActivity(), message, txtUOM_QTY);

            // 設定執行結束
            running = false;
            // 離開
            return;
        }

        // compareTo ignores scale, so typing "2" when the line holds 2.00 counts as no change. No
        // request is sent and focus returns to the input box.
        if (bill.m_Line.dUOM_QTY.compareTo(dUOM_QTY) == 0) {
            ControlUtil.editTextGetFocus(txtInput);

            // 設定執行結束
            running = false;
            // 離開
            return;
        }

        // Any earlier quantity request is cancelled. running stays true until the new task's
        // onPostExecute finally resets it.
        if (modifyQtyAsyncTask != null) {
            modifyQtyAsyncTask.cancel(true);
        }
        modifyQtyAsyncTask = new ModifyQtyAsyncTask(dUOM_QTY);
        modifyQtyAsyncTask.execute();
    }

    // modifyNET_PRICE
    private void modifyNET_PRICE() {
        // 執行中
        if (running) {
            // 離開
            return;
        }
        // 設定執行中
        running = true;

        // Net price is validated in the same order as quantity. Only the length limit is a literal
        // here, and the upper bound reuses the quantity maximum.
        if (!"A".equals(bill.sSTATUS)) {
            // 輸入框
            EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
            MessageUtil.showInfoMessage(getActivity(), "This document is not active", txtInput);

            // 設定執行結束
            running = false;
            // 離開
            return;
        }

        // 輸入框
        EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        // 淨售價
        EditText txtNET_PRICE = (EditText) getActivity().findViewById(R.id.txtNET_PRICE);

        if (bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);

            // 設定執行結束
            running = false;
            // 離開
            return;
        }

        // Surrounding spaces are trimmed before the empty and length checks, so "  12.5 " is
        // treated as "12.5".
        String sNET_PRICE = txtNET_PRICE.getText().toString().trim();
        if ("".equals(sNET_PRICE)) {
            String message = "Please input Net Price";
            MessageUtil.showInfoMessage(getActivity(), message, txtNET_PRICE);

            // 設定執行結束
            running = false;
            // 離開
            return;
        }

        // 長度是否大於等於7位
        if (sNET_PRICE.length() >= 7) {
            // Seven or more characters are refused: "1234.56" is seven characters and rejected,
            // while "999.99" is six and accepted.
            String message = getString(R.string.string_message_number_too_large);
            MessageUtil.showInfoMessage(getActivity(), message, txtNET_PRICE);

            // 設定執行結束
            running = false;
            // 離開
            return;
        }

        BigDecimal dNET_PRICE = BigDecimal.ZERO;
        try {
            dNET_PRICE = new BigDecimal(sNET_PRICE);
        } catch (Exception ex) {
            String message = getString(R.string.string_message_correct_number);
            MessageUtil.showInfoMessage(getActivity(), message, txtNET_PRICE);

            // 設定執行結束
            running = false;
            // 離開
            return;
        }

        // A net price of 0 is allowed. Only values below zero are rejected.
        if (dNET_PRICE.compareTo(BigDecimal.ZERO) < 0) {
            String message = getString(R.string.string_message_qty_zero);
            MessageUtil.showInfoMessage(getActivity(), message, txtNET_PRICE);

            // 設定執行結束
            running = false;
            // 離開
            return;
        }

        if (dNET_PRICE.compareTo(EpbConstant.QTY_MAX_VALUE) > 0) {
            String message = getString(R.string.string_message_number_too_large);
            MessageUtil.showInfoMessage(getActivity(), message, txtNET_PRICE);

            // 設定執行結束
            running = false;
            // 離開
            return;
        }

        // An unchanged price, compared by value so "10" equals 10.00, sends nothing and returns
        // focus to the input box.
        if (bill.m_Line.dNET_PRICE.compareTo(dNET_PRICE) == 0) {
            ControlUtil.editTextGetFocus(txtInput);

            // 設定執行結束
            running = false;
            // 離開
            return;
        }

        // The replacement task carries the parsed price. Its onPostExecute is what releases
        // running.
        if (modifyNET_PRICEAsyncTask != null) {
            modifyNET_PRICEAsyncTask.cancel(true);
        }
        modifyNET_PRICEAsyncTask = new ModifyNET_PRICEAsyncTask(dNET_PRICE);
        modifyNET_PRICEAsyncTask.execute();
    }

    // modifyDISC_NUM
    private void modifyDISC_NUM() {
        // 執行中
        if (running) {
            // 離開
            return;
        }
        // 設定執行中
        running = true;

        // Discount follows the same checks as net price, except that its upper bound is 100
        // instead of the quantity maximum.
        if (!"A".equals(bill.sSTATUS)) {
            // 輸入框
            EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
            MessageUtil.showInfoMessage(getActivity(), "This document is not active", txtInput);

            // 設定執行結束
            running = false;
            // 離開
            return;
        }

        // 輸入框
        EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        // 折扣
        EditText txtDISC_NUM = (EditText) getActivity().findViewById(R.id.txtDISC_NUM);

        if (bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);

            // 設定執行結束
            running = false;
            // 離開
            return;
        }

        // The discount is read from the box as typed and trimmed; an empty value shows a prompt.
        String sDISC_NUM = txtDISC_NUM.getText().toString().trim();
        if ("".equals(sDISC_NUM)) {
            String message = "Please input Discount";
            MessageUtil.showInfoMessage(getActivity(), message, txtDISC_NUM);

            // 設定執行結束
            running = false;
            // 離開
            return;
        }

        // 長度是否大於等於7位
        if (sDISC_NUM.length() >= 7) {
            // The length limit can refuse a value inside the range: "12.3456" is seven characters
            // and rejected even though it is below 100.
            String message = getString(R.string.string_message_number_too_large);
            MessageUtil.showInfoMessage(getActivity(), message, txtDISC_NUM);

            // 設定執行結束
            running = false;
            // 離開
            return;
        }

        BigDecimal dDISC_NUM = BigDecimal.ZERO;
        try {
            dDISC_NUM = new BigDecimal(sDISC_NUM);
        } catch (Exception ex) {
            String message = getString(R.string.string_message_correct_number);
            MessageUtil.showInfoMessage(getActivity(), message, txtDISC_NUM);

            // 設定執行結束
            running = false;
            // 離開
            return;
        }

        if (dDISC_NUM.compareTo(BigDecimal.ZERO) < 0) {
            String message = getString(R.string.string_message_qty_zero);
            MessageUtil.showInfoMessage(getActivity(), message, txtDISC_NUM);

            // 設定執行結束
            running = false;
            // 離開
            return;
        }

        // The range is 0 to 100 inclusive: "100" is accepted and "100.01" is rejected.
        if (dDISC_NUM.compareTo(new BigDecimal(100)) > 0) {
            String message = "Discount more than 100";
            MessageUtil.showInfoMessage(getActivity(), message, txtDISC_NUM);

            // 設定執行結束
            running = false;
            // 離開
            return;
        }

        // Re-entering the current discount, compared by value, sends nothing and just returns
        // focus to the input box.
        if (bill.m_Line.dDISC_NUM.compareTo(dDISC_NUM) == 0) {
            ControlUtil.editTextGetFocus(txtInput);

            // 設定執行結束
            running = false;
            // 離開
            return;
        }

        if (modifyDISC_NUMAsyncTask != null) {
            modifyDISC_NUMAsyncTask.cancel(true);
        }
        // The new discount is handed to the task. The bill is changed only after the server
        // confirms.
        modifyDISC_NUMAsyncTask = new ModifyDISC_NUMAsyncTask(dDISC_NUM);
        modifyDISC_NUMAsyncTask.execute();
    }

    // modifyPICK_FLG
    private void modifyPICK_FLG(boolean isChecked) {
        // 執行中
        if (running) {
            // 離開
            return;
        }
        // 設定執行中
        running = true;

        // 輸入框
        EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

        // Pick changes need at least one line but, unlike the other edits, do not require an
        // active document.
        if (bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);

            // 設定執行結束
            running = false;
            // 離開
            return;
        }

        // Focus returns to the input box before the request starts, ready for the next scan.
        ControlUtil.editTextGetFocus(txtInput);

        if (modifyPICK_FLGAsyncTask != null) {
            modifyPICK_FLGAsyncTask.cancel(true);
        }
        // The click's checked state goes to the task, which turns it into "Y" or "N".
        modifyPICK_FLGAsyncTask = new ModifyPICK_FLGAsyncTask(isChecked);
        modifyPICK_FLGAsyncTask.execute();
    }

    // 完成
    private void complete() {
        // 進入明細
        detail();
    }

    // 復原
    private void undo() {
        // 執行中
        if (running) {
            // 離開
            return;
        }
        // 設定執行中
        running = true;

        // Undo asks for confirmation first. running stays true while the dialog is open: No and a
        // cancel (for example Back) release it, while Yes leaves it set until the undo task
        // finishes.
        if (!"A".equals(bill.sSTATUS)) {
            // 輸入框
            EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
            MessageUtil.showInfoMessage(getActivity(), "This document is not active", txtInput);

            // 設定執行結束
            running = false;
            // 離開
            return;
        }

        String sTitle = getString(R.string.string_information);
        String message = getString(R.string.string_message_want_undo);
        String sYES = getString(R.string.string_yes);
        String sNO = getString(R.string.string_no);
        new AlertDialog.Builder(getActivity()).setTitle(sTitle).setMessage(message)
                .setIcon(R.drawable.question)
                .setPositiveButton(sYES, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming replaces any pending undo request with a new one for the
                        // current bill.
                        if (undoAsyncTask != null) {
                            undoAsyncTask.cancel(true);
                        }
                        undoAsyncTask = new UndoAsyncTask(bill);
                        undoAsyncTask.execute();
                    }
                }).setNegativeButton(sNO, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining releases the guard so other edits work again.
                dialog.dismiss();

                // 設定執行結束
                running = false;
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                running = false;
            }
        }).create().show();
    }

    // 刪除
    private void delete() {
        // 執行中
        if (running) {
            // 離開
            return;
        }
        // 設定執行中
        running = true;

        if (!"A".equals(bill.sSTATUS)) {
            // 輸入框
            EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
            MessageUtil.showInfoMessage(getActivity(), "This document is not active", txtInput);

            // 設定執行結束
            running = false;
            // 離開
            return;
        }

        // Delete acts on the current line, so with none selected it releases the guard and does
        // nothing.
        if (bill.m_Line == null) {
            // 設定執行結束
            running = false;
            // 離開
            return;
        }

        String sTitle = getString(R.string.string_information);
        String message = getString(R.string.string_message_want_delete);
        String sYES = getString(R.string.string_yes);
        String sNO = getString(R.string.string_no);
        new AlertDialog.Builder(getActivity()).setTitle(sTitle).setMessage(message)
                .setIcon(R.drawable.question)
                .setPositiveButton(sYES, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (deleteAsyncTask != null) {
                            deleteAsyncTask.cancel(true);
                        }
                        // After confirmation the delete runs in the background. Its onPostExecute
                        // clears running in every outcome.
                        deleteAsyncTask = new DeleteAsyncTask();
                        deleteAsyncTask.execute();
                    }
                }).setNegativeButton(sNO, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // 設定執行結束
                running = false;
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                running = false;
            }
        }).create().show();
    }

    // 清空
    private void clear() {
        // 執行中
        if (running) {
            // 離開
            return;
        }
        // 設定執行中
        running = true;

        if (!"A".equals(bill.sSTATUS)) {
            // 輸入框
            EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
            MessageUtil.showInfoMessage(getActivity(), "This document is not active", txtInput);

            // 設定執行結束
            running = false;
            // 離開
            return;
        }

        // Clearing needs at least one line. With an empty bill it releases the guard and returns
        // without asking.
        if (bill.m_Line_List.size() <= 0) {
            // 設定執行結束
            running = false;
            // 離開
            return;
        }

        String sTitle = getString(R.string.string_information);
        String message = getString(R.string.string_message_want_clear);
        String sYES = getString(R.string.string_yes);
        String sNO = getString(R.string.string_no);
        new AlertDialog.Builder(getActivity()).setTitle(sTitle).setMessage(message)
                .setIcon(R.drawable.question)
                .setPositiveButton(sYES, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (clearAsyncTask != null) {
                            clearAsyncTask.cancel(true);
                        }
                        // Confirming starts the clear request, and the bill is emptied locally
                        // only after the server reports success.
                        clearAsyncTask = new ClearAsyncTask();
                        clearAsyncTask.execute();
                    }
                }).setNegativeButton(sNO, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // 設定執行結束
                running = false;
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                running = false;
            }
        }).create().show();
    }

    /**
     * Pushes a StringFragment showing the given text into the same container, on the back stack.
     */
    private void showString(String value) {
        // 進入StringFragment
        StringFragment stringFragment = StringFragment.newInstance(epbApplication, value);
        FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.salesActivityRelativeLayout, stringFragment, "stringFragment");

        // 加入歷史堆疊
        transaction.addToBackStack(null);

        // Commit the transaction
        transaction.commit();
    }

    private void setEnablement(boolean enable) {
    }

    /**
     * Resolves an unknown PLU on the server and takes the first item returned. If the bill already
     * holds that stock item it is selected; otherwise a new one-unit line is built and handed to
     * NewItemAsyncTask, so the line joins the bill only after the insert succeeds.
     */
    private class FindPLUAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String pluId;

        private FindPLUAsyncTask(String pluId) {
            this.pluId = pluId;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // Endpoints are formed by appending a name to m_url, so the configured URL must
                // already end where the path name can follow directly.
                final String url = epbApplication.m_epbSetting.m_url + "findPluSales";
                //	JSON
                JSONObject jsonParam = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("orgId", epbApplication.m_epbInfo.m_epbUser.orgId);
                jsonData.put("pluId", pluId);
                jsonParam.put("data", jsonData);

                //	call web service
                String jsonRet = HttpClient.invoke(url, jsonParam.toString());

                // A null or empty reply becomes a failure with the network message, so
                // onPostExecute handles it like any other error.
                if (jsonRet == null || "".equals(jsonRet)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
                JSONObject jsonObject = new JSONObject(jsonRet);
                // JSONObject.getString throws when "status" or "message" is missing. The catch
                // then turns that into a failure result.
                String status = EpbFunction.getString(jsonObject.getString("status"));
                String message = EpbFunction.getString(jsonObject.getString("message"));
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = jsonObject;
                return epbReturnObject;
            } catch (Throwable ex) {
                String message = ex.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
                return epbReturnObject;
            }


        }

        @Override
        protected void onPreExecute() {
            // The progress dialog appears before the request. onPostExecute dismisses it as its
            // first step.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {
            EditText txtInput = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // If the fragment is no longer attached to an activity, the result is dropped.
                if (getActivity() == null) {
                    return;
                }
                // 輸入框
                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                // Any status other than "S" shows the server's message and puts focus back on the
                // input box for another scan.
                if (!"S".equals(result.status)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    if (txtInput != null) {
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                    return;
                }

                // Items are expected under data.item. An empty array means the PLU was not found.
                JSONArray jsonArray = ((JSONObject) result.object).getJSONObject("data").getJSONArray("item");
                if (jsonArray.length() < 1) {
                    String message = getString(R.string.string_message_no_find_item);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    if (txtInput != null) {
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                    return;
                }

                // 取得第一筆資料
                JSONObject jsonObject = jsonArray.getJSONObject(0);
                // 商品貨號
                final String sSTK_ID = jsonObject.optString("STK_ID", "");
                // 商品名
                final String sNAME = jsonObject.optString("NAME", "");
                // 線別
                final String sLINE_TYPE = jsonObject.optString("LINE_TYPE", "");
                // 型號
                final String sMODEL = jsonObject.optString("MODEL", "");
                // 分類值
                final String sSTKATTR1_ID = jsonObject.optString("STKATTR1_ID", "");
                final String sSTKATTR2_ID = jsonObject.optString("STKATTR2_ID", "");
                final String sSTKATTR3_ID = jsonObject.optString("STKATTR3_ID", "");
                final String sSTKATTR4_ID = jsonObject.optString("STKATTR4_ID", "");
                final String sSTKATTR5_ID = jsonObject.optString("STKATTR5_ID", "");
                // 屬性值
                final String sSTKATTR1 = jsonObject.optString("STKATTR1", "");
                final String sSTKATTR2 = jsonObject.optString("STKATTR2", "");
                final String sSTKATTR3 = jsonObject.optString("STKATTR3", "");
                final String sSTKATTR4 = jsonObject.optString("STKATTR4", "");
                final String sSTKATTR5 = jsonObject.optString("STKATTR5", "");
                // 計價單位ID
                final String sUOM_ID = jsonObject.optString("UOM_ID", "");

                // 原售價
                BigDecimal dLIST_PRICE = new BigDecimal(jsonObject.getString("LIST_PRICE"));
                // 淨售價
                BigDecimal dNET_PRICE = new BigDecimal(jsonObject.getString("NET_PRICE"));

                // Prices above use getString, so a missing or non-numeric price throws into the
                // catch and no line is created. findSTK matches on stock id plus all five
                // attribute values, so a second PLU for the same item selects the existing line
                // instead of adding a duplicate.
                if (bill.findSTK(sSTK_ID, sSTKATTR1, sSTKATTR2, sSTKATTR3, sSTKATTR4, sSTKATTR5)) {
                    if (txtInput != null) {
                        // 顯示資料
                        showInfo(null);

                        // 清空輸入框
                        txtInput.setText("");
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                    return;
                }

                // Both parent keys are the bill's REC_KEY, and the line's own key comes from the
                // server. Quantity and ratio start at 1, so the line total equals the net price: a
                // net price of 25.00 gives a total of 25.00.
                HH_SALE_DTL line = new HH_SALE_DTL();
                line.sMAIN_REC_KEY = bill.sREC_KEY;
                line.sMAS_REC_KEY = bill.sREC_KEY;
                line.sPLU_ID = pluId;
                line.sSTK_ID = sSTK_ID;
                line.sNAME = sNAME;
                line.sLINE_TYPE = sLINE_TYPE;
                line.sMODEL = sMODEL;
                line.sSTKATTR1_ID = sSTKATTR1_ID;
                line.sSTKATTR1 = sSTKATTR1;
                line.sSTKATTR2_ID = sSTKATTR2_ID;
                line.sSTKATTR2 = sSTKATTR2;
                line.sSTKATTR3_ID = sSTKATTR3_ID;
                line.sSTKATTR3 = sSTKATTR3;
                line.sSTKATTR4_ID = sSTKATTR4_ID;
                line.sSTKATTR4 = sSTKATTR4;
                line.sSTKATTR5_ID = sSTKATTR5_ID;
                line.sSTKATTR5 = sSTKATTR5;
                line.dUOM_QTY = BigDecimal.ONE;
                line.sUOM = sUOM_ID;
                line.dUOM_RATIO = BigDecimal.ONE;
                line.dUOM_QTY = BigDecimal.ONE;
                line.sUOM_ID = sUOM_ID;
                line.dLIST_PRICE = dLIST_PRICE;
                line.dNET_PRICE = dNET_PRICE;
                line.dLINE_TOTAL_NET = dNET_PRICE;

                // The insert is chained from this callback. The progress dialog is dismissed and
                // then shown again for the second request.
                if (newItemAsyncTask != null) {
                    newItemAsyncTask.cancel(true);
                }
                newItemAsyncTask = new NewItemAsyncTask(line);
                newItemAsyncTask.execute();
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                String message = ex.getMessage();
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                if (txtInput != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                // The finally also runs after the early returns above.
                setEnablement(true);
            }
        }
    }

    /**
     * Inserts the prepared line on the server, sending it under data.line as built by getItemJson.
     * The REC_KEY in the reply is stored on the line before the line is added to the bill, so a
     * failed insert leaves the bill untouched.
     */
    private class NewItemAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final HH_SALE_DTL line;

        private NewItemAsyncTask(HH_SALE_DTL line) {
            this.line = line;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                final String url = epbApplication.m_epbSetting.m_url + "newItemHHSALES";
                JSONObject jsonObject = HH_SALE_MAS.getItemJson(this.line);
                //	JSON
                JSONObject jsonParam = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("line", jsonObject);
                jsonParam.put("data", jsonData);

                //	call web service
                String jsonRet = HttpClient.invoke(url, jsonParam.toString());

                if (jsonRet == null || "".equals(jsonRet)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
                JSONObject jsonObject2 = new JSONObject(jsonRet);
                String status = EpbFunction.getString(jsonObject2.getString("status"));
                String message = EpbFunction.getString(jsonObject2.getString("message"));
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = jsonObject2;
                return epbReturnObject;
            } catch (Throwable ex) {
                String message = ex.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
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
                if (getActivity() == null) {
                    return;
                }
                // 輸入框
                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                // 計價數量
                EditText txtUOM_QTY = (EditText) getActivity().findViewById(R.id.txtUOM_QTY);
                if ("S".equals(result.status)) {
                    // The new key is read from data.REC_KEY. If it is missing, the exception path
                    // runs and the line is never added.
                    String sREC_KEY = EpbFunction.getString(((JSONObject) result.object).getJSONObject("data").getString("REC_KEY"));
                    line.sREC_KEY = sREC_KEY;
                    bill.fDetail_AddToList(line);
                    if (txtInput != null) {
                        // 顯示資料
                        showInfo(null);
                        // 清空輸入框
                        txtInput.setText("");
                        // After a successful add, focus goes to the quantity box so the count can
                        // be typed straight away.
                        ControlUtil.editTextGetFocus(txtUOM_QTY);
                    }
                } else {
                    // On failure the screen is redrawn to the line that was current before the
                    // scan.
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    if (txtInput != null) {
                        // 顯示資料
                        showInfo(null);
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                String message = ex.getMessage();
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                if (txtInput != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Changes the current line's quantity in two phases: startModifyUOM_QTY prepares SQL, and
     * completeModifyUOM_QTY applies the change to the bill only after the server accepts it. The
     * start call runs on the background thread, so the bill is read off the UI thread here.
     */
    private class ModifyQtyAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final BigDecimal qty;

        private ModifyQtyAsyncTask(BigDecimal dUOM_QTY) {
            this.qty = dUOM_QTY;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "executes";
                //	sqls
                String[] sqls = bill.startModifyUOM_QTY(qty);

                //	JSON
                JSONObject jsonParam = new JSONObject();
                //	data
                JSONObject jsonData = new JSONObject();

                //	sqls
                JSONArray jsonSQLs = new JSONArray();
                // Each statement is wrapped with a 1-based index in the order the bill returned
                // them. Two statements become [{"sql":…,"index":1},{"sql":…,"index":2}].
                for (int i = 0, size = sqls.length; i < size; i++) {
                    JSONObject jsonSQL = new JSONObject();
                    jsonSQL.put("sql", sqls[i]);
                    jsonSQL.put("index", i + 1);
                    jsonSQLs.put(jsonSQL);
                }
                jsonData.put("sqls", jsonSQLs);

                jsonParam.put("data", jsonData);

                //	call web service
                String jsonRet = HttpClient.invoke(url, jsonParam.toString());
                // A missing reply is reported with the same failure shape as a server error.
                if (jsonRet == null || "".equals(jsonRet)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
                JSONObject jsonObject = new JSONObject(jsonRet);
                String status = EpbFunction.getString(jsonObject.getString("status"));
                String message = EpbFunction.getString(jsonObject.getString("message"));
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = jsonObject;
                return epbReturnObject;
            } catch (Throwable ex) {
                String message = ex.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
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
            EditText txtUOM_QTY = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    return;
                }
                // 計價數量
                txtUOM_QTY = (EditText) getActivity().findViewById(R.id.txtUOM_QTY);
                // 修改計價數量
                if (!"S".equals(result.status)) {
                    // When the server rejects the change, the complete step is skipped, so the
                    // bill keeps its old quantity and focus returns to the quantity box.
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtUOM_QTY);
                    return;
                }
                // If the bill cannot apply the change after the server accepted it, a save-failure
                // message is shown and focus stays on the quantity box.
                if (bill.completeModifyUOM_QTY()) {
                    // 顯示資料
                    showInfo(null);
                    // 輸入框
                    EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                    ControlUtil.editTextGetFocus(txtInput);
                } else {
                    String message = getString(R.string.string_message_save_failure);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtUOM_QTY);
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                String message = ex.getMessage();
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                if (txtUOM_QTY != null) {
                    ControlUtil.editTextGetFocus(txtUOM_QTY);
                }
            } finally {
                // 設定執行結束
                running = false;
                setEnablement(true);
            }
        }
    }

    /**
     * Sends the discount change through the same start, post and complete sequence as the quantity
     * change, using startModifyDISC_NUM and completeModifyDISC_NUM.
     */
    private class ModifyDISC_NUMAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final BigDecimal dDISC_NUM;

        private ModifyDISC_NUMAsyncTask(BigDecimal dDISC_NUM) {
            this.dDISC_NUM = dDISC_NUM;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // The statements go to the multi-statement endpoint as an indexed array, like the
                // quantity change.
                String url = epbApplication.m_epbSetting.m_url + "executes";
                //	sqls
                String[] sqls = bill.startModifyDISC_NUM(dDISC_NUM);

                //	JSON
                JSONObject jsonParam = new JSONObject();
                //	data
                JSONObject jsonData = new JSONObject();

                //	sqls
                JSONArray jsonSQLs = new JSONArray();
                for (int i = 0, size = sqls.length; i < size; i++) {
                    JSONObject jsonSQL = new JSONObject();
                    jsonSQL.put("sql", sqls[i]);
                    jsonSQL.put("index", i + 1);
                    jsonSQLs.put(jsonSQL);
                }
                jsonData.put("sqls", jsonSQLs);

                jsonParam.put("data", jsonData);

                //	call web service
                String jsonRet = HttpClient.invoke(url, jsonParam.toString());
                if (jsonRet == null || "".equals(jsonRet)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
                JSONObject jsonObject = new JSONObject(jsonRet);
                String status = EpbFunction.getString(jsonObject.getString("status"));
                String message = EpbFunction.getString(jsonObject.getString("message"));
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = jsonObject;
                return epbReturnObject;
            } catch (Throwable ex) {
                String message = ex.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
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
            EditText txtDISC_NUM = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    return;
                }
                // 輸入框
                EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                // 折扣
                txtDISC_NUM = (EditText) getActivity().findViewById(R.id.txtDISC_NUM);
                // 修改折扣
                if (!"S".equals(result.status)) {
                    // A rejected discount leaves the bill unchanged and focus on the discount box.
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtDISC_NUM);
                    return;
                }
                // Only after both the server and the bill accept the change does the screen redraw
                // and focus move back to the input box.
                if (bill.completeModifyDISC_NUM()) {
                    // 顯示資料
                    showInfo(null);
                    ControlUtil.editTextGetFocus(txtInput);
                } else {
                    String message = getString(R.string.string_message_save_failure);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtDISC_NUM);
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                String message = ex.getMessage();
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                if (txtDISC_NUM != null) {
                    ControlUtil.editTextGetFocus(txtDISC_NUM);
                }
            } finally {
                // 設定執行結束
                running = false;
                setEnablement(true);
            }
        }
    }

    /**
     * Sends the net-price change through the same sequence, using startModifyNET_PRICE and
     * completeModifyNET_PRICE.
     */
    private class ModifyNET_PRICEAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final BigDecimal netPrice;

        private ModifyNET_PRICEAsyncTask(BigDecimal netPrice) {
            this.netPrice = netPrice;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // The statements returned by the bill are posted as an indexed array to the same
                // endpoint as the other line edits.
                String url = epbApplication.m_epbSetting.m_url + "executes";
                //	sqls
                String[] sqls = bill.startModifyNET_PRICE(netPrice);

                //	JSON
                JSONObject jsonParam = new JSONObject();
                //	data
                JSONObject jsonData = new JSONObject();

                //	sqls
                JSONArray jsonSQLs = new JSONArray();
                for (int i = 0, size = sqls.length; i < size; i++) {
                    JSONObject jsonSQL = new JSONObject();
                    jsonSQL.put("sql", sqls[i]);
                    jsonSQL.put("index", i + 1);
                    jsonSQLs.put(jsonSQL);
                }
                jsonData.put("sqls", jsonSQLs);

                jsonParam.put("data", jsonData);

                //	call web service
                String jsonRet = HttpClient.invoke(url, jsonParam.toString());
                if (jsonRet == null || "".equals(jsonRet)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
                JSONObject jsonObject = new JSONObject(jsonRet);
                String status = EpbFunction.getString(jsonObject.getString("status"));
                String message = EpbFunction.getString(jsonObject.getString("message"));
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = jsonObject;
                return epbReturnObject;
            } catch (Throwable ex) {
                String message = ex.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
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
            EditText txtNET_PRICE = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null) {
                    return;
                }
                // 輸入框
                EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                // 淨售價
                txtNET_PRICE = (EditText) getActivity().findViewById(R.id.txtNET_PRICE);
                // 修改淨售價
                if (!"S".equals(result.status)) {
                    // On rejection focus returns to the price box and the bill keeps its previous
                    // price.
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtNET_PRICE);
                    return;
                }
                // The bill records the new price only after the server succeeded. The redraw then
                // shows the values the bill now holds.
                if (bill.completeModifyNET_PRICE()) {
                    // 顯示資料
                    showInfo(null);
                    ControlUtil.editTextGetFocus(txtInput);
                } else {
                    String message = getString(R.string.string_message_save_failure);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtNET_PRICE);
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                String message = ex.getMessage();
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                if (txtNET_PRICE != null) {
                    ControlUtil.editTextGetFocus(txtNET_PRICE);
                }
            } finally {
                // 設定執行結束
                running = false;
                setEnablement(true);
            }
        }
    }

    /**
     * Applies a unit picked in the UOM screen, passing the unit name and its ratio to both the
     * start and complete calls. Unlike the quantity, price and discount tasks, its finally leaves
     * running alone, matching onUomComplete, which never sets it.
     */
    private class ModifyUOMAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sUOM;
        private final BigDecimal dUOM_RATIO;

        private ModifyUOMAsyncTask(String sUOM, BigDecimal dUOM_RATIO) {
            this.sUOM = sUOM;
            this.dUOM_RATIO = dUOM_RATIO;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // The statements built for the new unit are posted as an indexed array.
                String url = epbApplication.m_epbSetting.m_url + "executes";
                //	sqls
                String[] sqls = bill.startModifyUOM(sUOM, dUOM_RATIO);

                //	JSON
                JSONObject jsonParam = new JSONObject();
                //	data
                JSONObject jsonData = new JSONObject();

                //	sqls
                JSONArray jsonSQLs = new JSONArray();
                for (int i = 0, size = sqls.length; i < size; i++) {
                    JSONObject jsonSQL = new JSONObject();
                    jsonSQL.put("sql", sqls[i]);
                    jsonSQL.put("index", i + 1);
                    jsonSQLs.put(jsonSQL);
                }
                jsonData.put("sqls", jsonSQLs);

                jsonParam.put("data", jsonData);

                //	call web service
                String jsonRet = HttpClient.invoke(url, jsonParam.toString());
                if (jsonRet == null || "".equals(jsonRet)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
                JSONObject jsonObject = new JSONObject(jsonRet);
                String status = EpbFunction.getString(jsonObject.getString("status"));
                String message = EpbFunction.getString(jsonObject.getString("message"));
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = jsonObject;
                return epbReturnObject;
            } catch (Throwable ex) {
                String message = ex.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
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
                if (getActivity() == null) {
                    return;
                }
                // 輸入框
                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                // 修改UOM
                if (!"S".equals(result.status)) {
                    // A rejected unit change keeps the old unit and returns focus to the input
                    // box.
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    if (txtInput != null) {
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                    return;
                }
                // The same unit and ratio given to the start call are passed to the complete call.
                if (bill.completeModifyUOM(sUOM, dUOM_RATIO)) {
                    if (txtInput != null) {
                        // 顯示資料
                        showInfo(null);
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                } else {
                    String message = getString(R.string.string_message_save_failure);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    if (txtInput != null) {
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                String message = ex.getMessage();
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                if (txtInput != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Writes the pick flag of the current line as a single statement. It goes under data.sql to
     * the single-statement endpoint, not as an indexed array.
     */
    private class ModifyPICK_FLGAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sPICK_FLG;

        /**
         * The checked state is stored as "Y" or "N", the same values showInfo compares against
         * when drawing the checkbox.
         */
        private ModifyPICK_FLGAsyncTask(boolean isChecked) {
            if (isChecked) {
                sPICK_FLG = "Y";
            } else {
                sPICK_FLG = "N";
            }
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                final String url = epbApplication.m_epbSetting.m_url + "execute";
                //	sql
                String sql = bill.startModifyPICK_FLG(bill.m_Line, sPICK_FLG);

                //	JSON
                JSONObject jsonParam = new JSONObject();
                //	data
                JSONObject jsonData = new JSONObject();

                jsonData.put("sql", sql);

                jsonParam.put("data", jsonData);

                //	call web service
                String jsonRet = HttpClient.invoke(url, jsonParam.toString());
                if (jsonRet == null || "".equals(jsonRet)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
                JSONObject jsonObject = new JSONObject(jsonRet);
                String status = EpbFunction.getString(jsonObject.getString("status"));
                String message = EpbFunction.getString(jsonObject.getString("message"));
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = jsonObject;
                return epbReturnObject;
            } catch (Throwable ex) {
                String message = ex.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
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
                if (getActivity() == null) {
                    return;
                }
                // 輸入框
                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                // 修改揀貨
                if (!"S".equals(result.status)) {
                    // On rejection the redraw sets the checkbox back to the flag the bill still
                    // holds, undoing the visual effect of the click.
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    // 顯示資料
                    showInfo(null);
                    ControlUtil.editTextGetFocus(txtInput);

                    return;
                }
                // The redraw happens whether or not the bill accepted the change, so the checkbox
                // and background always show the flag the bill now holds rather than the click.
                boolean completed = bill.completeModifyPICK_FLG(bill.m_Line, sPICK_FLG);
                // 顯示資料
                showInfo(null);
                if (completed) {
                    ControlUtil.editTextGetFocus(txtInput);
                } else {
                    String message = getString(R.string.string_message_save_failure);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                String message = ex.getMessage();
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                if (txtInput != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                // 設定執行結束
                running = false;
                setEnablement(true);
            }
        }
    }

    /**
     * Sends the single undo statement from bill.startUndo. On success it shows a success message
     * and pops this screen; nothing is changed in the bill here.
     */
    private class UndoAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final HH_SALE_MAS saleBill;

        private UndoAsyncTask(HH_SALE_MAS saleBill) {
            this.saleBill = saleBill;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "execute";
                //	sql
                String sql = bill.startUndo();

                //	JSON
                JSONObject jsonParam = new JSONObject();
                //	data
                JSONObject jsonData = new JSONObject();

                jsonData.put("sql", sql);

                jsonParam.put("data", jsonData);

                //	call web service
                String jsonRet = HttpClient.invoke(url, jsonParam.toString());
                if (jsonRet == null || "".equals(jsonRet)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
                JSONObject jsonObject = new JSONObject(jsonRet);
                String status = EpbFunction.getString(jsonObject.getString("status"));
                String message = EpbFunction.getString(jsonObject.getString("message"));
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = jsonObject;
                return epbReturnObject;
            } catch (Throwable ex) {
                String message = ex.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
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
                if (getActivity() == null) {
                    return;
                }
                // 輸入框
                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                // On failure the screen is redrawn and stays open, with focus on the input box.
                if (!"S".equals(result.status)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    // 顯示資料
                    showInfo(null);
                    ControlUtil.editTextGetFocus(txtInput);
                    return;
                }

                // Success closes the edit screen instead of redrawing it.
                String sSuccess = getString(R.string.string_success);
                Toast.makeText(getActivity(), sSuccess, Toast.LENGTH_LONG).show();

                // 返回上一頁
                getActivity().getFragmentManager().popBackStack();
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                String message = ex.getMessage();
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                if (txtInput != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                // 設定執行結束
                running = false;
                setEnablement(true);
            }
        }
    }

    /**
     * Deletes the current line: statements come from startDelete and the bill is updated through
     * completeDelete only after the server reports success.
     */
    private class DeleteAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "executes";
                //	sqls
                String[] sqls = bill.startDelete();

                //	JSON
                JSONObject jsonParam = new JSONObject();
                //	data
                JSONObject jsonData = new JSONObject();

                //	sqls
                JSONArray jsonSQLs = new JSONArray();
                for (int i = 0, size = sqls.length; i < size; i++) {
                    JSONObject jsonSQL = new JSONObject();
                    jsonSQL.put("sql", sqls[i]);
                    jsonSQL.put("index", i + 1);
                    jsonSQLs.put(jsonSQL);
                }
                jsonData.put("sqls", jsonSQLs);

                jsonParam.put("data", jsonData);

                //	call web service
                String jsonRet = HttpClient.invoke(url, jsonParam.toString());
                if (jsonRet == null || "".equals(jsonRet)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
                JSONObject jsonObject = new JSONObject(jsonRet);
                String status = EpbFunction.getString(jsonObject.getString("status"));
                String message = EpbFunction.getString(jsonObject.getString("message"));
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = jsonObject;
                return epbReturnObject;
            } catch (Throwable ex) {
                String message = ex.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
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
                if (getActivity() == null) {
                    return;
                }
                // 輸入框
                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                if (!"S".equals(result.status)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtInput);
                    return;
                }

                // After the local delete, showInfo displays whichever line the bill now holds as
                // current, or an empty form if none is left.
                if (bill.completeDelete()) {
                    // 顯示資料
                    showInfo(null);
                    ControlUtil.editTextGetFocus(txtInput);
                } else {
                    String message = getString(R.string.string_message_delete_failure);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                String message = ex.getMessage();
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                if (txtInput != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                // 設定執行結束
                running = false;
                setEnablement(true);
            }
        }
    }

    /**
     * Removes every line in the same two-phase way, using startClear on the way out and
     * completeClear after the server reports success.
     */
    private class ClearAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "executes";
                //	sqls
                String[] sqls = bill.startClear();

                //	JSON
                JSONObject jsonParam = new JSONObject();
                //	data
                JSONObject jsonData = new JSONObject();

                //	sqls
                JSONArray jsonSQLs = new JSONArray();
                for (int i = 0, size = sqls.length; i < size; i++) {
                    JSONObject jsonSQL = new JSONObject();
                    jsonSQL.put("sql", sqls[i]);
                    jsonSQL.put("index", i + 1);
                    jsonSQLs.put(jsonSQL);
                }
                jsonData.put("sqls", jsonSQLs);

                jsonParam.put("data", jsonData);

                //	call web service
                String jsonRet = HttpClient.invoke(url, jsonParam.toString());
                if (jsonRet == null || "".equals(jsonRet)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
                JSONObject jsonObject = new JSONObject(jsonRet);
                String status = EpbFunction.getString(jsonObject.getString("status"));
                String message = EpbFunction.getString(jsonObject.getString("message"));
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = jsonObject;
                return epbReturnObject;
            } catch (Throwable ex) {
                String message = ex.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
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
                if (getActivity() == null) {
                    return;
                }
                // 輸入框
                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                if (!"S".equals(result.status)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtInput);
                    return;
                }

                // A successful clear redraws the header, index and line fields from the bill.
                if (bill.completeClear()) {
                    // 顯示資料
                    showInfo(null);
                    ControlUtil.editTextGetFocus(txtInput);
                } else {
                    String message = getString(R.string.string_message_clear_failure);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                String message = ex.getMessage();
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                if (txtInput != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                // 設定執行結束
                running = false;
                setEnablement(true);
            }
        }
    }

    /**
     * Loads the units available for one stock id with a query on UOM_VIEW through the getData
     * endpoint. It then opens the UOM picker with the rows, and the picker reports back to
     * salesInterface.
     */
    private class UomAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sSTK_ID;
        private final SalesInterface salesInterface;

        private UomAsyncTask(SalesInterface salesInterface, String sSTK_ID) {
            this.sSTK_ID = sSTK_ID;
            this.salesInterface = salesInterface;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                //	jsUrl
                final String jsUrl = epbApplication.m_epbSetting.m_url + "getData";
                //	SQL
                String sql = "SELECT UOM_ID,UOM_RATIO,UOM FROM UOM_VIEW WHERE STK_ID = '" + sSTK_ID.replaceAll("'", "''") + "'";

                //	JSON
                JSONObject jsonParam = new JSONObject();
                //	data
                JSONObject jsonData = new JSONObject();
                // Single quotes in the stock id are doubled before being placed in the SQL
                // literal, so A'B is sent as 'A''B'.
                jsonData.put("sql", sql);
                jsonParam.put("data", jsonData);

                //	call web service
                String jsonRet = HttpClient.invoke(jsUrl, jsonParam.toString());
                // An empty reply is reported as the network failure, and the picker is not opened.
                if (jsonRet == null || "".equals(jsonRet)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }

                JSONObject jsonObject = new JSONObject(jsonRet);

                String status = EpbFunction.getString(jsonObject.getString("status"));
                String message = EpbFunction.getString(jsonObject.getString("message"));

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = jsonObject;
                return epbReturnObject;
            } catch (Throwable ex) {
                String message = ex.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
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
                // If the screen was closed while the request ran, the result is only logged.
                if (getActivity() == null) {
                    // 畫面已關閉, 避免錯誤
                    Log.d(this.getClass().getName(), "context has been destroyed");
                    return;
                }

                if (!"S".equals(result.status)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtDept));
                    return;
                }

                // Rows are read from data.item. An empty array still opens the picker, with no
                // entries.
                JSONArray jsonArray = ((JSONObject) result.object).getJSONObject("data").getJSONArray("item");
                List<SalesEditFragmentUomItem> items = new ArrayList<>();
                // Each row becomes one picker entry. A missing UOM_RATIO defaults to "1", so the
                // ratio is 1; a non-numeric ratio throws, and the picker never opens.
                for (int i = 0, size = jsonArray.length(); i < size; i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    SalesEditFragmentUomItem item = new SalesEditFragmentUomItem();
                    // UOM
                    item.UOM = jsonObject.optString("UOM", "");
                    // UOM_RATIO
                    item.UOM_RATIO = new BigDecimal(jsonObject.optString("UOM_RATIO", "1"));
                    // UOM_ID
                    item.UOM_ID = jsonObject.optString("UOM_ID", "");

                    items.add(item);
                }
                // 進入uom Fragment
                SalesEditFragmentUom salesEditFragmentUom = SalesEditFragmentUom.newInstance(salesInterface, items);
                FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                transaction.replace(R.id.salesActivityRelativeLayout, salesEditFragmentUom, "salesEditFragmentUom");

                // 加入歷史堆疊
                transaction.addToBackStack(null);

                // Commit the transaction
                transaction.commit();
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                String message = ex.getMessage();
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Fetches the quantity available for one stock item and its five attribute values in the
     * current store. The result is written only to the ATP box, never into the bill.
     */
    private class GetAtpAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sSTK_ID;
        private final String sSTKATTR1;
        private final String sSTKATTR2;
        private final String sSTKATTR3;
        private final String sSTKATTR4;
        private final String sSTKATTR5;

        private GetAtpAsyncTask(String sSTK_ID, String sSTKATTR1, String sSTKATTR2, String sSTKATTR3, String sSTKATTR4, String sSTKATTR5) {
            this.sSTK_ID = sSTK_ID;
            this.sSTKATTR1 = sSTKATTR1;
            this.sSTKATTR2 = sSTKATTR2;
            this.sSTKATTR3 = sSTKATTR3;
            this.sSTKATTR4 = sSTKATTR4;
            this.sSTKATTR5 = sSTKATTR5;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // The request carries organisation, store, user, stock id and the five attribute
                // values under data.
                String url = epbApplication.m_epbSetting.m_url + "getAtp";
                //	JSON
                JSONObject jsonParam = new JSONObject();
                //	data
                JSONObject jsonData = new JSONObject();
                //	ORG_ID
                jsonData.put("ORG_ID", epbApplication.m_epbInfo.m_epbUser.orgId);
                //	STORE_ID
                jsonData.put("STORE_ID", sSTORE_ID);
                //	userId
                jsonData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                //	STK_ID
                jsonData.put("STK_ID", sSTK_ID);
                //	STKATTR1
                jsonData.put("STKATTR1", sSTKATTR1);
                //	STKATTR2
                jsonData.put("STKATTR2", sSTKATTR2);
                //	STKATTR3
                jsonData.put("STKATTR3", sSTKATTR3);
                //	STKATTR4
                jsonData.put("STKATTR4", sSTKATTR4);
                //	STKATTR5
                jsonData.put("STKATTR5", sSTKATTR5);

                jsonParam.put("data", jsonData);

                //	call web service
                String jsonRet = HttpClient.invoke(url, jsonParam.toString());

                if (jsonRet == null || "".equals(jsonRet)) {
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
                JSONObject jsonObject = new JSONObject(jsonRet);
                String status = EpbFunction.getString(jsonObject.getString("status"));
                String message = EpbFunction.getString(jsonObject.getString("message"));
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = jsonObject;
                return epbReturnObject;
            } catch (Throwable ex) {
                String message = ex.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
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
                if (getActivity() == null) {
                    return;
                }

                // A failed lookup shows only a toast. Focus is not moved, because this runs on
                // every redraw.
                if (!"S".equals(result.status)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    return;
                }

                // ATP
                final String sATP = ((JSONObject) result.object).getJSONObject("data").optString("ATP", "0");
                // ATP
                EditText txtATP = (EditText) getActivity().findViewById(R.id.txtATP);

                // A reply without an ATP value displays "0". The text is posted to the ATP box's
                // queue, like the other fields in showInfo.
                final EditText atpView = txtATP;
                txtATP.post(new Runnable() {
                    @Override
                    public void run() {
                        atpView.setText(sATP);
                    }
                });
            } catch (Exception ex) {
                // Errors while reading the reply are shown as a toast, and the ATP box keeps
                // whatever it showed before.
                ProgressDialogUtil.dismissProgressDialog();
                String message = ex.getMessage();
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
