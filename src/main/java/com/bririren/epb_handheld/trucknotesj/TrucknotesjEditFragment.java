/*
 * Drives an editing screen over one bill (an HH7_MAS) whose lines the user browses, adds to,
 * deletes or clears, and then completes or undoes. Typing or scanning a value into txtInput first
 * looks for a line with that sPLU_ID. If none is found, FindDocumentAsyncTask queries the server,
 * and NewItemAsyncTask then registers the resulting HH7_LINE. Only after the server answers "S" is
 * the line added to bill. Every network action is an AsyncTask posting JSON to epbApplication's
 * base URL. Each task disables the controls in onPreExecute and re-enables them in onPostExecute's
 * finally block. Every task and every showInfo call reads and changes the same bill field, so the
 * current line (m_Line) is state shared by navigation, display, delete and lookup.
 */
package com.bririren.epb_handheld.trucknotesj;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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
import android.widget.ProgressBar;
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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every handler reaches its controls through getActivity().findViewById rather than a stored view.
 * Lookups therefore only find them while this fragment's view is in the activity.
 */
public class TrucknotesjEditFragment extends Fragment implements View.OnClickListener
{
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Bundle key under which bill is written in onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_BILL = "BILL";

    private String mParam1;
    private String mParam2;

    /**
     * Set only by newInstance and not written to the saved state, so after the fragment is
     * recreated both are back to "".
     */
    private String sHH_TYPE = "", sAPP_CODE = "";

    /**
     * Supplies the server base URL (m_epbSetting.m_url) and the logged-in user (locId, userId) to
     * every task. If it was not passed in, it is taken from the activity in onCreate.
     */
    private EpbApplication epbApplication;
    /**
     * complete, delete, clear and findDocument dereference bill without a null check, so those
     * actions need a non-null bill. Only navigation and showInfo tolerate null.
     */
    private HH7_MAS bill;
    private OnFragmentInteractionListener mListener;

    /**
     * One reference per kind of task. Starting a task of a kind first cancels the previous one, so
     * at most one of each kind is tracked. A cancelled AsyncTask gets onCancelled instead of
     * onPostExecute, so its result is never applied.
     */
    private FindDocumentAsyncTask findDocumentAsyncTask = null;
    private NewItemAsyncTask newItemAsyncTask = null;
    private CompleteAsyncTask completeAsyncTask = null;
    private UndoAsyncTask undoAsyncTask = null;
    private DeleteAsyncTask deleteAsyncTask = null;
    private ClearAsyncTask clearAsyncTask = null;

    public TrucknotesjEditFragment() {
        // Required empty public constructor
    }


