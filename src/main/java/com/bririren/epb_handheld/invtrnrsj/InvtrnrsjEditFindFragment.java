/*
 * Lets a handheld user scan a product code against a stock transfer bill held in memory, show the
 * line the server returns, and edit that line's quantities, project, remark, pick flag, expiry
 * date and photos. A code typed into txtInput goes to the server through FindPLUAsyncTask, which
 * makes the returned line the only entry of bill.m_Line_List and sets it as bill.m_Line; showInfo
 * then copies that line into the widgets. Each edit is checked locally, then sent by an AsyncTask
 * that asks the bill for a start statement, posts it to the execute endpoint and, only on status
 * S, calls the matching complete method and redraws.
 */
package com.bririren.epb_handheld.invtrnrsj;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bririren.epb_handheld.R;
import com.bririren.epb_handheld.common.ControlUtil;
import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.HttpClient;
import com.bririren.epb_handheld.common.PhotoUtil;
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.entity.HH7_LINE;
import com.bririren.epb_handheld.entity.HH7_LINE_ATTACH;
import com.bririren.epb_handheld.entity.HH7_MAS;
import com.bririren.epb_handheld.epbapp.EpbApplication;
import com.bririren.epb_handheld.lov.LovFragment;
import com.bririren.epb_handheld.lov.LovInterface;
import com.bririren.epb_handheld.lov.StringFragment;

import java.io.File;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnClickListener for its buttons and checkbox, and LovInterface so that a LovFragment
 * it opens can hand the chosen project back through onLovComplete.
 */
public class InvtrnrsjEditFindFragment extends Fragment implements View.OnClickListener, LovInterface {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Bundle key under which onSaveInstanceState stores the whole bill and onCreate reads it back,
     * so the bill travels as a Serializable.
     */
    private static final String KEY_BILL = "BILL";
    /**
     * Argument key for the shelf-life switch; newInstance puts only this flag in the arguments
     * Bundle, so it is the only setting that comes back from arguments after the fragment is
     * recreated.
     */
    private static final String KEY_SHELFLIFE = "SHELFLIFE";
    private String mParam1;
    private String mParam2;
    /**
     * Set by photoTake before the camera starts and read by onActivityResult to find the captured
     * file; they live only in fields and are not part of the saved state.
     */
    private String photoPath;
    private String photoPathFileName;
    private String photoFileName;

    private EpbApplication epbApplication;
    /**
     * The bill being edited, shared by every task. m_Line is the line on screen, and m_Line_List
     * holds at most the single line from the last scan, so a non-empty list is how the modify
     * methods tell that a line is loaded.
     */
    private HH7_MAS bill;
    /**
     * When false the expiry date button stays blue and warranty() returns at once.
     */
    private boolean bSHELFLIFE = false;
    private OnFragmentInteractionListener mListener;

    /**
     * One slot per kind of request. Starting a request cancels the task still held in its slot,
     * and AsyncTask then skips onPostExecute for a cancelled task, so a late result from the older
     * request never reaches the screen.
     */
    private FindPLUAsyncTask findPLUAsyncTask = null;
    private ModifyUOM_QTYAsyncTask modifyUOM_QTYAsyncTask = null;
    private ModifyCHANGE_QTYAsyncTask modifyCHANGE_QTYAsyncTask = null;
    private ModifyUOM_QTY_PICK_FLGAsyncTask modifyUOM_QTY_PICK_FLGAsyncTask = null;
    private ModifyProjAsyncTask modifyProjAsyncTask = null;
    private ModifyBATCH_ID1AsyncTask modifyBATCH_ID1AsyncTask = null;
    private ModifyRemarkAsyncTask modifyRemarkAsyncTask = null;
    private ModifyPICK_FLGAsyncTask modifyPICK_FLGAsyncTask = null;
    private FindAsyncTask findProjAsyncTask = null;
    private UploadFileAsyncTask uploadFileAsyncTask = null;

    public InvtrnrsjEditFindFragment() {
    }

    /**
     * Called back by the LovFragment opened from btnPROJ. Only a PROJ pick is acted on, and only
     * once a scanned line exists; the chosen id and name go through modifyPROJ, the same store
     * update that a typed project ID ends in.
     */
    @Override
    public void onLovComplete(String source, String type, String id,
                              String name, String ref1, String ref2,
                              String ref3) {
        if ("PROJ".equals(type) && bill.m_Line_List.size() > 0) {
            modifyPROJ(id, name);
        }
    }

    /**
     * The application and bill are set straight on the new instance rather than in the arguments,
     * so after the system recreates the fragment they come back only through onCreate: the
     * application from the activity and the bill from the saved state.
     */
    public static InvtrnrsjEditFindFragment newInstance(EpbApplication epbApplication,
                                                        HH7_MAS bill,
                                                        boolean bSHELFLIFE) {
        InvtrnrsjEditFindFragment fragment = new InvtrnrsjEditFindFragment();
        Bundle args = new Bundle();
        args.putBoolean(KEY_SHELFLIFE, bSHELFLIFE);
        fragment.setArguments(args);
        fragment.epbApplication = epbApplication;
        fragment.bill = bill;
        fragment.bSHELFLIFE = bSHELFLIFE;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed after recreation, when only the no-argument constructor ran and newInstance never
        // set this field.
        if (epbApplication == null) {
            epbApplication = (EpbApplication) getActivity().getApplication();
        }
        if (getArguments() != null) {
            // The field's current value is the fallback, so a missing key keeps whatever
            // newInstance set.
            bSHELFLIFE = getArguments().getBoolean(KEY_SHELFLIFE, bSHELFLIFE);
        }
        // Replaces the bill with the copy written by onSaveInstanceState; on a first start there
        // is no saved state and the bill from newInstance stays.
        if (savedInstanceState != null) {
            bill = (HH7_MAS) savedInstanceState.getSerializable(KEY_BILL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without being attached, so its widgets can only be found through
        // this view until onCreateView returns; that is why showInfo is given the view at the end
        // instead of null.
        View view = inflater.inflate(R.layout.invtrnrsj_fragment_edit_find, container, false);
        final EditText txtInput = (EditText) view.findViewById(R.id.txtInput);
        txtInput.setSelectAllOnFocus(true);
        ControlUtil.editTextGetFocus(txtInput);

        // Enter can arrive as an editor action (send, done, or an Enter key-up carried in the
        // event) or as a raw key event, so both paths start the lookup; returning true consumes
        // the event in either case.
        txtInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {
                    findPLU();
                    return true;
                }
                return false;
            }
        });

        // Reacts only on key-up, so the key-down half of the same press does not start a second
        // lookup.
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

