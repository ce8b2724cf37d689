/*
 * Drives the edit screen for one HH7_MAS bill. A code scanned into txtInput is matched to a line,
 * and the current line's pack quantity, change quantity, pick flag, project, warranty date, remark
 * and photos can then be changed. Every change takes the same path: check the typed value against
 * the bill's current line, then run an AsyncTask that posts bill-built SQL or parameters as JSON
 * to the server. When the server answers status S, the task calls the bill's matching complete
 * method and redraws the screen with showInfo. The current line, bill.m_Line, is the state all
 * handlers share. The navigation buttons move it, and Complete and Undo act on the whole bill.
 */
package com.bririren.epb_handheld.invtrnrsj;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.bririren.epb_handheld.login.LoginEmpFragment;
import com.bririren.epb_handheld.login.LoginEmpInterface;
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
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link InvtrnrsjEditFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link InvtrnrsjEditFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class InvtrnrsjEditFragment extends Fragment implements View.OnClickListener, LoginEmpInterface, LovInterface {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Bundle key for the bill. onSaveInstanceState writes the bill under this key and onCreate
     * reads it back when the fragment is recreated.
     */
    private static final String KEY_BILL = "BILL";

    private String mParam1;
    private String mParam2;

    /**
     * Host callback. It is set in onAttach and cleared in onDetach, so onButtonPressed forwards
     * only while the fragment is attached.
     */
    private OnFragmentInteractionListener mListener;

    private EpbApplication epbApplication;
    /**
     * The bill being edited. Its m_Line_List holds every line and m_Line is the current line,
     * which showInfo, the validators and the async tasks all read. newInstance assigns it directly
     * instead of putting it in the arguments, so after recreation it is restored from the saved
     * state.
     */
    private HH7_MAS bill;
    /**
     * Enables the warranty-date path and the red warranty button in showInfo. It is stored in both
     * this field and the arguments Bundle, so it survives recreation.
     */
    private boolean bSHELFLIFE = false;
    /**
     * The three photo fields are set in photoTake and read back in onActivityResult when the
     * camera returns. They must keep their values between those two calls, so the compression and
     * upload act on the file the camera actually wrote.
     */
    private String photoPath;
    private String photoPathFileName;
    private String photoFileName;

    public InvtrnrsjEditFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     */
    @SuppressWarnings("SameParameterValue")
    public static InvtrnrsjEditFragment newInstance(EpbApplication epbApplication, HH7_MAS bill, boolean bSHELFLIFE) {
        InvtrnrsjEditFragment fragment = new InvtrnrsjEditFragment();
        Bundle args = new Bundle();
        // Only the shelf-life flag goes into the arguments Bundle. The application and the bill
        // are assigned straight to fields, so when the system recreates the fragment without
        // newInstance, onCreate has to recover them from elsewhere: the bill from the saved state
        // and the application from the activity.
        args.putBoolean("SHELFLIFE", bSHELFLIFE);
        fragment.setArguments(args);

        fragment.epbApplication = epbApplication;
        fragment.bill = bill;
        fragment.bSHELFLIFE = bSHELFLIFE;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-null state means the fragment was recreated and newInstance did not run, so the
        // bill comes back from the Serializable written by onSaveInstanceState. On first creation
        // the bundle is null and the bill set by newInstance is kept.
        if (savedInstanceState != null) {
            bill = (HH7_MAS) (savedInstanceState.getSerializable(KEY_BILL));
        }
        // After recreation the application reference is lost, because it never went into a Bundle,
        // so it is fetched again from the hosting activity. Every async task later reads its
        // server URL, charset and user from this object.
        if (epbApplication == null) {
            epbApplication = (EpbApplication) getActivity().getApplication();
        }
        // The current field value is only the default here. The argument wins whenever it is
        // present, and on first creation both sources carry the same value that newInstance
        // received.
        bSHELFLIFE = getArguments().getBoolean("SHELFLIFE", bSHELFLIFE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.invtrnrsj_fragment_edit, container, false);

        // txtInput is the scan field. Selecting all text on focus lets a new scan replace the
        // previous code instead of being appended to it, and the field gets focus at once so the
        // first scan lands there.
        final EditText txtInput = (EditText) view.findViewById(R.id.txtInput);
        txtInput.setSelectAllOnFocus(true);
        ControlUtil.editTextGetFocus(txtInput);

        txtInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Triggers the lookup on the soft keyboard's Send or Done action, or on a hardware
                // Enter key release. Checking ACTION_UP makes one Enter press count once rather
                // than on both down and up, and returning true consumes the event so the field
                // keeps its text for findPLU to read.
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {
                    findPLU();
                    return true;
                }
                return false;
            }
        });

        // The key listener covers devices that deliver Enter as a raw key event rather than as an
        // editor action. Only the key release starts findPLU, and other keys are passed on
        // unhandled.
        txtInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // enter
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    findPLU();
                    return true;
                }
                return false;
            }
        });

        // The stock id, model and name fields are display-only. showInfo fills them from the
        // current line, and the user cannot edit them.
        ControlUtil.setEditTextEnable((EditText) view.findViewById(R.id.txtSTK_ID), false);
        ControlUtil.setEditTextEnable((EditText) view.findViewById(R.id.txtMODEL), false);
        EditText nameEditText = (EditText) view.findViewById(R.id.txtNAME);
        ControlUtil.setEditTextEnable(nameEditText, false);
        nameEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });


        // Enter on the pack-quantity field hands the typed value to modifyUOM_QTY. That method
        // checks it for blank, unparseable, unchanged and over-limit values before any request is
        // sent to the server.
        final EditText txtUOM_QTY = (EditText) view.findViewById(R.id.txtUOM_QTY);
        txtUOM_QTY.setSelectAllOnFocus(true);
        txtUOM_QTY.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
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
                // enter
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    modifyUOM_QTY();
                    return true;
                }
                return false;
            }
        });

        // Enter on the change-quantity field goes through modifyCHANGE_QTY. It uses the same
        // checks as the pack quantity, but its limit adds the typed value to packs times ratio.
        final EditText txtCHANGE_QTY = (EditText) view.findViewById(R.id.txtCHANGE_QTY);
        txtCHANGE_QTY.setSelectAllOnFocus(true);
        txtCHANGE_QTY.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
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
                // enter
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    modifyCHANGE_QTY();
                    return true;
                }
                return false;
            }
        });

        // Unit, stock quantity, unit id and source quantity are display-only values that showInfo
        // writes after each redraw.
        ControlUtil.setEditTextEnable((EditText) view.findViewById(R.id.txtUOM), false);
        ControlUtil.setEditTextEnable((EditText) view.findViewById(R.id.txtSTK_QTY), false);
        ControlUtil.setEditTextEnable((EditText) view.findViewById(R.id.txtUOM_ID), false);
        ControlUtil.setEditTextEnable((EditText) view.findViewById(R.id.txtSRC_STK_QTY), false);

        // txtPROJ_ID accepts typed input, while txtPROJ_NAME is read-only. The name is filled
        // either by a saved lookup through showInfo or by a pick from the project list, and an
        // empty name marks the typed id as not yet confirmed.
        final EditText txtPROJ_ID = (EditText) view.findViewById(R.id.txtPROJ_ID);
        txtPROJ_ID.setSelectAllOnFocus(true);
        final EditText txtPROJ_NAME = (EditText) view.findViewById(R.id.txtPROJ_NAME);
        ControlUtil.setEditTextEnable(txtPROJ_NAME, false);
        // Select PROJ_ID
        txtPROJ_ID.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {
                    // The server lookup runs only when the name is empty and the id is not. The
                    // text watcher below clears the name after any typed change, so a name that is
                    // still present means the shown id is already saved and nothing needs to be
                    // looked up.
                    String s = txtPROJ_ID.getText().toString().trim();
                    if ("".equals(txtPROJ_NAME.getText().toString()) && !"".equals(s)) {
                        findProjName(s);
                    }
                    return true;
                }
                return false;
            }
        });

        // Select PROJ_ID
        txtPROJ_ID.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // enter
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    String s = txtPROJ_ID.getText().toString().trim();
                    if ("".equals(txtPROJ_NAME.getText().toString()) && !"".equals(s)) {
                        findProjName(s);
                    }
                    return true;
                }
                return false;
            }
        });

        // Input(No Select) PROJ_ID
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

        // Input(No Select) PROJ_ID
        txtPROJ_ID.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String s = txtPROJ_ID.getText().toString().trim();
                    if ("".equals(txtPROJ_NAME.getText().toString()) && !"".equals(s)) {
                        findProjName(s);
                    }
                }
            }
        });

        // The project button opens the list-of-values picker from onClick. Its pick returns
        // through onLovComplete and is saved with modifyPROJ.
        Button btnPROJ = (Button) view.findViewById(R.id.btnPROJ);
        btnPROJ.setOnClickListener(this);


        // Take photo and show photos. Taking needs a current line, and showing needs at least one
        // attachment on that line.
        Button btnPhoto = (Button) view.findViewById(R.id.btnPhoto);
        btnPhoto.setOnClickListener(this);
        Button btnPhotoShow = (Button) view.findViewById(R.id.btnPhotoShow);
        btnPhotoShow.setOnClickListener(this);


        ControlUtil.setEditTextEnable((EditText) view.findViewById(R.id.txtWARRANTY), false);
        EditText txtREMARK = (EditText) view.findViewById(R.id.txtREMARK);
        // The remark field is set up as disabled here through ControlUtil, yet it keeps the Enter
        // handlers below, which save any remark text through modifyREMARK.
        ControlUtil.setEditTextEnable(txtREMARK, false);
        txtREMARK.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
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
                // enter
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    modifyREMARK();
                    return true;
                }
                return false;
            }
        });

        ControlUtil.setEditTextEnable((EditText) view.findViewById(R.id.txtPOSITION), false);


        // The navigation buttons move the bill's current line and redraw the screen from it.
        Button btnFirst = (Button) view.findViewById(R.id.btnFirst);
        btnFirst.setOnClickListener(this);
        Button btnPrevious = (Button) view.findViewById(R.id.btnPrevious);
        btnPrevious.setOnClickListener(this);
        Button btnNext = (Button) view.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(this);
        Button btnLast = (Button) view.findViewById(R.id.btnLast);
        btnLast.setOnClickListener(this);

        // Complete, undo, detail and back all act on the whole bill rather than on the current
        // line, and complete and undo each ask for confirmation first.
        Button btnComplete = (Button) view.findViewById(R.id.btnComplete);
        btnComplete.setOnClickListener(this);
        Button btnUndo = (Button) view.findViewById(R.id.btnUndo);
        btnUndo.setOnClickListener(this);
        Button btnDetail = (Button) view.findViewById(R.id.btnDetail);
        btnDetail.setOnClickListener(this);
        Button btnBack = (Button) view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);


        Button btnWARRANTY = (Button) view.findViewById(R.id.btnWARRANTY);
        btnWARRANTY.setOnClickListener(this);


        // The pick checkbox is clickable only when the application setting m_epbSetting.pickFlg is
        // true. Its clicks go through onClick to modifyPICK_FLG with the checkbox's new state.
        CheckBox chkPICK_FLG = (CheckBox) view.findViewById(R.id.chkPICK_FLG);
        chkPICK_FLG.setOnClickListener(this);
        chkPICK_FLG.setEnabled(epbApplication.m_epbSetting.pickFlg);

        // The inflated view is passed in because it is not yet attached to the activity, so
        // getActivity().findViewById would not find its widgets. showInfo searches the given view
        // instead.
        showInfo(view);

        return view;
    }

    /**
     * Cancels any earlier project lookup still running, so only the newest id's reply reaches
     * onPostExecute. That reply then saves the id and its name through modifyPROJ.
     */
    private void findProjName(String s) {
        if (findProjAsyncTask != null) {
            findProjAsyncTask.cancel(true);
        }
        findProjAsyncTask = new FindAsyncTask(s, "PROJ");
        findProjAsyncTask.execute();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the whole bill, including its current line and attachment lists, so onCreate can
        // restore the same position after recreation.
        outState.putSerializable(KEY_BILL, bill);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener. Any other context makes
        // the attach fail at once with a RuntimeException naming that context.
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
        // Dispatches on the view id. Every button and the pick checkbox registered this fragment
        // as their click listener in onCreateView, so each id here maps to exactly one action.
        int id = v.getId();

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
        } else if (id == R.id.chkPICK_FLG) {
            // By the time onClick runs, the checkbox has already toggled, so isChecked is the
            // state the user is asking for. modifyPICK_FLG compares that state with the line's
            // stored flag and sends nothing if they already agree.
            CheckBox chkPICK_FLG = (CheckBox) getActivity().findViewById(R.id.chkPICK_FLG);
            modifyPICK_FLG(chkPICK_FLG.isChecked());
        } else if (id == R.id.btnComplete) {
            complete();
        } else if (id == R.id.btnUndo) {
            undo();
        } else if (id == R.id.btnDetail) {
            detail();
        } else if (id == R.id.btnPROJ) {
            // Opens the shared list-of-values fragment for type PROJ in place of this one, on the
            // back stack. The chosen id and name come back through onLovComplete.
            LovFragment fragment = LovFragment.newInstance(this, epbApplication, "PROJ", "PROJ", "");
            FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            transaction.replace(R.id.invtrnrsjActivityRelativeLayout, fragment, "lovFragment");
            transaction.addToBackStack(null);
            transaction.commit();
        } else if (id == R.id.btnPhoto) {
            // A photo needs a current line, because its file name and the upload both use
            // m_Line.sREC_KEY. Without a bill or line the tap does nothing.
            if (null == bill || null == bill.m_Line) {
                return;
            }
            photoTake();
        } else if (id == R.id.btnPhotoShow) {
            photoShow();
        } else if (id == R.id.btnWARRANTY) {
            warranty();
        }
    }

    private void photoTake() {
        try {
            // The photo is written at the root of external storage. Its name is the current line's
            // record key, a dash, the current time in milliseconds and .jpg, so repeated shots of
            // one line do not collide: for key K1 at time 123 the file is K1-123.jpg.
            photoPath = Environment.getExternalStorageDirectory().getPath();
            photoFileName = bill.m_Line.sREC_KEY + "-" + System.currentTimeMillis() + ".jpg";
            photoPathFileName = photoPath + File.separator + photoFileName;

            File outImage = new File(photoPath, photoFileName);

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                Uri contentUri = FileProvider.getUriForFile(getActivity(), "com.hansion.chosehead", outImage);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);// 传递路径
            } else {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outImage));// 传递路径
            }
            // The camera writes the image straight into the target file. onActivityResult later
            // reads it back through photoPathFileName, so taking a second photo before the result
            // arrives would redirect the upload to the new file.
            startActivityForResult(intent, PhotoUtil.CAMERA_REQUEST_CODE);// 回调获取到intent
        } catch (Exception e) {
            // Any failure, such as no camera app or a FileProvider error, shows its message and
            // takes focus off the scan field. No upload is started.
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
            ControlUtil.editTextLostFocus(txtInput);
        }
    }

    private void photoShow() {
        // The viewer fragment opens only when the current line has at least one attachment.
        // Otherwise a short fixed toast appears and the screen stays as it is.
        if (bill != null && bill.m_Line != null && bill.m_Line.m_Line_Attach_List.size() > 0) {
            InvtrnrsjPhotoFragment fragment = InvtrnrsjPhotoFragment.newInstance(epbApplication, bill);
            FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            transaction.replace(R.id.invtrnrsjActivityRelativeLayout, fragment, "photoFragment");
            transaction.addToBackStack(null);
            transaction.commit();
        } else {
            Toast.makeText(getActivity(), "无照片", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a camera result reported as OK continues. A cancelled capture or any other request
        // code is ignored, so a discarded photo is never compressed or uploaded.
        if (requestCode == PhotoUtil.CAMERA_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            try {
                // The captured image is shrunk with compressBySize using 480 and 800 and saved
                // back over the same path. The upload below therefore sends the reduced file
                // rather than the camera original.
                PhotoUtil.saveFile(PhotoUtil.compressBySize(photoPathFileName, 480, 800), photoPathFileName);

                // A previous upload still running is cancelled before a new task is built for this
                // file and the same bill.
                if (uploadFileAsyncTask != null) {
                    uploadFileAsyncTask.cancel(true);
                }

                final File file = new File(photoPathFileName);
                uploadFileAsyncTask = new UploadFileAsyncTask(bill, file);
                uploadFileAsyncTask.execute();
            } catch (Exception e) {
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                ControlUtil.editTextLostFocus(txtInput);
            }
        }
    }

    /**
     * Leaving asks for confirmation. Yes pops this fragment off the back stack, and No dismisses
     * the dialog and returns focus to the scan field.
     */
    private void back() {
        final EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

        String title = getString(R.string.string_information);
        String message = getString(R.string.string_message_back);
        String okString = getString(R.string.string_yes);
        String cancelString = getString(R.string.string_no);

        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setIcon(R.drawable.question)
                .setPositiveButton(okString,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                getActivity().getFragmentManager().popBackStack();
                            }
                        }
                )
                .setNegativeButton(cancelString,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                dialog.dismiss();
                                ControlUtil.editTextGetFocus(txtInput);
                            }
                        }
                )
                .create();
        alertDialog.show();
    }

    /**
     * first, previous, next and last each move the bill's current line with the matching
     * fDetail_GetDtl method, redraw with showInfo(null) and refocus the scan field. With no bill,
     * the line does not move but focus still returns.
     */
    private void first() {
        EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

        if (bill != null) {
            bill.fDetail_GetDtl_First();
            showInfo(null);
        }

        ControlUtil.editTextGetFocus(txtInput);
    }

    private void previous() {
        EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

        if (bill != null) {
            bill.fDetail_GetDtl_Previous();
            showInfo(null);
        }

        ControlUtil.editTextGetFocus(txtInput);
    }

    private void next() {
        EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

        if (bill != null) {
            bill.fDetail_GetDtl_Next();
            showInfo(null);
        }

        ControlUtil.editTextGetFocus(txtInput);
    }

    private void last() {
        EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

        if (bill != null) {
            bill.fDetail_GetDtl_Last();
            showInfo(null);
        }

        ControlUtil.editTextGetFocus(txtInput);
    }


    /**
     * Opens the detail fragment in place of this one on the back stack, passing the same bill
     * reference and the same application object.
     */
    private void detail() {
        InvtrnrsjDetailFragment fragment = InvtrnrsjDetailFragment.newInstance(epbApplication, bill);
        FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.invtrnrsjActivityRelativeLayout, fragment, "detailFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Redraws every field from the bill's current line. With a view it searches that view, which
     * is used while the view is being built in onCreateView. With null it searches the activity,
     * which works only once this fragment's view is attached.
     */
    private void showInfo(View view) {
        TextView lblSRC_DOC_ID;
        TextView lblQTYINFO;
        TextView lblINDEX;
        EditText txtSTK_ID;
        EditText txtMODEL;
        EditText txtNAME;
        EditText txtUOM_QTY;
        EditText txtCHANGE_QTY;
        EditText txtUOM;
        EditText txtSTK_QTY;
        EditText txtSRC_STK_QTY;
        EditText txtUOM_ID;
        EditText txtPROJ_ID;
        EditText txtPROJ_NAME;
        EditText txtWARRANTY;
        EditText txtREMARK;
        EditText txtPOSITION;
        CheckBox chkPICK_FLG;
        Button btnPhotoShow;
        Button btnWARRANTY;

        if (view != null) {
            lblSRC_DOC_ID = (TextView) view.findViewById(R.id.lblSRC_DOC_ID);
            lblQTYINFO = (TextView) view.findViewById(R.id.lblQTYINFO);
            lblINDEX = (TextView) view.findViewById(R.id.lblINDEX);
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
            lblQTYINFO = (TextView) getActivity().findViewById(R.id.lblQTYINFO);
            lblINDEX = (TextView) getActivity().findViewById(R.id.lblINDEX);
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


        // Every field is blanked first, the warranty button is reset to blue and the photo button
        // is disabled. A null bill or a null current line then leaves an empty screen instead of
        // values left over from the previous line.
        lblSRC_DOC_ID.setText("");
        lblQTYINFO.setText("");
        lblINDEX.setText("");
        txtSTK_ID.setText("");
        txtMODEL.setText("");
        txtNAME.setText("");
        txtUOM_QTY.setText("");
        txtCHANGE_QTY.setText("");
        txtUOM.setText("");
        txtSTK_QTY.setText("");
        txtSRC_STK_QTY.setText("");
        txtUOM_ID.setText("");
        txtPROJ_ID.setText("");
        txtPROJ_NAME.setText("");
        txtWARRANTY.setText("");
        btnWARRANTY.setBackgroundColor(Color.BLUE);
        txtREMARK.setText("");
        txtPOSITION.setText("");
        chkPICK_FLG.setChecked(false);
        btnPhotoShow.setEnabled(false);
        // Text updates are posted to each view's message queue rather than set directly. Posted
        // runnables run on the main thread in posting order, after the clearing above, and they
        // read bill.m_Line when they run, not when they were posted.
        final Button btnPhotoShow2 = btnPhotoShow;
        btnPhotoShow2.post(new Runnable() {
            @Override
            public void run() {
                btnPhotoShow2.setText("0");
            }
        });

        if (bill != null) {
            // The label prefers sREF2 as the document reference and falls back to sSRC_DOC_ID only
            // when sREF2 is null or empty.
            if (bill.sREF2 == null || "".equals(bill.sREF2)) {
                lblSRC_DOC_ID.setText(bill.sSRC_DOC_ID);
            } else {
                lblSRC_DOC_ID.setText(bill.sREF2);
            }
            // Shows the bill's picked total over its source total, for example 7/12 when seven of
            // twelve units are picked.
            lblQTYINFO.setText(bill.dPICK_STK_QTY_TOTAL + "/" + bill.dSRC_STK_QTY_TOTAL);
            // Position label: the current line's one-based index, the line count and the picked
            // item count in brackets. For the third of ten lines with four items picked it reads
            // 3/10 [4]. With no current line indexOf returns -1, so it reads 0/10.
            lblINDEX.setText((bill.m_Line_List.indexOf(bill.m_Line) + 1) + "/" + bill.m_Line_List.size() + " [" + bill.iPICK_ITEM_TOTAL + "]");
        }

        if (bill != null && bill.m_Line != null) {
            // This is the same condition warranty() checks before opening its date picker:
            // shelf-life mode on, line type S, and a default bin id that is neither empty nor "0".
            // Red means the warranty button will act for this line; otherwise it stays the blue
            // set above.
            if (bSHELFLIFE && "S".equals(bill.m_Line.sLINE_TYPE) && !"".equals(bill.m_Line.sDEF_BIN_ID) && !"0".equals(bill.m_Line.sDEF_BIN_ID)) {
                btnWARRANTY.setBackgroundColor(Color.RED);
            }

            final EditText txtSTK_ID2 = txtSTK_ID;
            txtSTK_ID2.post(new Runnable() {
                @Override
                public void run() {
                    txtSTK_ID2.setText(bill.m_Line.sSTK_ID);
                }
            });
            final EditText txtMODEL2 = txtMODEL;
            txtMODEL2.post(new Runnable() {
                @Override
                public void run() {
                    // Model and unit ratio share one field. A model M with ratio 12 reads M/12.
                    txtMODEL2.setText(bill.m_Line.sMODEL + "/" + bill.m_Line.dUOM_RATIO);
                }
            });
            final EditText txtNAME2 = txtNAME;
            txtNAME2.post(new Runnable() {
                @Override
                public void run() {
                    txtNAME2.setText(bill.m_Line.sNAME);
                }
            });
            final EditText txtUOM_QTY2 = txtUOM_QTY;
            txtUOM_QTY2.post(new Runnable() {
                @Override
                public void run() {
                    txtUOM_QTY2.setText(bill.m_Line.dUOM_QTY.toString());
                }
            });
            final EditText txtUOM2 = txtUOM;
            txtUOM2.post(new Runnable() {
                @Override
                public void run() {
                    // The unit field always shows the same fixed literal, whatever the line's unit
                    // id. The unit id is shown separately in txtUOM_ID.
                    txtUOM2.setText("件");
                }
            });
            final EditText txtCHANGE_QTY2 = txtCHANGE_QTY;
            txtCHANGE_QTY2.post(new Runnable() {
                @Override
                public void run() {
                    // The change quantity is displayed beside the pack count. The limit checks add
                    // it to pack count times unit ratio before comparing the total with the source
                    // quantity.
                    txtCHANGE_QTY2.setText(bill.m_Line.dCHANGE_QTY.toString());
                }
            });
            final EditText txtSTK_QTY2 = txtSTK_QTY;
            txtSTK_QTY2.post(new Runnable() {
                @Override
                public void run() {
                    txtSTK_QTY2.setText(bill.m_Line.dSTK_QTY.toString());
                }
            });
            final EditText txtSRC_STK_QTY2 = txtSRC_STK_QTY;
            txtSRC_STK_QTY2.post(new Runnable() {
                @Override
                public void run() {
                    txtSRC_STK_QTY2.setText(bill.m_Line.dSRC_STK_QTY.toString());
                }
            });
            final EditText txtUOM_ID2 = txtUOM_ID;
            txtUOM_ID2.post(new Runnable() {
                @Override
                public void run() {
                    txtUOM_ID2.setText(bill.m_Line.sUOM_ID);
                }
            });
            final EditText txtPROJ_ID2 = txtPROJ_ID;
            txtPROJ_ID2.post(new Runnable() {
                @Override
                public void run() {
                    // The project field shows the line's sSTORE_ID and sSTORE_NAME, because
                    // modifyPROJ saves a chosen project through startModifySTORE. The id is posted
                    // before the name, so the id field's watcher clears the name before the posted
                    // name is restored.
                    txtPROJ_ID2.setText(bill.m_Line.sSTORE_ID);
                }
            });
            final EditText txtPROJ_NAME2 = txtPROJ_NAME;
            txtPROJ_NAME2.post(new Runnable() {
                @Override
                public void run() {
                    txtPROJ_NAME2.setText(bill.m_Line.sSTORE_NAME);
                }
            });
            final EditText txtWARRANTY2 = txtWARRANTY;
            txtWARRANTY2.post(new Runnable() {
                @Override
                public void run() {
                    // The warranty field shows sBATCH_ID1, the date string saved by
                    // modifyBATCH_ID1.
                    txtWARRANTY2.setText(bill.m_Line.sBATCH_ID1);
                }
            });
            final EditText txtREMARK2 = txtREMARK;
            txtREMARK2.post(new Runnable() {
                @Override
                public void run() {
                    txtREMARK2.setText(bill.m_Line.sREMARK);
                }
            });
            final EditText txtPOSITION2 = txtPOSITION;
            txtPOSITION2.post(new Runnable() {
                @Override
                public void run() {
                    txtPOSITION2.setText(bill.m_Line.sPOSITION);
                }
            });

            // A picked line turns the background yellow when its stock quantity differs from its
            // source quantity (for example 5 of 6 picked) and green when the two match (6 of 6).
            // An unpicked line is white. The colour goes to the given view or, on later redraws,
            // to the fragment root found by id.
            if ("Y".equals(bill.m_Line.sPICK_FLG)) {
                final CheckBox chkPICK_FLG2 = chkPICK_FLG;
                chkPICK_FLG2.post(new Runnable() {
                    @Override
                    public void run() {
                        chkPICK_FLG2.setChecked(true);
                    }
                });
                if (bill.m_Line.dSTK_QTY.compareTo(bill.m_Line.dSRC_STK_QTY) != 0) {
                    if (view != null) {
                        view.setBackgroundColor(Color.YELLOW);
                    } else {
                        getActivity().findViewById(R.id.fragment_invtrnrsj_edit).setBackgroundColor(Color.YELLOW);
                    }
                } else {
                    if (view != null) {
                        view.setBackgroundColor(Color.GREEN);
                    } else {
                        getActivity().findViewById(R.id.fragment_invtrnrsj_edit).setBackgroundColor(Color.GREEN);
                    }
                }
            } else {
                final CheckBox chkPICK_FLG2 = chkPICK_FLG;
                chkPICK_FLG2.post(new Runnable() {
                    @Override
                    public void run() {
                        chkPICK_FLG2.setChecked(false);
                    }
                });
                if (view != null) {
                    view.setBackgroundColor(Color.WHITE);
                } else {
                    getActivity().findViewById(R.id.fragment_invtrnrsj_edit).setBackgroundColor(Color.WHITE);
                }
            }

            // The photo count shown is capped at 2: with three attachments the button still reads
            // 2. The button is enabled for any count above zero, so photoShow can open the viewer.
            final int iVal = bill.m_Line.m_Line_Attach_List.size() > 2 ? 2 : bill.m_Line.m_Line_Attach_List.size();
            if (iVal > 0) {
                btnPhotoShow.setEnabled(true);
            }

            final Button btnPhotoShow3 = btnPhotoShow;
            btnPhotoShow3.post(new Runnable() {
                @Override
                public void run() {
                    btnPhotoShow3.setText("" + iVal);
                }
            });
        }
    }

    private void showString(String pluStr) {
        StringFragment fragment = StringFragment.newInstance(epbApplication, pluStr);
        FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.invtrnrsjActivityRelativeLayout, fragment, "stringFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Matches the scanned code first against the bill's own lines with bill.findPLU, and asks the
     * server to resolve it to a stock item only when that misses. Either way a hit redraws the
     * screen and runs modifyUOM_QTY_PICK_FLG, which adds one pack to the matched line.
     */
    private void findPLU() {
        EditText txtInput = null;
        try {
            txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
            EditText txtUOM_QTY = (EditText) getActivity().findViewById(R.id.txtUOM_QTY);
            final String input = txtInput.getText().toString().trim();

            // Input pluId is empty
            if ("".equals(input)) {
                if (bill.m_Line != null) {
                    ControlUtil.editTextGetFocus(txtUOM_QTY);
                } else {
                    ControlUtil.editTextGetFocus(txtInput);
                }
                return;
            }

            if (bill.findPLU(input)) {
                showInfo(null);
                modifyUOM_QTY_PICK_FLG();
            } else {
                // A previous server lookup still running is cancelled, so a slow reply for an
                // older code cannot select a line after a newer scan.
                if (findPLUAsyncTask != null) {
                    findPLUAsyncTask.cancel(true);
                }
                findPLUAsyncTask = new FindPLUAsyncTask(input);
                findPLUAsyncTask.execute();
            }
        } catch (Exception e) {
            // Failures here, such as a null bill, only show the message and take focus off the
            // scan field.
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            ControlUtil.editTextLostFocus(txtInput);
        }
    }


    /**
     * Each successful scan adds exactly one pack (UOM_QTY + 1) and marks the line picked. The
     * limit check adds one unit ratio to the stock quantity: with STK_QTY 10, UOM_RATIO 6 and
     * SRC_STK_QTY 12, the 16 exceeds 12 and the scan is refused with a dialog, while STK_QTY 6
     * gives exactly 12 and is allowed.
     */
    private void modifyUOM_QTY_PICK_FLG() {
        final EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        EditText txtUOM_QTY = (EditText) getActivity().findViewById(R.id.txtUOM_QTY);

        // A bill with no lines has no current line to change, so the method only refocuses the
        // scan field.
        if (bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        final BigDecimal qty = bill.m_Line.dUOM_QTY.add(BigDecimal.ONE);
        if (bill.m_Line.dSTK_QTY.add(bill.m_Line.dUOM_RATIO).compareTo(bill.m_Line.dSRC_STK_QTY) > 0) {
            String title = getString(R.string.string_information);
            String message = getString(R.string.string_message_over_qty);
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(message)
                    .setIcon(R.drawable.info)
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    ControlUtil.editTextGetFocus(txtInput);
                                }
                            })
                    .create();
            alertDialog.show();
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        if (modifyUOM_QTY_PICK_FLGAsyncTask != null) {
            modifyUOM_QTY_PICK_FLGAsyncTask.cancel(true);
        }
        modifyUOM_QTY_PICK_FLGAsyncTask = new ModifyUOM_QTY_PICK_FLGAsyncTask(qty);
        modifyUOM_QTY_PICK_FLGAsyncTask.execute();
    }

    /**
     * Sets the pack count to the typed value. A blank entry, or text that BigDecimal cannot parse,
     * is refused with a toast and focus stays on the field so the user can correct it.
     */
    private void modifyUOM_QTY() {
        final EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        final EditText txtUOM_QTY = (EditText) getActivity().findViewById(R.id.txtUOM_QTY);
        if (bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        String s = txtUOM_QTY.getText().toString().trim();

        if ("".equals(s)) {
            String message = getString(R.string.string_message_input_qty);
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            ControlUtil.editTextGetFocus(txtUOM_QTY);
            return;
        } else {
            BigDecimal qty = BigDecimal.ZERO;
            try {
                qty = new BigDecimal(s);
            } catch (Exception e) {
                String message = getString(R.string.string_message_correct_number);
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                ControlUtil.editTextGetFocus(txtUOM_QTY);
                return;
            }

            // Entering the value already stored counts as done: focus returns to the scan field
            // and no request is sent.
            if (bill.m_Line.dUOM_QTY.compareTo(qty) == 0) {
                ControlUtil.editTextGetFocus(txtInput);
                return;
            }

            // The total after the change is the new pack count times the ratio plus the change
            // quantity. With 2 packs, ratio 6 and change 1 that is 13, which is refused against a
            // source quantity of 12. Only the upper bound is checked here.
            if (qty.multiply(bill.m_Line.dUOM_RATIO).add(bill.m_Line.dCHANGE_QTY).compareTo(bill.m_Line.dSRC_STK_QTY) > 0) {
                String title = getString(R.string.string_information);
                String message = getString(R.string.string_message_over_qty);
                String okString = getString(R.string.string_ok);
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(title)
                        .setMessage(message)
                        .setIcon(R.drawable.info)
                        .setPositiveButton(okString,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        ControlUtil.editTextGetFocus(txtUOM_QTY);
                                    }
                                }
                        )
                        .create();
                alertDialog.show();
                ControlUtil.editTextGetFocus(txtUOM_QTY);
                return;
            }

            // The pending pack-quantity save, if any, is cancelled so that only the latest typed
            // value gets saved.
            if (modifyUOM_QTYAsyncTask != null) {
                modifyUOM_QTYAsyncTask.cancel(true);
            }
            modifyUOM_QTYAsyncTask = new ModifyUOM_QTYAsyncTask(qty);
            modifyUOM_QTYAsyncTask.execute();
        }
    }

    /**
     * Sets the change quantity of the current line. Blank, unparseable and unchanged entries are
     * handled exactly as modifyUOM_QTY handles them, with focus kept on txtCHANGE_QTY.
     */
    private void modifyCHANGE_QTY() {
        final EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        final EditText txtCHANGE_QTY = (EditText) getActivity().findViewById(R.id.txtCHANGE_QTY);
        if (bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        String s = txtCHANGE_QTY.getText().toString().trim();

        if ("".equals(s)) {
            String message = getString(R.string.string_message_input_qty);
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            ControlUtil.editTextGetFocus(txtCHANGE_QTY);
            return;
        } else {
            BigDecimal qty = BigDecimal.ZERO;
            try {
                qty = new BigDecimal(s);
            } catch (Exception e) {
                String message = getString(R.string.string_message_correct_number);
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                ControlUtil.editTextGetFocus(txtCHANGE_QTY);
                return;
            }

            if (bill.m_Line.dCHANGE_QTY.compareTo(qty) == 0) {
                ControlUtil.editTextGetFocus(txtInput);
                return;
            }

            // The limit uses the current pack count times the ratio plus the new change quantity.
            // One pack at ratio 6 with a change of 7 gives 13, which is refused against a source
            // quantity of 12.
            if (bill.m_Line.dUOM_QTY.multiply(bill.m_Line.dUOM_RATIO).add(qty).compareTo(bill.m_Line.dSRC_STK_QTY) > 0) {
                String title = getString(R.string.string_information);
                String message = getString(R.string.string_message_over_qty);
                String okString = getString(R.string.string_ok);
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(title)
                        .setMessage(message)
                        .setIcon(R.drawable.info)
                        .setPositiveButton(okString,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        ControlUtil.editTextGetFocus(txtCHANGE_QTY);
                                    }
                                }
                        )
                        .create();
                alertDialog.show();
                ControlUtil.editTextGetFocus(txtCHANGE_QTY);
                return;
            }

            if (modifyCHANGE_QTYAsyncTask != null) {
                modifyCHANGE_QTYAsyncTask.cancel(true);
            }
            modifyCHANGE_QTYAsyncTask = new ModifyCHANGE_QTYAsyncTask(qty);
            modifyCHANGE_QTYAsyncTask.execute();
        }
    }

    /**
     * b is the checkbox's new state. modifyPICK_FLG sends it as Y or N through
     * ModifyPICK_FLGAsyncTask, which redraws afterwards so the checkbox always ends up showing the
     * line's stored flag.
     */
    private void modifyPICK_FLG(boolean b) {
        final EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        EditText txtUOM_QTY = (EditText) getActivity().findViewById(R.id.txtUOM_QTY);

        if (bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        // When the line already holds the requested flag (Y and checked, or N and unchecked),
        // nothing is sent and the scan field is cleared. Any other stored value, including null,
        // always goes to the server.
        if (("Y".equals(bill.m_Line.sPICK_FLG) && b)
                ||
                ("N".equals(bill.m_Line.sPICK_FLG) && !b)) {
            txtInput.setText("");
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        if (modifyPICK_FLGAsyncTask != null) {
            modifyPICK_FLGAsyncTask.cancel(true);
        }
        modifyPICK_FLGAsyncTask = new ModifyPICK_FLGAsyncTask(b);
        modifyPICK_FLGAsyncTask.execute();
    }

    /**
     * Saves a project id and name for the current line. Both the list pick and the typed-id lookup
     * arrive here, and an empty bill sends nothing.
     */
    private void modifyPROJ(String projId, String projName) {
        final EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        if (bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        if (modifyProjAsyncTask != null) {
            modifyProjAsyncTask.cancel(true);
        }
        modifyProjAsyncTask = new ModifyProjAsyncTask(projId, projName);
        modifyProjAsyncTask.execute();
    }

    /**
     * Opens a date picker only for lines that meet the shelf-life condition showInfo paints red.
     * For any other line, or when shelf-life mode is off, the button does nothing. The picker
     * starts on today's date.
     */
    private void warranty() {
        if (!(bSHELFLIFE && bill.m_Line_List.size() > 0 && "S".equals(bill.m_Line.sLINE_TYPE) && !"".equals(bill.m_Line.sDEF_BIN_ID) && !"0".equals(bill.m_Line.sDEF_BIN_ID))) {
            return;
        }

        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH);
        int day = now.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // DatePicker months are zero-based, so the month is shifted by one before
                // EpbFunction.getDateStr formats the date. Picking the first month of the year
                // passes 1.
                String dateStr = EpbFunction.getDateStr(year, monthOfYear + 1, dayOfMonth);
                modifyBATCH_ID1(dateStr);
            }
        }, year, month, day);

        datePickerDialog.show();
    }

    /**
     * Stores the chosen date string in the line's sBATCH_ID1, which showInfo shows in txtWARRANTY.
     * Picking the date that is already stored sends nothing.
     */
    private void modifyBATCH_ID1(String sDATE) {
        final EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        if (bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        if (sDATE.equals(bill.m_Line.sBATCH_ID1)) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        if (modifyBATCH_ID1AsyncTask != null) {
            modifyBATCH_ID1AsyncTask.cancel(true);
        }
        modifyBATCH_ID1AsyncTask = new ModifyBATCH_ID1AsyncTask(sDATE);
        modifyBATCH_ID1AsyncTask.execute();
    }

    private void modifyREMARK() {
        final EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        EditText txtREMARK = (EditText) getActivity().findViewById(R.id.txtREMARK);
        if (bill.m_Line_List.size() <= 0) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        // The remark is compared untrimmed, so adding only a trailing space counts as a change and
        // is saved.
        String remark = txtREMARK.getText().toString();
        if (remark.equals(bill.m_Line.sREMARK)) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        if (modifyRemarkAsyncTask != null) {
            modifyRemarkAsyncTask.cancel(true);
        }
        modifyRemarkAsyncTask = new ModifyRemarkAsyncTask(remark);
        modifyRemarkAsyncTask.execute();
    }

    // ----------------------------------------------------------------

    public boolean fCompleteCheckProj() {
        // Returns false at the first line that still needs picking, meaning unpicked (N) or picked
        // short of its source quantity, and has no store id (project). That line is made current
        // through fDetail_GetDtl so complete() can show it. A fully picked line needs no project.
        // Lines (N, project P), (Y, 5 of 6, P) and (Y, 6 of 6, none) all pass; clearing P on the
        // second makes it fail.
        boolean bRes = true;
        int size = bill.m_Line_List.size();
        for (int i = 0; i < size; i++) {
            final HH7_LINE line = bill.m_Line_List.get(i);

            if (("N".equals(line.sPICK_FLG) // 无拣货
                    || ("Y".equals(line.sPICK_FLG) && line.dSRC_STK_QTY.compareTo(line.dSTK_QTY) > 0)) // 拣货数小于目标数量
                    && (line.sSTORE_ID == null || "".equals(line.sSTORE_ID))) {
                bill.fDetail_GetDtl(i);
                bRes = false;
                break;
            }
        }

        return bRes;
    }

    private void complete() {
        final EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

        String title = getString(R.string.string_information);
        // Completion first requires a project on every unfinished line. On failure the offending
        // line, already made current, is redrawn, a dialog asks for the project, and nothing is
        // sent.
        if (!fCompleteCheckProj()) {
            String message = getString(R.string.string_message_input_proj);
            String okString = getString(R.string.string_ok);

            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(message)
                    .setIcon(R.drawable.info)
                    .setPositiveButton(okString,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    ControlUtil.editTextGetFocus(txtInput);
                                }
                            }
                    )
                    .create();
            alertDialog.show();
            showInfo(null);
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        // fCompleteCheck2's code only chooses the confirmation text. Code 1 picks the
        // no-item-picked message, 2, 3 and 4 pick the unpicked, mismatched and combined variants,
        // and 0 or any other value picks the plain confirmation. Every code, including 1, leads to
        // the same Yes/No dialog.
        int res = bill.fCompleteCheck2();
        String message =
                (res == 1) ?
                        getString(R.string.string_message_no_item_picked)
                        :
                        (
                                (res == 0) ?
                                        getString(R.string.string_message_want_complete)
                                        :
                                        (
                                                (res == 2) ?
                                                        getString(R.string.string_message_no_pick_want_complete)
                                                        :
                                                        (
                                                                (res == 3) ?
                                                                        getString(R.string.string_message_no_match_want_complete)
                                                                        :
                                                                        (
                                                                                (res == 4) ?
                                                                                        getString(R.string.string_message_no_pick_match_want_complete)
                                                                                        :
                                                                                        getString(R.string.string_message_want_complete)
                                                                        )
                                                        )
                                        )
                        );
        String okString = getString(R.string.string_yes);
        String cancelString = getString(R.string.string_no);

        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setIcon(R.drawable.question)
                .setPositiveButton(okString,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // Yes sends the whole bill through CompleteAsyncTask, first
                                // cancelling any completion request still pending.
                                if (completeAsyncTask != null) {
                                    completeAsyncTask.cancel(true);
                                }
                                completeAsyncTask = new CompleteAsyncTask(bill);
                                completeAsyncTask.execute();
                            }
                        }
                )
                .setNegativeButton(cancelString,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                dialog.dismiss();
                                ControlUtil.editTextGetFocus(txtInput);
                            }
                        }
                )
                .create();
        alertDialog.show();
    }

    /**
     * Undo takes two steps. A confirmation dialog comes first, then an employee login fragment of
     * type UNDO; only a successful login calls back into onLoginEmpResult and starts
     * UndoAsyncTask.
     */
    private void undo() {
        final EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

        String title = getString(R.string.string_information);
        String message = getString(R.string.string_message_want_undo);
        String okString = getString(R.string.string_yes);
        String cancelString = getString(R.string.string_no);

        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setIcon(R.drawable.question)
                .setPositiveButton(okString,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                showEmpLogin();
                            }
                        }
                )
                .setNegativeButton(cancelString,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                dialog.dismiss();
                                ControlUtil.editTextGetFocus(txtInput);
                            }
                        }
                )
                .create();
        alertDialog.show();
    }

    private void showEmpLogin() {
        // This fragment is passed in as the LoginEmpInterface, so the login result comes back to
        // onLoginEmpResult with the type string UNDO given here.
        LoginEmpFragment fragment = LoginEmpFragment.newInstance(this, epbApplication, "UNDO", false, false, "", "");
        FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.invtrnrsjActivityRelativeLayout, fragment, "loginEmpFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onLoginEmpResult(String type, boolean success, boolean value1, boolean value2, String value3, String value4) {
        // Failed logins and results of any other type are ignored, so the bill stays unchanged.
        if (success) {
            if ("UNDO".equals(type)) {
                undoContinue();
            }
        }
    }

    private void undoContinue() {
        if (undoAsyncTask != null) {
            undoAsyncTask.cancel(true);
        }
        undoAsyncTask = new UndoAsyncTask(bill);
        undoAsyncTask.execute();
    }

    @Override
    public void onLovComplete(String source, String type, String id, String name, String ref1, String ref2, String ref3) {
        // Only PROJ picks are handled, and only when the bill has lines, because modifyPROJ writes
        // to the current line.
        if ("PROJ".equals(type)) {
            if (bill.m_Line_List.size() > 0) {
                modifyPROJ(id, name);
            }
        }
    }

    // ----------------------------------------------------------------

    private class FindPLUAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String pluId;

        private FindPLUAsyncTask(String pluId) {
            this.pluId = pluId;
        }

        /**
         * Resolves a code the bill could not match locally by querying PLUMASALL through the
         * getData endpoint. Every task below follows the same shape: the body is
         * {"data":{"charset":…,"sql":…}}. A non-empty reply becomes an EpbReturnObject holding its
         * status, message and the full JSON; an empty reply becomes status F with the no-network
         * message; any Throwable becomes status F with its own message.
         */
        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                final String url = epbApplication.m_epbSetting.m_url + "getData";

                String sql = "select * from PLUMASALL where (";
                // Single quotes in the organisation id and the code are doubled before going into
                // the SQL literals, so O'Neil becomes O''Neil. Rows with a null ORG_ID match as
                // well as rows for the user's own organisation.
                sql += "ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replaceAll("'", "''") + "' or ORG_ID is null)";
                sql += " and ";
                sql += "PLU_ID = '" + pluId.replaceAll("'", "''") + "'";

                JSONObject jsonObject = new JSONObject();
                JSONObject jsonObjectData = new JSONObject();
                jsonObjectData.put("charset", epbApplication.charset);
                jsonObjectData.put("sql", sql);
                jsonObject.put("data", jsonObjectData);

                String place = jsonObject.toString();
                String result = HttpClient.invoke(url, place);
                if (result != null && !"".equals(result)) {
                    JSONObject json = new JSONObject(result);
                    String status = EpbFunction.getString(json.getString("status"));
                    String message = EpbFunction.getString(json.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = json;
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

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the request starts, so the progress dialog is up
            // while doInBackground waits on the network.
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            // txtInput starts as null so the catch block can tell whether the lookup of the field
            // was reached before refocusing it.
            EditText txtInput = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();

                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                // Only the first returned row is used. Its STK_ID and the five attribute values go
                // to bill.findSTK, which selects the matching line. An empty result gives the
                // no-item toast, and a stock item that is in no line of this bill gives the
                // no-match toast.
                if ("S".equals(epbReturnObject.status)) {
                    JSONObject jsonData = ((JSONObject) epbReturnObject.object).getJSONObject("data");
                    JSONArray jsonArray = jsonData.getJSONArray("item");
                    if (jsonArray.length() < 1) {
                        String message = getString(R.string.string_message_no_find_item);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        JSONObject jsonObject = jsonArray.getJSONObject(0);
                        String STK_ID = jsonObject.optString("STK_ID", "");
                        String STKATTR1 = jsonObject.optString("STKATTR1", "");
                        String STKATTR2 = jsonObject.optString("STKATTR2", "");
                        String STKATTR3 = jsonObject.optString("STKATTR3", "");
                        String STKATTR4 = jsonObject.optString("STKATTR4", "");
                        String STKATTR5 = jsonObject.optString("STKATTR5", "");

                        if (bill.findSTK(STK_ID, STKATTR1, STKATTR2, STKATTR3, STKATTR4, STKATTR5)) {
                            showInfo(null);
                            modifyUOM_QTY_PICK_FLG();
                        } else {
                            String message = getString(R.string.string_message_no_match_item);
                            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                            ControlUtil.editTextGetFocus(txtInput);
                        }
                    }
                } else {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                if (txtInput != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Saves a typed pack count. The SQL comes from bill.startModifyUOM_QTY_PICK_FLG with flag Y,
     * so setting a quantity also marks the line picked, and it runs through the execute endpoint.
     * bill.completeModifyUOM_QTY_PICK_FLG is called only after the server answers S.
     */
    private class ModifyUOM_QTYAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final BigDecimal qty;

        private ModifyUOM_QTYAsyncTask(BigDecimal qty) {
            this.qty = qty;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                final String url = epbApplication.m_epbSetting.m_url + "execute";
                String sql = bill.startModifyUOM_QTY_PICK_FLG("Y", qty);

                JSONObject jsonObject = new JSONObject();
                JSONObject jsonObjectData = new JSONObject();
                jsonObjectData.put("charset", epbApplication.charset);
                jsonObjectData.put("sql", sql);
                jsonObject.put("data", jsonObjectData);

                String place = jsonObject.toString();
                String result = HttpClient.invoke(url, place);
                if (result != null && !"".equals(result)) {
                    JSONObject json = new JSONObject(result);
                    String status = EpbFunction.getString(json.getString("status"));
                    String message = EpbFunction.getString(json.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = json;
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

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            EditText txtUOM_QTY = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();

                EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                txtUOM_QTY = (EditText) getActivity().findViewById(R.id.txtUOM_QTY);
                if ("S".equals(epbReturnObject.status)) {
                    // If the bill's complete step reports false, the save-failure toast appears
                    // and focus returns to the pack-quantity field for another try. Only a true
                    // result redraws the screen and sends focus back to scanning.
                    boolean complete = bill.completeModifyUOM_QTY_PICK_FLG();
                    if (complete) {
                        showInfo(null);
                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        String message = getString(R.string.string_message_save_failure);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtUOM_QTY);
                    }
                } else {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtUOM_QTY);
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                if (txtUOM_QTY != null) {
                    ControlUtil.editTextGetFocus(txtUOM_QTY);
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Sends the same request as ModifyUOM_QTYAsyncTask, carrying the count that
     * modifyUOM_QTY_PICK_FLG raised by one pack. It differs only in reporting: success clears the
     * scan field for the next code, and failures show dialogs instead of toasts.
     */
    private class ModifyUOM_QTY_PICK_FLGAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final BigDecimal qty;

        private ModifyUOM_QTY_PICK_FLGAsyncTask(BigDecimal qty) {
            this.qty = qty;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                final String url = epbApplication.m_epbSetting.m_url + "execute";
                String sql = bill.startModifyUOM_QTY_PICK_FLG("Y", qty);

                JSONObject jsonObject = new JSONObject();
                JSONObject jsonObjectData = new JSONObject();
                jsonObjectData.put("charset", epbApplication.charset);
                jsonObjectData.put("sql", sql);
                jsonObject.put("data", jsonObjectData);

                String place = jsonObject.toString();
                String result = HttpClient.invoke(url, place);
                if (result != null && !"".equals(result)) {
                    JSONObject json = new JSONObject(result);
                    String status = EpbFunction.getString(json.getString("status"));
                    String message = EpbFunction.getString(json.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = json;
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

                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                EditText txtUOM_QTY = (EditText) getActivity().findViewById(R.id.txtUOM_QTY);
                if ("S".equals(epbReturnObject.status)) {
                    boolean complete = bill.completeModifyUOM_QTY_PICK_FLG();
                    if (complete) {
                        showInfo(null);
                        // The scan field is cleared only after a successful save, so the next scan
                        // starts empty. On failure the code stays in the field for another
                        // attempt.
                        txtInput.setText("");
                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        String title = getString(R.string.string_information);
                        String message = getString(R.string.string_message_save_failure);
                        String okString = getString(R.string.string_ok);
                        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                .setTitle(title)
                                .setMessage(message)
                                .setIcon(R.drawable.info)
                                .setPositiveButton(okString,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int whichButton) {

                                            }
                                        }
                                )
                                .create();
                        alertDialog.show();

                        ControlUtil.editTextGetFocus(txtInput);
                    }
                } else {
                    String title = getString(R.string.string_information);
                    String message = epbReturnObject.message;
                    String okString = getString(R.string.string_ok);

                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(okString,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int whichButton) {

                                        }
                                    }
                            )
                            .create();
                    alertDialog.show();

                    ControlUtil.editTextGetFocus(txtInput);
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                if (txtInput != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Saves the change quantity through startModifyCHANGE_QTY_PICK_FLG with flag Y, which also
     * sets the pick flag, and calls completeModifyCHANGE_QTY_PICK_FLG after server success.
     * Failures return focus to txtCHANGE_QTY.
     */
    private class ModifyCHANGE_QTYAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final BigDecimal qty;

        private ModifyCHANGE_QTYAsyncTask(BigDecimal qty) {
            this.qty = qty;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                final String url = epbApplication.m_epbSetting.m_url + "execute";
                String sql = bill.startModifyCHANGE_QTY_PICK_FLG("Y", qty);

                JSONObject jsonObject = new JSONObject();
                JSONObject jsonObjectData = new JSONObject();
                jsonObjectData.put("charset", epbApplication.charset);
                jsonObjectData.put("sql", sql);
                jsonObject.put("data", jsonObjectData);

                String place = jsonObject.toString();
                String result = HttpClient.invoke(url, place);
                if (result != null && !"".equals(result)) {
                    JSONObject json = new JSONObject(result);
                    String status = EpbFunction.getString(json.getString("status"));
                    String message = EpbFunction.getString(json.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = json;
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

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            EditText txtCHANGE_QTY = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();

                EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                txtCHANGE_QTY = (EditText) getActivity().findViewById(R.id.txtCHANGE_QTY);
                if ("S".equals(epbReturnObject.status)) {
                    boolean complete = bill.completeModifyCHANGE_QTY_PICK_FLG();
                    if (complete) {
                        showInfo(null);
                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        String message = getString(R.string.string_message_save_failure);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtCHANGE_QTY);
                    }
                } else {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtCHANGE_QTY);
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                if (txtCHANGE_QTY != null) {
                    ControlUtil.editTextGetFocus(txtCHANGE_QTY);
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    private class ModifyPICK_FLGAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sPICK_FLG;

        /**
         * Turns the checkbox state into the stored flag: checked gives Y and unchecked gives N.
         */
        private ModifyPICK_FLGAsyncTask(boolean b) {
            if (b) {
                sPICK_FLG = "Y";
            } else {
                sPICK_FLG = "N";
            }
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                final String url = epbApplication.m_epbSetting.m_url + "execute";
                // The SQL is built for bill.m_Line at the moment the task runs, and the complete
                // step below uses bill.m_Line too.
                String sql = bill.startModifyPICK_FLG(bill.m_Line, sPICK_FLG);

                JSONObject jsonObject = new JSONObject();
                JSONObject jsonObjectData = new JSONObject();
                jsonObjectData.put("charset", epbApplication.charset);
                jsonObjectData.put("sql", sql);
                jsonObject.put("data", jsonObjectData);

                String place = jsonObject.toString();
                String result = HttpClient.invoke(url, place);
                if (result != null && !"".equals(result)) {
                    JSONObject json = new JSONObject(result);
                    String status = EpbFunction.getString(json.getString("status"));
                    String message = EpbFunction.getString(json.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = json;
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

                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                EditText txtUOM_QTY = (EditText) getActivity().findViewById(R.id.txtUOM_QTY);
                if ("S".equals(epbReturnObject.status)) {
                    // showInfo runs whether or not the bill's complete step succeeds, and also on
                    // server failure below. The checkbox the user toggled is therefore reset to
                    // whatever flag the line now actually holds.
                    boolean complete = bill.completeModifyPICK_FLG(bill.m_Line);
                    showInfo(null);
                    if (complete) {
                        txtInput.setText("");
                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        String message = getString(R.string.string_message_save_failure);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                } else {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    showInfo(null);
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                if (txtInput != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Saves the project id and name into the current line's store fields through startModifySTORE,
     * then completeModifySTORE after server success. Success moves focus to the scan field, and
     * failures move it to txtREMARK.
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
                final String url = epbApplication.m_epbSetting.m_url + "execute";
                String sql = bill.startModifySTORE(PROJ_ID, PROJ_NAME);

                JSONObject jsonObject = new JSONObject();
                JSONObject jsonObjectData = new JSONObject();
                jsonObjectData.put("charset", epbApplication.charset);
                jsonObjectData.put("sql", sql);
                jsonObject.put("data", jsonObjectData);

                String place = jsonObject.toString();
                String result = HttpClient.invoke(url, place);
                if (result != null && !"".equals(result)) {
                    JSONObject json = new JSONObject(result);
                    String status = EpbFunction.getString(json.getString("status"));
                    String message = EpbFunction.getString(json.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = json;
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

                txtREMARK = (EditText) getActivity().findViewById(R.id.txtREMARK);
                if ("S".equals(epbReturnObject.status)) {
                    boolean complete = bill.completeModifySTORE();
                    if (complete) {
                        showInfo(null);
                        ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtInput));
                    } else {
                        String message = getString(R.string.string_message_save_failure);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtREMARK);
                    }
                } else {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtREMARK);
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                if (txtREMARK != null) {
                    ControlUtil.editTextGetFocus(txtREMARK);
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Saves the warranty date. completeModifyLINE_BATCH_ID1 receives the same date string after
     * server success, and every outcome returns focus to the scan field.
     */
    private class ModifyBATCH_ID1AsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sBATCH_ID1;

        private ModifyBATCH_ID1AsyncTask(String sBATCH_ID1) {
            this.sBATCH_ID1 = sBATCH_ID1;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                final String url = epbApplication.m_epbSetting.m_url + "execute";
                String sql = bill.startModifyLINE_BATCH_ID1(sBATCH_ID1);

                JSONObject jsonObject = new JSONObject();
                JSONObject jsonObjectData = new JSONObject();
                jsonObjectData.put("charset", epbApplication.charset);
                jsonObjectData.put("sql", sql);
                jsonObject.put("data", jsonObjectData);

                String place = jsonObject.toString();
                String result = HttpClient.invoke(url, place);
                if (result != null && !"".equals(result)) {
                    JSONObject json = new JSONObject(result);
                    String status = EpbFunction.getString(json.getString("status"));
                    String message = EpbFunction.getString(json.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = json;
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

                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                if ("S".equals(epbReturnObject.status)) {
                    boolean complete = bill.completeModifyLINE_BATCH_ID1(sBATCH_ID1);
                    if (complete) {
                        showInfo(null);
                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        String message = getString(R.string.string_message_save_failure);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                } else {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                if (txtInput != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Saves the remark through startModifyREMARK and completeModifyREMARK. Success refocuses the
     * scan field, and failures keep focus on txtREMARK so the text can be sent again.
     */
    private class ModifyRemarkAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String remark;

        private ModifyRemarkAsyncTask(String remark) {
            this.remark = remark;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                final String url = epbApplication.m_epbSetting.m_url + "execute";
                String sql = bill.startModifyREMARK(remark);

                JSONObject jsonObject = new JSONObject();
                JSONObject jsonObjectData = new JSONObject();
                jsonObjectData.put("charset", epbApplication.charset);
                jsonObjectData.put("sql", sql);
                jsonObject.put("data", jsonObjectData);

                String place = jsonObject.toString();
                String result = HttpClient.invoke(url, place);
                if (result != null && !"".equals(result)) {
                    JSONObject json = new JSONObject(result);
                    String status = EpbFunction.getString(json.getString("status"));
                    String message = EpbFunction.getString(json.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = json;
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

                txtREMARK = (EditText) getActivity().findViewById(R.id.txtREMARK);
                if ("S".equals(epbReturnObject.status)) {
                    boolean complete = bill.completeModifyREMARK();
                    if (complete) {
                        showInfo(null);
                        ControlUtil.editTextGetFocus((EditText) getActivity().findViewById(R.id.txtInput));
                    } else {
                        String message = getString(R.string.string_message_save_failure);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtREMARK);
                    }
                } else {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtREMARK);
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                if (txtREMARK != null) {
                    ControlUtil.editTextGetFocus(txtREMARK);
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Sends the whole bill for completion to the completeHH7 endpoint with type
     * COMPLETE_HH7INVTRNRSJ, the bill's record key and app code, and the signed-in user id. No SQL
     * is built on the device for this step.
     */
    private class CompleteAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final HH7_MAS hh7MasBill;

        private CompleteAsyncTask(HH7_MAS hh7MasBill) {
            this.hh7MasBill = hh7MasBill;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                final String url = epbApplication.m_epbSetting.m_url + "completeHH7";

                JSONObject jsonObject = new JSONObject();
                JSONObject jsonObjectData = new JSONObject();
                jsonObjectData.put("charset", epbApplication.charset);
                jsonObjectData.put("type", "COMPLETE_HH7INVTRNRSJ");
                jsonObjectData.put("recKey", hh7MasBill.sREC_KEY);
                jsonObjectData.put("appCode", hh7MasBill.sAPP_CODE);
                jsonObjectData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                jsonObject.put("data", jsonObjectData);

                String place = jsonObject.toString();
                String result = HttpClient.invoke(url, place);
                if (result != null && !"".equals(result)) {
                    JSONObject json = new JSONObject(result);
                    String status = EpbFunction.getString(json.getString("status"));
                    String message = EpbFunction.getString(json.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = json;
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

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();

                String title = getString(R.string.string_information);
                String okString = getString(R.string.string_ok);
                final EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                if ("S".equals(epbReturnObject.status)) {
                    JSONObject jsonData = ((JSONObject) epbReturnObject.object).getJSONObject("data");
                    // The reply's data may hold a docId. When it is present it is appended to the
                    // success text; otherwise the plain success text is shown. OK then pops this
                    // fragment, so the finished bill is no longer edited here.
                    String docId = jsonData.optString("docId", "");

                    String message = (docId == null || "".equals(docId)) ?
                            getString(R.string.string_success)
                            :
                            getString(R.string.string_message_success_doc_id) + docId;

                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(okString,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int whichButton) {
                                            getActivity().getFragmentManager().popBackStack();
                                        }
                                    })
                            .create();
                    alertDialog.show();
                } else {
                    String message = epbReturnObject.message;
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(okString,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int whichButton) {
                                            // On failure OK only refocuses the scan field and the
                                            // bill stays open, so the user can correct lines and
                                            // try Complete again.
                                            ControlUtil.editTextGetFocus(txtInput);
                                        }
                                    })
                            .create();
                    alertDialog.show();
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                final EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                if (txtInput != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Uses the same endpoint and payload as CompleteAsyncTask, with type UNDO_HH7MAS. Success
     * shows a toast and pops this fragment at once; failure redraws and stays on the bill.
     */
    private class UndoAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final HH7_MAS hh7MasBill;

        private UndoAsyncTask(HH7_MAS hh7MasBill) {
            this.hh7MasBill = hh7MasBill;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                final String url = epbApplication.m_epbSetting.m_url + "completeHH7";

                JSONObject jsonObject = new JSONObject();
                JSONObject jsonObjectData = new JSONObject();
                jsonObjectData.put("charset", epbApplication.charset);
                jsonObjectData.put("type", "UNDO_HH7MAS");
                jsonObjectData.put("recKey", hh7MasBill.sREC_KEY);
                jsonObjectData.put("appCode", hh7MasBill.sAPP_CODE);
                jsonObjectData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                jsonObject.put("data", jsonObjectData);

                String place = jsonObject.toString();
                String result = HttpClient.invoke(url, place);
                if (result != null && !"".equals(result)) {
                    JSONObject json = new JSONObject(result);
                    String status = EpbFunction.getString(json.getString("status"));
                    String message = EpbFunction.getString(json.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = json;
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

                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                if ("S".equals(epbReturnObject.status)) {
                    Toast.makeText(getActivity(), getString(R.string.string_success), Toast.LENGTH_LONG).show();
                    getActivity().getFragmentManager().popBackStack();
                } else {
                    Toast.makeText(getActivity(), epbReturnObject.message, Toast.LENGTH_LONG).show();
                    showInfo(null);
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                if (txtInput != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Looks up a value by type. Only PROJ builds a query, reading NAME from PROJMAS for the user's
     * organisation or for no organisation, with single quotes doubled as in the code lookup.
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
                final String url = epbApplication.m_epbSetting.m_url + "getData";

                String sql = null;

                if ("PROJ".equals(type)) {
                    sql = "select NAME from PROJMAS where (ORG_ID is null or ORG_ID = '" + epbApplication.m_epbInfo.m_epbUser.orgId.replace("'", "''") + "') and PROJ_ID = '" + value.replace("'", "''") + "'";
                }

                JSONObject jsonObject = new JSONObject();
                JSONObject jsonObjectData = new JSONObject();
                jsonObjectData.put("charset", epbApplication.charset);
                jsonObjectData.put("sql", sql);
                jsonObject.put("data", jsonObjectData);

                String place = jsonObject.toString();
                String result = HttpClient.invoke(url, place);
                // Unlike the other tasks there is no empty-reply branch here. An empty reply fails
                // to parse as JSON and reaches the catch, which returns status F with the parse
                // message.
                JSONObject json = new JSONObject(result);
                String status = EpbFunction.getString(json.getString("status"));
                String message = EpbFunction.getString(json.getString("message"));
                EpbReturnObject epbReturnObject = new EpbReturnObject();
                epbReturnObject.status = status;
                epbReturnObject.message = message;
                epbReturnObject.object = json;
                return epbReturnObject;
            } catch (Throwable e) {
                String message = e.getMessage();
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

                // This task alone checks that the fragment is still attached before using
                // resources, since getString and findViewById both need the activity.
                if (getActivity() == null) { // Context has been destroyed
                    Log.d(this.getClass().getName(), "context has been destroyed");
                    return;
                }

                final String title = getString(R.string.string_information);
                final String okString = getString(R.string.string_ok);

                if ("PROJ".equals(type)) {
                    final EditText txtSupp = (EditText) getActivity().findViewById(R.id.txtSupp);
                    if ("S".equals(epbReturnObject.status)) {
                        JSONObject jsonData = ((JSONObject) epbReturnObject.object).getJSONObject("data");
                        JSONArray jsonArray = jsonData.getJSONArray("item");
                        if (jsonArray.length() < 1) {
                            String message = getString(R.string.string_message_find_no_project);
                            final AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                    .setTitle(title)
                                    .setMessage(message)
                                    .setIcon(R.drawable.info)
                                    .setPositiveButton(okString,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog,
                                                                    int whichButton) {
                                                    ControlUtil.editTextGetFocus(txtSupp);
                                                }
                                            }
                                    )
                                    .create();
                            alertDialog.show();
                        } else {
                            // The first row's NAME is saved together with the typed id through
                            // modifyPROJ, which starts a ModifyProjAsyncTask. An unknown id only
                            // shows the not-found dialog and saves nothing.
                            JSONObject jsonObject = jsonArray.getJSONObject(0);
                            String PROJ_NAME = jsonObject.optString("NAME", "");
                            modifyPROJ(value, PROJ_NAME);
                        }
                    } else {
                        String message = epbReturnObject.message;
                        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                .setTitle(title)
                                .setMessage(message)
                                .setIcon(R.drawable.info)
                                .setPositiveButton(okString,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int whichButton) {
                                                ControlUtil.editTextGetFocus(txtSupp);
                                            }
                                        }
                                )
                                .create();
                        alertDialog.show();
                    }
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Each field holds the most recent task of its kind. Starting a new one first calls
     * cancel(true) on the old task, which under AsyncTask's rules skips its onPostExecute if it
     * has not finished yet, so a stale reply cannot overwrite a newer one.
     */
    private FindPLUAsyncTask findPLUAsyncTask = null;
    private ModifyUOM_QTYAsyncTask modifyUOM_QTYAsyncTask = null;
    private ModifyCHANGE_QTYAsyncTask modifyCHANGE_QTYAsyncTask = null;
    private ModifyUOM_QTY_PICK_FLGAsyncTask modifyUOM_QTY_PICK_FLGAsyncTask = null;
    private ModifyProjAsyncTask modifyProjAsyncTask = null;
    private ModifyBATCH_ID1AsyncTask modifyBATCH_ID1AsyncTask = null;
    private ModifyRemarkAsyncTask modifyRemarkAsyncTask = null;

    private ModifyPICK_FLGAsyncTask modifyPICK_FLGAsyncTask = null;
    private CompleteAsyncTask completeAsyncTask = null;
    private UndoAsyncTask undoAsyncTask = null;
    private FindAsyncTask findProjAsyncTask = null;
    private UploadFileAsyncTask uploadFileAsyncTask = null;

    private void setEnablement(boolean enablement) {
    }

    // --------------------------------------------------------------------------------------------

    private class UploadFileAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final HH7_MAS hh7MasBill;
        private final File file;
        /**
         * Built in doInBackground and read in onPostExecute, which appends it to the current line
         * only after the server returns S.
         */
        private HH7_LINE_ATTACH hh7_line_attach;

        private UploadFileAsyncTask(HH7_MAS hh7MasBill, File file) {
            this.hh7MasBill = hh7MasBill;
            this.file = file;
        }

        /**
         * Uploads the photo file to uploadFilesj together with form fields naming the bill, the
         * current line and the stock id. The attachment record for the line is prepared alongside,
         * to be kept only if the upload succeeds.
         */
        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                final String url = epbApplication.m_epbSetting.m_url + "uploadFilesj";
                String localFileName = file.getAbsolutePath();
                String fileName = file.getName();

                Map<String, String> paramsMap = new HashMap<>();
                paramsMap.put("charset", epbApplication.charset);
                paramsMap.put("mas_rec_key", hh7MasBill.sREC_KEY);
                paramsMap.put("line_rec_key", hh7MasBill.m_Line.sREC_KEY);
                paramsMap.put("stk_id", hh7MasBill.m_Line.sSTK_ID);
                paramsMap.put("local_file_name", localFileName);
                paramsMap.put("file_name", fileName);

                hh7_line_attach = new HH7_LINE_ATTACH();
                // The attachment's sMAS_REC_KEY takes the current line's record key and its
                // sMAIN_REC_KEY the line's sMAIN_REC_KEY, which ties the photo to the line it was
                // taken for.
                hh7_line_attach.sMAIN_REC_KEY = bill.m_Line.sMAIN_REC_KEY;
                hh7_line_attach.sMAS_REC_KEY = bill.m_Line.sREC_KEY;
                hh7_line_attach.sFILE_NAME = fileName;
                hh7_line_attach.sLOCAL_FILE_NAME = localFileName;

                String result = HttpClient.uploadfilesj(url, paramsMap, file);
                if (result != null && !"".equals(result)) {
                    JSONObject json = new JSONObject(result);
                    String status = EpbFunction.getString(json.getString("status"));
                    String message = EpbFunction.getString(json.getString("message"));
                    EpbReturnObject epbReturnObject = new EpbReturnObject();
                    epbReturnObject.status = status;
                    epbReturnObject.message = message;
                    epbReturnObject.object = json;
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

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject epbReturnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();

                String title = getString(R.string.string_information);
                String okString = getString(R.string.string_ok);
                final EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                if ("S".equals(epbReturnObject.status)) {
                    JSONObject jsonData = ((JSONObject) epbReturnObject.object).getJSONObject("data");

                    // The server-assigned record key is stored on the attachment before it is
                    // appended to the current line's list. showInfo then raises the count shown on
                    // btnPhotoShow, and a failed upload leaves the list and count unchanged.
                    String recKey = jsonData.optString("REC_KEY");
                    hh7_line_attach.sREC_KEY = recKey;

                    bill.m_Line.m_Line_Attach_List.add(hh7_line_attach);
                    showInfo(null);

                    String message = getString(R.string.string_success);

                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();

                } else {
                    String message = epbReturnObject.message;
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(okString,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int whichButton) {
                                            ControlUtil.editTextGetFocus(txtInput);
                                        }
                                    })
                            .create();
                    alertDialog.show();
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                final EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                if (txtInput != null) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                setEnablement(true);
            }
        }
    }
    // --------------------------------------------------------------------------------------------

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives whatever Uri onButtonPressed passes while the fragment is attached to its host
         * activity.
         */
        void onFragmentInteraction(Uri uri);
    }
}
