/*
 * Looks up an item by the code typed into the input box, lets the user charge a number of tenths
 * of its price, builds a numeric barcode from stock id, quantity and either the unit price or the
 * total in cents, prints it, and then records the change on the server. On creation a settings
 * request decides, through bPrice, whether the barcode carries the unit price or the total amount.
 * A successful query fills the item fields and resets the discount; the discount dialog recomputes
 * price, amount and barcode from those same fields; printing sends AMT, DISCOUNT and BARCODE to
 * the printer and starts the save task only when printing succeeds. The three AsyncTask subclasses
 * post JSON to URLs built from the application's base URL, treat a status of "S" as success, and
 * read or write the item fields that the UI-thread methods also use.
 */
package com.bririren.epb_handheld.changepricesj;

import android.app.Fragment;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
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

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Buttons are dispatched through onClick; onItemClick is implemented with an empty body.
 */
public class ChangepricesjFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener{

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Host activity, set in onAttach and cleared in onDetach, so onButtonPressed does nothing
     * while the fragment is detached.
     */
    private OnFragmentInteractionListener mListener;

    private EpbApplication epbApplication;

    public String sHH_TYPE = "";
    public String sAPP_CODE = "";
    /**
     * Chooses the barcode layout: true puts the unit price in cents after the quantity, false puts
     * the total amount in cents. It starts true and is overwritten when SettingAsyncTask finishes.
     */
    public boolean bPrice = true;

    /**
     * Item fields written by QueryAsyncTask on a found item and read by showDiscount, print and
     * SaveAsyncTask; until the first successful query they keep these defaults.
     */
    String sPLU_ID = "";
    String sSTK_ID = "";
    String sNAME = "";
    String sUOM_ID = "";
    String sWEIGHING_FLG = "N";
    BigDecimal dSTK_QTY = BigDecimal.ONE;
    /**
     * Original price from the server; the _DISC field is the discounted unit price and
     * dRETAIL_NET_AMT is that price times dSTK_QTY.
     */
    BigDecimal dRETAIL_NET_PRICE = BigDecimal.ZERO;
    BigDecimal dRETAIL_NET_PRICE_DISC = BigDecimal.ZERO;
    BigDecimal dRETAIL_NET_AMT = BigDecimal.ZERO;
    String sBARCODE = "";
    /**
     * Number of tenths of the original price to charge: 10 means no discount and is shown as
     * "无折扣", 1 to 9 come from the discount dialog. Every found item resets it to 10.
     */
    private int m_disc_num=10;

    /**
     * One handle per task type so a new run can cancel the previous run of the same kind before
     * starting.
     */
    private SettingAsyncTask settingAsyncTask = null;
    private QueryAsyncTask queryAsyncTask = null;
    private SaveAsyncTask saveAsyncTask = null;

    public ChangepricesjFragment() {
    }

