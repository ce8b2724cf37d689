/*
 * Collects the count plan, warehouse and employee for one offline stock-take record, checks the
 * typed codes against the server, and then sends the record up. The record's master and line rows
 * sit in the local SQLite database `db` and are keyed by `bill.sREC_KEY_LOCAL`. Typed codes are
 * checked by `FindAsyncTask`, which sends a select through the `getData` endpoint. When the view
 * is first created, `GetDefaultAsyncTask` loads the defaults. Pressing OK writes the chosen codes
 * into `HH_STKTAKE_MAS`; if the record has no server key, `ReckeyAsyncTask` fetches one first.
 * `UploadStockTakeAsyncTask` then posts the bill, deletes the local rows, pops the back stack and
 * reports "COMPLETE" to `listener`.
 */
package com.bririren.epb_handheld.stocktakeoffline;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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
import com.bririren.epb_handheld.common.MessageUtil;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.epbapp.EpbApplication;
import com.bririren.epb_handheld.lov.LovFragment;
import com.bririren.epb_handheld.lov.LovInterface;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles its own button clicks, and receives picks from `LovFragment` through `onLovComplete`.
 * The take, employee and warehouse codes and names live in instance fields rather than only in the
 * views. Those fields outlive each view, because a pick replaces this fragment's view on the back
 * stack.
 */
