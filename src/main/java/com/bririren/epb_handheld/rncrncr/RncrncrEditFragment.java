/*
 * Drives a handheld picking screen that edits one bill of type HH7_MAS line by line and pushes
 * each change to a remote service as JSON. A scanned or typed code is matched first against the
 * bill's own lines with findPLU. If that fails, a server lookup resolves it to a stock id and
 * attributes for findSTK, and a match marks the line picked. Quantity, remark and pick-flag edits
 * each follow the same pair of calls: the bill builds a statement in a start method on a
 * background thread, and its complete method runs only after the server answers with status "S".
 * showInfo repaints every field from bill.m_Line after navigation or a save. The shared running
 * flag keeps a quantity, remark, complete or undo action from starting while another is still
 * open.
 */
package com.bririren.epb_handheld.rncrncr;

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
import com.bririren.epb_handheld.common.ControlUtil;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.MessageUtil;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbConstant;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.entity.HH7_MAS;
import com.bririren.epb_handheld.epbapp.EpbApplication;
import com.bririren.epb_handheld.lov.StringFragment;
import com.bririren.epb_handheld.stockenquiry.StockEnquiryActivity;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment whose state is the bill plus a few flags; all server work runs in inner AsyncTask
 * subclasses that read the outer bill and epbApplication and finish on the UI thread. The host
 * activity must implement OnFragmentInteractionListener, or onAttach throws.
 */
public class RncrncrEditFragment extends Fragment implements View.OnClickListener {

		/**
		 * After a pick flag is saved, true sends focus back to the scan input; when false, focus
		 * moves to the quantity field, unless the change came from a checkbox click.
		 */
		public boolean bSCAN_FLG = false;
		private String sHH_TYPE = "";
		private String sAPP_CODE = "";

		/**
		 * Bundle key under which the bill is saved and restored; putSerializable needs HH7_MAS to
		 * be Serializable.
		 */
		private static final String KEY_BILL = "BILL";
		private HH7_MAS bill;

		/**
		 * Guard against re-entry, set by modifySTK_QTY, modifyREMARK, complete and undo, and
		 * cleared on each early return, on dialog No or cancel, or in the finally of the matching
		 * task's onPostExecute.
		 */
		private boolean running = false;
		/**
		 * Each field keeps the last task of its kind so a new request can cancel it;
		 * AsyncTask.cancel(true) makes the old task run onCancelled instead of onPostExecute, so
		 * its UI handling is skipped.
		 */
		private FindPLUAsyncTask findPLUAsyncTask = null;
		private ModifyQtyAsyncTask modifyQtyAsyncTask = null;
		private ModifyRemarkAsyncTask modifyRemarkAsyncTask = null;
		private ModifyPICK_FLGAsyncTask modifyPICK_FLGAsyncTask = null;
		private CompleteAsyncTask completeAsyncTask = null;
		private UndoAsyncTask undoAsyncTask = null;

		/**
		 * Source of the server base URL (m_epbSetting.m_url), the pickFlg setting and the current
		 * user's orgId and userId.
		 */
		private EpbApplication epbApplication;

		private static final String ARG_PARAM1 = "param1";
		private static final String ARG_PARAM2 = "param2";

		private String mParam1;
		private String mParam2;

		private OnFragmentInteractionListener mListener;

		/**
		 * Sets the fields directly rather than through the arguments Bundle, which stays empty.
		 * After the system recreates the fragment, onCreate restores only bill and bSCAN_FLG;
		 * sAPP_CODE and sHH_TYPE fall back to "", and epbApplication is fetched again from the
		 * activity.
		 */
		public static RncrncrEditFragment newInstance(String APP_CODE, String HH_TYPE, EpbApplication epbApplication,
				HH7_MAS bill) {
			RncrncrEditFragment fragment = new RncrncrEditFragment();
			Bundle args = new Bundle();
			fragment.setArguments(args);
			fragment.sAPP_CODE = APP_CODE;
			fragment.sHH_TYPE = HH_TYPE;
			fragment.epbApplication = epbApplication;
			fragment.bill = bill;
			return fragment;
		}

