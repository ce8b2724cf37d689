/*
 * Runs a handheld UHF RFID inventory screen. The scan button powers the reader with the stored
 * settings and the power picked on the spinner, and a background thread drains tag reads into the
 * shared static hashMapTag until the scanning flag clears. Stopping copies the collected tags into
 * rfidTagInfoList and the list adapter. Upload posts the tag ids as JSON to the server's
 * rfidUpload endpoint in an AsyncTask, then replaces the list with the server's per-tag results
 * and shows success and fail counts. Reader settings live in the "IDATA_RFID" SharedPreferences
 * and are reloaded by getSetting on create and after the setting screen reports a save.
 */
package com.bririren.epb_handheld.idatarfid;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.MessageUtil;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.epbapp.EpbApplication;
import com.daltavel.base.UHFManager;
import com.daltavel.base.UHFModuleType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Main RFID screen fragment; the hosting activity must implement OnFragmentInteractionListener, or
 * onAttach throws.
 */
public class IdataRfidMainFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener, SettingInterface {

	/**
	 * Bundle keys used by onSaveInstanceState and read back in onCreate to restore the list and
	 * flag after recreation.
	 */
	private static final String KEY_EP_DATA_LIST = "epDataList";
	private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";
	private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private OnFragmentInteractionListener mListener;
	/**
	 * Fetched as a singleton on each inventoryStart, so it stays null until the first scan;
	 * dispose checks for that.
	 */
	UHFManager uhfmanager;
	SoundPool soundPool;
	private String sHH_TYPE = "";
	private String sAPP_CODE = "";
    private EpbApplication epbApplication;
	private boolean blockInitialized = false;
	/**
	 * Written on the UI thread and polled by the reader thread's loop; setting it false ends that
	 * loop and flips the button states.
	 */
	private boolean scanning = false;
	private boolean bInit = false;
	private boolean bDefault = false;
	/**
	 * Re-entry guard for upload; set by upload and cleared on the empty-list return or in
	 * onPostExecute's finally block.
	 */
	private boolean running = false;
	/**
	 * Rows shown in the list and sent by upload; filled from hashMapTag on stop and replaced by
	 * the server's rows after a successful upload.
	 */
	private List<IdataRfidTagInfo> rfidTagInfoList = new ArrayList();
	/**
	 * Static and keyed by tag id, so one entry per distinct tag survives across fragment
	 * instances; the reader thread and inventoryStop lock on this map itself.
	 */
	public static HashMap<String, IdataRfidTagInfo> hashMapTag = new HashMap<String, IdataRfidTagInfo>();
	/**
	 * Defaults here match the fallbacks in getSetting, so a missing or unparsable preference gives
	 * the same value.
	 */
	private int power = 33;
	private int session = 1;
	private int frequency = 3;
	private int inventoryModel = 0;

	private Integer soundId = null;
    private String mParam1;
    private String mParam2;

	private EpbDataAdapter adapter;
	private UploadAsyncTask uploadAsyncTask = null;

	/**
	 * The app code and type go straight into fields rather than into the arguments bundle, which
	 * is left empty.
	 */
	public static IdataRfidMainFragment newInstance(String sAPP_CODE, String sHH_TYPE) {
		IdataRfidMainFragment fragment = new IdataRfidMainFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		fragment.sAPP_CODE = sAPP_CODE;
		fragment.sHH_TYPE = sHH_TYPE;
		return fragment;
	}
	public IdataRfidMainFragment() {
	}

	/**
	 * Each preference is stored as a string and parsed here; a parse failure keeps the default,
	 * for example "abc" under IDATA_POWER leaves power at 33.
	 */
	private void getSetting(){
		SharedPreferences settings = getActivity().getSharedPreferences("IDATA_RFID", getActivity().MODE_PRIVATE);
		String sData = "";
		sData = settings.getString("IDATA_POWER", "33");

		power = 33;
		try{
			power = new Integer(sData).intValue();
		}catch (Exception e){
		}
		sData = settings.getString("IDATA_SESSION", "1");
		session = 1;
		try{
			session = new Integer(sData).intValue();
		}catch (Exception e){

		}
		sData = settings.getString("IDATA_FREQUENCY", "3");
		frequency = 3;
		try{
			frequency = new Integer(sData).intValue();
		}catch (Exception e){

		}
		sData = settings.getString("IDATA_INVENTORY_MODEL", "0");
		inventoryModel = 0;
		try{
			inventoryModel = new Integer(sData).intValue();
		}catch (Exception e){

		}
	}