public class StockTakeOfflineConditionFragment extends Fragment
implements View.OnClickListener, TextView.OnEditorActionListener, LovInterface {
	/**
	 * Host activity, set in `onAttach` and cleared in `onDetach`.
	 */
	private OnFragmentInteractionListener mListener;
	/**
	 * Local database holding the `HH_STKTAKE_MAS` and `HH_STKTAKE_LINE` rows. It comes from
	 * `newInstance`, or from `DatabaseManager` when the framework recreates the fragment without
	 * it.
	 */
	public SQLiteDatabase db;
	private EpbApplication epbApplication;
	private String sHH_TYPE = "";
	private String sAPP_CODE = "";
	/**
	 * Becomes true only after `GetDefaultAsyncTask` succeeds. Until then, every `onCreateView`
	 * starts the defaults request again, for example on return from a pick after a failed first
	 * attempt.
	 */
	private boolean bInit = false;
	/**
	 * "Y" makes `findWhName` query `WHMAS`; any other value makes it query stores of the user's
	 * location. The default "N" is replaced by the server's BINCONT value.
	 */
	private String sBINCONT = "N";
	private String sINPUTZONE = "N";
	/**
	 * Store and warehouse defaults from the server. Empty until `GetDefaultAsyncTask` succeeds.
	 */
	private String sDEF_STORE_ID = "";
    private String sDEF_STORE_NAME = "";
	private String sDEF_WH_ID = "";
    private String sDEF_WH_NAME = "";
    /**
     * Current choices. `onLovComplete` and successful lookups write them, `ok()` reloads them from
     * the views, and `onCreateView` posts them back into the fields.
     */
    private String takeId = "";
	private String takeName = "";
	private String whId = "";
	private String whName = "";
	private String empId = "";
	private String empName = "";
    /**
     * Record being edited. `ok()` and `ReckeyAsyncTask` keep its `sTAKE_ID`, `sSTORE_ID`,
     * `sEMP_ID` and `sREC_KEY` in step with the local table, so the uploaded JSON matches the
     * database.
     */
    private HH_STKTAKE_MAS bill;
    /**
     * Receives the "COMPLETE" callback once the upload succeeds. It is also the target fragment,
     * so it can be restored after recreation.
     */
    private LovInterface listener = null;
    /**
     * One handle per background job. Starting a job cancels the earlier one of the same kind, so
     * only the latest request can update the screen.
     */
    private FindAsyncTask findTakeAsyncTask = null;
    private FindAsyncTask findEmpAsyncTask = null;
    private FindAsyncTask findWhAsyncTask = null;
    private GetDefaultAsyncTask getDefaultAsyncTask = null;
    private ReckeyAsyncTask reckeyAsyncTask = null;
    private UploadStockTakeAsyncTask uploadStockTakeAsyncTask = null;

    /**
     * Called by `LovFragment` with the picked code and name. Only the fields are set; the views
     * show them when `onCreateView` next runs and posts them in. Unknown types are ignored.
     */
    @Override
    public void onLovComplete(String reckey, String type, String code,
            String name, String more1, String more2, String more3) {
    	if ("TAKE".equals(type)) {    		
    		takeId = code;
    		takeName = name;
		} else if ("EMP".equals(type)) {
			empId = code;
			empName = name;
		} else if ("WH".equals(type)) {
			whId = code;
			whName = name;
		} else if ("STORE_LOC".equals(type)) {
			whId = code;
			whName = name;
		}		
	}
	
	/**
	 * Only `bill` goes into the arguments bundle. The app code, type, BINCONT and INPUTZONE
	 * values, db and listener are plain fields and are lost if the framework recreates the
	 * fragment; `onCreateView` restores only `bill`, `db` and `listener`. The `(Fragment)` cast
	 * throws if `listener` is not a `Fragment`.
	 */
	public static StockTakeOfflineConditionFragment newInstance(LovInterface listener,
			String sAPP_CODE, String sHH_TYPE, SQLiteDatabase db,
			String sBINCONT, String sINPUTZONE, HH_STKTAKE_MAS bill) {
		StockTakeOfflineConditionFragment fragment =
				new StockTakeOfflineConditionFragment();
        Bundle args = new Bundle();
        args.putSerializable("bill", bill);
        fragment.setArguments(args);
        fragment.setTargetFragment((Fragment) listener, 0);
        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;
        fragment.sBINCONT = sBINCONT;
        fragment.sINPUTZONE = sINPUTZONE;
        fragment.db = db;
        fragment.bill = bill;
        fragment.listener = listener;
        return fragment;
	}	
	
	/**
	 * Public no-argument constructor, which the framework needs to recreate the fragment from its
	 * arguments.
	 */
	public StockTakeOfflineConditionFragment() {
	}

	/**
	 * Builds the form and wires the same lookup rules to the take and employee fields. It posts
	 * the saved choices into the fields and starts the defaults request once, until that request
	 * succeeds.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		epbApplication = (EpbApplication)getActivity().getApplication();
		// A null `bill` means the framework created this instance without `newInstance`. The
		// record, database and listener are then rebuilt from the arguments, `DatabaseManager` and
		// the target fragment.
		if (bill == null) {
			bill = (HH_STKTAKE_MAS)getArguments().getSerializable("bill");
			db = DatabaseManager.getInstance(getActivity()).db;
			listener = (LovInterface)getTargetFragment();
		}
		View view = inflater.inflate(
				R.layout.stocktakeoffline_fragment_condition,
				container, false);
		
		final EditText txtTAKE_ID = (EditText) view.findViewById(R.id.txtTAKE_ID);
		txtTAKE_ID.setSelectAllOnFocus(true);
		final TextView txtTAKE_NAME = (TextView) view.findViewById(R.id.txtTAKE_NAME);
		
		// Enter, Done or Send starts a lookup only when the ID is non-empty and the name is still
		// blank. Example: typing "T01" clears the name, Enter looks it up, success fills the name,
		// and a second Enter does nothing.
		txtTAKE_ID.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_ACTION_SEND
						|| (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
						&& KeyEvent.ACTION_UP == event.getAction())) {					
					String sTAKE_ID = txtTAKE_ID.getText().toString().trim();
					if ("".equals(txtTAKE_NAME.getText().toString())
							&& !"".equals(sTAKE_ID)) {
						findTakeName(sTAKE_ID);
					}
					// Consuming the action keeps the keyboard from acting on Done or Send after
					// the lookup is handled.
					return true;
				}
				return false;
			}
		});
        // Hardware Enter keys arrive here as key events, so this repeats the editor-action rule
        // for key-up only. That way one press triggers one lookup.
        txtTAKE_ID.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (KeyEvent.KEYCODE_ENTER == keyCode
						&& event.getAction() == KeyEvent.ACTION_UP){					
					String sTAKE_ID = txtTAKE_ID.getText().toString().trim();
					if ("".equals(txtTAKE_NAME.getText().toString())
							&& !"".equals(sTAKE_ID)) {
						findTakeName(sTAKE_ID);
					}
					return true;
				}
				return false;
			}
		});
        // Any edit blanks the name, which marks the ID as unchecked. That re-arms the lookup
        // triggers, and `ok()` refuses an empty take name.
        txtTAKE_ID.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            	txtTAKE_NAME.setText("");
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
            }
        });
        // Leaving the field also checks an ID that was typed but never confirmed with Enter.
        txtTAKE_ID.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (!hasFocus) {	
					String sTAKE_ID = txtTAKE_ID.getText().toString().trim();
					if ("".equals(txtTAKE_NAME.getText().toString())
							&& !"".equals(sTAKE_ID)) {
						findTakeName(sTAKE_ID);
					}					
				}
			}
        });
        ((Button) view.findViewById(R.id.btnTAKE)).setOnClickListener(this);
        
        // The employee field follows the same rules as the take field: lookups run on Enter, Done
        // or Send, or on losing focus, and any edit blanks the name.
        final EditText txtEMP_ID = (EditText) view.findViewById(R.id.txtEMP_ID);
        txtEMP_ID.setSelectAllOnFocus(true);
        final TextView txtEMP_NAME = (TextView) view.findViewById(R.id.txtEMP_NAME);        
        txtEMP_ID.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_ACTION_SEND
						|| (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
						&& KeyEvent.ACTION_UP == event.getAction())) {					
					String sEMP_ID = txtEMP_ID.getText().toString().trim();
					if ("".equals(txtEMP_NAME.getText().toString())
							&& !"".equals(sEMP_ID)) {
						findEmpName(sEMP_ID);
					}
					return true;
				}
				return false;
			}
		});
        txtEMP_ID.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (KeyEvent.KEYCODE_ENTER == keyCode
						&& event.getAction() == KeyEvent.ACTION_UP){					
					String sEMP_ID = txtEMP_ID.getText().toString().trim();
					if ("".equals(txtEMP_NAME.getText().toString())
							&& !"".equals(sEMP_ID)) {
						findEmpName(sEMP_ID);
					}
					return true;
				}
				return false;
			}
		});
        txtEMP_ID.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            	txtEMP_NAME.setText("");
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
            }
        });
        txtEMP_ID.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (!hasFocus) {	
					String sEMP_ID = txtEMP_ID.getText().toString().trim();
					if ("".equals(txtEMP_NAME.getText().toString())
							&& !"".equals(sEMP_ID)) {
						findEmpName(sEMP_ID);
					}					
				}
			}
        });
        ((Button) view.findViewById(R.id.btnEMP)).setOnClickListener(this);
        
        // `ControlUtil.setEditTextEnable` is called with false for the warehouse ID. Its listeners
        // below only consume Enter and never start a lookup, so the warehouse shown always comes
        // from the bill.
        final EditText txtWH_ID = (EditText) view.findViewById(R.id.txtWH_ID);
        ControlUtil.setEditTextEnable(txtWH_ID, false);
        final TextView txtWH_NAME = (TextView) view.findViewById(R.id.txtWH_NAME);        
        txtWH_ID.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_ACTION_SEND
						|| (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
						&& KeyEvent.ACTION_UP == event.getAction())) {					
					// Enter is swallowed so it causes no further action.
					return true;
				}
				return false;
			}
		});
        txtWH_ID.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (KeyEvent.KEYCODE_ENTER == keyCode
						&& event.getAction() == KeyEvent.ACTION_UP){					
					return true;
				}
				return false;
			}
		});
        txtWH_ID.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
            }
        });
        txtWH_ID.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
			}
        });
        ((Button) view.findViewById(R.id.btnWH)).setOnClickListener(this);
        
        // Restores the saved choices after layout. Each ID is posted before its name, because
        // setting an ID fires `onTextChanged`, which blanks the name. Posting the name afterwards
        // leaves it filled.
        txtTAKE_ID.post(new Runnable() {
			@Override
			public void run() {			
				txtTAKE_ID.setText(takeId);
			}
		});	    		
        txtTAKE_NAME.post(new Runnable() {
			@Override
			public void run() {			
				txtTAKE_NAME.setText(takeName);
			}
		});	    		
        txtEMP_ID.post(new Runnable() {
			@Override
			public void run() {			
				txtEMP_ID.setText(empId);
			}
		});	    		
        txtEMP_NAME.post(new Runnable() {
			@Override
			public void run() {			
				txtEMP_NAME.setText(empName);
			}
		});		
        // The warehouse fields always show the bill's store, not `whId` or `whName`.
        txtWH_ID.post(new Runnable() {
			@Override
			public void run() {			
				txtWH_ID.setText(bill.sSTORE_ID);
			}
		});
        txtWH_NAME.post(new Runnable() {
			@Override
			public void run() {			
				txtWH_NAME.setText(bill.sSTORE_NAME);
			}
		});
        
        ((Button) view.findViewById(R.id.btnOK)).setOnClickListener(this);
		((Button) view.findViewById(R.id.btnBack)).setOnClickListener(this);
				
		// The defaults request runs only until `bInit` is set. Any earlier request is cancelled so
		// that only one updates the screen.
		if(!bInit){
			if (getDefaultAsyncTask != null) {
	    		getDefaultAsyncTask.cancel(true);
	        }
			getDefaultAsyncTask = this.new GetDefaultAsyncTask(
					this.epbApplication.m_epbInfo.m_epbUser.orgId,				
					this.epbApplication.m_epbInfo.m_epbUser.locId);
			getDefaultAsyncTask.execute();
		}
		
		return view;
	}

	/**
	 * Each pick button replaces this fragment with a `LovFragment` of the matching type. Adding
	 * the change to the back stack lets the user return here, and the pick comes back through
	 * `onLovComplete`.
	 */
	@Override
	public void onClick(View v) {
		
		int i = v.getId();
		// The "TAKE" pick uses the same container and tag as the employee pick, so only one list
		// shows at a time.
		if(i == R.id.btnTAKE){
					
			LovFragment lovfragment =
					LovFragment.newInstance(this, this.epbApplication, "TAKE", "TAKE", "");
			FragmentTransaction ft =
					getActivity().getFragmentManager().beginTransaction();
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.replace(R.id.stockTakeOfflineActivityRelativeLayout,
	                lovfragment, "lovFragment");
			ft.addToBackStack(null);
			ft.commit();
		}else if(i == R.id.btnEMP){					
			LovFragment lovfragment =
					LovFragment.newInstance(this, this.epbApplication, "EMP", "EMP", "");
			FragmentTransaction ft =
					getActivity().getFragmentManager().beginTransaction();
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.replace(R.id.stockTakeOfflineActivityRelativeLayout,
	                lovfragment, "lovFragment");
			ft.addToBackStack(null);
			ft.commit();
		}else if(i == R.id.btnWH){
			
		}else if(i == R.id.btnOK){
			
			ok();			
		}else if(i == R.id.btnBack){
			
			back();
		}
	}
		
	/**
	 * Pops the back stack, which shows whatever was there before this form.
	 */
	private void back() {		
		getActivity().getFragmentManager().popBackStack();		
	}
	
	/**
	 * Reads the values from the views, not the fields, so what is on screen decides. Take,
	 * warehouse and employee names are checked in that order, and the first blank one shows a
	 * dialog whose OK moves focus to its field. Only when all three are present is the record
	 * saved and uploaded.
	 */
	private void ok() {
		final EditText txtEMP_ID =
				(EditText)getActivity().findViewById(R.id.txtEMP_ID);
		final TextView txtEMP_NAME =
				(TextView)getActivity().findViewById(R.id.txtEMP_NAME);
		final EditText txtTAKE_ID =
				(EditText)getActivity().findViewById(R.id.txtTAKE_ID);
		final TextView txtTAKE_NAME =
				(TextView)getActivity().findViewById(R.id.txtTAKE_NAME);
		final EditText txtWH_ID =
				(EditText)getActivity().findViewById(R.id.txtWH_ID);
		final TextView txtWH_NAME =
				(TextView)getActivity().findViewById(R.id.txtWH_NAME);
		empId = txtEMP_ID.getText().toString();
		empName = txtEMP_NAME.getText().toString();
		takeId = txtTAKE_ID.getText().toString();
		takeName = txtTAKE_NAME.getText().toString();
		whId = txtWH_ID.getText().toString();
		whName = txtWH_NAME.getText().toString();
		String title = getString(R.string.string_information);
		String ok = getString(R.string.string_ok);
		if ("".equals(takeName)) {		
			String msg = getString(R.string.string_message_input_take_id);			
			new AlertDialog.Builder(getActivity())
				.setTitle(title).setMessage(msg).setIcon(R.drawable.info)
				.setPositiveButton(ok, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {					
						ControlUtil.editTextGetFocus(txtTAKE_ID);
					}
				})
				.create().show();	
		}else if ("".equals(whName)) {				
			String msg = getString(R.string.string_message_input_wh_id);		
			new AlertDialog.Builder(getActivity())
				.setTitle(title).setMessage(msg).setIcon(R.drawable.info)
				.setPositiveButton(ok, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						ControlUtil.editTextGetFocus(txtWH_ID);
					}
				})
				.create().show();
		}else if ("".equals(empName)) {					
			String msg = getString(R.string.string_message_input_emp_id);		
			new AlertDialog.Builder(getActivity())
				.setTitle(title).setMessage(msg).setIcon(R.drawable.info)
				.setPositiveButton(ok, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						ControlUtil.editTextGetFocus(txtEMP_ID);
					}
				})
				.create().show();
		}else{			
			// Each quote is doubled so the value stays inside its SQL literal; for example O'Neil
			// becomes 'O''Neil'. The local key is joined without quotes.
			String sSQL = "update HH_STKTAKE_MAS set TAKE_ID = '" + takeId.replaceAll("'", "''")
					+ "',STORE_ID = '" + whId.replaceAll("'", "''")
					+ "',EMP_ID = '" + empId.replaceAll("'", "''")					 
					+ "' where REC_KEY_LOCAL = " + bill.sREC_KEY_LOCAL;								
				db.execSQL(sSQL);    
				// The in-memory bill is updated to match the row just written, because the upload
				// reads from the bill, not the table.
				bill.sTAKE_ID = takeId;
				bill.sSTORE_ID = whId;
				bill.sEMP_ID = empId;	
				// A non-empty `sREC_KEY` means a server key was already fetched, for example on an
				// earlier attempt whose upload failed, so the upload starts at once. Otherwise a
				// key is fetched first.
				if(!"".equals(bill.sREC_KEY)){
					completeUpload();
				}else{
					if (reckeyAsyncTask != null) {
			    		reckeyAsyncTask.cancel(true);
			        }
					reckeyAsyncTask = this.new ReckeyAsyncTask();
					reckeyAsyncTask.execute();
				}
			}
		}
	
	/**
	 * Turns every input and button on or off together while a request runs. It looks the views up
	 * through the activity and does nothing if the fragment is detached or the form is not on
	 * screen, for example while a pick list replaces it.
	 */
	private void setEnablement(boolean isEnable) {
		if (getActivity() == null) {
			return;
		}
		EditText txtTAKE_ID = (EditText)getActivity().findViewById(R.id.txtTAKE_ID);
		if (txtTAKE_ID == null) {
			return;
		}
		txtTAKE_ID.setEnabled(isEnable);
    	((Button) getActivity().findViewById(R.id.btnTAKE)).setEnabled(isEnable);
    	((EditText)getActivity().findViewById(R.id.txtEMP_ID)).setEnabled(isEnable);
    	((Button) getActivity().findViewById(R.id.btnEMP)).setEnabled(isEnable);
    	((EditText)getActivity().findViewById(R.id.txtWH_ID)).setEnabled(isEnable);
    	((Button) getActivity().findViewById(R.id.btnWH)).setEnabled(isEnable);
    	((Button) getActivity().findViewById(R.id.btnOK)).setEnabled(isEnable);
		((Button) getActivity().findViewById(R.id.btnBack)).setEnabled(isEnable);
    }
    

    
    /**
     * The host activity must implement `OnFragmentInteractionListener`; any other host makes
     * attaching throw.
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
     * Starts the upload directly, cancelling any upload still in flight. An exception while
     * starting is shown as an error message.
     */
    private void completeUpload(){
    	try{
    		if(uploadStockTakeAsyncTask != null){
    			uploadStockTakeAsyncTask.cancel(true);
    		}
    		uploadStockTakeAsyncTask = this.new UploadStockTakeAsyncTask();
    		uploadStockTakeAsyncTask.execute();
    		
    	}catch (Exception e) {
    		MessageUtil.showErrorMessage(getActivity(), e.toString());
    	}
    }
    
    /**
     * Does the same as `completeUpload`; `ReckeyAsyncTask` calls it once a new key has been
     * stored.
     */
    private void completeUpload2(){
    	try{
    		if(uploadStockTakeAsyncTask != null){
    			uploadStockTakeAsyncTask.cancel(true);
    		}
    		uploadStockTakeAsyncTask = this.new UploadStockTakeAsyncTask();
    		uploadStockTakeAsyncTask.execute();
    		
    	}catch (Exception e) {
    		MessageUtil.showErrorMessage(getActivity(), e.toString());
    	}
    }
    
    /**
     * Looks up one display name by code: "TAKE" for the plan, "EMP" for the employee, and "WH" or
     * "STORE_LOC" for the warehouse or store. The select is sent to `getData` as
     * {"data":{"sql":...}}, and the reply comes back as status, message and parsed JSON.
     */
    private class FindAsyncTask  //find take_name/emp_name/wh_name
    extends AsyncTask<Void, Void, EpbReturnObject> {	
    	private final String value;
		private final String type;
	    
	    /**
	     * `value` is the code typed or passed in; `type` picks both the query and the branch used
	     * in `onPostExecute`.
	     */
	    private FindAsyncTask(String value, String type) {    	
	    	this.value = value;
	    	this.type = type;
	    }
	    
        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
            	String response;
                String sURL = epbApplication.m_epbSetting.m_url + "getData";
                String sSQL = null;
                // Only active plans of the user's organisation match, and only if the plan has no
                // location or the user's location. The user's org and location IDs are
                // quote-escaped the same way as the typed value.
                if ("TAKE".equals(type)) {
                	sSQL = "select NAME from STKTAKEPLAN where ORG_ID = '"
                			+ epbApplication.m_epbInfo.m_epbUser.orgId.replaceAll("'", "''")
                			+ "' AND (LOC_ID IS NULL OR LOC_ID = '"                              		
                			+ epbApplication.m_epbInfo.m_epbUser.locId.replaceAll("'", "''") + "')"
                			+ " and TAKE_ID = '" + value.replaceAll("'", "''") + "'"
                			+ " and STATUS_FLG = 'A'"; 
                }else if ("EMP".equals(type)) {
                	sSQL = "select NAME from EP_EMP where ORG_ID = '"
                			+ epbApplication.m_epbInfo.m_epbUser.orgId.replaceAll("'", "''")
                			+ "' and STATUS_FLG = 'A' and EMP_ID = '" + value.replaceAll("'", "''") + "'";
                } else if ("WH".equals(type)) {
                	// Looks up the warehouse by ID alone, with no organisation or status filter.
                	sSQL = "select NAME from WHMAS"
                			+ " where WH_ID = '" + value.replaceAll("'", "''") + "'"; 
                } else if ("STORE_LOC".equals(type)) {
                	// Joins stores to their location links, so only active stores tied to the
                	// user's location are found.
                	sSQL = "select A.NAME from STOREMAS A,STOREMAS_LOC B"
                			+ " where A.STORE_ID = B.STORE_ID AND B.LOC_ID = '"
                			+ epbApplication.m_epbInfo.m_epbUser.locId.replaceAll("'", "''") + "'"
                			+ " and A.STATUS_FLG = 'A' and A.STORE_ID = '"
                			+ value.replaceAll("'", "''") + "'";  
                }
                JSONObject jsonObject = new JSONObject();                
                JSONObject paramsObject = new JSONObject();
                paramsObject.put("sql", sSQL);                
                jsonObject.put("data", paramsObject);
                // Any network or JSON error here jumps to the catch below, so the UI side always
                // receives a result object.
                response = HttpClient.invoke(sURL, jsonObject.toString());
                JSONObject jsonObj = new JSONObject(response);
                String status = EpbFunction.getString(jsonObj.getString("status"));
                String message = EpbFunction.getString(jsonObj.getString("message"));
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object  = jsonObj;
                
                return epbReturnObject;
            }catch (Throwable e) {
            	String message = e.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;
                
                return epbReturnObject;
            }
        }
        
        /**
         * Shows the progress dialog and disables the form, so no second action can start during
         * the request. `onPostExecute` undoes both.
         */
        @Override
		protected void onPreExecute() {
        	ProgressDialogUtil.showProgressDialog(getActivity());
        	setEnablement(false);
        }

		@Override
		protected void onPostExecute(EpbReturnObject epbReturnObject) {
			try{
				ProgressDialogUtil.dismissProgressDialog();
				// If the fragment was detached while the request ran, nothing is touched except
				// the log and the re-enable in `finally`.
				if(getActivity() == null){
					Log.d(getClass().getName(), "context has been destroyed");
					return;
				}
	        	if("TAKE".equals(type)){
	        		final EditText txtTAKE_ID =
	        				(EditText)getActivity().findViewById(R.id.txtTAKE_ID);
	        		if(!"S".equals(epbReturnObject.status)){
	        			String title = getString(R.string.string_information);
						String ok = getString(R.string.string_ok);
						new AlertDialog.Builder(getActivity())
							.setTitle(title).setMessage(epbReturnObject.message).setIcon(R.drawable.info)
							.setPositiveButton(ok, new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int which) {									
									ControlUtil.editTextGetFocus(txtTAKE_ID);
								}
							})
							.create().show();	        			
	        		}else{
	        			JSONObject jsonObj = (JSONObject)epbReturnObject.object;
	        			JSONObject jsonData = jsonObj.getJSONObject("data");
	        			JSONArray jsonArray = jsonData.getJSONArray("item");
	        			// Example: data.item = [{"NAME":"Year end"}] fills "Year end". A reply
	        			// with no `NAME` key fills an empty name, which `ok()` still rejects.
	        			if(jsonArray.length() >= 1){
	        				JSONObject jsonItem = jsonArray.getJSONObject(0);
	        				String take_name = jsonItem.optString("NAME","");
	        				TextView txtTAKE_NAME =
	        						(TextView)getActivity().findViewById(R.id.txtTAKE_NAME);
	        				txtTAKE_NAME.setText(take_name);
	        				takeId = value;
	        				takeName = take_name;
	        				EditText txtWH_ID =
	        						(EditText)getActivity().findViewById(R.id.txtWH_ID);
	        				// After a valid plan, focus moves on to the warehouse field, following
	        				// the order `ok()` checks in.
	        				ControlUtil.editTextGetFocus(txtWH_ID);				
	        			}else{
	        				String title = getString(R.string.string_information);
							String ok = getString(R.string.string_ok);
							String msg = getString(R.string.string_message_no_take_id);
							new AlertDialog.Builder(getActivity())
								.setTitle(title).setMessage(msg).setIcon(R.drawable.info)
								.setPositiveButton(ok, new DialogInterface.OnClickListener(){
									public void onClick(DialogInterface dialog, int which) {										
										ControlUtil.editTextGetFocus(txtTAKE_ID);												
									}
								})
								.create().show();
	        			}
	        		}
	        	}else if("WH".equals(type) || "STORE".equals(type)){
	        		final EditText txtWH_ID =
	        				(EditText)getActivity().findViewById(R.id.txtWH_ID);
	        		if(!"S".equals(epbReturnObject.status)){
	        			String title = getString(R.string.string_information);
						String ok = getString(R.string.string_ok);
						new AlertDialog.Builder(getActivity())
							.setTitle(title).setMessage(epbReturnObject.message).setIcon(R.drawable.info)
							.setPositiveButton(ok, new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int which) {									
									ControlUtil.editTextGetFocus(txtWH_ID);
								}
							})
							.create().show();	        			
	        		}else{
	        			JSONObject jsonObj = (JSONObject)epbReturnObject.object;
	        			JSONObject jsonData = jsonObj.getJSONObject("data");
	        			JSONArray jsonArray = jsonData.getJSONArray("item");
	        			if(jsonArray.length() >= 1){
	        				JSONObject jsonItem = jsonArray.getJSONObject(0);
	        				String wh_name = jsonItem.optString("NAME","");
	        				TextView txtWH_NAME =
	        						(TextView)getActivity().findViewById(R.id.txtWH_NAME);
	        				txtWH_NAME.setText(wh_name);
	        				whId = value;
	        				whName = wh_name;
	        				EditText txtEMP_ID =
	        						(EditText)getActivity().findViewById(R.id.txtEMP_ID);
	        				ControlUtil.editTextGetFocus(txtEMP_ID);				
	        			}else{
	        				String title = getString(R.string.string_information);
							String ok = getString(R.string.string_ok);
							String msg = getString(R.string.string_message_no_warehouse);
							new AlertDialog.Builder(getActivity())
								.setTitle(title).setMessage(msg).setIcon(R.drawable.info)
								.setPositiveButton(ok, new DialogInterface.OnClickListener(){
									public void onClick(DialogInterface dialog, int which) {										
										ControlUtil.editTextGetFocus(txtWH_ID);												
									}
								})
								.create().show();
	        			}
	        		}
	        	}else if("EMP".equals(type)){
	        		final EditText txtEMP_ID =
	        				(EditText)getActivity().findViewById(R.id.txtEMP_ID);
	        		if(!"S".equals(epbReturnObject.status)){
	        			String title = getString(R.string.string_information);
						String ok = getString(R.string.string_ok);
						new AlertDialog.Builder(getActivity())
							.setTitle(title).setMessage(epbReturnObject.message).setIcon(R.drawable.info)
							.setPositiveButton(ok, new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int which) {									
									ControlUtil.editTextGetFocus(txtEMP_ID);
								}
							})
							.create().show();	        			
	        		}else{
	        			JSONObject jsonObj = (JSONObject)epbReturnObject.object;
	        			JSONObject jsonData = jsonObj.getJSONObject("data");
	        			JSONArray jsonArray = jsonData.getJSONArray("item");
	        			if(jsonArray.length() >= 1){
	        				JSONObject jsonItem = jsonArray.getJSONObject(0);
	        				String emp_name = jsonItem.optString("NAME","");
	        				TextView txtEMP_NAME =
	        						(TextView)getActivity().findViewById(R.id.txtEMP_NAME);
	        				txtEMP_NAME.setText(emp_name);
	        				empId = value;
	        				empName = emp_name;
	        			}else{
	        				String title = getString(R.string.string_information);
							String ok = getString(R.string.string_ok);
							String msg = getString(R.string.string_message_no_emp);
							new AlertDialog.Builder(getActivity())
								.setTitle(title).setMessage(msg).setIcon(R.drawable.info)
								.setPositiveButton(ok, new DialogInterface.OnClickListener(){
									public void onClick(DialogInterface dialog, int which) {										
										ControlUtil.editTextGetFocus(txtEMP_ID);
									}
								})
								.create().show();
	        			}
	        		}	        		
	        	}
			}catch (Exception e) {
				ProgressDialogUtil.dismissProgressDialog();
				Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
			}finally{
				setEnablement(true);
			}
		}
    }
    
    /**
     * Fetches the server's defaults for the current user from `stockTakeDefault`. The request is
     * built from the user's org, location and user IDs in `epbApplication`, not from the values
     * passed to the constructor.
     */
    private class GetDefaultAsyncTask //get default settings and store/warehouse
    extends AsyncTask<Void, Void, EpbReturnObject> {	
    	private final String orgId;
		private final String locId;
	    
    	private GetDefaultAsyncTask(String orgId, String locId) {
    		this.orgId = orgId;
    		this.locId = locId;	    	
	    }
	    
        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
            	String response;
                String sURL = epbApplication.m_epbSetting.m_url + "stockTakeDefault";
                
                JSONObject jsonObject = new JSONObject();
                
                JSONObject paramsObject = new JSONObject();
                paramsObject.put("orgId", epbApplication.m_epbInfo.m_epbUser.orgId);
                paramsObject.put("locId", epbApplication.m_epbInfo.m_epbUser.locId);
                paramsObject.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);                
                jsonObject.put("data", paramsObject);
                
                response = HttpClient.invoke(sURL, jsonObject.toString());
                // An empty or null reply becomes status "F" with the no-network message, not a
                // JSON parse error.
                if (response != null && !"".equals(response)) {
                	JSONObject jsonObj = new JSONObject(response);
                	String status = EpbFunction.getString(jsonObj.getString("status"));
                    String message = EpbFunction.getString(jsonObj.getString("message"));
                    
                    EpbReturnObject tObject = new EpbReturnObject();
                    tObject.status  = status;
                    tObject.message = message;
                    tObject.object  = jsonObj;
                    
                	return tObject;
                } else {
                    String sNO_RETURN = getString(R.string.string_message_no_return_network);
                    
                    EpbReturnObject tObject = new EpbReturnObject();
                    tObject.status  = "F";
                    tObject.message = sNO_RETURN;
                    
                	return tObject;
                }
            }catch (Throwable e) {
            	String message = e.getMessage();
                
                EpbReturnObject tObject = new EpbReturnObject();
                tObject.status  = "F";
                tObject.message = message;
                
                return tObject;
            }
        }
        
        @Override
		protected void onPreExecute() {
        	ProgressDialogUtil.showProgressDialog(getActivity());
        	setEnablement(false);
        }

		/**
		 * On "S", the values are read from `data` with fallbacks of "N" for the flags and "" for
		 * the IDs and names. `bInit` is set so later view creations skip this request. On failure,
		 * the message is shown as a toast and focus goes to the take ID. `bInit` stays false, so
		 * the request runs again the next time the view is created.
		 */
		@Override
		protected void onPostExecute(EpbReturnObject epbReturnObject) {
			try{
				ProgressDialogUtil.dismissProgressDialog();
				if(getActivity() == null){
					Log.d(getClass().getName(), "context has been destroyed");
					return;
				}
	        	if("S".equals(epbReturnObject.status)){
	        		JSONObject jsonObj = (JSONObject)epbReturnObject.object;
	        		JSONObject jsonData = jsonObj.getJSONObject("data");
	        		sBINCONT = jsonData.optString("BINCONT","N");
	        		sINPUTZONE = jsonData.optString("INPUTZONE","N");
	        		sDEF_STORE_ID = jsonData.optString("STORE_ID","");
	        		sDEF_STORE_NAME = jsonData.optString("STORE_NAME","");
	        		sDEF_WH_ID = jsonData.optString("WH_ID","");
	        		sDEF_WH_NAME = jsonData.optString("WH_NAME","");
	        		setEnablement(true);
	        		bInit = true;	            
				}else{
	        		Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
	        		ControlUtil.editTextGetFocus((EditText)getActivity().findViewById(R.id.txtTAKE_ID));
	        	}
			}catch (Exception e) {
				ProgressDialogUtil.dismissProgressDialog();
				Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
			}finally{
				setEnablement(true);
			}
		}
    }
    
    /**
     * Gets a new server record key by selecting the next value of `SEQ_REC_KEY` through `getData`.
     */
    private class ReckeyAsyncTask //for table mas rec_key
    extends AsyncTask<Void, Void, EpbReturnObject> {	
    	
        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String sURL = epbApplication.m_epbSetting.m_url + "getData";
                
                String sSQL = "select SEQ_REC_KEY.nextval as REC_KEY from dual";
                
                JSONObject jsonObject = new JSONObject();
                
                JSONObject paramsObject = new JSONObject();
                paramsObject.put("sql", sSQL);                
                jsonObject.put("data", paramsObject);
                
                String response = HttpClient.invoke(sURL, jsonObject.toString());
                JSONObject  jsonObj = new JSONObject(response);
                String status = EpbFunction.getString(jsonObj.getString("status"));
                String message = EpbFunction.getString(jsonObj.getString("message"));
                
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status  = status;
                epbReturnObject.message = message;
                epbReturnObject.object  = jsonObj;           
                
                return epbReturnObject;
            }catch (Throwable e) {
            	String message = e.getMessage();

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status  = "F";
                epbReturnObject.message = message;
                return epbReturnObject;
            }
        }
        
        @Override
		protected void onPreExecute() {
        	ProgressDialogUtil.showProgressDialog(getActivity());
        	setEnablement(false);
        }

		/**
		 * Stores the key in the master row and in every line row that shares the local key, and on
		 * the bill, before uploading. If the upload then fails, the next OK sees a non-empty
		 * `sREC_KEY` and reuses this key instead of fetching a new one.
		 */
		@Override
		protected void onPostExecute(EpbReturnObject epbReturnObject) {
			try{
				ProgressDialogUtil.dismissProgressDialog();
				if(getActivity() == null){
					Log.d(getClass().getName(), "context has been destroyed");
					return;
				}
				if("S".equals(epbReturnObject.status)){
					JSONObject jsonObj = (JSONObject)epbReturnObject.object;	        		
					JSONObject jsonData = jsonObj.getJSONObject("data");
					JSONArray jsonArray = jsonData.getJSONArray("item");
					// A successful reply with no rows shows the no-data message and does not
					// upload.
					if(jsonArray.length() >= 1){
						JSONObject jsonItem = jsonArray.getJSONObject(0);
						String rec_key = jsonItem.optString("REC_KEY","");
						
						// The key is joined into the SQL unquoted, exactly as the server returned
						// it.
						String sSQL = "update HH_STKTAKE_MAS set REC_KEY = " + rec_key
	        					+ " where REC_KEY_LOCAL = " + bill.sREC_KEY_LOCAL;								
			        	db.execSQL(sSQL);
			        	sSQL = "update HH_STKTAKE_LINE set MAS_REC_KEY = " + rec_key
			        			+ " where MAS_REC_KEY_LOCAL = " + bill.sREC_KEY_LOCAL;
			        	db.execSQL(sSQL);
			        	bill.sREC_KEY = rec_key;
			        	
			        	completeUpload2();
					}else{
	        			String title = getString(R.string.string_information);
						String ok = getString(R.string.string_ok);
						String msg = getString(R.string.string_message_no_data);
						new AlertDialog.Builder(getActivity())
							.setTitle(title).setMessage(msg).setIcon(R.drawable.info)
							.setPositiveButton(ok, new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int which) {																				
								}
							})
							.create().show();
					}
				}else{
					String title = getString(R.string.string_information);
					String ok = getString(R.string.string_ok);
					new AlertDialog.Builder(getActivity())
						.setTitle(title).setMessage(epbReturnObject.message).setIcon(R.drawable.info)
						.setPositiveButton(ok, new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int which) {							
							}
						})
						.create().show();
				}
			}catch (Exception e) {				
				ProgressDialogUtil.dismissProgressDialog();				
				Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
			}finally{
				setEnablement(true);
			}
		}
    }
    
    /**
     * Posts the whole bill to `stockTakeUpload`, together with the charset and the user's org,
     * location and user IDs. The reply is turned into a status, message and JSON result the same
     * way the defaults request does.
     */
    private class UploadStockTakeAsyncTask //upload the stock take bill
    extends AsyncTask<Void, Void, EpbReturnObject> {	
    
        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String sURL = epbApplication.m_epbSetting.m_url + "stockTakeUpload";                
                JSONObject billJSONObject = bill.getBillJSONObject();
                JSONObject jsonObject = new JSONObject();
                
                JSONObject paramsObject = new JSONObject();
                paramsObject.put("charset", epbApplication.charset);            
                paramsObject.put("orgId", epbApplication.m_epbInfo.m_epbUser.orgId);
                paramsObject.put("locId", epbApplication.m_epbInfo.m_epbUser.locId);
                paramsObject.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                paramsObject.put("bill", billJSONObject);
                jsonObject.put("data", paramsObject);
                
                String response = HttpClient.invoke(sURL, jsonObject.toString());
                if (response != null && !"".equals(response)) {
                	JSONObject jsonObj = new JSONObject(response);
                	String status = EpbFunction.getString(jsonObj.getString("status"));
                    String message = EpbFunction.getString(jsonObj.getString("message"));
                    
                    EpbReturnObject tObject = new EpbReturnObject();
                    tObject.status  = status;
                    tObject.message = message;
                    tObject.object  = jsonObj;
                    
                	return tObject;
                } else {
                    String sNO_RETURN = getString(R.string.string_message_no_return_network);
                    
                    EpbReturnObject tObject = new EpbReturnObject();
                    tObject.status  = "F";
                    tObject.message = sNO_RETURN;
                    
                	return tObject;
                }
            }catch (Throwable e) {
            	String message = e.getMessage();

                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status  = "F";
                epbReturnObject.message = message;
                return epbReturnObject;
            }
        }
        
        @Override
		protected void onPreExecute() {
        	ProgressDialogUtil.showProgressDialog(getActivity());
        	setEnablement(false);
        }

		/**
		 * Status "S" or "C" counts as uploaded. The local lines are deleted first, then the master
		 * row, so no lines are left pointing at a deleted master. After the success message, the
		 * form is popped and the listener gets "COMPLETE". Any other status shows the server
		 * message and re-enables the form so OK can be tried again, with the rows left in place.
		 */
		@Override
		protected void onPostExecute(EpbReturnObject epbReturnObject) {
			try{
				ProgressDialogUtil.dismissProgressDialog();
				if(getActivity() == null){
					Log.d(getClass().getName(), "context has been destroyed");
					return;
				}
				if("S".equals(epbReturnObject.status) || "C".equals(epbReturnObject.status)){					
					String sSQL = "delete from HH_STKTAKE_LINE where MAS_REC_KEY_LOCAL = "
    						+ bill.sREC_KEY_LOCAL;
	        		db.execSQL(sSQL);
	        		sSQL = "delete from HH_STKTAKE_MAS where REC_KEY_LOCAL = "
	        				+ bill.sREC_KEY_LOCAL;
    				db.execSQL(sSQL);
				    		
				    String msg = getString(R.string.string_success);
    				MessageUtil.showInfoMessage(getActivity(), msg);
    				back();
    				listener.onLovComplete("", "COMPLETE", "", "", "", "", "");
				}else{
					MessageUtil.showErrorMessage(getActivity(), epbReturnObject.message);
					setEnablement(true);
				}
			}catch (Exception e) {				
				ProgressDialogUtil.dismissProgressDialog();				
				Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
				setEnablement(true);
			}
		}
    }
    
    /**
     * Cancels any take lookup still running; a cancelled `AsyncTask` skips `onPostExecute`. That
     * way only the latest typed ID can fill the name.
     */
    private void findTakeName(String sTAKE_ID) {
		if (findTakeAsyncTask != null) {
    		findTakeAsyncTask.cancel(true);
        }
		findTakeAsyncTask = this.new FindAsyncTask(sTAKE_ID, "TAKE");
		findTakeAsyncTask.execute();
    }  

    /**
     * Works the same way as `findTakeName`, for employee IDs.
     */
    private void findEmpName(String sEMP_ID) {
		if (findEmpAsyncTask != null) {
    		findEmpAsyncTask.cancel(true);
        }
		findEmpAsyncTask = this.new FindAsyncTask(sEMP_ID, "EMP");
		findEmpAsyncTask.execute();
    }  

    /**
     * Chooses the warehouse query from `sBINCONT`. "Y" searches `WHMAS`; anything else, including
     * the default "N", searches the stores tied to the user's location.
     */
    private void findWhName(String sWH_ID) {
		if (findWhAsyncTask != null) {
    		findWhAsyncTask.cancel(true);
        }
		if ("Y".equals(sBINCONT)) {
			findWhAsyncTask = this.new FindAsyncTask(sWH_ID, "WH");
		} else {
			findWhAsyncTask = this.new FindAsyncTask(sWH_ID, "STORE_LOC");
		}
		findWhAsyncTask.execute();
    }

    /**
     * Consumes only the Done action and returns false for all others, so the default handling
     * runs.
     */
    @Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			return true;
		} else {
			return false;
		}
	}
    
    /**
     * Contract the host activity must meet, checked in `onAttach`.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }
}
