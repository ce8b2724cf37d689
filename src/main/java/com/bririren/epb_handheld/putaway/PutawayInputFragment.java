/*
 * Drives the handheld putaway input screen: the operator scans a PLU, enters a target bin and a
 * quantity, and each confirmed pair is posted to the server and added to the current buffer's bin
 * rows listed below. All actions share bill, an HH_PUTAWAY_MAS whose selected line is m_Line and
 * whose per-line buffer m_Line.m_Line is loaded lazily. showInfo repaints the fields from these
 * objects and starts GetBillAsyncTask when the buffer is missing. Server calls run in AsyncTask
 * subclasses that post JSON wrapped under "data" and treat status "S" as success, while the
 * running flag keeps cancel, confirm and complete from overlapping.
 */
package com.bririren.epb_handheld.putaway;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ClipData;
import android.content.ClipboardManager;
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.AppUtil;
import com.bririren.epb_handheld.common.BackInterface;
import com.bririren.epb_handheld.common.ControlUtil;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.epbapp.EpbApplication;
import com.bririren.epb_handheld.lov.StringFragment;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements BackInterface so a back request from outside takes the same path as the Back button.
 * The host activity must also implement OnFragmentInteractionListener, or onAttach throws.
 */
public class PutawayInputFragment extends Fragment implements
		View.OnClickListener, BackInterface {
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";
	/**
	 * Bundle keys written by onSaveInstanceState; onCreate reads back only KEY_BILL and
	 * KEY_EP_DATA_LIST.
	 */
	private static final String KEY_BILL = "BILL";
	private static final String KEY_EP_DATA_LIST = "epDataList";
	private static final String KEY_BLOCK_INITIALIZED = "blockInitialized";

	private String mParam1;
	private String mParam2;

	@Override
	public void onBack() {
		back();
	}

	/**
	 * Hardware F1 steps to the previous putaway line and F2 to the next; other keys and a null
	 * event are ignored. Fragment has no such callback, so this runs only when something forwards
	 * key events to it.
	 */
	public void onKeyDown(int keyCode, KeyEvent event) {
		if (event != null && keyCode == KeyEvent.KEYCODE_F1) {
			previous();
		} else if (event != null && keyCode == KeyEvent.KEYCODE_F2) {
			next();
		}
	}

	/**
	 * True while a cancel, confirm or complete dialog or request is in progress; each of those
	 * methods returns early while it is set. It is cleared by a dialog's No or dismiss handler, or
	 * by the task's onPostExecute.
	 */
	private boolean running = false;
	private BackInterface m_BackInterface;
	/**
	 * The putaway document being worked on; m_Line is the selected line (an HH_PUTAWAY_LINE) and
	 * m_Line.m_Line is that line's HH_PUTAWAY_BUF, which stays null until GetBillAsyncTask loads
	 * it.
	 */
	private HH_PUTAWAY_MAS bill;
	private EpbApplication epbApplication;

	/**
	 * Context values set by newInstance. Only WH_ID and STORE_ID are also stored in the arguments,
	 * so after recreation sAPP_CODE and sHH_TYPE keep these empty defaults.
	 */
	private String sHH_TYPE = "";
	private String sAPP_CODE = "";
	private String sWH_ID = "";
	private String sSTORE_ID = "";

	/**
	 * Builds the fragment and fills its fields directly. The back interface is registered as the
	 * target fragment when it is a Fragment, because onCreate recovers it from getTargetFragment
	 * after recreation; a BackInterface that is not a Fragment lives only in the field.
	 */
	public static PutawayInputFragment newInstance(BackInterface backInterface,
			String sAPP_CODE, String sHH_TYPE, EpbApplication epbApplication,
			String sWH_ID, String sSTORE_ID, HH_PUTAWAY_MAS bill) {
		PutawayInputFragment fragment = new PutawayInputFragment();
		Bundle args = new Bundle();
		args.putString("WH_ID", sWH_ID);
		args.putString("STORE_ID", sSTORE_ID);
		fragment.setArguments(args);
		if (backInterface instanceof Fragment) {
			fragment.setTargetFragment((Fragment) backInterface, 0);
		}
		fragment.sAPP_CODE = sAPP_CODE;
		fragment.sHH_TYPE = sHH_TYPE;
		fragment.epbApplication = epbApplication;
		fragment.sWH_ID = sWH_ID;
		fragment.sSTORE_ID = sSTORE_ID;
		fragment.bill = bill;
		fragment.m_BackInterface = backInterface;
		return fragment;
	}

	public PutawayInputFragment() {
		// Required empty public constructor
	}

	/**
	 * On a fresh start the fields already come from newInstance, so nothing happens here. On
	 * recreation the application and target fragment are looked up again, WH_ID and STORE_ID are
	 * read from the arguments, and the bill and bin rows come from the bundle written by
	 * onSaveInstanceState. This call also creates the adapter, before onCreateView attaches it to
	 * the list.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			epbApplication = (EpbApplication) getActivity().getApplication();
			sWH_ID = getArguments().getString("WH_ID");
			sSTORE_ID = getArguments().getString("STORE_ID");
			m_BackInterface = (BackInterface) getTargetFragment();
			bill = (HH_PUTAWAY_MAS) savedInstanceState.getSerializable(KEY_BILL);
			// The unchecked cast matches the ArrayList that onSaveInstanceState stores under the
			// same key.
			getAdapter().addAll((ArrayList<HH_PUTAWAY_BUF_BIN>) savedInstanceState.getSerializable(KEY_EP_DATA_LIST));
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view;
		view = inflater.inflate(R.layout.putaway_fragment_input, container,
				false);

		// txtInput
		EditText editText = (EditText) view.findViewById(R.id.txtInput);
		// Select-all on focus lets a new scan replace the previous code instead of being appended
		// to it.
		editText.setSelectAllOnFocus(true);
		ControlUtil.editTextGetFocus(editText);
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// A soft keyboard Send or Done, or an Enter key release, submits the scanned code
				// to findPLU. Returning true stops any further handling of that action.
				if (actionId == EditorInfo.IME_ACTION_SEND
						|| actionId == EditorInfo.IME_ACTION_DONE
						|| (event != null
								&& KeyEvent.KEYCODE_ENTER == event
										.getKeyCode() && KeyEvent.ACTION_UP == event
								.getAction())) {
					findPLU();
					return true; // consume.
				}
				return false; // pass on to other listeners.
			}
		});
		editText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the Enter release is handled, so one press triggers one lookup; key downs
				// return false and pass through.
				if (KeyEvent.KEYCODE_ENTER == keyCode
						&& event.getAction() == KeyEvent.ACTION_UP) {
					findPLU();
					return true;
				}
				return false;
			}
		});

		// txtTO_BIN_ID
		editText = (EditText) view.findViewById(R.id.txtTO_BIN_ID);
		editText.setSelectAllOnFocus(true);
		ControlUtil.editTextGetFocus(editText);
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEND
						|| actionId == EditorInfo.IME_ACTION_DONE
						|| (event != null
								&& KeyEvent.KEYCODE_ENTER == event
										.getKeyCode() && KeyEvent.ACTION_UP == event
								.getAction())) {
					// Enter in the target bin field checks the bin against the current buffer and,
					// if it passes, moves focus to the quantity field.
					modifyBIN_ID();
					return true; // consume.
				}
				return false; // pass on to other listeners.
			}
		});
		editText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (KeyEvent.KEYCODE_ENTER == keyCode
						&& event.getAction() == KeyEvent.ACTION_UP) {
					modifyBIN_ID();
					return true;
				}
				return false;
			}
		});

		// txtPLU_ID
		editText = (EditText) view.findViewById(R.id.txtPLU_ID);
		// Display-only fields are disabled; showInfo fills them from the selected line and its
		// buffer.
		ControlUtil.setEditTextEnable(editText, false);

		// txtDEF_BIN_ID
		editText = (EditText) view.findViewById(R.id.txtDEF_BIN_ID);
		ControlUtil.setEditTextEnable(editText, false);

		// txtSTK_ID
		editText = (EditText) view.findViewById(R.id.txtSTK_ID);
		ControlUtil.setEditTextEnable(editText, false);

		// txtName
		editText = (EditText) view.findViewById(R.id.txtNAME);
		ControlUtil.setEditTextEnable(editText, false);
		editText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		// txtSTK_QTY
		editText = (EditText) view.findViewById(R.id.txtSTK_QTY);
		editText.setSelectAllOnFocus(true);
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEND
						|| actionId == EditorInfo.IME_ACTION_DONE
						|| (event != null
								&& KeyEvent.KEYCODE_ENTER == event
										.getKeyCode() && KeyEvent.ACTION_UP == event
								.getAction())) {
					// Enter in the quantity field runs the full confirm, which checks both bin and
					// quantity again before posting.
					confirm();
					return true; // consume.
				}
				return false; // pass on to other listeners.
			}
		});
		editText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (KeyEvent.KEYCODE_ENTER == keyCode
						&& event.getAction() == KeyEvent.ACTION_UP) {
					confirm();
					return true;
				}
				return false;
			}
		});

		// txtUOM_ID
		editText = (EditText) view.findViewById(R.id.txtUOM_ID);
		ControlUtil.setEditTextEnable(editText, false);

		// txtSRC_STK_QTY
		editText = (EditText) view.findViewById(R.id.txtSRC_STK_QTY);
		ControlUtil.setEditTextEnable(editText, false);

		// Every button is routed to onClick, which dispatches on the view id.
		Button button = (Button) view.findViewById(R.id.btnFirst);
		button.setOnClickListener(this);
		button = (Button) view.findViewById(R.id.btnPrevious);
		button.setOnClickListener(this);
		button = (Button) view.findViewById(R.id.btnNext);
		button.setOnClickListener(this);
		button = (Button) view.findViewById(R.id.btnLast);
		button.setOnClickListener(this);
		button = (Button) view.findViewById(R.id.btnConfirm);
		button.setOnClickListener(this);
		button = (Button) view.findViewById(R.id.btnComplete);
		button.setOnClickListener(this);
		button = (Button) view.findViewById(R.id.btnCancel);
		button.setOnClickListener(this);
		button = (Button) view.findViewById(R.id.btnEdit);
		button.setOnClickListener(this);
		button = (Button) view.findViewById(R.id.btnDetail);
		button.setOnClickListener(this);
		button = (Button) view.findViewById(R.id.btnBack);
		button.setOnClickListener(this);
		button = (Button) view.findViewById(R.id.btnCalc);
		button.setOnClickListener(this);
		button = (Button) view.findViewById(R.id.btnPaste);
		button.setOnClickListener(this);

		// The freshly inflated view is passed in because the activity does not contain it yet, so
		// lookups through getActivity would find nothing at this point.
		showInfo(view);

		ListView lv = (ListView) view.findViewById(R.id.dataFragmentListView);
		// getAdapter returns one shared instance, so rows restored in onCreate show up as soon as
		// the list is attached.
		lv.setAdapter(this.getAdapter());
		View emptyView = view
				.findViewById(R.id.dataFragmentListEmptyView);
		lv.setEmptyView(emptyView);
		adjustEmptyView(view, false);

		return view;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		// Saves the bill and a copy of the listed bin rows so that onCreate can rebuild the screen
		// after recreation.
		outState.putSerializable(KEY_BILL, bill);
		ArrayList<HH_PUTAWAY_BUF_BIN> bin_list = getAdapter()
				.collectEpbDataList();
		outState.putSerializable(KEY_EP_DATA_LIST, bin_list);
		outState.putBoolean(KEY_BLOCK_INITIALIZED, blockInitialized);
	}

	/**
	 * Host activities must implement this interface, because onAttach rejects any context that
	 * does not.
	 */
	public interface OnFragmentInteractionListener {
		void onFragmentInteraction(Uri uri);
	}

	/**
	 * Forwards the uri to the attached host, and does nothing after onDetach has cleared the
	 * listener.
	 */
	public void onButtonPressed(final Uri uri) {
		if (mListener != null) {
			mListener.onFragmentInteraction(uri);
		}
	}

	private boolean blockInitialized = false;

	@Override
	public void onAttach(final Context context) {
		super.onAttach(context);
		// Attaching to a context without the listener fails at once with a RuntimeException that
		// names that context.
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
		// Clearing the listener stops onButtonPressed from calling a detached host.
		mListener = null;
	}

	@Override
	public void onClick(final View v) {
		// Ids not listed below are ignored.
		int id = v.getId();
		if (id == R.id.btnBack) {
			back();
		} else if (id == R.id.btnCalc) {
			calc();
		} else if (id == R.id.btnPaste) {
			paste();
		} else if (id == R.id.btnFirst) {
			first();
		} else if (id == R.id.btnPrevious) {
			previous();
		} else if (id == R.id.btnNext) {
			next();
		} else if (id == R.id.btnLast) {
			last();
		} else if (id == R.id.btnConfirm) {
			confirm();
		} else if (id == R.id.btnComplete) {
			complete();
		} else if (id == R.id.btnCancel) {
			cancel();
		} else if (id == R.id.btnEdit) {
			edit();
		} else if (id == R.id.btnDetail) {
			detail();
		}

	}

	private void back() {
		// Pops the activity's fragment back stack, returning to whatever screen added this one.
		getActivity().getFragmentManager().popBackStack();
	}

	private void calc() {
		AppUtil.openCalc(this.getActivity());
	}

	/**
	 * Puts the text of the clipboard's first item into the quantity field and validates it through
	 * modifySTK_QTY, which moves focus to the target bin field on success. A missing clipboard
	 * service, no primary clip, or an item without text shows the cannot-paste message and leaves
	 * the field unchanged.
	 */
	private void paste() {
		ClipboardManager clipboardManager = (ClipboardManager) this
				.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
		String errorMessage = this.getString(R.string.string_message_cannot_paste);
		if (clipboardManager == null) {
			Toast.makeText(this.getActivity(), errorMessage,
					Toast.LENGTH_SHORT).show();
			return;
		}

		ClipData clipData = clipboardManager.getPrimaryClip();
		if (clipData == null) {
			Toast.makeText(this.getActivity(), errorMessage,
					Toast.LENGTH_SHORT).show();
			return;
		}

		ClipData.Item item = clipData.getItemAt(0);
		if (clipData == null) {
			Toast.makeText(this.getActivity(), errorMessage,
					Toast.LENGTH_SHORT).show();
			return;
		}

		// clips holding only a URI or an intent carry no text
		CharSequence clipText = item.getText();
		String text = clipText == null ? null : clipText.toString();
		if (text == null || "".equals(text)) {
			Toast.makeText(this.getActivity(), errorMessage,
					Toast.LENGTH_SHORT).show();
			return;
		}

		EditText et = (EditText) this.getActivity().findViewById(
				R.id.txtSTK_QTY);
		et.setText(text);
		ControlUtil.editTextGetFocus(et);

		this.modifySTK_QTY();
	}

	/**
	 * Moves the bill's cursor to the first line, then refills the list with that line's bin rows
	 * if its buffer is loaded. showInfo then repaints and starts loading the buffer when it is
	 * missing. previous, next and last follow the same steps with a different cursor move.
	 */
	private void first() {
		if (bill == null)
			return;
		bill.fDetail_GetDtl_First();
		// The list is cleared even when the new line has no loaded buffer, so rows from the
		// previous line never stay on screen; GetBillAsyncTask fills the list once the buffer
		// arrives.
		getAdapter().clear();
		if (bill.m_Line != null && bill.m_Line.m_Line != null
				&& bill.m_Line.m_Line.m_Bin_List != null) {
			getAdapter().addAll(bill.m_Line.m_Line.m_Bin_List);
		}
		showInfo(null);
	}

	/**
	 * Also reached from F1 through onKeyDown.
	 */
	private void previous() {
		if (bill == null)
			return;
		bill.fDetail_GetDtl_Previous();
		getAdapter().clear();
		if (bill.m_Line != null && bill.m_Line.m_Line != null
				&& bill.m_Line.m_Line.m_Bin_List != null) {
			getAdapter().addAll(bill.m_Line.m_Line.m_Bin_List);
		}
		showInfo(null);
	}

	/**
	 * Also reached from F2 through onKeyDown.
	 */
	private void next() {
		if (bill == null)
			return;
		bill.fDetail_GetDtl_Next();
		getAdapter().clear();
		if (bill.m_Line != null && bill.m_Line.m_Line != null
				&& bill.m_Line.m_Line.m_Bin_List != null) {
			getAdapter().addAll(bill.m_Line.m_Line.m_Bin_List);
		}
		showInfo(null);
	}

	private void last() {
		if (bill == null)
			return;
		bill.fDetail_GetDtl_Last();
		getAdapter().clear();
		if (bill.m_Line != null && bill.m_Line.m_Line != null
				&& bill.m_Line.m_Line.m_Bin_List != null) {
			getAdapter().addAll(bill.m_Line.m_Line.m_Bin_List);
		}
		showInfo(null);
	}

	/**
	 * Opens PutawayEditFragment for the current buffer in place of this screen and adds the swap
	 * to the back stack, so Back returns here. Nothing happens until a buffer has been loaded for
	 * the selected line.
	 */
	private void edit() {
		if (bill.m_Line == null || bill.m_Line.m_Line == null)
			return;
		PutawayEditFragment fragment = PutawayEditFragment.newInstance(
				this.sAPP_CODE, this.sHH_TYPE, this.epbApplication, this.sWH_ID,
				this.bill.m_Line.m_Line);
		FragmentTransaction transaction = getActivity().getFragmentManager()
				.beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		transaction.replace(R.id.putawayActivityRelativeLayout, fragment,
				"detailFragment");
		transaction.addToBackStack(null);
		transaction.commit();
	}

	private CancelAsyncTask cancelAsyncTask = null;

	/**
	 * Asks for confirmation, then sends the cancel request for the current buffer. running is set
	 * before the dialog opens so a second press is ignored. No or dismissing the dialog clears it;
	 * Yes leaves it set until CancelAsyncTask finishes.
	 */
	private void cancel() {
		if (running)
			return;
		running = true;

		String titleString = this.getString(R.string.string_information);
		String yesButtonText = this.getString(R.string.string_yes);
		String noButtonText = this.getString(R.string.string_no);
		String cancelMsg = this.getString(R.string.string_message_want_cancel);

		new AlertDialog.Builder(getActivity()).setTitle(titleString)
				.setMessage(cancelMsg).setIcon(R.drawable.question)
				.setPositiveButton(yesButtonText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int which) {
						// An earlier task still running is cancelled, and AsyncTask then calls
						// onCancelled instead of its onPostExecute, so only the newest result
						// reaches the screen.
						if (cancelAsyncTask != null)
							cancelAsyncTask.cancel(true);
						cancelAsyncTask = new CancelAsyncTask(bill.m_Line
								.m_Line);
						cancelAsyncTask.execute();
					}
				}).setNegativeButton(noButtonText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int whichButton) {
						dialog.dismiss();
						running = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						running = false;
					}
				}).create().show();

	}

	/**
	 * Shows PutawayDetailFragment for the current buffer, with the same back stack handling as
	 * edit.
	 */
	private void detail() {
		if (bill.m_Line == null || bill.m_Line.m_Line == null)
			return;
		PutawayDetailFragment fragment = PutawayDetailFragment.newInstance(
				this.epbApplication, this.bill.m_Line.m_Line);
		FragmentTransaction transaction = getActivity().getFragmentManager()
				.beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		transaction.replace(R.id.putawayActivityRelativeLayout, fragment,
				"detailFragment");
		transaction.addToBackStack(null);
		transaction.commit();
	}

	/**
	 * Repaints the input screen from the bill. v is the view being created when called from
	 * onCreateView, and null afterwards, when widgets are found through the activity. Every field
	 * is cleared first, then filled from the selected line, then overwritten from its buffer once
	 * that is loaded. If the buffer is missing, GetBillAsyncTask is started and the buffer fields
	 * stay empty until the task calls back here.
	 */
	private void showInfo(View v) {
		TextView lblINDEX;
		EditText txtPLU_ID;
		EditText txtSTK_ID;
		EditText txtNAME;
		EditText txtSTK_QTY;
		EditText txtDEF_BIN_ID;
		EditText txtUOM_ID;
		EditText txtSRC_STK_QTY;
		EditText txtONHAND_QTY;
		if (v != null) {
			lblINDEX = (TextView) v.findViewById(R.id.lblINDEX);
			txtPLU_ID = (EditText) v.findViewById(R.id.txtPLU_ID);
			txtSTK_ID = (EditText) v.findViewById(R.id.txtSTK_ID);
			txtNAME = (EditText) v.findViewById(R.id.txtNAME);
			txtDEF_BIN_ID = (EditText) v.findViewById(R.id.txtDEF_BIN_ID);
			txtSTK_QTY = (EditText) v.findViewById(R.id.txtSTK_QTY);
			txtSRC_STK_QTY = (EditText) v.findViewById(R.id.txtSRC_STK_QTY);
			txtUOM_ID = (EditText) v.findViewById(R.id.txtUOM_ID);
			txtONHAND_QTY = (EditText) v.findViewById(R.id.txtONHAND_QTY);
		} else {
			lblINDEX = (TextView) this.getActivity().findViewById(R.id.lblINDEX);
			txtPLU_ID = (EditText) this.getActivity().findViewById(R.id.txtPLU_ID);
			txtSTK_ID = (EditText) this.getActivity().findViewById(R.id.txtSTK_ID);
			txtNAME = (EditText) this.getActivity().findViewById(R.id.txtNAME);
			txtDEF_BIN_ID = (EditText) this.getActivity().findViewById(R.id.txtDEF_BIN_ID);
			txtSTK_QTY = (EditText) this.getActivity().findViewById(R.id.txtSTK_QTY);
			txtSRC_STK_QTY = (EditText) this.getActivity().findViewById(R.id.txtSRC_STK_QTY);
			txtUOM_ID = (EditText) this.getActivity().findViewById(R.id.txtUOM_ID);
			txtONHAND_QTY = (EditText) this.getActivity().findViewById(R.id.txtONHAND_QTY);
		}

		// show default value
		if (v != null)
			v.setBackgroundColor(Color.WHITE);
		else
			this.getActivity().findViewById(R.id.fragment_putaway_input).setBackgroundColor(Color.WHITE);

		lblINDEX.setText("");
		EditText thisEditText;
		thisEditText = txtPLU_ID;
		// Text changes are posted rather than set directly. Posts on the same view run in the
		// order they were queued, so each field's clear runs before its fill queued further down.
		thisEditText.post(new Runnable() {
			@Override
			public void run() {
				txtPLU_ID.setText("");
			}
		});
		thisEditText = txtSTK_ID;
		thisEditText.post(new Runnable() {
			@Override
			public void run() {
				txtSTK_ID.setText("");
			}
		});
		thisEditText = txtNAME;
		thisEditText.post(new Runnable() {
			@Override
			public void run() {
				txtNAME.setText("");
			}
		});
		thisEditText = txtSTK_QTY;
		thisEditText.post(new Runnable() {
			@Override
			public void run() {
				txtSTK_QTY.setText("");
			}
		});
		thisEditText = txtDEF_BIN_ID;
		thisEditText.post(new Runnable() {
			@Override
			public void run() {
				txtDEF_BIN_ID.setText("");
			}
		});
		thisEditText = txtUOM_ID;
		thisEditText.post(new Runnable() {
			@Override
			public void run() {
				txtUOM_ID.setText("");
			}
		});
		thisEditText = txtSRC_STK_QTY;
		thisEditText.post(new Runnable() {
			@Override
			public void run() {
				txtSRC_STK_QTY.setText("");
			}
		});

		thisEditText = txtDEF_BIN_ID;
		thisEditText.post(new Runnable() {
			@Override
			public void run() {
				txtDEF_BIN_ID.setText("");
			}
		});

		thisEditText = txtONHAND_QTY;
		thisEditText.post(new Runnable() {
			@Override
			public void run() {
				txtONHAND_QTY.setText("");
			}
		});

		// With no bill the screen stays blank.
		if (this.bill == null)
			return;

		if (bill.m_Line != null) {
			// The position is 1-based: the third of five lines shows "3/5". A line not found in
			// m_Line_List gives indexOf -1 and therefore "0/5".
			int intINDEX = bill.m_Line_List.indexOf(bill.m_Line) + 1;
			int intCOUNT = bill.m_Line_List.size();
			lblINDEX.setText(intINDEX + "/" + intCOUNT);

			if ("A".equals(bill.m_Line.sSTATUS)) {
				if (v != null)
					v.setBackgroundColor(Color.WHITE);
				else
					this.getActivity().findViewById(R.id.fragment_putaway_input).setBackgroundColor(Color.WHITE);
			} else {
				if (v != null)
					v.setBackgroundColor(Color.GREEN);
				else
					this.getActivity().findViewById(R.id.fragment_putaway_input).setBackgroundColor(Color.GREEN);
			}

			// Line values are shown first so the code, stock id and name appear while the buffer
			// is still loading.
			thisEditText = txtPLU_ID;
			thisEditText.post(new Runnable() {
				@Override
				public void run() {
					// The runnable reads bill when it runs, not when it is posted, so it shows
					// whichever line is current at that moment.
					txtPLU_ID.setText(bill.m_Line.sPLU_ID);
				}
			});
			thisEditText = txtSTK_ID;
			thisEditText.post(new Runnable() {
				@Override
				public void run() {
					txtSTK_ID.setText(bill.m_Line.sSTK_ID);
				}
			});
			thisEditText = txtNAME;
			thisEditText.post(new Runnable() {
				@Override
				public void run() {
					txtNAME.setText(bill.m_Line.sNAME);
				}
			});
		}

		// Without a buffer the load is started and this call ends. GetBillAsyncTask stores the
		// buffer and calls showInfo again, which then takes the branch below. Any earlier load is
		// cancelled first so only the newest request's result is applied.
		if (bill.m_Line.m_Line == null) {
			if (getBillAsyncTask != null)
				getBillAsyncTask.cancel(true);
			getBillAsyncTask = new GetBillAsyncTask(bill.m_Line);
			getBillAsyncTask.execute();
			return;
		}

		if (bill.m_Line.m_Line != null) {
			// Buffer values replace the line's code, stock id and name, and add the unit,
			// quantities and default bin.
			thisEditText = txtPLU_ID;
			thisEditText.post(new Runnable() {
				@Override
				public void run() {
					txtPLU_ID.setText(bill.m_Line.m_Line.sPLU_ID);
				}
			});
			thisEditText = txtSTK_ID;
			thisEditText.post(new Runnable() {
				@Override
				public void run() {
					txtSTK_ID.setText(bill.m_Line.m_Line.sSTK_ID);
				}
			});
			thisEditText = txtNAME;
			thisEditText.post(new Runnable() {
				@Override
				public void run() {
					txtNAME.setText(bill.m_Line.m_Line.sNAME);
				}
			});
			thisEditText = txtUOM_ID;
			thisEditText.post(new Runnable() {
				@Override
				public void run() {
					txtUOM_ID.setText(bill.m_Line.m_Line.sUOM_ID);
				}
			});
			thisEditText = txtSRC_STK_QTY;
			thisEditText.post(new Runnable() {
				@Override
				public void run() {
					// Shown as remaining over source quantity: left 4 and source 10 display as
					// "4/10". BigDecimal.toString keeps the scale, so a value of 4.00 displays as
					// "4.00".
					txtSRC_STK_QTY.setText(bill.m_Line.m_Line.dLEFT_STK_QTY
							.toString()
							+ '/'
							+ bill.m_Line.m_Line.dSRC_STK_QTY.toString());
				}
			});
			thisEditText = txtDEF_BIN_ID;
			thisEditText.post(new Runnable() {
				@Override
				public void run() {
					txtDEF_BIN_ID.setText(bill.m_Line.m_Line.sDEF_BIN_ID);
				}
			});

			thisEditText = txtONHAND_QTY;
			thisEditText.post(new Runnable() {
				@Override
				public void run() {
					txtONHAND_QTY.setText(bill.m_Line.m_Line.dONHAND_QTY
							.toString());
				}
			});
		}
	}

	private FindPLUAsyncTask findPLUAsyncTask = null;

	/**
	 * Resolves the scanned code to a line of the bill. An empty entry only moves focus: to the bin
	 * field when a line is already selected, otherwise back to the scan field. A code that
	 * bill.findPLU already knows selects its line locally and skips the server. Any other code
	 * goes to FindPLUAsyncTask, which looks it up in PLUMASALL and matches the result by stock id
	 * and attributes.
	 */
	private void findPLU() {
		EditText editText = null;
		try {
			editText = (EditText) this.getActivity().findViewById(
					R.id.txtInput);
			EditText txtTO_BIN_ID = (EditText) this.getActivity()
					.findViewById(R.id.txtTO_BIN_ID);
			final String sPLU_ID = editText.getText().toString().trim();
			if ("".equals(sPLU_ID)) {
				if (bill.m_Line != null)
					ControlUtil.editTextGetFocus(txtTO_BIN_ID);
				else
					ControlUtil.editTextGetFocus(editText);
				return;
			}

			if (bill.findPLU(sPLU_ID)) {
				// The scan field is cleared on a match so the next scan starts empty.
				editText.setText("");
				ControlUtil.editTextGetFocus(txtTO_BIN_ID);
				showInfo(null);
				return;
			}

			if (findPLUAsyncTask != null)
				findPLUAsyncTask.cancel(true);
			findPLUAsyncTask = new FindPLUAsyncTask(sPLU_ID);
			findPLUAsyncTask.execute();

		} catch (Exception ex) {
			// Any exception, including one from a null bill, is shown as a toast and focus leaves
			// the scan field.
			Toast.makeText(this.getActivity(), ex.getMessage(),
					Toast.LENGTH_LONG).show();
			ControlUtil.editTextLostFocus(editText);
		}
	}

	/**
	 * Checks the target bin text, untrimmed, against the current buffer with fCheckToBin. On
	 * failure it shows a toast, keeps focus on the bin field and returns false. On success it
	 * moves focus to the quantity field and returns true. Without a loaded buffer it returns false
	 * with no message.
	 */
	private boolean modifyBIN_ID() {
		EditText editText = null;
		editText = (EditText) this.getActivity().findViewById(R.id.txtTO_BIN_ID);
		EditText txtSTK_QTY = (EditText) this.getActivity().findViewById(R.id.txtSTK_QTY);
		String string = editText.getText().toString();
		if ("".equals(string)) {
			Toast.makeText(this.getActivity(), "Please input Bin Id",
					Toast.LENGTH_LONG).show();
			ControlUtil.editTextGetFocus(editText);
			return false;
		}
		if (bill.m_Line == null || bill.m_Line.m_Line == null) {
			ControlUtil.editTextGetFocus(editText);
			return false;
		}
		if (!bill.m_Line.m_Line.fCheckToBin(string)) {
			Toast.makeText(this.getActivity(), "This item have picked",
					Toast.LENGTH_LONG).show();
			ControlUtil.editTextGetFocus(editText);
			return false;
		}
		ControlUtil.editTextGetFocus(txtSTK_QTY);
		return true;
	}

	/**
	 * Checks the trimmed quantity: it must parse as a BigDecimal, be greater than zero and not
	 * exceed the buffer's dLEFT_STK_QTY. With 5 left, "5" and "2.5" pass, "0", "-1" and "6" fail,
	 * and "abc" fails to parse. On success focus goes back to the target bin field. The return
	 * value lets confirm stop at the first failure.
	 */
	private boolean modifySTK_QTY() {
		EditText txtTO_BIN_ID = null;
		txtTO_BIN_ID = (EditText) this.getActivity().findViewById(R.id.txtTO_BIN_ID);
		EditText txtSTK_QTY = (EditText) this.getActivity().findViewById(R.id.txtSTK_QTY);
		String string = txtSTK_QTY.getText().toString().trim();
		if ("".equals(string)) {
			Toast.makeText(this.getActivity(), "Please input Qty", Toast.LENGTH_LONG)
					.show();
			ControlUtil.editTextGetFocus(txtSTK_QTY);
			return false;
		}
		BigDecimal decimal = BigDecimal.ZERO;
		try {
			decimal = new BigDecimal(string);
		} catch (Exception ex) {
			Toast.makeText(this.getActivity(), "Input correct number",
					Toast.LENGTH_LONG).show();
			ControlUtil.editTextGetFocus(txtSTK_QTY);
			return false;
		}

		// Comparing zero against the value gives >= 0 for zero and for negatives, so both are
		// rejected.
		if (BigDecimal.ZERO.compareTo(decimal) >= 0) {
			Toast.makeText(this.getActivity(), "Qty more than zero",
					Toast.LENGTH_LONG).show();
			ControlUtil.editTextGetFocus(txtSTK_QTY);
			return false;
		}

		// The upper bound needs the buffer's remaining amount, so without a buffer the check stops
		// here.
		if (bill.m_Line == null || bill.m_Line.m_Line == null)
			return false;
		if (bill.m_Line.m_Line.dLEFT_STK_QTY.compareTo(decimal) < 0) {
			Toast.makeText(this.getActivity(), "Qty more than source",
					Toast.LENGTH_LONG).show();
			ControlUtil.editTextGetFocus(txtSTK_QTY);
			return false;
		}

		ControlUtil.editTextGetFocus(txtTO_BIN_ID);

		return true;
	}

	/**
	 * Posts one bin and quantity pair for the current buffer. It needs a loaded buffer with a
	 * non-empty stock id, and runs both field checks again so the Confirm button cannot skip them.
	 * The quantity is sent as typed, without trimming, and the buffer's sREC_KEY goes as
	 * MAS_REC_KEY.
	 */
	private void confirm() {
		EditText txtTO_BIN_ID = null;
		EditText txtSTK_QTY = null;
		if (bill.m_Line == null)
			return;
		if (bill.m_Line.m_Line == null)
			return;
		if ("".equals(bill.m_Line.m_Line.sSTK_ID))
			return;

		if (!this.modifyBIN_ID())
			return;
		if (!this.modifySTK_QTY())
			return;

		txtTO_BIN_ID = (EditText) this.getActivity().findViewById(R.id.txtTO_BIN_ID);
		txtSTK_QTY = (EditText) this.getActivity().findViewById(R.id.txtSTK_QTY);
		String sTO_BIN_ID = txtTO_BIN_ID.getText().toString();
		String sSTK_QTY = txtSTK_QTY.getText().toString();

		// The running check comes after validation, so validation messages still appear while an
		// earlier confirm is in flight, but no second request is started.
		if (running)
			return;
		running = true;
		if (confirmAsyncTask != null)
			confirmAsyncTask.cancel(true);
		confirmAsyncTask = new ConfirmAsyncTask(
				bill.m_Line.m_Line.sREC_KEY, sTO_BIN_ID, sSTK_QTY);
		confirmAsyncTask.execute();
	}

	private ConfirmAsyncTask confirmAsyncTask = null;

	/**
	 * Completes the current line after local checks. A line whose status is not "A" only gets the
	 * already-completed message. Otherwise the buffer's fCompleteCheck decides: 1 shows the
	 * no-item message, 2 shows "Qty is not enough", and any other value asks for confirmation
	 * before CompleteAsyncTask runs. running is reset on every path that ends without starting the
	 * task.
	 */
	private void complete() {
		if (running)
			return;
		if (bill.m_Line == null || bill.m_Line.m_Line == null)
			return;
		running = true;

		String titleString = this.getString(R.string.string_information);
		String okButtonText = this.getString(R.string.string_ok);
		String yesButtonText = this.getString(R.string.string_yes);
		String noButtonText = this.getString(R.string.string_no);

		String msgString;
		if (!"A".equals(bill.m_Line.sSTATUS)) {
			msgString = this.getString(R.string.string_message_completed);
			new AlertDialog.Builder(getActivity()).setTitle(titleString).setMessage(msgString)
					.setIcon(R.drawable.info)
					.setPositiveButton(okButtonText, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog,
								final int whichButton) {
						}
					}).create().show();
			running = false;
			return;
		}

		int result = bill.m_Line.m_Line.fCompleteCheck();

		if (result == 1) {
			msgString = this.getString(R.string.string_message_no_item);
			new AlertDialog.Builder(getActivity()).setTitle(titleString).setMessage(msgString)
					.setIcon(R.drawable.info)
					.setPositiveButton(okButtonText, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog,
								final int whichButton) {
						}
					}).create().show();
			running = false;
			return;
		}

		if (result == 2) {
			msgString = "Qty is not enough";
			new AlertDialog.Builder(getActivity()).setTitle(titleString).setMessage(msgString)
					.setIcon(R.drawable.info)
					.setPositiveButton(okButtonText, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog,
								final int whichButton) {
						}
					}).create().show();
			running = false;
			return;
		}

		// Both branches set the same prompt, so 0 and any other unlisted result are handled alike.
		if (result == 0) {
			msgString = this.getString(R.string.string_message_want_complete);
		} else {
			msgString = this.getString(R.string.string_message_want_complete);
		}

		new AlertDialog.Builder(getActivity()).setTitle(titleString).setMessage(msgString)
				.setIcon(R.drawable.question)
				.setPositiveButton(yesButtonText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int which) {
						if (completeAsyncTask != null)
							completeAsyncTask.cancel(true);
						completeAsyncTask = new CompleteAsyncTask(
								bill.m_Line.m_Line);
						completeAsyncTask.execute();
					}
				}).setNegativeButton(noButtonText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int whichButton) {
						dialog.dismiss();
						running = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						running = false;
					}
				}).create().show();

	}

	private CompleteAsyncTask completeAsyncTask = null;

	private GetBillAsyncTask getBillAsyncTask = null;

	private void showString(String text) {
		// Shows the given text in a StringFragment that replaces the container and is added to the
		// back stack.
		StringFragment fragment = StringFragment.newInstance(epbApplication, text);

		FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		transaction.replace(R.id.invtrn1ActivityRelativeLayout, fragment, "stringFragment");
		transaction.addToBackStack(null);
		transaction.commit();
		return;
	}

	private EpbDataAdapter adapter;

	/**
	 * Creates the adapter on first use and returns the same one afterwards, so onCreate,
	 * onCreateView, navigation and the tasks all work on one list. Its constructor calls
	 * getActivity(), so the first call has to happen while the fragment is attached.
	 */
	private EpbDataAdapter getAdapter() {
		if (adapter != null) {
			return adapter;
		}
		adapter = new EpbDataAdapter();
		return adapter;
	}

	/**
	 * Hides the no-data text, the loading text and the progress bar, which leaves the empty view
	 * blank; the searching argument is not read.
	 */
	private void adjustEmptyView(View view, boolean searching) {
		View v = null;
		v = view.findViewById(R.id.noDataTextView);
		if (v != null)  v.setVisibility(View.GONE);
		v = view.findViewById(R.id.loadDataTextView);
		if (v != null)  v.setVisibility(View.GONE);
		v = view.findViewById(R.id.loadDataProcessBar);
		if (v != null)  v.setVisibility(View.GONE);
	}

	/**
	 * Lists the current buffer's bin rows; each row uses the putaway_input_line_item layout and
	 * shows one HH_PUTAWAY_BUF_BIN's bin id and quantity.
	 */
	private class EpbDataAdapter extends
			ArrayAdapter<HH_PUTAWAY_BUF_BIN> {

		public EpbDataAdapter() {
			// R.id.txtWHBIN_ID is the TextView that ArrayAdapter fills with the item's toString;
			// getView then overwrites it with the bin id.
			super(getActivity(), R.layout.putaway_input_line_item, R.id.txtWHBIN_ID);
		}

		/**
		 * super.getView inflates a new row or reuses convertView and binds the default text; the
		 * two fields are then set from the item at this position.
		 */
		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {

			// Let the base class inflate the layout.
			View row = super.getView(position, convertView, parent);

			// get object s to present
			final HH_PUTAWAY_BUF_BIN item = getItem(position);

			// set the item data in the UI
			final LinearLayout linearLayout = (LinearLayout) row.findViewById(R.id.linenear);
			final TextView txtWHBIN_ID = (TextView) row.findViewById(R.id.txtWHBIN_ID);
			final TextView txtSTK_QTY = (TextView) row.findViewById(R.id.txtSTK_QTY);
			txtWHBIN_ID.setText(item.sWHBIN_ID);
			txtSTK_QTY.setText(item.dSTK_QTY.toString());

			return row;
		}
		
		/**
		 * Copies the rows into a new ArrayList so onSaveInstanceState can store them; the list
		 * holds the same item objects the adapter holds.
		 */
		public ArrayList<HH_PUTAWAY_BUF_BIN> collectEpbDataList() {
			ArrayList<HH_PUTAWAY_BUF_BIN> epDataList = new ArrayList<HH_PUTAWAY_BUF_BIN>();
			for (int i=0; i<this.getCount(); i++) {
				HH_PUTAWAY_BUF_BIN ep = this.getItem(i);
				epDataList.add(ep);
			}
			return epDataList;
		}
	}

	private void setEnablement(final boolean enabled) {
	}

	/**
	 * Looks up a PLU code through the server's getData endpoint. Then, on the UI thread, it
	 * matches the first returned row to a line of the bill.
	 */
	private class FindPLUAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
		@Override
		protected EpbReturnObject doInBackground(final Void... params) {
			try {
				String url = epbApplication.m_epbSetting.m_url + "getData";
				// The org id and the code are placed in the statement with every single quote
				// doubled, so AB'C becomes AB''C and stays inside the quoted literal. Rows whose
				// ORG_ID is null match any organisation.
				String sql = "select "
						+ "* "
						+ "from "
						+ "PLUMASALL "
						+ "where "
						+ "(ORG_ID = '"
						+ epbApplication.m_epbInfo.m_epbUser.orgId
								.replaceAll("'", "''")
						+ "' or ORG_ID is null) "
						+ "and PLU_ID = '" + pluId.replaceAll("'", "''") + "'";

				JSONObject data = new JSONObject();
				data.put("sql", sql);
				JSONObject jsonParameter = new JSONObject();
				jsonParameter.put("data", data);

				String response = HttpClient.invoke(url,
						jsonParameter.toString());
				// An empty or null response counts as failure and carries the no-network message.
				// Any exception, including a reply without status or message, becomes status "F"
				// with the exception's message, which may be null.
				if (response == null || "".equals(response)) {
					EpbReturnObject result = new EpbReturnObject();
					result.status = "F";
					result.message = getString(R.string.string_message_no_return_network);
					return result;
				}
				JSONObject json = new JSONObject(response);
				String status = EpbFunction.getString(json.getString("status"));
				String message = EpbFunction
						.getString(json.getString("message"));

				EpbReturnObject result = new EpbReturnObject();
				result.status = status;
				result.message = message;
				result.object = json;
				return result;
			} catch (Throwable t) {
				String errorMessage = t.getMessage();
				EpbReturnObject result = new EpbReturnObject();
				result.status = "F";
				result.message = errorMessage;
				return result;
			}
		}

		private final String pluId;

		private FindPLUAsyncTask(final String pluId) {
			this.pluId = pluId;
		}

		@Override
		protected void onPreExecute() {
			// The progress dialog shown here is dismissed first thing in onPostExecute, on every
			// path.
			ProgressDialogUtil.showProgressDialog(getActivity());
			setEnablement(false);
		}

		@Override
		protected void onPostExecute(final EpbReturnObject result) {
			EditText editText = null;
			try {
				ProgressDialogUtil.dismissProgressDialog();
				// If the fragment was detached while the request ran, the result is dropped.
				if (getActivity() == null)
					return;
				editText = (EditText) getActivity().findViewById(R.id.txtInput);
				if (!"S".equals(result.status)) {
					Toast.makeText(getActivity(), result.message,
							Toast.LENGTH_LONG).show();
					ControlUtil.editTextGetFocus(editText);
				} else {
					JSONObject json = (JSONObject) result.object;
					JSONObject dataJsonObject = json.getJSONObject("data");
					JSONArray itemJsonArray = dataJsonObject
							.getJSONArray("item");
					if (itemJsonArray.length() < 1) {
						final String message = getString(R.string.string_message_no_find_item);
						Toast.makeText(getActivity(), message, Toast.LENGTH_LONG)
								.show();
						ControlUtil.editTextGetFocus(editText);
						return;
					}
					// The bound is capped at 1, so only the first row is used: with 3 rows the
					// loop runs once, with 1 row once, and an empty result has already returned
					// above.
					for (int i = 0; i < (itemJsonArray.length() > 1 ? 1
							: itemJsonArray.length()); i++) {
						JSONObject jsonObject = itemJsonArray.getJSONObject(i);
						final String sSTK_ID = jsonObject.optString(
								"STK_ID", "");
						final String sNAME = jsonObject.optString(
								"NAME", "");
						String sLINE_TYPE = jsonObject.optString(
								"LINE_TYPE", "");
						String sMODEL = jsonObject.optString(
								"MODEL", "");
						String sSTKATTR1_ID = jsonObject
								.optString("STKATTR1_ID", "");
						String sSTKATTR2_ID = jsonObject
								.optString("STKATTR2_ID", "");
						String sSTKATTR3_ID = jsonObject
								.optString("STKATTR3_ID", "");
						String sSTKATTR4_ID = jsonObject
								.optString("STKATTR4_ID", "");
						String sSTKATTR5_ID = jsonObject
								.optString("STKATTR5_ID", "");
						String sSTKATTR1 = jsonObject
								.optString("STKATTR1", "");
						String sSTKATTR2 = jsonObject
								.optString("STKATTR2", "");
						String sSTKATTR3 = jsonObject
								.optString("STKATTR3", "");
						String sSTKATTR4 = jsonObject
								.optString("STKATTR4", "");
						String sSTKATTR5 = jsonObject
								.optString("STKATTR5", "");
						String sUOM_ID = jsonObject.optString(
								"UOM_ID", "");
						// bill.findSTK selects the line whose stock id and five attribute values
						// match; the other fields read above are not passed on.
						boolean result1 = bill.findSTK(sSTK_ID, sSTKATTR1,
								sSTKATTR2, sSTKATTR3, sSTKATTR4, sSTKATTR5);
						if (!result1) {
							Toast.makeText(getActivity(), "No Item match",
									Toast.LENGTH_LONG).show();
							ControlUtil.editTextGetFocus(editText);
							return;
						} else {
							// On a match the screen is repainted for the new line and focus moves
							// to the target bin, as for a local hit in findPLU.
							showInfo(null);
							editText.setText("");
							editText = (EditText) getActivity().findViewById(
									R.id.txtTO_BIN_ID);
							ControlUtil.editTextGetFocus(editText);
						}
					}
				}
			} catch (Exception ex) {
				// A malformed success reply, such as one missing data or item, ends here with a
				// toast.
				ProgressDialogUtil.dismissProgressDialog();
				Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG)
						.show();
				if (editText != null) {
					ControlUtil.editTextGetFocus(editText);
				}
			} finally {
				setEnablement(true);
			}
		}
	}

	/**
	 * Sends PUTAWAY_CONFIRM for one bin and quantity, then records the new row locally under the
	 * record key the server returns.
	 */
	private class ConfirmAsyncTask extends
			AsyncTask<Void, Void, EpbReturnObject> {
		@Override
		protected EpbReturnObject doInBackground(final Void... params) {
			try {
				String url = epbApplication.m_epbSetting.m_url + "normalMethod";

				JSONObject data = new JSONObject();
				data.put("method", "PUTAWAY_CONFIRM");
				data.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
				data.put("WH_ID", sWH_ID);
				data.put("STORE_ID", sSTORE_ID);
				// MAS_REC_KEY is the buffer's sREC_KEY that confirm passed in.
				data.put("MAS_REC_KEY", sMAS_REC_KEY);
				data.put("TO_BIN_ID", sTO_BIN_ID);
				data.put("STK_QTY", sSTK_QTY);

				JSONObject jsonParameter = new JSONObject();
				jsonParameter.put("data", data);

				String response = HttpClient.invoke(url,
						jsonParameter.toString());
				if (response == null || "".equals(response)) {
					EpbReturnObject result = new EpbReturnObject();
					result.status = "F";
					result.message = getString(R.string.string_message_no_return_network);
					return result;
				}

				JSONObject json = new JSONObject(response);
				String status = EpbFunction.getString(json.getString("status"));
				String message = EpbFunction
						.getString(json.getString("message"));

				EpbReturnObject result = new EpbReturnObject();
				result.status = status;
				result.message = message;
				result.object = json;
				return result;
			} catch (Throwable t) {
				String errorMessage = t.getMessage();
				EpbReturnObject result = new EpbReturnObject();
				result.status = "F";
				result.message = errorMessage;
				return result;
			}
		}

		private final String sMAS_REC_KEY;
		private final String sTO_BIN_ID;
		private final String sSTK_QTY;

		private ConfirmAsyncTask(final String sMAS_REC_KEY, final String sTO_BIN_ID,
				final String sSTK_QTY) {
			this.sMAS_REC_KEY = sMAS_REC_KEY;
			this.sTO_BIN_ID = sTO_BIN_ID;
			this.sSTK_QTY = sSTK_QTY;
		}

		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(getActivity());
			setEnablement(false);
		}

		@Override
		protected void onPostExecute(final EpbReturnObject result) {
			try {
				ProgressDialogUtil.dismissProgressDialog();
				if (getActivity() == null)
					return;
				final EditText txtTO_BIN_ID = (EditText) getActivity().findViewById(R.id.txtTO_BIN_ID);
				EditText txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
				// running is released before any dialog opens, so the user can retry once the
				// failure message is closed; finally clears it again on every path.
				running = false;

				if (!"S".equals(result.status)) {
					final String titleString = getString(R.string.string_information);
					final String okButtonText = "OK";

					new AlertDialog.Builder(getActivity()).setTitle(titleString).setMessage(result.message)
							.setIcon(R.drawable.info)
							.setPositiveButton(okButtonText, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog,
										final int whichButton) {
									ControlUtil.editTextGetFocus(txtTO_BIN_ID);
								}
							}).create().show();
				} else {
					JSONObject json = (JSONObject) result.object;
					JSONObject dataJsonObject = json.getJSONObject("data");
					String REC_KEY = dataJsonObject.optString("REC_KEY", "");

					// The row is added only after the server has accepted it, using REC_KEY from
					// data, or an empty string when that is absent.
					bill.m_Line.m_Line.addLine(REC_KEY, sTO_BIN_ID, sSTK_QTY);

					// Both inputs are cleared and focus returns to the bin field, ready for the
					// next pair.
					if (txtTO_BIN_ID != null)
						txtTO_BIN_ID.setText("");
					if (txtSTK_QTY != null)
						txtSTK_QTY.setText("");
					showInfo(null);

					String successText = getString(R.string.string_success);
					Toast.makeText(getActivity(), successText, Toast.LENGTH_SHORT)
							.show();
					ControlUtil.editTextGetFocus(txtTO_BIN_ID);
				}
			} catch (Exception ex) {
				ProgressDialogUtil.dismissProgressDialog();
				Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
				ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtTO_BIN_ID));
			} finally {
				setEnablement(true);
				running = false;
			}
		}
	}

	/**
	 * Sends PUTAWAY_CANCEL. On success the fragment is popped; on failure the screen is repainted
	 * and focus returns to the scan field.
	 */
	private class CancelAsyncTask extends
			AsyncTask<Void, Void, EpbReturnObject> {
		@Override
		protected EpbReturnObject doInBackground(final Void... params) {
			try {
				String url = epbApplication.m_epbSetting.m_url + "normalMethod";

				JSONObject data = new JSONObject();
				data.put("method", "PUTAWAY_CANCEL");
				data.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
				// bill here is the task's own HH_PUTAWAY_BUF field, which shadows the fragment's
				// bill, so the key sent is the buffer's sREC_KEY.
				data.put("MAS_REC_KEY", bill.sREC_KEY);

				JSONObject jsonParameter = new JSONObject();
				jsonParameter.put("data", data);

				String response = HttpClient.invoke(url,
						jsonParameter.toString());
				if (response == null || "".equals(response)) {
					EpbReturnObject result = new EpbReturnObject();
					result.status = "F";
					result.message = getString(R.string.string_message_no_return_network);
					return result;
				}

				JSONObject json = new JSONObject(response);
				String status = EpbFunction.getString(json.getString("status"));
				String message = EpbFunction
						.getString(json.getString("message"));

				EpbReturnObject result = new EpbReturnObject();
				result.status = status;
				result.message = message;
				result.object = json;
				return result;
			} catch (Throwable t) {
				String errorMessage = t.getMessage();
				EpbReturnObject result = new EpbReturnObject();
				result.status = "F";
				result.message = errorMessage;
				return result;
			}
		}
	
		private final HH_PUTAWAY_BUF bill;

		private CancelAsyncTask(final HH_PUTAWAY_BUF bill) {
			this.bill = bill;
		}

		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(getActivity());
			setEnablement(false);
		}

		@Override
		protected void onPostExecute(final EpbReturnObject result) {
			EditText editText = null;
			try {
				// The inner try handles errors, and the outer finally releases running on every
				// path, including the early return when the fragment is detached.
				try {
					ProgressDialogUtil.dismissProgressDialog();
					if (getActivity() == null)
						return;
					editText = (EditText) getActivity().findViewById(R.id.txtInput);
					if (!"S".equals(result.status)) {
						Toast.makeText(getActivity(), result.message,
								Toast.LENGTH_LONG).show();
						showInfo(null);
						ControlUtil.editTextGetFocus(editText);
					} else {
						String successText = getString(R.string.string_success);
						Toast.makeText(getActivity(), successText,
								Toast.LENGTH_LONG).show();
						getActivity().getFragmentManager().popBackStack();
					}
				} catch (Exception ex) {
					ProgressDialogUtil.dismissProgressDialog();
					Toast.makeText(getActivity(), ex.getMessage(),
							Toast.LENGTH_LONG).show();
					if (editText != null)
						ControlUtil.editTextGetFocus(editText);
				}
			} finally {
				setEnablement(true);
				running = false;
			}
		}
	}

	/**
	 * Sends PUTAWAY_COMPLETE for the buffer's record key. On success the line is marked "C", and
	 * if bill.fCompleteCheck reports the whole bill done, this screen is popped and the back
	 * interface is told. Otherwise focus returns to the scan field for the next line.
	 */
	private class CompleteAsyncTask extends
			AsyncTask<Void, Void, EpbReturnObject> {
		@Override
		protected EpbReturnObject doInBackground(final Void... params) {
			try {
				String url = epbApplication.m_epbSetting.m_url + "normalMethod";

				JSONObject data = new JSONObject();
				data.put("method", "PUTAWAY_COMPLETE");
				data.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
				data.put("MAS_REC_KEY", putawayBuf.sREC_KEY);

				JSONObject jsonParameter = new JSONObject();
				jsonParameter.put("data", data);

				String response = HttpClient.invoke(url,
						jsonParameter.toString());
				if (response == null || "".equals(response)) {
					EpbReturnObject result = new EpbReturnObject();
					result.status = "F";
					result.message = getString(R.string.string_message_no_return_network);
					return result;
				}

				JSONObject json = new JSONObject(response);
				String status = EpbFunction.getString(json.getString("status"));
				String message = EpbFunction
						.getString(json.getString("message"));

				EpbReturnObject result = new EpbReturnObject();
				result.status = status;
				result.message = message;
				result.object = json;
				return result;
			} catch (Throwable t) {
				String errorMessage = t.getMessage();
				EpbReturnObject result = new EpbReturnObject();
				result.status = "F";
				result.message = errorMessage;
				return result;
			}
		}

		private final HH_PUTAWAY_BUF putawayBuf;

		private CompleteAsyncTask(final HH_PUTAWAY_BUF putawayBuf) {
			this.putawayBuf = putawayBuf;
		}

		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(getActivity());
			setEnablement(false);
		}

		@Override
		protected void onPostExecute(final EpbReturnObject result) {
			try {
				ProgressDialogUtil.dismissProgressDialog();
				if (getActivity() == null)
					return;
				final EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
				if (!"S".equals(result.status)) {
					final String titleString = getString(R.string.string_information);
					final String okButtonText = "OK";

					new AlertDialog.Builder(getActivity()).setTitle(titleString)
							.setMessage(result.message)
							.setIcon(R.drawable.info)
							.setPositiveButton(okButtonText, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog,
										final int whichButton) {
									ControlUtil.editTextGetFocus(txtInput);
								}
							}).create().show();
				} else {
					String successText = getString(R.string.string_success);
					// The status is set locally before repainting, so showInfo turns the screen
					// green and a later complete() shows the already-completed message for this
					// line.
					bill.m_Line.sSTATUS = "C";
					showInfo(null);
					Toast.makeText(getActivity(), successText,
							Toast.LENGTH_LONG).show();
					if (bill.fCompleteCheck()) {
						getActivity().getFragmentManager().popBackStack();
						// Popping removes this screen, and onBack then lets the screen that opened
						// it react.
						if (m_BackInterface != null) m_BackInterface.onBack();
					} else
						ControlUtil.editTextGetFocus(txtInput);
				}
			} catch (Exception ex) {
				ProgressDialogUtil.dismissProgressDialog();
				Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
				EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
				if (txtInput != null) ControlUtil.editTextGetFocus(txtInput);
			} finally {
				setEnablement(true);
				running = false;
			}
		}
	}

	/**
	 * Loads the buffer for one line with PUTAWAY_GETBILL, sending the line's REC_KEY together with
	 * the user's org, location, store and warehouse.
	 */
	private class GetBillAsyncTask extends
			AsyncTask<Void, Void, EpbReturnObject> {
		@Override
		protected EpbReturnObject doInBackground(final Void... params) {
			try {
				String url = epbApplication.m_epbSetting.m_url + "normalMethod";

				JSONObject data = new JSONObject();
				data.put("method", "PUTAWAY_GETBILL");
				data.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
				data.put("orgId", epbApplication.m_epbInfo.m_epbUser.orgId);
				data.put("locId", epbApplication.m_epbInfo.m_epbUser.locId);
				data.put("REC_KEY", documentItem.sREC_KEY);
				data.put("STORE_ID", sSTORE_ID);
				data.put("WH_ID", sWH_ID);

				JSONObject jsonParameter = new JSONObject();
				jsonParameter.put("data", data);

				String response = HttpClient.invoke(url,
						jsonParameter.toString());
				if (response == null || "".equals(response)) {
					EpbReturnObject result = new EpbReturnObject();
					result.status = "F";
					result.message = getString(R.string.string_message_no_return_network);
					return result;
				}

				JSONObject json = new JSONObject(response);
				String status = EpbFunction.getString(json.getString("status"));
				String message = EpbFunction
						.getString(json.getString("message"));

				EpbReturnObject result = new EpbReturnObject();
				result.status = status;
				result.message = message;
				result.object = json;
				return result;
			} catch (Throwable t) {
				String errorMessage = t.getMessage();
				// Unlike the other tasks, this one also logs the throwable before returning it as
				// a failure.
				Log.e(getClass().getName(), "error loading data", t);
				EpbReturnObject result = new EpbReturnObject();
				result.status = "F";
				result.message = errorMessage;
				return result;
			}
		}

		private final HH_PUTAWAY_LINE documentItem;

		private GetBillAsyncTask(final HH_PUTAWAY_LINE documentItem) {
			this.documentItem = documentItem;
		}

		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(getActivity());
			setEnablement(false);
		}

		@Override
		protected void onPostExecute(final EpbReturnObject result) {
			try {
				ProgressDialogUtil.dismissProgressDialog();
				if (getActivity() == null)
					return;
				if ("S".equals(result.status)) {
					JSONObject json = (JSONObject) result.object;
					JSONObject dataJsonObject = json.getJSONObject("data");
					JSONObject billJsonObject = dataJsonObject.getJSONObject("bill");
					// HH_PUTAWAY_BUF.getBill builds the buffer from data.bill in the reply; a
					// reply without it throws and ends in the catch below.
					HH_PUTAWAY_BUF buf = HH_PUTAWAY_BUF.getBill(billJsonObject);

					// The buffer is stored on the currently selected line. showInfo then takes its
					// loaded branch, and the list shows the buffer's bin rows.
					bill.m_Line.m_Line = buf;

					showInfo(null);
					getAdapter().clear();
					getAdapter().addAll(bill.m_Line.m_Line.m_Bin_List);
				} else
					Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();// failure
			} catch (Exception ex) {
				ProgressDialogUtil.dismissProgressDialog();
				Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
			} finally {
				setEnablement(true);
			}
		}

	}

	/**
	 * Set in onAttach and cleared in onDetach, so it is null whenever the fragment is detached.
	 */
	private OnFragmentInteractionListener mListener;
}