    @SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restores the adapter rows and flag saved by onSaveInstanceState; getAdapter builds the
		// adapter lazily, so this works before any view exists.
		if (savedInstanceState != null) {
			Serializable ser = savedInstanceState.getSerializable(KEY_EP_DATA_LIST);
			if (ser != null) {
				ArrayList<IdataRfidTagInfo> epDataList = (ArrayList<IdataRfidTagInfo>) ser;
				getAdapter().clear();
				getAdapter().addAll(epDataList);
			}
			blockInitialized = savedInstanceState.getBoolean(KEY_BLOCK_INITIALIZED, false);
		}

		getSetting();

		// Pool limited to one stream; the beep load id is kept so the reader thread can play it
		// for each newly seen tag.
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 5);
		soundId = soundPool.load(getActivity(), R.raw.beep, 1);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		epbApplication = ((EpbApplication) getActivity().getApplication());
		View view = inflater.inflate(R.layout.idatarfid_fragment_main, container, false);

		// Entries run from "5" to "33", so a power value maps to spinner position power - 5.
		final Spinner spinnerPower = (Spinner) view.findViewById(R.id.spinnerPower);
		List<String> listPower = new ArrayList();
		for(int i = 5 ; i <= 33 ; i ++ ){
			listPower.add( i + "");
		}

		//设置Adapter=====================
		final PowerAdapter adapterPower = new PowerAdapter(getActivity(),listPower);
		spinnerPower.setAdapter(adapterPower);
		// The selection is not stored here; inventoryStart reads the spinner's current item
		// directly when a scan starts.
		spinnerPower.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View arg1, int position, long id) {
				String data = (String) parent.getItemAtPosition(position);
			}
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
		// Posted so the selection is applied after the spinner is set up; for example power 20
		// selects index 15.
		spinnerPower.post(new Runnable() {
			public void run() {
				int index = power - 5;
				spinnerPower.setSelection(index);
			}
		});
		((Button) view.findViewById(R.id.btnScan)).setOnClickListener(this);
		((Button) view.findViewById(R.id.btnClear)).setOnClickListener(this);
		((Button) view.findViewById(R.id.btnUpload)).setOnClickListener(this);
		((Button) view.findViewById(R.id.btnSetting)).setOnClickListener(this);
		((Button) view.findViewById(R.id.btnBack)).setOnClickListener(this);
		// The new view is passed in because the activity cannot find these buttons until the view
		// is attached.
		buttonEnable(view);

		ListView listView = (ListView) view.findViewById(R.id.idatarfidMainFragmentListView);
		listView.setAdapter(getAdapter());
		listView.setOnItemClickListener(this);
		listView.setEmptyView(view.findViewById(R.id.idatarfidMainFragmentListEmptyView));

		// Both branches call adjustEmptyView with false, which shows the no-data text and hides
		// the loading text and bar.
		if (!blockInitialized) {
			adjustEmptyView(view,false);
		} else {
			adjustEmptyView(view,false);
		}

		return view;
	}

	@Override
	public void onClick(View v) {
		// The scan button toggles: it starts an inventory when idle and stops it when scanning.
		int id = v.getId();
		if (id == R.id.btnBack) {
			back();
		}else if (id == R.id.btnScan) {
			scan();
		}else if (id == R.id.btnClear) {
			clear();
		}else if (id == R.id.btnUpload) {
			upload();
		}else if (id == R.id.btnSetting) {
			setting();
		}
	}
	private void back(){
		getActivity().finish();
	}
	/**
	 * Swaps the setting fragment into the activity container and adds the swap to the back stack
	 * so back returns here; passing this lets the setting screen call onSettingSaveComplete.
	 */
	private void setting(){
		Fragment fragment = IdataRfidSettingFragment.newInstance(this);
		FragmentManager fragmentManager = getActivity().getFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE );
		transaction.replace(R.id.idatarfidActivityRelativeLayout, fragment, "idataRfidSettingFragment");
		transaction.addToBackStack(null);
		transaction.commit();
	}

	/**
	 * Reloaded values take effect on the next inventoryStart, since the reader is configured only
	 * there.
	 */
	@Override
	public void onSettingSaveComplete(){
		getSetting();
	}

	/**
	 * Order matters: persist the chosen power, power on the reader, apply power, session,
	 * frequency and inventory model, start the inventory, and only then launch the thread that
	 * drains the tag buffer.
	 */
	private void inventoryStart(){
		try{

			Spinner spinnerPower = (Spinner) getActivity().findViewById(R.id.spinnerPower);
			// A value outside 5 to 33 falls back to 33.
			String sData = (String) spinnerPower.getSelectedItem();
			int iData = new Integer(sData).intValue();
			if(iData < 5 || iData > 33){
				iData = 33;
			}
			// Keeps the preference in step with the spinner, so the next getSetting and the
			// spinner's initial selection agree; picking 20 while 33 is stored writes "20".
			if(power != iData){
				SharedPreferences settings = getActivity().getSharedPreferences("IDATA_RFID", getActivity().MODE_PRIVATE);
				SharedPreferences.Editor editor=settings.edit();
				editor.putString("IDATA_POWER", iData + "");
				editor.commit();
				power = iData;
			}

			uhfmanager = UHFManager.getUHFImplSigleInstance( UHFModuleType.UM_MODULE );
			boolean reponse = uhfmanager.powerOn();

			// A power-on failure returns before scanning is set, so the buttons stay in their idle
			// state.
			if(!reponse){
				String message = getString(R.string.string_rfid_message_idata_poweron_fail);
				MessageUtil.showErrorMessage(getActivity(),message);
				return;
			}

			uhfmanager.powerSet(power);
			if(!reponse){
				MessageUtil.showErrorMessage(getActivity(),"powerSet Error");
			}
			uhfmanager.sessionModeSet(session);
			if(!reponse){
				MessageUtil.showErrorMessage(getActivity(),"sessionModeSet Error");
				return;
			}
			uhfmanager.frequencyModeSet(frequency);
			if(!reponse){
				MessageUtil.showErrorMessage(getActivity(),"frequencyModeSet Error");
			}

			uhfmanager.inventoryModelSet(inventoryModel, false);
			if(!reponse){
				MessageUtil.showErrorMessage(getActivity(),"inventoryModelSet Error");
			}

			uhfmanager.slrInventoryModeSet(3);

			//开始Scan
			uhfmanager.startInventoryTag();
			// Set before the thread starts so its while loop runs on the first check.
			scanning = true;

			// Polls the reader buffer in a loop; a result with at least two elements is taken to
			// hold the tag id at index 1, and shorter or null results are skipped.
			new Thread(new Runnable() {
				@Override
				public void run() {
					String strUII = null;
					while (scanning) {
						String[] res = uhfmanager.readTagFromBuffer();
						if (res != null && res.length >= 2) {
							strUII = res[1];
							if(!"".equals(strUII)) {

								// Same lock as inventoryStop, so the map is not changed while it
								// is copied into the list.
								synchronized (hashMapTag) {
								IdataRfidTagInfo tagInfo = hashMapTag.get(strUII);
								// The first sighting of an id decodes it, counts one read, beeps
								// and posts the new distinct-tag count to lblScan on the UI
								// thread; later sightings only raise readCount.
								if(tagInfo == null){
									tagInfo = IdataRfidDecode.decode(strUII);
									tagInfo.tagId = strUII;
									tagInfo.readCount ++;
									hashMapTag.put(strUII, tagInfo);
									if(soundId != null) {
										soundPool.play(soundId, 1, 1, 0, 0, 1);
									}
									final TextView lblScan = (TextView) getActivity().findViewById(R.id.lblScan);
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (lblScan != null) {
												lblScan.setText(hashMapTag.size() + "");
											}
										}
									});
								}else{
									tagInfo.readCount ++;
								}
								}
							}
						}
					}
				}
			}).start();
			// With a null view the buttons are found through the activity; scanning is now true,
			// so the scan button shows the stop text and the rest are disabled.
			buttonEnable(null);
		}catch (Exception ex){
			MessageUtil.showErrorMessage(getActivity(),ex.toString());
		}
	}

	/**
	 * Stops and powers off the reader, then clears the flag to end the reader thread, then copies
	 * every map entry into rfidTagInfoList in the map's iteration order.
	 */
	private void inventoryStop(){
		try {
			uhfmanager.stopInventory();
			uhfmanager.powerOff();
			scanning = false;
			synchronized (hashMapTag) {
			// hashMapTag is emptied only by clear, so tags seen in earlier scans since the last
			// clear are listed again.
			Iterator<Map.Entry<String, IdataRfidTagInfo>> iter = hashMapTag.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, IdataRfidTagInfo> entry = iter.next();
				IdataRfidTagInfo tagInfo = entry.getValue();
				rfidTagInfoList.add(tagInfo);
			}
			}
			getAdapter().clear();
			getAdapter().addAll(rfidTagInfoList);

			buttonEnable(null);
		}catch (Exception ex){
			MessageUtil.showErrorMessage(getActivity(),ex.toString());
		}
	}

	/**
	 * Sets the scan button's text and the other buttons' enabled state from the scanning flag;
	 * returns quietly when the activity is gone or the buttons are not in the layout.
	 */
	private void buttonEnable(View view){

		Button btnScan;
		Button btnClear;
		Button btnUpload;
		Button btnSetting;
		Button btnBack;

		if (view != null) {
			btnScan = (Button) view.findViewById(R.id.btnScan);
			btnClear = (Button) view.findViewById(R.id.btnClear);
			btnUpload = (Button) view.findViewById(R.id.btnUpload);
			btnSetting = (Button) view.findViewById(R.id.btnSetting);
			btnBack = (Button) view.findViewById(R.id.btnBack);
		} else {
			if (getActivity() == null) {
				return;
			}
			btnScan = (Button) getActivity().findViewById(R.id.btnScan);
			btnClear = (Button) getActivity().findViewById(R.id.btnClear);
			btnUpload = (Button) getActivity().findViewById(R.id.btnUpload);
			btnSetting = (Button) getActivity().findViewById(R.id.btnSetting);
			btnBack = (Button) getActivity().findViewById(R.id.btnBack);
		}
		if (btnScan == null) {
			return;
		}


		if (!scanning) {
			btnScan.setText(getString(R.string.string_startscan));
			btnClear.setEnabled(true);
			btnUpload.setEnabled(true);
			btnSetting.setEnabled(true);
			btnBack.setEnabled(true);
		} else {
			btnScan.setText(getString(R.string.string_stopscan));
			btnClear.setEnabled(false);
			btnUpload.setEnabled(false);
			btnSetting.setEnabled(false);
			btnBack.setEnabled(false);
		}
	}

	private void scan(){
		try {
			if (!scanning) {
				// The list and adapter are emptied before a new inventory, so the rows shown after
				// stopping come only from the map copy.
				rfidTagInfoList.clear();
				getAdapter().clear();
				getAdapter().addAll(rfidTagInfoList);

				inventoryStart();

			} else {
				inventoryStop();

				getAdapter().clear();
				getAdapter().addAll(rfidTagInfoList);
			}
		}catch(Exception e){
			MessageUtil.showErrorMessage(getActivity(),e.toString());
		}
	}
	/**
	 * Empties both the list and the shared map, and resets the distinct-tag count and the "success
	 * / fail" label.
	 */
	private void clear(){
		rfidTagInfoList.clear();
		hashMapTag.clear();

		final TextView lblScan = (TextView) getActivity().findViewById(R.id.lblScan);
		if (lblScan != null) {
			lblScan.setText(hashMapTag.size() + "");
		}
		TextView lblInfo = (TextView) getActivity().findViewById(R.id.lblInfo);
		if (lblInfo != null) {
			lblInfo.setText("0 / 0");
		}
		getAdapter().clear();
		getAdapter().addAll(rfidTagInfoList);
	}
	/**
	 * Called on detach; stops the reader only if one was ever obtained, and exceptions are
	 * swallowed so teardown continues.
	 */
	private void dispose(){
		try{
			if(uhfmanager != null) {
				scanning = false;
				uhfmanager.stopInventory();
				uhfmanager.powerOff();
			}
		}catch (Exception e){

		}
	}
	/**
	 * Refuses to start while an upload is running or when there are no rows; any earlier task
	 * object is cancelled before a new one is started.
	 */
	private void upload() {
		if (running) {
			return;
		}
		running = true;


		EditText input = (EditText) getActivity().findViewById(R.id.txtInput);
		EditText remark = (EditText) getActivity().findViewById(R.id.txtREMARK);
		if (rfidTagInfoList.size() <= 0) {
			String message = getString(R.string.string_message_no_item);
			MessageUtil.showInfoMessage(getActivity(), message);
			running = false;
			return;
		}

		if (uploadAsyncTask != null) {
			uploadAsyncTask.cancel(true);
		}
		uploadAsyncTask = new UploadAsyncTask();
		uploadAsyncTask.execute();
	}

	/**
	 * Unlike buttonEnable, this sets the scan, clear, upload and back buttons to one enabled state
	 * and leaves the setting button as it is; the upload task uses it.
	 */
	private void setEnablement(View view, boolean status) {
		Button btnScan;
		Button btnClear;
		Button btnUpload;
		Button btnBack;

		if (view != null) {
			btnScan = (Button) view.findViewById(R.id.btnScan);
			btnClear = (Button) view.findViewById(R.id.btnClear);
			btnUpload = (Button) view.findViewById(R.id.btnUpload);
			btnBack = (Button) view.findViewById(R.id.btnBack);
		} else {
			if (getActivity() == null) {
				return;
			}
			btnScan = (Button) getActivity().findViewById(R.id.btnScan);
			btnClear = (Button) getActivity().findViewById(R.id.btnClear);
			btnUpload = (Button) getActivity().findViewById(R.id.btnUpload);
			btnBack = (Button) getActivity().findViewById(R.id.btnBack);
		}

		if (btnScan == null) {
			return;
		}

		btnScan.setEnabled(status);
		btnClear.setEnabled(status);
		btnUpload.setEnabled(status);
		btnBack.setEnabled(status);

	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	/**
	 * Saves the adapter's rows rather than hashMapTag, which is static and lives beyond this
	 * instance.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putSerializable(KEY_EP_DATA_LIST, getAdapter().collectEpbDataList());
		outState.putBoolean(KEY_BLOCK_INITIALIZED, blockInitialized);
	}

	public void onButtonPressed(Uri uri) {
		if (mListener != null) {
			mListener.onFragmentInteraction(uri);
		}
	}

	/**
	 * Throws when the context does not implement the listener, so a host without it fails at
	 * attach time.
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
		// Ends any running inventory and frees the sound pool created in onCreate.
		super.onDetach();
		mListener = null;
		dispose();
		soundPool.release();
	}

	public interface OnFragmentInteractionListener {
		void onFragmentInteraction(Uri uri);

	}

	/**
	 * Lazily created so onCreate can restore rows into it before onCreateView attaches it to the
	 * list.
	 */
	private EpbDataAdapter getAdapter() {
		if (adapter != null) {
			return adapter;
		}
		adapter = new EpbDataAdapter();
		return adapter;
	}

	/**
	 * List adapter for tag rows; super.getView fills txtTAG_ID from the item's text form, which is
	 * then overwritten with the tag id and the other fields.
	 */
	private class EpbDataAdapter extends ArrayAdapter<IdataRfidTagInfo> {
		public EpbDataAdapter() {
			super(IdataRfidMainFragment.this.getActivity(),
					R.layout.idatarfid_fragment_main_line_item, R.id.txtTAG_ID);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			IdataRfidTagInfo item = getItem(position);


			TextView txtTAG_ID = (TextView)view.findViewById(R.id.txtTAG_ID);
			TextView txtINDEX = (TextView)view.findViewById(R.id.txtINDEX);
			TextView txtSTK_ID = (TextView)view.findViewById(R.id.txtSTK_ID);
			TextView txtSTKATTR1 = (TextView)view.findViewById(R.id.txtSTKATTR1);
			TextView txtSTKATTR2 = (TextView)view.findViewById(R.id.txtSTKATTR2);
			TextView txtSTATUS = (TextView)view .findViewById(R.id.txtSTATUS);
			TextView txtMESSAGE = (TextView)view .findViewById(R.id.txtMESSAGE);

			// The fields are set only when the row layout contains txtINDEX; the shown number is
			// one-based, so position 0 shows "1".
			if (txtINDEX != null) {
				txtINDEX.setText((position + 1) + "");
				txtTAG_ID.setText(item.tagId);

				txtSTK_ID.setText(item.stkId);
				txtSTKATTR1.setText(item.color);
				txtSTKATTR2.setText(item.size);
				txtSTATUS.setText(item.status);
				txtMESSAGE.setText(item.message);
			}

			return view;
		}

		/**
		 * Copies the adapter's items into a new list in display order for the saved-state bundle.
		 */
		public ArrayList<IdataRfidTagInfo> collectEpbDataList() {
			ArrayList<IdataRfidTagInfo> epbDataList = new ArrayList<IdataRfidTagInfo>();
			for (int i = 0; i < getCount(); ++i) {
				IdataRfidTagInfo epData = getItem(i);
				epbDataList.add(epData);
			}
			return epbDataList;
		}
	}

	/**
	 * show true shows the loading text and progress bar and hides the no-data text; false does the
	 * reverse.
	 */
	private void adjustEmptyView(View view, boolean show) {
		View noDataTextView = view.findViewById(R.id.noDataTextView);
		if (noDataTextView != null) {
			noDataTextView.setVisibility(show ? View.GONE : View.VISIBLE);
		}
		View loadDataTextView = view.findViewById(R.id.loadDataTextView);
		if (loadDataTextView != null) {
			loadDataTextView.setVisibility(show ? View.VISIBLE : View.GONE);
		}
		View loadDataProcessBar = view.findViewById(R.id.loadDataProcessBar);
		if (loadDataProcessBar != null) {
			loadDataProcessBar.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Spinner adapter over the power strings, using a ListItemView holder stored in the row's tag
	 * so recycled rows skip the lookup.
	 */
	public class PowerAdapter extends BaseAdapter {

		private List<String> list;
		private Context context;

		public PowerAdapter(Context context, List<String> list) {
			this.list = list;
			this.context = context;
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater mInflater = LayoutInflater.from(context);
			ListItemView listItemView = null;
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.idatarfod_fragment_main_spinner_item, null);
				listItemView = new ListItemView();// 创建一个ListItemView对象，该类为自定义类别，定义在后面
				listItemView.txtNAME = (TextView) convertView
						.findViewById(R.id.txtNAME);
				convertView.setTag(listItemView);// 通过setTag将listItemView与convertView绑定，已达到复用convertView的目的
			} else {
				listItemView = (ListItemView) convertView.getTag(); // 如果convertView不为空，则直接取出与其绑定的listItemView，以达到复用的目的
			}

			listItemView.txtNAME.setText(list.get(position));
			return convertView;
		}

		public final class ListItemView { // 自定义控件集合
			public TextView txtNAME;
		}
	}

	/**
	 * Uploads the tag ids, then rebuilds the list from the server's reply; onPreExecute and
	 * onPostExecute bracket it by disabling and re-enabling the buttons.
	 */
	private class UploadAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
		@Override
		protected EpbReturnObject doInBackground(Void... params) {
			// Builds {"data":{"charset","userId","locId","LIST":[{"TAG_ID":...}]}} from
			// rfidTagInfoList and posts it to the configured base URL plus "rfidUpload".
			EpbReturnObject returnObject = new EpbReturnObject();
			try {
				String invokeUrl = epbApplication.m_epbSetting.m_url + "rfidUpload";
				JSONObject jsonObject = new JSONObject();
				JSONObject data = new JSONObject();
				data.put("charset",epbApplication.charset);
				data.put("userId",epbApplication.m_epbInfo.m_epbUser.userId);
				data.put("locId",epbApplication.m_epbInfo.m_epbUser.locId);
				JSONObject jsonParamObj;
				JSONArray jsonList = new JSONArray();
				int size = rfidTagInfoList.size();
				for (int i = 0; i < size; i++) {
					IdataRfidTagInfo tagInfo =  rfidTagInfoList.get(i);
					jsonParamObj = new JSONObject();
					jsonParamObj.put("TAG_ID",tagInfo.tagId);

					jsonList.put(jsonParamObj);
				}
				data.put("LIST",jsonList);
				jsonObject.put("data",data);
				String payload = jsonObject.toString();

				String inputString = HttpClient.invoke(invokeUrl, payload);
				// A null or empty reply becomes status "F" with the no-network message; any thrown
				// error becomes "F" with its message, so onPostExecute always gets an object.
				if (inputString == null || "".equals(inputString)) {
					returnObject.status = "F";
					returnObject.message = getString(R.string.string_message_no_return_network);
					return returnObject;
				}
				JSONObject inputJsonObject = new JSONObject(inputString);
				String status = EpbFunction.getString(inputJsonObject.getString("status"));
				String message = EpbFunction.getString(inputJsonObject.getString("message"));
				returnObject.status = status;
				returnObject.message = message;
				// The whole parsed reply is kept so onPostExecute can read data.LIST from it.
				returnObject.object = inputJsonObject;

			} catch (Throwable e) {
				String message = e.getMessage();
				returnObject.status = "F";
				returnObject.message = message;
			}
			return returnObject;
		}

		@Override
		protected void onPreExecute() {
			// The progress dialog and disabled buttons cover the whole background request; the
			// finally block in onPostExecute undoes both.
			ProgressDialogUtil.showProgressDialog(getActivity());//传入Activity对象
			setEnablement(null, false);
		}

		@Override
		protected void onPostExecute(EpbReturnObject returnObject) {
			try {
				ProgressDialogUtil.dismissProgressDialog();
				// Only status "S" replaces the list; any other status shows the message in a toast
				// and leaves the rows as they were.
				if ("S".equals(returnObject.status)) {

					rfidTagInfoList.clear();
					JSONObject jsonObj = (JSONObject)returnObject.object;
					JSONObject outputObj = jsonObj.getJSONObject("data");
					JSONArray jsonArray = outputObj.getJSONArray("LIST");
					int size = jsonArray.length();
					int success = 0;
					int fail = 0;
					// Missing fields fall back to defaults (SEQ_NO "1", STATUS_FLG "A"); a row
					// counts as success only when its status is "A", so three "A" rows and one "E"
					// row give "3 / 1".
					for(int i = 0; i < size ; i ++ ){
						JSONObject line = jsonArray.getJSONObject(i);
						String tagId = line.optString("TAG_ID","");
						String pluId = line.optString("PLU_ID","");
						String stkId = line.optString("STK_ID","");
						String color = line.optString("STKATTR1","");
						String size2 = line.optString("STKATTR2","");
						String seqNo = line.optString("SEQ_NO","1");
						String count = line.optString("COUNT_NO","0");
						String status = line.optString("STATUS_FLG","A");
						String message = line.optString("ERR_MSG","");

						IdataRfidTagInfo tagInfo = new IdataRfidTagInfo();
						tagInfo.tagId = tagId;
						tagInfo.pluId = pluId;
						tagInfo.stkId = stkId;
						tagInfo.color = color;
						tagInfo.size = size2;
						// An empty SEQ_NO gives 1; a non-numeric one throws, and the catch below
						// shows a toast with the adapter still holding the old rows.
						if(seqNo == null || "".equals(seqNo)){
							tagInfo.seqNo = 1;
						}else{
							tagInfo.seqNo = Integer.parseInt(seqNo);
						}
						tagInfo.status = status;
						tagInfo.message = message;

						if("A".equals(status)){
							success++;
						}else{
							fail ++;
						}
						rfidTagInfoList.add(tagInfo);
					}


					getAdapter().clear();
					getAdapter().addAll(rfidTagInfoList);

					TextView lblInfo = (TextView) getActivity().findViewById(R.id.lblInfo);
					lblInfo.setText(success + " / " + fail);
					MessageUtil.showInfoMessage(getActivity(), "Success");

				} else {
					Toast.makeText(getActivity(), returnObject.message, Toast.LENGTH_LONG).show();
				}
			} catch (Exception ex) {
				// Errors while parsing the reply or updating the views end here; the finally block
				// still re-enables the buttons and clears running.
				ProgressDialogUtil.dismissProgressDialog();
				Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
			} finally {
				setEnablement(null, true);
				running = false;
			}
		}
	}
}
