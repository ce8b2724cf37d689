/*
 * Drives a two-step stock-in screen: first a bin code is checked against the warehouse with a
 * checkBin request, then barcodes are scanned into that bin and each one is posted to completeHH7
 * as a COMPLETE_ML_STOCKIN entry. The bin field starts findBIN_ID on Enter, on the IME send or
 * done action, or on losing focus. The barcode field and the Confirm button start confirm. Each
 * request runs in its own AsyncTask that posts JSON under a "data" key, wraps the reply in an
 * EpbReturnObject where status "S" means success, and then updates focus and state on the UI
 * thread. Two pieces of state tie the steps together. sCHECKED_BIN_ID is set only by a successful
 * bin check and cleared by any edit of the bin field. m_List holds the bin and barcode pairs
 * already accepted; it blocks duplicate scans, feeds the count label and the detail screen, and is
 * kept across recreation in the saved-state bundle.
 */
package com.bririren.epb_handheld.mlstockin;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.ControlUtil;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.epbapp.EpbApplication;
import com.bririren.epb_handheld.lov.StringFragment;

import java.util.ArrayList;

import org.json.JSONObject;

public class MlstockinStockinFragment extends Fragment implements
		View.OnClickListener {

	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	private String mParam1;
	private String mParam2;

	private OnFragmentInteractionListener mListener;

	private String sHH_TYPE = "";
	private String sAPP_CODE = "";
	/**
	 * Warehouse id sent with every checkBin request. newInstance sets it directly and also puts it
	 * in the arguments, and onCreate reads it back from there, so the value survives when the
	 * system recreates the fragment through the no-argument constructor.
	 */
	private String sWH_ID = "";
	/**
	 * An empty value means no bin has been validated. Otherwise it holds the trimmed bin text that
	 * the server last confirmed with FIND_FLG "Y".
	 */
	private String sCHECKED_BIN_ID = "";

	/**
	 * Pairs the server accepted while this fragment lived. confirm scans it to refuse a repeat,
	 * and its size is shown in txtCount.
	 */
	public ArrayList<StockinItem> m_List = new ArrayList<StockinItem>();
	private EpbApplication epbApplication;
	/**
	 * The running tasks are kept so that a new request of the same kind can cancel the one before
	 * it.
	 */
	private FindBIN_IDAsyncTask findBIN_IDAsyncTask = null;
	private ConfirmAsyncTask confirmAsyncTask = null;

	public MlstockinStockinFragment() {
	}

	/**
	 * Only sWH_ID goes into the argument bundle. sAPP_CODE, sHH_TYPE and epbApplication are set as
	 * plain fields and are gone after the system recreates the fragment, so onCreate falls back to
	 * the application object when epbApplication is null.
	 */
	public static MlstockinStockinFragment newInstance(String sAPP_CODE, String sHH_TYPE,
			EpbApplication epbApplication, String sWH_ID) {
		MlstockinStockinFragment fragment = new MlstockinStockinFragment();
		Bundle args = new Bundle();
		args.putString("sWH_ID", sWH_ID);
		fragment.setArguments(args);

		fragment.sAPP_CODE = sAPP_CODE;
		fragment.sHH_TYPE = sHH_TYPE;
		fragment.epbApplication = epbApplication;
		fragment.sWH_ID = sWH_ID;
		return fragment;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments must be present, as newInstance always sets them; the warehouse id is
		// taken from here rather than trusted from the field.
		sWH_ID = getArguments().getString("sWH_ID");
		if (epbApplication == null) {
			epbApplication = (EpbApplication) getActivity().getApplication();
		}
		if (savedInstanceState != null) {
			// Restores the list that onSaveInstanceState stored under the same key, so the count
			// and the duplicate check survive a configuration change. The cast relies on an
			// ArrayList having been put there.
			m_List = (ArrayList<StockinItem>) savedInstanceState.getSerializable("m_List");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view;

		view = inflater.inflate(R.layout.mlstockin_fragment_stockin, container,
				false);

		final EditText txtBIN_ID = (EditText) view.findViewById(R.id.txtBIN_ID);
		txtBIN_ID.setSelectAllOnFocus(true);
		// Focus starts on the bin field because a bin must be validated before any barcode is
		// accepted.
		ControlUtil.editTextGetFocus(txtBIN_ID);
        txtBIN_ID.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Reacts to the keyboard's send or done action, or to Enter only on key-up, so one
                // press of Enter does not run the lookup for both its down and up events.
                if ((actionId == EditorInfo.IME_ACTION_SEND) ||
                        (actionId == EditorInfo.IME_ACTION_DONE) ||
                        ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP))) {

                    findBIN_ID();
                    return true;
                }
                return false;
            }
        });

        // Also catches an Enter key-up that arrives as a raw key event; returning true consumes it
        // so the field does not process it further.
        txtBIN_ID.setOnKeyListener
            (new View.OnKeyListener() {
             public boolean onKey(View v, int keyCode, KeyEvent event) {
                 if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
                     findBIN_ID();
                     return true;
                 }
                 return false;
             }
        });

        txtBIN_ID.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Any edit of the bin field, emptying it too, clears the validated bin, so a
                // changed bin must pass checkBin again before a barcode can be confirmed.
                sCHECKED_BIN_ID = "";
            }

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
        });

        txtBIN_ID.setOnFocusChangeListener(new View.OnFocusChangeListener() {
             @Override
             public void onFocusChange(View v, boolean hasFocus) {
                 // Triggers a lookup when the user leaves the bin field by touching elsewhere, not
                 // only by pressing Enter.
                 if (hasFocus == false) {
                     String sBIN_ID = txtBIN_ID.getText().toString().trim();
                     // A lookup on focus loss runs only for text that has not been validated yet.
                     // After a successful check sCHECKED_BIN_ID is set, so tabbing away again sends no
                     // second request.
                     if ("".equals(sCHECKED_BIN_ID) && (!"".equals(sBIN_ID)))
                         findBIN_ID();
                 }
             }
        });

		final EditText txtBARCODE = (EditText) view.findViewById(R.id.txtBARCODE);
		txtBARCODE.setSelectAllOnFocus(true);

		// Enter or send/done on the barcode field submits the scan at once. confirm itself refuses
		// it while no bin is validated.
		txtBARCODE.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if ((actionId == EditorInfo.IME_ACTION_SEND) ||
						(actionId == EditorInfo.IME_ACTION_DONE) ||
						((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP))) {

					confirm();
					return true;
				}
				return false;
			}
		});

		txtBARCODE.setOnKeyListener
				(new View.OnKeyListener() {
					 public boolean onKey(View v, int keyCode, KeyEvent event) {
						 if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
							 confirm();
							 return true;
						 }
						 return false;
					 }
				 });

		Button btnConfirm = (Button) view.findViewById(R.id.btnConfirm);
		btnConfirm.setOnClickListener(this);

		Button btnDetail = (Button) view.findViewById(R.id.btnDetail);
		btnDetail.setOnClickListener(this);

		Button btnBack = (Button) view.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);

		showInfo(view);

		return view;
	}

	public void onButtonPressed(Uri uri) {
		if (mListener != null) {
			mListener.onFragmentInteraction(uri);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host activity must implement OnFragmentInteractionListener, or attaching fails with
		// a RuntimeException that names the context.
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
        // Cleared on detach so that onButtonPressed sends nothing to an activity that is gone.
        mListener = null;
    }

	public void onClick(View v) {
		int id = v.getId();
		// Dispatches by view id; any other clicked view does nothing.
		if (id == R.id.btnBack) {
			back();
		} else if (id == R.id.btnConfirm) {
			confirm();
		} else if (id == R.id.btnDetail) {
			detail();
		}
	}

	private void back() {
		FragmentManager fragmentManager = getActivity()
				.getFragmentManager();
		// Pops the latest back-stack entry, which returns to the screen that added this fragment.
		fragmentManager.popBackStack();
	}

	private void detail() {
		// Hands m_List to the detail screen. The transaction is added to the back stack so Back
		// comes back here.
		Fragment fragment = MlstockinDetailFragment.newInstance(epbApplication, m_List);

		FragmentManager fragmentManager = getActivity().getFragmentManager();

		FragmentTransaction ft = fragmentManager.beginTransaction();

		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

		ft.replace(R.id.mlstockinActivityRelativeLayout, fragment,
				"detailFragment");

		ft.addToBackStack(null);
		ft.commit();
	}

	private void setEnablement(boolean flg) {

	}

	private void showInfo(View view) {

	}

    /**
     * Reads the views through the activity rather than the fragment's own view. Trimmed empty
     * input only moves focus back to the bin field and sends nothing.
     */
    private void findBIN_ID() {
        EditText txtBIN_ID = null;

        try {
            txtBIN_ID = (EditText) getActivity().findViewById(R.id.txtBIN_ID);
            EditText txtBARCODE = (EditText) getActivity().findViewById(R.id.txtBARCODE);

            String sBIN_ID = txtBIN_ID.getText().toString().trim();

            if ("".equals(sBIN_ID)) {
                ControlUtil.editTextGetFocus(txtBIN_ID);
                return;
            }

            // A cancelled AsyncTask gets onCancelled instead of onPostExecute. Only the newest
            // lookup can move focus or set sCHECKED_BIN_ID.
            if (findBIN_IDAsyncTask != null)
                findBIN_IDAsyncTask.cancel(true);
            findBIN_IDAsyncTask = new FindBIN_IDAsyncTask(sWH_ID, sBIN_ID);
            findBIN_IDAsyncTask.execute();
        } catch (Exception e) {
            // Any exception, such as a missing view, is shown as a toast. txtBIN_ID stays null if
            // the failure came before it was assigned.
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG)
                    .show();
            ControlUtil.editTextLostFocus(txtBIN_ID);
        }
    }

    private class FindBIN_IDAsyncTask extends
            AsyncTask<Void, Void, EpbReturnObject> {

        /**
         * The task keeps its own copies of the warehouse and bin taken at creation, so later
         * typing in the field does not change what is sent or what is stored on success.
         */
        private final String sWH_ID;
        private final String sBIN_ID;

        FindBIN_IDAsyncTask(String sWH_ID, String sBIN_ID) {

            this.sWH_ID = sWH_ID;
            this.sBIN_ID = sBIN_ID;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            // Posts {"data":{"WH_ID":…, "BIN_ID":…}} to the base URL plus "checkBin". A null or
            // empty reply becomes status "F" with the no-network message. Any Throwable, such as a
            // JSON parse error or a missing "status" key, becomes "F" with its own message. So
            // onPostExecute always receives a non-null object.
            String json = "";
            try {

                String url = epbApplication.m_epbSetting.m_url;
                url = url + "checkBin";

                JSONObject jsonObject = new JSONObject();

                JSONObject dataObject = new JSONObject();
                dataObject.put("WH_ID", sWH_ID);
                dataObject.put("BIN_ID", sBIN_ID);

                jsonObject.put("data", dataObject);
                json = jsonObject.toString();

                String strReturn = HttpClient.invoke(url, json);
                // For example, the reply {"status":"S","message":"","data":{"FIND_FLG":"Y"}} gives
                // status "S". The whole reply is kept in object so that onPostExecute can read
                // "data".
                if (strReturn != null && !"".equals(strReturn)) {

                    JSONObject returnObject = new JSONObject(strReturn);
                    String status = EpbFunction.getString(returnObject
                            .getString("status"));
                    String message = EpbFunction.getString(returnObject
                            .getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = returnObject;

                    return epbReturnObject;
                } else {

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);

                    return epbReturnObject;
                }
            } catch (Throwable e) {

                String message = e.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;

                return epbReturnObject;
            }
        }

        protected void onPreExecute() {
            // The progress dialog opened here is dismissed first thing in onPostExecute, on every
            // path.
            ProgressDialogUtil.showProgressDialog(getActivity());

            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {

            EditText txtBIN_ID = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // If the fragment was detached while the request ran, there are no views to
                // update, so the result is dropped. The finally block still runs.
                if (getActivity() == null) {
                    return;
                }

                txtBIN_ID = (EditText) getActivity().findViewById(R.id.txtBIN_ID);
                EditText txtBARCODE = (EditText) getActivity()
                        .findViewById(R.id.txtBARCODE);

                if ("S".equals(epbReturnObject.status)) {
                    JSONObject returnObject = (JSONObject) (epbReturnObject.object);

                    JSONObject dataObject = returnObject
                            .getJSONObject("data");

                    // optString gives an empty string when FIND_FLG is absent, so a missing flag
                    // counts as not found. For example, "N" shows the not-found toast, puts focus
                    // back on the bin, and leaves sCHECKED_BIN_ID empty.
                    if ("Y".equals(dataObject.optString("FIND_FLG"))){
                        ControlUtil.editTextGetFocus(txtBARCODE);
                        // Inside the task, sBIN_ID is the task's own field, the bin that was
                        // actually sent. It is stored as the validated bin, and confirm() will not
                        // proceed until sCHECKED_BIN_ID is non-empty.
                        sCHECKED_BIN_ID = sBIN_ID;
                    } else {
                        String msg = getString(R.string.string_message_no_find_item);

                        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                        ControlUtil.editTextGetFocus(txtBIN_ID);
                    }

                } else {
                    // Any status other than "S", including the local "F" failures from
                    // doInBackground, shows the carried message and returns focus to the bin.
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtBIN_ID);
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();

                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG)
                        .show();
                if (txtBIN_ID != null)
                    ControlUtil.editTextGetFocus(txtBIN_ID);
            } finally {
                setEnablement(true);
            }
        }

    }

	/**
	 * Runs three gates in order: a validated bin, then the duplicate check, then the request. The
	 * bin and barcode texts are read as typed, without trimming.
	 */
	private void confirm() {
		final EditText txtBIN_ID = (EditText) getActivity().findViewById(R.id.txtBIN_ID);
		final EditText txtBARCODE = (EditText) getActivity().findViewById(R.id.txtBARCODE);

		String sBIN_ID = txtBIN_ID.getText().toString();
		String sBARCODE = txtBARCODE.getText().toString();

		String title = getString(R.string.string_information);
		String btn = getString(R.string.string_ok);

		// The null test guards the field as well as the empty-string state that the text watcher
		// sets.
		if (sCHECKED_BIN_ID == null || "".equals(sCHECKED_BIN_ID)) {
			String msg = getString(R.string.string_input_bin_id);

			new AlertDialog.Builder(getActivity())
							.setTitle(title)
							.setMessage(msg)
							.setIcon(R.drawable.info)
							.setPositiveButton(btn, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											ControlUtil.editTextGetFocus(txtBIN_ID);
										}
									}).create().show();
			return;
		}

		// A pair is a duplicate only when both strings match exactly. For example, if m_List holds
		// (A1, 123), scanning 123 again in A1 shows the already-scanned dialog and sends nothing,
		// while 123 in bin A2 goes on to the request.
		int size = m_List.size();
		for (int i = 0; i < size; i++) {
			StockinItem stockinItem = m_List.get(i);
			if (stockinItem.sBIN_ID.equals(sBIN_ID) && stockinItem.sBARCODE.equals(sBARCODE)) {
				String msg = getString(R.string.string_item_scanned);

				new AlertDialog.Builder(getActivity())
						.setTitle(title)
						.setMessage(msg)
						.setIcon(R.drawable.info)
						.setPositiveButton(btn, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ControlUtil.editTextGetFocus(txtBARCODE);
							}
						}).create().show();
				return;
			}
		}

		// Cancelling the previous confirm means only the newest task's result reaches
		// onPostExecute, which adds to the list and moves focus.
		if (confirmAsyncTask != null)
			confirmAsyncTask.cancel(true);
		confirmAsyncTask = new ConfirmAsyncTask(sBIN_ID,sBARCODE);
		confirmAsyncTask.execute();
	}

	private class ConfirmAsyncTask extends
            AsyncTask<Void, Void, EpbReturnObject> {

		private final String sBIN_ID;
		private final String sBARCODE;

        ConfirmAsyncTask(String sBIN_ID, String sBARCODE) {

            this.sBIN_ID = sBIN_ID;
			this.sBARCODE = sBARCODE;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            String json = "";
            try {

				// The barcode is sent as "recKey" and the bin as "docDate", with an empty appCode
				// and the logged-in user's id taken from epbApplication.m_epbInfo.
				String sServicePath = "completeHH7";
                String url = epbApplication.m_epbSetting.m_url;
                url = url + sServicePath;

                JSONObject jsonObject = new JSONObject();

                JSONObject dataObject = new JSONObject();
                dataObject.put("type", "COMPLETE_ML_STOCKIN");
                dataObject.put("recKey", sBARCODE);
                dataObject.put("appCode", "");
                dataObject.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                dataObject.put("docDate", sBIN_ID);

                jsonObject.put("data", dataObject);
                json = jsonObject.toString();

                String strReturn = HttpClient.invoke(url, json);
                // The reply is handled as in checkBin: an empty reply or any Throwable becomes
                // status "F", so the result is never null.
                if (strReturn != null && !"".equals(strReturn)) {

                    JSONObject returnObject = new JSONObject(strReturn);
                    String status = EpbFunction.getString(returnObject
                            .getString("status"));
                    String message = EpbFunction.getString(returnObject
                            .getString("message"));

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = returnObject;

                    return epbReturnObject;
                } else {

                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = "F";
                    epbReturnObject.message = getString(R.string.string_message_no_return_network);

                    return epbReturnObject;
                }
            } catch (Throwable e) {

                String message = e.getMessage();
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = "F";
                epbReturnObject.message = message;

                return epbReturnObject;
            }
        }

        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());

            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {

            try {
                ProgressDialogUtil.dismissProgressDialog();
                // When detached, a success is still recorded in m_List so this instance's list
                // keeps the pair, but no view is touched.
                if (getActivity() == null) {
                    if ("S".equals(epbReturnObject.status)) {
                        StockinItem stockinItem = new StockinItem();
                        stockinItem.sBARCODE = sBARCODE;
                        stockinItem.sBIN_ID = sBIN_ID;
                        m_List.add(stockinItem);
                    }
                    return;
                }

                EditText txtBIN_ID = (EditText) getActivity().findViewById(R.id.txtBIN_ID);
                final EditText txtBARCODE = (EditText) getActivity().findViewById(R.id.txtBARCODE);
				// The hold-bin radio button decides whether the next scan stays in the same bin.
				RadioButton holdBinRadioButton = (RadioButton) getActivity().findViewById(R.id.rdbHoldBin);
                boolean holdBinFlg = holdBinRadioButton.isChecked();

                if ("S".equals(epbReturnObject.status)) {
					StockinItem stockinItem = new StockinItem();
					stockinItem.sBARCODE = sBARCODE;
					stockinItem.sBIN_ID = sBIN_ID;

					m_List.add(stockinItem);

					TextView txtCount = (TextView) getActivity().findViewById(R.id.txtCount);
					// The label shows the list size after the add, so the third accepted scan
					// shows "3".
					txtCount.setText("" + m_List.size());

                    // With hold-bin checked, the bin text and sCHECKED_BIN_ID stay, so the next
                    // barcode can be scanned at once. Otherwise clearing the bin text fires
                    // onTextChanged, which empties sCHECKED_BIN_ID and forces a new bin check.
                    txtBARCODE.setText("");
					if (holdBinFlg)
						ControlUtil.editTextGetFocus(txtBARCODE);
					else {
						txtBIN_ID.setText("");
						ControlUtil.editTextGetFocus(txtBIN_ID);
					}
                } else {
					// On failure the pair is not added. The server's message is shown in a dialog,
					// and OK puts focus back on the barcode so it can be scanned again.
					String msg = getString(R.string.string_information);
					String btn = getString(R.string.string_ok);

					new AlertDialog.Builder(getActivity())
									.setTitle(msg)
									.setMessage(epbReturnObject.message)
									.setIcon(R.drawable.info)
									.setPositiveButton(btn, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											ControlUtil.editTextGetFocus(txtBARCODE);
										}
									}).create().show();
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();

                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();

                // After an exception, focus goes back to the barcode field if it can still be
                // found.
                EditText txtBARCODE = (EditText) getActivity().findViewById(R.id.txtBARCODE);
                if (txtBARCODE != null)
                    ControlUtil.editTextGetFocus(txtBARCODE);
            } finally {
                setEnablement(true);
            }
        }
    }

	/**
	 * Shows StringFragment for the given name in place of the container, on the back stack so Back
	 * returns.
	 */
	private void showString(String name) {
		Fragment fragment = StringFragment.newInstance(epbApplication, name);

		FragmentManager fragmentManager = getActivity().getFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();

		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

		ft.replace(R.id.invtrn1ActivityRelativeLayout, fragment, "stringFragment");

		ft.addToBackStack(null);
		ft.commit();
	}

	public void onSaveInstanceState(Bundle state) {
		// Stores m_List under the key onCreate reads. Writing the bundle out needs each
		// StockinItem to be Serializable, as ArrayList only serializes its elements.
		state.putSerializable("m_List", m_List);
	}

	/**
	 * Must be implemented by the host activity; onAttach checks for it.
	 */
	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(Uri uri);
    }
}
