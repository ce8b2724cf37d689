/*
 * Edits the lines of one goods-receipt bill (HH7_MAS) on a handheld: the user scans or types a
 * code, and the screen shows the bill's current line with its quantity, price, remark and warranty
 * date. Every line change uses the same two steps. A bill.startXxx method builds the SQL text, and
 * an AsyncTask posts it as JSON to the server URL held by epbApplication. Only after a reply with
 * status "S" does the matching bill.completeXxx apply the change locally, and showInfo then
 * redraws the screen. The bill object is shared by the fragment and all inner tasks, and its
 * current line (m_Line) is what navigation moves and what every edit acts on. Completing or
 * undoing sends the bill's record key to a separate endpoint and then leaves the screen by popping
 * the back stack.
 */
package com.bririren.epb_handheld.grnosrcsj;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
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
import com.bririren.epb_handheld.entity.HH7_LINE;
import com.bririren.epb_handheld.entity.HH7_MAS;
import com.bririren.epb_handheld.epbapp.EpbApplication;
import com.bririren.epb_handheld.lov.StringFragment;

import java.math.BigDecimal;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * Also acts as the click listener for all of its buttons; onClick routes each button id to one
 * private action method.
 */
public class GrnosrcsjEditFragment
		extends
			Fragment
		implements
			View.OnClickListener {

	/**
	 * Host activity, set in onAttach and cleared in onDetach; onButtonPressed forwards to it only
	 * while the fragment is attached.
	 */
	private OnFragmentInteractionListener mListener;

	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	private String mParam1;
	private String mParam2;

	/**
	 * Bundle keys: APP_CODE, HH_TYPE and SHELFLIFE travel in the fragment arguments, while BILL is
	 * used only for the saved-instance state.
	 */
	private static final String KEY_BILL = "BILL";
	private static final String KEY_APP_CODE = "APP_CODE";
	private static final String KEY_HH_TYPE = "HH_TYPE";
	private static final String KEY_SHELFLIFE = "SHELFLIFE";

	/**
	 * The application and bill are not put in the arguments; newInstance assigns them directly,
	 * and after recreation onCreate takes the application from the activity and the bill from the
	 * saved state.
	 */
	private EpbApplication epbApplication;
	private HH7_MAS bill;

	private String sHH_TYPE = "";
	private String sAPP_CODE = "";
	/**
	 * When true, shelf-life handling is on: FindPLUAsyncTask sends SHELFLIFE=Y, the warranty
	 * button can turn red, the date picker can open, and complete() stops while an S-type line
	 * still lacks a warranty date.
	 */
	private boolean bSHELFLIFE = false;

	/**
	 * One slot per kind of request. Starting a new request of a kind first cancels the task held
	 * in its slot. With cancel(true), an older task that is still running never reaches
	 * onPostExecute, so only the latest result of each kind updates the bill.
	 */
	private FindPLUAsyncTask findPLUAsyncTask = null;
	private NewItemAsyncTask newItemAsyncTask = null;
	private ModifyQtyAsyncTask modifyQtyAsyncTask = null;
	private ModifyBIN_IDAsyncTask modifyBIN_IDAsyncTask = null;
	private ModifyRemarkAsyncTask modifyRemarkAsyncTask = null;
	private CompleteAsyncTask completeAsyncTask = null;
	private UndoAsyncTask undoAsyncTask = null;
	private DeleteAsyncTask deleteAsyncTask = null;
	private ClearAsyncTask clearAsyncTask = null;
	private ModifyUOM_QTY_PICK_FLGAsyncTask modifyUOM_QTY_PICK_FLGAsyncTask = null;

	public GrnosrcsjEditFragment() {
	}

	/**
	 * Stores the three plain values both in the arguments bundle, which survives recreation, and
	 * in fields for immediate use; the application and bill objects go only into fields. Example:
	 * newInstance(code, type, app, bill, true) yields bSHELFLIFE true now and again after onCreate
	 * reads the bundle.
	 */
	public static GrnosrcsjEditFragment newInstance(String APP_CODE,
			String HH_TYPE, EpbApplication epbApplication, HH7_MAS bill,
			boolean SHELFLIFE) {
		GrnosrcsjEditFragment fragment = new GrnosrcsjEditFragment();
		Bundle args = new Bundle();
		args.putString(KEY_APP_CODE, APP_CODE);
		args.putString(KEY_HH_TYPE, HH_TYPE);
		args.putBoolean(KEY_SHELFLIFE, SHELFLIFE);
		fragment.setArguments(args);

		fragment.sAPP_CODE = APP_CODE;
		fragment.sHH_TYPE = HH_TYPE;
		fragment.epbApplication = epbApplication;
		fragment.bill = bill;
		fragment.bSHELFLIFE = SHELFLIFE;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Argument values overwrite the fields set by newInstance, with "" and false as defaults
		// when a key is missing.
		Bundle args = getArguments();
		if (args != null) {
			this.sAPP_CODE = args.getString(KEY_APP_CODE, "");
			this.sHH_TYPE = args.getString(KEY_HH_TYPE, "");
			this.bSHELFLIFE = args.getBoolean(KEY_SHELFLIFE, false);
		}
		// Needed when the framework recreates the fragment through the empty constructor, because
		// the direct field assignment from newInstance is then lost.
		if (this.epbApplication == null) {
			this.epbApplication = (EpbApplication) getActivity().getApplication();
		}
		// Restores the bill serialized by onSaveInstanceState; without saved state the bill keeps
		// whatever newInstance assigned.
		if (savedInstanceState != null) {
			this.bill = (HH7_MAS) savedInstanceState.getSerializable(KEY_BILL);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.grnosrcsj_fragment_edit,
				container, false);

		// The scan/entry field. Select-all on focus lets a new scan replace the previous code, and
		// the field takes focus first.
		EditText txtInput = (EditText) view.findViewById(R.id.txtInput);
		txtInput.setSelectAllOnFocus(true);
		ControlUtil.editTextGetFocus(txtInput);
		// An IME send or done action, or a released Enter key, starts findPLU; returning true
		// consumes the event so the field does not handle it further.
		txtInput
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_SEND
								|| actionId == EditorInfo.IME_ACTION_DONE
								|| (event != null
										&& KeyEvent.KEYCODE_ENTER == event
												.getKeyCode() && KeyEvent.ACTION_UP == event
										.getAction())) {
							findPLU();
							return true;
						}
						return false;
					}
				});
		// Enter also arrives through the key-event path; only ACTION_UP reacts, so one press
		// triggers on release rather than on the down event.
		txtInput.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((KeyEvent.KEYCODE_ENTER == keyCode)
						&& (event.getAction() == KeyEvent.ACTION_UP)) {
					Log.e("B()", "findPLU()");
					findPLU();
					return true;
				}
				return false;
			}
		});

		// Item code, name, unit and warranty date are display-only; they change through showInfo
		// and, for the warranty, through the date picker.
		EditText txtSTK_ID = (EditText) view.findViewById(R.id.txtSTK_ID);
		ControlUtil.setEditTextEnable(txtSTK_ID, false);

		EditText txtNAME = (EditText) view.findViewById(R.id.txtNAME);
		ControlUtil.setEditTextEnable(txtNAME, false);
		txtNAME.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});

		// Quantity field: confirming it with send, done or Enter sends the typed value as the
		// line's new absolute quantity through modifyUOM_QTY.
		EditText txtUOM_QTY = (EditText) view.findViewById(R.id.txtUOM_QTY);
		txtUOM_QTY.setSelectAllOnFocus(true);
		txtUOM_QTY
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {

						if (actionId == EditorInfo.IME_ACTION_SEND
								|| actionId == EditorInfo.IME_ACTION_DONE
								|| (event != null
										&& KeyEvent.KEYCODE_ENTER == event
												.getKeyCode() && KeyEvent.ACTION_UP == event
										.getAction())) {

							Log.e("A()", "modifyUOM_QTY()");
							modifyUOM_QTY();

							return true;
						}
						return false;
					}
				});
		txtUOM_QTY.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((KeyEvent.KEYCODE_ENTER == keyCode)
						&& (event.getAction() == KeyEvent.ACTION_UP)) {
					Log.e("B()", "modifyUOM_QTY()");
					modifyUOM_QTY();
					return true;
				}
				return false;
			}
		});

		EditText txtUOM = (EditText) view.findViewById(R.id.txtUOM);
		ControlUtil.setEditTextEnable(txtUOM, false);

		EditText txtWARRANTY = (EditText) view.findViewById(R.id.txtWARRANTY);
		ControlUtil.setEditTextEnable(txtWARRANTY, false);

		// Remark field: confirming it saves the text through modifyREMARK, which sends nothing
		// when the text is unchanged.
		EditText txtREMARK = (EditText) view.findViewById(R.id.txtREMARK);
		txtREMARK.setSelectAllOnFocus(true);
		txtREMARK
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {

						if (actionId == EditorInfo.IME_ACTION_SEND
								|| actionId == EditorInfo.IME_ACTION_DONE
								|| (event != null
										&& KeyEvent.KEYCODE_ENTER == event
												.getKeyCode() && KeyEvent.ACTION_UP == event
										.getAction())) {

							Log.e("A()", "modifyREMARK()");
							modifyREMARK();

							return true;
						}
						return false;
					}
				});
		txtREMARK.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((KeyEvent.KEYCODE_ENTER == keyCode)
						&& (event.getAction() == KeyEvent.ACTION_UP)) {
					Log.e("B()", "modifyREMARK()");
					modifyREMARK();
					return true;
				}
				return false;
			}
		});

		// All navigation and action buttons share this fragment as listener; onClick tells them
		// apart by view id.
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
		Button btnDelete = (Button) view.findViewById(R.id.btnDelete);
		btnDelete.setOnClickListener(this);
		Button btnClear = (Button) view.findViewById(R.id.btnClear);
		btnClear.setOnClickListener(this);
		Button btnDetail = (Button) view.findViewById(R.id.btnDetail);
		btnDetail.setOnClickListener(this);
		Button btnBack = (Button) view.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);

		{
			Button warranty = (Button) view.findViewById(R.id.btnWARRANTY);
			warranty.setOnClickListener(this);
		}

		// Fills the fields through the freshly inflated view, because that view is not yet
		// attached and getActivity().findViewById could not reach it here.
		showInfo(view);

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the bill object as Serializable under KEY_BILL so onCreate can restore it after
		// recreation.
		outState.putSerializable(KEY_BILL, this.bill);
	}

	public void onButtonPressed(Uri uri) {
		if (mListener != null) {
			mListener.onFragmentInteraction(uri);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host activity must implement OnFragmentInteractionListener; otherwise attaching
		// fails with a RuntimeException.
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
	public void onClick(View view) {
		// Dispatch by view id; any id not listed here is ignored.
		int selectedId = view.getId();
		if (selectedId == R.id.btnBack) {
			back();
		} else if (selectedId == R.id.btnFirst) {
			first();
		} else if (selectedId == R.id.btnPrevious) {
			previous();
		} else if (selectedId == R.id.btnNext) {
			next();
		} else if (selectedId == R.id.btnLast) {
			last();
		} else if (selectedId == R.id.btnWARRANTY) {
			warranty();
		} else if (selectedId == R.id.btnComplete) {
			complete();
		} else if (selectedId == R.id.btnUndo) {
			undo();
		} else if (selectedId == R.id.btnDelete) {
			delete();
		} else if (selectedId == R.id.btnClear) {
			clear();
		} else if (selectedId == R.id.btnDetail) {
			detail();
		}
	}

	/**
	 * This interface must be implemented by activities that contain this
	 * fragment to allow an interaction in this fragment to be communicated to
	 * the activity and potentially other fragments contained in that activity.
	 */
	public interface OnFragmentInteractionListener {
		void onFragmentInteraction(Uri uri);
	}

	/**
	 * Asks for confirmation. Yes pops the back stack and leaves this screen without any server
	 * call; No only closes the dialog.
	 */
	private void back() {
		// 返回
		{
			String title = getString(R.string.string_information);
			String message = getString(R.string.string_message_back);
			String sYes = getString(R.string.string_yes);
			String sNo = getString(R.string.string_no);

			new AlertDialog.Builder(getActivity())
					.setCancelable(false)
					.setTitle(title)
					.setMessage(message)
					.setIcon(R.drawable.question)
					.setPositiveButton(sYes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									getActivity().getFragmentManager()
											.popBackStack();
								}
							})
					.setNegativeButton(sNo,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							}).create().show();
		}
	}

	/**
	 * The four navigation methods move the bill's current line through the bill's own
	 * fDetail_GetDtl_* methods and then redraw with showInfo(null); they do nothing while bill is
	 * null.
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
	 * Replaces this fragment with the detail screen for the same bill object and adds the
	 * transaction to the back stack. Back then returns here, onCreateView runs again and redraws
	 * from the shared bill.
	 */
	private void detail() {
		GrnosrcsjDetailFragment fragment = GrnosrcsjDetailFragment
				.newInstance(epbApplication, this.bill);

		// 替换
		android.app.FragmentTransaction ft = getActivity()
				.getFragmentManager().beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.replace(R.id.grnosrcsjActivityRelativeLayout, fragment,
				"detailFragment");
		ft.addToBackStack(null);
		ft.commit();
	}

	/**
	 * Clears every field first and then refills from bill, so a null bill or a null current line
	 * leaves the screen blank rather than showing stale values. With view null it looks controls
	 * up through the activity, which works only once this fragment's view is attached.
	 */
	private void showInfo(View view) {
		{
			Button warranty = null;
			TextView lblStore = null;
			TextView lblTOTAL = null;
			TextView lblQTYINFO = null;
			TextView lblINDEX = null;
			EditText txtSTK_ID = null;
			EditText txtNAME = null;
			EditText txtUOM_QTY = null;
			EditText txtUOM = null;
			EditText txtNET_PRICE = null;
			EditText txtWARRANTY = null;
			EditText txtREMARK = null;

			if (view != null) {
				warranty = (Button) view.findViewById(R.id.btnWARRANTY);
				lblStore = (TextView) view.findViewById(R.id.lblSTORE);
				lblTOTAL = (TextView) view.findViewById(R.id.lblTOTAL);
				lblQTYINFO = (TextView) view.findViewById(R.id.lblQTYINFO);
				lblINDEX = (TextView) view.findViewById(R.id.lblINDEX);
				txtSTK_ID = (EditText) view.findViewById(R.id.txtSTK_ID);
				txtNAME = (EditText) view.findViewById(R.id.txtNAME);
				txtUOM_QTY = (EditText) view.findViewById(R.id.txtUOM_QTY);
				txtUOM = (EditText) view.findViewById(R.id.txtUOM);
				txtNET_PRICE = (EditText) view.findViewById(R.id.txtNET_PRICE);
				txtWARRANTY = (EditText) view.findViewById(R.id.txtWARRANTY);
				txtREMARK = (EditText) view.findViewById(R.id.txtREMARK);
			} else {
				warranty = (Button) getActivity().findViewById(R.id.btnWARRANTY);
				lblStore = (TextView) getActivity().findViewById(R.id.lblSTORE);
				lblTOTAL = (TextView) getActivity().findViewById(R.id.lblTOTAL);
				lblQTYINFO = (TextView) getActivity().findViewById(
						R.id.lblQTYINFO);
				lblINDEX = (TextView) getActivity().findViewById(R.id.lblINDEX);
				txtSTK_ID = (EditText) getActivity()
						.findViewById(R.id.txtSTK_ID);
				txtNAME = (EditText) getActivity().findViewById(R.id.txtNAME);
				txtUOM_QTY = (EditText) getActivity().findViewById(
						R.id.txtUOM_QTY);
				txtUOM = (EditText) getActivity().findViewById(R.id.txtUOM);
				txtNET_PRICE = (EditText) getActivity().findViewById(
						R.id.txtNET_PRICE);
				txtWARRANTY = (EditText) getActivity().findViewById(R.id.txtWARRANTY);
				txtREMARK = (EditText) getActivity().findViewById(
						R.id.txtREMARK);
			}
			// Blue is the default colour; the red case below marks a line that takes a warranty
			// date.
			warranty.setBackgroundColor(Color.BLUE);

			lblStore.setText("");
			lblTOTAL.setText("");
			lblQTYINFO.setText("");
			lblINDEX.setText("");
			txtSTK_ID.setText("");
			txtNAME.setText("");
			txtUOM_QTY.setText("");
			txtUOM.setText("");
			txtNET_PRICE.setText("");
			txtWARRANTY.setText("");
			txtREMARK.setText("");

			if (bill != null) {
				// Header values come from the bill totals; dTOTAL is shown with two decimals, so
				// 1234.5 appears as 1234.50.
				lblStore.setText(bill.sSTORE_ID1 + "/" + bill.sSTORE_NAME1);
				lblTOTAL.setText(String.format("%.2f", bill.dTOTAL));
				lblQTYINFO.setText(bill.dSTK_QTY_TOTAL + "");
				// The position is 1-based: the third of five lines shows 3/5. With no current line
				// indexOf returns -1, so an empty bill shows 0/0.
				lblINDEX.setText((bill.m_Line_List.indexOf(bill.m_Line) + 1)
						+ "/" + bill.m_Line_List.size());
			}

			if (bill != null && bill.m_Line != null) {
				// Red needs all three: shelf-life mode on, line type S, and a default duration
				// that is neither empty nor "0". The same test gates warranty() and the check in
				// complete().
				if (this.bSHELFLIFE
						&& "S".equals(bill.m_Line.sLINE_TYPE)
						&& (!"".equals(bill.m_Line.sDEF_BIN_ID) && !"0"
								.equals(bill.m_Line.sDEF_BIN_ID))) {
					warranty.setBackgroundColor(Color.RED);
				}
				txtSTK_ID.setText(bill.m_Line.sSTK_ID);
				txtNAME.setText(bill.m_Line.sNAME);
				// BigDecimal.toString keeps the scale, so a quantity stored as 5.000 is shown as
				// 5.000, not 5.
				txtUOM_QTY.setText(bill.m_Line.dUOM_QTY.toString());
				txtUOM.setText(bill.m_Line.sUOM);
				txtNET_PRICE.setText(String.format("%.2f", bill.m_Line.dNET_PRICE));
				// The warranty text is set through post, so it is applied on a later pass of the
				// UI message loop. The Runnable reads bill.m_Line when it runs, not when it was
				// posted.
				final EditText warrantyText = txtWARRANTY;
				warrantyText.post(new Runnable() {
					public void run() {
						warrantyText.setText(bill.m_Line.sBIN_ID);
					}
				});
				txtREMARK.setText(bill.m_Line.sREMARK);
			}
		}
	}

	/**
	 * Handles a submitted code in three ways. Empty input only moves focus. A code equal to the
	 * stock id of a line already in the bill adds one unit to that line. Any other code is looked
	 * up on the server by FindPLUAsyncTask. Any exception, for example from a null bill, becomes a
	 * toast.
	 */
	private void findPLU() {
		EditText txtInput = null;
		try {
			txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
			EditText txtUOM_QTY = (EditText) getActivity().findViewById(
					R.id.txtUOM_QTY);

			String sFROM_PLU_ID = txtInput.getText().toString().trim();

			// With empty input, focus goes to the quantity field when a line is selected, so a
			// quantity can be typed; otherwise it stays on the input.
			if ("".equals(sFROM_PLU_ID)) {
				if (bill.m_Line != null) {
					ControlUtil.editTextGetFocus(txtUOM_QTY);
				} else {
					ControlUtil.editTextGetFocus(txtInput);
				}
			} else {
				// 先搜索料品，最后一个匹配的料品为当前料品
				boolean bFOUND = false;
				// The loop does not break, so the last matching line wins. With lines A, B, A and
				// input A, fDetail_GetDtl(0) and then fDetail_GetDtl(2) run, and the third line
				// ends up current. Only sSTK_ID is compared here, not the attribute fields that
				// findSTK also checks.
				for (int i = 0, length = bill.m_Line_List.size(); i < length; i++) {
					HH7_LINE line = bill.m_Line_List.get(i);
					if (line.sSTK_ID.equals(sFROM_PLU_ID)) {
						// 找到
						bill.fDetail_GetDtl(i);
						bFOUND = true;
					}
				}

				// 找到
				if (bFOUND) {
					// Redrawing before the increment shows the matched line while the request
					// runs; the increment task redraws again once the new quantity is applied.
					showInfo(null);
					// 直接增加数量
					this.modifyUOM_QTY_PICK_FLG(BigDecimal.ONE);
				} else {
					// 没找到
					if (this.findPLUAsyncTask != null) {
						this.findPLUAsyncTask.cancel(true);
					}
					this.findPLUAsyncTask = new FindPLUAsyncTask(sFROM_PLU_ID,
							bill.sSTORE_ID1);
					this.findPLUAsyncTask.execute();
				}
			}
		} catch (Exception ex) {
			Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG)
					.show();
			ControlUtil.editTextLostFocus(txtInput);
		}
	}

	/**
	 * 增量修改料品数量
	 */
	private void modifyUOM_QTY_PICK_FLG(BigDecimal dPickQty) {
		// Turns a relative amount into an absolute target before sending. A line at 3 picked with
		// dPickQty 1 sends 4, and a lookup amount of 12 sends 15. It requires bill.m_Line to be
		// set whenever the line list is non-empty. The local quantity changes only later, in
		// completeModifyUOM_QTY_PICK_FLG, after the server accepts.
		EditText txtInput = (EditText) getActivity().findViewById(
				R.id.txtInput);
		EditText txtUOM_QTY = (EditText) getActivity().findViewById(
				R.id.txtUOM_QTY);

		// With no lines there is nothing to adjust, so focus returns to the scan input.
		if (!(bill.m_Line_List.size() > 0)) {
			ControlUtil.editTextGetFocus(txtInput);
			return;
		}

		BigDecimal dUOM_QTY = bill.m_Line.dUOM_QTY.add(dPickQty);

		// Only the latest increment is kept: an earlier one still running is cancelled, so its
		// completion step never runs.
		if (this.modifyUOM_QTY_PICK_FLGAsyncTask != null) {
			this.modifyUOM_QTY_PICK_FLGAsyncTask.cancel(true);
		}
		this.modifyUOM_QTY_PICK_FLGAsyncTask = new ModifyUOM_QTY_PICK_FLGAsyncTask(dUOM_QTY);
		this.modifyUOM_QTY_PICK_FLGAsyncTask.execute();
	}

	/**
	 * 修改料品数量
	 */
	private void modifyUOM_QTY() {
		// Sends the typed quantity as the line's new absolute quantity. It first checks that lines
		// exist, that the text is non-empty and that it parses as a BigDecimal. Each failed input
		// check shows a toast and refocuses the quantity field.
		EditText txtInput = (EditText) getActivity().findViewById(
				R.id.txtInput);
		EditText txtUOM_QTY = (EditText) getActivity().findViewById(
				R.id.txtUOM_QTY);

		if (!(bill.m_Line_List.size() > 0)) {
			ControlUtil.editTextGetFocus(txtInput);
			return;
		}

		BigDecimal dUOM_QTY = BigDecimal.ZERO;
		{
			String sUOM_QTY = txtUOM_QTY.getText().toString().trim();

			if ("".equals(sUOM_QTY)) {
				String message = getString(R.string.string_message_input_qty);
				Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
				ControlUtil.editTextGetFocus(txtUOM_QTY);
				return;
			}

			try {
				// BigDecimal parsing rejects text such as "1,5" or "abc" with
				// NumberFormatException, which is caught here and reported as an input error.
				dUOM_QTY = new BigDecimal(sUOM_QTY);
			} catch (Exception ex) {
				String message = getString(R.string.string_message_correct_number);
				Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
				ControlUtil.editTextGetFocus(txtUOM_QTY);
				return;
			}
		}

		// compareTo ignores scale, so typing 3.0 for a line at 3 counts as unchanged and sends
		// nothing, whereas equals would treat the two as different.
		if (bill.m_Line.dUOM_QTY.compareTo(dUOM_QTY) == 0) {
			ControlUtil.editTextGetFocus(txtInput);
			return;
		}
		if (this.modifyQtyAsyncTask != null) {
			this.modifyQtyAsyncTask.cancel(true);
		}
		this.modifyQtyAsyncTask = new ModifyQtyAsyncTask(dUOM_QTY);
		this.modifyQtyAsyncTask.execute();
	}

	/**
	 * Opens a date picker only when shelf-life mode is on, the bill has lines, and the current
	 * line passes the same S-type and default-duration test that turns the button red; otherwise
	 * the tap does nothing. The picker starts at today's date.
	 */
	private void warranty() {
		if (this.bSHELFLIFE) {
			if (bill.m_Line_List.size() > 0) {
				if ("S".equals(bill.m_Line.sLINE_TYPE)
						&& (!"".equals(bill.m_Line.sDEF_BIN_ID) && !"0"
								.equals(bill.m_Line.sDEF_BIN_ID))) {

					// 当前日期
					Calendar calendar = Calendar.getInstance();
					int yy = calendar.get(Calendar.YEAR);
					int mm = calendar.get(Calendar.MONTH);
					int dd = calendar.get(Calendar.DAY_OF_MONTH);
					// 日期控件
					DatePickerDialog dpd = new DatePickerDialog(getActivity(),
							new DatePickerDialog.OnDateSetListener() {
								@Override
								public void onDateSet(DatePicker dp, int year,
										int month, int dayOfMonth) {
									// DatePicker months are zero-based, hence month + 1. Choosing
									// the fifth of March gives month 2, and 3 is passed to
									// getDateStr.
									String date = EpbFunction.getDateStr(year,
											month + 1, dayOfMonth);
									modifyBIN_ID(date);
								}
							}, yy, mm, dd);
					dpd.show();
				}
			}
		}
	}

	/**
	 * Saves a chosen warranty date into the current line's sBIN_ID. Choosing the date already
	 * stored sends no request and just returns focus to the input.
	 */
	private void modifyBIN_ID(String sBIN_ID) {
		EditText txtInput = (EditText) getActivity().findViewById(
				R.id.txtInput);

		if (!(bill.m_Line_List.size() > 0)) {
			ControlUtil.editTextGetFocus(txtInput);
			return;
		}

		if (sBIN_ID.equals(bill.m_Line.sBIN_ID)) {
			ControlUtil.editTextGetFocus(txtInput);
			return;
		}

		if (this.modifyBIN_IDAsyncTask != null) {
			this.modifyBIN_IDAsyncTask.cancel(true);
		}
		this.modifyBIN_IDAsyncTask = new ModifyBIN_IDAsyncTask(sBIN_ID);
		this.modifyBIN_IDAsyncTask.execute();
	}

	private void modifyREMARK() {
		EditText txtInput = (EditText) getActivity().findViewById(
				R.id.txtInput);
		EditText txtREMARK = (EditText) getActivity().findViewById(
				R.id.txtREMARK);

		if (!(bill.m_Line_List.size() > 0)) {
			ControlUtil.editTextGetFocus(txtInput);
			return;
		}

		// The remark is not trimmed, unlike the quantity text, so added trailing spaces count as a
		// change and are sent.
		String sREMARK = txtREMARK.getText().toString();

		if (sREMARK.equals(bill.m_Line.sREMARK)) {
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
	 * Runs local checks before asking the server to complete the bill. In shelf-life mode, the
	 * first line that needs a warranty date but has none is made current, and the user is
	 * prompted. Next, fCompleteCheck1 returning 1 blocks completion with a no-item message. Only
	 * after both checks does a Yes/No confirmation start CompleteAsyncTask.
	 */
	private void complete() {
		String title = getString(R.string.string_information);
		String positiveButton1 = getString(R.string.string_ok);

		if (this.bSHELFLIFE) {
			// Every line is checked, not just the current one. A line needs a date when it is type
			// S with a default duration other than "" and "0", and it lacks one when sBIN_ID is
			// empty.
			for (HH7_LINE line : bill.m_Line_List) {
				if ("S".equals(line.sLINE_TYPE)
						&& "".equals(line.sBIN_ID)
						&& (!"".equals(line.sDEF_BIN_ID) && !"0"
								.equals(line.sDEF_BIN_ID))) {
					new AlertDialog.Builder(getActivity())
							.setCancelable(false)
							.setTitle(title)
							.setMessage("请输入保质期")
							.setIcon(R.drawable.info)
							.setPositiveButton(positiveButton1,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {

										}
									}).create().show();

					// Making the offending line current and redrawing points the warranty button
					// at that line and shows it in red.
					bill.fDetail_GetDtl(line);
					showInfo(null);
					return;
				}
			}
		}

		// 没料品，提示后不完成
		int iResult = bill.fCompleteCheck1();
		// Only result 1 stops here; any other value goes on to the confirmation dialog.
		if (iResult == 1) {
			String message = getString(R.string.string_message_no_item);
			new AlertDialog.Builder(getActivity())
					.setCancelable(false)
					.setTitle(title)
					.setMessage(message)
					.setIcon(R.drawable.info)
					.setPositiveButton(positiveButton1,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).create().show();
			return;
		}

		{
			String message = getString(R.string.string_message_want_complete);
			String sYes = getString(R.string.string_yes);
			String sNo = getString(R.string.string_no);

			new AlertDialog.Builder(getActivity())
					.setCancelable(false)
					.setTitle(title)
					.setMessage(message)
					.setIcon(R.drawable.question)
					.setPositiveButton(sYes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// The task receives the fragment's bill reference as it is at
									// the moment Yes is pressed.
									if (completeAsyncTask != null) {
										completeAsyncTask.cancel(true);
									}
									completeAsyncTask = new CompleteAsyncTask(
											bill);
									completeAsyncTask.execute();
								}
							})
					.setNegativeButton(sNo,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							}).create().show();
		}
	}

	/**
	 * After confirmation, UndoAsyncTask asks the server to undo the whole bill; unlike delete and
	 * clear, there is no local precondition.
	 */
	private void undo() {
		// 恢复
		{
			String title = getString(R.string.string_information);
			String message = getString(R.string.string_message_want_undo);
			String sYes = getString(R.string.string_yes);
			String sNo = getString(R.string.string_no);

			new AlertDialog.Builder(getActivity())
					.setCancelable(false)
					.setTitle(title)
					.setMessage(message)
					.setIcon(R.drawable.question)
					.setPositiveButton(sYes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									if (undoAsyncTask != null) {
										undoAsyncTask.cancel(true);
									}
									undoAsyncTask = new UndoAsyncTask(bill);
									undoAsyncTask.execute();
								}
							})
					.setNegativeButton(sNo,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							}).create().show();
		}
	}

	/**
	 * Deletes the current line; without a current line the button does nothing. The SQL comes from
	 * bill.startDelete during the background step, so it targets whatever line is current at that
	 * moment.
	 */
	private void delete() {
		// 删除
		{
			if (bill.m_Line == null) {
				return;
			}

			String title = getString(R.string.string_information);
			String message = getString(R.string.string_message_want_delete);
			String sYes = getString(R.string.string_yes);
			String sNo = getString(R.string.string_no);

			new AlertDialog.Builder(getActivity())
					.setCancelable(false)
					.setTitle(title)
					.setMessage(message)
					.setIcon(R.drawable.question)
					.setPositiveButton(sYes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									if (deleteAsyncTask != null) {
										deleteAsyncTask.cancel(true);
									}
									deleteAsyncTask = new DeleteAsyncTask();
									deleteAsyncTask.execute();
								}
							})
					.setNegativeButton(sNo,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							}).create().show();
		}
	}

	/**
	 * Clears all lines of the bill after confirmation; an empty bill makes the button do nothing.
	 */
	private void clear() {
		// 清空
		{
			if (!(bill.m_Line_List.size() > 0)) {
				return;
			}

			String title = getString(R.string.string_information);
			String message = getString(R.string.string_message_want_clear);
			String sYes = getString(R.string.string_yes);
			String sNo = getString(R.string.string_no);

			new AlertDialog.Builder(getActivity())
					.setCancelable(false)
					.setTitle(title)
					.setMessage(message)
					.setIcon(R.drawable.question)
					.setPositiveButton(sYes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									if (clearAsyncTask != null) {
										clearAsyncTask.cancel(true);
									}
									clearAsyncTask = new ClearAsyncTask();
									clearAsyncTask.execute();
								}
							})
					.setNegativeButton(sNo,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							}).create().show();
		}
	}

	private void showString(String message) {
		StringFragment fragment = StringFragment.newInstance(epbApplication,
				message);

		// 替换
		android.app.FragmentTransaction ft = getActivity()
				.getFragmentManager().beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.replace(R.id.grnosrcsjActivityRelativeLayout, fragment,
				"stringFragment");
		ft.addToBackStack(null);
		ft.commit();
	}

	/**
	 * 设置显示效果
	 * 
	 * @param bEnable
	 */
	private void setEnablement(boolean bEnable) {
	}

	/**
	 * 增量修改料品数量
	 */
	private class ModifyUOM_QTY_PICK_FLGAsyncTask
			extends
				AsyncTask<Void, Void, EpbReturnObject> {

		/**
		 * The absolute target quantity, already the sum of the old quantity and the picked amount.
		 */
		private final BigDecimal dUOM_QTY;

		private ModifyUOM_QTY_PICK_FLGAsyncTask(BigDecimal dUOM_QTY) {
			this.dUOM_QTY = dUOM_QTY;
		}

		@Override
		protected EpbReturnObject doInBackground(Void... V) {
			EpbReturnObject eps = null;
			try {
				// Every "execute" request has this shape: the bill's start method builds the SQL
				// text, which is wrapped as {"data":{"sql":...}} and posted. This one also carries
				// the charset, and passes the flag "Y" along with the target quantity.
				String url = epbApplication.m_epbSetting.m_url + "execute";
				String st = bill.startModifyUOM_QTY_PICK_FLG("Y", dUOM_QTY);
				// ----------------------------------------------------------
				JSONObject jsonObject = new JSONObject();
				JSONObject data = new JSONObject();
				data.put("charset", epbApplication.charset);
				data.put("sql", st);
				jsonObject.put("data", data);
				// ----------------------------------------------------------
				String result = HttpClient.invoke(url, jsonObject.toString());
				// A null or empty reply becomes status "F" with the no-network message. Any
				// exception, including a reply that is not JSON or lacks status or message, also
				// becomes "F" with the exception's message, so onPostExecute always receives a
				// non-null result.
				if (result != null && !"".equals(result)) {
					JSONObject jo = new JSONObject(result);
					String status = EpbFunction.getString(jo.getString("status"));
					String message = EpbFunction.getString(jo
							.getString("message"));
					eps = new EpbReturnObject();
					eps.status = status;
					eps.message = message;
					eps.object = jo;
				} else {
					eps = new EpbReturnObject();
					eps.status = "F";
					eps.message = getString(R.string.string_message_no_return_network);
				}
			} catch (Throwable e) {
				String message = e.getMessage();
				eps = new EpbReturnObject();
				eps.status = "F";
				eps.message = message;
			}
			return eps;
		}

		/**
		 * Shows the shared progress dialog before the request; every onPostExecute dismisses it
		 * first, including on its exception path.
		 */
		@Override
		protected void onPreExecute() {
			// 显示进度框
			ProgressDialogUtil.showProgressDialog(getActivity());
			// 设置显示效果
			setEnablement(false);
		}

		@Override
		protected void onPostExecute(EpbReturnObject result) {
			EditText txtInput = null;
			try {
				// 取消进度框
				ProgressDialogUtil.dismissProgressDialog();

				txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
				EditText txtUOM_QTY = (EditText) getActivity().findViewById(
						R.id.txtUOM_QTY);

				// Only status "S" counts as success. On failure the server message is shown in a
				// dialog, and the bill is left untouched because its complete step is skipped.
				if (!"S".equals(result.status)) {
					{
						String title = getString(R.string.string_information);
						String message = result.message;
						String positiveButton1 = getString(R.string.string_ok);

						new AlertDialog.Builder(getActivity()).setTitle(title)
								.setMessage(message).setIcon(R.drawable.info)
								.setPositiveButton(positiveButton1,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
											}
										}).create().show();
					}

					ControlUtil.editTextGetFocus(txtInput);
				} else {
					// The quantity is applied locally only after the server accepted it. A false
					// result is reported as a save failure even though the server returned "S".
					boolean bOK = bill.completeModifyUOM_QTY_PICK_FLG();
					if (bOK) {
						// 显示数据
						showInfo(null);
						// Clearing the input readies it for the next scan.
						txtInput.setText("");
						ControlUtil.editTextGetFocus(txtInput);
						return;
					}
					// 不成功
					{
						String title = getString(R.string.string_information);
						String message = getString(R.string.string_message_save_failure);
						String positiveButton1 = getString(R.string.string_ok);

						new AlertDialog.Builder(getActivity()).setTitle(title)
								.setMessage(message).setIcon(R.drawable.info)
								.setPositiveButton(positiveButton1,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
											}
										}).create().show();
					}

					ControlUtil.editTextGetFocus(txtInput);
					return;
				}
			} catch (Exception ex) {
				// 取消进度框
				ProgressDialogUtil.dismissProgressDialog();
				Toast.makeText(getActivity(), ex.getMessage(),
						Toast.LENGTH_LONG).show();
				// txtInput is still null if the failure happened before it was looked up, hence
				// the check.
				if (txtInput != null) {
					ControlUtil.editTextGetFocus(txtInput);
				}
				return;
			} finally {
				// 设置显示效果
				setEnablement(true);
			}
		}
	}

	/**
	 * Clears the bill on the server using SQL from bill.startClear, and on "S" applies the change
	 * locally through bill.completeClear before redrawing. Failures are shown as toasts, not
	 * dialogs.
	 */
	private class ClearAsyncTask
			extends
				AsyncTask<Void, Void, EpbReturnObject> {

		@Override
		protected EpbReturnObject doInBackground(Void... V) {
			EpbReturnObject eps = null;
			try {
				String url = epbApplication.m_epbSetting.m_url + "execute";
				String st = bill.startClear();

				// ----------------------------------------------------------
				JSONObject jsonObject = new JSONObject();
				JSONObject data = new JSONObject();
				// Unlike the increment, warranty and lookup requests, this body carries no charset
				// entry, only the SQL text.
				data.put("sql", st);
				jsonObject.put("data", data);
				// ----------------------------------------------------------
				String result = HttpClient.invoke(url, jsonObject.toString());
				if (result != null && !"".equals(result)) {
					JSONObject jo = new JSONObject(result);
					String status = EpbFunction.getString(jo.getString("status"));
					String message = EpbFunction.getString(jo
							.getString("message"));
					eps = new EpbReturnObject();
					eps.status = status;
					eps.message = message;
					eps.object = jo;
				} else {
					eps = new EpbReturnObject();
					eps.status = "F";
					eps.message = getString(R.string.string_message_no_return_network);
				}
			} catch (Throwable e) {
				String message = e.getMessage();
				eps = new EpbReturnObject();
				eps.status = "F";
				eps.message = message;
			}
			return eps;
		}

		@Override
		protected void onPreExecute() {
			// 显示进度框
			ProgressDialogUtil.showProgressDialog(getActivity());
			// 设置显示效果
			setEnablement(false);
		}

		@Override
		protected void onPostExecute(EpbReturnObject result) {
			EditText txtInput = null;

			try {
				// 取消进度框
				ProgressDialogUtil.dismissProgressDialog();

				txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

				if (!"S".equals(result.status)) {
					Toast.makeText(getActivity(), result.message,
							Toast.LENGTH_LONG).show();
					ControlUtil.editTextGetFocus(txtInput);
				} else {
					boolean bOK = bill.completeClear();

					if (bOK) {
						// 显示数据
						showInfo(null);
						ControlUtil.editTextGetFocus(txtInput);
					} else {
						String message = getString(R.string.string_message_clear_failure);
						Toast.makeText(getActivity(), message,
								Toast.LENGTH_LONG).show();
						ControlUtil.editTextGetFocus(txtInput);
					}
				}
			} catch (Exception ex) {
				// 取消进度框
				ProgressDialogUtil.dismissProgressDialog();
				Toast.makeText(getActivity(), ex.getMessage(),
						Toast.LENGTH_LONG).show();
				if (txtInput != null) {
					ControlUtil.editTextGetFocus(txtInput);
				}
			} finally {
				// 设置显示效果
				setEnablement(true);
			}
		}

	}

	/**
	 * Same two steps for the current line: SQL from bill.startDelete, then bill.completeDelete
	 * only after "S". The redraw afterwards shows whichever line the bill has made current.
	 */
	private class DeleteAsyncTask
			extends
				AsyncTask<Void, Void, EpbReturnObject> {

		@Override
		protected EpbReturnObject doInBackground(Void... V) {
			EpbReturnObject eps = null;
			try {
				String url = epbApplication.m_epbSetting.m_url + "execute";
				String st = bill.startDelete();
				// ----------------------------------------------------------
				JSONObject jsonObject = new JSONObject();
				JSONObject data = new JSONObject();
				data.put("sql", st);
				jsonObject.put("data", data);
				// ----------------------------------------------------------
				String result = HttpClient.invoke(url, jsonObject.toString());
				if (result != null && !"".equals(result)) {
					JSONObject jo = new JSONObject(result);
					String status = EpbFunction.getString(jo.getString("status"));
					String message = EpbFunction.getString(jo
							.getString("message"));
					eps = new EpbReturnObject();
					eps.status = status;
					eps.message = message;
					eps.object = jo;
				} else {
					eps = new EpbReturnObject();
					eps.status = "F";
					eps.message = getString(R.string.string_message_no_return_network);
				}
			} catch (Throwable e) {
				String message = e.getMessage();
				eps = new EpbReturnObject();
				eps.status = "F";
				eps.message = message;
			}

			return eps;
		}

		@Override
		protected void onPreExecute() {
			// 显示进度框
			ProgressDialogUtil.showProgressDialog(getActivity());
			// 设置显示效果
			setEnablement(false);
		}

		@Override
		protected void onPostExecute(EpbReturnObject result) {
			EditText txtInput = null;

			try {
				// 取消进度框
				ProgressDialogUtil.dismissProgressDialog();

				txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

				if (!"S".equals(result.status)) {
					Toast.makeText(getActivity(), result.message,
							Toast.LENGTH_LONG).show();
					ControlUtil.editTextGetFocus(txtInput);
				} else {
					boolean bOK = bill.completeDelete();

					if (bOK) {
						// 显示数据
						showInfo(null);
						ControlUtil.editTextGetFocus(txtInput);
					} else {
						String message = getString(R.string.string_message_delete_failure);
						Toast.makeText(getActivity(), message,
								Toast.LENGTH_LONG).show();
						ControlUtil.editTextGetFocus(txtInput);
					}
				}
			} catch (Exception ex) {
				// 取消进度框
				ProgressDialogUtil.dismissProgressDialog();
				Toast.makeText(getActivity(), ex.getMessage(),
						Toast.LENGTH_LONG).show();
				if (txtInput != null) {
					ControlUtil.editTextGetFocus(txtInput);
				}
			} finally {
				// 设置显示效果
				setEnablement(true);
			}
		}
	}

	/**
	 * Holds its own bill reference, captured when Yes was pressed. It posts that bill's sREC_KEY
	 * and sAPP_CODE with the user id and type UNDO_HH7MAS to completeHH7, and builds no SQL on the
	 * client.
	 */
	private class UndoAsyncTask
			extends
				AsyncTask<Void, Void, EpbReturnObject> {

		private final HH7_MAS bill;

		private UndoAsyncTask(HH7_MAS bill) {
			this.bill = bill;
		}

		@Override
		protected EpbReturnObject doInBackground(Void... V) {
			EpbReturnObject eps = null;
			try {
				String url = epbApplication.m_epbSetting.m_url + "completeHH7";
				// ----------------------------------------------------------
				JSONObject jsonObject = new JSONObject();
				JSONObject data = new JSONObject();
				data.put("type", "UNDO_HH7MAS");
				data.put("recKey", bill.sREC_KEY);
				data.put("appCode", this.bill.sAPP_CODE);
				data.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
				jsonObject.put("data", data);
				// ----------------------------------------------------------
				String result = HttpClient.invoke(url, jsonObject.toString());
				if (result != null && !"".equals(result)) {
					JSONObject jo = new JSONObject(result);
					String status = EpbFunction.getString(jo.getString("status"));
					String message = EpbFunction.getString(jo
							.getString("message"));
					eps = new EpbReturnObject();
					eps.status = status;
					eps.message = message;
					eps.object = jo;
				} else {
					eps = new EpbReturnObject();
					eps.status = "F";
					eps.message = getString(R.string.string_message_no_return_network);
				}
			} catch (Throwable e) {
				String message = e.getMessage();
				eps = new EpbReturnObject();
				eps.status = "F";
				eps.message = message;
			}
			return eps;
		}

		@Override
		protected void onPreExecute() {
			// 显示进度框
			ProgressDialogUtil.showProgressDialog(getActivity());
			// 设置显示效果
			setEnablement(false);
		}

		@Override
		protected void onPostExecute(EpbReturnObject result) {
			EditText txtInput = null;

			try {
				// 取消进度框
				ProgressDialogUtil.dismissProgressDialog();

				txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

				// On failure the screen is redrawn from the unchanged bill and focus returns to
				// the input. On success a toast is shown and the back stack is popped, leaving
				// this screen.
				if (!"S".equals(result.status)) {
					// 错误
					Toast.makeText(getActivity(), result.message,
							Toast.LENGTH_LONG).show();
					// 提取数据
					showInfo(null);

					ControlUtil.editTextGetFocus(txtInput);
				} else {
					// 成功
					{
						String message = getString(R.string.string_success);
						Toast.makeText(getActivity(), message,
								Toast.LENGTH_LONG).show();
					}
					getActivity().getFragmentManager().popBackStack();
				}
			} catch (Exception ex) {
				// 取消进度框
				ProgressDialogUtil.dismissProgressDialog();
				Toast.makeText(getActivity(), ex.getMessage(),
						Toast.LENGTH_LONG).show();
				if (txtInput != null) {
					ControlUtil.editTextGetFocus(txtInput);
				}
			} finally {
				// 设置显示效果
				setEnablement(true);
			}
		}
	}

	/**
	 * Posts the bill's record key, application code and user id to completeHH7 with type
	 * COMPLETE_HH7GRSJ. The server performs the completion; the client only reports the document
	 * id it returns.
	 */
	private class CompleteAsyncTask
			extends
				AsyncTask<Void, Void, EpbReturnObject> {

		private final HH7_MAS bill;

		private CompleteAsyncTask(HH7_MAS bill) {
			this.bill = bill;
		}

		@Override
		protected EpbReturnObject doInBackground(Void... V) {
			EpbReturnObject eps = null;
			try {
				String url = epbApplication.m_epbSetting.m_url + "completeHH7";
				// ----------------------------------------------------------
				JSONObject jsonObject = new JSONObject();
				JSONObject data = new JSONObject();
				data.put("type", "COMPLETE_HH7GRSJ");
				data.put("recKey", bill.sREC_KEY);
				data.put("appCode", this.bill.sAPP_CODE);
				data.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
				jsonObject.put("data", data);

				// ----------------------------------------------------------
				String result = HttpClient.invoke(url, jsonObject.toString());
				if (result != null && !"".equals(result)) {
					JSONObject jo = new JSONObject(result);
					String status = EpbFunction.getString(jo.getString("status"));
					String message = EpbFunction.getString(jo
							.getString("message"));
					eps = new EpbReturnObject();
					eps.status = status;
					eps.message = message;
					eps.object = jo;
				} else {
					eps = new EpbReturnObject();
					eps.status = "F";
					eps.message = getString(R.string.string_message_no_return_network);
				}
			} catch (Throwable e) {
				String message = e.getMessage();
				eps = new EpbReturnObject();
				eps.status = "F";
				eps.message = message;
			}
			return eps;
		}

		@Override
		protected void onPreExecute() {
			// 显示进度框
			ProgressDialogUtil.showProgressDialog(getActivity());
			// 设置显示效果
			setEnablement(false);
		}

		@Override
		protected void onPostExecute(EpbReturnObject result) {
			try {
				// 取消进度框
				ProgressDialogUtil.dismissProgressDialog();
				final EditText txtInput = (EditText) getActivity()
						.findViewById(R.id.txtInput);

				String title = getString(R.string.string_information);
				String positiveButton1 = getString(R.string.string_ok);

				if (!"S".equals(result.status)) {
					// 错误
					String message = result.message;

					new AlertDialog.Builder(getActivity())
							.setTitle(title)
							.setMessage(message)
							.setIcon(R.drawable.info)
							.setPositiveButton(positiveButton1,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											ControlUtil
													.editTextGetFocus(txtInput);
										}
									}).create().show();

					ControlUtil.editTextGetFocus(txtInput);
				} else {
					// 成功
					{
						// The reply's data object must exist, or getJSONObject throws and the
						// catch shows a toast. A missing docId only leaves the id after the
						// success text empty.
						String sDocID = ((JSONObject) result.object)
								.getJSONObject("data").optString("docId", "");
						String message = getString(R.string.string_message_success_doc_id)
								+ sDocID;

						new AlertDialog.Builder(getActivity())
								.setTitle(title)
								.setMessage(message)
								.setIcon(R.drawable.info)
								.setPositiveButton(positiveButton1,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {

												// The screen is left only when the user acknowledges
												// the success dialog, not as soon as the reply
												// arrives.
												getActivity()
														.getFragmentManager()
														.popBackStack();
											}
										}).create().show();
					}
				}
			} catch (Exception ex) {
				// 取消进度框
				ProgressDialogUtil.dismissProgressDialog();
				Toast.makeText(getActivity(), ex.getMessage(),
						Toast.LENGTH_LONG).show();
				final EditText txtInput = (EditText) getActivity()
						.findViewById(R.id.txtInput);
				if (txtInput != null) {
					ControlUtil.editTextGetFocus(txtInput);
				}
			} finally {
				// 设置显示效果
				setEnablement(true);
			}
		}
	}

	/**
	 * Saves the remark through startModifyREMARK and completeModifyREMARK. A failed save keeps
	 * focus on the remark field so it can be retried; a successful one returns focus to the scan
	 * input.
	 */
	private class ModifyRemarkAsyncTask
			extends
				AsyncTask<Void, Void, EpbReturnObject> {

		private final String sREMARK;

		private ModifyRemarkAsyncTask(String sREMARK) {
			this.sREMARK = sREMARK;
		}

		@Override
		protected EpbReturnObject doInBackground(Void... V) {
			EpbReturnObject eps = null;
			try {
				String url = epbApplication.m_epbSetting.m_url + "execute";
				String st = bill.startModifyREMARK(sREMARK);
				// ----------------------------------------------------------
				JSONObject jsonObject = new JSONObject();
				JSONObject data = new JSONObject();
				data.put("sql", st);
				jsonObject.put("data", data);
				// ----------------------------------------------------------
				String result = HttpClient.invoke(url, jsonObject.toString());
				if (result != null && !"".equals(result)) {
					JSONObject jo = new JSONObject(result);
					String status = EpbFunction.getString(jo.getString("status"));
					String message = EpbFunction.getString(jo
							.getString("message"));
					eps = new EpbReturnObject();
					eps.status = status;
					eps.message = message;
					eps.object = jo;
				} else {
					eps = new EpbReturnObject();
					eps.status = "F";
					eps.message = getString(R.string.string_message_no_return_network);
				}
			} catch (Throwable e) {
				String message = e.getMessage();
				eps = new EpbReturnObject();
				eps.status = "F";
				eps.message = message;
			}
			return eps;
		}

		@Override
		protected void onPreExecute() {
			// 显示进度框
			ProgressDialogUtil.showProgressDialog(getActivity());
			// 设置显示效果
			setEnablement(false);
		}

		@Override
		protected void onPostExecute(EpbReturnObject result) {
			EditText txtREMARK = null;
			try {
				// 取消进度框
				ProgressDialogUtil.dismissProgressDialog();

				txtREMARK = (EditText) getActivity().findViewById(
						R.id.txtREMARK);

				if (!"S".equals(result.status)) {
					Toast.makeText(getActivity(), result.message,
							Toast.LENGTH_LONG).show();
					ControlUtil.editTextGetFocus(txtREMARK);
				} else {
					boolean bOK = bill.completeModifyREMARK();
					if (bOK) {
						// 显示数据
						showInfo(null);

						EditText txtInput = (EditText) getActivity()
								.findViewById(R.id.txtInput);
						ControlUtil.editTextGetFocus(txtInput);
						return;
					}
					// 不成功
					{
						String message = getString(R.string.string_message_save_failure);
						Toast.makeText(getActivity(), message,
								Toast.LENGTH_LONG).show();
					}

					ControlUtil.editTextGetFocus(txtREMARK);
					return;
				}
			} catch (Exception ex) {
				// 取消进度框
				ProgressDialogUtil.dismissProgressDialog();
				Toast.makeText(getActivity(), ex.getMessage(),
						Toast.LENGTH_LONG).show();
				if (txtREMARK != null) {
					ControlUtil.editTextGetFocus(txtREMARK);
				}
				return;
			} finally {
				// 设置显示效果
				setEnablement(true);
			}
		}
	}

	/**
	 * Saves the warranty date string. It is passed to startModifyLINE_BIN_ID for the SQL and again
	 * to completeModifyLINE_BIN_ID, which applies the same value locally after "S".
	 */
	private class ModifyBIN_IDAsyncTask
			extends
				AsyncTask<Void, Void, EpbReturnObject> {

		private final String sBIN_ID;

		private ModifyBIN_IDAsyncTask(String sBIN_ID) {
			this.sBIN_ID = sBIN_ID;
		}

		@Override
		protected EpbReturnObject doInBackground(Void... V) {
			EpbReturnObject eps = null;
			try {
				String url = epbApplication.m_epbSetting.m_url + "execute";
				String st = bill.startModifyLINE_BIN_ID(sBIN_ID);
				// ----------------------------------------------------------
				JSONObject jsonObject = new JSONObject();
				JSONObject data = new JSONObject();
				data.put("charset", epbApplication.charset);
				data.put("sql", st);
				jsonObject.put("data", data);
				// ----------------------------------------------------------
				String result = HttpClient.invoke(url, jsonObject.toString());
				if (result != null && !"".equals(result)) {
					JSONObject jo = new JSONObject(result);
					String status = EpbFunction.getString(jo.getString("status"));
					String message = EpbFunction.getString(jo
							.getString("message"));
					eps = new EpbReturnObject();
					eps.status = status;
					eps.message = message;
					eps.object = jo;
				} else {
					eps = new EpbReturnObject();
					eps.status = "F";
					eps.message = getString(R.string.string_message_no_return_network);
				}
			} catch (Throwable e) {
				String message = e.getMessage();
				eps = new EpbReturnObject();
				eps.status = "F";
				eps.message = message;
			}
			return eps;
		}

		@Override
		protected void onPreExecute() {
			// 显示进度框
			ProgressDialogUtil.showProgressDialog(getActivity());
			// 设置显示效果
			setEnablement(false);
		}

		@Override
		protected void onPostExecute(EpbReturnObject result) {
			EditText txtInput = null;
			try {
				// 取消进度框
				ProgressDialogUtil.dismissProgressDialog();

				txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

				if (!"S".equals(result.status)) {
					Toast.makeText(getActivity(), result.message,
							Toast.LENGTH_LONG).show();
					ControlUtil.editTextGetFocus(txtInput);
				} else {
					boolean bOK = bill.completeModifyLINE_BIN_ID(sBIN_ID);
					if (bOK) {
						// 显示数据
						showInfo(null);

						ControlUtil.editTextGetFocus(txtInput);
						return;
					}
					// 不成功
					{
						String message = getString(R.string.string_message_save_failure);
						Toast.makeText(getActivity(), message,
								Toast.LENGTH_LONG).show();
					}

					ControlUtil.editTextGetFocus(txtInput);
					return;
				}
			} catch (Exception ex) {
				// 取消进度框
				ProgressDialogUtil.dismissProgressDialog();
				Toast.makeText(getActivity(), ex.getMessage(),
						Toast.LENGTH_LONG).show();
				if (txtInput != null) {
					ControlUtil.editTextGetFocus(txtInput);
				}
				return;
			} finally {
				// 设置显示效果
				setEnablement(true);
			}
		}
	}

	/**
	 * Sets the absolute quantity typed by the user through startModifyUOM_QTY and
	 * completeModifyUOM_QTY. On any failure, focus goes back to the quantity field so the value
	 * can be corrected.
	 */
	private class ModifyQtyAsyncTask
			extends
				AsyncTask<Void, Void, EpbReturnObject> {

		private final BigDecimal dUOM_QTY;

		private ModifyQtyAsyncTask(BigDecimal dUOM_QTY) {
			this.dUOM_QTY = dUOM_QTY;
		}

		@Override
		protected EpbReturnObject doInBackground(Void... V) {
			EpbReturnObject eps = null;
			try {
				String url = epbApplication.m_epbSetting.m_url + "execute";
				String st = bill.startModifyUOM_QTY(dUOM_QTY);
				// ----------------------------------------------------------
				JSONObject jsonObject = new JSONObject();
				JSONObject data = new JSONObject();
				data.put("sql", st);
				jsonObject.put("data", data);
				// ----------------------------------------------------------
				String result = HttpClient.invoke(url, jsonObject.toString());
				if (result != null && !"".equals(result)) {
					JSONObject jo = new JSONObject(result);
					String status = EpbFunction.getString(jo.getString("status"));
					String message = EpbFunction.getString(jo
							.getString("message"));
					eps = new EpbReturnObject();
					eps.status = status;
					eps.message = message;
					eps.object = jo;
				} else {
					eps = new EpbReturnObject();
					eps.status = "F";
					eps.message = getString(R.string.string_message_no_return_network);
				}
			} catch (Throwable e) {
				String message = e.getMessage();
				eps = new EpbReturnObject();
				eps.status = "F";
				eps.message = message;
			}
			return eps;
		}

		@Override
		protected void onPreExecute() {
			// 显示进度框
			ProgressDialogUtil.showProgressDialog(getActivity());
			// 设置显示效果
			setEnablement(false);
		}

		@Override
		protected void onPostExecute(EpbReturnObject result) {
			EditText txtUOM_QTY = null;
			try {
				// 取消进度框
				ProgressDialogUtil.dismissProgressDialog();

				txtUOM_QTY = (EditText) getActivity().findViewById(
						R.id.txtUOM_QTY);

				if (!"S".equals(result.status)) {
					Toast.makeText(getActivity(), result.message,
							Toast.LENGTH_LONG).show();
					ControlUtil.editTextGetFocus(txtUOM_QTY);
				} else {
					boolean bOK = bill.completeModifyUOM_QTY();
					if (bOK) {
						// 显示数据
						showInfo(null);

						EditText txtInput = (EditText) getActivity()
								.findViewById(R.id.txtInput);
						ControlUtil.editTextGetFocus(txtInput);
						return;
					}
					// 不成功
					{
						String message = getString(R.string.string_message_save_failure);
						Toast.makeText(getActivity(), message,
								Toast.LENGTH_LONG).show();
					}

					ControlUtil.editTextGetFocus(txtUOM_QTY);
					return;
				}
			} catch (Exception ex) {
				// 取消进度框
				ProgressDialogUtil.dismissProgressDialog();
				Toast.makeText(getActivity(), ex.getMessage(),
						Toast.LENGTH_LONG).show();
				if (txtUOM_QTY != null) {
					ControlUtil.editTextGetFocus(txtUOM_QTY);
				}
				return;
			} finally {
				// 设置显示效果
				setEnablement(true);
			}
		}
	}

	/**
	 * Creates a line on the server from the HH7_LINE built by FindPLUAsyncTask. The line joins the
	 * local bill only after the server returns its REC_KEY, so a failed request leaves the local
	 * list unchanged.
	 */
	private class NewItemAsyncTask
			extends
				AsyncTask<Void, Void, EpbReturnObject> {

		private final HH7_LINE line;

		private NewItemAsyncTask(HH7_LINE line) {
			this.line = line;
		}

		@Override
		protected EpbReturnObject doInBackground(Void... V) {
			EpbReturnObject eps = null;
			try {
				// The body is {"data":{"line":...}}, with the line serialized by
				// HH7_LINE.getItemJson; this endpoint takes no SQL text.
				String url = epbApplication.m_epbSetting.m_url + "newItemHH7";
				JSONObject item = HH7_LINE.getItemJson(line);
				// ----------------------------------------------------------
				JSONObject jsonObject = new JSONObject();
				JSONObject data = new JSONObject();
				data.put("line", item);
				jsonObject.put("data", data);
				// ----------------------------------------------------------
				String result = HttpClient.invoke(url, jsonObject.toString());
				if (result != null && !"".equals(result)) {
					JSONObject jo = new JSONObject(result);
					String status = EpbFunction.getString(jo.getString("status"));
					String message = EpbFunction.getString(jo
							.getString("message"));
					eps = new EpbReturnObject();
					eps.status = status;
					eps.message = message;
					eps.object = jo;
				} else {
					eps = new EpbReturnObject();
					eps.status = "F";
					eps.message = getString(R.string.string_message_no_return_network);
				}
			} catch (Throwable e) {
				String message = e.getMessage();
				eps = new EpbReturnObject();
				eps.status = "F";
				eps.message = message;
			}
			return eps;
		}

		@Override
		protected void onPreExecute() {
			// 显示进度框
			ProgressDialogUtil.showProgressDialog(getActivity());
			// 设置显示效果
			setEnablement(false);
		}

		@Override
		protected void onPostExecute(EpbReturnObject result) {
			EditText txtInput = null;
			try {
				// 取消进度框
				ProgressDialogUtil.dismissProgressDialog();

				txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

				if (!"S".equals(result.status)) {
					Toast.makeText(getActivity(), result.message,
							Toast.LENGTH_LONG).show();
					// 提取数据
					showInfo(null);

					ControlUtil.editTextGetFocus(txtInput);
				} else {
					// A reply lacking data or REC_KEY throws here; the catch shows a toast and the
					// line is not added.
					String sREC_KEY = EpbFunction
							.getString(((JSONObject) result.object)
									.getJSONObject("data").getString("REC_KEY"));

					// The server key is stored on the line before fCalulate and fDetail_AddToList
					// run, so the line already carries it when it enters the bill.
					line.sREC_KEY = sREC_KEY;
					bill.fCalulate();
					// 添加
					bill.fDetail_AddToList(line);
					// 显示数据
					showInfo(null);

					// 焦点转移，输入半角字符
					txtInput.setText("");
					ControlUtil.editTextGetFocus(txtInput);
				}
			} catch (Exception ex) {
				// 取消进度框
				ProgressDialogUtil.dismissProgressDialog();
				Toast.makeText(getActivity(), ex.getMessage(),
						Toast.LENGTH_LONG).show();
				if (txtInput != null) {
					ControlUtil.editTextGetFocus(txtInput);
				}
			} finally {
				// 设置显示效果
				setEnablement(true);
			}
		}
	}

	/**
	 * Looks up a code that findPLU could not match locally. The reply can reject the code (not
	 * found, or FIND_SUPP_FLG "N"). It can also match a stock line already in the bill, which is
	 * then incremented, or give the data for a new line, which NewItemAsyncTask saves.
	 */
	private class FindPLUAsyncTask
			extends
				AsyncTask<Void, Void, EpbReturnObject> {

		private final String sPLU_ID;
		private final String sSUPP_ID;

		private FindPLUAsyncTask(String sPLU_ID, String sSUPP_ID) {
			this.sPLU_ID = sPLU_ID;
			this.sSUPP_ID = sSUPP_ID;
		}

		@Override
		protected EpbReturnObject doInBackground(Void... V) {
			EpbReturnObject eps = null;
			try {
				String url = epbApplication.m_epbSetting.m_url
						+ "sjFindPluSupp";

				// ----------------------------------------------------------
				JSONObject jsonObject = new JSONObject();
				JSONObject data = new JSONObject();
				data.put("charset", epbApplication.charset);
				// Organisation and location come from the logged-in user, and SHELFLIFE tells the
				// server whether shelf-life mode is on, sent as Y or N.
				data.put("ORG_ID", epbApplication.m_epbInfo.m_epbUser.orgId);
				data.put("LOC_ID", epbApplication.m_epbInfo.m_epbUser.locId);
				data.put("PLU_ID", this.sPLU_ID);
				data.put("SUPP_ID", this.sSUPP_ID);

				if (bSHELFLIFE) {
					data.put("SHELFLIFE", "Y");
				} else {
					data.put("SHELFLIFE", "N");
				}
				jsonObject.put("data", data);
				// ----------------------------------------------------------
				String result = HttpClient.invoke(url, jsonObject.toString());
				if (result != null && !"".equals(result)) {
					JSONObject jo = new JSONObject(result);
					String status = EpbFunction.getString(jo.getString("status"));
					String message = EpbFunction.getString(jo
							.getString("message"));
					eps = new EpbReturnObject();
					eps.status = status;
					eps.message = message;
					eps.object = jo;
				} else {
					eps = new EpbReturnObject();
					eps.status = "F";
					eps.message = getString(R.string.string_message_no_return_network);
				}
			} catch (Throwable e) {
				String message = e.getMessage();
				eps = new EpbReturnObject();
				eps.status = "F";
				eps.message = message;
			}
			return eps;
		}

		@Override
		protected void onPreExecute() {
			// 显示进度框
			ProgressDialogUtil.showProgressDialog(getActivity());
			// 设置显示效果
			setEnablement(false);
		}

		@Override
		protected void onPostExecute(EpbReturnObject result) {
			EditText txtInput = null;
			try {
				// 取消进度框
				ProgressDialogUtil.dismissProgressDialog();

				txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

				if (!"S".equals(result.status)) {
					Toast.makeText(getActivity(), result.message,
							Toast.LENGTH_LONG).show();
					ControlUtil.editTextGetFocus(txtInput);
					return;
				}

				JSONObject data = ((JSONObject) result.object)
						.getJSONObject("data");

				// Missing flags default to "N", so a reply without them is treated as not found.
				String sFIND_FLG = data.optString("FIND_FLG", "N");
				if ("N".equals(sFIND_FLG)) {
					String message = getString(R.string.string_message_no_find_item);
					Toast.makeText(getActivity(), message, Toast.LENGTH_LONG)
							.show();
					ControlUtil.editTextGetFocus(txtInput);
					return;
				}

				// Second check: the item exists, but FIND_SUPP_FLG is "N" for the SUPP_ID that was
				// sent, which shows a different message.
				String sFIND_SUPP_FLG = data.optString("FIND_SUPP_FLG", "N");
				if ("N".equals(sFIND_SUPP_FLG)) {
					String message = getString(R.string.string_message_no_find_supp_item);
					Toast.makeText(getActivity(), message, Toast.LENGTH_LONG)
							.show();
					ControlUtil.editTextGetFocus(txtInput);
					return;
				}

				// These five fields are required: getString throws JSONException when one is
				// absent, and the catch reports it. The attribute fields below are optional and
				// default to empty.
				final String sSTK_ID = data.getString("STK_ID");
				final String sNAME = data.getString("NAME");
				final String sLINE_TYPE = data.getString("LINE_TYPE");
				final String sMODEL = data.getString("MODEL");
				final String sUOM_ID = data.getString("UOM_ID");

				final String sSTKATTR1 = data.optString("STKATTR1", "");
				final String sSTKATTR2 = data.optString("STKATTR2", "");
				final String sSTKATTR3 = data.optString("STKATTR3", "");
				final String sSTKATTR4 = data.optString("STKATTR4", "");
				final String sSTKATTR5 = data.optString("STKATTR5", "");

				final String sSTKATTR1_ID = data.optString("STKATTR1_ID", "");
				final String sSTKATTR2_ID = data.optString("STKATTR2_ID", "");
				final String sSTKATTR3_ID = data.optString("STKATTR3_ID", "");
				final String sSTKATTR4_ID = data.optString("STKATTR4_ID", "");
				final String sSTKATTR5_ID = data.optString("STKATTR5_ID", "");

				// The server's WARRANTY_DURATION becomes the line's sDEF_BIN_ID, the value that
				// showInfo, warranty() and complete() test against "" and "0".
				final String sDEF_BIN_ID = data.optString("WARRANTY_DURATION",
						"");

				// The unit ratio is fixed at 1, so the line's unit quantity and stock quantity are
				// the same number. STK_QTY defaults to 1 and PUR_PRICE to 0. A non-numeric value
				// makes new BigDecimal throw, which ends in a toast.
				BigDecimal dUOM_RATIO = BigDecimal.ONE;
				BigDecimal dSTK_QTY = new BigDecimal(data.optString("STK_QTY",
						"1"));
				BigDecimal dPUR_PRICE = new BigDecimal(data.optString(
						"PUR_PRICE", "0"));

				// findSTK compares the stock id together with all five attributes. When it reports
				// a match, dSTK_QTY from the reply is added to the bill's current line through
				// modifyUOM_QTY_PICK_FLG. For example, a reply with STK_QTY 12 and a line at 3
				// sends 15.
				boolean bFOUND = bill.findSTK(sSTK_ID, sSTKATTR1, sSTKATTR2,
						sSTKATTR3, sSTKATTR4, sSTKATTR5);

				// 原有料品调整数量
				if (bFOUND) {
					// 显示数据
					showInfo(null);
					// 增量修改数量
					modifyUOM_QTY_PICK_FLG(dSTK_QTY);

					ControlUtil.editTextGetFocus(txtInput);
					return;
				}
				// 添加新料品
				HH7_LINE line = new HH7_LINE();
				// Both parent keys of the new line are the bill's record key.
				line.sMAIN_REC_KEY = bill.sREC_KEY;
				line.sMAS_REC_KEY = bill.sREC_KEY;

				// sPLU_ID keeps the scanned code, while sSTK_ID takes the stock id from the reply.
				// The two can differ, so findPLU's local comparison on sSTK_ID may miss a scanned
				// code and fall through to this lookup.
				line.sPLU_ID = this.sPLU_ID;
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

				line.sDEF_BIN_ID = sDEF_BIN_ID;

				line.dUOM_QTY = dSTK_QTY;
				line.sUOM = sUOM_ID;

				line.dUOM_RATIO = dUOM_RATIO;
				line.dSTK_QTY = dSTK_QTY;
				line.sUOM_ID = sUOM_ID;

				// Net and list price both start at the purchase price from the reply.
				line.dNET_PRICE = line.dLIST_PRICE = dPUR_PRICE;

				// A new-line request for an earlier code that is still running is cancelled, so
				// its completion never adds that line locally.
				if (newItemAsyncTask != null) {
					newItemAsyncTask.cancel(true);
				}
				newItemAsyncTask = new NewItemAsyncTask(line);
				newItemAsyncTask.execute();
			} catch (Exception ex) {
				// 取消进度框
				ProgressDialogUtil.dismissProgressDialog();
				Toast.makeText(getActivity(), ex.getMessage(),
						Toast.LENGTH_LONG).show();
				if (txtInput != null) {
					ControlUtil.editTextGetFocus(txtInput);
				}
				return;
			} finally {
				// 设置显示效果
				setEnablement(true);
			}
		}
	}
}