    /**
     * The values are assigned straight to fields instead of going into the arguments Bundle, which
     * stays empty. They live only as long as this instance, and only bill is carried over a
     * recreation through onSaveInstanceState.
     */
    public static TrucknotesjEditFragment newInstance(String sAPP_CODE, String sHH_TYPE, EpbApplication epbApplication, HH7_MAS bill) {
        TrucknotesjEditFragment fragment = new TrucknotesjEditFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;
        fragment.epbApplication = epbApplication;
        fragment.bill = bill;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // After recreation, the newInstance fields are gone, so bill is restored from the saved
        // Bundle here.
        if (savedInstanceState != null) {
            bill = (HH7_MAS) savedInstanceState.getSerializable(KEY_BILL);
        }
        // epbApplication is not saved, so a recreated fragment falls back to the activity's
        // Application object, cast to EpbApplication.
        if (epbApplication == null) {
            epbApplication = (EpbApplication) getActivity().getApplication();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.trucknotesj_fragment_edit, container, false);

        // Input
        EditText txtInput = (EditText)view.findViewById(R.id.txtInput);
        // Selecting all text on focus lets the next scan or typed value replace the previous one
        // instead of being appended.
        txtInput.setSelectAllOnFocus(true);
        ControlUtil.editTextGetFocus(txtInput);
        // Keyboard "send" or "done" actions trigger the lookup. Returning true consumes the action
        // so the keyboard does not handle it again.
        txtInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
            {
                // && binds tighter than ||, so the three keyEvent checks form one alternative. The
                // IME action ids match even when keyEvent is null, which is normal for
                // soft-keyboard actions.
                if(actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE
                        || keyEvent != null &&
                        keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER &&
                        keyEvent.getAction() == KeyEvent.ACTION_UP)
                {
                    findDocument();

                    return true;
                }

                return false;
            }
        });
        // Also catches an Enter key-up delivered as a plain key event, such as from a hardware key
        // or scanner, and runs the same lookup. Other keys return false and are handled normally.
        txtInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent)
            {
                if (KeyEvent.KEYCODE_ENTER == keyCode && keyEvent.getAction() == KeyEvent.ACTION_UP)
                {
                    findDocument();

                    return true;
                }

                return false;
            }
        });

        // 单号
        EditText txtSTK_ID = (EditText)view.findViewById(R.id.txtSTK_ID);
        // Read-only field showing the current line's sSTK_ID, which FindDocumentAsyncTask fills
        // from the document's DOC_ID.
        ControlUtil.setEditTextEnable(txtSTK_ID, false);

        // 日期
        EditText txtNAME = (EditText)view.findViewById(R.id.txtNAME);
        // Read-only field showing the current line's sNAME, which FindDocumentAsyncTask fills from
        // the DOC_DATE text.
        ControlUtil.setEditTextEnable(txtNAME, false);
        txtNAME.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // Button
        ((Button)view.findViewById(R.id.btnFirst)).setOnClickListener(this);
        ((Button)view.findViewById(R.id.btnPrevious)).setOnClickListener(this);
        ((Button)view.findViewById(R.id.btnNext)).setOnClickListener(this);
        ((Button)view.findViewById(R.id.btnLast)).setOnClickListener(this);
        ((Button)view.findViewById(R.id.btnComplete)).setOnClickListener(this);
        ((Button)view.findViewById(R.id.btnUndo)).setOnClickListener(this);
        ((Button)view.findViewById(R.id.btnDelete)).setOnClickListener(this);
        ((Button)view.findViewById(R.id.btnClear)).setOnClickListener(this);
        ((Button)view.findViewById(R.id.btnDetail)).setOnClickListener(this);
        ((Button)view.findViewById(R.id.btnBack)).setOnClickListener(this);

        ((ProgressBar)view.findViewById(R.id.runningProgressBar)).setVisibility(View.INVISIBLE);

        // The freshly inflated view is passed in because it is not yet attached to the activity
        // here. getActivity().findViewById would not find these controls at this point.
        showInfo(view);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // putSerializable compiles only because HH7_MAS is Serializable. The whole bill, including
        // its line list and current line, is what survives recreation.
        outState.putSerializable(KEY_BILL, bill);
    }

    /**
     * Forwards a Uri to the host activity when it is attached, and does nothing after onDetach.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener. Attaching to any other
        // context throws a RuntimeException, so the fragment cannot be used elsewhere as is.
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
        // Dropping the reference stops onButtonPressed from calling into an activity that no
        // longer hosts this fragment.
        mListener = null;
    }

    @Override
    public void onClick(View view)
    {
        // Routes each button registered in onCreateView to its handler by view id. Views with any
        // other id fall through and are ignored.
        int id = view.getId();

        if (id == R.id.btnBack) {
            back();
        } else if (id == R.id.btnFirst) {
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
        }
    }

    /**
     * Callback the host activity must provide, checked in onAttach.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /*
    返回功能：
    提示信息
    如果确定则回到上一页
    如果取消则不处理
    */

    private void back()
    {
        String strTitle = getString(R.string.string_information);
        String strMessage = getString(R.string.string_message_back);
        String strYES = getString(R.string.string_yes);
        String strNO = getString(R.string.string_no);

        // Only the positive button pops the back stack and leaves the screen. The negative button
        // just closes the dialog and keeps the bill as it is.
        AlertDialog build = new AlertDialog.Builder(getActivity())
                .setTitle(strTitle)
                .setMessage(strMessage)
                .setIcon(R.drawable.question)
                .setPositiveButton(strYES, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // 回到上一个 Fragment
                        getActivity().getFragmentManager().popBackStack();
                    }
                })
                .setNegativeButton(strNO, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .create();

        build.show();
    }

    // 第１笔
    private void first()
    {
        // Each navigation method asks bill to change its current line, then redraws with
        // showInfo(null). Passing null makes showInfo look the controls up through the activity,
        // since the view is attached by then.
        if (bill != null) {
            bill.fDetail_GetDtl_First();
            showInfo(null);
        }
    }

    // 前１笔
    private void previous()
    {
        if (bill != null) {
            bill.fDetail_GetDtl_Previous();
            showInfo(null);
        }
    }

    // 后１笔
    private void next()
    {
        if (bill != null) {
            bill.fDetail_GetDtl_Next();
            showInfo(null);
        }
    }

    // 最后１笔
    private void last()
    {
        if (bill != null) {
            bill.fDetail_GetDtl_Last();
            showInfo(null);
        }
    }

    // 明细
    private void detail()
    {
        // Opens the detail screen for the same bill and the same epbApplication.
        Fragment newFragment = TrucknotesjDetailFragment.newInstance(epbApplication, bill);

        FragmentTransaction trans = getActivity().getFragmentManager().beginTransaction();
        trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // Replacing the shared container and adding to the back stack means popping the stack
        // brings this fragment back. Its onCreateView then runs again and showInfo shows whichever
        // line is current then.
        trans.replace(R.id.trucknotesjActivityRelativeLayout, newFragment, "detailFragment");
        trans.addToBackStack(null);
        trans.commit();
    }

    // 显示明细资料
    private void showInfo(View view)
    {
        // Uses the given view when it is not null, and otherwise the activity's view tree. Callers
        // pass a view only while the layout is not yet attached.
        TextView lblQTYINFO = null, lblINDEX = null;
        EditText txtSTK_ID = null, txtNAME = null, txtPLU_ID = null;

        if (view != null) {
            lblQTYINFO = (TextView) view.findViewById(R.id.lblQTYINFO);
            lblINDEX = (TextView) view.findViewById(R.id.lblINDEX);
            txtSTK_ID = (EditText) view.findViewById(R.id.txtSTK_ID);
            txtNAME = (EditText) view.findViewById(R.id.txtNAME);
            txtPLU_ID = (EditText) view.findViewById(R.id.txtPLU_ID);
        } else {
            lblQTYINFO = (TextView) getActivity().findViewById(R.id.lblQTYINFO);
            lblINDEX = (TextView) getActivity().findViewById(R.id.lblINDEX);
            txtSTK_ID = (EditText) getActivity().findViewById(R.id.txtSTK_ID);
            txtNAME = (EditText) getActivity().findViewById(R.id.txtNAME);
            txtPLU_ID = (EditText) getActivity().findViewById(R.id.txtPLU_ID);
        }

        // Blanks every control first, so a null bill, or a bill without a current line, leaves the
        // screen empty instead of showing a previous line.
        lblQTYINFO.setText("");
        lblINDEX.setText("");
        txtSTK_ID.setText("");
        txtNAME.setText("");
        txtPLU_ID.setText("");

        if (bill != null) {
            // Concatenating with "" turns sREF1 into text whatever its type. A null reference
            // would display as the word null.
            lblQTYINFO.setText(bill.sREF1 + "");

            // 目前所录入项次笔数
            int nIndex = bill.m_Line_List.indexOf(bill.m_Line);
            nIndex = nIndex + 1;
            lblINDEX.setText(nIndex + "/" + bill.m_Line_List.size());
        }

        // The line fields are only filled when there is a current line.
        if (bill != null && bill.m_Line != null) {
            txtPLU_ID.setText(bill.m_Line.sPLU_ID);
            txtSTK_ID.setText(bill.m_Line.sSTK_ID);
            txtNAME.setText(bill.m_Line.sNAME);
        }
    }

    // 设置控件是否可用
    private void setEnablement(boolean onOff)
    {
        // Tasks call this from onPostExecute's finally block, which also runs after the fragment
        // is detached, so a missing activity must be a no-op.
        if (getActivity() == null)
            return;
        EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        // txtInput is absent when this fragment's view is no longer in the activity, for example
        // while the detail fragment has replaced it. In that case nothing is toggled.
        if (txtInput == null) {
            return;
        }

        txtInput.setEnabled(onOff);

        // Button
        ((Button) getActivity().findViewById(R.id.btnFirst)).setEnabled(onOff);
        ((Button) getActivity().findViewById(R.id.btnPrevious)).setEnabled(onOff);
        ((Button) getActivity().findViewById(R.id.btnNext)).setEnabled(onOff);
        ((Button) getActivity().findViewById(R.id.btnLast)).setEnabled(onOff);
        ((Button) getActivity().findViewById(R.id.btnComplete)).setEnabled(onOff);
        ((Button) getActivity().findViewById(R.id.btnUndo)).setEnabled(onOff);
        ((Button) getActivity().findViewById(R.id.btnDelete)).setEnabled(onOff);
        ((Button) getActivity().findViewById(R.id.btnClear)).setEnabled(onOff);
        ((Button) getActivity().findViewById(R.id.btnDetail)).setEnabled(onOff);
        ((Button) getActivity().findViewById(R.id.btnBack)).setEnabled(onOff);

        // The progress bar is visible exactly while the controls are disabled.
        if (onOff)
            ((ProgressBar) getActivity().findViewById(R.id.runningProgressBar)).setVisibility(View.INVISIBLE);
        else
            ((ProgressBar) getActivity().findViewById(R.id.runningProgressBar)).setVisibility(View.VISIBLE);
    }

    // 扫瞄单据
    private void findDocument()
    {
        // Lookup order: an empty input only refocuses; an existing line with the same sPLU_ID
        // becomes current; only otherwise is the server asked.
        EditText txtInput = null;
        try
        {
            txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
            String boxNo = txtInput.getText().toString().trim();
            // Trimming means an input of only spaces counts as empty. It is cleared and refocused
            // without any request.
            if ("".equals(boxNo)) {
                txtInput.setText("");
                ControlUtil.editTextGetFocus(txtInput);
                return;
            }

            // 判断是否存在于明细档
            boolean isExist = false;
            // Linear scan that stops at the first line whose sPLU_ID equals the input. Scanning a
            // value twice therefore selects the existing line instead of adding a duplicate.
            for (int i = 0, size = bill.m_Line_List.size(); i < size; i++) {
                if (bill.m_Line_List.get(i).sPLU_ID.equals(boxNo)) {
                    isExist = true;
                    // 显示当前项次
                    bill.fDetail_GetDtl(i);
                    break;
                }
            }

            if (isExist) {
                // 显示
                showInfo(null);
                txtInput.setText("");
                ControlUtil.editTextGetFocus(txtInput);
                return;
            }

            // 查找
            if (findDocumentAsyncTask != null) {
                findDocumentAsyncTask.cancel(true);
            }
            findDocumentAsyncTask = new FindDocumentAsyncTask(boxNo);
            findDocumentAsyncTask.execute();
        } catch (Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            ControlUtil.editTextLostFocus(txtInput);
        }
    }

    /**
     * First half of adding a line: looks up the scanned value on the server and, on success, hands
     * a new HH7_LINE to NewItemAsyncTask.
     */
    private class FindDocumentAsyncTask extends AsyncTask<Void, Void, EpbReturnObject>
    {
        private final String boxNo;

        private FindDocumentAsyncTask(String boxNo)
        {
            this.boxNo = boxNo;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params)
        {
            try
            {
                // The "getData" endpoint receives raw SQL text as data.sql and replies with
                // status, message and data.item rows.
                String strUrl = epbApplication.m_epbSetting.m_url + "getData";

                // Single quotes in the user's location id and the scanned value are doubled so
                // each stays inside its SQL string literal. For example, an input of A'1 becomes
                // REF3 = 'A''1'.
                String strSql = "select REC_KEY,to_char(DOC_DATE,'YYYY-MM-DD') as DOC_DATE,DOC_ID,REF3 from INVOUTMAS where LOC_ID = '" + epbApplication.m_epbInfo.m_epbUser.locId.replace("'", "''") + "' and REF3 = '" + boxNo.replace("'", "''") + "' and STATUS_FLG = 'A' and INVMOVE_ID <> 'XJZT'";

                JSONObject jsonData = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("sql", strSql);
                jsonData.put("data", data);

                // A null or empty reply becomes a local "F" result carrying the no-network
                // message, and is never parsed.
                String strResult = HttpClient.invoke(strUrl, jsonData.toString());

                if (strResult != null && !"".equals(strResult)) {
                    JSONObject json = new JSONObject(strResult);

                    // getString throws if status or message is missing. The catch below turns that
                    // into an "F" result with the exception's message.
                    String strStatus = EpbFunction.getString(json.getString("status"));
                    String strMessage = EpbFunction.getString(json.getString("message"));

                    EpbReturnObject ero = new EpbReturnObject();
                    ero.status = strStatus;
                    ero.message = strMessage;
                    ero.object = json;
                    return ero;
                } else {
                    EpbReturnObject ero = new EpbReturnObject();
                    ero.status = "F";
                    ero.message = getString(R.string.string_message_no_return_network);
                    return ero;
                }
            } catch (Throwable e) {
                String strMessage = e.getMessage();
                EpbReturnObject ero = new EpbReturnObject();
                ero.status = "F";
                ero.message = strMessage;
                return ero;
            }
        }

        @Override
        protected void onPreExecute()
        {
            // Unlike the other tasks, this one dismisses any open progress dialog rather than
            // showing one. Feedback is only the progress bar and disabled controls from
            // setEnablement(false).
            ProgressDialogUtil.dismissProgressDialog();
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject ero)
        {
            EditText txtInput = null;

            try
            {
                ProgressDialogUtil.dismissProgressDialog();
                // When the fragment has been detached the result is dropped. The finally block
                // still runs, and setEnablement tolerates the missing activity.
                if (getActivity() == null)
                    return;
                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                // Any status other than "S", including the locally built "F", shows the message
                // and stops here.
                if (!"S".equals(ero.status)) {
                    Toast.makeText(getActivity(), ero.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtInput);
                    return;
                }

                JSONObject json = (JSONObject)ero.object;
                JSONObject data = json.getJSONObject("data");
                // No matching rows means no line is created. A fixed message is shown and the
                // input keeps its text for correction.
                JSONArray jsonArr = data.getJSONArray("item");

                if (jsonArr.length() < 1) {
                    Toast.makeText(getActivity(), "找不到这个单据", Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtInput);
                    return;
                }

                // When several rows match, only the first one returned is used.
                JSONObject jsonObject = jsonArr.getJSONObject(0);
                String REC_KEY = jsonObject.optString("REC_KEY", "");
                String DOC_ID = jsonObject.optString("DOC_ID", "");
                String DOC_DATE = jsonObject.optString("DOC_DATE", "");
                String REF3 = jsonObject.optString("REF3", "");

                // Both main and master keys point at this bill's sREC_KEY, and the source key is
                // the found row's REC_KEY.
                HH7_LINE line = new HH7_LINE();
                line.sMAIN_REC_KEY = bill.sREC_KEY;
                line.sMAS_REC_KEY = bill.sREC_KEY;
                line.sSRC_REC_KEY = REC_KEY;
                // Storing REF3 as sPLU_ID is what lets a later scan of the same value find this
                // line in findDocument's local scan.
                line.sPLU_ID = REF3;

                // DOC_ID and DOC_DATE go into sSTK_ID and sNAME, which is why txtSTK_ID and
                // txtNAME show the document number and date.
                line.sSTK_ID = DOC_ID;
                line.sNAME = DOC_DATE;

                // The line is not yet in bill. NewItemAsyncTask adds it only after the server
                // accepts it.
                if (newItemAsyncTask != null) {
                    newItemAsyncTask.cancel(true);
                }
                newItemAsyncTask = new NewItemAsyncTask(line);
                newItemAsyncTask.execute();
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                if (txtInput != null)
                    ControlUtil.editTextGetFocus(txtInput);
            } finally {
                // Runs on every path, including the early returns above.
                setEnablement(true);
            }
        }
    }

    /**
     * Second half of adding a line: registers the line on the server and adds it to bill only
     * after a successful reply.
     */
    private class NewItemAsyncTask extends AsyncTask<Void, Void, EpbReturnObject>
    {
        private final HH7_LINE line;

        private NewItemAsyncTask(HH7_LINE line)
        {
            this.line = line;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params)
        {
            try
            {
                // The line is serialised by HH7_LINE.getItemJson and sent as data.line to the
                // "newItemHH7" endpoint.
                String strUrl = epbApplication.m_epbSetting.m_url + "newItemHH7";

                JSONObject jsonLine = HH7_LINE.getItemJson(line);

                JSONObject jsonData = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("line", jsonLine);
                jsonData.put("data", data);

                String strResult = HttpClient.invoke(strUrl, jsonData.toString());

                if (strResult != null && !"".equals(strResult)) {
                    JSONObject json = new JSONObject(strResult);

                    String strStatus = EpbFunction.getString(json.getString("status"));
                    String strMessage = EpbFunction.getString(json.getString("message"));

                    EpbReturnObject ero = new EpbReturnObject();
                    ero.status = strStatus;
                    ero.message = strMessage;
                    ero.object = json;
                    return ero;
                } else {
                    EpbReturnObject ero = new EpbReturnObject();
                    ero.status = "F";
                    ero.message = getString(R.string.string_message_no_return_network);
                    return ero;
                }
            } catch (Throwable e) {
                String strMessage = e.getMessage();
                EpbReturnObject ero = new EpbReturnObject();
                ero.status = "F";
                ero.message = strMessage;
                return ero;
            }
        }

        @Override
        protected void onPreExecute()
        {
            // Shows the progress dialog, which onPostExecute dismisses first on every path.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject ero)
        {
            EditText txtInput = null;

            try
            {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null)
                    return;
                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                if (!"S".equals(ero.status)) {
                    Toast.makeText(getActivity(), ero.message, Toast.LENGTH_LONG).show();
                    // On failure, bill is unchanged. Redrawing restores the current line's values
                    // and the input keeps the scanned text.
                    showInfo(null);
                    ControlUtil.editTextGetFocus(txtInput);
                    return;
                }

                JSONObject json = (JSONObject)ero.object;
                JSONObject data = json.getJSONObject("data");
                // data.REC_KEY is the key the server assigned. A missing key throws and falls into
                // the catch, so the line is not added.
                String REC_KEY = EpbFunction.getString(data.getString("REC_KEY"));

                // 添加当前项到 List 中，并修改数据
                line.sREC_KEY = REC_KEY;
                // The key is set before fDetail_AddToList so the stored line carries the server's
                // key. Later deletes can then refer to it.
                bill.fDetail_AddToList(line);

                showInfo(null);

                // Clearing and refocusing readies the input for the next scan.
                txtInput.setText("");
                ControlUtil.editTextGetFocus(txtInput);
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                if (txtInput != null)
                    ControlUtil.editTextGetFocus(txtInput);
            } finally {
                setEnablement(true);
            }
        }
    }

    // 完成
    private void complete()
    {
        // Completion runs in two steps: a local fCompleteCheck1, then a confirmation dialog before
        // CompleteAsyncTask runs.
        String strTitle = getString(R.string.string_information);
        String strOK = getString(R.string.string_ok);

        // A result of 1 shows the string_message_no_item dialog and stops. Any other value goes on
        // to the confirmation dialog.
        if (bill.fCompleteCheck1() == 1) {
            String strMessage = getString(R.string.string_message_no_item);

            new AlertDialog.Builder(getActivity())
                    .setTitle(strTitle)
                    .setMessage(strMessage)
                    .setIcon(R.drawable.info)
                    .setPositiveButton(strOK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    })
                    .create()
                    .show();

            return;
        }

        // The strings are final because the dialog's anonymous listeners capture them.
        final String strMessage = getString(R.string.string_message_want_complete);
        final String strYES = getString(R.string.string_yes);
        final String strNO = getString(R.string.string_no);

        AlertDialog build = new AlertDialog.Builder(getActivity())
                .setTitle(strTitle)
                .setMessage(strMessage)
                .setIcon(R.drawable.question)
                .setPositiveButton(strYES, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Confirming again while a completion is running cancels the earlier task
                        // before starting a new one for the same bill.
                        if (completeAsyncTask != null) {
                            completeAsyncTask.cancel(true);
                        }
                        completeAsyncTask = new CompleteAsyncTask(bill);
                        completeAsyncTask.execute();
                    }
                })
                .setNegativeButton(strNO, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .create();

        build.show();
    }

    /**
     * Keeps the bill reference taken when the user confirmed. The request uses that object even if
     * the fragment's bill field changes later.
     */
    private class CompleteAsyncTask extends AsyncTask<Void, Void, EpbReturnObject>
    {
        private final HH7_MAS bill;

        private CompleteAsyncTask(HH7_MAS bill)
        {
            this.bill = bill;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params)
        {
            try
            {
                // The "completeTrucknotesj" endpoint receives the type constant, the bill's
                // sREC_KEY and sAPP_CODE, and the current userId.
                String strUrl = epbApplication.m_epbSetting.m_url + "completeTrucknotesj";

                JSONObject jsonData = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("type", "COMPLETE_HH7TRUCKNOTESJ");
                data.put("recKey", bill.sREC_KEY);
                data.put("appCode", bill.sAPP_CODE);
                data.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                jsonData.put("data", data);

                String strResult = HttpClient.invoke(strUrl, jsonData.toString());

                if (strResult != null && !"".equals(strResult)) {
                    JSONObject json = new JSONObject(strResult);
                    String strStatus = EpbFunction.getString(json.getString("status"));
                    String strMessage = EpbFunction.getString(json.getString("message"));

                    EpbReturnObject ero = new EpbReturnObject();
                    ero.status = strStatus;
                    ero.message = strMessage;
                    ero.object = json;
                    return ero;
                } else {
                    EpbReturnObject ero = new EpbReturnObject();
                    ero.status = "F";
                    ero.message = getString(R.string.string_message_no_return_network);
                    return ero;
                }
            } catch (Throwable e) {
                String strMessage = e.getMessage();
                EpbReturnObject ero = new EpbReturnObject();
                ero.status = "F";
                ero.message = strMessage;
                return ero;
            }
        }

        @Override
        protected void onPreExecute()
        {
            // Shows the progress dialog and disables the controls until onPostExecute re-enables
            // them in finally.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject ero)
        {
            try
            {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null)
                    return;
                final EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                final String strTitle = getString(R.string.string_information);
                final String strOK = getString(R.string.string_ok);

                // On failure, the server's message is shown in a dialog and the screen stays open.
                // Focus returns to the input both right away and when OK is pressed.
                if (!"S".equals(ero.status)) {
                    final String strMessage = ero.message;

                    new AlertDialog.Builder(getActivity())
                            .setTitle(strTitle)
                            .setMessage(strMessage)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(strOK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    ControlUtil.editTextGetFocus(txtInput);
                                }
                            })
                            .create()
                            .show();

                    ControlUtil.editTextGetFocus(txtInput);
                    return;
                }

                // 打印
                JSONObject json = (JSONObject) ero.object;
                // docId is optional and defaults to "". data.print is required: if it is missing,
                // getJSONObject throws into the outer catch, and neither printing nor the success
                // dialog happens.
                JSONObject data = json.getJSONObject("data");
                final String docId = data.optString("docId", "");

                JSONObject jsonPrint = data.getJSONObject("print");

                // Printing has its own try, so a printing exception only produces a toast. The
                // success dialog below still appears.
                try {
                    // The printer address comes from the private "SETTING" preferences under
                    // PRINTER_ADDRESS, defaulting to "".
                    SharedPreferences preferences = getActivity().getSharedPreferences("SETTING", Context.MODE_PRIVATE);
                    String strPrinterAddress = preferences.getString("PRINTER_ADDRESS", "");

                    // The warning toast does not return. printTrucknote is still called with the
                    // empty address, and its result decides the failure toast below.
                    if (strPrinterAddress == null || "".equals(strPrinterAddress)) {
                        String strMessage = getString(R.string.string_message_printer_setting);
                        Toast.makeText(getActivity(), strMessage, Toast.LENGTH_LONG).show();
                    }

                    // printTrucknote reports success as a boolean. A false result only adds a
                    // failure toast.
                    boolean isPrint = new TrucknotesjPrint().printTrucknote(getActivity(), strPrinterAddress, jsonPrint);

                    if (!isPrint) {
                        Toast.makeText(getActivity(), "打印失败", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception ce) {
                    String strMessage = "打印失败\r\n" + ce.toString();
                    Toast.makeText(getActivity(), strMessage, Toast.LENGTH_LONG).show();
                }

                // docId is appended straight after the success text with no separator. For
                // example, a docId of D1 ends the message with D1.
                final String strMessage = getString(R.string.string_message_success_doc_id) + docId;

                new AlertDialog.Builder(getActivity())
                        .setTitle(strTitle)
                        .setMessage(strMessage)
                        .setIcon(R.drawable.info)
                        .setPositiveButton(strOK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Pressing OK leaves this screen by popping the back stack. This
                                // only happens after a successful completion.
                                getActivity().getFragmentManager().popBackStack();
                            }
                        })
                        .create()
                        .show();
            } catch (Exception e) {
                // getActivity() is used here without a null check, unlike the guarded path above.
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                if (txtInput != null)
                    ControlUtil.editTextGetFocus(txtInput);
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Undo only asks for confirmation. Unlike completion, it has no local check before the
     * request.
     */
    private void undo()
    {
        String strTitle = getString(R.string.string_information);
        String strMessage = getString(R.string.string_message_want_undo);
        String strYES = getString(R.string.string_yes);
        String strNO = getString(R.string.string_no);

        AlertDialog build = new AlertDialog.Builder(getActivity())
                .setTitle(strTitle)
                .setMessage(strMessage)
                .setIcon(R.drawable.question)
                .setPositiveButton(strYES, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (undoAsyncTask != null) {
                            undoAsyncTask.cancel(true);
                        }
                        undoAsyncTask = new UndoAsyncTask(bill);
                        undoAsyncTask.execute();
                    }
                })
                .setNegativeButton(strNO, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .create();

        build.show();
    }

    /**
     * Like CompleteAsyncTask, it works on the bill reference captured when the user confirmed.
     */
    private class UndoAsyncTask extends AsyncTask<Void, Void, EpbReturnObject>
    {
        private final HH7_MAS bill;

        private UndoAsyncTask(HH7_MAS bill)
        {
            this.bill = bill;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params)
        {
            try
            {
                // Undo uses the "completeHH7" endpoint with type UNDO_HH7MAS, and otherwise sends
                // the same recKey, appCode and userId fields as completion.
                String strUrl = epbApplication.m_epbSetting.m_url + "completeHH7";

                JSONObject jsonData = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("type", "UNDO_HH7MAS");
                data.put("recKey", bill.sREC_KEY);
                data.put("appCode", bill.sAPP_CODE);
                data.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                jsonData.put("data", data);

                String strResult = HttpClient.invoke(strUrl, jsonData.toString());

                if (strResult != null && !"".equals(strResult)) {
                    JSONObject json = new JSONObject(strResult);

                    String strStatus = EpbFunction.getString(json.getString("status"));
                    String strMessage = EpbFunction.getString(json.getString("message"));

                    EpbReturnObject ero = new EpbReturnObject();
                    ero.status = strStatus;
                    ero.message = strMessage;
                    ero.object = json;
                    return ero;
                } else {
                    EpbReturnObject ero = new EpbReturnObject();
                    ero.status = "F";
                    ero.message = getString(R.string.string_message_no_return_network);
                    return ero;
                }
            } catch (Throwable e) {
                String strMessage = e.getMessage();
                EpbReturnObject ero = new EpbReturnObject();
                ero.status = "F";
                ero.message = strMessage;
                return ero;
            }
        }

        @Override
        protected void onPreExecute()
        {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject ero)
        {
            EditText txtInput = null;

            try
            {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null)
                    return;
                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                // On failure, the server's message is toasted and the screen stays on the
                // unchanged bill.
                if (!"S".equals(ero.status)) {
                    Toast.makeText(getActivity(), ero.message, Toast.LENGTH_LONG).show();
                    showInfo(null);
                    ControlUtil.editTextGetFocus(txtInput);
                    return;
                }

                String strMessage = getString(R.string.string_success);
                Toast.makeText(getActivity(), strMessage, Toast.LENGTH_LONG).show();

                // On success, the screen is left straight away by popping the back stack, with no
                // dialog.
                getActivity().getFragmentManager().popBackStack();
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                if (txtInput != null)
                    ControlUtil.editTextGetFocus(txtInput);
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Deleting needs a current line. With none, the button silently does nothing, while a null
     * bill would throw here.
     */
    private void delete()
    {
        if (bill.m_Line == null) {
            return;
        }

        String strTitle = getString(R.string.string_information);
        String strMessage = getString(R.string.string_message_want_delete);
        String strYES = getString(R.string.string_yes);
        String strNO = getString(R.string.string_no);

        AlertDialog build = new AlertDialog.Builder(getActivity())
                .setTitle(strTitle)
                .setMessage(strMessage)
                .setIcon(R.drawable.question)
                .setPositiveButton(strYES, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (deleteAsyncTask != null) {
                            deleteAsyncTask.cancel(true);
                        }
                        // DeleteAsyncTask captures no bill of its own. It reads the fragment's
                        // bill field when it runs.
                        deleteAsyncTask = new DeleteAsyncTask();
                        deleteAsyncTask.execute();
                    }
                })
                .setNegativeButton(strNO, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .create();

        build.show();
    }

    /**
     * Two-phase delete: bill.startDelete supplies the SQL sent to the "execute" endpoint, and
     * bill.completeDelete updates bill only after the server replies "S".
     */
    private class DeleteAsyncTask extends AsyncTask<Void, Void, EpbReturnObject>
    {
        @Override
        protected EpbReturnObject doInBackground(Void... params)
        {
            try
            {
                String strUrl = epbApplication.m_epbSetting.m_url + "execute";

                // startDelete runs on the background thread, and its SQL text is sent unchanged as
                // data.sql.
                String strSql = bill.startDelete();

                JSONObject jsonData = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("sql", strSql);
                jsonData.put("data", data);
                String strResult = HttpClient.invoke(strUrl, jsonData.toString());

                if (strResult != null && !"".equals(strResult)) {
                    JSONObject json = new JSONObject(strResult);

                    String strStatus = EpbFunction.getString(json.getString("status"));
                    String strMessage = EpbFunction.getString(json.getString("message"));

                    EpbReturnObject ero = new EpbReturnObject();
                    ero.status = strStatus;
                    ero.message = strMessage;
                    ero.object = json;
                    return ero;
                } else {
                    EpbReturnObject ero = new EpbReturnObject();
                    ero.status = "F";
                    ero.message = getString(R.string.string_message_no_return_network);
                    return ero;
                }
            } catch (Throwable e) {
                String strMessage = e.getMessage();
                EpbReturnObject ero = new EpbReturnObject();
                ero.status = "F";
                ero.message = strMessage;
                return ero;
            }
        }

        @Override
        protected void onPreExecute()
        {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject ero)
        {
            EditText txtInput = null;

            try
            {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null)
                    return;
                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                // A failed request never calls completeDelete, so bill keeps the line the server
                // did not delete.
                if (!"S".equals(ero.status)) {
                    Toast.makeText(getActivity(), ero.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtInput);
                    return;
                }

                // completeDelete's boolean decides between redrawing the new current line and
                // showing the delete-failure message.
                if (bill.completeDelete()) {
                    showInfo(null);
                    ControlUtil.editTextGetFocus(txtInput);
                } else {
                    String strMessage = getString(R.string.string_message_delete_failure);
                    Toast.makeText(getActivity(), strMessage, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                if (txtInput != null)
                    ControlUtil.editTextGetFocus(txtInput);
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Clearing an empty list is skipped before any dialog is shown. A null bill would throw here.
     */
    private void clear()
    {
        if (bill.m_Line_List.size() <= 0) {
            return;
        }

        String strTitle = getString(R.string.string_information);
        String strMessage = getString(R.string.string_message_want_clear);
        String strYES = getString(R.string.string_yes);
        String strNO = getString(R.string.string_no);

        AlertDialog build = new AlertDialog.Builder(getActivity())
                .setTitle(strTitle)
                .setMessage(strMessage)
                .setIcon(R.drawable.question)
                .setPositiveButton(strYES, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (clearAsyncTask != null) {
                            clearAsyncTask.cancel(true);
                        }
                        clearAsyncTask = new ClearAsyncTask();
                        clearAsyncTask.execute();
                    }
                })
                .setNegativeButton(strNO, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .create();

        build.show();
    }

    /**
     * Same two-phase shape as DeleteAsyncTask, using startClear to get the SQL and completeClear
     * to apply the result locally after "S".
     */
    private class ClearAsyncTask extends AsyncTask<Void, Void, EpbReturnObject>
    {
        @Override
        protected EpbReturnObject doInBackground(Void... params)
        {
            try
            {
                String strUrl = epbApplication.m_epbSetting.m_url + "execute";

                // startClear runs on the background thread, and its SQL text goes to the "execute"
                // endpoint as data.sql.
                String strSql = bill.startClear();

                JSONObject jsonData = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("sql", strSql);
                jsonData.put("data", data);
                String strResult = HttpClient.invoke(strUrl, jsonData.toString());

                if (strResult != null && !"".equals(strResult)) {
                    JSONObject json = new JSONObject(strResult);

                    String strStatus = EpbFunction.getString(json.getString("status"));
                    String strMessage = EpbFunction.getString(json.getString("message"));

                    EpbReturnObject ero = new EpbReturnObject();
                    ero.status = strStatus;
                    ero.message = strMessage;
                    ero.object = json;
                    return ero;
                } else {
                    EpbReturnObject ero = new EpbReturnObject();
                    ero.status = "F";
                    ero.message = getString(R.string.string_message_no_return_network);
                    return ero;
                }
            } catch (Throwable e) {
                String strMessage = e.getMessage();
                EpbReturnObject ero = new EpbReturnObject();
                ero.status = "F";
                ero.message = strMessage;
                return ero;
            }
        }

        @Override
        protected void onPreExecute()
        {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject ero)
        {
            EditText txtInput = null;

            try
            {
                ProgressDialogUtil.dismissProgressDialog();
                if (getActivity() == null)
                    return;
                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                // A failed request leaves bill's list untouched, because completeClear is never
                // reached.
                if (!"S".equals(ero.status)) {
                    Toast.makeText(getActivity(), ero.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtInput);
                    return;
                }

                // completeClear's boolean decides between redrawing the now-cleared screen and
                // showing the clear-failure message.
                if (bill.completeClear()) {
                    showInfo(null);
                    ControlUtil.editTextGetFocus(txtInput);
                } else {
                    String strMessage = getString(R.string.string_message_clear_failure);
                    Toast.makeText(getActivity(), strMessage, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                if (txtInput != null)
                    ControlUtil.editTextGetFocus(txtInput);
            } finally {
                setEnablement(true);
            }
        }
    }

    // 显示字符串 Fragment
    private void showString(String strValue)
    {
        // Shows strValue in a StringFragment that replaces this screen in the same container. It
        // is added to the back stack so Back returns here.
        Fragment newFragment = StringFragment.newInstance(epbApplication, strValue);

        FragmentTransaction trans = getActivity().getFragmentManager().beginTransaction();
        trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        trans.replace(R.id.trucknotesjActivityRelativeLayout, newFragment, "stringFragment");
        trans.addToBackStack(null);
        trans.commit();
    }
}