        // Fields filled only from the loaded line are switched off through
        // ControlUtil.setEditTextEnable; their values come from showInfo.
        ControlUtil.setEditTextEnable((EditText) view.findViewById(R.id.txtSTK_ID), false);
        ControlUtil.setEditTextEnable((EditText) view.findViewById(R.id.txtMODEL), false);
        final EditText txtNAME = (EditText) view.findViewById(R.id.txtNAME);
        ControlUtil.setEditTextEnable(txtNAME, false);
        txtNAME.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // Enter here saves the typed unit quantity through modifyUOM_QTY, which checks it against
        // the source stock quantity before anything is sent.
        final EditText txtUOM_QTY = (EditText) view.findViewById(R.id.txtUOM_QTY);
        txtUOM_QTY.setSelectAllOnFocus(true);
        txtUOM_QTY.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {
                    modifyUOM_QTY();
                    return true;
                }
                return false;
            }
        });

        txtUOM_QTY.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    modifyUOM_QTY();
                    return true;
                }
                return false;
            }
        });

        // Enter here saves the change quantity through modifyCHANGE_QTY; select-all on focus lets
        // a new number replace the old one in one go.
        final EditText txtCHANGE_QTY = (EditText) view.findViewById(R.id.txtCHANGE_QTY);
        txtCHANGE_QTY.setSelectAllOnFocus(true);
        txtCHANGE_QTY.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {
                    modifyCHANGE_QTY();
                    return true;
                }
                return false;
            }
        });
        txtCHANGE_QTY.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    modifyCHANGE_QTY();
                    return true;
                }
                return false;
            }
        });

        ControlUtil.setEditTextEnable((EditText) view.findViewById(R.id.txtUOM), false);
        ControlUtil.setEditTextEnable((EditText) view.findViewById(R.id.txtSTK_QTY), false);
        ControlUtil.setEditTextEnable((EditText) view.findViewById(R.id.txtUOM_ID), false);
        ControlUtil.setEditTextEnable((EditText) view.findViewById(R.id.txtSRC_STK_QTY), false);
        final EditText txtPROJ_ID = (EditText) view.findViewById(R.id.txtPROJ_ID);
        txtPROJ_ID.setSelectAllOnFocus(true);
        final EditText txtPROJ_NAME = (EditText) view.findViewById(R.id.txtPROJ_NAME);
        ControlUtil.setEditTextEnable(txtPROJ_NAME, false);

        // A project lookup runs only when the ID is non-blank and the name box is empty. Because
        // the text watcher below empties the name whenever the ID is edited, an empty name marks
        // an unmatched ID, and an ID already showing its name is not looked up again.
        txtPROJ_ID.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {
                    String PROJ_ID = txtPROJ_ID.getText().toString().trim();
                    String PROJ_NAME = txtPROJ_NAME.getText().toString();

                    if ("".equals(PROJ_NAME) && !"".equals(PROJ_ID)) {
                        findProjName(PROJ_ID);
                    }
                    return true;
                }
                return false;
            }
        });
        txtPROJ_ID.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    String PROJ_ID = txtPROJ_ID.getText().toString().trim();
                    String PROJ_NAME = txtPROJ_NAME.getText().toString();

                    if ("".equals(PROJ_NAME) && !"".equals(PROJ_ID)) {
                        findProjName(PROJ_ID);
                    }
                    return true;
                }
                return false;
            }
        });

        // Any non-empty change to the ID clears the shown name, marking the ID as unconfirmed
        // until a lookup or showInfo fills it again. Deleting the ID entirely leaves the old name
        // in place.
        txtPROJ_ID.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() != 0) {
                    txtPROJ_NAME.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Leaving the field starts the same lookup, so moving focus away works like pressing
        // Enter.
        txtPROJ_ID.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String PROJ_ID = txtPROJ_ID.getText().toString().trim();
                    String PROJ_NAME = txtPROJ_NAME.getText().toString();

                    if ("".equals(PROJ_NAME) && !"".equals(PROJ_ID)) {
                        findProjName(PROJ_ID);
                    }
                }
            }
        });

        // Opens the project list; the choice returns through onLovComplete.
        Button btnPROJ = (Button) view.findViewById(R.id.btnPROJ);
        btnPROJ.setOnClickListener(this);

        // Take and show photos for the current line; onClick checks that a line, or an attachment,
        // exists first.
        Button btnPhoto = (Button) view.findViewById(R.id.btnPhoto);
        btnPhoto.setOnClickListener(this);
        Button btnPhotoShow = (Button) view.findViewById(R.id.btnPhotoShow);
        btnPhotoShow.setOnClickListener(this);

        ControlUtil.setEditTextEnable((EditText) view.findViewById(R.id.txtWARRANTY), false);

        final EditText txtREMARK = (EditText) view.findViewById(R.id.txtREMARK);
        ControlUtil.setEditTextEnable(txtREMARK, false);
        txtREMARK.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {
                    modifyREMARK();
                    return true;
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
        ControlUtil.setEditTextEnable((EditText) view.findViewById(R.id.txtPOSITION), false);

        Button btnBack = (Button) view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        Button btnWARRANTY = (Button) view.findViewById(R.id.btnWARRANTY);
        btnWARRANTY.setOnClickListener(this);

        // The pick checkbox can be toggled only when the application setting pickFlg is on;
        // showInfo still sets its checked state from the line either way.
        CheckBox chkPICK_FLG = (CheckBox) view.findViewById(R.id.chkPICK_FLG);
        chkPICK_FLG.setOnClickListener(this);
        if (epbApplication.m_epbSetting.pickFlg) {
            chkPICK_FLG.setEnabled(true);
        } else {
            chkPICK_FLG.setEnabled(false);
        }
        showInfo(view);
        return view;
    }

    /**
     * Starts the PROJ lookup for the typed ID. A lookup still running is cancelled first, so quick
     * repeated triggers such as Enter followed by focus loss leave only the latest request to
     * report back.
     */
    private void findProjName(String proj_id) {
        if (findProjAsyncTask != null) {
            findProjAsyncTask.cancel(true);
        }
        findProjAsyncTask = new FindAsyncTask(proj_id, "PROJ");
        findProjAsyncTask.execute();
    }

    /**
     * Stores only the bill; widget contents are rebuilt from it by showInfo, and the photo path
     * fields are not kept.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(KEY_BILL, bill);
    }

    /**
     * Passes a Uri up to the host activity when one is attached; mListener is null before onAttach
     * and after onDetach.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * The host must implement OnFragmentInteractionListener; any other context fails at once with
     * a RuntimeException naming it.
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
     * Dispatches by view id for the buttons and the checkbox registered in onCreateView.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnBack) {
            back();
        } else if (id == R.id.chkPICK_FLG) {
            // Runs after the CheckBox has already toggled itself, so isChecked is the new state
            // the user wants saved. The box is found through the activity, which holds this
            // fragment's view by now.
            boolean checked = ((CheckBox) getActivity().findViewById(R.id.chkPICK_FLG)).isChecked();
            modifyPICK_FLG(checked);
        } else if (id == R.id.btnPROJ) {
            // Opens the project list over the activity container with this fragment as callback;
            // the transaction goes on the back stack so Back returns here.
            LovFragment lovFragment = LovFragment.newInstance(this,
                    epbApplication, "PROJ", "PROJ", "");
            FragmentManager fm = getActivity().getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.replace(R.id.invtrnrsjActivityRelativeLayout,
                    lovFragment,
                    "lovFragment");
            ft.addToBackStack(null);
            ft.commit();
        } else if (id == R.id.btnPhoto) {
            // The camera is offered only once a line is loaded, because the photo file name and
            // the upload use that line's keys.
            if (bill == null || bill.m_Line == null) {
                return;
            }
            photoTake();
        } else if (id == R.id.btnPhotoShow) {
            // Showing photos needs at least one attachment on the current line.
            if (bill == null || bill.m_Line == null || bill.m_Line.m_Line_Attach_List.size() <= 0) {
                return;
            }
            photoShow();
        } else if (id == R.id.btnWARRANTY) {
            warranty();
        }
    }

    /**
     * Builds a file name from the line key and the current time in milliseconds, so key A1 gives
     * A1-<millis>.jpg in the external storage root, and asks the camera app to write the full
     * image to that file.
     */
    private void photoTake() {
        try {
            photoPath = Environment.getExternalStorageDirectory().getPath();
            photoFileName = bill.m_Line.sREC_KEY + "-" + System.currentTimeMillis() + ".jpg";
            photoPathFileName = photoPath + File.separator + photoFileName;
            File photoPathFileNameFile = new File(photoPath, photoFileName);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // From Android N a file URI handed to another app throws, so a FileProvider content
            // URI with a write grant is used there; earlier versions take the plain file URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(), "com.hansion.chosehead", photoPathFileNameFile));
            } else {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoPathFileNameFile));
            }
            // The request code lets onActivityResult recognise the camera's reply.
            startActivityForResult(intent, PhotoUtil.CAMERA_REQUEST_CODE);
        } catch (Exception ex) {
            // Any failure building the URI or starting the camera is shown as a toast, and focus
            // leaves the scan box.
            Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            ControlUtil.editTextLostFocus((EditText) getActivity().findViewById(R.id.txtInput));
        }
    }

    /**
     * Opens the photo viewer for the whole bill over the same container, on the back stack so Back
     * returns to this screen.
     */
    private void photoShow() {
        InvtrnrsjPhotoFragment invtrnrsjPhotoFragment = InvtrnrsjPhotoFragment.newInstance(epbApplication, bill);
        FragmentManager fm = getActivity().getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.replace(R.id.invtrnrsjActivityRelativeLayout,
                invtrnrsjPhotoFragment,
                "photoFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent returnedIntent) {
        // Other request codes and cancelled captures are ignored, so nothing is compressed or
        // uploaded for them.
        if (requestCode == PhotoUtil.CAMERA_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            try {
                // Shrinks the captured image to fit within 480 by 800 and writes it back over the
                // same file, so the upload below sends the reduced image.
                Bitmap bi = PhotoUtil.compressBySize(photoPathFileName, 480, 800);
                PhotoUtil.saveFile(bi, photoPathFileName);
                // An upload still running is cancelled before the new one starts.
                if (uploadFileAsyncTask != null) {
                    uploadFileAsyncTask.cancel(true);
                }
                File f = new File(photoPathFileName);
                uploadFileAsyncTask = new UploadFileAsyncTask(bill, f);
                uploadFileAsyncTask.execute();
            } catch (Exception ex) {
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                ControlUtil.editTextLostFocus((EditText) getActivity().findViewById(R.id.txtInput));
            }
        }
    }

    /**
     * Asks for confirmation before leaving: Yes pops the back stack to the screen that added this
     * fragment, No only closes the dialog. Values typed but not yet entered are not sent either
     * way.
     */
    private void back() {
        String strInformation =
                getString(R.string.string_information);
        String strMessage_Back =
                getString(R.string.string_message_back);
        String strYes =
                getString(R.string.string_yes);
        String strNo =
                getString(R.string.string_no);
        new AlertDialog.Builder(getActivity())
                .setTitle(strInformation)
                .setMessage(strMessage_Back)
                .setIcon(R.drawable.question)
                .setPositiveButton(strYes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        FragmentManager fm = getActivity().getFragmentManager();
                        fm.popBackStack();

                    }
                })
                .setNegativeButton(strNo, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * Redraws every field from bill.m_Line. With a view it searches the freshly inflated layout;
     * with null it searches the activity, which is how all later callers use it once the view is
     * attached. Everything is cleared first, so with no bill or no line the screen stays blank.
     */
    private void showInfo(View view) {
        TextView lblSRC_DOC_ID = null;
        EditText txtSTK_ID = null;
        EditText txtMODEL = null;
        EditText txtNAME = null;
        EditText txtUOM_QTY = null;
        EditText txtCHANGE_QTY = null;
        EditText txtUOM = null;
        EditText txtSTK_QTY = null;
        EditText txtSRC_STK_QTY = null;
        EditText txtUOM_ID = null;
        EditText txtPROJ_ID = null;
        EditText txtPROJ_NAME = null;
        EditText txtREMARK = null;
        EditText txtPOSITION = null;
        CheckBox chkPICK_FLG = null;
        Button btnPhotoShow = null;
        EditText txtWARRANTY = null;
        Button btnWARRANTY = null;
        if (view != null) {
            lblSRC_DOC_ID = (TextView) view.findViewById(R.id.lblSRC_DOC_ID);
            txtSTK_ID = (EditText) view.findViewById(R.id.txtSTK_ID);
            txtMODEL = (EditText) view.findViewById(R.id.txtMODEL);
            txtNAME = (EditText) view.findViewById(R.id.txtNAME);
            txtUOM_QTY = (EditText) view.findViewById(R.id.txtUOM_QTY);
            txtCHANGE_QTY = (EditText) view.findViewById(R.id.txtCHANGE_QTY);
            txtUOM = (EditText) view.findViewById(R.id.txtUOM);
            txtSTK_QTY = (EditText) view.findViewById(R.id.txtSTK_QTY);
            txtSRC_STK_QTY = (EditText) view.findViewById(R.id.txtSRC_STK_QTY);
            txtUOM_ID = (EditText) view.findViewById(R.id.txtUOM_ID);
            txtPROJ_ID = (EditText) view.findViewById(R.id.txtPROJ_ID);
            txtPROJ_NAME = (EditText) view.findViewById(R.id.txtPROJ_NAME);
            txtREMARK = (EditText) view.findViewById(R.id.txtREMARK);
            txtPOSITION = (EditText) view.findViewById(R.id.txtPOSITION);
            chkPICK_FLG = (CheckBox) view.findViewById(R.id.chkPICK_FLG);
            btnPhotoShow = (Button) view.findViewById(R.id.btnPhotoShow);
            txtWARRANTY = (EditText) view.findViewById(R.id.txtWARRANTY);
            btnWARRANTY = (Button) view.findViewById(R.id.btnWARRANTY);
        } else {
            lblSRC_DOC_ID = (TextView) getActivity().findViewById(R.id.lblSRC_DOC_ID);
            txtSTK_ID = (EditText) getActivity().findViewById(R.id.txtSTK_ID);
            txtMODEL = (EditText) getActivity().findViewById(R.id.txtMODEL);
            txtNAME = (EditText) getActivity().findViewById(R.id.txtNAME);
            txtUOM_QTY = (EditText) getActivity().findViewById(R.id.txtUOM_QTY);
            txtCHANGE_QTY = (EditText) getActivity().findViewById(R.id.txtCHANGE_QTY);
            txtUOM = (EditText) getActivity().findViewById(R.id.txtUOM);
            txtSTK_QTY = (EditText) getActivity().findViewById(R.id.txtSTK_QTY);
            txtSRC_STK_QTY = (EditText) getActivity().findViewById(R.id.txtSRC_STK_QTY);
            txtUOM_ID = (EditText) getActivity().findViewById(R.id.txtUOM_ID);
            txtPROJ_ID = (EditText) getActivity().findViewById(R.id.txtPROJ_ID);
            txtPROJ_NAME = (EditText) getActivity().findViewById(R.id.txtPROJ_NAME);
            txtREMARK = (EditText) getActivity().findViewById(R.id.txtREMARK);
            txtPOSITION = (EditText) getActivity().findViewById(R.id.txtPOSITION);
            chkPICK_FLG = (CheckBox) getActivity().findViewById(R.id.chkPICK_FLG);
            btnPhotoShow = (Button) getActivity().findViewById(R.id.btnPhotoShow);
            txtWARRANTY = (EditText) getActivity().findViewById(R.id.txtWARRANTY);
            btnWARRANTY = (Button) getActivity().findViewById(R.id.btnWARRANTY);
        }
        // Final copies are needed because the posted Runnables below capture them.
        final TextView flblSRC_DOC_ID = lblSRC_DOC_ID;
        final EditText ftxtSTK_ID = txtSTK_ID;
        final EditText ftxtMODEL = txtMODEL;
        final EditText ftxtNAME = txtNAME;
        final EditText ftxtUOM_QTY = txtUOM_QTY;
        final EditText ftxtCHANGE_QTY = txtCHANGE_QTY;
        final EditText ftxtUOM = txtUOM;
        final EditText ftxtSTK_QTY = txtSTK_QTY;
        final EditText ftxtSRC_STK_QTY = txtSRC_STK_QTY;
        final EditText ftxtUOM_ID = txtUOM_ID;
        final EditText ftxtPROJ_ID = txtPROJ_ID;
        final EditText ftxtPROJ_NAME = txtPROJ_NAME;
        final EditText ftxtREMARK = txtREMARK;
        final EditText ftxtPOSITION = txtPOSITION;
        final CheckBox fchkPICK_FLG = chkPICK_FLG;
        final Button fbtnPhotoShow = btnPhotoShow;
        final EditText ftxtWARRANTY = txtWARRANTY;
        final Button fbtnWARRANTY = btnWARRANTY;
        // Clearing happens at once while the new values are written later through post, so the
        // clear always comes first and no old value survives a redraw.
        flblSRC_DOC_ID.setText("");
        ftxtSTK_ID.setText("");
        ftxtMODEL.setText("");
        ftxtNAME.setText("");
        ftxtUOM_QTY.setText("");
        ftxtCHANGE_QTY.setText("");
        ftxtUOM.setText("");
        ftxtSTK_QTY.setText("");
        ftxtSRC_STK_QTY.setText("");
        ftxtUOM_ID.setText("");
        ftxtPROJ_ID.setText("");
        ftxtPROJ_NAME.setText("");
        ftxtREMARK.setText("");
        ftxtWARRANTY.setText("");
        // Blue is the default colour of the expiry button; it turns red below only for a line
        // whose date can be set.
        fbtnWARRANTY.setBackgroundColor(Color.BLUE);
        ftxtPOSITION.setText("");
        fchkPICK_FLG.setChecked(false);
        fbtnPhotoShow.setEnabled(false);
        // The attachment counter starts as a disabled 0 and is enabled further down only when the
        // line has attachments.
        fbtnPhotoShow.post(new Runnable() {
            @Override
            public void run() {
                fbtnPhotoShow.setText("0");
            }
        });
        if (bill != null) {
            // The label prefers REF2 and falls back to the source document ID when REF2 is null or
            // empty.
            if (bill.sREF2 != null && !"".equals(bill.sREF2)) {
                flblSRC_DOC_ID.setText(bill.sREF2);
            } else {
                flblSRC_DOC_ID.setText(bill.sSRC_DOC_ID);
            }
        }
        if (bill != null && bill.m_Line != null) {
            if (bSHELFLIFE) {
                // The same test warranty() applies: line type S with a DEF_BIN_ID that is neither
                // empty nor 0. A null DEF_BIN_ID passes both string checks, so the button turns
                // red for it as well.
                if ("S".equals(bill.m_Line.sLINE_TYPE) && !"".equals(bill.m_Line.sDEF_BIN_ID) && !"0".equals(bill.m_Line.sDEF_BIN_ID)) {
                    fbtnWARRANTY.setBackgroundColor(Color.RED);
                }
            }
            // Values are written through post so they land after the clears above in the view's
            // message queue.
            ftxtSTK_ID.post(new Runnable() {
                @Override
                public void run() {
                    ftxtSTK_ID.setText(bill.m_Line.sSTK_ID);
                }
            });
            ftxtMODEL.post(new Runnable() {
                @Override
                public void run() {
                    // Model and unit ratio share one box, so model X9 with ratio 12 shows X9/12.
                    ftxtMODEL.setText(bill.m_Line.sMODEL + "/" + bill.m_Line.dUOM_RATIO);
                }
            });
            ftxtNAME.post(new Runnable() {
                @Override
                public void run() {
                    ftxtNAME.setText(bill.m_Line.sNAME);
                }
            });
            ftxtUOM_QTY.post(new Runnable() {
                @Override
                public void run() {
                    ftxtUOM_QTY.setText(bill.m_Line.dUOM_QTY.toString());
                }
            });
            ftxtUOM.post(new Runnable() {
                @Override
                public void run() {
                    // The unit box always shows this fixed label whatever the line holds; the
                    // line's own unit id goes to txtUOM_ID.
                    ftxtUOM.setText("件");
                }
            });
            ftxtCHANGE_QTY.post(new Runnable() {
                @Override
                public void run() {
                    ftxtCHANGE_QTY.setText(bill.m_Line.dCHANGE_QTY.toString());
                }
            });
            ftxtSTK_QTY.post(new Runnable() {
                @Override
                public void run() {
                    ftxtSTK_QTY.setText(bill.m_Line.dSTK_QTY.toString());
                }
            });
            ftxtSRC_STK_QTY.post(new Runnable() {
                @Override
                public void run() {
                    ftxtSRC_STK_QTY.setText(bill.m_Line.dSRC_STK_QTY.toString());
                }
            });
            ftxtUOM_ID.post(new Runnable() {
                @Override
                public void run() {
                    ftxtUOM_ID.setText(bill.m_Line.sUOM_ID);
                }
            });
            // The project boxes show the line's STORE fields, the same ones ModifyProjAsyncTask
            // changes through startModifySTORE. The ID is posted before the name, so the text
            // watcher that empties the name on an ID change runs before the name is filled in.
            ftxtPROJ_ID.post(new Runnable() {
                @Override
                public void run() {
                    ftxtPROJ_ID.setText(bill.m_Line.sSTORE_ID);
                }
            });
            ftxtPROJ_NAME.post(new Runnable() {
                @Override
                public void run() {
                    ftxtPROJ_NAME.setText(bill.m_Line.sSTORE_NAME);
                }
            });
            ftxtWARRANTY.post(new Runnable() {
                @Override
                public void run() {
                    ftxtWARRANTY.setText(bill.m_Line.sBATCH_ID1);
                }
            });
            ftxtREMARK.post(new Runnable() {
                @Override
                public void run() {
                    ftxtREMARK.setText(bill.m_Line.sREMARK);
                }
            });
            ftxtPOSITION.post(new Runnable() {
                @Override
                public void run() {
                    ftxtPOSITION.setText(bill.m_Line.sPOSITION);
                }
            });
            // Background colour: with the pick flag Y, green when the stock quantity equals the
            // source stock quantity and yellow otherwise; without it, white. compareTo ignores
            // scale, so 5.0 against 5 counts as equal and gives green.
            if ("Y".equals(bill.m_Line.sPICK_FLG)) {
                fchkPICK_FLG.post(new Runnable() {
                    @Override
                    public void run() {
                        fchkPICK_FLG.setChecked(true);
                    }
                });
                if (bill.m_Line.dSTK_QTY.compareTo(bill.m_Line.dSRC_STK_QTY) != 0) {
                    if (view != null) {
                        view.setBackgroundColor(Color.YELLOW);
                    } else {
                        getActivity().findViewById(R.id.fragment_invtrnrsj_edit_find).setBackgroundColor(Color.YELLOW);
                    }
                } else {
                    if (view != null) {
                        view.setBackgroundColor(Color.GREEN);
                    } else {
                        getActivity().findViewById(R.id.fragment_invtrnrsj_edit_find).setBackgroundColor(Color.GREEN);
                    }
                }
            } else {
                fchkPICK_FLG.post(new Runnable() {
                    @Override
                    public void run() {
                        fchkPICK_FLG.setChecked(false);
                    }
                });
                if (view != null) {
                    view.setBackgroundColor(Color.WHITE);
                } else {
                    getActivity().findViewById(R.id.fragment_invtrnrsj_edit_find).setBackgroundColor(Color.WHITE);
                }
            }

            // the photo button shows at most 2 attachments
            int showedCount = 0;
            // With five attachments the counter reads 2, with one it reads 1, and with none it
            // stays a disabled 0.
            if (bill.m_Line.m_Line_Attach_List.size() > 2) {
                showedCount = 2;
            } else {
                showedCount = bill.m_Line.m_Line_Attach_List.size();
            }
            if (0 < showedCount) {
                fbtnPhotoShow.setEnabled(true);
            }
            final int ffshowedCount = showedCount;
            fbtnPhotoShow.post(new Runnable() {
                @Override
                public void run() {
                    fbtnPhotoShow.setText(ffshowedCount + "");
                }
            });
        }
    }

    /**
     * Shows a text in a StringFragment over the activity container, on the back stack so Back
     * returns here.
     */
    private void showString(String s) {
        StringFragment stringFragment = StringFragment.newInstance(epbApplication, s);
        FragmentManager fm = getActivity().getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.replace(R.id.invtrnrsjActivityRelativeLayout,
                stringFragment,
                "stringFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Starts a scan lookup for the typed code. A blank entry sends nothing: focus moves to the
     * unit quantity when a line is already loaded, so Enter on an empty box jumps to the quantity,
     * and otherwise stays on the scan box.
     */
    private void findPLU() {
        EditText txtInput = null;
        try {
            txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
            EditText txtUOM_QTY = (EditText) getActivity().findViewById(R.id.txtUOM_QTY);
            String sPLU_ID = txtInput.getText().toString().trim();
            if ("".equals(sPLU_ID)) {
                if (bill.m_Line != null) {
                    ControlUtil.editTextGetFocus(txtUOM_QTY);
                } else {
                    ControlUtil.editTextGetFocus(txtInput);
                }
                return;
            }
            if (findPLUAsyncTask != null) {
                findPLUAsyncTask.cancel(true);
            }
            findPLUAsyncTask = new FindPLUAsyncTask(sPLU_ID);
            findPLUAsyncTask.execute();
        } catch (Exception ex) {
            Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            ControlUtil.editTextLostFocus(txtInput);
        }
    }

    /**
     * Adds one unit to the line. The limit is checked in stock units, where one more unit adds
     * dUOM_RATIO to dSTK_QTY: with stock 30, ratio 12 and source 40 the sum 42 exceeds 40, so the
     * dialog appears and nothing is sent; with stock 24 the sum 36 passes and curQ, the unit
     * quantity plus one, is sent.
     */
    private void modifyUOM_QTY_PICK_FLG() {
        EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        EditText txtUOM_QTY = (EditText) getActivity().findViewById(R.id.txtUOM_QTY);
        // m_Line_List is empty until a scan succeeds, and m_Line is read only after this test
        // passes.
        if (bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }
        BigDecimal curQ = bill.m_Line.dUOM_QTY.add(BigDecimal.ONE);
        if (bill.m_Line.dSTK_QTY.add(bill.m_Line.dUOM_RATIO).compareTo(bill.m_Line.dSRC_STK_QTY) > 0) {
            String strINFORMATION =
                    getString(R.string.string_information);
            String strOVER_QTY =
                    getString(R.string.string_message_over_qty);
            String strOK =
                    getString(R.string.string_ok);
            final EditText ftxtInput_Confirm = txtInput;
            new AlertDialog.Builder(getActivity())
                    .setTitle(strINFORMATION)
                    .setMessage(strOVER_QTY)
                    .setIcon(R.drawable.info)
                    .setPositiveButton(strOK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ControlUtil.editTextGetFocus(ftxtInput_Confirm);
                        }
                    })
                    .create()
                    .show();
            ControlUtil.editTextGetFocus(txtInput);
        } else {
            if (modifyUOM_QTY_PICK_FLGAsyncTask != null) {
                modifyUOM_QTY_PICK_FLGAsyncTask.cancel(true);
            }
            modifyUOM_QTY_PICK_FLGAsyncTask = new ModifyUOM_QTY_PICK_FLGAsyncTask(curQ);
            modifyUOM_QTY_PICK_FLGAsyncTask.execute();
        }
    }

    /**
     * Validates the typed unit quantity and saves it. Blank text and text BigDecimal cannot parse
     * are refused with a toast, and a value equal to the stored one sends nothing and just returns
     * focus to the scan box.
     */
    private void modifyUOM_QTY() {
        EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        EditText txtUOM_QTY = (EditText) getActivity().findViewById(R.id.txtUOM_QTY);
        if (bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        String sUOM_QTY = txtUOM_QTY.getText().toString().trim();
        if ("".equals(sUOM_QTY)) {
            String strMessage_Input_Qty =
                    getString(R.string.string_message_input_qty);
            Toast.makeText(getActivity(), strMessage_Input_Qty, Toast.LENGTH_LONG).show();
            ControlUtil.editTextGetFocus(txtUOM_QTY);
            return;
        }

        BigDecimal bNEW_UOM_QTY = BigDecimal.ZERO;
        try {
            bNEW_UOM_QTY = new BigDecimal(sUOM_QTY);
        } catch (Exception ex) {
            String strMessage_Correct_Number =
                    getString(R.string.string_message_correct_number);
            Toast.makeText(getActivity(), strMessage_Correct_Number, Toast.LENGTH_LONG).show();
            ControlUtil.editTextGetFocus(txtUOM_QTY);
            return;
        }
        // compareTo rather than equals, so 2.0 typed over a stored 2 counts as unchanged.
        if (bill.m_Line.dUOM_QTY.compareTo(bNEW_UOM_QTY) == 0) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        // The limit is the new unit quantity times the unit ratio plus the change quantity, in
        // stock units, against the source stock quantity. With ratio 12, change 4 and source 40, a
        // quantity of 3 gives 40 and is sent, while 4 gives 52 and shows the over-quantity dialog
        // instead.
        if (bNEW_UOM_QTY.multiply(bill.m_Line.dUOM_RATIO).add(bill.m_Line.dCHANGE_QTY).compareTo(bill.m_Line.dSRC_STK_QTY) > 0) {
            String strINFORMATION =
                    getString(R.string.string_information);
            String strOVER_QTY =
                    getString(R.string.string_message_over_qty);
            String strOK =
                    getString(R.string.string_ok);
            final EditText ftxtUOM_QTY = txtUOM_QTY;
            new AlertDialog.Builder(getActivity())
                    .setTitle(strINFORMATION)
                    .setMessage(strOVER_QTY)
                    .setIcon(R.drawable.info)
                    .setPositiveButton(strOK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ControlUtil.editTextGetFocus(ftxtUOM_QTY);
                        }
                    })
                    .create()
                    .show();
            // Focus returns to the quantity box both now and when the dialog is confirmed, so the
            // figure can be corrected.
            ControlUtil.editTextGetFocus(txtUOM_QTY);
        } else {
            if (modifyUOM_QTYAsyncTask != null) {
                modifyUOM_QTYAsyncTask.cancel(true);
            }
            modifyUOM_QTYAsyncTask = new ModifyUOM_QTYAsyncTask(bNEW_UOM_QTY);
            modifyUOM_QTYAsyncTask.execute();
        }

    }

    /**
     * Same flow as modifyUOM_QTY, but for the change quantity: blank or unparsable text is
     * refused, an unchanged value only moves focus, and an over-limit value shows the dialog.
     */
    private void modifyCHANGE_QTY() {
        EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        EditText txtCHANGE_QTY = (EditText) getActivity().findViewById(R.id.txtCHANGE_QTY);
        if (bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        String sCHANGE_QTY = txtCHANGE_QTY.getText().toString().trim();
        if ("".equals(sCHANGE_QTY)) {
            String strMessage_Input_Qty = getString(R.string.string_message_input_qty);
            Toast.makeText(getActivity(), strMessage_Input_Qty, Toast.LENGTH_LONG).show();
            ControlUtil.editTextGetFocus(txtCHANGE_QTY);
            return;
        }

        BigDecimal bNEW_CHANGE_QTY = BigDecimal.ZERO;
        try {
            bNEW_CHANGE_QTY = new BigDecimal(sCHANGE_QTY);
        } catch (Exception ex) {
            String strMessage_Correct_Number =
                    getString(R.string.string_message_correct_number);
            Toast.makeText(getActivity(), strMessage_Correct_Number, Toast.LENGTH_LONG).show();
            ControlUtil.editTextGetFocus(txtCHANGE_QTY);
            return;
        }
        if (bill.m_Line.dCHANGE_QTY.compareTo(bNEW_CHANGE_QTY) == 0) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }
        // Here the stored unit quantity stays and the new change quantity varies: with unit
        // quantity 3, ratio 12 and source 40, a change of 4 gives 40 and is sent, while 5 gives 41
        // and is refused.
        if (bill.m_Line.dUOM_QTY.multiply(bill.m_Line.dUOM_RATIO).add(bNEW_CHANGE_QTY).compareTo(bill.m_Line.dSRC_STK_QTY) > 0) {
            String strINFORMATION =
                    getString(R.string.string_information);
            String strOVER_QTY =
                    getString(R.string.string_message_over_qty);
            String strOK =
                    getString(R.string.string_ok);
            final EditText ftxtCHANGE_QTY = txtCHANGE_QTY;
            new AlertDialog.Builder(getActivity())
                    .setTitle(strINFORMATION)
                    .setMessage(strOVER_QTY)
                    .setIcon(R.drawable.info)
                    .setPositiveButton(strOK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ControlUtil.editTextGetFocus(ftxtCHANGE_QTY);
                        }
                    })
                    .create()
                    .show();
            ControlUtil.editTextGetFocus(txtCHANGE_QTY);
        } else {
            if (modifyCHANGE_QTYAsyncTask != null) {
                modifyCHANGE_QTYAsyncTask.cancel(true);
            }
            modifyCHANGE_QTYAsyncTask = new ModifyCHANGE_QTYAsyncTask(bNEW_CHANGE_QTY);
            modifyCHANGE_QTYAsyncTask.execute();
        }
    }

    /**
     * Saves the checkbox state. When the stored flag already matches, Y with checked or N with
     * unchecked, the scan box is cleared and nothing is sent; a stored flag other than Y or N
     * never matches, so any toggle is then sent.
     */
    private void modifyPICK_FLG(boolean bPICK_FLG) {
        EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        EditText txtUOM_QTY = (EditText) getActivity().findViewById(R.id.txtUOM_QTY);
        if (bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }
        if (("Y".equals(bill.m_Line.sPICK_FLG) && bPICK_FLG)
                || ("N".equals(bill.m_Line.sPICK_FLG) && !bPICK_FLG)) {
            txtInput.setText("");
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        if (modifyPICK_FLGAsyncTask != null) {
            modifyPICK_FLGAsyncTask.cancel(true);
        }
        modifyPICK_FLGAsyncTask = new ModifyPICK_FLGAsyncTask(bPICK_FLG);
        modifyPICK_FLGAsyncTask.execute();
    }

    /**
     * Shared by the list pick and the typed-ID lookup, both of which end in ModifyProjAsyncTask.
     * Unlike the other modify methods it does not compare against the current value, so choosing
     * the same project sends the update again.
     */
    private void modifyPROJ(String PROJ_ID, String PROJ_NAME) {
        EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        if (bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        if (modifyProjAsyncTask != null) {
            modifyProjAsyncTask.cancel(true);
        }
        modifyProjAsyncTask = new ModifyProjAsyncTask(PROJ_ID, PROJ_NAME);
        modifyProjAsyncTask.execute();

    }

    /**
     * Opens a date picker for the expiry date only when shelf life is on, a line is loaded, its
     * type is S and its DEF_BIN_ID is set; otherwise the button does nothing. The picker starts at
     * today's date.
     */
    private void warranty() {
        if (!bSHELFLIFE) {
            return;
        }
        if (bill.m_Line_List.size() <= 0) {
            return;
        }
        if (!"S".equals(bill.m_Line.sLINE_TYPE)) {
            return;
        }
        if ("".equals(bill.m_Line.sDEF_BIN_ID) || "0".equals(bill.m_Line.sDEF_BIN_ID)) {
            return;
        }
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // DatePicker months count from 0, so one is added: picking March arrives as 2 and
                // is passed on as 3. The formatted string becomes the new BATCH_ID1.
                String WARRANTY = EpbFunction.getDateStr(year, monthOfYear+1, dayOfMonth);
                modifyBATCH_ID1(WARRANTY);
            }
        }, year, month, day).show();
    }

    /**
     * Sends the new batch id unless it equals the stored one, which is the value shown in
     * txtWARRANTY.
     */
    private void modifyBATCH_ID1(String sBATCH_ID1) {
        EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        if (bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }
        if (sBATCH_ID1.equals(bill.m_Line.sBATCH_ID1)) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        if (modifyBATCH_ID1AsyncTask != null) {
            modifyBATCH_ID1AsyncTask.cancel(true);
        }
        modifyBATCH_ID1AsyncTask = new ModifyBATCH_ID1AsyncTask(sBATCH_ID1);
        modifyBATCH_ID1AsyncTask.execute();
    }

    /**
     * The remark is compared untrimmed, so adding only spaces counts as a change and is sent.
     */
    private void modifyREMARK() {
        EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        EditText txtREMARK = (EditText) getActivity().findViewById(R.id.txtREMARK);
        if (bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }
        String sREMARK = txtREMARK.getText().toString();
        if (sREMARK.equals(bill.m_Line.sREMARK)) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        if (modifyRemarkAsyncTask != null) {
            modifyRemarkAsyncTask.cancel(true);
        }
        modifyRemarkAsyncTask = new ModifyRemarkAsyncTask(sREMARK);
        modifyRemarkAsyncTask.execute();
    }

    /**
     * Uploads one photo file with the bill and line keys as form fields and, on success, adds a
     * matching attachment record to the current line.
     */
    private class UploadFileAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final HH7_MAS hh7MasBill;
        private final File file;
        /**
         * Built in the background but added to the line only in onPostExecute, after the server
         * confirms, together with the server's REC_KEY.
         */
        private HH7_LINE_ATTACH hh7_line_attach;

        private UploadFileAsyncTask(HH7_MAS hh7MasBill, File file) {
            this.hh7MasBill = hh7MasBill;
            this.file = file;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                // The file goes to the uploadFilesj endpoint with text fields naming the master
                // record, the line, the stock item and the local path.
                String url = epbApplication.m_epbSetting.m_url + "uploadFilesj";
                String mFilePath = file.getAbsolutePath();
                String mFileName = file.getName();
                Map<String, String> texts = new HashMap<String, String>();
                texts.put("charset", epbApplication.charset);
                texts.put("mas_rec_key", hh7MasBill.sREC_KEY);
                texts.put("line_rec_key", hh7MasBill.m_Line.sREC_KEY);
                texts.put("stk_id", hh7MasBill.m_Line.sSTK_ID);
                texts.put("local_file_name", mFilePath);
                texts.put("file_name", mFileName);

                // The attachment's keys come from bill.m_Line: its main key from the line's
                // sMAIN_REC_KEY and its master key from the line's own sREC_KEY.
                hh7_line_attach = new HH7_LINE_ATTACH();
                hh7_line_attach.sMAIN_REC_KEY = bill.m_Line.sMAIN_REC_KEY;
                hh7_line_attach.sMAS_REC_KEY = bill.m_Line.sREC_KEY;
                hh7_line_attach.sFILE_NAME = mFileName;
                hh7_line_attach.sLOCAL_FILE_NAME = mFilePath;
                String responseText = HttpClient.uploadfilesj(url, texts, file);

                // An empty or missing reply becomes status F with the no-network message instead
                // of being parsed.
                if (responseText == null || "".equals(responseText)) {
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = "F";
                    returnObject.message =
                            getString(R.string.string_message_no_return_network);
                    return returnObject;
                }

                JSONObject resJSONObject =
                        new JSONObject(responseText);
                // A reply missing status or message makes getString throw, and the catch below
                // turns that into status F.
                String status = EpbFunction.getString(resJSONObject.getString("status"));
                String message = EpbFunction.getString(resJSONObject.getString("message"));

                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = status;
                returnObject.message = message;
                returnObject.object = resJSONObject;
                return returnObject;
            } catch (Throwable e) {
                String exceptionMsg = e.getMessage();
                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = "F";
                returnObject.message = exceptionMsg;
                return returnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog shown here is dismissed first thing in onPostExecute, on both
            // the normal and the exception path.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(final EpbReturnObject returnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                String strTitle =
                        getString(R.string.string_information);
                String strOk =
                        getString(R.string.string_ok);
                final EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                // Anything but S, including the F built in doInBackground, is shown in a dialog
                // whose OK returns focus to the scan box.
                if (!"S".equals(returnObject.status)) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(strTitle)
                            .setMessage(returnObject.message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(strOk, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    ControlUtil.editTextGetFocus(txtInput);
                                }
                            })
                            .create()
                            .show();
                } else {
                    JSONObject jsonData = (JSONObject) returnObject.object;
                    JSONObject hh7_line_attach_json = jsonData.getJSONObject("data");
                    // optString gives an empty key when data has no REC_KEY, and the attachment is
                    // still added with it.
                    String sREC_KEY = hh7_line_attach_json.optString("REC_KEY");
                    hh7_line_attach.sREC_KEY = sREC_KEY;
                    bill.m_Line.m_Line_Attach_List.add(hh7_line_attach);
                    // Redraws so the attachment counter and the photo button reflect the longer
                    // list.
                    showInfo(null);
                    String strSuccess = getString(R.string.string_success);
                    Toast.makeText(getActivity(), strSuccess, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                EditText focus = (EditText) getActivity().findViewById(R.id.txtInput);
                if (focus != null) {
                    ControlUtil.editTextGetFocus(focus);
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Looks up a name by code through the getData endpoint with a SELECT built here; only type
     * PROJ builds a statement.
     */
    private class FindAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String value;
        private final String type;

        private FindAsyncTask(String value, String type) {
            this.value = value;
            this.type = type;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "getData";
                String sql = null;
                if ("PROJ".equals(type)) {
                    StringBuilder sb = new StringBuilder();
                    // Matches the project ID among projects of the user's organisation or of none.
                    // Single quotes in the organisation and project IDs are doubled, so AB'C
                    // becomes AB''C inside the literal.
                    sb.append("select NAME from PROJMAS ")
                            .append("where (ORG_ID is null or ORG_ID = '")
                            .append(epbApplication.m_epbInfo.m_epbUser.orgId.replace("'", "''"))
                            .append("') and PROJ_ID = '")
                            .append(value.replace("'", "''"))
                            .append("'");
                    sql = sb.toString();
                }

                JSONObject jsonParam = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("charset", epbApplication.charset);
                data.put("sql", sql);
                jsonParam.put("data", data);
                // A null or empty reply fails in the JSONObject constructor and, through the
                // catch, becomes status F with the exception message.
                String responseText = HttpClient.invoke(url, jsonParam.toString());
                JSONObject resJSONObject = new JSONObject(responseText);
                String status = EpbFunction.getString(resJSONObject.getString("status"));
                String message = EpbFunction.getString(resJSONObject.getString("message"));

                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = status;
                returnObject.message = message;
                returnObject.object = resJSONObject;
                return returnObject;
            } catch (Throwable e) {
                String exceptionMsg = e.getMessage();
                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = "F";
                returnObject.message = exceptionMsg;
                return returnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(final EpbReturnObject returnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                // The activity may be gone by the time the reply arrives; the task then only logs
                // and returns, after the progress dialog is dismissed.
                if (getActivity() == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                    return;
                }
                String strTitle =
                        getString(R.string.string_information);
                String strOk =
                        getString(R.string.string_ok);

                if ("PROJ".equals(type)) {
                    final EditText txtSupp = (EditText) getActivity().findViewById(R.id.txtSupp);
                    if (!"S".equals(returnObject.status)) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(strTitle)
                                .setMessage(returnObject.message)
                                .setIcon(R.drawable.info)
                                .setPositiveButton(strOk, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        ControlUtil.editTextGetFocus(txtSupp);
                                    }
                                })
                                .create()
                                .show();
                    } else {
                        JSONObject jsonData = (JSONObject) returnObject.object;
                        // Rows come in data.item and only the first row's NAME is used; a row
                        // without NAME yields an empty name that is still saved.
                        JSONArray jsonArray = jsonData.getJSONObject("data").getJSONArray("item");
                        if (jsonArray.length() >= 1) {
                            JSONObject jsonObject = jsonArray.getJSONObject(0);
                            String NAME = jsonObject.optString("NAME", "");
                            // A found name is saved at once through modifyPROJ with the typed ID,
                            // and that task's redraw fills the name box.
                            modifyPROJ(value, NAME);
                        } else {
                            // No row means the ID is unknown; the dialog says so and nothing is
                            // saved, leaving the name box empty.
                            String message =
                                    getString(R.string.string_message_find_no_project);
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(strTitle)
                                    .setMessage(message)
                                    .setIcon(R.drawable.info)
                                    .setPositiveButton(strOk, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            ControlUtil.editTextGetFocus(txtSupp);
                                        }
                                    })
                                    .create()
                                    .show();
                        }
                    }
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Sends the scanned code with the user, organisation, location and bill key to
     * scanHH7Invtrnrsj, and loads the returned line.
     */
    private class FindPLUAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String pluId;

        private FindPLUAsyncTask(String pluId) {
            this.pluId = pluId;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "scanHH7Invtrnrsj";
                JSONObject jsonParam = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("charset", epbApplication.charset);
                data.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                data.put("orgId", epbApplication.m_epbInfo.m_epbUser.orgId);
                data.put("locId", epbApplication.m_epbInfo.m_epbUser.locId);
                // bufMasRecKey ties the scan to this bill's master key.
                data.put("bufMasRecKey", bill.sREC_KEY);
                data.put("pluId", pluId);
                jsonParam.put("data", data);

                String responseText = HttpClient.invoke(url, jsonParam.toString());
                if (responseText == null || "".equals(responseText)) {
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = "F";
                    returnObject.message =
                            getString(R.string.string_message_no_return_network);
                    return returnObject;
                }

                JSONObject resJSONObject =
                        new JSONObject(responseText);
                String status = EpbFunction.getString(resJSONObject.getString("status"));
                String message = EpbFunction.getString(resJSONObject.getString("message"));

                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = status;
                returnObject.message = message;
                returnObject.object = resJSONObject;
                return returnObject;
            } catch (Throwable e) {
                String exceptionMsg = e.getMessage();
                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = "F";
                returnObject.message = exceptionMsg;
                return returnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(final EpbReturnObject returnObject) {
            EditText txtInput = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                txtInput =
                        (EditText) getActivity().findViewById(R.id.txtInput);
                if (!"S".equals(returnObject.status)) {
                    Toast.makeText(getActivity(), returnObject.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtInput);
                } else {
                    JSONObject jsonObjectData =
                            ((JSONObject) returnObject.object).getJSONObject("data");
                    JSONObject hh7_line_json =
                            jsonObjectData.getJSONObject("hh7_line");
                    // A reply without OVER_QTY throws here, before the bill is touched, so only a
                    // toast appears and the old line stays.
                    String OVER_QTY = jsonObjectData.getString("OVER_QTY");
                    // The returned line replaces everything in m_Line_List and becomes m_Line, so
                    // the list never holds more than this one line.
                    HH7_LINE billLine = HH7_MAS.getBillLine(hh7_line_json);
                    bill.m_Line_List.clear();
                    bill.m_Line_List.add(billLine);
                    bill.m_Line = billLine;
                    showInfo(null);
                    // With no over-quantity the scan box is cleared for the next code; with Y the
                    // server message is shown in a dialog and the code stays in the box.
                    if (!"Y".equals(OVER_QTY)) {
                        txtInput.setText("");
                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        String strInformation = getString(R.string.string_information);
                        String strOk = getString(R.string.string_ok);
                        new AlertDialog.Builder(getActivity())
                                .setTitle(strInformation)
                                .setMessage(returnObject.message)
                                .setIcon(R.drawable.info)
                                .setPositiveButton(strOk, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                })
                                .create()
                                .show();
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                }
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
     * Sends the quantity from modifyUOM_QTY_PICK_FLG. The bill builds the statement with flag Y in
     * the background, and completeModifyUOM_QTY_PICK_FLG is called only after status S, so start
     * and complete run as a pair for one request.
     */
    private class ModifyUOM_QTY_PICK_FLGAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final BigDecimal qty;

        private ModifyUOM_QTY_PICK_FLGAsyncTask(BigDecimal qty) {
            this.qty = qty;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "execute";
                // The statement is built by the bill on the background thread and wrapped with the
                // charset under data.
                String sql = bill.startModifyUOM_QTY_PICK_FLG("Y", qty);
                JSONObject jsonParam = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("charset", epbApplication.charset);
                data.put("sql", sql);
                jsonParam.put("data", data);

                String responseText = HttpClient.invoke(url, jsonParam.toString());
                if (responseText == null || "".equals(responseText)) {
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = "F";
                    returnObject.message =
                            getString(R.string.string_message_no_return_network);
                    return returnObject;
                }
                JSONObject resJSONObject =
                        new JSONObject(responseText);
                String status = EpbFunction.getString(resJSONObject.getString("status"));
                String message = EpbFunction.getString(resJSONObject.getString("message"));

                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = status;
                returnObject.message = message;
                returnObject.object = resJSONObject;
                return returnObject;
            } catch (Throwable e) {
                String exceptionMsg = e.getMessage();
                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = "F";
                returnObject.message = exceptionMsg;
                return returnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(final EpbReturnObject returnObject) {
            EditText txtInput = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                txtInput =
                        (EditText) getActivity().findViewById(R.id.txtInput);
                EditText txtUOM_QTY =
                        (EditText) getActivity().findViewById(R.id.txtUOM_QTY);
                final EditText ftxtInput = txtInput;
                if (!"S".equals(returnObject.status)) {
                    String strInformation = getString(R.string.string_information);
                    String strMessage = returnObject.message;
                    String strOk = getString(R.string.string_ok);
                    new AlertDialog.Builder(getActivity())
                            .setTitle(strInformation)
                            .setMessage(strMessage)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(strOk, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .create()
                            .show();
                    ControlUtil.editTextGetFocus(ftxtInput);
                } else {
                    // The complete call reports whether the bill accepted the pending change;
                    // false shows the save-failure dialog without a redraw.
                    boolean isSuccess = bill.completeModifyUOM_QTY_PICK_FLG();
                    if (isSuccess) {
                        showInfo(null);
                        ftxtInput.setText("");
                        ControlUtil.editTextGetFocus(ftxtInput);
                    } else {
                        String strInformation = getString(R.string.string_information);
                        String strMessage = getString(R.string.string_message_save_failure);
                        String strOk = getString(R.string.string_ok);
                        new AlertDialog.Builder(getActivity())
                                .setTitle(strInformation)
                                .setMessage(strMessage)
                                .setIcon(R.drawable.info)
                                .setPositiveButton(strOk, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                })
                                .create()
                                .show();
                        ControlUtil.editTextGetFocus(ftxtInput);
                    }
                }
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
     * Sends the typed unit quantity from modifyUOM_QTY through the same bill start and complete
     * calls and endpoint as the pick-flag task; after a failure focus goes back to the quantity
     * box, and after success to the scan box, which keeps its text.
     */
    private class ModifyUOM_QTYAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final BigDecimal qty;

        private ModifyUOM_QTYAsyncTask(BigDecimal qty) {
            this.qty = qty;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "execute";
                String sql = bill.startModifyUOM_QTY_PICK_FLG("Y", qty);
                JSONObject jsonParam = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("charset", epbApplication.charset);
                data.put("sql", sql);
                jsonParam.put("data", data);

                String responseText = HttpClient.invoke(url, jsonParam.toString());
                if (responseText == null || "".equals(responseText)) {
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = "F";
                    returnObject.message =
                            getString(R.string.string_message_no_return_network);
                    return returnObject;
                }
                JSONObject resJSONObject =
                        new JSONObject(responseText);
                String status = EpbFunction.getString(resJSONObject.getString("status"));
                String message = EpbFunction.getString(resJSONObject.getString("message"));

                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = status;
                returnObject.message = message;
                returnObject.object = resJSONObject;
                return returnObject;
            } catch (Throwable e) {
                String exceptionMsg = e.getMessage();
                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = "F";
                returnObject.message = exceptionMsg;
                return returnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(final EpbReturnObject returnObject) {
            EditText txtUOM_QTY = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                EditText txtInput =
                        (EditText) getActivity().findViewById(R.id.txtInput);
                txtUOM_QTY =
                        (EditText) getActivity().findViewById(R.id.txtUOM_QTY);
                if (!"S".equals(returnObject.status)) {
                    Toast.makeText(getActivity(), returnObject.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtUOM_QTY);
                } else {
                    boolean isSuccess = bill.completeModifyUOM_QTY_PICK_FLG();
                    if (isSuccess) {
                        showInfo(null);
                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        String strMessage_Save_Failure =
                                getString(R.string.string_message_save_failure);
                        Toast.makeText(getActivity(), strMessage_Save_Failure, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtUOM_QTY);
                    }
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                if (txtUOM_QTY != null) {
                    ControlUtil.editTextGetFocus(txtUOM_QTY);
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Sends the change quantity through startModifyCHANGE_QTY_PICK_FLG with flag Y, and on S lets
     * completeModifyCHANGE_QTY_PICK_FLG apply it before the redraw.
     */
    private class ModifyCHANGE_QTYAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final BigDecimal qty;

        private ModifyCHANGE_QTYAsyncTask(BigDecimal qty) {
            this.qty = qty;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "execute";
                String sql = bill.startModifyCHANGE_QTY_PICK_FLG("Y", qty);
                JSONObject jsonParam = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("charset", epbApplication.charset);
                data.put("sql", sql);
                jsonParam.put("data", data);

                String responseText = HttpClient.invoke(url, jsonParam.toString());
                if (responseText == null || "".equals(responseText)) {
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = "F";
                    returnObject.message =
                            getString(R.string.string_message_no_return_network);
                    return returnObject;
                }
                JSONObject resJSONObject =
                        new JSONObject(responseText);
                String status = EpbFunction.getString(resJSONObject.getString("status"));
                String message = EpbFunction.getString(resJSONObject.getString("message"));

                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = status;
                returnObject.message = message;
                returnObject.object = resJSONObject;
                return returnObject;
            } catch (Throwable e) {
                String exceptionMsg = e.getMessage();
                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = "F";
                returnObject.message = exceptionMsg;
                return returnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(final EpbReturnObject returnObject) {
            EditText txtCHANGE_QTY = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                EditText txtInput =
                        (EditText) getActivity().findViewById(R.id.txtInput);
                txtCHANGE_QTY =
                        (EditText) getActivity().findViewById(R.id.txtCHANGE_QTY);
                // A failed save keeps focus on the change quantity box so another figure can be
                // tried.
                if (!"S".equals(returnObject.status)) {
                    Toast.makeText(getActivity(), returnObject.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtCHANGE_QTY);
                } else {
                    boolean isSuccess = bill.completeModifyCHANGE_QTY_PICK_FLG();
                    if (isSuccess) {
                        showInfo(null);
                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        String strMessage_Save_Failure =
                                getString(R.string.string_message_save_failure);
                        Toast.makeText(getActivity(), strMessage_Save_Failure, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtCHANGE_QTY);
                    }
                }
            } catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                if (txtCHANGE_QTY != null) {
                    ControlUtil.editTextGetFocus(txtCHANGE_QTY);
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Turns the checkbox state into Y or N in the constructor and sends it for the line on screen.
     */
    private class ModifyPICK_FLGAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sPICK_FLG;

        private ModifyPICK_FLGAsyncTask(boolean bPICK_FLG) {
            if (bPICK_FLG) {
                sPICK_FLG = "Y";
            } else {
                sPICK_FLG = "N";
            }
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "execute";
                String sql = bill.startModifyPICK_FLG(bill.m_Line, sPICK_FLG);
                JSONObject jsonParam = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("charset", epbApplication.charset);
                data.put("sql", sql);
                jsonParam.put("data", data);

                String responseText = HttpClient.invoke(url, jsonParam.toString());
                if (responseText == null || "".equals(responseText)) {
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = "F";
                    returnObject.message =
                            getString(R.string.string_message_no_return_network);
                    return returnObject;
                }
                JSONObject resJSONObject =
                        new JSONObject(responseText);
                String status = EpbFunction.getString(resJSONObject.getString("status"));
                String message = EpbFunction.getString(resJSONObject.getString("message"));

                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = status;
                returnObject.message = message;
                returnObject.object = resJSONObject;
                return returnObject;
            } catch (Throwable e) {
                String exceptionMsg = e.getMessage();
                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = "F";
                returnObject.message = exceptionMsg;
                return returnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(final EpbReturnObject returnObject) {
            try {
                EditText txtInput = null;
                try {
                    ProgressDialogUtil.dismissProgressDialog();
                    txtInput =
                            (EditText) getActivity().findViewById(R.id.txtInput);
                    EditText txtUOM_QTY = (EditText) getActivity().findViewById(R.id.txtUOM_QTY);
                    if (!"S".equals(returnObject.status)) {
                        Toast.makeText(getActivity(), returnObject.message, Toast.LENGTH_LONG).show();
                        // The checkbox already shows the user's new state; redrawing from the
                        // unchanged line puts it back to the stored flag when the server refuses.
                        showInfo(null);
                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        // The redraw runs whether or not the bill accepts the change, so the
                        // checkbox and background always follow the stored flag.
                        boolean isSuccess = bill.completeModifyPICK_FLG(bill.m_Line);
                        showInfo(null);
                        if (isSuccess) {
                            txtInput.setText("");
                            ControlUtil.editTextGetFocus(txtInput);
                        } else {
                            String strMessage_Save_Failure =
                                    getString(R.string.string_message_save_failure);
                            Toast.makeText(getActivity(), strMessage_Save_Failure, Toast.LENGTH_LONG).show();
                            ControlUtil.editTextGetFocus(txtInput);
                        }
                    }
                } catch (Exception ex) {
                    ProgressDialogUtil.dismissProgressDialog();
                    Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                    if (txtInput != null) {
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Writes the project ID and name into the line's STORE fields through startModifySTORE, then
     * completeModifySTORE after status S.
     */
    private class ModifyProjAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String PROJ_ID;
        private final String PROJ_NAME;

        private ModifyProjAsyncTask(String PROJ_ID, String PROJ_NAME) {
            this.PROJ_ID = PROJ_ID;
            this.PROJ_NAME = PROJ_NAME;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "execute";
                String sql = bill.startModifySTORE(PROJ_ID, PROJ_NAME);
                JSONObject jsonParam = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("charset", epbApplication.charset);
                data.put("sql", sql);
                jsonParam.put("data", data);

                String responseText = HttpClient.invoke(url, jsonParam.toString());
                if (responseText == null || "".equals(responseText)) {
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = "F";
                    returnObject.message =
                            getString(R.string.string_message_no_return_network);
                    return returnObject;
                }
                JSONObject resJSONObject =
                        new JSONObject(responseText);
                String status = EpbFunction.getString(resJSONObject.getString("status"));
                String message = EpbFunction.getString(resJSONObject.getString("message"));

                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = status;
                returnObject.message = message;
                returnObject.object = resJSONObject;
                return returnObject;
            } catch (Throwable e) {
                String exceptionMsg = e.getMessage();
                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = "F";
                returnObject.message = exceptionMsg;
                return returnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(final EpbReturnObject returnObject) {
            try {
                EditText txtREMARK = null;
                try {
                    ProgressDialogUtil.dismissProgressDialog();
                    txtREMARK =
                            (EditText) getActivity().findViewById(R.id.txtREMARK);
                    // After a failure focus goes to the remark box, not to the project box.
                    if (!"S".equals(returnObject.status)) {
                        Toast.makeText(getActivity(), returnObject.message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtREMARK);
                    } else {
                        boolean isSuccess = bill.completeModifySTORE();
                        if (isSuccess) {
                            showInfo(null);
                            EditText txtInput =
                                    (EditText) getActivity().findViewById(R.id.txtInput);
                            ControlUtil.editTextGetFocus(txtInput);
                        } else {
                            String strMessage_Save_Failure =
                                    getString(R.string.string_message_save_failure);
                            Toast.makeText(getActivity(), strMessage_Save_Failure, Toast.LENGTH_LONG).show();
                            ControlUtil.editTextGetFocus(txtREMARK);
                        }
                    }
                } catch (Exception ex) {
                    ProgressDialogUtil.dismissProgressDialog();
                    Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                    if (txtREMARK != null) {
                        ControlUtil.editTextGetFocus(txtREMARK);
                    }
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Sends the date string picked in warranty(); completeModifyLINE_BATCH_ID1 receives the same
     * string, so the line stores exactly what was sent.
     */
    private class ModifyBATCH_ID1AsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sBATCH_ID1;

        private ModifyBATCH_ID1AsyncTask(String sBATCH_ID1) {
            this.sBATCH_ID1 = sBATCH_ID1;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "execute";
                String sql = bill.startModifyLINE_BATCH_ID1(sBATCH_ID1);
                JSONObject jsonParam = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("charset", epbApplication.charset);
                data.put("sql", sql);
                jsonParam.put("data", data);

                String responseText = HttpClient.invoke(url, jsonParam.toString());
                if (responseText == null || "".equals(responseText)) {
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = "F";
                    returnObject.message =
                            getString(R.string.string_message_no_return_network);
                    return returnObject;
                }
                JSONObject resJSONObject =
                        new JSONObject(responseText);
                String status = EpbFunction.getString(resJSONObject.getString("status"));
                String message = EpbFunction.getString(resJSONObject.getString("message"));

                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = status;
                returnObject.message = message;
                returnObject.object = resJSONObject;
                return returnObject;
            } catch (Throwable e) {
                String exceptionMsg = e.getMessage();
                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = "F";
                returnObject.message = exceptionMsg;
                return returnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(final EpbReturnObject returnObject) {
            try {
                EditText txtInput = null;
                try {
                    ProgressDialogUtil.dismissProgressDialog();
                    txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                    if (!"S".equals(returnObject.status)) {
                        Toast.makeText(getActivity(), returnObject.message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        boolean isSuccess = bill.completeModifyLINE_BATCH_ID1(sBATCH_ID1);
                        if (isSuccess) {
                            showInfo(null);
                            ControlUtil.editTextGetFocus(txtInput);
                        } else {
                            String strMessage_Save_Failure =
                                    getString(R.string.string_message_save_failure);
                            Toast.makeText(getActivity(), strMessage_Save_Failure, Toast.LENGTH_LONG).show();
                            ControlUtil.editTextGetFocus(txtInput);
                        }
                    }
                } catch (Exception ex) {
                    ProgressDialogUtil.dismissProgressDialog();
                    Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                    if (txtInput != null) {
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Saves the remark text; after success focus goes to the scan box, after a failure it stays on
     * the remark box.
     */
    private class ModifyRemarkAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String remark;

        private ModifyRemarkAsyncTask(String remark) {
            this.remark = remark;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String url = epbApplication.m_epbSetting.m_url + "execute";
                String sql = bill.startModifyREMARK(remark);
                JSONObject jsonParam = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("charset", epbApplication.charset);
                data.put("sql", sql);
                jsonParam.put("data", data);

                String responseText = HttpClient.invoke(url, jsonParam.toString());
                if (responseText == null || "".equals(responseText)) {
                    EpbReturnObject returnObject = new EpbReturnObject();
                    returnObject.status = "F";
                    returnObject.message =
                            getString(R.string.string_message_no_return_network);
                    return returnObject;
                }
                JSONObject resJSONObject =
                        new JSONObject(responseText);
                String status = EpbFunction.getString(resJSONObject.getString("status"));
                String message = EpbFunction.getString(resJSONObject.getString("message"));

                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = status;
                returnObject.message = message;
                returnObject.object = resJSONObject;
                return returnObject;
            } catch (Throwable e) {
                String exceptionMsg = e.getMessage();
                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = "F";
                returnObject.message = exceptionMsg;
                return returnObject;
            }
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(final EpbReturnObject returnObject) {
            try {
                EditText txtREMARK = null;
                try {
                    ProgressDialogUtil.dismissProgressDialog();
                    txtREMARK =
                            (EditText) getActivity().findViewById(R.id.txtREMARK);
                    if (!"S".equals(returnObject.status)) {
                        Toast.makeText(getActivity(), returnObject.message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtREMARK);
                    } else {
                        boolean isSuccess = bill.completeModifyREMARK();
                        if (isSuccess) {
                            showInfo(null);
                            EditText txtInput =
                                    (EditText) getActivity().findViewById(R.id.txtInput);
                            ControlUtil.editTextGetFocus(txtInput);
                        } else {
                            String strMessage_Save_Failure =
                                    getString(R.string.string_message_save_failure);
                            Toast.makeText(getActivity(), strMessage_Save_Failure, Toast.LENGTH_LONG).show();
                            ControlUtil.editTextGetFocus(txtREMARK);
                        }
                    }
                } catch (Exception ex) {
                    ProgressDialogUtil.dismissProgressDialog();
                    Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                    if (txtREMARK != null) {
                        ControlUtil.editTextGetFocus(txtREMARK);
                    }
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    private void setEnablement(boolean enable) {
    }

    /**
     * Implemented by the host activity, which onAttach enforces; onButtonPressed is what calls it.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