		public RncrncrEditFragment() {
			// Required empty public constructor
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// A non-null Bundle means the fragment is being recreated; the saved bill replaces
			// whatever newInstance set, and bSCAN_FLG keeps its current value if the key is
			// absent.
			if (savedInstanceState != null) {
				bill = (HH7_MAS) savedInstanceState.getSerializable(KEY_BILL);
				bSCAN_FLG = savedInstanceState.getBoolean("bSCAN_FLG", bSCAN_FLG);
			}
			// Always re-read from the activity's Application, so later tasks can use it even after
			// recreation.
			epbApplication = (EpbApplication) getActivity().getApplication();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Wires listeners and fixes which fields can be edited. Only txtInput, txtSTK_QTY,
			// txtREMARK and the pick checkbox take input; the others are turned off through
			// ControlUtil and only show data from showInfo.
			View view = inflater.inflate(R.layout.rncrncr_fragment_edit, container, false);

			EditText txtInput = (EditText) view.findViewById(R.id.txtInput);
			txtInput.setSelectAllOnFocus(true);
			ControlUtil.editTextGetFocus(txtInput);
			// IME Done or Send, or an Enter key-up delivered with the editor action, starts a
			// lookup; any other action returns false so the default handling still runs.
			txtInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE
							|| actionId == EditorInfo.IME_ACTION_SEND) {
						findPLU();
						return true;
					}
					if (event != null) {
						if (KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction()) {
							findPLU();
							return true;
						}
					}
					return false;
				}
			});
			// Catches Enter when it arrives as a raw key event instead of an editor action; only
			// ACTION_UP counts, so one key press starts one lookup.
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

			EditText txtPLU_ID = (EditText) view.findViewById(R.id.txtPLU_ID);
			ControlUtil.setEditTextEnable(txtPLU_ID, false);

			EditText txtSTK_ID = (EditText) view.findViewById(R.id.txtSTK_ID);
			ControlUtil.setEditTextEnable(txtSTK_ID, false);

			EditText txtNAME = (EditText) view.findViewById(R.id.txtNAME);
			ControlUtil.setEditTextEnable(txtNAME, false);
			// The click listener does nothing; it only gives the disabled name field a listener.
			txtNAME.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {}
			});

			EditText txtSTK_QTY = (EditText) view.findViewById(R.id.txtSTK_QTY);
			txtSTK_QTY.setSelectAllOnFocus(true);
			// Same Enter and Done handling as the scan input, but it saves the typed quantity
			// through modifySTK_QTY.
			txtSTK_QTY.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE
							|| actionId == EditorInfo.IME_ACTION_SEND) {
						modifySTK_QTY();
						return true;
					}
					if (event != null) {
						if (KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction()) {
							modifySTK_QTY();
							return true;
						}
					}
					return false;
				}
			});
			txtSTK_QTY.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
						modifySTK_QTY();
						return true;
					}
					return false;
				}
			});

			EditText txtNET_PRICE = (EditText) view.findViewById(R.id.txtNET_PRICE);
			ControlUtil.setEditTextEnable(txtNET_PRICE, false);

			EditText txtUOM_ID = (EditText) view.findViewById(R.id.txtUOM_ID);
			ControlUtil.setEditTextEnable(txtUOM_ID, false);

			EditText txtMODEL = (EditText) view.findViewById(R.id.txtMODEL);
			ControlUtil.setEditTextEnable(txtMODEL, false);

			EditText txtSRC_STK_QTY = (EditText) view.findViewById(R.id.txtSRC_STK_QTY);
			ControlUtil.setEditTextEnable(txtSRC_STK_QTY, false);

			EditText txtREMARK = (EditText) view.findViewById(R.id.txtREMARK);
			txtREMARK.setSelectAllOnFocus(true);
			// Enter or Done in the remark field saves it through modifyREMARK, which skips the
			// request when the text is unchanged.
			txtREMARK.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE
							|| actionId == EditorInfo.IME_ACTION_SEND) {
						modifyREMARK();
						return true;
					}
					if (event != null) {
						if (KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction()) {
							modifyREMARK();
							return true;
						}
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

			// All buttons share this fragment's onClick, which dispatches on the view id.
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
			Button btnStockEnquiry = (Button) view.findViewById(R.id.btnStockEnquiry);
			btnStockEnquiry.setOnClickListener(this);

			CheckBox chkPICK_FLG = (CheckBox) view.findViewById(R.id.chkPICK_FLG);
			chkPICK_FLG.setOnClickListener(this);
			// Manual pick toggling is allowed only when the pickFlg setting is on; scans still set
			// the flag through modifyPICK_FLG whatever this setting is.
			chkPICK_FLG.setEnabled(this.epbApplication.m_epbSetting.pickFlg);

			// Passes the freshly inflated view because the fragment's views are not yet attached
			// to the activity, so getActivity().findViewById would not find them here.
			showInfo(view);

			return view;
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			// Saves the same two values that onCreate reads back.
			outState.putSerializable(KEY_BILL, this.bill);
			outState.putBoolean("bSCAN_FLG", bSCAN_FLG);
		}

		public void onButtonPressed(Uri uri) {
			if (mListener != null) {
				mListener.onFragmentInteraction(uri);
			}
		}

		@Override
		public void onAttach(Context context) {
			super.onAttach(context);
			// The host activity is taken as the interaction listener; any other context fails fast
			// with a RuntimeException naming it.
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
			if (id == R.id.btnBack) {
				back();
			}
			else if (id == R.id.btnFirst) {
				first();
			}
			else if (id == R.id.btnPrevious) {
				previous();
			}
			else if (id == R.id.btnNext) {
				next();
			}
			else if (id == R.id.btnLast) {
				last();
			}
			else if (id == R.id.chkPICK_FLG) {
				// By the time onClick runs the checkbox has already toggled, so isChecked is the
				// state the user wants; fromClick true keeps focus on the scan input afterwards.
				CheckBox chkPICK_FLG = (CheckBox) getActivity().findViewById(R.id.chkPICK_FLG);
				boolean isChecked = chkPICK_FLG.isChecked();
				modifyPICK_FLG(isChecked, true);
			}
			else if (id == R.id.btnComplete) {
				complete();
			}
			else if (id == R.id.btnUndo) {
				undo();
			}
			else if (id == R.id.btnDetail) {
				detail();
			}
			else if (id == R.id.btnStockEnquiry) {
				// Opens stock enquiry only when there is a bill with at least one line and the
				// current line's PLU_ID is not empty; that id is passed as extra PLU_ID_INPUT.
				if (this.bill != null) {
					if (this.bill.m_Line_List.size() > 0) {
						if (!"".equals(this.bill.m_Line.sPLU_ID)) {
							Intent intent = new Intent(getActivity().getBaseContext(), StockEnquiryActivity.class);
							intent.putExtra("PLU_ID_INPUT", this.bill.m_Line.sPLU_ID);
							getActivity().startActivity(intent);
						}
					}
				}
			}
		}

		private void back() {
			// Pops this fragment's transaction, returning to whatever screen added it.
			getActivity().getFragmentManager().popBackStack();
		}

		/**
		 * The four navigation methods move bill.m_Line with the bill's own fDetail_GetDtl_* calls
		 * and repaint; with no bill they do nothing.
		 */
		private void first() {
			if (this.bill != null) {
				this.bill.fDetail_GetDtl_First();
				showInfo(null);
			}
		}

		private void previous() {
			if (this.bill != null) {
				this.bill.fDetail_GetDtl_Previous();
				showInfo(null);
			}
		}

		private void next() {
			if (this.bill != null) {
				this.bill.fDetail_GetDtl_Next();
				showInfo(null);
			}
		}

		private void last() {
			if (this.bill != null) {
				this.bill.fDetail_GetDtl_Last();
				showInfo(null);
			}
		}

		/**
		 * Replaces the shared container with the detail view and adds it to the back stack, so
		 * Back returns to this editor with the same bill object.
		 */
		private void detail() {
			RncrncrDetailFragment fragment = RncrncrDetailFragment.newInstance(epbApplication, this.bill);
			FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
			fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			fragmentTransaction.replace(R.id.rncrncrActivityRelativeLayout, fragment, "grDetailFragment");
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
		}

		/**
		 * Repaints the screen from the bill. With a view argument it looks fields up in that view
		 * (used during onCreateView); with null it looks them up in the activity, which needs the
		 * fragment to be attached. Every field is cleared first, so a bill without a current line
		 * leaves the line fields blank.
		 */
		private void showInfo(View viewFragment) {
			TextView lblSRC_DOC_ID = null;
			TextView lblQTYINFO = null;
			TextView lblINDEX = null;
			EditText txtPLU_ID = null;
			EditText txtSTK_ID = null;
			EditText txtNAME = null;
			EditText txtNET_PRICE = null;
			EditText txtSTK_QTY = null;
			EditText txtSRC_STK_QTY = null;
			EditText txtUOM_ID = null;
			EditText txtMODEL = null;
			EditText txtREMARK = null;
			CheckBox chkPICK_FLG = null;

			// Both branches find the same thirteen views; only the root searched differs.
			if (viewFragment != null) {
				lblSRC_DOC_ID = (TextView) viewFragment.findViewById(R.id.lblSRC_DOC_ID);
				lblQTYINFO = (TextView) viewFragment.findViewById(R.id.lblQTYINFO);
				lblINDEX = (TextView) viewFragment.findViewById(R.id.lblINDEX);
				txtPLU_ID = (EditText) viewFragment.findViewById(R.id.txtPLU_ID);
				txtSTK_ID = (EditText) viewFragment.findViewById(R.id.txtSTK_ID);
				txtNAME = (EditText) viewFragment.findViewById(R.id.txtNAME);
				txtNET_PRICE = (EditText) viewFragment.findViewById(R.id.txtNET_PRICE);
				txtSTK_QTY = (EditText) viewFragment.findViewById(R.id.txtSTK_QTY);
				txtSRC_STK_QTY = (EditText) viewFragment.findViewById(R.id.txtSRC_STK_QTY);
				txtUOM_ID = (EditText) viewFragment.findViewById(R.id.txtUOM_ID);
				txtMODEL = (EditText) viewFragment.findViewById(R.id.txtMODEL);
				txtREMARK = (EditText) viewFragment.findViewById(R.id.txtREMARK);
				chkPICK_FLG = (CheckBox) viewFragment.findViewById(R.id.chkPICK_FLG);
			}
			else {
				lblSRC_DOC_ID = (TextView) getActivity().findViewById(R.id.lblSRC_DOC_ID);
				lblQTYINFO = (TextView) getActivity().findViewById(R.id.lblQTYINFO);
				lblINDEX = (TextView) getActivity().findViewById(R.id.lblINDEX);
				txtPLU_ID = (EditText) getActivity().findViewById(R.id.txtPLU_ID);
				txtSTK_ID = (EditText) getActivity().findViewById(R.id.txtSTK_ID);
				txtNAME = (EditText) getActivity().findViewById(R.id.txtNAME);
				txtNET_PRICE = (EditText) getActivity().findViewById(R.id.txtNET_PRICE);
				txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
				txtSRC_STK_QTY = (EditText) getActivity().findViewById(R.id.txtSRC_STK_QTY);
				txtUOM_ID = (EditText) getActivity().findViewById(R.id.txtUOM_ID);
				txtMODEL = (EditText) getActivity().findViewById(R.id.txtMODEL);
				txtREMARK = (EditText) getActivity().findViewById(R.id.txtREMARK);
				chkPICK_FLG = (CheckBox) getActivity().findViewById(R.id.chkPICK_FLG);
			}

			lblSRC_DOC_ID.setText("");
			lblQTYINFO.setText("");
			lblINDEX.setText("");
			txtPLU_ID.setText("");
			txtSTK_ID.setText("");
			txtNAME.setText("");
			txtNET_PRICE.setText("");
			txtSTK_QTY.setText("");
			txtSRC_STK_QTY.setText("");
			txtUOM_ID.setText("");
			txtMODEL.setText("");
			txtREMARK.setText("");
			chkPICK_FLG.setChecked(false);

			if (this.bill != null) {
				lblSRC_DOC_ID.setText(this.bill.sSRC_DOC_ID);
				// Shows picked total over source total, for example "7/12" when 7 of 12 units are
				// picked.
				lblQTYINFO.setText(this.bill.dPICK_STK_QTY_TOTAL + "/" + this.bill.dSRC_STK_QTY_TOTAL);
				// Position/picked items/line count. If m_Line is the third of 10 lines and 4 lines
				// are picked, this shows "3/4/10"; List.indexOf returns -1 when m_Line is not in
				// the list, which shows as "0/...".
				lblINDEX.setText((this.bill.m_Line_List.indexOf(this.bill.m_Line) + 1)
						+ "/" + this.bill.iPICK_ITEM_TOTAL + "/" + this.bill.m_Line_List.size());
			}

			if (this.bill != null && this.bill.m_Line != null) {
				txtPLU_ID.setText(this.bill.m_Line.sPLU_ID);
				txtSTK_ID.setText(this.bill.m_Line.sSTK_ID);
				txtNAME.setText(this.bill.m_Line.sNAME);
				// Formats with two decimals in the default locale, so 12.5 shows as "12.50", with
				// a comma as the separator in some locales.
				txtNET_PRICE.setText(String.format("%.2f", this.bill.m_Line.dNET_PRICE));
				txtSTK_QTY.setText(this.bill.m_Line.dSTK_QTY.toString());
				txtSRC_STK_QTY.setText(this.bill.m_Line.dSRC_STK_QTY.toString());
				txtUOM_ID.setText(this.bill.m_Line.sUOM_ID_NAME);
				txtMODEL.setText(this.bill.m_Line.sMODEL);
				txtREMARK.setText(this.bill.m_Line.sREMARK);

				// Only the exact value "Y" counts as picked; any other value, including "N", takes
				// the unpicked branch.
				if ("Y".equals(this.bill.m_Line.sPICK_FLG)) {
					final CheckBox chkPICK_FLG1 = chkPICK_FLG;
					// Checking is posted to the view's message queue, so it runs after showInfo
					// returns, while the clear above ran at once. setChecked does not fire the
					// OnClickListener, so repainting never calls modifyPICK_FLG.
					chkPICK_FLG.post(new Runnable() {
						@Override
						public void run() {
							chkPICK_FLG1.setChecked(true);
						}
					});
					// BigDecimal.compareTo ignores scale, so a picked line with quantity 5.0
					// against source 5 turns green, while 3 against 5 turns yellow.
					if (this.bill.m_Line.dSTK_QTY.compareTo(this.bill.m_Line.dSRC_STK_QTY) != 0) {
						if (viewFragment != null) {
							viewFragment.setBackgroundColor(Color.YELLOW);
						}
						else {
							View frameLayout = getActivity().findViewById(R.id.fragment_rncrncr_edit);
							frameLayout.setBackgroundColor(Color.YELLOW);
						}
					}
					else {
						if (viewFragment != null) {
							viewFragment.setBackgroundColor(Color.GREEN);
						}
						else {
							View frameLayout = getActivity().findViewById(R.id.fragment_rncrncr_edit);
							frameLayout.setBackgroundColor(Color.GREEN);
						}
					}
				}
				else {
					// An unpicked line is unchecked the same deferred way and always gets a white
					// background, whatever its quantities.
					final CheckBox chkPICK_FLG2 = chkPICK_FLG;
					chkPICK_FLG.post(new Runnable() {
						@Override
						public void run() {
							chkPICK_FLG2.setChecked(false);
						}
					});
					if (viewFragment != null) {
						viewFragment.setBackgroundColor(Color.WHITE);
					}
					else {
						View frameLayout = getActivity().findViewById(R.id.fragment_rncrncr_edit);
						frameLayout.setBackgroundColor(Color.WHITE);
					}
				}
			}
		}

		/**
		 * Resolves the scanned or typed code to a bill line. A local match needs no network;
		 * otherwise FindPLUAsyncTask asks the server. Either way a hit ends in
		 * modifyPICK_FLG(true, false), so scanning a line marks it picked.
		 */
		private void findPLU() {
			EditText txtInput = null;
			try {
				//取得所有元件，可隨意取用
				txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
				EditText txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);

				String input = txtInput.getText().toString().trim();
				// An empty scan is used to move on: focus goes to the quantity field if a line is
				// current, else back to the input.
				if ("".equals(input)) {
					if (this.bill.m_Line != null) {
						ControlUtil.editTextGetFocus(txtSTK_QTY);
					}
					else {
						ControlUtil.editTextGetFocus(txtInput);
					}
					return;
				}

				// Tries the bill's own lines first; on success the line is repainted and its pick
				// flag set, with no server lookup.
				boolean success = bill.findPLU(input);
				if (success) {
					showInfo(null);
					modifyPICK_FLG(true, false);
					return;
				}

				// Cancels any lookup still running so only the newest scan's result is applied.
				if (findPLUAsyncTask != null) {
					findPLUAsyncTask.cancel(true);
				}
				findPLUAsyncTask = new FindPLUAsyncTask(input);
				findPLUAsyncTask.execute();
			} catch (Exception ex) {
				// Any exception from the steps above is shown as a long toast and the input loses
				// focus.
				Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
				ControlUtil.editTextLostFocus(txtInput);
			}
		}

		/**
		 * Checks the typed quantity and, if it differs from the current line, saves it through
		 * ModifyQtyAsyncTask; that task's finally clears running. Each rejected case clears
		 * running itself and shows a message with focus back on the quantity field.
		 */
		private void modifySTK_QTY() {
			if (running) {
				return;
			}
			running = true;

			//取得所有元件，可隨意取用
			EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
			EditText txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);

			//防呆1.是否有單身
			if (this.bill.m_Line_List.size() <= 0) {
				ControlUtil.editTextGetFocus(txtInput);
				running = false;
				return;
			}

			//防呆2.
			String sSTK_QTY = txtSTK_QTY.getText().toString().trim();
			// Trimmed text must be non-empty.
			if ("".equals(sSTK_QTY)) {
				String msgString = getString(R.string.string_message_input_qty);
				MessageUtil.showInfoMessage(getActivity(), msgString, txtSTK_QTY);
				running = false;
				return;
			}
			// The check is by character count and uses >=, so input exactly QTY_MAX_LENGTH
			// characters long is rejected even if its value would pass the value check below.
			if (sSTK_QTY.length() >= EpbConstant.QTY_MAX_LENGTH) {
				String msgString = getString(R.string.string_message_number_too_large);
				MessageUtil.showInfoMessage(getActivity(), msgString, txtSTK_QTY);
				running = false;
				return;
			}
			// new BigDecimal rejects text such as "abc" or "1,5"; any exception here shows the
			// correct-number message.
			BigDecimal decSTK_QTY = BigDecimal.ZERO;
			try {
				decSTK_QTY = new BigDecimal(sSTK_QTY);
			} catch (Exception ex) {
				String msgString = getString(R.string.string_message_correct_number);
				MessageUtil.showInfoMessage(getActivity(), msgString, txtSTK_QTY);
				running = false;
				return;
			}
			// Negative amounts are refused; zero is accepted.
			if (decSTK_QTY.compareTo(BigDecimal.ZERO) < 0) {
				String msgString = getString(R.string.string_message_qty_zero);
				MessageUtil.showInfoMessage(getActivity(), msgString, txtSTK_QTY);
				running = false;
				return;
			}
			// The upper bound is inclusive: a value equal to QTY_MAX_VALUE passes.
			if (decSTK_QTY.compareTo(EpbConstant.QTY_MAX_VALUE) > 0) {
				String msgString = getString(R.string.string_message_number_too_large);
				MessageUtil.showInfoMessage(getActivity(), msgString, txtSTK_QTY);
				running = false;
				return;
			}

			//防呆3.數量改變
			if (this.bill.m_Line.dSTK_QTY.compareTo(decSTK_QTY) == 0) {
				ControlUtil.editTextGetFocus(txtInput);
				running = false;
				return;
			}

			// Cancelling the older task skips its onPostExecute, so the new task's finally is what
			// clears running.
			if (modifyQtyAsyncTask != null) {
				modifyQtyAsyncTask.cancel(true);
			}
			modifyQtyAsyncTask = new ModifyQtyAsyncTask(decSTK_QTY);
			modifyQtyAsyncTask.execute();
		}

		/**
		 * Sets the current line's pick flag to match isChecked. It does not check or set running,
		 * and on success its task repaints the line. fromClick picks where focus goes afterwards.
		 */
		private void modifyPICK_FLG(boolean isChecked, boolean fromClick) {
			EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
			EditText txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);

			//防呆1.是否有單身
			if (this.bill.m_Line_List.size() <= 0) {
				ControlUtil.editTextGetFocus(txtInput);
				return;
			}

			//防呆2.
			if (("Y".equals(this.bill.m_Line.sPICK_FLG) && isChecked)
					|| ("N".equals(this.bill.m_Line.sPICK_FLG) && !isChecked)) {
				// When the flag already matches ("Y" with true, or "N" with false) no request is
				// sent; the input is cleared and focus moves exactly as after a saved change, to
				// the input for a scan mode or click and otherwise to the quantity field.
				txtInput.setText("");
				if ((bSCAN_FLG) || (fromClick)) {
					ControlUtil.editTextGetFocus(txtInput);
				}
				else {
					ControlUtil.editTextGetFocus(txtSTK_QTY);
				}
				return;
			}

			// A flag outside "Y" and "N" never matches above, so it always leads to a request.
			if (modifyPICK_FLGAsyncTask != null) {
				modifyPICK_FLGAsyncTask.cancel(true);
			}
			modifyPICK_FLGAsyncTask = new ModifyPICK_FLGAsyncTask(isChecked, fromClick);
			modifyPICK_FLGAsyncTask.execute();
		}

		/**
		 * Saves the remark when it differs from the current line's. The untrimmed text is compared
		 * with String.equals, so adding only a trailing space still counts as a change and is
		 * sent.
		 */
		private void modifyREMARK() {
			if (running) {
				return;
			}
			running = true;

			//取得所有元件，可隨意取用
			EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
			EditText txtREMARK = (EditText) getActivity().findViewById(R.id.txtREMARK);

			//防呆1.是否有單身
			if (this.bill.m_Line_List.size() <= 0) {
				ControlUtil.editTextGetFocus(txtInput);
				running = false;
				return;
			}

			//防呆2.
			String SRC_REMARK = txtREMARK.getText().toString();
			if (SRC_REMARK.equals(this.bill.m_Line.sREMARK)) {
				ControlUtil.editTextGetFocus(txtInput);
				running = false;
				return;
			}

			// As with quantity, cancelling an older remark task leaves clearing running to the new
			// task's finally.
			if (modifyRemarkAsyncTask != null) {
				modifyRemarkAsyncTask.cancel(true);
			}
			modifyRemarkAsyncTask = new ModifyRemarkAsyncTask(SRC_REMARK);
			modifyRemarkAsyncTask.execute();
		}

		/**
		 * running is taken before any dialog opens and stays set while the confirmation is
		 * showing. It is released by No, by cancelling the dialog, by result code 1, or by
		 * CompleteAsyncTask's finally.
		 */
		private void complete() {
			if (running) {
				return;
			}
			running = true;

			String titleString = getString(R.string.string_information);
			String positiveString = getString(R.string.string_ok);

			// The code from fCompleteCheck2 picks the confirmation text; 1 blocks completion
			// outright with an information dialog.
			int iResult = this.bill.fCompleteCheck2();
			if (iResult == 1) {
				String msgString = getString(R.string.string_message_no_item_picked);
				AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
						.setTitle(titleString).setMessage(msgString).setIcon(R.drawable.info)
						.setPositiveButton(positiveString, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {}
						})
						.create();
				alertDialog.show();
				running = false;
				return;
			}

			// Codes 0, 2, 3 and 4 each map to their own question, and any other value falls back
			// to the same text as 0.
			String message0String = iResult == 0 ? getString(R.string.string_message_want_complete)
					: iResult == 2 ? getString(R.string.string_message_no_pick_want_complete)
					: iResult == 3 ? getString(R.string.string_message_no_match_want_complete)
					: iResult == 4 ? getString(R.string.string_message_no_pick_match_want_complete)
					: getString(R.string.string_message_want_complete);
			String positive0String = getString(R.string.string_yes);
			String negative0String = getString(R.string.string_no);
			AlertDialog alertDialog0 = new AlertDialog.Builder(getActivity())
					.setTitle(titleString).setMessage(message0String).setIcon(R.drawable.question)
					.setPositiveButton(positive0String, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Yes leaves running set; the task's onPostExecute clears it when the
							// request ends.
							if (completeAsyncTask != null) {
								completeAsyncTask.cancel(true);
							}
							completeAsyncTask = new CompleteAsyncTask(bill);
							completeAsyncTask.execute();
						}
					})
					.setNegativeButton(negative0String, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// No and cancel (Back or tapping outside) each release running, so the
							// buttons work again.
							dialog.dismiss();
							running = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							running = false;
						}
					})
					.create();
			alertDialog0.show();
		}

		/**
		 * Same confirmation pattern as complete: running stays set on Yes until UndoAsyncTask
		 * finishes, and No or cancel release it.
		 */
		private void undo() {
			if (running) {
				return;
			}
			running = true;

			String titleString = getString(R.string.string_information);
			String message1String = getString(R.string.string_message_want_undo);
			String positiveString = getString(R.string.string_yes);
			String negativeString = getString(R.string.string_no);
			AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
					.setTitle(titleString).setMessage(message1String).setIcon(R.drawable.question)
					.setPositiveButton(positiveString, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (undoAsyncTask != null) {
								undoAsyncTask.cancel(true);
							}
							undoAsyncTask = new UndoAsyncTask(bill);
							undoAsyncTask.execute();
						}
					})
					.setNegativeButton(negativeString, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							running = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							running = false;
						}
					})
					.create();
			alertDialog.show();
		}

		/**
		 * Resolves a code the bill could not match locally by asking the server for the matching
		 * PLUMASALL row, then tries the bill again with the returned stock id and five attributes.
		 */
		private class FindPLUAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
			private final String pluId;

			private FindPLUAsyncTask(String pluId) {
				this.pluId = pluId;
			}

			@Override
			protected EpbReturnObject doInBackground(Void... voids) {
				try {
					// The JSON envelope is {"data":{"sql":...}}, posted to the base URL plus
					// "getData"; the four other tasks that send SQL use the same envelope with
					// "execute".
					String url = epbApplication.m_epbSetting.m_url + "getData";
					// Selects rows whose ORG_ID is the user's org or null and whose PLU_ID equals
					// the scanned code; each single quote in either value is doubled so the value
					// stays inside its SQL string literal, for example O'K becomes O''K.
					String sql = "select * from PLUMASALL where "
							+ "(ORG_ID = '"
							+ epbApplication.m_epbInfo.m_epbUser.orgId.replaceAll("'", "''")
							+ "' or ORG_ID is null) "
							+ "and PLU_ID = '"
							+ pluId.replaceAll("'", "''")
							+ "'";

					JSONObject jsonRequest = new JSONObject();
					JSONObject jsonData = new JSONObject();
					jsonData.put("sql", sql);
					jsonRequest.put("data", jsonData);
					String json = jsonRequest.toString();
					String response = HttpClient.invoke(url, json);

					// Any non-empty reply is parsed; its status and message are copied, and the
					// whole JSON object is kept so onPostExecute can read data.item.
					if (response != null && !"".equals(response)) {
						JSONObject jsonResponse = new JSONObject(response);
						String status = EpbFunction.getString(jsonResponse.getString("status"));
						String message = EpbFunction.getString(jsonResponse.getString("message"));

						EpbReturnObject epbReturnObject = new EpbReturnObject();
						epbReturnObject.status = status;
						epbReturnObject.message = message;
						epbReturnObject.object = jsonResponse;
						return epbReturnObject;
					}

					// A null or empty reply becomes status "F" with the no-network message.
					EpbReturnObject epbReturnObject = new EpbReturnObject();
					epbReturnObject.status = "F";
					epbReturnObject.message = getString(R.string.string_message_no_return_network);
					return epbReturnObject;
				} catch (Throwable throwable) {
					String message = throwable.getMessage();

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
			protected void onPostExecute(EpbReturnObject epbReturnObject) {
				EditText txtInput = null;
				try {
					ProgressDialogUtil.dismissProgressDialog();
					// If the fragment was detached while the request ran, there is nothing to
					// update and the result is dropped.
					if (getActivity() == null) return;
					txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

					// Only "S" counts as success; any other status shows the server or network
					// message and returns focus to the input.
					if (!"S".equals(epbReturnObject.status)) {
						Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
						ControlUtil.editTextGetFocus(txtInput);
						return;
					}

					// Expects data.item to be an array; an empty array means the code is unknown.
					JSONArray jsonItems = ((JSONObject) epbReturnObject.object).getJSONObject("data").getJSONArray("item");
					if (jsonItems.length() < 1) {
						String msgString = getString(R.string.string_message_no_find_item);
						Toast.makeText(getActivity(), msgString, Toast.LENGTH_LONG).show();
						ControlUtil.editTextGetFocus(txtInput);
						return;
					}

					// Only the first returned row is used; keys missing from that row are read as
					// "".
					JSONObject jsonItem = jsonItems.getJSONObject(0);
					String STK_ID = jsonItem.optString("STK_ID", "");
					String STKATTR1 = jsonItem.optString("STKATTR1", "");
					String STKATTR2 = jsonItem.optString("STKATTR2", "");
					String STKATTR3 = jsonItem.optString("STKATTR3", "");
					String STKATTR4 = jsonItem.optString("STKATTR4", "");
					String STKATTR5 = jsonItem.optString("STKATTR5", "");
					// A match moves the bill to that line, and the same repaint and mark-picked
					// steps as a local hit follow; a row that matches no bill line shows the
					// no-match message.
					boolean success = bill.findSTK(STK_ID, STKATTR1, STKATTR2, STKATTR3, STKATTR4, STKATTR5);

					if (success) {
						showInfo(null);
						modifyPICK_FLG(true, false);
						return;
					}

					String msgString = getString(R.string.string_message_no_match_item);
					Toast.makeText(getActivity(), msgString, Toast.LENGTH_LONG).show();
					ControlUtil.editTextGetFocus(txtInput);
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
		 * Sends the quantity change built by bill.startModifySTK_QTY to "execute" and, on "S",
		 * calls completeModifySTK_QTY. The statement is built on the background thread before the
		 * request.
		 */
		private class ModifyQtyAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
			private final BigDecimal qty;
			private ModifyQtyAsyncTask(BigDecimal qty) {
				this.qty = qty;
			}
			@Override
			protected EpbReturnObject doInBackground(Void... voids) {
				try {
					String url = epbApplication.m_epbSetting.m_url + "execute";
					String sql = bill.startModifySTK_QTY(qty);

					JSONObject jsonRequest = new JSONObject();
					JSONObject jsonData = new JSONObject();
					jsonData.put("sql", sql);
					jsonRequest.put("data", jsonData);
					String json = jsonRequest.toString();
					String response = HttpClient.invoke(url, json);

					if (response != null && !"".equals(response)) {
						JSONObject jsonResponse = new JSONObject(response);
						String status = EpbFunction.getString(jsonResponse.getString("status"));
						String message = EpbFunction.getString(jsonResponse.getString("message"));

						EpbReturnObject epbReturnObject = new EpbReturnObject();
						epbReturnObject.status = status;
						epbReturnObject.message = message;
						epbReturnObject.object = jsonResponse;
						return epbReturnObject;
					}

					EpbReturnObject epbReturnObject = new EpbReturnObject();
					epbReturnObject.status = "F";
					epbReturnObject.message = getString(R.string.string_message_no_return_network);
					return epbReturnObject;
				} catch (Throwable throwable) {
					String message = throwable.getMessage();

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
			protected void onPostExecute(EpbReturnObject epbReturnObject) {
				EditText txtSTK_QTY = null;
				try {
					ProgressDialogUtil.dismissProgressDialog();
					// Even when the fragment is gone, a successful save still calls
					// completeModifySTK_QTY, so the bill object matches what the server accepted.
					if (getActivity() == null) {
						if ("S".equals(epbReturnObject.status))
							bill.completeModifySTK_QTY();
						return;
					}
					txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);

					if (!"S".equals(epbReturnObject.status)) {
						Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
						ControlUtil.editTextGetFocus(txtSTK_QTY);
						return;
					}

					// A false result from the bill after server success is shown as a save failure
					// with focus on the quantity field; success repaints and returns focus to the
					// scan input.
					boolean success = bill.completeModifySTK_QTY();
					if (success) {
						showInfo(null);
						EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
						ControlUtil.editTextGetFocus(txtInput);
						return;
					}

					String msgString = getString(R.string.string_message_save_failure);
					Toast.makeText(getActivity(), msgString, Toast.LENGTH_LONG).show();
					ControlUtil.editTextGetFocus(txtSTK_QTY);
				} catch (Exception ex) {
					ProgressDialogUtil.dismissProgressDialog();
					Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
					if (txtSTK_QTY != null) {
						ControlUtil.editTextGetFocus(txtSTK_QTY);
					}
				} finally {
					// Releases the lock taken in modifySTK_QTY on every path through
					// onPostExecute, including exceptions.
					setEnablement(true);
					running = false;
				}
			}
		}

		/**
		 * Remark counterpart of ModifyQtyAsyncTask: same request shape, same detached-fragment
		 * handling, and running cleared in finally.
		 */
		private class ModifyRemarkAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
			private final String remark;
			private ModifyRemarkAsyncTask(String remark) {
				this.remark = remark;
			}
			@Override
			protected EpbReturnObject doInBackground(Void... voids) {
				try {
					String url = epbApplication.m_epbSetting.m_url + "execute";
					// The statement comes from the bill with the text exactly as typed, untrimmed.
					String sql = bill.startModifyREMARK(remark);

					JSONObject jsonRequest = new JSONObject();
					JSONObject jsonData = new JSONObject();
					jsonData.put("sql", sql);
					jsonRequest.put("data", jsonData);
					String json = jsonRequest.toString();
					String response = HttpClient.invoke(url, json);

					if (response != null && !"".equals(response)) {
						JSONObject jsonResponse = new JSONObject(response);
						String status = EpbFunction.getString(jsonResponse.getString("status"));
						String message = EpbFunction.getString(jsonResponse.getString("message"));

						EpbReturnObject epbReturnObject = new EpbReturnObject();
						epbReturnObject.status = status;
						epbReturnObject.message = message;
						epbReturnObject.object = jsonResponse;
						return epbReturnObject;
					}

					EpbReturnObject epbReturnObject = new EpbReturnObject();
					epbReturnObject.status = "F";
					epbReturnObject.message = getString(R.string.string_message_no_return_network);
					return epbReturnObject;
				} catch (Throwable throwable) {
					String message = throwable.getMessage();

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
			protected void onPostExecute(EpbReturnObject epbReturnObject) {
				EditText txtREMARK = null;
				try {
					ProgressDialogUtil.dismissProgressDialog();
					// A successful save is still recorded in the bill if the fragment has been
					// detached.
					if (getActivity() == null) {
						if ("S".equals(epbReturnObject.status))
							bill.completeModifyREMARK();
						return;
					}
					txtREMARK = (EditText) getActivity().findViewById(R.id.txtREMARK);

					if (!"S".equals(epbReturnObject.status)) {
						Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
						ControlUtil.editTextGetFocus(txtREMARK);
						return;
					}

					// After server success, a false return from the bill gives the save-failure
					// message and focus stays on the remark field.
					boolean success = bill.completeModifyREMARK();
					if (success) {
						showInfo(null);
						EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
						ControlUtil.editTextGetFocus(txtInput);
						return;
					}

					String msgString = getString(R.string.string_message_save_failure);
					Toast.makeText(getActivity(), msgString, Toast.LENGTH_LONG).show();
					ControlUtil.editTextGetFocus(txtREMARK);
				} catch (Exception ex) {
					ProgressDialogUtil.dismissProgressDialog();
					Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
					if (txtREMARK != null) {
						ControlUtil.editTextGetFocus(txtREMARK);
					}
				} finally {
					setEnablement(true);
					running = false;
				}
			}
		}

		/**
		 * Saves the current line's pick flag. Unlike the quantity and remark tasks it never
		 * touches running, and it is started both by checkbox clicks and by successful scans.
		 */
		private class ModifyPICK_FLGAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
			private final String sPICK_FLG;
			private final boolean clickFlg;
			private ModifyPICK_FLGAsyncTask(boolean isChecked, boolean clickFlg) {
				// Turns the boolean into the flag value the bill and showInfo use: true becomes
				// "Y", false becomes "N".
				if (isChecked) {
					this.sPICK_FLG = "Y";
				}
				else {
					this.sPICK_FLG = "N";
				}
				this.clickFlg = clickFlg;
			}
			@Override
			protected EpbReturnObject doInBackground(Void... voids) {
				try {
					String url = epbApplication.m_epbSetting.m_url + "execute";
					// bill.m_Line is read here, on the background thread, and read again in
					// onPostExecute when completing.
					String sql = bill.startModifyPICK_FLG(bill.m_Line, sPICK_FLG);

					JSONObject jsonRequest = new JSONObject();
					JSONObject jsonData = new JSONObject();
					jsonData.put("sql", sql);
					jsonRequest.put("data", jsonData);
					String json = jsonRequest.toString();
					String response = HttpClient.invoke(url, json);

					if (response != null && !"".equals(response)) {
						JSONObject jsonResponse = new JSONObject(response);
						String status = EpbFunction.getString(jsonResponse.getString("status"));
						String message = EpbFunction.getString(jsonResponse.getString("message"));

						EpbReturnObject epbReturnObject = new EpbReturnObject();
						epbReturnObject.status = status;
						epbReturnObject.message = message;
						epbReturnObject.object = jsonResponse;
						return epbReturnObject;
					}

					EpbReturnObject epbReturnObject = new EpbReturnObject();
					epbReturnObject.status = "F";
					epbReturnObject.message = getString(R.string.string_message_no_return_network);
					return epbReturnObject;
				} catch (Throwable throwable) {
					String message = throwable.getMessage();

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
			protected void onPostExecute(EpbReturnObject epbReturnObject) {
				EditText txtInput = null;
				try {
					ProgressDialogUtil.dismissProgressDialog();
					// As with the other edit tasks, a successful save is still recorded in the
					// bill when there is no activity.
					if (getActivity() == null) {
						if ("S".equals(epbReturnObject.status))
							bill.completeModifyPICK_FLG(bill.m_Line);
						return;
					}
					txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
					EditText txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);

					// On failure showInfo redraws the checkbox from the line's stored flag,
					// undoing the toggle the user's click already made on screen.
					if (!"S".equals(epbReturnObject.status)) {
						Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
						showInfo(null);
						ControlUtil.editTextGetFocus(txtInput);
						return;
					}

					// The screen is repainted whether or not the bill accepts the change, so the
					// checkbox and background always show the stored flag.
					boolean success = bill.completeModifyPICK_FLG(bill.m_Line);
					showInfo(null);
					if (success) {
						txtInput.setText("");
						// Same focus rule as the no-change path in modifyPICK_FLG, using the click
						// flag captured when the task was built.
						if ((bSCAN_FLG) || (clickFlg)) {
							ControlUtil.editTextGetFocus(txtInput);
						}
						else {
							ControlUtil.editTextGetFocus(txtSTK_QTY);
						}
						return;
					}

					String msgString = getString(R.string.string_message_save_failure);
					Toast.makeText(getActivity(), msgString, Toast.LENGTH_LONG).show();
					ControlUtil.editTextGetFocus(txtInput);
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
		 * Asks the server to complete the whole bill. It sends the bill's record key and app code
		 * with the current user id, rather than SQL, and on success shows the returned document
		 * id.
		 */
		private class CompleteAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
			private final HH7_MAS hh7MasBill;
			private CompleteAsyncTask(HH7_MAS hh7MasBill) {
				this.hh7MasBill = hh7MasBill;
			}
			@Override
			protected EpbReturnObject doInBackground(Void... voids) {
				try {
					// This task posts to "completeHH7B" with type COMPLETE_HH7RNCRNCR, while
					// UndoAsyncTask posts to "completeHH7"; both send the same four keys.
					String url = epbApplication.m_epbSetting.m_url + "completeHH7B";

					JSONObject jsonRequest = new JSONObject();
					JSONObject jsonData = new JSONObject();
					jsonData.put("type", "COMPLETE_HH7RNCRNCR");
					jsonData.put("recKey", hh7MasBill.sREC_KEY);
					jsonData.put("appCode", hh7MasBill.sAPP_CODE);
					jsonData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
					jsonRequest.put("data", jsonData);
					String json = jsonRequest.toString();
					String response = HttpClient.invoke(url, json);

					if (response != null && !"".equals(response)) {
						JSONObject jsonResponse = new JSONObject(response);
						String status = EpbFunction.getString(jsonResponse.getString("status"));
						String message = EpbFunction.getString(jsonResponse.getString("message"));

						EpbReturnObject epbReturnObject = new EpbReturnObject();
						epbReturnObject.status = status;
						epbReturnObject.message = message;
						epbReturnObject.object = jsonResponse;
						return epbReturnObject;
					}

					EpbReturnObject epbReturnObject = new EpbReturnObject();
					epbReturnObject.status = "F";
					epbReturnObject.message = getString(R.string.string_message_no_return_network);
					return epbReturnObject;
				} catch (Throwable throwable) {
					String message = throwable.getMessage();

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
			protected void onPostExecute(EpbReturnObject epbReturnObject) {
				try {
					ProgressDialogUtil.dismissProgressDialog();
					// Nothing is shown if the fragment has been detached; finally still clears
					// running.
					if (getActivity() == null) return;
					final EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
					String titleString = getString(R.string.string_information);
					String positiveString = getString(R.string.string_ok);
					// A failed completion shows the message in a dialog, and OK returns focus to
					// the scan input, so the user stays on the bill.
					if (!"S".equals(epbReturnObject.status)) {
						AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
								.setTitle(titleString).setMessage(epbReturnObject.message).setIcon(R.drawable.info)
								.setPositiveButton(positiveString, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										ControlUtil.editTextGetFocus(txtInput);
									}
								})
								.create();
						alertDialog.show();
					}
					else {
						// The success message has data.docId appended, or nothing when the key is
						// absent.
						JSONObject data = ((JSONObject) epbReturnObject.object).getJSONObject("data");
						String docId = data.optString("docId", "");
						String msgString = getString(R.string.string_message_success_doc_id);
						AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
								.setTitle(titleString).setMessage(msgString + docId).setIcon(R.drawable.info)
								.setPositiveButton(positiveString, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// OK closes this editor by popping the back stack, because
										// the completed bill is no longer edited here.
										getActivity().getFragmentManager().popBackStack();
									}
								})
								.create();
						alertDialog.show();
					}
				} catch (Exception ex) {
					ProgressDialogUtil.dismissProgressDialog();
					Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
					EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
					if (txtInput != null) {
						ControlUtil.editTextGetFocus(txtInput);
					}
				} finally {
					// Runs whichever dialog was shown, so running is released as soon as the
					// dialog appears, not when it is dismissed.
					setEnablement(true);
					running = false;
				}
			}
		}

		/**
		 * Sends an UNDO_HH7MAS request for the bill with the same key fields as completion; on "S"
		 * it shows a success toast and leaves the editor.
		 */
		private class UndoAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
			private final HH7_MAS hh7MasBill;
			private UndoAsyncTask(HH7_MAS hh7MasBill) {
				this.hh7MasBill = hh7MasBill;
			}
			@Override
			protected EpbReturnObject doInBackground(Void... voids) {
				try {
					String url = epbApplication.m_epbSetting.m_url + "completeHH7";

					JSONObject jsonRequest = new JSONObject();
					JSONObject jsonData = new JSONObject();
					jsonData.put("type", "UNDO_HH7MAS");
					jsonData.put("recKey", hh7MasBill.sREC_KEY);
					jsonData.put("appCode", hh7MasBill.sAPP_CODE);
					jsonData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
					jsonRequest.put("data", jsonData);
					String json = jsonRequest.toString();
					String response = HttpClient.invoke(url, json);

					if (response != null && !"".equals(response)) {
						JSONObject jsonResponse = new JSONObject(response);
						String status = EpbFunction.getString(jsonResponse.getString("status"));
						String message = EpbFunction.getString(jsonResponse.getString("message"));

						EpbReturnObject epbReturnObject = new EpbReturnObject();
						epbReturnObject.status = status;
						epbReturnObject.message = message;
						epbReturnObject.object = jsonResponse;
						return epbReturnObject;
					}

					EpbReturnObject epbReturnObject = new EpbReturnObject();
					epbReturnObject.status = "F";
					epbReturnObject.message = getString(R.string.string_message_no_return_network);
					return epbReturnObject;
				} catch (Throwable throwable) {
					String message = throwable.getMessage();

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
			protected void onPostExecute(EpbReturnObject epbReturnObject) {
				EditText txtInput = null;
				try {
					ProgressDialogUtil.dismissProgressDialog();
					if (getActivity() == null) return;
					txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

					// On failure the screen is repainted from the unchanged bill and focus returns
					// to the input.
					if (!"S".equals(epbReturnObject.status)) {
						Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
						showInfo(null);
						ControlUtil.editTextGetFocus(txtInput);
						return;
					}

					String msgString = getString(R.string.string_success);
					Toast.makeText(getActivity(), msgString, Toast.LENGTH_LONG).show();
					// Pops the back stack right after the toast, with no dialog in between.
					getActivity().getFragmentManager().popBackStack();
				} catch (Exception ex) {
					ProgressDialogUtil.dismissProgressDialog();
					Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
					if (txtInput != null) {
						ControlUtil.editTextGetFocus(txtInput);
					}
				} finally {
					setEnablement(true);
					running = false;
				}
			}
		}

		private void showString(String input) {
			StringFragment fragment = StringFragment.newInstance(epbApplication, input);
			FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
			fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			fragmentTransaction.replace(R.id.rncrncrActivityRelativeLayout, fragment, "stringFragment");
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
		}

		private void setEnablement(boolean enablement) {
		}

		/**
		 * Callback that onAttach requires of the host activity; onButtonPressed forwards a Uri to
		 * it while the fragment is attached.
		 */
		public interface OnFragmentInteractionListener {
			void onFragmentInteraction(Uri uri);
		}

	}