    /**
     * 使用此工厂方法创建一个新实例.
     *
     * @return 新的实例.
     */
    public static ChangepricesjFragment newInstance() {
        ChangepricesjFragment fragment = new ChangepricesjFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The settings request starts here, before onCreateView has built the layout, so its
        // onPreExecute finds no controls to disable yet (see setEnablement).
        epbApplication = (EpbApplication) getActivity().getApplication();
        getSetting();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        epbApplication = (EpbApplication) getActivity().getApplication();

        // 充填此片段的布局
        View view = inflater.inflate(R.layout.changepricesj_fragment, container, false);

        EditText txtInput = (EditText) view.findViewById(R.id.txtInput);
        txtInput.setSelectAllOnFocus(true);
        // Send, Done, or an Enter key-up from a hardware keyboard all start a query and consume
        // the event.
        txtInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event
                        .getAction())) {
                    query();
                    return true;
                }
                return false;
            }
        });
        // Enter key-up is also caught here; since query cancels any running query first, repeated
        // triggers leave only the latest request active.
        txtInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    query();
                    return true;
                }
                return false;
            }
        });

        EditText txtPRINT_COUNT = (EditText) view.findViewById(R.id.txtPRINT_COUNT);
        txtPRINT_COUNT.setSelectAllOnFocus(true);
        // Print count starts at 1; print parses this text as an int at print time.
        txtPRINT_COUNT.setText("1");

        Button btnQuery = (Button) view.findViewById(R.id.btnQuery);
        btnQuery.setOnClickListener(this);

        Button btnDiscount = (Button) view.findViewById(R.id.btnDiscount);
        btnDiscount.setOnClickListener(this);

        Button btnPrint = (Button) view.findViewById(R.id.btnPrint);
        btnPrint.setOnClickListener(this);

        Button btnBack = (Button) view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        // Lets the fragment take part in the options menu through onPrepareOptionsMenu.
        setHasOptionsMenu(true);//设置菜单

        return view;
    }

    public void onClick(View v) {
        // Dispatches on the clicked view id; ids not listed fall through and are ignored.
        final int id = v.getId();

        if (id == R.id.btnQuery) {
            query();
            return;
        }
        if (id == R.id.btnDiscount) {
            selectDiscount();
            return;
        }
        if (id == R.id.btnPrint) {
            print();
            return;
        }
        if (id == R.id.btnBack) {
            back();
            return;
        }
    }


    /**
     * 弹出折扣选择对话框
     * */
    private void selectDiscount(){

        // Buttons one to nine each set m_disc_num to their own digit and call showDiscount before
        // closing the dialog. The back button only dismisses, leaving the discount and all derived
        // prices as they were.
        final DialogDiscount dialogDiscount = new DialogDiscount(getActivity());
        dialogDiscount.setOneOnclickListener(new DialogDiscount.OneOnclickListener(){
            @Override
            public void onOneClick() {
                m_disc_num=1;
                showDiscount();
                dialogDiscount.dismiss();
            }
        });
        dialogDiscount.setTwoOnclickListener(new DialogDiscount.TwoOnclickListener(){
            @Override
            public void onTwoClick() {
                m_disc_num=2;
                showDiscount();
                dialogDiscount.dismiss();
            }
        });
        dialogDiscount.setThreeOnclickListener(new DialogDiscount.ThreeOnclickListener(){
            @Override
            public void onThreeClick() {
                m_disc_num=3;
                showDiscount();
                dialogDiscount.dismiss();
            }
        });
        dialogDiscount.setFourOnclickListener(new DialogDiscount.FourOnclickListener(){
            @Override
            public void onFourClick() {
                m_disc_num=4;
                showDiscount();
                dialogDiscount.dismiss();
            }
        });
        dialogDiscount.setFiveOnclickListener(new DialogDiscount.FiveOnclickListener(){
            @Override
            public void onFiveClick() {
                m_disc_num=5;
                showDiscount();
                dialogDiscount.dismiss();
            }
        });
        dialogDiscount.setSixOnclickListener(new DialogDiscount.SixOnclickListener(){
            @Override
            public void onSixClick() {
                m_disc_num=6;
                showDiscount();
                dialogDiscount.dismiss();
            }
        });
        dialogDiscount.setSevenOnclickListener(new DialogDiscount.SevenOnclickListener(){
            @Override
            public void onSevenClick() {
                m_disc_num=7;
                showDiscount();
                dialogDiscount.dismiss();
            }
        });
        dialogDiscount.setEightOnclickListener(new DialogDiscount.EightOnclickListener(){
            @Override
            public void onEightClick() {
                m_disc_num=8;
                showDiscount();
                dialogDiscount.dismiss();
            }
        });
        dialogDiscount.setNineOnclickListener(new DialogDiscount.NineOnclickListener(){
            @Override
            public void onNineClick() {
                Toast.makeText(ChangepricesjFragment.this.getActivity(), "点击了--9--按钮", Toast.LENGTH_LONG).show();
                m_disc_num=9;
                showDiscount();
                dialogDiscount.dismiss();
            }
        });
        dialogDiscount.setBackOnclickListener(new DialogDiscount.BackOnclickListener(){
            @Override
            public void onBackClick() {
                dialogDiscount.dismiss();
            }
        });
        dialogDiscount.show();

    }

    /**
     * Recomputes the discounted price, amount and barcode from the current item fields and
     * m_disc_num, then writes them into the views through post, which queues each text update on
     * the view's UI thread.
     */
    private void showDiscount() {
        final EditText txtDISC_NUM = (EditText) getActivity().findViewById(R.id.txtDISC_NUM);
        // Label text: 10 becomes "无折扣", any other value is the digit followed by "折", e.g. 8 gives
        // "8折".
        final String sDISCOUNT = m_disc_num==10?"无折扣":m_disc_num+"折";
        txtDISC_NUM.post(new Runnable() {
            @Override
            public void run() {
                txtDISC_NUM.setText(sDISCOUNT);
            }
        });
        // Example: price 12.50 with m_disc_num 8 gives 12.50 × 8 = 100.00, ÷ 10 = 10.000, then
        // scale 2 gives 10.00. Dividing by ten always terminates, so divide needs no rounding mode
        // here; with m_disc_num 10 the result is the original price rounded to two places.
        dRETAIL_NET_PRICE_DISC=dRETAIL_NET_PRICE.multiply(new BigDecimal(""+m_disc_num)).divide(new BigDecimal("10"));
        dRETAIL_NET_PRICE_DISC=dRETAIL_NET_PRICE_DISC.setScale(2, BigDecimal.ROUND_HALF_UP);
        // Amount uses the already rounded unit price: 10.00 × quantity 1.5 = 15.000, rounded
        // half-up to 15.00.
        dRETAIL_NET_AMT=dRETAIL_NET_PRICE_DISC.multiply(dSTK_QTY);
        dRETAIL_NET_AMT=dRETAIL_NET_AMT.setScale(2, BigDecimal.ROUND_HALF_UP);
        // The barcode is rebuilt from the discounted price so the printed code matches what is
        // displayed and later saved.
        sBARCODE =generateBarcode(sSTK_ID,sWEIGHING_FLG,dSTK_QTY,dRETAIL_NET_PRICE_DISC);

        final EditText txtRETAIL_NET_PRICE_DISC = (EditText) getActivity().findViewById(R.id.txtRETAIL_NET_PRICE_DISC);
        txtRETAIL_NET_PRICE_DISC.post(new Runnable() {
            @Override
            public void run() {
                // Formatting a BigDecimal with %.2f rounds half-up and uses the default locale's
                // decimal separator.
                txtRETAIL_NET_PRICE_DISC.setText(String.format("%.2f", dRETAIL_NET_PRICE_DISC));
            }
        });
        final EditText txtRETAIL_NET_AMT = (EditText) getActivity().findViewById(R.id.txtRETAIL_NET_AMT);
        txtRETAIL_NET_AMT.post(new Runnable() {
            @Override
            public void run() {
                txtRETAIL_NET_AMT.setText(String.format("%.2f", dRETAIL_NET_AMT));
            }
        });
        final EditText txtBARCODE = (EditText) getActivity().findViewById(R.id.txtBARCODE);
        txtBARCODE.post(new Runnable() {
            @Override
            public void run() {
                txtBARCODE.setText(sBARCODE);
            }
        });
    }

    private void print() {
        try {
            // 读取已保存的打印机地址
            final String PrinterAddr = getActivity().getSharedPreferences("SETTING", Context.MODE_PRIVATE)
                    .getString("PRINTER_ADDRESS", "");
            if (PrinterAddr == null || "".equals(PrinterAddr)) {//如果没有找到打印机地址
                final String message = getString(R.string.string_message_printer_setting);
                final Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
                toast.show();
            }

            // 获取打印份数
            EditText txtPrintCount = (EditText) getActivity().findViewById(R.id.txtPRINT_COUNT);

            // Printer payload: AMT as a two-decimal string, DISCOUNT as the digit string ("10"
            // when undiscounted), and the current barcode.
            JSONObject jsonPrint=new JSONObject();
            jsonPrint.put("AMT",String.format("%.2f", dRETAIL_NET_AMT));
            jsonPrint.put("DISCOUNT",""+m_disc_num);
            jsonPrint.put("BARCODE",sBARCODE);

            ChangepricesjPrint changepricesjPrint = new ChangepricesjPrint();
            // An empty or non-numeric print count makes parseInt throw NumberFormatException,
            // which lands in the catch below and is shown as a print failure.
            boolean bSuccess= changepricesjPrint.print(getActivity(), PrinterAddr, jsonPrint,
                    Integer.parseInt(txtPrintCount.getText().toString().trim()));
            // A failed print returns here, so the server is only told about price changes that
            // were actually printed.
            if(!bSuccess){
                final Toast toast = Toast.makeText(getActivity(), "打印失败", Toast.LENGTH_LONG);
                toast.show();
                return;
            }

            // 保存
            if (saveAsyncTask != null) {
                // A save still in progress is cancelled so only the newest save runs.
                saveAsyncTask.cancel(true);
            }
            saveAsyncTask = new SaveAsyncTask();
            saveAsyncTask.execute();
        } catch (Exception e) {
            // Any exception while building the payload, parsing the count or printing ends here;
            // the toast shows the exception text and no save is started.
            final String message = "打印失败\r\n" + e.toString();
            final Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
            toast.show();
            return;
        }

    }

    private void back() {
        // Closes the host activity instead of popping the fragment.
        getActivity().finish();
    }

    /**
     * Restarts the settings request, cancelling one already running.
     */
    private void getSetting() {
        // 取消之前的后台任务
        if (settingAsyncTask != null) {
            settingAsyncTask.cancel(true);
        }
        settingAsyncTask = new SettingAsyncTask();
        settingAsyncTask.execute();
    }

    private void query() {
        // 取消之前的后台任务
        if (queryAsyncTask != null) {
            queryAsyncTask.cancel(true);
        }

        // 获取输入文本
        final EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        // The input is passed as typed, without trimming; QueryAsyncTask copies it so later edits
        // to the box do not change the request.
        final String sInput = txtInput.getText().toString();

        queryAsyncTask = new QueryAsyncTask(sInput);
        queryAsyncTask.execute();
    }

    /**
     * Builds STK_ID followed by two five-digit zero-padded fields and a trailing "1". Example:
     * STK_ID "123", flag "N", quantity 1.5, price 10.00: money 15.00, quantity 1500, price 1000
     * cents, total 1500 cents, so bPrice true gives "12301500010001" and false gives
     * "12301500015001".
     */
    private String generateBarcode(String STK_ID,String WEIGHING_FLG,BigDecimal STK_QTY,BigDecimal RETAIL_NET_PRICE) {

        // The price is rounded first so money and the price in cents both use the same two-decimal
        // value.
        RETAIL_NET_PRICE=RETAIL_NET_PRICE.setScale(2, BigDecimal.ROUND_HALF_UP);
        final BigDecimal money=STK_QTY.multiply(RETAIL_NET_PRICE).setScale(2,BigDecimal.ROUND_HALF_UP);
        String itemQty="";//物品数量
        String prixe="";//物品单价(分)
        String debitSum="";//总金额(分)
        BigDecimal itemQty_Down=new BigDecimal("1000");
        BigDecimal prixe_Up=new BigDecimal("100");
        BigDecimal debitSum_Up=new BigDecimal("100");

        // Only flags "Y" and "N" scale the quantity to thousandths (1.5 becomes 1500); any other
        // flag keeps the raw quantity before it is rounded to a whole number.
        if("Y".equals(WEIGHING_FLG)||"N".equals(WEIGHING_FLG)){//如果是称重或标准商品,数量乘以1000
            STK_QTY=STK_QTY.multiply(itemQty_Down);
        }
        //四舍五入取整
        STK_QTY=STK_QTY.setScale(0,BigDecimal.ROUND_HALF_UP);
        // Prices and money become whole cents, e.g. 12.345 was already rounded to 12.35 above and
        // becomes 1235.
        RETAIL_NET_PRICE=RETAIL_NET_PRICE.multiply(prixe_Up).setScale(0,BigDecimal.ROUND_HALF_UP);
        final BigDecimal cent=money.multiply(debitSum_Up).setScale(0,BigDecimal.ROUND_HALF_UP);

        //转换字符串
        itemQty=STK_QTY.toString();
        prixe=RETAIL_NET_PRICE.toString();
        debitSum=cent.toString();

        //不足5位数，补0
        if(itemQty.length()<5){
            // Each field is left-padded with zeros up to five characters; values of five digits or
            // more are left as they are, so the barcode grows longer instead of being cut.
            int num=5-itemQty.length();
            for(int i=0;i<num;i++){
                itemQty="0"+itemQty;
            }
        }
        if(prixe.length()<5){
            int num=5-prixe.length();
            for(int i=0;i<num;i++){
                prixe="0"+prixe;
            }
        }
        if(debitSum.length()<5){
            int num=5-debitSum.length();
            for(int i=0;i<num;i++){
                debitSum="0"+debitSum;
            }
        }
        // bPrice, set from the settings request, picks whether the unit price or the total amount
        // follows the quantity.
        if(bPrice){
            return   STK_ID+itemQty+prixe+"1";
        }else{
            return   STK_ID+itemQty+debitSum+"1";
        }

    }

    /**
     * * 启用／禁用对象
     *
     * @param enabled
     */
    private void setEnablement(boolean enabled) {
        EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        // SettingAsyncTask calls this from onCreate before the layout exists, so the lookup
        // returns null and the method does nothing.
        if (txtInput == null) {
            return;
        }

        txtInput.setEnabled(enabled);
        Button btnQuery = (Button) getActivity().findViewById(R.id.btnQuery);
        // Only the input box, query and back buttons are toggled; discount and print buttons keep
        // their state.
        btnQuery.setEnabled(enabled);
        Button btnBack = (Button) getActivity().findViewById(R.id.btnBack);
        btnBack.setEnabled(enabled);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

    }

    // 不保存实例状态.
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            // Forwards the uri to the host only while attached.
            mListener.onFragmentInteraction(uri);
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener; any other host makes
        // attaching fail with a RuntimeException.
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
     * 宿主活动必须实现此接口,以便片段与其通信.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Fetches a single application setting string from the server and uses it to set bPrice.
     */
    private class SettingAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        public SettingAsyncTask() {
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {

            try {
                String sURL = epbApplication.m_epbSetting.m_url + "getData";

                // Single quotes in the organisation and location ids are doubled so each value
                // stays inside its SQL string literal.
                String sql = "select ep_sysutl.get_app_str_setting('" + epbApplication.m_epbInfo.m_epbUser.orgId.replaceAll("'", "''") + "','" +
                        epbApplication.m_epbInfo.m_epbUser.locId.replaceAll("'", "''") +
                        "','XPOS','WEIGHTINGTYPE2') as AA from dual";

                JSONObject postDataParams = new JSONObject();
                JSONObject dataObj = new JSONObject();
                // The server is told which character set to use through the application's charset
                // value.
                dataObj.put("charset", epbApplication.charset);
                dataObj.put("sql", sql);
                postDataParams.put("data", dataObj);

                final String responseStr = HttpClient.invoke(sURL, postDataParams.toString());
                // getString throws JSONException when "status" or "message" is missing; the catch
                // below turns that, or any network failure, into status "F".
                final JSONObject jsonResponse = new JSONObject(responseStr);
                final String status = EpbFunction.getString(jsonResponse.getString("status"));
                final String message = EpbFunction.getString(jsonResponse.getString("message"));

                final EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = jsonResponse;
                return epbReturnObject;
            } catch (Throwable throwable) {
                // Every Throwable becomes a result with status "F" and the throwable's message, so
                // onPostExecute always receives a non-null object.
                final String message = throwable.getMessage();
                final EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            // 显示对话框
            ProgressDialogUtil.showProgressDialog(getActivity());
            // 禁用按钮
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {
                // 关闭对话框
                ProgressDialogUtil.dismissProgressDialog();

                // 上下文已销毁
                if (getActivity() == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                    return;
                }

                // A failed settings request shows the server's message and closes the whole
                // screen.
                if (!"S".equals(epbReturnObject.status)) {
                    final String message = epbReturnObject.message;
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    getActivity().finish();
                    return;
                }

                // The setting is expected in data.item as exactly one row whose column AA holds
                // the string.
                JSONObject jsonData = ((JSONObject) epbReturnObject.object).getJSONObject("data");
                JSONArray jsonList = jsonData.getJSONArray("item");
                if(jsonList.length()!=1){
                    Toast.makeText(getActivity(), "取设置信息出错", Toast.LENGTH_LONG).show();
                    getActivity().finish();
                }
                String AA=jsonList.getJSONObject(0).optString("AA","");
                // Only an exact match with this fixed pattern selects unit-price mode; any other
                // value selects amount mode.
                if("GGGGGGGQQQQQPPPPPx".equals(AA)){
                    bPrice=true;
                }else{
                    bPrice=false;
                }

            } catch (Exception e) {
                // 关闭对话框
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                getActivity().finish();
                return;
            }

        }
    }

    /**
     * Looks up one item by code and, if found, loads it into the fields and views with no discount
     * applied.
     */
    private class QueryAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sInput;

        private QueryAsyncTask(String sInput) {
            this.sInput = sInput;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                // Posts ORG_ID and LOC_ID of the signed-in user with the typed code as PLU_ID.
                final String sURL = epbApplication.m_epbSetting.m_url + "getChangePriceBarcode";

                final JSONObject postDataParams = new JSONObject();
                JSONObject dataObj = new JSONObject();
                dataObj.put("ORG_ID", epbApplication.m_epbInfo.m_epbUser.orgId);
                dataObj.put("LOC_ID", epbApplication.m_epbInfo.m_epbUser.locId);
                dataObj.put("PLU_ID", sInput);
                postDataParams.put("data", dataObj);

                final String responseStr = HttpClient.invoke(sURL, postDataParams.toString());
                // A null or empty response becomes status "F" with the resource message for no
                // network reply.
                if (responseStr != null && !"".equals(responseStr)) {
                    final JSONObject jsonResponse = new JSONObject(responseStr);
                    final String status = EpbFunction.getString(jsonResponse.getString("status"));
                    final String message = EpbFunction.getString(jsonResponse.getString("message"));

                    final EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jsonResponse;
                    return epbReturnObject;
                } else {
                    final EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
            } catch (Throwable throwable) {
                final String message = throwable.getMessage();
                final EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            // 显示对话框
            ProgressDialogUtil.showProgressDialog(getActivity());
            // 禁用按钮
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {
                // 关闭对话框
                ProgressDialogUtil.dismissProgressDialog();

                // 上下文已销毁
                if (getActivity() == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                    return;
                }

                // On failure the message is shown and focus returns to the input box for another
                // attempt; the item fields keep their previous values.
                if (!"S".equals(epbReturnObject.status)) {
                    final String message = epbReturnObject.message;
                    final Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
                    toast.show();

                    ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtInput));
                    return;
                }

                JSONObject jsonData = ((JSONObject) epbReturnObject.object).getJSONObject("data");
                // A missing FIND_FLG counts as "N", i.e. not found.
                String FIND_FLG = jsonData.optString("FIND_FLG","N");
                if ("Y".equals(FIND_FLG)) {
                    sPLU_ID=sInput;
                    // The discount is reset to 10 so each newly found item starts undiscounted,
                    // matching the "无折扣" label set below.
                    m_disc_num=10;
                    sSTK_ID = jsonData.optString("STK_ID","");
                    sNAME = jsonData.optString("NAME","");
                    sUOM_ID = jsonData.optString("UOM_ID","");
                    sWEIGHING_FLG = jsonData.optString("WEIGHING_FLG","N");
                    // Missing quantity or price defaults to "0"; a non-numeric string makes the
                    // BigDecimal constructor throw, handled by the catch below.
                    String sSTK_QTY = jsonData.optString("STK_QTY","0");
                    dSTK_QTY=new BigDecimal(sSTK_QTY);

                    String sRETAIL_NET_PRICE = jsonData.optString("RETAIL_NET_PRICE","0");
                    dRETAIL_NET_PRICE=new BigDecimal(sRETAIL_NET_PRICE);
                    // Here the amount is the raw product with no rounding; only its displayed text
                    // is formatted to two decimals, while showDiscount rounds both price and
                    // amount.
                    dRETAIL_NET_PRICE_DISC=dRETAIL_NET_PRICE;
                    dRETAIL_NET_AMT=dRETAIL_NET_PRICE_DISC.multiply(dSTK_QTY);

                    sBARCODE =generateBarcode(sSTK_ID,sWEIGHING_FLG,dSTK_QTY,dRETAIL_NET_PRICE_DISC);

                    ((EditText)getActivity().findViewById(R.id.txtInput)).setText("");
                    ((EditText) getActivity().findViewById(R.id.txtPLU_ID)).setText(sInput);
                    ((EditText) getActivity().findViewById(R.id.txtSTK_ID)).setText(sSTK_ID);
                    ((EditText) getActivity().findViewById(R.id.txtNAME)).setText(sNAME);
                    ((EditText) getActivity().findViewById(R.id.txtUOM_ID)).setText(sUOM_ID);
                    ((EditText) getActivity().findViewById(R.id.txtSTK_QTY)).setText(sSTK_QTY);
                    ((EditText) getActivity().findViewById(R.id.txtRETAIL_NET_PRICE)).setText(String.format("%.2f", dRETAIL_NET_PRICE));
                    ((EditText) getActivity().findViewById(R.id.txtRETAIL_NET_PRICE_DISC)).setText(String.format("%.2f",dRETAIL_NET_PRICE_DISC));
                    ((EditText) getActivity().findViewById(R.id.txtRETAIL_NET_AMT)).setText(String.format("%.2f", dRETAIL_NET_AMT));
                    ((EditText) getActivity().findViewById(R.id.txtBARCODE)).setText(sBARCODE);
                    ((EditText) getActivity().findViewById(R.id.txtDISC_NUM)).setText("无折扣");
                } else {
                    // A successful request that did not find the item shows a not-found message
                    // and refocuses the input.
                    final String message = getString(R.string.string_message_no_find_item);
                    final Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
                    toast.show();

                    ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtInput));
                }

            } catch (Exception e) {
                // 关闭对话框
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                return;
            } finally {
                // The finally block runs on every path, including the early returns above, so the
                // input and buttons are re-enabled after each query.
                setEnablement(true);
            }
        }
    }

    /**
     * Records the printed price change; the item fields are read when doInBackground runs, so it
     * saves whatever item and discount are current at that moment.
     */
    private class SaveAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        @Override
        protected EpbReturnObject doInBackground(Void... voids) {
            try {
                final String sURL = epbApplication.m_epbSetting.m_url + "saveChangePriceBarcode";

                final JSONObject postDataParams = new JSONObject();

                JSONObject dataObj = new JSONObject();
                dataObj.put("ORG_ID", epbApplication.m_epbInfo.m_epbUser.orgId);
                dataObj.put("LOC_ID", epbApplication.m_epbInfo.m_epbUser.locId);
                dataObj.put("USER_ID", epbApplication.m_epbInfo.m_epbUser.userId);
                dataObj.put("PLU_ID", sPLU_ID);
                dataObj.put("STK_ID", sSTK_ID);

                // ORI_PRICE and ORI_QTY hold the original values, CURR_PRICE and CURR_AMT the
                // discounted ones, QTY repeats the quantity, and DISCOUNT_CODE is the printed
                // barcode; all numbers are sent as BigDecimal strings.
                dataObj.put("ORI_PRICE", dRETAIL_NET_PRICE.toString());
                dataObj.put("ORI_QTY", dSTK_QTY.toString());
                dataObj.put("UOM_ID", sUOM_ID);
                dataObj.put("CURR_PRICE", dRETAIL_NET_PRICE_DISC.toString());
                dataObj.put("CURR_AMT", dRETAIL_NET_AMT.toString());
                dataObj.put("QTY", dSTK_QTY.toString());
                dataObj.put("DISCOUNT_CODE",sBARCODE);

                postDataParams.put("data", dataObj);

                final String responseStr = HttpClient.invoke(sURL, postDataParams.toString());
                // As in the query, an empty or null reply is reported as a network failure with
                // status "F".
                if (responseStr != null && !"".equals(responseStr)) {
                    final JSONObject jsonResponse = new JSONObject(responseStr);
                    final String status = EpbFunction.getString(jsonResponse.getString("status"));
                    final String message = EpbFunction.getString(jsonResponse.getString("message"));

                    final EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = jsonResponse;
                    return epbReturnObject;
                } else {
                    final EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);
                    return epbReturnObject;
                }
            } catch (Throwable throwable) {
                final String message = throwable.getMessage();
                final EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
                return epbReturnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            // 显示对话框
            ProgressDialogUtil.showProgressDialog(getActivity());
            // 禁用按钮
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {
                // 关闭对话框
                ProgressDialogUtil.dismissProgressDialog();

                // 上下文已销毁
                if (getActivity() == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                    return;
                }

                // A successful save is silent: no message is shown and the screen stays as it is.
                if ("S".equals(epbReturnObject.status)) {
                    return;
                }

                // On failure the server's message is shown and focus returns to the input box; the
                // label has already been printed at this point.
                final String message = epbReturnObject.message;
                final Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
                toast.show();

                ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtInput));
            } catch (Exception e) {
                // 关闭对话框
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                // Controls are re-enabled whether the save succeeded, failed or threw.
                setEnablement(true);
            }
        }
    }

}
